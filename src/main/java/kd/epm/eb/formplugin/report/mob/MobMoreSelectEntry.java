package kd.epm.eb.formplugin.report.mob;

import java.util.List;
import java.util.Map;

/**
 * What the user chose in the "more" dialog of the mobile report: the columns (indexes of the sheet
 * columns), the page members (dimension number -> member number) and the unit.
 */
public class MobMoreSelectEntry {

    private List<String> colItem;
    private Map<String, String> dimMemberMap;
    private String unitName;

    public List<String> getColItem() {
        return colItem;
    }

    public void setColItem(List<String> colItem) {
        this.colItem = colItem;
    }

    public Map<String, String> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String, String> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }
}
