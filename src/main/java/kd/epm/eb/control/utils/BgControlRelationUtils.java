/*
 * Reads the source bill ids that a business object records about itself, through EntityUtils, and
 * groups them by source entity number as Long ids. The single shared instance from get() is used
 * for every call.
 */
package kd.epm.eb.control.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 从业务单据自身记录的来源单据信息取上游单据
 */
public class BgControlRelationUtils {

    private static final BgControlRelationUtils INSTANCE = new BgControlRelationUtils();

    public static BgControlRelationUtils get() {
        return INSTANCE;
    }

    /**
     * 上游单据：实体标识 -> 单据ID；单据没有来源信息时为空
     */
    public Map<String, HashSet<Long>> getSource(DynamicObject bizObj) {
        Map<String, HashSet<Long>> sources = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : EntityUtils.getSourceIds(bizObj).entrySet()) {
            for (String id : entry.getValue()) {
                if (StringUtils.isNotEmpty(id)) {
                    // Empty id strings are skipped, so an entity whose ids are all empty gets no
                    // key. Repeated ids collapse in the set. The LinkedHashMap keeps the entity
                    // order returned by getSourceIds.
                    sources.computeIfAbsent(entry.getKey(), f -> new HashSet<>()).add(IDUtils.toLong(id));
                }
            }
        }
        return sources;
    }
}
