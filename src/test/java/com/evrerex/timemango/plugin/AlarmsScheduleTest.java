/*
 * Checks, through the TimeMango plugin's wakeup and snooze actions, that an entry for a minute of
 * the day arms an alarm at that clock time, that firing it opens the screen and re-arms the same
 * id a day later, and that delete types cancel their ids. It also checks how initMangoTime, boot
 * and time-change broadcasts cancel or re-enter the stored time table. Each test stores groups and
 * time-table rows, calls the plugin via Host and then reads the alarm manager's scheduled alarms
 * by id. Host.call runs the action and then one main-looper pass, so batch results that come later
 * are waited for with Calls.await.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

/** Scheduling through the wakeup/snooze actions, initMangoTime, and re-entry after boot and clock changes. */
public class AlarmsScheduleTest extends AlarmsBaseTest {

    @Test
    public void wakeupEnterArmsTheMinuteAndItsFiringOpensTheScreenAndReArmsTomorrow() throws Exception {
        // The row names p_id 1 and t_id 11, which are the ids the fired screen is expected to
        // carry further down.
        save(group(1, "study", item(11, 1, 0)));
        table(7, 30, row("alarm", 1, 11));
        // Both the first and the second result of the batch must be OK.
        Host.Calls c = wakeup(enter(7, 30));
        assertEquals(PluginResult.Status.OK.ordinal(), c.results.get(0).getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), c.results.get(1).getStatus());

        Calendar at = Calendar.getInstance();
        // The alarm armed under the 7:30 id must fall on 7:30 local time and lie in the future, so
        // a 7:30 already past today can only be tomorrow's.
        at.setTimeInMillis(scheduled(minuteId(7, 30)).triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        // A non-null AlarmClockInfo means the minute was set as an alarm clock rather than as a
        // plain alarm.
        assertNotNull(scheduled(minuteId(7, 30)).getAlarmClockInfo());
        long first = at.getTimeInMillis();

        // Firing must open AlarmActivity1 with the row's ids and preview 0, and the first stored
        // alarm entry must then show running_state 1.
        assertScreen(fire(minuteId(7, 30)), AlarmActivity1.class, "p_id", 1, "t_id", 11, "preview", 0);
        assertEquals(1, stored("alarm_data9").getJSONArray("alarm_datas").getJSONObject(0).getInt("running_state"));
        // the same id is armed again, a day later
        assertTrue(scheduled(minuteId(7, 30)).triggerAtTime - first < 86400000L + 1000);
        // 86400000 ms is 24 h: the re-armed trigger is less than a day plus 1 s after the first
        // one, and no earlier than now plus a day minus 61 s.
        assertTrue(scheduled(minuteId(7, 30)).triggerAtTime > System.currentTimeMillis() + 86400000L - 61000);
        // a minute left without rows is not armed again
        table(7, 30);
        // Once the rows for 7:30 are emptied, firing yields no screen and the id stays unarmed.
        assertNull(fire(minuteId(7, 30)));
        assertNull(scheduled(minuteId(7, 30)));
    }

    @Test
    public void batchTypesCancelTheirIdBandsAndConfirmedEntriesAreNotRedone() throws Exception {
        // The 9:00 trigger is recorded so the test can later show that entering 9:00 again leaves
        // it unchanged.
        wakeup(enter(8, 15), enter(9, 0));
        long nine = scheduled(minuteId(9, 0)).triggerAtTime;
        // Three one-minute snoozes under ids 20005 to 20007, one for each of the three ways the
        // batch below addresses a snooze.
        for (int id : new int[] {20005, 20006, 20007}) {
            Intent in = new Intent(app, WakeupReceiver.class).putExtra("type", "active1_snooze");
            AlarmUtil.startSnooze(app, 60000, in, id);
        }
        // The act1 delete with t_id 5 reaches id 20005, the one with only id 6 reaches 20006, and
        // snooze_delete takes 20007 as given.
        Host.Calls c = host.call("TimeMango", "snooze", obj("alarms", new org.json.JSONArray()
                .put(obj("type", "delete", "hour", 8, "minute", 15))
                .put(obj("type", "delete", "hour", 10, "minute", 0))      // nothing armed: skipped
                .put(obj("type", "act1_snooze_delete", "t_id", 5, "p_id", 1))
                .put(obj("type", "act1_snooze_delete", "id", 6))          // t_id defaults to id
                .put(obj("type", "snooze_delete", "id", 20007))           // raw id
                .put(enter(9, 0))));                                       // already armed: kept
        // Waiting for the second result shows the batch finished; null means it did not finish
        // within 5 s.
        assertNotNull(c.await(2, 5000));
        assertNull(scheduled(minuteId(8, 15)));
        // The minute must be gone both from the alarm manager and from checkAlarmEnter.
        assertFalse(AlarmUtil.checkAlarmEnter(app, minuteId(8, 15)));
        for (int id : new int[] {20005, 20006, 20007}) {
            assertNull("" + id, scheduled(id));
            assertFalse("" + id, AlarmUtil.checkAlarmEnter(app, id));
        }
        // Of the five alarms armed, 9:00 alone is left, with its first trigger time.
        assertEquals(nine, scheduled(minuteId(9, 0)).triggerAtTime);
        assertEquals(1, am.getScheduledAlarms().size());
    }

    @Test
    public void aBatchSentWhileAnotherRunsLeavesEachResultWithItsCaller() throws Exception {
        // The three-entry snooze batch is still running when the one-entry wakeup batch is sent,
        // yet each Calls object must still get its own second result.
        Host.Calls first = host.call("TimeMango", "snooze", obj("alarms", new org.json.JSONArray()
                .put(enter(8, 0)).put(enter(8, 1)).put(enter(8, 2))));
        Host.Calls second = host.call("TimeMango", "wakeup", obj("alarms", new org.json.JSONArray().put(enter(9, 0))));
        assertNotNull(first.await(2, 5000));
        assertNotNull(second.await(2, 5000));
    }

    @Test
    public void unknownBatchTypeIsSkippedAndTheRestIsApplied() throws Exception {
        // Neither an unknown type nor an entry with no type is armed at 9:00 or 9:01, while the
        // plain entry at 9:05 still is.
        wakeup(obj("type", "bogus", "hour", 9, "minute", 0), obj("hour", 9, "minute", 1), enter(9, 5));
        assertNull(scheduled(minuteId(9, 0)));
        assertNull(scheduled(minuteId(9, 1)));
        assertNotNull(scheduled(minuteId(9, 5)));
    }

    @Test
    public void initMangoTimeCancelsEveryMinuteAlarmButNotSnoozes() throws Exception {
        // Minute alarms at the first and the last minute of the day and at 7:30, plus one snooze
        // under id 20011.
        wakeup(enter(0, 0), enter(7, 30), enter(23, 59));
        AlarmUtil.startSnooze(app, 60000, new Intent(app, WakeupReceiver.class), 20011);
        assertEquals(PluginResult.Status.OK.ordinal(), host.call("TimeMango", "initMangoTime").last().getStatus());
        // The 1440 ids from 3000 to 4439, as many as there are minutes in a day, must all be off,
        // while the snooze is the single alarm left.
        for (int id = 3000; id < 4440; id++)
            assertFalse("" + id, AlarmUtil.checkAlarmEnter(app, id));
        assertEquals(1, am.getScheduledAlarms().size());
        assertNotNull(scheduled(20011));
    }

    @Test
    public void bootReArmsEveryMinuteWithRowsAndLeavesThePushChannelAlone() throws Exception {
        host.call("TimeMango", "init", "TimeMango", "true");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After init the push channel is expected at default importance, the level checked again
        // after boot.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(AlarmUtil.NOTIFICATION_CHANNEL_ID).getImportance());
        save(group(1, "study", item(11, 1, 0)));
        // Hour 6 holds an alarm row at minute 0, an alarm_before row at minute 1 and an empty list
        // at minute 2, and 23:59 holds an alarm row.
        AlarmUtil.writeSetting(app, obj("time_table", obj("6", obj("0", new org.json.JSONArray().put(row("alarm", 1, 11)),
                "1", new org.json.JSONArray().put(row("alarm_before", 1, 11)), "2", new org.json.JSONArray()),
                "23", obj("59", new org.json.JSONArray().put(row("alarm", 1, 11))))).toString(), "time_table");
        // 23:59 is armed before boot so its trigger can be compared after re-entry.
        wakeup(enter(23, 59));
        long kept = scheduled(minuteId(23, 59)).triggerAtTime;

        // The boot broadcast must start WakeupBootService, and since Robolectric only records
        // started services, the test builds and starts it itself.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(WakeupBootService.class.getName(), svc.getComponent().getClassName());
        Robolectric.buildService(WakeupBootService.class, svc).create().startCommand(0, 1);

        // Minutes with a row of either kind are armed, the empty 6:02 is not, and the already
        // armed 23:59 keeps its trigger.
        assertNotNull(scheduled(minuteId(6, 0)));
        assertNotNull(scheduled(minuteId(6, 1)));
        assertNull(scheduled(minuteId(6, 2)));
        assertEquals(kept, scheduled(minuteId(23, 59)).triggerAtTime);
        assertEquals("enterDateChangeOK", AlarmUtil.readSetting(app, "enterDateChange"));
        // the boot service's own notification must not lower the pre-alarm push channel
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(AlarmUtil.NOTIFICATION_CHANNEL_ID).getImportance());

        // the re-armed minute (hour and minute as text extras) fires as the page set it
        clock(6, 0);
        assertScreen(fire(minuteId(6, 0)), AlarmActivity1.class, "p_id", 1, "t_id", 11);
    }

    @Test
    public void dateChangeAfterInitReEntersTheTimeTable() throws Exception {
        save(group(1, "study", item(11, 1, 0)));
        table(7, 45, row("alarm", 1, 11));
        // Before init, a time change arms nothing for 7:45 even though a row is stored.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Host.idle();
        assertNull(scheduled(minuteId(7, 45)));

        // After init, the same broadcast re-enters the table, arms 7:45 and marks enterDateChange
        // OK.
        host.call("TimeMango", "init", "TimeMango", "true");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Host.idle();
        assertNotNull(scheduled(minuteId(7, 45)));
        assertEquals("enterDateChangeOK", AlarmUtil.readSetting(app, "enterDateChange"));
    }
}
