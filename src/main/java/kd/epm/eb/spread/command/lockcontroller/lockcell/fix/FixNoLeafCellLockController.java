/*
 * Locks parts of each fixed area that must not be edited. A whole value area is locked when an
 * area page member is non-leaf (after any analysis-view adjustment), a ChangeType member
 * "Occupation" or "Execute", an Entity member ending in "offsetentry", or an auto-offset
 * AuditTrail member. A header row or column is locked when any member in it is non-leaf, is one of
 * those ChangeType members, or lacks write permission. controlfix runs the column pass first and
 * then the row pass, and area page members are checked only in the row pass. The auto-offset
 * audit-trail numbers are cached on the instance at the first lookup that finds a model cache.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/**
 * 固定区域单元格锁定类控制:非叶子节点类锁定
 */
public class FixNoLeafCellLockController implements ISpreadLockControl {

    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {
        // Without a context or spread manager nothing is locked.
        if (styleControlContext == null || styleControlContext.getEbSpreadManager() == null) {
            return;
        }
        // 列表头信息
        checkRowColsLock(styleControlContext, false);
        // 行表头信息
        checkRowColsLock(styleControlContext, true);
    }

    private void checkRowColsLock(FixSpreadLockContext styleControlContext, boolean isrow) {
        IMemberPermCache memberPermCache = styleControlContext.getEbSpreadManager().getMemberPerm();
        IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
        if (modelCacheHelper == null) {
            // When the manager has no cache helper, one is taken from the model cache keyed by the
            // model id.
            modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
        }
        // 判断那些维度需要涉及到单元格的分析视图
        Set<String> needCheckAnalyseView = modelCacheHelper.getDimensionList()
                .stream()
                .filter(dimension -> !dimension.isPreset() || SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()))
                .map(BaseCache::getNumber)
                .collect(Collectors.toSet());
        // 判断那些需要涉及到单元格的分析视图
        Map<String, Long> dimensionViews = null;
        // Only custom dimensions and Entity get the analysis-view leaf check; other preset
        // dimensions keep the header's own leaf flag. dimensionViews may be null and is passed on
        // as is.
        if (styleControlContext.getEbSpreadManager() != null) {
            // 查看固定区域的筛选维是否需要分析视图
            dimensionViews = styleControlContext.getEbSpreadManager().getDimemsionViews();
        }

        List<String> dimnumbers = null;
        boolean areaLocked = false; // isLeaf判断区域锁定
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            // Reset per area so that a whole-area lock only skips the header scan of that same
            // area.
            areaLocked = false;
            // 锁定fix 固定区域的页面成员是非leaf
            // 如果区域内行 或者 列固定，则区域非叶子的情况，区域全锁死
            Map<String, PageViewDimMember> pageViewDimMemberMap = multiAreaManager.getAreaPageViewDims();
            // The area page members are examined only in the row pass and only when the map is
            // non-empty.
            if (pageViewDimMemberMap != null && pageViewDimMemberMap.size() > 0 && isrow) {
                for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                    PageViewDimMember pageViewDimMember = entry.getValue();
                    if (pageViewDimMember == null) {
                        continue;
                    }
                    String dimNumber = entry.getKey();
                    String memNumber = pageViewDimMember.getNumber();
                    // 是否锁定：兼容分析视图处理
                    boolean isLeaf = pageViewDimMember.isIsleaf();
                    // Only a member already flagged as a leaf is re-checked against the analysis
                    // view; a non-leaf member stays non-leaf.
                    if (isLeaf && needCheckAnalyseView.contains(dimNumber)) {
                        isLeaf = DimensionViewServiceHelper.isLeaf(modelCacheHelper, dimensionViews, isLeaf,
                                dimNumber, memNumber, multiAreaManager.getAreaIndex());
                    }

                    // The first page member meeting any condition locks the whole value area, and
                    // the remaining page members are not examined.
                    if (!isLeaf
                            || (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && ("Occupation".equals(memNumber) || "Execute".equals(memNumber)))
                            || (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && memNumber != null && memNumber.endsWith("offsetentry"))
							|| (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) && isOffsetAuditTrail(memNumber,styleControlContext))) {
                        // 全锁定
                        MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
                        // As in the other fixed controllers, the sizes run inclusively from the
                        // data start to the area's end. For example, a data column start of 2 and
                        // X_end of 6 give 5 columns.
                        int rows = multiAreaManager.getAreaRange().getY_end() - valueArea.getData_row_start() + 1;
                        int cols = multiAreaManager.getAreaRange().getX_end() - valueArea.getData_col_start() + 1;
                        AreasStyle areasStyle = styleControlContext.getAreaStyle("#000000", "#FFF8E1");
                        areasStyle.setRange(new ArrayList<>());
                        areasStyle.getRange().add(new CellArea(valueArea.getData_row_start(), valueArea.getData_col_start(), rows, cols));
                        styleControlContext.getAreasStyles().add(areasStyle);
                        areaLocked = true;
                        break;
                    }
                }
            }

            // A fully locked area needs no header scan in this pass.
            if (areaLocked) {
                continue;
            }
            List<List<CellDimMember>> rowcoldimmems;
            if (!isrow) {
                rowcoldimmems = multiAreaManager.getColpartitionDimMems();
                dimnumbers = multiAreaManager.getColpartitionDims();
            } else {
                rowcoldimmems = multiAreaManager.getRowpartitionDimMems();
                dimnumbers = multiAreaManager.getRowpartitionDims();
            }
            for (int rowcol = 0; rowcol < rowcoldimmems.size(); rowcol++) {
                List<CellDimMember> cellDimMembers = rowcoldimmems.get(rowcol);
                if (cellDimMembers == null || cellDimMembers.size() == 0) {
                    continue;
                }
                boolean lock = false; // 是否锁定
                // i advances only for non-property members, so the dimension list is indexed by
                // non-property position. For example, members [property, Y] read Y's dimension
                // with index 0.
                int i = 0;
                for (CellDimMember cellDimMember : cellDimMembers) {
                    // A null member ends the scan. Since any lock would already have broken out,
                    // the combination stays unlocked.
                    if (cellDimMember == null) {
                        break;
                    }
                    if (cellDimMember.isProperty()) {
                        continue;
                    }
                    // 是否锁定
                    String dimNumber = dimnumbers.get(i);
                    String memNumber = cellDimMember.getDimMemberNumber();
                    i++;
                    // 判断是否是分析视图
                    boolean isLeaf = cellDimMember.isIsleaf();
                    if (isLeaf && needCheckAnalyseView.contains(dimNumber)) {
                        isLeaf = DimensionViewServiceHelper.isLeaf(modelCacheHelper, dimensionViews, cellDimMember.isIsleaf(),
                                dimNumber, memNumber, multiAreaManager.getAreaIndex());
                    }
                    // Header members are also locked when write permission is missing. The offset
                    // Entity and AuditTrail rules used for page members are not applied here.
                    if (!isLeaf || (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)
                            && ("Occupation".equals(memNumber) || "Execute".equals(memNumber)))
                            || !memberPermCache.hasWritePerm(dimNumber, memNumber)) {
                        lock = true;
                        break;
                    }
                }
                if (lock) {
                    styleControlContext.lockRowCol("#000000", "#FFF8E1", rowcol, multiAreaManager, isrow);
                }

            }
        }
    }

    /**
     * Holds the auto-offset audit-trail numbers once loaded and stays null until a model cache is
     * found.
     */
    private Set<String> offsetAuditTrails = null;
    private boolean isOffsetAuditTrail(String memNumber,FixSpreadLockContext styleControlContext) {
        // If no model cache is available the method returns false and leaves the field null, so
        // the next call tries again.
        if(offsetAuditTrails == null) {
            IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
            if (modelCacheHelper == null && styleControlContext.getEbSpreadManager().getModelobj()!=null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
            }

            if(modelCacheHelper!=null){
                offsetAuditTrails = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber())
                        .stream()
                        .filter(e-> AuditTrailUseEnum.AUTO_OFFSET.getCode().equals(e.getAuditTrailUse()))
                        .map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
                return offsetAuditTrails.contains(memNumber);
            }
            else
                return false;
        }else{
            return offsetAuditTrails.contains(memNumber);
        }
    }
}
