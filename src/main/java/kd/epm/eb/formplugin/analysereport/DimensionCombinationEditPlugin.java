/*
 * Drives an edit form for a dimension combination record. The record holds one chosen member per
 * dimension of the business scope tied to the selected account, stored as a JSON map from
 * dimension number to member number. Choosing an account resets the user-dimension fields,
 * relabels and reveals the custom-dimension panels, and caches a map from dimension number to
 * userdimN control key in the page cache. F7 lookups, saving and redisplay all read that cached
 * map. Before a form operation, the number gets a sequence suffix when it has changed, the JSON is
 * rebuilt and required dimensions are checked.
 */
package kd.epm.eb.formplugin.analysereport;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * desc: 维度组合编辑页面
 */
public class DimensionCombinationEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {
    /**
     * Panel containers for the internal company and user dimensions; they start hidden and only
     * setDimPanelVisible shows the ones the business scope actually has.
     */
    private static final Set<String> HID_DIM_KEYS = new HashSet<>(Arrays.asList(
            "internalcompany_pan", "userdim1_pan"
            , "userdim2_pan", "userdim3_pan"
            , "userdim4_pan", "userdim5_pan"
            , "userdim6_pan", "userdim7_pan"
            , "userdim8_pan", "userdim9_pan"
    ));
    /**
     * Preset dimension field keys; each opens the member F7, and on a change other than account,
     * metric, audit trail or change type the companion key + "_p" flag is set to whether the value
     * was cleared.
     */
    private static final List<String> SYS_DIM_KEYS = Arrays.asList("account"
            , "budgetperiod"
            , "metric"
            , "currency"
            , "entity"
            , "datatype"
            , "version"
            , "audittrail"
            , "changetype"
    );
    /**
     * Field keys cleared whenever the account changes; each userdimN is tied to a custom dimension
     * only through the cached number-to-key map.
     */
    private static final Set<String> USER_DIM_KEYS = new HashSet<>(Arrays.asList(
            "internalcompany"
            , "userdim1", "userdim2", "userdim3", "userdim4", "userdim5", "userdim6", "userdim7", "userdim8", "userdim9"));
    /**
     * Dimension numbers whose "_p" flag displayCombination resets to false when it restores a
     * stored member.
     */
    private static final Set<String> PARAM_DIMS = new HashSet<>(Arrays.asList("Entity"
            , "BudgetPeriod"
            , "DataType"
            , "Version"
            , "Currency"
    ));

    /**
     * Static, so one list is shared by every instance of this plugin; setDimPanelVisible rebuilds
     * it with the numbers of the custom dimensions and internal company, and a save clears it.
     */
    private static List<String> mustDim = null;

    private static final String USERDIM_PREFIX = "userdim";

    /**
     * Page-cache key under which the JSON map of custom dimension number to userdimN control key
     * is kept.
     */
    private static final String CACHE_USERDINNUM_KEY = "dimNumKeyMapCache";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7SelectListener(this, SYS_DIM_KEYS.toArray(new String[0]));
        addF7SelectListener(this, USER_DIM_KEYS.toArray(new String[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model id must be set first because getModelId, and with it every cache lookup below,
        // reads it from this field.
        getModel().setValue("model", getView().getFormShowParameter().getCustomParam("model"));
        getView().setVisible(Boolean.FALSE, HID_DIM_KEYS.toArray(new String[0]));
        getModel().setValue("bizmodel", getView().getFormShowParameter().getCustomParam("bizmodel"));
        getView().setVisible(Boolean.FALSE, HID_DIM_KEYS.toArray(new String[0]));
        AnalyseRptCommonService.copyAdd(getView(), getModel());
        // A non-zero copyId replays the copied combination; otherwise the Money metric,
        // EntityInput audit trail and CurrentPeriod change type members are preset.
        if (isCopyAdd()) {
            displayData();
        } else {
            IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            getModel().setValue("metric", iModelCacheHelper.getDimension("Metric").getMember("Money").getId());
            getModel().setValue("audittrail", iModelCacheHelper.getDimension("AuditTrail").getMember("EntityInput").getId());
            getModel().setValue("changetype", iModelCacheHelper.getDimension("ChangeType").getMember("CurrentPeriod").getId());
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The list plugin opens records with the f7 parameter, which locks the account so the
        // business scope cannot change.
        if (getView().getFormShowParameter().getCustomParam("f7") != null) {
            getView().setEnable(false, "account");
        }
        displayData();
        // Kept so handleData can tell whether an edited record's number was altered.
        getPageCache().put("oldNumber", (String) this.getValue("number", null));
        // Values filled in by displayData are not counted as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        String key = e.getProperty().getName();
        if ("account".equals(key)) {
            accountChange(newValue);
            // The account's dataset id serves as the business model id; panels must be set up
            // first, because setDefineDimDefaultValue reads the map that setDimPanelVisible
            // caches.
            setDimPanelVisible((Long) getValue("account", "dataset.id"));
            setDefineDimDefaultValue((Long) getValue("account", "dataset.id"));
        } else if ("metric".equals(key)) {
            // The metric's datatype decides whether an amount unit is shown and required.
            String datatype = newValue == null ? null : ((DynamicObject) newValue).getString("datatype");
            setAmountUnit(datatype);
            getModel().setValue("metrictype", datatype);
        } else if ("audittrail".equals(key)) {

        } else if ("changetype".equals(key)) {

        } else if (SYS_DIM_KEYS.contains(key)) {
            getModel().setValue(key + "_p", newValue == null);
        }
    }

    private void accountChange(Object newValue) {
        IDataModel iDataModel = getModel();
        // For new records the number follows the chosen account's number; for edited ones it is
        // left alone.
        if (!isEdit()) {
            if (newValue == null) {
                iDataModel.setValue("number", "");
            } else {
                DynamicObject account = (DynamicObject) newValue;
                iDataModel.setValue("number", account.getString("number"));
            }
        }

        // User-dimension values from the previous scope are cleared, because the userdimN slots
        // may now belong to other dimensions.
        for (String userKey : USER_DIM_KEYS) {
            iDataModel.setValue(userKey, null);
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // The name check runs before every operation and cancels it on failure; only form
        // operations go on to rebuild number and JSON.
        if (!checkNameOk()) {
            args.setCancel(true);
            return;
        }
        if (source instanceof FormOperate) {
            handleData();
        }
    }

    private boolean checkNameOk() {
        // Name format rules are delegated to the shared report service, which is also given the
        // view.
        String name = getModel().getValue("name").toString();
        return AnalyseRptCommonService.nameFormatCheck(name, getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            // After a successful save the saved entity is returned to the calling view.
            mustDim = null;
            getView().returnDataToParent(getModel().getDataEntity());
        }
    }

    private void setDimPanelVisible(Long busModelId) {
        // The cached map is reset first, so an early return leaves no stale map from a previous
        // account.
        getPageCache().put(CACHE_USERDINNUM_KEY, null);
        getView().setVisible(Boolean.FALSE, HID_DIM_KEYS.toArray(new String[0]));
        // A null or zero business model leaves every dimension panel hidden.
        if (busModelId == null || 0L == busModelId.longValue()) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(busModelId);
        // 自定义维
        List<Dimension> dimensions = dimensionMap.values().stream()
                .filter(d -> !d.isPreset())
                .collect(Collectors.toList());
        Set<String> panelKeys = new HashSet<>(16);
        Map<String, String> userDimNumMapping = new HashMap<>(16);
        // Custom dimensions take slots in iteration order, e.g. two of them fill userdim1 and
        // userdim2 and reveal userdim1_pan and userdim2_pan.
        int i = 1;
        mustDim = new ArrayList<>(16);
        for (Dimension dimension : dimensions) {
            String key = USERDIM_PREFIX + i;
            userDimNumMapping.put(dimension.getNumber(), key);

            // Each used slot is relabelled with its dimension name and made mandatory, and its
            // dimension number is recorded as required.
            BasedataEdit control = (BasedataEdit) this.getControl(key);
            control.setCaption(new LocaleString(dimension.getName()));
            control.setMustInput(true);
            panelKeys.add(key + "_pan");

            i++;
            mustDim.add(dimension.getNumber());
        }

        // 内部公司
        Dimension dimension = dimensionMap.get("InternalCompany");
        // Internal company keeps its fixed control key, so it is made required and shown but not
        // added to the number-to-key map.
        if (dimension != null) {
            panelKeys.add("internalcompany_pan");
            BasedataEdit control = (BasedataEdit) this.getControl("internalcompany");
            control.setMustInput(true);
            mustDim.add(dimension.getNumber());
        }

        // Stored as JSON so that later requests for the same page can resolve userdimN keys.
        getPageCache().put(CACHE_USERDINNUM_KEY, SerializationUtils.toJsonString(userDimNumMapping));
        getView().setVisible(Boolean.TRUE, panelKeys.toArray(new String[0]));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Control keys are mapped to dimension numbers; custom slots resolve through the cached
        // map.
        String dimNumber = getCurrentDimNumber(evt.getProperty().getName());
        MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(),
                NewF7Utils.getDimension(getModelId(), dimNumber), ListSelectedRow.class.getName());
        // These dimensions only allow leaf members to be picked.
        if ("Metric".equals(dimNumber) || "Currency".equals(dimNumber) || "Version".equals(dimNumber) || "DataType".equals(dimNumber)
                || "ChangeType".equals(dimNumber)
        ) {
            f7Param.setOnlySelLeaf(true);
        }
        f7Param.setBusModelId((Long) getValue("bizmodel", "id"));
        // Excludes the member whose number equals the dimension's own number.
        f7Param.addCustomFilter(new QFilter("number", "!=", dimNumber));
        NewF7Utils.openF7(evt, f7Param);
    }

    @Override
    public Long getModelId() {
        return (Long) this.getValue("model", "id");
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Fixed keys map straight to dimension numbers; any other key is reverse-looked-up in the
        // cached map, e.g. "userdim2" returns the dimension number stored against it, or null if
        // none is.
        switch (controlKey) {
            case "account":
                return "Account";
            case "budgetperiod":
                return "BudgetPeriod";
            case "entity":
                return "Entity";
            case "metric":
                return "Metric";
            case "currency":
                return "Currency";
            case "datatype":
                return "DataType";
            case "version":
                return "Version";
            case "audittrail":
                return "AuditTrail";
            case "changetype":
                return "ChangeType";
            case "internalcompany":
                return "InternalCompany";
            default:
                // 自定义维度
                Map<String, String> userDimNumKeyMapping = getUserDimNumKeyMapping();
                for (Map.Entry<String, String> entry : userDimNumKeyMapping.entrySet()) {
                    if (controlKey.equals(entry.getValue())) {
                        return entry.getKey();
                    }
                }
                return null;
        }
    }

    private Map<String, String> getUserDimNumKeyMapping() {
        // With no cached map an empty one is returned, so callers need no null check.
        String s = getPageCache().get(CACHE_USERDINNUM_KEY);
        if (s == null) {
            return new HashMap<>(0);
        }
        return SerializationUtils.fromJsonString(s, HashMap.class);
    }


    private void setAmountUnit(String datatype) {
        // The amount unit is shown and required only for currency-type metrics; when shown and
        // empty it defaults to "3", and when hidden it is cleared to "".
        boolean visible = datatype != null && MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype);
        getView().setVisible(visible, "amountunit");
        ComboEdit amountunit = (ComboEdit) getControl("amountunit");
        amountunit.setMustInput(visible);
        if (visible) {
            if ("".equals(getValue("amountunit", null))) {
                getModel().setValue("amountunit", "3");
            }
        } else {
            getModel().setValue("amountunit", "");
        }
    }

    private void handleData() {
        boolean numberChange = true;
        String number = (String) this.getValue("number", null);// 科目的编码+序号格式
        // An empty number falls back to the account's number.
        if (StringUtils.isEmpty(number)) {
            number = (String) getValue("account", "number");
            getModel().setValue("number", number);
        }
        if (isEdit()) {
            String oldNumber = getPageCache().get("oldNumber");
            // An edited record keeps its number when it is unchanged or is a prefix of the old
            // one, e.g. old "A100-002" with number "A100" is not renumbered.
            if (oldNumber.equals(number) || oldNumber.startsWith(number)) {
                numberChange = false;
            }
        }

        if (numberChange) {
            //数据库中已有的最大号
            QFBuilder qf = new QFBuilder("model", "=", this.getModelId());
            qf.add("bizmodel", "=", getValue("bizmodel", "id"));
            qf.add("number", "like", number + "-%");
            Map<Object, DynamicObject> loads = BusinessDataServiceHelper.loadFromCache("eb_dimensioncombination", "id,number", qf.toArrays());
            int max = 0;
            if (loads.size() > 0) {
                String[] split = null;
                for (DynamicObject value : loads.values()) {
                    String number1 = value.getString("number");
                    split = number1.split("-");
                    max = Math.max(max, Integer.parseInt(split[split.length - 1]));
                }
            }
            // The next sequence is appended with three digits only while it has fewer than three
            // digits, e.g. existing "A100-006" gives "A100-007".
            max++;
            if ((max + "").length() < 3) {
                number = number + "-" + String.format("%03d", max);
            }
            getModel().setValue("number", number);
        }
        // bizscope must be set before setCombinationJson, which reads its id to list the
        // dimensions.
        getModel().setValue("bizscope", this.getValue("account", "dataset.id"));
        setCombinationJson();
        // Creator, modifier and both dates are overwritten with the current user and time on each
        // save.
        long userid = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        getModel().setValue("creater", userid);
        getModel().setValue("modifier", userid);
        getModel().setValue("createdate", now);
        getModel().setValue("modifydate", now);
    }

    private void setCombinationJson() {
        Long bizscopeId = (Long) getValue("bizscope", "id");
        Map<String, String> userDimNumKeyMapping = getUserDimNumKeyMapping();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(bizscopeId);
        Map<String, String> dimJsonMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            String dimNum = dimension.getNumber();
            // Preset dimensions use the lowercased number as control key, e.g. "BudgetPeriod" to
            // "budgetperiod"; custom ones use the cached slot, and dimensions with no key are
            // skipped.
            String controlKey = dimNum.toLowerCase();
            if (!dimension.isPreset()) {
                controlKey = userDimNumKeyMapping.get(dimNum);
            }
            if (controlKey == null) {
                continue;
            }
            DynamicObject value = (DynamicObject) getValue(controlKey, null);
            // An empty field is stored as "!", which checkMustDim and displayCombination treat as
            // no value.
            dimJsonMap.put(dimNum, value == null ? "!" : value.getString("number"));
        }
        // Validation runs before the JSON is written, so a failure leaves the previous value in
        // place.
        checkMustDim(dimJsonMap);
        getModel().setValue("combinationjson", SerializationUtils.toJsonString(dimJsonMap));
    }

    /**
     * 需要必填的维度未进行选择
     */
    private void checkMustDim(Map<String, String> dimJsonMap) {
        // Only dimensions recorded as required are checked; one present in the map with "!" aborts
        // the operation with a business exception, while one absent from the map passes.
        if (CollectionUtils.isNotEmpty(mustDim)) {
            for (String s : mustDim) {
                String str = dimJsonMap.get(s);
                if (StringUtils.equals(str, "!")) {
                    throw new KDBizException(ResManager.loadKDString("存在必填项值为空", "DimensionCombinationEdit_0="
                            , "epm-eb-formplugin"));
                }
            }
        }
    }

    /**
     * 展示组合信息
     */
    private void displayCombination() {
        String combinationjson = (String) this.getValue("combinationjson", null);
        Map<String, String> dimCombination = null;
        // A record without JSON is shown as if every dimension were absent from the map.
        if (combinationjson == null) {
            dimCombination = new HashMap<>(0);
        } else {
            dimCombination = SerializationUtils.fromJsonString(combinationjson, HashMap.class);
        }
        Map<String, String> userDimNumKeyMapping = getUserDimNumKeyMapping();
        Long bizscopeId = (Long) getValue("bizscope", "id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(bizscopeId);
        IDataModel iDataModel = getModel();

        for (Dimension dimension : dimensionList) {
            String dimNum = dimension.getNumber();
            String memberNum = dimCombination.get(dimNum);
            String controlKey = dimNum.toLowerCase();
            // Missing internal company and custom dimension values fall back to the dimension's
            // none member; custom dimensions also switch to their cached slot key.
            if ("InternalCompany".equals(dimNum) && memberNum == null) {
                memberNum = dimension.getNoneNumber();
            } else if (!dimension.isPreset()) {
                controlKey = userDimNumKeyMapping.get(dimNum);
                if (memberNum == null) {
                    memberNum = dimension.getNoneNumber();
                }
            }
            // "!" entries stay blank rather than being looked up as members.
            if ("!".equals(memberNum)) {
                continue;
            }
            if (PARAM_DIMS.contains(dimNum)) {
                iDataModel.setValue(controlKey + "_p", Boolean.FALSE);
            }
            Member member = dimension.getMember(memberNum);
            // Numbers that no longer match a member leave the field unchanged.
            if (member != null) {
                iDataModel.setValue(controlKey, member.getId());
            }
        }
    }

    private boolean isEdit() {
        return OperationStatus.EDIT == getView().getFormShowParameter().getStatus();
    }

    private void displayData() {
        // All panels are hidden first, then only the stored scope's panels are revealed; this must
        // happen before displayCombination, which needs the cached slot map.
        getView().setVisible(Boolean.FALSE, HID_DIM_KEYS.toArray(new String[0]));

        DynamicObject bizscope = (DynamicObject) getModel().getValue("bizscope");
        if (bizscope != null) {
            setDimPanelVisible(bizscope.getLong("id"));
        }

        displayCombination();
        setAmountUnit((String) this.getValue("metric", "datatype"));
    }

    private boolean isCopyAdd() {
        Object copyId = this.getView().getFormShowParameter().getCustomParam("copyId");
        // A missing or zero copyId means an ordinary new record.
        return copyId != null && 0L != (Long) copyId;
    }

    private void setDefineDimDefaultValue(Long busmodelId) {
        if (busmodelId == null || 0L == busmodelId) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(busmodelId);

        // Relies on the map just cached by setDimPanelVisible; each mapped custom dimension and
        // the internal company is given its none member.
        String cache = getPageCache().get(CACHE_USERDINNUM_KEY);
        if (cache == null) {
            return;
        }
        // 自定义维度编码: userdimN
        Map<String, String> userKey = SerializationUtils.fromJsonString(cache, HashMap.class);

        for (Map.Entry<String, String> entry : userKey.entrySet()) {
            Dimension dimension = dimensionMap.get(entry.getKey());
            if (dimension == null) {
                continue;
            }

            getModel().setValue(entry.getValue(), dimension.getMember(dimension.getNoneNumber()).getId());
        }

        // 内部公司
        Dimension dimension = dimensionMap.get("InternalCompany");
        if (dimension != null) {
            getModel().setValue("internalcompany", dimension.getMember(dimension.getNoneNumber()).getId());
        }
    }
}
