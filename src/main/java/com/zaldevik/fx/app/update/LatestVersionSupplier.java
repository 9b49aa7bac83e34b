/*
 * Merges the version sets of several suppliers and returns the highest version, or null when all
 * of them are empty. Each get queries every supplier again, so the result follows their current
 * state.
 */
package com.zaldevik.fx.app.update;

import com.zaldevik.versioning.ApplicationVersion;
import com.google.common.base.Supplier;

import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class LatestVersionSupplier implements Supplier<ApplicationVersion> {

    private final List<Supplier<SortedSet<ApplicationVersion>>> versionSuppliers;

    @SafeVarargs
    public LatestVersionSupplier(Supplier<SortedSet<ApplicationVersion>>... versionSuppliers) {
        this(Arrays.asList(versionSuppliers));
    }

    public LatestVersionSupplier(List<Supplier<SortedSet<ApplicationVersion>>> versionSuppliers) {
        this.versionSuppliers = versionSuppliers;
    }

    @Override
    public ApplicationVersion get() {
        // The TreeSet merges duplicates, and last() is the greatest element under
        // ApplicationVersion's ordering. For example, if one supplier gives A < B and another
        // gives C > B, the result is C.
        SortedSet<ApplicationVersion> versionsAggregate = new TreeSet<ApplicationVersion>();
        for(Supplier<SortedSet<ApplicationVersion>> applicationVersionSupplier : versionSuppliers) {
            versionsAggregate.addAll(applicationVersionSupplier.get());
        }

        return versionsAggregate.isEmpty() ? null : versionsAggregate.last();
    }
}
