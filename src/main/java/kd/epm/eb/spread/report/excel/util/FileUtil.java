package kd.epm.eb.spread.report.excel.util;

/**
 * File and sheet name helpers for report export.
 */
public class FileUtil {

    /**
     * Characters a file or sheet name may not hold: \ / : * ? " < > | [ ]
     */
    private static final String SPECIAL_CHARACTERS = "[\\\\/:*?\"<>|\\[\\]]";

    /**
     * The name with each special character replaced by the given text; null stays null.
     */
    public static String filterSpecialCharacter(String name, String replacement) {
        if (name == null) {
            return null;
        }
        return name.replaceAll(SPECIAL_CHARACTERS, replacement == null ? "" : replacement);
    }
}
