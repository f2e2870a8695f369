/*
 * Reads the current user's grant rows for one dimension of a model, keeps those that reach the
 * asked level and fit the business model, and, when asked, adds the members the dimension tree
 * returns for each granted member with range code 50. The number variant runs the id query first
 * and then maps the ids to numbers through the same model cache.
 */
package kd.epm.eb.common.cache;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The members of a dimension the current user may read, write or manage. Grants are rows of
 * eb_dimmembperm (model, dimension number, member, user, business model, permtype 1 read, 2 write,
 * 3 manage); a higher grant holds the lower ones, and a grant on a member covers the members
 * under it. A model manager is not restricted: the answer is then null (no restriction).
 */
public class DimMembPermHelper {

    private DimMembPermHelper() {
    }

    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long busModelId, DataPermTypeEnum type, boolean includeChildren) {
        // Only WRITE maps to a write grant; any other DataPermTypeEnum value asks for read.
        return getPermMembIds(dimNumber, modelId, busModelId,
                type == DataPermTypeEnum.WRITE ? DimMembPermType.WRITE : DimMembPermType.READ, includeChildren);
    }

    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long busModelId, DimMembPermType type, boolean includeChildren) {
        // Checked first, so no grant rows are read for a manager.
        if (ModelServiceHelper.isModelManager(modelId)) {
            return null;
        }
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dimmembperm", "member,permtype,businessmodel", new QFilter[] {
                new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimNumber),
                new QFilter("user", "=", UserUtils.getUserId())})) {
            Long rowBusModel = IDUtils.toLong(row.get("businessmodel"));
            // Skipped when the row's level is below the one asked, e.g. a read row (1) for a write
            // request (2), or when a business model is asked and the row names a different one; a
            // row with business model 0 applies to any.
            if (row.getInt("permtype") < type.getIndex()
                    || (IDUtils.isNotEmptyLong(busModelId) && rowBusModel != 0L && !rowBusModel.equals(busModelId))) {
                continue;
            }
            Long memberId = IDUtils.toLong(row.get("member"));
            ids.add(memberId);
            // A granted member not found in the cached dimension is still added by id, but adds no
            // members under it.
            Member member = dimension == null ? null : dimension.getMember(memberId);
            if (includeChildren && member != null) {
                for (Member m : dimension.getTree().getMember(member.getNumber(), 50)) {
                    ids.add(m.getId());
                }
            }
        }
        // An empty set means no grants, unlike the null for a manager.
        return ids;
    }

    public static Set<Long> getReadPermMembIds(String dimNumber, Long modelId, Long busModelId, boolean includeChildren) {
        return getPermMembIds(dimNumber, modelId, busModelId, DimMembPermType.READ, includeChildren);
    }

    /** As getPermMembIds, as member numbers. */
    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long busModelId, DimMembPermType type, boolean includeChildren) {
        Set<Long> ids = getPermMembIds(dimNumber, modelId, busModelId, type, includeChildren);
        if (ids == null) {
            return null;
        }
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        Set<String> numbers = new HashSet<>();
        for (Long id : ids) {
            // Ids that do not resolve in the cached dimension are dropped, so the number set can
            // be smaller than the id set.
            Member member = dimension == null ? null : dimension.getMember(id);
            if (member != null) {
                numbers.add(member.getNumber());
            }
        }
        return numbers;
    }
}
