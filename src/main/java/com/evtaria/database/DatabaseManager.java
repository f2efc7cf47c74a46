package com.evtaria.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtaria.api.PGAgent;
import com.evtaria.sensor.service.SensorServiceUtils;

/**
 * Keeps the downloaded profile status of each owner in SQLite.
 */
public enum DatabaseManager {
  INSTANCE;

  private static final String TABLE = "profile_status";

  private SQLiteOpenHelper helper;

  private synchronized SQLiteDatabase database() {
    if (helper == null) {
      helper = new SQLiteOpenHelper(PGAgent.application, "evtaria.db", null, 1) {
        @Override
        public void onCreate(final SQLiteDatabase db) {
          db.execSQL("CREATE TABLE " + TABLE + " (owner TEXT PRIMARY KEY, status TEXT)");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }
      };
    }
    return helper.getWritableDatabase();
  }

  /**
   * Stores the status for the owner unless the same status is stored.
   *
   * @return how many stored rows matched the owner and status.
   */
  public synchronized int countMatching(final String owner, final String status) {
    SQLiteDatabase db = database();
    Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE owner = ? AND status = ?",
        new String[] {owner, status});
    int count = 0;
    try {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
      }
    } finally {
      cursor.close();
    }
    if (count == 0) {
      ContentValues values = new ContentValues();
      values.put("owner", owner);
      values.put("status", status);
      db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    return count;
  }

  /**
   * @return the stored status of the current user, or null when none.
   */
  public synchronized String getStatus() {
    String owner = SensorServiceUtils.getString(PGAgent.application, "username");
    Cursor cursor = database().rawQuery("SELECT status FROM " + TABLE + " WHERE owner = ?",
        new String[] {owner});
    try {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    } finally {
      cursor.close();
    }
  }

  /**
   * Removes every stored status.
   */
  public synchronized void clearAll() {
    database().delete(TABLE, null, null);
  }
}
