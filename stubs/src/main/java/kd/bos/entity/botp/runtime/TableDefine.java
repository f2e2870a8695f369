// Stand-in for the host platform's API: the table of an entity in bill links; one table id per entity.
package kd.bos.entity.botp.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TableDefine {
    private static final Map<Long, TableDefine> BY_ID = new ConcurrentHashMap<>();
    private static final Map<String, TableDefine> BY_ENTITY = new ConcurrentHashMap<>();
    private final Long tableId;
    private final String entityNumber;

    private TableDefine(Long tableId, String entityNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
    }

    public static synchronized TableDefine of(String entityNumber) {
        return BY_ENTITY.computeIfAbsent(entityNumber, e -> {
            TableDefine t = new TableDefine((long) BY_ENTITY.size() + 1, e);
            BY_ID.put(t.tableId, t);
            return t;
        });
    }

    public static TableDefine byId(Long tableId) {
        return BY_ID.get(tableId);
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
