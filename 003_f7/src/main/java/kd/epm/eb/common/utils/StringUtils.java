package kd.epm.eb.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Text helpers: those of commons-lang3, plus a date test.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /** True when the text is a date in the given pattern. */
    public static boolean isDate(String text, String pattern) {
        if (isBlank(text)) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            format.parse(text);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
