package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.DatabaseObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A file stored in CouchDB as base64 text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CouchFile extends DatabaseObject {
    /**
     * Handed to the DatabaseObject constructor by every new CouchFile.
     */
    public static final String ID_PREFIX = "file_";

    private String mimeType;
    /**
     * Size before base64 encoding. It is a long, unlike the int encodedFileSize.
     */
    private long originalFileSize;
    private String originalFileName;
    private boolean publicOnS3;
    private String base64Content;
    /**
     * Base64 uses 4 characters for each 3 bytes, so a 300-byte file has an encoded size of 400.
     */
    private int encodedFileSize;

    /**
     * The no-arg constructor is the only one, so each instance, including one read from JSON,
     * passes the same prefix up.
     */
    public CouchFile() {
        super(ID_PREFIX);
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getOriginalFileSize() {
        return originalFileSize;
    }

    public void setOriginalFileSize(long originalFileSize) {
        this.originalFileSize = originalFileSize;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public boolean isPublicOnS3() {
        return publicOnS3;
    }

    public void setPublicOnS3(boolean publicOnS3) {
        this.publicOnS3 = publicOnS3;
    }

    public String getBase64Content() {
        return base64Content;
    }

    public void setBase64Content(String base64Content) {
        this.base64Content = base64Content;
    }

    /**
     * Length of the base64 text, not of the original bytes.
     */
    public int getEncodedFileSize() {
        return encodedFileSize;
    }

    public void setEncodedFileSize(int encodedFileSize) {
        this.encodedFileSize = encodedFileSize;
    }
}
