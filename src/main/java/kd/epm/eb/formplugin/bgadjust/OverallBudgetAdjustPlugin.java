/*
 * Backs the edit form of an overall budget adjustment bill. It fills header defaults (data type,
 * change type, adjust rule) under write permission and narrows every member picker by model,
 * business model and the chosen adjust rule. It then loads stored budget amounts and balances from
 * the OLAP service into the rows. New rows live in "entryentity" with one column group per header
 * period, while saved detail rows live in "adjdetailentity" with one period each. Both load paths
 * first build a map from "!!"-joined member numbers to a Pair of row index and running amount, run
 * one OLAP query per distinct dimension combination, add the matching cell values into the map,
 * and only then write the amounts back to rows. initialize must run first because entryEntityKeys
 * drives key building, completeness checks and query dimensions, and most methods read the custom
 * dimension info that buildCustomDimInfo also stores in the page cache.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Plugin for bills keyed by a business model and a multi-select set of budget periods. Entry rows
 * carry dimension pickers with an "adj" prefix, and detail rows carry the same dimensions without
 * it. Several methods switch between the two through substring(3) on control keys, so
 * "adjcustomdim4" is read as "customdim4" on a detail row.
 */
public class OverallBudgetAdjustPlugin extends BaseEbAdjustBillEditPlugin {

    @Override
    public void initialize() {
        // The inherited setup runs first, so the field assignments below are the ones in effect
        // afterwards.
        super.initialize();
        // The order matters: the system dimensions come first, then the twenty custom slots in
        // ascending order. The first three must equal the Entity, Account and Metric dimension
        // numbers, because the OLAP queries look up the row's member in sysDimMap by these keys.
        // With "adj" prepended they name entry fields; used as-is they name detail fields.
        entryEntityKeys = new ArrayList<>(Arrays.asList("Entity", "Account", "Metric",
                "customdim1", "customdim2",
                "customdim3", "customdim4",
                "customdim5", "customdim6",
                "customdim7", "customdim8",
                "customdim9", "customdim10",
                "customdim11", "customdim12",
                "customdim13", "customdim14",
                "customdim15", "customdim16",
                "customdim17", "customdim18",
                "customdim19", "customdim20"));
        // Field keys that make up one period group of the bill; periodKey names the one holding
        // the period itself.
        periodGroupKeys = new String[]{"budgetperiod", "budgetdata", "adjustdata", "finaldata", "adjexplain"};
        periodKey = "budgetperiod";
    }

    @Override
    public void setF7Visible() {
        // The year-based fields are hidden and the business model and multi-period fields are
        // shown. The BG-model check below runs afterwards, so for such models it hides bizmodel
        // again.
        this.getView().setVisible(false, new String[]{"year", "multperiod"});
        this.getView().setVisible(true, new String[]{"bizmodel", "budgetperiods"});

        Long id = getModelId();
        boolean isBG = AdjustUtil.isBGModel(id);
        if (isBG) {
            this.getView().setVisible(false, new String[]{"bizmodel"});
        }
    }

    @Override
    public boolean needResponseTheChanged() {
        return super.needResponseTheChanged();
    }

    @Override
    public boolean billHeadOver() {
        IDataModel datamodel = getModel();
        // All six header values are required. If any is null, the head counts as incomplete, false
        // is returned and the response flag is left as it was.
        if (datamodel.getValue("bizmodel") == null || datamodel.getValue("datatype") == null
                || datamodel.getValue("budgetperiods") == null || datamodel.getValue("version") == null
                || datamodel.getValue("changetype") == null || datamodel.getValue("currency") == null) {
            return false;
        }
        // The change response is switched on only once the head is complete. setRowEntity switches
        // it off again before it creates rows in bulk.
        setResponseTheChanged(true);
        return true;
    }

    @Override
    public void setDefDataTypeMember(Long modelId) {
        try {
            // Looks up the DataType dimension in the model cache; the member numbered "Budget" is
            // the starting point for the default.
            Dimension dataTypes = ModelCacheContext.getOrCreate(modelId).getModelobj().getDimension(SysDimensionEnum.DataType.getNumber());
            Member budget = dataTypes.getMember("Budget");
            // A null permission set is treated as no restriction and the candidate is assigned
            // without a check. A non-null set that lacks the candidate clears the field instead.
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.DataType.getNumber(), getModelId(),
                    getBizModelId(), DataPermTypeEnum.WRITE, true);
            if (budget.isLeaf()) {
                if (null != writePermMembIds && !writePermMembIds.contains(budget.getId())) {
                    getModel().setValue("datatype", null);
                } else {
                    getModel().setValue("datatype", budget.getId());
                }
            } else {
                // When Budget has children, only leaf members whose direct parent is Budget are
                // kept, sorted by seq. Example: children with seq 3 and 1 give the seq-1 member.
                // If the user cannot write it, the field is cleared rather than trying the next
                // child.
                List<Member> leafMembers = new ArrayList<>(dataTypes.getLeafMembers());
                long budgetId = budget.getId();
                leafMembers.removeIf(p -> budgetId != p.getParentId());
                leafMembers.sort(Comparator.comparingInt(BaseCache::getSeq));
                if (leafMembers.size() > 0) {
                    if (null != writePermMembIds && !writePermMembIds.contains(leafMembers.get(0).getId())) {
                        getModel().setValue("datatype", null);
                    } else {
                        getModel().setValue("datatype", leafMembers.get(0).getId());
                    }
                } else {
                    // Budget has no leaf children, so no default is set.
                    getModel().setValue("datatype", null);
                }
            }
        } catch (Exception e) {
            // Any failure in this method, including a missing Budget member, is rethrown as a
            // business exception, with the original exception's cause passed as the message
            // argument.
            throw new KDBizException(ResManager.loadResFormat("获取默认的数据类型成员-预算数失败%1", "OverallBudgetAdjustPlugin_new_01",
                    "epm-eb-formplugin", e.getCause()));
        }
    }

    @Override
    public void setDefChangeTypeMember(Long modelId) {
        // A null model id leaves changetype untouched.
        if (modelId != null) {
            QFBuilder qb = new QFBuilder("model", "=", modelId);
            qb.add("number", "=", "CurrentPeriod");
            // The default is the change-type member numbered CurrentPeriod within this model. Not
            // finding it raises an error rather than leaving the field blank.
            DynamicObject memberObj = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", qb.toArray());
            if (memberObj == null) {
                throw new KDBizException(ResManager.loadKDString("获取默认的变动类型成员-本期失败", "BaseEbAdjustBillEditPlugin_1",
                        "epm-eb-formplugin"));
            }
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.ChangeType.getNumber(), getModelId(),
                    getBizModelId(), DataPermTypeEnum.WRITE, true);
            // Same permission rule as the data type: a null set means unrestricted, and a set
            // without this member clears the field.
            if (null != writePermMembIds && !writePermMembIds.contains(memberObj.get("id"))) {
                getModel().setValue("changetype", null);
            } else {
                getModel().setValue("changetype", memberObj.get("id"));
            }
        }
    }

    @Override
    public List<Date> getPeriodDateList() {
        // Returns two dates per selected period, the effective date followed by the expiry date,
        // in selection order. A period whose tree row is not found adds nothing.
        List<Date> periodDateList = new ArrayList<>(16);
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        for (DynamicObject period : periods) {
            Long baseDataId = period.getLong("fbasedataid.id");
            String periodNumber = period.getString("fbasedataid.number");
            // The year is taken from characters 2 to 5 of the period number, so a number such as
            // "FY2024" yields "2024". A number shorter than six characters throws
            // StringIndexOutOfBoundsException.
            String year = periodNumber.substring(2, 6);
            // One query per period, limited to this model, fetches the month and day of the
            // effective and expiry bounds.
            DynamicObject periodDim = QueryServiceHelper.queryOne("epm_bperiodmembertree", "effmonth,effday,expmonth,expday",
                    new QFilter[]{new QFilter("model", QCP.equals, getModelId()), new QFilter("id", QCP.equals, baseDataId)});
            if (periodDim == null) {
                continue;
            }
            String effMonth = periodDim.getString("effmonth");
            String effDay = periodDim.getString("effday");
            String expMonth = periodDim.getString("expmonth");
            String expDay = periodDim.getString("expday");
            try {
                // The date is assembled as year/month/day, for example "2024/1/31".
                // SimpleDateFormat is lenient by default, so an out-of-range day such as 2/30
                // rolls into the next month instead of failing.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                Date effDate = dateFormat.parse(year + "/" + effMonth + "/" + effDay);
                periodDateList.add(effDate);
                Date expDate = dateFormat.parse(year + "/" + expMonth + "/" + expDay);
                periodDateList.add(expDate);
            } catch (ParseException e) {
                // A value the formatter cannot parse surfaces as a business exception carrying the
                // parser's message.
                throw new KDBizException(e.getMessage());
            }
        }
        return periodDateList;
    }

    @Override
    public DynamicInfoCollection getCustomDimsInfo() {
        // The custom dimension info is built by AdjustHelper for the current model and business
        // model.
        return AdjustHelper.buildCustomDimInfo(getModelId(), getBizModelId());
    }

    @Override
    public void setFormShowParameter(FormShowParameter formShowParameter) {
        // Opens the bgm_adjustproject form and passes the business model id and an isBgm flag as
        // custom parameters.
        formShowParameter.setFormId("bgm_adjustproject");
        formShowParameter.setCustomParam("bizmodelId", getBizModelId());
        formShowParameter.setCustomParam("isBgm", true);
    }

    @Override
    public boolean checkAdjustment(String itemClickBar) {
        IDataModel dataModel = getModel();
        DynamicInfoCollection customDimsInfoCache = getCustomDimsInfoCache();
        // Form types "1" and "2" each have their own check routine. Any other form type reports
        // false.
        if (getFormType().equals("1")) {
            return CheckAdjustment.bgmIsAdjustment(dataModel, customDimsInfoCache, getView(), itemClickBar, getFormType());
        } else if (getFormType().equals("2")) {
            return CheckAdjust.bgmIsAdjust(dataModel, customDimsInfoCache, getView(), itemClickBar, getFormType());
        }
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The inherited handling runs before any filter is added here.
        super.beforeF7Select(event);
        int row = event.getRow();
        Long modelId = getModelId();
        String propName = event.getProperty().getName();
        ListShowParameter showP = event.getFormShowParameter();
        // qs is the picker's live filter list, so every filter added below narrows what the F7
        // shows. For member F7s the whole list, including the rule filters added first, is handed
        // over through addCustomFilter.
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        // setAdjustRuleFilter fills this with the rule's dataset ids. The account branch then uses
        // it to choose which datasets its picker covers.
        List<Long> datasetList = new ArrayList<>(16);
        // Every picker except bizmodel and adjustrule is first narrowed by the chosen adjust rule.
        // A rule id of 0 means no rule and adds no filter.
        if (!"bizmodel".equalsIgnoreCase(propName) && !"adjustrule".equalsIgnoreCase(propName)) {
            Long ruleId = getAdjustRuleId();
            if (ruleId != 0L) {
                setAdjustRuleFilter(qs, propName, ruleId, row, datasetList);
            }
        }
        if ("bizmodel".equals(propName)) {
            qs.add(new QFilter("model", QCP.equals, modelId));
        } else if ("datatype".equals(propName)) {
            qs.add(new QFilter("model", QCP.equals, getModelId()));
            qs.add(new QFilter("isleaf", QCP.equals, true));
            qs.add(new QFilter("longnumber", QCP.like, "DataType!Budget%"));
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId,
                    SysDimensionEnum.DataType.getNumber()), ListSelectedRow.class.getName());
            f7Param.setOnlySelLeaf(true);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            NewF7Utils.openF7(event, f7Param);
        } else if ("adjustrule".equals(propName)) {
            // The rule, entity, account and metric pickers all need a business model first. A
            // business model id of 0 aborts the selection with a message.
            if (getBizModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            // Rules offered must share the model and business model and have rulestate "1". The
            // bill type must be "0" or the current form type, and the assign type "0" or a userid
            // text containing the current user id. setAdjustRuleMember uses the same conditions.
            qs.add(new QFilter("model", QCP.equals, getModelId()));
            qs.add(new QFilter("bizmodel", QCP.equals, getBizModelId()));
            qs.add(new QFilter("rulestate", QCP.equals, "1"));
            qs.add(new QFilter("billtype", QCP.equals, "0").or(new QFilter("billtype", QCP.equals, getFormType())));
            qs.add(new QFilter("assigntype", QCP.equals, "0").or(new QFilter("userid", QCP.like, "%" + UserUtils.getUserId() + "%")));
        } else if ("adjentity".equals(propName)) {
            if (getBizModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            qs.add(new QFilter("model", QCP.equals, getModelId()));
            // The member numbered RatePreset is left out of the entity choices. Selection is
            // leaf-only, with write permission within the business model.
            qs.add(new QFilter("number", "!=", "RatePreset"));
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            f7Param.setOnlySelLeaf(true);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            NewF7Utils.openF7(event, f7Param);
        } else if ("adjaccount".equals(propName)) {
            showP.setCustomParam("account", "adjaccount");
            if (getBizModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            qs.add(new QFilter("model", QCP.equals, getModelId()));
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId,
                    SysDimensionEnum.Account.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            // When the rule listed datasets, the account F7 is limited to them; otherwise it falls
            // back to every dataset of the business model.
            if (!datasetList.isEmpty()) {
                f7Param.setDatasetIds(datasetList);
            } else {
                f7Param.setDatasetIds(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(f7Param.getBusModelId()));
            }
            f7Param.setOnlySelLeaf(true);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            NewF7Utils.openF7(event, f7Param);
        } else if ("adjmetric".equals(propName)) {
            if (getBizModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            // Metric selection is leaf-only, with write permission within the business model.
            qs.add(new QFilter("model", QCP.equals, getModelId()));
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId,
                    SysDimensionEnum.Metric.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            f7Param.setOnlySelLeaf(true);
            f7Param.addCustomFilter(qs);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.setCanSelectRoot(false);
            NewF7Utils.openF7(event, f7Param);
        } else if (propName.contains("customdim")) {
            // Custom pickers (field keys containing customdim) filter by the dimension number that
            // getCurrentDimNum maps the field to.
            qs.add(new QFilter("model", QCP.equals, getModelId()));
            qs.add(new QFilter("dimension.number", QCP.equals, getCurrentDimNum(propName)));
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId,
                    getCurrentDimNum(propName)), ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            f7Param.setOnlySelLeaf(true);
            f7Param.addCustomFilter(qs);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.setCanSelectRoot(false);
            NewF7Utils.openF7(event, f7Param);
        } else if (!"model".equals(propName)) {
            // Any other field except model, such as version, currency, changetype or
            // budgetperiods, uses getDimQFilter and a leaf-only F7 with no permission type. Only
            // budgetperiods allows multi-select.
            qs.add(getDimQFilter(propName));
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, getCurrentDimNum(propName)),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            if ("budgetperiods".equals(propName)) {
                f7Param.setMultiSelect(true);
            }
            f7Param.addCustomFilter(qs);
            f7Param.setOnlySelLeaf(true);
            f7Param.setCanSelectRoot(false);
            NewF7Utils.openF7(event, f7Param);
        } else {
            // The model picker is limited by the application filter from ModelUtil.
            qs.add(ModelUtil.getModelQfilterByApp(getView()));
        }
    }

    @Override
    public void setRowEntity(DynamicObjectCollection entryWin, int count) {
        // The change response is switched off before the rows are created, so the values set below
        // skip per-field change handling. billHeadOver is where it is switched on again.
        setResponseTheChanged(false);
        for (DynamicObject dynamicObject : entryWin) {
            // Each source row becomes one new entryentity row, and the values are set on that
            // row's entity object directly.
            int row = getModel().createNewEntryRow("entryentity");
            DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", row);
            rowEntity.set("adjentity", dynamicObject.get("adjentity"));
            rowEntity.set("adjaccount", dynamicObject.get("adjaccount"));
            rowEntity.set("adjmetric", dynamicObject.get("adjmetric"));
            // Only custom dimensions 1 to count are copied; a count of 0 or less copies none.
            if (count > 0) {
                for (int i = 1; i <= count; i++) {
                    rowEntity.set("adjcustomdim" + i, dynamicObject.get("adjcustomdim" + i));
                }
            }
        }
    }

    @Override
    public void changeBudgetDataForRow(List<Object> periodNums, int beginRowNum, int endRowNum) {
        // Loads the stored budget of each period for entry rows from beginRowNum up to, but not
        // including, endRowNum. The results are written into the adjbudgetdata columns.
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        // Maps "period!!entity!!account!!metric[!!custom...]" to a Pair of row index and a running
        // amount that starts at zero. Only rows with every required picker filled have keys.
        Map<String, Object> allAdjustData = getAllAdjustData(customDims, periodNums, beginRowNum, endRowNum);
        List<String> headDimKeys = new ArrayList<>(16);
        // Header dimensions whose members are added as filters to every row's query.
        Collections.addAll(headDimKeys, new String[]{"DataType", "Version", "BudgetPeriods", "ChangeType", "Currency"});
        Map<String, Set<String>> allDimMembNums = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, getModelId());
        // allDimMembNums is filled once here and reused unchanged by each row's query.
        setHeadDimNumbers(headDimKeys, allDimMembNums, qfBuilder);
        // Holds the combinations already queried, so rows that repeat one send a single OLAP
        // request. Such rows also share one key in allAdjustData, where the later row's index
        // wins.
        Set<String> rowDims = new HashSet<>(endRowNum);
        for (int i = beginRowNum; i < endRowNum; i++) {
            DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
            String entityNumber = rowObj.getString("adjentity.number");
            String accountNumber = rowObj.getString("adjaccount.number");
            String metricNumber = rowObj.getString("adjmetric.number");
            // Rows missing entity, account or metric are skipped.
            if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(accountNumber) || StringUtils.isEmpty(metricNumber)) {
                continue;
            }
            Map<String, String> sysDimMap = new HashMap<>(3);
            sysDimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            sysDimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            sysDimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            String adjAccountId = rowObj.getString("adjaccount.id");
            // The account id determines the dataset and therefore the row's custom dimensions;
            // without it there is nothing to query.
            if (StringUtils.isEmpty(adjAccountId)) {
                continue;
            }
            // entity!!account!!metric[!!customdim...]
            StringBuilder currRowDims = new StringBuilder();
            currRowDims.append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);
            Long datasetId = AdjustHelper.getDatasetId(Long.valueOf(adjAccountId));
            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            // Only the custom dimensions of the account's dataset take part in the combination key
            // and the query.
            List<Object> customDimCtlKeys = rowCustomDim.getAllValOfOneProp("controlkey");
            if (customDimCtlKeys != null && customDimCtlKeys.size() > 0) {
                for (Object customDimKey : customDimCtlKeys) {
                    String customDimVal = rowObj.getString(customDimKey + ".number");
                    currRowDims.append("!!").append(customDimVal);
                }
            }
            if (rowDims.contains(currRowDims.toString())) {
                continue;
            }
            rowDims.add(currRowDims.toString());

            SelectCommandInfo commandInfo = new SelectCommandInfo();
            // Each header dimension becomes a filter listing all its member numbers. toArray(new
            // String[1]) still returns a full-size array when there are several members.
            allDimMembNums.forEach((dimNum, memberNums) -> commandInfo.addFilter(dimNum, memberNums.toArray(new String[1])));
            // BudgetPeriod is an output dimension, so cells come back per period and can be paired
            // with the period-first keys.
            commandInfo.addDims(new String[]{"BudgetPeriod"});
            // The AuditTrail member comes from the control parameter settings for this model and
            // form type.
            commandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(),
                    new String[]{ControlParamsSettingUtil.getAuditTrailShow(getModelId(), getFormType(), ModelUtil.isBGModel(getModelId()))});
            commandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            // Each system key both filters and groups by the row's member. A custom slot is used
            // only if it has a value and belongs to the row's dataset, or if there is no key list
            // at all. Its dimension number is looked up from the control key in the row's custom
            // dimension info.
            for (String dimKey : entryEntityKeys) {
                if (dimKey.startsWith("customdim")) {
                    String customDimKey = "adj" + dimKey;
                    if (customDimCtlKeys != null && !customDimCtlKeys.contains(customDimKey)) {
                        continue;
                    }
                    String customDimNum = rowObj.getString(customDimKey + ".number");
                    if (StringUtils.isNotEmpty(customDimNum)) {
                        String customDimName = (String) rowCustomDim.getValOfOnePropByAnotherProp("number", "controlkey", customDimKey);
                        commandInfo.addFilter(customDimName, new String[]{customDimNum});
                        commandInfo.addDims(new String[]{customDimName});
                    }
                    continue;
                }
                commandInfo.addFilter(dimKey, new String[]{sysDimMap.get(dimKey)});
                commandInfo.addDims(new String[]{dimKey});
            }
            // Datasets that have an internal company dimension are read at member ICNone only.
            if (AdjustHelper.isHasInternalCompany(getModelId(), datasetId)) {
                commandInfo.addFilter(SysDimensionEnum.InternalCompany.getNumber(), new String[]{"ICNone"});
            }
            // Adds the matching cell amounts into the Pairs of allAdjustData.
            addOlapBudgetData(commandInfo, allAdjustData, datasetId);
        }
        for (Map.Entry<String, Object> rowVals : allAdjustData.entrySet()) {
            // Each key's period prefix is looked up in periodNums, and its position plus one names
            // the column. Example: periodNums [P1, P2] and key "P2!!E1!!A1!!M1" write
            // adjbudgetdata2 on the Pair's row. The keys were built from periodNums, so the prefix
            // is always found.
            Pair<Integer, BigDecimal> rowVal = (Pair<Integer, BigDecimal>) rowVals.getValue();
            // periodNumber!!entity!!account!!metric[!!customdim……]
            String membNumStr = rowVals.getKey();
            String periodNum = membNumStr.substring(0, membNumStr.indexOf("!!"));
            int periodIndex = periodNums.indexOf(periodNum) + 1;
            getModel().setValue("adjbudgetdata" + periodIndex, rowVal.getValue(), rowVal.getKey());
        }

        // Balances are loaded only when the page cache value isShowBudgetBalance is "true"; any
        // other value, or none, parses as false.
        boolean isShowBudgetBalance = Boolean.parseBoolean(getPageCache().get("isShowBudgetBalance"));
        if (isShowBudgetBalance) {
            // One CompareDataPojo per filled adjbudgetperiod column of each row, each carrying its
            // row index.
            List<CompareDataPojo> compareDataPojoList = getCompareDataList(beginRowNum, endRowNum, true);
            Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(beginRowNum, endRowNum, true, compareDataPojoList, getFormType());
            // Each balance is written to every remaining pojo with the same members, and matched
            // pojos are removed so a later balance cannot overwrite them. A null balance is shown
            // as zero.
            for (IBudgetBalance budgetBalance : budgetBalances) {
                if (CollectionUtils.isNotEmpty(compareDataPojoList)) {
                    Iterator<CompareDataPojo> iterator = compareDataPojoList.iterator();
                    while (iterator.hasNext()) {
                        CompareDataPojo compareDataPojo = iterator.next();
                        if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, getCustomDimsInfoCache())) {
                            String periodNum = compareDataPojo.getPreiod();
                            int periodIndex = periodNums.indexOf(periodNum) + 1;
                            BigDecimal balance = budgetBalance.getBalance();
                            if (balance == null) {
                                balance = BigDecimal.ZERO;
                            }
                            getModel().setValue("adjbudgetbalance" + periodIndex, balance, compareDataPojo.getRow());
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * 为每个已填完整的行与每个预算期间的组合初始化预算数，值中记录行号。
     */
    private Map<String, Object> getAllAdjustData(DynamicInfoCollection customDims, List<Object> periodNums, int beginRowNum, int endRowNum) {
        // First pass: for each row, the member numbers of the required fields are joined with
        // "!!", custom slots outside the row's dataset are skipped, and the row index is appended
        // last.
        List<String> rowDimNumList = new ArrayList<>(16);
        for (int i = beginRowNum; i < endRowNum; i++) {
            DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
            Long adjAccountId = rowObj.getLong("adjaccount.id");
            Long datasetId = AdjustHelper.getDatasetId(adjAccountId);
            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            List<Object> customDimKeys = rowCustomDim.getAllValOfOneProp("controlkey");
            StringBuilder numStr = new StringBuilder();
            boolean isCompleted = true;
            for (String key : this.entryEntityKeys) {
                // System keys are never skipped. A custom slot is skipped unless the dataset's
                // control keys list it.
                if (!customDimKeys.contains("adj" + key) && key.contains("custom")) {
                    continue;
                }
                DynamicObject f7Val = rowObj.getDynamicObject("adj" + key);
                // Any empty required field marks the row incomplete and leaves it out of the list.
                if (f7Val == null) {
                    isCompleted = false;
                    break;
                } else {
                    numStr.append(f7Val.getString("number")).append("!!");
                }
            }
            numStr.append(i); // 记录行号，方便赋值
            if (isCompleted) {
                rowDimNumList.add(numStr.toString());
            }
            numStr.setLength(0);
        }
        Map<String, Object> allAdjustData = new HashMap<>(16);
        // Second pass: the row index is split off at the last "!!" and one key is emitted per
        // period, with the period first. Example: "E1!!A1!!M1!!3" with periods [P1, P2] gives
        // "P1!!E1!!A1!!M1" and "P2!!E1!!A1!!M1", each mapped to Pair(3, 0).
        for (String rowDimNumStr : rowDimNumList) {
            int signIndex = rowDimNumStr.lastIndexOf("!!");
            String membNumStr = rowDimNumStr.substring(0, signIndex);
            String rowIndex = rowDimNumStr.substring(signIndex + "!!".length());
            for (Object peroidNum : periodNums) {
                // The row index makes a round trip through the string, so parseInt always reads
                // the number appended in the first pass.
                allAdjustData.put(peroidNum + "!!" + membNumStr, new Pair<>(Integer.parseInt(rowIndex), new BigDecimal(0)));
            }
        }
        return allAdjustData;
    }

    @Override
    public void updateDataAfterOpen() {
        // Refreshes budgetdata and finaldata of the detail rows from OLAP when the bill is opened.
        // Nothing happens while the header is incomplete.
        if (!billHeadOver()) {
            return;
        }
        IDataModel dataModel = getModel();
        String billStatus = (String) dataModel.getValue("billstatus");
        // Passed and discarded bills keep their saved figures.
        if (AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus) || AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)) {
            return;
        }
        DynamicObjectCollection entityRows = dataModel.getEntryEntity("adjdetailentity");
        // key 中包含预算期间
        Map<String, Object> rowMembsValInfo = new HashMap<>(entityRows.size());
        // BudgetPeriod is put at the front so that selectAdjustData builds period-first keys in
        // the same format changeBudgetDataForRow uses.
        entryEntityKeys.add(0, SysDimensionEnum.BudgetPeriod.getNumber());
        selectAdjustData(entityRows, rowMembsValInfo);
        // 移除临时加入的预算期间
        entryEntityKeys.remove(0);
        // With no complete detail row there is nothing to query.
        if (rowMembsValInfo.isEmpty()) {
            return;
        }
        List<String> headDimKeys = new ArrayList<>(16);
        Collections.addAll(headDimKeys, new String[]{"DataType", "Version", "BudgetPeriods", "ChangeType", "Currency"});
        Map<String, Set<String>> allDimMembNums = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, getModelId());
        setHeadDimNumbers(headDimKeys, allDimMembNums, qfBuilder);
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        int beginRowNum = 0;
        int endRowNum = entityRows.size();
        // Rows that differ only in period share one query, since the period is an output dimension
        // of that query.
        Set<String> rowDims = new HashSet<>(16);
        for (int i = beginRowNum; i < endRowNum; i++) {
            DynamicObject rowObj = getModel().getEntryRowEntity("adjdetailentity", i);
            String entityNumber = rowObj.getString("entity.number");
            String accountNumber = rowObj.getString("account.number");
            String metricNumber = rowObj.getString("metric.number");
            if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(accountNumber) || StringUtils.isEmpty(metricNumber)) {
                continue;
            }
            Map<String, String> sysDimMap = new HashMap<>(3);
            sysDimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            sysDimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            sysDimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            // entity!!account!!metric[!!customdim...]
            StringBuilder currRowDims = new StringBuilder();
            currRowDims.append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);
            Long adjAccountId = rowObj.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(adjAccountId);
            DynamicInfoCollection customDimRow = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            List<Object> customDimCtlKeys = customDimRow.getAllValOfOneProp("controlkey");
            if (customDimCtlKeys != null && customDimCtlKeys.size() > 0) {
                for (Object customDimKey : customDimCtlKeys) {
                    // Control keys carry the "adj" prefix of entry fields, and detail fields drop
                    // it, so "adjcustomdim2" is read as "customdim2".
                    String dimKey = customDimKey.toString().substring(3);
                    String customDimVal = rowObj.getString(dimKey + ".number");
                    currRowDims.append("!!").append(customDimVal);
                }
            }
            if (rowDims.contains(currRowDims.toString())) {
                continue;
            }
            rowDims.add(currRowDims.toString());
            SelectCommandInfo commandInfo = new SelectCommandInfo();
            // 按预算期间分别取预算数
            commandInfo.addDims(new String[]{"BudgetPeriod"});
            allDimMembNums.forEach((dimNum, memberNums) -> commandInfo.addFilter(dimNum, memberNums.toArray(new String[1])));
            commandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(),
                    new String[]{ControlParamsSettingUtil.getAuditTrailShow(getModelId(), getFormType(), ModelUtil.isBGModel(getModelId()))});
            commandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            for (String dimKey : entryEntityKeys) {
                if (dimKey.startsWith("customdim")) {
                    String customDimKey = "adj" + dimKey;
                    if (customDimCtlKeys != null && !customDimCtlKeys.contains(customDimKey)) {
                        continue;
                    }
                    // The detail field is read without the prefix, while the dataset check and the
                    // dimension lookup still use the prefixed control key.
                    String customDimNum = rowObj.getString(dimKey + ".number");
                    if (StringUtils.isNotEmpty(customDimNum)) {
                        String customDimName = (String) customDimRow.getValOfOnePropByAnotherProp("number", "controlkey", customDimKey);
                        commandInfo.addFilter(customDimName, new String[]{customDimNum});
                        commandInfo.addDims(new String[]{customDimName});
                    }
                    continue;
                }
                commandInfo.addFilter(dimKey, new String[]{sysDimMap.get(dimKey)});
                commandInfo.addDims(new String[]{dimKey});
            }
            if (AdjustHelper.isHasInternalCompany(getModelId(), datasetId)) {
                commandInfo.addFilter(SysDimensionEnum.InternalCompany.getNumber(), new String[]{"ICNone"});
            }
            addOlapBudgetData(commandInfo, rowMembsValInfo, datasetId);
        }
        // Each Pair now holds the queried budget plus any adjustments folded in by
        // selectAdjustData. It is written to its detail row only when it differs from the stored
        // budgetdata, and finaldata becomes adjustdata plus the new budget. Example: adjustdata 20
        // and a new budget of 150 give finaldata 170.
        for (Object indexAndVal : rowMembsValInfo.values()) {
            Pair<Integer, BigDecimal> vals = (Pair<Integer, BigDecimal>) indexAndVal;
            DynamicObject entityObj = entityRows.get(vals.getKey());
            BigDecimal budgetData = entityObj.getBigDecimal("budgetdata");
            // BigDecimal.equals also compares scale, so 100 and 100.00 count as different and the
            // row is rewritten with the same figures.
            if (budgetData.equals(vals.getValue())) {
                continue;
            }
            BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
            entityObj.set("finaldata", adjustData.add(vals.getValue()));
            entityObj.set("budgetdata", vals.getValue());
        }
        boolean isShowBudgetBalance = Boolean.parseBoolean(getPageCache().get("isShowBudgetBalance"));
        if (isShowBudgetBalance) {
            // Detail rows carry their own period, so each row yields one pojo, which includes its
            // submitvalue.
            List<CompareDataPojo> compareDataPojoList = getCompareDataList(0, entityRows.size(), false);
            Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(0, entityRows.size(), false, compareDataPojoList, getFormType());
            for (IBudgetBalance budgetBalance : budgetBalances) {
                if (CollectionUtils.isNotEmpty(compareDataPojoList)) {
                    Iterator<CompareDataPojo> iterator = compareDataPojoList.iterator();
                    while (iterator.hasNext()) {
                        CompareDataPojo compareDataPojo = iterator.next();
                        if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, getCustomDimsInfoCache())) {
                            BigDecimal balance = budgetBalance.getBalance();
                            if (balance == null) {
                                balance = BigDecimal.ZERO;
                            }
                            DynamicObject entityObj = entityRows.get(compareDataPojo.getRow());
                            entityObj.set("budgetbalance", balance);
                            iterator.remove();
                            // The break stops at the first matching pojo, so each balance fills at
                            // most one detail row. The entry-row path in changeBudgetDataForRow
                            // instead fills every match.
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void buildCustomDimInfo() {
        IFormView formView = this.getView();
        // All twenty custom columns are hidden first, so only the dimensions still in the info
        // become visible again.
        formView.setVisible(false, new String[]{"adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4",
                "adjcustomdim5", "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10",
                "adjcustomdim11", "adjcustomdim12", "adjcustomdim13", "adjcustomdim14", "adjcustomdim15",
                "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20"});
        DynamicInfoCollection customDimInfo = getCustomDimsInfoCache();
        // With no custom dimensions the columns stay hidden, and the empty info is still cached
        // below.
        if (!customDimInfo.isEmpty()) {
            IDataModel dataModel = getModel();
            int rowCounts = getModel().getEntryRowCount("entryentity");
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
            for (DynamicInfoCollection.InfoObject info : customDimInfo.getValues()) {
                String controlKey = (String) info.getValueByPropName("controlkey");
                String id = (String) info.getValueByPropName("id");
                String name = (String) info.getValueByPropName("name");
                // The header text is the dimension name. The column is shown for the whole grid,
                // then each cell is enabled or disabled by row.
                grid.setColumnProperty(controlKey, "header", new LocaleString(name));
                formView.setVisible(true, new String[]{controlKey});
                for (int i = 0; i < rowCounts; i++) {
                    DynamicObject rowObj = entryEntity.get(i);
                    String adjAccountId = rowObj.getString("adjaccount.id");
                    // A row without an account keeps its current cell state; only the grid view is
                    // refreshed.
                    if (StringUtils.isEmpty(adjAccountId)) {
                        formView.updateView("entryentity");
                        continue;
                    }
                    Long datasetId = AdjustHelper.getDatasetId(Long.valueOf(adjAccountId));
                    // The ids of the dataset's non-preset dimensions, as strings, are compared
                    // with the info's id string.
                    List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
                    List<String> ids = new ArrayList<>();
                    for (Dimension dimension : dimensions) {
                        if (!dimension.isPreset()) {
                            ids.add(String.valueOf(dimension.getId()));
                        }
                    }
                    if (!ids.contains(id)) {
                        // 如果一个科目对应的数据集中没有这个自定义维度，禁用该单元格，并清空自定义维值。
                        formView.setEnable(false, i, new String[]{controlKey});
                        dataModel.setValue(controlKey, null, i);
                    } else {
                        formView.setEnable(true, i, new String[]{controlKey});
                    }
                }
            }
        }
        // The serialized info is stored under customDimsInfoCache for later requests.
        getPageCache().put("customDimsInfoCache", SerializationUtils.serializeToBase64(customDimInfo));
    }

    /**
     * Builds "period!!entity!!account!!metric[!!custom...]" keys from detail rows; the caller has
     * put BudgetPeriod at the front of entryEntityKeys. Field keys are used as-is, without the adj
     * prefix, and each new key maps to a Pair of the row's index and zero.
     */
    private void selectAdjustData(DynamicObjectCollection entityObjs, Map<String, Object> allAdjustData) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        // The custom slots checked here come from the whole model's custom info, not from a row's
        // dataset.
        List<Object> customDimKeys = customDims.getAllValOfOneProp("controlkey");
        // index follows each row's position in entityObjs, so the Pair indexes address
        // entityRows.get directly in the caller.
        int index = 0;
        StringBuilder sb = new StringBuilder();
        for (DynamicObject entityObj : entityObjs) {
            boolean isCompleted = true;
            for (String key : this.entryEntityKeys) {
                boolean isCustomDim = key.startsWith("customdim");
                // 遇到未启用的自定义维度即结束拼接
                if (isCustomDim && !customDimKeys.contains("adj" + key)) {
                    // A slot enabled after a disabled one therefore never becomes part of the key.
                    break;
                }
                DynamicObject f7Val = entityObj.getDynamicObject(key);
                if (f7Val == null) {
                    // An empty custom dimension is left out of the key without marking the row
                    // incomplete. An empty period, entity, account or metric does mark it
                    // incomplete.
                    if (isCustomDim) {
                        continue;
                    }
                    isCompleted = false;
                    break;
                }
                String membNum = f7Val.getString("number");
                sb.append(membNum);
                sb.append("!!");
            }
            if (!isCompleted) {
                // 跳过维度不完整的行，行号仍需递增
                sb.setLength(0);
                index++;
                continue;
            }
            // Drops the trailing "!!", so "P1!!E1!!A1!!M1!!" becomes "P1!!E1!!A1!!M1".
            String membNumStr = sb.substring(0, sb.length() - 2);
            Object val = allAdjustData.get(membNumStr);
            // A repeated key keeps the first row's index. A later row's non-zero adjustdata is
            // added into that Pair, so the first row's budget becomes the queried amount plus
            // those adjustments.
            if (val != null) {
                BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
                if (!adjustData.equals(BigDecimal.ZERO)) {
                    ((Pair<Integer, BigDecimal>) val).setValue(((Pair<Integer, BigDecimal>) val).getValue().add(adjustData));
                }
            } else {
                allAdjustData.put(membNumStr, new Pair<>(index, new BigDecimal(0)));
            }
            sb.setLength(0);
            index++;
        }
    }

    private void addOlapBudgetData(SelectCommandInfo commandInfo, Map<String, Object> allAdjustData, Long datasetId) {
        // Builds an OLAP read for one dataset from the model cache and the business model's view
        // ids, then adds each matching cell amount into allAdjustData.
        IOlapServiceCaller caller = new OlapServiceCaller();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(getBizModelId());
        IKDOlapRequest request = KDOlapRequestUtils.of(modelCacheHelper, getModelId(), getBizModelId(), datasetId, null, commandInfo, viewIds);
        // 获取所有数据
        request.getProperties().setPropertyValue("DATA_GET_ALL", KDValue.TRUE);
        // 忽略读权限
        request.getProperties().setPropertyValue("IGNORE_PERM_READ", KDValue.TRUE);
        // send request
        List<IKDCell> olapData = caller.get(request);
        // Each cell is compared with every key through isSameDims, so the work grows with cells
        // times keys, and one cell may add into several keys.
        for (IKDCell kdCell : olapData) {
            for (Map.Entry<String, Object> entry : allAdjustData.entrySet()) {
                if (isSameDims(kdCell.getMeta().getNumber(), entry.getKey())) {
                    Pair<Integer, BigDecimal> rowVal = (Pair<Integer, BigDecimal>) entry.getValue();
                    BigDecimal budget = kdCell.getValue().getDecimal();
                    // A cell without a decimal value falls back to its string form. "12.5" becomes
                    // 12.5, an empty string counts as zero, and a non-numeric string throws
                    // NumberFormatException.
                    if (budget == null) {
                        String budgetStr = kdCell.getValue().getString();
                        if (StringUtils.isNotEmpty(budgetStr)) {
                            budget = new BigDecimal(budgetStr);
                        } else {
                            budget = BigDecimal.ZERO;
                        }
                    }
                    // Amounts accumulate rather than replace, so several cells matching one key
                    // are summed.
                    rowVal.setValue(rowVal.getValue().add((budget)));
                }
            }
        }
    }

    @Override
    public void checkRowsCompleted() {
        // Collects the indexes of entry rows whose required pickers are all filled and passes them
        // to updateCompletedRowNum. An empty grid leaves the page cache untouched.
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        if (!rows.isEmpty()) {
            Set<Integer> rowNums = new HashSet<>(rows.getRowCount());
            for (int i = 0; i < rows.size(); i++) {
                Long accountId = rows.get(i).getLong("adjaccount.id");
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
                List<Object> customDimKeys = rowCustomDims.getAllValOfOneProp("controlkey");
                boolean completed = true;
                // A row with no account or no dataset is never counted as completed.
                if (accountId == 0L || datasetId == 0L) {
                    continue;
                }
                for (String key : this.entryEntityKeys) {
                    key = "adj" + key;
                    // Custom slots outside the row's dataset are not required.
                    if (key.contains("customdim") && !customDimKeys.contains(key)) {
                        continue;
                    }
                    if (rows.get(i).get(key) == null) {
                        completed = false;
                        break;
                    }
                }
                if (completed) {
                    rowNums.add(i);
                }
            }
            if (!rowNums.isEmpty()) {
                updateCompletedRowNum(false, false, rowNums.toArray(new Integer[1]));
            } else {
                // When no row is completed, CompletedRowNum is stored as null.
                getPageCache().put("CompletedRowNum", null);
            }
        }
    }

    @Override
    public void setErrorInfoForRowDim(DynamicObject row, StringBuilder errorInfo, DynamicInfoCollection customDims, int rowNum) {
        // Appends a label for each empty required field of the row, each followed by the "、"
        // separator. Custom dimensions are named only when they belong to the account's dataset,
        // using the dimension name.
        for (String dimKey : this.entryEntityKeys) {
            Long accountId = row.getLong("adjaccount.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            List<Object> customDimsCtrlKeys = rowCustomDims.getAllValOfOneProp("controlkey");
            dimKey = "adj" + dimKey;
            Object val = row.get(dimKey);
            if (val == null) {
                // Field keys are "adj" plus the entry key, for example "adjEntity", so contains
                // picks the matching system label. An empty custom slot outside the row's dataset
                // adds nothing.
                if (dimKey.contains("Entity")) {
                    errorInfo.append(ResManager.loadKDString("预算组织、", "OverallBudgetAdjustPlugin_4", "epm-eb-formplugin", new Object[0]));
                } else if (dimKey.contains("Account")) {
                    errorInfo.append(ResManager.loadKDString("预算科目、", "OverallBudgetAdjustPlugin_5", "epm-eb-formplugin", new Object[0]));
                } else if (dimKey.contains("Metric")) {
                    errorInfo.append(ResManager.loadKDString("度量、", "OverallBudgetAdjustPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else if (customDimsCtrlKeys.contains(dimKey)) {
                    Object valOfOnePropByAnotherProp = rowCustomDims.getValOfOnePropByAnotherProp("name", "controlkey", dimKey);
                    errorInfo.append(valOfOnePropByAnotherProp).append('、');
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String billStatus = (String) getModel().getValue("billstatus");
        // Only bills in saved state get the rule check. A saved bill without a rule returns here,
        // before the none-member step at the end.
        if (AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)) {
            Long adjustRuleId = getAdjustRuleId();
            if (adjustRuleId == 0L) {
                return;
            }
            // 如果设置的调整规则被禁用则只能查看单据。
            QFBuilder qb = new QFBuilder("id", QCP.equals, adjustRuleId);
            // The rule is loaded only if its assign type is "0" or its userid text contains the
            // current user id. Otherwise nothing comes back and the header is locked for this
            // user.
            qb.add(new QFilter("assigntype", QCP.equals, "0").or(new QFilter("userid", QCP.like, "%" + UserUtils.getUserId() + "%")));
            DynamicObject adjustRule = BusinessDataServiceHelper.loadSingleFromCache("bgm_adjustrule", "billno,rulestate", qb.toArray());
            if (adjustRule != null) {
                String ruleCode = adjustRule.getString("billno");
                boolean ruleState = adjustRule.getBoolean("rulestate");
                // A disabled rule locks the header fields and the adjustinfoap control and shows
                // the rule number in a tip.
                if (!ruleState) {
                    getView().setEnable(false, new String[]{"bizmodel", "adjustrule", "budgetperiods", "version", "datatype", "changetype", "currency", "adjustinfoap"});
                    getView().showTipNotification(ResManager.loadResFormat("调整规则%1被禁用，只能查看当前表单", "OverallBudgetAdjustPlugin_new_03",
                            "epm-eb-formplugin", ruleCode));
                }
            } else {
                getView().setEnable(false, new String[]{"bizmodel", "adjustrule", "budgetperiods", "version", "datatype", "changetype", "currency", "adjustinfoap"});
                getView().showTipNotification(ResManager.loadKDString("当前用户与调整规则不匹配，只能查看当前表单", "OverallBudgetAdjustPlugin_9",
                        "epm-eb-formplugin"));
            }
            // Project import is disabled for every saved bill that has a rule, whatever the rule's
            // state.
            getView().setEnable(false, new String[]{"projectimport"});
        }
        // Runs for every status, except a saved bill that returned early above.
        super.setEntryEntityNewAddUserDefinedDimNoneMember();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The inherited handling runs first; the two callback ids below are handled here.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("adjustrule".equals(callBackId)) {
            if (MessageBoxResult.Yes == result) {
                // Confirming a rule change reloads the rule's data type, change type and currency
                // and then clears all entry rows. An empty rule field uses id 0, which finds no
                // rule.
                QFBuilder qb = new QFBuilder("id", QCP.equals, getModel().getValue("adjustrule") == null
                        ? Long.parseLong("0") : ((DynamicObject) getModel().getValue("adjustrule")).getLong("id"));
                DynamicObject adjustRule = BusinessDataServiceHelper.loadSingleFromCache("bgm_adjustrule", "datatype,changetype,currency", qb.toArray());
                // Without a rule, the three header fields are cleared and project import is
                // enabled again.
                if (adjustRule == null) {
                    getModel().setValue("datatype", null);
                    getModel().setValue("changetype", null);
                    getModel().setValue("currency", null);
                    this.getView().setEnable(true, new String[]{"projectimport"});
                    getModel().deleteEntryData("entryentity");
                    return;
                }
                getModel().setValue("datatype", adjustRule.get("datatype"));
                getModel().setValue("changetype", adjustRule.get("changetype"));
                getModel().setValue("currency", adjustRule.get("currency"));
                // A rule is in force, so project import is disabled.
                this.getView().setEnable(false, new String[]{"projectimport"});
                getModel().deleteEntryData("entryentity");
            } else {
                // Declining restores the previous rule from oldRuleId, or null if none was stored,
                // in init mode, then refreshes the field on the page.
                getModel().beginInit();
                String oldRuleId = getPageCache().get("oldRuleId");
                if (StringUtils.isNotEmpty(oldRuleId)) {
                    getModel().setValue("adjustrule", IDUtils.toLong(oldRuleId));
                } else {
                    getModel().setValue("adjustrule", null);
                }
                getModel().endInit();
                this.getView().updateView("adjustrule");
            }
        } else if ("bizModelChange".equals(callBackId)) {
            // Confirming a business model change clears the entry rows and the completed-row
            // cache, rebuilds the custom columns for the new model and picks a rule for it.
            if (MessageBoxResult.Yes == result) {
                // 清空单据体
                getModel().deleteEntryData("entryentity");
                getPageCache().remove("CompletedRowNum");
                // 业务模型有改变，是否显示自定义维度列可能也会改变，所以需要更新自定义维度的列。
                getPageCache().put("rowNumChangedCache", "true");
                buildCustomDimInfo();
                setAdjustRuleMember(getModelId());
            } else {
                // Declining restores oldBizModel the same way, in init mode followed by a view
                // refresh.
                getModel().beginInit();
                Long oldBizModel = IDUtils.toLong(getPageCache().get("oldBizModel"));
                getModel().setValue("bizmodel", oldBizModel);
                getModel().endInit();
                this.getView().updateView("bizmodel");
            }
        }
    }

    @Override
    public void setAdjustRuleMember(Long modelId) {
        // The filters match those of the rule picker in beforeF7Select, and the rule with the
        // latest modifydate wins.
        QFBuilder qb = new QFBuilder("model", QCP.equals, modelId);
        qb.add(new QFilter("bizmodel", QCP.equals, getBizModelId()));
        qb.add(new QFilter("rulestate", QCP.equals, "1"));
        qb.add(new QFilter("billtype", QCP.equals, "0").or(new QFilter("billtype", QCP.equals, getFormType())));
        qb.add(new QFilter("assigntype", QCP.equals, "0").or(new QFilter("userid", QCP.like, "%" + UserUtils.getUserId() + "%")));
        DynamicObject[] adjustRuleList = BusinessDataServiceHelper.load("bgm_adjustrule", "id,datatype,changetype,currency", qb.toArray(), "modifydate desc");
        // With no rule, the field is cleared in init mode and project import is enabled.
        if (adjustRuleList == null || adjustRuleList.length <= 0) {
            getModel().beginInit();
            getModel().setValue("adjustrule", null);
            getModel().endInit();
            this.getView().setEnable(true, new String[]{"projectimport"});
        } else {
            DynamicObject memberObj = adjustRuleList[0];
            getModel().beginInit();
            // Only the rule id is set in init mode. Data type, change type and currency are set
            // normally and only when the rule has them, so empty rule values keep the current
            // header.
            getModel().setValue("adjustrule", memberObj.get("id"));
            getModel().endInit();
            this.getView().setEnable(false, new String[]{"projectimport"});
            if (memberObj.get("datatype") != null) {
                getModel().setValue("datatype", memberObj.get("datatype"));
            }
            if (memberObj.get("changetype") != null) {
                getModel().setValue("changetype", memberObj.get("changetype"));
            }
            if (memberObj.get("currency") != null) {
                getModel().setValue("currency", memberObj.get("currency"));
            }
        }
        getView().updateView("adjustrule");
    }

    private void setAdjustRuleFilter(List<QFilter> qFilters, String propName, Long ruleId, int row, List<Long> datasetList) {
        QFilter qFilter = new QFilter("id", QCP.equals, ruleId);
        // A missing rule adds no filter.
        DynamicObject adjustRule = BusinessDataServiceHelper.loadSingleFromCache("bgm_adjustrule", new QFilter[]{qFilter});
        if (adjustRule == null) {
            return;
        }
        // For the three header fields the picker is narrowed to the rule's member for that field,
        // when the rule has one.
        if ("datatype".equals(propName) || "changetype".equals(propName) || "currency".equals(propName)) {
            String number = adjustRule.getString(propName + ".number");
            if (StringUtils.isNotEmpty(number)) {
                qFilters.add(new QFilter("number", QCP.equals, number));
            }
        } else if (propName.startsWith("adj")) {
            // 如果是单据体成员根据调整规则设置过滤值。
            DynamicObjectCollection ruleDetailList = adjustRule.getDynamicObjectCollection("entryentity");
            if (ruleDetailList == null || ruleDetailList.size() == 0) {
                return;
            }
            // The dataset ids of all rule details are gathered without duplicates for the account
            // picker.
            for (DynamicObject ruleDetail : ruleDetailList) {
                Long datasetId = ruleDetail.getLong("dataset.id");
                if (!datasetList.contains(datasetId)) {
                    datasetList.add(datasetId);
                }
            }
            // Rule specs of the form "number!!scope" are expanded by getMember into member
            // numbers, and the picker is limited to those numbers. Example: "A01!!2" passes number
            // A01 and scope 2 to getMember. No specs, or no expanded members, adds no filter.
            Set<String> dimMemSet = getRuleDimMembers(ruleDetailList, propName, row);
            if (!dimMemSet.isEmpty()) {
                IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
                Set<String> dimMemNums = new HashSet<>(16);
                for (String dimMem : dimMemSet) {
                    String[] dimMemArr = dimMem.split("!!");
                    String memNum = dimMemArr[0];
                    int memScope = Integer.parseInt(dimMemArr[1]);
                    List<Member> memberList = modelCacheHelper.getMember(getCurrentDimNumber(propName), memNum, memScope);
                    if (memberList != null) {
                        List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        dimMemNums.addAll(memberNumbers);
                    }
                }
                if (!dimMemNums.isEmpty()) {
                    qFilters.add(new QFilter("number", QCP.in, dimMemNums));
                }
            }
        }
    }

    /**
     * Returns the rule's member specs ("number!!scope" strings) allowed for one entry field. Rule
     * detail fields hold them separated by ";" and are named by the field key without "adj", so
     * "adjaccount" reads "account". An empty set means no restriction.
     */
    private Set<String> getRuleDimMembers(DynamicObjectCollection ruleDetailList, String propName, int row) {
        Set<String> dimMemSet = new HashSet<>(16);
        if ("adjentity".equals(propName)) {
            // 获取全部预算组织
            int i = 0;
            // The entity specs of all details are united, while i counts details with no entity
            // list. Example: details "E1!!0" and "E2!!0;E3!!0" give three specs, but a third
            // detail with an empty entity list makes the result empty.
            Set<String> entityMemSet = new HashSet<>(16);
            for (DynamicObject ruleDetail : ruleDetailList) {
                String dimMemberStr = ruleDetail.getString(propName.substring(3));
                if (StringUtils.isEmpty(dimMemberStr)) {
                    i += 1;
                    continue;
                }
                String[] dimMemberArr = dimMemberStr.split(";");
                for (String perDimMem : dimMemberArr) {
                    entityMemSet.add(perDimMem);
                }
            }
            if (i > 0) {
                // 有规则明细未限定预算组织时不过滤
                return dimMemSet;
            }
            dimMemSet.addAll(entityMemSet);
        } else if ("adjaccount".equals(propName)) {
            // 获取符合已选预算组织的预算科目。
            IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
            // The account picker depends on the entity already chosen in this row.
            DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", row);
            String rowEntityMemNum = rowObj.getString("adjentity.number");
            for (DynamicObject ruleDetail : ruleDetailList) {
                Set<String> entityMemSet = new HashSet<>(16);
                String entityMemberStr = ruleDetail.getString("entity");
                // A detail with no entity list contributes its account specs whatever the row's
                // entity is.
                if (StringUtils.isEmpty(entityMemberStr)) {
                    // 包含了全部，则不需要判断预算组织
                    String dimMemberStr = ruleDetail.getString(propName.substring(3));
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        continue;
                    }
                    String[] accMemberArr = dimMemberStr.split(";");
                    for (String perDimMem : accMemberArr) {
                        dimMemSet.add(perDimMem);
                    }
                    continue;
                }
                // A detail with an entity list contributes its accounts only if the row's entity
                // is among the expanded members, or the row has no entity yet. Example: entity
                // "E1!!1" expanding to E1 and E11, with account "A1!!0", gives A1 for a row with
                // entity E11 and nothing for E2.
                String[] dimMemberArr = entityMemberStr.split(";");
                for (String perDimMem : dimMemberArr) {
                    String[] dimMemArr = perDimMem.split("!!");
                    String memNum = dimMemArr[0];
                    int memScope = Integer.parseInt(dimMemArr[1]);
                    List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), memNum, memScope);
                    if (memberList != null) {
                        List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        entityMemSet.addAll(memberNumbers);
                    }
                }
                if (StringUtils.isEmpty(rowEntityMemNum) || entityMemSet.contains(rowEntityMemNum)) {
                    String dimMemberStr = ruleDetail.getString(propName.substring(3));
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        continue;
                    }
                    String[] accMemberArr = dimMemberStr.split(";");
                    for (String perDimMem : accMemberArr) {
                        dimMemSet.add(perDimMem);
                    }
                }
            }
        } else {
            // 度量或自定义维度：获取符合已选预算科目的成员
            IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
            // Metric and custom pickers depend on the row's account in the same way, except that
            // an empty row account matches only details without an account list.
            DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", row);
            String rowAccountMemNum = rowObj.getString("adjaccount.number");
            for (DynamicObject ruleDetail : ruleDetailList) {
                Set<String> accountMemSet = new HashSet<>(16);
                String accountMemberStr = ruleDetail.getString("account");
                if (StringUtils.isEmpty(accountMemberStr)) {
                    //包含全部则不需判断
                    String dimMemberStr = ruleDetail.getString(propName.substring(3));
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        continue;
                    }
                    String[] accMemberArr = dimMemberStr.split(";");
                    for (String perDimMem : accMemberArr) {
                        dimMemSet.add(perDimMem);
                    }
                    continue;
                }
                String[] dimMemberArr = accountMemberStr.split(";");
                for (String perDimMem : dimMemberArr) {
                    String[] dimMemArr = perDimMem.split("!!");
                    String memNum = dimMemArr[0];
                    int memScope = Integer.parseInt(dimMemArr[1]);
                    List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), memNum, memScope);
                    if (memberList != null) {
                        List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        accountMemSet.addAll(memberNumbers);
                    }
                }
                if (accountMemSet.contains(rowAccountMemNum)) {
                    String dimMemberStr = ruleDetail.getString(propName.substring(3));
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        continue;
                    }
                    String[] accMemberArr = dimMemberStr.split(";");
                    for (String perDimMem : accMemberArr) {
                        dimMemSet.add(perDimMem);
                    }
                }
            }
        }
        return dimMemSet;
    }

    @Override
    public void showMetricAndCustomDimValue(Long accountId, int rowNum) {
        // After the inherited handling, metric and each custom field of the account's dataset are
        // filled from the adjust rule whenever the rule allows exactly one leaf member.
        super.showMetricAndCustomDimValue(accountId, rowNum);
        QFilter qFilter = new QFilter("id", QCP.equals, getAdjustRuleId());
        // A rule id of 0, a missing rule or a rule without details leaves the row as the inherited
        // step set it.
        DynamicObject adjustRule = BusinessDataServiceHelper.loadSingleFromCache("bgm_adjustrule", new QFilter[]{qFilter});
        if (adjustRule == null) {
            return;
        }
        DynamicObjectCollection ruleDetailList = adjustRule.getDynamicObjectCollection("entryentity");
        if (ruleDetailList == null || ruleDetailList.size() == 0) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
        List<Object> customDimKeys = rowCustomDims.getAllValOfOneProp("controlkey");
        // Metric is handled first; the rest are the dataset's custom control keys.
        customDimKeys.add(0, "adjmetric");
        Map<String, Long> dimMemMap = new HashMap<>(16);
        for (Object dimKey : customDimKeys) {
            String propName = (String) dimKey;
            // getRuleDimMembers reads the row's account, so the row at rowNum must already hold
            // it.
            Set<String> dimMemSet = getRuleDimMembers(ruleDetailList, propName, rowNum);
            if (!dimMemSet.isEmpty()) {
                List<Long> dimMemIds = new ArrayList<>(16);
                for (String dimMem : dimMemSet) {
                    String[] dimMemArr = dimMem.split("!!");
                    String memNum = dimMemArr[0];
                    int memScope = Integer.parseInt(dimMemArr[1]);
                    List<Member> memberList = modelCacheHelper.getMember(getCurrentDimNumber(propName), memNum, memScope);
                    if (memberList == null) {
                        continue;
                    }
                    for (Member member : memberList) {
                        if (member.isLeaf()) {
                            dimMemIds.add(member.getId());
                        }
                    }
                }
                // Exactly one leaf id sets the field. Zero or several, or no specs at all, set it
                // to null and clear any earlier value. Example: specs resolving to leaves {101}
                // set 101, while {101, 102} clear the field.
                if (dimMemIds.size() == 1) {
                    dimMemMap.put(propName, dimMemIds.get(0));
                } else {
                    dimMemMap.put(propName, null);
                }
            } else {
                dimMemMap.put(propName, null);
            }
        }
        for (Map.Entry<String, Long> dimMem : dimMemMap.entrySet()) {
            getModel().setValue(dimMem.getKey(), dimMem.getValue(), rowNum);
        }
    }

    @Override
    public List<Map<String, String>> getDimList(int beginRowNum, int endRowNum, boolean isNew) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(getModelId(), getFormType(), ModelUtil.isBGModel(getModelId()));
        Long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        DynamicObject dataTypeObj = (DynamicObject) getModel().getValue("datatype");
        DynamicObject changeTypeObj = (DynamicObject) getModel().getValue("changetype");
        DynamicObject versionObj = (DynamicObject) getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        // The model and the four header objects are dereferenced directly, so the header must be
        // complete before this runs.
        String dataTypeNumber = dataTypeObj.getString("number");
        String changeTypeNumber = changeTypeObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");
        List<Map<String, String>> dimList = new ArrayList<>(16);
        for (int i = beginRowNum; i < endRowNum; i++) {
            // Entry rows have no period of their own, so each row yields one map per selected
            // header period, in selection order.
            if (isNew) {
                DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
                Long accountId = rowObj.getLong("adjaccount.id");
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);
                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");
                String metricNumber = rowObj.getString("adjmetric.number");
                for (int j = 0; j < periods.size(); j++) {
                    String periodNumber = periods.get(j).getString("fbasedataid.number");
                    Map<String, String> dimMap = new HashMap<>(16);
                    dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                    dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                    dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                    dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                    dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                    dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                    dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                    dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
                    dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                    for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                        String controlKey = (String) customDim.getValueByPropName("controlkey");
                        // Custom values are keyed by dimension number, and an empty picker is left
                        // out of the map.
                        DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                        if (customDimObj != null) {
                            dimMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                        }
                    }
                    dimList.add(dimMap);
                }
            } else {
                // A detail row already has one period, so it yields exactly one map; its custom
                // fields are read without the adj prefix.
                DynamicObject rowObj = getModel().getEntryRowEntity("adjdetailentity", i);
                Long accountId = rowObj.getLong("account.id");
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);
                String periodNumber = rowObj.getString("budgetperiod.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                String metricNumber = rowObj.getString("metric.number");
                Map<String, String> dimMap = new HashMap<>(16);
                dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    controlKey = controlKey.substring(3);
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        dimMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                    }
                }
                dimList.add(dimMap);
            }
        }
        return dimList;
    }

    private List<CompareDataPojo> getCompareDataList(int beginRowNum, int endRowNum, boolean isNew) {
        // Builds CompareDataPojo entries that parallel the balance query. Each carries its row
        // index, so a matched balance can be written back to that row.
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        Long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        DynamicObject dataTypeObj = (DynamicObject) getModel().getValue("datatype");
        DynamicObject changeTypeObj = (DynamicObject) getModel().getValue("changetype");
        DynamicObject versionObj = (DynamicObject) getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        long model = ((DynamicObject) getModel().getValue("model")).getLong("id");
        long bizmodel = ((DynamicObject) getModel().getValue("bizmodel")).getLong("id");
        String dataTypeNumber = dataTypeObj.getString("number");
        String changeTypeNumber = changeTypeObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");
        List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);
        for (int i = beginRowNum; i < endRowNum; i++) {
            if (isNew) {
                DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
                Long accountId = rowObj.getLong("adjaccount.id");
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);
                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");
                String metricNumber = rowObj.getString("adjmetric.number");
                // For entry rows the periods come from the row's adjbudgetperiod1..n columns,
                // where n is the header period count. Empty columns produce no entry, and the
                // submit value is zero.
                for (int j = 1; j < periods.size() + 1; j++) {
                    DynamicObject periodObj = (DynamicObject) rowObj.get("adjbudgetperiod" + j);
                    if (periodObj != null) {
                        String periodNumber = periodObj.getString("number");
                        CompareDataPojo compareDataPojo = new CompareDataPojo();
                        compareDataPojo.setRow(i);
                        compareDataPojo.setPreiod(periodNumber);
                        compareDataPojo.setDatatypeNumber(dataTypeNumber);
                        compareDataPojo.setChangetypeNumber(changeTypeNumber);
                        compareDataPojo.setVersionNumber(versionNumber);
                        compareDataPojo.setCurrencyNumber(currencyNumber);
                        compareDataPojo.setOrgnumber(entryNumber);
                        compareDataPojo.setAccountNumber(accountNumber);
                        compareDataPojo.setMetricNumber(metricNumber);
                        compareDataPojo.setSubmitValue(BigDecimal.ZERO);
                        compareDataPojo.setModel(model);
                        compareDataPojo.setBizmodel(bizmodel);
                        // 控件标识 - 成员编码
                        Map<String, String> customdimMap = new HashMap<>(16);
                        // 自定义维度编码 - 成员编码
                        Map<String, String> customdimMemberMap = new HashMap<>(16);
                        // customdimMap is keyed by the adj-prefixed control key and
                        // customdimMemberMap by dimension number; both skip empty pickers.
                        for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                            String controlKey = (String) customDim.getValueByPropName("controlkey");
                            DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                            if (customDimObj != null) {
                                customdimMap.put(controlKey, customDimObj.getString("number"));
                                customdimMemberMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                            }
                        }
                        compareDataPojo.setCustomdimMap(customdimMap);
                        compareDataPojo.setCustomdimMemberMap(customdimMemberMap);
                        compareDataPojoList.add(compareDataPojo);
                    }
                }
            } else {
                DynamicObject rowObj = getModel().getEntryRowEntity("adjdetailentity", i);
                Long accountId = rowObj.getLong("account.id");
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);
                String periodNumber = rowObj.getString("budgetperiod.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                String metricNumber = rowObj.getString("metric.number");
                CompareDataPojo compareDataPojo = new CompareDataPojo();
                compareDataPojo.setRow(i);
                compareDataPojo.setPreiod(periodNumber);
                compareDataPojo.setDatatypeNumber(dataTypeNumber);
                compareDataPojo.setChangetypeNumber(changeTypeNumber);
                compareDataPojo.setVersionNumber(versionNumber);
                compareDataPojo.setCurrencyNumber(currencyNumber);
                compareDataPojo.setOrgnumber(entryNumber);
                compareDataPojo.setAccountNumber(accountNumber);
                compareDataPojo.setMetricNumber(metricNumber);
                // Detail rows carry their own submitvalue, and their custom control keys are
                // stripped of the adj prefix before reading.
                compareDataPojo.setSubmitValue(rowObj.getBigDecimal("submitvalue"));
                compareDataPojo.setModel(model);
                compareDataPojo.setBizmodel(bizmodel);
                Map<String, String> customdimMap = new HashMap<>(16);
                Map<String, String> customdimMemberMap = new HashMap<>(16);
                for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    controlKey = controlKey.substring(3);
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        customdimMap.put(controlKey, customDimObj.getString("number"));
                        customdimMemberMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                    }
                }
                compareDataPojo.setCustomdimMap(customdimMap);
                compareDataPojo.setCustomdimMemberMap(customdimMemberMap);
                compareDataPojoList.add(compareDataPojo);
            }
        }
        return compareDataPojoList;
    }

    /**
     * 查询预算余额：不存在混合期间时一次取全部余额，否则按分组查询。
     */
    private Collection<IBudgetBalance> queryBudgetBalance(int beginRowNum, int endRowNum, boolean isNew, List<CompareDataPojo> compareDataPojoList, String formType) {
        // isExitMixturePeriod fills types while it checks dimList, so it must run before either
        // query. Both queries receive the same dimList, types and pojos.
        List<Map<String, String>> dimList = getDimList(beginRowNum, endRowNum, isNew);
        log.info("[OverallBudgetAdjust] queryBudgetBalance dimList={}", dimList.toString());
        Collection<String> types = new ArrayList<>(16);
        if (!AdjustHelper.isExitMixturePeriod(dimList, types)) {
            return AdjustHelper.getBgmAllIbCollection(getModelId(), getBizModelId(), dimList, types, compareDataPojoList, formType);
        }
        return AdjustHelper.queryBgmBalance(getModelId(), getBizModelId(), dimList, types, compareDataPojoList, formType);
    }

    /**
     * Key of the header field that holds the model.
     */
    public String getModelFieldKey() {
        return "model";
    }

    /**
     * Key of the header field read for this range, the business model field.
     */
    public String getBizCtrlRangeKey() {
        return "bizmodel";
    }
}
