/*
 * Manages the on-device SQLite file holding a single plans table, created from a fixed schema. On
 * a version change it keeps the old rows, which are read into a cursor ordered by id. It then
 * drops and recreates the table and writes each row back inside one transaction. Copied rows get
 * reminders switched off, an empty reminder date and fresh ids from AUTOINCREMENT.
 */
package com.valrilor.myplans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    public static final String DB_FILE = "Plans.db";
    /**
     * Raising this above the version stored in an existing file makes SQLiteOpenHelper call
     * onUpgrade; lowering it calls onDowngrade.
     */
    public static final int DB_VERSION = 2;

    public static final String TABLE_NAME = "Plans";
    public static final String T_ID = "Id";
    public static final String T_DATE = "PlanDate";
    public static final String T_NAME = "Name";
    public static final String T_DESCR = "Description";
    public static final String T_DEADLINE = "Deadline";
    public static final String T_PRIOR = "Priority";
    public static final String T_COMPLETE = "Complete";
    public static final String T_REMIND = "Remind";
    public static final String T_REMDATE = "RemDate";

    /**
     * Id is generated by SQLite, and the date and name must be non-null. Priority, completion and
     * reminder flag are integers, and the dates are text.
     */
    private static final String CREATE_TABLE = "create table "+TABLE_NAME+"("
            +T_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
            +T_DATE+" TEXT NOT NULL,"
            +T_NAME+" TEXT NOT NULL,"
            +T_DESCR+" TEXT,"
            +T_DEADLINE+" TEXT,"
            +T_PRIOR+" INTEGER,"
            +T_COMPLETE+" INTEGER,"
            +T_REMIND+" INTEGER,"
            +T_REMDATE+" TEXT"+");";

    public DbHelper(Context context){
        super(context,DB_FILE, null,DB_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * The column list leaves out Remind and RemDate, so cursor indexes 0 to 6 below follow this
     * array's order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //working with transferring old data to new database table version
        String[] columns ={
                T_ID,
                T_DATE,
                T_NAME,
                T_DESCR,
                T_DEADLINE,
                T_PRIOR,
                T_COMPLETE
        };
        String groupBy = null;
        String having =null;
        // Ascending id order makes the new ids follow the same relative order as the old ones.
        String orderBy=T_ID+" ASC";
        Cursor cursor = db.query(DbHelper.TABLE_NAME,columns,null,null,
                groupBy,having,orderBy);
        // The cursor reads its rows lazily: fill it now, before the table is dropped and rebuilt.
        cursor.getCount();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        /** Create tables again */
        onCreate(db);
        if (cursor != null) {
            db.beginTransaction();
            try {
                // The loop runs by count, so an empty table reinserts nothing.
                cursor.moveToFirst();
                int curCount = cursor.getCount();
                for (int cr=0;cr<curCount;cr++){
                    ContentValues cv = new ContentValues();
                    // Index 0 is the old Id, which is not copied, so copying starts at index 1.
                    cv.put(T_DATE,cursor.getString(1));
                    cv.put(T_NAME,cursor.getString(2));
                    cv.put(T_DESCR,cursor.getString(3));
                    cv.put(T_DEADLINE,cursor.getString(4));
                    // Priority and completion are read as strings; the INTEGER column affinity
                    // stores numeric text such as "2" as an integer again.
                    cv.put(T_PRIOR,cursor.getString(5));
                    cv.put(T_COMPLETE,cursor.getString(6));
                    // Every copied row gets its reminder switched off.
                    cv.put(T_REMIND,"0");
                    cv.put(T_REMDATE,"");
                    String table = TABLE_NAME;
                    String nullColumnHack = null;
                    db.insert(table, nullColumnHack, cv);
                    cursor.moveToNext();
                }
                // The inserts are kept only if all of them finish; an exception skips this, and
                // endTransaction then rolls them back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                cursor.close();
            }
        }
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade uses the same copy, drop and rebuild as an upgrade.
        onUpgrade(db, oldVersion, newVersion);
    }
}
