package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Upgrades approval data of older releases: a report process that names no approval bill is
 * linked to the bill of its entity, version, data type and period whose entries hold its template.
 */
public class ApproveUpdata {

    private static final ApproveUpdata INSTANCE = new ApproveUpdata();

    public static ApproveUpdata getInstance() {
        return INSTANCE;
    }

    /** Links the unlinked report processes to their bills; false when there was no old data to link. */
    public boolean updata() {
        DynamicObject[] processes = BusinessDataServiceHelper.load("eb_reportprocess",
                "id, entity, version, datatype, period, template, approvebill",
                new QFilter[]{new QFilter("approvebill", "=", 0L).or(new QFilter("approvebill", "is null", null))});
        List<DynamicObject> linked = new ArrayList<>();
        for (DynamicObject process : processes) {
            QFilter billFilter = new QFilter("eborgid", "=", process.getLong("entity.id"));
            billFilter.and("dim_version", "=", process.getLong("version.id"));
            billFilter.and("dim_datatype", "=", process.getLong("datatype.id"));
            billFilter.and("dim_period", "=", process.getLong("period.id"));
            billFilter.and("entryentity.tempid", "=", process.getLong("template.id"));
            DynamicObjectCollection bills = kd.bos.servicehelper.QueryServiceHelper.query("eb_approvebill", "id", billFilter.toArray(), "id desc");
            if (!bills.isEmpty()) {
                process.set("approvebill", bills.get(0).getLong("id"));
                linked.add(process);
            }
        }
        if (linked.isEmpty()) {
            return false;
        }
        SaveServiceHelper.update(linked.toArray(new DynamicObject[0]));
        return true;
    }
}
