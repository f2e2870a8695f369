package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.sql.Timestamp;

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
     * A date field of a budget period is written as a date: the file's text ("yyyy-MM-dd" or
     * "yyyy-MM-dd HH:mm:ss") becomes a timestamp, an empty text none.
     */
    public boolean periodDateFields(DataModelCurrentLine currentLine) {
        String field = currentLine.getFieldName().toUpperCase();
        if (!DataModelConfig.defaultDateFields.contains(field) && !DataModelConfig.changeDateFields.contains(field)) {
            return false;
        }
        Object value = currentLine.getValue();
        String text = value == null ? "" : value.toString().trim();
        if (text.isEmpty()) {
            currentLine.setValue(null);
        } else {
            currentLine.setValue(Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text));
        }
        return true;
    }
}
