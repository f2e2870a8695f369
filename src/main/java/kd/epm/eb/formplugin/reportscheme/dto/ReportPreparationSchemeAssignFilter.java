/*
 * Immutable holder of four id conditions that are set once in the constructor and read back
 * through the getters.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

/**
 * The list conditions of a scheme assignment: scheme, year, data type and version.
 */
public class ReportPreparationSchemeAssignFilter {

    private final Long schemeId;
    private final Long periodId;
    private final Long dataTypeId;
    private final Long versionId;

    /**
     * Each value is stored exactly as given, with no null check, so a caller leaves a condition
     * unset by passing null.
     */
    public ReportPreparationSchemeAssignFilter(Long schemeId, Long periodId, Long dataTypeId, Long versionId) {
        this.schemeId = schemeId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }
}
