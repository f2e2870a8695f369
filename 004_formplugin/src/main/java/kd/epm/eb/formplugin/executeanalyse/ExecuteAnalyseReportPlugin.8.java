package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

    private Map<String, Map<String, String>> dimKeyMap = null;

    private void selectShareUsers() {
        List<String> errInfo = new ArrayList(16);
        // 校验是否有任何分析条件
        this.getQueryDimRange(errInfo);
        // Any error from collecting the ranges is treated as an empty report that cannot be
        // shared.
        if (errInfo.size() != 0) {
            this.getView().showTipNotification(ResManager.loadKDString("不能分享空报表，请选择分析条件", "ExecuteAnalyseReportPlugin_20", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Map<String, String> cardMap = new HashMap(3);
        DynamicObject scheme = this.getCurScheme(null);
        cardMap.put("reportName", scheme.getString("name"));
        cardMap.put("datasetId", String.valueOf(this.getDataSetId()));
        cardMap.put("reportId", scheme.getString("id"));
        cardMap.put("reportType", "execute");

        // The card data is cached because the share list closes through a callback, and
        // shareRecord reads it back from there.
        this.getPageCache().put("shareCache", SerializationUtils.toJsonString(cardMap));
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // The current user is excluded from the receivers.
        qFilters.add(new QFilter("id", "!=", this.getUserId()));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "share"));
        this.getView().showForm(listShowParameter);
    }

    // 选多个人分享
    private void shareRecord(ClosedCallBackEvent evt) {
        // Null when the user list is closed without picking anyone.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (returnData == null) {
            return;
        }

        List<Long> receivers = new ArrayList(returnData.size());
        for (ListSelectedRow selectedRow : returnData) {
            Long userId = (Long)selectedRow.getPrimaryKeyValue();
            receivers.add(userId);
        }

        // The shared payload carries the filter ranges, plus the total range and the scheme id
        // when they apply.
        Map<String, List<Long>> queryDimRange = this.getQueryDimRange();
        addTotalInfos(queryDimRange);
        addSchemeId(queryDimRange);
        String dataJson = SerializationUtils.toJsonString(queryDimRange);
        String shareCache = this.getPageCache().get("shareCache");
        Map<String, String> shareMap = SerializationUtils.fromJsonString(shareCache, HashMap.class);
        Long reportId = Long.valueOf(shareMap.get("reportId"));
        String reportType = shareMap.get("reportType");
        Long msgId = ReportShareHelper.sendMessageToReceivers(receivers, reportId, reportType, dataJson, this.getModelId(), this.getDataSetId());
        // A null or zero message id means nothing was sent, so no share record is saved.
        if (msgId == null || msgId == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("分享失败。", "ExecuteAnalyseReportPlugin_22", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("分享成功。", "ExecuteAnalyseReportPlugin_21", "epm-eb-formplugin", new Object[0]));
        // The share record is saved on a pool thread after the user has been notified. receivers
        // and msgId are captured by the lambda.
        EpmThreadPools.CommPools.execute(
                () -> ReportShareHelper.saveReportShare(receivers, msgId, this.getModelId(), shareCache, dataJson)
        );
    }

    /**
     * 处理合计
     *
     * @param queryDimRange 选择的过滤条件
     */
    private void addTotalInfos(Map<String, List<Long>> queryDimRange) {
        Object amountRange = this.getModel().getValue("amountrange");
        // Total range ids are added only when totals can be shown and amountrange is on. An unset
        // range end is skipped.
        if (this.showTotal() && Convert.toBool(amountRange, false)) {
            Long preId = this.getBaseDataId("range_pre");
            if (preId != null) {
                queryDimRange.put("range_pre", Collections.singletonList(preId));
            }
            Long afterId = this.getBaseDataId("range_after");
            if (afterId != null) {
                queryDimRange.put("range_after", Collections.singletonList(afterId));
            }
        }
    }

    private Long getBaseDataId(String property) {
        Object value = this.getModel().getValue(property);
        if (value instanceof DynamicObject) {
            return ((DynamicObject)value).getLong("id");
        }
        return null;
    }

    /**
     * 校验执行分析表是否存在，只能打开存在的方案
     */
    private boolean checkSchemeExist() {
        return QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{new QFilter("id", "=", this.getSchemeId())});
    }

    /**
     * 校验是否已分享
     *
     * @param itemKey 操作标识
     */
    private boolean check(String itemKey) {
        // Closing is allowed even when the scheme is gone or is no longer shared.
        if ("close".equals(itemKey)) {
            // 关闭不用校验
            return true;
        }
        if (!this.checkSchemeExist()) {
            this.openTipPage(null);
            return false;
        }
        if (!this.checkShared()) {
            this.openTipPage(ResManager.loadKDString("该执行分析表已被取消分享", "ExecuteAnalyseReportPlugin_23", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 判断是否分享
     */
    private boolean checkShared() {
        // Only pages opened from a share need the share check.
        if (!this.isFormEnjoy()) {
            // 本身不是接的,不用判断
            return true;
        }
        return ReportShareHelper.checkSingleEnjoyed(this.getSchemeId());
    }

    /**
     * 判断当前页面是否为他人的分享页面
     */
    private boolean isFormEnjoy() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isFormEnjoy = formShowParameter.getCustomParam("isFormEnjoy");
        // Only the presence of the parameter matters; its value is ignored.
        return isFormEnjoy != null;
    }

    /**
     * 打开提示页面
     */
    private void openTipPage(String tipInfo) {
        // A null tip means the scheme was deleted.
        if (tipInfo == null) {
            tipInfo = ResManager.loadKDString("执行分析表对应的方案已被删除", "ExecuteAnalyseReportPlugin_24", "epm-eb-formplugin", new Object[0]);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
        ExecuteAnalyseUtil.getInstance().openTipPage(tipInfo, this.getView(), closeCallBack);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        // Assumes the scheme has at least one column dimension; get(0) throws on an empty list.
        Dimension dimension = colDimensions.get(0);
        // 期间列维度或者合计范围变化
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (name.startsWith("panel_")) {
            // The column period panel is named "panel_" followed by the lowercased dimension
            // number.
            if (name.equals("panel_" + dimension.getNumber().toLowerCase()) && newValue instanceof DynamicObjectCollection) {
                DynamicObjectCollection members = (DynamicObjectCollection) newValue;
                List<Member> memberList = new ArrayList(16);
                for (DynamicObject member : members) {
                    Member colMember = Member.loadFromDynamicObject(member.getDynamicObject("fbasedataid"));
                    // Only the first 100 column members are kept in the cache, although the loop
                    // still visits every row.
                    if (memberList.size() < 100) {
                        memberList.add(colMember);
                    }
                }
                this.getPageCache().put("colMembers_change", SerializationUtils.serializeToBase64(memberList));
                // Dropping the cached column key map forces the column keys to be rebuilt from the
                // new members.
                this.getPageCache().remove("curColKeyMap");
            }
            // With the period on the column and a single year selected, totals are switched on.
            // The range is set from the first period to the top member of that year; otherwise
            // totals are cleared and the total panel is hidden.
            if ("panel_budgetperiod".equals(name) && this.isPeriodCol()) {
                String singleYearMaxMember = this.getSingleYearMaxMember();
                if (singleYearMaxMember == null) {
                    this.getModel().setValue("amountrange", false);
                    this.getModel().setValue("range_pre", null);
                    this.getModel().setValue("range_after", null);
                    this.getView().setVisible(false, "totalpanel");
                }  else {
                    this.getModel().setValue("amountrange", true);
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                    String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                    List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(periodNumber, singleYearMaxMember, RangeEnum.ALL_DETAIL.getIndex());
                    kd.epm.eb.common.cache.impl.Member maxMember = this.getMaxMember(members);
                    // An empty or unresolved member list stops the change here, before any range
                    // is written.
                    if (maxMember == null) {
                        throw new KDBizException(ResManager.loadKDString("获取最上层成员失败", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin", new Object[0]));
                    }
                    String maxMemberNumber = maxMember.getNumber();
                    // The period number's last two characters are replaced with "01" to get the
                    // first period of the same series, e.g. a number ending "12" becomes the same
                    // prefix ending "01". The number must have at least two characters, or
                    // substring throws.
                    String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
                    kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(periodNumber, minMemberNumber);
                    if (minMember == null) {
                        throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", new Object[]{ minMemberNumber }));
                    }
                    this.getModel().setValue("range_pre", minMember.getId());
                    this.getModel().setValue("range_after", maxMember.getId());
                    this.getView().setVisible(true, "totalpanel");
                }
            }
            this.updateSchemeFilterJson(name, newValue, true);
        } else if (name.startsWith("range_")) {
            this.updateSchemeFilterJson(name, newValue, false);
        } else if ("amountrange".equals(name)) {
            // 合计
            if (Convert.toBool(newValue, false)) {
                this.getPageCache().put("needTotal_change", "true");
            } else {
                this.getPageCache().remove("needTotal_change");
            }
            this.getPageCache().remove("curColKeyMap");
            this.updateSchemeFilterJson(name, newValue, false);
        }
    }

    /**
     * Writes the new value into the JSON in schemefilter_tag under the filter key. A Boolean
     * becomes 1 or 0. A collection becomes its base data ids, and a single object becomes its id.
     */
    private void updateSchemeFilterJson(String name, Object newValue, boolean isDim) {
        // 维度字段key
        String filterKey = name;
        // Panel controls are named differently from their filter keys, so the key is looked up in
        // queryParam.
        if (isDim) {
            Map<String, String> queryParam = this.getDimKeyMap(null).get("queryParam");
            filterKey = queryParam.get(name);
        }
        String schemeFilterJson = this.getModel().getValue("schemefilter_tag").toString();
        Map<String, List<Long>> queryRange = null;
        if (StringUtils.isNotEmpty(schemeFilterJson)) {
            queryRange = SerializationUtils.fromJsonString(schemeFilterJson, Map.class);
        } else {
            queryRange = new HashMap(16);
        }
        List<Long> members = new ArrayList(16);
        if (newValue instanceof Boolean) {
            members.add(Convert.toBool(newValue, false) ? 1L : 0L);
        } else if (newValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection memberDyns = (DynamicObjectCollection) newValue;
            memberDyns.forEach((e) -> {
                members.add(Long.valueOf(e.getLong("fbasedataid.id")));
            });
        } else if (newValue instanceof DynamicObject) {
            DynamicObject member = (DynamicObject) newValue;
            members.add(Long.valueOf(member.getLong("id")));
        }

        // A null value or an empty collection yields no ids, so the previous entry for this key is
        // left as it was rather than removed.
        if (members.size() != 0) {
            queryRange.put(filterKey, members);
        }
        this.getModel().setValue("schemefilter_tag", SerializationUtils.toJsonString(queryRange));
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        // The "first" flag skips this refresh exactly once and is cleared here.
        if (this.getPageCache().get("first") != null) {
            this.getPageCache().remove("first");
            return;
        }
        String schemeFilter = scheme.getString("schemefilter_tag");
        if (StringUtils.isEmpty(schemeFilter)){
            return;
        }
        // 设置过滤方案中的过滤键值
        Map<String, List<Long>> queryRange = SerializationUtils.fromJsonString(schemeFilter, Map.class);
        this.setSavedMembers(queryRange, null);
        this.setSchemeFilterJson(queryRange, null);
        // 刷新执行分析表的值
        if (this.getPageCache().get("isReset") != null) {
            this.getPageCache().remove("isReset");
            List<PathItem> pathItems = this.getPathItems();
            int size = pathItems.size();
            if (size != 0) {
                PathItem pathItem = pathItems.get(size - 1);
                if (this.isDefaultPathItem(pathItem)) {
                    this.updateDefaultPathPanel();
                    this.initRows(null, null, null, this.getCurInitRows(), true);
                } else {
                    this.clickPathItem(pathItem);
                }
            }
        }
    }

    private boolean isDefaultPathItem(PathItem pathItem) {
        return ExecuteAnalyseUtil.getInstance().isDefaultPathItem(pathItem.getKey());
    }

    private Boolean showTotal() {
        return this.showTotal(null);
    }

    private Boolean showTotal(FilterInfo filter) {
        return this.isPeriodCol() && this.getSingleYearMaxMember(filter) != null;
    }

    private Boolean isPeriodCol() {
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        return this.getDimension(colDimensions, periodNumber) != null;
    }

    // 获取单年
    private String getSingleYearMaxMember() {
        return this.getSingleYearMaxMember(null);
    }

    /**
     * Returns a period number only when every selected period belongs to one year. The year is the
     * part before the first dot. Mixed years give null, and an empty selection also gives null.
     */
    private String getSingleYearMaxMember(FilterInfo filter) {
        Map<String, Map<String, String>> dimKeyMap = this.getDimKeyMap(null);
        Map<String, String> queryParam = dimKeyMap.get("queryParam");
        String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(SysDimensionEnum.BudgetPeriod.getNumber(), queryParam);
        if (filter == null) {
            Object memberObj = this.getModel().getValue(controlKey);
            if (memberObj instanceof DynamicObjectCollection) {
                DynamicObjectCollection members = (DynamicObjectCollection) memberObj;
                String yearNumber = null;
                String periodNumber = null;
                for (DynamicObject member : members) {
                    String number = member.getString("fbasedataid.number");
                    String[] split = number.split("\\.");
                    // The first member seeds the year and period. If any member is a bare year
                    // with no dot, the period stays null for good, because comparePeriod returns
                    // null on a null input.
                    if (yearNumber == null) {
                        yearNumber = split[0];
                        if (split.length > 1) {
                            periodNumber = split[1];
                        }
                    } else {
                        if (!yearNumber.equals(split[0])) {
                            return null;
                        }
                        if (split.length == 1) {
                            periodNumber = null;
                        } else {
                            periodNumber = this.comparePeriod(periodNumber, split[1]);
                        }
                    }
                }
                // 合计时的结束期间
                String budgetPeriodNumber = null;
                // The end period used for totals. For example, "Y.Q1" and "Y.M03" give "Y.Q1", and
                // "Y.Q2" with "Y" gives "Y".
                if (periodNumber == null) {
                    budgetPeriodNumber = yearNumber;
                } else {
                    budgetPeriodNumber = yearNumber + "." + periodNumber;
                }
                return budgetPeriodNumber;
            } else if (memberObj instanceof DynamicObject) {
                return ((DynamicObject) memberObj).getString("number");
            }
        } else { // 使用过滤条件
            FilterItemInfo filterItem = filter.getFilterItem(controlKey);
            // Only the first filtered member is used. The filter item must exist and hold a
            // non-empty list.
            List<Long> memberList = (List<Long>) filterItem.getValue();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), memberList.get(0));
            if (member != null) {
                return member.getNumber();
            }
        }
        return null;
    }

    /**
     * Keeps the larger of two periods. HF ranks above Q, and Q ranks above any other prefix.
     * Within the same prefix the numbers are compared as strings, e.g. "Q3" beats "Q2". A null
     * periodNumber means a whole year, and it stays null.
     */
    private String comparePeriod(String periodNumber, String compareNumber) {
        if (periodNumber == null) {
            return null;
        }
        // 全年>半年>季度>月度
        String retStr = null;
        if (periodNumber.startsWith("HF")) {
            if (compareNumber.startsWith("HF")) {
                if (periodNumber.compareTo(compareNumber) > 0) {
                    retStr = periodNumber;
                } else {
                    retStr = compareNumber;
                }
            } else {
                retStr = periodNumber;
            }
        } else if (periodNumber.startsWith("Q")) {
            if (compareNumber.startsWith("HF")) {
                retStr = compareNumber;
            } else if (compareNumber.startsWith("Q")) {
                if (periodNumber.compareTo(compareNumber) > 0) {
                    retStr = periodNumber;
                } else {
                    retStr = compareNumber;
                }
            } else {
                retStr = periodNumber;
            }
        } else {
            if (compareNumber.startsWith("HF") || compareNumber.startsWith("Q")) {
                retStr = compareNumber;
            } else {
                if (periodNumber.compareTo(compareNumber) > 0) {
                    retStr = periodNumber;
                } else {
                    retStr = compareNumber;
                }
            }
        }
        return retStr;
    }

    // 获取存在期间的维度
    private Dimension getPeriodDimension(List<Dimension> colDimensions, List<Dimension> rowDimensions) {
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        return this.getDimension(colDimensions, periodNumber);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.dealQueryString();
    }

    private void dealQueryString() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return;
        }
        // The action is whatever follows "&ac=", e.g. "x=1&ac=search" gives "search". If there is
        // no marker, or more than one, nothing is done.
        String[] split = queryString.split("&ac=");
        if (split.length != 2) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        // A search promotes the pending "_change" values to the keys that are in use. needTotal is
        // removed when no pending total is set, so a switched-off total does not linger.
        if ("search".equals(split[1])) {
            String colMembers_change = pageCache.get("colMembers_change");
            if (StringUtils.isNotEmpty(colMembers_change)) {
                pageCache.put("colMembers", colMembers_change);
            }
            String needTotal_change = pageCache.get("needTotal_change");
            if (StringUtils.isNotEmpty(needTotal_change)) {
                pageCache.put("needTotal", needTotal_change);
            } else {
                pageCache.remove("needTotal");
            }
        } else if ("loadScheme".equals(split[1])) {
            // 从地址上判断是否要重新加载过滤条件方案中的期间或合计
            pageCache.put("loadScheme", "true");
        }
    }

    private boolean isFilterSchemeLoadOp() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return false;
        }
        String[] split = queryString.split("&ac=");
        if (split.length != 2) {
            return false;
        }
        return "reset".equals(split[1]);
    }

    @Override
    public String getBizAppId() {
        String bizAppId = super.getBizAppId();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return bizAppId;
        }
        String entityId = parentView.getEntityId();
        // Under a workflow parent, whose entity id starts with "wf_", the app is resolved from the
        // model instead.
        if (entityId.startsWith("wf_")) {
            Long modelId = this.getModelId();
            return this.getRealAppId(modelId);
        }
        return bizAppId;
    }

    public String getRealAppId(Long modelId) {
        // New models map to the BG app and all others map to BGM.
        if (NewEbAppUtil.isNewEbModel(modelId)) {
            return ApplicationTypeEnum.BG.getAppnum();
        }
        return ApplicationTypeEnum.BGM.getAppnum();
    }
}
