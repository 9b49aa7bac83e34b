/*
 * Kinds of stream messages, where each name equals a Jackson subtype name declared on
 * StreamMessage.
 */
package com.zaldevik.bl.http.streaming;

public enum  StreamMessageType {

    ADD_LISTENER,
    REMOVE_LISTENER,
    EVENT,
    ERROR,
    GET_CURRENT_SEQUENCE,
    GET_EVENTS,

}
