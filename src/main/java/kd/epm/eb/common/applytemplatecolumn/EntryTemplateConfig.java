/*
 * A serializable holder for an entry template's settings: a name, the ordered columns, a
 * string-to-index map, two dimension key lists, a set of currency column keys and a
 * column-to-dimension-number map. Every getter hands back the stored reference, so changing a
 * returned collection changes the config, and nothing keeps the index map in step with the column
 * list.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntryTemplateConfig implements Serializable {

    private String name;
    private List<BaseColumn> entryColumns;
    private Map<String,Integer> columnIndex;
    private List<String> dimKeysList;
    private List<String> notTreeDimKeys;
    private Set<String> currencyColumnKeys;
    private Map<String,String> columnMapDimNum;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<BaseColumn> getEntryColumns() {
        return entryColumns;
    }

    public void setEntryColumns(List<BaseColumn> entryColumns) {
        this.entryColumns = entryColumns;
    }

    public Map<String,Integer> getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(Map<String,Integer> columnIndex) {
        this.columnIndex = columnIndex;
    }

    public List<String> getDimKeysList() {
        return dimKeysList;
    }

    public void setDimKeysList(List<String> dimKeysList) {
        this.dimKeysList = dimKeysList;
    }

    public List<String> getNotTreeDimKeys() {
        return notTreeDimKeys;
    }

    public void setNotTreeDimKeys(List<String> notTreeDimKeys) {
        this.notTreeDimKeys = notTreeDimKeys;
    }

    public Set<String> getCurrencyColumnKeys() {
        return currencyColumnKeys;
    }

    public void setCurrencyColumnKeys(Set<String> currencyColumnKeys) {
        this.currencyColumnKeys = currencyColumnKeys;
    }

    /** Column key to the number of the dimension the column holds. */
    public Map<String,String> selectColumnMapDimNum() {
        return columnMapDimNum;
    }

    /**
     * No getColumnMapDimNum exists; the map is read through selectColumnMapDimNum, so JavaBeans
     * introspection sees this property as write-only.
     */
    public void setColumnMapDimNum(Map<String,String> columnMapDimNum) {
        this.columnMapDimNum = columnMapDimNum;
    }
}
