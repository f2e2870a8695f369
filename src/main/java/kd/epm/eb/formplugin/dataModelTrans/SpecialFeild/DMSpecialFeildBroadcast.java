package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

/**
 * Special fields of the broadcast mappings of a model transfer.
 */
public class DMSpecialFeildBroadcast {

    private static final DMSpecialFeildBroadcast INSTANCE = new DMSpecialFeildBroadcast();

    public static DMSpecialFeildBroadcast getInstance() {
        return INSTANCE;
    }

    private DMSpecialFeildBroadcast() {
    }

    /** The rows of the broadcast mapping's main table in the file: id to number. */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        return DataModelCommon.getInstance().prepareMainTableNumberMap(innerParam, allJsonObject);
    }
}
