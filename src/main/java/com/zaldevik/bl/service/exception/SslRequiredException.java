/*
 * A distinct ServiceException type that adds no state or behaviour. Each constructor passes its
 * arguments unchanged to the matching ServiceException constructor, and the no-argument one uses
 * the superclass default.
 */
package com.zaldevik.bl.service.exception;

import com.zaldevik.bl.service.ServiceException;

public class SslRequiredException extends ServiceException
{
    public SslRequiredException()
    {
    }

    public SslRequiredException(final String message)
    {
        super(message);
    }

    public SslRequiredException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    public SslRequiredException(final Throwable cause)
    {
        super(cause);
    }

    public SslRequiredException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
