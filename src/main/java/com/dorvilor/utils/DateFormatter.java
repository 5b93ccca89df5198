/*
 * Formats a Date as a UTC timestamp, using a new SimpleDateFormat on every call, then rewrites the
 * "+0000" offset as "Z".
 */
package com.dorvilor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatter {

    public static String formatUtc(final Date date) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String retval = dateFormat.format(date);
        return retval.replaceAll("\\+0000", "Z");
    }
}
