package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.util.Set;

import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;

/**
 * The dates of the budget periods of a model transfer.
 */
public class DataModelRepairPeriod {

    private static final DataModelRepairPeriod INSTANCE = new DataModelRepairPeriod();

    public static DataModelRepairPeriod getInstance() {
        return INSTANCE;
    }

    private DataModelRepairPeriod() {
    }

    /**
     * A date field of a budget period (as DataModelConfig lists them for its table) is a date, not
     * a reference: it is handled here and keeps the file's text, which the import reads as a date.
     */
    public boolean periodDateFields(DataModelCurrentLine currentLine) {
        Set<String> dateFields = DataModelConfig.getInstance().getSpeicalFormId().get(currentLine.getTableName().toLowerCase());
        return dateFields != null && dateFields.contains(currentLine.getFieldName().toUpperCase());
    }
}
