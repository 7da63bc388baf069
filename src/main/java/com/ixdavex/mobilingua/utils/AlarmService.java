/*
 * Schedules two daily alarms, a training reminder and a data sync, and posts the notifications
 * they produce. updateAlarms cancels both pending alarms, then re-arms each enabled one for the
 * next occurrence of its stored hour and minute, and setAlarm tags each broadcast with its type.
 * When an alarm fires, onReceive re-arms first. It then either posts a reminder and plays the
 * notification sound, or runs a DataSyncTask that reports progress and result through one
 * notification.
 */
package com.ixdavex.mobilingua.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ixdavex.mobilingua.DataSyncTask;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.activities.MainActivity;
import com.ixdavex.mobilingua.activities.TutorActivity;
import com.ixdavex.mobilingua.events.DataSyncCompletedEvent;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class AlarmService extends BroadcastReceiver
{
    /**
     * Each id serves twice: as the notification id and as the request code of that alarm's
     * PendingIntent, which keeps the two alarms apart in AlarmManager.
     */
    public static final int NOTIFICATION_ID_TRAINING = 1;
    public static final int NOTIFICATION_ID_SYNC = 2;

    /**
     * Extra key that carries the AlarmType name from setAlarm to onReceive.
     */
    private static final String TYPE_KEY = "AlarmType";

    private enum AlarmType {Scheduled, Sync};

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The alarms are one-shot, so re-arming here on every delivery is what makes them recur
        // daily.
        updateAlarms(context);

        // valueOf needs the extra to hold one of the enum names written by setAlarm; any other
        // value, or a missing extra, throws.
        AlarmType alarmType = AlarmType.valueOf(intent.getStringExtra(TYPE_KEY));

        if (alarmType == AlarmType.Scheduled) {
            Intent resultIntent = new Intent(context, TutorActivity.class);
            userNotify(context, context.getString(R.string.activity_tutor_alarm), resultIntent, null, NOTIFICATION_ID_TRAINING);

            // Simple play ringtone
            try
            {
                // Any failure in getting or playing the default sound is printed and ignored, so
                // the reminder already posted still stands.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (alarmType == AlarmType.Sync) {
            // The anonymous DataSyncTask reads resultIntent through a final local.
            final Intent resultIntent = new Intent(context, MainActivity.class);
            // Progress and final result go to the same notification id, so each update replaces
            // the previous text instead of stacking; the preference is read on every call, so
            // turning it off mid-sync stops later updates.
            new DataSyncTask(null)
            {
                @Override
                protected void onPostExecute(String result)
                {
                    if(PreferenceHelper.isSyncNotificationEnabled()) {
                        userNotify(context, result, resultIntent, null, NOTIFICATION_ID_SYNC);
                    }
                    // Posted whether or not a notification was shown, so listeners learn of the
                    // finished sync either way.
                    EventBus.getDefault().post(new DataSyncCompletedEvent());
                }

                @Override
                protected void onProgressUpdate(String... values)
                {
                    if(PreferenceHelper.isSyncNotificationEnabled()) {
                        userNotify(context, values[0], resultIntent, null, NOTIFICATION_ID_SYNC);
                    }
                }
            }.execute();
        }
    }

    /**
     * The request code depends on the type and FLAG_UPDATE_CURRENT swaps in the new extras, so
     * arming one type replaces only its own earlier alarm. The training alarm uses RTC_WAKEUP to
     * wake the device; the sync alarm uses RTC and waits until the device is awake. From API 23
     * the exact, idle-allowed call is used.
     */
    private static void setAlarm(Context context, Date date, AlarmType alarmType) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmService.class);
        i.putExtra(TYPE_KEY, alarmType.toString());
        PendingIntent pi = PendingIntent.getBroadcast(context, alarmType == AlarmType.Scheduled ? NOTIFICATION_ID_TRAINING : NOTIFICATION_ID_SYNC, i, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(alarmType == AlarmType.Scheduled ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, date.getTime(), pi);
        } else {
            am.set(alarmType == AlarmType.Scheduled ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, date.getTime(), pi);
        }
    }

    /**
     * PendingIntent matching ignores extras, so these intents without the type extra still match
     * the ones setAlarm built with the same component and request code.
     */
    private static void cancelAlarms(Context context) {
        Intent intent = new Intent(context, AlarmService.class);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(context, NOTIFICATION_ID_TRAINING, intent, 0);
        alarmManager.cancel(sender);

        sender = PendingIntent.getBroadcast(context, NOTIFICATION_ID_SYNC, intent, 0);
        alarmManager.cancel(sender);
    }

    public static void updateAlarms(Context context) {
        cancelAlarms(context);

        // The current moment, used both for the alarm's date and for the check that pushes a past
        // time to tomorrow.
        Calendar today = new GregorianCalendar();

        if (PreferenceHelper.isScheduledNotificationEnabled()) {
            Calendar setTime = new GregorianCalendar();
            setTime.setTime(PreferenceHelper.getScheduledTime());
            // Only hour and minute come from the stored time; seconds are zero. Example: now 14:30
            // and stored 09:00 gives today 09:00, which is before now, so it moves to tomorrow
            // 09:00; stored 18:15 stays today.
            Calendar alarmTime = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), setTime.get(Calendar.HOUR_OF_DAY), setTime.get(Calendar.MINUTE));
            if (alarmTime.before(today)) {
                alarmTime.add(Calendar.DAY_OF_MONTH,1);
            }
            setAlarm(context, alarmTime.getTime(), AlarmType.Scheduled);
        }

        if (PreferenceHelper.isSyncEnabled()) {
            Calendar setTime = new GregorianCalendar();
            setTime.setTime(PreferenceHelper.getSyncTime());
            Calendar alarmTime = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), setTime.get(Calendar.HOUR_OF_DAY), setTime.get(Calendar.MINUTE));
            if (alarmTime.before(today)) {
                alarmTime.add(Calendar.DAY_OF_MONTH,1);
            }
            setAlarm(context, alarmTime.getTime(), AlarmType.Sync);
        }
    }

    /**
     * Posting under an id that is already shown replaces that notification rather than adding
     * another.
     */
    public static void userNotify(Context context, CharSequence text, Intent resultIntent, List<NotificationCompat.Action> actions, int notificationId)
    {
        Notification notification = createNotification(context, text, resultIntent, actions, notificationId);
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.notify(notificationId, notification);
    }

    public static Notification createNotification(Context context, CharSequence text, Intent resultIntent, List<NotificationCompat.Action> actions, int notificationId)
    {
        // Any id other than the training id gets the sync icon.
        int iconId = (notificationId == NOTIFICATION_ID_TRAINING ? R.drawable.ic_test_white_96 : R.drawable.ic_sync_128 );
        android.support.v7.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(context);
        builder.setOngoing(false);
        builder.setSmallIcon(iconId);
        builder.setContentText(text);
        builder.setContentTitle(context.getString(R.string.app_name));

        // A null list means the notification has no action buttons.
        if ( actions != null) {
            for( NotificationCompat.Action action: actions) {
                builder.addAction(action);
            }
        }

        if (Build.VERSION.SDK_INT >= 14)
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));

        // Opens the result activity when the notification is tapped
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT );
        // Request code 0 with FLAG_CANCEL_CURRENT builds a fresh PendingIntent on each call,
        // cancelling any existing one that matches the same intent.
        builder.setContentIntent(resultPendingIntent);

        return builder.build();
    }

    /**
     * Removes whatever notification is shown under the given id, such as NOTIFICATION_ID_SYNC.
     */
    public static void cancelNotify(Context context, int notificationId)
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

}
