package com.zaldevik.fx.app.resources;

import java.net.URL;

/**
 * A look of the program: its stylesheets and images.
 */
public interface Theme {
    /**
     * Returns null when no resource of that name exists.
     */
    URL getResource(String name);

    /**
     * A theme whose resources lie beside its class.
     */
    abstract class Abstract implements Theme {
        @Override
        public URL getResource(String name) {
            // getClass is the concrete subclass, so names resolve beside it; a leading slash
            // starts at the classpath root.
            return getClass().getResource(name);
        }
    }
}
