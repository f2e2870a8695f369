/*
 * Copies the messages an import has gathered into the result's tips per table, under table
 * t_eb_model and keyed by the target model's id, through one shared stateless instance.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;

/**
 * The model record of a model transfer.
 */
public class DMSpecialFeildModel {

    private static final DMSpecialFeildModel INSTANCE = new DMSpecialFeildModel();

    public static DMSpecialFeildModel getInstance() {
        return INSTANCE;
    }

    private DMSpecialFeildModel() {
    }

    /** Files the import's messages under the target model in the result's tips per table. */
    public void updateModelError(DataModelInnerParam innerParam) {
        DataModelImportResult result = innerParam.getResult();
        // With no messages nothing is filed, and any earlier entry for the model stays as it was.
        if (result.getTipInfos() == null || result.getTipInfos().isEmpty()) {
            return;
        }
        Map<String, List<Object>> modelTips = result.getTipInfoMap().computeIfAbsent("t_eb_model", key -> new LinkedHashMap<>(4));
        // Stores a copy of the message list; a later call for the same model replaces the entry
        // instead of appending to it.
        modelTips.put(String.valueOf(innerParam.getImportParam().getToModelID()), new ArrayList<>(result.getTipInfos()));
    }
}
