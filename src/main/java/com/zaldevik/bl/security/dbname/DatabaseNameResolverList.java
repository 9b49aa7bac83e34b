/*
 * Asks each wrapped resolver in list order and returns the first non-null name; if none answers,
 * or the list is empty, the result is null.
 */
package com.zaldevik.bl.security.dbname;

import java.util.List;

/**
 * Handy class that encapsulates several DatabaseNameResolver into a single class.
 *
 */
public class DatabaseNameResolverList implements DatabaseNameResolver {
    protected final List<DatabaseNameResolver> resolvers;

    public DatabaseNameResolverList(List<DatabaseNameResolver> resolvers) {
        this.resolvers = resolvers;
    }

    @Override
    public String resolve(String email) {
        for(DatabaseNameResolver resolver: resolvers) {
            String dbName = resolver.resolve(email);

            if(dbName != null) {
                return dbName;
            }
        }

        return null;
    }
}
