/*
 * Wire form of a remove-listener message that holds one RegistrationCriteria under the JSON key
 * criteria. Jackson builds it through the annotated constructor, and unknown JSON fields are
 * ignored.
 */
package com.zaldevik.bl.http.streaming.messages;

import com.zaldevik.bl.http.streaming.StreamMessageType;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamRemoveListenerMessage implements StreamMessage {

    private static final String CRITERIA = "criteria";

    private final RegistrationCriteria criteria;

    @JsonCreator
    public StreamRemoveListenerMessage(@JsonProperty(CRITERIA) RegistrationCriteria criteria) {
        this.criteria = criteria;
    }

    @JsonProperty(CRITERIA)
    public RegistrationCriteria getCriteria() {
        return criteria;
    }

    @Override
    @JsonProperty(TYPE)
    public StreamMessageType getType() {
        // A fixed REMOVE_LISTENER, which StreamMessageHandler routes to Listener.removeListener
        // after casting to this class.
        return StreamMessageType.REMOVE_LISTENER;
    }

}
