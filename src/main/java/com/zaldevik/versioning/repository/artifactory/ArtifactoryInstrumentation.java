/*
 * Builds a separate in-memory H2 database in PostgreSQL mode, creates its tables from a classpath
 * SQL script, and passes the same DataSource to a new ArtifactoryRepository. addBuild writes each
 * artifact as linked rows in build_artifacts, build_modules and nodes, and truncate empties those
 * three tables. Because the repository and this class share one DataSource, rows written here live
 * in the database the repository was built on.
 */
package com.zaldevik.versioning.repository.artifactory;

import com.zaldevik.versioning.Artifact;
import com.zaldevik.versioning.repository.ArtifactRepository;
import com.zaldevik.versioning.repository.ArtifactRepositoryInstrumentation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

public class ArtifactoryInstrumentation implements ArtifactRepositoryInstrumentation {

    /**
     * Shared by all calls to newInstance, so each call gets a distinct database name:
     * artifactory_instrumentor0, then artifactory_instrumentor1, and so on.
     */
    private static int seed = 0;

    public static ArtifactRepositoryInstrumentation newInstance() throws SQLException {

        JdbcDataSource dataSource = new JdbcDataSource();

        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes;
        // without it, the tables created below would vanish when this schema connection is closed.
        dataSource.setURL("jdbc:h2:mem:artifactory_instrumentor" + seed++ + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL");

        try (Connection con = dataSource.getConnection();
             Statement st = con.createStatement();
        ) {
            // The script is cut at every semicolon and each piece runs as its own statement.
            Scanner scan = new Scanner(ArtifactoryInstrumentation.class.getResourceAsStream("inmemory_schema.sql"))
                    .useDelimiter(";");

            while (scan.hasNext()) {
                st.execute(scan.next());
            }
        }

        return new ArtifactoryInstrumentation(new ArtifactoryRepository(dataSource), dataSource);
    }

    /**
     * Counters for this instance only; incrementAndGet makes the first id 1, and truncate does not
     * reset them.
     */
    private final AtomicInteger moduleIdSeed = new AtomicInteger(), nodeIdSeed = new AtomicInteger();
    private final ArtifactRepository artifactRepository;
    private final DataSource dataSource;

    public ArtifactoryInstrumentation(ArtifactRepository artifactRepository, DataSource dataSource) {
        this.artifactRepository = artifactRepository;
        this.dataSource = dataSource;
    }

    @Override
    public ArtifactRepository getRepository() {
        return artifactRepository;
    }

    @Override
    public void addBuild(Collection<Artifact> buildArtifacts) throws Exception {
        try (Connection con = dataSource.getConnection()) {
            for (Artifact artifact : buildArtifacts) {
                // One module per artifact; the same id goes into build_artifacts.module_id and
                // build_modules.module_id, which is what links the two rows.
                int moduleId = moduleIdSeed.incrementAndGet();
                String sha1 = artifact.getSha1();

                try (PreparedStatement st = con.prepareStatement("INSERT INTO build_artifacts (sha1, artifact_type, module_id) VALUES (?,?,?)")) {
                    st.setString(1, sha1);
                    st.setString(2, artifact.getType().toString());
                    st.setInt(3, moduleId);
                    st.executeUpdate();
                }

                try (PreparedStatement st = con.prepareStatement("INSERT INTO build_modules (module_id, module_name_id) VALUES (?,?)")) {
                    st.setInt(1, moduleId);
                    st.setString(2, String.format(":%s:%s", artifact.getName(), artifact.getVersion().getFullVersionString()));
                    st.executeUpdate();
                }

                int nodeId = nodeIdSeed.incrementAndGet();

                try (PreparedStatement st = con.prepareStatement("INSERT INTO nodes (node_id, repo, node_path, node_name, sha1_actual) VALUES (?,?,?,?,?)")) {
                    // the URI has the form /repo/path/name
                    String uri = artifact.getUri().substring(1);
                    // Example: /alpha/com/app/app.exe gives repo alpha, path com/app and name
                    // app.exe, while /alpha/app.exe gives an empty path. The URI must contain a
                    // slash after the repository name, because with no such slash substring(0, -1)
                    // throws.
                    int idx = uri.indexOf('/');
                    String repo = uri.substring(0, idx);
                    uri = uri.substring(idx + 1);
                    idx = uri.lastIndexOf('/');
                    String nodeName, nodePath;
                    if (idx != -1) {
                        nodeName = uri.substring(idx + 1);
                        nodePath = uri.substring(0, idx);
                    } else {
                        nodePath = "";
                        nodeName = uri;
                    }

                    st.setInt(1, nodeId);
                    st.setString(2, repo);
                    st.setString(3, nodePath);
                    st.setString(4, nodeName);
                    // The node stores the same sha1 as its build_artifacts row, which ties the
                    // stored file to its build entry.
                    st.setString(5, sha1);
                    st.executeUpdate();
                }
            }
        }
    }

    @Override
    public void truncate() throws SQLException {
        try (Connection con = dataSource.getConnection();
             Statement stmt = con.createStatement()) {
            // Clears all three tables that addBuild fills, on a single connection.
            stmt.execute("TRUNCATE TABLE nodes");
            stmt.execute("TRUNCATE TABLE build_artifacts");
            stmt.execute("TRUNCATE TABLE build_modules");
        }
    }
}
