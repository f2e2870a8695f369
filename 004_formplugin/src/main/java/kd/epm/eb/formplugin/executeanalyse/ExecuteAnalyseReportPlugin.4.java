package kd.epm.eb.formplugin.executeanalyse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.report.events.SearchEvent;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {
	
	private Map<String, Map<String, String>> dimKeyMap = null;

	private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

	private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);
	
	private Map<String, List<Long>> getQueryDimRange() {
		Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
		Map<String, String> queryParam = dimKeyMap.get("queryParam");
		Map<String, List<Long>> queryInfo = new HashMap<>(16);
		for (Map.Entry<String, String> param : queryParam.entrySet()) {
			String controlKey = param.getKey();
			String dimKey = param.getValue();
			Object value = getModel().getValue(controlKey);
			// A multi-select field reads ids through "fbasedataid.id", a single one through "id".
			// An empty selection maps to an empty list. Null or other value types leave the
			// dimension out of the result.
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection dimMembers = (DynamicObjectCollection) value;
				if (dimMembers.size() == 0) {
					queryInfo.put(dimKey, new ArrayList<>());
					continue;
				}
				List<Long> dimMemberNums = dimMembers.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toList());
				queryInfo.put(dimKey, dimMemberNums);
			} else if (value instanceof DynamicObject) {
				DynamicObject dimMember = (DynamicObject) value;
				queryInfo.put(dimKey, Collections.singletonList(dimMember.getLong("id")));
			}
		}
		return queryInfo;
	}

	private void updateCurEntryEntityData(String unit) {
		if(unit == null) {
			return;
		}
		// A non-numeric unit throws NumberFormatException. Null or an unchanged unit leaves the
		// grid untouched.
		int toUnit = Integer.parseInt(unit);
		int curUnit = getUnit();
		if(toUnit == curUnit) {
			return;
		}
		// 遍历整个表格，根据原有的单位，转换为新的单位
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "ExecuteAnalyseReportPlugin_28", "epm-eb-formplugin", new Object[0])));
		Map<String, String> colKeys = this.getCurColKeyMap();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		Map<Long, SchemeColSetting> colSettingMap = getSchemeColSettingMap();
		int rowCount = this.getModel().getEntryRowCount("entryentity1");
		// Positive when moving to a smaller unit code: 4 to 2 gives 2.
		int unitChange = curUnit - toUnit;
		//5000一步
		int groupSize = rowCount / 5000;
		int retainSize = rowCount % 5000;
		if(retainSize == 0) {
			groupSize -= 1;
		}
		CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
		ExecAnalyseThreadService.getInstance()
				.createUpdateRowUnitProcessThread(getView(), countDownLatch, modelCacheHelper, colKeys,
											colSettingMap, unitChange, rowCount, groupSize, 5000);
		boolean isNotTimeOut;
		try {
			// A timeout is only logged. The entry cache and view are still refreshed with the rows
			// as they stand.
			isNotTimeOut = countDownLatch.await(10L, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			throw new KDBizException(e.getMessage());
		} finally {
			this.getView().hideLoading();
		}
		if(!isNotTimeOut) {
			log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowUnitProcessTask is timeout");
		}
		// 缓存数据、更新视图
		DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity1");
		this.getModel().updateEntryCache(entity);
		this.getView().updateView("entryentity1");
	}

	/**
	 * Compares through double, so zeros of any scale (0.00, 0E+3) count as zero, which
	 * BigDecimal.equals would not.
	 */
	private boolean isBigDecimalZero(BigDecimal fieldValue) {
		// 判断是否为0
		return BigDecimal.ZERO.doubleValue() == fieldValue.doubleValue();
	}

	private Map<Long, SchemeColSetting> getSchemeColSettingMap() {
		List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
		// Duplicate setting ids make toMap throw IllegalStateException.
		return schemeColSettings.stream().collect(Collectors.toMap(SchemeColSetting::getId, e -> e));
	}

	private Boolean updateCurEntryEntityMembers(MemberShowType showType) {
		// Returns false when nothing changes, and true only after the rows have been rebuilt and
		// the view refreshed.
		if(showType == null) {
			return false;
		}
		MemberShowType curShowType = getShowType();
		if(showType == curShowType) {
			return false;
		}
		// 成员展示被修改时，通过线程任务重新设置维度成员
		List<String> rowDimKeys = getRowDimControlKeys();
		// 单据行总数量
		int rowCount = this.getModel().getEntryRowCount("entryentity1");

		// 开启线程任务
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "ExecuteAnalyseReportPlugin_28", "epm-eb-formplugin", new Object[0])));
		// Same chunking as the unit update: the latch count is the number of 5000-row chunks.
		int groupSize = rowCount / 5000;
		int retainSize = rowCount % 5000;
		if(retainSize == 0) {
			groupSize -= 1;
		}
		CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
		ExecAnalyseThreadService.getInstance()
				.createUpdateRowShowTypeProcessThread(getView(), countDownLatch, rowDimKeys,
								curShowType, showType,
								rowCount, groupSize, 5000);
		boolean notTimeOut;
		try {
			notTimeOut = countDownLatch.await(10L, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			throw new KDBizException(e.getMessage());
		} finally {
			this.getView().hideLoading();
		}
		if(!notTimeOut) {
			log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowShowTypeProcessTask is timeout");
		}
		// 缓存数据、更新视图
		DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity1");
		this.getModel().updateEntryCache(entity);
		this.getView().updateView("entryentity1");
		return true;
	}

	private Set<String> getAllF7Keys() {
		Set<String> allF7Keys = new HashSet<>(16);
		Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
		Map<String, String> queryParam = dimKeyMap.get("queryParam");
		allF7Keys.addAll(queryParam.keySet());
		return allF7Keys;
	}

	@Override
	public void search(SearchEvent evt) {
		if(!this.check(null)) {
			return;
		}
		List<String> errDimInput = new ArrayList<>(16);
		Map<String, List<String>> queryParam = getQueryDimRange(errDimInput);
		if(errDimInput.size() != 0) {
			this.getView().showTipNotification(ResManager.loadResFormat("维度[%1]不能为空或含有根成员或成员无权，请重新选择",
									"ExecuteAnalyseReportPlugin_9", "epm-eb-formplugin", new Object[]{String.join("]、[", errDimInput)}));
			return;
		}
		// Cached before the period range is added and before updateRowDims trims parents, so the
		// stored initial range is the selection as the user made it.
		this.cacheInitQueryDimRange(queryParam);
		// 获取期间值
		Set<String> amountPeriods = this.getAmountPeriods();
		// 添加期间值查询维度
		this.addAmountPeriodRange(queryParam, amountPeriods);
		// 清除执行分析缓存数据
		this.clearCacheAnalyseData();
		// 更新可显示列
		this.updateGridColumns();
		// 行维度成员父子只保留一个
		List<List<String>> dimMembers = this.updateRowDims(queryParam);
		// Cached after updateRowDims, so the current query holds the trimmed members and the
		// period range.
		this.cacheQueryParam(queryParam);
		this.cacheInitDimMembers(dimMembers);
		Map<String, Map<String, Object>> analyseDataMap = this.getAnalyseDataMap(queryParam, amountPeriods, this.getCurColKeyMap(), true);
		// 缓存并初始化行数据
		List<String> initRows = this.getInitRows(dimMembers);
		this.cacheInitRows(initRows);
		this.initRows(analyseDataMap, null, null, initRows, true);
		// 更新路径
		this.updateDefaultPathPanel();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> getAnalyseDataMap(Map<String, List<String>> queryParam, Set<String> amountPeriods, Map<String, String> colKeys, boolean limitQuery) {
		// 获取查询结果
		AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
		SchemeDimension schemeDimension = this.getSchemeDimension();
		int maxShowRow = 10000;
		// A limited query caps the result at 10000 rows; otherwise 0 is passed instead.
		if(!limitQuery) {
			maxShowRow = 0;
		}
		List<Map<String, Object>> analyseData = null;
		try {
			analyseData = instance.getAnalyseData(queryParam, schemeDimension, amountPeriods, colKeys, getModelId(),
					getDataSetId(), getSchemeId(), maxShowRow);
		} catch (Exception ex) {
			String errMessage = ex.getMessage();
			// An OLAP error ending in "#ComputingContext100" is shown as a "range too large"
			// message. Every failure is rethrown as KDBizException carrying only the message.
			if(ex instanceof OlapServerRuntimeException && errMessage != null && errMessage.endsWith("#ComputingContext100")) {
				errMessage = ResManager.loadKDString("查询的数据范围过大，请缩小范围后再尝试。", "ExecuteAnalyseReportPlugin_30", "epm-eb-formplugin", new Object[0]);
			}
			throw new KDBizException(errMessage);
		}
		// 转化为带层次结构的Map
		return instance.convertMap(analyseData, schemeDimension, colKeys);
	}

	private void cacheAmountPeriods(Set<String> amountPeriods) {
		this.getPageCache().put("amountPeriods", SerializationUtils.toJsonString(amountPeriods));
	}

	private boolean checkSearchPerm() {
		Long userId = this.getUserId();
		Long modelId = this.getModelId();
		int is = this.checkItemPermission(userId, modelId,
				AppMetadataCache.getAppInfo(getBizAppId()).getId(),
				this.getView().getEntityId(), "1=XLXWBPQB4O");
		// A result of 0 counts as no search permission, unless the user has root permission on the
		// model.
		if(is == 0) {
			if(MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
				return true;
			}
			this.getView().showErrorNotification(ResManager.loadKDString("您没有预算执行分析的搜索权限！",
					"ExecuteAnalyseReportPlugin_10", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	private void cacheInitQueryDimRange(Map<String, List<String>> queryParam) {
		this.getPageCache().put("initQueryRange", SerializationUtils.toJsonString(queryParam));
	}

	private List<PathItem> getPathItems() {
		String pathItems = this.getPageCache().get("pathItems");
		if(pathItems != null) {
			// Path items are stored as Base64 serialization, not JSON like the other cache
			// entries, so reads must use the matching method.
			return (List<PathItem>) SerializationUtils.deSerializeFromBase64(pathItems);
		}
		return new ArrayList<>(16);
	}

	private void cachePathItems(List<PathItem> pathItems) {
		this.getPageCache().put("pathItems", SerializationUtils.serializeToBase64(pathItems));
	}

	private void updateDefaultPathPanel() {
		ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
		List<PathItem> pathItems = new ArrayList<>(16);
		pathItems.add(instance.createDefaultPathItem());
		this.cachePathItems(pathItems);
		this.refreshPathPanel(pathItems);
	}

	private void updatePathPanel(Member member, String dimKey, Map<String, String> dimMemberMap, String controlKey) {
		ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
		List<PathItem> pathItems = this.getPathItems();
		int size = pathItems.size();
		// With no path yet, only the default item is added and the member is ignored.
		if(size == 0) {
			pathItems.add(instance.createDefaultPathItem());
		} else {
			String number = member.getNumber();
			PathItem lastPathItem = pathItems.get(size - 1);
			// Clicking the member already at the end of the path changes nothing, and the cache
			// and panel are left as they are.
			if(instance.isPathItemEquals(lastPathItem, number, size - 1)) {
				return;
			}
			pathItems.add(instance.createPathItem(member, dimKey, dimMemberMap, controlKey, size));
		}
		this.cachePathItems(pathItems);
		this.refreshPathPanel(pathItems);
	}

	private void refreshPathPanel(List<PathItem> pathItems) {
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey("pathpanel");
		flexPanelAp.setId("pathpanel");
		int size = pathItems.size();
		for(int i = 0; i < size; i++) {
			PathItem pathItem = pathItems.get(i);
			LabelAp labelAp = new LabelAp();
			labelAp.setKey(pathItem.getKey());
			labelAp.setName(new LocaleString(pathItem.getName()));
			// Every label except the last is clickable and blue. The last marks the current
			// position.
			if(i != size - 1) {
				labelAp.setClickable(true);
				labelAp.setForeColor("blue");
			}
			// A ">>" separator goes before every label but the first. Its key is the label key
			// plus "_sign", so each key stays unique.
			if (i != 0) {
				LabelAp labelSignAp = new LabelAp();
				labelSignAp.setName(new LocaleString(">>"));
				labelSignAp.setKey(labelAp.getKey() + "_sign");
				flexPanelAp.getItems().add(labelSignAp);
			}
			flexPanelAp.getItems().add(labelAp);
		}
		this.getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
	}

	private void cacheInitRows(List<String> initRows) {
		this.getPageCache().put("curRows", SerializationUtils.toJsonString(initRows));
	}

	private List<String> getCurInitRows() {
		String curRows = this.getPageCache().get("curRows");
		// Missing cache entries yield empty collections rather than null.
		if(curRows == null) {
			return new ArrayList<>(16);
		}
		return (List<String>) SerializationUtils.fromJsonString(curRows, List.class);
	}

	private void cacheInitDimMembers(List<List<String>> dimMembers) {
		this.getPageCache().put("initDimMembers", SerializationUtils.toJsonString(dimMembers));
	}

	private List<List<String>> getInitDimMembers() {
		String curQueryParam = this.getPageCache().get("initDimMembers");
		if(curQueryParam != null) {
			return (List<List<String>>) SerializationUtils.fromJsonString(curQueryParam, List.class);
		}
		return new ArrayList<>(16);
	}

	private void cacheQueryParam(Map<String, List<String>> queryParam) {
		this.getPageCache().put("curQueryParam", SerializationUtils.toJsonString(queryParam));
	}

	private Map<String, List<String>> getCurQueryParam() {
		String curQueryParam = this.getPageCache().get("curQueryParam");
		if(curQueryParam != null) {
			return (Map<String, List<String>>) SerializationUtils.fromJsonString(curQueryParam, Map.class);
		}
		return new HashMap<>(16);
	}

	private void clearCacheAnalyseData() {
		this.getPageCache().remove("analyseExpandData");
		this.getPageCache().remove("nextPageStartRow");
		this.getPageCache().remove("showEmptyPageIndex");
	}
	
	private Map<String, Map<String, Object>> getAnalyseExpandDataMap() {
		String analyseDataJson = this.getPageCache().get("analyseExpandData");
		if(StringUtils.isNotEmpty(analyseDataJson)) {
			return (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(analyseDataJson, Map.class);
		}
		return new HashMap<>(16);
	}

	private void cacheAnalyseExpandDataMap(Map<String, Map<String, Object>> analyseExpandData) {
		this.getPageCache().put("analyseExpandData", SerializationUtils.toJsonString(analyseExpandData));
	}
	
	/**
	 * Rewrites queryParam in place so each row dimension keeps only its topmost members. Every row
	 * dimension must have an entry in queryParam, or retainParents fails on the null list.
	 */
	private List<List<String>> updateRowDims(Map<String, List<String>> queryParam) {
		List<List<String>> dimMembers = new ArrayList<>(16);
		List<Dimension> rowDimensions = this.getSchemeDimension().getRowDimensions();
		//  父子只保留一个
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		rowDimensions.forEach(e -> {
			String number = e.getNumber();
			List<String> options = queryParam.get(number);
			List<String> queryNumbers = this.retainParents(options, number, modelCacheHelper);
			queryParam.put(number, new ArrayList<>(queryNumbers));
			dimMembers.add(queryNumbers);
		});
		return dimMembers;
	}
	
	/**
	 * Keeps only the topmost of related members, in order of first appearance of the ones kept.
	 * Options A!B, A and C give A and C. The results are turned back into short numbers through
	 * numberMap. Every option must resolve to a member of dimKey.
	 */
	private List<String> retainParents(List<String> options, String dimKey, IModelCacheHelper modelCacheHelper) {
		List<String> dimNumbers = new ArrayList<>(16);
		Map<String, String> numberMap = new HashMap<>(16);
		for(String option : options) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, option);
			String memberLongNumber = member.getLongNumber();
			if(containParent(dimNumbers, memberLongNumber)) {
				continue;
			}
			dimNumbers.add(memberLongNumber);
			numberMap.put(memberLongNumber, member.getNumber());
		}
		return dimNumbers.stream().map(e -> numberMap.get(e)).collect(Collectors.toList());
	}

	/**
	 * This changes dimNumbers in place. It returns true when number is already listed or is a
	 * child of a listed member. Otherwise it drops every listed member that is a child of number
	 * and returns false, so the caller adds number in their place.
	 */
	private boolean containParent(List<String> dimNumbers, String number) {
		List<String> toRemoveMembers = new ArrayList<>(16);
		for (String dimNumber : dimNumbers) {
			if(dimNumber.equals(number)) {
				// same number, skip add
				return true;
			} else if(this.checkLongNumberContain(number, dimNumber)) {
				// child, skip add
				return true;
			} else if(this.checkLongNumberContain(dimNumber, number)) {
				toRemoveMembers.add(dimNumber);
			}
		}
		toRemoveMembers.forEach(dimNumbers::remove);
		return false;
	}

	/**
	 * True only when compareFrom is a descendant of compareTo by long number: "A!B" contains "A",
	 * removing it leaves "!B", which starts with "!". "A" against "A!B" and "AB" against "A" are
	 * both false.
	 */
	private boolean checkLongNumberContain(String compareFrom, String compareTo) {
		if(compareFrom.contains(compareTo)) {
			String replace = compareFrom.replace(compareTo, "");
			return replace.startsWith("!");
		}
		return false;
	}

	private List<String> getInitRows(List<List<String>> dimMembers) {
		List<String> initRows = new ArrayList<>(16);
		ExecuteAnalyseUtil.getInstance().addDimRange(initRows, dimMembers, new ArrayList<>(16), 0);
		return initRows;
	}

}
