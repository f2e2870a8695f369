package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Dimension relations (epm_dimmemberrelation: a source and a target dimension of a model, and in
 * entryentity the pairs of members, source member with target member, that go together). Both ways
 * are kept: a member of either dimension maps to the members of the other it goes with.
 */
public class DimensionRelationUtils {

    private DimensionRelationUtils() {
    }

    private static List<DynamicObject> relationRows(Long modelId, List<Long> relationIds, String fields) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        if (relationIds != null && !relationIds.isEmpty()) {
            filters.add(new QFilter("id", "in", relationIds));
        }
        return QueryServiceHelper.query("epm_dimmemberrelation", fields, filters.toArray(new QFilter[0]));
    }

    /** For each dimension of the relations (all of the model's when none are given), the dimensions it relates to. */
    public static Map<String, List<String>> getRelationMap(Long modelId, Long bizModelId, List<Long> relationIds) {
        Map<String, List<String>> map = new HashMap<>();
        for (DynamicObject row : relationRows(modelId, relationIds, "srcdimension,tardimension")) {
            link(map, row.getString("srcdimension"), row.getString("tardimension"));
            link(map, row.getString("tardimension"), row.getString("srcdimension"));
        }
        return map;
    }

    private static void link(Map<String, List<String>> map, String from, String to) {
        List<String> list = map.computeIfAbsent(from, k -> new ArrayList<>());
        if (!list.contains(to)) {
            list.add(to);
        }
    }

    /** For each dimension of the relations, each of its members with the members of other dimensions it goes with. */
    public static Map<String, Map<RelationMember, Set<RelationMember>>> getRelationMemberMap(Long modelId, List<Long> relationIds,
                                                                                          Long bizModelId, Long periodId) {
        Map<String, Map<RelationMember, Set<RelationMember>>> map = new HashMap<>();
        for (DynamicObject row : relationRows(modelId, relationIds,
                "srcdimension,tardimension,entryentity.srcmember as srcmember,entryentity.tarmember as tarmember")) {
            if (row.getString("srcmember") == null || row.getString("tarmember") == null) {
                continue;
            }
            RelationMember src = new RelationMember(row.getString("srcdimension"), row.getString("srcmember"));
            RelationMember tar = new RelationMember(row.getString("tardimension"), row.getString("tarmember"));
            map.computeIfAbsent(src.getDimNumber(), k -> new HashMap<>()).computeIfAbsent(src, k -> new LinkedHashSet<>()).add(tar);
            map.computeIfAbsent(tar.getDimNumber(), k -> new HashMap<>()).computeIfAbsent(tar, k -> new LinkedHashSet<>()).add(src);
        }
        return map;
    }

    /** The dimensions related to a dimension that are among the given ones. */
    public static List<String> getRelationDimListByDimInDimNumberList(String dimNumber, Collection<String> dimNumbers,
                                                                      Map<String, List<String>> relationMap) {
        List<String> list = new ArrayList<>();
        for (String dim : relationMap.getOrDefault(dimNumber, new ArrayList<>())) {
            if (dimNumbers.contains(dim)) {
                list.add(dim);
            }
        }
        return list;
    }

    /** The members of a dimension that go with a member of a related dimension. */
    public static Set<RelationMember> getMemberSetByRelationDim(Long modelId, String dimNumber, String relationDim, String relationMember,
                                                                Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap) {
        Set<RelationMember> set = new LinkedHashSet<>();
        Map<RelationMember, Set<RelationMember>> members = relationMemberMap.get(relationDim);
        Set<RelationMember> related = members == null ? null : members.get(new RelationMember(relationDim, relationMember));
        if (related != null) {
            for (RelationMember member : related) {
                if (dimNumber.equals(member.getDimNumber())) {
                    set.add(member);
                }
            }
        }
        return set;
    }

    /** For each of the related dimensions, the numbers of its members that go with a member of a dimension. */
    public static Map<String, Set<String>> getRelationMemberSetMap(IModelCacheHelper modelCache, String dimNumber, String memberNumber,
                                                                   List<String> relationDims,
                                                                   Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap) {
        Map<String, Set<String>> map = new HashMap<>();
        if (relationDims == null) {
            return map;
        }
        for (String dim : relationDims) {
            Set<String> numbers = new LinkedHashSet<>();
            for (RelationMember member : getMemberSetByRelationDim(modelCache.getModelId(), dim, dimNumber, memberNumber, relationMemberMap)) {
                numbers.add(member.getMemberNumber());
            }
            map.put(dim, numbers);
        }
        return map;
    }

    /**
     * The numbers of the members of a dimension that go with the members chosen for its related
     * dimensions; with none chosen, the members the relations name for it.
     */
    public static List<String> getDimRelationMems(IModelCacheHelper modelCache, String dimNumber, Map<String, String> dimMemberMap,
                                                  Map<String, List<String>> relationMap,
                                                  Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap) {
        Set<String> result = null;
        for (String dim : getRelationDimListByDimInDimNumberList(dimNumber, dimMemberMap.keySet(), relationMap)) {
            Set<String> numbers = new LinkedHashSet<>();
            for (RelationMember member : getMemberSetByRelationDim(modelCache.getModelId(), dimNumber, dim, dimMemberMap.get(dim), relationMemberMap)) {
                numbers.add(member.getMemberNumber());
            }
            if (result == null) {
                result = numbers;
            } else {
                result.retainAll(numbers);
            }
        }
        if (result == null) {
            result = new LinkedHashSet<>();
            for (RelationMember member : relationMemberMap.getOrDefault(dimNumber, new HashMap<>()).keySet()) {
                result.add(member.getMemberNumber());
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Whether the members chosen go together: true when, for every two related dimensions whose
     * chosen members are leaves, the relations pair those members; false when a pair is missing.
     */
    public static boolean isInvalidMemberMap(IModelCacheHelper modelCache, Map<String, String> dimMemberMap,
                                             Map<String, List<String>> relationMap,
                                             Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap) {
        for (Map.Entry<String, String> entry : dimMemberMap.entrySet()) {
            String dim = entry.getKey();
            if (!isLeaf(modelCache, dim, entry.getValue())) {
                continue;
            }
            for (String relDim : getRelationDimListByDimInDimNumberList(dim, dimMemberMap.keySet(), relationMap)) {
                String relMember = dimMemberMap.get(relDim);
                if (!isLeaf(modelCache, relDim, relMember)) {
                    continue;
                }
                Map<RelationMember, Set<RelationMember>> members = relationMemberMap.get(dim);
                Set<RelationMember> related = members == null ? null : members.get(new RelationMember(dim, entry.getValue()));
                if (related == null || !related.contains(new RelationMember(relDim, relMember))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isLeaf(IModelCacheHelper modelCache, String dim, String number) {
        Member member = modelCache.getMember(dim, number);
        return member == null || member.isLeaf();
    }
}
