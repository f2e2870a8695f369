/*
 * Backs the adjust-rule edit form. It fills the header model and business model, and shows only
 * the custom-dimension columns that the business model defines. Users pick dimension ranges, users
 * and base data through F7 and list dialogs, and each close callback writes back a readable "adj…"
 * display field and a stored "number!!scope!!name;…" value field. Pages share state through the
 * page cache: serialized custom-dimension info, the old and new business-model ids, and
 * per-control view ids. Saving checks the rule name and the assigned users, and asks for
 * confirmation when adjust bills already reference the rule.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * @description: 调整规则页面插件
 */
public class AdjustRuleEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, CellClickListener {

    /**
     * 工具栏key
     */
    private static final String TOOL_BAR_AP = "toolbarap";

    /**
     * f7相关常量
     */
    private static final String BIZ_MODEL = "bizmodel";
    private static final String DATASET = "dataset";
    /**
     * Display fields carry an "adj" prefix; entryChange, fillDimData and fillOrgSelect strip its
     * three characters to reach the matching value field, so adjentity pairs with entity and
     * adjaccount with account.
     */
    private static final String ADJ_ENTITY = "adjentity";
    private static final String ADJ_ACCOUNT = "adjaccount";
    private static final String ADJ_METRIC = "adjmetric";
    /**
     * 指派类型
     */
    private static final String ASSIGN_TYPE = "assigntype";

    /**
     * 指派用户
     */
    private static final String USER_NAME = "username";

    /**
     * 自定义维度信息缓存
     */
    protected static final String CUSTOM_DIMS_INFO_CACHE = "customDimsInfoCache";

    /**
     * Single and double cell clicks need no handling; dimension editing is driven by the click
     * listeners that registerListener adds.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // On a new bill, the model must be set before buildCustomDims, because the
        // custom-dimension lookup reads both getModelId and getBizModelId.
        super.afterCreateNewData(e);
        // 给模型赋初始值
        setModelValue();
        // 构造自定义维度
        buildCustomDims();
        // 基预算+实际支出模型时隐藏业务模型
        boolean bgModel = ModelUtil.isBGModel(getModelId());
        // For models that ModelUtil.isBGModel reports true, the business-model field is hidden,
        // and click later fills a default dataset into the row.
        if (bgModel) {
            getView().setVisible(false, BIZ_MODEL);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // buildCustomDims runs before changeCustomDimStyle because it writes the
        // CUSTOM_DIMS_INFO_CACHE entry that changeCustomDimStyle reads back.
        super.afterBindData(e);
        // 构造自定义维度
        buildCustomDims();
        // 更改自定义维度控件的编辑状态
        changeCustomDimStyle();
        // Only assign type "1" shows the user field; for other values it keeps whatever visibility
        // the form design gives it.
        showAssignUser();
        // 是否已应用规则
        setControlStyle();

        // 基预算+实际支出模型时隐藏业务模型
        boolean bgModel = ModelUtil.isBGModel(getModelId());
        if (bgModel) {
            getView().setVisible(false, BIZ_MODEL);
        }
    }

    private void setControlStyle() {
        boolean used = (Boolean) getView().getFormShowParameter().getCustomParam("isUsed");
    }

    private void showAssignUser() {
        String assignType = (String) getModel().getValue(ASSIGN_TYPE);
        if ("1".equals(assignType)) {
            getView().setVisible(true, USER_NAME);
        }
    }

    /**
     * 给模型赋初始值
     */
    private void setModelValue() {
        // The opener passes the model id as the "model" custom parameter; when that parameter is
        // absent, neither model nor business model is preset.
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
        if (modelId != null) {
            getModel().setValue("model", modelId);
            // Looks up the business model of this model whose number is the AUNNALBUDGET enum
            // number, so a new rule starts on that business model; loadSingle may return null,
            // which leaves the field empty.
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("model", "=", modelId));
            qfBuilder.add(new QFilter("number", "=", BizModelEnum.AUNNALBUDGET.getNumber()));
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id, name, number", qfBuilder.toArrays());
            getModel().setValue(BIZ_MODEL, bizModel);
        }
    }

    /**
     * 构造自定义维度
     */
    private void buildCustomDims() {
        // 对自定义维度控件隐藏
        getView().setVisible(false, "adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5",
                "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10",
                "adjcustomdim11", "adjcustomdim12", "adjcustomdim13", "adjcustomdim14", "adjcustomdim15",
                "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20");
        // 自定义列
        DynamicInfoCollection customDimList = AdjustHelper.buildCustomDimInfo(getModelId(), getBizModelId());
        // 启用构造
        if (!customDimList.isEmpty()) {
            // Each returned dimension maps to a column through its "controlkey" value, and that
            // column is shown with the dimension name as its header.
            EntryGrid entryGrid = this.getControl("entryentity");
            for (DynamicInfoCollection.InfoObject dimInfo : customDimList.getValues()) {
                String controlKey = (String) dimInfo.getValueByPropName("controlkey");
                String name = (String) dimInfo.getValueByPropName("name");
                entryGrid.setColumnProperty(controlKey, "header", new LocaleString(name));
                getView().setVisible(true, controlKey);
            }
        }
        // 缓存维度信息
        this.getPageCache().put(CUSTOM_DIMS_INFO_CACHE, SerializationUtils.serializeToBase64(customDimList));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners cover the user field and every dimension display field, so click opens a
        // custom picker for them instead of a plain text edit.
        this.addItemClickListeners(TOOL_BAR_AP);
        this.addClickListeners(
                USER_NAME, ADJ_ENTITY, ADJ_ACCOUNT, ADJ_METRIC, "adjcustomdim1", "adjcustomdim2", "adjcustomdim3",
                "adjcustomdim4", "adjcustomdim5", "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9",
                "adjcustomdim10", "adjcustomdim11", "adjcustomdim12", "adjcustomdim13", "adjcustomdim14",
                "adjcustomdim15", "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19",
                "adjcustomdim20");
        EntryGrid entry = this.getControl("entryentity");
        entry.addCellClickListener(this);

        // Only these five fields use the standard base-data F7; addF7SelectListeners skips keys
        // whose control is not a BasedataEdit on the form.
        this.addF7SelectListeners(BIZ_MODEL, "datatype", "changetype", "currency", DATASET);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propKey = args.getProperty().getName();
        // Only the first entry of the change set is read, so a change that touches several rows at
        // once is handled as the first row's value.
        Object newValue = args.getChangeSet()[0].getNewValue();
        switch (propKey) {
            case BIZ_MODEL:
                // 切换业务模型,清空所有明细
                getModel().deleteEntryData("entryentity");
                // 业务模型改变,自定义维度也要发生改变
                buildCustomDims();
                break;
            case ASSIGN_TYPE:
                // A null new value changes nothing; any non-"1" value hides the user field and
                // blanks both username and userid so no stale assignment is saved.
                if (newValue != null) {
                    if ("1".equals(newValue)) {
                        getView().setVisible(true, USER_NAME);
                    } else {
                        getView().setVisible(false, USER_NAME);
                        getModel().setValue(USER_NAME, "");
                        getModel().setValue("userid", "");
                    }
                }
                break;
            case DATASET:
                // A new dataset can hold a different account set, so the selected row's account is
                // cleared and custom-column editability is recomputed per row.
                clearAccount();
                changeCustomDimStyle();
                break;
            case USER_NAME:
                // Clearing the user names also clears userid, which keeps the two fields in step
                // for the save check in beforeDoOperation.
                if ("".equals(newValue)) {
                    getModel().setValue("userid", "");
                }
                break;
            case ADJ_ENTITY:
            case ADJ_ACCOUNT:
            case ADJ_METRIC:
            case "adjcustomdim1":
            case "adjcustomdim2":
            case "adjcustomdim3":
            case "adjcustomdim4":
            case "adjcustomdim5":
            case "adjcustomdim6":
            case "adjcustomdim7":
            case "adjcustomdim8":
            case "adjcustomdim9":
            case "adjcustomdim10":
            case "adjcustomdim11":
            case "adjcustomdim12":
            case "adjcustomdim13":
            case "adjcustomdim14":
            case "adjcustomdim15":
            case "adjcustomdim16":
            case "adjcustomdim17":
            case "adjcustomdim18":
            case "adjcustomdim19":
            case "adjcustomdim20":
                // 点击小叉号
                this.entryChange(propKey);
                break;
        }
    }


    /**
     * 实体行变化
     *
     * @param propKey
     */
    private void entryChange(String propKey) {
        // When the display value is null or empty, the value field named without the "adj" prefix
        // is set to null, e.g. clearing adjmetric nulls metric.
        Object value = getModel().getValue(propKey);
        if (value == null || StringUtils.isEmpty(String.valueOf(value))) {
            getModel().setValue(propKey.substring(3), null);
        }
    }


    /**
     * 当切换数据集，清空科目列字段信息
     */
    private void clearAccount() {
        // Acts only on the first selected grid row; when no row is selected nothing is cleared.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length < 1) {
            return;
        }
        // Both the stored account value and its display text are cleared so they never disagree.
        int selectRow = selectRows[0];
        getModel().setValue("account", null, selectRow);
        getModel().setValue(ADJ_ACCOUNT, null, selectRow);
    }


    /**
     * 更改自定义维度控件的编辑样式
     */
    private void changeCustomDimStyle() {
        // For every cached custom dimension and every row, the cell is enabled only when the row's
        // dataset has that dimension; otherwise it is disabled and its value cleared. Example:
        // with a custom dimension on adjcustomdim1 and rows on datasets D1 (has it) and D2 (lacks
        // it), row 0 stays editable and row 1 is locked and emptied.
        int rowCounts = getModel().getEntryRowCount("entryentity");
        String customDimStr = this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
        // Without cached dimension info (buildCustomDims not yet run) there is nothing to style.
        if (StringUtils.isEmpty(customDimStr)) {
            return;
        }
        DynamicInfoCollection customDimList = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
        // 自定义列循环
        for (DynamicInfoCollection.InfoObject customDim : customDimList.getValues()) {
            String dimId = (String) customDim.getValueByPropName("id");
            String controlKey = (String) customDim.getValueByPropName("controlkey");
            getView().setVisible(true, controlKey);
            // 行循环
            for (int i = 0; i < rowCounts; ++i) {
                DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
                Long datasetId = rowObj.getLong("dataset.id");
                // 各个数据集自定义维度信息
                DynamicInfoCollection rowCustomDimList = AdjustHelper.getRowCustomDimInfo(customDimList, getModelId(), datasetId);
                Set<String> dimIds = new HashSet<>(16);
                for (DynamicInfoCollection.InfoObject rowCustomDim : rowCustomDimList.getValues()) {
                    String rowDimId = (String) rowCustomDim.getValueByPropName("id");
                    dimIds.add(rowDimId);
                }
                if (!dimIds.contains(dimId)) {
                    getView().setEnable(false, i, controlKey);
                    getModel().setValue(controlKey, null, i);
                } else {
                    getView().setEnable(true, i, controlKey);
                }
            }
        }
    }

    /**
     * 设置F7控件监听
     *
     * @param f7Keys
     */
    private void addF7SelectListeners(String... f7Keys) {
        for (String f7Key : f7Keys) {
            BasedataEdit f7 = getControl(f7Key);
            // A key whose control is not found or not present is skipped silently, so the key list
            // may name optional fields.
            if (f7 != null) {
                f7.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = listShowParameter.getListFilterParameter().getQFilters();
        // A business model can be chosen only after a model is set; the close callback keyed
        // BIZ_MODEL routes the choice to switchBizModel for confirmation.
        if (BIZ_MODEL.equals(propName)) {
            long modelId = getModelId();
            if (modelId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "AdjustRuleEditPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
            qFilterList.add(new QFilter("model", "=", getModelId()));
            // 设置业务模型返回监听
            CloseCallBack closeCallBack = new CloseCallBack(this, BIZ_MODEL);
            listShowParameter.setCloseCallBack(closeCallBack);
        } else if (DATASET.equals(propName)) {
            // Datasets are limited to the current model and to the selected business model, and
            // the dialog is refused until a business model exists.
            qFilterList.add(new QFilter("model", "=", getModelId()));
            long bizModelId = getBizModelId();
            if (bizModelId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型", "AdjustRuleEditPlugin_2", "epm-eb-formplugin", new Object[0]));
            } else {
                qFilterList.add(new QFilter("businessmodel", "=", bizModelId));
            }
        } else {
            // Every remaining registered field (datatype, changetype, currency) opens a
            // single-select member F7 on the dimension that NewF7Utils derives from the field key,
            // narrowed by getDimQFilter.
            Long modelId = getModelId();
            // F7单选，指定当前控件对应的维度
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, NewF7Utils.getDimNumber(propName)), ListSelectedRow.class.getName());
            f7Param.addCustomFilter(getDimQFilter(propName));
            NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
        }
    }

    /**
     * Builds the member filter: current model, level above 1 and leaf members only, plus
     * field-specific rules; without a model it throws a prompt to choose one first.
     */
    private QFilter getDimQFilter(String ctrlKey) {
        QFilter qf = null;
        long modelId = getModelId();
        if (modelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "AdjustRuleEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            qf = new QFilter("model", "=", modelId);
        }
        qf.and("level", ">", 1);
        qf.and(new QFilter("isleaf", "=", true));
        //数据类型 添加过滤条件
        if ("datatype".equals(ctrlKey)) {
            // Data type is restricted to members whose long number starts with "DataType!Budget".
            qf.and(new QFilter("longnumber", "like", "DataType!Budget%"));
        }else if ("changetype".equals(ctrlKey)) {
            // Change-type members with these four numbers are excluded from selection.
            Set<String> noIn = new HashSet<>();
            noIn.add("Occupation");
            noIn.add("Execute");
            noIn.add("ActualChanges");
            noIn.add("DataIntegration");

            IModelCacheHelper ctx = ModelCacheContext.getOrCreate(modelId);
            Member actualChangesMember = ctx.getMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
            // On models where isBGMDModel is true, the leaf members under ActualChanges are
            // excluded as well; if the model has no ActualChanges member, only the four fixed
            // numbers are excluded.
            if (ModelServiceHelper.isBGMDModel(modelId) && actualChangesMember != null) {
                List<String> actualChangesLeafMemNumbers = actualChangesMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                noIn.addAll(actualChangesLeafMemNumbers);  // 实际发生的叶子成员都排除
            }
            qf.and(new QFilter("number", "not in", noIn));
        }
        return qf;
    }

    @Override
    public Long getModelId() {
        // Returns 0 rather than null when no model is set, which the callers test as "no model
        // chosen".
        long modelId = 0L;
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * Returns 0 when no business model is chosen; the callers compare against 0L to refuse
     * dialogs.
     */
    public Long getBizModelId() {
        DynamicObject bizModel = (DynamicObject) getModel().getValue(BIZ_MODEL);
        return bizModel == null ? 0L : bizModel.getLong("id");
    }

    /**
     * Reads the header-level "dataset" field and returns 0 when it is empty; click and
     * showSelectDimPanel use it.
     */
    public Long getDatasetId() {
        DynamicObject bizModel = (DynamicObject) getModel().getValue("dataset");
        return bizModel == null ? 0L : bizModel.getLong("id");
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        String dimNum = null;
        // Custom columns are resolved through the cached dimension list by control key, so
        // buildCustomDims must have run first.
        if (controlKey.contains("custom")) {
            String customDimStr = this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
            DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
            dimNum = (String) customDims.getValOfOnePropByAnotherProp("number", "controlkey", controlKey);
        } else {
            // For other keys the last system dimension whose lower-cased number occurs in the key
            // wins, e.g. "adjaccount" contains "account" and resolves to the Account number; a key
            // matching nothing returns null.
            for (SysDimensionEnum dimensionEnum : SysDimensionEnum.values()) {
                if (controlKey.contains(dimensionEnum.getNumber().toLowerCase())) {
                    dimNum = dimensionEnum.getNumber();
                }
            }
        }
        return dimNum;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Dimension fields open a range picker for the grid's first selected row; the user field
        // opens a user list.
        if (ADJ_ENTITY.equals(key) || ADJ_ACCOUNT.equals(key) || ADJ_METRIC.equals(key) || key.startsWith("adjcustomdim")) {
            boolean bgModel = ModelUtil.isBGModel(getModelId());
            EntryGrid entryGrid = this.getControl("entryentity");
            int rowNum = entryGrid.getSelectRows()[0];
            // For isBGModel models the row's dataset is set to the model's default eb_dataset
            // before the checks, so the user need not pick one.
            if(bgModel) {
                // 如果是基预算+实际支出，设置默认数据集
                DynamicObject val = NewEbAppUtil.getDefaultObj("eb_dataset", getModelId());
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", rowNum);
                entryRowEntity.set("dataset",val);
            }
            // Entity needs only a business model, while account, metric and custom dimensions need
            // a dataset, because their members depend on it.
            if (!ADJ_ENTITY.equals(key)) {
                long datasetId = this.getDatasetId();
                if (datasetId == 0L) {
                    throw new KDBizException(ResManager.loadKDString("请先选择数据集", "AdjustRuleEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                long bizModelId = this.getBizModelId();
                if (bizModelId == 0L) {
                    throw new KDBizException(ResManager.loadKDString("请先选择业务模型", "AdjustRuleEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            }
            showSelectDimPanel(key, rowNum);
        } else if (USER_NAME.equals(key)) {
            this.showSelectUserPanel();
        }
    }

    /**
     * 显示选择维成员面板
     *
     * @param key
     * @param rowNum
     */
    private void showSelectDimPanel(String key, int rowNum) {
        // Opens the range F7 for one dimension, with the row's current selection preloaded and a
        // close callback keyed by the control key, so closedCallBack can route the result.
        String dimNum = getCurrentDimNumber(key);
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", getModelId()));
        // Account members are filtered by dataset as well as by model.
        if (ADJ_ACCOUNT.equals(key)) {
            qFilters.add(new QFilter("dataset", "=", getDatasetId()));
        }
        List<MemberCondition> members = null;
        DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", rowNum);
        // The stored value "number!!scope!!name;…" is split back into conditions; e.g.
        // "A01!!1!!Sales" yields MemberCondition with arguments "A01", "Sales", null, "1" in that
        // order.
        String dimInfo = rowObj.getString(key.substring(3));
        if (StringUtils.isNotEmpty(dimInfo)) {
            members = new ArrayList<>(16);
            String[] dimArr = dimInfo.split(";");
            for (String dimStr : dimArr) {
                String[] perDimArr = dimStr.split("!!");
                members.add(new MemberCondition(perDimArr[0], perDimArr[2], null, perDimArr[1]));
            }
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(closeCallBack);
        if (ADJ_ENTITY.equals(key)) {
            // Only the entity picker allows selection by property; fillOrgSelect expands those
            // property picks into members.
            param.setOpenProperty(true);
        }
        param.setqFilters(qFilters);
        param.setSign(key);
        param.setEnableView(false);
        param.setQueryDecompose(true);
        param.setCon_list(members);
        String viewIdStr = this.getPageCache().get(key + "viewId");
        Long viewId;
        // A view id cached under the control key plus "viewId" is used when present and not "0";
        // otherwise the view comes from the business model for this dimension.
        if (StringUtils.isNotEmpty(viewIdStr) && !"0".equals(viewIdStr)) {
            viewId = Long.valueOf(viewIdStr);
        } else {
            viewId = BusinessModelServiceHelper.getInstance().getViewId(getBizModelId(), dimNum, getModelId());
        }
        CustomF7utils.openCustomF7Range(getModelId(), dimNum, viewId, getView(), param);
    }

    /**
     * 显示选择用户面板
     */
    private void showSelectUserPanel() {
        Set<Long> userIds = new HashSet<>(16);
        // userid holds ";"-joined user ids; each piece must parse as a long to be preselected in
        // the multi-select bos_user list.
        String userId = (String) getModel().getValue("userid");
        if (StringUtils.isNotEmpty(userId)) {
            String[] userIdArr = userId.split(";");
            for (String perUserId : userIdArr) {
                userIds.add(Long.valueOf(perUserId));
            }
        }
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        if (!userIds.isEmpty()) {
            listShowParameter.setSelectedRows(userIds.toArray());
        }
        // The USER_NAME callback routes the chosen users to fillUserData.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, USER_NAME));
        getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Dispatches each dialog result by the action id set on its close callback: business-model
        // choice, users, entity ranges, or other dimension ranges.
        switch (actionId) {
            case BIZ_MODEL:
                switchBizModel(evt);
                break;
            case USER_NAME:
                this.fillUserData(evt);
                break;
            case ADJ_ENTITY:
                this.fillOrgSelect(evt);
                break;
            case ADJ_ACCOUNT:
            case ADJ_METRIC:
            case "adjcustomdim1":
            case "adjcustomdim2":
            case "adjcustomdim3":
            case "adjcustomdim4":
            case "adjcustomdim5":
            case "adjcustomdim6":
            case "adjcustomdim7":
            case "adjcustomdim8":
            case "adjcustomdim9":
            case "adjcustomdim10":
            case "adjcustomdim11":
            case "adjcustomdim12":
            case "adjcustomdim13":
            case "adjcustomdim14":
            case "adjcustomdim15":
            case "adjcustomdim16":
            case "adjcustomdim17":
            case "adjcustomdim18":
            case "adjcustomdim19":
            case "adjcustomdim20":
                this.fillDimData(evt);
                break;
        }
    }

    /**
     * 填充组织分录
     * @param evt
     */
    private void fillOrgSelect(ClosedCallBackEvent evt) {
        // Writes the entity range picked in the F7 into the selected row; property picks expand to
        // every member carrying that property value that also exists in the resolved entity view.
        EntryGrid entryGrid = this.getControl("entryentity");
        int row = entryGrid.getSelectRows()[0];
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = evt.getActionId();
        // 多组织时需要获取预算组织视图
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
        Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());
        // The view id is resolved the same way as in showSelectDimPanel, so members are filtered
        // against the view the picker showed.
        String viewIdStr = this.getPageCache().get(actionId + "viewId");
        Long viewId;
        if (StringUtils.isNotEmpty(viewIdStr) && !"0".equals(viewIdStr)) {
            viewId = Long.valueOf(viewIdStr);
        } else {
            viewId = BusinessModelServiceHelper.getInstance().getViewId(this.getBizModelId(), SysDimensionEnum.Entity.getNumber(), getModelId());
        }
        StringBuilder showName = new StringBuilder();
        StringBuilder showValue = new StringBuilder();
        // The insertion-ordered set keeps member number and scope pairs unique, so a member
        // reached both directly and through a property is written once, in first-seen order.
        Set<String> valueSet = new LinkedHashSet<>(16);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
        for (DynamicObject returnDatum : returnData) {
            int scope = returnDatum.getInt("scope");
            // A row whose type equals the Property index is a property value; its "mid" is used to
            // look up members by that value.
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(returnDatum.getString("type"))) {
                long relationId = returnDatum.getLong("mid");
                List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(), relationId);
                for (Member member : members) {
                    // 再根据视图取出本视图下的成员
                    Member dimensionMember = dimension.getMember(viewId, member.getNumber());
                    // Members absent from the chosen view are skipped.
                    if (dimensionMember == null) {
                        continue;
                    }
                    boolean add = valueSet.add(dimensionMember.getNumber() + "_" + scope);
                    if (add) {
                        String number = dimensionMember.getNumber();
                        String name = dimensionMember.getName();
                        buildDimShowName(showName, name, scope);
                        buildDimShowValue(showValue, number, scope, name);
                    }
                }
            } else {
                String number = returnDatum.getString("number");
                boolean add = valueSet.add(number + "_" + scope);
                if (add) {
                    String name = returnDatum.getString("name");
                    buildDimShowName(showName, name, scope);
                    buildDimShowValue(showValue, number, scope, name);
                }
            }
        }
        // Display text and the stored value go into the selected row; setReturnValue drops the
        // trailing ";".
        getModel().setValue(actionId, this.setReturnValue(showName), row);
        // 字段去掉前缀：adjaccount --> account
        getModel().setValue(actionId.substring(3), this.setReturnValue(showValue), row);
    }

    private void switchBizModel(ClosedCallBackEvent evt) {
        // Only a non-empty result whose first id differs from the current business model triggers
        // the confirm; both ids go into the page cache because confirmCallBack runs in a later
        // request.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (returnData != null && returnData.size() != 0) {
            Long oldBizModelId = this.getBizModelId();
            Long bizModelId = (Long) returnData.get(0).getPrimaryKeyValue();
            if (!oldBizModelId.equals(bizModelId)) {
                this.getPageCache().put("oldBizModelId", oldBizModelId.toString());
                this.getPageCache().put("bizModelId", bizModelId.toString());
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bizmodel", this);
                this.getView().showConfirm(ResManager.loadKDString("切换业务模型会将当前规则明细数据清空，是否继续？", "AdjustRuleEditPlugin_4", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("bizmodel".equals(callBackId)) {
            // Yes writes the new business model, which runs the BIZ_MODEL branch of
            // propertyChanged and clears the rows.
            if (MessageBoxResult.Yes == result) {
                Long bizModelId = IDUtils.toLong(this.getPageCache().get("bizModelId"));
                getModel().setValue(BIZ_MODEL, bizModelId);
            } else {
                Long oldBizModelId = IDUtils.toLong(this.getPageCache().get("oldBizModelId"));
                // No restores the old id inside beginInit/endInit, which holds back change events
                // so the rows are not cleared, then updateView refreshes the field on screen.
                getModel().beginInit();
                getModel().setValue(BIZ_MODEL, oldBizModelId);
                getModel().endInit();
                this.getView().updateView(BIZ_MODEL);
            }
        }
        // Answers the prompt from beforeDoOperation for rules already in use: on Yes the whole
        // data entity is saved directly through SaveServiceHelper instead of re-running the
        // cancelled operation.
        if ("save_comfirm".equals(callBackId) && MessageBoxResult.Yes == result) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdjustRuleEditPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 填充用户数据
     * @param evt
     */
    private void fillUserData(ClosedCallBackEvent evt) {
        // A null result (dialog closed without choosing) leaves the fields as they are; an empty
        // selection writes empty strings to both.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (returnData == null) {
            return;
        }
        StringBuilder nameInfo = new StringBuilder();
        StringBuilder valueInfo = new StringBuilder();
        // Ids and names are built in the same order, so the Nth name matches the Nth id; e.g.
        // users 10 and 12 give userid "10;12".
        for (int i = 0; i < returnData.size(); ++i) {
            ListSelectedRow selectedRow = returnData.get(i);
            valueInfo.append(selectedRow.getPrimaryKeyValue()).append(";");
            nameInfo.append(selectedRow.getName()).append(";");
        }
        if (StringUtils.isNotEmpty(valueInfo.toString())) {
            valueInfo.deleteCharAt(valueInfo.lastIndexOf(";"));
        }
        if (StringUtils.isNotEmpty(nameInfo.toString())) {
            nameInfo.deleteCharAt(nameInfo.lastIndexOf(";"));
        }
        getModel().setValue(USER_NAME, nameInfo.toString());
        // 多个用户使用“;”拼接
        getModel().setValue("userid", valueInfo.toString());
    }

    /**
     * F7返回数据,填充维度
     *
     * @param evt
     */
    private void fillDimData(ClosedCallBackEvent evt) {
        // Writes the range chosen in a non-entity dimension F7 into the selected row; a null
        // result means cancel, while an empty list clears both fields.
        EntryGrid entryGrid = this.getControl("entryentity");
        int row = entryGrid.getSelectRows()[0];
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = evt.getActionId();
        if (returnData.isEmpty()) {
            getModel().setValue(actionId, null, row);
            getModel().setValue(actionId.substring(3), null, row);
        } else {
            StringBuilder showName = new StringBuilder();
            StringBuilder showValue = new StringBuilder();
            // Each member adds one display entry and one stored entry, both ending in ";" until
            // setReturnValue trims the last.
            for (DynamicObject memberInfo : returnData) {
                String number = memberInfo.getString("number");
                String name = memberInfo.getString("name");
                int scope = memberInfo.getInt("scope");
                buildDimShowName(showName, name, scope);
                buildDimShowValue(showValue, number, scope, name);
            }
            getModel().setValue(actionId, this.setReturnValue(showName), row);
            // 字段去掉前缀：adjaccount --> account
            getModel().setValue(actionId.substring(3), this.setReturnValue(showValue), row);
            boolean isSame = false;
            // The account is written first and then checked, because isSameAccount reads the row's
            // stored account; an overlap undoes the write and shows a notice with the 1-based row
            // number.
            if (ADJ_ACCOUNT.equals(actionId)) {
                isSame = isSameAccount(row);
                if (isSame) {
                    // 当前行科目与其它行存在交集时，清空本行的科目与调整对象
                    getModel().setValue(actionId, null, row);
                    getModel().setValue(actionId.substring(3), null, row);
                    getView().showTipNotification(ResManager.loadResFormat("第%1行的科目与其它行的科目存在交集", "AdjustRuleEditPlugin_7", "epm-eb-formplugin", row + 1));
                    return;
                }
            }

        }
    }

    /**
     * 构建用于保存的维度范围信息
     *
     * @param returnInfo
     * @param number
     * @param scope
     * @param name
     */
    private void buildDimShowValue(StringBuilder returnInfo, String number, int scope, String name) {
        // Entries use "!!" between fields and ";" between members; showSelectDimPanel and
        // getAccountIds split on these, so names must not contain either sequence.
        returnInfo.append(number).append("!!").append(scope).append("!!").append(name).append(';');
    }

    /**
     * 展示名称
     * @param returnInfo
     * @param name
     * @param scope
     */
    private void buildDimShowName(StringBuilder returnInfo, String name, int scope) {
        // ONLY scope shows the bare name; other scopes append a localized connective and the range
        // name, e.g. "Sales" followed by the connective and the range name.
        if (RangeEnum.getRangeByVal(scope) == RangeEnum.ONLY) {
            returnInfo.append(name).append(';');
        } else {
            // 名称+的+范围
            returnInfo.append(name).append(ResManager.loadKDString("的", "AdjustRuleEditPlugin_9", "epm-eb-formplugin", new Object[0]))
                    .append(RangeEnum.getRangeByVal(scope).getName()).append(';');
        }
    }

    /**
     * 获取选取的维度范围信息
     *
     * @param showInfo
     * @return
     */
    private String setReturnValue(StringBuilder showInfo) {
        // Returns "" for null or empty input; otherwise it deletes the last ";" from the builder
        // itself, so the builder is changed.
        if (showInfo == null || showInfo.length() == 0) {
            return "";
        }
        return showInfo.deleteCharAt(showInfo.lastIndexOf(";")).toString();
    }


    /**
     * 判断当前行科目与其它行是否存在交集
     *
     * @param rowNum
     * @return
     */
    private boolean isSameAccount(int rowNum) {
        // Expands the row's account ranges to member numbers and returns true at the first other
        // row whose expansion overlaps. Example: current {A0101, A0102} against another row's
        // {A0102} intersects on A0102, giving true.
        boolean isSame = false;
        DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", rowNum);
        String currAccount = rowObj.getString("account");
        Set<String> accountNumSet = getAccountIds(currAccount);
        Set<String> accountNumSetV = new HashSet<>(16);
        int rowCounts = getModel().getEntryRowCount("entryentity");
        for (int num = 0; num < rowCounts; ++num) {
            if (rowNum == num) {
                continue;
            }
            DynamicObject anotherRowObj = getModel().getEntryRowEntity("entryentity", num);
            String anotherAccount = anotherRowObj.getString("account");
            Set<String> anotherAccountNumSet = getAccountIds(anotherAccount);
            // Rows with no account are skipped; the scratch set ends empty after a non-overlapping
            // retainAll, so it is reused safely between rows.
            if (!anotherAccountNumSet.isEmpty()) {
                accountNumSetV.addAll(accountNumSet);
                accountNumSetV.retainAll(anotherAccountNumSet);
                if (!accountNumSetV.isEmpty()) {
                    isSame = true;
                    accountNumSetV.clear();
                    return isSame;
                }
            }
        }
        return isSame;
    }

    /**
     * 获取科目范围下的成员编码
     *
     * @param accountStr
     * @return
     */
    private Set<String> getAccountIds(String accountStr) {
        // Each stored "number!!scope!!name" entry is expanded through the model cache by member
        // number and scope; a null member list adds nothing, and a non-numeric scope throws
        // NumberFormatException.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Set<String> accountNumSet = new HashSet<>(16);
        if (StringUtils.isNotEmpty(accountStr)) {
            String[] accountArr = accountStr.split(";");
            for (String perAccount : accountArr) {
                String[] perAccountArr = perAccount.split("!!");
                List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),perAccountArr[0],Integer.parseInt(perAccountArr[1]));
                if(memberList != null)
                {
                    List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    accountNumSet.addAll(memberNumbers);
                }
            }
        }
        return accountNumSet;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        // Checks run in order and stop at the first failure: rule name required, users required
        // when assign type is "1", then the in-use confirmation.
        if ("save".equals(opType)) {
            Object value = getModel().getValue("rulename");
            if (value == null || StringUtils.isEmpty(value.toString())) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("规则名称不能为空。", "AdjustRuleEditPlugin_12", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String assignType = (String) getModel().getValue(ASSIGN_TYPE);
            if ("1".equals(assignType)) {
                String userId = (String) getModel().getValue("userid");
                if (StringUtils.isEmpty(userId)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择用户", "AdjustRuleEditPlugin_10", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
            // A rule referenced by adjust bills cancels the normal save and asks first;
            // confirmCallBack then saves on Yes under "save_comfirm".
            Long billId = (Long) getModel().getValue("id");
            boolean adjustRuleUsed = isAdjustRuleUsed(billId);
            if (adjustRuleUsed) {
                args.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("该规则已被引用，是否确认修改？", "AdjustRuleEditPlugin_11", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("save_comfirm", this));

            }
        }
    }

    private boolean isAdjustRuleUsed(Long pkId) {
        // An unsaved bill has id 0 and cannot be referenced yet.
        if (pkId == 0L) {
            return false;
        }
        // Counts adjust bills whose fadjustrule column holds this rule id; any count above zero
        // means the rule is in use.
        String countSql = "select count(1) count from t_eb_adjustbill where fadjustrule=" + pkId;
        int count = 0;
        try (DataSet ds = DB.queryDataSet(this.getClass().getName() + "isAdjustRuleUsed", DBRoute.of("epm"), countSql, null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                count = row.getInteger("count");
            }
        }
        return count > 0;
    }

    /**
     * Tells the base plugin which field holds the model.
     */
    public String getModelFieldKey() {
        return "model";
    }

    /**
     * Returns the key string the base plugin uses for the business-model range.
     */
    public String getBizCtrlRangeKey() {
        return "bizModel";
    }

}
