/*
 * Runs one budget analysis query on a worker thread and merges the result into a map shared with
 * the caller. getAnalyseData is called with the stored parameters and a trailing 0. convertMap
 * then turns the row list into keyed entries, which are added with putAll only after both calls
 * succeed. The latch is counted down in every outcome, so a caller that awaits it can read
 * analyseDataMap afterwards; a failed task adds nothing and only logs its stack trace.
 */
package kd.epm.eb.business.executeanalyse.runtask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.common.execanalyse.SchemeDimension;

public class QueryDataProPoolTask implements Runnable{

	private CountDownLatch countDownLatch = null;
	/**
	 * Shared by every task given the same map: putAll overwrites a key that an earlier finishing
	 * task already added.
	 */
	private Map<String, Map<String, Object>> analyseDataMap = null;
	
	private AnalyseBudgetQueryService instance = null;
	private Map<String, List<String>> queryParam = null;
	private SchemeDimension schemeDimension = null;
	private Set<String> amountPeriods = null;
	private Map<String, String> colKeys = null;
	private Long modelId = 0L;
	private Long dataSetId = 0L;
	private Long schemeId = 0L;
	
	/**
	 * Only tags this task's error log line.
	 */
	private int curThreadIndex = 0;
	
	private final static Log log = LogFactory.getLog(QueryDataProPoolTask.class);
	
	public QueryDataProPoolTask(CountDownLatch countDownLatch,
			Map<String, Map<String, Object>> analyseDataMap,
			AnalyseBudgetQueryService instance, Map<String, List<String>> queryParam,
			SchemeDimension schemeDimension, Set<String> amountPeriods,
			Map<String, String> colKeys, Long modelId, Long dataSetId, Long schemeId,
			int curThreadIndex) {
		super();
		this.countDownLatch = countDownLatch;
		this.analyseDataMap = analyseDataMap;
		this.instance = instance;
		this.queryParam = queryParam;
		this.schemeDimension = schemeDimension;
		this.amountPeriods = amountPeriods;
		this.colKeys = colKeys;
		this.modelId = modelId;
		this.dataSetId = dataSetId;
		this.schemeId = schemeId;
		this.curThreadIndex = curThreadIndex;
	}

	@Override
	public void run() {
		try {
			List<Map<String, Object>> analyseData = instance.getAnalyseData(queryParam, schemeDimension, amountPeriods, colKeys,
					modelId, dataSetId, schemeId, 0);
			analyseDataMap.putAll(instance.convertMap(analyseData, schemeDimension, colKeys));
		} catch (Exception e) {
			String errInfo = "queryDataProPoolTask-%s: %s";
			log.error(String.format(errInfo, curThreadIndex, Arrays.toString(e.getStackTrace())));
			return;
		}finally {
			countDownLatch.countDown();
		}

	}

}
