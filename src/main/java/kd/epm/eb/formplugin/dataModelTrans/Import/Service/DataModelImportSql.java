/*
 * Builds the parameterised insert, delete and update SQL text for one table of an import, plus
 * empty lists to hold their bound values. iniSqlStrs stores the statements under "insert",
 * "delete" and "update", the same keys iniSqlValues uses, so a caller can pair each statement with
 * its value rows. Which columns enter insert and update is decided by the special-field handler
 * returned from getFeildImportInstance, which a subclass can replace. All values are bound through
 * ? placeholders, so the order of the field list fixes the order in which values must be bound.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.FieldInfo;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 导入sql处理
 */
public class DataModelImportSql {
    /**
     * Holder idiom: the instance is created once, on the first getInstance call.
     */
    private static class InnerClass {
        private static DataModelImportSql instance = new DataModelImportSql();
    }

    public static DataModelImportSql getInstance() {
        return DataModelImportSql.InnerClass.instance;
    }

    /**
     * Protected rather than private, so a subclass can override getFeildImportInstance.
     */
    protected DataModelImportSql() {
    }

    /**
     * 初始化插入、删除、更新sql语句
     */
    public Map<String, String> iniSqlStrs(DataModelCurrentLine currentLine, JSONArray jsonCurTableAllDatas, TableEntity tableEntity, Map<String, String> languageChildTableMap, DataModelInnerParam innerParam) {
        Map<String, String> returns = new HashMap<>(16);
        String sqlInsert = this.getInsertSql(tableEntity.getFields(), tableEntity.getTableName(), innerParam.getImportParam());
        String sqlDelete = this.getDeleteSql(languageChildTableMap, tableEntity.getTableName(), jsonCurTableAllDatas, currentLine.getMainTableName());
        String sqlUpdate = this.getUpdateSql(tableEntity.getFields(), tableEntity.getTableName(), tableEntity.getPkids(), innerParam);
        // Blank statements are left out, so the map holds only the keys that have SQL. For a
        // non-main table, getUpdateSql returns null and no "update" key is added.
        if (StringUtils.isNotBlank(sqlInsert)) {
            returns.put("insert", sqlInsert);
        }
        if (StringUtils.isNotBlank(sqlDelete)) {
            returns.put("delete", sqlDelete);
        }
        if (StringUtils.isNotBlank(sqlUpdate)) {
            returns.put("update", sqlUpdate);
        }
        return returns;
    }

    /**
     * 初始化执行sql时value值
     */
    public Map<String, List<Object[]>> iniSqlValues() {
        // Each call returns new, empty lists under the same three keys that iniSqlStrs uses.
        Map<String, List<Object[]>> sqlValues = new HashMap<>(16);
        List<Object[]> insertSqlList = new ArrayList<>(16);
        List<Object[]> deleteSqlList = new ArrayList<>(16);
        List<Object[]> updateSqlList = new ArrayList<>(16);
        sqlValues.put("insert", insertSqlList);
        sqlValues.put("delete", deleteSqlList);
        sqlValues.put("update", updateSqlList);
        return sqlValues;
    }

    /**
     * 删除语句，按照id或关联字段删除数据
     */
    public String getDeleteSql(Map<String, String> languageChildTableMap, String table, JSONArray jsonCurTableAllDatas, String mainTableThisTime) {
        // For a main table registered in the language child map, rows are deleted by the relation
        // field named in the first JSON row's "fatherrelationfield". That read needs the array to
        // hold at least one row.
        if (languageChildTableMap.containsKey(mainTableThisTime)) {
            JSONObject jsonobj = (JSONObject) jsonCurTableAllDatas.get(0);
            String relationfield = jsonobj.getString("fatherrelationfield");
            return this.getDeleteSql(table, relationfield);
        }
        return this.getDeleteSql(table, null);
    }

    private String getDeleteSql(String table, String relationfield) {
        String fid = relationfield;
        // When the relation field is null or empty, the table's FID column is used instead, giving
        // "delete from <table> where <fid> = ? ".
        if (StringUtils.isEmpty(fid)) {
            fid = DataModelTransEnum.getFIDName(table);
        }
        String sql = "delete from " + table + " where " + fid + " = ? ";
        return sql;
    }

    /**
     * 根据表名和字段, 查出对应的更新语句
     */
    public String getUpdateSql(List<FieldInfo> columnNames, String table, List<String> pkid, DataModelInnerParam innerParam) {
        Boolean isMainTable = DataModelUtil.isMainTable(table);
        // Only main tables get an update statement; every other table gets null.
        if (!isMainTable) {
            return null;
        }

        StringBuilder strflag = new StringBuilder();
        // An empty field list yields "", which iniSqlStrs then drops.
        if (CollectionUtils.isEmpty(columnNames)) {
            return "";
        }
        for (FieldInfo col : columnNames) {
            if (!this.getFeildImportInstance().isUpdateField(innerParam, table, col.getFieldName())) {
                continue;
            }
            if (isMainTable) {
                // Primary-key columns are left out of the set clause because the id is bound in
                // the where clause.
                if (pkid.contains(col.getFieldName())) {
                    continue;
                } // 排除掉主键
            }
            strflag.append(StringUtils.join(new String[]{col.getFieldName(), " = ?,"}));
        }
        // Strips the trailing comma; for example, accepted fields FNUMBER and FNAME give "FNUMBER
        // = ?,FNAME = ?".
        String values = strflag.substring(0, strflag.length() - 1);
        String FID = DataModelTransEnum.getFIDName(table);
        // The last bound value of each update row must be the FID value.
        String where = " where " + FID + " = ? ";
        String sql = "update " + table + " set " + values + where;
        return sql;
    }

    /**
     * 根据表名和字段, 查出对应的插入语句
     */
    public String getInsertSql(List<FieldInfo> fieldInfos, String table, DataModelImportParam importParam) {
        StringJoiner joiner = new StringJoiner(",");
        StringBuilder strflag = new StringBuilder();
        if (CollectionUtils.isEmpty(fieldInfos)) {
            return "";
        }
        // Placeholders and column names are added in the same loop, so their counts always match;
        // two accepted columns A and B give "(A,B)  values (?,?)".
        for (FieldInfo fieldInfo : fieldInfos) {
            if (!this.getFeildImportInstance().isInsertField(importParam, table, fieldInfo.getFieldName())) {
                continue;
            }
            strflag.append("?,");
            joiner.add(fieldInfo.getFieldName());
        }
        String values = strflag.substring(0, strflag.length() - 1);
        String sql = "insert into " + table + " (" + joiner.toString() + ")  values (" + values + ")";
        return sql;
    }

    /**
     * 特殊字段导入处理实例，子类可覆盖
     */
    protected DMSpecialFeildImport getFeildImportInstance() {
        // Hook that decides field inclusion for both statement builders.
        return DMSpecialFeildImport.getInstance();
    }
}
