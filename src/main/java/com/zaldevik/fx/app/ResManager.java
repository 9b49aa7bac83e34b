/*
 * Lazily created singleton that serves localized strings from one resource bundle. The language
 * code comes from the stored settings, and resetLanguage can swap the bundle at runtime. After a
 * swap, every later lookup, including bill status names and formatted strings, uses the new
 * locale.
 */
package com.zaldevik.fx.app;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.UTF8ResourceBundleControl;

import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResManager implements ResourcesFacade {
  private static final Logger log = LoggerFactory.getLogger(ResManager.class);

  private static final String STRINGS_PATH = "com.zaldevik.fx.app.bundles.strings";

  private static ResManager instance = null;
  public static ResManager getInstance() {
    if (instance == null) {
      instance = new ResManager();
    }
    return instance;
  }

  /**
   * Replaced as a whole by resetLanguage; callers that kept the old bundle from getResources still
   * hold the previous language.
   */
  private ResourceBundle resourceBundle = null;

  private UTF8ResourceBundleControl utf8ResourceBundleControl = new UTF8ResourceBundleControl();

  //
  // non-public methods
  //

  private ResManager() {
    initResourceBundle();
  }

  private void initResourceBundle() {
    // Returns early when a bundle is already loaded, so repeated calls do not reload it.
    if (resourceBundle != null) {
      return;
    }

    final String languageCode = getLanguageCode();
    resetLanguage(languageCode);
  }

  //
  // public methods
  //

  public void resetLanguage(String languageCode) {
    // The Locale is built from the short code alone, with no country part; the bundle lookup then
    // falls back through the usual ResourceBundle candidate chain.
    Locale locale = new Locale(languageCode);
    resourceBundle = ResourceBundle.getBundle(STRINGS_PATH, locale, utf8ResourceBundleControl);
  }

  public String getBillStatusName(BillStatus status) {
    // ResourceBundle.getString throws MissingResourceException when the mapped key is absent from
    // the bundle.
    return resourceBundle.getString(getBillStatusStringKey(status));
  }

  private String getBillStatusStringKey(BillStatus status) {
    switch (status) {
      case LIVE:
        return "enum_live_title";
      case UNDO:
        return "enum_undo_title";
      case RESOLVED_PAID:
        return "enum_resolved_paid_title";
      case RESOLVED_OWN_USE:
        return "enum_resolved_own_use_title";
      case RESOLVED_VOID:
        return "enum_resolved_void_title";
      case RESOLVED_TRASH:
        return "enum_resolved_trash_title";
      case RESOLVED_FOR_DEMO:
        return "enum_resolved_for_demo_title";
      default:
        // A status without a mapped key fails with IllegalStateException instead of showing an
        // empty label.
        throw new IllegalStateException(String.format("missing key for BillStatus: %s", status.name()));
    }
  }

  @Override
  public ResourceBundle getResources() {
    return resourceBundle;
  }

  @Override
  public String string(String s) {
    return getResources().getString(s);
  }

  @Override
  public String string(String s, Object... objects) {
    // The bundle text is the format pattern: a stored "%d items" with argument 3 yields "3 items".
    return String.format(string(s), objects);
  }

  public String getLanguageCode() {
    return SettingsStorage.getInstance().getLanguageInfo().getShortCode();
  }
}
