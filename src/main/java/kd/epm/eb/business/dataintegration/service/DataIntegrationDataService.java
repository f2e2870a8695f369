/*
 * Loads member mapping schemes from eb_dimmembermapping and turns each into a map of member
 * numbers, keyed by scheme id. The map runs source to target, or target to source when isTarget is
 * true.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;

/**
 * 集成数据的成员映射：成员映射方案（eb_dimmembermapping）的行把来源成员（showbizmember）映射为目标成员（dimmemnumber）
 */
public class DataIntegrationDataService {

    /**
     * One eager instance is shared by every caller; it holds no state.
     */
    private static final DataIntegrationDataService INSTANCE = new DataIntegrationDataService();

    public static DataIntegrationDataService getInstance() {
        return INSTANCE;
    }

    /**
     * 映射方案ID -> 成员编码映射；isTarget 为 false 时 来源 -> 目标，为 true 时 目标 -> 来源。
     * fromCache 时从缓存读取方案。
     */
    public Map<Long, Map<String, String>> buildDimMemberMapperMap(List<DataIntegrationDimMap> dimMaps, Boolean isTarget, boolean fromCache) {
        Map<Long, Map<String, String>> result = new HashMap<>();
        for (DataIntegrationDimMap dimMap : dimMaps) {
            Long mapId = dimMap.getDimmembmapid();
            // A null or 0 id means no mapping scheme. An id already built is skipped, so each
            // scheme loads once per call and dimension maps that share an id share one inner map.
            if (mapId == null || mapId == 0L || result.containsKey(mapId)) {
                continue;
            }
            QFilter[] filters = new QFilter[] {new QFilter("id", "=", mapId)};
            String fields = "id, entryentity.showbizmember, entryentity.dimmemnumber";
            // Only the id and the two entry fields are loaded. fromCache chooses the cached load.
            DynamicObject scheme = fromCache ? BusinessDataServiceHelper.loadSingleFromCache("eb_dimmembermapping", fields, filters)
                    : BusinessDataServiceHelper.loadSingle("eb_dimmembermapping", fields, filters);
            Map<String, String> members = new HashMap<>();
            // A scheme that is not found still gets an empty map under its id.
            if (scheme != null) {
                for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
                    String source = entry.getString("showbizmember");
                    String target = entry.getString("dimmemnumber");
                    // A null isTarget acts as false. If a key repeats, the later entry wins.
                    // Example: source A mapped to X and then to Y gives A to Y.
                    if (Boolean.TRUE.equals(isTarget)) {
                        members.put(target, source);
                    } else {
                        members.put(source, target);
                    }
                }
            }
            result.put(mapId, members);
        }
        return result;
    }
}
