// Stand-in for Realm's RealmConfiguration: names the store (default.realm in the app's files folder) that Realm.getInstance opens.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final String path;

    private RealmConfiguration(Builder builder) {
        this.path = new File(builder.directory, builder.fileName).getAbsolutePath();
    }

    String getPath() {
        return path;
    }

    public static class Builder {

        private final File directory;
        private final String fileName = "default.realm";

        public Builder() {
            directory = Realm.getApplicationContext().getFilesDir();
        }

        /** The store lives in memory and has no schema versions, so no migration ever arises. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
