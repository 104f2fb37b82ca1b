// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, for this JVM (Robolectric) build
// only. SQLCipher's native engine cannot load on the JVM, so this wraps Android's plain SQLite:
// THE DATABASE IS NOT ENCRYPTED HERE (the password given to the ORMLite helper is accepted and not used).
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {

    private static volatile boolean libsLoaded;

    private final android.database.sqlite.SQLiteDatabase database;

    /** Wraps an open plain-SQLite database (made by the stand-in OrmLiteSqliteOpenHelper). */
    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** Nothing native to load here: Android's SQLite is used as it is. */
    public static void loadLibs(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        libsLoaded = true;
    }
}
