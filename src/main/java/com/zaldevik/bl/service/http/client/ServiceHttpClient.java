/*
 * Client-side facade over one service connection. It holds the client certificate, the pairing
 * trust manager, the DataService proxy and the stream factory, which ServiceHttpClientFactory
 * builds together. Trust and pin operations go to the trust manager, the same instance that was
 * given to the client's SSL context. openStream delegates to the stream factory.
 */
package com.zaldevik.bl.service.http.client;

import com.zaldevik.bl.security.hashing.HashingAlgorithms;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.stream.RemoteServiceEventStream;
import com.zaldevik.bl.service.events.stream.ServiceEventStreamFactory;
import com.zaldevik.bl.service.http.security.PairingX509TrustManager;
import com.zaldevik.bl.service.http.security.PinCode;
import com.zaldevik.bl.util.time.TimeProvider;

import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ServiceHttpClient implements ServiceEventStreamFactory<RemoteServiceEventStream>
{
    private final Certificate certificate;
    private final PairingX509TrustManager trustManager;
    private final DataService dataService;
    private final TimeProvider timeProvider;
    private final ClientStreamFactory streamFactory;

    public ServiceHttpClient(final Certificate certificate, final PairingX509TrustManager trustManager, final DataService dataService,
                             final TimeProvider timeProvider, final ClientStreamFactory streamFactory)
    {
        this.certificate = certificate;
        this.trustManager = trustManager;
        this.dataService = dataService;
        this.timeProvider = timeProvider;
        this.streamFactory = streamFactory;
    }

    public void addTrustedCertificate(final Certificate certificate) throws KeyStoreException
    {
        trustManager.addCertificate(certificate);
    }

    public void removeTrustedCertificate(final Certificate certificate) throws KeyStoreException
    {
        trustManager.removeCertificate(certificate);
    }

    /**
     * Builds a pin from this client's own certificate, hashed with FNV-1a, using the time
     * provider. The final argument 5 is passed through to PinCode.create unchanged.
     */
    public PinCode newClientPin() throws CertificateEncodingException
    {
        return PinCode.create(certificate, HashingAlgorithms.FNV_1A, timeProvider, 5);
    }

    /**
     * Hands a pin obtained from the server to the trust manager that backs this client's SSL
     * context.
     */
    public void addServerPin(final PinCode serverPin)
    {
        trustManager.addPinCode(serverPin);
    }

    public Set<PinCode> getUnpairedPins()
    {
        // Returns whatever set the trust manager gives for its pin codes.
        return trustManager.getPinCodes();
    }

    public DataService getDataService()
    {
        return dataService;
    }

    @Override
    public ClientServiceEventStream openStream(final int timeout, final TimeUnit timeUnit) throws ServiceException
    {
        return streamFactory.openStream(timeout, timeUnit);
    }

    public ClientStreamFactory getStreamFactory()
    {
        return streamFactory;
    }
}
