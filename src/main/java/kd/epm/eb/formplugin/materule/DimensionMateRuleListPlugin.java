/*
 * Shows the dimension matching rules of the chosen model in one flat grid and lets the user add,
 * edit, delete or purge them. Picking a model, whether restored on creation or changed in the
 * "model" field, toggles the "bussmodel" column and reloads the grid through refreshData, which
 * reads rule headers, entries and sub-entries and keeps one row per sub-entry number. Toolbar
 * items and hyperlinks open the edit form in a tab keyed by rule, and closing that form reloads
 * the grid. Row deletion works on the database tables directly, from bill rows up to entries and
 * then headers, removing a parent only when it has no children left. The "model" field's editor is
 * rebuilt so that its F7 filter and fuzzy search pass through this plugin.
 */
package kd.epm.eb.formplugin.materule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 列表插件 -> 维度匹配规则 | 维度映射规则
 */
public class DimensionMateRuleListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, BasedataFuzzySearchListener, HyperLinkClickListener {

    @Override
    public void initialize() {
        super.initialize();
        // Marks "model" as a custom control, so onGetControl below supplies the editor used for
        // that key.
        this.getView().addCustomControls(new String[]{"model"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        // The grid may be absent from the form, hence the null check before attaching the
        // hyperlink listener that drives hyperLinkClick.
        EntryGrid entry = (EntryGrid)this.getControl("entryentity");
        if (entry != null)
            entry.addHyperClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Restores the model last saved for this user, so the list opens on the same model that
        // propertyChanged stored earlier.
        Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue("model",modelId);
            filedVisable();
            this.refreshData();
        } else {
            // With no saved model the grid is left empty and the "bussmodel" visibility is not
            // touched until the user picks one.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系","DimensionMateRuleListPlugin_11","epm-eb-formplugin",new Object[0]));
            return;
        }
    }


    @Override
    public Long getModelId() {
        // Falls back to 0 when no model is chosen; btn_add treats 0 as "no model" and refuses to
        // open the form.
        Long mId = 0L;
        DynamicObject modelObj = (DynamicObject)this.getModel().getValue("model");
        if (modelObj != null) {
            mId = modelObj.getLong("id");
        }
        return mId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            // Limits the F7 list of the model field to the models that PluginUtils allows for this
            // view.
            PluginUtils.setModelFilter(e, this.getView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Case-insensitive match, so both "model" and "MODEL" trigger the reload.
        if ("MODEL".equalsIgnoreCase(propName)) {
            Object obj = this.getModel().getValue("model");
            if (obj instanceof DynamicObject) {
                Long modelId =((DynamicObject)obj).getLong("id");
                // Stores the new choice so afterCreateNewData can restore it the next time the
                // list opens.
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            }
            // Visibility is set before the reload and before the base-class hook, so the grid is
            // refilled under the new model's column layout.
            filedVisable();
            refreshData();
            dealModelChanged4Bg(e);
        }
    }

    public DynamicObject getSelModel() {
        // Returns null both when the field is empty and when it holds anything other than a
        // DynamicObject.
        Object obj = this.getModel().getValue("model");
        if (obj instanceof DynamicObject) {
            return (DynamicObject)obj;
        }
        return null;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_add":
                long modelId = getModelId();
                if (modelId == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系","DimensionMateRuleListPlugin_0","epm-eb-formplugin",new Object[0]));
                    return;
                }
                this.openFormPage(null);
                writeLog("btn_add", ResManager.loadKDString("维度匹配规则新增","DimensionMateRuleListPlugin_12","epm-eb-formplugin",new Object[0]));
                break;
            case "modify":
                EntryGrid entry = (EntryGrid)this.getControl("entryentity");
                // A selection of zero rows or more than one row raises a business exception
                // instead of showing a tip, which stops the click handling.
                int[] selectedRows = entry.getSelectRows();
                if (selectedRows.length != 1) {
                    throw new KDBizException(ResManager.loadKDString("请只选择一条记录进行修改","DimensionMateRuleListPlugin_13","epm-eb-formplugin",new Object[0]));
                }
                DynamicObject rule = this.getModel().getEntryRowEntity("entryentity", selectedRows[0]);
                if (rule != null) {
                    this.openFormPage(rule);
                    writeLog("modify", ResManager.loadKDString("维度匹配规则修改","DimensionMateRuleListPlugin_14","epm-eb-formplugin",new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择维度匹配关系","DimensionMateRuleListPlugin_1","epm-eb-formplugin",new Object[0]));
                    return;
                }

                break;
            case "delet" :

                // Only asks for confirmation here; the rows are read again and deleted in
                // confirmCallBack once the user answers Yes.
                entry = this.getControl("entryentity");
                int[] selectRows = entry.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。","DimensionMateRuleListPlugin_2","epm-eb-formplugin",new Object[0]));
                    return;
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("是否删除选择的数据？","DimMemberMappingListPlugin_34","epm-eb-formplugin",new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("del"));
                }

                break;
            case "deleall" :
                // Removes every rule of the current model after confirmation, whatever rows are
                // selected.
                this.getView().showConfirm(ResManager.loadKDString("是否删除当前体系下的全部数据？","DimensionMateRuleListPlugin_17","epm-eb-formplugin",new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleall"));
                break;
            case "refesh":
                refreshData();
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Any answer other than Yes, or an unknown callback id, does nothing.
        if("del".equals(callBackId) && MessageBoxResult.Yes.name().equals(evt.getResultValue())){
            EntryGrid entry = this.getControl("entryentity");
            // The selection is read at the moment the answer arrives, not when the delete button
            // was pressed.
            int[] selectRows = entry.getSelectRows();
            deleteData(selectRows);
        } else if ("deleall".equals(callBackId) && MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
            deleteall();
        }
    }

    private void deleteall() {
        DBRoute epm = DBRoute.of("epm");
        Object[] model = new Object[]{getModelId()};
        // Deletes bill rows first, then entries, then headers; each subquery reaches the model
        // through the parent tables, so running a later delete first would leave the earlier
        // subqueries with nothing to match.
        DB.execute(epm, "delete from t_eb_dimmaterulebill where fentryid in (select fentryid from t_eb_dimmateruleapp where fid in (select fid from t_eb_dimmaterule where fmodelid = ?))", model);
        DB.execute(epm, "delete from t_eb_dimmateruleapp where fid in (select fid from t_eb_dimmaterule where fmodelid = ?)", model);
        DB.execute(epm, "delete from t_eb_dimmaterule where fmodelid = ?", model);
    }

    /**
     * Splits a comma list and rebuilds it without the ids found in excluded, keeping the original
     * order; for example "11,12,13" with {"12"} gives "11,13", and an empty string when every id
     * is excluded.
     */
    private static String joinExcept(String ids, Set<String> excluded) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            // Trimming only affects the lookup, so entries with spaces are appended as they were;
            // duplicate ids not in the set stay duplicated, which an SQL IN list tolerates.
            if (!excluded.contains(id.trim())) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(id);
            }
        }
        return sb.toString();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        EntryGrid entry = (EntryGrid)this.getControl("entryentity");
        // Uses the focused row rather than the selected rows, so clicking a link opens that exact
        // rule even when other rows are ticked.
        DynamicObject rule = this.getModel().getEntryRowEntity("entryentity", entry.getEntryState().getFocusRow());
        if (rule != null) {
            this.openFormPage(rule);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度匹配关系","DimensionMateRuleListPlugin_1","epm-eb-formplugin",new Object[0]));
            return;
        }
    }

    protected void refreshData() {
        //清除表体数据
        this.getModel().deleteEntryData("entryentity");
        // Stays null when the query returns no DataSet, and the fill step below is then skipped.
        List<Map<String, Object>> datas = null;
        List<Map<String, Object>> datas_new = new ArrayList<>();
        List<String> numberList = new ArrayList<>(16);
        // Flattens header, entry and sub-entry into one row per sub-entry; a header with several
        // entries and sub-entries yields several rows that repeat the header id.
        String fields = "id,entryentity.id, entryentity.name1, entryentity.subentryentity.id, entryentity.subentryentity.bill.name, entryentity.subentryentity.number, entryentity.subentryentity.effectivetime, entryentity.subentryentity.invalidtime, entryentity.subentryentity.discription,entryentity.subentryentity.bussmodel.name";
        QFilter filter = new QFilter("model", "=", getModelId() );
        // The DataSet is closed by try-with-resources after being copied into maps, so the rows
        // stay usable once the connection is released.
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryRule", "eb_dimmaterule", fields, new QFilter[]{filter}, null)) {

            if (ds != null) {
                datas = CommonServiceHelper.transDataSet(ds);
            }
        }

        if (datas != null && !datas.isEmpty()) {
            datas_new.addAll(datas);
            // Loops over the copy, so removing items from datas inside the loop does not disturb
            // the iteration.
            for (Map<String, Object> data : datas_new) {

                // Keeps the first row for each sub-entry number: with numbers A, B, A only the
                // first A and B survive. A null number becomes the string "null", so all rows
                // without a number collapse into one.
                if (numberList.contains(data.get("entryentity.subentryentity.number") + "")) {
                    datas.remove(data);
                } else {
                    numberList.add(data.get("entryentity.subentryentity.number") + "");
                }
            }

            int index = 0;
            //创建新的行
            this.getModel().batchCreateNewEntryRow("entryentity", datas.size());
            for (Map<String, Object> data : datas) {
                this.getModel().setValue("bussmodel", data.get("entryentity.subentryentity.bussmodel.name"), index);
                this.getModel().setValue("id", data.get("id"), index);
                this.getModel().setValue("entryid", data.get("entryentity.id"), index);
                this.getModel().setValue("entrysubid", data.get("entryentity.subentryentity.id"), index);
                this.getModel().setValue("number", data.get("entryentity.subentryentity.number"), index);
                this.getModel().setValue("clound",  data.get("entryentity.name1"), index);
                this.getModel().setValue("billname", data.get("entryentity.subentryentity.bill.name"), index);
                this.getModel().setValue("effectivetime", data.get("entryentity.subentryentity.effectivetime"), index);
                this.getModel().setValue("invalidtime", data.get("entryentity.subentryentity.invalidtime"), index);
                // The index advances only in this last call, so every field of one map goes to the
                // same row before moving on.
                this.getModel().setValue("discription", data.get("entryentity.subentryentity.discription"), index++);
            }
        }

    }

    /**
     * 删除维度匹配规则数据
     * @param selectRows 要删除的选中行
     */
    private void deleteData(int[] selectRows) {
        // Each builder collects one comma-separated list over the selected rows: sub-entry ids,
        // entry ids, header ids and quoted bill numbers.
        StringBuilder appendEntrysub = new StringBuilder();
        StringBuilder appendentryid = new StringBuilder();
        StringBuilder appendid = new StringBuilder();
        StringBuilder appendEntryNumber = new StringBuilder();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject rule = this.getModel().getEntryRowEntity("entryentity", selectRows[i]);
            // 单引号转义，防止编码拼接进SQL时被注入
            appendEntryNumber.append("'").append(String.valueOf(rule.getString("number")).replace("'", "''")).append("'").append(",");
            // These ids are copied from grid row fields set by refreshData; rows selected together
            // under one entry or header put that id in the list more than once.
            appendEntrysub.append(rule.getString("entrysubid")).append(",");
            appendentryid.append(rule.getString("entryid")).append(",");
            appendid.append(rule.getString("id")).append(",");
        }
        // Drops the trailing comma, for example "11,12," becomes "11,12"; this assumes at least
        // one row, which itemClick checks before asking for confirmation.
        appendEntryNumber.replace(appendEntryNumber.length()-1,appendEntryNumber.length(),"");
        appendentryid.replace(appendentryid.length()-1,appendentryid.length(),"");
        appendEntrysub.replace(appendEntrysub.length()-1,appendEntrysub.length(),"");
        appendid.replace(appendid.length()-1,appendid.length(),"");

        //先删除单据明细行，后删除分录行，最后删除表头
        StringBuilder deleBillSql = new StringBuilder("delete from t_eb_dimmaterulebill where fnumber in (");
        // Bills are matched by number, so every bill row sharing a selected number is removed, not
        // only the one shown in the grid.
        deleBillSql.append(appendEntryNumber).append(")");

        try {
            DB.execute(DBRoute.of("EPM"),deleBillSql.toString());

            // Finds which selected entries still own bill rows after the delete; those entries
            // must stay.
            StringBuilder querySql = new StringBuilder("select FENTRYID from t_eb_dimmaterulebill where fentryid in (");
            querySql.append(appendentryid).append(")");
            Set<String> keptEntryIds = new HashSet<>();
            try (DataSet rows = DB.queryDataSet("EPM",DBRoute.of("EPM"),querySql.toString())) {
                while (rows.hasNext()) {
                    // Ids are turned into strings so they can be compared with the text ids split
                    // by joinExcept.
                    keptEntryIds.add(String.valueOf(rows.next().getLong(0)));
                }
            }
            // For example, selected entries 11,12 where only 12 still has bills leaves "11" to
            // delete.
            String emptyEntryIds = joinExcept(appendentryid.toString(), keptEntryIds);
            //分录行中明细数据为0
            if (!emptyEntryIds.isEmpty()) {
                // Runs only when some entry became empty; otherwise headers are not checked at
                // all, because none of them can have lost an entry.
                StringBuilder deleAppSql = new StringBuilder("delete from t_eb_dimmateruleapp where fentryid in (");
                deleAppSql.append(emptyEntryIds).append(")");
                DB.execute(DBRoute.of("EPM"),deleAppSql.toString());

                StringBuilder queryEnSql = new StringBuilder("select Fid from t_eb_dimmateruleapp where fid in (");
                // Finds which selected headers still have entries once the empty entries are gone.
                queryEnSql.append(appendid).append(")");
                Set<String> keptIds = new HashSet<>();
                try (DataSet enRows = DB.queryDataSet("EPM",DBRoute.of("EPM"),queryEnSql.toString())) {
                    while (enRows.hasNext()) {
                        keptIds.add(String.valueOf(enRows.next().getLong(0)));
                    }
                }
                // Headers that no longer have any entry are the only ones deleted; a header that
                // still has other entries is kept.
                String emptyIds = joinExcept(appendid.toString(), keptIds);
                //分录行中的数据为0
                if (!emptyIds.isEmpty()) {
                    StringBuilder deleSql = new StringBuilder("delete from t_eb_dimmaterule where FID in (");
                    deleSql.append(emptyIds).append(")");
                    DB.execute(DBRoute.of("EPM"),deleSql.toString());
                }
            }
            writeLog("delet",ResManager.loadKDString("维度匹配规则删除成功","DimensionMateRuleListPlugin_15","epm-eb-formplugin",new Object[0]));
        } catch (Exception e) {
            writeLog("delet",ResManager.loadKDString("维度匹配规则删除失败","DimensionMateRuleListPlugin_16","epm-eb-formplugin",new Object[0]));
            throw new KDBizException(e.getMessage());
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功","DimensionMateRuleListPlugin_10","epm-eb-formplugin",new Object[0]));
         // Reloads so the grid drops the deleted rows and shows the rules that remain.
         refreshData();

    }

    /**
     * 业务模式 字段可见
     */
    private void filedVisable(){
        // With no model chosen the column keeps whatever visibility it already had.
        Object model = this.getModel().getValue("model");
        if (model != null) {
            // The "bussmodel" column is shown only for models that CommonUtils.isBgmdModel accepts
            // and hidden for all others.
            boolean bgmdModel = CommonUtils.isBgmdModel(((DynamicObject)model).getLong("id"));
            if (!bgmdModel) {
                this.getView().setVisible(Boolean.FALSE,new String[]{"bussmodel"});
            } else {
                this.getView().setVisible(Boolean.TRUE,new String[]{"bussmodel"});
            }
        }
    }

    private void openFormPage(DynamicObject rule) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("eb_dimmaterule");
        // A rule means edit mode: the form gets the header id plus the entry, sub-entry and number
        // of the clicked row so it can open that exact sub-entry.
        if (rule != null) {
            formShowParameter.setCustomParam("pageid",this.getView().getPageId());
            formShowParameter.setPkId(rule.getLong("id"));
            formShowParameter.setBillStatus(BillOperationStatus.EDIT);
            formShowParameter.setCaption(ResManager.loadKDString("修改维度匹配规则","DimensionMateRuleListPlugin_3","epm-eb-formplugin",new Object[0]));
            formShowParameter.setCustomParam("ENTRY_ID",rule.getString("entryid"));
            formShowParameter.setCustomParam("ENTRY_SUB_ID",rule.getString("entrysubid"));
            formShowParameter.setCustomParam("number",rule.getString("number"));
        } else {
            formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("新增维度匹配规则","DimensionMateRuleListPlugin_4","epm-eb-formplugin",new Object[0]));
            // A new rule gets the current model id instead, which is why btn_add refuses to run
            // when no model is chosen.
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId() );
        }
        formShowParameter.setCustomParam("parentid",this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        // Ties the tab's closing to closedCallBack under the key "closerefreshkey".
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "closerefreshkey"));

        IFormView parentView = this.getView().getParentView();
        // The tab is registered under the parent view when one exists, otherwise under this view;
        // the page-id rules are the same in both branches.
        if(parentView != null){
            formShowParameter.setParentPageId(parentView.getPageId());
            formShowParameter.setCustomParam("RealParentPageId", this.getView().getPageId());
            String menuPageID = "";

            if (rule != null) {
                // For an edit the page id is built from header id, number and owner page id, so
                // opening the same rule again finds the existing tab and activates it instead of
                // opening a second one.
                menuPageID = formShowParameter.getPkId()+rule.getString("number")+parentView.getPageId();
            } else {
                // For an add a fresh global id is mixed in, so the lookup below finds no existing
                // tab and every add opens a new one.
                menuPageID = ""+formShowParameter.getPkId()+DB.genGlobalLongId()+parentView.getPageId();
            }
            IFormView childFormView = parentView.getView(menuPageID);
            if (childFormView != null) {
                // An already open tab is brought to the front and the form action is sent so the
                // client switches to it.
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                formShowParameter.setPageId(menuPageID);
                this.getView().showForm(formShowParameter);
            }
        }else{
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.setCustomParam("RealParentPageId", this.getView().getPageId());

            String menuPageID="";
            if (rule != null) {
                menuPageID = formShowParameter.getPkId()+rule.getString("number")+this.getView().getPageId();
            } else {
                // Same add rule as in the parent branch: the generated id makes each new-rule page
                // id different.
                menuPageID = ""+formShowParameter.getPkId()+DB.genGlobalLongId()+this.getView().getPageId();
            }
            IFormView childFormView = this.getView().getView(menuPageID);
            if (childFormView != null) {
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                formShowParameter.setPageId(menuPageID);
                this.getView().showForm(formShowParameter);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The grid is reloaded after every close, whether the edited form saved anything or not.
        this.refreshData();
        // A return value of "success" opens another blank add form straight after the reload.
        if ("success".equals(closedCallBackEvent.getReturnData())) {
            this.openFormPage(null);
        }
    }

    /**
     * 选择体系控件模糊查询的基础帮助类
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if ("model".equals(key)) {
            // Replaces the default editor for "model" with one built by
            // ControlModelFuzzySearchCommon, and gives it this view and model so its events can
            // act on this form.
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            b.setView(this.getView());
            b.setModel(this.getModel());
            // Registering this plugin on the new editor is what routes F7 opening to
            // beforeF7Select and typed searches to handleData.
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }

    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Lets the shared helper rewrite the fuzzy search results for the model field.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    public String getModelFieldKey() {
        // Fixed key of the model field, the same key that onGetControl and beforeF7Select check
        // for.
        return "model";
    }

}
