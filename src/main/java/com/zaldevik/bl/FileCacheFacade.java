/*
 * Contract that resolves a file name to a File from a cache.
 */
package com.zaldevik.bl;

import java.io.File;

public interface FileCacheFacade {
	File getFile( String fileName );
}
