/*
 * Value object pairing a database's stored and requested schema versions, where -1 in both fields
 * means the version is unknown. The constructor rejects anything below -1. Equality and hashing
 * use both fields, so two reports are equal only when both numbers match.
 */
package app.database;

public final class DatabaseVersion {
    public static final Companion Companion = new Companion();
    private final int newVersion;
    private final int oldVersion;

    public DatabaseVersion(int oldVersion, int newVersion) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        boolean valid = true;
        // -1 is accepted because it is the unknown marker; (-2, 4) throws
        // IllegalArgumentException.
        if (oldVersion < -1 || newVersion < -1) {
            valid = false;
        }
        if (!valid) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
    }

    public final int getNewVersion() {
        return this.newVersion;
    }

    public final boolean isUnknown() {
        // A pair with only one -1, such as (-1, 5), is valid but not unknown.
        return this.oldVersion == -1 && this.newVersion == -1;
    }

    public final int getOldVersion() {
        return this.oldVersion;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DatabaseVersion)) {
            return false;
        }
        DatabaseVersion databaseVersion = (DatabaseVersion) obj;
        return this.oldVersion == databaseVersion.oldVersion && this.newVersion == databaseVersion.newVersion;
    }

    @Override
    public int hashCode() {
        // For (3, 5) this gives 3 * 31 + 5 = 98.
        return (this.oldVersion * 31) + this.newVersion;
    }

    @Override
    public String toString() {
        return "Version(oldVersion=" + this.oldVersion + ", newVersion=" + this.newVersion + ')';
    }

    public static final class Companion {
        public final DatabaseVersion create() {
            return new DatabaseVersion(-1, -1);
        }

        private Companion() {
        }
    }
}
