package kd.epm.eb.common.member.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * What a member picker (eb_memberf7 and its kin) shows and returns: the model and dimension, the
 * view the members are read through, the members already chosen, single or multiple choice, and
 * the filters and permissions that narrow the members. It travels to the picker as JSON, its
 * custom filters inside it serialized.
 */
public class MemberF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    private String dimensionName;
    private String entityNumber;
    private Long viewId;
    private Long editViewId;
    private Long busModelId;
    private Long datasetId;
    private Set<Long> datasetIds;
    private boolean multiSelect = true;
    private boolean canSelectRoot = true;
    private boolean onlySelLeaf;
    private Set<Long> selectIds;
    private Set<Long> selectRangeIds;
    private Long rootMemberId;
    private DimMembPermType permType;
    private String returnClassName;
    private final boolean returnAllData = true;
    private boolean showVariable;
    private int variableType;
    private boolean verifyPermission = true;
    private boolean showDebitAndCredit;
    private boolean showDisable;
    private boolean hideDecompose = true;
    private boolean hideBudgetOccupation = true;
    private boolean enableView;
    private ShowTypeEnum showType = ShowTypeEnum.NAME;
    private long version;
    private final transient List<QFilter> customFilters = new ArrayList<>();
    private final transient List<QFilter> customCommFilters = new ArrayList<>();

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    /** Members are read through a view (eb_viewmember) when one is set. */
    @JSONField(serialize = false)
    public boolean isView() {
        return IDUtils.isNotEmptyLong(viewId);
    }

    /** Reads the members through the given view (eb_dimensionview). */
    @JSONField(deserialize = false)
    public void setView(DynamicObject view) {
        this.viewId = view == null ? null : view.getLong("id");
    }

    public Long getEditViewId() {
        return editViewId;
    }

    public void setEditViewId(Long editViewId) {
        this.editViewId = editViewId;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Set<Long> getDatasetIds() {
        return datasetIds;
    }

    /** The datasets whose accounts may be chosen. */
    public void setDatasetIds(Collection<Long> datasetIds) {
        this.datasetIds = datasetIds == null ? null : new LinkedHashSet<>(datasetIds);
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isCanSelectRoot() {
        return canSelectRoot;
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    public boolean isOnlySelLeaf() {
        return onlySelLeaf;
    }

    public void setOnlySelLeaf(boolean onlySelLeaf) {
        this.onlySelLeaf = onlySelLeaf;
    }

    public Set<Long> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds;
    }

    /** Chooses one member beforehand. */
    @JSONField(deserialize = false)
    public void setSelectId(Long selectId) {
        this.selectIds = selectId == null ? null : new LinkedHashSet<>(Collections.singleton(selectId));
    }

    public Set<Long> getSelectRangeIds() {
        return selectRangeIds;
    }

    /** Only these members may be chosen. */
    public void setSelectRangeIds(Set<Long> selectRangeIds) {
        this.selectRangeIds = selectRangeIds;
    }

    public Long getRootMemberId() {
        return rootMemberId;
    }

    public void setRootMemberId(Long rootMemberId) {
        this.rootMemberId = rootMemberId;
    }

    public DimMembPermType getPermType() {
        return permType;
    }

    public void setPermType(DimMembPermType permType) {
        this.permType = permType;
    }

    public String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    /** The members returned carry the model cache's data (level, parent, aggregation). */
    public boolean isReturnAllData() {
        return returnAllData;
    }

    public boolean isShowVariable() {
        return showVariable;
    }

    public void setShowVariable(boolean showVariable) {
        this.showVariable = showVariable;
    }

    /** The variables offered: 1 single-period ones, 2 year ones, else all. */
    public int getVariableType() {
        return variableType;
    }

    public void setVariableType(int variableType) {
        this.variableType = variableType;
    }

    public boolean isVerifyPermission() {
        return verifyPermission;
    }

    public void setVerifyPermission(boolean verifyPermission) {
        this.verifyPermission = verifyPermission;
    }

    public boolean isShowDebitAndCredit() {
        return showDebitAndCredit;
    }

    public boolean showDebitAndCredit() {
        return showDebitAndCredit;
    }

    public void setShowDebitAndCredit(boolean showDebitAndCredit) {
        this.showDebitAndCredit = showDebitAndCredit;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    public void setShowDisable(boolean showDisable) {
        this.showDisable = showDisable;
    }

    public boolean isHideDecompose() {
        return hideDecompose;
    }

    public void setHideDecompose(boolean hideDecompose) {
        this.hideDecompose = hideDecompose;
    }

    public boolean isHideBudgetOccupation() {
        return hideBudgetOccupation;
    }

    public void setHideBudgetOccupation(boolean hideBudgetOccupation) {
        this.hideBudgetOccupation = hideBudgetOccupation;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public ShowTypeEnum getShowType() {
        return showType;
    }

    public void setShowType(ShowTypeEnum showType) {
        this.showType = showType;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /** A filter for the member list only. */
    public void addCustomFilter(QFilter filter) {
        if (filter != null) {
            customFilters.add(filter);
        }
    }

    public void addCustomFilter(List<QFilter> filters) {
        if (filters != null) {
            filters.forEach(this::addCustomFilter);
        }
    }

    /** A filter for the member list, kept with the custom filters (addCustomFilter); the tree is not narrowed. */
    public void addCustomCommFilter(QFilter filter) {
        if (filter != null) {
            customCommFilters.add(filter);
        }
    }

    public void addCustomCommFilter(List<QFilter> filters) {
        if (filters != null) {
            filters.forEach(this::addCustomCommFilter);
        }
    }

    /** The custom filters as they travel in the parameter's JSON (serialized, Base64); null when none. */
    public String getCustomFiltersBase64() {
        return customFilters.isEmpty() ? null : SerializationUtils.serializeToBase64(new ArrayList<>(customFilters));
    }

    public void setCustomFiltersBase64(String base64) {
        addCustomFilter(SerializationUtils.<List<QFilter>>deSerializeFromBase64(base64));
    }

    /** The common custom filters as they travel in the parameter's JSON (serialized, Base64); null when none. */
    public String getCustomCommFiltersBase64() {
        return customCommFilters.isEmpty() ? null : SerializationUtils.serializeToBase64(new ArrayList<>(customCommFilters));
    }

    public void setCustomCommFiltersBase64(String base64) {
        addCustomCommFilter(SerializationUtils.<List<QFilter>>deSerializeFromBase64(base64));
    }

    /** The dimension is the change type one. */
    public boolean hasChangeType() {
        return SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber);
    }

    /** View members that come from the dimension are hung under the root member in the tree. */
    public boolean dealViewMember() {
        return isView();
    }

    public boolean isStepLoad() {
        return false;
    }

    public boolean isShowChildren() {
        return multiSelect;
    }

    public boolean isIncludeChildren() {
        return false;
    }

    public boolean isShowAnalyseMember() {
        return isView();
    }

    public boolean showSimpleName() {
        return SysDimensionEnum.Entity.getNumber().equals(dimensionNumber);
    }

    /** Refuses a parameter without model or dimension. */
    public void check() {
        if (IDUtils.isEmptyLong(modelId) || (IDUtils.isEmptyLong(dimensionId) && dimensionNumber == null)) {
            throw new KDBizException(ResManager.loadKDString("成员选择缺少模型或维度参数。", "MemberF7Parameter_0", "epm-eb-common"));
        }
    }

    /** Fills what is missing of the dimension (id, number, name, member entity) from epm_dimension. */
    public void loadData() {
        if (dimensionName != null && entityNumber != null && IDUtils.isNotEmptyLong(dimensionId) && dimensionNumber != null) {
            return;
        }
        QFilter filter = IDUtils.isNotEmptyLong(dimensionId) ? new QFilter("id", "=", dimensionId)
                : new QFilter("model", "=", modelId).and(new QFilter("number", "=", dimensionNumber));
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,number,name,membermodel", new QFilter[] {filter});
        if (dimension != null) {
            dimensionId = dimension.getLong("id");
            dimensionNumber = dimension.getString("number");
            dimensionName = dimension.getString("name");
            if (entityNumber == null) {
                entityNumber = dimension.getString("membermodel");
            }
        }
        if (entityNumber == null) {
            entityNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimensionNumber);
        }
    }

    /** The entity the members are read from: the view members when a view is set. */
    public String entityNumber() {
        return isView() ? "eb_viewmember" : baseEntityNumber();
    }

    /** The dimension's member tree entity. */
    public String baseEntityNumber() {
        return entityNumber != null ? entityNumber : SysDimensionEnum.getMemberTreemodelByNumber(dimensionNumber);
    }

    /** The field that holds the member id: memberid of a view member, else id. */
    public String pkField() {
        return isView() ? "memberid" : "id";
    }

    public String orderBy() {
        return "dseq, number";
    }

    /** The fields a member tree reads. */
    public String fields() {
        return "id,number,name,parent.id,isleaf,level,dseq,membersource" + (isView() ? ",memberid" : "");
    }

    /** The members chosen beforehand, as list rows. */
    public ListSelectedRowCollection selectedListRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (selectIds != null) {
            for (Long id : selectIds) {
                rows.add(new ListSelectedRow(id));
            }
        }
        return rows;
    }

    /** The filters of the member list: leaves only when only leaves may be chosen. */
    public F7Filters listFilter() {
        F7Filters filters = filters(true);
        if (onlySelLeaf) {
            filters.getFilters().add(new QFilter("isleaf", "=", true));
        }
        filters.getFilters().addAll(customFilters);
        filters.getFilters().addAll(customCommFilters);
        return filters;
    }

    public F7Filters filters() {
        return filters(false);
    }

    /**
     * The filters of the members: the model and dimension (or view), the range and
     * the datasets allowed and the change-type members hidden; with includeSelectRange false the
     * range of choosable members is left out. The custom filters narrow the list alone (listFilter).
     */
    public F7Filters filters(boolean includeSelectRange) {
        F7Filters filters = new F7Filters();
        List<QFilter> list = filters.getFilters();
        if (isView()) {
            list.add(new QFilter("view", "=", viewId));
        } else {
            list.add(new QFilter("model", "=", modelId));
            if ("epm_userdefinedmembertree".equals(baseEntityNumber())) {
                list.add(new QFilter("dimension", "=", dimensionId));
            }
        }
        if (includeSelectRange && selectRangeIds != null) {
            list.add(new QFilter(pkField(), "in", selectRangeIds));
        }
        if (datasetIds != null && !datasetIds.isEmpty() && SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            list.add(new QFilter("dataset", "in", datasetIds));
        }
        if (hasChangeType() && hideBudgetOccupation) {
            list.add(new QFilter("number", "!=", "BudgetOccupation"));
        }
        if (hasChangeType() && hideDecompose) {
            list.add(new QFilter("number", "!=", "Decompose"));
        }
        return filters;
    }

    /** The members the user may choose (by permission type, read by default); null when not restricted. */
    public Set<Long> loadPermission(LogStats stats) {
        if (stats != null) {
            stats.addInfo("load-permission.");
        }
        return DimMembPermHelper.getPermMembIds(dimensionNumber, modelId, busModelId,
                permType == null ? DimMembPermType.READ : permType, true);
    }

    /** A list of filters that all must hold. */
    public static class F7Filters {
        private final List<QFilter> filters = new ArrayList<>();

        public List<QFilter> getFilters() {
            return filters;
        }

        public List<QFilter> toList() {
            return new ArrayList<>(filters);
        }

        /** The filters joined with "and"; null when there is none. */
        public QFilter toFilter() {
            QFilter result = null;
            for (QFilter filter : filters) {
                result = result == null ? filter : result.and(filter);
            }
            return result;
        }
    }
}
