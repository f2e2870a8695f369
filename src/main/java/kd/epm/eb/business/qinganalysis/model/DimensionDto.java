/*
 * Names one text field of a data source by its dimension number.
 */
package kd.epm.eb.business.qinganalysis.model;

/**
 * 数据源的维度（文字字段）
 */
public class DimensionDto {

    private final String dimNumber;

    public DimensionDto(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }
}
