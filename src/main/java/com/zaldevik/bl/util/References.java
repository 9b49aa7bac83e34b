package com.zaldevik.bl.util;

import javax.annotation.Nonnull;

/**
 * Picks the first non-null value, scanning the arguments from left to right.
 */
public class References {
    @Nonnull
    public static <T> T orIfNull(T... references) {
        for(T reference : references)
            if(reference != null)
                return reference;
        return null;
    }
}
