/*
 * Converts files to Base64 text and back. encodeToString reads a whole file through a FileChannel
 * into one buffer and returns its Base64 form, and decodeFromString reverses that. The two
 * decode-to-file methods write the decoded bytes either to a new temp file or to a new entry
 * created by FileCache. Null encoded data is logged and returned as null instead of being written.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.FileCoderFacade;
import com.google.common.io.BaseEncoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCoder implements FileCoderFacade {
    private static final Logger log = LoggerFactory.getLogger(FileCoder.class);

    private static final FileCoder instance = new FileCoder();

    public static FileCoder getInstance() {
        return instance;
    }

    public static String encodeToString(File file) throws IOException {
        RandomAccessFile randomAccessFile = null;
        FileChannel inChannel = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            inChannel = randomAccessFile.getChannel();
            long filesize = inChannel.size();

            ByteBuffer byteBuffer = ByteBuffer.allocate((int) filesize);
            inChannel.read(byteBuffer);
            byteBuffer.flip();

            ByteBuffer encodedBytes = ByteBuffer.wrap(BaseEncoding.base64().encode(byteBuffer.array()).getBytes("UTF-8"));
            return new String(encodedBytes.array());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        }
    }

    @Override
    public File decodeFromStringToTempFile(String encoded, String fileName) throws IOException {
        if (encoded == null) {
            log.warn("Missing file data for file {}", fileName);
            return null;
        }

        ByteBuffer decodedByteBuffer = decodeFromString(encoded);
        String extension = FilenameUtils.getExtension(fileName);
        String prefix = FilenameUtils.removeExtension(fileName);
        // File.createTempFile requires a prefix of at least three characters, so short names are
        // padded with underscores. For example, "ab.png" gives prefix "ab___" and suffix ".png",
        // and the system inserts random characters between them.
        File file = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, "." + extension);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(decodedByteBuffer.array());
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        return file;
    }

    /**
     * Unlike the temp-file variant, this keeps the name as given inside the cache, and
     * createEmptyFile throws an IOException if an entry with that name already exists.
     */
    public static File decodeFromStringToCacheFile(String encoded, String fileName) throws IOException {
        if (encoded == null) {
            log.warn("Missing file data for file {}", fileName);
            return null;
        }

        ByteBuffer decodedByteBuffer = decodeFromString(encoded);
        // Can return null when caching is disabled. Null is then returned to the caller.
        File file = FileCache.createEmptyFile(fileName);
        if (file == null) {
            log.warn("No cache file available for file {}", fileName);
            return null;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(decodedByteBuffer.array());
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        return file;
    }

    /**
     * Returns a buffer wrapping the decoded bytes; Guava's decoder throws IllegalArgumentException
     * on text that is not valid Base64.
     */
    public static ByteBuffer decodeFromString(String encoded) {
        byte[] encodedBytes = encoded.getBytes();
        ByteBuffer encodedByteBuffer = ByteBuffer.wrap(encodedBytes);
        encodedByteBuffer.put(encodedBytes);
        encodedByteBuffer.flip();
        return ByteBuffer.wrap(BaseEncoding.base64().decode(new String(encodedBytes, 0, encodedBytes.length)));
    }
}
