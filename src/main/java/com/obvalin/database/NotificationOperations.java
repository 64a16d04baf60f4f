/*
 * Stores and reads app notifications in one SQLite table reached through DatabaseHelper.
 * createTable returns the CREATE TABLE text, saveNotification writes the whole notification as
 * Gson JSON beside its job id and flag, getAllNotifications parses that JSON back, and the two
 * delete methods remove rows by job id or all at once. Each method opens its own database from the
 * helper and closes it before returning, so no connection is shared between calls.
 */
package com.obvalin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.obvalin.model.AppNotification;

import java.util.ArrayList;

/**
 * The notifications kept for the notifications screen, in the "app_notifications" table of
 * DatabaseHelper's database; each row holds one notification as JSON with its job id.
 */
public class NotificationOperations {

    private static final String TABLE_NAME = "app_notifications";
    private static final String COL_ID = "id";
    private static final String COL_JOB_ID = "job_id";
    private static final String COL_FLAG = "flag";
    private static final String COL_NOTIFICATION = "notification";

    private final DatabaseHelper databaseHelper;

    public NotificationOperations(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    /**
     * The autoincrement id gives rows their insertion order; job_id is a column of its own so
     * deletes can match rows without parsing the JSON.
     */
    public static String createTable() {
        return "CREATE TABLE " + TABLE_NAME + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_JOB_ID + " INT, " + COL_FLAG + " INT, " + COL_NOTIFICATION + " TEXT)";
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails; the
     * finally block closes the database even if insert throws.
     */
    public long saveNotification(AppNotification notification) {
        ContentValues values = new ContentValues();
        values.put(COL_JOB_ID, notification.getJob_id());
        values.put(COL_FLAG, notification.getFlag());
        values.put(COL_NOTIFICATION, new Gson().toJson(notification));
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        try {
            return database.insert(TABLE_NAME, null, values);
        } finally {
            database.close();
        }
    }

    /**
     * Every kept notification, oldest first.
     */
    public ArrayList<AppNotification> getAllNotifications() {
        ArrayList<AppNotification> notifications = new ArrayList<>();
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        // Only the JSON column is selected, so index 0 in the loop below is that JSON.
        Cursor cursor = database.query(TABLE_NAME, new String[]{COL_NOTIFICATION}, null, null, null, null, COL_ID + " ASC");
        try {
            Gson gson = new Gson();
            while (cursor.moveToNext()) {
                // Each row is rebuilt from its JSON alone; the job_id and flag columns are not
                // read back.
                notifications.add(gson.fromJson(cursor.getString(0), AppNotification.class));
            }
        } finally {
            // The cursor is closed before the database it came from.
            cursor.close();
            database.close();
        }
        return notifications;
    }

    /**
     * Removes the notifications of this task.
     */
    public int deleteNotification(int jobId) {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        try {
            // The job id is bound as a string argument; the return is the number of rows removed,
            // 0 when none matched.
            return database.delete(TABLE_NAME, COL_JOB_ID + " = ?", new String[]{String.valueOf(jobId)});
        } finally {
            database.close();
        }
    }

    public int deleteAllNotifications() {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        try {
            // A null where clause removes every row, and the count removed is returned.
            return database.delete(TABLE_NAME, null, null);
        } finally {
            database.close();
        }
    }
}
