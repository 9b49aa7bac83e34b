/*
 * Reads a text stream fully into one string, decoding it with the platform default charset.
 */
package com.zaldevik.fx.app.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOUtils {
    public static String readStreamAsString(InputStream stream) throws IOException {
        BufferedReader bfread = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String line;
        // readLine strips line terminators and nothing is added back, so lines "a" and "b" become
        // "ab".
        while ((line = bfread.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }
}
