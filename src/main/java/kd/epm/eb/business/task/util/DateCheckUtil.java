/*
 * Checks that a text is one complete date that is strictly valid in a given pattern.
 */
package kd.epm.eb.business.task.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * 日期文本的校验
 */
public class DateCheckUtil {

    private DateCheckUtil() {
    }

    /**
     * 文本（长度为 length）是否整段都能按格式严格解析为日期，如 "2019/09/10" 按 "yyyy/MM/dd"
     */
    public static boolean isLegalDate(int length, String value, String pattern) {
        // A length mismatch fails before any parsing.
        if (value == null || value.isEmpty() || length != value.length()) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict mode rejects out-of-range fields such as month 13.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        // The parse must consume the whole text, so "2019/09/1x" fails.
        return format.parse(value, position) != null && position.getIndex() == length;
    }
}
