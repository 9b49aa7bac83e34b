/*
 * Uploads a file under a given name, with a backup flag, and deletes a file by name.
 */
package com.zaldevik.bl;

import java.io.File;

public interface S3FileManagerFacade {

    void uploadFile(File file, String fileName, boolean backupFile);

    void deleteFile(String fileName);

}
