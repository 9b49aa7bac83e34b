package com.zaldevik.bl.serialization.json;

import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

/**
 * The JSON form of the beans that travel between terminals. Exceptions of any type are written
 * with their type, message, cause and stack trace, and read back as that type.
 */
public class JsonSerialization implements Serialization {

    private final ObjectMapper mapper;

    public JsonSerialization() {
        SimpleModule module = new SimpleModule("zaldevik");
        // SimpleModule also looks up serializers by superclass, so this one covers every exception
        // type.
        module.addSerializer(Throwable.class, new ThrowableSerializer());
        // setDeserializers rather than addDeserializer, because addDeserializer matches only the
        // exact class. ThrowableDeserializers covers subclasses.
        module.setDeserializers(new ThrowableDeserializers());

        mapper = new ObjectMapper()
                .registerModule(module)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                // HttpSerialization closes the stream itself once the body is written
                .configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public String serialize(Object obj) throws SerializationException {
        try {
            return mapper.writeValueAsString(obj);
        } catch (IOException e) {
            // The message embeds obj.toString().
            throw new SerializationException("unable to serialize " + obj, e);
        }
    }

    @Override
    public void serialize(Object obj, OutputStream out) throws SerializationException, IOException {
        // Only Jackson's own errors become SerializationException. Other IOExceptions from the
        // stream reach the caller unchanged.
        try {
            mapper.writeValue(out, obj);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new SerializationException("unable to serialize " + obj, e);
        }
    }

    @Override
    public <T> T deserialize(String raw, Type type) throws SerializationException {
        try {
            // constructType keeps generic parameters, so a List<Course> type reads its elements as
            // Course rather than as maps.
            return mapper.readValue(raw, mapper.getTypeFactory().constructType(type));
        } catch (IOException e) {
            throw new SerializationException("unable to deserialize " + type, e);
        }
    }

    @Override
    public <T> T deserialize(InputStream raw, Type type) throws SerializationException {
        try {
            // Only AUTO_CLOSE_TARGET is turned off, so Jackson still closes this input stream
            // after reading it.
            return mapper.readValue(raw, mapper.getTypeFactory().constructType(type));
        } catch (IOException e) {
            throw new SerializationException("unable to deserialize " + type, e);
        }
    }

    /**
     * Writes what ThrowableDeserializer reads.
     */
    private static class ThrowableSerializer extends JsonSerializer<Throwable> implements ThrowableSerializationKeys {
        @Override
        public void serialize(Throwable throwable, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject();
            // The fully qualified class name, from which the exception is rebuilt as the same
            // type.
            gen.writeStringField(THROWABLE_TYPE, throwable.getClass().getName());
            // A null message is left out, not written as null.
            if (throwable.getMessage() != null) {
                gen.writeStringField(MESSAGE, throwable.getMessage());
            }
            // Skips a cause that is the exception itself, which would otherwise recurse without
            // end.
            if (throwable.getCause() != null && throwable.getCause() != throwable) {
                gen.writeFieldName(CAUSE);
                // Written recursively as a nested object, one level per link in the cause chain.
                serialize(throwable.getCause(), gen, provider);
            }
            gen.writeArrayFieldStart(STACK_TRACE);
            for (StackTraceElement element : throwable.getStackTrace()) {
                gen.writeStartObject();
                gen.writeStringField(STACK_TRACE_CLASS_NAME, element.getClassName());
                gen.writeStringField(STACK_TRACE_METHOD_NAME, element.getMethodName());
                // getFileName may be null, which is written as a JSON null.
                gen.writeStringField(STACK_TRACE_FILE_NAME, element.getFileName());
                // Negative when unknown: -1 when no line is known, -2 for a native method.
                gen.writeNumberField(STACK_TRACE_LINE_NUMBER, element.getLineNumber());
                gen.writeEndObject();
            }
            gen.writeEndArray();
            gen.writeEndObject();
        }
    }

    /**
     * ThrowableDeserializer for Throwable and every subclass of it.
     */
    private static class ThrowableDeserializers extends SimpleDeserializers {
        @Override
        public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config, BeanDescription beanDesc) {
            // Returning null for other types lets Jackson fall back to its usual deserializer.
            // Subclasses of Throwable get ThrowableDeserializer too.
            return Throwable.class.isAssignableFrom(type.getRawClass()) ? new ThrowableDeserializer() : null;
        }
    }
}
