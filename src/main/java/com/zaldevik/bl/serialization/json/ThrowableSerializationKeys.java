/*
 * JSON field names for a serialized throwable, and for each frame inside its stack trace array.
 */
package com.zaldevik.bl.serialization.json;

public interface ThrowableSerializationKeys {
    String THROWABLE_TYPE = "type";
    String CAUSE = "cause";
    String MESSAGE = "message";
    String STACK_TRACE = "stackTrace";

    String STACK_TRACE_FILE_NAME = "file";
    String STACK_TRACE_CLASS_NAME = "class";
    String STACK_TRACE_METHOD_NAME = "method";
    String STACK_TRACE_LINE_NUMBER = "line";
}
