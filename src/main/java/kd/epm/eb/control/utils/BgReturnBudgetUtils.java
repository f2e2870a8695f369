/*
 * Releases a document's existing control records before it is controlled again. Each record's
 * amount is negated, and the records are written to the cubes of their business models. The
 * document's stored records are then deleted.
 */
package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;

/**
 * 重新控制前释放单据已有的控制记录：多维数据按相反金额回写，再删除记录
 */
public class BgReturnBudgetUtils {

    public static void returnBudget(IControlParameter parameter, List<BgControlRecord> records) {
        if (parameter == null || records == null || records.isEmpty()) {
            return;
        }
        Map<Long, BizModel> models = new LinkedHashMap<>();
        for (BgControlRecord record : records) {
            // This changes the caller's records in place, so 120.00 becomes -120.00 and the
            // write-back carries the opposite of the earlier amount.
            record.setAmount(record.getAmount().negate());
            // Each model is kept once by id, in first-seen order, so later records of the same
            // model do not add it again.
            models.putIfAbsent(record.getBizModel().getId(), record.getBizModel());
        }
        Collection<BizModel> bizModels = models.values();
        // The write-back runs before the delete, so if the save throws, the records are not
        // deleted.
        BgControlRecordUtils.batchSaveOlap(bizModels, records);
        BgControlRecordUtils.delete(parameter.getEntityNumber(), parameter.getBizId(),
                BgControlUtils.getCRTable(parameter.getEntityNumber(), parameter.getBizId()));
    }
}
