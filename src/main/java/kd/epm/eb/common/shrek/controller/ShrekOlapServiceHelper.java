/*
 * Reads and writes a model's data in an OLAP cube named by the model's number. queryReader widens
 * a query's filters to leaf members, runs it once and either keeps leaf-only rows or rolls cells
 * back up to the asked members, returning them through a ShrekOlapReader. saveData and
 * saveDataByIncrement return a ShrekSave that buffers cells and writes them in one save command
 * when closed. createCube and updateCube only record a dataset's dimension numbers in the
 * in-process CUBE_DIMENSIONS map that existCube checks. Each query or save opens its own
 * connection and closes it in a finally block.
 */
package kd.epm.eb.common.shrek.controller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * Reads and writes a model's cube (named by the model's number, Model.getNumber()) through the host's OLAP API.
 * Whether the cube engine is used is the system setting "epm.shrek.start" (on unless "false").
 */
public class ShrekOlapServiceHelper {

    /** The dimensions each cube was built with, by cube name. */
    private static final Map<String, String[]> CUBE_DIMENSIONS = new ConcurrentHashMap<>(16);

    public static boolean isStartShrek() {
        // Any value other than "false" in any letter case, including an unset property, turns the
        // engine on.
        return !"false".equalsIgnoreCase(System.getProperty("epm.shrek.start"));
    }

    /** A model whose data is kept in the cube, dataset by dataset. */
    public static boolean needDMLOlap(DynamicObject modelObj) {
        // Only the presence of the model object and the global setting are checked.
        return modelObj != null && isStartShrek();
    }

    /**
     * The dataset is not used; the cube is chosen by model number alone. The connection comes back
     * open, so the caller must close it, as queryReader does through ShrekOlapUtils.close.
     */
    public static OlapConnection getConnection(Model model, Dataset dataset) {
        OlapConnection conn = new OlapConnection(model.getNumber());
        conn.Open();
        return conn;
    }

    /**
     * Runs the query on the model's cube; a filter member stands for itself and the leaves under
     * it. Without hasAgg the cells whose members are all leaves are read. With it, the cells are
     * rolled up to the members asked for: each asked member gets the sum of the cells under it,
     * a value stored on the member itself taking precedence.
     */
    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo query,
                                              boolean hasAgg, LogStats stats) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        List<String> dims = query.getDimensions();
        // A fresh query copies dimensions, measures, null exclusion and top, so widening the
        // filters to leaves leaves the caller's query unchanged.
        SelectCommandInfo leafQuery = new SelectCommandInfo();
        leafQuery.addDims(dims.toArray(new String[0]));
        leafQuery.addMeasures(query.getMeasures().toArray(new String[0]));
        leafQuery.setExcludeNull(query.isExcludeNull());
        leafQuery.setTop(query.getTop());
        // For each filtered dimension: a member read from the cube -> the asked members it counts for.
        Map<Integer, Map<String, Set<String>>> askedBy = new HashMap<>(16);
        for (DimensionFilterItem filter : query.getFilter()) {
            Map<String, Set<String>> covering = new LinkedHashMap<>(16);
            Dimension dimension = modelCache.getDimension(filter.getName());
            for (String asked : filter.getValues()) {
                // Each asked member maps to itself and every leaf under it maps back to it; a leaf
                // under two asked members, such as a parent P and its child C, maps to both, so
                // its cell counts toward each.
                covering.computeIfAbsent(asked, k -> new LinkedHashSet<>()).add(asked);
                // A filter on a dimension the model cache does not know keeps only the asked
                // members.
                if (dimension != null) {
                    dimension.getLeaf(null, Collections.singletonList(asked))
                            .forEach(leaf -> covering.computeIfAbsent(leaf, k -> new LinkedHashSet<>()).add(asked));
                }
            }
            // Keyed by the dimension's position in the query, which is also the member's index in
            // each row read back; a filter on a dimension outside the query gets key -1, which the
            // loops below never look up.
            askedBy.put(dims.indexOf(filter.getName()), covering);
            // The cube is asked for the asked members plus all their leaves.
            leafQuery.addFilter(filter.getName(), covering.keySet().toArray(new String[0]));
        }
        OlapConnection conn = getConnection(model, dataset);
        CellSet cellSet;
        try {
            cellSet = new OlapCommand(conn, leafQuery).executeQuery();
        } finally {
            ShrekOlapUtils.close(conn);
        }
        if (stats != null) {
            stats.addInfo("shrek-query-count:" + (cellSet == null ? 0 : cellSet.getCount()));
        }
        // Only the first measure is read; a query without measures reads the money field.
        String measure = query.getMeasures().isEmpty() ? FacTabFieldDefEnum.FIELD_MONEY.getField() : query.getMeasures().get(0);
        List<Object[]> rows = new ArrayList<>(16);
        Map<List<String>, Object> sums = new LinkedHashMap<>(16);
        Map<List<String>, Object> stored = new HashMap<>(16);
        // A null cell set yields an empty reader.
        for (int index = 0; cellSet != null && index < cellSet.getCount(); index++) {
            String[] members = cellSet.getMembers(index);
            Object value = cellSet.getValue(index, measure);
            if (!hasAgg) {
                // Members the cache cannot resolve count as leaves; only a known non-leaf drops
                // the row.
                if (allLeaves(modelCache, dims, members)) {
                    rows.add(row(Arrays.asList(members), value));
                }
                continue;
            }
            // Builds every combination of asked members the cell counts for, one dimension at a
            // time: an unfiltered dimension contributes the cell's own member, a filtered one the
            // asked members it maps to. Example: cell (L1, Jan), with L1 under asked P and C and
            // Jan unfiltered, gives targets (P, Jan) and (C, Jan).
            List<List<String>> targets = new ArrayList<>();
            targets.add(new ArrayList<>());
            for (int i = 0; i < members.length; i++) {
                Map<String, Set<String>> covering = askedBy.get(i);
                Set<String> askedMembers = covering == null ? Collections.singleton(members[i]) : covering.get(members[i]);
                List<List<String>> next = new ArrayList<>();
                for (List<String> target : targets) {
                    for (String asked : askedMembers) {
                        List<String> extended = new ArrayList<>(target);
                        extended.add(asked);
                        next.add(extended);
                    }
                }
                targets = next;
            }
            for (List<String> target : targets) {
                // A cell whose members equal the target is a value stored on the asked member
                // itself, kept apart so it can replace the rolled-up sum.
                if (value != null && target.equals(Arrays.asList(members))) {
                    stored.put(target, value);
                }
                // A combination without data (null) keeps its row and adds nothing to the sum.
                sums.put(target, add(sums.get(target), value));
            }
        }
        // Rows follow the order each target was first reached. Example: a stored 10 on P and a
        // leaf under P holding 3 give a sum of 13 for P, but P's row reports the stored 10.
        sums.forEach((target, sum) -> rows.add(row(target, stored.containsKey(target) ? stored.get(target) : sum)));
        return new ShrekOlapReader(rows);
    }

    private static boolean allLeaves(IModelCacheHelper modelCache, List<String> dims, String[] members) {
        for (int i = 0; i < members.length; i++) {
            Member member = modelCache.getMember(dims.get(i), members[i]);
            if (member != null && !member.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    private static Object[] row(List<String> members, Object value) {
        // The value comes first, then the members in query dimension order, the layout
        // ShrekOlapReader documents.
        Object[] row = new Object[members.size() + 1];
        row[0] = value;
        for (int i = 0; i < members.size(); i++) {
            row[i + 1] = members.get(i);
        }
        return row;
    }

    /** The sum of two cell values; a value that is not a number is kept as it is. */
    private static Object add(Object before, Object value) {
        // A null on either side returns the other, so two nulls stay null.
        if (before == null) {
            return value;
        }
        if (value == null) {
            return before;
        }
        // When either side is not a Number the earlier value is returned, so before 5 and value
        // "x" give 5.
        if (!(before instanceof Number) || !(value instanceof Number)) {
            return before;
        }
        // Adding through the string forms as BigDecimal keeps decimals exact: 0.1 plus 0.2 gives
        // 0.3, and integer inputs come back as BigDecimal.
        return new BigDecimal(before.toString()).add(new BigDecimal(value.toString()));
    }

    /** A saver that replaces the values of the cells it is given. */
    public static IShrekSave saveData(Model model, Dataset dataset, String[] dimNumbers, String idCodes) {
        // The dataset is not passed on; cells go to the model's cube.
        return new ShrekSave(model.getNumber(), dimNumbers, idCodes, false);
    }

    /** A saver that adds the values it is given to what the cells hold. */
    public static IShrekSave saveDataByIncrement(Model model, String[] dimNumbers, String idCodes) {
        return new ShrekSave(model.getNumber(), dimNumbers, idCodes, true);
    }

    public static boolean existCube(Model model, Dataset dataset) {
        // True only after createCube or updateCube has run for this model number in this process;
        // the static map is shared by all threads.
        return CUBE_DIMENSIONS.containsKey(model.getNumber());
    }

    public static void createCube(Model model, Dataset dataset, IModelCacheHelper modelCache, ShrekConfig config) {
        // Replaces any earlier entry for the model number; config is not read.
        CUBE_DIMENSIONS.put(model.getNumber(), modelCache.getDimensionNums(dataset.getId()));
    }

    public static void updateCube(Model model, Dataset dataset, IModelCacheHelper modelCache, ShrekConfig config) {
        createCube(model, dataset, modelCache, config);
    }

    /**
     * Buffers cells in memory and writes them all in one save on close, holding no connection in
     * between; close empties the buffer, so a second close without new cells does nothing.
     */
    private static class ShrekSave implements IShrekSave {

        private final String cubeName;
        private final String[] dimNumbers;
        private final String idCodes;
        private final boolean increment;
        private final List<Object[]> cells = new ArrayList<>(16);

        ShrekSave(String cubeName, String[] dimNumbers, String idCodes, boolean increment) {
            this.cubeName = cubeName;
            this.dimNumbers = dimNumbers;
            this.idCodes = idCodes;
            this.increment = increment;
        }

        @Override
        public void add(String[] memberNums, Object value) {
            Object[] values = new Object[memberNums.length + 1];
            values[0] = value;
            System.arraycopy(memberNums, 0, values, 1, memberNums.length);
            cells.add(values);
        }

        @Override
        public void addValues(Object[] values) {
            // The array is kept as given, not copied, so the caller must not change it before
            // close; close reads the value at index 0 and one member per saver dimension from
            // index 1.
            cells.add(values);
        }

        @Override
        public void close() {
            // An empty buffer opens no connection.
            if (cells.isEmpty()) {
                return;
            }
            String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
            String[] measures = {measure};
            OlapConnection conn = new OlapConnection(cubeName);
            conn.Open();
            try {
                CellSet old = null;
                // In increment mode the cube's current cells over the saver's dimensions are read
                // once, before anything is written.
                if (increment) {
                    SelectCommandInfo query = new SelectCommandInfo();
                    query.addDims(dimNumbers);
                    query.addMeasures(measures);
                    old = new OlapCommand(conn, query).executeQuery();
                }
                CellSet cellSet = new CellSet(dimNumbers, measures);
                for (Object[] cell : cells) {
                    // Entries past the saver's dimension count are ignored.
                    String[] members = new String[dimNumbers.length];
                    for (int i = 0; i < members.length; i++) {
                        members[i] = (String) cell[i + 1];
                    }
                    Object value = cell[0];
                    if (increment) {
                        // A cell repeated in the batch adds onto the value this batch already set,
                        // and the cube's old value is used only for its first occurrence. Example:
                        // stored 100 with cells +5 and +7 on the same members gives 105, then 112.
                        Object before = cellSet.getValue(members, measure);
                        if (before == null && old != null) {
                            before = old.getValue(members, measure);
                        }
                        value = ShrekOlapServiceHelper.add(before, value);
                    }
                    cellSet.set(members, measure, value);
                }
                SaveCommandInfo save = new SaveCommandInfo();
                save.setDimensions(dimNumbers);
                save.setMeasures(measures);
                // The trace codes travel as extended properties of the save; empty codes add none.
                save.setExtProperties(ShrekIdCodeUtils.getExtProperties(idCodes));
                new OlapCommand(conn, save).executeSave(cellSet);
            } finally {
                ShrekOlapUtils.close(conn);
                // The buffer is cleared even when the save fails, so a later close does not retry
                // those cells.
                cells.clear();
            }
        }

        @Override
        public String toString() {
            return cubeName + Arrays.toString(dimNumbers);
        }
    }
}
