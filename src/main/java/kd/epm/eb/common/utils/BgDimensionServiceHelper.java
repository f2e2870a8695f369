/*
 * Gives budget control its dimension facts. It tells whether a dimension is user-defined, meaning
 * not in the fixed system set. It also converts a model's dimensions from the model cache,
 * optionally with their members, finds a dimension's None member first in memory and then in the
 * database, and lists the dimension numbers a dataset holds. The methods are static, share only
 * the constant FIXED_DIMS, and keep no state between calls.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * 预算控制使用的维度信息
 */
public class BgDimensionServiceHelper {

    /**
     * 控制记录中有固定列的维度；其余维度按自定义维度处理
     */
    private static final Set<String> FIXED_DIMS = new HashSet<>(Arrays.asList(
            SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber(), SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Metric.getNumber(),
            SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Process.getNumber()));

    /**
     * A null dimension is never user-defined; any number outside FIXED_DIMS counts as
     * user-defined.
     */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        return dimension != null && !FIXED_DIMS.contains(dimension.getNumber());
    }

    /**
     * The same test for the cache's Dimension type, so callers need not convert it first.
     */
    public static boolean hasUserDefinedDimension(kd.epm.eb.common.cache.impl.Dimension dimension) {
        return dimension != null && !FIXED_DIMS.contains(dimension.getNumber());
    }

    /**
     * 模型的维度（按业务模型控制时取该业务模型的维度），withMembers 时带出各维度成员
     */
    public static List<Dimension> getDimensionByModel(BizModel model, boolean withMembers) {
        IModelCacheHelper modelCache = model.getModelCache();
        // The control business model's dimensions are used only when isEBByModel is false and a
        // control business model id is set; otherwise the model's full dimension list is used.
        List<kd.epm.eb.common.cache.impl.Dimension> cacheDims = !model.isEBByModel() && IDUtils.isNotNull(model.getControlBusModelId())
                ? modelCache.getDimensionListByBusModel(model.getControlBusModelId()) : modelCache.getDimensionList();
        List<Dimension> dimensions = new ArrayList<>(cacheDims.size());
        for (kd.epm.eb.common.cache.impl.Dimension cacheDim : cacheDims) {
            Dimension dimension = Dimension.loadFormCache(cacheDim);
            // When withMembers is false, the dimensions are returned without any members added.
            if (withMembers) {
                for (kd.epm.eb.common.cache.impl.Member member : modelCache.getMembers(cacheDim.getNumber())) {
                    dimension.add(Member.loadFormCache(member));
                }
            }
            dimensions.add(dimension);
        }
        return dimensions;
    }

    /**
     * 维度的“无”成员（简码 + None）
     */
    public static Member getNoneMember(Dimension dimension) {
        // For example, short number "EN" gives "ENNone". The dimension's loaded members are
        // checked before any query runs.
        String noneNumber = dimension.getShortNumber() + "None";
        Member member = dimension.getMember(noneNumber);
        if (member != null) {
            return member;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "=", noneNumber));
        // In the user-defined member tree the number is matched within this dimension's id only;
        // other member models are filtered by number alone.
        if ("epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
            filters.add(new QFilter("dimension", "=", dimension.getId()));
        }
        DynamicObject row = QueryServiceHelper.queryOne(dimension.getMemberModel(), "id, number, name", filters.toArray(new QFilter[0]));
        if (row == null) {
            // Null means the None member is found neither among the loaded members nor in the
            // database.
            return null;
        }
        member = new Member(row.getLong("id"), row.getString("name"), row.getString("number"));
        // The queried member points to the dimension but is not added to it, so the next call
        // queries again.
        member.setDimension(dimension);
        return member;
    }

    /**
     * 数据集包含的维度编码
     */
    public static Set<String> getDataSetDims(Long datasetId) {
        // The LinkedHashSet keeps the cache's dimension order. An unknown dataset id yields an
        // empty set, not null.
        Set<String> dims = new LinkedHashSet<>();
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id, model.id", new QFilter[] {new QFilter("id", "=", datasetId)});
        if (dataset == null) {
            return dims;
        }
        // The dataset's model id picks the model cache, which then lists only that dataset's
        // dimensions.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dataset.getLong("model.id"));
        for (kd.epm.eb.common.cache.impl.Dimension dimension : modelCache.getDimensionList(datasetId)) {
            dims.add(dimension.getNumber());
        }
        return dims;
    }
}
