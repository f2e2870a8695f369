package kd.epm.eb.common.utils.base;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Text helpers: "{}" templates, ids and half-width text.
 */
public class StrUtils {

    private StrUtils() {
    }

    /** The template with each "{}" replaced by the next argument; spare "{}" stay. */
    public static String format(String template, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        int arg = 0;
        int at;
        while (args != null && arg < args.length && (at = template.indexOf("{}", from)) >= 0) {
            text.append(template, from, at).append(args[arg++]);
            from = at + 2;
        }
        return text.append(template.substring(from)).toString();
    }

    public static String getSimpleUuidIdString() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A uuid led by the time of day it was made (yyyyMMddHHmmssSSS). */
    public static String getUuidIdWithDataString() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + getSimpleUuidIdString();
    }

    /** The text with full-width characters (and the ideographic space) turned half-width. */
    public static String getDbcString(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
                chars[i] = (char) (chars[i] - 0xFEE0);
            }
        }
        return new String(chars);
    }

    /** Where each of the keys occurs in the text: start index to key, in text order. */
    public static Map<Integer, String> getIndexStringMap(String text, Set<String> keys) {
        Map<Integer, String> map = new TreeMap<>();
        if (text != null && keys != null) {
            for (String key : keys) {
                if (key == null || key.isEmpty()) {
                    continue;
                }
                for (int at = text.indexOf(key); at >= 0; at = text.indexOf(key, at + key.length())) {
                    map.put(at, key);
                }
            }
        }
        return map;
    }
}
