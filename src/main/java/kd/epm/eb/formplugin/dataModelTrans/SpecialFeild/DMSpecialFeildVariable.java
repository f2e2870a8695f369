package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;

/**
 * Special fields of the period variables of a model transfer.
 */
public class DMSpecialFeildVariable {

    private static final DMSpecialFeildVariable INSTANCE = new DMSpecialFeildVariable();

    public static DMSpecialFeildVariable getInstance() {
        return INSTANCE;
    }

    private DMSpecialFeildVariable() {
    }

    /** The parent of a period variable is another period variable: it takes the target's id. */
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (value == null || value.toString().isEmpty() || "0".equals(value.toString())) {
            return;
        }
        innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance()
                .getTargetValue(value.toString(), "t_eb_periodvariable", globlaParams, innerParam));
    }
}
