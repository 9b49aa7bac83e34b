/*
 * Holds the address and TLS key-store settings of an HTTP server: hostname, port, key-store path,
 * key alias, and the store and key passwords. Jackson maps it to JSON through the annotated
 * constructor and getters. Values are fixed after construction. override builds a new instance
 * with another settings object layered over this one.
 */
package com.zaldevik.cloud.settings;

import com.zaldevik.bl.util.References;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class HttpServerSettings {

	private static final String HOSTNAME = "hostname";
	private static final String PORT = "port";
	private static final String KEY_STORE = "keyStore";
	private static final String KEY_ALIAS = "keyAlias";
	private static final String STORE_PASSWORD = "storePassword";
	private static final String KEY_PASSWORD = "keyPassword";

	private final String hostname;
	/**
	 * Always boxed from the int constructor argument, so it is never null and getPort can unbox it
	 * directly.
	 */
	private final Integer port;
	/**
	 * Read from and written to the JSON key "keyStore", not a key named after the field.
	 */
	private final String keyStorePath;
	private final String keyAlias;
	private final String storePassword;
	private final String keyPassword;

	/**
	 * port is a primitive int, so when the key is absent Jackson passes its default, 0. override
	 * treats that 0 as unset. For example, a base port of 8443 overlaid with an object read from
	 * JSON without a port stays 8443, while an overlay port of 9000 replaces it. As a result,
	 * override can never set the port to 0.
	 */
	@JsonCreator
	public HttpServerSettings(@JsonProperty(HOSTNAME) final String hostname,
			@JsonProperty(PORT) final int port,
			@JsonProperty(KEY_STORE) final String keyStorePath,
			@JsonProperty(KEY_ALIAS) final String keyAlias,
			@JsonProperty(STORE_PASSWORD) final String storePassword,
			@JsonProperty(KEY_PASSWORD) final String keyPassword)
	{
		this.hostname = hostname;
		this.port = port;
		this.keyStorePath = keyStorePath;
		this.keyAlias = keyAlias;
		this.storePassword = storePassword;
		this.keyPassword = keyPassword;
	}

	@JsonProperty(HOSTNAME)
	public String getHostname() {
		return this.hostname;
	}

	@JsonProperty(PORT)
	public int getPort() {
		return this.port;
	}

	@JsonProperty(KEY_STORE)
	public String getKeyStorePath() {
		return this.keyStorePath;
	}

	@JsonProperty(KEY_ALIAS)
	public String getKeyAlias() {
		return this.keyAlias;
	}

	@JsonProperty(STORE_PASSWORD)
	public String getStorePassword() {
		return this.storePassword;
	}

	@JsonProperty(KEY_PASSWORD)
	public String getKeyPassword() {
		return this.keyPassword;
	}

	/**
	 * Layers other over this. Each value except port is passed to References.orIfNull with this
	 * instance's value as the fallback; a port of 0 in other falls back to this instance's port.
	 * A null other returns this instance.
	 */
	@JsonIgnore
	public HttpServerSettings override(final HttpServerSettings other) {
		if (other == null) {
			return this;
		}
		else {
			return new HttpServerSettings(References.orIfNull(other.hostname, this.hostname),
					other.port != 0 ? other.port : this.port,
					References.orIfNull(other.keyStorePath, this.keyStorePath),
					References.orIfNull(other.keyAlias, this.keyAlias),
					References.orIfNull(other.storePassword, this.storePassword),
					References.orIfNull(other.keyPassword, this.keyPassword));
		}
	}

}
