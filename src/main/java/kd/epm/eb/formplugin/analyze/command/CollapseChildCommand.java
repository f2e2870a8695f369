/*
 * Collapses an expanded row of the difference-analysis sheet by removing the unbroken run of rows
 * below it whose first-column text indent is deeper than its own. The rows come out of the row
 * member list and sheet zero of the spread manager, and the same deletion is then sent to the
 * spread container. The row's group node is reset last. The container may be null at construction,
 * in which case beforeExecute builds one from the view, and afterExecute caches the trimmed spread
 * manager on the plugin.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class CollapseChildCommand extends DiffAnalyzeCommand {
	private int row;
	private IDiffAnalyzeSpreadManager spreadManager=null;
	private SpreadContainer spreadContainer=null;

	public CollapseChildCommand(int row,IDiffAnalyzeSpreadManager spreadManager,SpreadContainer spreadContainer) {
		this.row=row;
		this.spreadManager=spreadManager;
		this.spreadContainer=spreadContainer;
	}
	
	@Override
	protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
		super.beforeExecute(formPlugin);
		if(spreadContainer==null) {
			spreadContainer=new SpreadContainer(formView,formPlugin.getSpreadKey());
		}
	}

	@Override
	protected void doExecute(IDiffAnalyzePlugin formPlugin) {
		List<DiffCellDimMember> rowCellDimMembers=spreadManager.getRowCellDimMembers();
		ISheet sheet=spreadManager.getEbook().getSheet(0);
		// Row 0 and any row at or past the end of the member list are ignored, so the header row
		// is never collapsed.
		if(row<=0 || rowCellDimMembers==null ||rowCellDimMembers.size()<=row) {
			return;
		}
		StyleCell parentStyleCell=DiffAnalyzeHelper.getStyleCellNotAdd(sheet, row, 0);
		DiffCellDimMember parentCellDimMember=rowCellDimMembers.get(row);
		// Children are found by indent alone: with a parent indent of 2 and following indents 4,
		// 6, 4, 2, the three deeper rows are collected and the scan stops at the 2. A null member
		// or style cell also ends the run.
		int parentIndent=parentStyleCell.getTextIndent();
		int size=rowCellDimMembers.size();
		List<Integer> rowIndexes=new LinkedList<>();
		// 收集缩进大于父行的连续子行
		for(int i=row+1;i<size;i++) {
			DiffCellDimMember cellDimMember=rowCellDimMembers.get(i);
			StyleCell styleCell=DiffAnalyzeHelper.getStyleCellNotAdd(sheet, i, 0);
			if(cellDimMember==null || styleCell==null || styleCell.getTextIndent()<=parentIndent) {
				break;
			}else {
				rowIndexes.add(i);
			}
		}
		if(rowIndexes.size()>0) {
			// Deleting from the highest index down keeps the lower indexes valid: rows 5, 6, 7 are
			// removed as 7, 6, 5. The container receives this same reversed list.
			Collections.reverse(rowIndexes);
			for(Integer r:rowIndexes) {
				// intValue() selects List.remove(int), which removes by position, instead of
				// remove(Object), which would search for an equal Integer element.
				rowCellDimMembers.remove(r.intValue());
				sheet.delRow(r);// 删除一行
			}
			getSpreadContainer().deleteRowCol(rowIndexes,null);
		}
		// A leaf parent gets the NONE node type, and any other parent gets EXPEND so it can be
		// expanded again. Its drill and ti values are carried over from the row member.
		getSpreadContainer().setGroupColNode(Collections.singletonList(new CellGroupNodeInfo(row,0,
				parentCellDimMember.isIsleaf()?GroupNodeTypeEnum.NONE.getIndex():GroupNodeTypeEnum.EXPEND.getIndex(),
				parentCellDimMember.getDrill(),parentCellDimMember.getTi())));
	}
	
	@Override
	protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
		super.afterExecute(formPlugin);
		formPlugin.cacheSpreadManager();
	}
	
	public SpreadContainer getSpreadContainer() {
		return spreadContainer;
	}
	public CollapseChildCommand setSpreadContainer(SpreadContainer spreadContainer) {
		this.spreadContainer = spreadContainer;
		return this;
	}
	
}
