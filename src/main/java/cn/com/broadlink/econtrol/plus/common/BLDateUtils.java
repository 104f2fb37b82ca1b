package cn.com.broadlink.econtrol.plus.common;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time and date helpers. Week days are coded 0 (Sunday) to 6 (Saturday).
 */
public final class BLDateUtils {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private BLDateUtils() {
    }

    public static int getCurrrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getCurrrentMin() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    /** "HH:mm". */
    public static String toTime(int hour, int minute) {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /** "HH:mm:ss". */
    public static String toTime(int hour, int minute, int second) {
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }

    /** The phone's time zone offset as "GMT+08:00". */
    public static String getCurrentTimeZone() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    /** The phone's time zone offset in whole hours, e.g. 8 for GMT+08:00. */
    public static int getCurrentTimeZoneInt() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }

    /** Parses text in the given pattern; null when it does not parse. */
    public static Date strToDate(String text, String pattern) {
        if (text == null || pattern == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Milliseconds of a "yyyyMMdd-HHmmss" (or "yyyyMMddHHmmss") time; 0 when it does not parse. */
    public static long dateToMillisyyyyMMdd_HHmmss(String text) {
        Date date = strToDate(text, "yyyyMMdd-HHmmss");
        if (date == null) {
            date = strToDate(text, "yyyyMMddHHmmss");
        }
        return date == null ? 0 : date.getTime();
    }

    /** Milliseconds of today at hour:minute:second, phone time. */
    public static long dateToMillis(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Calendar days from the day of {@code from} to the day of {@code to} (negative if earlier). */
    public static int getDiffDay(long from, long to) {
        return (int) (localMillis(to) / DAY_MS - localMillis(from) / DAY_MS);
    }

    private static long localMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return millis + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
    }

    /** The week day codes moved by diff days (wrapping round the week), sorted. */
    public static ArrayList<Integer> weeksDiffDaySwitch(List<Integer> weekdays, int diff) {
        ArrayList<Integer> out = new ArrayList<>();
        if (weekdays != null) {
            for (Integer day : weekdays) {
                if (day != null) {
                    out.add(((day + diff) % 7 + 7) % 7);
                }
            }
        }
        Collections.sort(out);
        return out;
    }

    /** The short names of the week days in the phone's language, separated by spaces. */
    public static String weeksDateString(Context context, List<Integer> weekdays) {
        StringBuilder out = new StringBuilder();
        if (weekdays != null) {
            Locale locale = context.getResources().getConfiguration().locale;
            String[] names = new DateFormatSymbols(locale).getShortWeekdays();
            for (Integer day : weekdays) {
                if (day == null) {
                    continue;
                }
                if (out.length() > 0) {
                    out.append(' ');
                }
                out.append(names[Calendar.SUNDAY + ((day % 7 + 7) % 7)]);
            }
        }
        return out.toString();
    }
}
