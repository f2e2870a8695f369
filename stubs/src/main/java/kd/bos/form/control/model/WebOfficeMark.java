// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control.model;

/** A bookmark of a web-office document and the text it holds. */
public class WebOfficeMark {
    private final String name;
    private final String value;

    public WebOfficeMark(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
