/*
 * Supplies Guava functions that pass values through or map them to strings. They serve as
 * transformers and key extractors, for example the identity function that eqIgnoreCase(String) in
 * CommonPredicates relies on.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.zaldevik.fx.app.api.reports.salesdetailed.TreeNodeData;
import com.zaldevik.fx.app.utils.tree.TreeNode;
import com.google.common.base.Function;

import javax.annotation.Nullable;

public class CommonTransformers {
    /**
     * Returns the input unchanged, including null. It is the default transformer for the
     * single-argument overloads.
     */
    public static <T> Function<T, T> identity() {
        return new Function<T, T>() {
            @Nullable
            @Override
            public T apply(@Nullable T input) {
                return input;
            }
        };
    }

    public static Function<String, String> upperCase() {
        return upperCase(CommonTransformers.<String>identity());
    }

    /**
     * Applies transformer first, then upper-cases its result using the default locale.
     */
    public static <T> Function<T, String> upperCase(final Function<T, String> transformer) {
        return new Function<T, String>() {
            @Nullable
            @Override
            public String apply(@Nullable T input) {
                assert input != null;
                return transformer.apply(input).toUpperCase();
            }
        };
    }

    /**
     * Extracts the name held in the tree node's data.
     */
    public static Function<TreeNode<TreeNodeData>, String> treeNodeName() {
        return new Function<TreeNode<TreeNodeData>, String>() {
            @Nullable
            @Override
            public String apply(@Nullable TreeNode<TreeNodeData> input) {
                return input.data.getName();
            }
        };
    }

    /**
     * Maps a revisioned object to its id, so it fits as a key function for
     * CommonPredicates.distinctBy.
     */
    public static Function<RevisionedObject, String> objectId() {
        return new Function<RevisionedObject, String>() {
            @Nullable
            @Override
            public String apply(@Nullable RevisionedObject input) {
                return input.getId();
            }
        };
    }
}
