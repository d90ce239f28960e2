/*
 * Follows a reminder from the details screen to the notification it produces: switching it on,
 * picking its date and time, saving, and switching it off, all checked against Robolectric's
 * record of scheduled alarms. The second test fires the saved alarm broadcast itself and opens the
 * notification's content intent to check that it reopens the plan. alarms() and assertDailyAlarm
 * are shared checks, also used by PlanDetailsTest.
 */
package com.valrilor.myplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Before
    public void runTasksInLine() {
        // Inline AsyncTasks make each save schedule or cancel its alarm before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        Context ctx = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    static void assertDailyAlarm(ShadowAlarmManager.ScheduledAlarm alarm, int id, String name,
                                 int year, int month, int day, int hour, int minute) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Repeats every 86400000 ms, that is, every 24 hours.
        assertEquals(86400000, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(year, at.get(Calendar.YEAR));
        // month is Calendar's zero-based month, so callers pass constants such as Calendar.MARCH.
        assertEquals(month, at.get(Calendar.MONTH));
        assertEquals(day, at.get(Calendar.DATE));
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        // The trigger time has zero seconds, whatever the reminder text held.
        assertEquals(0, at.get(Calendar.SECOND));
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        // The request code equals the plan Id.
        assertEquals(id, shadowOf(alarm.operation).getRequestCode());
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(OnAlarmReceiver.class.getName(), sent.getComponent().getClassName());
        // The broadcast carries the Id as text, the plan name, and both Remind and Settings set to
        // "1".
        assertEquals(String.valueOf(id), sent.getStringExtra("Id"));
        assertEquals(name, sent.getStringExtra("Name"));
        assertEquals("1", sent.getStringExtra("Remind"));
        assertEquals("1", sent.getStringExtra("Settings"));
    }

    @Test
    public void reminderSchedulesDailyAlarmAtItsTextAndSwitchOffCancelsIt() throws Exception {
        Plans plans = PlanDetailsTest.withTwoPlans();
        PlanDetailsTest.menu(plans, R.id.mnAdd);
        // With Gym and Read seeded as Ids 1 and 2, this new plan is saved as Id 3.
        PlanDetailsActivity d = PlanDetailsTest.details(plans);
        d.etName.setText("Run");
        assertEquals(View.INVISIBLE, d.etReminder.getVisibility());
        d.swOnOff.performClick();
        // Turning the switch on reveals the reminder field and fills it with the current time.
        assertEquals(View.VISIBLE, d.etReminder.getVisibility());
        assertTrue(d.etReminder.getText().toString().matches(PlanDetailsTest.NOW));
        PlanDetailsTest.menu(d, R.id.mnSave);
        long text = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(d.etReminder.getText().toString()).getTime();
        // Compared in whole minutes because the alarm drops the seconds: text at 10:15:42 and an
        // alarm at 10:15:00 give the same quotient.
        assertEquals(text / 60000, alarms().get(0).triggerAtTime / 60000);
        d.etReminder.performClick();
        // Month 2 is March; confirming the date then shows a time picker.
        PlanDetailsTest.pickDate(2027, 2, 4);
        TimePickerDialog time = null;
        // The time picker is taken from all shown dialogs rather than the latest one, keeping the
        // last TimePickerDialog found.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof TimePickerDialog) time = (TimePickerDialog) shown;
        }
        time.updateTime(18, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlanDetailsTest.idle();
        assertEquals("2027.03.04 18:05:00", d.etReminder.getText().toString());
        PlanDetailsTest.menu(d, R.id.mnSave);
        // There is still one alarm after the second save, so rescheduling replaces this plan's
        // earlier alarm instead of adding one.
        assertEquals(1, alarms().size());
        assertDailyAlarm(alarms().get(0), 3, "Run", 2027, Calendar.MARCH, 4, 18, 5);
        d.swOnOff.performClick();
        assertEquals(View.INVISIBLE, d.etReminder.getVisibility());
        // Switching off cancels the alarm at once, without a save.
        assertEquals(0, alarms().size());
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensThePlanWithoutDelete() {
        Plans plans = PlanDetailsTest.withTwoPlans();
        PlansTest.row(plans, 0).performClick();
        PlanDetailsActivity d = PlanDetailsTest.details(plans);
        // The first save schedules Gym's alarm from its stored reminder, 2026.12.03 07:30:00.
        PlanDetailsTest.menu(d, R.id.mnSave);
        d.etName.setText("Gym day");
        d.etDeadline.performClick();
        PlanDetailsTest.pickDate(2027, 5, 20);
        PlanDetailsTest.menu(d, R.id.mnSave);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        // After the rename and the deadline change, the alarm carries the new name while its time
        // is unchanged.
        assertDailyAlarm(alarm, 1, "Gym day", 2026, Calendar.DECEMBER, 3, 7, 30);

        Context ctx = RuntimeEnvironment.getApplication();
        // Delivers the alarm's own intent to OnAlarmReceiver, as the alarm firing would.
        ctx.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        PlanDetailsTest.idle();
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals("My Plans", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gym day", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("Open Details", n.actions[0].title);

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PlanDetailsActivity.class.getName(), open.getComponent().getClassName());
        // The content intent opens the plan directly, and the screen shows the renamed plan with
        // its reminder.
        PlanDetailsActivity fromNotification = Robolectric.buildActivity(PlanDetailsActivity.class, open).setup().get();
        assertEquals("1", fromNotification.etId.getText().toString());
        assertEquals("Gym day", fromNotification.etName.getText().toString());
        assertEquals("2026.12.03 07:30:00", fromNotification.etReminder.getText().toString());
        Toolbar toolbar = (Toolbar) fromNotification.findViewById(R.id.toolbar);
        // When the screen is opened this way, Delete is hidden while Save stays available.
        assertFalse(toolbar.getMenu().findItem(R.id.mnDelete).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.mnSave).isVisible());
    }
}
