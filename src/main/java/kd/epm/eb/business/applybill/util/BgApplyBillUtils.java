/*
 * Reads the money measure of a dataset from the multidimensional store and indexes each cell by
 * its member combination. queryOlapData_new queries over all of the dataset's dimensions, filters
 * by the given members and keys each row with toKey. getMembersKey builds the same key from a
 * dimension -> member map, so callers can look cells up in the result. One shared instance is
 * used.
 */
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * 申请单与执行分析的多维数据读取
 */
public class BgApplyBillUtils {

    private static final BgApplyBillUtils INSTANCE = new BgApplyBillUtils();

    public static BgApplyBillUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 按数据集的维度读取多维数据：queryParam 为 维度编码 -> 成员编码（没有的维度不限），
     * 结果按成员组合（数据集维度顺序）索引
     */
    public Map<MembersKey, IKDCell> queryOlapData_new(IModelCacheHelper modelCacheHelper, Long modelId, Long dataSetId,
                                                    Map<String, Set<String>> queryParam) {
        // The dataset's dimension order fixes both the query's columns and the positions in every
        // key.
        String[] dims = modelCacheHelper.getDimensionNums(dataSetId);
        SelectCommandInfo query = new SelectCommandInfo();
        query.addDims(dims);
        query.addMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // Rows without a value are left out of the result.
        query.setExcludeNull(true);
        for (String dim : dims) {
            Set<String> members = queryParam == null ? null : queryParam.get(dim);
            // A dimension that is absent or has an empty set gets no filter, so all of its members
            // are read.
            if (members != null && !members.isEmpty()) {
                query.addFilter(dim, members.toArray(new String[0]));
            }
        }
        Map<MembersKey, IKDCell> data = new HashMap<>();
        // try-with-resources closes the reader, even when reading fails.
        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(modelCacheHelper.getModelobj(), null, query, true,
                new LogStats("apply-bill-olap : "))) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                String[] members = new String[dims.length];
                for (int i = 0; i < dims.length; i++) {
                    // Each row holds the measure at index 0 and the members after it in dims
                    // order, so dimension i is read at i+1; a null member becomes the text "null".
                    members[i] = String.valueOf(row[i + 1]);
                }
                // A null measure counts as zero; any other value is parsed from its text.
                BigDecimal value = row[0] == null ? BigDecimal.ZERO : new BigDecimal(row[0].toString());
                // If two rows give the same key, the later row replaces the earlier one.
                data.put(toKey(members), KDCell.of(members, value));
            }
        }
        return data;
    }

    /**
     * 成员组合的索引：按维度顺序取成员编码（见 toKey）
     */
    public MembersKey getMembersKey(Map<String, String> memberMap, String[] dimensionNums) {
        String[] members = new String[dimensionNums.length];
        for (int i = 0; i < dimensionNums.length; i++) {
            // A dimension missing from the map leaves null at its position.
            members[i] = memberMap.get(dimensionNums[i]);
        }
        return toKey(members);
    }

    /**
     * 索引的成员从下标 1 起放（下标 0 空），与分析公式按 维度序号+1 取成员一致；原始成员按维度顺序从 0 起
     */
    private static MembersKey toKey(String[] members) {
        // Example: members ["E1","A1"] give the key ["", "E1", "A1"], with the origin meta
        // ["E1","A1"].
        String[] keys = new String[members.length + 1];
        keys[0] = "";
        System.arraycopy(members, 0, keys, 1, members.length);
        MembersKey key = new MembersKey(keys);
        key.setOriginCellMeta(members);
        return key;
    }

    /**
     * The key follows the list's order, so lookups find results only when it matches the dataset's
     * dimension order.
     */
    public MembersKey getMembersKey(Map<String, String> memberMap, List<Dimension> dimensions) {
        String[] numbers = new String[dimensions.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = dimensions.get(i).getNumber();
        }
        return getMembersKey(memberMap, numbers);
    }
}
