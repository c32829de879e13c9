/*
 * Keeps Wi-Fi networks in a local SQLite database with two tables: ignored networks, stored as
 * SSID plus a numeric wifi id, and saved networks with SSID, comments, password, BSSID and a
 * connection counter. The helper creates both tables on first open and drops and rebuilds them on
 * upgrade, so an upgrade discards all rows. Each data method opens the database itself, runs one
 * statement or query, and closes it before returning, so callers need no setup or call order. SSID
 * and BSSID lookups bind their value as a query argument, and results come back as flat Vectors.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

public class DBHandler extends SQLiteOpenHelper {

    /**
     * Name of the SQLite file the helper opens, or creates, in the app's database directory.
     */
    public static final String DATABASE_WIFILO = "wifilocator.db";

    /**
     * Raising this number makes the next open call onUpgrade, which deletes every saved and
     * ignored network.
     */
    public static final int DATABASE_VERSION = 6;

    /**
     * Table and column names used by the queries below; the CREATE statements in onCreate spell
     * the same names as literals, so a rename must change both places.
     */
    private static final String TABLE_IGNORE_WIFI  = "ignoredWiFis";
    private static final String KEY_ID             = "id";
    private static final String KEY_WIFI_ID        = "wifi_id";
    private static final String KEY_WIFI_SSID      = "ssid";

    private static final String TABLE_SAVED_WIFI         = "savedWiFis";
    private static final String KEY_WIFI_SSID_COMMENT    = "ssid_comment";
    private static final String KEY_WIFI_BSSID_COMMENT   = "bssid_comment";
    private static final String KEY_WIFI_PASSWORD        = "password";
    private static final String KEY_WIFI_BSSID           = "bssid";
    private static final String KEY_WIFI_CON_COUNTER     = "connect_counter";

    // Constructor

    public DBHandler(Context context) { super(context, DATABASE_WIFILO, null, DATABASE_VERSION);}

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this again after dropping; savedWiFis columns are in
        // the order id, ssid, ssid_comment, password, bssid, bssid_comment, connect_counter, which
        // getAllDataSavedWiFi relies on for its positional reads.
        db.execSQL("CREATE TABLE IF NOT EXISTS ignoredWiFis(id INTEGER PRIMARY KEY,ssid TEXT,wifi_id INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS savedWiFis(id INTEGER PRIMARY KEY,ssid TEXT,ssid_comment TEXT,password TEXT,bssid TEXT,bssid_comment TEXT,connect_counter INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            // Both tables are dropped and rebuilt empty rather than migrated, so no row survives
            // an upgrade.
            db.execSQL("DROP TABLE IF EXISTS savedWiFis");
            db.execSQL("DROP TABLE IF EXISTS ignoredWiFis");
            onCreate(db);
        }
    }

    // Adding new WiFi to Ignored List

    public void addDataIgnoreWifi(String ssid, int wifi_id) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_WIFI_SSID, ssid);
        values.put(KEY_WIFI_ID , wifi_id);

        // No column is unique, so adding the same SSID twice stores two rows; the row id that
        // insert returns is discarded.
        db.insert(TABLE_IGNORE_WIFI, null, values);
        db.close(); }

    // Adding new WiFi to Saved List

    public void addDataSavedWifi(String ssid, String ssid_comment, String password, String bssid, String bssid_comment, int connect_counter) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_WIFI_SSID,           ssid);
        values.put(KEY_WIFI_SSID_COMMENT,   ssid_comment);
        values.put(KEY_WIFI_PASSWORD,       password);
        values.put(KEY_WIFI_BSSID,          bssid);
        values.put(KEY_WIFI_BSSID_COMMENT,  bssid_comment);
        values.put(KEY_WIFI_CON_COUNTER,    connect_counter);

        // The same BSSID can be stored more than once; getCounterSavedWifi then reads only the
        // first match.
        db.insert(TABLE_SAVED_WIFI, null, values);
        db.close(); }

    // Update connection counter of saved wifi

    public void updateCounterSavedWifi(String bssid, int connect_counter) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The counter is spliced in as a quoted literal and the INTEGER column affinity stores it
        // as a number, while the BSSID is bound. Every row with that BSSID is updated, and none if
        // it is absent. String.valueOf turns a null BSSID into the text "null".
        db.execSQL("UPDATE " + TABLE_SAVED_WIFI + " SET " + KEY_WIFI_CON_COUNTER + "=" + "'" + connect_counter + "' WHERE " + KEY_WIFI_BSSID + " = ?", new Object[]{String.valueOf(bssid)});
        db.close();
    }

    // Getting counter of bssid

    public int getCounterSavedWifi(String bssid) {

        // Stays 0 when no row has this BSSID, so a missing network reads the same as a counter of
        // zero.
        int counter = 0;

        String selectQuery = "SELECT " + KEY_WIFI_CON_COUNTER + " FROM " + TABLE_SAVED_WIFI + " WHERE " + KEY_WIFI_BSSID + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor     = db.rawQuery(selectQuery, new String[]{String.valueOf(bssid)});

        // With duplicate BSSID rows, only the first row the cursor returns is read.
        if (cursor.moveToFirst()) { counter = cursor.getInt(0); }

        cursor.close();
        db.close();
        return counter;
    }

    // Getting all BSSID and Counter of saved ones by SSID

    public Vector<String> getBSSIDandCounterOfSavedWifi(String ssid) {
        String selectQuery = "SELECT " + KEY_WIFI_BSSID + ", " + KEY_WIFI_CON_COUNTER + " FROM " + TABLE_SAVED_WIFI + " WHERE " + KEY_WIFI_SSID + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor     = db.rawQuery(selectQuery, new String[]{String.valueOf(ssid)});
        Vector<String> vec  = new Vector<>();

        // Results are flattened in pairs: an even index holds a BSSID and the next index its
        // counter as text. Example: two matching rows give [b1, 3, b2, 0]; no match gives an empty
        // Vector.
        if (cursor.moveToFirst()) {
            do {
                vec.add(cursor.getString(0));
                vec.add("" + cursor.getInt(1));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return vec;
    }
    
    // Delete a WiFi from the ignored list

    public void deleteDataIgnoreWiFiByWifiName(String ssid) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Removes every row whose SSID matches, including duplicates.
        db.execSQL("DELETE FROM " + TABLE_IGNORE_WIFI + " WHERE " + KEY_WIFI_SSID + " = ?", new Object[]{String.valueOf(ssid)});

        db.close();
    }

    // Delete a WiFi from the saved list

    public void deleteDataSavedWifiBySSID(String ssid) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Removes every saved row with this SSID whatever its BSSID, so all access points stored
        // under one network name go at once.
        db.execSQL("DELETE FROM " + TABLE_SAVED_WIFI + " WHERE " + KEY_WIFI_SSID + " = ?", new Object[]{String.valueOf(ssid)});

        db.close();
    }

    // Delete all WiFis from the ignored list

    public void deleteAllDataIgnoreWiFi() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("DELETE FROM " + TABLE_IGNORE_WIFI);

        db.close();
    }

    // Delete all WiFis from the saved list

    public void deleteAllDataSavedWiFi() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("DELETE FROM " + TABLE_SAVED_WIFI);

        db.close();
    }

    // Getting all WiFi IDs from ignored list

    public Vector<Integer> getAllDataIgnoreWiFi() {
        SQLiteDatabase db = this.getReadableDatabase();

        // Returns only the wifi_id column, with larger ids, which are the later inserts, first.
        String SELECT_QUERY = "SELECT " + KEY_WIFI_ID + " FROM " + TABLE_IGNORE_WIFI + " ORDER BY " + KEY_ID + " DESC";

        Cursor cursor = db.rawQuery(SELECT_QUERY, null);
        Vector<Integer> vec  = new Vector<>();

        if (cursor.moveToFirst()) {
            do {
                vec.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return vec;
    }

    // Getting all WiFis from saved list

    public Vector<String> getAllDataSavedWiFi() {
        SQLiteDatabase db = this.getReadableDatabase();

        String SELECT_QUERY = "SELECT * FROM " + TABLE_SAVED_WIFI + " ORDER BY " + KEY_ID + " DESC";

        Cursor cursor = db.rawQuery(SELECT_QUERY, null);
        Vector<String> vec  = new Vector<>();

        if (cursor.moveToFirst()) {
            do {
                // Each row adds five entries in table order: id, ssid, ssid_comment, password,
                // bssid. bssid_comment and connect_counter are not returned. Entry 5k starts row
                // k, so two rows give ten entries.
                vec.add(cursor.getString(0));
                vec.add(cursor.getString(1));
                vec.add(cursor.getString(2));
                vec.add(cursor.getString(3));
                vec.add(cursor.getString(4));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return vec;
    }

    // Checking whether a WiFi with this name is on the ignored list

    public boolean getDataIgnoreWiFiByWiFiName(String ssid) {

        String selectQuery = "SELECT * FROM " + TABLE_IGNORE_WIFI + " WHERE " + KEY_WIFI_SSID + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor     = db.rawQuery(selectQuery, new String[]{String.valueOf(ssid)});

        // moveToFirst is true exactly when at least one row matched, so the row data itself is
        // never read.
        boolean found = cursor.moveToFirst();

        cursor.close();
        db.close();
        return found;
    }

}
