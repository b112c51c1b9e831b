/*
 * Checks the daily unlock cycle with Robolectric. Launching MainActivity schedules an alarm, and
 * firing it posts a notification, unlocks the next ringtone in UIApplication.listOfRingtones,
 * raises the "Brojac" count in prefs and schedules the next wake-up. The alarm and notification
 * services are inspected through their shadows, and each broadcast's work is finished by draining
 * the main looper.
 */
package com.lorveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DailyUnlockTest {

    UIApplication app;
    MainActivity activity;
    ShadowAlarmManager alarms;
    ShadowNotificationManager notifications;

    @Before
    public void firstLaunch() {
        app = (UIApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void fireTheAlarm() {
        // Peeking leaves the alarm in the schedule; fireAlarm sends its intent, and idle lets the
        // receiver's posted work run.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        idle();
    }

    void counterAt(int value) {
        // commit writes synchronously, so the next alarm reads this value.
        UIApplication.editor.putInt("Brojac", value).commit();
    }

    /**
     * Gives the expected delay in hours to the next alarm, based on the hour 10 seconds from now.
     * For example, 09:00 gives 34, 15:00 gives 24 and 21:00 gives 14, while 09:59:55 reads as hour
     * 10 and so gives 24.
     */
    static long hoursToTheNextAlarm() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, 10);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        return hour < 10 ? 34 : hour < 20 ? 24 : 14;
    }

    @Test
    public void theAlarmPostsTheNotificationUnlocksTheNextMelodyAndReschedules() {
        fireTheAlarm();

        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("com.ringtonesold.one", notification.getChannelId());
        assertEquals(app.getString(R.string.notif_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notif_text), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());

        assertEquals(RingtoneItem.State.UNLOCKED, UIApplication.listOfRingtones.get(12).state);
        assertEquals(RingtoneItem.State.LOCKED, UIApplication.listOfRingtones.get(13).state);
        // With ad slots at adapter positions 2 and 11, ringtone 12 sits at adapter position 14;
        // scrolling first makes its holder exist.
        RecyclerView list = activity.findViewById(R.id.rintoneList);
        list.scrollToPosition(14);
        idle();
        assertEquals(1.0f, list.findViewHolderForAdapterPosition(14).itemView.getAlpha(), 0);
        assertEquals(13, UIApplication.prefs.getInt("Brojac", 0));

        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getType());
        // Compares the trigger time against elapsed realtime with a one-second tolerance.
        assertEquals(hoursToTheNextAlarm() * 60 * 60 * 1000, next.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);
    }

    @Test
    public void theLastMelodyIsUnlockedWithoutAFurtherAlarmAndLaterAlarmsAndBootsDoNothing() {
        // A counter of 15 makes this alarm unlock index 15. The counter then reaches 16, and no
        // further alarm is set.
        counterAt(15);
        fireTheAlarm();
        assertEquals(RingtoneItem.State.UNLOCKED, UIApplication.listOfRingtones.get(15).state);
        assertEquals(16, UIApplication.prefs.getInt("Brojac", 0));
        assertNull(alarms.getNextScheduledAlarm());

        // Once everything is unlocked, neither an alarm broadcast nor a boot may post a
        // notification, move the counter or schedule an alarm.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(app.getPackageName()));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, notifications.size());
        assertEquals(16, UIApplication.prefs.getInt("Brojac", 0));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void anAlarmOverAListLoadedOnlyInPartUnlocksWhatItHolds() {
        // Removes indices 10 to 15, leaving a shorter list than the counter expects.
        UIApplication.listOfRingtones.subList(10, 16).clear();
        fireTheAlarm();
        assertEquals(RingtoneItem.State.UNLOCKED, UIApplication.listOfRingtones.get(9).state);
        assertEquals(13, UIApplication.prefs.getInt("Brojac", 0));
    }

    @Test
    public void bootReschedulesWithoutANotificationOrMovingTheCounter() {
        // Pops the launch alarm, so the later non-null check can pass only if the boot scheduled a
        // new one.
        alarms.getNextScheduledAlarm();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(alarms.getNextScheduledAlarm() != null);
        assertEquals(0, notifications.size());
        // With a default of 12, this passes whether the key is stored as 12 or absent.
        assertEquals(12, UIApplication.prefs.getInt("Brojac", 12));
        assertEquals(RingtoneItem.State.LOCKED, UIApplication.listOfRingtones.get(12).state);
    }

    @Test
    public void aMelodyTheAlarmUnlockedStaysUnlockedOnTheNextStart() {
        fireTheAlarm();
        // Re-running application startup rebuilds the list from stored state.
        app.onCreate();
        assertEquals(RingtoneItem.State.UNLOCKED, UIApplication.listOfRingtones.get(12).state);
        assertEquals(RingtoneItem.State.LOCKED, UIApplication.listOfRingtones.get(13).state);
    }
}
