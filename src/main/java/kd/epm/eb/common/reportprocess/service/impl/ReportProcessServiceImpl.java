/*
 * Reads eb_reportprocess rows into ReportProcess objects. Each public lookup builds a QFilter and
 * hands it to query, which selects the FIELDS columns ordered by id and copies them field by
 * field. Two of the three lookups start from getDimFilter's model, period, data type and version
 * conditions. ReportProcessAggService calls the package-level getDimFilter and query directly so
 * it can add its own conditions.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/** Reads report processes (eb_reportprocess). */
public class ReportProcessServiceImpl {

    static final String ENTITY = "eb_reportprocess";
    /**
     * The columns query reads from each row; keep this list and the reads in query in step.
     */
    static final String FIELDS = "id,entity,template,period,datatype,version,status,modifydate,modifier,submituser,submitentity,submitdate,approvebill";

    private static final ReportProcessServiceImpl INSTANCE = new ReportProcessServiceImpl();

    public static ReportProcessServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Matches by id alone, with no model or dimension condition, so processes of any model come
     * back.
     */
    public List<ReportProcess> getReportProcessList(Set<Long> ids) {
        return query(new QFilter("id", "in", ids));
    }

    public List<ReportProcess> getReportProcessList(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                    Set<Long> entityIds, Set<Long> templateIds) {
        QFilter filter = getDimFilter(modelId, periodId, dataTypeId, versionId);
        filter.and("entity", "in", entityIds);
        filter.and("template", "in", templateIds);
        return query(filter);
    }

    /** The process of the template and entity, or null when there is none. */
    public ReportProcess getReportProcess(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId,
                                          Long versionId) {
        QFilter filter = getDimFilter(modelId, periodId, dataTypeId, versionId);
        filter.and("entity", "=", entityId);
        filter.and("template", "=", templateId);
        List<ReportProcess> processes = query(filter);
        // When several rows match, the one with the lowest id is returned, since query orders by
        // id.
        return processes.isEmpty() ? null : processes.get(0);
    }

    /**
     * Builds a new filter on each call, so a caller's later and() conditions touch only its own
     * copy.
     */
    static QFilter getDimFilter(Long modelId, Long periodId, Long dataTypeId, Long versionId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("period", "=", periodId);
        filter.and("datatype", "=", dataTypeId);
        filter.and("version", "=", versionId);
        return filter;
    }

    static List<ReportProcess> query(QFilter filter) {
        // Sorted by id so results come in a stable order.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray(), "id");
        // Sized to the row count because each row gives exactly one process.
        List<ReportProcess> processes = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ReportProcess process = new ReportProcess();
            process.setId(row.getLong("id"));
            process.setEntityId(row.getLong("entity"));
            process.setTemplateId(row.getLong("template"));
            process.setPeriodId(row.getLong("period"));
            process.setDataTypeId(row.getLong("datatype"));
            process.setVersionId(row.getLong("version"));
            process.setStatus(row.getString("status"));
            process.setModifyDate(row.getDate("modifydate"));
            // modifier, submituser and submitentity are read as plain ids; the name fields of
            // ReportProcess are left unset here.
            process.setModifier(row.getLong("modifier"));
            process.setSubmitUser(row.getLong("submituser"));
            process.setSubmitEntity(row.getLong("submitentity"));
            process.setSubmitDate(row.getDate("submitdate"));
            process.setApproveBillId(row.getLong("approvebill"));
            processes.add(process);
        }
        return processes;
    }
}
