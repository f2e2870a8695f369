package kd.epm.eb.common.utils.base;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

/**
 * The language of the current request.
 */
public class LanguageUtils {

    private LanguageUtils() {
    }

    /** The request's language; the default when the request names none or an unknown one. */
    public static Lang getLang(Lang defaultLang) {
        String lang = RequestContext.get() == null ? null : RequestContext.get().getLang();
        for (Lang value : Lang.values()) {
            if (value.name().equalsIgnoreCase(lang)) {
                return value;
            }
        }
        return defaultLang;
    }
}
