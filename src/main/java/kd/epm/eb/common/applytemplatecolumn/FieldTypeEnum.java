package kd.epm.eb.common.applytemplatecolumn;

/** The field a template column becomes: text, number, base data or multi-select base data. */
public enum FieldTypeEnum {
    TextField,
    NumberField,
    BaseDataField,
    MulBaseDataField
}
