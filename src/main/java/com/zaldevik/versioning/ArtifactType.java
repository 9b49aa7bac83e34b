/*
 * Lists the two artifact kinds, each paired with a lowercase text form that toString returns and
 * fromString matches exactly.
 */
package com.zaldevik.versioning;

public enum ArtifactType {
    EXE("exe"),
    BUNDLE_JAR("bundle-jar");

    public static ArtifactType fromString(String stringForm) {
        for (ArtifactType artifactType : ArtifactType.values()) {
            if (artifactType.stringForm.equals(stringForm)) {
                return artifactType;
            }
        }

        // Returns null for any text that matches no constant, including null and text that differs
        // only in case.
        return null;
    }

    private final String stringForm;

    ArtifactType(String stringForm) {
        this.stringForm = stringForm;
    }

    @Override
    public String toString() {
        return stringForm;
    }
}
