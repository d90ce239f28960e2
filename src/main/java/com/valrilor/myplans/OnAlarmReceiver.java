/*
 * Handles the reminder alarm broadcast by posting a notification that opens the plan details
 * screen. The plan's fields are copied from the broadcast's extras into the activity intent under
 * the keys that screen reads. Before Jelly Bean the notification is built with getNotification.
 * Later versions use build and also add an "Open Details" action with the same pending intent.
 * Both branches post with id 1, so a newer reminder replaces one still shown.
 */
package com.valrilor.myplans;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

public class OnAlarmReceiver extends BroadcastReceiver {
    public OnAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent planDetail = new Intent(context,PlanDetailsActivity.class);
        planDetail.putExtra("Id",intent.getStringExtra("Id"));
        planDetail.putExtra("PlanDate",intent.getStringExtra("PlanDate"));
        planDetail.putExtra("Name",intent.getStringExtra("Name"));
        planDetail.putExtra("Description",intent.getStringExtra("Description"));
        planDetail.putExtra("Deadline",intent.getStringExtra("Deadline"));
        planDetail.putExtra("Priority",intent.getStringExtra("Priority"));
        planDetail.putExtra("Remind",intent.getStringExtra("Remind"));
        planDetail.putExtra("Remdate",intent.getStringExtra("Remdate"));
        // "Settings" arrives as "1" from startAlarm, and the details screen then hides its delete
        // item.
        planDetail.putExtra("Settings",intent.getStringExtra("Settings"));
        // The current time, truncated to int, serves as the request code. Different deliveries
        // therefore get separate pending intents instead of reusing an earlier one with its older
        // extras.
        int uniqVal = (int)System.currentTimeMillis();
        PendingIntent pendIntent = PendingIntent.getActivity(context,uniqVal, planDetail,0);
        // Plays the device's default notification sound.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notifMng = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            @SuppressWarnings("deprecation")
            Notification notif = new Notification.Builder(context)
                    .setContentTitle("My Plans")
                    .setContentText(intent.getStringExtra("Name"))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendIntent)
                    .setSound(sound)
                    .setAutoCancel(true).getNotification();
            notifMng.notify(1, notif);
        }
        else{
            Notification notif = new Notification.Builder(context)
                    .setContentTitle("My Plans")
                    .setContentText(intent.getStringExtra("Name"))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendIntent)
                    .setSound(sound)
                    .setAutoCancel(true)
                    .addAction(0,"Open Details",pendIntent).build();
            notifMng.notify(1, notif);
        }
    }
}
