// Stand-in for Realm's Android library (io.realm), which loads native code and cannot run on a JVM.
package io.realm;

/** Names one realm; configurations with the same name share the same data. */
public class RealmConfiguration {
    private final String name;

    private RealmConfiguration(Builder builder) {
        this.name = builder.name;
    }

    public String getRealmFileName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RealmConfiguration && name.equals(((RealmConfiguration) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder() {
        }

        public Builder name(String filename) {
            this.name = filename;
            return this;
        }

        /** Not kept, like the migration: the in-memory stand-in has no old files to migrate. */
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
