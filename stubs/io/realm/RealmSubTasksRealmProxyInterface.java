// Stand-in for the RealmSubTasksRealmProxyInterface that Realm's annotation processor generates for RealmSubTasks.
package io.realm;

public interface RealmSubTasksRealmProxyInterface {

    String realmGet$jobId();

    void realmSet$jobId(String jobId);

    String realmGet$label();

    void realmSet$label(String label);

    String realmGet$value();

    void realmSet$value(String value);

    String realmGet$row();

    void realmSet$row(String row);

    String realmGet$col();

    void realmSet$col(String col);

    String realmGet$timestamp();

    void realmSet$timestamp(String timestamp);
}
