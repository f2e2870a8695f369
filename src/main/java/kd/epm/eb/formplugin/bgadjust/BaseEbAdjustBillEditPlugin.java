/*
 * Drives the edit page of a budget adjustment bill and leaves the data work to subclass hooks.
 * afterCreateNewData takes the model, business model and bill type from the show parameters and
 * then sets defaults. afterBindData rebuilds the entry from the detail rows of a saved bill.
 * propertyChanged keeps period columns, completeness and budget figures in step with edits.
 * beforeDoOperation checks every row and flattens the entry into the detail. Shared state lives in
 * the page cache, and the subclass must fill entryEntityKeys, periodGroupKeys and periodKey before
 * rows are loaded or saved.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;

/**
 * Base of the budget adjustment bills. The bill head holds the model, business model, rule and the
 * head members (data type, change type, version, currency, budget periods). The entry "entryentity"
 * holds one row per member combination (adjentity, adjaccount, adjmetric, adjcustomdim1..20) with
 * one column group per head period: "adj" + each of periodGroupKeys + the period's position
 * (adjbudgetperiod1, adjbudgetdata1, adjadjustdata1, ...). What is saved is the detail entry
 * "adjdetailentity", one row per combination and period, with the same names without "adj".
 * This class drives the events; the subclass fills the hooks.
 */
public abstract class BaseEbAdjustBillEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    protected static final Log log = LogFactory.getLog(BaseEbAdjustBillEditPlugin.class);

    protected static final String ENTRY = "entryentity";
    protected static final String DETAIL = "adjdetailentity";
    /**
     * A change to any of these head fields refills every row's period columns and, when
     * billHeadOver agrees, reloads the budget of all rows.
     */
    private static final String[] HEAD_KEYS = {"datatype", "version", "budgetperiods", "changetype", "currency"};
    /**
     * Changes to these row fields, and to any adjcustomdim field, are handled one row at a time.
     */
    private static final String[] ROW_DIM_KEYS = {"adjentity", "adjaccount", "adjmetric"};

    /** The row dimensions, bare names: Entity, Account, Metric, customdim1..20 (set in initialize). */
    protected List<String> entryEntityKeys = new ArrayList<>(16);
    /** The detail fields kept for each period, the period itself first. */
    protected String[] periodGroupKeys = new String[0];
    /** The detail field of the period. */
    protected String periodKey;

    public abstract void setF7Visible();

    /**
     * Gate for every budget reload in propertyChanged and closedCallBack.
     */
    public abstract boolean billHeadOver();

    public abstract void setDefDataTypeMember(Long modelId);

    public abstract void setDefChangeTypeMember(Long modelId);

    public abstract List<Date> getPeriodDateList();

    public abstract DynamicInfoCollection getCustomDimsInfo();

    public abstract void setFormShowParameter(FormShowParameter formShowParameter);

    /**
     * Gets the operation key; returning false cancels the save or submit.
     */
    public abstract boolean checkAdjustment(String itemClickBar);

    /**
     * Gets the rows returned by the import dialog and the number of custom dimensions.
     */
    public abstract void setRowEntity(DynamicObjectCollection entryWin, int count);

    /**
     * Called with the head period numbers and a half-open row range: begin is included, end is
     * not.
     */
    public abstract void changeBudgetDataForRow(List<Object> periodNums, int beginRowNum, int endRowNum);

    public abstract void updateDataAfterOpen();

    public abstract void buildCustomDimInfo();

    public abstract void checkRowsCompleted();

    /**
     * beforeDoOperation drops the last character of what is appended here, so each missing name
     * must end with one separator character.
     */
    public abstract void setErrorInfoForRowDim(DynamicObject row, StringBuilder errorInfo, DynamicInfoCollection customDims, int rowNum);

    public abstract void setAdjustRuleMember(Long modelId);

    public abstract List<Map<String, String>> getDimList(int beginRowNum, int endRowNum, boolean isNew);

    /**
     * getModelId reads the model through this key, so a subclass can rename the field by
     * overriding it.
     */
    public String getModelFieldKey() {
        return "model";
    }

    /**
     * getBizModelId reads the business model through this key.
     */
    public String getBizCtrlRangeKey() {
        return "bizmodel";
    }

    @Override
    public Long getModelId() {
        return idOf(getModel().getValue(getModelFieldKey()));
    }

    public Long getBizModelId() {
        return idOf(getModel().getValue(getBizCtrlRangeKey()));
    }

    public Long getAdjustRuleId() {
        return idOf(getModel().getValue("adjustrule"));
    }

    /**
     * A DynamicObject gives its id, and any other value goes through IDUtils.toLong. Null, or a
     * null from the conversion, becomes 0, so these getters never return null.
     */
    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        Long id = value == null ? null : IDUtils.toLong(value);
        return id == null ? 0L : id;
    }

    public String getFormType() {
        return AdjustUtil.getFormType(getModel());
    }

    public IModelCacheHelper getModelCache(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    /** The custom dimensions of the business model, kept in the page cache once built. */
    public DynamicInfoCollection getCustomDimsInfoCache() {
        // The collection is deserialized again on each call; removing the key makes the next call
        // rebuild it through getCustomDimsInfo.
        String cache = getPageCache().get("customDimsInfoCache");
        if (cache != null) {
            return (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(cache);
        }
        DynamicInfoCollection customDims = getCustomDimsInfo();
        getPageCache().put("customDimsInfoCache", SerializationUtils.serializeToBase64(customDims));
        return customDims;
    }

    /** The dimension number of a field: a custom column by the cached custom dimensions, else by its name. */
    public String getCurrentDimNum(String propName) {
        // Custom fields are matched by control key, so "customdim3" and "adjcustomdim3" both look
        // up "adjcustomdim3".
        if (propName.contains("customdim")) {
            String controlKey = propName.startsWith("adj") ? propName : "adj" + propName;
            return (String) getCustomDimsInfoCache().getValOfOnePropByAnotherProp("number", "controlkey", controlKey);
        }
        // Otherwise "adj" is stripped and the rest matched to an enum number ignoring case;
        // "adjaccount" becomes "account". "budgetperiods" is handled apart, and no match gives
        // null.
        String key = propName.startsWith("adj") ? propName.substring(3) : propName;
        if ("budgetperiods".equals(key)) {
            return SysDimensionEnum.BudgetPeriod.getNumber();
        }
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            if (dim.getNumber().equalsIgnoreCase(key)) {
                return dim.getNumber();
            }
        }
        return null;
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        return getCurrentDimNum(controlKey);
    }

    /** The members of the field's dimension that belong to this model (each dimension has its own member table). */
    public QFilter getDimQFilter(String propName) {
        // propName is not used; the filter is by model alone.
        return new QFilter("model", "=", getModelId());
    }

    public boolean needResponseTheChanged() {
        // A missing key parses as false, so row edits do not reload budgets until
        // setResponseTheChanged(true) is called.
        return Boolean.parseBoolean(getPageCache().get("responseTheChanged"));
    }

    public void setResponseTheChanged(boolean response) {
        getPageCache().put("responseTheChanged", String.valueOf(response));
    }

    /**
     * Puts the member numbers of the head fields under their dimension numbers (DataType, Version,
     * BudgetPeriods as BudgetPeriod, ChangeType, Currency); empty fields put nothing.
     */
    public void setHeadDimNumbers(List<String> headDimKeys, Map<String, Set<String>> allDimMembNums, QFBuilder qfBuilder) {
        for (String dimKey : headDimKeys) {
            // The head field is the lower-cased key, so "BudgetPeriods" reads "budgetperiods";
            // multi-value fields give one number per selected row.
            Object value = getModel().getValue(dimKey.toLowerCase());
            Set<String> numbers = new LinkedHashSet<>(16);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    numbers.add(row.getString("fbasedataid.number"));
                }
            } else if (value instanceof DynamicObject) {
                numbers.add(((DynamicObject) value).getString("number"));
            }
            if (!numbers.isEmpty()) {
                // Puts overwrite any set already held for that dimension.
                allDimMembNums.put("BudgetPeriods".equals(dimKey) ? SysDimensionEnum.BudgetPeriod.getNumber() : dimKey, numbers);
            }
        }
    }

    /** Whether a cell's member numbers are those of a key joined with "!!", in the same order. */
    public boolean isSameDims(String[] cellNumbers, String key) {
        // ["E1","A1"] matches "E1!!A1" but not "A1!!E1" and not "E1!!A1!!".
        return String.join("!!", cellNumbers).equals(key);
    }

    /**
     * Keeps the complete rows in the page cache "CompletedRowNum" (comma-separated): the given rows
     * are added, removed, or (both false) replace what was there.
     */
    public void updateCompletedRowNum(boolean isAdd, boolean isRemove, Integer... rows) {
        Set<String> completed = new LinkedHashSet<>(16);
        String cache = getPageCache().get("CompletedRowNum");
        // The cache is read only when adding or removing. From "0,2": adding 3 gives "0,2,3",
        // removing 2 gives "0", and neither flag with 3 gives "3". Null rows are skipped.
        if ((isAdd || isRemove) && cache != null && !cache.isEmpty()) {
            completed.addAll(Arrays.asList(cache.split(",")));
        }
        for (Integer row : rows) {
            if (row == null) {
                continue;
            }
            if (isRemove) {
                completed.remove(row.toString());
            } else {
                completed.add(row.toString());
            }
        }
        // Always written, as an empty string when no rows remain.
        getPageCache().put("CompletedRowNum", String.join(",", completed));
    }

    /** Empty custom cells of the dimensions a row's dataset has take the dimension's None member. */
    public void setEntryEntityNewAddUserDefinedDimNoneMember() {
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            setRowNoneMembers(rows.get(i).getLong("adjaccount.id"), i);
        }
    }

    private void setRowNoneMembers(Long accountId, int row) {
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        // An account with no dataset leaves the row's custom cells untouched.
        if (datasetId == 0L) {
            return;
        }
        DynamicInfoCollection rowDims = AdjustHelper.getRowCustomDimInfo(getCustomDimsInfoCache(), getModelId(), datasetId);
        for (DynamicInfoCollection.InfoObject dim : rowDims.getValues()) {
            String controlKey = (String) dim.getValueByPropName("controlkey");
            // Filled cells are kept; only empty ones take the None member.
            if (getModel().getValue(controlKey, row) != null) {
                continue;
            }
            Dimension dimension = getModelCache(getModelId()).getDimension((String) dim.getValueByPropName("number"));
            // A missing dimension or None member leaves the cell empty.
            Member none = dimension == null ? null : dimension.getMember(dimension.getNoneNumber());
            if (none != null) {
                getModel().setValue(controlKey, none.getId(), row);
            }
        }
    }

    /**
     * An account chosen on a row: the custom cells its dataset has are enabled (empty ones take the
     * None member), the others are disabled and cleared.
     */
    public void showMetricAndCustomDimValue(Long accountId, int rowNum) {
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        DynamicInfoCollection rowDims = AdjustHelper.getRowCustomDimInfo(getCustomDimsInfoCache(), getModelId(), datasetId);
        List<Object> rowKeys = rowDims.getAllValOfOneProp("controlkey");
        // Goes over every custom column of the business model, not just the row's, so columns the
        // row's dataset lacks are disabled and cleared.
        for (Object key : getCustomDimsInfoCache().getAllValOfOneProp("controlkey")) {
            boolean has = rowKeys.contains(key);
            getView().setEnable(has, rowNum, new String[]{(String) key});
            if (!has) {
                getModel().setValue((String) key, null, rowNum);
            }
        }
        // The enabled cells that are still empty then get their None member.
        setRowNoneMembers(accountId, rowNum);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        List<String> keys = new ArrayList<>(32);
        // Head fields, the three row fields and adjcustomdim1 to adjcustomdim20 all route their
        // lookups to beforeF7Select.
        Collections.addAll(keys, "model", "bizmodel", "adjustrule", "datatype", "version", "budgetperiods",
                "changetype", "currency", "adjentity", "adjaccount", "adjmetric");
        for (int i = 1; i <= 20; i++) {
            keys.add("adjcustomdim" + i);
        }
        addF7SelectListener(this, keys.toArray(new String[0]));
        addClickListeners("projectimport");
    }

    /** The subclass narrows each lookup. */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opening values raise no change events; the defaults below follow from them.
        getModel().beginInit();
        // Parameters absent from the show parameter leave the field at its default.
        Object model = getView().getFormShowParameter().getCustomParam("model");
        if (model != null) {
            getModel().setValue(getModelFieldKey(), IDUtils.toLong(model));
        }
        Object bizModel = getView().getFormShowParameter().getCustomParam("bizmodel");
        if (bizModel != null) {
            getModel().setValue(getBizCtrlRangeKey(), IDUtils.toLong(bizModel));
        }
        Object billType = getView().getFormShowParameter().getCustomParam("billtype");
        if (billType != null) {
            getModel().setValue("billtype", billType.toString());
        }
        getModel().endInit();
        Long modelId = getModelId();
        // Without a model no defaults can be looked up.
        if (modelId == 0L) {
            return;
        }
        setDefDataTypeMember(modelId);
        setDefChangeTypeMember(modelId);
        // The rule default also needs a business model.
        if (getBizModelId() != 0L) {
            setAdjustRuleMember(modelId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // F7 visibility is set even for a bill with no model.
        setF7Visible();
        Long modelId = getModelId();
        if (modelId == 0L) {
            return;
        }
        // Anything but "true", ignoring case, is cached as "false"; a missing parameter gives
        // "null", which parses as false.
        Object show = ControlParamsSettingUtil.getParamMap(modelId, getFormType()).get("isShowBudgetBalance");
        getPageCache().put("isShowBudgetBalance", String.valueOf(Boolean.parseBoolean(String.valueOf(show))));
        // Dropped so the custom dimensions are rebuilt for the business model of the bill just
        // bound.
        getPageCache().remove("customDimsInfoCache");
        // The detail rows get the current budget first; the entry shows them after.
        updateDataAfterOpen();
        // Runs only for a bill whose entry is empty but whose detail has rows. beginInit keeps
        // each value set here from firing propertyChanged, which would refill periods and reload
        // budgets cell by cell.
        if (getModel().getEntryRowCount(ENTRY) == 0 && getModel().getEntryRowCount(DETAIL) > 0) {
            getModel().beginInit();
            loadEntryFromDetail();
            getModel().endInit();
        }
        buildCustomDimInfo();
        // Runs after the entry is restored, so completeness reflects the loaded rows.
        checkRowsCompleted();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change of the set is read; its row index drives the per-row work below.
        ChangeData change = e.getChangeSet()[0];
        int row = change.getRowIndex();
        if ("bizmodel".equals(name)) {
            // With rows present, clearing needs confirmation; the old id is cached for
            // confirmCallBack under action id "bizModelChange".
            if (getModel().getEntryRowCount(ENTRY) > 0) {
                getPageCache().put("oldBizModel", String.valueOf(idOf(change.getOldValue())));
                getView().showConfirm(ResManager.loadKDString("修改业务模型将清空分录，是否继续？", "BaseEbAdjustBillEditPlugin_2", "epm-eb-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("bizModelChange", this));
            } else {
                // With an empty entry the custom dimensions are rebuilt at once and the rule
                // default is applied again.
                getPageCache().remove("customDimsInfoCache");
                buildCustomDimInfo();
                setAdjustRuleMember(getModelId());
            }
        } else if ("adjustrule".equals(name)) {
            // No rule before leaves no old id, so declining clears the rule again.
            if (change.getOldValue() == null) {
                getPageCache().remove("oldRuleId");
            } else {
                getPageCache().put("oldRuleId", String.valueOf(idOf(change.getOldValue())));
            }
            if (getModel().getEntryRowCount(ENTRY) > 0) {
                getView().showConfirm(ResManager.loadKDString("修改调整规则将清空分录，是否继续？", "BaseEbAdjustBillEditPlugin_3", "epm-eb-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("adjustrule", this));
            } else {
                // With no rows there is nothing to clear, so confirmCallBack runs directly as if
                // Yes were chosen.
                confirmCallBack(new MessageBoxClosedEvent(this, "adjustrule", MessageBoxResult.Yes));
            }
        } else if (Arrays.asList(HEAD_KEYS).contains(name)) {
            // Period columns are refilled even when the head is not yet complete; only the budget
            // reload waits for billHeadOver.
            fillRowPeriods(0, getModel().getEntryRowCount(ENTRY));
            if (billHeadOver()) {
                changeBudgetDataForRow(getPeriodNums(), 0, getModel().getEntryRowCount(ENTRY));
            }
        } else if (Arrays.asList(ROW_DIM_KEYS).contains(name) || name.startsWith("adjcustomdim")) {
            // A new account changes which custom columns are enabled; clearing the account skips
            // this step.
            if ("adjaccount".equals(name) && change.getNewValue() != null) {
                showMetricAndCustomDimValue(idOf(change.getNewValue()), row);
            }
            fillRowPeriods(row, row + 1);
            checkRowsCompleted();
            // A per-row reload needs both the page flag and a complete head.
            if (needResponseTheChanged() && billHeadOver()) {
                changeBudgetDataForRow(getPeriodNums(), row, row + 1);
            }
        } else if (name.startsWith("adjadjustdata") || name.startsWith("adjbudgetdata")) {
            // The suffix is the period position. "adjadjustdata2" gives "2", so adjfinaldata2 =
            // adjbudgetdata2 + adjadjustdata2; 100 and -30 give 70.
            String index = name.substring(name.startsWith("adjadjustdata") ? "adjadjustdata".length() : "adjbudgetdata".length());
            BigDecimal budget = decimal(getModel().getValue("adjbudgetdata" + index, row));
            BigDecimal adjust = decimal(getModel().getValue("adjadjustdata" + index, row));
            getModel().setValue("adjfinaldata" + index, budget.add(adjust), row);
        }
    }

    private static BigDecimal decimal(Object value) {
        // Null counts as zero; a value that is not a BigDecimal is parsed from its text.
        return value instanceof BigDecimal ? (BigDecimal) value : value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /** The numbers of the head periods, in order. */
    protected List<Object> getPeriodNums() {
        List<Object> periodNums = new ArrayList<>(16);
        // The field is read as a multi-value collection; an empty field gives an empty list.
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        if (periods != null) {
            for (DynamicObject period : periods) {
                periodNums.add(period.getString("fbasedataid.number"));
            }
        }
        return periodNums;
    }

    /** Each row's period columns adjbudgetperiodN take the N-th head period. */
    private void fillRowPeriods(int beginRowNum, int endRowNum) {
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        if (periods == null) {
            return;
        }
        for (int i = beginRowNum; i < endRowNum; i++) {
            for (int j = 0; j < periods.size(); j++) {
                // Head period j fills column suffix j + 1, so the second head period goes to "adj"
                // + periodKey + "2" on each row in the half-open range.
                getModel().setValue("adj" + periodKey + (j + 1), periods.get(j).getLong("fbasedataid.id"), i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("projectimport".equals(((Control) evt.getSource()).getKey())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The subclass fills the form id and parameters; the close callback is set afterwards,
            // so it is this one whatever the hook set.
            setFormShowParameter(parameter);
            parameter.setCloseCallBack(new CloseCallBack(this, "projectimport"));
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Other actions, and return data that is not a row collection, are ignored.
        if ("projectimport".equals(e.getActionId()) && e.getReturnData() instanceof DynamicObjectCollection) {
            // Row counts before and after the import bound the new rows, and only those get
            // periods and budgets.
            int begin = getModel().getEntryRowCount(ENTRY);
            setRowEntity((DynamicObjectCollection) e.getReturnData(), getCustomDimsInfoCache().getValues().size());
            int end = getModel().getEntryRowCount(ENTRY);
            fillRowPeriods(begin, end);
            buildCustomDimInfo();
            checkRowsCompleted();
            if (billHeadOver()) {
                changeBudgetDataForRow(getPeriodNums(), begin, end);
            }
            // Refreshes the entry so the imported rows show.
            getView().updateView(ENTRY);
        }
    }

    /**
     * Saving or submitting: every row needs all its dimensions and the subclass's check must pass;
     * then the rows are written to the detail entry, one row per period.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only form operations of type save or submit are checked.
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        if (!"save".equals(operate.getType()) && !"submit".equals(operate.getType())) {
            return;
        }
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        StringBuilder errors = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder errorInfo = new StringBuilder();
            setErrorInfoForRowDim(rows.get(i), errorInfo, customDims, i);
            if (errorInfo.length() > 0) {
                // Row numbers are shown 1-based, and the trailing separator of the row's list is
                // cut off.
                errors.append(ResManager.loadResFormat("第%1行：%2未填写。", "BaseEbAdjustBillEditPlugin_4", "epm-eb-formplugin",
                        i + 1, errorInfo.substring(0, errorInfo.length() - 1)));
            }
        }
        if (errors.length() > 0) {
            getView().showErrorNotification(errors.toString());
            // Cancelling stops the operation before the detail is rewritten.
            args.setCancel(true);
            return;
        }
        if (!checkAdjustment(operate.getOperateKey())) {
            args.setCancel(true);
            return;
        }
        // The detail is rewritten only after every check passes.
        saveDetailFromEntry();
    }

    private void saveDetailFromEntry() {
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        int periodCount = getPeriodNums().size();
        // The detail is cleared and fully rebuilt, so removed rows or periods do not linger.
        getModel().deleteEntryData(DETAIL);
        for (DynamicObject row : rows) {
            for (int j = 1; j <= periodCount; j++) {
                // An empty period column makes no detail row; 3 rows with 2 filled periods each
                // make 6 detail rows.
                if (row.get("adj" + periodKey + j) == null) {
                    continue;
                }
                int detail = getModel().createNewEntryRow(DETAIL);
                for (String dimKey : dimFields()) {
                    // Reference values are stored as their id; plain values are stored as they
                    // are.
                    getModel().setValue(dimKey, valueOf(row.get("adj" + dimKey)), detail);
                }
                for (String key : periodGroupKeys) {
                    // The period is the first of periodGroupKeys, so each detail row carries its
                    // own period.
                    getModel().setValue(key, valueOf(row.get("adj" + key + j)), detail);
                }
            }
        }
    }

    private static Object valueOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : value;
    }

    /** The detail fields of the row dimensions: entity, account, metric, customdim1..20. */
    private List<String> dimFields() {
        List<String> fields = new ArrayList<>(24);
        for (String key : entryEntityKeys) {
            // customdimN keeps its case and the other keys are lower-cased, so "Entity" becomes
            // the detail field "entity" and the entry field "adjentity".
            fields.add(key.startsWith("customdim") ? key : key.toLowerCase());
        }
        return fields;
    }

    /** A saved bill opened again: the detail rows are gathered into one entry row per member combination. */
    private void loadEntryFromDetail() {
        List<Object> periodNums = getPeriodNums();
        Map<String, Integer> rowByDims = new LinkedHashMap<>(16);
        for (DynamicObject detail : getModel().getEntryEntity(DETAIL)) {
            StringBuilder dims = new StringBuilder();
            for (String dimKey : dimFields()) {
                // The grouping key joins the ids with "!!", including a trailing one. Empty
                // dimensions give 0, so details with the same filled members share a row.
                dims.append(idOf(detail.get(dimKey))).append("!!");
            }
            Integer row = rowByDims.get(dims.toString());
            if (row == null) {
                row = getModel().createNewEntryRow(ENTRY);
                rowByDims.put(dims.toString(), row);
                for (String dimKey : dimFields()) {
                    Object value = detail.get(dimKey);
                    if (value != null) {
                        getModel().setValue("adj" + dimKey, idOf(value), row);
                    }
                }
            }
            // The detail's period position among the head periods, 1-based. A period not in the
            // head gives 0 and is skipped, though its entry row has already been created.
            int index = periodNums.indexOf(detail.getString(periodKey + ".number")) + 1;
            if (index == 0) {
                continue;
            }
            for (String key : periodGroupKeys) {
                getModel().setValue("adj" + key + index, valueOf(detail.get(key)), row);
            }
            // The balance is carried to adjbudgetbalanceN only when the detail holds one.
            if (detail.get("budgetbalance") != null) {
                getModel().setValue("adjbudgetbalance" + index, detail.get("budgetbalance"), row);
            }
        }
    }
}
