/*
 * Contract for fetching a URL into a local file, failing with IOException.
 */
package com.zaldevik.bl;

import java.io.File;
import java.io.IOException;

public interface CouchHelperFacade {
	File downloadFileToCache( String url) throws IOException;
    File downloadFile( String url ) throws IOException;
}
