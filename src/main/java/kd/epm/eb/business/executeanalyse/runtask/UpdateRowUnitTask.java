/*
 * Rescales amount cells in a row range of the entryentity1 grid by a power of ten when the display
 * unit changes. For each row, every column key starting with "entryentity_" is visited, skipping
 * dimension and rate columns. Non-zero decimal values are multiplied or divided by ten to the
 * power of unitChange. Tasks covering other row ranges count down the same latch when finished.
 */
package kd.epm.eb.business.executeanalyse.runtask;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.SchemeColSetting;

public class UpdateRowUnitTask implements Runnable{


	private IFormView formView = null;
	private int startIndex = 0;
	private int endIndex = 0;
	private CountDownLatch countDownLatch = null;
	private IModelCacheHelper modelCacheHelper = null;
	/**
	 * Maps column keys to column numbers; only keys starting with "entryentity_" are scaled.
	 */
	private Map<String, String> colKeys = null;
	private Map<Long, SchemeColSetting> colSettingMap = null;
	private int curThreadIndex = 0;
	/**
	 * Signed exponent: positive multiplies, zero or negative divides by ten to its absolute value;
	 * 2 turns 12.5 into 1250.0.
	 */
	private int unitChange = 0;
	
	private final static Log log = LogFactory.getLog(UpdateRowShowTypeTask.class);
	
	public UpdateRowUnitTask(IFormView formView, CountDownLatch countDownLatch, IModelCacheHelper modelCacheHelper,
			Map<String, String> colKeys, Map<Long, SchemeColSetting> colSettingMap, int unitChange,
			int startIndex, int endIndex, int curThreadIndex) {
		super();
		this.formView = formView;
		this.countDownLatch = countDownLatch;
		this.modelCacheHelper = modelCacheHelper;
		this.colKeys = colKeys;
		this.colSettingMap = colSettingMap;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.curThreadIndex = curThreadIndex;
		this.unitChange = unitChange;
	}

	@Override
	public void run() {
		try {
			for (int i = startIndex; i < endIndex; i++) {
				
				for (Map.Entry<String, String> colKey : colKeys.entrySet()) {
					String key = colKey.getKey();
					String value = colKey.getValue();
					if (false == key.startsWith("entryentity_")) {
						continue;
					}
					
					// 不是数值列
					if (AnalyseBudgetQueryService.getInstance().isDimensionCol(value, modelCacheHelper)) {
						continue;
					}
					AnalysePreColType preColType = AnalysePreColType.getColByNumber(value);
					// Budget-versus-actual rate columns are never scaled, a column with no preset
					// type is scaled only when its formula is not a rate, and other preset columns
					// are always scaled.
					if (AnalysePreColType.BUD_ACT_RATE != preColType && (null != preColType || !ExecuteAnalyseUtil.getInstance().isRateFormula(value, colSettingMap))) {
						DynamicObject rowEntity = formView.getModel().getEntryRowEntity("entryentity1", i);
						Object fieldValue = rowEntity.get(key);
						if (fieldValue instanceof BigDecimal && !isBigDecimalZero((BigDecimal)fieldValue)) {
							// 切换单位
							if (unitChange > 0) {
								fieldValue = ((BigDecimal)fieldValue).multiply(BigDecimal.TEN.pow(unitChange));
							}else {
								// 向下， 除以10 的绝对值
								fieldValue = ((BigDecimal)fieldValue).divide(BigDecimal.TEN.pow(-unitChange), 4);
							}
							rowEntity.set(key, fieldValue);
						}
					}
				}

			}
		} catch (Exception e) {
			String errInfo = "updateRowUnitProPool-%s: %s";
			log.error(String.format(errInfo, curThreadIndex, Arrays.toString(e.getStackTrace())));
			return;
		}finally {
			countDownLatch.countDown();
		}

	}
	
	/**
	 * 判断BigDecimal是否等于0
	 */
	private boolean isBigDecimalZero(BigDecimal fieldValue) {
		// Compares through double, so 0.00 and 0 both count as zero; zero cells are left untouched
		// because scaling would not change them.
		return BigDecimal.ZERO.doubleValue() == fieldValue.doubleValue();
	}

}
