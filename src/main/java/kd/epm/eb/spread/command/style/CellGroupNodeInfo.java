/*
 * Holds the position and display settings of one grouped cell node and flattens them into a
 * string-keyed map. The constructor fills row, column, node type, drill and vertical alignment,
 * and the setters can change each of them later. toValueMap reads the current values at call time
 * and adds the fixed radix.
 */
package kd.epm.eb.spread.command.style;

import java.util.HashMap;
import java.util.Map;

public class CellGroupNodeInfo {
    private int r;
    private int c;

    private int groupNodeType;
    private int drill;
    private int vAlign;
    /**
     * Set to 15 here and never changed afterwards, since no constructor argument or setter touches
     * it.
     */
    private int radix = 15;

    public CellGroupNodeInfo(int r, int c, int groupNodeType, int drill, int vAlign) {
        this.r = r;
        this.c = c;
        this.groupNodeType = groupNodeType;
        this.drill = drill;
        this.vAlign = vAlign;
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public int getGroupNodeType() {
        return groupNodeType;
    }

    public void setGroupNodeType(int groupNodeType) {
        this.groupNodeType = groupNodeType;
    }

    public int getDrill() {
        return drill;
    }

    public void setDrill(int drill) {
        this.drill = drill;
    }

    public int getvAlign() {
        return vAlign;
    }

    public void setvAlign(int vAlign) {
        this.vAlign = vAlign;
    }

    /**
     * Builds a new HashMap on each call from boxed copies of the ints, so changes to the returned
     * map do not affect this object.
     */
    public Map<String,Object> toValueMap(){
        Map<String, Object> valMap = new HashMap<>();
        valMap.put("r",r);
        valMap.put("c",c);
        valMap.put("groupNodeType",groupNodeType);
        valMap.put("drill",drill);
        valMap.put("vAlign",vAlign);
        valMap.put("radix",radix);
        return valMap;
    }
}
