package app.db;

import android.annotation.SuppressLint;
import android.text.format.DateUtils;

import app.resources.StringResources;

import im.twogo.godroid.GoApp;

import java.util.TimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Calendar and DateUtils use the device's default time zone; only the UTC methods fix the zone.
 */
public abstract class TimeFormatter {
    @SuppressLint("SimpleDateFormat")
    public static String formatFileDate(long fileTime) {
        CharSequence t;
        // A time of 0 means "no time" and gives an empty string. Any slashes in the localized date
        // become dashes.
        if (fileTime != 0) {
            var date = new Date(fileTime);
            t = DateUtils.formatDateTime(GoApp.getInstance(), date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
        } else {
            t = "";
        }
        return t.toString().replace("/", "-");
    }

    public static String formatShortDateTime(long fileTime) {
        if (fileTime == 0) {
            return "";
        }
        var date = new Date(fileTime);
        return DateUtils.formatDateTime(GoApp.getInstance(), date.getTime(), DateUtils.FORMAT_SHOW_TIME);
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatNowUtc() {
        // GMT and UTC have the same offset here. The output has milliseconds, but parseUtcDate's
        // pattern does not: DateFormat.parse ignores the trailing ".SSS", so a round trip drops
        // the milliseconds.
        var f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(System.currentTimeMillis());
    }

    @SuppressLint("SimpleDateFormat")
    public static Date parseUtcDate(String date) {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (ViewUtils.hasLength(date)) {
            try {
                return df.parse(date);
            } catch (ParseException ignored) {
            }
        }
        // Empty or unparsable input falls back to the epoch
        return new Date(0);
    }

    /**
     * Calculates the number of milliseconds until local midnight
     *
     * @return A long value, number of milliseconds til local midnight
     */
    public static long millisUntilMidnight() {
        // Usually close to 86400000 or less. Across a daylight-saving change, the time to the next
        // local midnight can differ by the shift.
        return tomorrowMidnightMillis() - System.currentTimeMillis();
    }

    /**
     * The checks run in order and each match overwrites the last, so the later checks win. A
     * previous-year timestamp from within six days therefore ends up as a weekday, "yesterday" or
     * a time, not the year. The difference is absolute, so future timestamps are treated like past
     * ones. Thresholds: 518400000 is 6 days, 86400000 is 1 day, 43200000 is 12 hours, 172800000 is
     * 48 hours, 120000 is 2 minutes.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatRelativeTime(
        long timeStamp) {
        if (timeStamp == 0) {
            return "";
        }

        long nowTime = System.currentTimeMillis();
        String timeFormat = "";
        long epochDifference = Math.abs(nowTime - timeStamp); // in milliseconds

        Calendar timeStampCalendar = Calendar.getInstance();
        Calendar nowTimeCalendar = Calendar.getInstance();

        timeStampCalendar.setTimeInMillis(timeStamp);
        nowTimeCalendar.setTimeInMillis(nowTime);

        // from a previous year, show the year
        if (nowTimeCalendar.get(Calendar.YEAR)
                - timeStampCalendar.get(Calendar.YEAR) >= 1) {
            timeFormat = String.valueOf(timeStampCalendar.get(Calendar.YEAR));
        }

        // if six days or more in the same year, show date.
        if ((epochDifference >= 518400000 && (nowTimeCalendar.get(Calendar.YEAR) == timeStampCalendar
            .get(Calendar.YEAR)))) {
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
            timeFormat = sdf.format(timeStampCalendar.getTime());
        }

        // if between one and six days, show the weekday.
        if ((epochDifference > 86400000 && epochDifference < 518400000)) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
            timeFormat = sdf.format(timeStampCalendar.getTime());
        }

        // if between 12 and 48 hours and on the previous weekday, show yesterday
        if (epochDifference >= 43200000 && epochDifference < 172800000) {
            int tempDays = timeStampCalendar.get(Calendar.DAY_OF_WEEK);
            if ((nowTimeCalendar.get(Calendar.DAY_OF_WEEK) - tempDays + 7) % 7 == 1) {
                timeFormat = GoApp.getInstance().getResources().getString(StringResources.time_yesterday_capitalised);
            }
        }

        // if more than 2 minutes and either less than 12 hours or the same day, show time
        if (epochDifference > 120000) {
            boolean sameDay = timeStampCalendar.get(Calendar.YEAR) == nowTimeCalendar.get(
                Calendar.YEAR) && timeStampCalendar.get(Calendar.DAY_OF_YEAR) == nowTimeCalendar
                .get(Calendar.DAY_OF_YEAR);
            if (epochDifference < 43200000 || sameDay) {
                timeFormat = DateUtils.formatDateTime(GoApp.getInstance(), timeStamp, DateUtils.FORMAT_SHOW_TIME);
            }
        }

        // if less than / equals 2 minutes
        if (epochDifference <= 120000) {
            timeFormat = GoApp.getInstance().getResources().getString(StringResources.time_now);
        }

        return timeFormat;
    }

    /**
     * Returns null for 0 and for any timestamp not strictly in the past, including exactly now.
     */
    public static String formatRelativeOrNull(long ts) {
        if (ts == 0) {
            return null;
        }
        long now = System.currentTimeMillis();
        var dif = now - ts;
        if (dif <= 0) {
            return null;
        }
        return formatRelativeBetween(ts, now);
    }

    /**
     * Formats a given timestamp relative to the given current time.
     *
     * @param ts  the desired timestamp
     * @param now the current time
     * @return the formated timestamp
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatRelativeBetween(
        long ts,
        long now) {
        Calendar tsCalendar = Calendar.getInstance();
        Calendar nowTimeCalendar = Calendar.getInstance();

        tsCalendar.setTimeInMillis(ts);
        nowTimeCalendar.setTimeInMillis(now);

        var dif = Math.abs(now - ts); // in milliseconds

        String timeFormat = "";

        String time = DateUtils.formatDateTime(GoApp.getInstance(),
            ts, DateUtils.FORMAT_SHOW_TIME);

        // Every branch here except "moments ago" appends " at " and the local time.
        if (nowTimeCalendar.get(Calendar.YEAR) - tsCalendar.get(Calendar.YEAR) >= 1) {
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
            timeFormat = sdf.format(tsCalendar.getTime()) + " at " + time;
        }

        // if six days or more in the same year, show date.
        if ((dif >= 518400000 && (nowTimeCalendar.get(Calendar.YEAR) == tsCalendar
            .get(Calendar.YEAR)))) {
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
            timeFormat = sdf.format(tsCalendar.getTime()) + " at " + time;
        }

        // if more than 1 day already, show the weekday.
        if ((dif > 86400000 && dif < 518400000)) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE");
            timeFormat = sdf.format(tsCalendar.getTime()) + " at " + time;
        }

        // if between 2 minutes and 48 hours and on the previous weekday, show yesterday
        if (dif >= 120000 && dif < 172800000) {
            int tempDays = tsCalendar.get(Calendar.DAY_OF_WEEK);
            if ((nowTimeCalendar.get(Calendar.DAY_OF_WEEK) - tempDays + 7) % 7 == 1) {
                timeFormat = GoApp.getInstance().getResources().getString(StringResources.time_yesterday_capitalised) + " at " + time;
            }
        }

        //--- If activity is today but over two minutes.
        boolean sameDay = tsCalendar.get(Calendar.YEAR) == nowTimeCalendar.get(Calendar.YEAR)
            && tsCalendar.get(Calendar.DAY_OF_YEAR) == nowTimeCalendar.get(Calendar.DAY_OF_YEAR);
        // Any same-day timestamp older than two minutes shows "today", with no 12-hour limit as
        // formatRelativeTime has.
        if (dif > 120000 && sameDay) {
            timeFormat = GoApp.getInstance().getResources().getString(StringResources.time_today_capitalised) + " at " + time;
        }

        //--- If it was less than two minutes ago.
        if (dif <= 120000) {
            timeFormat = GoApp.getInstance().getResources().getString(StringResources.time_moments_ago);
        }

        return timeFormat;
    }

    /**
     * Parses a given UTC date as string to milliseconds.
     *
     * @param date the date as string
     * @return time the time in milliseconds
     */
    public static long parseUtcMillis(String date) {
        return parseUtcDate(date).getTime();
    }

    public static long tomorrowMidnightMillis() {
        Calendar midnight = Calendar.getInstance();
        // The day is added before the time fields are zeroed, giving the start of the next local
        // day.
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }

    /**
     * Determine if 2 timestamps are of the same calendar day.
     */
    @SuppressLint("SimpleDateFormat")
    public static boolean isSameDay(long ts1, long ts2) {
        // 0 means "no time", so two zero timestamps are not the same day.
        if (ts1 == 0 || ts2 == 0) {
            return false;
        }
        Date date1 = new Date(ts1);
        Date date2 = new Date(ts2);

        Calendar tsCalendar1 = Calendar.getInstance();
        Calendar tsCalendar = Calendar.getInstance();

        tsCalendar1.setTime(date1);
        tsCalendar.setTime(date2);

        return tsCalendar.get(Calendar.YEAR) == tsCalendar1.get(Calendar.YEAR) && tsCalendar
            .get(Calendar.DAY_OF_YEAR) == tsCalendar1.get(Calendar.DAY_OF_YEAR);
    }
}
