package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

/**
 * Special fields of the check relationships (templates and dimension groups) of a model transfer.
 */
public class DMSpecialFeildExamine {

    private static final DMSpecialFeildExamine INSTANCE = new DMSpecialFeildExamine();

    public static DMSpecialFeildExamine getInstance() {
        return INSTANCE;
    }

    private DMSpecialFeildExamine() {
    }

    /** The rows of t_eb_examine in the file: id to number. */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        return DataModelCommon.getInstance().prepareMainTableNumberMap(innerParam, allJsonObject);
    }
}
