/*
 * Pairs the text fields (dimensions) with the value-field configurations of a data source. The
 * constructor keeps the lists it is given as they are, without copying them.
 */
package kd.epm.eb.business.qinganalysis.model;

import java.util.List;

/**
 * 数据源的数据模型：文字字段（维度）与数值字段
 */
public class DsDataModel {

    private final List<DimensionDto> textFields;
    private final List<ValueFieldConfigDto> valueFieldConf;

    public DsDataModel(List<DimensionDto> textFields, List<ValueFieldConfigDto> valueFieldConf) {
        this.textFields = textFields;
        this.valueFieldConf = valueFieldConf;
    }

    public List<DimensionDto> getTextFields() {
        return textFields;
    }

    public List<ValueFieldConfigDto> getValueFieldConf() {
        return valueFieldConf;
    }
}
