/*
 * Formats epoch-millisecond timestamps and second counts as display text: day labels, clock times,
 * spoken-style durations and "time ago" spans. Several formatters depend on two helpers.
 * getNumberOfDaysPassed counts calendar days in the local time zone, and isCurrentWeek tests
 * calendar-week membership. Shared state is limited to a reused Time object, guarded by a
 * synchronized method, and two lazily built SimpleDateFormat instances. Locale-aware methods read
 * the current language from NCPCore and use the "ru" locale whenever that language is "tg".
 */
package nexus.call.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nexus.call.R;
import nexus.core.NCPCore;

@SuppressWarnings("ALL")
public class Dates {

    /**
     * Millisecond units, each built from the one before, so DAY_IN_MILLIS is 86,400,000.
     */
    public static final long SECOND_IN_MILLIS = 1000L;
    public static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60L;
    public static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60L;
    public static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24L;

    /**
     * Scratch Time object reused across calls; it is touched only inside the synchronized
     * getNumberOfDaysPassed, which serialises access to it.
     */
    private static Time sThenTime;

    /**
     * Only static members exist, so no instances are created.
     */
    private Dates() {
    }

    /**
     * Finds the difference in dates. There is no time involved.
     * Returns the absolute number of days between now and then.
     */
    public static synchronized long getNumberOfDaysPassed(long now, long then) {
        if (null == sThenTime) {
            sThenTime = new Time();
        }
        // Setting the Time to each instant fills gmtoff with the local offset in force at that
        // moment, so a daylight-saving change between the two instants is handled. getJulianDay
        // then counts local calendar days. For example, 00:30 today against 23:30 yesterday gives
        // 1, even though only an hour passed.
        sThenTime.set(now);
        int nowJulian = Time.getJulianDay(now, sThenTime.gmtoff);
        sThenTime.set(then);
        int thenJulian = Time.getJulianDay(then, sThenTime.gmtoff);
        // The absolute value makes argument order irrelevant, so future and past instants give the
        // same count.
        return Math.abs(nowJulian - thenJulian);
    }


    /**
     * Built on first use with the language current at that moment, then reused by every later
     * call.
     */
    private static SimpleDateFormat chatDate = null;
    private static SimpleDateFormat chatFullDate = null;

    public static String formatChatActionDate(Context context, long mills) {
        // Any instant on today's local date, past or future, yields the localized "today" string
        // instead of a date.
        if (getNumberOfDaysPassed(System.currentTimeMillis(), mills) == 0) {
            return context.getString(R.string.today);
        }

        String language = NCPCore.Companion.getCurrentLanguage();
        if (chatDate == null) {
            if (language.equals("tg")) {
                language = "ru";
            }
            chatDate = new SimpleDateFormat("d MMMM", new Locale(language));
        }
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mills);

            // The literal equals 365 × DAY_IN_MILLIS. Within that distance of now, in either
            // direction, the yearless "d MMMM" pattern is used; otherwise the year is appended.
            if (Math.abs(System.currentTimeMillis() - mills) < 31536000000L) {
                return chatDate.format(mills);
            } else {
                if (chatFullDate == null) {
                    if (language.equals("tg")) {
                        language = "ru";
                    }
                    chatFullDate = new SimpleDateFormat("d MMMM yyyy", new Locale(language));
                }
                return chatFullDate.format(mills);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only if formatting threw; callers then get an empty string.
        return "";
    }

    public static CharSequence getChatDetailsTime(Context context, long millisSinceEpoch) {
        SimpleDateFormat fmt;
        // Follows the device 12/24-hour setting, so 14:05 shows as "14:05" or "2:05 PM".
        if (DateFormat.is24HourFormat(context)) {
            fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            fmt = new SimpleDateFormat("h:mm a", Locale.getDefault());
        }
        return fmt.format(new Date(millisSinceEpoch));
    }

    public static String formatDuration(Context context, long durationSeconds) {
        int sec = 0;
        int min = 0;
        int hour = 0;

        Resources res = context.getResources();

        // Seconds are split into hours, minutes and remainder seconds. For example, 3725 gives
        // hour 1 and leaves 125, which gives min 2 and sec 5. Zero parts are omitted, minutes
        // follow hours after a space, and seconds follow either after ", ".
        long ms_duration = durationSeconds * 1000L;
        if (ms_duration > 0) {
            sec = (int) (ms_duration / 1000);
            if (sec >= 3600) {
                hour = sec / 3600;
                sec -= hour * 3600;
            }

            if (sec >= 60) {
                min = sec / 60;
                sec -= min * 60;
            }

            StringBuilder duration = new StringBuilder();
            try {
                if (hour > 0) {
                    duration.append(res.getQuantityString(R.plurals.duration_hours, hour, hour));
                }

                if (min > 0) {
                    if (hour > 0) {
                        duration.append(" ");
                    }
                    duration.append(res.getQuantityString(R.plurals.duration_minutes, min, min));
                }

                if (sec > 0) {
                    if (hour > 0 || min > 0) {
                        duration.append(", ");
                    }
                    duration.append(res.getQuantityString(R.plurals.duration_seconds, sec, sec));
                }
            } catch (Resources.NotFoundException e) {
                // A missing plural resource makes the whole result empty rather than partial.
                return "";
            }

            return duration.toString();
        }

        // Zero or negative input falls through to the zero-seconds plural.
        return res.getQuantityString(R.plurals.duration_seconds, 0, 0);
    }

    public static CharSequence getRelativeTimeSpanString(Context context, long millis) {
        long now = System.currentTimeMillis();
        // Any timestamp less than a minute old, including any future timestamp, gives the "just
        // now" text.
        if ((now - millis) < DateUtils.MINUTE_IN_MILLIS) {
            return context.getResources().getText(R.string.posted_just_now);
        } else {
            try {
                // Minute resolution with abbreviated units. A NullPointerException from the
                // framework call is answered with the hand-built short form below.
                return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } catch (NullPointerException e) {
                return getShortRelativeTimeSpanString(context, millis);
            }
        }
    }

    public static CharSequence getShortRelativeTimeSpanString(Context context, long time_millis) {
        long now = System.currentTimeMillis();
        // Buckets are checked smallest first. For example, 90 minutes gives count 1 with the hours
        // plural, and 3 days gives a calendar-day count. Calendar days can differ from elapsed
        // days, so 30 hours may count as 1 or 2.
        long duration = Math.abs(now - time_millis);
        long count;
        int resId;
        if (duration < HOUR_IN_MILLIS) {
            count = duration / MINUTE_IN_MILLIS;
            resId = R.plurals.num_minutes_ago;
        } else if (duration < DAY_IN_MILLIS) {
            count = duration / HOUR_IN_MILLIS;
            resId = R.plurals.num_hours_ago;
        } else if (duration < DAY_IN_MILLIS * 7) {
            count = getNumberOfDaysPassed(time_millis, now);
            resId = R.plurals.num_days_ago;
        } else {
            // A week or more away shows an abbreviated date instead of a count.
            return DateUtils.formatDateRange(context, time_millis, time_millis, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
        }

        String string = context.getResources().getQuantityString(resId, (int) count);
        // The plural is chosen with an int quantity but filled with the long count, so the
        // resource text must carry a matching numeric format specifier.
        return String.format(string, count);
    }

    public static CharSequence getCallTime(Context context, long time) {
        if (time <= 0) {
            return "";
        }

        Date gmt = new Date(time);
        Calendar targetC = Calendar.getInstance();
        targetC.setTime(gmt);

        String language = NCPCore.Companion.getCurrentLanguage();

        if (language.equals("tg")) {
            language = "ru";
        }

        // The order of checks matters: within 30 s (or any future time), then today, then this
        // calendar week, then this year, then the full date. Earlier, more specific cases win.
        if ((System.currentTimeMillis() - time) < 30000) {
            return context.getResources().getText(R.string.posted_just_now);
        } else if (DateUtils.isToday(time)) {

            return new SimpleDateFormat("HH:mm", new Locale(language)).format(gmt);

        } else if (isCurrentWeek(time)) {

            return new SimpleDateFormat("EEE, HH:mm", new Locale(language)).format(gmt);

        } else if (targetC.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {

            return new SimpleDateFormat("MMM dd, HH:mm", new Locale(language)).format(gmt);

        } else {
            return new SimpleDateFormat("MMM dd yyyy,HH:mm", new Locale(language)).format(gmt);
        }

    }

    public static CharSequence getCallDate(long time) {
        if (time <= 0) {
            return "";
        }

        Date gmt = new Date(time);
        Calendar targetC = Calendar.getInstance();
        targetC.setTime(gmt);

        String language = NCPCore.Companion.getCurrentLanguage();
        if (language.equals("tg")) {
            language = "ru";
        }

        // Today shows only the clock time; any other day shows a two-digit day.month.year date.
        if (DateUtils.isToday(time)) {

            return new SimpleDateFormat("HH:mm", new Locale(language)).format(gmt);

        } else {

            return new SimpleDateFormat("dd.MM.yy", new Locale(language)).format(gmt);

        }

    }

    /**
     * True only when both the week number and the year match the current date in the default
     * calendar, and the time lies less than a week from now.
     */
    public static boolean isCurrentWeek(long timeInMillis) {
        Calendar nowCalendar = Calendar.getInstance();
        Calendar targetCalendar = Calendar.getInstance();
        targetCalendar.setTime(new Date(timeInMillis));
        // Week numbering follows the default Calendar, so the first day of the week depends on the
        // device locale.
        return nowCalendar.get(Calendar.WEEK_OF_YEAR) == targetCalendar.get(Calendar.WEEK_OF_YEAR)
                && nowCalendar.get(Calendar.YEAR) == targetCalendar.get(Calendar.YEAR)
                && Math.abs(nowCalendar.getTimeInMillis() - timeInMillis) < DateUtils.WEEK_IN_MILLIS;
    }

}
