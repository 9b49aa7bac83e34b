/*
 * Rebuilds a Certificate from an object with a "type" name and base64 "data", the shape
 * CertificateJsonSerializer writes.
 */
package com.zaldevik.bl.serialization.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.xml.bind.DatatypeConverter;

public class CertificateJsonDeserializer extends JsonDeserializer<Certificate> {
    @Override
    public Certificate deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        ObjectCodec oc = jsonParser.getCodec();
        JsonNode node = oc.readTree(jsonParser);

        // Both fields must be present; get returns null for a missing one, so asText would throw a
        // NullPointerException.
        String certificateType = node.get("type").asText();
        String base64data = node.get("data").asText();

        byte[] data = DatatypeConverter.parseBase64Binary(base64data);

        try {
            // The type string selects the CertificateFactory, such as "X.509"; an unknown type or
            // bad bytes surface as CertificateException.
            CertificateFactory factory = CertificateFactory.getInstance(certificateType);
            return factory.generateCertificate(new ByteArrayInputStream(data));
        } catch (CertificateException e) {
            // Wrapped in IOException because the Jackson deserialize signature allows no checked
            // certificate exception.
            throw new IOException(e);
        }

    }
}
