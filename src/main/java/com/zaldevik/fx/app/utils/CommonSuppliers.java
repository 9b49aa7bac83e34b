package com.zaldevik.fx.app.utils;

import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppliers used in several places.
 */
public class CommonSuppliers {
    private CommonSuppliers() {
    }

    /**
     * Each get returns a new, empty, mutable list, never a shared one.
     */
    public static <T> Supplier<List<T>> arrayList() {
        return ArrayList::new;
    }
}
