/*
 * An immutable record of how a report process was reached: all five values are fixed in the
 * constructor and there are no setters. ReportProcess holds one in its processQuote field.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

import kd.epm.eb.common.enums.ProcessTypeEnum;

/** Where a report process was opened from: its type, the scheme, the scheme assignment and the org view. */
public class ReportProcessQuote implements Serializable {

    private final ProcessTypeEnum processType;
    private final Long processId;
    private final Long schemeId;
    private final Long schemeAssignId;
    private final Long orgViewId;

    /**
     * Values are stored as given, with no null check, so any getter may return null.
     */
    public ReportProcessQuote(ProcessTypeEnum processType, Long processId, Long schemeId, Long schemeAssignId, Long orgViewId) {
        this.processType = processType;
        this.processId = processId;
        this.schemeId = schemeId;
        this.schemeAssignId = schemeAssignId;
        this.orgViewId = orgViewId;
    }

    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    public Long getProcessId() {
        return processId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }
}
