package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;

/**
 * Special fields of the currency conversion schemes of a model transfer.
 */
public class DMSpecialFeildCurrency {

    private static final DMSpecialFeildCurrency INSTANCE = new DMSpecialFeildCurrency();

    public static DMSpecialFeildCurrency getInstance() {
        return INSTANCE;
    }

    private DMSpecialFeildCurrency() {
    }

    /** The rows of t_eb_currencyconvertschem in the file: id to number. */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        return DataModelCommon.getInstance().prepareMainTableNumberMap(innerParam, allJsonObject);
    }

    /** The organisation range of a scheme: every member id in it becomes the target model's id. */
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (value == null || value.toString().isEmpty()) {
            return;
        }
        Map<String, String> pkMap = globlaParams.getNeedUpdatePKIDMap().get("t_eb_structofent");
        if (pkMap == null || pkMap.isEmpty()) {
            return;
        }
        Matcher matcher = Pattern.compile("\\d+").matcher(value.toString());
        StringBuffer mapped = new StringBuffer();
        while (matcher.find()) {
            String target = pkMap.get(matcher.group());
            matcher.appendReplacement(mapped, target == null ? matcher.group() : target);
        }
        matcher.appendTail(mapped);
        innerParam.getCurrentLine().setValue(mapped.toString());
    }
}
