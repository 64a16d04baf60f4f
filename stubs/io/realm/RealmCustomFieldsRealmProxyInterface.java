// Stand-in for the RealmCustomFieldsRealmProxyInterface that Realm's annotation processor generates for RealmCustomFields.
package io.realm;

public interface RealmCustomFieldsRealmProxyInterface {

    String realmGet$insertId();

    void realmSet$insertId(String insertId);

    String realmGet$serverInsertId();

    void realmSet$serverInsertId(String serverInsertId);

    String realmGet$label();

    void realmSet$label(String label);

    String realmGet$jobId();

    void realmSet$jobId(String jobId);

    String realmGet$data();

    void realmSet$data(String data);

    String realmGet$type();

    void realmSet$type(String type);

    String realmGet$caption();

    void realmSet$caption(String caption);
}
