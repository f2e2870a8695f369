/*
 * Runs through DiffAnalyzeCommand.execute. beforeExecute adds the spread container, and doExecute
 * makes one cube query per cell through OlapCommService and writes the results into the manager's
 * first sheet. Only the cells it filled are sent to the client, and then the row band is restyled.
 * The refreshed flags live on the manager's row members, so the caller has to cache the manager
 * afterwards for later calls to skip those rows.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.stylecontroller.DiffAnalyzeStyleController;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Queries the cube again for the rows startRow to endRow (inclusive) not yet refreshed and fills
 * their cells: each cell takes the member of its row, of its column and the first member of each
 * page dimension, the other dimensions summed. The rows are then marked refreshed and their columns formatted by the scheme.
 */
public class RefreshCellDataCommand extends DiffAnalyzeCommand {
	private int startRow;
	private int endRow;
	private DiffAnalyzeScheme scheme;
	private IDiffAnalyzeSpreadManager spreadManager;
	/**
	 * Null until beforeExecute builds it from the view and the plug-in's spread key; a container
	 * already set is kept.
	 */
	private SpreadContainer spreadContainer = null;

	public RefreshCellDataCommand(int startRow, int endRow, DiffAnalyzeScheme scheme, IDiffAnalyzeSpreadManager spreadManager) {
		this.startRow = startRow;
		this.endRow = endRow;
		this.scheme = scheme;
		this.spreadManager = spreadManager;
	}

	@Override
	protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
		super.beforeExecute(formPlugin);
		if (spreadContainer == null) {
			spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
		}
	}

	@Override
	protected void doExecute(IDiffAnalyzePlugin formPlugin) {
		if (scheme != null) {
			// A given scheme replaces the manager's scheme; null keeps the current one.
			spreadManager.setDiffAnalyzeScheme(scheme);
		}
		List<DiffCellDimMember> rowMembers = spreadManager.getRowCellDimMembers();
		List<DiffCellDimMember> colMembers = spreadManager.getColCellDimMembers();
		if (rowMembers == null || colMembers == null) {
			return;
		}
		ISheet sheet = spreadManager.getEbook().getSheet(0);
		// Clips the end to the last row index, so endRow 50 with 30 rows stops at 29. A negative
		// startRow is raised to 0 in the loop below.
		int last = Math.min(endRow, rowMembers.size() - 1);
		Map<String, Set<String>> pageInfo = new HashMap<>(16);
		if (spreadManager.getCommonDimension() != null) {
			for (Dimension dimension : spreadManager.getCommonDimension()) {
				if (!dimension.getMembers().isEmpty()) {
					// Only the first member of each page dimension is queried; a page dimension
					// with no members is left out of the query.
					pageInfo.put(dimension.getNumber(), singleton(dimension.getMembers().get(0).getNumber()));
				}
			}
		}
		List<ECell> filled = new ArrayList<>();
		for (int row = Math.max(startRow, 0); row <= last; row++) {
			DiffCellDimMember rowMember = rowMembers.get(row);
			if (rowMember == null || rowMember.isRefreshed()) {
				continue;
			}
			for (int col = 0; col < colMembers.size(); col++) {
				DiffCellDimMember colMember = colMembers.get(col);
				if (colMember == null) {
					continue;
				}
				// Each cell gets its own copy, so row and column entries do not carry over to the
				// next cell; they also override a page entry of the same dimension.
				Map<String, Set<String>> memberInfo = new HashMap<>(pageInfo);
				memberInfo.put(rowMember.getDimNumber(), singleton(rowMember.getMemNumber()));
				memberInfo.put(colMember.getDimNumber(), singleton(colMember.getMemNumber()));
				// One query per cell, so 40 rows and 2 columns make 80 calls.
				List<BGCell> cells = OlapCommService.getInstance().queryList(new QueryRequest(spreadManager.getModelid(),
						spreadManager.getDatasetid(), spreadManager.getDimemsionViews(), memberInfo,
						Arrays.asList(rowMember.getDimNumber(), colMember.getDimNumber())));
				ECell cell = sheet.getECell(row, col);
				// With no result the cell is cleared to null; otherwise it takes the first
				// returned cell's value.
				cell.setValue(cells == null || cells.isEmpty() ? null : cells.get(0).getValue());
				filled.add(cell);
			}
			// The row is marked even when all its values are null, so a later call does not query
			// it again.
			rowMember.setRefreshed(true);
		}
		if (!filled.isEmpty()) {
			spreadContainer.updateCellValue2(filled);
		}
		// Styling uses the given startRow, not the clipped one, through last, and includes rows
		// skipped as already refreshed.
		DiffAnalyzeStyleController.setCellStyles(startRow, last, spreadManager, spreadContainer);
	}

	private static Set<String> singleton(String number) {
		Set<String> set = new LinkedHashSet<>(1);
		set.add(number);
		return set;
	}
}
