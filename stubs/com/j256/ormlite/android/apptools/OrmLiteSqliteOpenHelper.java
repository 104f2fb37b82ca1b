// Stand-in for the SQLCipher flavour of ORMLite's OrmLiteSqliteOpenHelper, for this JVM (Robolectric)
// build only. It has the same fully qualified name as the class in the served ormlite-android jar and
// wins because stubs/ is compiled into target/classes, which comes before the jars on the class path
// (so the served OpenHelperManager, which makes helpers through their (Context) constructor and calls
// close(), links against this class).
// THE DATABASE IS NOT ENCRYPTED HERE: the password is accepted and not used; the database is Android's
// plain SQLite, opened by an android.database.sqlite.SQLiteOpenHelper, and ORMLite reaches it through
// the served AndroidConnectionSource.
package com.j256.ormlite.android.apptools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

public abstract class OrmLiteSqliteOpenHelper {

    /** ORMLite's way into the database; subclasses hand it to TableUtils and DAOs. */
    protected AndroidConnectionSource connectionSource;

    private final SQLiteOpenHelper openHelper;

    /**
     * @param password accepted for the SQLCipher signature and NOT used (no encryption here)
     */
    public OrmLiteSqliteOpenHelper(Context context, String databaseName, CursorFactory factory,
                                   int databaseVersion, String password) {
        this.openHelper = new SQLiteOpenHelper(context, databaseName, factory, databaseVersion) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                runWithConnection(db, new Step() {
                    @Override
                    public void run(net.sqlcipher.database.SQLiteDatabase database, ConnectionSource cs) {
                        OrmLiteSqliteOpenHelper.this.onCreate(database, cs);
                    }
                });
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, final int oldVersion, final int newVersion) {
                runWithConnection(db, new Step() {
                    @Override
                    public void run(net.sqlcipher.database.SQLiteDatabase database, ConnectionSource cs) {
                        OrmLiteSqliteOpenHelper.this.onUpgrade(database, cs, oldVersion, newVersion);
                    }
                });
            }
        };
        this.connectionSource = new AndroidConnectionSource(openHelper);
    }

    /** Creates the schema of a new database. */
    public abstract void onCreate(net.sqlcipher.database.SQLiteDatabase database, ConnectionSource connectionSource);

    /** Brings an existing database from oldVersion to newVersion. */
    public abstract void onUpgrade(net.sqlcipher.database.SQLiteDatabase database, ConnectionSource connectionSource,
                                   int oldVersion, int newVersion);

    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }

    /** Closes the connection source and the database. */
    public void close() {
        connectionSource.close();
        openHelper.close();
    }

    private interface Step {
        void run(net.sqlcipher.database.SQLiteDatabase database, ConnectionSource cs);
    }

    /**
     * While SQLiteOpenHelper is opening the database it cannot be asked for it again, so ORMLite
     * is given the database being opened as its connection for the duration of the step.
     */
    private void runWithConnection(android.database.sqlite.SQLiteDatabase db, Step step) {
        ConnectionSource cs = connectionSource;
        DatabaseConnection saved = null;
        try {
            if (cs.getSpecialConnection(null) == null) {
                saved = new AndroidDatabaseConnection(db, true);
                cs.saveSpecialConnection(saved);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("could not hand the database to ORMLite", e);
        }
        try {
            step.run(new net.sqlcipher.database.SQLiteDatabase(db), cs);
        } finally {
            if (saved != null) {
                cs.clearSpecialConnection(saved);
            }
        }
    }
}
