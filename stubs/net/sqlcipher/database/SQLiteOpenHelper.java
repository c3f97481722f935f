/*
 * Stand-in for the encrypted-SQLite library's open helper, built on android.database.sqlite.SQLiteOpenHelper.
 * The password is not used: the library's native cipher code does not load on the JVM, so the database
 * file is plain SQLite.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase database) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(database));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase database, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(database), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    /**
     * Each call gives a new wrapper, where the library's helper hands back the same open database
     * object.
     */
    public SQLiteDatabase getReadableDatabase(String password) {
        return new SQLiteDatabase(helper.getReadableDatabase());
    }

    public SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(helper.getWritableDatabase());
    }
}
