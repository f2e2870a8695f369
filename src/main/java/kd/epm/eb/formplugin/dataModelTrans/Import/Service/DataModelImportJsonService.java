/*
 * Imports one table's rows from a JSON array into the database as batched SQL. Each line is
 * classed as insert or update by looking up its FID value in the need-update-number map held in
 * the global params, and its field values are rewritten (new primary keys, remapped references,
 * timestamps, current user). The resulting parameter arrays are grouped under "delete", "insert"
 * and "update" and run in that order. importDataSingleTable drives the flow: linesLoop walks the
 * lines and hands each to fieldsLoop, getSqlValues files the row, doSave runs the batches through
 * doSaveBatch, and updateCache evicts the saved main-table records. Per-line state lives in the
 * shared DataModelCurrentLine inside the inner param, so each helper reads what the step before it
 * set.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMDataCheckFile;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelLogUtil;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Calls on one instance share notNeedUpdateFidMap and updateMainTableSet; the protected members
 * are the points where a subclass can change behaviour.
 */
public class DataModelImportJsonService {

    /**
     * Inner param given to the constructor; setCurrentLinePara, the new-value lookups in
     * fieldsLoop, doSave and doSaveBatch read this field rather than the argument passed to
     * importDataSingleTable.
     */
    protected DataModelInnerParam innerParam;
    /**
     * Global params of the latest importDataSingleTable call; its need-update-number map (table
     * name, then line FID value, then target id) decides insert versus update and supplies the
     * target ids.
     */
    protected DataModelGlobalParam globlaParams;
    /**
     * Keyed by main table name, holding the FID values of main-table lines skipped under import
     * type "2"; getDetailInfo reads it for sub-table lines to skip them too.
     */
    protected Map<String, List<String>> notNeedUpdateFidMap;

    private static Log log = LogFactory.getLog(DataModelImportJsonService.class);


    public DataModelImportJsonService(DataModelInnerParam innerParam) {
        this.innerParam = innerParam;
    }

    /**
     * The whole table is skipped when the array is null or empty, or when isExist is set and the
     * table is not one DMSpecialFeildImport marks as updatable. In only-check mode the values are
     * still built, counted and logged, but nothing is written and no cache is touched.
     */
    public void importDataSingleTable(DataModelGlobalParam globlaParams, DataModelInnerParam innerParam,
                                      JSONArray jsonCurTableAllDatas) {
        iniGloblaParams(globlaParams);
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        innerParam.getImportParam();
        if (isUpdateModel(innerParam.getImportParam().isExist(), currentLine.getTableName()) && !isNullObject(jsonCurTableAllDatas)) {

            long beginTime = System.nanoTime();

			//预处理sql语句，给sql语句插入表名等
            Map<String, String> sqlStrs = getImportSqlInstance().iniSqlStrs(currentLine, jsonCurTableAllDatas, currentLine.getTableEntity(),
                    DataModelConfig.getInstance().getSubTableRelateTables(), innerParam);

			//循环这个表的所有行，在数据预处理后生成的轮训不同字段的HashMap中，生成对应的sqlValues
            List<Long> cachePkIds = new ArrayList<>(16);
            // cachePkIds receives the primary key of each main-table line that passes the
            // fathertable check, including lines dropped later in the loop, and is used only for
            // cache eviction.
            Map<String, List<Object[]>> sqlValues = linesLoop(innerParam, jsonCurTableAllDatas, cachePkIds);
            DataModelLogUtil.doSizeLog(innerParam,  currentLine, sqlValues, sqlStrs);
			//开始保存数据
            if (!innerParam.getImportParam().isOnlyCheckDataValiad()){
                doSave(currentLine.getTableName(), jsonCurTableAllDatas, sqlStrs, sqlValues);
                DataModelUtil.doLog("before_saveRecord_updateCache:" + currentLine.getTableName(), log);
                // Eviction runs only after the batches are written, so a later reload reads the
                // new rows instead of stale cached entities.
                updateCache(currentLine.getMainTableName(), cachePkIds);
            }
            DataModelUtil.doLogTimeEnd(beginTime, "afterSaveTable:" + currentLine.getTableName(), log);
        }
    }

    private void iniGloblaParams(DataModelGlobalParam globlaParams) {
        this.globlaParams = globlaParams;
        // Created once and kept across importDataSingleTable calls, so ids recorded for a main
        // table are also seen by lines of its sub-tables imported in later calls.
        if (notNeedUpdateFidMap == null) {
            notNeedUpdateFidMap = new HashMap<>(16);
        }
    }

    /**
     * Passed to isNotNeedTable so an overriding subclass can keep state across lines and calls;
     * this class never adds to it.
     */
    private Set<String> updateMainTableSet = new HashSet<>(16);
    private Map<String, List<Object[]>> linesLoop(DataModelInnerParam innerParam, JSONArray jsonCurTableAllDatas, List<Long> cachePkIds) {
        Map<String, List<Object[]>> sqlValues = DataModelImportSql.getInstance().iniSqlValues();
        TableEntity tableEntity = innerParam.getCurrentLine().getTableEntity();
        DataModelUtil.doLog("before_saveRecord_loopJsonArr:" + tableEntity.getTableName(), log);
        for (Object jsonCurLineObj : jsonCurTableAllDatas) {
            JSONObject jsonCurLineDate = (JSONObject) jsonCurLineObj;
            // A line whose only keys are fathertable plus at most one more is passed over before
            // any other step; for example keys {fathertable, a} are skipped, while {fathertable,
            // a, b} go on.
            if (jsonCurLineDate.containsKey("fathertable") && jsonCurLineDate.keySet().size() <= 2) {
                continue;
            }

            // Runs before the skip checks, so a main-table line is evicted from cache whether or
            // not a row is written for it.
            cachePKId(jsonCurLineDate, tableEntity, cachePkIds);

            // Resets the shared current line (JSON, update flag, skip flag, field part);
            // isSkipLine and every later step read these values, so this must come first.
            setCurrentLinePara(jsonCurLineDate);

            if (DMSpecialFeildImport.getInstance().isSkipLine(innerParam.getCurrentLine())) {
                continue;
            }

            DataModelImportPrepare.getInstance().putSpecJsonMaps(globlaParams, jsonCurLineDate, tableEntity);

            // Always false here, so every remaining line reaches fieldsLoop unless a subclass
            // overrides the hook.
            if (isNotNeedTable(innerParam, updateMainTableSet)) {
                continue;
            }

            fieldsLoop(sqlValues, innerParam);
        }
        return sqlValues;
    }


    private void cachePKId(JSONObject jsonCurLineDate, TableEntity tableEntity, List<Long> cachePkIds) {
        //更新杯具缓存的表，缓存这个表的pkid
        if (DataModelUtil.isMainTable(tableEntity.getTableName())) {
            // Only the first primary-key column is used; its JSON value must parse as a long, or
            // NumberFormatException ends the table's import.
            cachePkIds.add(Long.parseLong(jsonCurLineDate.getString(tableEntity.getPkids().get(0))));
        }
    }

    private void setCurrentLinePara(JSONObject jsonCurLineDate) {
        innerParam.getCurrentLine().setLineJsonObj(jsonCurLineDate);
        // Decided before any field is converted, so the flag reflects the line's original FID
        // value.
        innerParam.getCurrentLine().setUpdate(isUpdateSql(innerParam.getCurrentLine()));
        innerParam.getCurrentLine().setSkip(false);
        innerParam.getCurrentLine().setFieldPart("");
    }



    /**
     * Builds one row of parameters in getFields() order, leaving out the fields that the statement
     * for the line's mode (update or insert) does not include.
     */
    private void fieldsLoop(Map<String, List<Object[]>> sqlValues, DataModelInnerParam innerParam) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        if (currentLine == null || currentLine.getLineJsonObj() == null) {
            return;
        }
        String id = DataModelCommon.getInstance().getFieldValueFromJson(currentLine.getLineJsonObj(), DataModelTransEnum.getFIDName(currentLine.getTableName()), currentLine.getTableEntity().getColumns());
        // Lines that getDetailInfo records as not needing an update stop here; for main tables
        // that call also tallies the add and update counts.
        if (getDetailInfo(currentLine, innerParam.getImportParam().getImportType(), id)) {
            return;
        }
        String tableName = currentLine.getTableEntity().getTableName();
        List<Object> valueLst = new ArrayList<>(currentLine.getTableEntity().getFields().size());
        Boolean isMainTable = DataModelUtil.isMainTable(tableName);
        DataModelUtil.doLog("begin_getValueList_loopTableEntity.getFields():" + tableName, log);
        for (FieldInfo fieldInfo : currentLine.getTableEntity().getFields()) {
            String fieldName = fieldInfo.getFieldName();
            currentLine.setFieldName(fieldName);
            currentLine.setValue(currentLine.getLineJsonObj().getString(fieldName));
            Object field = null;
            // In update mode a main table's primary-key columns are left out because getSqlValues
            // appends the target id as the last parameter; in insert mode isInsertField alone
            // decides.
            if (currentLine.isUpdate() ?
                    (!getFeildImportInstance().isUpdateField(innerParam, tableName, fieldName) || (isMainTable && currentLine.getTableEntity().getPkids().contains(fieldName))) :
                    (!getFeildImportInstance().isInsertField(innerParam.getImportParam(), tableName, fieldName))) {
                continue;
            }


            // Primary-key columns get a newly mapped id; every other column goes through the
            // target-value lookup, which uses the sub-table relation config.
            if (currentLine.getTableEntity().getPkids().contains(fieldName)) {
                field = DataModelImportGetNewValue.getInstance().update2NewPKID(globlaParams, this.innerParam);
            } else {
                field = DataModelImportGetNewValue.getInstance().updated2TargetValue(DataModelConfig.getInstance().getSubTableRelateTables(), globlaParams, this.innerParam);
            }

            currentLine.setValue(DataModelUtil.getFieldByInfo(fieldInfo, field));
            // Runs after the first conversion, so the relation map sees the converted value before
            // getSpecialValues can overwrite it.
            DataModelImportPrepareSpecial.getInstance().putSubTableRelate(DataModelConfig.getInstance().getSubTableRelateTables(), currentLine, globlaParams.getNeedUpdateNumberMap());

            //部分字段 特殊取值方法 控制
            currentLine.setValue(DataModelUtil.getFieldByInfo(fieldInfo, getSpecialValues(innerParam)));
            valueLst.add(currentLine.getValue());
        }
        // Anything called during the field loop can set the skip flag; such a line produces no SQL
        // row at all.
        if (innerParam.getCurrentLine().isSkip()) {
            return;
        }
        getSqlValues(id, sqlValues, currentLine, valueLst);
    }

    /**
     * Files a finished row under "update", "insert" or "delete". isUpdate is true only for
     * main-table lines (see isUpdateSql), so sub-table lines always take the insert branch.
     */
    private void getSqlValues(String id, Map<String, List<Object[]>> sqlValues, DataModelCurrentLine currentLine, List<Object> valueLst) {

        Boolean isMainTable = DataModelUtil.isMainTable(currentLine.getTableName());
        if (currentLine.isUpdate()) {
            if (isMainTable) {
                // Example: the map for table T holds {"100" -> "900"}; an update line with FID 100
                // gets 900L appended as its last parameter.
                valueLst.add(Convert.toLong(globlaParams.getNeedUpdateNumberMap().get(currentLine.getTableName()).get(id)));
                sqlValues.get("update").add(valueLst.toArray());
            }
        } else {
            // Looked up under the main table name, so a sub-table line finds the target id
            // recorded for its main-table record.
            Map<String, String> entryMap = globlaParams.getNeedUpdateNumberMap().get(currentLine.getMainTableName());
            if (!isMainTable) {
                if (entryMap != null && entryMap.get(id) != null) {
                    // A sub-table line whose id has a target queues a delete bound to that target
                    // id as well as its insert; doSave runs deletes before inserts.
                    sqlValues.get("delete").add(new Object[]{Convert.toLong(entryMap.get(id))});
                }
            }
            sqlValues.get("insert").add(valueLst.toArray());
        }
    }


    private Boolean isNullObject(Object data) {
        // The argument is cast, so only a JSONArray or null may be passed.
        JSONArray jsonArr = (JSONArray) data;
        return jsonArr == null || jsonArr.size() == 0;
    }

    private boolean isUpdateModel(Boolean isExist, String table) {
        // False only when the data already exists and the table is not updatable; with isExist
        // false the result is always true.
        if (isExist && !DMSpecialFeildImport.getInstance().isUpdateTable(table)) {
            return false;
        } else {
            return true;
        }
    }

    private void updateCache(String mainTableThisTime, List<Long> cachePkIds) {
        // Sub-table imports end here, because cachePKId fills the list only for main tables.
        if (cachePkIds.size() == 0) {
            return;
        }
        String formid = DataModelTransEnum.getFormIDByTableName(mainTableThisTime);
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(formid));
        // Entries are removed one by one by primary key, and then the whole business-data cache
        // for the form's entity type is cleared.
        cacheManager.removeByPrimaryKey(cachePkIds.toArray());
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(formid));
    }

    private void doSave(String table, JSONArray jsonCurTableAllDatas, Map<String, String> sqlStrs, Map<String, List<Object[]>> sqlValues) {
        // The special-field hook sees the statements and values before anything runs. Deletes come
        // first, so a sub-table's old rows for a target id are gone before the new rows are
        // inserted, then updates run.
        DMSpecialFeildImport.getInstance().beforeSave(table, sqlStrs, sqlValues);
        doSaveBatch(sqlStrs.get("delete"), sqlValues.get("delete"));
        doSaveBatch(sqlStrs.get("insert"), sqlValues.get("insert"));
        doSaveBatch(sqlStrs.get("update"), sqlValues.get("update"));
        DMDataCheckFile.getInstance().doDelErrMainTableDatas(innerParam, globlaParams);
        DMSpecialFeildImport.getInstance().afterSave(table, jsonCurTableAllDatas, innerParam, globlaParams);


        DataModelUtil.doLog("after_doSave_afterSave:" + table, log);
    }

    public void doSaveBatch(String sql, List<Object[]> sqlList) {
        if (CollectionUtils.isEmpty(sqlList)) {
            return;
        }
        if (sqlList.size() > 0 && !sqlList.isEmpty()) {
            // A configured batch size of 0 means 6000 rows per executeBatch call.
            int fetchSize = innerParam.getImportParam().getSqlBatch() == 0 ? 6000 : innerParam.getImportParam().getSqlBatch();
            // Trace with 13000 rows and size 6000: chunks cover 0 to 6000, 6000 to 12000, then
            // fetchSize shrinks to 1000 for 12000 to 13000. At pos 13000 it drops to 0, nothing
            // runs, and the fetchSize > 0 test ends the loop.
            for (int pos = 0; pos <= sqlList.size() && fetchSize > 0; pos += fetchSize) {
                if (fetchSize > sqlList.size() - pos) {
                    // 如果要提取的子List长度大于List剩余长度，则只取到最后一个有效元素
                    fetchSize = sqlList.size() - pos;
                }
                if (fetchSize > 0) {
                    DB.executeBatch(BgFormConstant.DBROUTE, sql, sqlList.subList(pos, pos + fetchSize));
                }
            }
        }
    }


    /**
     * Returns true when the line must not be written. For main tables it also counts added and
     * updated lines in the result maps.
     */
    private boolean getDetailInfo(DataModelCurrentLine currentLine, String importType, String id) {
        String tableName = currentLine.getTableName();
        Boolean isMainTable = DataModelUtil.isMainTable(tableName);
        if (isMainTable) {
            if (currentLine.isUpdate()) {
                // Import type "2" leaves existing main-table records untouched: the id is
                // remembered, and the line is neither written nor counted.
                if ("2".equals(importType)) {
                    List<String> list = notNeedUpdateFidMap.get(tableName);
                    if (list == null) {
                        list = new ArrayList<>(16);
                        notNeedUpdateFidMap.put(tableName, list);
                    }
                    list.add(id);
                    return true;
                } else {
                    detailMapAddValue(innerParam.getResult().getUpdateMap(), tableName);
                }
            } else {
                detailMapAddValue(innerParam.getResult().getAddMap(), tableName);
            }
        }
        // A sub-table line whose id belongs to a main record skipped above is not written either,
        // but its relation is still registered.
        if (!isMainTable && "2".equals(importType)) {
            List<String> list = notNeedUpdateFidMap.get(currentLine.getMainTableName());
            if (list != null && list.contains(id)) {
                putSubTableRelate(currentLine);
                return true;
            }
        }
        return false;
    }


    /**
     * For tables listed in the sub-table relation config, the current value is set to the line's
     * mapped relation column before the relation is recorded.
     */
    private void putSubTableRelate(DataModelCurrentLine currentLine) {
        Map<String,String> languageChild = DataModelConfig.getInstance().getSubTableRelateTables();
        if (languageChild.containsKey(currentLine.getTableName())) {
            currentLine.setValue(currentLine.getLineJsonObj().getString(languageChild.get(currentLine.getTableName())));
            DataModelImportPrepareSpecial.getInstance().putSubTableRelate(languageChild, currentLine, globlaParams.getNeedUpdateNumberMap());
        }
    }

    /**
     * Per-table counter: the first call stores 1, and each later call adds one.
     */
    private void detailMapAddValue(Map<String, Integer> map, String key) {
        if (map.containsKey(key)) {
            Integer count = map.get(key);
            map.put(key, ++count);
        } else {
            map.put(key, 1);
        }
    }


    /**
     * True only for a main-table line whose FID value maps to a non-empty target id in the
     * need-update-number map; an empty or missing map means insert.
     */
    private Boolean isUpdateSql(DataModelCurrentLine currentLine) {
        Map<String, String> targetValueMap = globlaParams.getNeedUpdateNumberMap().get(currentLine.getTableName());
        if (targetValueMap == null || targetValueMap.size() == 0 || !DataModelUtil.isMainTable(currentLine.getTableName())) {
            return Boolean.FALSE;
        }
        Set<String> columnNames = currentLine.getTableEntity().getColumns();
        String tableName = currentLine.getTableName();
        String id = DataModelCommon.getInstance().getFieldValueFromJson(currentLine.getLineJsonObj(), DataModelTransEnum.getFIDName(tableName), columnNames);
        if (!DataModelUtil.isMainTable(tableName) || StringUtils.isEmpty(targetValueMap.get(id))) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    protected Object getSpecialValues(DataModelInnerParam innerParam) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Object returnObject = currentLine.getValue();
        String field = currentLine.getFieldName();
        String table = currentLine.getTableName();
        // Field names are upper-cased before the lookup, so the config sets match only upper-case
        // names.
        if (DataModelConfig.changeDateFields.contains(field.toUpperCase())) {
            // Outside the currency-convert list, every change-date field gets the current time.
            // Inside it only FENDMODIFYTIME is handled: it becomes null when empty and is
            // otherwise parsed from the raw JSON string, while other change-date fields keep their
            // converted value.
            if (!"t_eb_currencyconvertlist".equalsIgnoreCase(table)) {
                returnObject = getCurrentTime();
            } else if ("t_eb_currencyconvertlist".equalsIgnoreCase(table)
                    && "FENDMODIFYTIME".equalsIgnoreCase(field)
                    && (currentLine.getValue() == null || currentLine.getValue().toString().isEmpty())
            ) {
                returnObject = null;
            }else if("t_eb_currencyconvertlist".equalsIgnoreCase(table)&&"FENDMODIFYTIME".equalsIgnoreCase(field)&&
                    currentLine.getValue()!=null&&!currentLine.getValue().toString().isEmpty()){
                    returnObject= strToDate(currentLine.getLineJsonObj().getString(field));
            }
        } else if (DataModelConfig.defaultDateFields.contains(field.toUpperCase())) {
            // Non-empty values are parsed by strToDate unless the table has a special-form entry
            // that does not list this field; empty or null values become null.
            if (currentLine.getValue() != null && StringUtils.isNotEmpty(currentLine.getValue().toString())) {
                Set<String> entrySet = DataModelConfig.getInstance().getSpeicalFormId().get(table);
                if (entrySet == null || (entrySet != null && entrySet.contains(field))) {
                    returnObject = strToDate(currentLine.getValue().toString());
                }
            } else {
                returnObject = null;
            }
        }

        // For special-form tables, FEFFDATE and FEXPDATE take the raw JSON string, overriding any
        // date handling above.
        if (DataModelConfig.getInstance().getSpeicalFormId().containsKey(table) && ("FEFFDATE".equalsIgnoreCase(field) || "FEXPDATE".equalsIgnoreCase(field))) {
            returnObject = currentLine.getLineJsonObj().getString(field);
        }

        // User fields become the current user, except in the currency-convert list, where only
        // FENDMODIFIER with a value other than null or "0" is replaced.
        if (DataModelConfig.defaultUserFields.contains(field.toUpperCase())
                &&(!"t_eb_currencyconvertlist".equalsIgnoreCase(table)||("t_eb_currencyconvertlist".equalsIgnoreCase(table)&& "FENDMODIFIER".equalsIgnoreCase(field)&&currentLine.getValue()!=null&&!currentLine.getValue().toString().equalsIgnoreCase("0")))) {
            returnObject = getUserId();
        }
        return returnObject;
    }

    private Date getCurrentTime() {
        return Convert.toDate(System.currentTimeMillis());
    }

    /**
     * A purely numeric string is read as epoch milliseconds; any other string must match
     * yyyy-MM-dd HH:mm:ss in the default time zone, or the failure is logged and rethrown as
     * KDBizException. A new SimpleDateFormat per call avoids sharing that non-thread-safe class.
     */
    private Date strToDate(String str) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        Long time = null;
        try {
            try {
                time = Long.parseLong(str);
            } catch (NumberFormatException e) {
                time = format.parse(str).getTime();
            }
            date = Convert.toDate(time);
        } catch (ParseException e) {
            DataModelUtil.doLog("strToDate:" + str, log);
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        return date;
    }


    /**
     * Protected so a subclass can supply a different user id for the user fields.
     */
    protected Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * Called once per line after the special JSON maps are filled; returning true drops the line
     * before fieldsLoop.
     */
    protected boolean isNotNeedTable(DataModelInnerParam innerParam, Set<String> updateMainTableSet) {
        return false;
    }

    /**
     * Overridable source of the SQL statement builder used by importDataSingleTable.
     */
    protected DataModelImportSql getImportSqlInstance() {
        return DataModelImportSql.getInstance();
    }

    /**
     * Overridable source of the insert and update field rules used by fieldsLoop.
     */
    protected DMSpecialFeildImport getFeildImportInstance() {
        return DMSpecialFeildImport.getInstance();
    }
}
