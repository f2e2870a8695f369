package kd.epm.eb.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as text and back.
 */
public class DateTimeUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateTimeUtils() {
    }

    /** The date itself (a null stays null), read from text in yyyy-MM-dd[ HH:mm:ss] when given as text. */
    public static Date parse(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? PATTERN : "yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(PATTERN).format(date);
    }
}
