// Stand-in for the host platform's API: writes data entities straight to the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

public class BusinessDataWriter {
    private BusinessDataWriter() {
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] rows = new DynamicObject[dataEntities.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (DynamicObject) dataEntities[i];
        }
        return ORM.create().save(rows);
    }
}
