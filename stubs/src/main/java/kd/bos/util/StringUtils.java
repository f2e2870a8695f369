// Stand-in for the host platform's API: string helpers, handed on to commons-lang3.
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /** The parts of value between any of the separators; empty parts only when keepEmpty. */
    public static String[] split(String value, boolean keepEmpty, char[] separators) {
        if (value == null) {
            return null;
        }
        return keepEmpty ? splitPreserveAllTokens(value, new String(separators)) : split(value, new String(separators));
    }
}
