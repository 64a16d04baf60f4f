/*
 * Stores device location samples in the locations table and reads or deletes them through one
 * writable handle opened when an instance is built. saveLocation, getAllLocations and the
 * timestamp overload of deleteAllLocations close that handle when they finish, so an instance
 * serves one of those calls and later work needs a new instance; the no-argument
 * deleteAllLocations leaves the handle open. Rows are keyed by timestamp, and the column order in
 * projection is the order in which getAllLocations reads by index.
 */
package com.obvalin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.obvalin.model.AppLocation;
import com.obvalin.utility.Log;

import java.util.ArrayList;

/**
 * Every instance holds its own database handle, so instances do not replace or close each other's
 * handle.
 */
public class LocationOperations {


    public final String TAG = "LocationOperations";
    public static final String TABLE_NAME = "locations";

    private SQLiteDatabase database;
    private final static String COL_TIMESTAMP = "timestamp";
    private final static String COL_LATITUDE = "latitude";
    private final static String COL_LONGITUDE = "longitude";
    private final static String COL_IS_MOCK = "is_mock";
    private final static String COL_ACCURACY = "accuracy";
    private final static String COL_IS_HIGH_ACCURACY = "is_high_accuracy";
    private final static String COL_SPEED = "speed";
    private final static String COL_ALTITUDE = "altitude";
    private final static String COL_INTERNET_AVAILABLE = "is_internet_available";
    private final static String COL_BATTERY_LEVEL = "battery_level";

    /**
     * The cursor returns columns in this order, and getAllLocations reads them by position 0 to 9,
     * so adding or moving a column here must be matched there and in createTable.
     */
    private static String[] projection = {
            COL_TIMESTAMP,
            COL_LATITUDE,
            COL_LONGITUDE,
            COL_IS_MOCK,
            COL_ACCURACY,
            COL_IS_HIGH_ACCURACY,
            COL_SPEED,
            COL_ALTITUDE,
            COL_INTERNET_AVAILABLE,
            COL_BATTERY_LEVEL
    };


    public LocationOperations(Context context) {
        database = new DatabaseHelper(context).getWritableDatabase();
    }

    public static String createTable() {
        // The timestamp is the primary key, so two samples with the same timestamp cannot both be
        // stored. INT8 is not exactly INTEGER, so this key is not an alias of SQLite's rowid.
        return "CREATE TABLE " + TABLE_NAME + " (" + COL_TIMESTAMP + " INT8 PRIMARY KEY, " + COL_LATITUDE + " REAL, " + COL_LONGITUDE + " REAL, " + COL_IS_MOCK + " INT," + COL_ACCURACY + " REAL," + COL_IS_HIGH_ACCURACY + " INT," + COL_SPEED + " REAL," + COL_ALTITUDE + " REAL," + COL_INTERNET_AVAILABLE + " INT," + COL_BATTERY_LEVEL + " INT)";
    }



    public long saveLocation(AppLocation appLocation) {
        Log.e(TAG, "Saving Location: " + new Gson().toJson(appLocation));
        ContentValues values = new ContentValues();
        values.put(COL_TIMESTAMP, appLocation.getTimestamp());
        values.put(COL_LATITUDE, appLocation.getLatitude());
        values.put(COL_LONGITUDE, appLocation.getLongitude());
        // Booleans are stored as 1 or 0, and getAllLocations turns only 1 back into true.
        values.put(COL_IS_MOCK, appLocation.isMock()?1:0);
        values.put(COL_ACCURACY, appLocation.getAccuracy());
        values.put(COL_IS_HIGH_ACCURACY, appLocation.isHighAccuracy()?1:0);
        values.put(COL_SPEED, appLocation.getSpeed());
        values.put(COL_ALTITUDE, appLocation.getAltitude());
        values.put(COL_INTERNET_AVAILABLE, appLocation.isInternetAvailable()?1:0);
        values.put(COL_BATTERY_LEVEL, appLocation.getBatteryLevel());
        // For a duplicate timestamp, insert catches the constraint error and returns -1. On
        // success it returns the SQLite rowid, not the timestamp.
        long id = database.insert(TABLE_NAME, null, values);
        Log.e(TAG, "Location Inserted: " + id);
        database.close();
        return id;

    }

    public ArrayList<AppLocation> getAllLocations() {

        // No selection or ordering is given, so every row is read and SQL does not fix the order
        // of the rows.
        Cursor cursor = database.query(TABLE_NAME, projection, null, null, null, null, null);

        ArrayList<AppLocation> locations = new ArrayList<>();
        // On an empty table, moveToFirst finds no row and isAfterLast is already true, so the loop
        // is skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AppLocation location = new AppLocation();
            location.setTimestamp(cursor.getLong(0));
            location.setLatitude(cursor.getDouble(1));
            location.setLongitude(cursor.getDouble(2));
            location.setIsMock(cursor.getInt(3)==1?true:false);
            location.setAccuracy(cursor.getFloat(4));
            location.setIsHighAccuracy(cursor.getInt(5)==1?true:false);
            location.setSpeed(cursor.getFloat(6));
            location.setAltitude(cursor.getDouble(7));
            location.setIsInternetAvailable(cursor.getInt(8)==1?true:false);
            location.setBatteryLevel(cursor.getInt(9));

            locations.add(location);
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        return locations;

    }




    public void deleteAllLocations() {

        // Removes every row and reports no count.
        database.execSQL("DELETE FROM " + TABLE_NAME);

    }

    public int deleteAllLocations(long timestamp) {

        // The bound is inclusive: with rows at 100, 200 and 300, a timestamp of 200 deletes two
        // rows and returns 2. The long is written straight into the where clause, so no selection
        // arguments are passed.
        int count = database.delete(TABLE_NAME, COL_TIMESTAMP + "<=" + timestamp, null);
        Log.e(TAG, "Locations Deleted: " + count);
        database.close();
        return count;
    }

}
