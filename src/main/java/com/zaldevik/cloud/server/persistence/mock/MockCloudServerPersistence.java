/*
 * Keeps accounts, certificate assignments, login records and configuration parameters in lists and
 * maps, implementing the persistence contract used by CloudLoginServer and CloudServer without a
 * database. Accounts are added with addUser. assignCertificate then makes a certificate trusted by
 * every account of one restaurant and gives it an id, which lookups by certificate and login
 * records use. Configuration parameters sit in groups keyed by restaurant id, or -1 for all
 * restaurants, with an expiry. getServiceConfiguration folds the live ones into one
 * ServiceConfiguration. Login and group ids come from static counters shared by all instances,
 * while certificate ids are counted per instance.
 */
package com.zaldevik.cloud.server.persistence.mock;

import com.zaldevik.bl.beans.service.ServiceConfiguration;
import com.zaldevik.bl.beans.service.parameters.MaxClients;
import com.zaldevik.cloud.server.beans.AccountCredentials;
import com.zaldevik.cloud.server.persistence.CloudServerPersistence;
import com.zaldevik.cloud.server.persistence.PersistenceException;

import java.security.cert.Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides an in-memory persistence layer
 */
public class MockCloudServerPersistence implements CloudServerPersistence {
    /**
     * One stored user. addUser's password is kept as given and later handed out as the password
     * hash, so callers must store whatever PasswordEncryption.test expects as a hash.
     */
    private class Account {

        public Set<Certificate> trustedCertificates = new HashSet<>();
        public Certificate serverCertificate = null;

        public int userId;
        public int restaurantId;
        public String username;
        public String password;

        public String databaseName;
    }

    /**
     * Static, so login ids keep rising across all instances; each Login draws its id in its field
     * initializer.
     */
    private static int loginIdSeed = 0;

    private class Login {

        public int id = ++loginIdSeed;
        public int certificate_id;
        public Timestamp login_time;
    }

    private class ConfigurationParameter {

        public String key;
        public String value;
        public ConfigurationParameterGroup group;
    }

    /**
     * Static like loginIdSeed; every instance's built-in wildcard group also draws from it.
     */
    private static int groupIdSeed = 0;

    private class ConfigurationParameterGroup {

        public int id = ++groupIdSeed;
        public int restaurantId;
        public long created = System.currentTimeMillis();
        /**
         * Epoch milliseconds at which the group's parameters stop applying; -1 means they never
         * expire.
         */
        public long expire;
    }

    private final List<Account> accounts = new ArrayList<>();
    private final List<Login> logins = new ArrayList<>();
    /**
     * Maps certificate id to certificate. assignCertificate keeps at most one entry per equal
     * certificate, so getCertificateId can search by value.
     */
    private final Map<Integer, Certificate> certificates = new HashMap<>();

    /**
     * Per-instance counter whose first id is 1, so an id of 0 from assignCertificate means nothing
     * was assigned.
     */
    private final AtomicInteger certificateIdSeed = new AtomicInteger();
    private final Collection<ConfigurationParameterGroup> parameterGroups = new ArrayList<>();
    private final Collection<ConfigurationParameter> configurationParameters = new ArrayList<>();

    {
        // Every instance starts with a wildcard group (restaurant -1, no expiry) holding
        // max_clients 0, so each restaurant's configuration folds this value in.
        final ConfigurationParameterGroup cpg = new ConfigurationParameterGroup();
        cpg.restaurantId = -1;
        cpg.expire = -1;

        final ConfigurationParameter cp = new ConfigurationParameter();
        cp.key = "max_clients";
        cp.value = "0";
        cp.group = cpg;

        parameterGroups.add(cpg);
        configurationParameters.add(cp);
    }

    public MockCloudServerPersistence() {
    }

    @Override
    public AccountCredentials getAccountCredentials(final String username) throws PersistenceException {
        for (final Account account : accounts) {
            // Returns the first account with that username, with no certificate and id -1; a null
            // username throws NullPointerException.
            if (username.equals(account.username))
                return new AccountCredentials(account.password, account.restaurantId, account.databaseName, null, -1);
        }
        return null;
    }

    @Override
    public AccountCredentials getAccountCredentials(Certificate certificate) throws PersistenceException {
        for (final Account account : accounts) {
            // Matches by equals through the HashSet, so any equal certificate object finds the
            // first account that trusts it.
            if (account.trustedCertificates.contains(certificate))
                return new AccountCredentials(account.password, account.restaurantId, account.databaseName, certificate, getCertificateId(certificate));
        }
        return null;
    }

    @Override
    public int assignCertificate(Certificate certificate, int restaurantId) throws PersistenceException {
        int id = 0;
        certificates.values().removeIf(certificate::equals);
        // Every account of the target restaurant gains trust in the certificate and every other
        // account loses it, so a certificate belongs to one restaurant at a time. Example: with
        // accounts of restaurants 7, 7 and 9, assigning to 7 adds it to both accounts of 7,
        // removes it from 9, and draws one id, say 3.
        for (final Account account : accounts) {
            if (account.restaurantId == restaurantId) {
                account.trustedCertificates.add(certificate);
                // One id is drawn per assignment, replacing any earlier ids of the certificate.
                if (id == 0) {
                    id = certificateIdSeed.incrementAndGet();
                    certificates.put(id, certificate);
                }
            } else
                account.trustedCertificates.remove(certificate);
        }
        // Returns 0 if no account had the restaurant id; the certificate is then trusted by no
        // account and has no id.
        return id;
    }

    @Override
    public Certificate getServerCertificate(int restaurantId) throws PersistenceException {
        // Reads the first account of the restaurant, the same account setServerCertificate writes,
        // so the two agree.
        for (final Account account : accounts) {
            if (account.restaurantId == restaurantId)
                return account.serverCertificate;
        }
        return null;
    }

    @Override
    public boolean isCertificateTrusted(Certificate certificate, int restaurantId) throws PersistenceException {
        for (final Account account : accounts) {
            // Only the first account of the restaurant is checked; assignCertificate adds to every
            // account of it, so assigned certificates are found.
            if (account.restaurantId == restaurantId)
                return account.trustedCertificates.contains(certificate);
        }
        return false;
    }

    @Override
    public void setServerCertificate(Certificate certificate, int restaurantId) throws PersistenceException {
        for (final Account account : accounts) {
            if (account.restaurantId == restaurantId) {
                account.serverCertificate = certificate;
                break;
            }
        }
    }

    @Override
    public void addLogin(int certificateId) throws PersistenceException {
        final Login login = new Login();
        login.certificate_id = certificateId;
        // Stamps the time of the call; the id is stored without checking that any certificate has
        // it.
        login.login_time = new Timestamp(System.currentTimeMillis());

        logins.add(login);
    }

    @Override
    public Collection<Timestamp> getLogins(int certificateId) throws PersistenceException {
        final List<Timestamp> results = new ArrayList<>();
        for (final Login login : logins) {
            if (login.certificate_id == certificateId)
                results.add(login.login_time);
        }
        // Sorting ascending and then reversing gives newest first.
        Collections.sort(results);
        Collections.reverse(results);

        return results;
    }

    @Override
    public void addUser(int userId, String username, String password, int restaurantId, String databaseName) throws PersistenceException {
        final Account account = new Account();
        account.userId = userId;
        account.username = username;
        account.password = password;
        account.restaurantId = restaurantId;
        account.databaseName = databaseName;

        accounts.add(account);
    }

    @Override
    public long getLastLogin(Certificate certificate) throws PersistenceException {
        final int certId = getCertificateId(certificate);
        // Returns the most recent login stored for the id.
        long last = -1;
        // Starts at -1 and keeps the maximum, so -1 comes back when no login matches, including
        // when the certificate has no id.
        for (final Login login : logins) {
            if (login.certificate_id == certId)
                last = Math.max(last, login.login_time.getTime());
        }
        return last;
    }

    @Override
    public ServiceConfiguration getServiceConfiguration(int restaurantId) throws PersistenceException {
        // Starts at zero clients and combines every applicable parameter into it with
        // MaxClients.combine.
        MaxClients maxClients = new MaxClients(0);

        for (final ConfigurationParameter configurationParameter : configurationParameters) {
            // A parameter applies when its group is for all restaurants (-1) or for exactly the
            // requested one.
            if (configurationParameter.group.restaurantId != -1 && configurationParameter.group.restaurantId != restaurantId)   // check for wildcard
                continue;

            // A group lapses once the current time reaches expire. Example: with expire 1000 and
            // now 1000, the group is skipped.
            if (configurationParameter.group.expire != -1 && configurationParameter.group.expire <= System.currentTimeMillis())
                continue;

            switch (configurationParameter.key) {
                case "max_clients":
                    // Integer.parseInt throws NumberFormatException for a non-numeric value, which
                    // aborts the lookup.
                    maxClients = maxClients.combine(new MaxClients(Integer.parseInt(configurationParameter.value)));
                    break;

                default:
                    // Any key other than max_clients aborts the whole lookup rather than being
                    // skipped.
                    throw new IllegalStateException("unknown parameter key " + configurationParameter.key);
            }
        }

        return new ServiceConfiguration(maxClients);
    }

    /**
     * Returns the new group's id for addConfiguration and removeConfigurationGroup; the restaurant
     * id is stored without checks.
     */
    @Override
    public int addConfigurationGroup(int restaurantId, long expire) {
        final ConfigurationParameterGroup group = new ConfigurationParameterGroup();
        group.restaurantId = restaurantId;
        group.expire = expire;

        parameterGroups.add(group);
        return group.id;
    }

    @Override
    public void addConfiguration(String key, String value, int groupId) {
        // Attaches the parameter to the first group with that id; if none exists, the
        // IllegalStateException below is thrown.
        for (final ConfigurationParameterGroup group : parameterGroups) {
            if (group.id == groupId) {
                final ConfigurationParameter parameter = new ConfigurationParameter();
                parameter.key = key;
                parameter.value = value;
                parameter.group = group;

                configurationParameters.add(parameter);
                return;
            }
        }

        throw new IllegalStateException("groupId " + groupId + " not found");
    }

    @Override
    public void removeConfigurationGroup(int groupId) {
        // Removes each parameter of the group through the iterator, plus the group itself; a group
        // that holds no parameters stays in parameterGroups.
        for (Iterator<ConfigurationParameter> parameterIterator = configurationParameters.iterator(); parameterIterator.hasNext(); ) {
            final ConfigurationParameter parameter = parameterIterator.next();
            if (parameter.group.id == groupId) {
                parameterIterator.remove();
                parameterGroups.remove(parameter.group);
            }
        }
    }

    /**
     * Linear search by equals over the id map. Returns -1 when the certificate was never assigned,
     * or was last assigned to a restaurant with no accounts.
     */
    private int getCertificateId(Certificate certificate) {
        for (Map.Entry<Integer, Certificate> entry : certificates.entrySet()) {
            if (certificate.equals(entry.getValue()))
                return entry.getKey();
        }
        return -1;
    }
}
