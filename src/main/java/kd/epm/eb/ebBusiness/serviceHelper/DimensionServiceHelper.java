package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Dimensions of a model and member numbers, read from the model cache and the member trees.
 */
public class DimensionServiceHelper {

    /**
     * The numbers of all dimensions of the model, in dimension order.
     */
    public static List<String> getAllDim(Long modelId) {
        List<String> numbers = new ArrayList<>();
        for (Dimension dimension : sortedDimensions(modelId)) {
            numbers.add(dimension.getNumber());
        }
        return numbers;
    }

    /**
     * Number -> name of the model's user-defined dimensions (those that are not system
     * dimensions); sorted puts them in dimension order.
     */
    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(long modelId, boolean sorted) {
        List<Dimension> dimensions = sorted ? sortedDimensions(modelId) : ModelCacheContext.getOrCreate(modelId).getDimensionList();
        Map<String, String> result = new LinkedHashMap<>();
        for (Dimension dimension : dimensions) {
            if (SysDimensionEnum.getEnumByNumber(dimension.getNumber()) == null) {
                result.put(dimension.getNumber(), dimension.getName());
            }
        }
        return result;
    }

    /**
     * The number of the member with the given id in a member tree entity, or null.
     */
    public static String getMemberNumber(String memberTreeEntity, Long memberId) {
        DynamicObject member = QueryServiceHelper.queryOne(memberTreeEntity, "number", new QFilter("id", "=", memberId).toArray());
        return member == null ? null : member.getString("number");
    }

    private static List<Dimension> sortedDimensions(Long modelId) {
        List<Dimension> dimensions = new ArrayList<>(ModelCacheContext.getOrCreate(modelId).getDimensionList());
        dimensions.sort(Comparator.comparingInt(Dimension::getSeq));
        return dimensions;
    }
}
