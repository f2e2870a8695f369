package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

/**
 * Special fields of the account metrics of a model transfer.
 */
public class DMSpecialFieldAccountMetric {

    private static final DMSpecialFieldAccountMetric INSTANCE = new DMSpecialFieldAccountMetric();

    public static DMSpecialFieldAccountMetric getInstance() {
        return INSTANCE;
    }

    private DMSpecialFieldAccountMetric() {
    }

    /** The rows of t_eb_structofaccount in the file: id to number. */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        return DataModelCommon.getInstance().prepareMainTableNumberMap(innerParam, allJsonObject);
    }
}
