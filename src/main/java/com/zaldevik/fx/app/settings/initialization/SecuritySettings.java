/*
 * Holds the security section of the initialization settings: a keys directory, a key alias, a
 * password and a server certificate alias. All four are strings that stay null when the JSON omits
 * them. Jackson binds them by the annotated constructor and getters and ignores unknown
 * properties, and override layers one instance over another.
 */
package com.zaldevik.fx.app.settings.initialization;

import com.zaldevik.bl.util.References;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SecuritySettings {

    private final static String KEYS_DIR = "keysDir";
    private final static String KEY_ALIAS = "keyAlias";
    private final static String PASSWORD = "password";
    private final static String SERVER_CERTIFICATE_ALIAS = "serverCertificateAlias";

    private final String keysDir;
    private final String keyAlias;
    private final String password;
    private final String serverCertificateAlias;

    @JsonCreator
    public SecuritySettings(
            @JsonProperty(KEYS_DIR) String keysDir,
            @JsonProperty(KEY_ALIAS) String keyAlias,
            @JsonProperty(PASSWORD)  String password,
            @JsonProperty(SERVER_CERTIFICATE_ALIAS) String serverCertificateAlias) {
        this.keysDir = keysDir;
        this.keyAlias = keyAlias;
        this.password = password;
        this.serverCertificateAlias = serverCertificateAlias;
    }

    @JsonProperty(KEYS_DIR)
    public String getKeysDir() {
        return keysDir;
    }

    @JsonProperty(KEY_ALIAS)
    public String getKeyAlias() {
        return keyAlias;
    }

    /**
     * Annotated like the other getters, so the password is written out whenever Jackson serializes
     * this object.
     */
    @JsonProperty(PASSWORD)
    public String getPassword() {
        return password;
    }

    @JsonProperty(SERVER_CERTIFICATE_ALIAS)
    public String getServerCertificateAlias() {
        return serverCertificateAlias;
    }

    /**
     * Each of the four strings comes from other when it is non-null and from this otherwise. A
     * null other returns this.
     */
    @JsonIgnore
    public SecuritySettings override(SecuritySettings other) {
        if(other==null) return this;
        return  new SecuritySettings(
                References.orIfNull(other.keysDir, keysDir),
                References.orIfNull(other.keyAlias, keyAlias),
                References.orIfNull(other.password, password),
                References.orIfNull(other.serverCertificateAlias, serverCertificateAlias)
        );
    }

}
