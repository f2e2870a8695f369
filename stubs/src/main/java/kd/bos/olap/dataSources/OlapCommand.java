// Stand-in for the host platform's API: runs a select, save or computing command on the connection's in-memory cube.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.olap.common.CellSet;

public class OlapCommand {

	private final OlapConnection connection;
	private final CommandInfo commandInfo;

	public OlapCommand(OlapConnection connection, CommandInfo commandInfo) {
		this.connection = connection;
		this.commandInfo = commandInfo;
	}

	private <T extends CommandInfo> T info(Class<T> type) {
		if (connection == null) {
			throw new OlapServerRuntimeException("No OLAP connection");
		}
		if (!type.isInstance(commandInfo)) {
			throw new OlapServerRuntimeException(type.getSimpleName() + " expected, got " + commandInfo);
		}
		return type.cast(commandInfo);
	}

	/**
	 * The stored cells that match the filters, summed per combination of the query's dimensions; a cell
	 * without a member for one of them is left out. Unless nulls are excluded, every combination of filter
	 * members (when all query dimensions are filtered) comes back, with null where nothing is stored.
	 */
	public CellSet executeQuery() {
		SelectCommandInfo query = info(SelectCommandInfo.class);
		List<String> dims = query.getDimensions();
		String[] measures = query.getMeasures().toArray(new String[0]);
		Map<List<String>, Object[]> sums = new LinkedHashMap<>();
		Map<Map<String, String>, Map<String, Object>> cells = connection.cells();
		synchronized (cells) {
			cells.forEach((coordinates, values) -> {
				List<String> key = new ArrayList<>();
				for (String dim : dims) {
					key.add(coordinates.get(dim));
				}
				if (key.contains(null) || !query.matches(coordinates)) {
					return;
				}
				Object[] sum = sums.computeIfAbsent(key, k -> new Object[measures.length]);
				for (int i = 0; i < measures.length; i++) {
					sum[i] = add(sum[i], values.get(measures[i]));
				}
			});
		}
		if (!query.isExcludeNull()) {
			addEmptyCombinations(query, sums, measures.length);
		}
		CellSet result = new CellSet(dims.toArray(new String[0]), measures);
		for (Map.Entry<List<String>, Object[]> cell : sums.entrySet()) {
			if (query.getTop() > 0 && result.getCount() >= query.getTop()) {
				break;
			}
			if (query.isExcludeNull() && Arrays.stream(cell.getValue()).allMatch(v -> v == null)) {
				continue;
			}
			for (int i = 0; i < measures.length; i++) {
				result.set(cell.getKey().toArray(new String[0]), measures[i], cell.getValue()[i]);
			}
		}
		return result;
	}

	private static void addEmptyCombinations(SelectCommandInfo query, Map<List<String>, Object[]> sums, int measureCount) {
		List<List<String>> combinations = new ArrayList<>();
		combinations.add(new ArrayList<>());
		for (String dim : query.getDimensions()) {
			Set<String> members = null;
			for (DimensionFilterItem item : query.getFilter()) {
				if (item.getName().equals(dim)) {
					members = members == null ? new LinkedHashSet<>(item.getValues()) : members;
					members.retainAll(item.getValues());
				}
			}
			if (members == null) {
				return;
			}
			List<List<String>> next = new ArrayList<>();
			for (List<String> combination : combinations) {
				for (String member : members) {
					List<String> longer = new ArrayList<>(combination);
					longer.add(member);
					next.add(longer);
				}
			}
			combinations = next;
		}
		combinations.forEach(key -> sums.putIfAbsent(key, new Object[measureCount]));
	}

	private static Object add(Object sum, Object value) {
		if (sum == null || value == null) {
			return sum == null ? value : sum;
		}
		if (sum instanceof Number && value instanceof Number) {
			return new BigDecimal(sum.toString()).add(new BigDecimal(value.toString()));
		}
		return value;
	}

	/**
	 * Stores the cells at their members (read in the cells' dimension order) under the measures of the save
	 * command (all of the cells' measures when it names none); numbers are kept as BigDecimal. A null value
	 * removes the measure, and a cell left without measures is removed.
	 */
	public void executeSave(CellSet cellSet) {
		SaveCommandInfo save = info(SaveCommandInfo.class);
		String[] dims = cellSet.getDimensions();
		String[] measures = save.getMeasures().length == 0 ? cellSet.getMeasures() : save.getMeasures();
		Map<Map<String, String>, Map<String, Object>> cells = connection.cells();
		synchronized (cells) {
			for (int i = 0; i < cellSet.getCount(); i++) {
				String[] members = cellSet.getMembers(i);
				Map<String, String> coordinates = new TreeMap<>();
				for (int d = 0; d < dims.length; d++) {
					coordinates.put(dims[d], members[d]);
				}
				for (String measure : measures) {
					store(cells, coordinates, measure, cellSet.getValue(i, measure));
				}
			}
		}
	}

	private static void store(Map<Map<String, String>, Map<String, Object>> cells, Map<String, String> coordinates, String measure, Object value) {
		if (value == null) {
			Map<String, Object> values = cells.get(coordinates);
			if (values != null) {
				values.remove(measure);
				if (values.isEmpty()) {
					cells.remove(coordinates);
				}
			}
			return;
		}
		Object stored = value instanceof Number && !(value instanceof BigDecimal) ? new BigDecimal(value.toString()) : value;
		cells.computeIfAbsent(new TreeMap<>(coordinates), k -> new TreeMap<>()).put(measure, stored);
	}

	/**
	 * For each expression item, in order: in every group of stored cells that match the filters and share
	 * their members outside the main dimension, the cell at the item's member of the main dimension gets the
	 * expression's value of the main measure; names in the expression are members of the main dimension in
	 * the same group. A null result removes the cell's measure.
	 */
	public void executeCompute() {
		ComputingCommandInfo computing = info(ComputingCommandInfo.class);
		String mainDim = computing.getMainDimName();
		String measure = computing.getMainMeaName();
		Map<Map<String, String>, Map<String, Object>> cells = connection.cells();
		synchronized (cells) {
			for (FelLambdaExpressionItem item : computing.getExpressionItems()) {
				Expr expr = FormulaEngine.parseFormula(item.getExpression());
				Map<Map<String, String>, Map<String, Object>> groups = new LinkedHashMap<>();
				cells.forEach((coordinates, values) -> {
					Map<String, String> rest = new TreeMap<>(coordinates);
					String member = rest.remove(mainDim);
					if (member != null && computing.matches(rest)) {
						groups.computeIfAbsent(rest, k -> new HashMap<>()).put(member, values.get(measure));
					}
				});
				groups.forEach((rest, variables) -> {
					Map<String, String> target = new TreeMap<>(rest);
					target.put(mainDim, item.getExpressLeft());
					store(cells, target, measure, FormulaEngine.execExcelFormula(expr, variables));
				});
			}
		}
	}
}
