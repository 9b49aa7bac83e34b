/*
 * Contract that turns string data into a temporary file with the given extension.
 */
package com.zaldevik.bl;

import java.io.File;
import java.io.IOException;

public interface FileCoderFacade {
	File decodeFromStringToTempFile( String data, String ext ) throws IOException;
}
