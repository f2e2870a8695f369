/*
 * Rewrites special JSON fields of analysis-scheme and difference-analysis data during data model
 * import, replacing stored ids with the values DataModelImportGetNewValue.getTargetValue returns.
 * The single-line import hooks work on the line held by DataModelInnerParam: they read its current
 * value, remap ids against a named table and write the result back to the same line.
 * doAnalyzeSchemeCols instead walks a whole exported table and rewrites each row's column config
 * JSON. It then writes those rows back to t_eb_analyzeschemecols in one batch update, using the
 * old-to-new map that DataModelGlobalParam keeps for that table. Callers reach one shared instance
 * through getInstance.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;

public class DMSpecialFeildAnalyse {
    /**
     * Holder class: it is initialised once, on the first getInstance call, so only one instance is
     * ever created.
     */
    private static class InnerClass {
        private static DMSpecialFeildAnalyse instance = new DMSpecialFeildAnalyse();
    }

    public static DMSpecialFeildAnalyse getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so the holder's instance stays the only one.
     */
    private DMSpecialFeildAnalyse() {
    }

    // 获取对应特殊字段值并转化，导入
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        // The value being imported for the current column; the method replaces it on the same line
        // object.
        Object value = innerParam.getCurrentLine().getValue();
        // 空时不处理
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        /**{"_EXPRESSION": "A", "A": "fd", "B": "ff"}**/
        Map<String, String> colConfigMap = SerializationUtils.fromJsonString(value.toString(), Map.class);
        // A JSON that parses to null or to an empty map leaves the line's value as it was.
        if (colConfigMap == null || colConfigMap.size() == 0) {
            return;
        }
        // 确认有数据后做处理
        for (Map.Entry<String, String>  entry :colConfigMap.entrySet()) {
            // Only keys with the _DIMVIEW_ prefix are remapped, against t_eb_dimensionview;
            // _EXPRESSION and the letter keys keep their values. setValue changes an entry without
            // changing the map's structure, so editing inside the loop is allowed.
            if (entry.getKey().startsWith("_DIMVIEW_")) {
                entry.setValue(DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue(),"t_eb_dimensionview",globlaParams,innerParam));
            }
        }
        // Re-serialise the whole map, edited entries included, and store it as the line's new
        // value.
        innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(colConfigMap));
    }

    /**obj.getString("FCOLCONFIGJSON") 这个参数
     * 处理分析方案字段的list表达式
     * **/
    public void doAnalyzeSchemeCols(DataModelInnerParam innerParam, JSONArray jsonTableAllData, DataModelGlobalParam globlaParams) {
        // Old-to-new map for t_eb_analyzeschemecols; it is both the token lookup for _EXPRESSION
        // and the source of each row's new FENTRYID.
        Map<String, String> _valueMap = globlaParams.getNeedUpdateNumberMap().get("t_eb_analyzeschemecols");
        // Without this map no row is rewritten and no update is issued.
        if (_valueMap != null && _valueMap.size() > 0) {
            // Each element is one parameter row for the batch update: the new JSON, then the new
            // entry id.
            List<Object[]> list = new ArrayList<>(16);
            for (Object js : jsonTableAllData) {
                JSONObject jss = (JSONObject) js;
                //这里这么设置是排除手动行和父表
                if (jss.containsKey("fathertable") && jss.keySet().size() <= 2) {
                    // Rows that carry fathertable and at most one other key are skipped.
                    continue;
                }
                /**{"_EXPRESSION": "A", "A": "fd", "B": "ff"}**/
                Object value = jss.get("FCOLCONFIGJSON");
                // 空时不处理
                if (null == value || StringUtils.isEmpty(value.toString())) {
                    continue;
                }
                // A null or empty map after parsing skips the row, so it adds no update.
                Map<String, String> colConfigMap = SerializationUtils.fromJsonString(value.toString(), Map.class);
                if (colConfigMap == null || colConfigMap.size() == 0) {
                    continue;
                }
                // 确认有数据后做处理
                for (Map.Entry<String, String>  entry : colConfigMap.entrySet()) {
                    if (entry.getKey().startsWith("_DIMVIEW_")) {
                        entry.setValue(DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue(),"t_eb_dimensionview",globlaParams,innerParam));
                    }
                    // The expression key is matched case-insensitively, unlike the case-sensitive
                    // _DIMVIEW_ prefix check.
                    if (entry.getKey().equalsIgnoreCase("_EXPRESSION")) {
                        // The split result only decides whether replaceTokens runs; its pieces are
                        // not used afterwards.
                        String[] split = kd.bos.util.StringUtils.split(entry.getValue(),false,new char[] {'+', '-', '*', '/', '(', ')','A',' '});
                        if (split != null && split.length != 0) {
                            // Each whole token is swapped for its mapped value in one pass over the
                            // expression.
                            entry.setValue(replaceTokens(entry.getValue(), _valueMap));
                        }
                    }
                }
                // value now holds this row's rewritten JSON, which becomes the first update
                // parameter.
                value = SerializationUtils.toJsonString(colConfigMap);
                Object fentryid = jss.get("FENTRYID");
                if (fentryid != null && !StringUtils.isEmpty(value.toString())) {
                    // The WHERE id comes from looking up the row's old FENTRYID in the same
                    // old-to-new map.
                    Object[] arr = new Object[]{value,Long.valueOf(_valueMap.get(fentryid.toString()))};
                    list.add(arr);
                }
            }
            if (list.size() > 0) {
                // One batch statement for all collected rows; each Object[] binds to the two
                // placeholders in order, JSON then entry id.
                DB.executeBatch(BgFormConstant.DBROUTE, "update t_eb_analyzeschemecols set fcolconfigjson = ? where fentryid = ?", list);
            }
        }
    }

    /**
     * 准备预处理Json的特殊map
     *
     * @param innerParam
     * @param allJsonObject
     * @return
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        // Maps each difference-analysis scheme FID to its FNUMBER.
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        // Only lines whose main table is t_eb_diffanalyzescheme fill the map; for any other line
        // the list holds one empty map.
        if (innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_diffanalyzescheme")) {
            // Exported data is grouped first by form id, then by table name.
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            // 进入数据集
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_diffanalyzescheme");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                specialMap.put(fid, jo.getString("FNUMBER"));
            }
        }
        // The list always holds exactly one map, so callers can read index 0.
        returns.add(specialMap);
        return returns;
    }

    /**
     * 差异分析导入时，状态置为占用
     * @param innerParam
     */
    public void getSpecialFieldStatus_Import(DataModelInnerParam innerParam) {
        Object value = innerParam.getCurrentLine().getValue();
        // 有值则不覆盖
        if (value != null && StringUtils.isNotEmpty(value.toString())) {
            // A non-empty status from the import row is kept; only a null or empty one is
            // replaced.
            return;
        }
        innerParam.getCurrentLine().setValue("1");
    }

    private static String replaceTokens(String expression, Map<String, String> valueMap) {
        StringBuilder result = new StringBuilder(expression.length());
        int start = 0;
        // The loop runs one step past the last character so that the final token, which has no
        // separator after it, is still flushed.
        for (int i = 0; i <= expression.length(); i++) {
            if (i == expression.length() || "+-*/()A ".indexOf(expression.charAt(i)) >= 0) {
                String token = expression.substring(start, i);
                // Blank pieces, produced by a leading separator or two adjacent ones, are copied
                // without a lookup.
                String mapped = StringUtils.isNotBlank(token) ? valueMap.get(token) : null;
                result.append(mapped != null ? mapped : token);
                // On that extra end step there is no separator character to copy.
                if (i < expression.length()) {
                    result.append(expression.charAt(i));
                }
                // The next token starts just after this separator.
                start = i + 1;
            }
        }
        return result.toString();
    }
}
