/*
 * Builds the approval-bill submission for budget reports, reached from the batch-commit button,
 * the organisation-commit action or a single open report. The inherited commit flow calls these
 * overrides: batchGetTempInfo turns each selected grid row into a report entry, and orgGetTempInfo
 * collects every still-submittable report of the current organisation. getApproveBillParams then
 * wraps those entries with the model, organisation, year, version, data type and organisation
 * view. Which source feeds those dimensions depends on the button key: grid row 0 for batch,
 * header fields for organisation commit, and page-cache values otherwise. The page cache and form
 * model are shared by every path, so the current view must already hold these values when the
 * commit runs.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.spread.template.ITemplateModel;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Abstract 提交 实现类 -批量提交
 */
public class CommitCommandBGMReport extends CommitCommandBGMTask {

    public CommitCommandBGMReport(String key) {
        super(key);
    }

    @Override
    protected int getProcessType() {
        return ProcessTypeEnum.REPORT.getIndex();
    }

    @Override
    protected String getFormEntity() {
        return "billlist_entity";
    }

    @Override
    protected ITemplateModel getTemplateModel() {
        return ((IReportBySchemePlugin) formPlugin).getReportProcessPlugin().getTemplateModel();
    }

    @Override
    protected boolean isClosed() {
        return false;
    }

    @Override
    protected String getCommitBTNName() {
        return "btn_batchcommit";
    }

    /**
     * The caller must pass a non-empty rptTemps, because the organisation id is taken from the
     * first entry. The dimensions are filled by getPeiodVersionDataTypeInfo before the
     * organisation-commit branch, since that branch filters eb_schemeassign by the year, data type
     * and version just stored. Commit type is "2" for orgcommit and "1" for every other key.
     */
    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo bgmBill = new ApproveBillSubMitInfo();
        bgmBill.setBtnKey(key);
        bgmBill.setRptProcessType(getProcessType());
        bgmBill.setRptTemps(rptTemps);
        ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
        bgmBill.setSubmitDims(submitDims);
        submitDims.setTempIds(ApproveBillCommon.getTempIds(rptTemps));
        submitDims.setModelId(this.formPlugin.getModelId());

        // On an empty collection, next() throws NoSuchElementException.
        submitDims.setOrgId(rptTemps.iterator().next().getOrgId());
        getPeiodVersionDataTypeInfo(bgmBill);
        if ("orgcommit".equals(key)) {//组织提交
            DynamicObject schemecondition = (DynamicObject)formView.getModel().getValue("schemecondition");
            QFilter qf = new QFilter("scheme.id", "=", schemecondition.getLong("id"))
                    .and(new QFilter("year.id", "=", submitDims.getYearPeriodId()));
            qf.and(new QFilter("datatype.id", "=", submitDims.getDataTypeId())
                    .and(new QFilter("version.id", "=", submitDims.getVersionId())));
            DynamicObject taskList = QueryServiceHelper.queryOne("eb_schemeassign", "bizrange.id bizrangid", qf.toArray());
            // Records the business range of the first scheme assignment that matches the scheme,
            // year, data type and version, or null when none matches.
            submitDims.setBizModelId(taskList == null ? null : taskList.getLong("bizrangid"));


            // Resolves the organisation's number from the entity dimension's member tree using the
            // id taken from the first report entry.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel()
                    , "number", new QFilter("id", "=", submitDims.getOrgId()).toArray());
            submitDims.setOrgNumber(dynamicObject.getString("number"));

                submitDims.setCommitType("2");

            // Passes on the organisation chosen in the page, read from the page cache under
            // "select_org".
            String selectOrg = formView.getPageCache().get("select_org");
            submitDims.setSelectOrg(selectOrg);
        } else {
            submitDims.setCommitType("1");
        }

        // The batch and organisation paths always set a view id (0 when there is no scheme
        // condition), so this fallback only takes effect after the single-report path. That path
        // reads the view from the page cache.
        if (submitDims.getViewId() == null) {
            Long viewId = IDUtils.toLong(pageCache.get("CURRENT_ORG_VIEW"));
            submitDims.setViewId(CommitCommandUtil.changeViewId(viewId));
        }
        return bgmBill;
    }

    /**
     * Returns null for an empty or null range id; otherwise it looks up the entity-dimension view
     * for that business range in the current model, normalised through changeViewId.
     */
    protected Long getOrgViewId(String bizRangeId) {
        if (StringUtils.isEmpty(bizRangeId)) {
            return null;
        }
        Long viewId = BusinessModelServiceHelper.getInstance().getViewId(IDUtils.toLong(bizRangeId), SysDimensionEnum.Entity.getNumber(), this.formPlugin.getModelId());
        return CommitCommandUtil.changeViewId(viewId);
    }


    /**
     * 获取年度、版本、数据类型 信息
     *
     * @param bgmBill
     */
    protected void getPeiodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill) {
        // The batch key is matched ignoring case and orgcommit exactly, and any other key falls to
        // the single-report path. The key must not be null.
        if (bgmBill.getBtnKey().equalsIgnoreCase("btn_batchcommit")) {
            getPeiodVersionDataTypeInfoBatch(bgmBill);
        } else if ("orgcommit".equals(bgmBill.getBtnKey())) {
            getPeiodVersionDataTypeInfoOrg(bgmBill);
        } else {
            getPeiodVersionDataTypeInfoSingle(bgmBill);
        }
    }

    /**
     * Each header field is copied only when set, so an empty field leaves that dimension unset.
     * The view id comes straight from the scheme condition's org view, without changeViewId, and
     * is 0 when there is no scheme condition.
     */
    private void getPeiodVersionDataTypeInfoOrg(ApproveBillSubMitInfo bgmBill) {
        //取数据类型，版本，年度
        DynamicObject dynamicObject = null;
        if ((dynamicObject = (DynamicObject) formView.getModel().getValue("datatype")) != null) {
            bgmBill.getSubmitDims().setDataTypeId(dynamicObject.getLong("id"));
            bgmBill.getSubmitDims().setDataTypeNumber(dynamicObject.getString("number"));
        }

        if ((dynamicObject = (DynamicObject) formView.getModel().getValue("version")) != null) {
            bgmBill.getSubmitDims().setVersionId(dynamicObject.getLong("id"));
            bgmBill.getSubmitDims().setVersionNumber(dynamicObject.getString("number"));
        }

        if ((dynamicObject = (DynamicObject) formView.getModel().getValue("year")) != null) {
            bgmBill.getSubmitDims().setYearPeriodId(dynamicObject.getLong("id"));
            bgmBill.getSubmitDims().setYearPeriodNumber(dynamicObject.getString("number"));
        }

        DynamicObject schemecondition = (DynamicObject) formView.getModel().getValue("schemecondition");
        bgmBill.getSubmitDims().setViewId(schemecondition==null?0L:schemecondition.getLong("orgview.id"));
    }

    /**
     * 获取年度、版本、数据类型 信息
     *
     * @param bgmBill
     */
    private void getPeiodVersionDataTypeInfoSingle(ApproveBillSubMitInfo bgmBill) {
        // The single-report path takes every dimension from the page cache. Ids go through
        // IDUtils.toLong and numbers are stored as the raw strings.
        Long dataTypeId = IDUtils.toLong(pageCache.get("CURRENT_DATATYPE"));
        Long periodId = IDUtils.toLong(pageCache.get("CURRENT_PERIOD"));
        Long versionId = IDUtils.toLong(pageCache.get("CURRENT_VERSION"));

        bgmBill.getSubmitDims().setDataTypeId(dataTypeId);
        bgmBill.getSubmitDims().setVersionId(versionId);
        bgmBill.getSubmitDims().setYearPeriodId(periodId);

        String dataTypeNumber = pageCache.get("CURRENT_DATATYPE_NUMBER");
        String periodNumber = pageCache.get("CURRENT_PERIOD_NUMBER");
        String versionNumber = pageCache.get("CURRENT_VERSION_NUMBER");

        bgmBill.getSubmitDims().setDataTypeNumber(dataTypeNumber);
        bgmBill.getSubmitDims().setVersionNumber(versionNumber);
        bgmBill.getSubmitDims().setYearPeriodNumber(periodNumber);
    }

    /**
     * 获取年度、版本、数据类型 信息
     *
     * @param bgmBill
     */
    private void getPeiodVersionDataTypeInfoBatch(ApproveBillSubMitInfo bgmBill) {
        String entryName = getFormEntity();
        EntryGrid reportLs = (EntryGrid) formView.getControl(entryName);
        //勾选行
        int[] selectRows = reportLs.getSelectRows();
        // With nothing ticked, the user gets a prompt and the dimensions stay unset, but the bill
        // is still returned to getApproveBillParams.
        if (selectRows == null || selectRows.length == 0) {
            formView.showMessage(ResManager.loadKDString("请选择报表", "CommitCommandCommon_1", "epm-eb-formplugin"));
            return;
        }
        // Data type, version and year are read only from entry row 0, so all selected reports are
        // treated as sharing the first row's values. Each of those fields must be filled on that
        // row.
        bgmBill.getSubmitDims().setDataTypeId(((DynamicObject) this.formView.getModel().getValue("datatype", 0)).getLong("id"));
        bgmBill.getSubmitDims().setDataTypeNumber(((DynamicObject) this.formView.getModel().getValue("datatype", 0)).getString("number"));
        bgmBill.getSubmitDims().setVersionId(((DynamicObject) this.formView.getModel().getValue("version", 0)).getLong("id"));
        bgmBill.getSubmitDims().setVersionNumber(((DynamicObject) this.formView.getModel().getValue("version", 0)).getString("number"));
        bgmBill.getSubmitDims().setYearPeriodId(((DynamicObject) this.formView.getModel().getValue("year", 0)).getLong("id"));
        bgmBill.getSubmitDims().setYearPeriodNumber(((DynamicObject) this.formView.getModel().getValue("year", 0)).getString("number"));

        DynamicObject schemecondition = (DynamicObject) formView.getModel().getValue("schemecondition");
        long id=0;
        if(schemecondition!=null){
             // The view id is normalised through changeViewId here and stays 0 without a scheme
             // condition.
             id = CommitCommandUtil.changeViewId(schemecondition.getLong("orgview.id"));
        }
        bgmBill.getSubmitDims().setViewId(id);
    }

    /**
     * 设置 RPTTemp 其它对象信息
     *
     * @param rptTemp
     */
    @Override
    protected void setOtherParamFromViewSingle(ApproveBillRptTemp rptTemp) {
        // For a single report, the report id and organisation come from the page cache keys
        // current_report_id and current_org.
        rptTemp.setRptId(IDUtils.toLong(pageCache.get("current_report_id")));
        rptTemp.setOrgId(IDUtils.toLong(pageCache.get("current_org")));

    }

    /**
     * 从显示行获取 RptTemp 信息
     * 通过批量提交过来的报表Row信息查询其相应的数据
     *
     * @param row      分录行号
     * @param formView
     * @return RptTemp
     */
    @Override
    protected ApproveBillRptTemp batchGetTempInfo(Integer row, IFormView formView) {
        // The row must hold a process with a template, or a KDBizException stops the commit. The
        // template type is fetched from eb_templateentity with a separate query for each row. The
        // task list comes from the row's scheme, and the organisation from the process's entity.
        // An approval bill id of 0 means the report has no approval bill yet.
        ApproveBillRptTemp returns = new ApproveBillRptTemp();
        DynamicObject entryRowEntity = formView.getModel().getEntryRowEntity(getFormEntity(), row);

        DynamicObject process = entryRowEntity.getDynamicObject("process");
        if (process == null || process.getDynamicObject("template") == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例不存在", "ExportCommand_22", "epm-eb-formplugin"));
        }
        returns.setRptId(process.getLong("id"));
        returns.setTempId(process.getDynamicObject("template").getLong("id"));
        returns.setTempName(process.getDynamicObject("template").getString("name"));
        QFilter qFilter = new QFilter("id", "=", process.getDynamicObject("template").getLong("id"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity", "templatetype", qFilter.toArray());
        returns.setRptType(dynamicObject.getString("templatetype"));
        returns.setTaskListId(entryRowEntity.getDynamicObject("scheme").getLong("id"));
        returns.setOrgId(process.getDynamicObject("entity").getLong("id"));
        returns.setStatus(process.getString("status"));
        returns.setApproveBillId(process.getDynamicObject("approvebill") == null ? 0 : process.getDynamicObject("approvebill").getLong("id"));

        return returns;
    }

    /**
     * 从当前组织获取 RptTemp 集合
     *
     * @param formView
     * @return RptTemp集合
     */

    @Override
    protected Collection<ApproveBillRptTemp> orgGetTempInfo(IFormView formView, List<String> errorInfo) {
        // Only a ReportPreparationListPlugin yields entries; any other plugin gets an empty list.
        // A null return, by contrast, means a message has already been shown.
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(16);
        if (formPlugin instanceof ReportPreparationListPlugin) {
            //先重新初始化一下报表列表数据，避免之前勾选“下级组织全选”
            Boolean orgAllChildChkValue = ((ReportPreparationListPlugin) formPlugin).getOrgAllChildChkValue();
            ((ReportPreparationListPlugin) formPlugin).putOrgAllChildChkValue(false);
            ((ReportPreparationListPlugin) formPlugin).initTreeData();
            ((ReportPreparationListPlugin) formPlugin).initReportProcessList();
            ((ReportPreparationListPlugin) formPlugin).putOrgAllChildChkValue(orgAllChildChkValue);

            //获取预算分录数据
            List<ReportProcess> reportProcessList = ((ReportPreparationListPlugin) formPlugin).getReportProcessList();
            if (CollectionUtils.isEmpty(reportProcessList)) {
                formView.showMessage(ResManager.loadKDString("失败  当前组织及下级组织没有预算表，请检查用户的预算模板权限。", "CommitCommandCommon_2", "epm-eb-formplugin"));
                return null;
            }
            // Reports whose status is UNDERWAY or COMPLETED are dropped, because they are already
            // submitted or approved. If, for example, three reports have statuses UNDERWAY,
            // COMPLETED and empty, only the third remains.
            reportProcessList = reportProcessList.stream().filter(x -> !BgTaskStateEnum.UNDERWAY.getNumber().equals(x.getStatus())
                    && !BgTaskStateEnum.COMPLETED.getNumber().equals(x.getStatus())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(reportProcessList)) {
                formView.showMessage(ResManager.loadKDString("该组织下的报表均为已提交或已审核状态，无需再次提交。", "CommitCommandCommon_3", "epm-eb-formplugin"));
                return null;
            }

            MyEntryGridControl entryGridControl = (MyEntryGridControl) formView.getControl("billlist_entity");
            //预算模板
            Set<Long> templateIds = reportProcessList.stream().map(ReportProcess::getTemplateId).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", templateIds);
            // All needed templates are loaded in one cached query keyed by id, instead of one
            // query per report.
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_templateentity", "id, name, templatetype", new QFilter[]{qFilter});
            for (ReportProcess reportProcess : reportProcessList) {

                Long id = reportProcess.getId();
                Long templateId = reportProcess.getTemplateId();
                DynamicObject templateObj = dynamicObjectMap.get(templateId);
                // A report whose template is not found, for example because it was deleted, is
                // skipped silently rather than failing the whole commit.
                if(templateObj==null){
                    continue;
                }
                ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                approveBillRptTemp.setTempName(templateObj.getString("name"));
                approveBillRptTemp.setTempId(templateId);
                approveBillRptTemp.setRptId(id);
                String templateType = templateObj.getString("templatetype");
                approveBillRptTemp.setRptType(templateType);
                // Every entry gets the same task list, the scheme held by the report grid control.
                approveBillRptTemp.setTaskListId(entryGridControl.getSchemeObj().getLong("id"));
                approveBillRptTemp.setOrgId(reportProcess.getEntityId());
                // An empty status is stored as UNSTARTED, and a missing approval bill id as 0,
                // matching batchGetTempInfo.
                approveBillRptTemp.setStatus(StringUtils.isEmpty(reportProcess.getStatus()) ? BgTaskStateEnum.UNSTARTED.getNumber() : reportProcess.getStatus());
                approveBillRptTemp.setApproveBillId((reportProcess.getApproveBillId() == null ? 0 : reportProcess.getApproveBillId()));
                returns.add(approveBillRptTemp);
            }

        }

        return returns;
    }

}
