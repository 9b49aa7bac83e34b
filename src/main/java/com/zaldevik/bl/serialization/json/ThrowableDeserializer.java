/*
 * Turns a JSON tree of a throwable back into a Throwable, recursing through its cause chain. Each
 * level reads type, message, cause and stack frames under the keys from
 * ThrowableSerializationKeys, then tries to build the named class by reflection through a public
 * constructor matching the present fields. If that fails, a plain Exception carries the message
 * and cause instead, and the read stack frames replace whatever trace the new object captured.
 */
package com.zaldevik.bl.serialization.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class ThrowableDeserializer extends JsonDeserializer<Throwable> implements ThrowableSerializationKeys {
    @Override
    public Throwable deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        ObjectCodec oc = jsonParser.getCodec();
        JsonNode node = oc.readTree(jsonParser);

        return deserializeNode(node, deserializationContext);
    }

    private Throwable deserializeNode(JsonNode node, DeserializationContext deserializationContext){
        // A JSON null type falls back to java.lang.Exception; a missing type field makes get
        // return null and throws.
        String throwableType = node.get(THROWABLE_TYPE).asText("java.lang.Exception");
        String message = node.has(MESSAGE) ? node.get(MESSAGE).asText(null) : null;

        Throwable cause = null;
        // The cause is built first, depth-first, so it can be passed to this level's constructor.
        if(node.has(CAUSE)) cause = deserializeNode(node.get(CAUSE), deserializationContext);

        List<StackTraceElement> stackTraceElements = new ArrayList<>();
        // The stack trace array must be present; an empty array gives a throwable with no frames.
        JsonNode stackTraceArray = node.get(STACK_TRACE);
        for(int i = 0; i < stackTraceArray.size(); i++){
            JsonNode stackTraceElement = stackTraceArray.get(i);

            stackTraceElements.add(new StackTraceElement(
                    stackTraceElement.get(STACK_TRACE_CLASS_NAME).asText(),
                    stackTraceElement.get(STACK_TRACE_METHOD_NAME).asText(),
                    stackTraceElement.get(STACK_TRACE_FILE_NAME).asText(),
                    stackTraceElement.get(STACK_TRACE_LINE_NUMBER).asInt()
            ));
        }

        Throwable resultantException;
        try {
            Class<?> exceptionClass = deserializationContext.findClass(throwableType);
            // only instantiate throwable types, anything else falls back to a plain exception
            if(!Throwable.class.isAssignableFrom(exceptionClass)){
                throw new ClassNotFoundException(throwableType);
            }
            List<Class<?>> constructorParameterClasses = new ArrayList<>();
            List<Object> constructorParameters = new ArrayList<>();
            // Parameters follow the present fields: with message "boom" and a cause the lookup is
            // (String, Throwable), with neither it is the no-argument constructor.
            if(message != null){
                constructorParameterClasses.add(String.class);
                constructorParameters.add(message);
            }
            if(cause != null){
                constructorParameterClasses.add(Throwable.class);
                constructorParameters.add(cause);
            }

            // getConstructor finds only public constructors; a missing signature throws
            // NoSuchMethodException and lands in the fallback.
            Constructor<?> constructor =  exceptionClass.getConstructor(constructorParameterClasses.toArray(new Class[constructorParameterClasses.size()]));
            resultantException = (Throwable) constructor.newInstance(constructorParameters.toArray(new Object[constructorParameters.size()]));

        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException e ) {
            // The fallback keeps message and cause, losing only the original type.
            resultantException = new Exception(message, cause);
        }

        resultantException.setStackTrace(stackTraceElements.toArray(new StackTraceElement[stackTraceElements.size()]));

        return resultantException;
    }
}
