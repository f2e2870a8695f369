package kd.epm.eb.business.applybill.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 申请模板的行数据处理
 */
public class ApplyTemplateUtils {

    /**
     * 去掉维度列不是明细成员的行：列值为成员编码，按该维度的视图（没有视图时按维度）判断是否明细
     *
     * @param keyMapDimNum  维度列标识 -> 维度编码
     * @param viewIds       维度编码 -> 视图ID
     * @param dimColumnKeys 维度列标识
     * @param columnIndex   列标识 -> 行数组下标
     */
    public static void qFlterNoDetailRecord(List<Object[]> rowDatas, Map<String, String> keyMapDimNum, IModelCacheHelper modelCacheHelper,
                                            Map<String, Long> viewIds, List<String> dimColumnKeys, Map<String, Integer> columnIndex) {
        if (rowDatas == null || dimColumnKeys == null) {
            return;
        }
        Iterator<Object[]> iterator = rowDatas.iterator();
        while (iterator.hasNext()) {
            Object[] row = iterator.next();
            for (String key : dimColumnKeys) {
                String dimNumber = keyMapDimNum.get(key);
                Integer index = columnIndex.get(key);
                if (dimNumber == null || index == null || index >= row.length || row[index] == null) {
                    continue;
                }
                Long viewId = viewIds == null ? null : viewIds.get(dimNumber);
                Member member = viewId == null ? modelCacheHelper.getMember(dimNumber, row[index].toString())
                        : modelCacheHelper.getMember(dimNumber, viewId, row[index].toString());
                if (member == null || !member.isLeaf()) {
                    iterator.remove();
                    break;
                }
            }
        }
    }
}
