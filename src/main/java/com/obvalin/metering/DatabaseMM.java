package com.obvalin.metering;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvalin.metering.datastructure.CurrentPathItem;
import com.obvalin.utility.Log;

import java.util.ArrayList;

/**
 * Singleton wrapper around one SQLite file holding the metering on/off state, a single
 * total-distance value and the recorded path segments; callers obtain it through getInstance and
 * share the same open connection.
 */
public class DatabaseMM {
	/**
	 * Represents the ON state for metering
	 */
	public static final String ON = "on";
	/**
	 * Represents the OFF state for metering
	 */
	public static final String OFF = "off";

	private SQLiteDatabase database;
	private DbHelper dbHelper;

	/**
	 * Global instance of this class
	 */
	private static DatabaseMM dbInstance;

	/**
	 * Changing the name points the app at a new, empty file, so previously stored path items and
	 * state are no longer read.
	 */
	private static final String DATABASE_NAME = "metermap_database";
	/**
	 * Raising the version makes DbHelper.onUpgrade run, which only creates missing tables; columns
	 * added to an existing table are not applied by it.
	 */
	private static final int DATABASE_VERSION = 2;

	/*
	 * Table to store state of metering, can be = on, off
	 */
	private static final String TABLE_METERING_STATE = "table_metering_state";

	/**
	 * Stored as TEXT, so getTotalDistance parses it back with Double.parseDouble; a value that
	 * does not parse yields 0.0.
	 */
	private static final String TOTAL_DISTANCE = "total_distance";
	/*
	 * Table to store the total distance travelled by user
	 */
	private static final String TABLE_TOTAL_DISTANCE = "table_total_distance";

	/*
	 * Table to store currenpath items in sqlite
	 */
	private static final String TABLE_CURRENT_PATH = "table_current_path";
	private static final String ID = "id";
	private static final String PARENT_ID = "parent_id";
	private static final String SLAT = "slat";
	private static final String SLNG = "slng";
	private static final String DLAT = "dlat";
	private static final String DLNG = "dlng";
	private static final String DISP = "disp";
	private static final String METERING_STATE = "metering_state";
	private static final String SECTION_INCOMPLETE = "section_incomplete";
	private static final String GOOGLE_PATH = "google_path";
	private static final String ACKNOWLEDGED = "acknowledged";
	private static final String COL_TIMESTAMP = "timestamp";
	private static final String COL_IS_MOCK = "is_mock";
	private static final String COL_ACCURACY = "accuracy";
	private static final String COL_IS_HIGH_ACCURACY = "is_high_accuracy";
	private static final String COL_SPEED = "speed";
	private static final String COL_ALTITUDE = "altitude";
	private static final String COL_INTERNET_AVAILABLE = "is_internet_available";
	private static final String COL_BATTERY_LEVEL = "battery_level";
	private static final String COL_BEARING = "bearing";

	/**
	 * Tables are created here as well as in DbHelper.onCreate, so every table exists after
	 * construction even when the file already existed at the current version.
	 */
	private DatabaseMM(Context context) {
		dbHelper = new DbHelper(context);
		database = dbHelper.getWritableDatabase();
		createAllTables(database);
	}

	/**
	 * Create all tables if not present.
	 */
	private static void createAllTables(SQLiteDatabase database) {
		database.execSQL(" CREATE TABLE IF NOT EXISTS " + TABLE_TOTAL_DISTANCE
				+ " (" + TOTAL_DISTANCE + " TEXT);");

		database.execSQL(" CREATE TABLE IF NOT EXISTS " + TABLE_METERING_STATE
				+ " (" + METERING_STATE + " TEXT);");

		// The column list here must match the columns read in getCurrentPathItemsSaved,
		// getCurrentPathItemsToUpload and getCurrentPathItemsFromCursor; a name missing from the
		// table makes getColumnIndex return -1 for it.
		database.execSQL(" CREATE TABLE IF NOT EXISTS " + TABLE_CURRENT_PATH
				+ " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ PARENT_ID + " INTEGER, " + SLAT + " REAL, " + SLNG + " REAL, "
				+ DLAT + " REAL, " + DLNG + " REAL, " + DISP + " REAL, "
				+ SECTION_INCOMPLETE + " INTEGER, " + GOOGLE_PATH + " INTEGER, "
				+ ACKNOWLEDGED + " INTEGER, " + COL_TIMESTAMP + " INT8, "
				+ COL_IS_MOCK + " INTEGER, " + COL_ACCURACY + " REAL,"
				+ COL_IS_HIGH_ACCURACY + " INTEGER," + COL_SPEED + " REAL,"
				+ COL_ALTITUDE + " REAL," + COL_INTERNET_AVAILABLE + " INTEGER,"
				+ COL_BATTERY_LEVEL + " INTEGER,"
				+ COL_BEARING + " REAL);");
	}

	/**
	 * Provide the instance of existing object or create a new one.
	 * 
	 * @param context
	 *            Activity or Service context.
	 * @return the instance of this class.
	 */
	public static DatabaseMM getInstance(Context context) {
		// Not synchronized, so callers on different threads can each build a separate instance
		// during the first call.
		if (dbInstance == null) {
			dbInstance = new DatabaseMM(context);
		} else if (!dbInstance.database.isOpen()) {
			dbInstance = null;
			dbInstance = new DatabaseMM(context);
		}
		return dbInstance;
	}

	/**
	 * Closes the opened database and dbhelper objects.
	 */
	public void close() {
		// After this the instance stays cached in dbInstance; the next getInstance call detects
		// the closed database and builds a new one.
		database.close();
		dbHelper.close();
		System.gc();
	}

	/**
	 * Get the local stored total travelled distance.
	 * 
	 * @return the stored distance, 0 if none is stored.
	 */
	public double getTotalDistance() {

		double totalDistance = 0.0;
		try {
			String[] columns = new String[] { TOTAL_DISTANCE };
			Cursor cursor = database.query(TABLE_TOTAL_DISTANCE, columns, null,
					null, null, null, null);
			try {

			// Only the first row is read; updateTotalDistance deletes before inserting so at most
			// one row should exist.
			if (cursor.getCount() > 0) {

				// Get the first state
				cursor.moveToFirst();
				String state = cursor.getString(cursor
						.getColumnIndex(TOTAL_DISTANCE));

				totalDistance = Double.parseDouble(state);
			}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalDistance;
	}

	/**
	 * Updates the local stored total travelled distance.
	 * 
	 * @param distance
	 *            Total distance travelled
	 */
	public void updateTotalDistance(double distance) {
		try {
			// Delete then insert keeps the table at a single row; if the insert fails, nothing is
			// stored and getTotalDistance returns 0.0.
			deleteTotalDistance();

			ContentValues vals = new ContentValues();
			vals.put(TOTAL_DISTANCE, distance);
			database.insert(TABLE_TOTAL_DISTANCE, null, vals);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the stored total distance.
	 * 
	 * @return 0 if some exception occurred, otherwise the count of rows deleted.
	 */
	public int deleteTotalDistance() {
		try {
			return database.delete(TABLE_TOTAL_DISTANCE, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Get the local stored metering state.
	 * 
	 * @return the on, off states.
	 */
	public String getMetringState() {

		// No try/catch here, unlike the other accessors, so a query failure propagates to the
		// caller.
		String[] columns = new String[] { METERING_STATE };
		Cursor cursor = database.query(TABLE_METERING_STATE, columns, null,
				null, null, null, null);
		try {

		// An empty table means the state was never written, and it is reported as OFF.
		if (cursor.getCount() > 0) {

			// Get the first state
			cursor.moveToFirst();
			String state = cursor.getString(cursor
					.getColumnIndex(METERING_STATE));

			return state;
		} else {
			return OFF;
		}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Updates the local stored metering state, inserting it if not present.
	 * 
	 * @param state
	 *            The metering state, on or off.
	 * @return 0 if some exception occurred, otherwise the count of rows
	 *         updated or 1 if the state was inserted.
	 */
	public int updateMetringState(String state) {
		try {

			ContentValues vals = new ContentValues();
			vals.put(METERING_STATE, state);
			// Update without a WHERE clause rewrites every row; insert happens only when the table
			// is empty, so it ends up holding one row.
			int rowsUpdated = database.update(TABLE_METERING_STATE, vals, null,
					null);
			if (rowsUpdated == 0) {
				database.insert(TABLE_METERING_STATE, null, vals);
				rowsUpdated = 1;
			}
			return rowsUpdated;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Inserts a path item into the database holding table_current_path.
	 * 
	 * @param parentId
	 *            Id of the parent path item.
	 * @param slat
	 *            Source latitude of the path item.
	 * @param slng
	 *            Source longitude of the path item.
	 * @param dlat
	 *            Destination latitude of the path item.
	 * @param dlng
	 *            Destination longitude of the path item.
	 * @param disp
	 *            Distance between source and destination of path item.
	 * @param sectionIncomplete
	 *            The section incomplete flag of the path item.
	 * @param googlePath
	 *            indicates integer value whether item is of type path or
	 *            googlepath.
	 * @return returns -1 if insertion fails otherwise id of inserted row.
	 */
	public long insertCurrentPathItem(long parentId, double slat, double slng,
			double dlat, double dlng, double disp, int sectionIncomplete,
			int googlePath, long timestamp, int isMock, double accuracy, int isHighAccuracy, 
			double speed,double altitude, 
			int isInternetAvailable, int batteryLevel, float bearing){
		try {

			ContentValues vals = new ContentValues();
			vals.put(PARENT_ID, parentId);
			vals.put(SLAT, slat);
			vals.put(SLNG, slng);
			vals.put(DLAT, dlat);
			vals.put(DLNG, dlng);
			vals.put(DISP, disp);
			vals.put(SECTION_INCOMPLETE, sectionIncomplete);
			vals.put(GOOGLE_PATH, googlePath);
			// New items always start unacknowledged, so getCurrentPathItemsToUpload picks them up
			// until updateCurrentPathItemAcknowledged or its array form marks them.
			vals.put(ACKNOWLEDGED, 0);
			vals.put(COL_TIMESTAMP, timestamp);
			vals.put(COL_IS_MOCK, isMock);
			vals.put(COL_ACCURACY, accuracy);
			vals.put(COL_IS_HIGH_ACCURACY, isHighAccuracy);
			vals.put(COL_SPEED, speed);
			vals.put(COL_ALTITUDE, altitude);
			vals.put(COL_INTERNET_AVAILABLE, isInternetAvailable);
			vals.put(COL_BATTERY_LEVEL, batteryLevel);
			vals.put(COL_BEARING, bearing);

			// The returned row id is what other items store as PARENT_ID to attach themselves to
			// this one.
			return database.insert(TABLE_CURRENT_PATH, null, vals);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Modifies the section incomplete flag of a given path item.
	 * 
	 * @param id
	 * @param sectionIncomplete
	 * @return returns the count of rows affected by update.
	 */
	public int updateCurrentPathItemSectionIncomplete(long id,
			int sectionIncomplete) {
		try {

			ContentValues vals = new ContentValues();
			vals.put(SECTION_INCOMPLETE, sectionIncomplete);
			// The id is a long concatenated into the SQL, so no quoting is needed.
			return database.update(TABLE_CURRENT_PATH, vals, ID + "=" + id,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Modifies the section incomplete and google path flags of a given path
	 * item.
	 * 
	 * @param id
	 * @param sectionIncomplete
	 * @param googlePath
	 * @return returns the count of rows affected by update.
	 */
	public int updateCurrentPathItemSectionIncompleteAndGooglePath(long id,
			int sectionIncomplete, int googlePath) {
		try {

			ContentValues vals = new ContentValues();
			vals.put(SECTION_INCOMPLETE, sectionIncomplete);
			vals.put(GOOGLE_PATH, googlePath);
			return database.update(TABLE_CURRENT_PATH, vals, ID + "=" + id,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Modifies the stored acknowledgement flag of the currentPathItem.
	 * 
	 * @param id
	 * @param acknowledged
	 *            flag to updata the acknowledgement flag of current path item
	 *            sent to server. 0 means not send,1 means send.
	 * 
	 * @return returns the count of rows affected by update.
	 */
	public int updateCurrentPathItemAcknowledged(long id, int acknowledged) {
		try {
			ContentValues vals = new ContentValues();
			vals.put(ACKNOWLEDGED, acknowledged);
			return database.update(TABLE_CURRENT_PATH, vals, ID + "=" + id,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Modifies the stored acknowledgement flag of the currentPathItem.
	 * 
	 * @param id
	 *            array of ids of incomplete path item.
	 * @param acknowledged
	 *            flag to updata the acknowledgement flag of current path item
	 *            sent to server. 0 means not send,1 means send.
	 * 
	 * @return returns the count of rows affected by update.
	 */
	public int updateCurrentPathItemAcknowledgedForArray(ArrayList<Long> id,
			int acknowledged) {
		try {
			ContentValues vals = new ContentValues();
			vals.put(ACKNOWLEDGED, acknowledged);
			// The list's toString has its surrounding brackets stripped to form the IN list, e.g.
			// [3, 7, 9] becomes "3, 7, 9" and the clause is id in(3, 7, 9).
			int rowsAffected = database.update(TABLE_CURRENT_PATH, vals, ID
					+ " in(" + id.toString().substring(1, id.toString().length() - 1) + ")", null);
			Log.e("rowsAffected", "=" + rowsAffected);
			return rowsAffected;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the arraylist of all path items stored in db, stored in linear
	 * sequence in arraylist.
	 * 
	 * @return ArrayList containing path items to be drawn on path map.
	 */
	public ArrayList<CurrentPathItem> getCurrentPathItemsSaved() {
		ArrayList<CurrentPathItem> currentPathItemList = new ArrayList<CurrentPathItem>();
		try {
			String[] columns = new String[] { ID, PARENT_ID, SLAT, SLNG, DLAT,
					DLNG, DISP, SECTION_INCOMPLETE, GOOGLE_PATH, ACKNOWLEDGED,
					COL_TIMESTAMP, COL_IS_MOCK, COL_ACCURACY, 
					COL_IS_HIGH_ACCURACY, COL_SPEED, COL_ALTITUDE, 
					COL_INTERNET_AVAILABLE, COL_BATTERY_LEVEL, COL_BEARING };

			Cursor cursor = database.query(TABLE_CURRENT_PATH, columns, null,
					null, null, null, null);
			try {
				currentPathItemList.addAll(getCurrentPathItemsFromCursor(cursor));
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentPathItemList;
	}

	/**
	 * Returns the arraylist of path items stored in db which are not sent to
	 * server,stored in linear sequence in arraylist.
	 * 
	 * @return ArrayList containing path items to be drawn on path map.
	 */
	public ArrayList<CurrentPathItem> getCurrentPathItemsToUpload() {
		ArrayList<CurrentPathItem> currentPathItemList = new ArrayList<CurrentPathItem>();
		try {
			String[] columns = new String[] { ID, PARENT_ID, SLAT, SLNG, DLAT,
					DLNG, DISP, SECTION_INCOMPLETE, GOOGLE_PATH, ACKNOWLEDGED,
					COL_TIMESTAMP, COL_IS_MOCK, COL_ACCURACY, 
					COL_IS_HIGH_ACCURACY, COL_SPEED, COL_ALTITUDE, 
					COL_INTERNET_AVAILABLE, COL_BATTERY_LEVEL, COL_BEARING };

			// Only rows with ACKNOWLEDGED = 0 are returned, in the table's default order.
			Cursor cursor = database.query(TABLE_CURRENT_PATH, columns,
					ACKNOWLEDGED + "=0", null, null, null, null);
			try {

			currentPathItemList.addAll(getCurrentPathItemsFromCursor(cursor));

			/*
			 * Limiting the number of path items to be sent to server to 900.
			 */
			if (currentPathItemList.size() > 900) {
				currentPathItemList.clear();
				currentPathItemList
						.addAll(getCurrentPathItemsFromCursor(cursor).subList(
								0, 900));
			}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentPathItemList;
	}

	/**
	 * Parses the cursor for obtaining wanted data from the cursor. Parsing
	 * stops at the first item with an incomplete section.
	 * 
	 * @param cursor
	 * @return list of path items.
	 */
	public ArrayList<CurrentPathItem> getCurrentPathItemsFromCursor(Cursor cursor) {
		ArrayList<CurrentPathItem> currentPathItemList = new ArrayList<CurrentPathItem>();
		try {
			if (cursor.getCount() > 0) {

				/*
				 * Linking id, parentId, slat, slng, dlat, dlng, disp,
				 * sectionIncomplete;
				 */
				int columnId = cursor.getColumnIndex(ID);
				int columnParentId = cursor.getColumnIndex(PARENT_ID);
				int columnSlat = cursor.getColumnIndex(SLAT);
				int columnSlng = cursor.getColumnIndex(SLNG);
				int columnDlat = cursor.getColumnIndex(DLAT);
				int columnDlng = cursor.getColumnIndex(DLNG);
				int columnSectionIncomplete = cursor
						.getColumnIndex(SECTION_INCOMPLETE);
				int columnGooglePath = cursor.getColumnIndex(GOOGLE_PATH);
				int columnAcknowledged = cursor.getColumnIndex(ACKNOWLEDGED);
				int columnDisp = cursor.getColumnIndex(DISP);

				int columnTimeStamp = cursor
						.getColumnIndex(COL_TIMESTAMP);
				int columnIsMock = cursor.getColumnIndex(COL_IS_MOCK);
				int columnAccuracy = cursor.getColumnIndex(COL_ACCURACY);
				
				int columnIsHighAccuracy = cursor
						.getColumnIndex(COL_IS_HIGH_ACCURACY);
				int columnSpeed = cursor.getColumnIndex(COL_SPEED);
				int columnAltitude = cursor.getColumnIndex(COL_ALTITUDE);
				int columnInternetAvailable = cursor
						.getColumnIndex(COL_INTERNET_AVAILABLE);
				int columnBatteryLevel = cursor
						.getColumnIndex(COL_BATTERY_LEVEL);
				int columnBearing = cursor.getColumnIndex(COL_BEARING);

				// The cursor must start at the first row because the loop below advances only with
				// moveToNext.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					try {
						if (cursor.getInt(columnSectionIncomplete) != 0) {
							return currentPathItemList;
						}

						long id = cursor.getLong(columnId);
						long parentId = cursor.getLong(columnParentId);
						double slat = cursor.getDouble(columnSlat);
						double slng = cursor.getDouble(columnSlng);
						double dlat = cursor.getDouble(columnDlat);
						double dlng = cursor.getDouble(columnDlng);
						double disp = cursor.getDouble(columnDisp);
						int sectionIncomplete = cursor
								.getInt(columnSectionIncomplete);
						int googlePath = cursor.getInt(columnGooglePath);
						int acknowledged = cursor.getInt(columnAcknowledged);

						long timestamp = cursor
								.getLong(columnTimeStamp);
						int isMock = cursor.getInt(columnIsMock);
						double accuracy = cursor.getDouble(columnAccuracy);
						
						int isHighAccuracy = cursor
								.getInt(columnIsHighAccuracy);
						double speed = cursor.getDouble(columnSpeed);
						double altitude = cursor.getDouble(columnAltitude);
						int isInternetAvailable = cursor
								.getInt(columnInternetAvailable);
						int batteryLevel = cursor
								.getInt(columnBatteryLevel);
						float bearing = cursor
								.getFloat(columnBearing);
						
						CurrentPathItem currentPathItem = new CurrentPathItem(
								id, parentId, slat, slng, dlat, dlng, disp,
								sectionIncomplete, googlePath, acknowledged,
								timestamp, isMock, accuracy, 
								isHighAccuracy, speed, altitude,
								isInternetAvailable, batteryLevel, bearing);

						// A parent id of -1 marks a top-level item.
						if (-1 == currentPathItem.parentId) {
							currentPathItemList.add(currentPathItem);
						}
						if (1 == currentPathItem.googlePath) {
							long parentid = currentPathItem.id;
							// Collect the items linked to this google path item,
							// then return to the current row
							int currentPos = cursor.getPosition();
							cursor.moveToPosition(currentPos);
							while (!cursor.isAfterLast()) {
								try {
									if (cursor
											.getInt(columnSectionIncomplete) != 0) {
										break;
									}

									id = cursor.getLong(columnId);
									parentId = cursor
											.getLong(columnParentId);
									slat = cursor.getDouble(columnSlat);
									slng = cursor.getDouble(columnSlng);
									dlat = cursor.getDouble(columnDlat);
									dlng = cursor.getDouble(columnDlng);
									disp = cursor.getDouble(columnDisp);
									sectionIncomplete = cursor
											.getInt(columnSectionIncomplete);
									googlePath = cursor
											.getInt(columnGooglePath);
									acknowledged = cursor
											.getInt(columnAcknowledged);

									timestamp = cursor
											.getLong(columnTimeStamp);
									isMock = cursor.getInt(columnIsMock);
									accuracy = cursor.getDouble(columnAccuracy);
									
									isHighAccuracy = cursor
											.getInt(columnIsHighAccuracy);
									speed = cursor.getDouble(columnSpeed);
									altitude = cursor.getDouble(columnAltitude);
									isInternetAvailable = cursor
											.getInt(columnInternetAvailable);
									batteryLevel = cursor
											.getInt(columnBatteryLevel);
									bearing = cursor
											.getFloat(columnBearing);
									
									currentPathItem = new CurrentPathItem(
											id, parentId, slat, slng, dlat,
											dlng, disp, sectionIncomplete,
											googlePath, acknowledged, timestamp,
											isMock, accuracy, isHighAccuracy,
											speed, altitude, isInternetAvailable,
											batteryLevel, bearing);

									if (parentid == currentPathItem.parentId) {
										currentPathItemList
												.add(currentPathItem);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								cursor.moveToNext();
							}
							cursor.moveToPosition(currentPos);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Also runs after a per-row exception, so one bad row does not stop the walk.
					cursor.moveToNext();
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return currentPathItemList;
	}

	/**
	 * Helper class to create the database.
	 * 
	 */
	private static class DbHelper extends SQLiteOpenHelper {

		/**
		 * Passes the name and version info to super class.
		 * 
		 * @param context
		 *            Current context
		 */
		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Create the tables if they don't exist.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createAllTables(db);
		}

		/**
		 * Creates any missing tables; existing tables are kept as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only creates tables that are missing; it does not drop or alter existing ones.
			onCreate(db);
		}
	}

	/**
	 * Deletes all stored path items and recreates the table, unless fewer than
	 * 800 items are still waiting to be uploaded.
	 */
	public void deleteAllCurrentPathItems() {
		try {
			// Every unacknowledged row counts as pending, a section still waiting for its route
			// included. Clearing is skipped while between 1 and 799 items are still pending
			// upload; with none pending, or 800 or more, everything is removed, including unsent
			// items.
			long pendingCount = DatabaseUtils.queryNumEntries(database, TABLE_CURRENT_PATH, ACKNOWLEDGED + "=0");
			if (pendingCount < 800
					&& pendingCount > 0) {
				return;
			}
			database.delete(TABLE_CURRENT_PATH, null, null);
			// The table is dropped and recreated after the delete so the table is rebuilt with the
			// current column set from createAllTables.
			database.execSQL("DROP TABLE " + TABLE_CURRENT_PATH);
			createAllTables(database);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
