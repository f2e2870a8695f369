/*
 * Writes the request's cells to the dataset but only stores those that differ from the cube. Cells
 * are keyed in the dataset's dimension order. The stored values are read for the range the keys
 * span and diffed numerically against them. Only the changed cells are saved and returned.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * Stores the request's cells in the cube and gives the cells whose value changed.
 */
public class SaveBizTemplate {

	public static SaveBizTemplate newInstance() {
		return new SaveBizTemplate();
	}

	public List<BGCell> doService(SaveRequest request) {
		OlapManager manager = OlapManager.getInstance();
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		String[] dims = modelCache.getDimensionNums(request.getDatasetId());
		// A later cell with the same members overwrites an earlier one. A dimension missing from a
		// cell's member map leaves null in its key.
		Map<List<String>, Object> values = new LinkedHashMap<>(request.getCells().size());
		for (BGCell cell : request.getCells()) {
			values.put(OlapManager.toKey(dims, cell.getMemberMap()), cell.getValue());
		}
		// rangeOf spans every combination of the members used. For example, cells (A,X) and (B,Y)
		// read {A,B}×{X,Y}; only keys present in values are compared.
		Map<List<String>, Object> stored = manager.read(modelCache, request.getDatasetId(), dims, OlapManager.rangeOf(dims, values.keySet()));
		Map<List<String>, Object> changed = OlapManager.changed(values, stored);
		// With nothing changed, save returns without opening a writer.
		manager.save(modelCache, request.getDatasetId(), dims, changed);
		return OlapManager.toCells(dims, changed);
	}
}
