/*
 * Finds the workspace folder named in a workspace.path file in the current working directory,
 * returning null when the file or the folder it names does not exist.
 */
package com.zaldevik.fx.app.initialization.update;

import com.zaldevik.fx.app.initialization.Initializer;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class WorkspacePathInitializer implements Initializer<File> {

    @Override
    public File initialize() throws Exception {
        File workspacePathFile = new File("./workspace.path");
        if (workspacePathFile.exists()) {
            // The whole file is read as UTF-8 and trimmed, so a trailing newline does not become
            // part of the path.
            File workspace = new File(Files.toString(workspacePathFile, StandardCharsets.UTF_8).trim());
            if (workspace.exists()) {
                return workspace;
            }
        }

        return null;
    }
}
