/*
 * Drives the business-rule list page of a planning model, turning toolbar items, hyperlinks,
 * button clicks and dialog or child-form callbacks into rule operations and form openings.
 * itemClick is the main dispatcher. Enable, disable, upgrade, graph update, old-data update and
 * confirmed delete all run inside LockUtils.lock on one key built from RuleManagePlugin3's class
 * name plus the model id, and force_unlock releases that same key. Deleting takes two steps: a
 * reference check and a confirm box, then confirmCallBack does the work. Child forms receive the
 * model id and calref from the page cache and the business model from the bizmodel field. Their
 * close returns through closedCallBack, which refreshes the list.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.ThrowableUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.RuleUpdateServiceImpl;
import kd.epm.eb.formplugin.rulemanage.relationgraph.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.BizRuleGroup.bizRuleDeleteAndUpdate;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

public class BizRuleGroupListPlugin2 extends BizRuleGroupList2 {

    private static Log log = LogFactory.getLog(BizRuleGroupListPlugin2.class);
    /**
     * Callback id of the delete confirm box; it must equal the literal passed to
     * ConfirmCallBackListener in the bar_delete branch, or confirmCallBack never runs the delete.
     */
    private static final String CALLBACK_DELETEBIZRULE = "deletebizrule_comfirm";
    /**
     * Callback id of the "data changed, refresh" prompt shown by both editBizRule overloads;
     * confirmCallBack answers it with refreshAll.
     */
    public static final String CALLBACK_REFRESH = "refresh_comfirm";
    /**
     * Close-callback id of the business-model picker opened by showBizModelForm; closedCallBack
     * reads the selected row under this id.
     */
    private static final String BIZMODEL_CALLBACK = "bizmodelclick";
    /**
     * Toolbar item key, used directly as a switch label in itemClick; it releases the model lock
     * held by the other rule actions.
     */
    private static final String force_unlock = "force_unlock";
    private static final String check_leaf_feature = "check_leaf_feature";


    @Override
    public void initialize() {
        // Both inherited fields are assigned before super.initialize runs, so anything the
        // superclass reads from them during initialization is already set.
        formPlugin = this;
        dataModel = this.getModel();
        super.initialize();
    }


    //校验选择是否为1条
    private Boolean checkEdiValiadFalse(Set<Long> selectedIdList){
        if (selectedIdList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要修改的记录。", "BizRuleGroupListPlugin2_0", "epm-eb-formplugin", new Object[0]));
            return Boolean.TRUE;
        } else if (selectedIdList.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录进行修改。", "BizRuleGroupListPlugin2_1", "epm-eb-formplugin", new Object[0]));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The list control is fetched once here and shared by every branch below that reads the
        // selection.
        BillList billList = this.getControl("billlistap");
        this.getPageCache().get("KEY_MODEL_ID");
        switch (key) {
            case "bar_add":
                showForm("eb_rulemanage3", ResManager.loadKDString("业务规则-新增", "BizRuleGroupListPlugin2_2", "epm-eb-formplugin", new Object[0]));
                break;
            case "bar_edit":
                // A set removes duplicates, so the size checked next counts distinct rule ids.
                Set<Long> selectedIdList = new HashSet<Long>(16);
                billList.getSelectedRows().forEach(e -> selectedIdList.add((Long) e.getPrimaryKeyValue()));
                if (checkEdiValiadFalse(selectedIdList)) return;

                // The selection was already checked to hold one row, so editBizRule is passed null
                // as the focused id and opens that map's first entry.
                Map<Long, String> ruleMap = getSelectRuleIdAndName(billList);
                editBizRule(ruleMap, null);
                break;
            case "bar_delete":
                if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的业务规则。", "BizRuleGroupListPlugin2_4", "epm-eb-formplugin", new Object[0]));
                    return;
                } else {
                    Set<Long> ids = new HashSet<>(16);
                    billList.getSelectedRows().forEach(e -> ids.add((Long) e.getPrimaryKeyValue()));
                    // Rules cannot be deleted while other data references them. The reference
                    // check runs before the confirm box, so a referenced selection never reaches
                    // the delete callback.
                    CheckQuote checkQuote = QuoteBuilder.build(getModelId(), 0L, ids, MemberTypeEnum.RULE);
                    QuoteCheckResult check = QuoteRegDataCheck.get().checkQuoteResult(checkQuote);
                    if (check.isHasQuote()) {
                        this.getView().showMessage(ResManager.loadKDString("规则已被引用，不可删除", "DimDeleteAction_0", "epm-eb-formplugin", new Object[0]),
                                check.getMsg(),
                                MessageTypes.Default);
                        return;
                    }
                    this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "BizRuleGroupListPlugin2_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletebizrule_comfirm", this));
                }
                break;
            case "bar_refresh":
                // Clears the tree cache and reloads the page, then drops the cached rules of the
                // current business model (id 0 when none is selected).
                resetFilter();
                RuleService.getInstance().deleteRuleFromCache( getBizModelId());
                break;
            case "barenable": {
                BillList ruleBillList = this.getControl("billlistap");
                if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要启用的业务规则。", "BizRuleGroupListPlugin2_38", "epm-eb-formplugin", new Object[0]));
                    return;
                } else {
                    try {
                        // The lambda's Boolean result goes back to LockUtils.lock; true is
                        // returned when enabling stops on an error.
                        Set<Long> ruleIdLongSet = new HashSet<>(16);
                        ruleBillList.getSelectedRows().forEach(e -> ruleIdLongSet.add((Long) e.getPrimaryKeyValue()));
                        LockUtils.lock(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                            // The query skips rules whose ruletype is "1" and loads only the
                            // selected ids, so selected rows of that type are left alone.
                            QFilter qFilter = new QFilter("ruletype", "!=", "1").and("id", "in", ruleIdLongSet);
                            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, false, null);
                            for (RuleDto ruleDto : ruleDtoList) {
                                // Rules already enabled are skipped, so running this twice on the
                                // same rows does no extra work.
                                if (BooleanUtils.isTrue(ruleDto.getStatus())) {
                                    continue;
                                }
                                try {
                                    RuleUtils.enableRule(this.getView(), this.getModelId(), this.getBizModelId(), ruleDto);
                                } catch (Throwable throwable) {
                                    List<String> messageStringList = new ArrayList<>(4);
                                    messageStringList.add(ResManager.loadResFormat("启用%1会导致如下问题,请检查。",
                                            "RuleManagePlugin2_107", "epm-eb-formplugin", new Object[]{ruleDto.getNumber()}));
                                    messageStringList.add("(");
                                    messageStringList.add(ThrowableUtils.getMessageString(throwable));
                                    messageStringList.add(")");
                                    this.getView().showErrorNotification(String.join("", messageStringList));
                                    return true;
                                }
                            }
                            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功",
                                    "RuleManagePlugin2_106", "epm-eb-formplugin", new Object[0]));
                            return false;
                        });
                    } finally {
                        // Runs in finally, so the list shows current statuses even when the lock
                        // call or an enable throws.
                        refreshBillList();
                    }
                }
            }
            break;
            case "bar_forbidden":
                LockUtils.lock(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                    // Disabling shares the model lock with enable, upgrade and delete, so these
                    // actions cannot overlap on one model.
                    enableRule(false);
                });
                break;
            case "upgrade":
                LockUtils.lock(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                    bizRuleUpgrade();
                });
                break;
            case "bar_updaterule":
                LockUtils.lock(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                    updateRules();
                });
                break;


            case "bar_updateold":
                LockUtils.lock(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                    // Steps run in a set order: old data is converted, member references are
                    // created, error data is repaired. checkExist sits in finally, so it runs even
                    // when an earlier step throws.
                    try {
                        updateOld();
                        RuleUtils.createMemberReference(this.getModelId());
                        RuleUtils.fixErrorData(this.getModelId());
                    } finally {
                        RuleUtils.checkExist(this.getModelId(), this.getView());
                    }
                });

                break;

            case "bar_graphlog":
                showGraphLog();
                break;
            case "rebuild":
                rebuild();
                break;
            case "bar_executecase2": //执行方案
                executeCase();
                break;
            case "bar_executeinstance": //执行实例
                showInstanLog();
                break;
            case "relation_graph"://依赖关系图开启
                LambdaUtils.run(() -> {
                    ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                    // The relation graph is centred on a single rule, so an empty selection or
                    // more than one row only shows a tip.
                    if (CollectionUtils.isEmpty(listSelectedRowCollection) || listSelectedRowCollection.size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条业务规则。", "RelationGraphPlugin_1", "epm-eb-formplugin"));
                        return;
                    }
                    //跳入依赖关系图
                    RelationGraphService.openRelationGraphByRuleIdLong(this.getView(), ObjUtils.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue()));

                });
                break;
            case force_unlock:
                // Releases the shared model lock without checking who holds it; this is the only
                // way out if a locked action never released it.
                LockUtils.forceUnlock(RuleManagePlugin3.class.getName() + this.getModelId());
                break;
            case "variable_set":
                showVariableSetFrom();
                break;

            case check_leaf_feature:
                LambdaUtils.run(() -> RuleUtils.checkLeafFeature(this.getView(), this.getModelId()));
                break;
            case "check_ruleenlarge":
                RuleUtils.checkRuleEnlarge(this.getView(),this.getModelId());
                break;
            default:
                break;
        }
    }

    private void showVariableSetFrom() {
        // Opens the variable-assignment record of this model with type "1". If one exists, its id
        // is set as the primary key so the form edits it. If none exists, no key is set and the
        // form opens without a stored record.
        Map<String,Object> params=new HashMap<>(16);
        long modelId = getModelId();
        QFilter qFilter = new QFilter("model","=",modelId).and("type","=","1");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rule_varible", "id", qFilter.toArray());
        Long id = null;
        params.put("model",modelId);
        params.put("type","1");
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_rule_varible");
        parameter.setCustomParams(params);
        if(dynamicObject!=null){
             id = dynamicObject.getLong("id");
            parameter.setPkId(id.toString());
        }
        parameter.setCaption(ResManager.loadKDString("变量赋值", "BizRuleGroupListPlugin2_37", "epm-eb-formplugin", new Object[0]));
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // On close, closedCallBack takes the default branch, so the tree cache is cleared and the
        // list reloaded.
        CloseCallBack closeCallBack = new CloseCallBack(this, "showvariableset");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    private void showGraphLog() {
        ListShowParameter lsp = new ListShowParameter();
        // The page id is modelId + "_" + this page id, for example "1001_P9", so the log list is
        // tied to this model and this page.
        lsp.setPageId(getModelId() + "_" + getView().getPageId());
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setStatus(OperationStatus.VIEW);
        lsp.setBillFormId("eb_rule_graph_change_log");
        // Only change-log rows of the current model are listed.
        lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("model", "=", getModelId())));
        getView().showForm(lsp);
    }

    private void showInstanLog() {

        ListShowParameter lsp = new ListShowParameter();
        // The page id also includes the model and this page's id. The "log_close" callback makes
        // closedCallBack clear the tree cache and refresh when the log tab closes.
        lsp.setPageId(lsp.getBillFormId() + getModelId() +"_"+ getView().getPageId());
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("eb_rule_instance");
        lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("model", "=", getModelId())));
        lsp.setCloseCallBack(new CloseCallBack(this, "log_close"));
        getView().showForm(lsp);
    }



    private void executeCase() {
        // Opens the rule execution-plan form in a new main tab with no extra custom parameters.
        showForm("eb_executerulebycase", ResManager.loadKDString("规则执行方案", "bizRuleGroupListPlugin_14", "epm-eb-formplugin", new Object[0]),
                ShowType.MainNewTabPage, null);
    }

    /**
     * Opens a child form in the given show type, or brings forward the one already open. Caller
     * parameters are applied first, and MODELID, calref and bizModelId are then set on top, so a
     * caller key of the same name is replaced.
     */
    private void showForm(String formId, String caption, ShowType showType, Map<String, Object> otherCustom) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        if (otherCustom != null) {
            param.setCustomParams(otherCustom);
        }
        param.setCustomParam("MODELID", this.getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam("calref", this.getPageCache().get("calref"));
        param.setCustomParam("bizModelId", BizRuleGroupListCommon2.getBizModelId(this.getModel()));
        BizRuleGroupListCommon2.doLog("[BizRuleGroup]showForma--MODELID:--" + this.getPageCache().get("KEY_MODEL_ID"), log);
        param.setParentPageId(this.getView().getPageId());
        param.setCustomParam("RealParentPageId",this.getView().getPageId());
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(showType);
        param.setCaption(caption); // 单据标题，从多语言资源中读取
        CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
        param.setCloseCallBack(closeCallBack);
        param.setCustomParam("parentpageid", this.getView().getPageId());
        // The page id is formId followed by this page's id, so opening the same form again from
        // this list finds the view that is already open instead of creating a duplicate.
        param.setPageId(StringUtils.join(new String[]{param.getFormId(), this.getView().getPageId()}));

        // The parent page becomes this view's own parent when there is one. The list's own page id
        // still travels in RealParentPageId and parentpageid, so the child can reach this list.
        IFormView parentView = this.getView().getParentView();
        if(parentView!=null){
            param.setParentPageId(parentView.getPageId());
        }

        IFormView childFormView = this.getView().getView(param.getPageId());
        // When the form is already open, it is activated and sendFormAction is called on it,
        // instead of opening a second copy.
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(param);
        }
    }

    private void updateRules() {
        // Rebuilds the rule dependency graph for the whole model, then reloads the page so
        // statuses and trees match the new graph.
        RuleGraphService.getInstance().updateGraphByModel(getModelId());
        this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "BizRuleGroupListPlugin2_12", "epm-eb-formplugin", new Object[0]));
        this.refreshAll();
    }

    private void updateOld() {
        RuleRelationService.getInstance().updateOldData(getModelId());
        // Copies the formula into the parse column only for rows not yet marked '8'. The next
        // statement marks every row '8', so a rerun leaves already converted rows alone. Swapping
        // the two statements would make the copy skip every row.
        DB.execute(DBRoute.of("epm"), "update t_eb_bizruleset set fformulastringforparse = fformulastring where fmodel = ? and fbroadflag != '8'", new Object[]{getModelId()});
        DB.execute(DBRoute.of("epm"), "update t_eb_bizruleset set fbroadflag = '8' where fmodel = ?", new Object[]{getModelId()});
        // The rules were changed directly in the database, so cached rules of the whole model are
        // dropped to stop later reads from using the old formulas.
        RuleService.getInstance().deleteRuleFromCacheByModel(getModelId());
        this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "BizRuleGroupListPlugin2_12", "epm-eb-formplugin", new Object[0]));
        this.refreshAll();
    }


    private void rebuild() {
        // Rebuilds rule relations for the model. Unlike the other upgrade actions, the page is not
        // reloaded afterwards.
        RuleRelationService.getInstance().rebuild(getModelId());
        this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "BizRuleGroupListPlugin2_12", "epm-eb-formplugin", new Object[0]));
    }

    // 禁用规则
    private void enableRule(Boolean isEnable) {
        BillList billList = this.getControl("billlistap");
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要禁用的业务规则。", "BizRuleGroupListPlugin2_36", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Set<Long> ids = new HashSet<>(16);
        billList.getSelectedRows().forEach(e -> ids.add((Long) e.getPrimaryKeyValue()));
        List<DynamicObject> rules = new ArrayList<>(16);
        // Only enabling checks for cycles, since a disabled rule takes no part in dependency
        // evaluation.
        if (isEnable && RuleGraphService.getInstance().hasCycle(ids)) {
            this.getView().showErrorNotification(ResManager.loadKDString("存在循环依赖，无法启用。", "BizRuleGroupListPlugin2_14", "epm-eb-formplugin", new Object[0]));
            return;
        }
        for (Long id : ids) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(id, "eb_bizruleset");
            if (isEnable) {
                rule.set("status", Boolean.TRUE);
                rules.add(rule);
            } else {
                rule.set("status", Boolean.FALSE);
                rule.set("successors", "");
                rules.add(rule);
            }
        }
        log.info("禁用规则条数：" + ids.size());
        // All changed rules are saved in one batch. The graph and template updates below read the
        // saved statuses, so the save must come first.
        SaveServiceHelper.update(rules.toArray(new DynamicObject[0]));

        // The graph is recalculated only for the changed ids within the current business model.
        // Rules are then reassigned to templates by the business control range.
        RuleGraphService.getInstance().updateGraphByBizCtrlRange(getBizModelId(), ids, getModelId());
        RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(getBizModelId());
        refreshBillList();
        // The log entry and success message are written only when disabling; enabling returns
        // without a message.
        if (Boolean.FALSE.equals(isEnable)) {
            writeLog(ResManager.loadKDString("业务规则-", "RuleManagePlugin2_6", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("禁用成功", "RuleManagePlugin2_100", "epm-eb-formplugin", new Object[0]));
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功", "RuleManagePlugin2_100", "epm-eb-formplugin", new Object[0]));
        }
    }


    private void bizRuleUpgrade() {
        long modelId = getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Rules of type '1' are left out; barenable uses the same rule to pick rules.
        qFilter.and("ruletype", "!=", '1');
        // At most 10000 primary keys are fetched; rules beyond that limit are not passed to
        // afterSave.
        List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("eb_bizruleset", qFilter.toArray(), null, 10000);
        RuleUpdateServiceImpl.getInstance().afterSave(modelId, pkids);
        this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "BizRuleGroupListPlugin2_9", "epm-eb-formplugin", new Object[0]));

    }


    /**
     * Used by bar_add. Unlike the four-argument overload it sets no page id, so each call opens a
     * new tab rather than reusing an open one.
     */
    private void showForm(String formId, String caption) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setCustomParam("MODELID", this.getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam("calref", this.getPageCache().get("calref"));
        param.setCustomParam("bizModelId", BizRuleGroupListCommon2.getBizModelId(this.getModel()));
        BizRuleGroupListCommon2.doLog("[BizRuleGroup]showForma--MODELID:--" + this.getPageCache().get("KEY_MODEL_ID"), log);
        param.setParentPageId(this.getView().getPageId());
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCaption(caption); // 单据标题，从多语言资源中读取
        // The "addnew" close callback falls to the default branch of closedCallBack, which clears
        // the tree cache and reloads the page.
        CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
        param.setCloseCallBack(closeCallBack);
        param.setCustomParam("parentpageid", this.getView().getPageId());
        this.getView().showForm(param);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case CALLBACK_DELETEBIZRULE:
                // Nothing is deleted unless the user confirms with Yes; any other answer leaves
                // the rules as they are.
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                    LockUtils.lock(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                        // The ids are read again from the list's selection at the moment of
                        // confirmation, inside the model lock.
                        BillList billList = this.getControl("billlistap");
                        Set<Long> ids = new HashSet<>(16);
                        billList.getSelectedRows().forEach(e -> ids.add((Long) e.getPrimaryKeyValue()));
                        // Order matters: rows are deleted, the action is logged, the graph and
                        // template assignments are recalculated without the deleted ids, the page
                        // is reloaded, and only then is the rule cache of the business model
                        // dropped.
                        delete(ids);
                        writeLog(ResManager.loadKDString("删除", "BizRuleGroupListPlugin2_31", "epm-eb-formplugin", new Object[0]),
                                ResManager.loadKDString("删除业务规则成功", "BizRuleGroupListPlugin2_32", "epm-eb-formplugin", new Object[0]));
                        RuleGraphService.getInstance().updateGraphByBizCtrlRange(getBizModelId(), ids, getModelId());
                        RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(getBizModelId());
                        refreshAll();
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "RuleManagePlugin2_101", "epm-eb-formplugin"));
                        RuleService.getInstance().deleteRuleFromCache( getBizModelId());
                    });
                }
                break;
            case CALLBACK_REFRESH:
                refreshAll();
                break;

            default:
                break;
        }
    }

    /**
     * Returns 0 when no business model is chosen, so callers that key caches or graphs by business
     * model receive 0 rather than null.
     */
    private Long getBizModelId() {
        // 绑定当前业务模型Id
        DynamicObject bizModel = (DynamicObject) getModel().getValue("bizmodel");
        if (bizModel == null) {
            return 0L;
        }
        return bizModel.getLong("id");
    }

    private void delete(Set<Long> ids) {
        delete_data(ids);
    }

    private void delete_data(Set<Long> ids) {
        // The helper is called with null as its first argument; the rule ids and model id decide
        // what gets deleted.
        bizRuleDeleteAndUpdate objDelete = new bizRuleDeleteAndUpdate();
        objDelete.deleteBizRule(null, ids, getModelId());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        String fieldName = hyperLinkClickEvent.getFieldName();
        switch (fieldName) {
            // Both the rule_number and number columns open the rule editor. The clicked row comes
            // from the focused primary key, which may differ from the checked rows in the map.
            case "rule_number":
            case "number":
                BillList list = (BillList) hyperLinkClickEvent.getSource();
                Long focusRowPkId = (Long) list.getFocusRowPkId();
                Map<Long, String> ruleMap = getSelectRuleIdAndName(list);
                editBizRule(ruleMap, focusRowPkId);
                break;

            default:
                break;
        }
    }

    /**
     * Picks the rule to edit from the map of selected ids and names. An empty map means the list
     * no longer matches the data, so the user is prompted and the page is reloaded through the
     * "refresh_comfirm" callback.
     */
    private void editBizRule(Map<Long, String> ruleMap, Long ruleId) {
        // 判断list是否有效，list用于保证传入的ruleMap是否是该List刷新前的数据。
        if (ruleMap.size() == 0) {
            this.getView().showConfirm(ResManager.loadKDString("数据已经在依赖计算中出现变动，需要重新刷新界面", "BizRuleGroupListPlugin2_33", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OK, new ConfirmCallBackListener("refresh_comfirm", this));
        } else {
            // With no focused id (null or 0), the first entry in the map's iteration order is
            // used; after the bar_edit check that is the single selected rule.
            if (ruleId == null || ruleId == 0) {
                ruleId = ruleMap.entrySet().iterator().next().getKey();
            }
            String rulename = ruleMap.get(ruleId);
            editBizRule(ruleId, rulename);
        }
    }

    /**
     * Opens the rule editor in a main tab, or brings forward the tab already open for the rule or
     * its group. The group id is read from the database, so a rule deleted elsewhere is caught
     * here before any form opens.
     */
    private void editBizRule(Long bizRuleId, String bizRuleName) {
        Map<String, Object> openParameter = new HashMap<String, Object>(16);
        openParameter.put("formId", "eb_rulemanage3");
        openParameter.put("pkid", String.valueOf(bizRuleId));
        openParameter.put("MODELID", getModelId());
        openParameter.put("calref", this.getPageCache().get("calref"));
        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
                "select fid,fgroupid from t_eb_bizruleset where fid = ?",
                ObjUtils.getObjectArray(new Object[]{bizRuleId}));
        Long groupIdLong = null;
        // 规则已不存在时提示刷新界面
        if (CollectionUtils.isEmpty(rowMapList)) {
            this.getView().showConfirm(ResManager.loadKDString("数据已经在依赖计算中出现变动，需要重新刷新界面", "BizRuleGroupListPlugin2_33", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OK, new ConfirmCallBackListener("refresh_comfirm", this));
            return;
        }
        // A missing or empty group column becomes null or 0, and the rule then gets a tab of its
        // own below.
        groupIdLong = ObjUtils.getLong(rowMapList.get(0).get("fgroupid"));


        IFormView mainPageView = this.getView().getMainView();
        String pageKeyString ;
        // Rules of one group share one tab key: with page id "P", rules in group 42 all map to
        // "P42", while a rule 7 without a group maps to "P7".
        if (groupIdLong != null && groupIdLong != 0L) {
            pageKeyString = this.getView().getPageId() + groupIdLong;
        } else {
            pageKeyString = this.getView().getPageId() + bizRuleId;
        }


        // The existing tab is looked up under the main view; without a main view a new form is
        // always opened.
        IFormView toshowform = mainPageView == null ? null : mainPageView.getView(pageKeyString);
        if (toshowform == null) {
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            IFormView parentView = this.getView().getParentView();
            // The parent page is this view's parent, or an empty string when there is none.
            // RealParentPageId keeps this list's own id for the editor.
            showParameter.setParentPageId(parentView==null?"":parentView.getPageId());
            showParameter.setPageId(pageKeyString);
            showParameter.setCustomParam("RealParentPageId",this.getView().getPageId());
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCaption(ResManager.loadResFormat("业务规则-%1", "BizRuleGroupListPlugin2_34", "epm-eb-formplugin", new Object[] {bizRuleName}));// 单据标题，从多语言资源中读取
            // Closing the editor returns "eb_bizruleset", which makes closedCallBack reload the
            // page without clearing the tree cache.
            CloseCallBack closeCallBack = new CloseCallBack(this, "eb_bizruleset");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCustomParam("parentpageid", this.getView().getPageId());
            showParameter.setCustomParam("bizModelId", BizRuleGroupListCommon2.getBizModelId(getModel()));
            this.getView().showForm(showParameter);
        }else{
            toshowform.activate();
            this.getView().sendFormAction(toshowform);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "eb_bizruleset":
                this.refreshAll();
                // Returns early, so an editor close skips the tree-cache clear and second refresh
                // below.
                return;
            case BIZMODEL_CALLBACK: {
                if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                    // An empty return, such as a cancelled picker, changes nothing, but the tree
                    // cache is still cleared and the page reloaded below.
                    if (returnData.size() > 0) {
                        String bizModelId = returnData.get(0).getPrimaryKeyValue().toString();
                        // The choice is written to the bizmodel field, saved as the user's
                        // remembered business model for this model, stored in the page cache and
                        // shown on the labels, in that order.
                        getModel().setValue("bizmodel", bizModelId);
                        UserSelectUtils.saveUserSelectBusinessModelId(this.getView(),getModelId(), Long.parseLong(bizModelId));
                        this.setBizModelCache(bizModelId);
                        this.updateBizModelLabels();
                    }
                }
            }
            break;
            default:
                break;
        }
        // Every close other than the editor's, including addnew, showvariableset and log_close,
        // reaches here and rebuilds the trees from fresh data.
        clearTreeCache();
        refreshAll();
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Keys are lowercased before matching, so the case labels below must be written in
        // lowercase.
        String cmd = c.getKey().toLowerCase();
        switch (cmd) {
            case "bizmodelselect":
                showBizModelForm();
                break;
            case "searchbeforedepend": //依赖信息-上一个
                // The previous and next buttons move the search highlight in the dependency tree
                // or the data-source tree. The page cache keeps the search position between
                // clicks.
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog", "depend"), TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnextdepend": //第二页签-下一个
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog", "depend"), TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "searchbeforedata": //数据来源信息-上一个
                // The data-source search names the treelistdata1 control and the "data" key as
                // well, which the dependency search does not pass.
                TreeSearchUtil.TreeSearchParam treeSearchParam = new TreeSearchUtil.TreeSearchParam(
                        getControlNameString("bizrulecatalog", "data"), "treelistdata1", "data", TreeSearchUtil.SearchBtnStatus.LEFT);
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), getView(), treeSearchParam);
                break;
            case "searchnextdata": //第二页签-下一个
                TreeSearchUtil.TreeSearchParam treeSearchParam1 = new TreeSearchUtil.TreeSearchParam(
                        getControlNameString("bizrulecatalog", "data"), "treelistdata1", "data", TreeSearchUtil.SearchBtnStatus.RIGHT);
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), getView(), treeSearchParam1);
                break;
            default:
                break;
        }
    }

    private void showBizModelForm() {
        // Opens a single-select, modal lookup list of business models, 960 by 580 pixels, whose
        // selection comes back through BIZMODEL_CALLBACK.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("eb_businessmodel");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, BIZMODEL_CALLBACK));
        // Filters from the bizmodel field are kept, and a model filter is added so only business
        // models of the current model can be picked. A null filter list is replaced by an empty
        // one first.
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl("bizmodel")).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        qFilterList.add(new QFilter("model", "=", getModelId()));
        // 查看时，过滤没有此业务模型的数据
        if (listShowParameter.getCustomParams() != null) {
            // The flag is set only when the parameter already has a custom-parameter map; no map
            // is created here.
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    // 重置过滤条件
    private void resetFilter() {
        // Clears the cached tree of this page, then reloads so the trees and list are built again
        // without the old filter state.
        BizRuleGroupListTree2.getInstance(this, dataModel).clearTreeCache();
        refreshAll();
    }


}
