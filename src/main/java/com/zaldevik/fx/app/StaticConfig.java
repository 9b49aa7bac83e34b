/*
 * Lazily created singleton with build and runtime flags: version code, version name, commit and
 * the debug and show-errors switches. The constructor fills the defaults first. It then overwrites
 * them from a properties resource, so each key that is absent keeps its default. Values are read
 * once and never change after that.
 */
package com.zaldevik.fx.app;

import com.zaldevik.fx.app.utils.DevExceptionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class StaticConfig {
  private static StaticConfig instance = null;

  // default settings
  private static final int    VERSION_CODE_DEFAULT = 0;
  private static final String VERSION_NAME_DEFAULT = "dev";
  private static final String COMMIT_DEFAULT = "unknown";
  private static final boolean DEBUG_DEFAULT = true;
  private static final boolean SHOW_ERRORS_DEFAULT = true;

  private int      versionCode;
  private String  versionName;
  private String   commit;
  private boolean debug;
  private boolean showErrors;

  private StaticConfig() {
    versionCode = VERSION_CODE_DEFAULT;
    versionName = VERSION_NAME_DEFAULT;
    commit      = COMMIT_DEFAULT;
    debug       = DEBUG_DEFAULT;
    showErrors  = SHOW_ERRORS_DEFAULT;

    loadProperties();
  }

  private void loadProperties() {
    InputStream inputStream = null;
    try {
      // No leading slash, so the path resolves relative to this class's package on the classpath.
      final String FILE_PATH = "resources/config/config.properties";
      inputStream = StaticConfig.class.getResourceAsStream(FILE_PATH);
      final Properties properties = new Properties();
      // If load fails with IOException, none of the assignments below run and every field keeps
      // its default.
      properties.load(inputStream);

      versionName = properties.getProperty("version_name", String.valueOf(VERSION_NAME_DEFAULT));
      // version_code must be an integer string; Integer.parseInt rejects anything else with
      // NumberFormatException.
      versionCode = Integer.parseInt(properties.getProperty("version_code", String.valueOf(VERSION_CODE_DEFAULT)));
      commit      = properties.getProperty("commit", COMMIT_DEFAULT);
      // Boolean.parseBoolean is true only for "true" in any letter case; a value such as "yes" or
      // "1" gives false.
      debug       = Boolean.parseBoolean(properties.getProperty("debug", String.valueOf(DEBUG_DEFAULT)));
      showErrors  = Boolean.parseBoolean(properties.getProperty("show_errors", String.valueOf(SHOW_ERRORS_DEFAULT)));

    } catch (IOException ex) {
      DevExceptionHandler.handle(ex);
    } finally {
      // The stream is closed in finally whether loading succeeded or not; a failure while closing
      // is passed to the same handler.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException ex) {
          DevExceptionHandler.handle(ex);
        }
      }
    }
  }

  //
  // public methods
  //

  public static StaticConfig getInstance() {
    if (instance == null) {
      instance = new StaticConfig();
    }
    return instance;
  }

  public int getVersionCode() {
    return versionCode;
  }

  public String getVersionName() {
    return versionName;
  }

  public String getCommit() {
    return commit;
  }

  public boolean isDebug() {
    return debug;
  }

  public boolean isShowErrors() {
    return showErrors;
  }
}
