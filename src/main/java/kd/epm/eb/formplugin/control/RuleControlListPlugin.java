/*
 * Runs the list page of budget control rules (eb_bgcontrolrulemain) for one selected model and,
 * for BGMD models, one business model. It filters the list, fills computed display columns and
 * handles the toolbar actions that add, edit, delete, allocate to organizations, import, export
 * and search rules. The list data provider builds the group, account, organization and per-slot
 * dimension texts for each page, and createListColumns trims and captions the seven dimension
 * columns from the same slot-to-dimension mapping. Events pass state through the page cache: the
 * model id, the slot map handed to edit forms, row positions and organization names read by
 * Search, the match list and cursor read by the up and down buttons, and the selected rule ids and
 * earlier organizations read when the allocation form closes. Child forms open modally and report
 * back through closedCallBack, which reloads the list with a filter rebuilt from the current
 * model.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.ebBusiness.util.OperationLogUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RuleControlTypeEnum;
import kd.epm.eb.common.enums.RulePeriodClassifyEnum;
import kd.epm.eb.common.enums.SingleF7TypeEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Registers itself with the bill list for row clicks, column creation, data provision and
 * filtering, with the business model F7 for selection filtering, and with the rebuilt model field
 * for fuzzy search. Each of these callbacks is implemented further down in this class.
 */
public class RuleControlListPlugin extends AbstractFormPlugin implements ListRowClickListener, CreateListColumnsListener, CreateListDataProviderListener, SetFilterListener, BasedataFuzzySearchListener,
        BeforeF7SelectListener {
    /**
     * Page-cache key holding the selected model id as text. The group form also receives it as a
     * parameter.
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";
    /**
     * Names the model field and the custom control registered for it. The same text is the
     * parameter name under which the model id is passed to the add and group forms.
     */
    private static final String MODEL_KEY = "model";
    private static final String BILLLISTKEY = "billlistap";
    private static final String BTN_REFRESH = "btn_refresh";
    /**
     * Field key of the business model F7. getBussModelId reads it, propertyChanged clears it when
     * the model changes, and setDTAndATVisible shows it only for BGMD models.
     */
    private static final String BUSSMODEL = "bussmodelf7";
    private static final String IMPORT = "import";
    private static final String EXPORT = "export";
    /**
     * Page-cache key of the Base64-serialized map from slot names such as userdefined1 to
     * dimension ids. createListColumns writes it, and the edit forms receive it as a custom
     * parameter under the same name.
     */
    private static final String USER_DEFINED_DIM_IDS = "userDefinedDimIds";
    /**
     * Page-cache key of the map from rule id to its position in the page the list last loaded. The
     * data provider writes it and Search reads it to turn matching rules into row indexes it can
     * select.
     */
    private static final String CACHE_BILL_LIST_AP_ROW = "billListApRowMap";

    /**
     * Dimension keys that get a single-member F7. Only account is registered, and it gets the
     * COMMON type.
     */
    private static final List<String> dimKeys = Lists.newArrayList("account");

    /**
     * Shared logger used when a delete fails and when dateOverlap cannot parse a date.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, RuleControlListPlugin.class);

    /**
     * Header text of the period classification column in the export. handleExportData compares
     * each header against this same call to find where the dropdown goes, so the header and the
     * check must both come from here.
     */
    private static String getPeriodClassifyCn() {
        return ResManager.loadKDString("明细期间分类*", "RuleControlListPlugin_48", "epm-eb-formplugin");
    }

    /**
     * Header text of the control type column. It is matched the same way to attach its dropdown of
     * control type names.
     */
    private static String getControlTypeCn() {
        return ResManager.loadKDString("控制方式*", "RuleControlListPlugin_49", "epm-eb-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Hyperlink, column, data-provider, filter and row-click events of the bill list all come
        // back to this plugin. Without these registrations the computed columns, the column links
        // and the search positions would not be filled.
        BillList billList = this.getControl(BILLLISTKEY);
        billList.addHyperClickListener(this);
        billList.addCreateListColumnsListener(this);
        billList.addCreateListDataProviderListener(this);
        billList.addSetFilterListener(this);
        billList.addListRowClickListener(this);

        // The key-to-type map is serialized into the page cache under dimKeyMap2Type, so a later
        // request can look up which F7 type a key uses.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);

        // The up and down image buttons step through the matches of the last search. click handles
        // them.
        addClickListeners("imageup", "imagedown");
        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent evt) {
                // Empty input only shows a tip. Input of spaces passes this check and is trimmed
                // to an empty string, which contains() finds in every text, so every rule on the
                // loaded page then matches.
                if (evt.getText() == null || "".equals(evt.getText())) {
                    getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "RuleControlListPlugin_34",
                            "epm-eb-formplugin", new Object[]{}));
                    return;
                }
                Search(evt.getText().trim());
            }
        });

        //新增，进入动态加载单成员控件的事件点
        getView().addCustomControls(new String[]{MODEL_KEY});
    }


    /**
     * 聚合单成员控件至此类更容易维护
     */
    private void initSingleMemberF7(Map<String, SingleF7TypeEnum> map) {
        // The keys are registered as custom controls on the view, and the serialized key-to-type
        // map is kept beside them so the type of each key can be found later.
        this.getView().addCustomControls(map.keySet().toArray(new String[0]));
        this.getPageCache().put("dimKeyMap2Type", ObjectSerialUtil.toByteSerialized(map));
    }

    /**
     * Puts every key in with the same type. A key already in the map is overwritten.
     */
    private void asMapF7toType(List<String> dimKeys, SingleF7TypeEnum type, Map<String, SingleF7TypeEnum> map) {
        dimKeys.forEach(k -> map.put(k, type));
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks reach beforeItemClick for the permission check and then itemClick, which
        // dispatches them.
        addItemClickListeners("toolbarap");
        // The business model F7 needs this listener so that beforeF7Select can narrow its
        // selection list to the current model.
        BasedataEdit model = this.getControl("bussmodelf7");
        model.addBeforeF7SelectListener(this);
    }


    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentClickRow = evt.getCurrentListSelectedRow();
        String value = currentClickRow == null ? null : String.valueOf(currentClickRow.getPrimaryKeyValue());
        // Stored as text because hyperLinkClick reads it from the page cache to know which rule
        // the link belongs to. It is null when no row is current.
        this.getPageCache().put("currentClickRowEntryKey", value);
    }

    /**
     * Adds the model filter from getQfilter each time the list asks for its custom filters. A
     * plain refresh therefore still shows only rules of the current model and, for BGMD models, of
     * the resolved business model.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        e.getCustomQFilters().add(this.getQfilter());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Restores the model the user last selected. Without one, the list is not refreshed and
        // the user is asked to choose a model.
        Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        if (IDUtils.isNotNull(modelId)) {

            this.getModel().setValue(MODEL_KEY, modelId);
            this.getPageCache().put(modelCacheKey, modelId.toString());
            reflushBillList();
            ((ListColumn) this.getView().getControl("bussmodel")).setVisible(false);
        } else {

            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "RuleControlListPlugin_35", "epm-eb-formplugin"));
        }
    }

    /**
     * Changing the model saves it as the user's selection, caches its id and refreshes the list.
     * The business model is cleared last because it belongs to the previous model.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        if (MODEL_KEY.equals(name)) {

            DynamicObject model = this.getSelModel();
            if (model != null) {
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), model.getLong("id"));
                this.getPageCache().put(modelCacheKey, model.getString("id"));
            }

            // Cached distribution data belongs to the previous model.
            this.getPageCache().remove("distributemap");
            // The list reloads while the business model field still holds the value chosen for the
            // previous model. The field is cleared only afterwards.
            reflushBillList();
            //处理四报系统的情况
            this.dealModelChanged4Bg(e);
            // With the field cleared, the next getBussModelId call falls back to looking up the
            // AunnalBudget number within the newly selected model.
            this.getModel().setValue(BUSSMODEL, null);
        } else if ("bussmodelf7".equals(name)) {
            // A new business model only changes the filter, so the list reloads without touching
            // cached model data.
            reflushBillList();
        }
    }


    /**
     * Returns the model field's value when it is a loaded record, and null otherwise. getModelId
     * turns null into 0, which the add, default, column and filter code treat as no model.
     */
    public DynamicObject getSelModel() {
        Object obj = getModel().getValue(MODEL_KEY);

        if (obj instanceof DynamicObject) {
            return (DynamicObject) obj;
        }

        return null;
    }


    // 权限控制代码
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Every clickable control is checked by its key before click runs. checkPermission decides
        // from that key alone.
        if (evt.getSource() instanceof Control) {
            checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // Only the two navigation images are handled. The array puts the up button first, because
        // getUpOrDown treats a key equal to the first element as a step back.
        if ("imageup".equals(key) || "imagedown".equals(key)) {
            String[] btn = new String[]{"imageup", "imagedown"};
            BillList billList = this.getControl(BILLLISTKEY);
            getUpOrDown(btn, key, billList);
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Toolbar items are checked by item key before itemClick dispatches them.
        checkPermission(this.getView(), evt.getItemKey());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // The refresh item uses reFreshBillList, which keeps the current filter, while the add,
        // edit, delete and callback paths rebuild the filter through reflushBillList. barsave,
        // barshowall and unknown keys do nothing here.
        switch (key) {
            case "baradd":
                showRuleAddForm();
                break;
            case "add_group":
                showAddGroupRuleForm();
                break;
            case "bardelete":
                showDeleteConfim();
                break;
            case "bardefault":
                bardefault();
                break;
            case "barallot":
                showOrgAllotForm();
                break;
            case "baredit":
                showRuleEditForm();
                break;
            case "barexit":
                this.getView().close();
                break;
            case "setwhite":
                openpage();
                break;
            case "btn_refresh":
                reFreshBillList();
                break;
            case IMPORT:
                openImportPage();
                break;
            case EXPORT:
                export();
                break;
            case "upgradeshowcolums":
                upgradeShowColums();
                break;
            case "barsave": {
                break;
            }
            case "barshowall": {
                break;
            }
            default: {
                break;
            }
        }

    }

    /**
     * 控制方式导入
     */
    private void openImportPage() {
        // Opens the import form modally with the model id and the resolved business model id. Its
        // callback id importPage has no branch of its own in closedCallBack; the check for a
        // returned success value, made after all branches, handles it.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulecontrolimport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("bussmodel", this.getBussModelId());
        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }


    /**
     * 是否限制
     */
    public boolean isLimit(Long id) {
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        application = ApplicationTypeEnum.EB;
        // Starts from the set MemberPermHelper returns for the user and adds the models with
        // effective function permission and those reached through the user's roles for this
        // entity.
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
        // The model counts as permitted when it is in any of the three id sets.
        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(), application);
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application, this.getView().getEntityId(), "47150e89000000ac");
        permIdSet.addAll(haspermids);
        permIdSet.addAll(perRoleids);
        if (!permIdSet.contains(id)) {
            return false;
        }
        return true;
    }


    /**
     * 导出数据
     */
    private void export() {
        //判断是EB还是四报系统
        Long modelId = getModelId();
        // The model cache is used only to read whether the model is EB. handleExportData uses that
        // flag to label the hidden business model row.
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long bussModelId = getBussModelId();
        boolean ebModelFlag = cacheHelper.getModelobj().isModelByEB();
        boolean bgmdModelFlag = CommonUtils.isBgmdModel(modelId);
        // The permission check applies only to models that are neither BGMD nor BG.
        if (!bgmdModelFlag && !ModelUtil.isBGModel(modelId) && !isLimit(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("没有该体系的权限", "RuleControlListPlugin_41", "epm-eb-formplugin"));
            return;
        }
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        DynamicObjectCollection ruleObjs = new DynamicObjectCollection();
        // Sorts by group sequence and then newest first, which is the order the list data provider
        // forces.
        String orderBys = "group.groupseq asc,createdate desc";
        //未勾选导出所有，勾选了则导出勾选的
        if (selectedRows.size() > 0) {
            // Selected rules are fetched by id alone, without the model filter. Because account
            // and dimension entry fields are selected, a rule with several entries comes back as
            // several rows.
            List<Object> pkIds = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                pkIds.add(primaryKeyValue);
            }
            QFilter qFilter = new QFilter("id", QCP.in, pkIds);
            ruleObjs = QueryServiceHelper.query("eb_bgcontrolrulemain",
                    "id, periodclassify, controltype, coefficient, isbeyond, effectivedate, invaliddate, createdate, illustrate, "
                            + "group.id, group.groupname, group.groupseq, "
                            + "accounts.account.id, accounts.account.name, accounts.account.number, "
                            + "dimentions.id, "
                            + "dimentions.userdefined1.number, dimentions.userdefined1.name, "
                            + "dimentions.userdefined2.number, dimentions.userdefined2.name, "
                            + "dimentions.userdefined3.number, dimentions.userdefined3.name, "
                            + "dimentions.userdefined4.number, dimentions.userdefined4.name, "
                            + "dimentions.userdefined5.number, dimentions.userdefined5.name, "
                            + "dimentions.userdefined6.number, dimentions.userdefined6.name, "
                            + "dimentions.userdefined7.number, dimentions.userdefined7.name, "
                            + "dimentions.userdefineddimid1, dimentions.userdefineddimid2, dimentions.userdefineddimid3, "
                            + "dimentions.userdefineddimid4, dimentions.userdefineddimid5, dimentions.userdefineddimid6, dimentions.userdefineddimid7",
                    new QFilter[]{qFilter}, orderBys);
        } else {
            // With no selection the export covers the current model and the business model from
            // getBussModelId. That id is 0 when none resolves, and the query then filters on
            // business model 0.
            QFilter qFilter = new QFilter("bussmodel", "=", bussModelId);
            QFilter qFilter1 = new QFilter("model", "=", modelId);
            ruleObjs = QueryServiceHelper.query("eb_bgcontrolrulemain",
                    "id, periodclassify, controltype, coefficient, isbeyond, effectivedate, invaliddate, createdate, illustrate, "
                            + "group.id, group.groupname, group.groupseq, "
                            + "accounts.account.id, accounts.account.name, accounts.account.number, "
                            + "dimentions.id, "
                            + "dimentions.userdefined1.number, dimentions.userdefined1.name, "
                            + "dimentions.userdefined2.number, dimentions.userdefined2.name, "
                            + "dimentions.userdefined3.number, dimentions.userdefined3.name, "
                            + "dimentions.userdefined4.number, dimentions.userdefined4.name, "
                            + "dimentions.userdefined5.number, dimentions.userdefined5.name, "
                            + "dimentions.userdefined6.number, dimentions.userdefined6.name, "
                            + "dimentions.userdefined7.number, dimentions.userdefined7.name, "
                            + "dimentions.userdefineddimid1, dimentions.userdefineddimid2, dimentions.userdefineddimid3, "
                            + "dimentions.userdefineddimid4, dimentions.userdefineddimid5, dimentions.userdefineddimid6, dimentions.userdefineddimid7",
                    new QFilter[]{qFilter, qFilter1}, orderBys);
        }
        // An empty result gets a tip but execution continues. handleExportData then returns null,
        // so no download is triggered.
        if (ruleObjs.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有可导出的数据", "RuleControlListPlugin_43", "epm-eb-formplugin"));
        } else if (ruleObjs.size() == 1) {
            //只有一条记录时，若科目编码为空，则提示无数据可导出
            Set<Object> accountSet = ruleObjs.stream().map(e -> e.get("accounts.account.number")).collect(Collectors.toSet());
            // A single row means one rule with at most one account entry. When that row has no
            // account number nothing is exported and no log is written. With several rows, rules
            // without accounts are skipped later in handleExportData instead.
            accountSet.removeIf(Objects::isNull);
            if (CollectionUtils.isEmpty(accountSet)) {
                getView().showTipNotification(ResManager.loadKDString("没有可导出的数据", "RuleControlListPlugin_43", "epm-eb-formplugin"));
                return;
            }
        }
        // 根据控制方式id对数据group by
        Map<Long, List<DynamicObject>> ruleMap = ruleObjs.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
        // ruleObjs is passed only for its emptiness check. The rows are written from the map
        // grouped by rule id.
        String url = this.handleExportData(ruleObjs, ruleMap, ebModelFlag, bgmdModelFlag);
        if (StringUtils.isNotEmpty(url)) {
            //继承文件下载
            final IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // The client downloads the file from the returned URL.
            proxy.addAction("download", url);
        }
        // The export log is written even when no file was produced.
        this.writeLog(EXPORT, ResManager.loadKDString("引出成功", "RuleControlListPlugin_42", "epm-eb-formplugin"));
    }

    /**
     * 处理导出数据
     *
     * @param ruleObjs     ruleObjs
     * @param ruleObjMap   ruleObj按控制方式id分组
     * @param ebModelFlag  体系是否是EB 系统
     * @param bgmdModelFlag 体系是否是预算填报系统
     */
    private String handleExportData(DynamicObjectCollection ruleObjs, Map<Long, List<DynamicObject>> ruleObjMap, boolean ebModelFlag, boolean bgmdModelFlag) {
        // Builds the export workbook. Rows 0 to 2 carry the title, the model number and the
        // business model number. Row 3 holds the column headers and rule rows start at row 4. The
        // header texts and columns must stay in step with the import page, which reads the same
        // layout.
        if (ruleObjs == null || ruleObjs.isEmpty()) {
            return null;
        }
        // style goes on the cells of the hidden business model row and on the header row. Data
        // cells and the first two rows stay unstyled.
        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFCellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);// 水平居左
        style.setVerticalAlignment(VerticalAlignment.CENTER); // 居中
        XSSFCellStyle headerStyle = workBook.createCellStyle();//表头样式
        headerStyle.setAlignment(HorizontalAlignment.CENTER);// 水平居中
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER); // 居中
        XSSFSheet xssfSheet = workBook.createSheet();
        // Column 0 is widened here, but the header loop later sets every header column, column 0
        // included, to width 5000.
        xssfSheet.setColumnWidth(0, 10000);
        // Header order must match the order in which values are added to each data row: group,
        // account names, account numbers, a name and number pair per dimension, then nine fixed
        // columns. With two dimensions that gives 3 + 4 + 9 = 16 columns.
        List<String> headerList = new ArrayList<>(16);
        // TODO:多语
        headerList.add(ResManager.loadKDString("分组控制名称", "RuleControlListPlugin_45", "epm-eb-formplugin"));
        // TODO:多语
        headerList.add(ResManager.loadKDString("科目名称（可多选用逗号分隔）", "RuleControlListPlugin_46", "epm-eb-formplugin"));
        // TODO:多语
        headerList.add(ResManager.loadKDString("科目编码*（可多选用逗号分隔）", "RuleControlListPlugin_47", "epm-eb-formplugin"));

        // The dimension list chosen here fixes both the header pairs and, in the same order, the
        // member columns of each data row.
        Long modelId = getModelId();
        List<Dimension> businessModelList = new ArrayList<>(16);
        List<DynamicObject> userDefineDimensionList = new ArrayList<>(16);
        //判断是否是预算填报模型
        if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
            // 获取定义的业务模型中的自定义维度
            businessModelList = getBusinessModelList(modelId);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < businessModelList.size(); i++) {
                StringBuilder temp = new StringBuilder();
                Dimension dimension = businessModelList.get(i);
                // Each dimension adds two headers "name#number.name" and "name#number.number". For
                // example, dimension "Product" with number "P01" gives "Product#P01.name" and
                // "Product#P01.number".
                temp.append(dimension.getName()).append('#').append(dimension.getNumber()).append('.');
                headerList.add(sb.append(temp).append("name").toString());
                sb.delete(0, sb.length());
                headerList.add(sb.append(temp).append("number").toString());
                sb.delete(0, sb.length());
            }
        } else {
            // 获取体系维度列表
            userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
            // 添加每个自定义维度对应的表头
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < userDefineDimensionList.size(); i++) {
                StringBuilder temp = new StringBuilder();
                DynamicObject object = userDefineDimensionList.get(i);
                temp.append(object.getString("name")).append('#').append(object.getString("number")).append('.');
                headerList.add(sb.append(temp).append("name").toString());
                sb.delete(0, sb.length());
                headerList.add(sb.append(temp).append("number").toString());
                sb.delete(0, sb.length());
            }
        }
        // The fixed columns follow the dimension pairs and mirror the values added after them for
        // each rule, from period classification to invalid date.
        headerList.add(getPeriodClassifyCn());
        headerList.add(getControlTypeCn());
        headerList.add(ResManager.loadKDString("柔性系数*", "RuleControlListPlugin_50", "epm-eb-formplugin", new Object[0]));
        headerList.add(ResManager.loadKDString("是否允许超预算*", "RuleControlListPlugin_51", "epm-eb-formplugin"));//TODO:多语？
        headerList.add(ResManager.loadKDString("适用组织编码", "RuleControlListPlugin_52", "epm-eb-formplugin"));
        headerList.add(ResManager.loadKDString("适用组织", "RuleControlListPlugin_53", "epm-eb-formplugin"));
        //TODO:多语
        headerList.add(ResManager.loadKDString("说明", "RuleControlListPlugin_63", "epm-eb-formplugin"));
        //TODO:多语
        headerList.add(ResManager.loadKDString("生效日期", "RuleControlListPlugin_54", "epm-eb-formplugin"));
        //TODO:多语
        headerList.add(ResManager.loadKDString("失效日期", "RuleControlListPlugin_55", "epm-eb-formplugin"));
        // Rows 0 to 2 use only columns 0 and 1: a title, the model label with the model's number,
        // and the business model label with its number.
        for (int i = 0; i < 3; i++) {
            XSSFRow headerRow1 = xssfSheet.createRow(i);
            XSSFCell cell0 = headerRow1.createCell(0, CellType.STRING);
            XSSFCell cell1 = headerRow1.createCell(1, CellType.STRING);
            if (0 == i) {
                cell0.setCellValue(ResManager.loadKDString("控制方式设置", "RuleControlListPlugin_56", "epm-eb-formplugin"));
            }
            if (1 == i) {
                cell0.setCellValue(ResManager.loadKDString("体系编码*", "RuleControlListPlugin_57", "epm-eb-formplugin"));
                QFilter qModel = new QFilter("id", QCP.equals, getModelId());
                DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,name,shownumber", new QFilter[]{qModel});
                // The model is looked up again by the current id so that its shownumber sits
                // beside the label.
                cell1.setCellValue(model.getString("shownumber"));
            }
            if (2 == i) {
                // Both branches may run for the same model. The EB branch only sets the label and
                // hides the row, while the BGMD or BG branch also writes the business model
                // number.
                if (ebModelFlag) {
                    // TODO:多语
                    cell0.setCellValue(ResManager.loadKDString("业务模型编码*", "RuleControlListPlugin_58", "epm-eb-formplugin"));
                    // Row 2 is hidden for both EB and BG models. Its business model number is
                    // still in the file for import.
                    headerRow1.setZeroHeight(true);
                }
                if (bgmdModelFlag || ModelUtil.isBGModel(getModelId())) {
                    // TODO:多语
                    cell0.setCellValue(ResManager.loadKDString("业务模型编码*", "RuleControlListPlugin_58", "epm-eb-formplugin"));
                    // getBussModelId may already have written a looked-up business model into this
                    // field, so it can hold a value the user did not pick.
                    Object obj = getModel().getValue(BUSSMODEL);
                    DynamicObject dynamicObject = (DynamicObject) obj;
                    //验证业务模型是否有值
                    if (dynamicObject != null) {
                        cell1.setCellValue(dynamicObject.getString("number"));
                    } else {
                        cell1.setCellValue("");
                    }
                    cell1.setCellStyle(style);
                    headerRow1.setZeroHeight(true);
                }
                cell0.setCellStyle(style);
            }
        }
        // Row 3 holds the headers. Each header cell also sets its column width, and two headers
        // get a dropdown list.
        XSSFRow headerRow1 = xssfSheet.createRow(3);
        for (int i = 0; i < headerList.size(); i++) {
            String columnName = headerList.get(i);
            xssfSheet.setColumnWidth(i, 5000);
            XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
            cell.setCellValue(columnName);
            cell.setCellStyle(style);
            // 设置明细期间分类为下拉
            FileImportUtils fileImportUtils = FileImportUtils.getInstance();
            // Dropdowns are attached by comparing the header text with the same localized strings,
            // so these headers must come from getPeriodClassifyCn and getControlTypeCn.
            if (getPeriodClassifyCn().equals(columnName)) {
                // The dropdown entries are the enum names, the same texts later written into data
                // cells, so the exported values are valid choices in the sheet.
                String[] periodClassifyArray = Arrays.stream(RulePeriodClassifyEnum.values()).map(RulePeriodClassifyEnum::getName).toArray(String[]::new);
                fileImportUtils.setColumnFormatAsCombo(xssfSheet, i, periodClassifyArray);
            }
            if (getControlTypeCn().equals(columnName)) {
                String[] controlTypeArray = Arrays.stream(RuleControlTypeEnum.values()).map(RuleControlTypeEnum::getName).toArray(String[]::new);
                fileImportUtils.setColumnFormatAsCombo(xssfSheet, i, controlTypeArray);
            }
        }
        // 遍历每条数据并添加到excel表中
        int i = 0;
        try {
            // Each entry holds all joined rows of one rule. Fields kept on the rule itself are
            // read from its first row.
            for (Map.Entry<Long, List<DynamicObject>> entry : ruleObjMap.entrySet()) {
                List<Object> row = new ArrayList<>(16);
                List<DynamicObject> ruleControlList = entry.getValue();
                // Rows are written in ruleObjMap order. That map comes from groupingBy into a
                // HashMap, so the sheet does not follow the query's sort order.
                if (ruleControlList == null || ruleControlList.isEmpty()) {
                    continue;
                }
                // 添加控制规则名称
                String groupName = ruleControlList.get(0).getString("group.groupname");
                if (org.apache.commons.lang.StringUtils.isNotEmpty(groupName)) {
                    row.add(groupName);
                } else {
                    row.add("");
                }
                //科目编码
                Set<Object> accountSet = ruleControlList.stream().map(e -> e.get("accounts.account.number")).collect(Collectors.toSet());
                accountSet.removeIf(Objects::isNull);
                // A rule with no account is skipped without advancing i, so no empty row is left
                // in the sheet.
                if (CollectionUtils.isEmpty(accountSet)){
                    continue;
                }
                //科目名称
                Set<String> accountNameSet = ruleControlList.stream().map(e -> e.getString("accounts.account.name")).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(accountNameSet)) {
                    String accountNameStr = String.join(",", accountNameSet);
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(accountNameStr)) {
                        row.add(accountNameStr);
                    } else {
                        row.add("");
                    }
                } else {
                    row.add("");
                }
                //科目编码
                Set<String> accountNumberSet = ruleControlList.stream().map(e -> e.getString("accounts.account.number")).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(accountNumberSet)) {
                    String accountNumberStr = String.join(",", accountNumberSet);
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(accountNumberStr)) {
                        row.add(accountNumberStr);
                    } else {
                        row.add("");
                    }
                } else {
                    row.add("");
                }
                //自定义维度集合
                int userDefinedDimNum = 0;
                //判断是否是预算填报系统
                if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
                    // Uses the same list as the headers, so each rule gets exactly one name and
                    // number pair for each dimension header.
                    userDefinedDimNum = businessModelList.size();
                } else {
                    userDefinedDimNum = userDefineDimensionList.size();
                }
                // The j-th dimension column pair reads the stored slot whose dimension id matches
                // the j-th dimension of the list built for the headers, as the list display does.
                for (int j = 0; j < userDefinedDimNum; j++) {
                    final Long dimId = (bgmdModelFlag || ModelUtil.isBGModel(modelId)) ? businessModelList.get(j).getId() : Long.valueOf(userDefineDimensionList.get(j).getLong("id"));
                    // Members found in any of the rule's joined rows are merged. Null results from
                    // getMemberByDimId are filtered out, and a rule with no member in that
                    // dimension gets two empty cells.
                    Set<String> userDefinedNameSet = ruleControlList.stream().map(e -> getMemberByDimId(e, dimId, "name")).filter(org.apache.commons.lang.StringUtils::isNotEmpty).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(userDefinedNameSet)) {
                        String userDefinedNameStr = String.join(",", userDefinedNameSet);
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(userDefinedNameStr)) {
                            row.add(userDefinedNameStr);
                        } else {
                            row.add("");
                        }
                    } else {
                        row.add("");
                    }
                    Set<String> userDefinedNumberSet = ruleControlList.stream().map(e -> getMemberByDimId(e, dimId, "number")).filter(org.apache.commons.lang.StringUtils::isNotEmpty).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(userDefinedNumberSet)) {
                        String userDefinedNumberStr = String.join(",", userDefinedNumberSet);
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(userDefinedNumberStr)) {
                            row.add(userDefinedNumberStr);
                        } else {
                            row.add("");
                        }
                    } else {
                        row.add("");
                    }
                }
                //明细期间分类
                String periodclassifyIndex = ruleControlList.get(0).getString("periodclassify");
                // An index that matches no enum value leaves the cell empty. The control type
                // below follows the same rule.
                RulePeriodClassifyEnum rulePeriodClassifyEnum = RulePeriodClassifyEnum.valueOfIndex(periodclassifyIndex);
                if (rulePeriodClassifyEnum != null) {
                    row.add(rulePeriodClassifyEnum.getName());
                } else {
                    row.add("");
                }
                //控制类型
                String controltypeIndex = ruleControlList.get(0).getString("controltype");
                RuleControlTypeEnum ruleControlTypeEnum = RuleControlTypeEnum.valueOfIndex(controltypeIndex);
                if (ruleControlTypeEnum != null) {
                    row.add(ruleControlTypeEnum.getName());
                } else {
                    row.add("");
                }
                //柔性系数
                BigDecimal coefficient = ruleControlList.get(0).getBigDecimal("coefficient");
                // Rounded to two decimals half-up, for example 1.005 becomes 1.01 and 0.994
                // becomes 0.99.
                coefficient = coefficient.setScale(2, RoundingMode.HALF_UP);
                row.add(coefficient.toString());
                //是否允许超预算
                if (ruleControlList.get(0).getBoolean("isbeyond")) {
                    //TODO:多语
                    row.add(ResManager.loadKDString("是", "RuleControlListPlugin_60", "epm-eb-formplugin", new Object[0]));
                } else {
                    //TODO:多语
                    row.add(ResManager.loadKDString("否", "RuleControlListPlugin_59", "epm-eb-formplugin", new Object[0]));
                }
                // 添加组织编码和组织名称
                long mainid = ruleControlList.get(0).getLong("id");
                // Allocations are queried once for each exported rule. Numbers and names come from
                // the same record list, so they pair up by position.
                List<Map<String, String>> records = ControlRuleHelper.getAllotorgList(new QFilter[]{new QFilter("controlrulemainid", QCP.equals, mainid)});
                String orgrangeName = records.stream().map(r -> r.get("orgName")).collect(Collectors.joining(","));
                String orgrangeNumber = records.stream().map(r -> r.get("orgNumber")).collect(Collectors.joining(","));
                row.add(orgrangeNumber);
                row.add(orgrangeName);
                //说明
                row.add(String.valueOf(ruleControlList.get(0).getString("illustrate")));
                //生效日期
                Date effectiveDate = ruleControlList.get(0).getDate("effectivedate");
                if (effectiveDate != null) {
                    // Dates are written as text in year/month/day form. A missing date gives an
                    // empty cell.
                    String effectiveDateStr = DateTimeUtils.format(effectiveDate, "yyyy/MM/dd");
                    row.add(effectiveDateStr);
                } else {
                    row.add("");
                }
                //失效日期
                Date invalidDate = ruleControlList.get(0).getDate("invaliddate");
                if (invalidDate != null) {
                    String invalidDateStr = DateTimeUtils.format(invalidDate, "yyyy/MM/dd");
                    row.add(invalidDateStr);
                } else {
                    row.add("");
                }
                //写到表中
                XSSFRow xssfRow = xssfSheet.createRow(4 + i);
                for (int j = 0; j < row.size(); j++) {
                    XSSFCell cell = xssfRow.createCell(j);
                    // Every value in row is a String, so the cast holds. Numbers and dates are
                    // written as text.
                    cell.setCellValue((String) row.get(j));
                }

                i++;
            }
        } catch (IllegalArgumentException e) {
            // 超出字符串长度异常
            throw new KDBizException(ResManager.loadKDString("导出的数据字符长度过长", "RuleControlListPlugin_61", "epm-eb-formplugin", new Object[0]));
        }
        try {
            // Saves the workbook under the localized file name and returns the download URL. An
            // I/O failure is rethrown as a system error.
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("控制方式设置-导出数据", "RuleControlListPlugin_44", "epm-eb-formplugin"));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }


    /**
     * Scans the seven stored slots of one joined row and returns the requested member field of the
     * first slot whose dimension id equals dimId. Slots holding id 0 are skipped, and null comes
     * back when no slot matches. For example, if slot 3 stores dimension id 42, dimId 42 with
     * field name returns dimentions.userdefined3.name.
     */
    private String getMemberByDimId(DynamicObject e, Long dimId, String field) {
        for (int k = 1; k <= 7; k++) {
            long dataDimId = e.getLong("dimentions.userdefineddimid" + k);
            if (dataDimId != 0L && dimId != null && dataDimId == dimId.longValue()) {
                return e.getString("dimentions.userdefined" + k + "." + field);
            }
        }
        return null;
    }

    /**
     * 获取定义的业务模型中的自定义维度
     */
    private List<Dimension> getBusinessModelList(Long modelid) {
        // Returns an empty list for a missing or zero model, and for models that are neither BGMD
        // nor BG.
        List<Dimension> dimensions = new ArrayList<>(10);
        if (modelid == null || modelid.longValue() == 0) {
            return dimensions;
        }

        // Reads the dimensions configured in eb_bgmcontroldimension for the model, narrowed to the
        // resolved business model when there is one. It keeps those whose member model is the
        // user-defined member tree and sorts them by sequence.
        if (checkBgmdModel(modelid) || ModelUtil.isBGModel(modelid)) {
            dimensions = new ArrayList<>(10);
            DynamicObject model = ModelUtils.getModel(modelid);
            QFilter qFilter = new QFilter("model", QCP.equals, model.getLong("id"));
            // getBussModelId may fall back to a lookup by number and write the result into the
            // business model field.
            Long bussmodelid = getBussModelId();
            if (IDUtils.isNotEmptyLong(bussmodelid)) {
                qFilter.and("businessmodel", QCP.equals, bussmodelid);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid", new QFilter[]{qFilter});

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelid);
            for (DynamicObject dynamicObject : query) {
                long dimId = dynamicObject.getLong("entryentity.dimensionid");
                Dimension dimension = modelCache.getDimension(dimId);
                if ("epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
                    dimensions.add(dimension);
                }
            }
            dimensions.sort(Comparator.comparingInt(BaseCache::getSeq));
        }
        return dimensions;
    }

    private void openpage() {
        //弹出白名单设置列表
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("eb_whitelist");
        formShowParameter.setCaption(ResManager.loadKDString("科目白名单设置列表", "RuleControlListPlugin_36", "epm-eb-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id is derived from this list's page id, so one whitelist tab is kept per list
        // page and reopening activates it instead of opening another.
        formShowParameter.setPageId(formShowParameter.getFormId() + "_" + this.getView().getPageId());
        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        // An existing whitelist tab is brought forward and the action is sent to the client. A new
        // tab is shown only when none is open.
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Only clears the selection and reloads. The filter set by reflushBillList stays as it was.
     */
    private void reFreshBillList() {
        BillList billList = this.getControl(BILLLISTKEY);
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public Long getModelId() {
        // Returns 0 rather than null when no model is chosen, so callers compare with 0.
        DynamicObject model = getSelModel();
        if (model != null) {
            return model.getLong("id");
        }

        return 0L;
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getUserId() {
        return super.getUserId();
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The model F7 gets the standard model filter. The business model F7 keeps its control's
        // own filters and adds model equal to the current model, so only business models of that
        // model are offered.
        String key = e.getProperty().getName();
        if (MODEL_KEY.equals(key)) {
            PluginUtils.setModelFilter(e, this.getView());
        } else if (BUSSMODEL.equals(key)) {
            //添加体系过滤
            ListShowParameter showParameter = e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl(BUSSMODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }


    /**
     * 删除前确认
     */
    private void showDeleteConfim() {
        // The selection is checked before asking. The deletion itself runs in confirmCallBack
        // under the deleterow id.
        ListSelectedRowCollection selectedRow = ((BillList) getControl(BILLLISTKEY)).getSelectedRows();
        if (selectedRow == null || selectedRow.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择行",
                    "RuleControlListPlugin_0", "epm-eb-formplugin"));
        } else {
            String msg = ResManager.loadKDString("系统将删除选中的记录，请确认。", "RuleControlListPlugin_1",
                    "epm-eb-formplugin");
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleterow", this));
        }
    }

    /**
     * 弹出控制规则信息编辑窗口
     */
    private void showRuleEditForm() {
        // Editing requires exactly one selected row. Any other count throws a business exception
        // with a message.
        BillList bill = this.getControl("billlistap");
        ListSelectedRowCollection rows = bill.getSelectedRows();
        if (rows.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("请只选择一条记录进行修改",
                    "RuleControlListPlugin_37", "epm-eb-formplugin"));
        }
        if (rows == null || rows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择行", "RuleControlListPlugin_0",
                    "epm-eb-formplugin"));
            return;
        }
        QFilter mainid = new QFilter("id", "=", IDUtils.toLong(rows.get(0).getPrimaryKeyValue()));
        // Only the group id is read, to choose between the group form and the single-rule form.
        DynamicObject obj = QueryServiceHelper.queryOne("eb_bgcontrolrulemain", "id,group.id", new QFilter[]{mainid});
        // Rules with a group id above 0 are edited through the group form, and all others through
        // the single-rule form. Both close with the callback ids that closedCallBack already
        // handles.
        if (obj.getLong("group.id") > 0) {
            //如果控制规则分组
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_bgcontrolrulegroupadd");
            Map<String, Object> params = new HashMap<>(16);
            // The group form also receives the model's showNumber as modelCode, and the model id
            // under both model keys.
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            String modelCode = model.getString("showNumber");
            params.put(MODEL_KEY, String.valueOf(getModelId()));
            params.put(modelCacheKey, String.valueOf(getModelId()));
            params.put("modelCode", modelCode);
            params.put("pkid", String.valueOf(rows.get(0).getPrimaryKeyValue()));
            params.put("pageState", "editGroup");
            // Passes the slot-to-dimension-id map cached by createListColumns, so the edit form
            // uses the same slot numbering as the list.
            params.put(USER_DEFINED_DIM_IDS, this.getPageCache().get(USER_DEFINED_DIM_IDS));
            formShowParameter.setCustomParams(params);
            formShowParameter.setCaption(ResManager.loadKDString("控制方式分组修改",
                    "RuleControlListPlugin_4", "epm-eb-formplugin", new Object[0]));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "addGroupRule"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        } else {
            //不是分组
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_addbgcontrolrule");
            Map<String, Object> params = new HashMap<>(16);
            long modelId = getModelId();
            params.put("model", String.valueOf(modelId));
            params.put("pkid", String.valueOf(rows.get(0).getPrimaryKeyValue()));
            params.put("pageState", "edit");
            params.put(USER_DEFINED_DIM_IDS, this.getPageCache().get(USER_DEFINED_DIM_IDS));
            formShowParameter.setCustomParams(params);
            formShowParameter.setCaption(ResManager.loadKDString("控制方式修改",
                    "RuleControlListPlugin_5", "epm-eb-formplugin", new Object[0]));
            CloseCallBack closeCallBack = new CloseCallBack(this, "addrule");
            formShowParameter.setCloseCallBack(closeCallBack);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Opens the organization allocation form for the selected rules. For a single rule it
     * preselects that rule's current organizations and caches them, so the callback can skip
     * unchanged selections.
     */
    private void showOrgAllotForm() {
        BillList billList = this.getControl(BILLLISTKEY);
        List<String> allotedOrgIds = new ArrayList<>(16);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择行",
                    "RuleControlListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        List<Long> selectedIds = new ArrayList<>(16);
        for (ListSelectedRow row : selectedRows) {
            // List primary keys are cast to Long, so the rule entity's key must be a Long.
            selectedIds.add((Long) row.getPrimaryKeyValue());
        }
        //只选择一个进入表单时才会显示组织
        this.getPageCache().put("oldAllotedOrgIds", null);
        if (selectedRows.size() == 1) {
            Long mainid = (Long) selectedRows.get(0).getPrimaryKeyValue();
            QFilter qEntryId = new QFilter("controlrulemainid", QCP.equals, mainid);
            List<Map<String, String>> orgRange = ControlRuleHelper.getAllotorgList(new QFilter[]{qEntryId});
            // Organization ids come back as strings and are passed to the form so that they appear
            // already selected.
            allotedOrgIds = orgRange.stream().map(allotOrg -> allotOrg.get("orgId")).collect(Collectors.toList());
            //单行则把allotedOrgIds放入缓存一份
            this.getPageCache().put("oldAllotedOrgIds", ObjectSerialUtil.toByteSerialized(allotedOrgIds));
        }
        List<ControlRuleHelper.DimEntity> docs = ControlRuleHelper.generateEntitys(selectedIds.toArray(new Long[0]));
        // Rules whose business units repeat cannot be allocated together, so the form is not
        // opened.
        if (ControlRuleHelper.judgeRepeat(docs)) {
            getView().showTipNotification(ResManager.loadKDString("存在重复的业务单元。",
                    "RuleControlListPlugin_6", "epm-eb-formplugin"));
            return;
        }
        //把被选中的明细数据ID放入缓存中
        this.getPageCache().put("selectedEntryRowIds", ObjectSerialUtil.toByteSerialized(IDUtils.toStrings(selectedIds)));
        //弹出组织分配窗口，传入已勾选组织的ID
        FormShowParameter formShow = new FormShowParameter();
        // For several rules this list is empty, so the form opens without a preselection.
        formShow.setCustomParam("orgIds", allotedOrgIds);
        Long bussModelId = getBussModelId();
        if (IDUtils.isNotEmptyLong(bussModelId)) {
            //业务模型界面必须传入这个视图参数
            Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bussModelId, false);
            // Only the id of the Entity view is passed.
            formShow.setCustomParam("viewId", viewIds.get("Entity"));
        }
        formShow.setCustomParam("modelID", getModelId());
        formShow.setFormId("eb_ruleallotorg");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "orgAllot");
        formShow.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShow);
    }

    /**
     * 缺省控制方式设置
     */
    private void bardefault() {
        Long modelId = this.getModelId();
        // Without a model the default rule cannot be located, so the form does not open.
        if (modelId == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系",
                    "RuleControlListPlugin_7", "epm-eb-formplugin"));
            return;
        }
        QFilter qModel = new QFilter("model", QCP.equals, modelId);
        // The model's default row is marked by isdefault '1'. The list filter excludes it by
        // requiring '0'.
        QFilter qDefault = new QFilter("isdefault", "=", '1');
        DynamicObject dy = QueryServiceHelper.queryOne("eb_bgcontrolrulemain", "id", new QFilter[]{qModel, qDefault});

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_adddefaultrule");
        Map<String, Object> params = new HashMap<>(16);
        params.put(MODEL_KEY, String.valueOf(modelId));
        formShowParameter.setCaption(ResManager.loadKDString("缺省控制方式",
                "RuleControlListPlugin_8", "epm-eb-formplugin"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "setDefault");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // An existing default opens in edit mode with its id. When none exists, the form opens as
        // new.
        if (dy != null) {
            String pkid = dy.getString("id");
            // A default row whose id reads "0" cannot be edited. All default rows of the model are
            // deleted first, and the form opens as new only if exactly one was removed.
            if (pkid.equals("0")) {
                // 有数据，但没有ID值，先删除
                int num = DeleteServiceHelper.delete("eb_bgcontrolrulemain",
                        new QFilter[]{qModel, qDefault});
                // The deletion is logged together with the number of rows removed.
                ILogService logService = ServiceFactory.getService(ILogService.class);
                AppLogInfo logInfo = OperationLogUtil.buildLogInfo(ResManager.loadKDString("删除",
                        "RuleControlListPlugin_9", "epm-eb-formplugin"), ResManager.loadResFormat("删除%1张单据成功",
                        "RuleControlListPlugin_10", "epm-eb-formplugin", num),
                        AppMetadataCache.getAppInfo(getBizAppId()).getId(), getBizEntityNumber());
                logService.addLog(logInfo);
                if (num == 1) {
                    params.put("pageState", "new");
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("旧缺省设置数据读取出错",
                            "RuleControlListPlugin_11", "epm-eb-formplugin"));
                    return;
                }
            } else {
                params.put("pkid", pkid);
                params.put("pageState", "edit");
            }
        } else {
            params.put("pageState", "new");
        }
        formShowParameter.setCustomParams(params);
        this.getView().showForm(formShowParameter);
    }


    /**
     * Deletes the selected rules, their groups and their organization allocations in one
     * transaction. Any failure rolls all three back and is rethrown with its message.
     */
    private void bardelete() {
        //删除选中记录
        try (TXHandle th = TX.required()) {
            try {
                ListSelectedRowCollection selectedRow = ((BillList) getControl(BILLLISTKEY)).getSelectedRows();
                // Primary keys are gathered into a set, so a rule listed twice is deleted once.
                Set<Object> mainIds = new HashSet<>(16);
                for (ListSelectedRow row : selectedRow) {
                    mainIds.add(row.getPrimaryKeyValue());
                }
                // 查询所选的主表对应的分组ID
                List<Long> groupIds = new ArrayList<>(16);
                DynamicObjectCollection entityInGroup = QueryServiceHelper.query("eb_bgcontrolrulemain", "group.id",
                        new QFilter[]{new QFilter("id", QCP.in, mainIds)});
                for (DynamicObject doc : entityInGroup) {
                    // Skips rules without a group (id 0) and groups already collected, so each
                    // group is deleted once.
                    if (groupIds.contains(doc.get("group.id")) || doc.getInt("group.id") == 0) {
                        continue;
                    }
                    groupIds.add(doc.getLong("group.id"));
                }
                if (!groupIds.isEmpty()) {
                    // The collected groups are removed first, then the rules, then their
                    // allocations, all inside the transaction opened above.
                    DeleteServiceHelper.delete("eb_bgcontrolrulegroup",
                            new QFilter[]{new QFilter("id", QCP.in, groupIds.toArray())});
                }
                DeleteServiceHelper.delete("eb_bgcontrolrulemain",
                        new QFilter[]{new QFilter("id", QCP.in, IDUtils.toLongs(mainIds.toArray()))});
                // 删除分配控制方式
                DeleteServiceHelper.delete("eb_ocntrolrule_allotorg",
                        new QFilter[]{new QFilter("controlrulemainid", QCP.in, IDUtils.toLongs(mainIds.toArray()))});
                getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                        "RuleControlListPlugin_12", "epm-eb-formplugin"));
                ILogService logService = ServiceFactory.getService(ILogService.class);
                AppLogInfo logInfo = OperationLogUtil.buildLogInfo(ResManager.loadKDString("删除",
                        "RuleControlListPlugin_9", "epm-eb-formplugin"), ResManager.loadKDString("删除成功",
                        "RuleControlListPlugin_12", "epm-eb-formplugin"),
                        AppMetadataCache.getAppInfo(getBizAppId()).getId(), getBizEntityNumber());
                logService.addLog(logInfo);
            } catch (Exception e) {
                // Marks the whole transaction for rollback, logs the message and rethrows it as a
                // business exception so the user sees it.
                th.markRollback();
                log.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
        // The list is refreshed only after the transaction scope has closed.
        reflushBillList();
    }

    /**
     * Steps the selection through the matches of the last Search. indexList holds list positions
     * and rowCount is the current index into it. Buttons stop at either end instead of wrapping.
     */
    private void getUpOrDown(String[] btn, String key, BillList billList) {
        // Reads the matches stored by Search. For example, with matches [2, 5, 9] and rowCount 1,
        // the down button moves rowCount to 2 and selects list row 9. Pressing it again shows the
        // last-item tip.
        String indexListStr = getPageCache().get("indexList");
        if (org.apache.commons.lang.StringUtils.isEmpty(indexListStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "RuleControlListPlugin_13", "epm-eb-formplugin"));
            return;
        }
        // The match list is stored Base64-serialized. An empty list is treated the same as none.
        List<Integer> indexList = (List<Integer>) SerializationUtils.deSerializeFromBase64(indexListStr);
        if (indexList == null || indexList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "RuleControlListPlugin_13", "epm-eb-formplugin"));
            return;
        }
        // Search writes rowCount as "0" whenever it stores a non-empty indexList, so the value
        // exists once the checks above pass.
        int rowCount = Integer.parseInt(getPageCache().get("rowCount"));
        // btn[0] is the up button. Any other key moves down.
        if (btn[0].equals(key)) {
            if (0 == rowCount) {
                this.getView().showTipNotification(ResManager.loadKDString("当前是第一条数据",
                        "RuleControlListPlugin_14", "epm-eb-formplugin"));
                return;
            }
            rowCount -= 1;
        } else {
            if (indexList.size() - 1 == rowCount) {
                this.getView().showTipNotification(ResManager.loadKDString("当前是最后一条数据",
                        "RuleControlListPlugin_15", "epm-eb-formplugin"));
                return;
            }
            rowCount += 1;
        }
        // The new cursor is saved before selecting, so the next click continues from it.
        getPageCache().put("rowCount", String.valueOf(rowCount));
        Integer integer = indexList.get(rowCount);
        // selectRows takes the row position stored by Search, not a rule id.
        billList.selectRows(integer);
    }

    /**
     * 对话框回调,刷新列表
     */
    @Override
    public  void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // addGroupRule and addrule both refresh first. A returned newAgain then reopens the
        // matching add form.
        if ("addGroupRule".equals(actionId)) {
            this.reflushBillList();
            Object backData = evt.getReturnData();
            if (backData != null && backData.equals("newAgain")) {
                showAddGroupRuleForm();
            }
        } else if ("addrule".equals(actionId)) {
            this.reflushBillList();
            Object backData = evt.getReturnData();
            if ("newAgain".equals(backData)) {
                showRuleAddForm();
            }
            // editSuccess and addSuccess only choose the message, because the list has already
            // been refreshed.
            if ("editSuccess".equals(backData)) {
                getView().showSuccessNotification(ResManager.loadKDString("修改成功",
                        "RuleControlListPlugin_16", "epm-eb-formplugin"));
            }
            if ("addSuccess".equals(backData)) {
                getView().showSuccessNotification(ResManager.loadKDString("新增成功",
                        "RuleControlListPlugin_17", "epm-eb-formplugin"));
            }
        } else if ("orgAllot".equals(actionId)) {
            // Keys of the returned map are the chosen organization ids as strings.
            Map<String, String> orgIdMap = (Map<String, String>) evt.getReturnData();
            if (orgIdMap != null) {
                // The returned organization ids are converted to Long before they are compared and
                // allocated.
                List<Long> orgIds = orgIdMap.keySet().stream().map(item -> IDUtils.toLong(item)).collect(Collectors.toList());
                List<String> oldOrgIds = new ArrayList<>(16);
                // A previous list is cached only when showOrgAllotForm was opened for a single
                // rule. In that case nothing is written unless the selection changed.
                if (this.getPageCache().get("oldAllotedOrgIds") != null) {
                    oldOrgIds = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("oldAllotedOrgIds"));
                    //之前所分配的组织和现在分配的组织不同才需要重新分配
                    if (oldOrgIds != null && !org.apache.commons.lang.StringUtils.join(orgIds.toArray()).equals(org.apache.commons.lang.StringUtils.join(oldOrgIds.toArray()))) {
                        allotOrg(orgIds);
                        this.reflushBillList();
                    }
                } else {
                    // Without a cached list, the allocation is written and the list refreshed
                    // whatever was chosen.
                    allotOrg(orgIds);
                    this.reflushBillList();
                }
            }
        } else if ("setDefault".equals(actionId)) {
        }
        // 导入界面返回成功时刷新列表
        if (evt.getReturnData() != null && evt.getReturnData().equals("success")) {
            this.reflushBillList();
            getView().showSuccessNotification(ResManager.loadKDString("导入成功",
                    "RuleControlListPlugin_40", "epm-eb-formplugin"));
        }
    }

    /**
     * Replaces, for every selected rule, all existing organization allocations with the chosen
     * ones. It runs only when checkAllotOrg returns no messages.
     */
    private void allotOrg(List<Long> orgIds) {
        // The selected ids were cached by showOrgAllotForm before the allocation form opened, so
        // this reads the rules that were selected at that time.
        List<Long> selectedRowIds = IDUtils.$toLongs((List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectedEntryRowIds")));
        Set<String> errorInfo = new HashSet<>(16);
        try {
            // Any exception from the check shows its text and stops before the old allocations are
            // deleted. A non-empty message set is shown in an error list form instead.
            errorInfo = this.checkAllotOrg(orgIds, selectedRowIds);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.toString());
            return;
        }
        if (!errorInfo.isEmpty()) {
            CommonServiceHelper.showErrorInfoForm(this.getView(), new ArrayList<>(errorInfo), ResManager.loadKDString("控制方式分配组织失败", "RuleControlListPlugin_65", "epm-eb-formplugin",new Object[0]));
            return;
        }
        //删除选中控制方式原有的分配记录
        DeleteServiceHelper.delete("eb_ocntrolrule_allotorg", new QFilter[]{new QFilter("controlrulemainid", QCP.in, selectedRowIds)});

        // Records for all rules are collected here and saved in one call after the loop.
        List<DynamicObject> needSaveRecord = new ArrayList<>(16);
        // Collects the member ids returned by getOrgId. Every rule gets the same organizations, so
        // each rule's display text holds the same names.
        Set<Long> orgs = new HashSet<>(16);
        selectedRowIds.forEach(rowId -> {
            orgIds.forEach(orgId -> {
                // Each rule gets one record per chosen organization, stamped with the current
                // server time. getOrgId fills the organization field and, for view members, the
                // view field.
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_ocntrolrule_allotorg");
                record.set("allottime", TimeServiceHelper.now());
                record.set("controlrulemainid", rowId);
                orgs.add(getOrgId(record, orgId));
                needSaveRecord.add(record);
            });
            //把控制规则主表中的适用组织名称更新下
            DynamicObjectCollection entityNameList = QueryServiceHelper.query("epm_entitymembertree", "name", new QFilter("id", QCP.in, orgs).toArray());
            String showOrg = entityNameList.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
            //名称长度控制在600以内
            if (org.apache.commons.lang.StringUtils.isNotEmpty(showOrg) && showOrg.length() > 600) {
                // The display text is cut to its first 600 characters before it is saved to
                // showorgrange.
                showOrg = showOrg.substring(0, 600);
            }
            // The full rule is loaded so that only showorgrange changes before it is saved.
            DynamicObject mainRow = BusinessDataServiceHelper.loadSingle(rowId, "eb_bgcontrolrulemain");
            mainRow.set("showorgrange", showOrg);
            // Each rule's display text is saved inside the loop, while the allocation records are
            // saved together after it.
            SaveServiceHelper.save(new DynamicObject[]{mainRow});
        });

        // Saved with the allocation entity type, so all new records go in one batch.
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("eb_ocntrolrule_allotorg"), needSaveRecord.toArray());
        getView().showSuccessNotification(ResManager.loadKDString("分配成功", "RuleControlListPlugin_19", "epm-eb-formplugin"));
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(ResManager.loadKDString("分配",
                "RuleControlListPlugin_20", "epm-eb-formplugin"), ResManager.loadKDString("分配成功",
                "RuleControlListPlugin_19", "epm-eb-formplugin"),
                AppMetadataCache.getAppInfo(getBizAppId()).getId(), getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * Resolves a chosen id through eb_viewmember. When it is a view member, allotedorg gets the
     * underlying member id and allotedorgview the view member id. Otherwise the id itself is
     * stored as the organization. Returns the id that ends up in allotedorg.
     */
    private Long getOrgId(DynamicObject orgAllot, Long orgid) {
        // Looks up the id as an eb_viewmember record through the cache. When several match, the
        // first value of the returned map is used.
        QFilter qFilter = new QFilter("id", "=", orgid);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_viewmember", qFilter.toArray());
        if (objectMap != null && objectMap.size() > 0) {
            Long memberid = objectMap.values().toArray(new DynamicObject[0])[0].getLong("memberid");
            orgAllot.set("allotedorg", memberid);
            orgAllot.set("allotedorgview", String.valueOf(orgid));
            return memberid;
        }
        orgAllot.set("allotedorg", String.valueOf(orgid));
        return orgid;
    }

    /**
     * Checks the rules being allocated for conflicts, first among themselves and then against
     * rules already allocated to the chosen organizations. It returns one message per conflict
     * found, and an empty set means allocation may go ahead. The pairwise phase returns at its
     * first conflict, so it reports at most one message.
     */
    private Set<String> checkAllotOrg(List<Long> orgIds, List<Long> selectedRowIds) {
        // The formatter is used inside dateOverlap to cut dates down to the day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 返回到页面提示告知用户
        Set<String> errorList = new HashSet<>(16);
        //选中的控制方式对象
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        // dy is created only to pass the rule entity type to load.
        DynamicObject[] choosedObjs = BusinessDataServiceHelper.load(selectedRowIds.toArray(), dy.getDataEntityType());
        int length = choosedObjs.length;
        //两两比较相互之间是否出现冲突
        for (int i = 0; i < length; i++) {
            // Every pair of selected rules is compared once, i before j. Three rules give the
            // pairs (0,1), (0,2) and (1,2).
            DynamicObjectCollection accounts1 = choosedObjs[i].getDynamicObjectCollection("accounts");
            for (int j = i + 1; j < length; j++) {
                DynamicObjectCollection accounts2 = choosedObjs[j].getDynamicObjectCollection("accounts");
                // 科目有交叉
                int accountSize1 = accounts1.size();
                for (int k = 0; k < accountSize1; k++) {
                    Long tempAccount1 = accounts1.get(k).getLong("account.id");
                    int accountSize2 = accounts2.size();
                    for (int m = 0; m < accountSize2; m++) {
                        Long tempAccount2 = accounts2.get(m).getLong("account.id");
                        // 科目ID一致且不为0
                        if (tempAccount1 != 0 && tempAccount1.compareTo(tempAccount2) == 0) {
                            //自定义维度如果完全相同,则必然判定为重复控制方式
                            DynamicObjectCollection dims1 = choosedObjs[i].getDynamicObjectCollection("dimentions");
                            // Dimension strings come from ControlRuleHelper.transToStr and are
                            // compared as text.
                            DynamicObjectCollection dims2 = choosedObjs[j].getDynamicObjectCollection("dimentions");

                            List<String> dimensions1 = ControlRuleHelper.transToStr("", dims1);
                            List<String> dimensions2 = ControlRuleHelper.transToStr("", dims2);


                            // In the test below, a pair is skipped when the strings differ and
                            // only one contains a user-defined part, or when both contain the same
                            // user-defined dimension. Pairs with equal strings, pairs where
                            // neither contains one, and pairs with different user-defined
                            // dimensions go on to the date check.
                            for (String d1 : dimensions1) {
                                for (String d2 : dimensions2) {
                                    //维度不同、至少一方包含自定义维度，且不是两者都包含不同编号的自定义维度时，不存在冲突
                                    if (!d1.equals(d2) && (ControlRuleHelper.containUserdefined(d1)
                                            || ControlRuleHelper.containUserdefined(d2))
                                            && (d1.equals(d2) || !ControlRuleHelper.containUserdefined(d1)
                                            || !ControlRuleHelper.containUserdefined(d2)
                                            || ControlRuleHelper.getUserdefinedDim(d1).equals(ControlRuleHelper.getUserdefinedDim(d2)))) {
                                        continue;
                                    }
                                    // 如果日期相交,报错
                                    if (dateOverlap("", sdf, choosedObjs[i].getDate("effectiveDate"),
                                            choosedObjs[i].getDate("invaliddate"),
                                            choosedObjs[j].getDate("effectiveDate"),
                                            choosedObjs[j].getDate("invaliddate"))) {
                                        errorList.add(ResManager.loadResFormat("科目：%1，存在相同科目和不同自定义维度的成员组合的控制方式，请检查。",
                                                "RuleControlListPlugin_64", "epm-eb-formplugin",
                                                new Object[]{accounts1.get(k).getString("account.name")}));
                                        // Returns on the first overlapping pair, so later
                                        // conflicts are not reported in this phase.
                                        return errorList;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        //查询所选组织对应的成员ID
        DynamicObjectCollection dyList = QueryServiceHelper.query("eb_viewmember", "memberid", QFBuilder.newQFilter().add("id", QCP.in, orgIds).toArray());
        // Chosen ids that are view members are translated to their member ids. The raw ids are
        // added as well, so allocations stored either way are found.
        List<Long> dimmemberid = dyList.stream().map(member -> member.getLong("memberid")).collect(Collectors.toList());
        dimmemberid.addAll(orgIds);
        QFilter qfOrg = new QFilter("allotedorg.id", QCP.in, dimmemberid);
        // An allocation also matches when its view field holds one of the chosen ids.
        qfOrg.or("allotedorgview.id", QCP.in, orgIds);
        List<Map<String, String>> docs = ControlRuleHelper.getAllotorgList(new QFilter[]{qfOrg});
        // Groups the found allocations by rule id, so the matching organizations of each rule can
        // be named in messages.
        Map<Long, List<Map<String, String>>> docOrgMap = new HashMap<>();
        for (Map<String, String> doc : docs) {
            Long id = IDUtils.toLong(doc.get("controlrulemainid"));
            if (!docOrgMap.containsKey(id)) {
                docOrgMap.put(id, new ArrayList<>());
            }
            docOrgMap.get(id).add(doc);
        }
        if (docs.size() == 0) {//表中无被分配过此组织的控制规则
            return errorList;
        }
        // Index of the selected rules by id, used to leave them out of the rules that already hold
        // the organizations.
        Map<Long, DynamicObject> choosemap = new HashMap<>(choosedObjs.length);
        for (DynamicObject choosedObj : choosedObjs) {
            choosemap.put(choosedObj.getLong("id"), choosedObj);
        }
        // Rules that are themselves being reallocated are left out. Their current allocations are
        // deleted in allotOrg, so they must not conflict with themselves.
        Set<Long> ids = docs.stream().map(item -> IDUtils.toLong(item.get("controlrulemainid")))
                .filter(item -> !choosemap.containsKey(item)).collect(Collectors.toSet());
        // Loads the other rules that already hold one of the chosen organizations. These are
        // compared against the selected rules.
        DynamicObject[] oldMainObjs = BusinessDataServiceHelper.load(ids.toArray(), dy.getDataEntityType());
        // 以科目为KEY组装实体对象Map,一个科目下同一维度只存在一条记录
        // 1:1 或者 1:N的情况
        Map<String, Map<String, DynamicObject>> newRuleMap = new HashMap<>(16);
        for (DynamicObject main : choosedObjs) {
            DynamicObjectCollection accounts = main.getDynamicObjectCollection("accounts");
            for (DynamicObject account : accounts) {
                // Falls back to the "account" value when "account.id" is null, so the key never
                // depends on which form the entry was loaded in. The same fallback at line 1322
                // keeps both maps keyed alike.
                String tempAccountId = account.getString("account.id") == null ? account.getString("account")
                        : account.getString("account.id");
                // 最外层通过科目id取得Map ,再通过转换的自定义维度字符串取得实体记录
                newRuleMap.putIfAbsent(tempAccountId, new HashMap<>(16));
                Map<String, DynamicObject> subNewRuleMap = newRuleMap.get(tempAccountId);
                ControlRuleHelper.transToStr("", main.getDynamicObjectCollection("dimentions"))
                        .forEach(p -> {
                            // A later selected rule with the same account and dimension string
                            // replaces the earlier one in the map.
                            DynamicObject object = subNewRuleMap.put(p, main);
                        });
            }
        }
        // 与已分配给这些组织的控制方式比对
        for (DynamicObject main : oldMainObjs) {
            // Holds only allocations of this rule to the chosen organizations, because docs was
            // filtered by those organizations. One message is produced per such organization.
            List<Map<String, String>> oldDocs = docOrgMap.get(main.getLong("id"));
            DynamicObjectCollection accounts = main.getDynamicObjectCollection("accounts");
            List<String> dimensions = ControlRuleHelper.transToStr("", main.getDynamicObjectCollection("dimentions"));
            for (DynamicObject account : accounts) {
                String tempAccountId = account.getString("account.id") == null ? account.getString("account")
                        : account.getString("account.id");
                // Accounts that no selected rule uses cannot clash, so they are skipped.
                Map<String, DynamicObject> subNewRuleMap = newRuleMap.get(tempAccountId);
                if (subNewRuleMap == null || subNewRuleMap.isEmpty()) {
                    continue;
                }
                for (String dimension : dimensions) {
                    for (Map.Entry<String, DynamicObject> entry : subNewRuleMap.entrySet()) {
                        // Same test as the pairwise phase. There is a clash when the strings
                        // match, when neither contains a user-defined part, or when both contain
                        // different user-defined dimensions. One with and one without, or both
                        // with the same user-defined dimension, do not clash.
                        boolean isOver = false;

                        //相同维度的必然导致控制方案重复,不同的维度出现是否冲突的几种情况 : 1 相同自定义维度 2 不同自定义维度


                        //相同维度判断
                        if (dimension.equals(entry.getKey())) {
                            //相同维度的
                            isOver = true;
                        } else if ((!ControlRuleHelper.containUserdefined(dimension) && !ControlRuleHelper.containUserdefined(entry.getKey()))
                                || (!dimension.equals(entry.getKey()) && ControlRuleHelper.containUserdefined(dimension) && ControlRuleHelper.containUserdefined(entry.getKey())
                                && !ControlRuleHelper.getUserdefinedDim(dimension).equals(ControlRuleHelper.getUserdefinedDim(entry.getKey())))) {
                            isOver = true;
                        }

                        // isOver only stays true when the dimensions clash and the validity
                        // periods also overlap. Rules that clash on dimensions but never run at
                        // the same time are allowed.
                        if (isOver && dateOverlap(dimension, sdf,
                                entry.getValue().getDate("effectiveDate"), entry.getValue().getDate("invaliddate"),
                                main.getDate("effectiveDate"), main.getDate("invaliddate"))) {
                            isOver = true;
                        } else {
                            isOver = false;
                        }

                        if (isOver) {//存在冲突的不能继续分配组织
                            // One message per organization allocation of the older rule. The
                            // message set drops identical texts.
                            for (Map<String, String> doc : oldDocs) {
                                if (dimension.equals(entry.getKey())) {
                                    errorList.add(ResManager.loadResFormat("组织：%1，科目：%2,已分配相同科目和自定义维度的成员组合的控制方式，请检查。",
                                            "RuleControlListPlugin_68", "epm-eb-formplugin",
                                            new Object[]{doc.get("orgName"), account.getString("account.name")}));
                                } else {
                                    // The wording depends on whether the older rule's dimension
                                    // string contains a user-defined part.
                                    if (ControlRuleHelper.containUserdefined(dimension)) {
                                        //包括自定义维度
                                        errorList.add(ResManager.loadResFormat("组织：%1，科目：%2,已分配相同科目和不同自定义维度的成员组合的控制方式，请检查。",
                                                "RuleControlListPlugin_67", "epm-eb-formplugin",
                                                new Object[]{doc.get("orgName"), account.getString("account.name")}));
                                    } else {
                                        errorList.add(ResManager.loadResFormat("组织：%1，科目：%2,已分配不带自定义维度成员的控制方式，请检查。",
                                                "RuleControlListPlugin_66", "epm-eb-formplugin",
                                                new Object[]{doc.get("orgName"), account.getString("account.name")}));
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        return errorList;
    }

    /**
     * @param sdf               日期格式化
     * @param newEffectiveDate  新控制规则的生效日期
     * @param newInvalidDate    新控制规则的失效日期
     * @param oldEffectiveDate  原有控制规则的生效日期
     * @param oldInvalidDate    原有控制规则的失效日期
     * @param repeatStrDim      -重复的维度字符串信息
     */
    private boolean dateOverlap(String repeatStrDim, SimpleDateFormat sdf, Date newEffectiveDate, Date newInvalidDate, Date oldEffectiveDate,
                                Date oldInvalidDate) {
        // Missing dates become the far-past and far-future constants, so a rule with no start or
        // end date is treated as open on that side.
        try {
            // NPE 处理
            newEffectiveDate = (newEffectiveDate == null) ? sdf.parse("1970-01-01") : sdf.parse(sdf.format(newEffectiveDate));
            // Formatting and parsing again drops the time of day, so two rules on the same
            // calendar day compare as equal.
            newInvalidDate = (newInvalidDate == null) ? sdf.parse("2300-01-01") : sdf.parse(sdf.format(newInvalidDate));
            oldEffectiveDate = (oldEffectiveDate == null) ? sdf.parse("1970-01-01") : sdf.parse(sdf.format(oldEffectiveDate));
            oldInvalidDate = (oldInvalidDate == null) ? sdf.parse("2300-01-01") : sdf.parse(sdf.format(oldInvalidDate));
            // Both ends are inclusive: a rule ending on the same day another starts counts as
            // overlapping.
            return newEffectiveDate.compareTo(oldInvalidDate) <= 0 && oldEffectiveDate.compareTo(newInvalidDate) <= 0;
        } catch (ParseException e) {
            // A parse failure is logged and shown, and the method then reports no overlap.
            log.error(e.toString());
            this.getView().showErrorNotification(e.toString());
        }
        return false;
    }

    /**
     * A rule has no user-defined members when it has no dimension entries or when all seven slots
     * are empty in every entry.
     */
    private boolean dimIsEmpty(DynamicObjectCollection dims) {
        if (dims == null || dims.size() == 0) {
            return true;
        }
        for (DynamicObject dim : dims) {
            for (int i = 1; i <= 7; i++) {
                if (dim.get("userdefined" + i) != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 超链接
     */
    @Override
    public  void hyperLinkClick(HyperLinkClickEvent evt) {
        // The rule id comes from the row id cached by listRowClick, not from this event.
        super.hyperLinkClick(evt);
        // A key like "show3" has length 5 and carries the slot digit at index 4. Only single-digit
        // slots are recognized.
        String column = evt.getFieldName();
        // 自定义维度列的key形如: show1
        String rowId = this.getPageCache().get("currentClickRowEntryKey");
        if ("showaccount".equals(column)) {
            showAccountsForm(rowId);
        } else if (column.length() == 5 && column.contains("show")) {
            // show1 截取到1
            showDimsForm(rowId, column.substring(4, 5));
        } else if ("showorgrange".equals(column)) {
            showOrgRangeInfoForm(rowId);
        }
    }


    /**
     * 展示一条控制方式记录的自定义维度
     *
     * @param rowId 主表主键 rowId
     */
    private void showDimsForm(String rowId, String columnIndex) {
        // Loads the rule's dimension entries with all seven member slots and their dimension ids.
        QFilter qfRowId = new QFilter("id", QCP.equals, IDUtils.toLong(rowId));
        DynamicObjectCollection dims = QueryServiceHelper.query("eb_bgcontrolruledefineds",
                "id,"
                        + "userdefined1.id,userdefined1.number,userdefined1.name,userdefined2.id,userdefined2.number,userdefined2.name,"
                        + "userdefined3.id,userdefined3.number,userdefined3.name,userdefined4.id,userdefined4.number,userdefined4.name,"
                        + "userdefined5.id,userdefined5.number,userdefined5.name,"
                        + "userdefined6.id,userdefined6.number,userdefined6.name,userdefined7.id,userdefined7.number,userdefined7.name,"
                        + "userdefineddimid1,userdefineddimid2,userdefineddimid3,userdefineddimid4,userdefineddimid5,userdefineddimid6,"
                        + "userdefineddimid7",
                new QFilter[]{qfRowId});
        List<String> dimIds = new ArrayList<>(dims.size());
        //添加自定义维度信息
        Map<String, Long> needDefineDimAndId = Maps.newLinkedHashMap();
        //接下来要针对EB和四报系统进行控制
        Long modelId = getModelId();
        // The slot map picks the dimension behind the clicked column. BGMD and BG models number
        // slots from the business model's dimensions, and other models from the model's own.
        if (checkBgmdModel(modelId) || ModelUtil.isBGModel(modelId)) {
            //预算填报系统
            needDefineDimAndId = getUserDefinedDimAndId(modelId);
        } else {
            //EB体系
            needDefineDimAndId = getEbUserDefinedDimAndId(modelId);
        }
        // For each entry, the first stored slot whose dimension id equals the column's dimension
        // gives the member id. For example, column show2 mapped to dimension 88 and an entry
        // storing 88 in slot 5 adds userdefined5.id.
        for (int i = 0; i < dims.size(); i++) {
            Long userDefinedDimId = needDefineDimAndId.get("userdefined" + columnIndex);
            for (int j = 1; j <= 7; j++) {
                Long userDefinedDimIdByData = dims.get(i).getLong("userdefineddimid" + j);
                if (userDefinedDimIdByData == null || userDefinedDimIdByData == 0) {
                    continue;
                }
                if (userDefinedDimIdByData.equals(userDefinedDimId)) {
                    String id = dims.get(i).getString("userdefined" + j + ".id");
                    dimIds.add(id);
                    break;
                }
            }
        }
        FormShowParameter formShow = new FormShowParameter();
        formShow.setCustomParam("dimIds", dimIds);

        // getUserDefinedDimAndId above ran getBusinessModel in this same request, so the cached
        // definedNumbers match the slot map just used.
        if (checkBgmdModel(getModelId()) || ModelUtil.isBGModel(getModelId())) {
            String definedNumbers = this.getPageCache().get("definedNumbers");
            List<String> objects = (List<String>) SerializationUtils.fromJsonString(definedNumbers, List.class);
            // Slots are numbered from 1, while the cached list is indexed from 0.
            String s = objects.get(Integer.parseInt(columnIndex) - 1);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            // The dimension is looked up by number for the form caption.
            Dimension dimension = modelCache.getDimension(s);
            //为了页面标题的多语性
            formShow.setCaption(ResManager.loadResFormat("控制方式设置_%1详情", "RuleControlListPlugin_39", "epm-eb-formplugin", new Object[]{dimension.getName()}));
            formShow.setCustomParam("dimNumber", s);
        } else {
            // EB models pass the slot digit instead of a dimension number.
            formShow.setCustomParam("columnIndex", columnIndex);
        }

        formShow.setCustomParam("modelId", this.getModelId());
        formShow.setFormId("eb_controlruledims");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShow);
    }

    /**
     * 展示一条控制方式记录的科目
     *
     * @param rowId 主表主键rowId
     */
    private void showAccountsForm(String rowId) {
        // Collects the account ids of the rule's account entries and opens the accounts form with
        // them.
        QFilter qfRowId = new QFilter("id", QCP.equals, IDUtils.toLong(rowId));
        DynamicObjectCollection accounts = QueryServiceHelper.query("eb_bgcontrolruleaccount", "id,account.id,account.number,account.name",
                new QFilter[]{qfRowId});
        List<String> accountIds = new ArrayList<>(16);
        accounts.forEach(account -> {
            String id = account.getString("account.id");
            accountIds.add(id);
        });
        FormShowParameter formShow = new FormShowParameter();
        formShow.setCustomParam("accountIds", accountIds);
        formShow.setCustomParam("modelId", this.getModelId());
        formShow.setFormId("eb_controlruleaccounts");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShow);
    }

    private void showOrgRangeInfoForm(String entryId) {
        // Shows the organizations allocated to the rule. It passes the Entity view id when a
        // business model resolves, as the allocation form does.
        QFilter qEntryId = new QFilter("controlrulemainid", QCP.equals, IDUtils.toLong(entryId));
        // 按分配详情的字段查询
        List<Map<String, String>> docs = ControlRuleHelper.getAllotorgList(new QFilter[]{qEntryId});
        List<String> orgIds = docs.stream().map(item -> item.get("orgId")).collect(Collectors.toList());
        FormShowParameter formShow = new FormShowParameter();
        formShow.setCustomParam("orgIds", orgIds);
        formShow.setCustomParam("modelId", this.getModelId());
        Long bussModelId = getBussModelId();
        if (IDUtils.isNotEmptyLong(bussModelId)) {
            //业务模型界面必须传入这个视图参数
            Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bussModelId, false);
            formShow.setCustomParam("viewId", viewIds.get("Entity"));
        }
        formShow.setFormId("eb_ruleallotorginfo");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShow);
    }


    /**
     * 删除单据确认
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case "deleterow":
                // Rules are deleted only when the user confirms with Yes.
                if (MessageBoxResult.Yes.name().equals(mbce.getResultValue())) {
                    bardelete();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 弹出新增控制方式界面
     */
    private void showRuleAddForm() {
        // The form is configured only after the model check. Without a model only a tip is shown.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_addbgcontrolrule");
        Map<String, Object> params = new HashMap<>(16);
        long modelId = getModelId();
        if (modelId == 0l) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系",
                    "RuleControlListPlugin_7", "epm-eb-formplugin"));
            return;
        }
        params.put("model", String.valueOf(modelId));
        params.put("pageState", "add");
        Long bussModelId = this.getBussModelId();
        // With no business model found, this passes "0".
        params.put("bussmodel", String.valueOf(bussModelId));
        formShowParameter.setCustomParams(params);
        formShowParameter.setCaption(ResManager.loadKDString("控制方式新增",
                "RuleControlListPlugin_26", "epm-eb-formplugin"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "addrule");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    private void showAddGroupRuleForm() {
        // 未选择体系则不允许新增
        Long modelId = getModelId();
        if (modelId == 0l) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系",
                    "RuleControlListPlugin_7", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_bgcontrolrulegroupadd");
        Map<String, Object> params = new HashMap<>(16);
        // The model id goes under both model keys, as in the group edit path, but with pageState
        // addGroup and no pkid.
        params.put(MODEL_KEY, String.valueOf(getModelId()));
        params.put(modelCacheKey, String.valueOf(getModelId()));
        params.put("pageState", "addGroup");
        Long bussModelId = this.getBussModelId();
        params.put("bussmodel", String.valueOf(bussModelId));
        formShowParameter.setCustomParams(params);
        formShowParameter.setCaption(ResManager.loadKDString("控制方式分组新增",
                "RuleControlListPlugin_27", "epm-eb-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addGroupRule"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Unlike reFreshBillList, this reapplies the model and business model filter before
     * refreshing.
     */
    private void reflushBillList() {
        // Business model visibility is updated only when a model is set.
        if (this.getSelModel() != null) {
            setDTAndATVisible();
        }
        BillList list = this.getControl(BILLLISTKEY);
        // Rebuilds the filter from the current model and business model before reloading.
        list.setFilter(this.getQfilter());
        // Both the selected-row collection and the control's selection are cleared, so no earlier
        // selection carries into the reloaded list.
        list.getSelectedRows().clear();
        list.clearSelection();
        list.refresh();
    }


    /**
     * 列表过滤条件
     */
    private QFilter getQfilter() {
        // The default rule, whose isdefault is '1', is maintained through bardefault and never
        // listed. A business model filter is added only for BGMD models that have one selected.
        Long modelId = this.getModelId();
        // Without a model this filters on model 0.
        QFilter qModel = new QFilter("model", QCP.equals, modelId);
        qModel.and(new QFilter("isdefault", QCP.equals, '0'));
        Long bussModelId = this.getBussModelId();
        //预算填报系统，需要判断业务模型是否被选中
        if (checkBgmdModel(modelId)) {
            // BG models that are not BGMD, and BGMD models with no business model resolved, get no
            // business model condition.
            if (IDUtils.isNotEmptyLong(bussModelId)) {
                qModel.and(new QFilter("bussmodel", QCP.equals, bussModelId));
            }
        }
        return qModel;
    }

    /**
     * With nothing selected, falls back to the business model numbered "AunnalBudget". Returns 0
     * when none is found or the value is not a DynamicObject.
     */
    private Long getBussModelId() {
        // Even a selected business model is looked up again by its number within the current
        // model. A record from another model therefore yields that model's match or 0.
        Object obj = getModel().getValue(BUSSMODEL);
        if (obj == null) {
            return getBussModelIdByNumber("AunnalBudget");
        }
        if (obj instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) obj;
            return getBussModelIdByNumber(dynamicObject.getString("number"));
        }
        return 0L;
    }

    private Long getBussModelIdByNumber(String number) {
        Long busModelId = 0L;
        // During a model change the list reloads before the field is cleared, so here the previous
        // business model's number is searched under the new model.
        QFilter qf1 = new QFilter("model", "=", getModelId());
        qf1.and(new QFilter("number", QCP.equals, number));
        // When several business models match, the first entry of the returned map is used.
        Map<Object, DynamicObject> busModels = BusinessDataServiceHelper.loadFromCache("eb_businessmodel", "id", new QFilter[]{qf1},
                "createdate desc");
        if (busModels == null || busModels.size() == 0) {
            return busModelId;
        }
        DynamicObject busmodel = busModels.values().toArray(new DynamicObject[0])[0];
        if (busmodel != null) {
            busModelId = busmodel.getLong("id");
            // The found id is written back into the field, so later reads see a selected business
            // model.
            getModel().setValue(BUSSMODEL, busModelId);
        }
        return busModelId;
    }

    /**
     * 自定维度超链接显示
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        //将业务组织及自定义维度都另存起来，以便搜索时使用
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Runs for each page the list loads. start and limit select the page, and every
                // cache written here describes only that page.
                List<ListField> listFields = super.getListFields();
                // Forces group sequence ascending and then creation date descending before the
                // page is fetched. Export and Search use the same order, so their row positions
                // line up with what the list shows.
                for (ListField field : listFields) {
                    if (field.getFieldName().contains("group.groupseq")) {
                        field.setSortType(SortType.ASC);
                    }
                    if (field.getFieldName().contains("createdate")) {
                        field.setSortType(SortType.DESC);
                    }
                }
                DynamicObjectCollection allRows = super.getData(start, limit);
                // Ids are taken in page order, after the forced sort.
                List<Long> mainIds = allRows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
                //缓存单据列表中的顺序
                Map<Long, Integer> billListApRowMap = new LinkedHashMap<>(mainIds.size());
                // Position 0 is the first row of the page. Search passes these positions to
                // selectRows.
                for (int i = 0; i < mainIds.size(); i++) {
                    billListApRowMap.put(mainIds.get(i), i);
                }
                RuleControlListPlugin.this.getPageCache().put(CACHE_BILL_LIST_AP_ROW, SerializationUtils.serializeToBase64(billListApRowMap));

                QFilter qfOrg = new QFilter("controlrulemainid", QCP.in, mainIds.toArray());
                // Allocations for the page's rules are joined per rule into one comma-separated
                // text of names.
                List<Map<String, String>> records = ControlRuleHelper.getAllotorgList(new QFilter[]{qfOrg});
                Map<Long, String> orgRanges = records.stream()
                        .collect(Collectors.groupingBy(k -> IDUtils.toLong(k.get("controlrulemainid")),
                                Collectors.mapping(item -> item.get("orgName"), Collectors.joining(","))));
                // The cached map is only replaced when this page has allocations, so Search may
                // still see the organization names cached for an earlier page.
                if (records.size() > 0 && orgRanges.size() > 0) {
                    RuleControlListPlugin.this.getPageCache().put("orgNameMap", SerializationUtils.serializeToBase64(orgRanges));
                }
                //往 showorgrange里面放值
                for (DynamicObject row : allRows) {
                    // The computed properties are added to the row's entity type on first use. The
                    // containsKey check keeps repeated getData calls from adding the same property
                    // twice.
                    if (!row.getDataEntityType().getProperties().containsKey("showorgrange")) {
                        TextProp showorgrange = new TextProp();
                        showorgrange.setName("showorgrange");
                        row.getDataEntityType().getProperties().add(showorgrange);
                    }
                    // A rule with no allocations gets null.
                    Long entryentityId = row.getLong("id");
                    String orgRange = orgRanges.get(entryentityId);
                    row.set("showorgrange", orgRange);
                }
                //查询此单据所有记录
                QFilter qfMainIds = new QFilter("id", QCP.in, mainIds.toArray());

                // Returns one row per account and dimension-entry combination of each rule, so the
                // loop below merges several rows into one value per rule id.
                DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "eb_bgcontrolrulemain", ControlRuleHelper.MAIN_SELECTFIELDS, new QFilter[]{qfMainIds}, "");
                // Merge targets keyed by the rule id as text, filled row by row from the data set.
                Map<String, Object> groupMap = new HashMap<>(16);
                Map<String, String> accountMap = new HashMap<>(16);
                Map<String, Set<String>> accountNumberSetMap = new HashMap<>(16);
                Map<String, String> dimMap = new HashMap<>(16);
                Map<String, Long> needDefineDimAndId;
                // The slot map for the display columns, built the same way as in
                // createListColumns.
                if (checkBgmdModel(RuleControlListPlugin.this.getModelId()) || ModelUtil.isBGModel(RuleControlListPlugin.this.getModelId())) {
                    //预算填报系统
                    needDefineDimAndId = getUserDefinedDimAndId(RuleControlListPlugin.this.getModelId());
                } else {
                    //EB体系
                    needDefineDimAndId = getEbUserDefinedDimAndId(RuleControlListPlugin.this.getModelId());
                }

                //遍历所有记录
                try {
                while (rows.hasNext()) {
                    Row row = rows.next();
                    String mainid = row.getString("id");
                    String name = row.getString("group.groupname");
                    String seq = row.getString("group.groupseq");
                    if (org.apache.commons.lang.StringUtils.isNotBlank(name)) {
                        // Group text is shown as "name(seq)", for example a group named "Travel"
                        // with sequence 3 shows "Travel(3)". Rules without a group get null.
                        groupMap.put(mainid, name + "(" + seq + ")");
                    } else {
                        groupMap.put(mainid, null);
                    }

                    //按科目编码去重
                    String accountName = row.getString("accounts.account.name");
                    String accountNumber = row.getString("accounts.account.number");
                    String oldAccounts = accountMap.get(mainid);
                    // Accounts are deduplicated by number while their names are appended. Two
                    // accounts with the same name but different numbers therefore both show.
                    Set<String> accountNumberExistSet = accountNumberSetMap.computeIfAbsent(mainid, k -> new HashSet<>(16));
                    if (org.apache.commons.lang.StringUtils.isNotBlank(accountNumber)) {
                        if (org.apache.commons.lang.StringUtils.isNotBlank(oldAccounts)) {
                            if (!accountNumberExistSet.contains(accountNumber)) {
                                accountMap.put(mainid, oldAccounts + "," + accountName);
                            }
                        } else {
                            accountMap.put(mainid, accountName);
                        }
                        accountNumberExistSet.add(accountNumber);
                    }

                    // For each display slot i, the row's stored slots j are searched for the
                    // dimension mapped to i. For example, if userdefined1 maps to dimension 42 and
                    // a row stores 42 in slot 3, show1 receives that row's userdefined3 name.
                    for (int i = 1; i <= 7; i++) {
                        //根据业务模型id获取对应的自定义维度id，判断此id是否在某个groupby的成员id中
                        //如果在，就取出来。
                        Long userDefinedDimId = needDefineDimAndId.get("userdefined" + i);
                        String dimName = "";
                        for (int j = 1; j <= 7; j++) {
                            Long userDefinedDimIdByData = row.getLong("dimentions.userdefineddimid" + j);
                            Long userDefinedId = row.getLong("dimentions.userdefined" + j + ".id");
                            boolean userDefinedFlag = userDefinedDimIdByData == null || userDefinedDimIdByData == 0;
                            // A member set without its dimension id cannot be placed in a slot.
                            // The whole page fails with a message instead of showing it in the
                            // wrong column.
                            if (userDefinedId != null && userDefinedId > 0 && userDefinedFlag) {
                                throw new KDBizException(ResManager.loadKDString("控制方式自定义维度历史数据未升级",
                                        "RuleControlListPlugin_62", "epm-eb-formplugin", new Object[0]));
                            }

                            if (userDefinedDimIdByData == null || userDefinedDimIdByData == 0) {
                                continue;
                            }
                            if (userDefinedDimIdByData.equals(userDefinedDimId)) {
                                dimName = row.getString("dimentions.userdefined" + j + ".name");
                                break;
                            }
                        }
                        //合并各自定义维度的成员名称，form的show1，show2.....读取对应的value
                        String mapKey = mainid + "-userdefined" + i;
                        String oldValue = dimMap.get(mapKey);
                        if (org.apache.commons.lang.StringUtils.isNotBlank(dimName)) {
                            if (org.apache.commons.lang.StringUtils.isNotBlank(oldValue)) {
                                // A name already in the joined text is not appended again.
                                if (!Arrays.asList(oldValue.split(",")).contains(dimName)) {
                                    dimMap.put(mapKey, oldValue + "," + dimName);
                                }
                            } else {
                                dimMap.put(mapKey, dimName);
                            }
                        }
                    }
                }
                } finally {
                    //释放数据连接
                    rows.close();
                }
                // The three loops add the computed properties on first use and copy the merged
                // texts onto the page rows, matched by rule id.
                for (DynamicObject row : allRows) {
                    if (!row.getDataEntityType().getProperties().containsKey("showgroup")) {
                        TextProp showgroup = new TextProp();
                        showgroup.setName("showgroup");
                        row.getDataEntityType().getProperties().add(showgroup);
                    }
                    row.set("showgroup", groupMap.get(row.getString("id")));
                }
                for (DynamicObject row : allRows) {
                    if (!row.getDataEntityType().getProperties().containsKey("showaccount")) {
                        TextProp showaccount = new TextProp();
                        showaccount.setName("showaccount");
                        row.getDataEntityType().getProperties().add(showaccount);
                    }
                    row.set("showaccount", accountMap.get(row.getString("id")));
                }
                for (DynamicObject row : allRows) {
                    for (int i = 1; i <= 7; i++) {
                        if (!row.getDataEntityType().getProperties().containsKey("show" + i)) {
                            TextProp showdim = new TextProp();
                            showdim.setName("show" + i);
                            row.getDataEntityType().getProperties().add(showdim);
                        }
                    }
                    //userdefined  show 都只是为了映射，Map里面就是主表id-showx
                    for (int i = 1; i <= 7; i++) {
                        // Slots with no dimension stay null. createListColumns removes their
                        // columns.
                        row.set("show" + i, dimMap.get(row.getString("id") + "-userdefined" + i));
                    }
                }
                return allRows;
            }
        });
    }

    /**
     * Slot numbers follow the order returned for the model's user-defined dimensions, starting at
     * userdefined1.
     */
    private Map<String, Long> getEbUserDefinedDimAndId(Long modelId) {
        Map<String, Long> needDefineDimAndId = new HashMap<>(16);
        List<DynamicObject> userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
        int seq = 1;
        for (DynamicObject dynamicObject : userDefineDimensionList) {
            needDefineDimAndId.put("userdefined" + seq, dynamicObject.getLong("id"));
            seq++;
        }
        return needDefineDimAndId;
    }

    /**
     * 业务组织及自定义维度列的显示处理
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        Long modelId = getModelId();
        // No model selected means no dimension columns can be resolved, so the columns stay as
        // defined.
        if (modelId.longValue() == 0L) {
            return;
        }
        Map<String, String> defineDim = new HashMap<>(16);
        Map<String, String> needDefineDimAndName = new HashMap<>(16);
        Map<String, Long> needDefineDimAndId = new HashMap<>(16);
        //接下来要针对EB和四报系统进行控制
        if (checkBgmdModel(modelId) || ModelUtil.isBGModel(modelId)) {
            //预算填报系统
            needDefineDimAndName = getUserDefinedDimAndName(modelId);
            needDefineDimAndId = getUserDefinedDimAndId(modelId);
        } else {
            //EB体系
            defineDim = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(modelId, true);
            // Each value ends in a dot and the slot number, and the part before the last dot is
            // the name. For example, Product.3 maps userdefined3 to Product, and A.B.2 maps
            // userdefined2 to A.B.
            for (String dimName : defineDim.values()) {
                // seq
                String seq = dimName.substring(dimName.lastIndexOf('.') + 1);
                // dimname
                String name = dimName.substring(0, dimName.lastIndexOf("."));
                needDefineDimAndName.put("userdefined" + seq, name);
            }
            needDefineDimAndId = getEbUserDefinedDimAndId(modelId);
        }
        // defineDim is filled only in the EB branch, so this stays "0" for BGMD and BG models.
        this.getPageCache().put("defineDimAmount", String.valueOf(defineDim.size()));
        this.getPageCache().put("difineDimNames", ObjectSerialUtil.toByteSerialized(needDefineDimAndName));
        // The slot-to-id map is cached for the edit forms opened from this list.
        this.getPageCache().put(USER_DEFINED_DIM_IDS, SerializationUtils.serializeToBase64(needDefineDimAndId));

        List<IListColumn> listColumns = args.getListColumns();
        //业务模型字段不显示
        List<IListColumn> removeListColumns = new ArrayList<>(listColumns.size());
        // Columns are collected first and removed after the loop, because removing inside the
        // for-each loop would break its iteration.
        for (IListColumn column : listColumns) {
            String fieldKey = column.getListFieldKey();

            // The business model name column is removed for every model.
            if ("bussmodel.name".equals(fieldKey)) {
                removeListColumns.add(column);
            }
            // A key "show" plus one digit, such as "show3", marks a dimension column. The fifth
            // character is its slot number.
            if (fieldKey.length() == 5 && fieldKey.contains("show")) {
                //自定义维度,不够的统统移除
                String key = "userdefined" + fieldKey.substring(4, 5);
                // Slots without a dimension are removed. A model with two dimensions keeps show1
                // and show2 and loses show3 to show7.
                if (needDefineDimAndName.get(key) == null) {
                    removeListColumns.add(column);
                }
            }
        }
        listColumns.removeAll(removeListColumns);

        //show1显示完整的自定义维度名称
        for (IListColumn column : args.getListColumns()) {
            String fieldKey = column.getListFieldKey();
            if (fieldKey.length() == 5 && fieldKey.contains("show")) {
                String key = "userdefined" + fieldKey.substring(4, 5);
                if (needDefineDimAndName.get(key) != null) {
                    column.setCaption(new LocaleString(needDefineDimAndName.get(key)));
                }
            }
        }
    }

    /**
     * Slot numbers follow the order of getBusinessModel, which is sorted by dimension sequence.
     * This keeps names aligned with the ids from getUserDefinedDimAndId.
     */
    private Map<String, String> getUserDefinedDimAndName(Long modelId) {
        Map<String, String> needDefineDimAndName = new HashMap<>(16);
        if (modelId == null || modelId.longValue() == 0) {
            return needDefineDimAndName;
        }
        Map<String, Dimension> userDefinedDim = getBusinessModel(modelId);

        int seq = 1;
        for (Map.Entry<String, Dimension> entry : userDefinedDim.entrySet()) {
            String dimName = entry.getValue().getName();
            needDefineDimAndName.put("userdefined" + seq, dimName);
            seq++;
        }
        return needDefineDimAndName;
    }

    /**
     * Uses the same slot numbering as getUserDefinedDimAndName, so slot n holds both the name and
     * the id of the n-th dimension by sequence. Each call runs getBusinessModel again, which
     * queries again and rewrites definedNumbers.
     */
    private Map<String, Long> getUserDefinedDimAndId(Long modelId) {
        Map<String, Long> needDefineDimAndId = new HashMap<>(16);
        if (modelId == null || modelId.longValue() == 0) {
            return needDefineDimAndId;
        }
        Map<String, Dimension> userDefinedDim = getBusinessModel(modelId);

        int seq = 1;
        for (Map.Entry<String, Dimension> entry : userDefinedDim.entrySet()) {
            Long dimId = entry.getValue().getId();
            needDefineDimAndId.put("userdefined" + seq, dimId);
            seq++;
        }
        return needDefineDimAndId;
    }


    /**
     * Returns the user-defined dimensions configured for the current business model, keyed by
     * number in sequence order. Its side effect of caching their numbers under "definedNumbers" is
     * what showDimsForm relies on.
     */
    private Map<String, Dimension> getBusinessModel(Long modelid) {
        Map<String, Dimension> dimensionMap = new LinkedHashMap<>(16);
        List<String> lists = new ArrayList<>();
        if (modelid == null || modelid.longValue() == 0) {
            return dimensionMap;
        }
        if (checkBgmdModel(modelid) || ModelUtil.isBGModel(modelid)) {
            List<Dimension> dimensions = new ArrayList<>(10);
            DynamicObject model = ModelUtils.getModel(modelid);
            QFilter qFilter = new QFilter("model", QCP.equals, model.getLong("id"));
            Long bussmodelid = getBussModelId();
            if (IDUtils.isNotEmptyLong(bussmodelid)) {
                // With no business model resolved, dimensions of every business model of this
                // model are included.
                qFilter.and("businessmodel", QCP.equals, bussmodelid);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid", new QFilter[]{qFilter});
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelid);
            for (DynamicObject dynamicObject : query) {
                long dimId = dynamicObject.getLong("entryentity.dimensionid");
                Dimension dimension = modelCache.getDimension(dimId);
                // Dimensions not found in the model cache are skipped.
                if(dimension != null && "epm_userdefinedmembertree".equals(dimension.getMemberModel())){
                    dimensions.add(dimension);
                }
            }
            dimensions.sort(Comparator.comparingInt(BaseCache::getSeq));
            for (Dimension dimension : dimensions) {
                lists.add(dimension.getNumber());
                // A LinkedHashMap keeps iteration in sequence order, so slot numbers stay stable
                // between calls.
                dimensionMap.put(dimension.getNumber(), dimension);
            }
        }
        // Written even for other models, where it becomes an empty list.
        getPageCache().put("definedNumbers", SerializationUtils.toJsonString(lists));
        return dimensionMap;
    }


    /**
     * A model id of 0 returns false without a lookup. A model is BGMD when its report type equals
     * the BGMD index.
     */
    private boolean checkBgmdModel(Long modelid) {
        if (modelid != 0L) {
            DynamicObject model = ModelUtils.getModel(modelid);
            if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 模糊查询
     */
    @SuppressWarnings("unchecked")
    protected void Search(String text) {
        // Matches are limited to rules on the page the list last loaded, because the loop below
        // walks the cached row-position map rather than the query result.
        List<Integer> indexList = new ArrayList<>(16);
        // Queries all rules under the current filter for their account names, one row per account.
        DynamicObjectCollection rows = QueryServiceHelper.query(this.getClass().getName(), "eb_bgcontrolrulemain", "id,accounts.account.name", new QFilter[]{this.getQfilter()}, "group.groupseq, createdate desc");
        Map<Long, String> orgNameMap = new HashMap<>(16);
        // Organization names come from the data provider's cache, not from a new query.
        if (this.getPageCache().get("orgNameMap") != null) {
            orgNameMap.putAll((Map<Long, String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("orgNameMap")));
        }
        Map<Long, Integer> billListApRowMap = new LinkedHashMap<>(16);
        if (this.getPageCache().get(CACHE_BILL_LIST_AP_ROW) != null) {
            billListApRowMap.putAll((Map<Long, Integer>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_BILL_LIST_AP_ROW)));
        }
        // Account names of one rule are joined without a separator into a single string per rule
        // id, which is then searched with contains.
        Map<Long, String> accountNameMap = rows.stream().collect(Collectors.groupingBy(k -> k.getLong("id"), LinkedHashMap::new, Collectors.mapping(dynam -> dynam.getString("accounts.account.name"), Collectors.joining())));
        if (rows == null || rows.size() == 0) {
            // An empty index list is stored before throwing, so the up and down buttons then
            // report that there is no data.
            this.getPageCache().put("indexList", SerializationUtils.serializeToBase64(indexList));
            throw new KDBizException(ResManager.loadKDString("暂无相关数据。", "RuleControlListPlugin_13", "epm-eb-formplugin"));
        }
        for (Map.Entry<Long, Integer> rowEntry : billListApRowMap.entrySet()) {
            Long mainId = rowEntry.getKey();
            Integer row = rowEntry.getValue();
            // && binds before ||, so a rule matches when its joined account names contain the text
            // or its organization names do. For example, text Travel found in an organization name
            // on page row 4 adds 4.
            if (accountNameMap.containsKey(mainId) && accountNameMap.get(mainId).contains(text) || orgNameMap.containsKey(mainId) && orgNameMap.get(mainId).contains(text)) {
                indexList.add(row);
            }
        }
        if (indexList.size() != 0) {
            BillList billList = this.getControl("billlistap");
            // Selects the first match. The up and down buttons then move from there.
            billList.selectRows(indexList.get(0));
            // Resets the cursor used by getUpOrDown to the first match.
            this.getPageCache().put("rowCount", "0");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有相关数据。", "RuleControlListPlugin_28", "epm-eb-formplugin"));
        }
        // Stored even when empty, so the buttons then report that there is no data.
        this.getPageCache().put("indexList", SerializationUtils.serializeToBase64(indexList));
    }



    private List<String> getMainIds(DynamicObjectCollection allRows) {
        // Collects each row's id as text, in row order.
        List<String> mainIds = new ArrayList<>(16);
        for (DynamicObject row : allRows) {
            mainIds.add(row.getString("id"));
        }
        return mainIds;
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String key = e.getKey();
        // The model field is replaced by a BasedataEdit rebuilt by ControlModelFuzzySearchCommon.
        // The key was registered as a custom control in initialize.
        if (MODEL_KEY.equals(key)) {
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            // Bound to this view and model, and given both listeners, so that F7 filtering and
            // fuzzy search come back to this plugin.
            b.setView(this.getView());
            b.setModel(getModel());

            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);


            e.setControl(b);
        }
    }


    @Override
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // The shared helper rewrites the fuzzy search results for the model field.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    private void setDTAndATVisible() {
        //预算填报体系才显示业务模型
        if (checkBgmdModel(getModelId())) {
            // Only BGMD models show the business model field. Models that ModelUtil.isBGModel
            // recognizes have it hidden.
            getView().setVisible(true, BUSSMODEL);
        } else {
            getView().setVisible(false, BUSSMODEL);
        }
    }

    /**
     * 升级数据到新建的fshowaccount、fshoworgrange字段中
     */
    private void upgradeShowColums() {
        // 更新控制方式主表中 科目列,适用组织列 数据
        // 找到所有有控制科目的控制规则主表
        List<Long> mainIds = new LinkedList<>();
        // Reads the rules that have at least one account entry directly from the account table.
        String sql = "select distinct fid from t_eb_controlruleaccount ";
        try (DataSet ds = DB.queryDataSet("queryAccount", DBRoute.of("epm"), sql)) {
            for (Row row : ds) {
                mainIds.add(row.getLong("fid"));
            }
        }
        QFilter qFilter = new QFilter("id", QCP.in, mainIds);
        // Rows with empty account names are dropped before joining, so a rule with only unnamed
        // accounts is not updated.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolrulemain", "id,accounts.account.name", new QFilter[]{qFilter});
        // 按主表id合并科目名称
        Map<Long, String> maps = query.stream().filter(k -> org.apache.commons.lang.StringUtils.isNotEmpty(k.getString("accounts.account.name")))
                .collect(Collectors.groupingBy(k -> k.getLong("id"), Collectors.mapping(k -> k.getString("accounts.account.name"), Collectors.joining(","))));
        maps.forEach((k, v) -> {
            String updatesql = "update t_eb_controlrulemain set fshowaccount = ? where fid = ?";
            // Only joined texts shorter than 600 characters are written. Longer ones leave the
            // column as it was.
            if (org.apache.commons.lang.StringUtils.isNotEmpty(v) && v.length() < 600) {
                Object[] param = {v, k};
                // A failed update for one rule does not stop the others.
                try {
                    DB.execute(DBRoute.of("epm"), updatesql, param);
                } catch (Exception logOrNot) {
                }
            }
        });
        List<Long> allMainIds = new LinkedList<>();
        // Every rule id is read so that all their allocations can be found.
        sql = "select distinct fid from t_eb_controlrulemain ";
        try (DataSet ds1 = DB.queryDataSet("queryOrg", DBRoute.of("epm"), sql)) {
            for (Row row : ds1) {
                allMainIds.add(row.getLong("fid"));
            }
        }
        qFilter = new QFilter("controlrulemainid", QCP.in, allMainIds);
        List<Map<String, String>> allotorgList = ControlRuleHelper.getAllotorgList(new QFilter[]{qFilter});
        // 获取适用组织名称的同时过滤为空
        Map<Long, String> orgRanges = allotorgList.stream().filter(item -> org.apache.commons.lang.StringUtils.isNotEmpty(item.get("orgName")))
                .collect(Collectors.groupingBy(k -> IDUtils.toLong(k.get("controlrulemainid"))
                        , Collectors.mapping(item -> item.get("orgName"), Collectors.joining(","))));
        // The organization column is filled the same way, with the same length limit. Nothing
        // reloads the list afterwards.
        orgRanges.forEach((k, v) -> {
            String updatesql = "update t_eb_controlrulemain set fshoworgrange = ? where fid = ?";
            if (org.apache.commons.lang.StringUtils.isNotEmpty(v) && v.length() < 600) {
                Object[] param = {v, k};
                try {
                    DB.execute(DBRoute.of("epm"), updatesql, param);
                } catch (Exception itIsEmpty) {
                }
            }
        });
    }

    public String getModelFieldKey(){
        // Returns the same field key as MODEL_KEY.
        return "model";
    }
}
