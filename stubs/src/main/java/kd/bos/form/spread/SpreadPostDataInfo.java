// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the spread client posts: the selected area, changed cell values and invoke parameters. */
public class SpreadPostDataInfo {
    private int r;
    private int c;
    private int rc;
    private int cc;
    private List<LinkedHashMap<String, Object>> values;
    private Map<String, Object> invokeParams = new LinkedHashMap<>();

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public int getRc() {
        return rc;
    }

    public int getCc() {
        return cc;
    }

    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

    public Map<String, Object> getInvokeParams() {
        return invokeParams;
    }

    /** Takes a posted payload: r, c, rc, cc, values (a list of r/c/v maps) and invokeParams. */
    @SuppressWarnings("unchecked")
    public void setValues(Map<String, Object> post) {
        r = toInt(post.get("r"));
        c = toInt(post.get("c"));
        rc = toInt(post.get("rc"));
        cc = toInt(post.get("cc"));
        if (post.get("values") instanceof List) {
            values = new ArrayList<>();
            for (Object value : (List<Object>) post.get("values")) {
                values.add(new LinkedHashMap<>((Map<String, Object>) value));
            }
        }
        if (post.get("invokeParams") instanceof Map) {
            invokeParams = (Map<String, Object>) plain(post.get("invokeParams"));
        }
    }

    /** A posted JSON value as the host hands it on: objects as LinkedHashMaps, arrays as ArrayLists. */
    @SuppressWarnings("unchecked")
    private static Object plain(Object value) {
        if (value instanceof Map) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }

    private static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
