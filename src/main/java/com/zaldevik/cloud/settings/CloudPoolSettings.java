/*
 * Holds the configuration of a deployment pool, which Jackson reads through the annotated
 * constructor and writes through the annotated getters. It has two database blocks, two HTTP
 * server blocks, deployment limits, an expiry duration with its time unit, and repository access
 * values. Fields are final, so an instance does not change after construction. override builds a
 * new instance that layers a second settings object over this one. It hands the four nested blocks
 * to their own override methods and passes each scalar to References.orIfNull, with this
 * instance's value as the fallback.
 */
package com.zaldevik.cloud.settings;

import com.zaldevik.bl.util.References;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

public class CloudPoolSettings {

	/**
	 * The constructor parameters and the getters share these key names, so renaming one changes
	 * the key that is read and the key that is written together.
	 */
	private static final String CLOUD_DATABASE = "cloudDatabase";
	private static final String ARTIFACTORY_DATABASE = "artifactoryDatabase";
	private static final String CLOUD_HTTP_SERVER = "cloudHttpServer";
	private static final String POOL_HTTP_SERVER = "poolHttpServer";
	private static final String MAXIMUM_DEPLOYMENTS = "maximumDeployments";
	private static final String DEPLOYMENT_EXPIRE_DURATION = "deploymentExpireDuration";
	private static final String DURATION_TIME_UNIT = "durationTimeUnit";
	private static final String REPOSITORY_URL = "repositoryUrl";
	private static final String REPOSITORY_API_KEY = "repositoryApiKey";
	private static final String ARTIFACT_DIRECTORY = "artifactDirectory";

	private final DatabaseSettings cloudDatabase;
	private final DatabaseSettings artifactoryDatabase;
	private final HttpServerSettings cloudHttpSettings;
	private final HttpServerSettings poolHttpSettings;
	/**
	 * Boxed, so a key left out of the JSON leaves null here instead of 0.
	 */
	private final Integer maximumDeployments;
	private final Integer deploymentExpireDuration;
	/**
	 * Jackson reads this from an enum constant name such as "MINUTES" and writes it back the same
	 * way.
	 */
	private final TimeUnit durationTimeUnit;
	private final String repositoryUrl;
	/**
	 * The getter exposes this under the same JSON key, so serializing the object writes it out
	 * along with the other values.
	 */
	private final String repositoryApiKey;
	private final String artifactDirectory;

	@JsonCreator
	public CloudPoolSettings(@JsonProperty(CLOUD_DATABASE) final DatabaseSettings cloudDatabase,
			@JsonProperty(ARTIFACTORY_DATABASE) final DatabaseSettings artifactoryDatabase,
			@JsonProperty(CLOUD_HTTP_SERVER) final HttpServerSettings cloudHttpSettings,
			@JsonProperty(POOL_HTTP_SERVER) final HttpServerSettings poolHttpSettings,
			@JsonProperty(MAXIMUM_DEPLOYMENTS) final Integer maximumDeployments,
			@JsonProperty(DEPLOYMENT_EXPIRE_DURATION) final Integer deploymentExpireDuration,
			@JsonProperty(DURATION_TIME_UNIT) final TimeUnit durationTimeUnit,
			@JsonProperty(REPOSITORY_URL) final String repositoryUrl,
			@JsonProperty(REPOSITORY_API_KEY) final String repositoryApiKey,
			@JsonProperty(ARTIFACT_DIRECTORY) final String artifactDirectory)
	{
		this.cloudDatabase = cloudDatabase;
		this.artifactoryDatabase = artifactoryDatabase;
		this.cloudHttpSettings = cloudHttpSettings;
		this.poolHttpSettings = poolHttpSettings;
		this.maximumDeployments = maximumDeployments;
		this.deploymentExpireDuration = deploymentExpireDuration;
		this.durationTimeUnit = durationTimeUnit;
		this.repositoryUrl = repositoryUrl;
		this.repositoryApiKey = repositoryApiKey;
		this.artifactDirectory = artifactDirectory;
	}

	@JsonProperty(CLOUD_DATABASE)
	public DatabaseSettings getCloudDatabase() {
		return this.cloudDatabase;
	}

	@JsonProperty(ARTIFACTORY_DATABASE)
	public DatabaseSettings getArtifactoryDatabase() {
		return this.artifactoryDatabase;
	}

	@JsonProperty(CLOUD_HTTP_SERVER)
	public HttpServerSettings getCloudHttpSettings() {
		return this.cloudHttpSettings;
	}

	@JsonProperty(POOL_HTTP_SERVER)
	public HttpServerSettings getPoolHttpSettings() {
		return this.poolHttpSettings;
	}

	@JsonProperty(MAXIMUM_DEPLOYMENTS)
	public Integer getMaximumDeployments() {
		return this.maximumDeployments;
	}

	@JsonProperty(DEPLOYMENT_EXPIRE_DURATION)
	public Integer getDeploymentExpireDuration() {
		return this.deploymentExpireDuration;
	}

	@JsonProperty(DURATION_TIME_UNIT)
	public TimeUnit getDurationTimeUnit() {
		return this.durationTimeUnit;
	}

	@JsonProperty(REPOSITORY_URL)
	public String getRepositoryUrl() {
		return this.repositoryUrl;
	}

	@JsonProperty(REPOSITORY_API_KEY)
	public String getRepositoryApiKey() {
		return this.repositoryApiKey;
	}

	@JsonProperty(ARTIFACT_DIRECTORY)
	public String getArtifactDirectory() {
		return this.artifactDirectory;
	}

	@JsonIgnore
	public CloudPoolSettings override(final CloudPoolSettings other) {
		if (other == null) {
			return this;
		}
		else {
			// All four nested blocks of this instance must be non-null, or this throws
			// NullPointerException because each one is dereferenced to call its override. The
			// nested blocks of other may be null, since each nested override returns its own
			// instance when given null.
			return new CloudPoolSettings(this.cloudDatabase.override(other.cloudDatabase),
					this.artifactoryDatabase.override(other.artifactoryDatabase),
					this.cloudHttpSettings.override(other.cloudHttpSettings),
					this.poolHttpSettings.override(other.poolHttpSettings),
					References.orIfNull(other.maximumDeployments, this.maximumDeployments),
					References.orIfNull(other.deploymentExpireDuration, this.deploymentExpireDuration),
					References.orIfNull(other.durationTimeUnit, this.durationTimeUnit),
					References.orIfNull(other.repositoryUrl, this.repositoryUrl),
					References.orIfNull(other.repositoryApiKey, this.repositoryApiKey),
					References.orIfNull(other.artifactDirectory, this.artifactDirectory));
		}
	}

}
