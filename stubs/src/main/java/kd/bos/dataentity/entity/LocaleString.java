// Stand-in for the host platform's API: a text in several languages; one language here.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    public String getLocaleValue() {
        String v = get(DEFAULT_LANG);
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    public void setLocaleValue(String value) {
        put(DEFAULT_LANG, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(DEFAULT_LANG);
    }

    public void setLocaleValue_zh_CN(String value) {
        put(DEFAULT_LANG, value);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    public void setLocaleValue_en(String value) {
        put("en_US", value);
    }

    public String getDefaultItem() {
        return getLocaleValue();
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
