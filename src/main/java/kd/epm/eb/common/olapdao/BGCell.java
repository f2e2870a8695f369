/*
 * Carries one cube cell as a map from dimension number to member number plus an untyped value,
 * with setters on both.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.Map;

/**
 * A cube cell: its member of each dimension (dimension number to member number) and its value.
 */
public class BGCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> memberMap;
    private Object value;

    public BGCell() {
    }

    public BGCell(Map<String, String> memberMap, Object value) {
        this.memberMap = memberMap;
        this.value = value;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints the map's own text, then "=", then the value, for example {Account=A1,
        // Period=P1}=100. The order follows the map's iteration order, and a null map prints as
        // "null=100".
        return memberMap + "=" + value;
    }
}
