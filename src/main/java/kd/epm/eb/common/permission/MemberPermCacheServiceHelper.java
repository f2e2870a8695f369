/*
 * Gathers, per dimension, the member numbers a user may read and those the user may write, then
 * answers permission questions from those two maps. build must run first, and it loads each
 * dimension's sets once. The returned object only looks up the maps and the model cache, so later
 * permission changes are not seen until build is called again.
 */
package kd.epm.eb.common.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * Builds the member permissions of a user in a model and business model, for the given dimensions
 * (all of the model's when none are given), from DimMembPermHelper.
 */
public class MemberPermCacheServiceHelper {

    private MemberPermCacheServiceHelper() {
    }

    public static IMemberPermCache build(Long userId, Long modelId, Long busModelId, String[] dimNumbers) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Set<String>> read = new HashMap<>();
        Map<String, Set<String>> write = new HashMap<>();
        // A null array means every dimension of the model. An empty array loads none, which leaves
        // every dimension unrestricted.
        String[] dims = dimNumbers != null ? dimNumbers : modelCache.getDimensionNums();
        for (String dim : dims) {
            // Read and write are fetched separately, so a member may appear in the write set
            // without being in the read set.
            read.put(dim, DimMembPermHelper.getPermMembNumbers(dim, modelId, busModelId, DimMembPermType.READ, true));
            write.put(dim, DimMembPermHelper.getPermMembNumbers(dim, modelId, busModelId, DimMembPermType.WRITE, true));
        }
        return new MemberPermCache(modelCache, read, write);
    }

    /** Null sets stand for no restriction; dimensions not loaded are not restricted. */
    private static final class MemberPermCache implements IMemberPermCache {
        private final IModelCacheHelper modelCache;
        private final Map<String, Set<String>> read;
        private final Map<String, Set<String>> write;

        MemberPermCache(IModelCacheHelper modelCache, Map<String, Set<String>> read, Map<String, Set<String>> write) {
            this.modelCache = modelCache;
            this.read = read;
            this.write = write;
        }

        private static boolean allows(Map<String, Set<String>> perms, String dim, String number) {
            Set<String> numbers = perms.get(dim);
            return numbers == null || numbers.contains(number);
        }

        @Override
        public boolean isNoperm(String dimNumber, String memberNumber) {
            // A member counts as having no permission only when both read and write refuse it; a
            // member that is writable but not readable is not reported here.
            return !allows(read, dimNumber, memberNumber) && !allows(write, dimNumber, memberNumber);
        }

        @Override
        public boolean isNoperm(Long dimensionId, String memberNumber) {
            Dimension dimension = modelCache.getDimension(dimensionId);
            // An id the model cache does not know gives false, that is, the member is treated as
            // permitted.
            return dimension != null && isNoperm(dimension.getNumber(), memberNumber);
        }

        @Override
        public boolean isOnlyReadperm(String dimNumber, String memberNumber) {
            // For example, a member in the read set but absent from a non-null write set gives
            // true. A dimension whose write set is null never gives true.
            return allows(read, dimNumber, memberNumber) && !allows(write, dimNumber, memberNumber);
        }

        @Override
        public boolean hasWritePerm(String dimNumber, String memberNumber) {
            return allows(write, dimNumber, memberNumber);
        }

        @Override
        public Set<String> getNopermMems(String dimNumber) {
            Set<String> noPerm = new HashSet<>();
            // Walks every member of the dimension in the model cache. A dimension with no loaded
            // sets, or with both sets null, gives an empty result.
            for (Member m : modelCache.getMembers(dimNumber)) {
                if (isNoperm(dimNumber, m.getNumber())) {
                    noPerm.add(m.getNumber());
                }
            }
            return noPerm;
        }
    }
}
