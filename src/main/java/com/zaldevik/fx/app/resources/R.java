package com.zaldevik.fx.app.resources;

import com.zaldevik.fx.app.ResManager;

import java.util.ResourceBundle;

public class R {

    private static final ResourceBundle resources = ResManager.getInstance().getResources();

    public static String string(String id) {
        return resources.getString(id);
    }

    public static String string(String id, Object... args) {
        return String.format(resources.getString(id), args);
    }

    /**
     * Returns the code of the current language
     * @return the language code. 
     */
    public static String languageCode() {
        return ResManager.getInstance().getLanguageCode();
    }

}
