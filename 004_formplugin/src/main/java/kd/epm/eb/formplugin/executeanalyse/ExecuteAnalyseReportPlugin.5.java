package kd.epm.eb.formplugin.executeanalyse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

	private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

	/**
	 * 初始化行
	 */
	private void initRows(Map<String, Map<String, Object>> analyseDataMap, Object memberObject,
	                      Map<String, String> rowDimValueMap, List<String> initRows, Boolean clearAll) {
		if (clearAll) {
			// 清空已有分录数据
			this.getModel().deleteEntryData("entryentity1");
		}
		Map<String, String> colKey = this.getCurColKeyMap();
		List<String> rowDimControlKeys = this.getRowDimControlKeys();

		Long modelId = this.getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		long dataSetId = this.getDataSetId();
		ExecuteAnalyseUtil analyseInstance = ExecuteAnalyseUtil.getInstance();
		long bizModelId = analyseInstance.getBizModelId(dataSetId);
		Map<String, Map<String, Object>> analyseExpandDataMap = this.getAnalyseExpandDataMap();
		Map<String, List<String>> curQueryParam = this.getCurQueryParam();

		AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
		boolean showEmpty = this.isShowEmpty();
		String dimKey = null;
		String memberKey = null;
		String memberNumber = null;
		Map<String, Map<String, DynamicObject>> memberDetails = new HashMap<>(16);
		// A null analyseDataMap together with a non-null rowDimValueMap means a row is being
		// expanded. Any other call only loads details for the members already queried.
		if (analyseDataMap == null && rowDimValueMap != null) {
			if (memberObject instanceof kd.epm.eb.common.cache.impl.Member) {
				kd.epm.eb.common.cache.impl.Member expandMember = (kd.epm.eb.common.cache.impl.Member) memberObject;
				dimKey = expandMember.getDimension().getNumber();
				memberNumber = expandMember.getNumber();
			} else if (memberObject instanceof PathItem) {
				PathItem memberItem = (PathItem) memberObject;
				dimKey = memberItem.getDimKey();
				// memberKey must be read from the caller's map before that map is replaced by the
				// path item's own member map on the next line.
				if (rowDimValueMap.size() != 0) {
					memberKey = rowDimValueMap.get(dimKey);
				}
				rowDimValueMap = memberItem.getDimMemberMap();
				memberNumber = rowDimValueMap.get(memberItem.getControlKey());
			}
			// Each row dimension is pinned to the single member of the row being expanded. The
			// query key is the mapped column key.
			rowDimValueMap.forEach((key, value) -> curQueryParam.put(colKey.get(key), Collections.singletonList(value)));
			if (clearAll) {
				this.fillRowMemberDetail(memberDetails, curQueryParam);
			}
			if (StringUtils.isNotEmpty(dimKey) && StringUtils.isNotEmpty(memberNumber)) {
				Long viewId = analyseInstance.getViewIdByDim(dimKey, bizModelId);
				// 按顺序获取当前成员的直接下级成员
				List<DynamicObject> members = this.getDirectSortMember(memberDetails, modelCacheHelper, dimKey,
						memberNumber, viewId);
				// 已展开的数据未包含全部初始行时重新查询
				if (!analyseExpandDataMap.keySet().containsAll(initRows)) {
					List<String> memberList = new ArrayList<>(16);
					int startIndex = 0;
					int querySize = members.size();
					if (showEmpty) {
						// 显示空行时按页查询，每页10000个成员
						int emptyPageIndex = this.getEmptyPageIndex();
						// Page 0 reads indexes 0 to 9998, because querySize is capped at endIndex
						// 9999 and the loop stops before it. Page 1 starts at index 9999 and stops
						// before 19999.
						if (emptyPageIndex == 0) {
							startIndex = emptyPageIndex * 10000;
						} else {
							startIndex = emptyPageIndex * 10000 - 1;
						}
						int endIndex = (emptyPageIndex + 1) * 10000 - 1;
						if (querySize > endIndex) {
							querySize = endIndex;
						}
					}
					boolean isSplitQuery = false;
					if (StringUtils.isNotEmpty(memberKey)) {
						isSplitQuery = true;
					}
					boolean isStartSplit = false;
					for (int i = startIndex; i < querySize; i++) {
						DynamicObject member = members.get(i);
						// When rows are not shown empty and a split member is known, members
						// before memberKey are skipped. The list starts at memberKey itself. If
						// memberKey never matches, the list stays empty.
						if (!showEmpty && isSplitQuery) {
							String number = member.getString("number");
							if (isStartSplit) {
								memberList.add(number);
							} else {
								if (number.equals(memberKey)) {
									isStartSplit = true;
									memberList.add(number);
								}
							}
						} else {
							memberList.add(member.getString("number"));
						}
					}
					curQueryParam.put(dimKey, memberList);
					analyseDataMap = this.getAnalyseDataMap(curQueryParam, this.getAmountPeriods(), colKey, true);
				}
			}
		} else {
			this.fillRowMemberDetail(memberDetails, curQueryParam);
		}

		List<Map<String, Object>> insertEntryValues = new ArrayList<>(16);
		for (String initRow : initRows) {
			// The check runs before the row is handled, so at most 10000 rows are inserted. The
			// first row left out is kept as the start row for the next page. Skipped empty rows do
			// not count toward the limit.
			if (insertEntryValues.size() == 10000) {
				this.getPageCache().put("nextPageStartRow", initRow);
				if (showEmpty) {
					this.increaseEmptyPageIndex();
				}
				if (clearAll) {
					this.getView().showTipNotification(
							ResManager.loadResFormat("加载的行数超过最大加载行数：%1，如需查看更多信息，请使用[显示更多]查看", "ExecuteAnalyseReportPlugin_29",
									"epm-eb-formplugin", new Object[] { Integer.valueOf(10000) }));
				}
				break;
			}
			Map<String, Object> entryRow = instance.getAnalyseEntryRow(analyseDataMap, analyseExpandDataMap, initRow);
			// 不显示空行时跳过全空的行
			if (!showEmpty) {
				// With empty rows hidden, a row whose columns are all empty is skipped before any
				// values are built.
				if (instance.isAllColEmpty(entryRow, colKey, modelCacheHelper)) {
					continue;
				}
			}
			Map<String, Object> insertEntryValue = new HashMap<>(16);
			if (entryRow != null) {
				for (Map.Entry<String, Object> entry : entryRow.entrySet()) {
					String rowKey = entry.getKey();
					Object rowValue = entry.getValue();
					String realKey = colKey.get(rowKey);
					if (StringUtils.isEmpty(realKey)) {
						continue;
					}
					if (instance.isDimensionCol(realKey, modelCacheHelper)) {
						this.fillDimInfoValues(memberDetails, insertEntryValue, modelCacheHelper, dimKey, realKey,
								memberNumber, rowKey, rowValue.toString());
						continue;
					}
					// 金额列按单位换算
					if (rowKey.startsWith("entryentity")) {
						// 是否为预制类型单元格
						AnalysePreColType preColType = AnalysePreColType.getColByNumber(realKey);
						int unit = this.getUnit();
						if (rowValue instanceof Integer) {
							rowValue = ConvertUtils.toDecimal(rowValue);
						}
						// 需要转化单位，且预制类型单元格不为预算执行率,不为方案公式里所配置的比率列
						if (unit != 0 && AnalysePreColType.BUD_ACT_RATE != preColType
								&& (preColType != null
										|| !analyseInstance.isRateFormula(realKey, this.getSchemeColSettingMap()))) {
							// For example, unit 3 divides by 1000, keeping 6 decimals with half-up
							// rounding. Zero amounts, and values that are not BigDecimal, are left
							// out of the row when conversion applies.
							if (rowValue instanceof BigDecimal && !this.isBigDecimalZero((BigDecimal) rowValue)) {
								insertEntryValue.put(rowKey,
										((BigDecimal) rowValue).divide(BigDecimal.TEN.pow(unit), 6, BigDecimal.ROUND_HALF_UP));
							}
						} else {
							insertEntryValue.put(rowKey, rowValue);
						}
					}
				}
			} else {
				// 无数据的行只填充行维度成员
				String[] splitMembers = initRow.split("!");
				for (int i = 0; i < rowDimControlKeys.size(); i++) {
					String rowKey = rowDimControlKeys.get(i);
					String rowValue = splitMembers[i];
					String realKey = colKey.get(rowKey);
					if (StringUtils.isNotEmpty(realKey)) {
						this.fillDimInfoValues(memberDetails, insertEntryValue, modelCacheHelper, dimKey, realKey,
								memberNumber, rowKey, rowValue);
					}
				}
			}
			// Rows that end up with no value are not inserted.
			if (insertEntryValue.size() != 0) {
				insertEntryValues.add(insertEntryValue);
			}
		}
		// The expanded data is cached before any return, so later pages reuse it.
		this.cacheAnalyseExpandDataMap(analyseExpandDataMap);
		int insertSize = insertEntryValues.size();
		// The page markers stay only when a full 10000-row page was filled. Any shorter result
		// means the last page was reached.
		if (insertSize != 10000) {
			getPageCache().remove("nextPageStartRow");
			this.getPageCache().remove("showEmptyPageIndex");
		}
		if (insertSize == 0) {
			// This tip appears only when appending, because a cleared first load that is empty
			// needs no such tip.
			if (!clearAll) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已加载所有成员数据。", "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin", new Object[0]));
			}
			return;
		}
		// All rows are created first. The worker threads then fill them by the returned indexes.
		int[] newEntryRows = this.getModel().batchCreateNewEntryRow("entryentity1", insertSize);
		// Rows are filled in groups of 5000, and the latch counts one more than groupSize. For
		// example, 12000 rows give groupSize 2 with 2000 left over, so the count is 3; exactly
		// 10000 rows give 2, reduced to 1 because nothing is left over, so the count is 2.
		int groupSize = insertSize / 5000;
		int retainSize = insertSize % 5000;
		if (retainSize == 0) {
			groupSize -= 1;
		}
		// 按照5000条做分组
		CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
		ExecAnalyseThreadService.getInstance().createFillRowValueProcessThread(this.getView(), insertEntryValues,
		        countDownLatch, newEntryRows, groupSize, 5000);
		boolean isNotTimeOut = true;
		try {
			// 同步，10分钟超时
			isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// An interrupt during the wait is rethrown as a business exception carrying its
			// message.
			throw new KDBizException(e.getMessage());
		}
		if (!isNotTimeOut) {
			log.info("ExecuteAnalyseReportPlugin --- executing FillRowValueProcessTask is timeout");
		}
	}

	private void increaseEmptyPageIndex() {
		int index = this.getEmptyPageIndex();
		index++;
		this.getPageCache().put("showEmptyPageIndex", String.valueOf(index));
	}

	private int getEmptyPageIndex() {
		int index = 0;
		String pageIndex = this.getPageCache().get("showEmptyPageIndex");
		if (StringUtils.isNotEmpty(pageIndex)) {
			index = Integer.parseInt(pageIndex);
		}
		return index;
	}

	private void fillDimInfoValues(Map<String, Map<String, DynamicObject>> memberDetails,
			Map<String, Object> insertEntryValue, IModelCacheHelper modelCacheHelper, String dimKey, String realKey,
			String memberNumber, String rowKey, String rowValue) {
		boolean isDynamic = false;
		// Details already loaded in memberDetails take priority. The model cache is the fallback.
		// If neither has the member, the cell is left unset.
		Map<String, DynamicObject> detailMemberMap = memberDetails.get(realKey);
		if (detailMemberMap != null) {
			DynamicObject detailMember = detailMemberMap.get(rowValue);
			if (detailMember != null) {
				Map<String, Object> memberInfoMap = new HashMap<>(16);
				memberInfoMap.put("id", detailMember.getLong("id"));
				memberInfoMap.put("name", detailMember.getString("name"));
				memberInfoMap.put("number", detailMember.getString("number"));
				insertEntryValue.put(rowKey, SerializationUtils.toJsonString(memberInfoMap));
				insertEntryValue.put(rowKey + "_text",
						this.getDimMemberShowValue(detailMember, dimKey, realKey, memberNumber));
				isDynamic = true;
			}
		}
		if (!isDynamic) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(realKey, rowValue);
			if (member != null) {
				Map<String, Object> memberInfoMap = new HashMap<>(16);
				memberInfoMap.put("id", member.getId());
				memberInfoMap.put("name", member.getName());
				memberInfoMap.put("number", member.getNumber());
				insertEntryValue.put(rowKey, SerializationUtils.toJsonString(memberInfoMap));
				insertEntryValue.put(rowKey + "_text",
						this.getDimMemberShowValue(member, dimKey, realKey, memberNumber));
			}
		}
	}

	/**
	 * 按顺序获取成员的直接下级成员
	 */
	private List<DynamicObject> getDirectSortMember(Map<String, Map<String, DynamicObject>> memberDetails,
			IModelCacheHelper modelCacheHelper, String dimKey, String memberNumber, Long viewId) {
		Long modelId = this.getModelId();
		List<Long> memberIds = new ArrayList<>(16);
		SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimKey);
		String memberModel;
		String treeTable;
		if (dimensionEnum == null) {
			memberModel = "epm_userdefinedmembertree";
			treeTable = "t_eb_structofdefined";
		} else {
			memberModel = dimensionEnum.getMemberTreemodel();
			treeTable = dimensionEnum.getMemberTreetable();
		}
		boolean isBasicView = this.isBasicView(viewId);
		// For a view that is not basic, children come from the view member table. The member must
		// exist in that view, or getId fails on null.
		if (!isBasicView) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, memberNumber);
			Long id = member.getId();
			final String sql = "select fdseq, fmemberid from t_eb_viewmember where fparentid in (select fid from t_eb_viewmember where fmemberid = %s and fmodelid = %s and fviewid = %s) order by fdseq asc";
			try (DataSet ds = DB.queryDataSet("queryViewMemberIds", DBRoute.of("epm"), String.format(sql, id, modelId, viewId))) {
				Row row = null;
				while (ds.hasNext()) {
					row = ds.next();
					memberIds.add(row.getLong("fmemberid"));
				}
			}
		} else {
			QFilter qFilter = new QFilter("model", "=", modelId);
			qFilter.and("parent.number", "=", memberNumber);
			DynamicObjectCollection memberIdDynamics = QueryServiceHelper.query(memberModel, "id, membersource",
					new QFilter[] { qFilter }, "dseq asc");
			for (DynamicObject memberIdDynamic : memberIdDynamics) {
				String memberSource = memberIdDynamic.getString("membersource");
				// Members sourced from analysis views are not direct children in the basic tree.
				if (MemberSourceEnum.ANALYZE_VIEW.getIndex().equals(memberSource)) {
					continue;
				}
				memberIds.add(memberIdDynamic.getLong("id"));
			}
		}
		Map<String, DynamicObject> detailMember = memberDetails.computeIfAbsent(dimKey, k -> new HashMap<>(16));
		List<DynamicObject> directSortMember = new ArrayList<>(16);
		RequestContext requestContext = RequestContext.getOrCreate();
		String langTag = requestContext.getLang().toString();
		// The locale condition sits in the WHERE clause, so members with no name for the current
		// language are not returned. The result follows member.fseq, not the order in which
		// memberIds were collected.
		String getMemberSql = "select member.fid as fid, member.fnumber as fnumber, member.fisleaf as fisleaf, lan.fname as fname from %s member left join %s_l lan on member.fid = lan.fid where member.fid in %s and lan.flocaleid = '%s' order by member.fseq asc";
		String memberFilter = memberIds.stream().map(Object::toString).collect(Collectors.joining(",", "(", ")"));
		try (DataSet ds = DB.queryDataSet("getMembers", DBRoute.of("epm"), String.format(getMemberSql,
				treeTable, treeTable, memberFilter, langTag))) {
			Row row = null;
			while (ds.hasNext()) {
				row = ds.next();
				DynamicObject member = BusinessDataServiceHelper.newDynamicObject(memberModel);
				member.set("id", row.getLong("fid"));
				String number = row.getString("fnumber");
				member.set("number", number);
				member.set("name", row.getString("fname"));
				member.set("isleaf", row.getBoolean("fisleaf"));
				directSortMember.add(member);
				detailMember.put(number, member);
			}
		}
		return directSortMember;
	}

	private boolean isBasicView(Long viewId) {
		// viewId is unboxed here, so it must not be null. The id 0, a view that cannot be found,
		// and a source other than "0" all count as basic.
		if (viewId == 0) {
			return true;
		}
		DynamicObject view = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview", "source");
		if (view != null) {
			String source = view.getString("source");
			return !"0".equals(source);
		}
		return true;
	}

	private void fillRowMemberDetail(Map<String, Map<String, DynamicObject>> memberDetails,
			Map<String, List<String>> curQueryParam) {
		List<String> rowDimKeys = this.getRowDimKeys();
		for (String rowDimKey : rowDimKeys) {
			List<String> memberList = curQueryParam.get(rowDimKey);
			Map<String, DynamicObject> rowDimMemberMap = this.getRowDimMemberMap(rowDimKey, memberList);
			memberDetails.put(rowDimKey, rowDimMemberMap);
		}
	}

	private Map<String, DynamicObject> getRowDimMemberMap(String rowDimKey, List<String> memberList) {
		Map<String, DynamicObject> memberMap = new HashMap<>(16);
		SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(rowDimKey);
		String memberModel;
		if (dimensionEnum == null) {
			memberModel = "epm_userdefinedmembertree";
		} else {
			memberModel = dimensionEnum.getMemberTreemodel();
		}
		// 按成员编码一次性查询
		QFilter qFilter = new QFilter("number", "in", memberList);
		qFilter.and(new QFilter("model", "=", this.getModelId()));

		List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, memberModel, null);
		Map<Object, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(idList.toArray(), memberModel);
		for (DynamicObject member : members.values()) {
			memberMap.put(member.getString("number"), member);
		}
		return memberMap;
	}

	private String getDimMemberShowValue(Object object, String dimKey, String dimNumber, String memberNumber) {
		ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
		String value = instance.getMemberShowValue(object, this.getShowType());
		Member member = instance.convertToMember(object);
		// Prefixes mark tree state. In the expanded dimension, the expanded member gets "-", its
		// non-leaf children get "  +" and leaves get "  ". In other dimensions, non-leaf members
		// get "+" and leaves get no prefix.
		if (!member.isLeaf()) {
			String number = member.getNumber();
			if (dimNumber.equals(dimKey)) {
				if (number.equals(memberNumber)) {
					value = "-" + value;
				} else {
					value = "  +" + value;
				}
			} else {
				value = "+" + value;
			}
		} else if (dimNumber.equals(dimKey)) {
			value = "  " + value;
		}
		return value;
	}

	private List<String> getRowDimKeys() {
		SchemeDimension schemeDimension = this.getSchemeDimension();
		List<kd.epm.eb.common.model.Dimension> rowDimensions = schemeDimension.getRowDimensions();
		return rowDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
	}

	private List<String> getRowDimControlKeys() {
		List<String> rowDimKeys = this.getRowDimKeys();
		Map<String, String> colKeys = this.getCurColKeyMap();
		ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
		return rowDimKeys.stream().map(e -> instance.getControlKey(e, colKeys)).collect(Collectors.toList());
	}

}
