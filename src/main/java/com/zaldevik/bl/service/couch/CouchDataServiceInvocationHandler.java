/*
 * Forwards each call made on the DataService proxy to the wrapped CouchDataService and translates
 * exceptions thrown inside it into ServiceException types. The method name prefix (get, create,
 * update, delete) and whether the return type is a Collection decide how a missing document or an
 * update conflict is reported. ServiceExceptions thrown by the target pass through unchanged, and
 * anything not recognised ends as a generic ServiceException.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.service.DuplicateDocumentException;
import com.zaldevik.bl.service.MissingDocumentException;
import com.zaldevik.bl.service.OutdatedDocumentException;
import com.zaldevik.bl.service.ServiceConnectionException;
import com.zaldevik.bl.service.ServiceException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import org.apache.http.HttpException;
import org.ektorp.DbAccessException;
import org.ektorp.DocumentNotFoundException;
import org.ektorp.UpdateConflictException;

/**
 * Convert exceptions that occur in the db layer to service exceptions that
 * easier to understand.
 */
public class CouchDataServiceInvocationHandler implements InvocationHandler
{
    /**
     * The single target every proxied call is delegated to.
     */
    private final CouchDataService couchDataService;

    public CouchDataServiceInvocationHandler(
            final CouchDataService couchDataService)
    {
        this.couchDataService = couchDataService;
    }

    @Override
    public Object invoke(final Object proxy, final Method method,
            final Object[] args) throws Throwable
    {
        // A call with no arguments arrives with null args and is allowed; any call with two or
        // more arguments fails here before reaching the target.
        if (args != null && args.length != 1)
            throw new IllegalArgumentException(
                    "May only call with one argument");

        // The kind of operation comes only from the name prefix, so getOrder counts as a get and
        // createOrder as a create.
        final boolean isGetMethod = method.getName().startsWith("get");
        final boolean isCreateMethod = method.getName().startsWith("create");
        final boolean isUpdateMethod = method.getName().startsWith("update");
        final boolean isDeleteMethod = method.getName().startsWith("delete");

        // A method returning a List or Set counts as a collection method, which changes how a
        // missing document is handled below.
        final boolean hasCollectionReturnType =
                Collection.class.isAssignableFrom(method.getReturnType());

        try
        {
            // On success the target's result is returned unchanged; only exceptions thrown by the
            // target itself arrive wrapped in InvocationTargetException and are translated below.
            return method.invoke(couchDataService, args);
        } catch (final InvocationTargetException e)
        {
            // see if we know why we couldn't get the result
            final Throwable cause = e.getCause();
            // Without a cause nothing can be classified, so the reflection exception is wrapped as
            // is.
            if (cause == null)
                throw new ServiceException("Unknown cause. Method: "
                        + method.getName() + " Args: " + args, e);

            // if the cause is a service exception (we raised ourselves) just
            // re-raise it as is
            if (cause instanceof ServiceException)
                throw cause;

            // Any failure that is not an Ektorp database exception, and not already a
            // ServiceException, becomes a generic ServiceException.
            if (!(cause instanceof DbAccessException))
                throw new ServiceException(
                        "Non-database error. Method: " + method.getName()
                                + " Args: " + args, e);

            // For example, a getter returning a single document yields null when the document is
            // missing, while a getter returning a List gets MissingDocumentException.
            if (cause instanceof DocumentNotFoundException)
            {
                // it is okay to return null when getting a missing document but
                // not when we have a collection return type
                if (isGetMethod && !hasCollectionReturnType)
                    return null;

                // Missing documents in create, update, delete or collection methods are reported
                // as errors.
                throw new MissingDocumentException(
                        "Could not find the document in the database. Method: "
                                + method.getName() + " Args: " + args,
                        e);
            } else if (cause instanceof UpdateConflictException)
            {
                // An update conflict on create means the id already exists; on update or delete it
                // means a stale revision. Other method names fall through to the connection check
                // and then the generic exception.
                if (isCreateMethod)
                    throw new DuplicateDocumentException(
                            "Trying to create a document which is already in the database. Method: "
                                    + method.getName() + " Args: " + args,
                            e);
                else if (isUpdateMethod)
                    throw new OutdatedDocumentException(
                            "Trying to update a document with revision number which is out of sync. Method: "
                                    + method.getName() + " Args: " + args,
                            e);
                else if (isDeleteMethod)
                    throw new OutdatedDocumentException(
                            "Trying to delete a document with revision number which is out of sync. Method: "
                                    + method.getName() + " Args: " + args,
                            e);
            }

            // try to identify connection exception by looking through the stack
            if (cause instanceof DbAccessException)
            {
                // Only the direct cause is checked, so an HttpException nested deeper is not
                // recognised as a connection failure.
                final Throwable cause2 = cause.getCause();
                if (cause2 != null &&
                // couchdb is in this case a http server because it services
                // a restful layer
                        cause2 instanceof HttpException)
                {
                    // Reached for any database exception whose direct cause is an HttpException,
                    // including a not-found or conflict case that was not handled above.
                    throw new ServiceConnectionException(
                            "Connection to database failed. Method: "
                                    + method.getName() + " Args: " + args,
                            e);
                }
            }

            // at this point we caught all we could
            throw new ServiceException(
                    "Generic database exception. Method: " + method.getName()
                            + " Args: ",
                    e);
        }
    }
}
