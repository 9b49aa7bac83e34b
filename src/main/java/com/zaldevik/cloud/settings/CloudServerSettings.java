/*
 * Holds the settings of the cloud server: two database blocks, one HTTP server block and a master
 * certificate. Jackson maps it to JSON under the keys below. CertificateJsonDeserializer reads the
 * certificate and CertificateJsonSerializer writes it, so the two classes must agree on its JSON
 * form. override returns a new instance with another settings object layered over this one and
 * leaves both inputs unchanged.
 */
package com.zaldevik.cloud.settings;

import com.zaldevik.bl.serialization.json.CertificateJsonDeserializer;
import com.zaldevik.bl.serialization.json.CertificateJsonSerializer;
import com.zaldevik.bl.util.References;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.security.cert.Certificate;

public class CloudServerSettings {

	private static final String CLOUD_DATABASE = "cloudDatabase";
	private static final String ARTIFACTORY_DATABASE = "artifactoryDatabase";
	private static final String HTTP_SERVER = "httpServer";
	private static final String MASTER_CERTIFICATE = "masterCertificate";

	private final DatabaseSettings cloudDatabase;
	private final DatabaseSettings artifactoryDatabase;
	private final HttpServerSettings httpSettings;
	private final Certificate masterCertificate;

	/**
	 * The deserializer annotation sits on the certificate parameter and the serializer annotation
	 * on its getter. Jackson configures a creator parameter and a getter separately, so removing
	 * either one breaks reading or writing of the certificate.
	 */
	@JsonCreator
	public CloudServerSettings(@JsonProperty(CLOUD_DATABASE) final DatabaseSettings cloudDatabase,
			@JsonProperty(ARTIFACTORY_DATABASE) final DatabaseSettings artifactoryDatabase,
			@JsonProperty(HTTP_SERVER) final HttpServerSettings httpSettings,
			@JsonDeserialize(using = CertificateJsonDeserializer.class) @JsonProperty(MASTER_CERTIFICATE) final Certificate masterCertificate)
	{
		this.cloudDatabase = cloudDatabase;
		this.artifactoryDatabase = artifactoryDatabase;
		this.httpSettings = httpSettings;
		this.masterCertificate = masterCertificate;
	}

	@JsonProperty(CLOUD_DATABASE)
	public DatabaseSettings getCloudDatabase() {
		return this.cloudDatabase;
	}

	@JsonProperty(ARTIFACTORY_DATABASE)
	public DatabaseSettings getArtifactoryDatabase() {
		return this.artifactoryDatabase;
	}

	@JsonProperty(HTTP_SERVER)
	public HttpServerSettings getHttpSettings() {
		return this.httpSettings;
	}

	@JsonSerialize(using = CertificateJsonSerializer.class)
	@JsonProperty(MASTER_CERTIFICATE)
	public Certificate getMasterCertificate() {
		return this.masterCertificate;
	}

	@JsonIgnore
	public CloudServerSettings override(final CloudServerSettings other) {
		if (other == null) {
			return this;
		}
		else {
			// The three nested blocks of this instance must be non-null, or this throws
			// NullPointerException. The certificate is passed to References.orIfNull with this
			// instance's certificate as the fallback.
			return new CloudServerSettings(this.cloudDatabase.override(other.cloudDatabase),
					this.artifactoryDatabase.override(other.artifactoryDatabase),
					this.httpSettings.override(other.httpSettings),
					References.orIfNull(other.masterCertificate, this.masterCertificate));
		}
	}

}
