package kd.epm.eb.business.utils;

import java.util.regex.Pattern;

/**
 * Checks of the texts users type.
 */
public class CheckStringsUtil {

    /** Letters and digits in groups joined by single dots. */
    private static final Pattern NUMBER = Pattern.compile("[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*");

    private CheckStringsUtil() {
    }

    /**
     * A number holds only letters, digits and dots, with no two dots in a row and no dot at its start
     * or end; null or empty fails.
     */
    public static boolean checkNumber(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }
}
