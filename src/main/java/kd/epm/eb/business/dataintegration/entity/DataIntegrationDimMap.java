/*
 * Turns the dimension mapping rows of an integration scheme into DataIntegrationDimMap objects,
 * one per row in row order, with read-only getters.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 集成方案的一行维度映射：目标维度、来源字段（可多个，逗号分隔）、成员映射方案
 */
public class DataIntegrationDimMap {

    private String dimtarget;
    private String dimsource;
    private Long dimmembmapid;

    /**
     * A null collection gives an empty list, not null.
     */
    public static List<DataIntegrationDimMap> of(DynamicObjectCollection rows) {
        List<DataIntegrationDimMap> maps = new ArrayList<>();
        if (rows == null) {
            return maps;
        }
        for (DynamicObject row : rows) {
            DataIntegrationDimMap map = new DataIntegrationDimMap();
            Object target = row.get("dimtarget");
            // dimtarget may be a referenced object, in which case its number is used, or a plain
            // value, in which case its text is used.
            map.dimtarget = target instanceof DynamicObject ? ((DynamicObject) target).getString("number") : (target == null ? null : target.toString());
            map.dimsource = row.getString("dimsource");
            Object membMap = row.get("dimmembmap");
            // A reference gives its id, and null gives 0. Any other value is parsed from its text,
            // so "12" gives 12. DataIntegrationDataService skips id 0.
            map.dimmembmapid = membMap instanceof DynamicObject ? ((DynamicObject) membMap).getLong("id")
                    : (membMap == null ? 0L : Long.valueOf(membMap.toString()));
            maps.add(map);
        }
        return maps;
    }

    /**
     * 目标维度编码
     */
    public String getDimtarget() {
        return dimtarget;
    }

    /**
     * 来源字段
     */
    public String getDimsource() {
        return dimsource;
    }

    /**
     * 成员映射方案ID，没有时为 0
     */
    public Long getDimmembmapid() {
        return dimmembmapid;
    }
}
