/*
 * Drives PlanDetailsActivity from the list screen through its toolbar, pickers and delete popup,
 * then reads the database, the scheduled alarms and the next started activity to check the effect.
 * The static helpers are shared with PlansTest and ReminderTest: they open activities from the
 * intent the previous one started, run menu items, pick dates and seed two plans. AsyncTasks run
 * inline and the main looper is drained after each action, so saves and deletes have finished
 * before any assertion reads their results.
 */
package com.valrilor.myplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlanDetailsTest {
    /**
     * Matches a timestamp in the yyyy.MM.dd HH:mm:ss shape that the screen fills in for the
     * current time, such as 2026.12.01 09:00:00.
     */
    static final String NOW = "\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d";

    @Before
    public void runTasksInLine() {
        // Runs every AsyncTask on the calling thread, so background saves and deletes complete
        // inside the click that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs everything posted to the main thread, such as dialogs, toasts and the results of
        // background tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean menu(Activity a, int id) {
        // Invokes the item as if it were tapped in the toolbar menu; the result tells whether an
        // item with that id handled it.
        boolean done = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
        return done;
    }

    static PlanDetailsActivity details(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(PlanDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Builds the activity from the exact intent that was started, so its extras reach onCreate
        // as they would in the app.
        PlanDetailsActivity d = Robolectric.buildActivity(PlanDetailsActivity.class, next).setup().get();
        shadowOf(d).setCurrentFocus(d.etName);
        return d;
    }

    static Cursor plans() {
        // Callers read the first row without moveToFirst, relying on selectAll to leave the cursor
        // positioned there.
        return new SQLController(RuntimeEnvironment.getApplication()).open().selectAll();
    }

    static Plans withTwoPlans() {
        SQLController sql = new SQLController(RuntimeEnvironment.getApplication()).open();
        // Gym gets Id 1 and is listed first because its PlanDate is later; it is complete, has
        // priority 2, and has its reminder flag set with a time of 2026.12.03 07:30:00.
        sql.insertData("2026.12.01 09:00:00", "Gym", "Legs", "2026.12.09", 2, 1, 1, "2026.12.03 07:30:00");
        // Read gets Id 2; it is incomplete, has priority 0 and has no reminder.
        sql.insertData("2026.11.01 09:00:00", "Read", "Book", "2026.11.30", 0, 0, 0, "");
        sql.close();
        return PlansTest.launch();
    }

    static Plans back(PlanDetailsActivity d) {
        d.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(Plans.class.getName(), next.getComponent().getClassName());
        // Masking ignores any other flags, but both bits must be set, so the list opens as a fresh
        // task with the old stack cleared.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, next.getFlags() & task);
        return Robolectric.buildActivity(Plans.class, next).setup().get();
    }

    static void pickDate(int year, int month, int day) {
        // Idles first so that the picker posted by the field click is showing before it is
        // fetched.
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so (2027, 0, 5) reaches the field as 2027.01.05.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addSavesNewPlanAndBackListsIt() {
        Plans plans = PlansTest.launch();
        // Both add items must open an empty details screen; each pass saves one plan and returns
        // through back().
        for (int item : new int[] {R.id.mnAddBar, R.id.mnAdd}) {
            assertTrue(menu(plans, item));
            PlanDetailsActivity d = details(plans);
            assertTrue(d.etDate.getText().toString().matches(NOW));
            assertTrue(d.rbWithout.isChecked());
            assertFalse(d.swOnOff.isChecked());
            d.etName.setText("Trip " + item);
            d.etDescr.setText("Pack");
            menu(d, R.id.mnSave);
            // Save shows a progress dialog titled Please Wait..., which is already dismissed once
            // the inline task and the looper have run.
            assertEquals("Please Wait...", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Saved", ShadowToast.getTextOfLatestToast());
            plans = back(d);
        }
        Cursor c = plans();
        assertEquals(2, c.getCount());
        assertEquals("Pack", c.getString(3));
        // A new plan defaults to priority 0 (Without checked) and to not complete.
        assertEquals(0, c.getInt(5));
        assertEquals(0, c.getInt(6));
        // Two plans give four children, because each row is followed by a separator line.
        assertEquals(4, plans.tbPlans.getChildCount());
        assertTrue(PlansTest.rowText(plans, 0).startsWith("Trip "));
    }

    @Test
    public void rowOpensPlanAndSaveUpdatesThatRowKeepingComplete() {
        Plans plans = withTwoPlans();
        PlansTest.row(plans, 0).performClick();
        PlanDetailsActivity d = details(plans);
        assertEquals("1", d.etId.getText().toString());
        assertEquals("2026.12.01 09:00:00", d.etDate.getText().toString());
        assertEquals("Gym", d.etName.getText().toString());
        assertEquals("Legs", d.etDescr.getText().toString());
        assertEquals("2026.12.09", d.etDeadline.getText().toString());
        assertTrue(d.rbMajor.isChecked());
        assertTrue(d.swOnOff.isChecked());
        assertEquals("2026.12.03 07:30:00", d.etReminder.getText().toString());
        d.etName.setText("Gym day");
        menu(d, R.id.mnSave);
        Cursor c = plans();
        assertEquals(2, c.getCount());
        // Save updates in place: the Id and PlanDate stay, only Name changes, and Complete stays 1
        // even though the screen has no such field.
        assertEquals(1, c.getInt(0));
        assertEquals("2026.12.01 09:00:00", c.getString(1));
        assertEquals("Gym day", c.getString(2));
        assertEquals(1, c.getInt(6));
    }

    @Test
    public void deleteAsksFirstAndYesDeletesThePlanAndItsAlarm() {
        Plans plans = withTwoPlans();
        PlansTest.row(plans, 0).performClick();
        PlanDetailsActivity d = details(plans);
        // Saving a plan whose reminder is on schedules its alarm, which gives the delete something
        // to cancel.
        menu(d, R.id.mnSave);
        assertEquals(1, ReminderTest.alarms().size());
        menu(d, R.id.mnDelete);
        assertTrue(d.popupWindow.isShowing());
        // No closes the popup and leaves both the rows and the navigation untouched.
        d.popupWindow.getContentView().findViewById(R.id.btnNo).performClick();
        assertFalse(d.popupWindow.isShowing());
        assertEquals(2, plans().getCount());
        assertNull(shadowOf(d).getNextStartedActivity());

        menu(d, R.id.mnDelete);
        d.popupWindow.getContentView().findViewById(R.id.btnYes).performClick();
        // Yes starts the delete in the background, so the looper is drained before the results are
        // read.
        idle();
        Cursor c = plans();
        assertEquals(1, c.getCount());
        assertEquals("Read", c.getString(2));
        assertEquals(0, ReminderTest.alarms().size());
        assertEquals(Plans.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dateFieldsOpenAPickerAndTakeThePickedDate() {
        Plans plans = PlansTest.launch();
        menu(plans, R.id.mnAdd);
        PlanDetailsActivity d = details(plans);
        d.etDate.performClick();
        pickDate(2027, 0, 5);
        assertEquals("2027.01.05", d.etDate.getText().toString());
        d.etDeadline.performClick();
        // Month 10 is November, hence 2027.11.30.
        pickDate(2027, 10, 30);
        assertEquals("2027.11.30", d.etDeadline.getText().toString());
    }

    @Test
    public void priorityButtonsAreExclusiveAndSaveStoresTheirValue() {
        Plans plans = PlansTest.launch();
        menu(plans, R.id.mnAdd);
        PlanDetailsActivity d = details(plans);
        d.etName.setText("Call");
        RadioButton[] buttons = {d.rbUrgently, d.rbMinor, d.rbMajor, d.rbWithout};
        // The stored priority for each button, in the same order: Urgently 3, Minor 1, Major 2,
        // Without 0.
        int[] values = {3, 1, 2, 0};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            for (RadioButton other : buttons) {
                assertEquals(other == buttons[i], other.isChecked());
            }
            menu(d, R.id.mnSave);
            Cursor c = plans();
            // The count stays 1 across all saves, so only the first save inserts and every later
            // save updates that same plan.
            assertEquals(1, c.getCount());
            assertEquals(values[i], c.getInt(5));
        }
    }

    @Test
    public void upArrowAndBackKeyReturnToPlans() {
        Plans plans = withTwoPlans();
        PlansTest.row(plans, 0).performClick();
        PlanDetailsActivity d = details(plans);
        assertTrue((d.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Intent up = d.getSupportParentActivityIntent();
        assertEquals(Plans.class.getName(), up.getComponent().getClassName());
        // False means navigating up returns to Plans within the current task instead of building a
        // new one.
        assertFalse(d.supportShouldUpRecreateTask(up));
        assertTrue(d.onSupportNavigateUp());
        assertEquals(4, back(d).tbPlans.getChildCount());
    }
}
