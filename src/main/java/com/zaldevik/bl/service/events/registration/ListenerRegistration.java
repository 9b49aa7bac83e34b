/*
 * Handle for a listener subscription, exposing its criteria and its removal.
 */
package com.zaldevik.bl.service.events.registration;

public interface ListenerRegistration {

    RegistrationCriteria getCriteria();

    void remove();
}
