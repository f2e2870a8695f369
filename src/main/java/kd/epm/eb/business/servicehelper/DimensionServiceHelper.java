/*
 * Queries dimensions and dimension views. A view is read by id, either through the business data
 * cache or by a direct query. View member ids come row by row from eb_viewmember. A model's
 * dimensions are read in dseq order and can be turned into a map from number to a label made of
 * the name and the mapped field with its first "dim" removed.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度（epm_dimension）与维度视图（eb_dimensionview、eb_viewmember）查询
 */
public class DimensionServiceHelper {

    public static DynamicObject getDimViewById(Long viewId, String fields) {
        // Defaults to the cached read.
        return getDimViewById(viewId, fields, true);
    }

    /**
     * 维度视图；fromCache 时从缓存读取
     */
    public static DynamicObject getDimViewById(Long viewId, String fields, boolean fromCache) {
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", viewId)};
        return fromCache ? BusinessDataServiceHelper.loadSingleFromCache("eb_dimensionview", fields, filters)
                : QueryServiceHelper.queryOne("eb_dimensionview", fields, filters);
    }

    /**
     * 视图包含的维度成员ID
     */
    public static List<Long> getViewMemberIds(Long modelId, Long viewId) {
        List<Long> ids = new ArrayList<>();
        // One id per eb_viewmember row, in query order; duplicate rows give duplicate ids.
        for (DynamicObject row : QueryServiceHelper.query("eb_viewmember", "memberid", new QFilter[] {new QFilter("view", "=", viewId)})) {
            ids.add(row.getLong("memberid"));
        }
        return ids;
    }

    /**
     * 模型的维度（id、name、number、fieldmapped），按顺序；onlyUserDefined 时只取自定义维度
     */
    public static List<DynamicObject> getUserDefineDimensionList(Long modelId, boolean onlyUserDefined) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        if (onlyUserDefined) {
            // Without the flag, system dimensions are included too.
            filters.add(new QFilter("issysdimension", "=", false));
        }
        // Rows sorted by dseq are copied into a new list the caller may modify.
        return new ArrayList<>(QueryServiceHelper.query("epm_dimension", "id, name, number, fieldmapped",
                filters.toArray(new QFilter[0]), "dseq"));
    }

    /**
     * 维度编码 -> 维度名称.自定义序号（映射字段 dimN 中的 N）
     */
    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(Long modelId, boolean onlyUserDefined) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject dimension : getUserDefineDimensionList(modelId, onlyUserDefined)) {
            String fieldMapped = dimension.getString("fieldmapped");
            // "dim3" gives the label "Entity.3" for a dimension named Entity; a null mapped field
            // gives "Entity.".
            String seq = fieldMapped == null ? "" : fieldMapped.replaceFirst("dim", "");
            // Keys keep dseq order; a repeated number keeps its first position but takes the later
            // label.
            map.put(dimension.getString("number"), dimension.getString("name") + "." + seq);
        }
        return map;
    }
}
