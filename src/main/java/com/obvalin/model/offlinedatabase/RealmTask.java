/*
 * A task stored in Realm and keyed by a unique task id. It holds the task text, a date and a
 * pending flag. Accessors go through RealmTaskRealmProxyInterface methods, which a managed proxy
 * overrides to reach the database. From outside, only the task text can be read; the id, date and
 * pending flag can only be set.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;
import io.realm.RealmTaskRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;

@RealmClass
public class RealmTask extends RealmObject implements RealmTaskRealmProxyInterface {

    @PrimaryKey
    @Required
    private String taskId;
    private String task;
    private String date;
    /**
     * Only setPending and realmGet$isPending touch this flag; there is no public getter.
     */
    private boolean isPending;

    /**
     * Proxy instances inject their Realm object context on construction; plain instances do not.
     */
    public RealmTask() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * The public name is setPending, but it writes the isPending field through realmSet$isPending.
     */
    public void setPending(boolean pending) {
        realmSet$isPending(pending);
    }

    public String getTask() {
        return realmGet$task();
    }

    public void setTask(String task) {
        realmSet$task(task);
    }

    public void setTaskId(String taskId) {
        realmSet$taskId(taskId);
    }

    public void setDate(String date) {
        realmSet$date(date);
    }

    @Override
    public String realmGet$date() {
        return date;
    }

    @Override
    public boolean realmGet$isPending() {
        return isPending;
    }

    @Override
    public String realmGet$task() {
        return task;
    }

    @Override
    public String realmGet$taskId() {
        return taskId;
    }

    @Override
    public void realmSet$date(String date) {
        this.date = date;
    }

    @Override
    public void realmSet$isPending(boolean isPending) {
        this.isPending = isPending;
    }

    @Override
    public void realmSet$task(String task) {
        this.task = task;
    }

    @Override
    public void realmSet$taskId(String taskId) {
        this.taskId = taskId;
    }
}
