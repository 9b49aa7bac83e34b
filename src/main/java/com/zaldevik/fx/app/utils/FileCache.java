/*
 * Stores files in a .cache folder under the application data path from SettingsStorage. The single
 * instance creates that folder when the class is initialized. If creation fails, cacheDir becomes
 * null and caching is off: lookups then return null or false, and writes do nothing. The static
 * helpers forward to this instance.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.FileCacheFacade;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCache implements FileCacheFacade {
    private static final Logger log = LoggerFactory.getLogger(FileCache.class);

    private static final FileCache sInstance = new FileCache();

    /**
     * Null means caching is disabled, so every method checks it before touching the file system.
     */
    private File cacheDir;

    public static FileCache getInstance() {
        return sInstance;
    }

    private FileCache() {
        File appDataPath = SettingsStorage.getInstance().getAppDataPath();
        cacheDir = new File(appDataPath, ".cache");
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                log.warn("Could not create .cache directory, file caching will not work!");
                cacheDir = null;
            }
        }
    }

    /**
     * Maps a name to a path inside the cache folder without creating or checking the file.
     */
    @Override
    public File getFile(String fileName) {
        if (cacheDir == null) {
            return null;
        }
        return new File(cacheDir, fileName);
    }

    public void putFile(File file, String name) throws IOException {
        if (cacheDir == null) {
            return;
        }
        // Files.copy overwrites any existing cache entry with the same name.
        Files.copy(file, getFile(name));
    }

    public boolean containsFile(String name) {
        if (cacheDir == null) {
            return false;
        }
        return getFile(name).exists();
    }

    private File createEmptyFileInCacheDir(String fileName) throws IOException {
        if (cacheDir == null) {
            return null;
        }
        File emptyFile = getFile(fileName);
        // createNewFile returns false when the name already exists, so an existing entry raises an
        // IOException instead of being reused.
        if (!emptyFile.createNewFile()) {
            throw new IOException("unable to create new file");
        }
        return emptyFile;
    }

    public static File get(String fileName) {
        return getInstance().getFile(fileName);
    }

    public static void put(File file, String name) throws IOException {
        getInstance().putFile(file, name);
    }

    public static boolean contains(String name) {
        return getInstance().containsFile(name);
    }

    public static boolean isEnabled() {
        return getInstance().cacheDir != null;
    }

    public static File createEmptyFile(String fileName) throws IOException {
        return getInstance().createEmptyFileInCacheDir(fileName);
    }
}
