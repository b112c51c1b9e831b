/*
 * Schedules and cancels one wakeup alarm that delivers an AlarmReceiver broadcast carrying the
 * package name as its action.
 */
package com.lorveto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;

public class AlarmService {

    public Context context;
    private AlarmManager am;
    /**
     * Set by startAlarm and cleared by stopAlarm. Only this instance's sender is cancelled.
     */
    private PendingIntent mAlarmSender;

    AlarmService(Context context) {
        this.context = context;
    }

    void startAlarm() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, 10);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(context.getPackageName());
        // Request code 0 with this action gives the same PendingIntent on every call, so a new
        // alarm replaces the one still pending.
        mAlarmSender = PendingIntent.getBroadcast(context, 0, intent, 0);

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // hours until the next alarm, depending on the current hour
        int hoursUntilAlarm;
        // The current hour is read ten seconds ahead. At 08:00 the wait is 34 hours (18:00 next
        // day), at 15:00 it is 24 hours, and at 22:00 it is 14 hours (12:00 next day).
        if (hour < 10) {
            hoursUntilAlarm = 34;
        } else if (hour < 20) {
            hoursUntilAlarm = 24;
        } else {
            hoursUntilAlarm = 14;
        }
        // The time counts from boot, so wall-clock changes do not move it, and WAKEUP wakes a
        // sleeping device.
        long firstMillis = SystemClock.elapsedRealtime() + hoursUntilAlarm * 60 * 60 * 1000;

        // From KitKat set() may be batched, so setExact keeps the computed time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    firstMillis, mAlarmSender);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    firstMillis, mAlarmSender);
        }
    }

    void stopAlarm() {
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (mAlarmSender != null && am != null)
            am.cancel(mAlarmSender);

        mAlarmSender = null;
        am = null;
    }


}
