/*
 * Starts a print job and returns a future for its outcome. It creates a print handle, subscribes
 * to updates for that handle's id, and sends the print request. A task on the executor then waits
 * for a status of FAILED or FINISHED, or until the timeout passes. The listener and the waiting
 * task share a lock, a condition and the latest handle. The final status decides the result: it
 * completes normally, or it fails with a failed, unavailable or timed-out exception.
 */
package com.zaldevik.bl.service.printing;

import com.zaldevik.bl.beans.printing.PrintDocument;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrintHandle;
import com.zaldevik.bl.beans.printing.PrintRequest;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.service.printing.exception.PrintFailedException;
import com.zaldevik.bl.service.printing.exception.PrintTimedOutException;
import com.zaldevik.bl.service.printing.exception.PrinterUnavailableException;
import com.zaldevik.bl.util.threading.BlockingExecutor;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PrintService {
    private final DataService dataService;
    private final ServiceEventStream eventStream;
    private final Serialization serialization;
    private final int timeout;
    private final TimeUnit timeUnit;
    private final ListeningExecutorService executorService;

    public PrintService(DataService dataService, ServiceEventStream eventStream, Serialization serialization, int timeout, TimeUnit timeUnit, ListeningExecutorService executorService) {
        this.dataService = dataService;
        this.eventStream = eventStream;
        this.serialization = serialization;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
        this.executorService = executorService;
    }

    public ListenableFuture<Void> print(Object document, PrintDocumentType documentType, PrinterReference printerReference) {
        try {
            // A new lock and condition are made for each call and shared only by this call's
            // listener and its waiting task.
            final Lock lock = new ReentrantLock();
            final Condition ended = lock.newCondition();

            // This reference holds the newest handle. The listener's thread writes it and the
            // waiting task reads it.
            final AtomicReference<PrintHandle> printHandleRef = new AtomicReference<>(dataService.createPrintHandle());

            // The subscription is made before the request is sent, so no status update caused by
            // the request can be missed.
            final ListenerRegistration listenerRegistration = eventStream.addListener(PrintHandle.class, printHandleRef.get().getId(), new EventListener<PrintHandle>() {
                @Override
                public void notify(StreamEvent<PrintHandle> event) {
                    printHandleRef.set(event.getContent());
                    // Every update is stored, but only the statuses FAILED and FINISHED wake the
                    // waiting task.
                    switch (event.getContent().getStatus()) {
                        case FAILED:
                        case FINISHED:
                            lock.lock();
                            try {
                                ended.signalAll();
                            } finally {
                                lock.unlock();
                            }
                            break;
                    }
                }
            }, new BlockingExecutor());

            dataService.sendPrintRequest(new PrintRequest(printerReference, printHandleRef.get(), new PrintDocument(documentType, serialization.serialize(document))));

            return executorService.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        lock.lock();
                        try {
                            // The status is checked while the lock is held, which covers an update
                            // that arrived before the wait began. The listener signals only while
                            // holding the lock, so either the stored status is already FAILED or
                            // FINISHED, or the signal arrives after await has released the lock.
                            switch (printHandleRef.get().getStatus()) {
                                case FAILED:
                                case FINISHED:
                                    break;
                                default:
                                    // The return value of await is ignored, so a signal, a timeout
                                    // and a spurious wakeup are all handled the same way by the
                                    // status check below. For example, with a timeout of 30
                                    // seconds and a handle still PRINTING, the wait ends after 30
                                    // seconds and the future fails with PrintTimedOutException.
                                    ended.await(timeout, timeUnit);
                            }
                        } finally {
                            lock.unlock();
                        }

                        // WAITING means no one ever picked up the request, while QUEUED and
                        // PRINTING mean it was picked up but did not end in time. FINISHED, and
                        // any status not listed here, falls through to a normal completion.
                        switch (printHandleRef.get().getStatus()) {
                            case FAILED:
                                throw new PrintFailedException();
                            case WAITING:
                                throw new PrinterUnavailableException();
                            case QUEUED:
                            case PRINTING:
                                throw new PrintTimedOutException();
                        }
                    } finally {
                        // The registration is removed on every outcome, including exceptions, so
                        // the listener does not outlive the job.
                        listenerRegistration.remove();
                    }
                    return null;
                }
            });
        } catch (ServiceException | IOException | SerializationException e) {
            // Failures during setup are returned as a future that has already failed rather than
            // thrown, so callers handle every error through the future.
            SettableFuture<Void> settableFuture = SettableFuture.create();
            settableFuture.setException(e);
            return settableFuture;
        }
    }
}
