/*
 * Keeps the member's favourite locations in a local SQLite table keyed by the location's id. Each
 * method opens the database, runs one query or write and closes it again through
 * try-with-resources, so no connection is held between calls. Saving replaces any row with the
 * same id. isFavourite checks for that id, delete removes it, and getFavourites reads every row
 * back into Location objects.
 */
package com.albelix.locationFinder.requests;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.albelix.locationFinder.Location;

import java.util.ArrayList;

/** The member's saved locations, kept on the device (SQLite). */
public class LocationsDataSource extends SQLiteOpenHelper {
    private static final String TABLE = "favourite_locations";
    /**
     * The order matters: getFavourites reads the cursor by position, so index 0 is id and index 9
     * is longitude.
     */
    private static final String[] COLUMNS = {"id", "name", "street", "city", "postCode", "phone", "websiteUrl", "email", "latitude", "longitude"};

    public LocationsDataSource(Context context) {
        // The file is locations.db at version 1. onCreate runs only when the database does not
        // exist yet.
        super(context, "locations.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, name TEXT, street TEXT, city TEXT, postCode TEXT,"
                + " phone TEXT, websiteUrl TEXT, email TEXT, latitude REAL, longitude REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isFavourite(Location location) {
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(TABLE, new String[]{"id"}, "id = ?", new String[]{location.getId()}, null, null, null)) {
            // moveToFirst is true when the query found a row, that is, when a location with this
            // id is saved.
            return cursor.moveToFirst();
        }
    }

    /** Saves the location, or its newer details where it is saved already. */
    public long addToFavourites(Location location) {
        ContentValues values = new ContentValues();
        values.put("id", location.id);
        values.put("name", location.name);
        values.put("street", location.street);
        values.put("city", location.city);
        values.put("postCode", location.postCode);
        values.put("phone", location.phone);
        values.put("websiteUrl", location.websiteUrl);
        values.put("email", location.email);
        values.put("latitude", location.latitude);
        values.put("longitude", location.longitude);
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Because id is the primary key, CONFLICT_REPLACE swaps an existing row for the new
            // values instead of failing. The result is the new row id, or -1 on error.
            return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public int delete(Location location) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Returns the number of rows removed. Since id is unique, this is 1 when the location
            // was saved and 0 when it wasn't.
            return db.delete(TABLE, "id = ?", new String[]{location.getId()});
        }
    }

    /** The saved locations by name. */
    public ArrayList<Location> getFavourites() {
        ArrayList<Location> locations = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(TABLE, COLUMNS, null, null, null, null, "name")) {
            while (cursor.moveToNext()) {
                Location location = new Location();
                location.id = cursor.getString(0);
                location.name = cursor.getString(1);
                location.street = cursor.getString(2);
                location.city = cursor.getString(3);
                location.postCode = cursor.getString(4);
                location.phone = cursor.getString(5);
                location.websiteUrl = cursor.getString(6);
                location.email = cursor.getString(7);
                location.latitude = cursor.getDouble(8);
                location.longitude = cursor.getDouble(9);
                locations.add(location);
            }
        }
        return locations;
    }
}
