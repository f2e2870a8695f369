package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;

/**
 * Special fields of the dimension relations of a model transfer.
 */
public class DMSpecialFeildDimensionRelation {

    private static final DMSpecialFeildDimensionRelation INSTANCE = new DMSpecialFeildDimensionRelation();

    public static DMSpecialFeildDimensionRelation getInstance() {
        return INSTANCE;
    }

    private DMSpecialFeildDimensionRelation() {
    }

    /** The rows of t_eb_dimensionrelation in the file: id to number. */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        return DataModelCommon.getInstance().prepareMainTableNumberMap(innerParam, allJsonObject);
    }

    /**
     * A member column of a member relation ("...MEMBERID"): the id becomes the target model's id of
     * the member, in whichever member table holds it.
     */
    public boolean dimmemberrelationFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        String column = innerParam.getCurrentLine().getFieldName();
        if (column == null || !column.toUpperCase().endsWith("MEMBERID")) {
            return false;
        }
        String value = innerParam.getCurrentLine().getValue().toString();
        for (String table : DataModelConfig.membertable) {
            Map<String, String> pkMap = globlaParams.getNeedUpdatePKIDMap().get(table);
            if (pkMap != null && pkMap.containsKey(value)) {
                innerParam.getCurrentLine().setValue(pkMap.get(value));
                return true;
            }
        }
        return false;
    }
}
