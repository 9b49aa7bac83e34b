/*
 * Non-instantiable empty class; its private constructor blocks creating instances.
 */
package com.zaldevik.fx.app;

public class SettingsPackage {

  private SettingsPackage() {}
}
