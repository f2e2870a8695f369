// Stand-in for the host platform's API: queries of the in-memory store (see kd.bos.orm.ORM).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Algo;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return ORM.create().query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return ORM.create().query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return ORM.create().query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return ORM.create().query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.create().load(entityName, filters, null, 1).length > 0;
    }

    public static boolean exists(String entityName, Object pk) {
        return ORM.create().load(entityName, new Object[] {pk}).length > 0;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : ORM.create().load(entityName, filters, orderBys, top)) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return toDataSet(algoKey, ORM.create().query(entityName, selectFields, filters, orderBys, top));
    }

    /** A DataSet of the rows, one column per property of the rows' type, typed by the first value found. */
    public static DataSet toDataSet(String algoKey, DynamicObjectCollection rows) {
        List<IDataEntityProperty> props = rows.getDynamicObjectType().getProperties();
        String[] names = new String[props.size()];
        DataType[] types = new DataType[props.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = props.get(i).getName();
            types[i] = DataType.StringType;
            for (DynamicObject row : rows) {
                if (row.get(names[i]) != null) {
                    types[i] = DataType.of(row.get(names[i]));
                    break;
                }
            }
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }
}
