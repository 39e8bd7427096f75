package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local SQLite store of inverter UIDs, one row per (uid, ecu_id). The column visible is 0 for a
 * deleted row, 1 for a row read from the ECU and 2 for a row added by hand, by scan or from the
 * history. Query results carry the keys uid, ecu_id and visible, all as Strings.
 */
public class UidDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "uid.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "uid_info";

    public UidDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (uid TEXT NOT NULL, ecu_id TEXT NOT NULL, "
                + "visible INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (uid, ecu_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Lists rows for one of these modes:
     * "from_ecu" rows of ecuId read from the ECU (visible 1);
     * "display" rows of ecuId not deleted (visible 1 or 2);
     * "display_noecuid" rows not deleted under any ECU id, one per uid;
     * "display_alluid" every uid ever stored, one per uid;
     * "history" + id every uid ever stored under that ECU id.
     */
    public List<Map<String, Object>> queryUids(String ecuId, String mode) {
        String sql = "SELECT uid, ecu_id, visible FROM " + TABLE;
        String[] args = null;
        if ("from_ecu".equals(mode)) {
            sql += " WHERE ecu_id = ? AND visible = 1";
            args = new String[]{ecuId};
        } else if ("display".equals(mode)) {
            sql += " WHERE ecu_id = ? AND visible > 0";
            args = new String[]{ecuId};
        } else if ("display_noecuid".equals(mode)) {
            sql += " WHERE visible > 0 GROUP BY uid";
        } else if ("display_alluid".equals(mode)) {
            sql += " GROUP BY uid";
        } else if (mode.startsWith("history")) {
            sql += " WHERE ecu_id = ? GROUP BY uid";
            args = new String[]{mode.substring("history".length())};
        } else {
            return new ArrayList<>();
        }
        sql += " ORDER BY rowid";
        List<Map<String, Object>> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                row.put("uid", cursor.getString(0));
                row.put("ecu_id", cursor.getString(1));
                row.put("visible", cursor.getString(2));
                list.add(row);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public List<Map<String, Object>> queryDevices(String ecuId, String mode) {
        return queryUids(ecuId, mode);
    }

    /**
     * The ECU ids that have rows, each once, as maps with the key ecu_id.
     */
    public List<Map<String, Object>> queryEcuIds() {
        List<Map<String, Object>> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT ecu_id FROM " + TABLE + " GROUP BY ecu_id ORDER BY MIN(rowid)", null);
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                row.put("ecu_id", cursor.getString(0));
                list.add(row);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Writes each row's visible value under its (uid, ecu_id), adding the row when it is not
     * stored yet. Rows keep their place in the list order.
     */
    public void saveUids(List<Map<String, Object>> rows) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map<String, Object> row : rows) {
                saveRow(db, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insertAll(List<Map<String, Object>> rows) {
        saveUids(rows);
    }

    public void insertUids(List<Map<String, Object>> rows) {
        saveUids(rows);
    }

    /**
     * Saves the rows only when none of them is already listed (visible 1 or 2) under its ECU id.
     *
     * @return true when the rows were new and saved
     */
    public boolean insertUid(List<Map<String, Object>> rows) {
        if (!areUidsNew(rows)) return false;
        saveUids(rows);
        return true;
    }

    /**
     * @return true when no row is already listed (visible 1 or 2) under its ECU id
     */
    public boolean areUidsNew(List<Map<String, Object>> rows) {
        SQLiteDatabase db = getReadableDatabase();
        for (Map<String, Object> row : rows) {
            Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE + " WHERE uid = ? AND ecu_id = ? AND visible > 0",
                    new String[]{String.valueOf(row.get("uid")), String.valueOf(row.get("ecu_id"))});
            try {
                if (cursor.moveToFirst()) return false;
            } finally {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Removes the rows with the same uid and ecu_id.
     */
    public void deleteUids(List<Map<String, Object>> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (Map<String, Object> row : rows) {
            db.delete(TABLE, "uid = ? AND ecu_id = ?",
                    new String[]{String.valueOf(row.get("uid")), String.valueOf(row.get("ecu_id"))});
        }
    }

    /**
     * Sets visible of stored rows to each row's value; rows not stored are left out.
     */
    public void updateVisibility(List<Map<String, Object>> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (Map<String, Object> row : rows) {
            ContentValues values = new ContentValues();
            values.put("visible", Integer.parseInt(String.valueOf(row.get("visible"))));
            db.update(TABLE, values, "uid = ? AND ecu_id = ?",
                    new String[]{String.valueOf(row.get("uid")), String.valueOf(row.get("ecu_id"))});
        }
    }

    /**
     * Changes visible from oldState to newState for every row of the ECU. Called as (id, 1, 0)
     * before a fresh ECU read is saved, so UIDs the ECU no longer reports drop out.
     */
    public void updateState(String ecuId, int oldState, int newState) {
        ContentValues values = new ContentValues();
        values.put("visible", newState);
        getWritableDatabase().update(TABLE, values, "ecu_id = ? AND visible = ?",
                new String[]{ecuId, String.valueOf(oldState)});
    }

    public void updateEcuId(String ecuId, int oldState, int newState) {
        updateState(ecuId, oldState, newState);
    }

    public void saveFlag(String ecuId, int oldState, int newState) {
        updateState(ecuId, oldState, newState);
    }

    public void saveEcu(String ecuId, int oldState, int newState) {
        updateState(ecuId, oldState, newState);
    }

    private void saveRow(SQLiteDatabase db, Map<String, Object> row) {
        String uid = String.valueOf(row.get("uid"));
        String ecuId = String.valueOf(row.get("ecu_id"));
        ContentValues values = new ContentValues();
        values.put("visible", Integer.parseInt(String.valueOf(row.get("visible"))));
        if (db.update(TABLE, values, "uid = ? AND ecu_id = ?", new String[]{uid, ecuId}) == 0) {
            values.put("uid", uid);
            values.put("ecu_id", ecuId);
            db.insert(TABLE, null, values);
        }
    }
}
