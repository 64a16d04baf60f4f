/*
 * A Realm record of one task status change. It holds the status as text, latitude and longitude,
 * the task id and a timestamp. There are no public getters or setters, so every access goes
 * through the realmGet$ and realmSet$ methods of RealmTaskStatusesRealmProxyInterface, which a
 * managed proxy overrides.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;
import io.realm.RealmTaskStatusesRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class RealmTaskStatuses extends RealmObject implements RealmTaskStatusesRealmProxyInterface {

    /**
     * The status is kept as a String here, unlike the int intendedStatus in PendingActions.
     */
    String status;
    String latitude;
    String longitude;
    String taskId;
    String timestamp;

    /**
     * Only proxy instances have their Realm object context injected.
     */
    public RealmTaskStatuses() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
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
    public String realmGet$status() {
        return status;
    }

    @Override
    public String realmGet$taskId() {
        return taskId;
    }

    @Override
    public String realmGet$timestamp() {
        return timestamp;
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
    public void realmSet$status(String status) {
        this.status = status;
    }

    @Override
    public void realmSet$taskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * The parameter is spelled timeStamp, but the field it stores into is timestamp.
     */
    @Override
    public void realmSet$timestamp(String timeStamp) {
        this.timestamp = timeStamp;
    }
}
