// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.filter;

/** A saved filter scheme of a form: its id, its JSON and whether it is the default. */
public class FilterScheme {
    private final String id;
    private final String scheme;
    private final boolean isDefault;

    public FilterScheme(String id, String scheme, boolean isDefault) {
        this.id = id;
        this.scheme = scheme;
        this.isDefault = isDefault;
    }

    public String getId() {
        return id;
    }

    public String getScheme() {
        return scheme;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
