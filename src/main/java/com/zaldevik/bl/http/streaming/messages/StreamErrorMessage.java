/*
 * Wire form of an error report that holds one ServiceException under the JSON key error. Jackson
 * builds it through the annotated constructor and skips unknown fields.
 */
package com.zaldevik.bl.http.streaming.messages;

import com.zaldevik.bl.http.streaming.StreamMessageType;
import com.zaldevik.bl.service.ServiceException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamErrorMessage implements StreamMessage {

    private static final String ERROR = "error";

    private final ServiceException error;

    @JsonCreator
    public StreamErrorMessage(@JsonProperty(ERROR) ServiceException error) {
        this.error = error;
    }

    @JsonProperty(ERROR)
    public ServiceException getError() {
        return error;
    }

    @Override
    @JsonProperty(TYPE)
    public StreamMessageType getType() {
        // A fixed ERROR, which StreamMessageHandler routes to Listener.notify(ServiceException);
        // the cast there depends on this pairing.
        return StreamMessageType.ERROR;
    }

}
