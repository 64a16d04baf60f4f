/*
 * A custom field stored in Realm and tied to a job. It keeps a local insert id and a separate
 * server insert id, together with label, data, type and caption text. Every public accessor goes
 * through a realmGet$ or realmSet$ method from RealmCustomFieldsRealmProxyInterface. In this class
 * those methods read or write the fields directly. A managed proxy subclass replaces them with
 * database access, so the public accessors behave the same whether or not the object is managed.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmCustomFieldsRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class RealmCustomFields extends RealmObject implements RealmCustomFieldsRealmProxyInterface {

    /**
     * insertId and serverInsertId are separate values. The setters for each write only their own
     * field.
     */
    private String insertId;
    private String serverInsertId;
    private String label;
    private String jobId;
    private String data;
    private String type;
    private String caption;

    /**
     * Proxy instances have their Realm object context injected here; a plain new instance skips
     * this.
     */
    public RealmCustomFields() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getServerInsertId() {
        return realmGet$serverInsertId();
    }

    /**
     * Even though the parameter is named insertId, this stores into serverInsertId and leaves
     * insertId unchanged.
     */
    public void setServerInsertId(String insertId) {
        realmSet$serverInsertId(insertId);
    }

    public String getInsertId() {
        return realmGet$insertId();
    }

    public void setInsertId(String insertId) {
        realmSet$insertId(insertId);
    }

    public String getLabel() {
        return realmGet$label();
    }

    public void setLabel(String label) {
        realmSet$label(label);
    }

    public String getJobId() {
        return realmGet$jobId();
    }

    /**
     * The explicit this makes no difference; it calls the same overridable accessor the other
     * setters use.
     */
    public void setJobId(String jobId) {
        this.realmSet$jobId(jobId);
    }

    public String getData() {
        return realmGet$data();
    }

    public void setData(String data) {
        realmSet$data(data);
    }

    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public String getCaption() {
        return realmGet$caption();
    }

    public void setCaption(String caption) {
        realmSet$caption(caption);
    }

    /**
     * The realmGet$ and realmSet$ methods below are the field-backed defaults. They hold no logic
     * beyond one field each.
     */
    @Override
    public String realmGet$caption() {
        return caption;
    }

    @Override
    public String realmGet$data() {
        return data;
    }

    @Override
    public String realmGet$insertId() {
        return insertId;
    }

    @Override
    public String realmGet$jobId() {
        return jobId;
    }

    @Override
    public String realmGet$label() {
        return label;
    }

    @Override
    public String realmGet$serverInsertId() {
        return serverInsertId;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$caption(String caption) {
        this.caption = caption;
    }

    @Override
    public void realmSet$data(String data) {
        this.data = data;
    }

    @Override
    public void realmSet$insertId(String insertId) {
        this.insertId = insertId;
    }

    @Override
    public void realmSet$jobId(String jobId) {
        this.jobId = jobId;
    }

    @Override
    public void realmSet$label(String label) {
        this.label = label;
    }

    @Override
    public void realmSet$serverInsertId(String serverInsertId) {
        this.serverInsertId = serverInsertId;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }
}
