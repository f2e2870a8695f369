/*
 * Builds and resolves composite keys for imported rows, and records id-to-number and sub-table
 * links in caller-owned maps. getUniqueFieldsKeyByJson builds a key from a row's JSON. getJsonId
 * rebuilds the same comma-joined layout from a database Row and looks it up in a supplied map, so
 * a lookup matches only if that map was keyed the same way. initSpecJsonMap fills the dimension
 * and view maps held by the global parameters, and putSubTableRelate gathers values that sub-table
 * rows will need updated.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入准备,一些特殊情况处理
 */
public class DataModelImportPrepareSpecial {

    /**
     * Holder idiom: the single instance is created when getInstance first touches this nested
     * class, and the JVM's class initialisation makes that happen once.
     */
    private static class InnerClass {
        private static DataModelImportPrepareSpecial instance = new DataModelImportPrepareSpecial();
    }

    public static DataModelImportPrepareSpecial getInstance() {
        return DataModelImportPrepareSpecial.InnerClass.instance;
    }

    /**
     * Private, so the holder's instance is the only one.
     */
    private DataModelImportPrepareSpecial() {
    }

    /**
     * 取 number的set
     */
    public Set<String> getNumberSet(Map<String, String> numberValueMap) {
        // Keys are comma-joined composites with the number first, so only the part before the
        // first comma is kept; for example, keys "A01,5,7" and "A01,6,7" both add just "A01". The
        // map values are ignored.
        Set<String> returns = new HashSet<>(numberValueMap.size());
        for (Map.Entry<String, String> numberValue : numberValueMap.entrySet()) {
            String[] numberArr = numberValue.getKey().split(",");
            returns.add(numberArr[0]);
        }
        return returns;
    }

    /**
     * 根据json信息 获取主要唯一标识
     */
    public String getUniqueFieldsKeyByJson(DataModelGlobalParam globlaParams, String numberValue, TableEntity tableEntity, JSONObject curLineData) {

        String tableName = tableEntity.getTableName();
        Set<String> columns = tableEntity.getColumns();
        DataModelTransEnum enumObj = DataModelTransEnum.getEnumByTableName(tableName);
        String uniqueFields = enumObj.getUniqueFields();
        // With no unique fields configured for the table, the bare number is the key.
        if (StringUtils.isEmpty(uniqueFields)) {
            return numberValue;
        }
        String[] fields = uniqueFields.split(",");
        String fieldKey = numberValue;
        // Each field's value is read from the row JSON using the table's column set, converted by
        // getUniqueFieldKeyNumber with the flag false, and appended after a comma; for example,
        // number "A01" with fields "F1,F2" gives "A01,<F1 value>,<F2 value>".
        for (String field : fields) {
            String fieldId = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, field, columns);
            fieldKey = StringUtils.join(new String[]{fieldKey, ",", DataModelConfig.getInstance().getUniqueFieldKeyNumber(globlaParams, fieldId, field, false)});
        }
        return fieldKey;
    }

    /**
     * 处理维度和视图数据json
     */
    public void initSpecJsonMap(JSONObject curLineData, TableEntity tableEntity, DataModelGlobalParam globlaParams) {
        String table = tableEntity.getTableName();
        Set<String> columnNames = tableEntity.getColumns();
        Map<String, String> viewJsonMap = globlaParams.getViewJsonMap();
        Map<String, String> dimenstionJsonMap = globlaParams.getDimenstionJsonMap();
        // Table names compare case-insensitively, and other tables leave both maps untouched.
        // Entries are keyed by FID, so a repeated FID overwrites the earlier number.
        if (table.equalsIgnoreCase("t_eb_dimension")) {
            String fid = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FID", columnNames);
            String fnumber = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FNUMBER", columnNames);
            //把维度number和维度id 都放到globlaParams
            dimenstionJsonMap.put(fid, DataModelUtil.getUpperOrLowerFieldValue(fnumber));
        } else if (table.equalsIgnoreCase("t_eb_dimensionview")) {
            String fid = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FID", columnNames);
            String fnumber = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FNUMBER", columnNames);
            //把视图number和视图id 都放到globlaParams
            viewJsonMap.put(fid, DataModelUtil.getUpperOrLowerFieldValue(fnumber));
        }
    }

    /**
     * 根据uniqueFields 处理 数据id
     */
    public String getJsonId(DataModelGlobalParam globlaParams, Row dataRow, Map<String, String> uniqueFieldsMap, String tableName, String number) {
        DataModelTransEnum enumObj = DataModelTransEnum.getEnumByTableName(tableName);
        String uniqueFields = enumObj.getUniqueFields();
        // Mirrors getUniqueFieldsKeyByJson, but each value comes from the Row column named after
        // the field and is converted with the flag true.
        String fieldKey = number;
        if (!StringUtils.isEmpty(uniqueFields)) {
            String[] fields = uniqueFields.split(",");
            for (String field : fields) {
                fieldKey = StringUtils.join(new String[]{fieldKey, ",", DataModelConfig.getInstance().getUniqueFieldKeyNumber(globlaParams, dataRow.getString(field), field, true)});
            }
        }
        // Returns null when no entry has this key.
        return uniqueFieldsMap.get(fieldKey);
    }

    /**
     * 查看是否有关联子表的字段,并记录，用于更新id
     */
    public void putSubTableRelate(Map<String, String> subTableRelateTables, DataModelCurrentLine currentLine, Map<String, Map<String, String>> needUpdateNumberMap) {
        // The registered value for a table is a field name; contains here is a substring test of
        // the current field name against it. That same value is then used as the key to read the
        // relate field from the row JSON.
        if (subTableRelateTables.containsKey(currentLine.getTableName()) && subTableRelateTables.get(currentLine.getTableName()).contains(currentLine.getFieldName())) {
            Map<String, String> nameMap = needUpdateNumberMap.get(currentLine.getTableName());
            if (null == nameMap) {
                // The per-table inner map is created on first use.
                nameMap = new HashMap<>(16);
                needUpdateNumberMap.put(currentLine.getTableName(), nameMap);
            }
            // Keyed by the row's value in the relate field, with the current line's value as a
            // string; a later row with the same key overwrites the earlier one.
            nameMap.put(currentLine.getLineJsonObj().getString(subTableRelateTables.get(currentLine.getTableName())), currentLine.getValue().toString());
        }
    }

}
