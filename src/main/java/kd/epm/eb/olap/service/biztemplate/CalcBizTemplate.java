/*
 * Runs the request's rules over its scope and returns only the cells whose computed value differs
 * from the value stored before the run. The dataset's cells in scope are read once and
 * snapshotted. OlapManager.calculate then evaluates the rules against the live map, and the
 * results are diffed against the snapshot. The two flags decide whether that diff is written back
 * to the cube and whether it is logged.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * Computes the request's rules over its scope and gives the cells whose value the rules changed;
 * with saveData the changed values are stored in the cube, with saveLog they are logged.
 */
public class CalcBizTemplate {

	private static final Log log = LogFactory.getLog(CalcBizTemplate.class);

	/**
	 * Both flags default to false, so a fresh instance only computes and returns the changes.
	 */
	private boolean saveData = false;
	private boolean saveLog = false;

	public static CalcBizTemplate newInstance() {
		return new CalcBizTemplate();
	}

	public void setSaveData(boolean saveData) {
		this.saveData = saveData;
	}

	public void setSaveLog(boolean saveLog) {
		this.saveLog = saveLog;
	}

	public List<BGCell> doService(AlgoCalcRequest request) {
		OlapManager manager = OlapManager.getInstance();
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		String[] dims = modelCache.getDimensionNums(request.getDatasetId());
		Map<List<String>, Object> values = manager.read(modelCache, request.getDatasetId(), dims, request.getMemberInfo());
		// The snapshot must be copied before calculate runs, because calculate adds source and
		// computed cells to values; diffing against values would report nothing changed.
		Map<List<String>, Object> stored = new HashMap<>(values);
		// Views count only in analysis-view mode; otherwise leaf checks look members up without a
		// view.
		Map<String, Long> viewMap = request.getOptions().isAnalysisView() ? request.getViewMap() : null;
		// Unlike OlapManager.algoCalc, the rules are not filtered by scope here, whatever
		// needFilterRule says.
		Map<List<String>, Object> results = manager.calculate(modelCache, request.getDatasetId(), dims, request.getMemberInfo(),
				viewMap, request.getRules(), values);
		// The comparison is numeric, so 5.0 and 5.00 are equal. A null result over a stored value
		// counts as changed and clears the cell; null over nothing is unchanged.
		Map<List<String>, Object> changed = OlapManager.changed(results, stored);
		if (saveData) {
			manager.save(modelCache, request.getDatasetId(), dims, changed);
		}
		if (saveLog) {
			log.info("budget-olap-log : rule calculation changed " + changed);
		}
		return OlapManager.toCells(dims, changed);
	}
}
