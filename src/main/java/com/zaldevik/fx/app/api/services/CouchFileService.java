package com.zaldevik.fx.app.api.services;

import com.zaldevik.bl.CouchHelperFacade;
import com.zaldevik.bl.beans.CouchFile;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.utils.FileCoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Facade service for manipulating with CouchDB.
 *
 */
public class CouchFileService implements CouchHelperFacade {

    private final DataService dataService;

    /**
     * Constructs instance with needed parameters.
     */
    public CouchFileService(DataService dataService) {
        this.dataService = dataService;
    }

    public String uploadFile(File file) throws IOException {
        return uploadFile(file, false);
    }

    /**
     * Upload file to CouchDb.
     *
     * @param file       file to upload.
     * @param publicOnS3 if the file should be public on S3.
     * @return file server id
     * @throws IOException if cannot read from file
     */
    public String uploadFile(File file, boolean publicOnS3) throws IOException {
        // The id is generated here, before the upload, so it can be returned once the create call
        // succeeds.
        CouchFile couchFile = new CouchFile();
        couchFile.generateId();
        couchFile.setMimeType(Files.probeContentType(file.toPath()));
        couchFile.setOriginalFileSize(file.length());
        couchFile.setOriginalFileName(file.getName());
        couchFile.setPublicOnS3(publicOnS3);

        // The whole file is read and encoded in memory; the encoded size stored is the length of
        // the base64 string, not the original byte count.
        String encoded = FileCoder.encodeToString(file);
        couchFile.setBase64Content(encoded);
        couchFile.setEncodedFileSize(encoded.length());

        try {
            dataService.createCouchFile(couchFile);
        } catch (ServiceException e) {
            // Service failures leave this method unchecked, so callers only see IOException for
            // local file reading.
            throw new TemporaryRethrow(e);
        }
        return couchFile.getId();
    }

    /**
     * Deletes file from CouchDb.
     *
     * @param id file id on server
     * @return false if no such file exists
     */
    public boolean deleteFile(String id) {
        try {
            // A missing file is reported as false rather than an exception; only a lookup that
            // returns null counts as missing.
            CouchFile couchFile = dataService.getCouchFile(id);
            if (couchFile == null) {
                return false;
            } else {
                dataService.deleteCouchFile(couchFile);
                return true;
            }
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    /**
     * Decodes the stored file into a temporary file.
     *
     * @param id item id
     */
    @Override
    public File downloadFile(String id) throws IOException {
        CouchFile couchFile = null;
        try {
            // Unlike deleteFile, a null lookup here is reported as FileNotFoundException.
            couchFile = dataService.getCouchFile(id);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        if (couchFile == null) {
            throw new FileNotFoundException(id);
        }
        // The temporary file keeps the original file name.
        File file = FileCoder.getInstance().decodeFromStringToTempFile(
              couchFile.getBase64Content(),
              couchFile.getOriginalFileName()
        );
        return file;
    }


    @Override
    public File downloadFileToCache(String id) throws IOException {
        CouchFile couchFile = null;
        try {
            couchFile = dataService.getCouchFile(id);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        if (couchFile == null) {
            throw new FileNotFoundException(id);
        }
        // Cache files are named by the stored id rather than the original name.
        File file = FileCoder.decodeFromStringToCacheFile(
              couchFile.getBase64Content(),
              couchFile.getId()
        );
        return file;
    }
}
