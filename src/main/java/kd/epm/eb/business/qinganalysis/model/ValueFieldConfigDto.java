/*
 * Holds one value field of a data source as an immutable key and display name.
 */
package kd.epm.eb.business.qinganalysis.model;

/**
 * 数据源的数值字段：标识与名称
 */
public class ValueFieldConfigDto {

    private final String key;
    private final String name;

    public ValueFieldConfigDto(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
