package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import java.util.ArrayList;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;

/**
 * Special handling of an import that synchronises a subordinate model.
 */
public class DMMainSubSpecial {

    private static final DMMainSubSpecial INSTANCE = new DMMainSubSpecial();

    public static DMMainSubSpecial getInstance() {
        return INSTANCE;
    }

    private DMMainSubSpecial() {
    }

    /** Keeps a message of a synchronisation under its table. */
    public void setSyncLogInfo(String errorInfo, DataModelInnerParam innerParam, String tableName) {
        DMMainSubImportParam mainSubParam = innerParam.getImportParam().getMainSubImportParam();
        if (mainSubParam.isSync()) {
            mainSubParam.getSyncLogInfos().computeIfAbsent(tableName, key -> new ArrayList<>(16)).add(errorInfo);
        }
    }
}
