/*
 * State handed to the eb_dynamic_entry_entity page. openDynamicEntryEntity fills in defaults, adds
 * a sequence column and sends the object as JSON under this class's name. The getters return the
 * stored references, so changes made through them land in this object, such as the row numbering.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.pojo.StylePojo;

public class DynamicEntryEntityPojo {

    /**
     * Becomes the page caption, but only when it is not blank.
     */
    private String pageTitleString;
    /**
     * Maps column key to header text. openDynamicEntryEntity calls putAll on it, so it must be set
     * before that call; it is then replaced by an ordered map that starts with seq_key.
     */
    private Map<String, String> headerMap;
    /**
     * Holds one map per row, keyed by column key. openDynamicEntryEntity reads the list size and
     * puts a 1-based seq_key into each row in place, so the list must be set and its maps must
     * accept put.
     */
    private List<Map<String, String>> rowMapList;
    private Map<String, String> dimensionMap;
    /**
     * Set to "entryentity" by openDynamicEntryEntity when blank.
     */
    private String entryentityKeyString;
    private List<Integer> inputSelectRowIndexIntegerList;
    private List<Integer> outputSelectRowIndexIntegerList;
    /**
     * ShowType name; openDynamicEntryEntity replaces a missing or unknown name with "Modal".
     */
    private String showTypeEnumString;
    /**
     * Its width and height size the page only when it is shown as Modal. Blank or missing values
     * give 800px and 600px.
     */
    private StylePojo stylePojo;
    private Map<String, String> paramMap;
    private Boolean onlyCloseButtonBoolean;

    public String getPageTitleString() {
        return pageTitleString;
    }

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    public List<Map<String, String>> getRowMapList() {
        return rowMapList;
    }

    public void setRowMapList(List<Map<String, String>> rowMapList) {
        this.rowMapList = rowMapList;
    }

    public Map<String, String> getDimensionMap() {
        return dimensionMap;
    }

    public void setDimensionMap(Map<String, String> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    public String getEntryentityKeyString() {
        return entryentityKeyString;
    }

    public void setEntryentityKeyString(String entryentityKeyString) {
        this.entryentityKeyString = entryentityKeyString;
    }

    public List<Integer> getInputSelectRowIndexIntegerList() {
        return inputSelectRowIndexIntegerList;
    }

    public void setInputSelectRowIndexIntegerList(List<Integer> inputSelectRowIndexIntegerList) {
        this.inputSelectRowIndexIntegerList = inputSelectRowIndexIntegerList;
    }

    public List<Integer> getOutputSelectRowIndexIntegerList() {
        return outputSelectRowIndexIntegerList;
    }

    public void setOutputSelectRowIndexIntegerList(List<Integer> outputSelectRowIndexIntegerList) {
        this.outputSelectRowIndexIntegerList = outputSelectRowIndexIntegerList;
    }

    public String getShowTypeEnumString() {
        return showTypeEnumString;
    }

    public void setShowTypeEnumString(String showTypeEnumString) {
        this.showTypeEnumString = showTypeEnumString;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public Boolean getOnlyCloseButtonBoolean() {
        return onlyCloseButtonBoolean;
    }

    public void setOnlyCloseButtonBoolean(Boolean onlyCloseButtonBoolean) {
        this.onlyCloseButtonBoolean = onlyCloseButtonBoolean;
    }
}
