/*
 * Keeps one running instance per lock file. The first process to get an exclusive lock on the file
 * binds a loopback server socket on a free port, writes that port into the file and submits itself
 * to the executor to accept connections; each one-byte start-attempt signal it receives runs the
 * registered listeners. A later process that does not get the lock, or hits any exception while
 * setting up, reads the port back from the file, sends the signal to the running instance and
 * throws InstanceAlreadyRunningException. The listener collection is filled from the caller's
 * thread and read on the executor's thread.
 */
package com.zaldevik.fx.app.singleinstance;

import com.zaldevik.bl.util.reflect.Publisher;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;

public class FileLockingTcpSingleInstanceService implements SingleInstanceService {

    private static final byte SIG_START_ATTEMPT = 1;

    /**
     * Locks the given file and starts listening for start attempts of other instances. If the lock is already held,
     * the running instance is notified through the port stored in the lock file and
     * {@link InstanceAlreadyRunningException} is thrown.
     */
    public static SingleInstanceService tryStart(ExecutorService executor, File lockFile) throws IOException, InstanceAlreadyRunningException {
        // Mode "rw" creates the file if it does not exist. The same handle is used for the lock,
        // for writing the port and for reading it back.
        RandomAccessFile lockRad = new RandomAccessFile(lockFile, "rw");
        try {
            // tryLock returns null at once when another process holds the lock, instead of
            // blocking. A lock already held inside this JVM throws instead, which the catch below
            // turns into the already-running path.
            FileLock lock = lockRad.getChannel().tryLock();

            // We have it - there is no other instance running
            if(lock != null) {
                // Releases the lock when the JVM shuts down, so the next start can take it.
                Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lock.release();
                        } catch (IOException e) { /*ignore*/}
                    }
                }));

                ServerSocket serverSocket = new ServerSocket();
                serverSocket.bind(new InetSocketAddress("127.0.0.1", 0));
                // writeInt stores four bytes at the start of the file. A second instance's readInt
                // on a freshly opened handle reads from that same offset.
                lockRad.writeInt(serverSocket.getLocalPort());

                FileLockingTcpSingleInstanceService ret =
                        new FileLockingTcpSingleInstanceService(executor, new LinkedList<Runnable>(), serverSocket);
                executor.submit(ret);
                return ret;
            }
        }
        catch(Exception e) {
            /* swallow */
        }

        // Reached when the lock is null or setup failed. If the file holds fewer than four bytes,
        // readInt throws EOFException, which propagates as an IOException.
        instanceAlreadyRunning(lockRad.readInt());
        throw new InstanceAlreadyRunningException();
    }

    /**
     * Opens a connection to the running instance, writes the single signal byte and closes. The
     * running instance's accept loop dispatches on that byte.
     */
    private static void instanceAlreadyRunning(int port) throws InstanceAlreadyRunningException, IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.getOutputStream().write(SIG_START_ATTEMPT);
        socket.close();
    }

    private final ExecutorService executor;
    private final Collection<Runnable> additionalStartAttemptListeners;
    private final ServerSocket serverSocket;

    public FileLockingTcpSingleInstanceService(ExecutorService executor, Collection<Runnable> additionalStartAttemptListeners, ServerSocket serverSocket) {
        this.executor = executor;
        this.additionalStartAttemptListeners = additionalStartAttemptListeners;
        this.serverSocket = serverSocket;
    }

    @Override
    public void addAdditionalStartAttemptListener(Runnable runnable) {
        additionalStartAttemptListeners.add(runnable);
    }

    @Override
    public void run() {
        // Shutdown is checked only between connections, so the loop leaves once accept returns or
        // fails after the executor has been shut down.
        while(!executor.isShutdown()) {
            try {
                Socket socket = serverSocket.accept();
                // Reads one byte. A connection closed without data yields -1 and falls to the
                // default case.
                switch(socket.getInputStream().read()) {
                    case SIG_START_ATTEMPT: {
                        // Runs the Runnable that Publisher.create builds from the listener
                        // collection.
                        Publisher.create(Runnable.class, additionalStartAttemptListeners).run();
                    } break;
                    default: /*ignore*/ break;
                }
                socket.close();
            }
            catch(IOException ignored) { ignored.printStackTrace(); }
        }
    }
}
