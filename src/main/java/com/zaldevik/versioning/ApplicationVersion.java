package com.zaldevik.versioning;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ApplicationVersion implements Comparable<ApplicationVersion> {
    /**
     * If the resource can't be read, or parse rejects its text, class initialization fails and the
     * class can't be used.
     */
    public static final ApplicationVersion VERSION;

    static {

        try (InputStream in = ApplicationVersion.class.getResourceAsStream("version")) {
            byte[] buffer = new byte[128];
            final StringBuilder sb = new StringBuilder();

            // read starts at 0, so the first pass appends nothing; each later pass appends the
            // bytes just read, and the loop ends once read returns -1 at end of stream.
            for (int read = 0; read != -1; read = in.read(buffer, 0, buffer.length)) {
                sb.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
            }

            VERSION = parse(sb.toString());
        } catch (IOException e) {
            // Rethrown as an Error because a static initializer can't throw a checked exception.
            throw new Error("unable to obtain application version", e);
        }
    }

    public static ApplicationVersion parse(String version) {
        final String classifier;

        final int classifierSeparator = version.indexOf('-');
        if (classifierSeparator == -1) {
            classifier = null;
        } else {
            classifier = version.substring(classifierSeparator + 1);
            version = version.substring(0, classifierSeparator);
        }

        final String[] versionNumbers = version.split("\\.");
        // Exactly four dot-separated parts are required, so 1.2.3 is rejected; a part that is not
        // numeric or is out of range makes Integer.parseInt throw NumberFormatException instead.
        if (versionNumbers.length != 4) {
            throw new IllegalArgumentException("version must contain all four counters");
        }

        final int major = Integer.parseInt(versionNumbers[0]);
        final int schema = Integer.parseInt(versionNumbers[1]);
        final int minor = Integer.parseInt(versionNumbers[2]);
        final int publication = Integer.parseInt(versionNumbers[3]);

        return new ApplicationVersion(major, schema, minor, publication, classifier);
    }

    private final int major, schema, minor, publication;

    private static final String MAJOR = "major", SCHEMA = "schema", MINOR = "minor", PUBLICATION = "publication", CLASSIFIER = "classifier";

    private final String classifier;

    @JsonCreator
    public ApplicationVersion(@JsonProperty(MAJOR) int major, @JsonProperty(SCHEMA) int schema, @JsonProperty(MINOR) int minor, @JsonProperty(PUBLICATION) int publication, @JsonProperty(CLASSIFIER) String classifier) {
        this.major = major;
        this.schema = schema;
        this.minor = minor;
        this.publication = publication;
        this.classifier = classifier;
    }

    @JsonProperty(MAJOR)
    public int getMajor() {
        return major;
    }

    @JsonProperty(SCHEMA)
    public int getSchema() {
        return schema;
    }

    @JsonProperty(MINOR)
    public int getMinor() {
        return minor;
    }

    @JsonProperty(PUBLICATION)
    public int getPublication() {
        return publication;
    }

    @JsonProperty(CLASSIFIER)
    public String getClassifier() {
        return classifier;
    }

    @JsonIgnore
    public String getVersionString() {
        return String.format("%d.%d.%d.%d", major, schema, minor, publication);
    }

    @JsonIgnore
    public String getFullVersionString() {
        if (classifier == null) {
            return getVersionString();
        } else {
            return String.format("%s-%s", getVersionString(), classifier);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApplicationVersion that = (ApplicationVersion) o;

        if (getMajor() != that.getMajor()) return false;
        if (getSchema() != that.getSchema()) return false;
        if (getMinor() != that.getMinor()) return false;
        if (getPublication() != that.getPublication()) return false;
        return getClassifier() != null ? getClassifier().equals(that.getClassifier()) : that.getClassifier() == null;

    }

    @Override
    public int hashCode() {
        int result = getMajor();
        result = 31 * result + getSchema();
        result = 31 * result + getMinor();
        result = 31 * result + getPublication();
        result = 31 * result + (getClassifier() != null ? getClassifier().hashCode() : 0);
        return result;
    }

    @JsonIgnore
    @Override
    public String toString() {
        return getFullVersionString();
    }

    /**
     * Compares two releases by major, schema, minor and publication counters in that order; when those are equal,
     * a version without a classifier ranks above one with a classifier
     */
    @Override
    public int compareTo(ApplicationVersion o) {
        // The first non-zero counter difference decides, and it is clamped to -1 or 1; for
        // example, minor 3 against minor 5 gives -2 and returns -1.
        for (int cmp : Arrays.asList(major - o.major, schema - o.schema, minor - o.minor, publication - o.publication)) {
            if (cmp != 0) {
                return Math.min(1, Math.max(-1, cmp));
            }
        }

        if (classifier == null && o.classifier != null) {
            return 1;
        } else if (classifier != null && o.classifier == null) {
            return -1;
        } else {
            return 0;
        }
    }
}
