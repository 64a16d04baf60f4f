/*
 * A stored Realm record of a requested job status change. It holds a job id, the intended status,
 * latitude and longitude, a timestamp, custom-field text and a reason. The public getters and
 * setters call the realmGet$ and realmSet$ accessors from PendingActionsRealmProxyInterface. In
 * this class those accessors only touch the fields. A managed Realm proxy subclass overrides them
 * so that reads and writes go to the database, which is why callers should use the accessors
 * rather than the fields.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.PendingActionsRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.internal.RealmObjectProxy;

@RealmClass
public class PendingActions extends RealmObject implements PendingActionsRealmProxyInterface {

        /**
         * These fields are package-private. Reading them directly from a managed proxy would skip
         * the overridden accessors.
         */
        String jobId;
        /**
         * As a primitive, intendedStatus is 0 until it is set.
         */
        int intendedStatus;
        String latitude;
        String longitude;
        String timeStamp;
        String updatableCustomFields;
        String reason;

    /**
     * Only when this object is a Realm proxy does construction inject its object context. Plain
     * instances built with new skip this step.
     */
    public PendingActions() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getLatitude() {
        return realmGet$latitude();
    }

    public void setLatitude(String latitude) {
        realmSet$latitude(latitude);
    }

    public String getLongitude() {
        return realmGet$longitude();
    }

    public void setLongitude(String longitude) {
        realmSet$longitude(longitude);
    }

    /**
     * jobId has no public getter here; it can be read only through realmGet$jobId.
     */
    public void setJobId(String jobId) {
        realmSet$jobId(jobId);
    }

    public int getIntendedStatus() {
        return realmGet$intendedStatus();
    }

    public void setIntendedStatus(int intendedStatus) {
        realmSet$intendedStatus(intendedStatus);
    }

    public String getTimeStamp() {
        return realmGet$timeStamp();
    }

    public void setTimeStamp(String timeStamp) {
        realmSet$timeStamp(timeStamp);
    }

    public String getReason() {
        return realmGet$reason();
    }

    public void setReason(String reason) {
        realmSet$reason(reason);
    }

    /**
     * updatableCustomFields has a setter but no public getter; reading it goes through
     * realmGet$updatableCustomFields.
     */
    public void setUpdatableCustomFields(String updatableCustomFields){
        realmSet$updatableCustomFields(updatableCustomFields);
    }

    /**
     * The realmGet$ and realmSet$ methods below are the field-backed default versions, which a
     * managed proxy overrides.
     */
    @Override
    public int realmGet$intendedStatus() {
        return intendedStatus;
    }

    @Override
    public String realmGet$jobId() {
        return jobId;
    }

    @Override
    public String realmGet$latitude() {
        return latitude;
    }

    @Override
    public String realmGet$longitude() {
        return longitude;
    }

    @Override
    public String realmGet$reason() {
        return reason;
    }

    @Override
    public String realmGet$timeStamp() {
        return timeStamp;
    }

    @Override
    public String realmGet$updatableCustomFields() {
        return updatableCustomFields;
    }

    @Override
    public void realmSet$intendedStatus(int intendedStatus) {
        this.intendedStatus = intendedStatus;
    }

    @Override
    public void realmSet$jobId(String jobId) {
        this.jobId = jobId;
    }

    @Override
    public void realmSet$latitude(String latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(String longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$reason(String reason) {
        this.reason = reason;
    }

    @Override
    public void realmSet$timeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public void realmSet$updatableCustomFields(String updatableCustomFields) {
        this.updatableCustomFields = updatableCustomFields;
    }
}
