package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Helpers of business bills (data entities).
 */
public class EntityUtils {

    private EntityUtils() {
    }

    /** The entity number of a bill. */
    public static String getEntityNumber(DynamicObject bill) {
        return bill.getDataEntityType().getName();
    }

    /** The bills a bill was made from (the bill links), as ids by source entity. */
    public static Map<String, Set<String>> getSourceIds(DynamicObject bill) {
        Map<String, Set<String>> sources = new LinkedHashMap<>();
        for (DynamicObject link : QueryServiceHelper.query(BFTrackerServiceHelper.TRACKER, "sbillentity,sbillid",
                new QFilter[] {new QFilter("tbillentity", "=", getEntityNumber(bill)), new QFilter("tbillid", "=", bill.getPkValue())})) {
            sources.computeIfAbsent(link.getString("sbillentity"), k -> new HashSet<>()).add(String.valueOf(link.get("sbillid")));
        }
        return sources;
    }

    /** Sets a field without the property-changed events firing. */
    public static void setDataWithOutPropertychanged(IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
    }
}
