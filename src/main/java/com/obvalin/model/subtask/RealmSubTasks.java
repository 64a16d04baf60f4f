/*
 * Stores one edited table cell for offline use as a Realm object whose values are all strings.
 * Each public getter and setter goes through the matching realmGet$ or realmSet$ accessor, not the
 * field itself. A managed proxy subclass overrides those accessors, so its calls read and write
 * the database, while an unmanaged instance just uses its own fields.
 */
package com.obvalin.model.subtask;

import io.realm.RealmObject;
import io.realm.RealmSubTasksRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * One edited table cell held offline for a job: the table's custom field label, the cell's row
 * and column, its value and when it was edited, all stored as text.
 */
public class RealmSubTasks extends RealmObject implements RealmSubTasksRealmProxyInterface {

    private String jobId;
    private String label;
    private String value;
    private String row;
    private String col;
    private String timestamp;

    public RealmSubTasks() {
        // Only a proxy instance needs its context injected on construction; a plain new
        // RealmSubTasks() stays unmanaged until it is copied into a Realm.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * jobId has a setter only; queries match it by its field name.
     */
    public void setJobId(String jobId) {
        // Writing through the accessor instead of the field lets a managed proxy persist the
        // value; assigning jobId directly would change only the plain field.
        realmSet$jobId(jobId);
    }

    public String getLabel() {
        return realmGet$label();
    }

    public void setLabel(String label) {
        realmSet$label(label);
    }

    public String getValue() {
        return realmGet$value();
    }

    public void setValue(String value) {
        realmSet$value(value);
    }

    public String getRow() {
        return realmGet$row();
    }

    public void setRow(String row) {
        realmSet$row(row);
    }

    public String getCol() {
        return realmGet$col();
    }

    public void setCol(String col) {
        realmSet$col(col);
    }

    public String getTimestamp() {
        return realmGet$timestamp();
    }

    public void setTimestamp(String timestamp) {
        realmSet$timestamp(timestamp);
    }

    /**
     * These accessors are the only code that touches the fields. A proxy overrides them, so the
     * fields here hold values only while the object is unmanaged.
     */
    @Override
    public String realmGet$jobId() {
        return jobId;
    }

    @Override
    public void realmSet$jobId(String jobId) {
        this.jobId = jobId;
    }

    @Override
    public String realmGet$label() {
        return label;
    }

    @Override
    public void realmSet$label(String label) {
        this.label = label;
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }

    @Override
    public String realmGet$row() {
        return row;
    }

    @Override
    public void realmSet$row(String row) {
        this.row = row;
    }

    @Override
    public String realmGet$col() {
        return col;
    }

    @Override
    public void realmSet$col(String col) {
        this.col = col;
    }

    @Override
    public String realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public void realmSet$timestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
