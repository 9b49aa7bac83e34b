/*
 * Reads artifact records from a database using three SQL queries that are loaded from classpath
 * resources when the class initialises, and turns the rows into Artifact objects. getLatest scans
 * the rows for one name and type, filters them by the channel in Java, and keeps the highest
 * version. getArtifact hands the version and the channel's repositories to the query and takes the
 * first row. getArtifactDeployments groups every row by channel and version, then sorts the
 * groups. Each call borrows and closes its own connection from the shared DataSource, and
 * SQLException is rethrown as IOException.
 */
package com.zaldevik.versioning.repository.artifactory;

import com.zaldevik.versioning.ApplicationVersion;
import com.zaldevik.versioning.Artifact;
import com.zaldevik.versioning.ArtifactDeployment;
import com.zaldevik.versioning.ArtifactDeployments;
import com.zaldevik.versioning.ArtifactType;
import com.zaldevik.versioning.ReleaseChannel;
import com.zaldevik.versioning.repository.ArtifactRepository;
import com.google.common.base.Joiner;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class ArtifactoryRepository implements ArtifactRepository {

    /**
     * Resolves the resource relative to this class's package, so "latest_artifact" reads
     * "latest_artifact.sql" beside the class, and decodes it with the platform default charset. An
     * IOException becomes an Error; because the callers are static initialisers, a read failure
     * makes the class fail to initialise.
     */
    private static String loadQuery(String name) {
        try {
            try(ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                try (InputStream in = ArtifactoryRepository.class.getResourceAsStream(String.format("%s.sql", name))) {
                    ByteStreams.copy(in, buffer);
                }
                return buffer.toString();
            }
        }
        catch(IOException e) {
            throw new Error("Unable to load query: " + name, e);
        }
    }

    /**
     * The three queries are read once, at class initialisation, and shared by all instances.
     */
    private static final String LATEST_ARTIFACT_QUERY = loadQuery("latest_artifact");

    private static final String SPECIFIC_ARTIFACT_QUERY = loadQuery("specific_artifact");

    private static final String ALL_ARTIFACTS_QUERY = loadQuery("all_artifacts");

    private final DataSource dataSource;

    public ArtifactoryRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Artifact getLatest(ReleaseChannel channel, String name, ArtifactType type) throws IOException {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(LATEST_ARTIFACT_QUERY)) {

                // Parameter order must match the placeholders in the latest_artifact query: type
                // first, then name.
                statement.setString(1, type.toString());
                statement.setString(2, name);

                ApplicationVersion latestVersion = null;
                Artifact latestArtifact = null;

                try (ResultSet rs = statement.executeQuery()) {

                    while(rs.next()) {

                        // Channel filtering happens here in Java; getArtifact instead passes the
                        // accepted repositories to its query.
                        if(!channel.acceptsRepository(rs.getString("repository"))) {
                            continue;
                        }

                        // The gavc value is split on colons. Index 1 is used as the artifact name
                        // and index 2 as the version, so "group:app:1.2.3" gives name "app" and
                        // version "1.2.3". A value with fewer than three parts throws here.
                        String[] gavc = rs.getString("gavc").split("\\:");

                        // Parse the artifact's version
                        ApplicationVersion currentVersion = ApplicationVersion.parse(gavc[2]);

                        // The comparison is strict, so among rows with equal versions the first
                        // one read is kept. For example, with rows 1.0, 2.0 and 2.0, the first 2.0
                        // row wins.
                        if(latestVersion == null || latestVersion.compareTo(currentVersion) < 0) {
                            latestVersion = currentVersion;
                            latestArtifact = new Artifact(
                                    gavc[1],
                                    type,
                                    currentVersion,
                                    rs.getString("sha1sum"),
                                    rs.getString("uri")
                            );
                        }

                    }

                    // Stays null when no row passes the channel filter.
                    return latestArtifact;

                }
            }
        }
        catch(SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public Artifact getArtifact(ReleaseChannel channel, String name, ArtifactType type, ApplicationVersion version) throws IOException {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(SPECIFIC_ARTIFACT_QUERY)) {

                statement.setString(1, type.toString());
                statement.setString(2, name);
                statement.setString(3, version.getFullVersionString());
                // All accepted repositories go into one parameter, joined by ':'. For example,
                // repositories "a" and "b" give "a:b".
                statement.setString(4, Joiner.on(':').join(channel.getAcceptedRepositories()));

                try (ResultSet rs = statement.executeQuery()) {

                    // Only the first row is used. The Artifact takes its name and version from the
                    // arguments, not from the row.
                    if(rs.next()) {
                        return new Artifact(
                                name,
                                type,
                                version,
                                rs.getString("sha1sum"),
                                rs.getString("uri")
                        );
                    }

                    // Null signals that no matching row exists.
                    return null;
                }
            }
        }
        catch(SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public ArtifactDeployments getArtifactDeployments() throws IOException {
        // Accumulates rows as channel, then version, then artifacts before they are turned into
        // deployments.
        Map<ReleaseChannel, Map<ApplicationVersion, List<Artifact>>> deploymentsMap = new HashMap<>();

        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(ALL_ARTIFACTS_QUERY)) {
                try (ResultSet rs = statement.executeQuery()) {
                    while(rs.next()) {
                        String[] gavc = rs.getString("gavc").split("\\:");

                        ReleaseChannel releaseChannel;
                        try {
                            // The repository name is upper-cased and mapped to a ReleaseChannel
                            // constant. Rows that name no constant, or have a null repository,
                            // throw here and are skipped.
                            releaseChannel = ReleaseChannel.valueOf(rs.getString("repository").toUpperCase());
                        } catch(Throwable ignored) {
                            continue;
                        }

                        // The version is parsed only after the channel check, so skipped rows are
                        // never parsed.
                        ApplicationVersion version = ApplicationVersion.parse(gavc[2]);

                        Map<ApplicationVersion, List<Artifact>> deploymentMap = deploymentsMap.get(releaseChannel);
                        if(deploymentMap == null) {
                            deploymentMap = new HashMap<>();
                            deploymentsMap.put(releaseChannel, deploymentMap);
                        }

                        List<Artifact> artifacts = deploymentMap.get(version);
                        if(artifacts == null) {
                            artifacts = new LinkedList<>();
                            deploymentMap.put(version, artifacts);
                        }

                        artifacts.add(new Artifact(
                                gavc[1],
                                ArtifactType.fromString(rs.getString("artifact_type")),
                                version,
                                rs.getString("sha1sum"),
                                rs.getString("uri")
                        ));
                    }
                }
            }
        }
        catch(SQLException e) {
            throw new IOException(e);
        }

        List<ArtifactDeployment> artifactDeployments = new ArrayList<>();
        for(ReleaseChannel releaseChannel : deploymentsMap.keySet()) {
            for (ApplicationVersion version : deploymentsMap.get(releaseChannel).keySet()) {
                // Copies the grouped LinkedList into an ArrayList before sorting it.
                List<Artifact> artifacts = new ArrayList<>(deploymentsMap.get(releaseChannel).get(version));
                Collections.sort(artifacts, new Comparator<Artifact>() {
                    @Override
                    public int compare(Artifact o1, Artifact o2) {
                        // Orders artifacts by type in reverse natural order (o2 compared with o1),
                        // then by name ascending.
                        int cmp = o2.getType().compareTo(o1.getType());
                        if(cmp == 0) {
                            cmp = o1.getName().compareTo(o2.getName());
                        }
                        return cmp;
                    }
                });

                artifactDeployments.add(new ArtifactDeployment(version, releaseChannel, artifacts));
            }
        }

        Collections.sort(artifactDeployments, new Comparator<ArtifactDeployment>() {
            @Override
            public int compare(ArtifactDeployment o1, ArtifactDeployment o2) {
                // Orders deployments by the channels' declaration order, then newest version
                // first. Ordinals are small and non-negative, so the subtraction cannot overflow.
                int cmp = o1.getChannel().ordinal() - o2.getChannel().ordinal();
                if(cmp == 0) {
                    cmp = o2.getVersion().compareTo(o1.getVersion());
                }
                return cmp;
            }
        });

        // Iteration order of the HashMaps does not matter here because the list was fully sorted
        // above.
        return new ArtifactDeployments(artifactDeployments);
    }

}
