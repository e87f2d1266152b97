/*
 * Parses ISO-style timestamps into epoch milliseconds and formats the current time in Tokyo or
 * UTC. Each formatting method builds its own SimpleDateFormat. Parsing goes through the one shared
 * isoFormat, whose format and parse calls are serialized by SimpleDateFormatSafe's lock.
 */
package com.talbeza.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
    public static String compactPattern = "yyyyMMddHHmmss";

    /**
     * The Z field expects a numeric offset such as +0900 after the seconds.
     */
    public static final SimpleDateFormat isoFormat = new SimpleDateFormatSafe("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Returns 0 both for null input and for text isoFormat cannot parse, so 0 also stands for
     * failure.
     */
    public static long parseToMillis(final String date) {
        if (date == null) return 0;

        Date dateObject = null;
        try {
            dateObject = isoFormat.parse(date);
        } catch (final ParseException e) {
            e.printStackTrace();
        }

        if (dateObject == null) return 0;
        return dateObject.getTime();
    }

    public static String formatTokyo(final String format) {
        final Calendar calTokyo = Calendar.getInstance();
        calTokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // Setting the time zone on the Calendar does not affect this formatter, so the
        // formatter's zone is set to Tokyo as well.
        SimpleDateFormat dateTime = new SimpleDateFormat(format, Locale.getDefault());
        dateTime.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return dateTime.format(calTokyo.getTime());
    }

    public static String formatUtcNow() {
        // Uses dateTimePattern, so the output has the form yyyy-MM-dd HH:mm:ss in UTC.
        SimpleDateFormat dateTime = new SimpleDateFormat(dateTimePattern, Locale.getDefault());
        dateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateTime.format(new Date());
    }

    // Asia/TokyoのDateオブジェクトを返す
    public static Date currentTokyoDate() {
        // getTime returns the current instant whatever the calendar's zone. The Tokyo wall time
        // appears only when the Date is formatted with a Tokyo zone.
        final Calendar calTokyo = Calendar.getInstance();
        calTokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return calTokyo.getTime();
    }

    public static String formatTokyoDate() {
        final Calendar calTokyo = Calendar.getInstance();
        calTokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // The formatter's zone is set to Tokyo, for the same reason as formatTokyo.
        SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateTime.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return dateTime.format(calTokyo.getTime());
    }
}
