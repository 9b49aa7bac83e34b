/*
 * Stores and looks up cloud-server accounts, client and server certificates, login history and
 * service settings in SQL tables reached through a JDBC DataSource. Every public method opens its
 * own connection, runs one or a few prepared statements and turns any SQLException or certificate
 * encoding failure into a PersistenceException. Certificates are matched by their type plus the
 * string from getCertificateData, so every lookup, assignment and login query depends on that one
 * encoding. Certificate rows must exist, usually through assignCertificate, before
 * setServerCertificate or addLogin can refer to their ids. createInMemory builds a fresh H2
 * database from a bundled schema script for tests.
 */
package com.zaldevik.cloud.server.persistence.jdbc;

import com.zaldevik.bl.beans.service.ServiceConfiguration;
import com.zaldevik.bl.beans.service.parameters.MaxClients;
import com.zaldevik.bl.util.Base64;
import com.zaldevik.cloud.server.beans.AccountCredentials;
import com.zaldevik.cloud.server.persistence.CloudServerPersistence;
import com.zaldevik.cloud.server.persistence.PersistenceException;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Scanner;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * A CloudServerPersistence implementation backed by a simple 
 * database accessed via a JDBC DataSource
 */
public class JdbcCloudServerPersistence implements CloudServerPersistence
{
    /**
     * Counter that gives each createInMemory call its own database name, so the first call uses
     * test0 and the next test1, and the in-memory databases never share tables.
     */
    private static int inMemoryDbSeed = 0;
    
    /**
     * Creates a new in-memory database and populates the database schema.  A different
     * in-memory database should be returned every time this method is called.
     * 
     * @return A new, empty, in-memory CloudServerPersistence
     * @throws SQLException if an error occurs.
     */
    public static CloudServerPersistence createInMemory() throws SQLException
    {
        // DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after this setup connection
        // closes, so the schema survives until the persistence object opens its own connections;
        // MODE=PostgreSQL turns on H2's PostgreSQL compatibility.
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:test" + (inMemoryDbSeed++) +";DB_CLOSE_DELAY=-1;MODE=PostgreSQL");

        try (Connection connection = dataSource.getConnection();
             Statement stmt = connection.createStatement()) {
            
            // The schema resource is resolved next to this class and split on semicolons, so each
            // semicolon-separated piece of inmemory_schema.sql is run as one statement on the same
            // Statement.
            Scanner scanner = new Scanner(
                    JdbcCloudServerPersistence.class.getResourceAsStream("inmemory_schema.sql"));
            scanner.useDelimiter(";");
            
            while(scanner.hasNext()) {
                stmt.execute(scanner.next());
            }
            
        }
        
        // The returned instance reads from the same H2 data source, so it sees the tables just
        // created.
        return new JdbcCloudServerPersistence(dataSource);
    }

    // Connections are retrieved via this source.
    private final DataSource dataSource;
    
    /**
     * Creates an instance that will use the supplied dataSource to access
     * the database.
     */
    public JdbcCloudServerPersistence(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    /**
     * Finds the account by email, ignoring case because both sides are passed through LOWER. The
     * inner join means a user with no restaurant row is not found. Only the first matching row is
     * used, and null is returned when nothing matches. The result has no certificate and a
     * certificate id of -1, which marks a password-based lookup.
     */
    @Override
    public AccountCredentials getAccountCredentials(String username) throws PersistenceException
    {   
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT u.userpassword, r.id restaurant_id, r.database_name "
                            + "FROM users u "
                            + "INNER JOIN restaurants r ON r.user_id = u.id "
                            + "WHERE LOWER(u.email) = LOWER(?)")) {
                
                stmt.setString(1, username);
                try (ResultSet rs = stmt.executeQuery()) {
                    AccountCredentials ret = null;
                    
                    if (rs.next()) {
                        ret = new AccountCredentials(
                                rs.getString("userpassword"),
                                rs.getInt("restaurant_id"),
                                rs.getString("database_name"),
                                null, -1);
                    }
                    
                    return ret;
                }
            }
            
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Finds the account that owns a certificate by matching its encoded data and type, then
     * joining to the restaurant and its user. The result carries the given certificate and the row
     * id from certificates. It returns null if the certificate was never stored or its restaurant
     * or user row is missing.
     */
    @Override
    public AccountCredentials getAccountCredentials(Certificate certificate) throws PersistenceException
    {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT u.userpassword, c.restaurant_id, r.database_name, c.id certificate_id "
                    + "FROM certificates c "
                    + "INNER JOIN restaurants r ON r.id = c.restaurant_id "
                    + "INNER JOIN users u ON u.id = r.user_id "
                    + "WHERE c.data = ? AND c.type = ?")) {
                
                stmt.setString(1, getCertificateData(certificate));
                stmt.setString(2, certificate.getType());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    AccountCredentials ret = null;
                    
                    if (rs.next()) {
                        ret = new AccountCredentials(
                                rs.getString("userpassword"),
                                rs.getInt("restaurant_id"),
                                rs.getString("database_name"),
                                certificate,
                                rs.getInt("certificate_id"));
                    }
                    
                    return ret;
                }
            }
            
        } catch (SQLException | CertificateEncodingException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Links a certificate to a restaurant and returns the certificate's row id. An existing row
     * with the same data and type is moved to the new restaurant, and an insert happens only when
     * the update touched no row. The id is then read back with a separate SELECT, so one code path
     * serves both the update and the insert cases.
     */
    @Override
    public int assignCertificate(Certificate certificate, int restaurantId) throws PersistenceException
    {
        try (Connection connection = dataSource.getConnection()) {
            String data = getCertificateData(certificate);
            
            // First, try to update an existing certificate row with the given data
            try (PreparedStatement stmt = connection.prepareStatement(
                    "UPDATE certificates SET restaurant_id = ? WHERE data = ? AND type = ?")) {
                
                stmt.setInt(1, restaurantId);
                stmt.setString(2, data);
                stmt.setString(3, certificate.getType());
                
                // executeUpdate returns the number of rows changed. Zero means no certificate row
                // had this data and type, so the insert branch runs.
                if (stmt.executeUpdate() == 0) {
                    // No pre-existing certificate found in the database, insert it
                    try (PreparedStatement insertStmt = connection.prepareStatement(
                            "INSERT INTO certificates (restaurant_id, data, type) VALUES (?,?,?)")) {
                        
                        insertStmt.setInt(1, restaurantId);
                        insertStmt.setString(2, data);
                        insertStmt.setString(3, certificate.getType());
                        
                        if (insertStmt.executeUpdate() == 0) {
                            throw new PersistenceException("Unable to insert certificate to database");
                        }
                        
                    }
                }
            }
            
            // Zero is only a starting value. The SELECT below either sets the real id or throws,
            // so 0 is never returned from this path.
            int certificateId = 0;
            
            // Now that we know for sure that the certificate exists in the database, retrieve its id
            try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT id FROM certificates WHERE data = ? AND type = ?")) {
                stmt.setString(1, data);
                stmt.setString(2, certificate.getType());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (!rs.next()) {
                        throw new PersistenceException("Unable to find assigned certificate ID.");
                    }
                    
                    certificateId = rs.getInt("id");
                }
            }
            
            return certificateId;
        } catch (SQLException | CertificateEncodingException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Rebuilds the restaurant's server certificate from its stored form. The stored type picks the
     * CertificateFactory, and the stored string is passed through Base64.decode before parsing.
     * Returns null when the restaurant has no server_certificates row.
     */
    @Override
    public Certificate getServerCertificate(int restaurantId) throws PersistenceException
    {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT c.type, c.data FROM server_certificates s "
                  + "INNER JOIN certificates c "
                  + "ON c.id = s.certificate_id "
                  + "WHERE s.restaurant_id = ?")) {
                
                stmt.setInt(1, restaurantId);
                try (ResultSet rs = stmt.executeQuery()) {
                    Certificate ret = null;
                    
                    if (rs.next()) {
                        ret = CertificateFactory.getInstance(rs.getString("type"))
                              .generateCertificate(new ByteArrayInputStream(
                                      Base64.decode(rs.getString("data"))));
                    }
                    
                    return ret;
                }
            }
            
        } catch (SQLException | CertificateException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Returns true if a certificates row with this type and encoding is currently assigned to the
     * given restaurant. A certificate that is stored but assigned to another restaurant gives
     * false.
     */
    @Override
    public boolean isCertificateTrusted(Certificate certificate, int restaurantId) throws PersistenceException
    {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT id FROM certificates WHERE type = ? AND data = ? AND restaurant_id = ?")) {
                stmt.setString(1, certificate.getType());
                stmt.setString(2, getCertificateData(certificate));
                stmt.setInt(3, restaurantId);
                
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next();
                }
            }
            
        } catch (SQLException | CertificateEncodingException ex) {
            throw new PersistenceException(ex);
        }
    }
    
    /**
     * Makes an already stored certificate the restaurant's server certificate. The certificate
     * must already be in the certificates table, for example through assignCertificate, or a
     * PersistenceException is thrown before server_certificates is touched. The link is then
     * updated in place, or inserted when the restaurant has none yet, so later calls replace the
     * earlier choice.
     */
    @Override
    public void setServerCertificate(Certificate certificate, int restaurantId)
            throws PersistenceException
    {
        try (Connection connection = dataSource.getConnection()) {
            int certificateId;
            
            // Retrieve the certificate ID from the database
            try (PreparedStatement selectCertId = connection.prepareStatement(
                    "SELECT id FROM certificates WHERE data = ? AND type = ?")) {
                
                selectCertId.setString(1, getCertificateData(certificate));
                selectCertId.setString(2, certificate.getType());
                
                try (ResultSet rs = selectCertId.executeQuery()) {
                    if (!rs.next()) {
                        throw new PersistenceException("Couldn't find certificate ID");
                    }
                    
                    certificateId = rs.getInt("id");
                }
            }
            
            // Try to update a possible pre-existing server certificate
            try (PreparedStatement updateServerCert = connection.prepareStatement(
                   "UPDATE server_certificates SET certificate_id = ? WHERE restaurant_id = ?")) {
                
                updateServerCert.setInt(1, certificateId);
                updateServerCert.setInt(2, restaurantId);
                
                // Zero rows updated means this restaurant has no server certificate yet, so a new
                // link row is inserted.
                if (updateServerCert.executeUpdate() == 0) {
                    try (PreparedStatement insertServerCert = connection.prepareStatement(
                            "INSERT INTO server_certificates (certificate_id, restaurant_id) VALUES (?,?)")) {

                        insertServerCert.setInt(1, certificateId);
                        insertServerCert.setInt(2, restaurantId);

                        if (insertServerCert.executeUpdate() == 0) {
                            throw new PersistenceException("Unable to update or insert server certificate.");
                        }
                    }

                }
            }
        }  catch (SQLException | CertificateEncodingException ex) {
            throw new PersistenceException(ex);
        }
    }
    
    /**
     * Creates a user and its restaurant in two separate inserts, with ids chosen by the caller.
     * The user row goes first because the restaurant row refers to the new user id through
     * user_id. The row counts are not checked, so only an SQLException stops the method.
     */
    @Override
    public void addUser(int id, String email, String password, int restaurantId, String databaseName) throws PersistenceException
    {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "INSERT INTO users (id, email, userpassword) VALUES (?,?,?)")) {
                
                pstmt.setInt(1, id);
                pstmt.setString(2, email);
                pstmt.setString(3, password);
                
                pstmt.executeUpdate();
            }
            
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "INSERT INTO restaurants (id, user_id, database_name) VALUES (?,?,?)")) {
                
                pstmt.setInt(1, restaurantId);
                pstmt.setInt(2, id);
                pstmt.setString(3, databaseName);
                
                pstmt.executeUpdate();
            }
            
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }
    
    /**
     * Returns the time of the certificate's newest login in milliseconds since the epoch, or -1 if
     * it has never logged in. Sorting by login_time descending puts the most recent login in the
     * first row, and only that row is read.
     */
    @Override
    public long getLastLogin(Certificate certificate) throws PersistenceException
    {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "SELECT l.login_time FROM logins l "
                  + "JOIN certificates c ON c.id = l.certificate_id "
                  + "WHERE c.data = ? AND c.type = ? "
                  + "ORDER BY l.login_time DESC")) {
                
                pstmt.setString(1, getCertificateData(certificate));
                pstmt.setString(2, certificate.getType());
                
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (!rs.next()) {
                        return -1;
                    }
                    
                    return rs.getTimestamp("login_time").getTime();
                }
            }
            
        } catch (SQLException | CertificateEncodingException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Builds the configuration for a restaurant from every parameter group that has not expired
     * and that is either global (null restaurant_id) or belongs to this restaurant. The value
     * starts at MaxClients(0), and each max_clients row is merged in with MaxClients.combine.
     */
    @Override
    public ServiceConfiguration getServiceConfiguration(int restaurantId) throws PersistenceException
    {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "SELECT p.parameter_key, p.parameter_value "
                  + "FROM service_parameter_groups g "
                  + "INNER JOIN service_parameters p "
                  + "ON p.group_id = g.id "
                  + "WHERE (g.expire_time IS NULL OR g.expire_time > CURRENT_TIMESTAMP) "
                  + "AND (g.restaurant_id IS NULL OR g.restaurant_id = ?)")) {
                
                pstmt.setInt(1, restaurantId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    MaxClients maxClients = new MaxClients(0);
                    
                    // Parse each parameter and combine it with accumulated
                    // values.
                    while (rs.next()) {
                        String key = rs.getString("parameter_key");
                        String value = rs.getString("parameter_value");
                        
                        // Keys other than max_clients match no case and are skipped. A max_clients
                        // value that is not a whole number makes Integer.parseInt throw
                        // NumberFormatException, which is not turned into a PersistenceException.
                        switch(key) {
                            case "max_clients":
                                maxClients = maxClients.combine(
                                        new MaxClients(Integer.parseInt(value)));
                        }
                    }
                    
                    return new ServiceConfiguration(maxClients);
                }
            }
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Creates a parameter group and returns the id the database generated for it. The creation
     * time is set by the database through now(). For example, passing restaurantId -1 and expire
     * -1 stores nulls in both columns, which gives a global group that never expires, so
     * getServiceConfiguration picks it up for every restaurant.
     */
    @Override
    public int addConfigurationGroup(int restaurantId, long expire) throws PersistenceException
    {
        try (Connection connection = dataSource.getConnection()) {
            int groupId = 0;
            
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "INSERT INTO service_parameter_groups ( restaurant_id, created_time, expire_time ) VALUES ( ?, now(), ? )",
                    Statement.RETURN_GENERATED_KEYS)) {
                
                // If -1 passed to restaurantId, assume we want no restaurant ID, so set to null in that case
                if (restaurantId != -1) {
                    pstmt.setInt(1, restaurantId);
                } else {
                    pstmt.setNull(1, Types.INTEGER);
                }
                
                // If expire time of -1 is passed, assume we want a null expire time
                if (expire != -1) {
                    // expire is milliseconds since the epoch. It is compared with
                    // CURRENT_TIMESTAMP when configuration is read, so a past value hides the
                    // group's parameters right away.
                    pstmt.setTimestamp(2, new Timestamp(expire));
                } else {
                    pstmt.setNull(2, Types.TIMESTAMP);
                }
                
                pstmt.executeUpdate();
                
                // Obtain generated ID from database
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (!rs.next()) {
                        throw new SQLException("failed to obtain generated group ID");
                    }
                    
                    groupId = rs.getInt(1);
                }
            }
            
            return groupId;
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Adds one key/value row to an existing group. Values are stored as text, and
     * getServiceConfiguration parses them later, so a malformed number only fails when the
     * configuration is read.
     */
    @Override
    public void addConfiguration(String key, String value, int groupId) throws PersistenceException
    {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "INSERT INTO service_parameters ( parameter_key, parameter_value, group_id ) VALUES ( ?, ?, ? )")) {
                
                pstmt.setString(1, key);
                pstmt.setString(2, value);
                pstmt.setInt(3, groupId);
                
                pstmt.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Parameters are deleted before the group row, so no parameter is left pointing at a group id
     * that no longer exists. Deleting an id that does not exist changes nothing and throws
     * nothing.
     */
    @Override
    public void removeConfigurationGroup(int groupId) throws PersistenceException
    {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "DELETE FROM service_parameters WHERE group_id = ?")) {
                
                pstmt.setInt(1, groupId);
                pstmt.executeUpdate();
            }
            
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "DELETE FROM service_parameter_groups WHERE id = ?")) {
                
                pstmt.setInt(1, groupId);
                pstmt.executeUpdate();
            }
            
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Records a login for a certificate row id, such as the id returned by assignCertificate or
     * carried in AccountCredentials, and stamps it with this JVM's current time rather than the
     * database clock.
     */
    @Override
    public void addLogin(int certificateId) throws PersistenceException
    {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "INSERT INTO logins (certificate_id, login_time) VALUES (?, ?)")) {
                
                pstmt.setInt(1, certificateId);
                pstmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                pstmt.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Returns every login time for the certificate id, newest first. The list is empty, not null,
     * when the certificate has no logins.
     */
    @Override
    public Collection<Timestamp> getLogins(int certificateId) throws PersistenceException
    {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(
                    "SELECT login_time FROM logins WHERE certificate_id = ? ORDER BY login_time DESC")) {
                
                pstmt.setInt(1, certificateId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    Collection<Timestamp> ret = new LinkedList<>();
                    
                    while (rs.next()) {
                        ret.add(rs.getTimestamp("login_time"));
                    }
                    
                    return ret;
                }
            }
            
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }
    
    /**
     * Returns the Base64 representation of a certificate
     */
    public String getCertificateData(Certificate certificate) throws CertificateEncodingException
    {
        // The encoded certificate bytes are turned into text with Base64.encode. Every query
        // matches certificates on this exact string, so a certificate whose encoding changes will
        // no longer be found.
        return Base64.encode(certificate.getEncoded());
    }
    
}
