// Stand-in for the PendingActionsRealmProxyInterface that Realm's annotation processor generates for PendingActions.
package io.realm;

public interface PendingActionsRealmProxyInterface {

    String realmGet$jobId();

    void realmSet$jobId(String jobId);

    int realmGet$intendedStatus();

    void realmSet$intendedStatus(int intendedStatus);

    String realmGet$latitude();

    void realmSet$latitude(String latitude);

    String realmGet$longitude();

    void realmSet$longitude(String longitude);

    String realmGet$timeStamp();

    void realmSet$timeStamp(String timeStamp);

    String realmGet$updatableCustomFields();

    void realmSet$updatableCustomFields(String updatableCustomFields);

    String realmGet$reason();

    void realmSet$reason(String reason);
}
