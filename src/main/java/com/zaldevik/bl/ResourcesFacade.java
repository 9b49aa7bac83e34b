/*
 * Gives the ResourceBundle and looks up strings by key, with an overload that also takes
 * arguments.
 */
package com.zaldevik.bl;

import java.util.ResourceBundle;

public interface ResourcesFacade {

    ResourceBundle getResources();

    String string(String key);

    String string(String key, Object... args);
}
