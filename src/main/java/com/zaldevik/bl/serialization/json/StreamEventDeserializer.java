/*
 * Builds a StreamEvent from a JSON object by reading its fields in any order into locals and
 * passing them to the constructor once the object ends. The objectType field names the bean class
 * that content is decoded into. Fields that never appear keep their starting values, so a missing
 * sequence gives -1.
 */
package com.zaldevik.bl.serialization.json;

import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class StreamEventDeserializer<T> extends JsonDeserializer<StreamEvent<T>> {
    /** Only the stored beans travel on the stream, so no other class is resolved from a message. */
    private static final String BEANS_PACKAGE = "com.zaldevik.bl.beans.";

    @Override
    public StreamEvent<T> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        int position = -1;
        EventType eventType = null;
        Class<T> type = null;
        String primaryIdentifier = null;
        T content = null;

        String fieldName;
        // The loop ends when nextFieldName returns null at the closing brace.
        while( ( fieldName = jsonParser.nextFieldName() ) != null ) {
            // Moves from the field name onto its value, which readValueAs reads.
            jsonParser.nextToken();
            switch (fieldName) {
                case "sequence":
                    position = jsonParser.readValueAs(Integer.class);
                    break;
                case "eventType":
                    eventType = jsonParser.readValueAs(EventType.class);
                    break;
                case "objectType":
                    final String typeName = jsonParser.readValueAs(String.class);
                    // The prefix check runs before findClass, so no class is loaded for a name
                    // outside the package.
                    if (!typeName.startsWith(BEANS_PACKAGE)) {
                        throw JsonMappingException.from(jsonParser, "Not a stream object type: " + typeName);
                    }
                    try {
                        type = (Class<T>) deserializationContext.findClass(typeName);
                    } catch (ClassNotFoundException e) {
                        throw JsonMappingException.from(jsonParser, "Unknown stream object type: " + typeName, e);
                    }
                    break;
                case "primaryIdentifier":
                    primaryIdentifier = jsonParser.readValueAs(String.class);
                    break;
                case "content":
                    // Uses the type read earlier, so objectType must come before content for the
                    // content to bind to its bean class.
                    content = jsonParser.readValueAs(type);
                    break;
                default:
                    // Skips a nested object or array whole; a scalar is left for the next
                    // nextFieldName call to pass over.
                    jsonParser.skipChildren();
                    break;
            }
        }


        return new StreamEvent<T>(position, eventType, type, primaryIdentifier, content);
    }
}
