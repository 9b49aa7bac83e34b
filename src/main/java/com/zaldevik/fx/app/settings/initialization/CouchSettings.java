/*
 * Holds the Couch connection section of the initialization settings: hostname, port and stream
 * backlog size, each null when the JSON omits it. Jackson binds the constructor and getters to the
 * same property names and skips unknown properties. override layers one instance over another.
 */
package com.zaldevik.fx.app.settings.initialization;

import com.zaldevik.bl.util.References;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CouchSettings {

    private final static String HOSTNAME = "hostname";
    private final static String PORT = "port";
    private final static String STREAM_BACKLOG_SIZE= "streamBacklogSize";

    private final String hostname;
    private final Integer port;
    private final Integer streamBacklogSize;

    @JsonCreator
    public CouchSettings(
            @JsonProperty(HOSTNAME) String hostname,
            @JsonProperty(PORT) Integer port,
            @JsonProperty(STREAM_BACKLOG_SIZE) Integer streamBacklogSize) {
        this.hostname = hostname;
        this.port = port;
        this.streamBacklogSize = streamBacklogSize;
    }

    @JsonProperty(HOSTNAME)
    public String getHostname() {
        return hostname;
    }

    @JsonProperty(PORT)
    public Integer getPort() {
        return port;
    }

    @JsonProperty(STREAM_BACKLOG_SIZE)
    public Integer getStreamBacklogSize() {
        return streamBacklogSize;
    }

    /**
     * Merges field by field: other's hostname, port or backlog replaces this one's only when
     * non-null. So other with port 2 and no hostname, over this with port 1 and hostname h, yields
     * port 2 and hostname h. A null other returns this without copying.
     */
    @JsonIgnore
    public CouchSettings override(CouchSettings other) {
        if(other==null) return this;
        return  new CouchSettings(
                References.orIfNull(other.hostname, hostname),
                References.orIfNull(other.port, port),
                References.orIfNull(other.streamBacklogSize, streamBacklogSize)
        );
    }

}
