/*
 * Plain data holder for one registered device: a numeric id, a uuid, a machine type, a
 * registration time, and a local CouchDB username and password, each with a getter and setter pair
 * named after the underscored field names.
 */
package com.zaldevik.fx.app.api.web;

import java.util.Date;

public class Device {

    private long id;

    private String uuid;

    private String machine_type;

    /**
     * The getter returns this same Date object, so a caller that mutates it changes the device's
     * stored value.
     */
    private Date register_time;

    private String local_couchdb_username;

    private String local_couchdb_password;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMachine_type() {
        return machine_type;
    }

    public void setMachine_type(String machine_type) {
        this.machine_type = machine_type;
    }

    public Date getRegister_time() {
        return register_time;
    }

    public void setRegister_time(Date register_time) {
        this.register_time = register_time;
    }

    public String getLocal_couchdb_username() {
        return local_couchdb_username;
    }

    public void setLocal_couchdb_username(String local_couchdb_username) {
        this.local_couchdb_username = local_couchdb_username;
    }

    public String getLocal_couchdb_password() {
        return local_couchdb_password;
    }

    public void setLocal_couchdb_password(String local_couchdb_password) {
        this.local_couchdb_password = local_couchdb_password;
    }
}
