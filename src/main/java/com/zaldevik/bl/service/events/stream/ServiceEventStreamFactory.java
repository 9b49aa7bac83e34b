/*
 * Opens a new stream of type T, given a duration and its time unit.
 */
package com.zaldevik.bl.service.events.stream;

import com.zaldevik.bl.service.ServiceException;

import java.util.concurrent.TimeUnit;

public interface ServiceEventStreamFactory<T extends ServiceEventStream> {

    T openStream(int duration, TimeUnit timeUnit) throws ServiceException;
}
