package kd.epm.eb.common.shrek.controller;

import java.util.ArrayList;
import java.util.Arrays;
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
        return !"false".equalsIgnoreCase(System.getProperty("epm.shrek.start"));
    }

    /** A model whose data is kept in the cube, dataset by dataset. */
    public static boolean needDMLOlap(DynamicObject modelObj) {
        return modelObj != null && isStartShrek();
    }

    public static OlapConnection getConnection(Model model, Dataset dataset) {
        OlapConnection conn = new OlapConnection(model.getNumber());
        conn.Open();
        return conn;
    }

    /**
     * Runs the query on the model's cube; a filter member stands for itself and the leaves under
     * it. Without hasAgg only the cells whose members are all leaves are read; with it, the cells
     * stored on parent members too.
     */
    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo query,
                                              boolean hasAgg, LogStats stats) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        SelectCommandInfo leafQuery = new SelectCommandInfo();
        leafQuery.addDims(query.getDimensions().toArray(new String[0]));
        leafQuery.addMeasures(query.getMeasures().toArray(new String[0]));
        leafQuery.setExcludeNull(query.isExcludeNull());
        leafQuery.setTop(query.getTop());
        for (DimensionFilterItem filter : query.getFilter()) {
            Set<String> members = new LinkedHashSet<>(filter.getValues());
            Dimension dimension = modelCache.getDimension(filter.getName());
            if (dimension != null) {
                dimension.getLeaf(null, filter.getValues()).forEach(leaf -> members.add(leaf.getNumber()));
            }
            leafQuery.addFilter(filter.getName(), members.toArray(new String[0]));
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
        String measure = query.getMeasures().isEmpty() ? FacTabFieldDefEnum.FIELD_MONEY.getField() : query.getMeasures().get(0);
        if (hasAgg) {
            return new ShrekOlapReader(cellSet, measure, null);
        }
        List<String> dims = query.getDimensions();
        return new ShrekOlapReader(cellSet, measure, members -> {
            for (int i = 0; i < members.length; i++) {
                Member member = modelCache.getMember(dims.get(i), members[i]);
                if (member != null && !member.isLeaf()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** A saver that replaces the values of the cells it is given. */
    public static IShrekSave saveData(Model model, Dataset dataset, String[] dimNumbers, String idCodes) {
        return new ShrekSave(model.getNumber(), dimNumbers, idCodes, false);
    }

    /** A saver that adds the values it is given to what the cells hold. */
    public static IShrekSave saveDataByIncrement(Model model, String[] dimNumbers, String idCodes) {
        return new ShrekSave(model.getNumber(), dimNumbers, idCodes, true);
    }

    public static boolean existCube(Model model, Dataset dataset) {
        return CUBE_DIMENSIONS.containsKey(model.getNumber());
    }

    public static void createCube(Model model, Dataset dataset, IModelCacheHelper modelCache, ShrekConfig config) {
        CUBE_DIMENSIONS.put(model.getNumber(), modelCache.getDimensionNums(dataset.getId()));
    }

    public static void updateCube(Model model, Dataset dataset, IModelCacheHelper modelCache, ShrekConfig config) {
        createCube(model, dataset, modelCache, config);
    }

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
            cells.add(values);
        }

        @Override
        public void close() {
            if (cells.isEmpty()) {
                return;
            }
            String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
            String[] measures = {measure};
            OlapConnection conn = new OlapConnection(cubeName);
            conn.Open();
            try {
                CellSet old = null;
                if (increment) {
                    SelectCommandInfo query = new SelectCommandInfo();
                    query.addDims(dimNumbers);
                    query.addMeasures(measures);
                    old = new OlapCommand(conn, query).executeQuery();
                }
                CellSet cellSet = new CellSet(dimNumbers, measures);
                for (Object[] cell : cells) {
                    String[] members = new String[dimNumbers.length];
                    for (int i = 0; i < members.length; i++) {
                        members[i] = (String) cell[i + 1];
                    }
                    Object value = cell[0];
                    if (increment) {
                        Object before = cellSet.getValue(members, measure);
                        if (before == null && old != null) {
                            before = old.getValue(members, measure);
                        }
                        value = add(before, value);
                    }
                    cellSet.set(members, measure, value);
                }
                SaveCommandInfo save = new SaveCommandInfo();
                save.setDimensions(dimNumbers);
                save.setMeasures(measures);
                save.setExtProperties(ShrekIdCodeUtils.getExtProperties(idCodes));
                new OlapCommand(conn, save).executeSave(cellSet);
            } finally {
                ShrekOlapUtils.close(conn);
                cells.clear();
            }
        }

        private static Object add(Object before, Object value) {
            if (before == null) {
                return value;
            }
            if (value == null) {
                return before;
            }
            return new java.math.BigDecimal(before.toString()).add(new java.math.BigDecimal(value.toString()));
        }

        @Override
        public String toString() {
            return cubeName + Arrays.toString(dimNumbers);
        }
    }
}
