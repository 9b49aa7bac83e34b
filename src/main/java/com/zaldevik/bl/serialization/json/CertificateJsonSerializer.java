/*
 * Writes a Certificate as a JSON object with its type name and its encoded form in base64,
 * readable by CertificateJsonDeserializer.
 */
package com.zaldevik.bl.serialization.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.xml.bind.DatatypeConverter;

public class CertificateJsonSerializer extends JsonSerializer<Certificate> {
    @Override
    public void serialize(Certificate certificate, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField("type", certificate.getType());
        try {
            // getEncoded gives the certificate's standard encoding, DER for X.509; base64 keeps it
            // as plain JSON text.
            String certInBase64 = DatatypeConverter.printBase64Binary(certificate.getEncoded());
            jsonGenerator.writeStringField("data", certInBase64);
        } catch (CertificateEncodingException e) {
            // Rethrown as IOException because the serialize signature only allows
            // IOException-based exceptions.
            throw new IOException(e);
        }
        jsonGenerator.writeEndObject();
    }
}
