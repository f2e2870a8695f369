package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;

/**
 * Checks of an import that synchronises a subordinate model.
 */
public class DMMainSubCheck {

    private static final DMMainSubCheck INSTANCE = new DMMainSubCheck();

    public static DMMainSubCheck getInstance() {
        return INSTANCE;
    }

    private DMMainSubCheck() {
    }

    /**
     * A synchronisation keeps the subordinate model's own records: a reference without a value
     * there needs no update and no message.
     */
    public boolean isSyncNotNeedUpdate(String value, DataModelInnerParam innerParam) {
        return innerParam.getImportParam().getMainSubImportParam().isSync()
                && (value == null || value.isEmpty() || "0".equals(value));
    }
}
