/*
 * Checks the list screen: how rows built from the database are ordered and rendered, how the
 * completion checkbox and the Mark button write back, and that the Help item opens HelpActivity.
 * The table alternates a plan row with a separator line, so the helpers address plan n at child
 * 2n, with the checkbox as the row's first child and the text as its second.
 */
package com.valrilor.myplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {

    /** Starts the app as Android does: the manifest's launcher intent. */
    static Plans launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(Plans.class.getName(), info.activityInfo.name);
        // Building from the resolved launcher intent proves that the manifest routes the app icon
        // to Plans.
        return Robolectric.buildActivity(Plans.class, main).setup().get();
    }

    static TableRow row(Plans plans, int row) {
        return (TableRow) plans.tbPlans.getChildAt(row * 2);
    }

    static String rowText(Plans plans, int row) {
        return ((TextView) row(plans, row).getChildAt(1)).getText().toString();
    }

    static CheckBox checkBox(Plans plans, int row) {
        return (CheckBox) row(plans, row).getChildAt(0);
    }

    @Test
    public void listShowsPlansNewestFirstAndHelpOpens() {
        Plans plans = launch();
        assertEquals(0, plans.tbPlans.getChildCount());
        SQLController sql = new SQLController(plans).open();
        sql.insertData("2026.12.01 10:00:00", "Older", "d1", "2026.12.20", 1, 0, 0, "");
        sql.insertData("2026.12.03 10:00:00", "Newest", "d3", "2026.12.24", 0, 0, 0, "");
        sql.insertData("2026.12.02 10:00:00", "Newer", "d2", "2026.12.22 08:00:00", 3, 1, 0, "");
        sql.close();
        // Relaunching rebuilds the table from the three inserted rows.
        plans = launch();
        assertEquals(6, plans.tbPlans.getChildCount());
        // Rows run newest PlanDate first. The text is the name, a space, one exclamation mark per
        // priority level, a newline, then the date and the deadline, each cut to at most 11
        // characters and joined by " - "; for example, 2026.12.22 08:00:00 becomes "2026.12.22 ".
        assertEquals("Newest \n2026.12.03  - 2026.12.24", rowText(plans, 0));
        assertEquals("Newer !!!\n2026.12.02  - 2026.12.22 ", rowText(plans, 1));
        assertEquals("Older !\n2026.12.01  - 2026.12.20", rowText(plans, 2));
        assertFalse(checkBox(plans, 0).isChecked());
        assertTrue(checkBox(plans, 1).isChecked());
        View line = plans.tbPlans.getChildAt(1);
        // The separator is 2 pixels tall and uses the primary dark colour.
        assertEquals(2, line.getLayoutParams().height);
        assertEquals(plans.getResources().getColor(R.color.colorPrimaryDark),
                ((ColorDrawable) line.getBackground()).getColor());

        assertTrue(PlanDetailsTest.menu(plans, R.id.mnHelp));
        Intent help = shadowOf(plans).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        Robolectric.buildActivity(HelpActivity.class, help).setup();
    }

    static int complete(int id) {
        Cursor c = PlanDetailsTest.plans();
        while (c.getInt(0) != id) c.moveToNext();
        return c.getInt(6);
    }

    @Test
    public void checkBoxTogglesCompleteAndMarkRepeatsItForTheLastRow() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Plans plans = PlanDetailsTest.withTwoPlans();
        // Before any checkbox has been clicked, Mark changes nothing: Gym (Id 1) stays complete
        // and Read (Id 2) stays open.
        plans.btnMark.performClick();
        PlanDetailsTest.idle();
        assertEquals(1, complete(1));
        assertEquals(0, complete(2));

        // Row 1 is Read, Id 2, because Gym's later PlanDate puts it first.
        checkBox(plans, 1).performClick();
        PlanDetailsTest.idle();
        assertEquals(1, complete(2));
        assertEquals("Congratulations! The plan has been completed.", ShadowToast.getTextOfLatestToast());
        checkBox(plans, 1).performClick();
        PlanDetailsTest.idle();
        assertEquals(0, complete(2));
        // Still one toast: only completing a plan shows one, unchecking shows none.
        assertEquals(1, ShadowToast.shownToastCount());

        // Mark now acts on the last clicked row, setting Read complete again while Gym is
        // unchanged.
        plans.btnMark.performClick();
        PlanDetailsTest.idle();
        assertEquals(1, complete(2));
        assertEquals(1, complete(1));
    }
}
