/*
 * Jackson-mapped wrapper around a list of ArtifactDeployment values held under the JSON property
 * deployments, with equality and hashing taken from that list.
 */
package com.zaldevik.versioning;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ArtifactDeployments {
    private static final String DEPLOYMENTS = "deployments";

    private final List<ArtifactDeployment> deployments;

    @JsonCreator
    public ArtifactDeployments(@JsonProperty(DEPLOYMENTS) List<ArtifactDeployment> deployments) {
        // The list reference is stored as given and may be null.
        this.deployments = deployments;
    }

    @JsonProperty(DEPLOYMENTS)
    public List<ArtifactDeployment> getDeployments() {
        return deployments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ArtifactDeployments that = (ArtifactDeployments) o;

        // Equal when both lists are null, or when the lists are equal by the List contract, which
        // means the same elements in the same order.
        return getDeployments() != null ? getDeployments().equals(that.getDeployments()) : that.getDeployments() == null;

    }

    @Override
    public int hashCode() {
        return getDeployments() != null ? getDeployments().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ArtifactDeployments{" +
                "deployments=" + deployments +
                '}';
    }
}
