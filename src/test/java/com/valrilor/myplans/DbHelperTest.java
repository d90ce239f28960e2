/*
 * Writes a database file by hand at an older and a newer schema version, with three rows that have
 * only the first seven columns, then opens it through SQLController so DbHelper must migrate it.
 * Each pass checks that every row survives in PlanDate-descending order, that the two added
 * columns read 0 and "", and that the stored version ends at 2.
 */
package com.valrilor.myplans;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    private static void makeOldDb(Context ctx, int version) {
        // openOrCreateDatabase does not create missing directories, so the databases folder is
        // made first.
        ctx.getDatabasePath(DbHelper.DB_FILE).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(DbHelper.DB_FILE), null);
        db.execSQL("create table Plans(Id INTEGER PRIMARY KEY AUTOINCREMENT, PlanDate TEXT NOT NULL,"
                + " Name TEXT NOT NULL, Description TEXT, Deadline TEXT, Priority INTEGER, Complete INTEGER)");
        db.execSQL("insert into Plans(PlanDate, Name, Description, Deadline, Priority, Complete)"
                + " values('2026.01.01 08:00:00', 'First', 'a', '2026.02.01', 1, 1),"
                + " ('2026.03.01 08:00:00', 'Second', 'b', '2026.04.01', 2, 0),"
                + " ('2026.02.01 08:00:00', 'Third', 'c', '2026.05.01', 0, 0)");
        // Stamps the schema version that DbHelper compares against: 1 is below and 3 is above the
        // version 2 checked later.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeAndDowngradeKeepEveryRow() {
        Context ctx = RuntimeEnvironment.getApplication();
        for (int version : new int[] {1, 3}) {
            // Starts each pass from nothing, so the second pass cannot reuse the file migrated by
            // the first.
            ctx.deleteDatabase(DbHelper.DB_FILE);
            makeOldDb(ctx, version);
            SQLController sql = new SQLController(ctx).open();
            Cursor c = sql.selectAll();
            assertEquals(3, c.getCount());
            // Newest PlanDate first: Second (2026.03.01), then Third (2026.02.01), then First
            // (2026.01.01).
            String[] names = {"Second", "Third", "First"};
            for (String name : names) {
                assertEquals(name, c.getString(2));
                assertEquals(0, c.getInt(7));
                assertEquals("", c.getString(8));
                c.moveToNext();
            }
            sql.close();
            assertEquals(2, SQLiteDatabase.openDatabase(ctx.getDatabasePath(DbHelper.DB_FILE).getPath(),
                    null, SQLiteDatabase.OPEN_READONLY).getVersion());
        }
        // After the downgrade pass the list screen shows Second first, with its priority 2
        // rendered as two exclamation marks.
        assertEquals("Second !!\n2026.03.01  - 2026.04.01", PlansTest.rowText(PlansTest.launch(), 0));
    }
}
