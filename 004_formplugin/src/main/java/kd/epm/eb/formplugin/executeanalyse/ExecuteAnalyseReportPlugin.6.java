package kd.epm.eb.formplugin.executeanalyse;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

    private DynamicObject scheme = null;

    private SchemeDimension schemeDimension = null;

    private Map<String, Map<String, String>> dimKeyMap = null;

    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);


    /**
     * 获取有权限的各维度成员编码
     *
     * @param errDimInput 无有效输入的维度集合
     * @return 返回维度-成员集合
     */
    private Map<String, List<String>> getQueryDimRange(List<String> errDimInput) {
        // queryParam maps each filter control key to the dimension number it filters.
        Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
        Map<String, String> queryParam = dimKeyMap.get("queryParam");
        Map<String, List<String>> queryInfo = new HashMap<>(16);
        Long modelId = getModelId();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        Long bizModelId = instance.getBizModelId(getDataSetId());
        // The first column dimension is the one whose selection is capped below.
        Dimension dimension = getSchemeDimension().getColDimensions().get(0);
        for (Map.Entry<String, String> param : queryParam.entrySet()) {
            String controlKey = param.getKey();
            String dimKey = param.getValue();
            boolean isSysDim = true;
            SysDimensionEnum sysDimension =
                    SysDimensionEnum.getEnumByNumber(dimKey);
            // The Project dimension is treated as non-system here, so selecting its root member
            // still counts as a valid input.
            if (sysDimension == null || sysDimension == SysDimensionEnum.Project) {
                isSysDim = false;
            }
            Object value = getModel().getValue(controlKey);
            // 获取维度权限集合
            Set<Long> permMemberIds =
                    DimMembPermHelper.getPermMembIds(dimKey, modelId, bizModelId, DataPermTypeEnum.READ, true);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection dimMembers = (DynamicObjectCollection) value;
                // 维度成员为空,或者选中为根,没有选择成员,不用判断权限
                if (dimMembers.size() == 0 ||
                        (isSysDim && containsRootMember(dimMembers, dimKey))) {
                    errDimInput.add(dimKey);
                    continue;
                }
                List<String> dimMemberNums = new ArrayList<>(16);
                dimMembers.forEach(e -> {
                    if ((permMemberIds == null || permMemberIds.contains(e.getLong("fbasedataid.id"))) &&
                            !(dimKey.equals(dimension.getNumber()) && dimMemberNums.size() >= 100)) {
                        dimMemberNums.add(e.getString("fbasedataid.number"));
                    }
                });
                if (dimMemberNums.size() == 0) {
                    errDimInput.add(dimKey);
                } else {
                    queryInfo.put(dimKey, dimMemberNums);
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject dimMember = (DynamicObject) value;
                // A single-value field is rejected when a system dimension has its root selected
                // (the member number equals the dimension number) or when the member is outside a
                // non-null permission set.
                if (((isSysDim && dimKey.equals(dimMember.getString("number"))) ||
                        (permMemberIds != null && !permMemberIds.contains(dimMember.getLong("id"))))) {
                    errDimInput.add(dimKey);
                } else {
                    queryInfo.put(dimKey, Collections.singletonList(dimMember.getString("number")));
                }
            } else {
                // A null value or an unexpected type also counts as missing input for that
                // dimension.
                errDimInput.add(dimKey);
            }
        }
        return queryInfo;
    }

    /**
     * The root member is recognised by its number being equal to the dimension number.
     */
    private boolean containsRootMember(DynamicObjectCollection dimMembers, String dimKey) {
        for (DynamicObject dimMember : dimMembers) {
            String memberNumber = dimMember.getString("fbasedataid.number");
            if (dimKey.equals(memberNumber)) {
                return true;
            }
        }
        return false;
    }


    /**
     * The selected budget periods are merged with the cumulative-range periods. The set removes
     * duplicates but does not keep order.
     */
    private void addAmountPeriodRange(Map<String, List<String>> queryParam, Set<String> amountPeriod) {
        List<String> members = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Set<String> periods = new HashSet<>(amountPeriod);
        periods.addAll(members);
        queryParam.put(SysDimensionEnum.BudgetPeriod.getNumber(), new ArrayList<>(periods));
    }


    private Set<String> getAmountPeriods() {
        Set<String> amountPeriod = new HashSet<>(16);
        Object amountRange = getModel().getValue("amountrange");
        // Cumulative periods are only computed when totals are shown and the amount range flag is
        // on.
        if (showTotal() && Convert.toBool(amountRange, false)) {
            Object period_pre = getModel().getValue("range_pre");
            Object period_after = getModel().getValue("range_after");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            String minNumber = getMinOrMaxPeriodNumber(period_pre, modelCacheHelper, true);
            String maxNumber = getMinOrMaxPeriodNumber(period_after, modelCacheHelper, false);
            if (minNumber == null || maxNumber == null) {
                throw new KDBizException(ResManager.loadKDString("累计数范围设置错误，请重新选择",
                        "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin"));
            }

            // Period numbers are compared as strings, so the range check only holds when numbers
            // sort lexicographically in period order.
            if (minNumber.compareTo(maxNumber) > 0) {
                throw new KDBizException(ResManager.loadKDString("累计数范围设置错误，请重新选择",
                        "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin"));
            }
            // The result holds both endpoints plus every period strictly between them. When totals
            // are off, it is an empty set.
            amountPeriod.add(minNumber);
            amountPeriod.add(maxNumber);
            amountPeriod.addAll(getBetweenPeriods(modelCacheHelper, minNumber, maxNumber));
            // The casts in cacheTotal are reached only after getMinOrMaxPeriodNumber has rejected
            // null periods.
            cacheTotal(period_pre, period_after);
            cacheAmountPeriods(amountPeriod);
        }
        return amountPeriod;
    }


    private void cacheTotal(Object period_pre, Object period_after) {
        Map<String, String> periodRange = new HashMap<>(16);
        periodRange.put("period_pre", ((DynamicObject) period_pre).getString("number"));
        periodRange.put("period_after", ((DynamicObject) period_after).getString("number"));
        this.getPageCache().put("periodRange", SerializationUtils.toJsonString(periodRange));
    }


    /**
     * A leaf period returns its own number. A parent returns the smallest or largest number among
     * its detail members by string order, or null when it has none, which the caller turns into an
     * error.
     */
    private String getMinOrMaxPeriodNumber(Object period, IModelCacheHelper modelCacheHelper, boolean isMin) {
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("累计数范围不能设置为空，请重新选择",
                    "ExecuteAnalyseReportPlugin_13", "epm-eb-formplugin"));
        }

        DynamicObject periodDynamic = (DynamicObject) period;
        boolean isLeaf = periodDynamic.getBoolean("isleaf");
        if (isLeaf) {
            return periodDynamic.getString("number");
        }

        List<kd.epm.eb.common.cache.impl.Member> members =
                modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                        periodDynamic.getString("number"), RangeEnum.ALL_DETAIL.getIndex());
        String periodNumber = null;
        for (kd.epm.eb.common.cache.impl.Member member : members) {
            String number = member.getNumber();
            if (periodNumber == null) {
                periodNumber = number;
                continue;
            }
            if (isMin && periodNumber.compareTo(number) > 0) {
                periodNumber = number;
            } else if (!isMin && periodNumber.compareTo(number) < 0) {
                periodNumber = number;
            }
        }

        return periodNumber;
    }

    /**
     * Only detail periods under the scheme's own period members are considered, and min and max
     * themselves are excluded because the comparisons are strict.
     */
    private Set<String> getBetweenPeriods(IModelCacheHelper modelCacheHelper, String minNumber, String maxNumber) {
        SchemeDimension schemeDimension = getSchemeDimension();
        Dimension dimension = getPeriodDimension(schemeDimension.getColDimensions(), schemeDimension.getRowDimensions());
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取期间维度失败",
                    "ExecuteAnalyseReportPlugin_14", "epm-eb-formplugin"));
        }

        Set<String> periods = new HashSet<>(16);
        List<kd.epm.eb.common.model.Member> members = dimension.getMembers();
        members.forEach(e -> {
            List<kd.epm.eb.common.cache.impl.Member> detailMembers = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), e.getNumber(),
                    RangeEnum.ALL_DETAIL.getIndex());
            // Overlapping parent members can yield the same detail period; the set removes the
            // duplicates.
            detailMembers.stream().filter(k -> k.getNumber().compareTo(minNumber) > 0 && k.getNumber().compareTo(maxNumber) < 0)
                    .forEach(k -> periods.add(k.getNumber()));
        });
        return periods;
    }

    /**
     * 更新列头动态列
     */
    private void updateGridColumns() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
        EntryAp entryAp = getEntryAp(dimKeyMap, getSchemeDimension(),
                schemeColSettings, null);
        // Columns are rebuilt first, then the key map is cached, then fields are hidden, because
        // hiding works on the rebuilt grid.
        ExecuteAnalyseUtil.getInstance().updateGridColumns(entryAp, this.getView(), "entryentity1");
        // 刷新缓存
        cacheDimKeyToMap(null, dimKeyMap);
        // 设置部分分录字段不显示
        setEntryUnVisible();
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        // When the page check fails, the F7 is cancelled.
        if (!check(null)) {
            event.setCancel(true);
            return;
        }

        String controlKey = event.getProperty().getName();
        Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
        Map<String, String> queryParam = dimKeyMap.get("queryParam");
        // 获取维度编码:业务建模模式
        String dimKey = queryParam.get(controlKey);
        String afterRange = null;
        boolean isPreRange = false;
        boolean isAfterRange = false;
        // The range_pre and range_after controls are not in queryParam, so they are mapped to the
        // budget period dimension here.
        if (dimKey == null && (controlKey.equals("range_pre") || controlKey.equals("range_after"))) {
            dimKey = SysDimensionEnum.BudgetPeriod.getNumber();
            if ("range_pre".equals(controlKey)) {
                // 累计开始
                isPreRange = true;
                // The start-of-range F7 is limited to the same-year periods up to the current end
                // value. When no end is chosen, afterRange stays null.
                Object range_after = getModel().getValue("range_after");
                if (range_after instanceof DynamicObject) {
                    afterRange = ((DynamicObject) range_after).getString("number");
                }
            } else {
                isAfterRange = true;
            }

        }

        long dataSetId = getDataSetId();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        Long bizModelId = instance.getBizModelId(dataSetId);

        if (dimKey == null) {
            return;
        }
        Object source = event.getSource();
        if (!(source instanceof BasedataEdit)) {
            return;
        }
        BasedataEdit basedataEdit = (BasedataEdit) source;

        Long modelId = this.getModelId();

        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                NewF7Utils.getDimension(modelId, dimKey), ListSelectedRow.class.getName());
        if (basedataEdit instanceof MulBasedataEdit) {
            f7Param.setMultiSelect(true);
        }
        f7Param.setBusModelId(bizModelId);
        f7Param.setDatasetId(dataSetId);

        // Only dimensions missing from SysDimensionEnum may select the root. Project is in the
        // enum, so its root stays unselectable here.
        f7Param.setCanSelectRoot(false);
        // 不在系统维度中，即为扩展维度，可选根节点
        if (SysDimensionEnum.getEnumByNumber(dimKey) == null) {
            f7Param.setCanSelectRoot(true);
        }
        if (!isPreRange && !isAfterRange) {
            // Ordinary dimensions may only pick members inside the scheme's configured ranges.
            f7Param.setSelectRangeIds(getViewDimMembers(dimKey, bizModelId));
        } else {
            QFilter rangeQFilter = null;
            if (isPreRange) {
                // 累计开始
                rangeQFilter = getPreRangeQFilter(afterRange, modelId);
            } else {
                // 累计结束

                String singleYearMaxMember = getSingleYearMaxMember();

                // The end-of-range F7 cannot be limited without a year boundary, so it fails
                // instead of opening unfiltered.
                if (singleYearMaxMember == null) {
                    throw new KDBizException("error");
                }
                rangeQFilter = getPreRangeQFilter(singleYearMaxMember, modelId);
            }
            f7Param.addCustomCommFilter(rangeQFilter);
        }

        {
            // The special member list from the page cache narrows the F7 further, in addition to
            // any range filter.
            List<QFilter> cusFilters = new ArrayList<>();
            addSpecialQFilter(cusFilters, dimKey);
            if (!cusFilters.isEmpty()) {
                f7Param.addCustomCommFilter(cusFilters);
            }
        }

        NewF7Utils.openF7(event, f7Param);
    }

    private void addSpecialQFilter(List<QFilter> qs, String dimKey) {
        Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
        if (specialMemberMap == null) {
            return;
        }
        List<String> memberList = specialMemberMap.get(dimKey);
        if (memberList == null) {
            return;
        }
        qs.add(new QFilter("number", "in", memberList));
    }

    /**
     * A missing and an empty map both return null, so callers treat both as "no extra
     * restriction".
     */
    private Map<String, List<String>> getSpecialMemberMap() {
        String specialMemberMapJson = getPageCache().get("specialMemberMap");
        if (StringUtils.isEmpty(specialMemberMapJson)) {
            return null;
        }
        Map<String, List<String>> specialMemberMap = (Map<String, List<String>>)
                SerializationUtils.fromJsonString(specialMemberMapJson, HashMap.class);

        if (specialMemberMap.size() == 0) {
            return null;
        }
        return specialMemberMap;
    }


    private List<Object> getCurSelectMembers(String controlKey) {
        List<Object> memberIds = new ArrayList<>(16);
        Object value = getModel().getValue(controlKey);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection members = (DynamicObjectCollection) value;
            members.forEach(e -> memberIds.add(e.getLong("fbasedataid_id")));
        } else if (value instanceof DynamicObject) {
            memberIds.add(((DynamicObject) value).getLong("id"));
        }
        return memberIds;
    }


    /**
     * 获取数据集ID
     */
    private long getDataSetId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object dataset = formShowParameter.getCustomParam("dataset");
        return ConvertUtils.toLong(dataset);
    }

    /**
     * 根据给定期间下最大的明细成员,生成同年度从01期到该成员的编码过滤条件
     */
    private QFilter getPreRangeQFilter(String afterRange, long modelId) {
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(Long.valueOf(modelId));
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(periodNumber, afterRange, RangeEnum.ALL_DETAIL.getIndex());
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        // An empty detail list for the given period leaves no upper bound to build the range from.
        if (maxMember == null) {
            throw new KDBizException(ResManager.loadKDString("获取最上层成员失败",
                    "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
        }
        String maxMemberNumber = maxMember.getNumber();
        // The last two characters of the largest detail member are replaced with "01" to get the
        // first period of the same year. For example, "ABC07" gives the range "ABC01" to "ABC07".
        // The number must be at least two characters long, or substring throws.
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        QFilter qFilter = new QFilter("number", ">=", minMemberNumber);
        qFilter.and("number", "<=", maxMemberNumber);
        return qFilter;
    }




    /**
     * 维度F7选择,需要根据dimKey对应的当前表格方案中的范围去查询可以的成员Id
     *
     * @param dimKey 业务建模维度
     * @return 返回dimKey对应可选择的成员id集合
     */
    private Set<Long> getViewDimMembers(String dimKey, Long bizModelId) {
        // The linked set keeps the order of the scheme's members and drops ids repeated across
        // overlapping ranges.
        Set<Long> idSet = Sets.newLinkedHashSet();
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        SchemeDimension schemeDimension = getSchemeDimension();
        replaceEmptyDimensionMembers(schemeDimension);
        Dimension dimension = getContainDimension(schemeDimension, dimKey);
        if (dimension == null) {
            return idSet;
        }
        // Members are resolved through the view bound to this dimension in the business model, so
        // view-specific membership applies.
        Long viewId = ExecuteAnalyseUtil.getInstance().getViewIdByDim(dimKey, bizModelId);
        List<Member> members = dimension.getMembers();
        for (Member member : members) {
            List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMember(dimKey, viewId, member.getNumber(), member.getRange());
            memberList.forEach(e -> idSet.add(e.getId()));
        }
        return idSet;
    }

    /**
     * 获取dimKey在表格方案中所在维度对象
     *
     * @param schemeDimension 表格方案维度对象
     * @param dimKey          业务建模维度Key
     * @return 返回dimKey所属维度对象
     */
    private Dimension getContainDimension(SchemeDimension schemeDimension, String dimKey) {
        // The search order is rows, then columns, then pages; the first dimension found wins.
        Dimension dimension = getDimension(schemeDimension.getRowDimensions(), dimKey);
        if (dimension == null) {
            dimension = getDimension(schemeDimension.getColDimensions(), dimKey);
            if (dimension == null) {
                dimension = getDimension(schemeDimension.getPageDimensions(), dimKey);
            }
        }
        return dimension;
    }

    /**
     * 在维度集合中找出dimKey对应的维度对象
     *
     * @param dimensions 维度集合
     * @param dimKey     维度编码
     * @return 返回dimKey对应的维度对象
     */
    private Dimension getDimension(List<Dimension> dimensions, String dimKey) {
        return ExecuteAnalyseUtil.getInstance().getDimension(dimensions, dimKey);
    }


    /**
     * 获取表格方案
     *
     * @param formShowParameter 界面参数
     * @return 表格方案
     */
    public DynamicObject getCurScheme(FormShowParameter formShowParameter) {
        // A null parameter falls back to the current view's show parameter.
        if (formShowParameter == null) {
            formShowParameter = getView().getFormShowParameter();
        }
        // The scheme is loaded once per instance. A loaded scheme is written back as base64 into
        // the show parameter, so a later read of that parameter does not go to the database again.
        if (scheme == null) {
            String schemeJson = (String) formShowParameter.getCustomParam("scheme");
            if (StringUtils.isNotEmpty(schemeJson)) {
                scheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(schemeJson);
            } else {
                Object schemeId = formShowParameter.getCustomParam("schemeId");
                scheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_execschemeentity");
                formShowParameter.setCustomParam("scheme",
                        SerializationUtils.serializeToBase64(scheme));
            }
        }
        return scheme;
    }


    private Long getSchemeId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object schemeId = formShowParameter.getCustomParam("schemeId");
        return ConvertUtils.toLong(schemeId);
    }


    // 构建表格方案的维度结构需要调用此方法
    private SchemeDimension getSchemeDimension(String memberJson) {
        SchemeDimension schemeDimension =
                (SchemeDimension) SerializationUtils.deSerializeFromBase64(memberJson);
        // A blank or unreadable member JSON produces null and is turned into a business error
        // here.
        if (schemeDimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度成员信息失败",
                    "ExecuteAnalyseReportPlugin_15", "epm-eb-formplugin"));
        }
        return schemeDimension;
    }


    public SchemeDimension getSchemeDimensionFromParam(FormShowParameter formShowParameter) {
        // The scheme dimension is kept in the field after the first build from the show parameter.
        if (this.schemeDimension == null) {
            DynamicObject curScheme = getCurScheme(formShowParameter);
            this.schemeDimension = getSchemeDimension(curScheme.getString("memberjson"));
        }
        return this.schemeDimension;
    }

    /**
     * 构建表格方案的维度结构需要调用此方法
     *
     * @return 返回表格方案维度对象
     */
    public SchemeDimension getSchemeDimension() {
        // The lookup order is field, then page cache, then the scheme's memberjson. A freshly
        // built value is stored in the page cache.
        if (schemeDimension == null) {
            String schemeDimensionJson = getPageCache().get("schemeDimension");
            if (StringUtils.isNotEmpty(schemeDimensionJson)) {
                schemeDimension =
                        (SchemeDimension) SerializationUtils
                                .deSerializeFromBase64(schemeDimensionJson);
            } else {
                schemeDimension = getSchemeDimensionFromParam(null);
                cacheSchemeDimension(schemeDimension);
            }
        }
        return schemeDimension;
    }
}
