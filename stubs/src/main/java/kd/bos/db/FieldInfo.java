// Stand-in for the host platform's API: a column of a table.
package kd.bos.db;

public class FieldInfo {
    private final String name;
    private final int type;

    public FieldInfo(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getFieldName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
