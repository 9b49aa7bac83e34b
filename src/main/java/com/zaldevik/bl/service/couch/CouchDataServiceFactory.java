/*
 * Builds the DataService used by callers: a CouchDataService wired with the given connector,
 * backup, restore, storage, event and resource objects, wrapped in a JDK dynamic proxy that
 * implements only DataService. Every call on the returned object goes through
 * CouchDataServiceInvocationHandler, which forwards it to the wrapped CouchDataService and turns
 * database failures into service exceptions.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.couch.backup.BackupService;
import com.zaldevik.bl.service.couch.backup.BackupStorage;
import com.zaldevik.bl.service.couch.backup.RestoreService;
import com.zaldevik.bl.service.events.stream.events.EventFactory;
import com.zaldevik.bl.service.events.stream.events.EventPublisher;

import java.lang.reflect.Proxy;

import org.ektorp.CouchDbConnector;

/**
 * Create dynamic proxies with the {@link CouchDataServiceInvocationHandler} for
 * the {@link CouchDataService}.
 */
public class CouchDataServiceFactory
{
    public static DataService newCouchDataService(
            final CouchDbConnector couchDbConnector,
            final BackupService backupService,
            final RestoreService restoreService, BackupStorage backupStorage,
            final EventPublisher eventPublisher,
            final EventFactory eventFactory, final ResourcesFacade resources)
    {
        final CouchDataService couchDataService =
                new CouchDataService(couchDbConnector, backupService,
                        restoreService, backupStorage, eventPublisher,
                        eventFactory, resources);

        // Only DataService methods are reachable through the proxy, and each new call here builds
        // a new CouchDataService behind a new handler.
        return (DataService) Proxy.newProxyInstance(
                DataService.class.getClassLoader(),
                new Class[] { DataService.class },
                new CouchDataServiceInvocationHandler(couchDataService));
    }
}
