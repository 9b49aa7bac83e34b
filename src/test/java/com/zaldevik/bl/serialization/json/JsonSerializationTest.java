/*
 * Round-trips values through the JSON serialization by serializing them to text and reading them
 * back, then checks what survives. A service exception keeps its concrete type, message, cause and
 * first stack frame, and a stream event keeps its sequence, equality and user content. A server
 * endpoint carrying a freshly generated certificate compares equal after the trip, while an event
 * whose content class is String is expected to fail when read back.
 */
package com.zaldevik.bl.serialization.json;

import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.security.keys.RsaKeyPairGenerator;
import com.zaldevik.bl.security.keys.X509CertificateGenerator;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.service.exception.InvalidCredentialsException;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.security.cert.Certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * What travels between terminals comes back whole.
 */
class JsonSerializationTest {

    private final Serialization serialization = new JsonSerialization();

    @Test
    void serviceExceptionComesBackAsItsOwnTypeWithMessageAndCause() throws Exception {
        ServiceException sent = new InvalidCredentialsException("wrong password", new IOException("closed"));

        // Read back against the base ServiceException class, so the assertions below show that the
        // concrete subclass is restored from the text itself.
        ServiceException received = serialization.deserialize(serialization.serialize(sent), ServiceException.class);

        assertInstanceOf(InvalidCredentialsException.class, received);
        assertEquals("wrong password", received.getMessage());
        assertInstanceOf(IOException.class, received.getCause());
        // Comparing the first frame's text shows that the stack trace travels with the exception
        // rather than being rebuilt where it is read.
        assertEquals(sent.getStackTrace()[0].toString(), received.getStackTrace()[0].toString());
    }

    @Test
    void eventsAndEndpointsComeBackWithTheirContent() throws Exception {
        User user = new User();
        user.setName("Anna");
        user.setPin(1234);
        StreamEvent<User> event = new StreamEvent<>(7, EventType.UPDATE, User.class, "user_1", user);

        // Only the raw StreamEvent class is passed, so the User content must be rebuilt from what
        // the serialized text carries, as the name and PIN checks show.
        StreamEvent<User> receivedEvent = serialization.deserialize(serialization.serialize(event), StreamEvent.class);

        assertEquals(7, receivedEvent.getSequence());
        assertEquals(event, receivedEvent);
        assertEquals("Anna", receivedEvent.getContent().getName());
        assertEquals(1234, receivedEvent.getContent().getPin());

        // A real RSA key pair and X.509 certificate, so the endpoint's equality covers a
        // certificate that has made the round trip.
        Certificate certificate = new X509CertificateGenerator().newCertificate(new RsaKeyPairGenerator().newKeyPair());
        ServerEndpoint endpoint = new ServerEndpoint("127.0.0.1", 16123, certificate);
        assertEquals(endpoint, serialization.deserialize(serialization.serialize(endpoint), ServerEndpoint.class));
    }

    @Test
    void anEventOfAClassOutsideTheStoredBeansIsRefused() throws Exception {
        String sent = serialization.serialize(new StreamEvent<>(8, EventType.UPDATE, String.class, "note", "x"));

        // Serializing this event succeeds; only reading it back is expected to throw.
        assertThrows(SerializationException.class, () -> serialization.deserialize(sent, StreamEvent.class));
    }
}
