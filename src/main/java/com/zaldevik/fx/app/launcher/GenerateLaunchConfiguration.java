/*
 * Command-line tool that turns heap-size options into a launch.json file: JCommander fills the
 * option fields, run parses each size into a BinarySize, and Jackson writes the resulting
 * LaunchConfiguration as JSON to the output path.
 */
package com.zaldevik.fx.app.launcher;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.zaldevik.fx.app.launcher.configuration.BinarySize;
import com.zaldevik.fx.app.launcher.configuration.LaunchConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GenerateLaunchConfiguration {
    @Parameter(names = { "-i", "--initial" }, description = "The initial heap size for the spawned Java process")
    private String initialHeap = "256m";

    @Parameter(names = { "-m", "--max"}, description = "The maximum heap size for the spawned Java process")
    private String maxHeap = "1g";

    @Parameter(names = { "-o", "--output" }, description = "The output file path")
    private String outputPath = "./launch.json";

    public static void main(String[] args) throws IOException {
        GenerateLaunchConfiguration generateLaunchConfiguration = new GenerateLaunchConfiguration();
        // Constructing JCommander parses args straight into the annotated fields, so the defaults
        // above are replaced before run reads them.
        new JCommander(generateLaunchConfiguration, args);
        generateLaunchConfiguration.run();
    }

    public void run() throws IOException {
        // Both sizes are parsed before the output file is opened, so a malformed value such as
        // "1gb" throws here and leaves any existing file untouched.
        BinarySize initialHeapSize = BinarySize.parse(initialHeap);
        BinarySize maxHeapSize = BinarySize.parse(maxHeap);

        LaunchConfiguration launchConfiguration = new LaunchConfiguration(initialHeapSize, maxHeapSize);

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.findAndRegisterModules();

        try(FileOutputStream fos = new FileOutputStream(new File(outputPath))) {
            objectMapper.writeValue(fos, launchConfiguration);
        }
    }
}
