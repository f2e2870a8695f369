package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;

/**
 * 导入特殊字段接口
 */
public interface IDMSpeicalFieldImportInterFace {

    /**
     * 表字段是否更新
     */
    boolean isUpdateField(DataModelInnerParam innerParam, String table, String fieldName);

    /**
     * 表字段是否插入
     */
    boolean isInsertField(DataModelImportParam importParam, String table, String fieldName);

    /**
     * 是否更新该表
     */
    boolean isUpdateTable(String table);

    /**
     * 跳过某个特殊的行
     */
    boolean isSkipLine(DataModelCurrentLine currentLine);

    /**
     * 获取主键id
     */
    Long getPkID(DataModelInnerParam innerParam);

    /**
     * 是否执行更新sql
     */
    boolean isUpdateSql(DataModelInnerParam innerParam, DataModelGlobalParam globalParam, String table);

    /**
     * 从json中获取特殊map 数据
     */
    List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject jsonObject);

    /**
     * 特殊字段导入处理
     */
    boolean getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globalParam);

    /**
     * 执行sql之后处理额外数据
     */
    void afterSave(String table, JSONArray jsonArray, DataModelInnerParam innerParam, DataModelGlobalParam globalParam);

    /**
     * 执行sql之前处理额外数据
     */
    void beforeSave(String table, Map<String, String> sqlStrs, Map<String, List<Object[]>> sqlValues);
}
