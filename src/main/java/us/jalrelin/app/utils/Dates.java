/*
 * Static helpers that turn epoch-millisecond timestamps into display strings for chats, calls and
 * message details. Most entry points compare the time with System.currentTimeMillis() and pick a
 * pattern by age: just now, today, this week, this year or older. The chosen pattern is then
 * applied either through SimpleDateFormat or through DateUtils flag sets, and where a 12/24-hour
 * choice is made it follows the device setting. Calendar-day distance comes from
 * getNumberOfDaysPassed, which shares one Time object and is synchronized for that reason. A
 * language code of "tg" is mapped to "ru" before a Locale is built.
 */
package us.jalrelin.app.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import us.jalrelin.app.MainApplication;
import us.jalrelin.app.R;

public class Dates {

    /*Milli seconds in second*/
    public static final long SECOND_IN_MILLIS = DateUtils.SECOND_IN_MILLIS;

    /*Milli seconds in minute*/
    public static final long MINUTE_IN_MILLIS = DateUtils.MINUTE_IN_MILLIS;

    /*Milli seconds in hour*/
    public static final long HOUR_IN_MILLIS = DateUtils.HOUR_IN_MILLIS;

    /*Milli seconds in day*/
    public static final long DAY_IN_MILLIS = DateUtils.DAY_IN_MILLIS;

    /*Milli seconds in week*/
    public static final long WEEK_IN_MILLIS = DateUtils.WEEK_IN_MILLIS;

    /*Flag to specify time string via {@code getTimeString} using 12 hour time*/
    public static final int FORCE_12_HOUR = 1 << 6;

    /*Flag to specify time string via {@code getTimeString} using 24 hour time*/
    public static final int FORCE_24_HOUR = 1 << 7;

    /*Private to disable constructor*/
    private Dates() {
    }

    /**
     * Scratch Time reused by getNumberOfDaysPassed. It is only touched inside that synchronized
     * method, so calls from different threads cannot overwrite each other's set().
     */
    private static Time sThenTime;
    /**
     * Built on first use in formatChatActionDate. The language is read only when each formatter is
     * built, so a later language change does not reach them.
     */
    private static SimpleDateFormat chatDate = null;
    private static SimpleDateFormat chatFullDate = null;

    private static Context getContext() {
        return MainApplication.Companion.getInstance();
    }

    /*Utility method for obtaining number of days in between 2 dates*/
    public static synchronized long getNumberOfDaysPassed(long date1, long date2) {
        if (sThenTime == null) sThenTime = new Time();

        // Setting the Time to each instant gives the zone offset in force at that instant,
        // including daylight saving, so each Julian day is a local calendar day.
        sThenTime.set(date1);
        int julianDay1 = Time.getJulianDay(date1, sThenTime.gmtoff);

        sThenTime.set(date2);
        int julianDay2 = Time.getJulianDay(date2, sThenTime.gmtoff);

        // The result counts calendar-day boundaries, not 24-hour spans, and the argument order
        // does not matter. For example, 23:50 one day and 00:10 the next give 1, while 00:10 and
        // 23:50 on the same day give 0.
        return Math.abs(julianDay2 - julianDay1);
    }

    public static String formatChatActionDate(final long date) {
        long currentTime = System.currentTimeMillis();
        // A time on the same local calendar day as now, in either direction, shows the localized
        // today string.
        if (getNumberOfDaysPassed(currentTime, date) == 0) {
            return MainApplication.Companion.getInstance().getString(R.string.today);
        } else {
            String localea;
            if (chatDate == null) {
                localea = AndroidUtils.getLang();
                // "tg" is replaced by "ru" before the Locale is built; the same mapping appears in
                // every language-aware method here.
                if (localea.equals("tg")) localea = "ru";
                chatDate = new SimpleDateFormat("d MMMM", new Locale(localea));
            }

            try {
                Calendar result = Calendar.getInstance();
                result.setTimeInMillis(date);
                // The 365l literal keeps the product in long: 365*24*3600*1000 = 31,536,000,000,
                // which would overflow int. Any time within that span, past or future, drops the
                // year.
                if (Math.abs(System.currentTimeMillis() - date) < (365l * 24 * 3600 * 1000)) {
                    return chatDate.format(date);
                }
                if (chatFullDate == null) {
                    localea = AndroidUtils.getLang();
                    if (localea.equals("tg")) localea = "ru";
                    chatFullDate = new SimpleDateFormat("d MMMM yyyy", new Locale(localea));
                }
                return chatFullDate.format(date);
            } catch (Exception e) {
                // Any formatting failure is printed and falls through to the empty string below.
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Picks the pattern from calendar fields and builds a new formatter on each call. Another year
     * gives month and year, the same day gives 24-hour H:mm, and any other day this year gives
     * month and day.
     */
    public static String formatTime(long time) {
        SimpleDateFormat format;
        String locale = AndroidUtils.getLang();
        if (locale.equals("tg")) locale = "ru";
        Locale locale1 = new Locale(locale);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        Calendar curDate = Calendar.getInstance();
        curDate.setTimeInMillis(System.currentTimeMillis());
        // The year is compared first because DAY_OF_YEAR alone would also match the same date in a
        // different year.
        if (date.get(Calendar.YEAR) != curDate.get(Calendar.YEAR)) {
            format = new SimpleDateFormat("MMM yyyy", locale1);
        } else if (date.get(Calendar.DAY_OF_YEAR) == curDate.get(Calendar.DAY_OF_YEAR)) {
            format = new SimpleDateFormat("H:mm", locale1);
        } else {
            format = new SimpleDateFormat("MMM d", locale1);
        }
        return format.format(time);
    }

    /**
     * Builds the shortest relative label from plural resources, using the absolute distance so
     * future times read like past ones. Under an hour it gives whole minutes, under a day whole
     * hours, under a week calendar days, and otherwise a DateUtils date. Division floors, so 1h59m
     * gives 1 hour.
     */
    public static CharSequence getShortRelativeTimeSpanString(long time) {
        long now = System.currentTimeMillis();
        long duration = Math.abs(now - time);

        Context c = getContext();
        int res;
        long count;
        if (duration < HOUR_IN_MILLIS) {
            count = duration / MINUTE_IN_MILLIS;
            res = R.plurals.num_minutes_ago;
        } else if (duration < DAY_IN_MILLIS) {
            count = duration / HOUR_IN_MILLIS;
            res = R.plurals.num_hours_ago;
        } else if (duration < WEEK_IN_MILLIS) {
            // These are calendar days. If now is Tuesday 01:00, a time 30 hours back on Sunday at
            // 19:00 crosses two midnights and gives 2.
            count = getNumberOfDaysPassed(time, now);
            res = R.plurals.num_days_ago;
        } else {
            return DateUtils.formatDateRange(c, time, time, DateUtils.FORMAT_ABBREV_RELATIVE
                    | DateUtils.FORMAT_ABBREV_MONTH);
        }
        // The int cast only selects the plural form; the template still receives the long count.
        String template = c.getResources().getQuantityString(res, (int) count);
        return String.format(template, count);
    }

    public static CharSequence getRelativeTimeSpanString(long time) {
        long now = System.currentTimeMillis();
        // This branch is also taken for any future time, because the difference is then negative.
        if (now - time < MINUTE_IN_MILLIS) {
            return getContext().getResources().getText(R.string.posted_just_now);
        } else {
            try {
                return DateUtils.getRelativeTimeSpanString(time, now,
                        MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } catch (NullPointerException e) {
                return getShortRelativeTimeSpanString(time);
            }
        }
    }

    /**
     * Always uses the full older-than-a-year form, a numeric date with year plus time, whatever
     * the age of the timestamp. It uses the configuration locale and the device 12/24-hour
     * setting.
     */
    public static CharSequence getMessageDetailsTimeString(long time) {
        Context context = getContext();
        int timeFormat;
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            timeFormat = FORCE_24_HOUR;
        } else {
            timeFormat = FORCE_12_HOUR;
        }
        return getOlderThanAYearTimestamp(
                time,
                context.getResources().getConfiguration().locale,
                false,
                timeFormat);
    }

    /**
     * Turns the device 12/24-hour setting into FORCE_24_HOUR or FORCE_12_HOUR, then runs the age
     * cascade in getTimestamp against the current time.
     */
    private static CharSequence getTimeString(long time, boolean generateShortString, boolean useLsPeriodToday) {
        Context c = getContext();
        int timeFormat;
        if (android.text.format.DateFormat.is24HourFormat(c)) {
            timeFormat = FORCE_24_HOUR;
        } else {
            timeFormat = FORCE_12_HOUR;
        }

        return getTimestamp(
                time,
                System.currentTimeMillis(),
                generateShortString,
                c.getResources().getConfiguration().locale,
                timeFormat,
                useLsPeriodToday);
    }

    /**
     * Gives the clock time only: HH:mm under the 24-hour setting, otherwise h:mm a, in the default
     * locale.
     */
    public static CharSequence getChatDetailsTime(long timestamp) {
        Context c = getContext();
        SimpleDateFormat simpleDateFormat;
        if (android.text.format.DateFormat.is24HourFormat(c)) {
            simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            simpleDateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        }
        return simpleDateFormat.format(new Date(timestamp));
    }

    private static CharSequence getLessThanAMinuteOldTimeString(boolean generateShortString) {
        Context c = getContext();
        // The short form uses posted_just_now and the long form posted_now.
        return c.getResources().getText(generateShortString ? R.string.posted_just_now : R.string.posted_now);
    }

    private static CharSequence getLessThanAnHourOldTimeString(long timeDiff, int timeFormat) {
        // Whole minutes, floored, so 59 min 59 s gives 59.
        long count = timeDiff / MINUTE_IN_MILLIS;
        Context c = getContext();
        String minute = c.getResources().getQuantityString(R.plurals.num_minutes_ago, (int) count);
        return String.format(minute, count);
    }

    private static CharSequence getTodayTimeStamp(long time, int timeFormat) {
        // FORCE_12_HOUR (64) and FORCE_24_HOUR (128) take the bit values DateUtils uses for its
        // 12- and 24-hour flags, so timeFormat is OR'd straight into the flag set.
        int dateFlags = DateUtils.FORMAT_SHOW_TIME | timeFormat;

        Context c = getContext();
        return DateUtils.formatDateTime(c, time, dateFlags);
    }

    private static CharSequence getExplicitFormattedTime(long time, int timeFormat,
                                                         String timeFormat24, String timeFormat12) {
        SimpleDateFormat sdf;
        // Mask test: the 24-hour pattern is used only when the FORCE_24_HOUR bit is set, otherwise
        // the 12-hour one. The formatter uses the default locale.
        if ((timeFormat & FORCE_24_HOUR) == FORCE_24_HOUR) {
            sdf = new SimpleDateFormat(timeFormat24);
        } else {
            sdf = new SimpleDateFormat(timeFormat12);
        }

        return sdf.format(new Date(time));
    }

    private static CharSequence getThisWeekTimestamp(long time, Locale locale,
                                                     boolean generateShortString, int timeFormat) {
        Context c = getContext();
        int dateFlags;
        if (generateShortString) {
            // The short form shows only the abbreviated weekday.
            dateFlags = DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY | timeFormat;
            return DateUtils.formatDateTime(c, time, dateFlags);
        } else if (locale.equals(Locale.US)) {
            // The US locale uses fixed patterns. For example, "EEE h:mmaa" gives the weekday,
            // hour, minutes and an AM/PM marker with no space before it.
            return getExplicitFormattedTime(time, timeFormat, "EEE HH:mm", "EEE h:mmaa");
        } else {
            dateFlags = DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_TIME | timeFormat;
            return DateUtils.formatDateTime(c, time, dateFlags);
        }
    }

    private static CharSequence getThisYearTimestamp(long time, Locale locale,
                                                     boolean generateShortString, int timeFormat) {
        Context c = getContext();
        int dateFlags;
        if (generateShortString) {
            // The short form shows the abbreviated month and the day, with the year left out.
            dateFlags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_NO_YEAR | timeFormat;
            return DateUtils.formatDateTime(c, time, dateFlags);
        } else if (locale.equals(Locale.US)) {
            return getExplicitFormattedTime(time, timeFormat, "MMM d, HH:mm", "MMM d, h:mmaa");
        } else {
            dateFlags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_TIME | timeFormat;
            return DateUtils.formatDateTime(c, time, dateFlags);
        }
    }

    private static CharSequence getOlderThanAYearTimestamp(long time, Locale locale,
                                                           boolean generateShortString, int timeFormat) {
        Context c = getContext();
        int dateFlags;
        if (generateShortString) {
            if (locale.equals(Locale.US)) {
                // Both patterns are the same here, so the 12/24-hour setting has no effect.
                return getExplicitFormattedTime(time, timeFormat, "M/d/yy", "M/d/yy");
            } else {
                dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_NUMERIC_DATE;
                return DateUtils.formatDateTime(c, time, dateFlags);
            }
        } else if (locale.equals(Locale.US)) {
            return getExplicitFormattedTime(
                    time, timeFormat, "M/d/yy, HH:mm", "M/d/yy, h:mmaa");
        } else {
            dateFlags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME | timeFormat;
            return DateUtils.formatDateTime(c, time, dateFlags);
        }
    }

    /**
     * Runs an age cascade, checked in order: under a minute, under an hour, same calendar day,
     * under a week, under 52 weeks (364 days), else older. useLsPeriodToday skips the first two
     * steps, so a recent time shows its clock time instead of now or minutes ago. Example: now is
     * 01:00 and the time is 23:00 the day before. It is 2 hours old, so not under an hour, and one
     * calendar day apart, so it reaches the week branch and shows a weekday.
     */
    private static CharSequence getTimestamp(long time, long now, boolean useShortTimeString,
                                             Locale locale, int timeFormat, boolean useLsPeriodToday) {
        long timeDiff = now - time;

        CharSequence timeString;
        // A future time has a negative difference, so it lands here when this step is enabled.
        if (!useLsPeriodToday && timeDiff < MINUTE_IN_MILLIS) {
            timeString = getLessThanAMinuteOldTimeString(useShortTimeString);
        } else if (!useLsPeriodToday && timeDiff < HOUR_IN_MILLIS) {
            timeString = getLessThanAnHourOldTimeString(timeDiff, timeFormat);
        } else if (getNumberOfDaysPassed(time, now) == 0L) {
            timeString = getTodayTimeStamp(time, timeFormat);
        } else if (timeDiff < WEEK_IN_MILLIS) {
            timeString = getThisWeekTimestamp(time, locale, useShortTimeString, timeFormat);
        } else if (timeDiff < 52 * WEEK_IN_MILLIS) {
            timeString = getThisYearTimestamp(time, locale, useShortTimeString, timeFormat);
        } else {
            timeString = getOlderThanAYearTimestamp(time, locale, useShortTimeString, timeFormat);
        }

        return timeString;
    }

    /**
     * Zero or negative timestamps give an empty string. A time within 30 seconds, or any future
     * time, shows posted_just_now. Today gives HH:mm, the current week the abbreviated weekday,
     * this year the month and two-digit day, and another year adds the year.
     */
    public static CharSequence getChatTime(long timestamp) {

        if (timestamp <= 0) {
            return "";
        }

        java.util.Date res = new java.util.Date(timestamp);
        Calendar targetC = Calendar.getInstance();
        targetC.setTime(res);

        String localea = AndroidUtils.getLang();
        if (localea.equals("tg")) localea = "ru";
        if (System.currentTimeMillis() - timestamp < 30000) {
            return getContext().getResources().getText(R.string.posted_just_now);
        } else {
            // DateUtils.isToday is checked before isCurrentWeek, so today's times never show a
            // weekday.
            if (DateUtils.isToday(timestamp)) {
                return new SimpleDateFormat("HH:mm", new Locale(localea)).format(res);
            } else if (isCurrentWeek(timestamp)) {
                return new SimpleDateFormat("EEE", new Locale(localea)).format(res);
            } else {
                // targetC holds the timestamp's fields, and only YEAR is compared to decide
                // whether the year is shown.
                if (targetC.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
                    return new SimpleDateFormat("MMM dd, yyyy", new Locale(localea)).format(res);
                } else {
                    return new SimpleDateFormat("MMM dd", new Locale(localea)).format(res);
                }
            }
        }
    }

    /**
     * Same branching as getChatTime, but every pattern after the just-now case also carries HH:mm.
     */
    public static CharSequence getCallTime(long timestamp) {

        if (timestamp <= 0) {
            return "";
        }

        java.util.Date res = new java.util.Date(timestamp);
        Calendar targetC = Calendar.getInstance();
        targetC.setTime(res);

        String localea = AndroidUtils.getLang();
        if (localea.equals("tg")) localea = "ru";
        if (System.currentTimeMillis() - timestamp < 30000) {
            return getContext().getResources().getText(R.string.posted_just_now);
        } else {
            if (DateUtils.isToday(timestamp)) {
                return new SimpleDateFormat("HH:mm", new Locale(localea)).format(res);
            } else if (isCurrentWeek(timestamp)) {
                return new SimpleDateFormat("EEE, HH:mm", new Locale(localea)).format(res);
            } else {
                if (targetC.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
                    return new SimpleDateFormat("MMM dd yyyy,HH:mm", new Locale(localea)).format(res);
                } else {
                    return new SimpleDateFormat("MMM dd, HH:mm", new Locale(localea)).format(res);
                }
            }
        }
    }

    /**
     * Calendar can number the last days of December as week 1, the same number as early January of
     * that year. Same week and year alone could therefore match dates almost a year apart, and the
     * under-a-week distance check rules that out. Week boundaries follow the default locale's
     * first day of the week.
     */
    public static boolean isCurrentWeek(long timestamp) {
        Calendar c1 = Calendar.getInstance(); // today
        Calendar c2 = Calendar.getInstance();
        java.util.Date res = new java.util.Date(timestamp);
        c2.setTime(res);

        return c1.get(Calendar.WEEK_OF_YEAR) == c2.get(Calendar.WEEK_OF_YEAR) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && Math.abs(c1.getTimeInMillis() - timestamp) < WEEK_IN_MILLIS;
    }

}
