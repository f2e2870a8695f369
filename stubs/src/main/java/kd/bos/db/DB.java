// Stand-in for the host platform's API: raw SQL on the in-memory H2 database (SQL Server mode) of kd.bos.data.HostData.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.data.HostData;
import kd.bos.exception.KDException;

public class DB {
    private DB() {
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                    p = new java.sql.Timestamp(((java.util.Date) p).getTime());
                } else if (p instanceof Collection || p != null && p.getClass().isArray()) {
                    p = p.toString();
                }
                ps.setObject(i + 1, p);
            }
        }
        return ps;
    }

    private static KDException fail(String sql, SQLException e) {
        return new KDException(e, new kd.bos.exception.ErrorCode("db.sql", e.getMessage() + " [" + sql + "]"));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, (Object[]) null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    /**
     * algoKey and route are ignored in this stub: every statement runs on the one shared H2
     * connection, whereas the platform picks the database by route.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        synchronized (HostData.class) {
            try (PreparedStatement ps = prepare(HostData.connection(), sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                String[] names = new String[n];
                DataType[] types = new DataType[n];
                for (int i = 0; i < n; i++) {
                    names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
                    types[i] = type(md.getColumnType(i + 1));
                }
                DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = DataType.convertValue(types[i], rs.getObject(i + 1));
                    }
                    builder.append(row);
                }
                return builder.build();
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    private static DataType type(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, (Object[]) null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        synchronized (HostData.class) {
            try (PreparedStatement ps = prepare(HostData.connection(), sql, params)) {
                return ps.execute();
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        synchronized (HostData.class) {
            try (PreparedStatement ps = prepare(HostData.connection(), sql, params)) {
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList == null ? 0 : paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    public static long genGlobalLongId() {
        return HostData.nextId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = HostData.nextId();
        }
        return ids;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return !getColumnNames(route, table).isEmpty();
    }

    /** The column names of a table, in lower case; empty when there is no such table. */
    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        synchronized (HostData.class) {
            try {
                DatabaseMetaData md = HostData.connection().getMetaData();
                try (ResultSet rs = md.getColumns(null, null, table.toUpperCase(Locale.ROOT), null)) {
                    while (rs.next()) {
                        names.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                    }
                }
            } catch (SQLException e) {
                throw fail(table, e);
            }
        }
        return names;
    }

}
