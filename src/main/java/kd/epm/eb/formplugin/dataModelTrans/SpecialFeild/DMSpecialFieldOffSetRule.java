package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

/**
 * Special fields of the offset rules of a model transfer.
 */
public class DMSpecialFieldOffSetRule {

    private static final DMSpecialFieldOffSetRule INSTANCE = new DMSpecialFieldOffSetRule();

    public static DMSpecialFieldOffSetRule getInstance() {
        return INSTANCE;
    }

    private DMSpecialFieldOffSetRule() {
    }

    /** The rows of t_eb_offsetrule in the file: id to number. */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        return DataModelCommon.getInstance().prepareMainTableNumberMap(innerParam, allJsonObject);
    }
}
