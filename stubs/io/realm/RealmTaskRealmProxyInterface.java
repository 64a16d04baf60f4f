// Stand-in for the RealmTaskRealmProxyInterface that Realm's annotation processor generates for RealmTask.
package io.realm;

public interface RealmTaskRealmProxyInterface {

    String realmGet$taskId();

    void realmSet$taskId(String taskId);

    String realmGet$task();

    void realmSet$task(String task);

    String realmGet$date();

    void realmSet$date(String date);

    boolean realmGet$isPending();

    void realmSet$isPending(boolean isPending);
}
