/*
 * Serves one SQLite table of PGN rows; every operation ignores its URI and uses that table. Each
 * write notifies IMPORTED_GAMES_URI, which every query cursor watches, so loaders reload after any
 * insert, delete or update.
 */
package com.selmetec;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's local database: the imported games (one PGN per row, column "pgn"). Lists of it reload
 * when rows change.
 */
public class DatabaseProvider extends ContentProvider {

    public static final String AUTHORITY = "com.valledor.chess.database";
    public static final Uri IMPORTED_GAMES_URI = Uri.parse("content://" + AUTHORITY + "/importedgames");
    private static final String TABLE = "importedgames";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Building the helper opens nothing; the database file is opened or created on the first
        // read or write.
        helper = new SQLiteOpenHelper(getContext(), "selmetec.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file is first created; _id is the row key that
                // cursor adapters need.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pgn TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Selection and sort pass straight through; the cursor watches the collection URI, so a
        // change to any row refreshes it.
        cursor.setNotificationUri(getContext().getContentResolver(), IMPORTED_GAMES_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // Notifies even when the insert failed; insert returns -1 then, and the method returns
        // null instead of a row URI.
        notifyChange();
        return id < 0 ? null : ContentUris.withAppendedId(IMPORTED_GAMES_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        // Notifies even when no row matched.
        notifyChange();
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        notifyChange();
        return rows;
    }

    private void notifyChange() {
        Context context = getContext();
        context.getContentResolver().notifyChange(IMPORTED_GAMES_URI, null);
    }
}
