/*
 * Holds the services built for one database: the proxied DataService, the local event stream, the
 * Ektorp helper and the database name, all fixed at construction.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;

public class CouchService implements ServiceBundle
{
    private final DataService dataService;
    private final ServiceEventStream serviceEventStream;
    private final EktorpCouchHelper ektorpCouchHelper;
    private final String databaseName;

    /**
     * Package-private, so bundles are created inside this package, as CouchServiceFactory does.
     */
    CouchService(final DataService dataService,
            final ServiceEventStream serviceEventStream,
            final EktorpCouchHelper ektorpCouchHelper, final String databaseName)
    {
        this.dataService = dataService;
        this.serviceEventStream = serviceEventStream;
        this.ektorpCouchHelper = ektorpCouchHelper;
        this.databaseName = databaseName;
    }

    @Override
    public DataService getDataService()
    {
        return dataService;
    }

    @Override
    public ServiceEventStream getEventStream()
    {
        return serviceEventStream;
    }

    /**
     * Exposes the helper that shares the same CouchDB instance and connector as the data service.
     */
    public EktorpCouchHelper getEktorpCouchHelper()
    {
        return ektorpCouchHelper;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

}
