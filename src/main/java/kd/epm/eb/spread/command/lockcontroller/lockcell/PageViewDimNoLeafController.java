/*
 * Decides whether the whole sheet must be locked from settings that apply to all of it: a closed
 * report scheme, a read-only template, or the page view members. The page members are tested by
 * the same rules as the row and column check (non-leaf, Occupation or Execute change type,
 * read-only permission, offset Entity, auto-offset audit trail), stopping at the first hit. A lock
 * marks every data cell with the dark color and sets the context's stop-command flag. The
 * adjusted-data highlight is refreshed afterward whether or not a lock was applied.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.CellMarkerForAdjustDataColorController;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

public class PageViewDimNoLeafController implements ISpreadLockControl {
    /**
     * Color constants that the other lock controllers in this package also use for sheet-wide and
     * cell-level locks.
     */
    public static final String DARKCOLOR = "#E6E8EE";   //暗色
    public static final String YELLOW_COLOR = "#FFF8E1"; //黄色
    public static final String WHITE_COLOR = "#FFFFFF"; //白色
    public static final String BLACK_COLOR = "#000000"; //黑色

    private static final Log log = LogFactory.getLog(PageViewDimNoLeafController.class);

    @Override
    public void control(SpreadLockContext styleControlContext) {
        if (styleControlContext == null || styleControlContext.getEbSpreadManager() == null) {
            return;
        }
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        // Falls back to the model-level cache keyed by the model id when the spread manager has
        // none.
        IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
        }
        Map<String, Long> dimensionViews = null;
        if (styleControlContext.getEbSpreadManager() != null) {
            dimensionViews = styleControlContext.getEbSpreadManager().getDimemsionViews();
        }
        boolean needlock = false;
        // Report processes lock when the scheme behind the process id is closed; a null process id
        // never locks here.
        if (ProcessTypeEnum.REPORT.getNumber().equals(ebSpreadManager.getProcessType())) {
            if (ebSpreadManager.getProcessId() != null && ReportHelper.isRptSchemeClosed(ebSpreadManager.getProcessId())) {
                needlock = true;
            }
        }
        if (styleControlContext.getTemplateModel() != null && styleControlContext.getTemplateModel().getTemplateBaseInfo() != null) {
            Long templateId = styleControlContext.getTemplateModel().getTemplateBaseInfo().getId();
            try {
                // Loads only the isReadOnly field of the template record. Any exception during the
                // load is swallowed and leaves needlock as it was, so a failed lookup does not
                // lock the sheet.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity", "isReadOnly");
                if (dynamicObject != null && dynamicObject.getBoolean("isReadOnly")) {
                    needlock = true;
                }
            } catch (Exception ignore) {
            }
        }
        // Page-member checks run only if neither the report scheme nor the template has already
        // decided to lock.
        if (!needlock) {
            for (Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims().entrySet()) {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue() != null ? entry.getValue().getNumber() : null;
                // A null member skips the leaf test. Page members are tested with a null partition
                // argument, unlike the row and column check, which passes the cell's partition.
                if (entry.getValue() != null && !DimensionViewServiceHelper.isLeaf(modelCacheHelper, dimensionViews, entry.getValue().isIsleaf(), dimNumber, memNumber, null)) {
                    needlock = true;
                    break;
                }
                if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)
                        && ("Occupation".equals(memNumber) || "Execute".equals(memNumber))) {
                    needlock = true;
                    break;
                }
                // Read-only permission counts only when the spread manager asks for permission
                // checks.
                if (ebSpreadManager.isNeedCheckPerm() && ebSpreadManager.getMemberPerm().isOnlyReadperm(dimNumber, memNumber)) {
                    needlock = true;
                    break;
                }
                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && memNumber != null && memNumber.endsWith("offsetentry")) {
                    //抵消分录加锁
                    needlock = true;
                    break;
                }
                //审计追踪维度，抵消审计追踪加锁
                if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) && isOffsetAuditTrail(memNumber, styleControlContext)) {
                    needlock = true;
                    break;
                }
            }
        }
        if (needlock) {
            styleControlContext.lockAllData(null, DARKCOLOR);
            styleControlContext.setStopcommand(true);
            log.info("locked by PageViewDimNoLeafController");
        }

        //刷新已调整数据单元格的高亮样式
        new CellMarkerForAdjustDataColorController().setAlreadyAdjustCellStyle(
                ebSpreadManager);
    }

    /**
     * Looks up the single member in the model cache on each call, with no caching. A null member
     * number, a missing cache helper or an unknown member all give false.
     */
    private boolean isOffsetAuditTrail(String memNumber, SpreadLockContext styleControlContext) {
        if (memNumber != null) {
            IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
            if (modelCacheHelper == null && styleControlContext.getEbSpreadManager().getModelobj() != null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
            }
            if (modelCacheHelper != null) {
                Member member = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), memNumber);
                if (member != null && AuditTrailUseEnum.AUTO_OFFSET.getCode().equals(member.getAuditTrailUse())) {
                    return true;
                }
            }
        }
        return false;
    }
}
