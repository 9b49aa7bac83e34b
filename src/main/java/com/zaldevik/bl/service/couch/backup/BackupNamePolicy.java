/*
 * Converts between backup timestamps and file names of the form date, dot, extension, using the
 * given DateFormat. This lets backups be named by date and recognised later.
 */
package com.zaldevik.bl.service.couch.backup;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class BackupNamePolicy {

    private final DateFormat dateFormat;
    private final String extension;

    public BackupNamePolicy(DateFormat dateFormat, String extension) {

        this.extension = extension;
        this.dateFormat = dateFormat;
    }

    public Date parseName(String filename) {

        // Everything from the last ".extension" onward is cut off. A name without that extension
        // is parsed whole.
        int extensionIndex = filename.lastIndexOf("." + extension);
        if (extensionIndex > -1) {
            filename = filename.substring(0, extensionIndex);
        }

        try {
            // DateFormat.parse reads from the start of the text and may ignore trailing
            // characters. Text it cannot parse yields null, which isConforming treats as a foreign
            // file.
            return dateFormat.parse(filename);
        } catch (ParseException parseException) {
            return null;
        }
    }

    public String formatName(Date date) {

        return String.format("%s.%s", dateFormat.format(date), extension);
    }

    public boolean isConforming(String filename) {

        return parseName(filename) != null;
    }
}
