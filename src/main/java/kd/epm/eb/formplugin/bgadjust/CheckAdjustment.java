package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * The check of an adjustment bill (form type 1) before it is saved or submitted: it must hold rows,
 * and some row must adjust a period (a non-zero adjustdata on the detail rows, adjadjustdataN on
 * the entry).
 */
public class CheckAdjustment {

    private CheckAdjustment() {
    }

    public static boolean bgmIsAdjustment(IDataModel dataModel, DynamicInfoCollection customDims, IFormView view, String itemClickBar,
            String formType) {
        BigDecimal[] sums = adjustSums(dataModel);
        if (sums == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入调整数据。", "CheckAdjustment_0", "epm-eb-formplugin"));
            return false;
        }
        if (sums[1].signum() == 0) {
            view.showTipNotification(ResManager.loadKDString("调整数不能全部为0。", "CheckAdjustment_1", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * The sum of the adjustments and the sum of their absolute values over the entry rows and
     * periods; null when the entry has no rows.
     */
    static BigDecimal[] adjustSums(IDataModel dataModel) {
        DynamicObjectCollection rows = dataModel.getEntryEntity("entryentity");
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal absSum = BigDecimal.ZERO;
        DynamicObjectCollection periods = (DynamicObjectCollection) dataModel.getValue("budgetperiods");
        int periodCount = periods == null ? 0 : periods.size();
        for (DynamicObject row : rows) {
            for (int j = 1; j <= periodCount; j++) {
                BigDecimal adjust = row.getBigDecimal("adjadjustdata" + j);
                if (adjust != null) {
                    sum = sum.add(adjust);
                    absSum = absSum.add(adjust.abs());
                }
            }
        }
        return new BigDecimal[]{sum, absSum};
    }
}
