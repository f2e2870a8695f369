// Stand-in for the host platform's API: runs a standard operation on bills of the in-memory store: save, delete,
// and the status operations submit (B), unsubmit (A), audit (C), unaudit (A) that set "billstatus" and save.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /** Runs the operation on the given data entities, or on the stored bills with the given ids. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] entitiesOrIds, OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] dataEntities = new DynamicObject[entitiesOrIds.length];
        for (int i = 0; i < dataEntities.length; i++) {
            dataEntities[i] = entitiesOrIds[i] instanceof DynamicObject ? (DynamicObject) entitiesOrIds[i]
                    : kd.bos.data.HostData.find(entityName, entitiesOrIds[i]);
        }
        String op = operationKey.replaceAll("\\d+$", "");
        ORM orm = ORM.create();
        if ("delete".equals(op)) {
            for (DynamicObject obj : dataEntities) {
                orm.delete(entityName, new Object[] {obj.getPkValue()});
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        } else {
            String status = null;
            if ("submit".equals(op)) {
                status = "B";
            } else if ("unsubmit".equals(op) || "unaudit".equals(op)) {
                status = "A";
            } else if ("audit".equals(op)) {
                status = "C";
            }
            for (DynamicObject obj : dataEntities) {
                if (status != null) {
                    obj.set("billstatus", status);
                }
            }
            orm.save(dataEntities);
            for (DynamicObject obj : dataEntities) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        result.setSuccess(true);
        return result;
    }
}
