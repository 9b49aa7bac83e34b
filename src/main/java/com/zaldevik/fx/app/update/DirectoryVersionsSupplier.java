/*
 * Lists a directory on each get and returns, sorted, the versions named by its immediate
 * subdirectories. A missing directory or a failed listing gives an empty set; plain files and
 * names that do not parse are skipped.
 */
package com.zaldevik.fx.app.update;

import com.zaldevik.versioning.ApplicationVersion;
import com.google.common.base.Supplier;

import java.io.File;
import java.util.SortedSet;
import java.util.TreeSet;

public class DirectoryVersionsSupplier implements Supplier<SortedSet<ApplicationVersion>> {
    private final File directory;

    public DirectoryVersionsSupplier(File directory) {
        this.directory = directory;
    }

    @Override
    public TreeSet<ApplicationVersion> get() {
        if(directory == null) { throw new NullPointerException("workspaceDir == null"); }

        // listFiles returns null for a non-directory or on an I/O error, and both cases become an
        // empty array below.
        File[] workspaces = directory.exists() ? directory.listFiles() : null;
        if(workspaces == null) { workspaces = new File[0]; }

        TreeSet<ApplicationVersion> applicationVersions = new TreeSet<ApplicationVersion>();
        for(File workspace : workspaces) {
            if(workspace.isDirectory()) {
                try {
                    applicationVersions.add(ApplicationVersion.parse(workspace.getName()));
                }
                catch(IllegalArgumentException e) { /*swallow*/ }
            }
        }

        return applicationVersions;
    }
}
