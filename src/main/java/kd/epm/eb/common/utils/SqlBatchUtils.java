package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * Raw SQL helpers on the budgeting database: parameter lists, and whether tables, columns and rows
 * exist.
 */
public class SqlBatchUtils {

    private static final SqlBatchUtils INSTANCE = new SqlBatchUtils();

    public static SqlBatchUtils getInstance() {
        return INSTANCE;
    }

    /** "?,?,?" with one mark per parameter. */
    public static String getBatchParamsSql(int count) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < count; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return marks.toString();
    }

    public static boolean hasTable(String table) {
        return DB.exitsTable(BgBaseConstant.epm, table);
    }

    public static boolean hasColumn(String table, String column) {
        List<String> columns = DB.getColumnNames(BgBaseConstant.epm, table);
        for (String name : columns) {
            if (name.equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    /** True when the table exists and holds a row. */
    public static boolean hasData(String table) {
        if (!hasTable(table)) {
            return false;
        }
        try (DataSet ds = DB.queryDataSet("hasData", BgBaseConstant.epm, "select 1 from " + table)) {
            return ds.hasNext();
        }
    }

    /** The rows of a query, each a map of column to value. */
    public Collection<Map<String, Object>> batchQuery(SqlBuilder sql) {
        try (DataSet ds = DB.queryDataSet("batchQuery", BgBaseConstant.epm, sql)) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }
}
