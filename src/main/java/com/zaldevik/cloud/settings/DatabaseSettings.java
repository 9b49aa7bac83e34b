/*
 * Holds one database connection's JDBC URL, credentials and connection-pool bounds, which Jackson
 * reads and writes under the keys below. Values are fixed at construction. override returns a new
 * instance that passes each of other's values to References.orIfNull, with this instance's value
 * as the fallback. The two pool bounds are stored boxed but exposed as primitive ints through
 * getters that turn null into 0.
 */
package com.zaldevik.cloud.settings;

import com.zaldevik.bl.util.References;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DatabaseSettings {

	private static final String JDBC_URL = "jdbcUrl";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String MIN_CONNECTIONS = "minConnections";
	private static final String MAX_CONNECTIONS = "maxConnections";

	private final String jdbcUrl;
	private final String username;
	private final String password;
	/**
	 * Stored boxed; null when read from JSON that omits the key, so an overlay keeps the base value.
	 */
	private final Integer minConnections;
	private final Integer maxConnections;

	/**
	 * A key absent from the JSON leaves its bound null, so an overlay keeps the base value.
	 */
	@JsonCreator
	public DatabaseSettings(@JsonProperty(JDBC_URL) final String jdbcUrl,
			@JsonProperty(USERNAME) final String username,
			@JsonProperty(PASSWORD) final String password,
			@JsonProperty(MIN_CONNECTIONS) final Integer minConnections,
			@JsonProperty(MAX_CONNECTIONS) final Integer maxConnections)
	{
		this.jdbcUrl = jdbcUrl;
		this.username = username;
		this.password = password;
		this.minConnections = minConnections;
		this.maxConnections = maxConnections;
	}

	@JsonProperty(JDBC_URL)
	public String getJdbcUrl() {
		return this.jdbcUrl;
	}

	@JsonProperty(USERNAME)
	public String getUsername() {
		return this.username;
	}

	@JsonProperty(PASSWORD)
	public String getPassword() {
		return this.password;
	}

	@JsonProperty(MIN_CONNECTIONS)
	public int getMinConnections() {
		// This getter also writes the JSON, so an unset bound is written as 0, and reading that
		// JSON back gives an explicit 0 instead of null. For example, a block with no
		// minConnections key round-trips to minConnections 0, and that 0 then reaches
		// References.orIfNull in override as a non-null value.
		return this.minConnections == null ? 0 : this.minConnections;
	}

	@JsonProperty(MAX_CONNECTIONS)
	public int getMaxConnections() {
		return this.maxConnections == null ? 0 : this.maxConnections;
	}

	@JsonIgnore
	public DatabaseSettings override(final DatabaseSettings other) {
		if (other == null) {
			return this;
		}
		else {
			return new DatabaseSettings(References.orIfNull(other.jdbcUrl, this.jdbcUrl),
					References.orIfNull(other.username, this.username),
					References.orIfNull(other.password, this.password),
					References.orIfNull(other.minConnections, this.minConnections),
					References.orIfNull(other.maxConnections, this.maxConnections));
		}
	}

}
