package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONArray;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;

/**
 * What an import does once a table is written.
 */
public class DMSpecialFeildImportAfterSave {

    private static final DMSpecialFeildImportAfterSave INSTANCE = new DMSpecialFeildImportAfterSave();

    public static DMSpecialFeildImportAfterSave getInstance() {
        return INSTANCE;
    }

    private DMSpecialFeildImportAfterSave() {
    }

    /** The column settings of the analysis schemes are rewritten once their rows have new ids. */
    public void afterSave(String table, JSONArray jsonCurTableAllDatas, DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        if ("t_eb_analyzeschemecols".equalsIgnoreCase(table)) {
            DMSpecialFeildAnalyse.getInstance().doAnalyzeSchemeCols(innerParam, jsonCurTableAllDatas, globlaParams);
        }
    }
}
