package kd.epm.eb.ebBusiness.sql.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats and parses dates with a pattern such as "yyyy/MM/dd".
 */
public class DateTimeUtils {

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The date the text stands for; text that does not match the pattern exactly raises a
     * ParseException.
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        String trimmed = text.trim();
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(trimmed, pos);
        if (date == null || pos.getIndex() != trimmed.length()) {
            throw new ParseException("Unparseable date: \"" + trimmed + "\"",
                    pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex());
        }
        return date;
    }
}
