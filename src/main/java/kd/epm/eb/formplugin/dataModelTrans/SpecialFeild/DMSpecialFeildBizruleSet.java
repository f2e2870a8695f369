/*
 * Rewrites the id-bearing fields of business rule sets during data model import and collects the
 * members a rule refers to during export. Each import method reads the current line's value from
 * DataModelInnerParam and returns early on null or empty. Otherwise it remaps every id the value
 * holds through DataModelImportGetNewValue.getTargetValue, against the table that id belongs to,
 * and writes the re-serialised value back to the same line. getSpeicalFieldMemberId_Import reads,
 * from DataModelGlobalParam's special map list, a rule-id-to-main-dimension map in the layout that
 * prepareSpecialMapFromJson returns. Callers reach one shared instance through getInstance.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportService;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

public class DMSpecialFeildBizruleSet {
    private static Log log = LogFactory.getLog(DMSpecialFeildBizruleSet.class);

    /**
     * Holder class: it is initialised once, on the first getInstance call, so only one instance
     * exists.
     */
    private static class InnerClass {
        private static DMSpecialFeildBizruleSet instance = new DMSpecialFeildBizruleSet();
    }

    public static DMSpecialFeildBizruleSet getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so the holder's instance stays the only one.
     */
    private DMSpecialFeildBizruleSet() {
    }

    // 获取对应特殊字段值并转化，导入
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        // 空时不处理
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        // Parses the condition JSON into FormulaCondition objects; a null or empty list leaves the
        // value unchanged.
        List<FormulaCondition> list =  RuleManageJsonUtil.getConditions2(value.toString());
        if (list == null || list.size() == 0) {
            return;
        }
        // 确认有数据后做处理
        for (FormulaCondition formula : list) {
            // Only each condition's dimension id is remapped, via t_eb_dimension; the returned
            // string must be numeric, or Long.valueOf throws NumberFormatException.
            formula.setDimension(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(formula.getDimension().toString() , "t_eb_dimension",globlaParams,innerParam)));
        }
        // Writes the conditions back in RuleManageJsonUtil's serialised form.
        innerParam.getCurrentLine().setValue(RuleManageJsonUtil.writeValueAsString(list));
    }

    // 获取对应特殊字段值2并转化，导入
    public void getSpeicalFieldString2_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        // 空时不处理
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        /**"{"eb_rptdisclosure":6,"eb_variable":69}"**/
        Map<String, Long> periodoffsetMap = SerializationUtils.fromJsonString(value.toString(), Map.class);
        // An empty map passes this check; the loop then changes nothing before the write-back.
        if (periodoffsetMap == null) {
            return;
        }
        // 确认有数据后做处理
        for (Map.Entry<String,Long>  entry : periodoffsetMap.entrySet()) {
            // Keys are kept and each value is a period variable id remapped via
            // t_eb_periodvariable; in {"eb_variable":69}, 69 is looked up and replaced by the
            // returned id.
            entry.setValue(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(),"t_eb_periodvariable",globlaParams,innerParam)));
        }
        innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(periodoffsetMap));


    }

    // 获取对应特殊字段值3并转化，导入
    public void getSpeicalFieldString3_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        // 空时不处理
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        String strings = value.toString();
        // String.split drops trailing empty strings, so a value made only of commas yields a
        // zero-length array and the line is left unchanged.
        String[] split = strings.split(",");
        if (split == null || split.length == 0) {
            return;
        }
        // 确认有数据后做处理
        for (int i = 0; i < split.length; i++) {
            // Each rule set id is remapped in place, keeping its position; "101,102" becomes the
            // two returned ids joined by a comma.
            split[i] = DataModelImportGetNewValue.getInstance().getTargetValue(split[i],"t_eb_bizruleset",globlaParams,innerParam);
        }
        innerParam.getCurrentLine().setValue(StringUtils.join(split, ","));
    }

    /**
     * Same comma-list handling as getSpeicalFieldString3_Import, but each id is a dataset id
     * remapped via t_eb_dataset.
     */
    public void getSpeicalBizmodels_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        // 空时不处理
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        String strings = value.toString();
        String[] split = strings.split(",");
        if (split == null || split.length == 0) {
            return;
        }
        // 确认有数据后做处理
        for (int i = 0; i < split.length; i++) {
            split[i] = DataModelImportGetNewValue.getInstance().getTargetValue(split[i],"t_eb_dataset",globlaParams,innerParam);
        }
        innerParam.getCurrentLine().setValue(StringUtils.join(split, ","));
    }

    /**
     * Remaps one member id whose table depends on its rule: FMAINDIMENSIONID from the line's JSON
     * selects the table name in the global dimension map.
     */
    public void getSpeicalLeftmemberid_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        // 空时不处理
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance().getTargetValue(value.toString(),globlaParams.getDimenstionMap().get(innerParam.getCurrentLine().getLineJsonObj().getString("FMAINDIMENSIONID")) ,globlaParams,innerParam));
    }

    // 获取对应特殊字段值4并转化，导入
    public void getSpeicalFieldString4_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        // 空时不处理
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        // Parses a JSON array of FormulaMemberDto; each entry's id is remapped against a table
        // chosen for that entry.
        List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(value.toString(),FormulaMemberDto.class);
        if (formulaMemberDtoList == null) {
            return;
        }
        // 确认有数据后做处理
        for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList){
            String memberTableName = "";
            // A dimension number with no DataModelTransEnum entry falls back to
            // t_eb_structofdefined.
            if (null == DataModelTransEnum.getEnumByNumber(formulaMemberDto.getDimNumber())) {
                memberTableName = "t_eb_structofdefined";
            }else {
                memberTableName = DataModelTransEnum.getEnumByNumber(formulaMemberDto.getDimNumber()).getTableName();
            }
            // A variable entry overrides the dimension choice, and its id is looked up in
            // t_eb_periodvariable instead.
            if (formulaMemberDto.getVariable()) {
                memberTableName = "t_eb_periodvariable";
            }
            // Convert.toLong turns the returned string back into the DTO's Long id.
            formulaMemberDto.setId(Convert.toLong(DataModelImportGetNewValue.getInstance().getTargetValue(formulaMemberDto.getId().toString() , memberTableName,globlaParams,innerParam)));
        }
        innerParam.getCurrentLine().setValue(JSON.toJSONString(formulaMemberDtoList));
    }

    // 获取对应成员id并按规则主维度转化，导入
    public void getSpeicalFieldMemberId_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        // 空时不处理
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        // Rule id of the current row, used to find that rule's main dimension.
        String ruleId = innerParam.getCurrentLine().getLineJsonObj().getString("FRULEID");
        // Index 0 of the special map list maps rule id to FMAINDIMENSIONID; a rule with no entry
        // gives null here.
        String mainDimId = Objects.toString(globlaParams.getSpecialMapFromJson().get(0).get(ruleId), null);
        // A blank or "0" main dimension leaves the member id as exported.
        if(org.apache.commons.lang3.StringUtils.isBlank(mainDimId) || "0".equals(mainDimId)){
            return;
        }
        // The member id is remapped against the table that the global dimension map registers for
        // that dimension.
        innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance().getTargetValue(value.toString(), globlaParams.getDimenstionMap().get(mainDimId), globlaParams, innerParam));
    }

    /// 获取对应特殊字段值并转化，导出
    public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number, String entityName, DynamicObject obj) {
        Map<String, Set<String>> dimMap = null;
        dimMap = new HashMap<>(16);
        String scopeString = obj.getString("usescope");
        // 可能存在子业务规则，要处理
        DataModelExportService.getInstance().getFormulaAcc(dimMap, obj.getLong("id"), modelId);
        return null == dimMap ? new HashMap<>(16) : dimMap;
    }

    /**
     * Builds two lookups from the exported t_eb_bizruleset rows: index 0 maps FID to
     * FMAINDIMENSIONID, and index 1 maps FID to FNUMBER.
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        Map<String, Object> specialMap = new HashMap<>(16);
        Map<String, Object> specialMap2 = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        // Only formula-account rows of a rule set fill the maps; for any other line both maps stay
        // empty, but the list still holds two entries, so index access still works.
        if (innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_bizruleformulaacc")
                && innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_bizruleset")) {
            // Rows are found under the line's form id, then under the rule set table name.
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            // 进入数据集
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_bizruleset");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String fmaindimensionid = jo.getString("FMAINDIMENSIONID");
                String ruleId = jo.getString("FID");
                specialMap.put(ruleId, fmaindimensionid);
                specialMap2.put(ruleId, jo.getString("FNUMBER"));
            }
        }
        returns.add(specialMap);
        returns.add(specialMap2);
        return returns;
    }
}
