package kd.epm.eb.formplugin.dataModelTrans.Util;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;

/**
 * Helpers of the model transfer.
 */
public class DataModelUtil {

    private DataModelUtil() {
    }

    /** Writes a step of the transfer to the given log. */
    public static void doLog(String info, Log log) {
        log.info("data-model-trans-log : " + info);
    }

    /** Writes a step of the transfer with the milliseconds since beginTime (System.nanoTime). */
    public static void doLogTimeEnd(long beginTime, String info, Log log) {
        doLog(info + " : " + (System.nanoTime() - beginTime) / 1000000L + "ms", log);
    }

    /** Whether the table is the main table of a transferred form (not one of its secondary tables). */
    public static boolean isMainTable(String tableName) {
        if (tableName == null) {
            return false;
        }
        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(tableName);
        return transEnum != null && transEnum.getIsMainTable() == 1;
    }

    /** Numbers are compared without regard to case: the upper-case form of the value. */
    public static String getUpperOrLowerFieldValue(String value) {
        return value == null ? null : value.toUpperCase(Locale.ROOT);
    }

    /**
     * The value as the column's type takes it: an empty text is null for a column that is not
     * text, and text is converted to the column's number type.
     */
    public static Object getFieldByInfo(FieldInfo fieldInfo, Object value) {
        if (value == null) {
            return null;
        }
        int type = fieldInfo.getType();
        if (type == Types.VARCHAR || type == Types.CHAR || type == Types.NVARCHAR || type == Types.NCHAR
                || type == Types.CLOB || type == Types.NCLOB || type == Types.LONGVARCHAR || type == Types.OTHER) {
            return value.toString();
        }
        if (!(value instanceof String)) {
            return value;
        }
        String text = ((String) value).trim();
        if (text.isEmpty()) {
            return null;
        }
        switch (type) {
            case Types.BIGINT:
                return Long.valueOf(text);
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Integer.valueOf(text);
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
                return new BigDecimal(text);
            default:
                return text;
        }
    }

    /** A record of the error log of an import, ready to be saved. */
    public static DynamicObject createErrLog(DataModelImportParam importParam, String meteName, String meteType, String info) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(DataModelConstant.ERRLOG_ENTITY);
        log.set("model", importParam.getToModelID());
        log.set("filename", importParam.getFileName());
        log.set("metename", meteName);
        log.set("metetype", meteType);
        log.set("info", info);
        log.set("creator", UserUtils.getUserId());
        log.set("createtime", new Date());
        return log;
    }

    /**
     * Marks as leaf every member of the model's member tables that no member names as parent; with
     * isUpdate, members that have children also lose the flag.
     */
    public static void repairDimMemberLeafStatus(Long modelId, boolean isUpdate) {
        for (String table : DataModelConfig.membertable) {
            List<String> columns = DB.getColumnNames(BgFormConstant.DBROUTE, table);
            if (!columns.contains("fisleaf") || !columns.contains("fparentid") || !columns.contains("fmodelid")) {
                continue;
            }
            String leafSql = "update " + table + " set fisleaf = ? where fmodelid = ? and fisleaf <> ? and "
                    + "%s exists (select 1 from " + table + " c where c.fparentid = " + table + ".fid)";
            List<Object[]> params = new ArrayList<>(1);
            params.add(new Object[] {"1", modelId, "1"});
            DB.executeBatch(BgFormConstant.DBROUTE, String.format(leafSql, "not"), params);
            if (isUpdate) {
                params.set(0, new Object[] {"0", modelId, "0"});
                DB.executeBatch(BgFormConstant.DBROUTE, String.format(leafSql, ""), params);
            }
        }
    }
}
