package kd.epm.eb.formplugin.excel.report;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * Checks a report the Excel add-in asks to open before it is filled: the template must belong to
 * the report's model and the org must be a member of that model's Entity dimension. A failed
 * check leaves its message in the container for the add-in.
 */
public class ExcelReportCheck {

    /** The container key of the message of a failed check. */
    public static final String KEY_CHECKMESSAGE = "checkmessage";

    private ExcelReportCheck() {
    }

    public static boolean checkVailad(ITemplateModel templateModel, ExcelOpenReportParams openReportParams,
                                      ExcelSpreadContainer spreadContainer) {
        ExcelReportList.ExcelReportBaseInfo baseInfo = openReportParams.getBaseInfo();
        String message = null;
        if (!Objects.equals(templateModel.getTemplateBaseInfo().getModelID(), baseInfo.getModelId())) {
            message = ResManager.loadKDString("报表模板不属于当前体系。", "ExcelReportCheck_0", "epm-eb-formplugin");
        } else if (ModelCacheContext.getOrCreate(baseInfo.getModelId())
                .getMember(SysDimensionEnum.Entity.getNumber(), baseInfo.getOrgId()) == null) {
            message = ResManager.loadKDString("组织不存在于当前体系。", "ExcelReportCheck_1", "epm-eb-formplugin");
        }
        if (message != null) {
            spreadContainer.getOperateMaps().put(KEY_CHECKMESSAGE, message);
            return false;
        }
        return true;
    }
}
