/*
 * Turns timestamps and durations into display text for the chat UI. Durations become plural hour,
 * minute and second phrases, and timestamps become chat-list, call, "ago" and tiered forms chosen
 * by how old the time is: under a minute, under an hour, today, this week, this year, or older.
 * Most methods take the app context from ChatUiController and the language from NCPCore, mapping
 * "tg" to "ru" before building a Locale. Calendar-day differences come from getNumberOfDaysPassed,
 * which reuses one static Time object under a class-level lock. chatDate and chatFullDate are
 * built on first use and keep the language seen at that moment.
 */
package nexus.chatui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nexus.chatui.ChatUiController;
import nexus.chatui.R;
import nexus.core.NCPCore;

public class Dates {

    /**
     * Holds only static members; the private constructor blocks instances.
     */
    private Dates() {
    }

    /**
     * Lets the formatters below reach resources and the 12/24-hour setting without callers passing
     * a Context.
     */
    private static Context getContext() {
        return ChatUiController.getAppContext();
    }

    /**
     * sec is in seconds, and the parts are split greedily from the largest unit. For 3725 it
     * yields 1 hour, 2 minutes, 5 seconds, joined as "<hours> <minutes>, <seconds>". A space goes
     * only between hours and minutes, and ", " goes before seconds when any larger unit was
     * written.
     */
    public static String formatDuration(Context context, long sec){
        Resources res = context.getResources();
        long millis = sec * 1000;
        if(millis > 0) {
            int hours = 0;
            int minutes = 0;
            // Converts back to whole seconds, so the result is the same as sec for positive input.
            int seconds = (int)(millis / 1000);
            if(seconds >= 3600) {
                hours = seconds / 3600;
                // The remainder after hours feeds the minutes step; 3725 leaves 125, then 5 after
                // minutes.
                seconds -= (hours*3600);
            }
            if(seconds >= 60) {
                minutes = seconds / 60;
                seconds -= (minutes*60);
            }
            StringBuilder duration = new StringBuilder();
            try {
                if(hours > 0) {
                    duration.append(res.getQuantityString(R.plurals.duration_hours, hours, hours));
                }
                if(minutes > 0) {
                    if(hours > 0) {
                        duration.append(" ");
                    }
                    duration.append(res.getQuantityString(R.plurals.duration_minutes, minutes, minutes));
                }
                if(seconds > 0) {
                    if(hours > 0 || minutes > 0) {
                        duration.append(", ");
                    }
                    duration.append(res.getQuantityString(R.plurals.duration_seconds, seconds, seconds));
                }
            } catch (Resources.NotFoundException e) {
                return "";
            }
            return duration.toString();
        } else {
            // Zero and negative inputs both give the zero-seconds phrase.
            return res.getQuantityString(R.plurals.duration_seconds, 0, 0);
        }
    }

    /**
     * These mirror the DateUtils constants so callers can use Dates alone.
     */
    public static final long MINUTE_IN_MILLIS = DateUtils.MINUTE_IN_MILLIS;
    public static final long HOUR_IN_MILLIS = DateUtils.HOUR_IN_MILLIS;
    public static final long DAY_IN_MILLIS = DateUtils.DAY_IN_MILLIS;
    public static final long WEEK_IN_MILLIS = DateUtils.WEEK_IN_MILLIS;
    public static final long SECOND_IN_MILLIS = DateUtils.SECOND_IN_MILLIS;
    /**
     * The FORCE flags are OR-ed into DateUtils format flags, and getExplicitFormattedTime tests
     * the FORCE_24_HOUR bit to pick a pattern.
     */
    public static final int FORCE_24_HOUR = DateUtils.FORMAT_24HOUR;
    public static final int FORCE_12_HOUR = DateUtils.FORMAT_12HOUR;

    /**
     * Built lazily by formatChatActionDate with the language current at that call; later language
     * changes do not rebuild them.
     */
    private static SimpleDateFormat chatDate = null;
    private static SimpleDateFormat chatFullDate = null;

    /**
     * Converts each instant to a Julian day number using the local UTC offset at that instant and
     * returns the absolute difference, so argument order does not matter. For example, 23:50 and
     * 00:10 the next day give 1, although only 20 minutes apart.
     */
    public static synchronized long getNumberOfDaysPassed(long thenTimeMillis, long nowTimeMillis) {
        if (sThenTime == null) {
            sThenTime = new Time();
        }
        // set() must run before gmtoff is read so the offset matches this instant, which matters
        // across daylight-saving changes.
        sThenTime.set(thenTimeMillis);
        long thenJulianDay =
                Time.getJulianDay(thenTimeMillis, sThenTime.gmtoff);

        sThenTime.set(nowTimeMillis);
        long nowJulianDay =
                Time.getJulianDay(nowTimeMillis, sThenTime.gmtoff);

        return Math.abs(nowJulianDay - thenJulianDay);
    }

    public static String formatChatActionDate(long date) {
        // The arguments are reversed from the declared order, which has no effect because
        // getNumberOfDaysPassed takes an absolute value.
        if (getNumberOfDaysPassed(System.currentTimeMillis(), date) == 0)
            return ChatUiController.getAppContext().getString(R.string.today);

        String lang = NCPCore.Companion.getCurrentLanguage();
        if (chatDate == null) {
            // This mapping runs only when the formatter is first built, so lang can still be "tg"
            // afterwards.
            if (lang.equals("tg"))
                lang = "ru";
            chatDate = new SimpleDateFormat("d MMMM", new Locale(lang));
        }

        try {
            Calendar datecur = Calendar.getInstance();
            datecur.setTimeInMillis(date);

            // Dates within 365 days in either direction get day and month, such as "5 March";
            // older or further-future dates add the year.
            if (Math.abs(System.currentTimeMillis() - date) < 365 * DAY_IN_MILLIS)
                return chatDate.format(date);

            if (chatFullDate == null) {
                // Repeated here because lang is unmapped whenever chatDate already existed.
                if (lang.equals("tg"))
                    lang = "ru";
                chatFullDate = new SimpleDateFormat("d MMMM yyyy", new Locale(lang));
            }
            return chatFullDate.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Uses the default time zone. A different year gives "MMM yyyy", the same day of the same year
     * gives "H:mm", and any other day this year gives "MMM d".
     */
    public static String formatTime(long time) {

        String lang = NCPCore.Companion.getCurrentLanguage();
        if (lang.equals("tg"))
            lang = "ru";
        Locale locale = new Locale(lang);

        final java.util.Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        final java.util.Calendar todayCal = Calendar.getInstance();
        todayCal.setTimeInMillis(System.currentTimeMillis());

        final java.text.SimpleDateFormat dateFormat;
        if (cal.get(java.util.Calendar.YEAR) != todayCal.get(java.util.Calendar.YEAR)) {
            dateFormat = new java.text.SimpleDateFormat("MMM yyyy", locale);
        } else if (cal.get(java.util.Calendar.DAY_OF_YEAR) == todayCal.get(java.util.Calendar.DAY_OF_YEAR)) {
            dateFormat = new java.text.SimpleDateFormat("H:mm", locale);
        } else {
            dateFormat = new java.text.SimpleDateFormat("MMM d", locale);
        }
        return dateFormat.format(time);
    }

    /**
     * Scratch object shared across calls, touched only inside the synchronized
     * getNumberOfDaysPassed.
     */
    private static Time sThenTime;

    /**
     * Uses the absolute difference, so future times read the same as past ones. Minutes and hours
     * are floored, so 90 minutes gives 1 hour. Days count calendar days, so 30 hours ago can read
     * as 2 days. From 7 days onward it falls back to an abbreviated date.
     */
    public static CharSequence getShortRelativeTimeSpanString(long time){
        long now = System.currentTimeMillis();
        long duration = Math.abs(now - time);
        long count;
        Context context = getContext();
        int resId;
        if (duration < 60 * MINUTE_IN_MILLIS) {
            count = duration / MINUTE_IN_MILLIS;
            resId = R.plurals.num_minutes_ago;
        } else if (duration < 24 * HOUR_IN_MILLIS) {
            count = duration / HOUR_IN_MILLIS;
            resId = R.plurals.num_hours_ago;
        } else if (duration < 7 * DAY_IN_MILLIS) {
            count = getNumberOfDaysPassed(time, now);
            resId = R.plurals.num_days_ago;
        } else {
            return DateUtils.formatDateRange(context, time, time,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
        }
        // The plural form is chosen with the count narrowed to int, and the format string is then
        // filled with the long count.
        String format = context.getResources().getQuantityString(resId, (int)count);
        return String.format(format, count);
    }

    public static CharSequence getRelativeTimeSpanString(long time){
        long now = System.currentTimeMillis();
        // Future times give a negative difference and so also show the "just now" text.
        if (now - time < MINUTE_IN_MILLIS) {
            return getContext().getResources().getText(R.string.posted_just_now);
        } else {
            try {
                return DateUtils.getRelativeTimeSpanString(time, now,
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } catch (NullPointerException e) {
                // If DateUtils throws NullPointerException, the local short formatter gives a
                // comparable result.
                return getShortRelativeTimeSpanString(time);
            }
        }
    }

    /**
     * Always uses the numeric date-and-time form, whatever the age, with the device 12/24-hour
     * setting and the configuration locale.
     */
    public static CharSequence getMessageDetailsTimeString(long when) {
        Context context = getContext();
        final int format24or12;
        if (DateFormat.is24HourFormat(context)) {
            format24or12 = FORCE_24_HOUR;
        } else {
            format24or12 = FORCE_12_HOUR;
        }
        return Dates.getOlderThanAYearTimestamp(when, context.getResources().getConfiguration().locale, false, format24or12);
    }

    /**
     * Feeds getTimestamp with the current time. minPeriodToday is passed through and, when set,
     * skips the minute and hour tiers there.
     */
    private static CharSequence getTimeString(long when, boolean abbreviated, boolean minPeriodToday) {
        Context context = getContext();
        final int format24or12;
        if (DateFormat.is24HourFormat(context)) {
            format24or12 = FORCE_24_HOUR;
        } else {
            format24or12 = FORCE_12_HOUR;
        }
        return Dates.getTimestamp(when, System.currentTimeMillis(), abbreviated,
                context.getResources().getConfiguration().locale, format24or12, minPeriodToday);
    }

    /**
     * Shows only the clock time, in 24-hour or 12-hour-with-marker form, in the default locale.
     */
    public static CharSequence getChatDetailsTime(long date) {
        Context context = getContext();
        SimpleDateFormat formattedDate;
        if (DateFormat.is24HourFormat(context)) {
            formattedDate = new SimpleDateFormat("HH:mm", Locale.getDefault());

        } else {
            formattedDate = new SimpleDateFormat("h:mm a", Locale.getDefault());
        }
        return formattedDate.format(new Date(date));

    }

    private static CharSequence getLessThanAMinuteOldTimeString(boolean abbreviated) {
        return abbreviated ? getContext().getResources().getText(R.string.posted_just_now) :
                getContext().getResources().getText(R.string.posted_now);
    }

    /**
     * Minutes are floored, so 150000 ms gives 2.
     */
    private static CharSequence getLessThanAnHourOldTimeString(long timeDiff, int format) {
        long minutes = timeDiff / MINUTE_IN_MILLIS;
        String minutesPattern = getContext().getResources().getQuantityString(R.plurals.num_minutes_ago, (int) minutes);
        return String.format(minutesPattern, minutes);
    }

    private static CharSequence getTodayTimeStamp(long then, int format) {
        return DateUtils.formatDateTime(getContext(), then, DateUtils.FORMAT_SHOW_TIME | format);
    }

    /**
     * Tests the 24-hour bit within a combined flag set; any value without it uses the 12-hour
     * pattern. The formatter uses the default locale.
     */
    private static CharSequence getExplicitFormattedTime(long when, int format, String format24, String format12) {
        SimpleDateFormat formatter;
        if ((format & FORCE_24_HOUR) == FORCE_24_HOUR) {
            formatter = new SimpleDateFormat(format24);
        } else {
            formatter = new SimpleDateFormat(format12);
        }
        Date thenDate = new Date(when);
        return formatter.format(thenDate);
    }

    private static CharSequence getThisWeekTimestamp(long then, Locale locale,
                                                     boolean abbreviated, int format) {
        Context context = getContext();
        // The abbreviated form shows the weekday alone, with no time.
        if (abbreviated) {
            return DateUtils.formatDateTime(context, then,
                    DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY | format);
        }
        // US English uses a fixed pattern such as "Tue 3:05PM"; other locales get weekday and time
        // from DateUtils.
        if (locale.equals(Locale.US)) {
            return getExplicitFormattedTime(then, format, "EEE HH:mm", "EEE h:mmaa");
        } else {
            return DateUtils.formatDateTime(context, then,
                    DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_TIME | format);
        }
    }

    private static CharSequence getThisYearTimestamp(long then, Locale locale,
                                                     boolean abbreviated, int format) {
        Context context = getContext();
        // The abbreviated form is month and day only; the full forms add the time.
        if (abbreviated) {
            return DateUtils.formatDateTime(context, then,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH | format);
        }
        if (locale.equals(Locale.US)) {
            return getExplicitFormattedTime(then, format, "MMM d, HH:mm", "MMM d, h:mmaa");
        } else {
            return DateUtils.formatDateTime(context, then,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH
                            | DateUtils.FORMAT_SHOW_TIME | format);
        }
    }

    private static CharSequence getOlderThanAYearTimestamp(long then, Locale locale,
                                                           boolean abbreviated, int format) {
        Context context = getContext();
        if (abbreviated) {
            // The abbreviated US pattern is the same for both hour modes, since it carries no
            // time.
            if (locale.equals(Locale.US)) {
                return getExplicitFormattedTime(then, format, "M/d/yy", "M/d/yy");
            } else {
                return DateUtils.formatDateTime(context, then,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
            }
        } else if (locale.equals(Locale.US)) {
            return getExplicitFormattedTime(then, format, "M/d/yy, HH:mm", "M/d/yy, h:mmaa");
        } else {
            return DateUtils.formatDateTime(context, then, DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE
                    | DateUtils.FORMAT_SHOW_TIME | format);
        }
    }

    private static CharSequence getTimestamp(long then, long now, boolean abbreviated,
                                             Locale locale, int format,
                                             boolean minPeriodToday) {
        long timeDiff = now - then;
        // With minPeriodToday set, recent times skip "now" and "N minutes ago" and show the clock
        // time instead. A future time gives a negative difference and takes the first branch when
        // this is not set.
        if (!minPeriodToday && timeDiff < MINUTE_IN_MILLIS) {
            return getLessThanAMinuteOldTimeString(abbreviated);
        } else if (!minPeriodToday && timeDiff < HOUR_IN_MILLIS) {
            return getLessThanAnHourOldTimeString(timeDiff, format);
        } else {
            long days = getNumberOfDaysPassed(then, now);
            // The same calendar day is checked before the week tier, so a time 3 hours ago still
            // shows as a clock time. After midnight, yesterday 23:00 seen at 01:00 has days equal
            // to 1 and a 2-hour difference, so it takes the week form.
            if (days == 0) {
                return getTodayTimeStamp(then, format);
            } else if (timeDiff < WEEK_IN_MILLIS) {
                return getThisWeekTimestamp(then, locale, abbreviated, format);
            } else if (timeDiff < 52 * WEEK_IN_MILLIS) {
                return getThisYearTimestamp(then, locale, abbreviated, format);
            } else {
                return getOlderThanAYearTimestamp(then, locale, abbreviated, format);
            }
        }
    }

    public static CharSequence getChatTime(long thenTimeMillis) {
        CharSequence charSequence = "";
        // Zero or negative input gives an empty string.
        if (thenTimeMillis <= 0) {
            return charSequence;
        }
        Date time = new Date(thenTimeMillis);
        java.util.Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        SimpleDateFormat locFormatter;
        String lang = NCPCore.Companion.getCurrentLanguage();
        if (lang.equals("tg"))
            lang = "ru";
        // Within 30 seconds, including any future time, it shows "just now". After that: today
        // gives "HH:mm", the current week gives the weekday name, this year gives "MMM dd", and
        // anything earlier adds the year.
        if (System.currentTimeMillis() - thenTimeMillis < 30 * 1000) {
            return getContext().getResources().getText(R.string.posted_just_now);
        } else if (DateUtils.isToday(thenTimeMillis)) {
            locFormatter = new SimpleDateFormat("HH:mm", new Locale(lang));
            charSequence = locFormatter.format(time);
        } else if (isCurrentWeek(thenTimeMillis)) {
            locFormatter = new SimpleDateFormat("EEE", new Locale(lang));
            charSequence = locFormatter.format(time);
        } else if (cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            locFormatter = new SimpleDateFormat("MMM dd", new Locale(lang));
            charSequence = locFormatter.format(time);
        } else {
            locFormatter = new SimpleDateFormat("MMM dd, yyyy", new Locale(lang));
            charSequence = locFormatter.format(time);
        }
        return charSequence;
    }

    public static CharSequence getCallTime(long thenTimeMillis) {
        CharSequence charSequence = "";
        if (thenTimeMillis <= 0) {
            return charSequence;
        }
        Date time = new Date(thenTimeMillis);
        java.util.Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        SimpleDateFormat locFormatter;

        String lang = NCPCore.Companion.getCurrentLanguage();
        if (lang.equals("tg"))
            lang = "ru";

        // The same tiers as getChatTime, but each tier past today also carries the time, such as
        // "Tue, 14:05".
        if (System.currentTimeMillis() - thenTimeMillis < 30 * 1000) {
            return getContext().getResources().getText(R.string.posted_just_now);
        } else if (DateUtils.isToday(thenTimeMillis)) {
            locFormatter = new SimpleDateFormat("HH:mm", new Locale(lang));
            charSequence = locFormatter.format(time);
        } else if (isCurrentWeek(thenTimeMillis)) {
            locFormatter = new SimpleDateFormat("EEE, HH:mm", new Locale(lang));
            charSequence = locFormatter.format(time);
        } else if (cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            locFormatter = new SimpleDateFormat("MMM dd, HH:mm", new Locale(lang));
            charSequence = locFormatter.format(time);
        } else {
            locFormatter = new SimpleDateFormat("MMM dd yyyy,HH:mm", new Locale(lang));
            charSequence = locFormatter.format(time);
        }
        return charSequence;
    }

    public static boolean isCurrentWeek(long when) {
        Calendar cal = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        cal.setTime(new Date(when));
        // All three must hold: the same week number and year in the default Calendar, and less
        // than 7 days apart in either direction.
        return cal.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR) &&
                cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                Math.abs(now.getTimeInMillis() - when) < WEEK_IN_MILLIS;
    }
}
