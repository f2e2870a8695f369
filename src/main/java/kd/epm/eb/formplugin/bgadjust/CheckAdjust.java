package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * The check of a transfer bill (form type 2) before it is saved or submitted: what the bill adds
 * on some rows it takes from others, so its adjustments are not all zero and sum to zero.
 */
public class CheckAdjust {

    private CheckAdjust() {
    }

    public static boolean bgmIsAdjust(IDataModel dataModel, DynamicInfoCollection customDims, IFormView view, String itemClickBar,
            String formType) {
        if (!CheckAdjustment.bgmIsAdjustment(dataModel, customDims, view, itemClickBar, formType)) {
            return false;
        }
        BigDecimal[] sums = CheckAdjustment.adjustSums(dataModel);
        if (sums[0].signum() != 0) {
            view.showTipNotification(ResManager.loadResFormat("调入与调出的合计不相等，差额为%1。", "CheckAdjust_0", "epm-eb-formplugin",
                    sums[0].toPlainString()));
            return false;
        }
        return true;
    }
}
