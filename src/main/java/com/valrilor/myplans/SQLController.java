/*
 * Wraps SQLite access to the "Plans" table: callers call open() to get a writable database through
 * DbHelper, run one query or change, then call close(). The database handle is shared state set by
 * open(), so every data method needs open() first. selectAll returns all nine columns, newest plan
 * first. Insert, update, delete and mark each take a row's Id or return a new one.
 */
package com.valrilor.myplans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/* This class is responsible for all SQLite controls defined in the database class */
public class SQLController {
    private DbHelper dbHelper;
    private SQLiteDatabase sqlDB;
    private Context thisCtxt;

    public SQLController(Context c) {
        thisCtxt = c;
    }

    public SQLController open() throws SQLException {
        dbHelper = new DbHelper(thisCtxt);
        sqlDB = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    // select all data from the database sorted descending on the plan date
    public Cursor selectAll() {
        // table columns
        String[] allColumns = {
                "Id",
                "PlanDate", "Name", "Description", "Deadline",
                "Priority", "Complete", "Remind", "RemDate"
        };
        // Plan dates are stored as text in "yyyy.MM.dd HH:mm:ss" form, so descending text order is
        // newest-first: the largest unit comes first and each field is zero-padded.
        String sortOrder = "PlanDate DESC";
        // execute the query
        Cursor c = sqlDB.query("Plans", allColumns, null, null, null,
                null, sortOrder, null);
        // reset the cursor to the start of the result records
        if (c != null) {
            // On an empty table moveToFirst returns false and the cursor's count is 0, so callers
            // looping on getCount build no rows.
            c.moveToFirst();
        }
        return c;
    }

    public String insertData(String date, String name, String descr,
                             String deadline, int prior, int complete,
                             int remind, String remdate) {
        ContentValues cv = new ContentValues();
        cv.put("PlanDate", date);
        cv.put("Name", name);
        cv.put("Description", descr);
        cv.put("Deadline", deadline);
        cv.put("Priority", prior);
        cv.put("Complete", complete);
        cv.put("Remind", remind);
        cv.put("RemDate", remdate);
        long newRowId;
        newRowId = sqlDB.insert("Plans", null, cv);
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert comes back as the string
        // "-1".
        return String.valueOf(newRowId);
    } // insertData

    public void updateData(String id, String date, String name, String descr,
                           String deadline, int prior, int complete, int remind,
                           String remdate) {
        // where clause
        String where = "Id LIKE ?";
        // the id of the record to update
        String[] whereArgs = {String.valueOf(id)};
        // pairs in the format ("column", "value")
        ContentValues cv = new ContentValues();
        cv.put("PlanDate", date);
        cv.put("Name", name);
        cv.put("Description", descr);
        cv.put("Deadline", deadline);
        cv.put("Priority", prior);
        cv.put("Remind", remind);
        cv.put("RemDate", remdate);
        sqlDB.update("Plans", cv, where, whereArgs);
    } // updateData

    public void deleteData(String id) {
        String where = "Id LIKE ?";
        String[] whereArgs = {id};
        sqlDB.delete("Plans", where, whereArgs);
        // VACUUM rebuilds the database file to reclaim the space freed by the delete, and it runs
        // on every delete.
        sqlDB.execSQL("VACUUM");
    }

    public void markData(String id, String complete) {
        String where = "Id LIKE ?";
        String[] whereArgs = {id};
        ContentValues cv = new ContentValues();
        // The value is stored exactly as given; Plans passes "0" or "1".
        cv.put("Complete", complete);
        sqlDB.update("Plans", cv, where, whereArgs);
    } // markData
}
