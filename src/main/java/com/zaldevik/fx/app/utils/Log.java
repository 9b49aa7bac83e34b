/*
 * Sets up log4j once at startup and finds recent log files. setupLog4J first fixes a per-day file
 * path under the settings logs directory. It then loads the bundled log4j.properties, adds a file
 * appender and rewires the root logger by mode before applying the result. In debug mode output
 * goes to stdout and the file; otherwise it goes only to the file with a fixed pattern.
 * getLogFilesFromDays lists files in the same logs directory by modification time.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.fx.app.StaticConfig;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for logging functionality purposes.
 */
public class Log {
    private static final Logger log = LoggerFactory.getLogger(Log.class);

    private static final String PRODUCTION_LOG_PATTERN_LAYOUT = "%d{yyyy-MM-dd HH:mm:ss} %-5p [%t] - %m (%c)%n";


    /**
     * Null until setupLog4J runs; it doubles as the guard that stops a second setup.
     */
    private static File logFile = null;

    private static void initLogPath() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = sdf.format(new Date());
        // The name embeds the day of setup in yyyy-MM-dd form, so each run on a new day writes to
        // a new file, while runs on the same day share one.
        logFile = new File(SettingsStorage.getInstance().getLogsDir(), "zaldevik." + dateString + ".log").getAbsoluteFile();
    }

    /**
     * Returns null if called before setupLog4J.
     */
    public static File getLogFilePath() {
        return logFile;
    }

    /**
     * True outside debug mode, the same condition that makes setupLog4J log only to the file.
     */
    public static boolean isLogFilesRequired() {
        return ! StaticConfig.getInstance().isDebug();
    }

    private static void configureFileAppender(Properties loggingConfiguration) {
        loggingConfiguration.put("log4j.appender.file", "org.apache.log4j.FileAppender");
        loggingConfiguration.put("log4j.appender.file.append", "true");
        loggingConfiguration.put("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
        // Copies the stdout pattern as the default, so it must run after the properties are
        // loaded; production mode then overwrites it.
        loggingConfiguration.put("log4j.appender.file.layout.ConversionPattern", loggingConfiguration.getProperty("log4j.appender.stdout.layout.ConversionPattern")); // default pattern
        // Depends on initLogPath having set logFile first, which is why setupLog4J calls it before
        // loading.
        loggingConfiguration.put("log4j.appender.file.file", getLogFilePath().toString());
    }

    /**
     * Configures the log4j Logging system.
     */
    public static void setupLog4J() throws IOException {

        // A non-null logFile means setup already ran, so a second call fails before touching the
        // configuration.
        if (logFile != null) {
            throw new RuntimeException("Log4J already set up!");
        }


        initLogPath();

        final Properties loggingConfiguration = new Properties();

        // Load all properties into a Properties instance
        try (InputStream is = Log.class.getResourceAsStream("/log4j.properties")){


            loggingConfiguration.load(is);


            configureFileAppender(loggingConfiguration);



            String currentRootLoggerConfig = loggingConfiguration.getProperty("log4j.rootLogger"); // level, appenders

            // The root logger value is "level, appenders", so the first element is the level; for
            // "INFO, stdout" this keeps "INFO" and drops the old appender list.
            String[] parts = currentRootLoggerConfig.split(",");
            String logLevel = parts[0];


            if (! StaticConfig.getInstance().isDebug() ) { // production mode: set appender to fileAppender
                // Production replaces the appender list with the file appender alone and forces
                // the fixed production pattern.
                loggingConfiguration.setProperty("log4j.rootLogger", logLevel + ",file");
                loggingConfiguration.setProperty("log4j.appender.file.layout.ConversionPattern", PRODUCTION_LOG_PATTERN_LAYOUT);

            } else { // debug mode: log to stdout and file
                loggingConfiguration.setProperty("log4j.rootLogger", logLevel + ",stdout, file");
            }
        }

        // reset logging system

        LogManager.resetConfiguration(); // reset old logging configuration
        // Applied only after the reset, so appenders from any earlier configuration are dropped
        // before the new one takes effect.
        PropertyConfigurator.configure(loggingConfiguration); // wrap and apply loggingConfiguration
    }


    /**
     * Returns files in the logs directory modified after now minus maxDays; with maxDays 7, a file
     * last touched 8 days ago is left out.
     */
    public static Iterable<File> getLogFilesFromDays(int maxDays) {
        File logsDir = SettingsStorage.getInstance().getLogsDir();
        final Instant currentInstant = Instant.now();
        final Instant daysAgo = currentInstant.minus(Duration.standardDays(maxDays));
        try {
            // Iterables.filter returns a lazy view, so the predicate runs while the caller
            // iterates, not here.
            return Iterables.filter(Files.fileTreeTraverser().children(logsDir), new Predicate<File>() {
                @Override
                public boolean apply(@Nullable File input) {
                    assert input!=null;
                    // A file modified exactly at the cutoff instant is excluded, because isBefore
                    // is strict.
                    return input.exists() && input.isFile() && daysAgo.isBefore(input.lastModified());
                }
            });
        } catch (Exception e) { // ignoring exception
            log.warn(e.getMessage(), e);
        }

        // Reached only when building the view threw; the caller then gets an empty list.
        return new ArrayList<>();
    }
}
