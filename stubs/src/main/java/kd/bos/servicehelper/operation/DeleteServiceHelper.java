// Stand-in for the host platform's API: deletes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return ORM.create().delete(entityName, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return ORM.create().delete(type.getName(), pks);
    }
}
