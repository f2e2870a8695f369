/*
 * Read-only view of an eb_integration row, built only through of().
 */
package kd.epm.eb.business.dataintegration.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据集成方案（eb_integration）：类型为 input（引入）或 output（引出），启用后才能执行
 */
public class DataIntegration {

    private Long id;
    private String number;
    private String type;
    private Boolean status;

    /**
     * Reads id, number, type and status from the row. There are no setters, so the values are
     * fixed after of().
     */
    public static DataIntegration of(DynamicObject row) {
        DataIntegration di = new DataIntegration();
        di.id = row.getLong("id");
        di.number = row.getString("number");
        di.type = row.getString("type");
        Object status = row.get("status");
        // A Boolean status is kept as it is. Any other value is true only when its text is exactly
        // "1" or "true". Example: null becomes "null" and gives false, and "TRUE" also gives
        // false.
        di.status = status instanceof Boolean ? (Boolean) status : "1".equals(String.valueOf(status)) || "true".equals(String.valueOf(status));
        return di;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    public Boolean getStatus() {
        return status;
    }
}
