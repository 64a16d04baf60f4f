// Stand-in for the RealmTaskStatusesRealmProxyInterface that Realm's annotation processor generates for RealmTaskStatuses.
package io.realm;

public interface RealmTaskStatusesRealmProxyInterface {

    String realmGet$status();

    void realmSet$status(String status);

    String realmGet$latitude();

    void realmSet$latitude(String latitude);

    String realmGet$longitude();

    void realmSet$longitude(String longitude);

    String realmGet$taskId();

    void realmSet$taskId(String taskId);

    String realmGet$timestamp();

    void realmSet$timestamp(String timestamp);
}
