/*
 * Keeps the user's alarms as one JSON array string in SharedPreferences and turns them into a
 * single system alarm plus an ongoing notification. Every write loads the whole array, changes it
 * and commits it back while holding the class lock, so concurrent edits do not interleave. Each
 * alarm object carries a time, seven weekday booleans, an enabled flag and optionally repeat and
 * skipUntil. computeNextTrigger derives one alarm's next occurrence, getNextAlarm picks the
 * earliest among enabled alarms, and rescheduleNextAlarm hands that alarm to AlarmManager and to
 * the notification. Skipping stores skipUntil on the next alarm, unskipping removes every such
 * mark, and both then reschedule.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.dratara.base.tools.AlarmReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import androidx.core.app.NotificationCompat;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmScheduler {

    private static String logTag = "Alarms";
    /**
     * Preference key for the whole alarm list, stored as one JSON array string; every reader and
     * writer here goes through it.
     */
    private static String storageKey = "alarms";

    /**
     * Add a new alarm.
     *
     * @param alarm       The description of the alarm.
     * @throws JSONException
     */
    public static synchronized void addAlarm(Context context, SharedPreferences preferences, JSONObject alarm) throws JSONException {
        // The read, append and commit all happen under the class lock held by this synchronized
        // method, so no other writer can commit between the read and the write.
        JSONArray alarms = loadAlarms(preferences, true);
        alarms.put(alarm);

        // Adding any alarm also clears every alarm's skipUntil mark, so an earlier skip is undone
        // and the user is told by toast.
        removeSkipMarks(context, alarms);

        // commit() writes synchronously, so the next loadAlarms call in this process already sees
        // the new list.
        preferences.edit().putString(storageKey, alarms.toString()).commit();
    }

    public static synchronized void updateAlarm(Context context, SharedPreferences preferences, int position, JSONObject alarm) throws JSONException {
        JSONArray alarms = loadAlarms(preferences, true);

        // Replaces the entry at that position. Unlike addAlarm this keeps skip marks, which
        // skipNextAlarm relies on when it stores skipUntil through this method.
        alarms.put(position, alarm);

        preferences.edit().putString(storageKey, alarms.toString()).commit();
    }

    /**
     * Remove an alarm.
     *
     * @param position    The position of the alarm to remove.
     * @throws JSONException
     */
    public static void removeAlarm(Context context, SharedPreferences preferences, int position) throws JSONException {
        synchronized (AlarmScheduler.class) {
            JSONArray alarms = loadAlarms(preferences, true);
            JSONArray newAlarms = new JSONArray();
            // Copies every entry except the one at position; an out-of-range position leaves the
            // list as it was but still rewrites it.
            for (int positionOriginal = 0; positionOriginal < alarms.length(); positionOriginal++) {
                if (positionOriginal != position)
                    newAlarms.put(alarms.getJSONObject(positionOriginal));
            }

            preferences.edit().putString(storageKey, newAlarms.toString()).commit();

        }
    }

    public static synchronized void setAlarmEnabled(Context context, SharedPreferences preferences, int position, boolean enabled) throws JSONException {
        JSONArray alarms = loadAlarms(preferences, true);

        JSONObject alarm = alarms.getJSONObject(position);
        alarm.put("enabled", enabled);

        // Toggling an alarm clears all skip marks, the same as addAlarm does.
        removeSkipMarks(context, alarms);

        preferences.edit().putString(storageKey, alarms.toString()).commit();
    }

    /**
     * Like the other writers, this one holds the class lock, so a concurrent add or update is not
     * overwritten.
     */
    public static synchronized void clearSkips(Context context, SharedPreferences preferences) throws JSONException{
        JSONArray alarms = loadAlarms(preferences, true);
        removeSkipMarks(context, alarms);
        preferences.edit().putString(storageKey, alarms.toString()).commit();
    }

    /**
     * Removes skipUntil from each alarm in place; the caller still has to commit the array. The
     * toast is shown once, and only when at least one mark was removed.
     */
    private static void removeSkipMarks(Context context, JSONArray alarms) throws JSONException{
        boolean removedSkipMark = false;
        for (int alarmPos = 0; alarmPos < alarms.length(); alarmPos++) {
            if (alarms.getJSONObject(alarmPos).has("skipUntil")) {
                alarms.getJSONObject(alarmPos).remove("skipUntil");

                removedSkipMark = true;
            }
        }

        if (removedSkipMark) {
            Toast.makeText(context, "The alarm skip has been undone.", Toast.LENGTH_LONG).show();
        }
    }

    public static boolean moveAlarm(SharedPreferences preferences, int originPosition, int targetPosition) throws JSONException {
        synchronized (AlarmScheduler.class) {
            JSONArray alarms = loadAlarms(preferences, true);

            // Returns false without writing for an unchanged order or a target outside the list;
            // originPosition must be a valid index, or getJSONObject throws JSONException.
            if (originPosition == targetPosition || (alarms.length() <= 1) || targetPosition < 0 || targetPosition >= alarms.length()) {
                //nothing to do (alarm order does not change)
                return false;
            }

            JSONObject alarm = alarms.getJSONObject(originPosition);

            JSONArray newAlarms = new JSONArray();
            // Example with [A,B,C,D]: origin 0 to target 2 skips A, copies B and C, then puts A
            // after C, giving [B,C,A,D]. Origin 3 to target 1 puts D before B, giving [A,D,B,C].
            for (int positionOriginal = 0; positionOriginal < alarms.length(); positionOriginal++) {
                if (positionOriginal == targetPosition && originPosition > targetPosition) {
                    //alarm moves up
                    newAlarms.put(alarm);
                }

                // Comparing references works because alarm was taken from this same array, so
                // exactly the moved entry is left out here.
                if (alarms.getJSONObject(positionOriginal) != alarm) {
                    //add rest
                    newAlarms.put(alarms.getJSONObject(positionOriginal));
                }

                if (positionOriginal == targetPosition && originPosition < targetPosition) {
                    //alarm moves down
                    newAlarms.put(alarm);
                }
            }

            preferences.edit().putString(storageKey, newAlarms.toString()).commit();

        }

        return true;
    }

    /**
     * Load the stored alarms.
     *
     * @param includeDisabledAlarms
     * @return All alarms, or only the enabled ones if includeDisabledAlarms is false.
     * @throws JSONException
     */
    public static JSONArray loadAlarms(SharedPreferences preferences, boolean includeDisabledAlarms) throws JSONException {
        synchronized (AlarmScheduler.class) {
            // A missing key yields an empty array. Each call parses a fresh array, so callers can
            // change the result without touching storage until they commit it.
            JSONArray alarms = new JSONArray(preferences.getString(storageKey, new JSONArray().toString()));

            if (includeDisabledAlarms) {
                return alarms;
            }

            JSONArray enabledAlarms = new JSONArray();
            // Filtering needs every alarm to carry a boolean enabled field, or getBoolean throws
            // JSONException.
            for (int position = 0; position < alarms.length(); position++) {
                JSONObject alarm = alarms.getJSONObject(position);
                if (alarm.getBoolean("enabled")) {
                    enabledAlarms.put(alarm);
                }
            }

            return enabledAlarms;
        }

    }

    /**
     * Get latest scheduled alarm.
     *
     * @return null if there are no alarms.
     * @throws JSONException
     */
    public static JSONObject getLastAlarm(SharedPreferences preferences) throws JSONException {

        synchronized (AlarmScheduler.class) {
            // Only enabled alarms are considered, and alarms without any weekday, whose trigger is
            // null, are ignored.
            JSONArray alarms = loadAlarms(preferences, false);

            JSONObject last = null;
            Calendar lastScheduledTime = null;
            for (int position = 0; position < alarms.length(); position++) {
                JSONObject alarm = alarms.getJSONObject(position);

                Calendar next = AlarmScheduler.computeNextTrigger(alarm);

                // Because of <= 0, a later entry with an equal time replaces the earlier one, so
                // ties go to the last alarm in list order.
                if (next != null
                        && (lastScheduledTime == null || lastScheduledTime.compareTo(next) <= 0)) {
                    last = alarm;
                    lastScheduledTime = next;
                }
            }

            return last;
        }

    }

    /**
     * Get next scheduled alarm.
     *
     * @return null if there are no alarms.
     * @throws JSONException
     */
    public static JSONObject getNextAlarm(SharedPreferences preferences) throws JSONException {

        synchronized (AlarmScheduler.class) {
            JSONArray alarms = loadAlarms(preferences, false);

            JSONObject next = null;
            Calendar nextScheduledTime = null;
            for (int position = 0; position < alarms.length(); position++) {
                JSONObject alarm = alarms.getJSONObject(position);

                Calendar alarmTime = AlarmScheduler.computeNextTrigger(alarm);

                // Because of >= 0, the earliest time is kept and, on equal times, the entry later
                // in the list wins.
                if (alarmTime != null
                        && (nextScheduledTime == null || nextScheduledTime.compareTo(alarmTime) >= 0)) {
                    next = alarm;
                    nextScheduledTime = alarmTime;
                }
            }

            return next;
        }

    }

    /**
     * Compute the next trigger time for the given alarm.
     *
     * @param alarm
     * @return The time at which the alarm should trigger, or null when no weekday is set.
     * @throws JSONException
     */
    public static GregorianCalendar computeNextTrigger(JSONObject alarm) throws JSONException {
        synchronized (AlarmScheduler.class) {
            GregorianCalendar currentTime = new GregorianCalendar();
            // Starts from today at the alarm's clock time; the loop below then moves it forward
            // one day at a time.
            GregorianCalendar nextTriggerTime = new GregorianCalendar();

            // time is read as hours:minutes on the 24-hour HOUR_OF_DAY field, for example 07:30.
            String[] alarmTimeStr = alarm.getString("time").split(":");
            nextTriggerTime.set(GregorianCalendar.HOUR_OF_DAY,
                    Integer.parseInt(alarmTimeStr[0]));
            nextTriggerTime.set(GregorianCalendar.MINUTE,
                    Integer.parseInt(alarmTimeStr[1]));
            nextTriggerTime.set(GregorianCalendar.SECOND, 0);
            nextTriggerTime.set(GregorianCalendar.MILLISECOND, 0);

            // weekdays holds one boolean per day with Monday first and Sunday at index 6. The
            // rotation below moves Sunday to index 0, so index DAY_OF_WEEK - 1 matches the
            // Calendar constants, where SUNDAY is 1. At least seven entries are needed.
            JSONArray weekdaysArr = alarm.getJSONArray("weekdays");

            List<String> daysOfWeek = new ArrayList<String>();
            for (int position = 0; position < weekdaysArr.length(); position++) {
                daysOfWeek.add(String.valueOf(weekdaysArr.getBoolean(position)));
            }

            //so we have the same days and positions as the Calendar constants
            daysOfWeek.add(0, daysOfWeek.get(6));
            daysOfWeek.remove(7);

            // With no day selected there is no occurrence; returning null here also keeps the
            // endless loop below from running without a match.
            if (!daysOfWeek.contains("true")) {
                return null;
            }

            long skipUntil = 0;
            if (alarm.has("skipUntil")) {
                skipUntil = alarm.getLong("skipUntil");
            }

            //advance day by day until an enabled weekday lies in the future and after skipUntil
            for (; ; nextTriggerTime.add(GregorianCalendar.DAY_OF_MONTH, 1)) {
                boolean isDayOfWeekSet = Boolean.valueOf(
                        daysOfWeek.get(nextTriggerTime.get(GregorianCalendar.DAY_OF_WEEK) - 1));

                Log.d(logTag, "skipuntil: " + skipUntil + " next: " + nextTriggerTime.getTimeInMillis());

                // An occurrence at or before skipUntil is passed over. skipNextAlarm stores the
                // exact millis of the next occurrence, so <= drops just that one and the following
                // enabled day is returned.
                boolean skip = skipUntil > 0 && nextTriggerTime.getTimeInMillis() <= skipUntil;

                // Example: time 07:30 with only Wednesday and Friday set, and now Wednesday 08:00.
                // Wednesday 07:30 is not after now and Thursday is unset, so Friday 07:30 is
                // returned.
                if (isDayOfWeekSet && nextTriggerTime.compareTo(currentTime) > 0
                        && !skip) {
                    Log.d(logTag, "getNextAlarm() next: " + nextTriggerTime.getTime() + " skipUntil: " + skipUntil
                            + " next: " + nextTriggerTime.getTimeInMillis());

                    return nextTriggerTime;
                }
            }
        }
    }


    /**
     * Last toast shown by showNextAlarmToast.
     */

    private static Toast currentToast;

    public static void showNextAlarmToast(SharedPreferences preferences, Context context) throws JSONException {

        // Cancelling the earlier toast leaves only the latest message on screen when this is
        // called several times in a row.
        if (currentToast != null) {
            //cancel the previous toast
            currentToast.cancel();
        }

        JSONObject alarm = getNextAlarm(preferences);

        String toastText;

        if (alarm != null) {
            GregorianCalendar alarmCalendar = computeNextTrigger(alarm);

            long now = Calendar.getInstance().getTimeInMillis();
            // Example: 2 h 30 min ahead gives timeDiff 9,000,000 ms, hours 2, and minutes
            // (9,000,000 - 7,200,000) / 60,000 = 30; leftover seconds are truncated.
            long timeDiff = alarmCalendar.getTimeInMillis() - now;

            long hours = timeDiff / 3600000;
            long minutes = (timeDiff - (hours * 3600000)) / 60000;


            String clockCustomFormat = "";
            //24 hour clock check
            if (!android.text.format.DateFormat.is24HourFormat(context)) {

                // hh gives 01 to 12, and the am/pm suffix is appended by hand from HOUR_OF_DAY,
                // counting 12:00 and later as pm.
                SimpleDateFormat sdf = new SimpleDateFormat("E, hh:mm");
                clockCustomFormat = clockCustomFormat + sdf.format(alarmCalendar.getTime());

                int hour = alarmCalendar.get(GregorianCalendar.HOUR_OF_DAY);

                String amPm = "";
                if (hour >= 12) {
                    amPm = " pm";
                } else {
                    amPm = " am";
                }

                clockCustomFormat = clockCustomFormat + amPm;

            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("E, HH:mm");
                clockCustomFormat = clockCustomFormat + sdf.format(alarmCalendar.getTime());
            }


            // The string resource holds the literal placeholders HOURS, MINUTES and TIME, which
            // are replaced in that order.
            toastText = context.getString(AppResources.string.nextProfileStarts).replace("HOURS", String.valueOf(hours)).replace("MINUTES", String.valueOf(minutes)).replace("TIME", clockCustomFormat);


        } else {
            toastText = context.getString(AppResources.string.profileDeActivated);
        }

        currentToast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
        currentToast.show();

    }

    /**
     * Turns a stored hours:minutes string into display form following the device's 12/24-hour
     * setting. Only hour and minute are set and the date part is never shown, so 19:05 becomes
     * 19:05 or 07:05 with the locale's pm marker.
     */
    public static String formatTime(Context context, String alarm) {
        String clockCustomFormat = "";

        String[] time = alarm.split(":");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time[0]));
        calendar.set(Calendar.MINUTE, Integer.valueOf(time[1]));

        if (DateFormat.is24HourFormat(context)) {
            clockCustomFormat = DateFormat.format("HH:mm", calendar).toString();
        } else {
            clockCustomFormat = DateFormat.format("hh:mm a", calendar).toString();
        }

        return clockCustomFormat;
    }

    /**
     * The sound is copied only when the file is missing. A failed copy deletes the partial file,
     * so a later call copies it again.
     */
    public static File getClassicAlarmFile(Context context) {
        //copies the raw alarm sound into the app's files directory on first use

        Log.d(AlarmScheduler.logTag, "getClassicAlarmFile()");

        File folder = context.getFilesDir();

        File sound = new File(folder, "classic_alarm1.ogg");
        if (!sound.exists()) {
            Log.d(AlarmScheduler.logTag, "getClassicAlarmFile() file does not exist, create new one");
            // Streams the raw resource in 1 KB chunks; read returns -1 at end of stream, which
            // ends the loop.
            byte[] buffer = new byte[1024];
            int read;
            try (InputStream in = context.getResources().openRawResource(AppResources.raw.classic_alarm);
                 FileOutputStream fos = new FileOutputStream(sound)) {
                while ((read = in.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(AlarmScheduler.logTag, e.getMessage());
                sound.delete();
            }
        }

        // Returned even when the copy failed, in which case the file no longer exists.
        return sound;
    }

    /**
     * Keeps the system alarm in step with storage: the earliest enabled alarm is scheduled, or
     * with none left the alarm and the notification are cancelled. The storage methods above do
     * not call this themselves.
     */
    public static void rescheduleNextAlarm(SharedPreferences preferences, Context context) throws JSONException {
        JSONObject alarm = AlarmScheduler.getNextAlarm(preferences);

        LogUtil.logDebug(AlarmScheduler.logTag, "startNextAlarm(): " + alarm);

        if (alarm != null) {
            scheduleAlarm(preferences, context, alarm);
        } else {
            cancelNextAlarm(context);
        }
    }

    public static void scheduleAlarm(SharedPreferences preferences, Context context, JSONObject alarm) throws JSONException {
        LogUtil.logDebug(AlarmScheduler.logTag, "startNextAlarm(): " + alarm);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling first leaves at most one alarm set by this code. Both methods build an equal
        // PendingIntent (same receiver, action and request code 79), because extras play no part
        // in that match; FLAG_UPDATE_CURRENT then carries the new alarm JSON.
        cancelNextAlarm(context);

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction("BaseApplication.StartNextAlarm");
        alarmIntent.putExtra("alarm", alarm.toString());

        PendingIntent broadcast = PendingIntent.getBroadcast(context, 79, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT) ;

        // The alarm must have at least one weekday set, since a null trigger would fail here.
        long alarmTimeInMillis = AlarmScheduler.computeNextTrigger(alarm).getTime().getTime();

        // Uses setAlarmClock on API 21 and later, setExact on 19 and 20, where plain set may be
        // delayed for batching, and plain set below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTimeInMillis, broadcast), broadcast);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)  {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, broadcast);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, broadcast);
        }

        // The notification is shown unless the showNotifications preference is false.
        if (preferences.getBoolean("showNotifications", true)) {
            showNotification(preferences, context, alarm);
        }
    }

    /**
     * Also cancels the PendingIntent itself and notification id 1, which showNotification uses.
     */
    public static void cancelNextAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Must match the Intent and request code used by scheduleAlarm, or AlarmManager finds
        // nothing to cancel.
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction("BaseApplication.StartNextAlarm");
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 79, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT) ;

        alarmManager.cancel(broadcast);

        broadcast.cancel();

        NotificationManager notificationMgr = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        //cancel notification for this app
        notificationMgr.cancel(1);
    }

    /**
     * Posts, or for a null alarm removes, the ongoing notification with id 1 that shows the next
     * trigger time together with a skip or an unskip action.
     */
    public static void showNotification(SharedPreferences preferences, Context context, JSONObject alarm) throws JSONException {

        Log.d(logTag, "showNotification(): " + alarm);

        NotificationManager notificationMgr = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        if (alarm != null) {

            GregorianCalendar alarmTime = AlarmScheduler.computeNextTrigger(alarm);

            String clockCustomFormat = "";

            //24 hour clock check
            if (!android.text.format.DateFormat.is24HourFormat(context)) {

                // EEEE gives the full weekday name, where the toast uses the short form E.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, hh:mm");
                clockCustomFormat = clockCustomFormat + sdf.format(alarmTime.getTime());

                int hour = alarmTime.get(GregorianCalendar.HOUR_OF_DAY);

                String amPm = "";
                if (hour >= 12) {
                    amPm = " pm";
                } else {
                    amPm = " am";
                }

                clockCustomFormat = clockCustomFormat + amPm;

            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, HH:mm");
                clockCustomFormat = clockCustomFormat + sdf.format(alarmTime.getTime());
            }


            String contentText = context.getString(AppResources.string.NotificationAlarm).replace("TIME", clockCustomFormat);


            // notification
            String appName = context.getString(AppResources.string.app_name);

            // Tapping the notification brings a running launch activity to the front. Request
            // codes 78, 112 and 113 keep the three PendingIntents in this method apart.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pIntent = PendingIntent.getActivity(context, 78, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder
                            (context, "InformationChannel")
                            .setSmallIcon(AppResources.drawable.ic_logo_notif)
                            .setContentTitle(appName).setOngoing(true);

            builder.setContentIntent(pIntent);

            // True as soon as any enabled alarm carries skipUntil, not only the next one.
            boolean skipped = nextAlarmHasBeenSkipped(preferences);

            if (!skipped) {
                // The skip action is offered only while some enabled alarm still has a next
                // trigger.
                if (AlarmScheduler.getNextAlarm(preferences) != null) {

                    CharSequence skipCharSequence = context.getString(AppResources.string.NotificationAlarm_skipAlarm);

                    Intent skipIntent = new Intent(context, AlarmReceiver.class);
                    skipIntent.setAction("BaseApplication.SkipNextAlarm");
                    PendingIntent skipPendingIntent = PendingIntent.getBroadcast(context, 112, skipIntent, 0);

                    builder.addAction(AppResources.drawable.ic_stat_skip_next, skipCharSequence, skipPendingIntent);
                }
            } else {

                // When skipped, the expanded text puts the skip note above the trigger line, and
                // the action offered becomes unskip.
                String skipAlarmText = context.getString(AppResources.string.NotificationAlarm_skipAlarm_text);

                skipAlarmText = skipAlarmText + "\n" + contentText;
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(skipAlarmText);
                builder.setStyle(bigTextStyle);


                CharSequence skipCharSequence = context.getString(AppResources.string.NotificationAlarm_unskipAlarm);

                Intent unskipIntent = new Intent(context, AlarmReceiver.class);
                unskipIntent.setAction("BaseApplication.UnSkipNextAlarm");
                PendingIntent unskipPendingIntent = PendingIntent.getBroadcast(context, 113, unskipIntent, 0);

                builder.addAction(AppResources.drawable.ic_stat_skip_previous, skipCharSequence, unskipPendingIntent);
            }

            builder.setContentText(contentText);

            notificationMgr.notify(1, builder.build());
        } else {
            //cancel notification for this app
            notificationMgr.cancel(1);
        }
    }

    /**
     * Marks the next alarm so that computeNextTrigger passes over its coming occurrence, then
     * reschedules. getNextAlarm returns a freshly parsed copy, so the stored entry is found by
     * comparing parsed Gson trees, not references, and the first equal entry is updated. With no
     * next alarm, nextAlarm is null, and the NullPointerException that follows is caught with
     * storage left unchanged.
     */
    public static synchronized void skipNextAlarm(SharedPreferences preferences, Context context) {

        try {

            JSONArray alarms = loadAlarms(preferences, true);

            //find the stored alarm that matches the next alarm
            JSONObject nextAlarm = getNextAlarm(preferences);

            JsonParser jsonParser = new JsonParser();

            JsonElement nextAlarmKey = jsonParser.parse(nextAlarm.toString());

            for (int position = 0; position < alarms.length(); position++) {
                JSONObject alarm = alarms.getJSONObject(position);

                JsonElement aKey = jsonParser.parse(alarm.toString());

                if (aKey.equals(nextAlarmKey)) {
                    Log.d(logTag, "skip alarm found");
                    // A non-repeating alarm is disabled as well; it stays disabled after unskip,
                    // because clearSkips only removes skipUntil.
                    if (nextAlarm.has("repeat") && !nextAlarm.getBoolean("repeat")) {
                        //a non-repeating alarm gets disabled when skipped
                        nextAlarm.put("enabled", false);
                    }

                    // Example: a next trigger of Friday 07:30 becomes skipUntil, so the next
                    // computation skips exactly that time and yields the following set day.
                    // computeNextTrigger does not read enabled, so this also works for an alarm
                    // just disabled above.
                    nextAlarm.put("skipUntil", AlarmScheduler.computeNextTrigger(nextAlarm).getTimeInMillis());
                    // updateAlarm keeps the new skip mark; its synchronized call reuses the class
                    // lock this method already holds.
                    updateAlarm(context, preferences, position, nextAlarm);

                    //re-schedule the next alarm
                    AlarmScheduler.rescheduleNextAlarm(preferences, context);

                    break;
                }
            }

        } catch (JSONException e) {

            Log.e(logTag, e.getMessage());
            e.printStackTrace();

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    public static void unskipNextAlarm(SharedPreferences preferences, Context context) {
        try {

            Log.d(AlarmScheduler.logTag, "unskipNextAlarm");

            // Removes every skip mark, not only the one set by skipNextAlarm, and shows the undo
            // toast if any mark was removed.
            clearSkips(context, preferences);

            rescheduleNextAlarm(preferences, context);

        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }
    }


    private static boolean nextAlarmHasBeenSkipped(SharedPreferences preferences) throws JSONException {
        boolean skipped = false;

        // Only enabled alarms are checked, so a skip mark on a disabled alarm does not count.
        JSONArray arr = loadAlarms(preferences, false);

        for (int index = 0; index < arr.length(); index++) {
            JSONObject alarm = arr.getJSONObject(index);
            if (alarm.has("skipUntil")) {
                Log.d(logTag, "nextAlarmHasBeenSkipped: " + alarm.toString());
                skipped = true;
                break;
            }
        }

        return skipped;
    }
}
