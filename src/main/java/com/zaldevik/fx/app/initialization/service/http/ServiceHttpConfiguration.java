/*
 * Immutable connection settings read and written by Jackson under the keys local, host, port and
 * serialization, each key shared by the creator parameter and its getter through one constant.
 * When local is true the shown initializers use localhost or all interfaces and never read host.
 */
package com.zaldevik.fx.app.initialization.service.http;

import com.zaldevik.bl.serialization.Serialization;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ServiceHttpConfiguration {

  private static final String LOCAL = "local";
  private static final String HOST = "host";
  private static final String PORT = "port";
  private static final String SERIALIZATION = "serialization";

  /**
   * Decides whether the initializers start local servers and connect to localhost; host matters
   * only when it is false.
   */
  private final boolean local;
  private final String host;
  private final int port;
  private final Serialization serialization;

  @JsonCreator
  public ServiceHttpConfiguration(@JsonProperty(LOCAL) boolean local,
                                  @JsonProperty(HOST) String host,
                                  @JsonProperty(PORT) int port,
                                  @JsonProperty(SERIALIZATION) Serialization serialization) {
    this.local = local;
    this.host = host;
    this.port = port;
    this.serialization = serialization;
  }

  @JsonProperty(HOST)
  public String getHost() {
    return host;
  }

  @JsonProperty(PORT)
  public int getPort() {
    return port;
  }

  @JsonProperty(SERIALIZATION)
  public Serialization getSerialization() {
    return serialization;
  }

  @JsonProperty(LOCAL)
  public boolean isLocal() {
    return local;
  }
}
