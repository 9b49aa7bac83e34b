/*
 * Carries the set of table code numbers found to be duplicated; the set reference is stored as
 * passed, with no message or cause.
 */
package com.zaldevik.fx.app.api.exceptions;

import java.util.Set;

public class GenerateTableCodesDuplicatesException extends VertidianException {
    private Set<Integer> duplicates;

    public GenerateTableCodesDuplicatesException(Set<Integer> duplicates) {
        this.duplicates = duplicates;
    }

    public Set<Integer> getDuplicates() {
        return duplicates;
    }
}
