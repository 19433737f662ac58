/*
 * Turns server timestamps into display text and returns the input unchanged when it doesn't match.
 */
package com.gardarix.municipality.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {

    // "2026-12-01T09:30:00[...]" from the server shows as "01.12.2026 09:30"; other text stays.
    public static String parseDate(String date) {
        try {
            // Both formats are created on each call, so they share no state between threads; parse
            // reads only the leading match, so trailing text is ignored.
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
