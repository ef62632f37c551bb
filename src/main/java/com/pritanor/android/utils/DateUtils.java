/*
 * Stateless helpers used through the single instance: parsing payload dates, adding the immutable
 * PendingIntent flag, and deleting a file by its path.
 */
package com.pritanor.android.utils;

import android.app.PendingIntent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    public static final DateUtils instance = new DateUtils();

    /** The one format of a payload's published and schedule dates, in the device's time zone. */
    private static final String dateFormat = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    /** A published date as millis; null when the notification has none. */
    public Long parseToMillis(String date) throws ParseException {
        // Only null gives null; a string that does not fit the pattern throws ParseException.
        return date == null ? null : parseScheduleDate(date).getTime();
    }

    public Date parseScheduleDate(String date) throws ParseException {
        // A new SimpleDateFormat on each call, since that class is not thread-safe. Locale.US
        // fixes how digits are read, while the time zone stays the device's.
        return new SimpleDateFormat(dateFormat, Locale.US).parse(date);
    }

    /** PendingIntent flags with FLAG_IMMUTABLE, which Android requires from API 31. */
    public int getFlags(int flags) {
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }

    public boolean deleteFile(String path) {
        // Returns false rather than throwing when the file is missing or cannot be removed.
        return new File(path).delete();
    }
}
