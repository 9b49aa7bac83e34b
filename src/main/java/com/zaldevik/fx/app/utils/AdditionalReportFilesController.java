package com.zaldevik.fx.app.utils;

import com.zaldevik.fx.app.settings.SettingsStorage;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Контроллер, управляющий дополнительными файлами отчётов
 */
class AdditionalReportFilesController {

    /** Логгер */
    private static final Logger log = LoggerFactory.getLogger(AdditionalReportFilesController.class);

    /** Дополнительные файлы */
    private static final List<File> additionalFiles;

    /** Временный файл с логом приложения */
    private static File outputLogTempFile;

    /** Временный файл с сохранёнными настройками */
    private static final File settingsDumpTempFile;

    /** Временный файл с сохранёнными системными настройками */
    private static final File systemPropertiesDumpTempFile;

    static {
        // The list stays writable only inside this block. Callers receive the unmodifiable view
        // created just below.
        List<File> files = new ArrayList<File>();
        additionalFiles = Collections.unmodifiableList(files);

        // Only create a copy of log file if it is required
        if(Log.isLogFilesRequired()) {
            // If the temp copy cannot be created, the live log file is reported in its place and
            // flush never copies into it.
            outputLogTempFile = getTempFile("output_", ".log");

            if (outputLogTempFile != null) {
                files.add(outputLogTempFile);
            } else {
                files.add(Log.getLogFilePath());
            }
        } else {
            outputLogTempFile = null;
        }

        // Either dump file may be null if temp creation failed. Such a file is left out of the
        // list and skipped by flush.
        settingsDumpTempFile = getTempFile("settings_", ".json");
        if (settingsDumpTempFile != null) {
            files.add(settingsDumpTempFile);
        }

        systemPropertiesDumpTempFile = getTempFile("system_properties_", ".json");
        if (systemPropertiesDumpTempFile != null) {
            files.add(systemPropertiesDumpTempFile);
        }
    }

    /** Предотвратить создание экземпляра класса */
    private AdditionalReportFilesController() {
        throw new AssertionError();
    }


    /**
     * Возвращает набор дополнительных файлов
     * @return Набор дополнительных файлов
     */
    static List<File> getAdditionalFiles() {
        return additionalFiles;
    }

    /** Обновление кэшируемых файлов */
    static void flush() {
        // One Throwable handler covers all three steps, so a failure in one skips the steps after
        // it.
        try {
            if(outputLogTempFile != null) {
                copy(Log.getLogFilePath(), outputLogTempFile);
            }

            if (settingsDumpTempFile != null) {
                // The stream passed to dump is not closed in this method.
                SettingsStorage.getInstance().dump(new FileOutputStream(settingsDumpTempFile));
            }

            if (systemPropertiesDumpTempFile != null) {
                SystemPropertiesDumper.dump(new FileOutputStream(systemPropertiesDumpTempFile));
            }

        } catch (Throwable ex){
            log.error(ex.getMessage(), ex);
        }
    }


    /**
     * Создание временного файла
     * @param prefix Префикс
     * @param suffix Суффикс
     * @return Временный файл
     */
    private static File getTempFile(String prefix, String suffix) {
        File result = null;

        try {
            result = File.createTempFile(prefix, suffix);
            // Temp files are removed when the JVM exits normally.
            result.deleteOnExit();

        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
        }

        return result;
    }

    /**
     * Копирование файла <code>source</code> в файл <code>destination</code>
     * @param source Файл источник
     * @param destination Файл, куда нужно скопировать
     * @throws IOException Ошибка при копировании
     */
    private static void copy(File source, File destination) throws IOException {
        Utils.requireNonNull(source, destination);
        Files.copy(source, destination);
    }
}
