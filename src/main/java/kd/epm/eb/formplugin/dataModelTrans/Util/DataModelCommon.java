package kd.epm.eb.formplugin.dataModelTrans.Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;

/**
 * What the model export and import share.
 */
public class DataModelCommon {

    /** Seconds a written file stays in the temp file cache. */
    private static final int TIMEOUT = 10000;

    private static final DataModelCommon INSTANCE = new DataModelCommon();

    public static DataModelCommon getInstance() {
        return INSTANCE;
    }

    /** Keeps the JSON text as fileName.json in the temp file cache and returns its download URL. */
    public String downloadJsonFile(String json, String fileName) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName + ".json", json.getBytes(StandardCharsets.UTF_8), TIMEOUT);
    }

    /**
     * A one-map list linking each row id of the current main table in the file to its number, for
     * the special fields of that table's secondary tables.
     */
    public List<Map<String, Object>> prepareMainTableNumberMap(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        Map<String, Object> specialMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        String mainTable = innerParam.getCurrentLine().getMainTableName();
        JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
        JSONArray rows = formIdDatas == null ? null : formIdDatas.getJSONArray(mainTable.toLowerCase(Locale.ROOT));
        if (rows != null) {
            String fid = DataModelTransEnum.getFIDName(mainTable);
            String number = DataModelTransEnum.getFnumberName(mainTable);
            for (Object row : rows) {
                JSONObject line = (JSONObject) row;
                if (!line.containsKey("fathertable")) {
                    specialMap.put(getFieldValueFromJson(line, fid, line.keySet()), getFieldValueFromJson(line, number, line.keySet()));
                }
            }
        }
        List<Map<String, Object>> returns = new ArrayList<>(1);
        returns.add(specialMap);
        return returns;
    }

    /** The value of a field in a row of the file, whatever the case of the column there. */
    public String getFieldValueFromJson(JSONObject line, String field, Set<String> columns) {
        if (line == null || field == null) {
            return null;
        }
        if (columns != null) {
            for (String column : columns) {
                if (column.equalsIgnoreCase(field)) {
                    return line.getString(column);
                }
            }
        }
        return line.getString(field);
    }

    /**
     * A table of the file: the columns its rows hold, the fields of the target table that they
     * fill (with the target's column types) and its key columns.
     */
    public TableEntity getTableEntity(String table, JSONArray rows) {
        Set<String> columns = new LinkedHashSet<>(DataModelConstant.ARRAYDEFAULTSIZE);
        if (rows != null) {
            for (Object row : rows) {
                JSONObject line = (JSONObject) row;
                if (!line.containsKey("fathertable")) {
                    columns.addAll(line.keySet());
                }
            }
        }
        Map<String, Integer> types = getColumnTypes(table);
        List<FieldInfo> fields = new ArrayList<>(columns.size());
        for (String column : columns) {
            Integer type = types.get(column.toLowerCase(Locale.ROOT));
            if (type != null) {
                fields.add(new FieldInfo(column, type));
            }
        }
        return new TableEntity(table, columns, fields, getPkids(table, columns));
    }

    private List<String> getPkids(String table, Set<String> columns) {
        if (DataModelUtil.isMainTable(table)) {
            return Collections.singletonList(DataModelTransEnum.getFIDName(table).toUpperCase(Locale.ROOT));
        }
        for (String key : new String[] {"FPKID", "FDETAILID", "FENTRYID"}) {
            if (columns.contains(key)) {
                return Collections.singletonList(key);
            }
        }
        return Collections.emptyList();
    }

    private Map<String, Integer> getColumnTypes(String table) {
        Map<String, Integer> types = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        if (!DB.exitsTable(BgFormConstant.DBROUTE, table)) {
            return types;
        }
        DataSet dataSet = DB.queryDataSet(DataModelCommon.class.getName(), BgFormConstant.DBROUTE,
                "select * from " + table + " where 1 = 0");
        try {
            for (Field field : dataSet.getRowMeta().getFields()) {
                types.put(field.getName().toLowerCase(Locale.ROOT), toSqlType(field.getDataType()));
            }
        } finally {
            dataSet.close();
        }
        return types;
    }

    private int toSqlType(DataType dataType) {
        if (dataType == DataType.LongType) {
            return Types.BIGINT;
        } else if (dataType == DataType.IntegerType) {
            return Types.INTEGER;
        } else if (dataType == DataType.BigDecimalType || dataType == DataType.DoubleType) {
            return Types.DECIMAL;
        } else if (dataType == DataType.DateType || dataType == DataType.TimestampType) {
            return Types.TIMESTAMP;
        } else if (dataType == DataType.BooleanType) {
            return Types.BOOLEAN;
        }
        return Types.VARCHAR;
    }

    /**
     * Whether the import stops here: there is no result, or the import is to stop on errors and
     * this one found some.
     */
    public boolean isBreakImport(DataModelImportResult result, DataModelImportParam importParam) {
        if (result == null) {
            return true;
        }
        return importParam.isBreakImport() && result.isHasErrorData();
    }

    /** Whether the import keeps every statement it runs in its result. */
    public boolean isSpecSqlBatch(DataModelImportParam importParam) {
        return importParam.getSqlBatch() == DataModelConstant.SPECSQLBATCH;
    }

    /** Whether a model with this id exists. */
    public boolean isModelExist(Long modelId) {
        return modelId != null && QueryServiceHelper.exists("epm_model", modelId);
    }

    /** The id of the model with this number and type (and another id than exceptId), else 0. */
    public Long isExistAndModelID(String number, String exceptId, String modelType) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("shownumber", "=", number));
        if (modelType != null && !modelType.isEmpty()) {
            filters.add(new QFilter("modeltype", "=", modelType));
        }
        if (exceptId != null && !exceptId.isEmpty()) {
            filters.add(new QFilter("id", "!=", Long.valueOf(exceptId)));
        }
        kd.bos.dataentity.entity.DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id",
                filters.toArray(new QFilter[0]));
        return model == null ? Long.valueOf(0L) : Long.valueOf(model.getLong("id"));
    }

    /** The records of a table that belong to the model (all of a table without a model column). */
    public DataSet queryRecordByTableName(Long modelId, String tableName) {
        if (!DB.exitsTable(BgFormConstant.DBROUTE, tableName)) {
            return null;
        }
        String modelField = DataModelTransEnum.getModelFilterNameByTableName(tableName);
        if (modelField == null || modelField.isEmpty()) {
            return DB.queryDataSet(DataModelCommon.class.getName(), BgFormConstant.DBROUTE, "select * from " + tableName);
        }
        return DB.queryDataSet(DataModelCommon.class.getName(), BgFormConstant.DBROUTE,
                "select * from " + tableName + " where " + modelField + " = ?", modelId);
    }
}
