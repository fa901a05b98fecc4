package migration;

import android.content.Context;

import app.database.ServiceLocator;
import app.db.ChatDatabaseHelper;
import app.db.MessageDbMigrator;

import im.twogo.godroid.GoApp;

/**
 * Moves what an earlier version of the app kept in its own database file into the app's database,
 * once: messages, shares, profiles, chats, contact groups and emoticons. The old file is deleted
 * afterwards, so the next start finds nothing to migrate.
 */
public final class MigrationManager {

    /** The earlier version's database file. */
    static final String LEGACY_DATABASE = "legacy.db";

    private MigrationManager() {
    }

    public static boolean needsMigration() {
        return GoApp.getInstance().getDatabasePath(LEGACY_DATABASE).exists();
    }

    public static void migrate() {
        Context context = GoApp.getInstance();
        // Version 1 never upgrades the old file: the helper leaves its schema as it is.
        ChatDatabaseHelper legacy = new ChatDatabaseHelper(context, LEGACY_DATABASE, 1);
        try {
            legacy.open();
            MessageDbMigrator.migrateLegacyDatabaseFull(
                    ServiceLocator.INSTANCE.getDatabaseHandle(context).get(), legacy);
        } finally {
            legacy.close();
        }
        context.deleteDatabase(LEGACY_DATABASE);
    }
}
