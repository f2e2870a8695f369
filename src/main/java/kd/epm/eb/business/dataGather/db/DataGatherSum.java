/*
 * Stateless singleton that loads the eb_datagatherdata bills of one execute scheme. It sums the
 * values of entries flagged as mapped, grouped by their ebdim text, and appends one
 * DataGatherDataSetEntity for each distinct ebdim to the caller's list.
 */
package kd.epm.eb.business.dataGather.db;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherDataSetEntity;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;

/**
 * 中间表（eb_datagatherdata）按预算维度成员组合汇总
 */
public class DataGatherSum {

    private static final DataGatherSum instance = new DataGatherSum();

    public static DataGatherSum getInstance() {
        return instance;
    }

    private DataGatherSum() {
    }

    /**
     * 执行方案中间表里映射成功的行，按维度成员组合（ebdim）汇总值，结果加入 list
     */
    public void loadSumData(DataGatherExecuteScheme excuteScheme, List<DataGatherDataSetEntity> list, DBRoute route) {
        // The LinkedHashMap keeps keys in first-seen order, so the appended entities follow load
        // order.
        Map<String, BigDecimal> sums = new LinkedHashMap<>(16);
        for (DynamicObject bill : BusinessDataServiceHelper.load("eb_datagatherdata", "id,excutescheme,entryentity.ebdim,entryentity.value,entryentity.issuc",
                new QFilter[] {new QFilter("excutescheme", "=", excuteScheme.getID())})) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Entries whose issuc is not "1" (rows that DataGatherDoMapping marked as failed)
                // are skipped, and so are entries with a null value, which BigDecimal.add could
                // not take.
                if (!"1".equals(entry.getString("issuc")) || entry.getBigDecimal("value") == null) {
                    continue;
                }
                // merge adds to the running sum for an existing key. For example, two entries with
                // the same ebdim and values 10 and 5 give one sum of 15, and a new ebdim starts at
                // its own value.
                sums.merge(entry.getString("ebdim"), entry.getBigDecimal("value"), BigDecimal::add);
            }
        }
        for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
            DataGatherDataSetEntity entity = new DataGatherDataSetEntity();
            entity.setEbdim(sum.getKey());
            entity.setValue(sum.getValue());
            // Appends to the caller's list without clearing it, so results of earlier calls stay
            // in it.
            list.add(entity);
        }
    }
}
