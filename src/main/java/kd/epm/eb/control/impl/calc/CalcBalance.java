/*
 * Turns a bill into control parameters and fills each parameter with budget, actual and occupation
 * amounts read from the cube. call runs beforeCalc and then lockDo; callers that lock in between
 * can use that pair directly. queryOrgMember and queryDimensionMember only build parameters, while
 * queryMemberBudget works from member combinations instead of a bill. buildParams picks the first
 * matching scheme and makes one parameter per non-null apply-field value per row. setPeriods
 * derives the months to read from the control setting, and queryValues reads those months.
 * controlParams is shared state: buildParams clears it, but queryMemberBudget appends to it.
 */
package kd.epm.eb.control.impl.calc;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlSchemeUtils;

/**
 * 余额计算：由单据（对象、ID 或字段集合）按维度匹配规则生成控制参数，
 * 取控制规则和控制期间范围，再从多维数据读取预算数、执行数和占用数。
 * <p>
 * 预算侧成员取单据映射后的成员，版本、数据类型、审计线索取控制版本（缺省为 Budget、EntityInput）；
 * 实际侧（控制记录）的版本为 ACTUAL、数据类型为 Actual、审计线索为 EntityInput，变动类型为占用或执行。
 */
public class CalcBalance implements Callable<Collection<IControlParam>> {

    /**
     * These member numbers are written to and read from the cube. The actual pass of queryValues
     * filters on ACTUAL_VERSION, ACTUAL_DATATYPE and ENTITY_INPUT, and on the change types
     * EXECUTE, ACTUAL_CHANGES and OCCUPATION.
     */
    public static final String ACTUAL_VERSION = "ACTUAL";
    public static final String ACTUAL_DATATYPE = "Actual";
    public static final String BUDGET_DATATYPE = "Budget";
    public static final String ENTITY_INPUT = "EntityInput";
    public static final String OCCUPATION = "Occupation";
    public static final String EXECUTE = "Execute";
    public static final String ACTUAL_CHANGES = "ActualChanges";
    public static final String METRIC_MONEY = "Money";

    /**
     * Shared with the caller: the bill's model is registered in its data manager, and the bill
     * number may be written back to it.
     */
    private final IControlParameter parameter;
    private final BgControlData controlData;
    /**
     * May be null, in which case stats come from controlData.
     */
    private final CalcControl calcControl;
    /**
     * Filled by buildParams or queryMemberBudget. lockDo hands out a copy.
     */
    private final List<IControlParam> controlParams = new ArrayList<>();
    /** 单据原组织编码 -> 预算组织成员编码 */
    private final Map<String, String> orgMembers = new LinkedHashMap<>();

    public CalcBalance(IControlParameter parameter, BgControlData controlData, CalcControl calcControl) {
        this.parameter = parameter;
        this.controlData = controlData;
        this.calcControl = calcControl;
    }

    public List<IControlParam> getControlParams() {
        return controlParams;
    }

    private LogStats getStats() {
        if (calcControl != null) {
            return calcControl.getStats();
        }
        // Without stats from either source, each call makes a fresh LogStats, so those messages
        // are not gathered with others.
        return controlData.getStats() != null ? controlData.getStats() : new LogStats("budget-control-log : ");
    }

    @Override
    public Collection<IControlParam> call() {
        // The order is required: queryValues returns early unless setPeriods, called in
        // beforeCalc, has filled the budget periods.
        beforeCalc();
        return lockDo();
    }

    /**
     * 锁外准备：生成控制参数、匹配控制规则和控制期间
     */
    public void beforeCalc() {
        buildParams();
        if (controlParams.isEmpty()) {
            return;
        }
        // setPeriods reads each parameter's setting, so rules are matched first. A parameter
        // without a setting keeps a single-month range.
        BgControlRuleUtils.getInterface().queryControlRule(controlData, controlParams);
        for (IControlParam param : controlParams) {
            setPeriods(param);
        }
    }

    /**
     * 锁内计算：读取各控制参数的预算、执行和占用
     */
    public Collection<IControlParam> lockDo() {
        // No lock is taken here; callers that need one wrap this call.
        for (IControlParam param : controlParams) {
            queryValues(param);
        }
        // A copy is returned so that a later buildParams, which clears controlParams, does not
        // empty the collection already given out.
        return new ArrayList<>(controlParams);
    }

    /**
     * 单据的组织：单据组织编码 -> 预算组织成员编码
     */
    public Map<String, String> queryOrgMember() {
        // Building the parameters is a side effect; it fills orgMembers and replaces
        // controlParams.
        buildParams();
        return orgMembers;
    }

    /**
     * 单据各控制字段对应的维度成员（不取规则和数据）
     */
    public Collection<IControlParam> queryDimensionMember() {
        buildParams();
        return controlParams;
    }

    /**
     * 按维度成员组合查询余额：每个组合一个控制参数；按规则查询时匹配控制规则，否则按月控制
     */
    public Collection<IControlParam> queryMemberBudget() {
        // Casting assumes a member-combination calc parameter; any other type makes the cast fail.
        CalcMemberParameter memberParameter = (CalcMemberParameter) parameter.getCalcParameter();
        BizModel bizModel = controlData.getBizModel();
        parameter.getDataManager().getModel().put(bizModel.getId(), bizModel);
        // One parameter per map. The key "billNumber" is read as the bill number, and other keys
        // are matched by dimension number.
        for (Map<String, String> members : memberParameter.getMembers()) {
            ControlParam param = newParam(bizModel);
            param.setQueryBudget(true);
            param.setBizNumber(members.get("billNumber"));
            param.setControlType(ControlTypeEnum.NOTCONTROL);
            param.setAdjustCheckFlag(parameter.isHasAdjustCheck());
            param.setQueryBalanceAndBudOccFlag(parameter.isHasQueryActControlRuleByBudOcc());
            for (Dimension dimension : bizModel.getDimensions()) {
                String number = members.get(dimension.getNumber());
                // A given member number must exist in the model or findMember throws. A missing
                // one falls back to the budget-side default.
                Member bg = number != null ? findMember(bizModel, dimension, number) : defaultMember(bizModel, dimension, true, null);
                // A given member is also used on the actual side, except for budget-only
                // dimensions. For example, Entity "E1" gives E1 on both sides, while a given
                // Version uses ACTUAL on the actual side.
                Member ac = number != null && !isBudgetOnly(dimension) ? bg : defaultMember(bizModel, dimension, false, bg);
                setMembers(param, bg, ac);
            }
            controlParams.add(param);
        }
        // Control rules are matched only when the member parameter or the control parameter asks
        // for it. Otherwise each parameter gets the default setting.
        if (memberParameter.isHasQuerySetRule() || parameter.isHasQueryActControlRule()) {
            BgControlRuleUtils.getInterface().queryControlRule(controlData, controlParams);
        } else {
            for (IControlParam param : controlParams) {
                param.setSetting(BgControlSetting.createDefault());
            }
        }
        // Periods and values are computed right away, with no lock step between them.
        for (IControlParam param : controlParams) {
            setPeriods(param);
            queryValues(param);
        }
        return controlParams;
    }

    /******************************************************************************************
     * 控制参数
     ******************************************************************************************/

    private void buildParams() {
        // Clearing first keeps repeated calls from duplicating parameters.
        controlParams.clear();
        BizModel bizModel = controlData.getBizModel();
        // Without a model there is nothing to build, and the parameter list stays empty.
        if (bizModel == null) {
            return;
        }
        parameter.getDataManager().getModel().put(bizModel.getId(), bizModel);
        Collection<BgControlScheme> schemes = BgControlSchemeUtils.query(controlData, parameter.getEntityNumber());
        if (schemes.isEmpty()) {
            getStats().addInfo("no control scheme.");
            return;
        }
        List<Map<String, Object>> maps = parameter.getBizObjMaps();
        DynamicObject bill = parameter.getBizObj();
        // The bill is loaded by id only when neither a bill object nor field maps were passed. Its
        // number is copied into the parameter when none is set and the bill has the number field.
        // A missing bill leads to no rows.
        if (bill == null && (maps == null || maps.isEmpty())) {
            bill = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(parameter.getBizId()), parameter.getEntityNumber());
            String numberField = parameter.getBizUtils().getBillNumberField(parameter.getEntityNumber());
            if (bill != null && StringUtils.isEmpty(parameter.getBizNo()) && bill.containsProperty(numberField)) {
                parameter.setBizNo(bill.getString(numberField));
            }
        }
        // Apply fields already set by the caller are kept; they are queried only when the set is
        // empty.
        if (parameter.getDataManager().getApplyFields().isEmpty()) {
            BgControlProcessUtils.queryApplyFields(parameter);
        }
        BgControlScheme scheme = matchScheme(schemes);
        if (scheme == null) {
            getStats().addInfo("no scheme suits the bill.");
            return;
        }
        // The mapping is loaded before createParam calls scheme.mapping on mapped dimensions.
        if (scheme.hasMapping(bizModel)) {
            scheme.loadMapping(bizModel);
        }
        for (String applyField : parameter.getDataManager().getApplyFields()) {
            // Each non-null value becomes one parameter, its text parsed as BigDecimal; for
            // example, 1500.00 gives an amount of 1500.00. A non-numeric value makes the
            // BigDecimal constructor throw.
            for (Row row : getRows(bill, maps, applyField)) {
                Object value = row.get(applyField);
                if (value == null) {
                    continue;
                }
                BigDecimal amount = new BigDecimal(value.toString());
                controlParams.add(createParam(bizModel, scheme, row, applyField, amount));
            }
        }
        getStats().addInfo("controlParams size = " + controlParams.size());
    }

    /**
     * 第一个（按优先级）适用条件与单据相符的维度匹配规则；字段集合传参不判断条件
     */
    private BgControlScheme matchScheme(Collection<BgControlScheme> schemes) {
        // Schemes are tried in the order the query returns them. A scheme without a filter wins at
        // once, and so does any scheme when field maps are passed, since those have no bill id to
        // test.
        for (BgControlScheme scheme : schemes) {
            if (scheme.getFilter() == null || parameter.getBizObjMaps() != null) {
                return scheme;
            }
            // The scheme's filter is narrowed to this bill's id, so the exists query tells whether
            // this bill meets the scheme's condition. Each scheme tried costs one query.
            QFilter filter = scheme.getFilter().copy().and(new QFilter("id", "=", IDUtils.toLong(parameter.getBizId())));
            if (QueryServiceHelper.exists(parameter.getEntityNumber(), new QFilter[] {filter})) {
                return scheme;
            }
        }
        return null;
    }

    /**
     * Shared setup for both entry points. The org unit is set only when controlData has one.
     */
    private ControlParam newParam(BizModel bizModel) {
        ControlParam param = new ControlParam();
        param.setBizModel(bizModel);
        param.setEbByModel(bizModel.isEBByModel());
        param.setBizId(parameter.getBizId());
        param.setBizTime(controlData.getBizTime());
        param.setQueryBudget(parameter.getControlManager().isQueryBalance());
        if (controlData.getBizOrgUnit() != null) {
            param.setOrgUnitObj(true, controlData.getBizOrgUnit());
        }
        return param;
    }

    private ControlParam createParam(BizModel bizModel, BgControlScheme scheme, Row row, String applyField, BigDecimal amount) {
        ControlParam param = newParam(bizModel);
        param.setBizNumber(parameter.getBizNo());
        param.setControlScheme(scheme);
        param.setApplyField(applyField);
        param.setAmount(amount);
        // The amend value starts equal to the amount.
        param.setAmend(amount);
        // queryBalance decides first, giving NOTCONTROL. Otherwise the occupation flag chooses
        // between OCCUPATION and EXECUTE, so when neither flag is set the type is EXECUTE.
        if (parameter.getControlManager().isQueryBalance()) {
            param.setControlType(ControlTypeEnum.NOTCONTROL);
        } else {
            param.setControlType(parameter.getControlManager().isOccupation() ? ControlTypeEnum.OCCUPATION : ControlTypeEnum.EXECUTE);
        }
        // Only entry rows and maps with "entryid" carry an entry id. A map row has no sequence
        // number.
        if (row.entryId != null) {
            param.setEntryId(row.entryId);
            param.setEntrySeq(row.entrySeq);
        }
        // The map fills dimension by dimension and is passed to scheme.mapping, so a mapping sees
        // the field values of the dimensions handled before it.
        Map<String, Object> propValues = new HashMap<>();
        param.setPropValueMap(propValues);
        // The date comes from the scheme's period field. When that field is missing, empty or
        // unparsable, the business time is used.
        Date date = toDate(row.get(scheme.getPeriodFields()));
        if (date == null) {
            date = controlData.getBizTime();
        }
        for (Dimension dimension : bizModel.getDimensions()) {
            String field = getField(scheme, dimension);
            Member bg;
            Member ac = null;
            if (field != null) {
                String number = toNumber(row.get(field));
                propValues.put(field, number);
                // An empty value is allowed only for user-defined dimensions that have a none
                // member. Any other dimension, or one without a none member, makes the bill fail
                // with a business error.
                if (StringUtils.isEmpty(number)) {
                    bg = BgDimensionServiceHelper.hasUserDefinedDimension(dimension) ? noneMember(dimension) : null;
                    if (bg == null) {
                        throw new KDBizException(ResManager.loadResFormat("单据字段(%1)没有值，不能确定维度(%2)的成员。",
                                "CalcBalance_0", "epm-eb-business", field, dimension.getNumber()));
                    }
                    param.setHasNoneMember(dimension.getNumber());
                } else if (scheme.getHasMappings().containsKey(dimension.getNumber())) {
                    Member source = new Member(null, number, number);
                    source.setDimension(dimension);
                    // The mapping returns the budget-side member first and the actual-side member
                    // second, and both must be found.
                    Member[] mapped = scheme.mapping(true, source, propValues);
                    if (mapped[0] == null || mapped[1] == null) {
                        throw new KDBizException(ResManager.loadResFormat("维度(%1)的成员(%2)没有映射的预算成员。",
                                "CalcBalance_1", "epm-eb-business", dimension.getNumber(), number));
                    }
                    bg = withDimension(mapped[0], dimension);
                    ac = withDimension(mapped[1], dimension);
                } else {
                    bg = findMember(bizModel, dimension, number);
                }
                // bg is never null here. Example: bill org "ORG01" mapped to "E100" records ORG01
                // -> E100.
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    orgMembers.put(number, bg.getNumber());
                }
            } else if (isPeriodDimension(dimension)) {
                // The period members come from the date: 2026-05-12 gives FY2026 for Year, M05 for
                // Period, and FY2026.M05 for BudgetPeriod.
                bg = findMember(bizModel, dimension, periodNumber(bizModel, dimension, date));
            } else if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()) && scheme.getMetricField() != null) {
                bg = findMember(bizModel, dimension, scheme.getMetricField().getNumber());
            } else {
                // A user-defined dimension without a field on the scheme also ends here and gets
                // its none member.
                bg = defaultMember(bizModel, dimension, true, null);
            }
            // Mapped dimensions already have an actual-side member. Budget-only dimensions take
            // the actual default, and all others share the budget member.
            if (ac == null) {
                ac = isBudgetOnly(dimension) ? defaultMember(bizModel, dimension, false, bg) : bg;
            }
            setMembers(param, bg, ac);
        }
        return param;
    }

    private void setMembers(ControlParam param, Member bg, Member ac) {
        // A null budget member, as on the budget side of ChangeType, leaves that dimension unset.
        if (bg != null) {
            param.setMember(true, bg);
            // For Entity and Account, the requested member is the actual-side member when one
            // exists, otherwise the budget-side member.
            if (SysDimensionEnum.Entity.getNumber().equals(bg.getDimension().getNumber())
                    || SysDimensionEnum.Account.getNumber().equals(bg.getDimension().getNumber())) {
                param.setReqMember(ac != null ? ac : bg);
            }
        }
        if (ac != null) {
            param.setMember(false, ac);
        }
    }

    /**
     * 单据上对应维度的字段：组织、科目、币种、变动类型（有设置时）、自定义维度
     */
    private String getField(BgControlScheme scheme, Dimension dimension) {
        // A null result means the bill supplies no value for this dimension, and createParam then
        // derives the member.
        String number = dimension.getNumber();
        if (SysDimensionEnum.Entity.getNumber().equals(number)) {
            return scheme.getOrgUnitFields();
        } else if (SysDimensionEnum.Account.getNumber().equals(number)) {
            return scheme.getAccountFields();
        } else if (SysDimensionEnum.Currency.getNumber().equals(number)) {
            return scheme.getCurrencyFields();
        } else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
            // The scheme's map may lack this dimension's key, which also gives null.
            return scheme.getUserDefendPropMap().get(BgControlScheme.getUserDefendKey(dimension));
        }
        return null;
    }

    /**
     * 预算侧与实际侧成员不同的维度：版本、数据类型、审计线索、变动类型
     */
    private boolean isBudgetOnly(Dimension dimension) {
        // Only these four dimensions take different members on the budget and actual sides.
        String number = dimension.getNumber();
        return SysDimensionEnum.Version.getNumber().equals(number) || SysDimensionEnum.DataType.getNumber().equals(number)
                || SysDimensionEnum.AuditTrail.getNumber().equals(number) || SysDimensionEnum.ChangeType.getNumber().equals(number);
    }

    private boolean isPeriodDimension(Dimension dimension) {
        String number = dimension.getNumber();
        return SysDimensionEnum.Year.getNumber().equals(number) || SysDimensionEnum.Period.getNumber().equals(number)
                || SysDimensionEnum.BudgetPeriod.getNumber().equals(number);
    }

    /**
     * 年 FY2026；期间 M05；预算期间 FY2026.M05
     */
    private String periodNumber(BizModel bizModel, Dimension dimension, Date date) {
        // Calendar months count from zero, hence the +1 before zero-padding to two digits.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String year = "FY" + calendar.get(Calendar.YEAR);
        String month = String.format("M%02d", calendar.get(Calendar.MONTH) + 1);
        if (SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())) {
            return year;
        } else if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) {
            return month;
        }
        return year + "." + month;
    }

    /**
     * 单据不提供的维度：预算侧取控制版本的版本、数据类型、审计线索，度量取 Money，其余取“无”成员；
     * 实际侧版本为 ACTUAL、数据类型 Actual、审计线索 EntityInput、变动类型按占用或执行
     */
    private Member defaultMember(BizModel bizModel, Dimension dimension, boolean isBgObj, Member bgMember) {
        // On the budget side, Version is the model's start version, DataType and AuditTrail come
        // from the control version, ChangeType is null, Metric is Money, and any other dimension
        // gets its none member. On the actual side, those first four use the fixed actual numbers,
        // Metric is Money, and any other dimension reuses bgMember.
        String dim = dimension.getNumber();
        String number = null;
        if (SysDimensionEnum.Version.getNumber().equals(dim)) {
            number = isBgObj ? (bizModel.getStartVersion() != null ? bizModel.getStartVersion().getString("number") : null) : ACTUAL_VERSION;
        } else if (SysDimensionEnum.DataType.getNumber().equals(dim)) {
            number = isBgObj ? controlVersionMember(bizModel, "fdatatype", SysDimensionEnum.DataType, BUDGET_DATATYPE) : ACTUAL_DATATYPE;
        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dim)) {
            number = isBgObj ? controlVersionMember(bizModel, "faudittrail", SysDimensionEnum.AuditTrail, ENTITY_INPUT) : ENTITY_INPUT;
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(dim)) {
            if (isBgObj) {
                // With no budget-side ChangeType member, the budget pass of queryValues leaves
                // ChangeType unfiltered.
                return null;
            }
            number = parameter.getControlManager().isOccupation() ? OCCUPATION : EXECUTE;
        } else if (SysDimensionEnum.Metric.getNumber().equals(dim)) {
            number = METRIC_MONEY;
        } else if (!isBgObj) {
            return bgMember;
        }
        // This is reached when the model has no start version; the none member is used instead.
        if (number == null) {
            return noneMember(dimension);
        }
        return findMember(bizModel, dimension, number);
    }

    /**
     * Keyed by column only, which is enough because each column is always asked for with the same
     * dimension and default.
     */
    private final Map<String, String> controlVersionMembers = new HashMap<>();

    /**
     * 控制版本（t_eb_controlversion）上设置的成员编码，未设置时取缺省编码
     */
    private String controlVersionMember(BizModel bizModel, String column, SysDimensionEnum dim, String defaultNumber) {
        return controlVersionMembers.computeIfAbsent(column, f -> {
            // Without a control version, the default number is used and no query runs.
            if (IDUtils.isNull(bizModel.getControlManagerId()) || bizModel.getControlManagerId() == 0L) {
                return defaultNumber;
            }
            Long memberId = null;
            try (kd.bos.algo.DataSet ds = kd.bos.db.DB.queryDataSet("queryControlVersion", kd.epm.eb.common.constant.BgBaseConstant.epm,
                    "select " + column + " from t_eb_controlversion where fid = ?", new Object[] {bizModel.getControlManagerId()})) {
                // Only the first row is read.
                if (ds != null && ds.hasNext()) {
                    memberId = ds.next().getLong(column);
                }
            }
            // A zero or null id, or an id that is not in the model cache, falls back to the
            // default number.
            kd.epm.eb.common.cache.impl.Member member = memberId == null || memberId == 0L ? null
                    : bizModel.getModelCache().getMember(dim.getNumber(), memberId);
            return member == null ? defaultNumber : member.getNumber();
        });
    }

    private Member noneMember(Dimension dimension) {
        // May return null when the dimension has no none member; callers treat that as an error or
        // leave the member unset.
        Member none = BgDimensionServiceHelper.getNoneMember(dimension);
        return none == null ? null : withDimension(none, dimension);
    }

    private Member findMember(BizModel bizModel, Dimension dimension, String number) {
        IModelCacheHelper modelCache = bizModel.getModelCache();
        kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimension.getNumber(), number);
        if (member == null) {
            // An unknown number is a business error naming the model, the dimension and the
            // number.
            throw new KDBizException(ResManager.loadResFormat("预算体系(%1)的维度(%2)不存在成员(%3)。", "CalcBalance_2",
                    "epm-eb-business", bizModel.getNumber(), dimension.getNumber(), number));
        }
        return withDimension(Member.loadFormCache(member), dimension);
    }

    private static Member withDimension(Member member, Dimension dimension) {
        // Changes and returns the same instance. longNumber falls back to the plain number when it
        // is absent.
        member.setDimension(dimension);
        if (member.getLongNumber() == null) {
            member.setLongNumber(member.getNumber());
        }
        return member;
    }

    /******************************************************************************************
     * 控制期间与数据
     ******************************************************************************************/

    /**
     * 控制期间范围：按月为当期；按季、半年为所在季、半年的各月；按年及按年度累计为全年各月
     */
    private void setPeriods(IControlParam param) {
        BizModel bizModel = param.getBizModel();
        Member period = param.getPeriod(true);
        // With no budget-side period member, the period lists stay as they are and nothing is
        // added to the actual periods.
        if (period == null) {
            return;
        }
        Member year = param.getYear(true);
        // Model-based systems take the year from the Year member, or "" when there is none. Other
        // systems take the text before the first dot of the budget period, so "FY2026.M05" gives
        // "FY2026".
        String yearNumber = bizModel.isEBByModel() ? (year == null ? "" : year.getNumber()) : period.getNumber().split("\\.")[0];
        int month = monthOf(period.getNumber());
        int from = month;
        int to = month;
        if (month > 0 && param.getSetting() != null && param.getSetting().getSettingType() != null) {
            switch (param.getSetting().getSettingType()) {
                case QUARTER:
                case QUARTER_ADDUP:
                    // Quarter example: month 5 gives from = (4 / 3) * 3 + 1 = 4 and to = 6, so the
                    // range is April to June.
                    from = (month - 1) / 3 * 3 + 1;
                    to = from + 2;
                    break;
                case HALFYEAR:
                case HALFYEAR_ADDUP:
                case QUARTER_HALFYEAR_ADDUP:
                    // Half-year example: month 5 gives months 1 to 6, and month 8 gives (7 / 6) *
                    // 6 + 1 = 7 through 12.
                    from = (month - 1) / 6 * 6 + 1;
                    to = from + 5;
                    break;
                case YEAR:
                case MONTH_ADDUP:
                case MONTH_BY_YEAR_CURR_GROSS:
                    from = 1;
                    to = 12;
                    break;
                // Any other setting type keeps only the current month.
                default:
                    break;
            }
        }
        // Clearing keeps repeated calls from adding the periods twice.
        param.getBgPeriod().clear();
        param.getAcPeriod().clear();
        for (int m = from; m <= to; m++) {
            // When no month can be read, from and to are both 0, so the loop runs once with the
            // period number unchanged. Otherwise, for systems that are not model-based, each month
            // gets the year prefix, as in "FY2026.M04".
            String number = month <= 0 ? period.getNumber() : String.format("M%02d", m);
            if (!bizModel.isEBByModel() && month > 0) {
                number = yearNumber + "." + number;
            }
            // The same [year, period] list is added to both the budget and the actual periods.
            List<String> item = Arrays.asList(yearNumber, number);
            param.getBgPeriod().add(item);
            param.getAcPeriod().add(item);
        }
        // The key has the same form queryValues uses for amounts: "FY2026_M05" when model-based,
        // "FY2026.M05" otherwise.
        String current = bizModel.isEBByModel() ? yearNumber + "_" + period.getNumber() : period.getNumber();
        param.getHasActualPeriods().add(current);
    }

    private static int monthOf(String periodNumber) {
        // Takes the digits after the last 'M'. "FY2026.M05" gives 5, while "FY2026" or a quarter
        // number with no 'M' gives 0.
        int index = periodNumber.lastIndexOf('M');
        if (index < 0) {
            return 0;
        }
        try {
            return Integer.parseInt(periodNumber.substring(index + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 读取控制期间内的预算数（预算侧成员），以及同一组合的执行、实际变动和占用（实际侧的版本、数据类型、审计线索）
     */
    private void queryValues(IControlParam param) {
        BizModel bizModel = param.getBizModel();
        // Parameters whose periods were never set are left without values.
        if (param.getBgPeriod().isEmpty()) {
            return;
        }
        param.getBudgetValues().clear();
        param.getActualValues().clear();
        param.getBudgetOccupationValues().clear();
        String[] dims = bizModel.getDimensionArrays();
        Set<String> years = new LinkedHashSet<>();
        Set<String> periods = new LinkedHashSet<>();
        // The filter covers every combination of the collected years and periods, not only the
        // listed pairs.
        for (List<String> item : param.getBgPeriod()) {
            years.add(item.get(0));
            periods.add(item.get(1));
        }
        // Pass 0 reads the budget with the budget-side members. Pass 1 reads execution, actual
        // changes and occupation with the fixed actual version, data type and audit trail.
        for (int pass = 0; pass < 2; pass++) {
            boolean budget = pass == 0;
            SelectCommandInfo query = new SelectCommandInfo();
            query.addDims(dims);
            query.addMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
            query.setExcludeNull(true);
            for (String dim : dims) {
                if (SysDimensionEnum.Year.getNumber().equals(dim)) {
                    query.addFilter(dim, years.toArray(new String[0]));
                } else if (SysDimensionEnum.Period.getNumber().equals(dim) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                    query.addFilter(dim, periods.toArray(new String[0]));
                } else if (SysDimensionEnum.ChangeType.getNumber().equals(dim)) {
                    if (!budget) {
                        query.addFilter(dim, new String[] {EXECUTE, ACTUAL_CHANGES, OCCUPATION});
                    }
                } else if (!budget && SysDimensionEnum.Version.getNumber().equals(dim)) {
                    query.addFilter(dim, new String[] {ACTUAL_VERSION});
                } else if (!budget && SysDimensionEnum.DataType.getNumber().equals(dim)) {
                    query.addFilter(dim, new String[] {ACTUAL_DATATYPE});
                } else if (!budget && SysDimensionEnum.AuditTrail.getNumber().equals(dim)) {
                    query.addFilter(dim, new String[] {ENTITY_INPUT});
                } else {
                    // Both passes filter the remaining dimensions on the budget-side member. A
                    // dimension without one stays unfiltered.
                    Member member = param.getMember(true, dim);
                    if (member != null) {
                        query.addFilter(dim, new String[] {member.getNumber()});
                    }
                }
            }
            List<String> dimList = Arrays.asList(dims);
            // Each reader row holds the measure at index 0, followed by the dimensions in dims
            // order, hence the +1 offsets below.
            int yearIndex = dimList.indexOf(SysDimensionEnum.Year.getNumber());
            int periodIndex = dimList.indexOf(bizModel.isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber());
            int ctIndex = dimList.indexOf(SysDimensionEnum.ChangeType.getNumber());
            try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(bizModel.getModelCache().getModelobj(), null, query, true, getStats())) {
                while (reader.hasNext()) {
                    Object[] row = reader.next();
                    // Rows without a value, or a model lacking the period dimension, add nothing.
                    if (row[0] == null || periodIndex < 0) {
                        continue;
                    }
                    BigDecimal value = new BigDecimal(row[0].toString());
                    String period = (String) row[periodIndex + 1];
                    String fullPeriod = bizModel.isEBByModel() ? row[yearIndex + 1] + "_" + period : period;
                    if (budget) {
                        param.getBudgetValues().merge(fullPeriod, value, BigDecimal::add);
                    } else {
                        // Without a ChangeType dimension, every actual row counts as Execute.
                        String changeType = ctIndex < 0 ? EXECUTE : (String) row[ctIndex + 1];
                        if (OCCUPATION.equals(changeType)) {
                            // Occupation is stored with its sign flipped; for example, a cube
                            // value of 200 adds -200 to that period.
                            param.getBudgetOccupationValues().merge(fullPeriod, value.negate(), BigDecimal::add);
                        } else {
                            // Other change types are summed per change type and then per period.
                            param.getActualValues().computeIfAbsent(changeType, f -> new HashMap<>()).merge(fullPeriod, value, BigDecimal::add);
                        }
                    }
                }
            }
        }
    }

    /******************************************************************************************
     * 单据行
     ******************************************************************************************/

    /**
     * 单据的一行数据：表头，或某分录行（字段以分录标识开头时取分录行，其余取表头）；字段集合传参时为一个字段集合
     */
    private static class Row {
        /**
         * Only one of the two sources is used: the field map when one is given, otherwise the bill
         * with an optional entry row.
         */
        private final DynamicObject bill;
        private final DynamicObject entry;
        private final String entryName;
        private final Map<String, Object> map;
        private Long entryId;
        private Integer entrySeq;

        Row(DynamicObject bill, DynamicObject entry, String entryName, Map<String, Object> map) {
            this.bill = bill;
            this.entry = entry;
            this.entryName = entryName;
            this.map = map;
        }

        Object get(String field) {
            if (field == null) {
                return null;
            }
            if (map != null) {
                // Map lookups try "field.number", then "field", then the last path segment. For
                // example, "entry.org" tries "entry.org.number", then "entry.org", then "org".
                Object value = map.get(field + ".number");
                if (value == null) {
                    value = map.get(field);
                }
                if (value == null && field.contains(".")) {
                    value = map.get(field.substring(field.lastIndexOf('.') + 1));
                }
                return value;
            }
            // A field prefixed with this row's entry name is read from the entry with the prefix
            // removed. Any other field is read from the bill header.
            if (entry != null && field.startsWith(entryName + ".")) {
                return getPath(entry, field.substring(entryName.length() + 1));
            }
            return getPath(bill, field);
        }

        private static Object getPath(DynamicObject obj, String path) {
            return obj.get(path);
        }
    }

    private List<Row> getRows(DynamicObject bill, List<Map<String, Object>> maps, String applyField) {
        List<Row> rows = new ArrayList<>();
        // With field maps, every map becomes a row, whatever the apply field, and "entryid" is
        // optional.
        if (maps != null && !maps.isEmpty()) {
            for (Map<String, Object> map : maps) {
                Row row = new Row(null, null, null, map);
                Object entryId = map.get("entryid");
                if (entryId != null) {
                    row.entryId = IDUtils.toLong(entryId);
                }
                rows.add(row);
            }
            return rows;
        }
        // A bill that could not be loaded yields no rows.
        if (bill == null) {
            return rows;
        }
        // The entry name is the text before the first dot, so "entryentity.amount" gives
        // "entryentity". When that property is not a collection, one header row is used.
        int dot = applyField.indexOf('.');
        String entryName = dot > 0 ? applyField.substring(0, dot) : null;
        Object entries = entryName == null ? null : bill.get(entryName);
        if (entries instanceof DynamicObjectCollection) {
            int seq = 0;
            for (DynamicObject entry : (DynamicObjectCollection) entries) {
                Row row = new Row(bill, entry, entryName, null);
                row.entryId = entry.getLong("id");
                // The sequence counts every entry, starting at 1, before filtering by entry id, so
                // it reflects the entry's position in the bill.
                row.entrySeq = ++seq;
                // When an entry id is given, only that entry's row is kept.
                if (StringUtils.isEmpty(parameter.getEntryId()) || parameter.getEntryId().equals(String.valueOf(row.entryId))) {
                    rows.add(row);
                }
            }
        } else {
            rows.add(new Row(bill, null, null, null));
        }
        return rows;
    }

    private static String toNumber(Object value) {
        if (value == null) {
            return null;
        }
        // A referenced object contributes its "number" property, and any other value its string
        // form.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("number");
        }
        return value.toString();
    }

    /**
     * Accepts a Timestamp, a Date, epoch milliseconds as a Long, or a "yyyy-MM-dd" string. Any
     * other type, or a string that cannot be parsed, gives null.
     */
    private static Date toDate(Object value) {
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        } else if (value instanceof Date) {
            return (Date) value;
        } else if (value instanceof Long) {
            return new Date((Long) value);
        } else if (value instanceof String) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
