/*
 * Drives a daily ringtone-unlock cycle from broadcasts. After boot it re-arms the alarm, and on
 * the app's own action (the package name) it posts a notification, unlocks ringtones up to a
 * persisted counter, refreshes the list on screen, advances the counter and schedules the next
 * alarm through AlarmService. State is shared through UIApplication statics (prefs, editor,
 * listOfRingtones) and MainActivity.customAdapter. Once the counter passes MELODIES_COUNT - 1,
 * every later broadcast is ignored, so the cycle ends.
 */
package com.lorveto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Index of the last ringtone to unlock, reloaded from the "Brojac" preference on each
     * broadcast.
     */
    int brojacNotifikacija;

    /**
     * Used both to create the channel and to build the notification, so the two must stay equal.
     */
    private final String CHANNEL_ONE_ID = "com.ringtonesold.one";
    NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the key has never been stored, the counter starts at MELODIES_COUNT -
        // FIRST_LOCKED_INDEX.
        brojacNotifikacija = UIApplication.prefs.getInt("Brojac", UIApplication.MELODIES_COUNT - UIApplication.FIRST_LOCKED_INDEX);
        if(intent.getAction()!=null && brojacNotifikacija <= UIApplication.MELODIES_COUNT - 1)
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equalsIgnoreCase(context.getPackageName())) {
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                    if(brojacNotifikacija <= UIApplication.MELODIES_COUNT - 1) {
                        // Alarms set through AlarmManager do not survive a reboot, so boot re-arms
                        // the pending alarm here.
                        AlarmService alarmService = new AlarmService(context);
                        alarmService.stopAlarm();
                        alarmService.startAlarm();
                    }
                } else if (intent.getAction().equalsIgnoreCase(context.getPackageName())) {
                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the tap
                    // target and the action button.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // From Android O a notification needs a channel; creating a channel whose id
                    // already exists does not change its importance.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        Icon icon = Icon.createWithResource(context, R.drawable.ic_launcher);
                        Notification.Action.Builder action = new Notification.Action.Builder(icon, context.getString(R.string.notif_title), pendingIntent);


                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        String CHANNEL_NAME = context.getResources().getString(R.string.notification_channel_name);
                        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_NAME, importance);
                        notificationManager.createNotificationChannel(notificationChannel);

                        Notification.Builder notification = new Notification.Builder(context, CHANNEL_ONE_ID)
                                .setContentTitle(context.getString(R.string.notif_title))
                                .setContentText(context.getString(R.string.notif_text))
                                .setContentIntent(pendingIntent)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .addAction(action.build())
                                .setAutoCancel(true);

                        // The fixed id 1250 makes each new notification replace the previous one
                        // instead of stacking.
                        notificationManager.notify(1250, notification.build());

                    } else {
                        // Before O there are no channels; DEFAULT_ALL asks for the default sound,
                        // vibration and lights.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(context.getString(R.string.notif_title))
                                .setContentText(context.getString(R.string.notif_text))
                                .setDefaults(NotificationCompat.DEFAULT_ALL)
                                .setContentIntent(pendingIntent)
                                .addAction(R.drawable.ic_launcher, context.getString(R.string.notif_icon_text), pendingIntent);
                        notificationManager.notify(1250, builder.build());
                    }

                    // The loop touches indexes 0 to brojacNotifikacija, which stays below
                    // MELODIES_COUNT, and stops at the end of a list that was loaded only in part.
                    if (UIApplication.listOfRingtones != null && UIApplication.listOfRingtones.size() > 0 && UIApplication.listOfRingtones.size() <=UIApplication.MELODIES_COUNT){
                        for (int i =0; i<brojacNotifikacija+1 && i<UIApplication.listOfRingtones.size(); i++){
                            // Indexes up to and including the counter are unlocked, so counter 3
                            // unlocks items 0 to 3.
                            UIApplication.listOfRingtones.get(i).state = RingtoneItem.State.UNLOCKED;
                        }
                        // The adapter is null when MainActivity has not built its list, so only
                        // the data is changed then.
                        if (MainActivity.customAdapter != null)
                            MainActivity.customAdapter.notifyDataSetChanged();
                    }

                    AlarmService alarmService = new AlarmService(context);
                    brojacNotifikacija++;
                    // The next alarm is set only while unlocks remain. With MELODIES_COUNT 10 and
                    // counter 9, the counter becomes 10, no alarm is set, and the check at the top
                    // then rejects every later broadcast.
                    if (brojacNotifikacija <= UIApplication.MELODIES_COUNT - 1) {
                        alarmService.stopAlarm();
                        alarmService.startAlarm();
                    }
                    // The counter is stored even when no alarm follows, which keeps the cycle
                    // ended after a restart.
                    UIApplication.editor.putInt("Brojac", brojacNotifikacija);
                    UIApplication.editor.commit();
                    UIApplication.editor.apply();

                }
            }
    }
}
