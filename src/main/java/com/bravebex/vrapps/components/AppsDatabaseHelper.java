/*
 * Keeps two SQLite tables of package names, apps and packages, each with a unique text column, at
 * schema version 2. savePackages replaces the packages table wholesale, while addApp only ever
 * adds to apps. Both tables are read back sorted ascending. Any version change, up or down, drops
 * both tables and recreates them empty. Errors are logged and swallowed rather than thrown.
 */
package com.bravebex.vrapps.components;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import in.bravebex.common.utils.HLog;

import java.util.ArrayList;
import java.util.List;

class AppsDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = AppsDatabaseHelper.class.getSimpleName();
    private static volatile AppsDatabaseHelper instance = null;

    AppsDatabaseHelper(Context context) {
        super(context, "vrapps.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique constraint is what lets the CONFLICT_IGNORE inserts below skip duplicates
        // silently.
        db.execSQL("CREATE TABLE apps (_id integer primary key autoincrement, package text not null unique)");

        db.execSQL("CREATE TABLE packages (_id integer primary key autoincrement, package text not null unique)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping and recreating discards every stored row on upgrade.
        db.execSQL("DROP TABLE IF EXISTS packages");
        db.execSQL("DROP TABLE IF EXISTS apps");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS packages");
        db.execSQL("DROP TABLE IF EXISTS apps");
        onCreate(db);
    }

    /**
     * Resets the shared static instance while holding the class lock.
     */
    void clearInstance() {
        synchronized (AppsDatabaseHelper.class) {
            instance = null;
        }
    }

    @NonNull
    private List<String> queryPackages(String table) {
        List<String> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Only the package column is selected, which is why the loop reads column index 0.
            cursor = db.query(table,
                    new String[]{"package"},
                    null,
                    null,
                    null,
                    null,
                    "package ASC",
                    null);
            while(cursor.moveToNext()) {
                items.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(TAG, e.toString());
        } finally {
            // cursor is still null if opening the database or running the query threw.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return items;
    }

    private void replaceTable(@NonNull String table, @NonNull String[] values) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Every row is deleted first, and each insert then runs on its own. A failure partway
            // leaves only the rows inserted before it.
            db.delete(table, null, null);
            ContentValues cv = new ContentValues();
            for (String value : values) {
                // One ContentValues is reused and put overwrites its package key each pass. For
                // values {"a","b","a"} the table ends with a and b, and the repeat is ignored.
                cv.put("package", value);
                db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(TAG, e.toString());
        }
    }

    void addApp(@NonNull String value) {
        // getWritableDatabase sits outside the try, so a failure to open propagates to the caller,
        // unlike insert errors.
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("package", value);
            db.insertWithOnConflict("apps", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(TAG, e.toString());
        }
    }

    void savePackages(@NonNull String[] values) {
        replaceTable("packages", values);
    }

    @NonNull
    List<String> getPackages() {
        return queryPackages("packages");
    }

    @NonNull
    List<String> getApps() {
        return queryPackages("apps");
    }
}
