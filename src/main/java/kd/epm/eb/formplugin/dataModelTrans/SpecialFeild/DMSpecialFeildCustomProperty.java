package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

/**
 * Special fields of the custom properties of a model transfer.
 */
public class DMSpecialFeildCustomProperty {

    private static final DMSpecialFeildCustomProperty INSTANCE = new DMSpecialFeildCustomProperty();

    public static DMSpecialFeildCustomProperty getInstance() {
        return INSTANCE;
    }

    private DMSpecialFeildCustomProperty() {
    }

    /** The rows of t_eb_customproperty in the file: id to number. */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        return DataModelCommon.getInstance().prepareMainTableNumberMap(innerParam, allJsonObject);
    }
}
