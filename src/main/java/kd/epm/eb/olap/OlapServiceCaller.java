/*
 * Runs a request's select commands against the model's cube through ShrekOlapReader, turns each
 * returned row into a KDCell, and writes cells by adding their numbers. Each read row carries the
 * value first and then one member per query dimension, in dimension order. Before reading, a
 * readable-member set is built for each dimension and matched to those columns by index.
 */
package kd.epm.eb.olap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.metadata.KDCellMeta;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;

/**
 * The cube service over the model's cube. Reads keep only the members the user may read unless
 * IGNORE_PERM_READ is set, and read parent members' cells only with DATA_GET_ALL; cells without data are left out.
 */
public class OlapServiceCaller implements IOlapServiceCaller {

	/** The service's own instance, for callers that look it up by name. */
	public static OlapServiceCaller get() {
		// Each call builds a new caller; it holds no state.
		return new OlapServiceCaller();
	}

	@Override
	public List<IKDCell> get(IKDOlapRequest request) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		Dataset dataset = getDataset(request.getDatasetId());
		// A switch counts only when its value's text is "true", ignoring case.
		boolean getAll = request.getProperties().isTrue("DATA_GET_ALL");
		boolean checkPerm = !request.getProperties().isTrue("IGNORE_PERM_READ");
		// A missing business model is passed to the permission lookup as 0.
		Long bizModelId = request.getBizModelId() == null ? 0L : request.getBizModelId();
		List<IKDCell> cells = new ArrayList<>(16);
		for (OlapCommandInfo commandInfo : request.getCommandInfos()) {
			SelectCommandInfo query = (SelectCommandInfo) commandInfo.getCommandInfo();
			// A command without dimensions takes the request data's dimensions, so the row columns
			// have a known order to match permissions against.
			if (query.getDimensions().isEmpty() && request.getOlapData().getUseDimension() != null) {
				query.addDims(request.getOlapData().getUseDimension());
			}
			List<String> dims = query.getDimensions();
			Map<String, Set<String>> perms = new HashMap<>(dims.size());
			// With IGNORE_PERM_READ no sets are built, so perms.get is null for every dimension
			// and every row passes.
			if (checkPerm) {
				for (String dim : dims) {
					perms.put(dim, DimMembPermHelper.getPermMembNumbers(dim, request.getModelId(), bizModelId, DimMembPermType.READ, true));
				}
			}
			LogStats stats = new LogStats("budget-olap-log : ");
			// try-with-resources closes the reader even when converting a row throws.
			try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), dataset, query, getAll, stats)) {
				while (reader.hasNext()) {
					Object[] row = reader.next();
					// Column 0 is the value and the rest are members: row [12.5, "A001", "E1"]
					// with dims [Account, Entity] gives members ["A001", "E1"].
					String[] members = new String[row.length - 1];
					boolean readable = true;
					for (int i = 0; i < members.length; i++) {
						members[i] = (String) row[i + 1];
						Set<String> perm = perms.get(dims.get(i));
						// One member outside its dimension's readable set drops the whole row; a
						// dimension with no set imposes no limit.
						readable &= perm == null || perm.contains(members[i]);
					}
					// Rows with a null value are skipped, so cells without data never reach the
					// result.
					if (readable && row[0] != null) {
						KDCell cell = new KDCell(KDCellMeta.of(members));
						cell.setValue(KDValue.valueOf(row[0]));
						cells.add(cell);
					}
				}
			}
		}
		return cells;
	}

	/** Adds each cell's number to the cube's value at its members (dimensions of the request's data). */
	@Override
	public void saveByAdd(IKDOlapRequest request) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		// Cell members are read in the order of the request data's dimensions, or of the dataset's
		// dimensions when none are given; each cell's member number must line up with that order.
		String[] dims = request.getOlapData().getUseDimension();
		if (dims == null) {
			dims = modelCache.getDimensionNums(request.getDatasetId());
		}
		LogStats stats = new LogStats("budget-olap-log : ");
		try (IShrekSave save = ShrekOlapServiceHelper.saveDataByIncrement(modelCache.getModelobj(), dims, ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
			for (IKDCell cell : request.getOlapData().getCells()) {
				// getDecimal is null for a text value, so such a cell is passed to the saver as
				// null.
				save.add(cell.getMeta().getNumber(), cell.getValue().getDecimal());
			}
		}
	}

	private static Dataset getDataset(Long datasetId) {
		// A null dataset id yields a null dataset, which is handed to the reader as is.
		return datasetId == null ? null : Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
	}
}
