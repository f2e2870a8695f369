/*
 * An immutable request, set once in the constructor and read by
 * ReportProcessAggService.getReportProcessList. There the model id picks the model cache and the
 * filter, the org view scopes the org-range expansion, and the period, data type and version are
 * matched exactly.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;

/** The report processes of the template-entity pairs, for one period, data type and version of a model. */
public class BaseRptProcessRequest implements Serializable {

    private final Long modelId;
    private final Long orgViewId;
    private final Long periodId;
    private final Long dataTypeId;
    private final Long versionId;
    /**
     * The caller's list itself, not a copy. getReportProcessList loops over it without a null
     * check, so it must be non-null, while an empty list gives an empty result.
     */
    private final List<TemplateEntityDto> templateEntityList;

    public BaseRptProcessRequest(Long modelId, Long orgViewId, Long periodId, Long dataTypeId, Long versionId,
                                 List<TemplateEntityDto> templateEntityList) {
        this.modelId = modelId;
        this.orgViewId = orgViewId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.templateEntityList = templateEntityList;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getOrgViewId() {
        return orgViewId;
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

    public List<TemplateEntityDto> getTemplateEntityList() {
        return templateEntityList;
    }
}
