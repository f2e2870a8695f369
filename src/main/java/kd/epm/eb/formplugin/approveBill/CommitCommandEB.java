/*
 * Handles submission from the budget-preparation template list, acting only on the "commitall"
 * key. The selected templates are read from the page cache as JSON, each is turned into a report
 * entry, and the entries are wrapped with the model, year, period, scenario, currency and version
 * taken from the form header. CommitCheck then validates the bill. On failure its errors are
 * shown; otherwise the eb_dimrangeselect confirmation form opens with a close callback to continue
 * the commit.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDimEB;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfoEB;

/**
 * @Abstract 提交 实现类 -预算编制模板列表提交
 */
public class CommitCommandEB {

    private String key;
    private IFormView formView;
    private IPageCache pageCache;

    public CommitCommandEB(String key, AbstractFormPlugin formPlugin) {
        this.key = key;
        this.formView = formPlugin.getView();
        this.pageCache = formView.getService(IPageCache.class);

    }

    /**
     * Any key other than "commitall" does nothing. An empty selection stops here after getRptTemps
     * has already prompted the user.
     */
    public void execute(AbstractFormPlugin formPlugin) {
        if ("commitall".equals(this.key)) {
            Collection<ApproveBillRptTemp> rptTemps = getRptTemps();

            if (rptTemps == null || rptTemps.size() == 0) {
                return;
            }

            ApproveBillSubMitInfoEB bgmBill = getApproveBillParams(key, rptTemps);

            OperationResult result = new OperationResult();

            if (new CommitCheck().checkCommitRptTempNotValiad(bgmBill, result)) {
                CommitCommandUtil.showErrInfo(result, formView);
                return;
            }

            CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, formView, "eb_dimrangeselect", null);
        }
    }

    private List<Map<String, Object>> getSelectTempInfos() {
        // The cache entry "selectTemplates" holds a JSON array of maps whose keys include
        // "template.id", "template.name", "report.id", "entity.id" and "reportstatus".
        return (List<Map<String, Object>>) SerializationUtils.fromJsonString(pageCache.get("selectTemplates"), List.class);
    }

    private Long getModelId() {
        // The model id must be cached as a numeric string; if it is missing or malformed,
        // Long.valueOf throws NumberFormatException.
        return Long.valueOf(pageCache.get("KEY_MODEL_ID"));
    }

    /**
     * All five header fields must be filled, since each is dereferenced without a null check.
     */
    private ApproveBillSubMitDimEB getSubmitDims() {
        DynamicObject year = (DynamicObject) formView.getModel().getValue("year");
        DynamicObject period = (DynamicObject) formView.getModel().getValue("period");
        DynamicObject scenario = (DynamicObject) formView.getModel().getValue("scenario");
        DynamicObject currency = (DynamicObject) formView.getModel().getValue("currency");
        DynamicObject version = (DynamicObject) formView.getModel().getValue("version");

        ApproveBillSubMitDimEB returns = new ApproveBillSubMitDimEB();
        returns.setModelId(getModelId());
        returns.setCurrencyId(currency.getLong("id"));
        returns.setYearId(year.getLong("id"));
        returns.setPeriodId(period.getLong("id"));
        returns.setSceneId(scenario.getLong("id"));
        returns.setVersionId(version.getLong("id"));

        return returns;
    }


    /**
     * 从当前选择信息获取 RptTemp 集合
     *
     * @return RptTemp集合
     */
    protected Collection<ApproveBillRptTemp> getRptTemps() {
        List<Map<String, Object>> tempList = getSelectTempInfos();

        if (null == tempList || tempList.size() == 0) {
            formView.showTipNotification(ResManager.loadKDString("请先选择报表记录。", "CommitCommand_0", "epm-eb-budget"));
            return null;
        }
        Collection<ApproveBillRptTemp> rptTemps = new ArrayList<>(16);

        for (Map<String, Object> temp : tempList) {
            ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
            // Values go through toString before Long.valueOf, so ids deserialised as numbers or as
            // strings both work. For example, an Integer 1001 becomes "1001" and then 1001L. A
            // missing key throws NullPointerException.
            rptTemp.setTempId(Long.valueOf(temp.get("template.id").toString()));
            rptTemp.setTempName(temp.get("template.name").toString());
            rptTemp.setRptId(Long.valueOf(temp.get("report.id").toString()));
            rptTemp.setOrgId(Long.valueOf(temp.get("entity.id").toString()));
            rptTemp.setStatus(temp.get("reportstatus").toString());
            rptTemps.add(rptTemp);
        }

        return rptTemps;
    }

    /**
     * 设置 审批事项单
     *
     * @param key
     * @param tempInfos
     */
    private ApproveBillSubMitInfoEB getApproveBillParams(String key, Collection<ApproveBillRptTemp> tempInfos) {
        ApproveBillSubMitInfoEB bgmBill = new ApproveBillSubMitInfoEB();
        ApproveBillSubMitDimEB submitDims = new ApproveBillSubMitDimEB();
        submitDims.setModelId(getModelId());
        submitDims.setOrgId(tempInfos.iterator().next().getOrgId());
        bgmBill.setBtnKey(key);
        // The process type is fixed at 3 for this list, and the bill's dimensions come from the
        // form header through getSubmitDims.
        bgmBill.setRptProcessType(3);
        bgmBill.setSubmitDims(getSubmitDims());
        bgmBill.setRptTemps(tempInfos);
        return bgmBill;
    }
}
