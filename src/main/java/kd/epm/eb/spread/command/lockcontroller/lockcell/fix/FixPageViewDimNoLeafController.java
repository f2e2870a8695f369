/*
 * Decides whether the whole fixed report is locked and, if so, locks all data and flags the
 * context to stop. A lock results from any of these: a closed report scheme for REPORT process
 * types; a template whose isReadOnly field is true; or a page dimension member that is non-leaf
 * under the analysis view, a ChangeType member "Occupation" or "Execute", read-only for the user
 * when permission checks are on, an Entity member ending in "offsetentry", or an auto-offset
 * AuditTrail member. Page members are inspected only when neither earlier check has already set
 * the lock.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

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
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 固定区域单元格锁定类控制:非叶子节点类锁定
 */
public class FixPageViewDimNoLeafController implements ISpreadLockControl {
    private static final Log log = LogFactory.getLog(FixPageViewDimNoLeafController.class);
    public static final String DARKCOLOR = "#E6E8EE";
    public static final String YELLOW_COLOR = "#FFF8E1";
    public static final String WHITE_COLOR = "#FFFFFF";
    public static final String BLACK_COLOR = "#000000";

    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {
        if (styleControlContext == null || styleControlContext.getEbSpreadManager() == null) {
            return;
        }

        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        boolean needlock = false;
        // The closed-scheme check applies only to REPORT process types that carry a process id.
        if (ProcessTypeEnum.REPORT.getNumber().equals(ebSpreadManager.getProcessType())) {
            if (ebSpreadManager.getProcessId() != null && ReportHelper.isRptSchemeClosed(ebSpreadManager.getProcessId())) {
                needlock = true;
            }
        }
        if (styleControlContext.getTemplateModel() != null && styleControlContext.getTemplateModel().getTemplateBaseInfo() != null) {
            Long templateId = styleControlContext.getTemplateModel().getTemplateBaseInfo().getId();
            try {
                // Only the isReadOnly field of the template entity is loaded.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity", "isReadOnly");
                if (dynamicObject != null && dynamicObject.getBoolean("isReadOnly")) {
                    needlock = true;
                }
            }catch (Exception e){

            }
        }

        // Once a lock is decided, the page dimensions are not examined.
        if (!needlock) {
            IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
            if (modelCacheHelper == null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
            }
            Map<String, Long> dimensionViews = null;
            if (styleControlContext.getEbSpreadManager() != null) {
                // 查看固定区域的筛选维是否需要分析视图
                dimensionViews = styleControlContext.getEbSpreadManager().getDimemsionViews();
            }
            for (Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims().entrySet()) {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue() != null ? entry.getValue().getNumber() : null;
                // A dimension passes only when every clause holds. A null page member passes the
                // leaf test and is then judged with a null member number. The analysis-view check
                // gets a null area index because these are report-level page members.
                if ((entry.getValue() == null || DimensionViewServiceHelper.isLeaf(modelCacheHelper, dimensionViews, entry.getValue().isIsleaf(), dimNumber, memNumber, null))
                        && !(SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && ("Occupation".equals(memNumber) || "Execute".equals(memNumber)))
                        && !(ebSpreadManager.isNeedCheckPerm() && ebSpreadManager.getMemberPerm().isOnlyReadperm(dimNumber, memNumber))
                        && !(SysDimensionEnum.Entity.getNumber().equals(dimNumber) && memNumber != null && memNumber.endsWith("offsetentry"))
						&& !(SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) && isOffsetAuditTrail(memNumber,styleControlContext))) {
                    continue;
                }
                // The first failing dimension decides the lock, and the remaining ones are
                // skipped.
                needlock = true;
                break;
            }
        }
        if (needlock) {
            // 全锁定
            styleControlContext.lockAllData(null, DARKCOLOR);
            // Besides locking, the context's stop-command flag is set to true.
            styleControlContext.setStopcommand(true);
            log.info("locked by FixPageViewDimNoLeafController");
        }
    }

    /**
     * Looks the member up in the model cache on every call. It returns true only when the member
     * exists and its audit-trail use equals the auto-offset code, and false for a null number, a
     * missing cache or a missing member.
     */
    private boolean isOffsetAuditTrail(String memNumber,FixSpreadLockContext styleControlContext) {
        if (memNumber != null) {
            IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
            if (modelCacheHelper == null && styleControlContext.getEbSpreadManager().getModelobj()!=null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
            }
            if(modelCacheHelper!=null ) {
                Member member = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(),memNumber);
                if(member!=null && AuditTrailUseEnum.AUTO_OFFSET.getCode().equals(member.getAuditTrailUse())) {
                    return true;
                }else
                    return false;
            }else
                return false;
        }else
            return false;
    }
}
