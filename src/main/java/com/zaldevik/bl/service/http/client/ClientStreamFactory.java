/*
 * Opens event streams to the service. It asks the data service for its streaming endpoint and
 * builds a request with that endpoint's HTTP method and URI. The client driver then opens the
 * stream with the given serialization and timeout, and the result is wrapped as a
 * ClientServiceEventStream.
 */
package com.zaldevik.bl.service.http.client;

import com.zaldevik.bl.http.ClientDriver;
import com.zaldevik.bl.http.ClientRequest;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.stream.RemoteServiceEventStream;
import com.zaldevik.bl.service.events.stream.ServiceEventStreamFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ClientStreamFactory implements ServiceEventStreamFactory<RemoteServiceEventStream>
{
    private final Serialization serialization;
    private final DataService dataService;
    private final ClientDriver clientDriver;

    public ClientStreamFactory(final Serialization serialization, final DataService dataService, final ClientDriver clientDriver)
    {
        this.serialization = serialization;
        this.dataService = dataService;
        this.clientDriver = clientDriver;
    }

    @Override
    public ClientServiceEventStream openStream(final int timeout, final TimeUnit timeUnit) throws ServiceException
    {
        // The endpoint is fetched on every openStream call and is not cached.
        final HttpEndpoint streamEndpoint = dataService.getStreamingEndpoint();
        final ClientRequest request = clientDriver.newRequest(streamEndpoint.getHttpMethod(), streamEndpoint.getUri());
        try
        {
            return ClientServiceEventStream.fromEventStream(clientDriver.openStream(request, serialization, timeout, timeUnit));
        }
        catch ( IOException e )
        {
            // Only an IOException from opening the stream is wrapped here. Exceptions thrown by
            // getStreamingEndpoint pass through unchanged.
            throw new ServiceException("IO error", e);
        }
    }
}
