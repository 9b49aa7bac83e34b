/*
 * Pairs a DataService with a ServiceEventStream behind one interface.
 */
package com.zaldevik.bl.service;

import com.zaldevik.bl.service.events.stream.ServiceEventStream;

public interface ServiceBundle {
    DataService getDataService();
    ServiceEventStream getEventStream();

}
