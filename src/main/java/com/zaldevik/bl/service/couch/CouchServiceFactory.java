/*
 * Builds a complete CouchService for one database on each newInstance call. It makes sure a
 * per-database backup directory exists, opens a compressed HTTP connection to CouchDB, and creates
 * a local event stream with one synchronized publisher and a sequenced event factory. Backup,
 * restore and the proxied data service are wired to that publisher and factory. A daemon thread
 * then reads the database change feed, turns changes into events and publishes them into the same
 * stream. Each call creates new connections, streams and a thread; only the constructor settings
 * are shared between calls.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.couch.backup.BackupNamePolicy;
import com.zaldevik.bl.service.couch.backup.BackupService;
import com.zaldevik.bl.service.couch.backup.BackupStorage;
import com.zaldevik.bl.service.couch.backup.RestoreService;
import com.zaldevik.bl.service.couch.backup.StdBackupStorage;
import com.zaldevik.bl.service.couch.streaming.CouchChangeIterator;
import com.zaldevik.bl.service.couch.streaming.CouchEventEmitter;
import com.zaldevik.bl.service.couch.streaming.CouchEventIterator;
import com.zaldevik.bl.service.events.stream.LocalServiceEventStream;
import com.zaldevik.bl.service.events.stream.events.EventFactory;
import com.zaldevik.bl.service.events.stream.events.EventPublisher;
import com.zaldevik.bl.service.events.stream.events.SequencedEventFactory;
import com.zaldevik.bl.service.events.stream.events.SynchronizedEventPublisher;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.bl.util.time.retry.ExponentialBackoffRetryingPolicy;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.ektorp.CouchDbConnector;
import org.ektorp.CouchDbInstance;
import org.ektorp.http.HttpClient;
import org.ektorp.http.StdHttpClient;
import org.ektorp.impl.StdCouchDbConnector;
import org.ektorp.impl.StdCouchDbInstance;

/**
 * Create couch service bundles.
 */
public class CouchServiceFactory
{
    private final String couchHostname;
    private final int couchPort;
    private final SettingsFacade settingsFacade;
    private final ResourcesFacade resources;
    private final Serialization serialization;
    /**
     * Backlog size handed to each new LocalServiceEventStream.
     */
    private final int streamBacklogSize;
    private final TimeProvider timeProvider;
    /**
     * Used as the backup subdirectory name, the CouchDB database opened by the connector, and the
     * database name given to backup and restore.
     */
    private final String databaseName;

    public CouchServiceFactory(final String couchHostname, final int couchPort,
            final SettingsFacade settingsFacade,
            final ResourcesFacade resources,
            final Serialization serialization,
            final int streamBacklogSize,
            final TimeProvider timeProvider,
            final String databaseName)
    {
        this.couchHostname = couchHostname;
        this.couchPort = couchPort;
        this.settingsFacade = settingsFacade;
        this.resources = resources;
        this.serialization = serialization;
        this.streamBacklogSize = streamBacklogSize;
        this.timeProvider = timeProvider;
        this.databaseName = databaseName;
    }

    public CouchService newInstance()
    {
        // backups are kept in a directory per database
        final File backupDirectory =
                new File(settingsFacade.getBackupsPath(), databaseName);
        // A failed mkdirs is only printed; the service is still built with the missing directory.
        if (!backupDirectory.exists())
        {
            final boolean success = backupDirectory.mkdirs();
            if (!success)
                System.out.println("Failed to create backups directory.");
        }

        CouchDbInstance couchDbInstance;
        CouchDbConnector couchDbConnector;
        try
        {
            final HttpClient httpClient =
                    new StdHttpClient.Builder()
                            .url("http://" + couchHostname + ":" + couchPort)
                            .compression(true).build();

            couchDbInstance =
                    new StdCouchDbInstance(httpClient,
                            new PermissiveEktorpObjectMapperFactory());

            couchDbConnector =
                    new StdCouchDbConnector(databaseName, couchDbInstance);
        } catch (final MalformedURLException e)
        {
            // An invalid host or port makes newInstance fail with an unchecked exception instead
            // of returning a bundle.
            throw new RuntimeException(
                    "It looks like something is wrong with host and port. Fix that!",
                    e);
        }

        final LocalServiceEventStream serviceEventStream =
                new LocalServiceEventStream(streamBacklogSize);
        // This one publisher is shared by backup, restore, the data service and the change emitter
        // thread, so it is wrapped to be synchronized because those callers can publish from
        // different threads.
        final EventPublisher eventPublisher =
                new SynchronizedEventPublisher(
                        serviceEventStream.newPublisher());
        // The same factory is shared by every producer in this bundle, so events from all of them
        // come from one sequence.
        final EventFactory eventFactory = new SequencedEventFactory(0);

        // Backup and restore reach the database through this helper, over the same connector as
        // the data service.
        final EktorpCouchHelper ektorpCouchHelper =
                new EktorpCouchHelper(couchDbInstance, couchDbConnector);

        // create services
        final BackupStorage backupStorage = new StdBackupStorage(backupDirectory,
                new BackupNamePolicy(new SimpleDateFormat("yyyyMMdd-HHmmss"),
                        "json"),
                timeProvider);
        // Backup and restore share one storage that names files from a yyyyMMdd-HHmmss timestamp
        // and a json extension, e.g. 20240105-093000.
        final BackupService backupService =
                new BackupService(backupStorage, settingsFacade,
                        ektorpCouchHelper, eventPublisher, eventFactory,
                        databaseName);
        final RestoreService restoreService =
                new RestoreService(backupStorage, settingsFacade,
                        ektorpCouchHelper, eventPublisher, eventFactory,
                        databaseName);
        // Returned as a proxy, so callers of this bundle get the translated service exceptions.
        final DataService dataService =
                CouchDataServiceFactory.newCouchDataService(couchDbConnector,
                        backupService, restoreService, backupStorage,
                        eventPublisher, eventFactory, resources);

        // create stream consumer
        final ExecutorService cachedExecutor =
                Executors
                        .newSingleThreadExecutor(new ThreadFactoryBuilder()
                                .setDaemon(true)
                                .setNameFormat("couch_stream-%d").build());

        // The emitter runs on the single daemon thread, so it does not keep the JVM alive. The
        // change iterator gets an exponential backoff retry policy in milliseconds and the system
        // clock, while backups use the injected time provider. The executor is not kept, so
        // nothing in this class shuts it down.
        cachedExecutor.execute(new CouchEventEmitter(new CouchEventIterator(
                new CouchChangeIterator(couchDbConnector,
                        new ExponentialBackoffRetryingPolicy(1000.0, 1.5d),
                        TimeUnit.MILLISECONDS, TimeProvider.SYSTEM, 0),
                serialization, eventFactory), eventPublisher));

        // The bundle exposes the event stream that the emitter thread and all services publish
        // into.
        return new CouchService(dataService, serviceEventStream,
                ektorpCouchHelper, databaseName);
    }

}
