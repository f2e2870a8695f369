// Stand-in for the host platform's API: saves data entities into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return ORM.create().save(dataEntities);
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static DynamicObject[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] rows = new DynamicObject[dataEntities.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (DynamicObject) dataEntities[i];
        }
        return save(rows);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }
}
