/*
 * Release channels ordered from alpha to beta to production, each naming its own repository and
 * the set of repository names it accepts. Every channel accepts its own repository plus those of
 * all more stable channels, and next steps one channel toward production.
 */
package com.zaldevik.versioning;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public enum ReleaseChannel {
    ALPHA("alpha", "beta", "production"),
    BETA("beta", "production"),
    PRODUCTION("production");

    private final String repositoryName;
    private final Set<String> acceptedRepositories;

    ReleaseChannel(String repositoryName, String ...acceptedRepositories) {
        this.repositoryName = repositoryName;

        this.acceptedRepositories = new HashSet<>(Arrays.asList(acceptedRepositories));
        // The channel's own name is always added, so acceptsRepository(getRepositoryName()) holds
        // even if it were left out of the accepted list.
        this.acceptedRepositories.add(repositoryName);
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public ReleaseChannel next() {
        switch (this) {
            case ALPHA:
                return BETA;
            case BETA:
                return PRODUCTION;
        }
        // PRODUCTION has no next channel, so it gets null.
        return null;
    }

    public Collection<String> getAcceptedRepositories() {
        // The internal set itself is returned, not a copy.
        return acceptedRepositories;
    }

    public boolean acceptsRepository(String s) {
        return acceptedRepositories.contains(s);
    }
}
