/*
 * Opens the app's SQLite database and, when the file is first built, creates the location table
 * and the table whose SQL comes from NotificationOperations. On any version change it drops the
 * location table and the app_notifications table and runs the same creation again, so rows in
 * those tables do not survive a version change.
 */
package com.obvalin.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the shared "obvalin.db" file; any change to the schema in onCreate needs DATABASE_VERSION
 * raised so installed copies rebuild.
 */
public class DatabaseHelper extends SQLiteOpenHelper {


    private static final String DATABASE_NAME = "obvalin.db";
    private static final int DATABASE_VERSION = 7;


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database) {

        database.execSQL(LocationOperations.createTable());
        database.execSQL(NotificationOperations.createTable());


    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + LocationOperations.TABLE_NAME);
        database.execSQL("DROP TABLE IF EXISTS app_notifications");
        onCreate(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Sending a move to a lower version through onUpgrade also rebuilds the tables, where
        // SQLiteOpenHelper's default downgrade would throw instead.
        onUpgrade(db, oldVersion, newVersion);
    }
}
