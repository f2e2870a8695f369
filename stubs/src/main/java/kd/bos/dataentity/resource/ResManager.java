// Stand-in for the host platform's API: resource texts; gives the default text, with %1, %2... filled from the arguments.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    private ResManager() {
    }

    /**
     * resId and project are ignored in this stub, while the platform looks the localized text up
     * by them.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        return format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resId, String project) {
        return new LocaleString(text);
    }

    private static String format(String text, Object[] args) {
        if (text == null || args == null) {
            return text;
        }
        String s = text;
        for (int i = args.length; i >= 1; i--) {
            s = s.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return s;
    }
}
