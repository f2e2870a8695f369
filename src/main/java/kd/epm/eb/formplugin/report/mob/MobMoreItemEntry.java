/*
 * Holds, through plain getters and setters, the values the mobile report's "more" dialog is built
 * from; nothing is checked or derived here, so a caller must set each field before another part
 * reads it.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the "more" dialog of the mobile report offers: the report's context, its page dimensions with
 * the members the user may pick, the sheet columns and the default unit.
 */
public class MobMoreItemEntry {

    /**
     * Every field starts as null because none has an initializer, so an id or collection that was
     * never set reaches readers as null rather than 0 or empty.
     */
    private Long modelId;
    private Long orgId;
    private Long orgViewId;
    private Long periodId;
    private Long versionId;
    private Long dataTypeId;
    private Long dataSetId;
    private String defaultUnit;
    /**
     * Each setter stores the reference it is given without copying it, so changes the caller makes
     * to a map or list afterwards also show through the getters.
     */
    private Map<String, Long> defaultMemberMap;
    private List<String> pageDimNumbers;
    /**
     * Each key maps to a set, so a member id can appear only once under the same key; the order of
     * the ids depends on the set implementation the caller passes in.
     */
    private Map<String, Set<Long>> pageDimMembers;
    private Map<String, String> pageDimMemberTreeModelMap;
    /**
     * A list keeps the column names in order and may repeat a name, unlike the member sets above.
     */
    private List<String> colNames;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getDefaultUnit() {
        return defaultUnit;
    }

    public void setDefaultUnit(String defaultUnit) {
        this.defaultUnit = defaultUnit;
    }

    public Map<String, Long> getDefaultMemberMap() {
        return defaultMemberMap;
    }

    public void setDefaultMemberMap(Map<String, Long> defaultMemberMap) {
        this.defaultMemberMap = defaultMemberMap;
    }

    public List<String> getPageDimNumbers() {
        return pageDimNumbers;
    }

    public void setPageDimNumbers(List<String> pageDimNumbers) {
        this.pageDimNumbers = pageDimNumbers;
    }

    public Map<String, Set<Long>> getPageDimMembers() {
        return pageDimMembers;
    }

    public void setPageDimMembers(Map<String, Set<Long>> pageDimMembers) {
        this.pageDimMembers = pageDimMembers;
    }

    public Map<String, String> getPageDimMemberTreeModelMap() {
        return pageDimMemberTreeModelMap;
    }

    public void setPageDimMemberTreeModelMap(Map<String, String> pageDimMemberTreeModelMap) {
        this.pageDimMemberTreeModelMap = pageDimMemberTreeModelMap;
    }

    public List<String> getColNames() {
        return colNames;
    }

    public void setColNames(List<String> colNames) {
        this.colNames = colNames;
    }
}
