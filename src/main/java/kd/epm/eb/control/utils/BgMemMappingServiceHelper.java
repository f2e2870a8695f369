/*
 * Reads dimension member mapping records by id through the business-data cache and wraps each one,
 * together with the model, as a BgItemMapping keyed by record id.
 */
package kd.epm.eb.control.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.impl.model.BgItemMapping;

/**
 * 维度成员映射的读取
 */
public class BgMemMappingServiceHelper {

    public static Map<Long, BgItemMapping> queryCacheByMapping(BizModel model, Set<Long> mappingIds) {
        Map<Long, BgItemMapping> mappings = new HashMap<>();
        // A null model or an empty id set gives an empty map without querying, so callers can
        // always iterate the result.
        if (model == null || mappingIds == null || mappingIds.isEmpty()) {
            return mappings;
        }
        Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache("eb_dimmembermapping",
                "id, number, useassistdata, entryentity.showbizmember, entryentity.showbizmemberext, entryentity.dimmemnumber",
                new QFilter[] {new QFilter("id", "in", mappingIds)});
        for (DynamicObject object : objects.values()) {
            // Ids with no stored record get no entry, so the map can be smaller than the id set.
            mappings.put(object.getLong("id"), new BgItemMapping(model, object));
        }
        return mappings;
    }
}
