package kd.epm.eb.common.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text helpers: those of commons-lang3, plus reading a date.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /** The template with "%1", "%2"... replaced by the arguments in turn. */
    public static String replace(String template, String[] args) {
        String text = template;
        for (int i = args.length; i >= 1; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return text;
    }

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMdd"};

    /** The date a text stands for in one of the usual day patterns; null when it is none. */
    public static Date isDate(String text) {
        if (isBlank(text)) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text.trim(), position);
            if (date != null && position.getIndex() == text.trim().length()) {
                return date;
            }
        }
        return null;
    }
}
