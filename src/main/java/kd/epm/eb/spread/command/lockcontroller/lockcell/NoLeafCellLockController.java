/*
 * Locks whole rows or columns of the spreadsheet's value area when any member on that row or
 * column header makes the data non-editable. Columns are scanned first, then rows, and each axis's
 * partition dimension list names the members by position. A line is locked when a member is not a
 * leaf, is an Occupation or Execute change type, is read-only for the user, is an Entity member
 * ending in offsetentry, or is an auto-offset audit trail member. Locked lines get black text on a
 * light yellow background.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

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
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class NoLeafCellLockController implements ISpreadLockControl {
	@Override
	public void control(SpreadLockContext styleControlContext) {
		if(styleControlContext == null || styleControlContext.getEbSpreadManager() == null){
			return ;
		}
		IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
		checkRowColsLock(ebSpreadManager.getColpartitionDimMems(),styleControlContext,false);
		checkRowColsLock(ebSpreadManager.getRowpartitionDimMems(),styleControlContext,true);
	}


	/**
	 * Resolves the caches once per axis, then checks each row or column in turn; the first member
	 * that triggers a lock ends the member loop for that line. Unlike the page-level check,
	 * read-only permission here is tested without consulting isNeedCheckPerm.
	 */
	private void checkRowColsLock(List<List<CellDimMember>> rowcoldimmems,SpreadLockContext styleControlContext,boolean isrow){
		IMemberPermCache memberPermCache = styleControlContext.getEbSpreadManager().getMemberPerm();
		IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
		// Falls back to the model-level cache keyed by the model id when the spread manager has
		// none.
		if(modelCacheHelper == null){
			modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
		}
		// Only non-preset dimensions and Entity have their leaf status re-checked through the
		// dimension view; other preset dimensions keep the member's own isleaf flag.
		Set<String> needCheckAnalyseView =
				modelCacheHelper.getDimensionList().stream().filter(dimension ->!dimension.isPreset()
						|| SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())).map(BaseCache::getNumber).collect(Collectors.toSet());
		Map<String,Long> dimensionViews = null;
		if(styleControlContext.getEbSpreadManager() != null){
			dimensionViews = styleControlContext.getEbSpreadManager().getDimemsionViews();
		}
		List<String> dimnumbers = null;
		if(!isrow){
			dimnumbers = styleControlContext.getEbSpreadManager().getColpartitionDims();
		}else{
			dimnumbers = styleControlContext.getEbSpreadManager().getRowpartitionDims();
		}
         ISheet  sheet = styleControlContext.getEbSpreadManager().getEbook().getSheet(0);
        for (int rowcol = 0; rowcol < rowcoldimmems.size(); rowcol++) {   //每一行或列
            //单列或单行 的cellDimMembers ，有单个或多个，一个组成的Key  对应
            List<CellDimMember> cellDimMembers = rowcoldimmems.get(rowcol);
            if(cellDimMembers != null && cellDimMembers.size()!=0){
                boolean lock = false;
                // i walks dimnumbers in step with the members, so member k is taken to belong to
                // the k-th partition dimension of this axis.
                int i = 0;
                for (CellDimMember cellDimMember : cellDimMembers) {
					String dimnumber = dimnumbers.get(i);
					String memNumber = cellDimMember.getDimMemberNumber();
					i++;
					boolean isLeaf = cellDimMember.isIsleaf();
					//先判断是不是叶子节点（剔除掉父节点）
					if(isLeaf && needCheckAnalyseView.contains(dimnumber)){
						// A member already flagged as non-leaf skips this lookup and locks
						// directly. For a leaf, the helper's answer replaces the flag.
						isLeaf = DimensionViewServiceHelper.isLeaf(modelCacheHelper, dimensionViews, isLeaf, dimnumber, memNumber, cellDimMember.getPartition());
					}
					if (!isLeaf){
						lock= true;
						break;
					}
					//执行版本加锁
					if(SysDimensionEnum.ChangeType.getNumber().equals(dimnumber) && ("Occupation".equals(memNumber) || "Execute".equals(memNumber)))
					{
						lock= true;
						break;
					}
					//维度成员只读权限加锁
					if(memberPermCache.isOnlyReadperm(dimnumber, memNumber)){
						lock= true;
						break;
					}
					//抵消分录加锁
					if(SysDimensionEnum.Entity.getNumber().equals(dimnumber) && memNumber!=null && memNumber.endsWith("offsetentry")){
						lock= true;
						break;
					}
					//审计追踪维度，抵消审计追踪加锁
					if(SysDimensionEnum.AuditTrail.getNumber().equals(dimnumber)&&isOffsetAuditTrail(memNumber,styleControlContext)){
						lock= true;
						break;
					}
                }
                // A locked row spans every column from the value-area column start, and a locked
                // column spans every row from the value-area row start. Both stop before the real
                // maximum.
                if(lock){
                    if(isrow){
                        for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                            StyleCell styleCell = (StyleCell) sheet.getECell(rowcol, col);
                            styleCell.setLocked(true);
                            styleCell.setForeColor("#000000");
                            styleCell.setBackColor("#FFF8E1");
                        }
                    }else{
                        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows();row++){
                            StyleCell styleCell = (StyleCell) sheet.getECell(row, rowcol);
                            styleCell.setLocked(true);
                            styleCell.setForeColor("#000000");
                            styleCell.setBackColor("#FFF8E1");
                        }
                    }
                }
            }
        }

	}


	/**
	 * Lazily filled set of audit-trail member numbers whose use is auto offset. It stays on the
	 * instance, so later calls on the same controller reuse it.
	 */
	private Set<String> offsetAuditTrails = null;

	/**
	 * Builds the set on first use from the model cache. If no cache helper can be found, it
	 * answers false and leaves the set null, so the next call tries again. A null memNumber is
	 * simply not found in the set.
	 */
	private boolean isOffsetAuditTrail(String memNumber,SpreadLockContext styleControlContext){
		if(offsetAuditTrails==null){
			IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
			if(modelCacheHelper == null && styleControlContext.getEbSpreadManager().getModelobj() != null){
				modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
			}
			if(modelCacheHelper!=null){
				offsetAuditTrails= modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber()).stream().filter(
                        e->AuditTrailUseEnum.AUTO_OFFSET.getCode().equals(e.getAuditTrailUse())
                ).map(BaseCache::getNumber).collect(Collectors.toSet());
				return offsetAuditTrails.contains(memNumber);
			}
			return false;
		}
		return offsetAuditTrails.contains(memNumber);
	}
}
