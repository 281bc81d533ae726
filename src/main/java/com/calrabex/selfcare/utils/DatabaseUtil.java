/*
 * Keeps the app's notifications in a local SQLite table and serves the app's reads and writes on
 * it: a newest-first list, counts for each key, marking rows as seen, inserting and deleting. Each
 * method opens the database through the helper's readable or writable handle, and the table is
 * made in onCreate on the first open. getInstance returns the last DatabaseUtil constructed, so it
 * gives null until the constructor has run once.
 */
package com.calrabex.selfcare.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.calrabex.selfcare.models.Notification;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local notifications database, table notifications(id, server_id, key, title, description,
 * created_at (epoch millis), seen (0/1)). Creating one makes it the instance getInstance returns.
 */
public class DatabaseUtil extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notifications.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "notifications";
    /**
     * The cursor indexes 0 to 6 in loadNotificationsToArrayList follow this order, so reordering
     * these names changes which value lands in which Notification field.
     */
    private static final String[] COLUMNS = {"id", "server_id", "key", "title", "description", "created_at", "seen"};

    private static DatabaseUtil instance;

    public DatabaseUtil(Context context) {
        // The helper keeps the application context, not the caller's context.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // Each new construction replaces the shared instance that getInstance hands out.
        instance = this;
    }

    public static DatabaseUtil getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "server_id INTEGER NOT NULL DEFAULT 0, key TEXT, title TEXT, description TEXT, "
                + "created_at INTEGER NOT NULL, seen INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only version 1 exists
    }

    /**
     * The newest notifications first, at most limit of them.
     */
    public List<Notification> loadNotificationsToArrayList(int limit) {
        List<Notification> notifications = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null,
                "created_at DESC, id DESC", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                notifications.add(new Notification(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getInt(6)));
            }
        }
        return notifications;
    }

    /**
     * One row a key: {"key", "count", "count_unseen", "count_seen"}.
     */
    public List<JSONObject> loadNotificationGroups() {
        List<JSONObject> groups = new ArrayList<>();
        // In SQLite "seen = 0" is 1 or 0, so SUM counts rows; for seen values 0, 1, 0 under one
        // key this gives count 3, count_unseen 2 and count_seen 1. All rows with a null key form
        // one group.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT key, COUNT(*), SUM(seen = 0), SUM(seen != 0) FROM "
                + TABLE + " GROUP BY key", null)) {
            while (cursor.moveToNext()) {
                JSONObject group = new JSONObject();
                try {
                    group.put("key", cursor.getString(0));
                    group.put("count", cursor.getInt(1));
                    group.put("count_unseen", cursor.getInt(2));
                    group.put("count_seen", cursor.getInt(3));
                } catch (JSONException ignored) {
                }
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * An empty array matches nothing (SQLite allows "IN ()").
     */
    public void updateNotificationsAsAlreadySeen(String[] ids) {
        ContentValues values = new ContentValues();
        values.put("seen", 1);
        // One placeholder for each id, so three ids give "id IN (?,?,?)" with the ids bound in
        // order.
        getWritableDatabase().update(TABLE, values,
                "id IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")", ids);
    }

    /**
     * A new notification, unseen.
     */
    public void insertNotification(int serverId, String key, String title, String description, long createdAt) {
        ContentValues values = new ContentValues();
        values.put("server_id", serverId);
        values.put("key", key);
        values.put("title", title);
        values.put("description", description);
        values.put("created_at", createdAt);
        // seen is not set here, so the column default 0 applies, and id comes from AUTOINCREMENT.
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void deleteNotificationById(int id) {
        // Matches the local id column, not server_id.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }
}
