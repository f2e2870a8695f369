/*
 * Exports an execution-analysis report to an Excel file and sends the file to the client for
 * download. export reads the query state cached on the report page and expands the row-dimension
 * members. It collects the data on worker threads, then writes the sheet: row 0 is a banner, rows
 * 1 and 2 hold the page dimensions, rows 3 and 4 form the column header, and data starts at row 5.
 * While building the header, createTitleRows fills dataMap with entry keys mapped to column
 * indexes, and fillDataToSheet uses that map to place each value, so the header must be built
 * before the data. The style getters create styles in the workBook field, so they only work after
 * export has created the workbook.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.awt.Color;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.report.IReportView;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * @Description 执行分析的导出
 */
public class ExecAnalyseExportPlugin {
	/**
	 * The single instance keeps workBook between calls. Each export replaces it, and exports run
	 * one at a time, so the style getters use the workbook of the running export.
	 */
	private static final ExecAnalyseExportPlugin instance = new ExecAnalyseExportPlugin();

	/**
	 * Returns the shared instance; because export is synchronized on it, callers never run two
	 * exports at once.
	 */
	public static ExecAnalyseExportPlugin getInstance() {
		return instance;
	}

	private static final Log log = LogFactory.getLog(ExecAnalyseExportPlugin.class);

	/**
	 * Page dimensions are written across rows 1 and 2 in this order. Each entry is passed,
	 * together with the page dimensions, to ExecuteAnalyseUtil.getDimensions, and its matches fill
	 * the next columns.
	 */
	private final List<String> queryDimOrder = Arrays.asList(
			"Entity",
			"Account",
			"BudgetPeriod",
			"custom",
			"Version",
			"DataType",
			"Currency",
			"ChangeType",
			"AuditTrail",
			"Metric",
			"InternalCompany");
	/**
	 * Stays null until the first export; getTopCellStyle, getDimTitleStyle and
	 * getGroupSettingStyle dereference it.
	 */
	private SXSSFWorkbook workBook = null;


	/**
	 * Expects the page cache to hold the query state read below. dimMembers must have at least one
	 * list per row dimension, because the loop indexes it by row-dimension position.
	 */
	public synchronized void export(IReportView view,
					   SchemeDimension schemeDimension,
					   List<SchemeColSetting> schemeColSettings,
					   Map<String, String> colKeys,
					   Long modelId,
					   Pair<String, Long> schemeInfo,
					   long dataSetId,
					   boolean needAmountPeriod) {
		// 等待
		view.showLoading(new LocaleString(ResManager.loadKDString("导出中...", "ExecAnalyseExportPlugin_7", "epm-eb-formplugin")));
		// 创建空工作簿,sxss方式处理,避免内存溢出
		this.workBook = new SXSSFWorkbook(5000);
		CellStyle style = workBook.createCellStyle();
		style.setAlignment(HorizontalAlignment.LEFT);
		style.setVerticalAlignment(VerticalAlignment.CENTER);

		// 维度成员的关系
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		// A cache key that is absent gives an empty collection here. The one exception is
		// amountPeriods, which throws when it is missing or empty.
		Map<String, List<String>> initQueryParam = getInitQueryParams(view);
		Map<String, List<String>> queryParam = getQueryParams(view);
		List<List<String>> dimMembers = getInitDimMembers(view);
		Map<String, String> periodRange = getPeriodRange(view);

		// 科目属性
		Set<String> amountPeriods = new HashSet<>(16);
		// Without needAmountPeriod, the thread service receives an empty set instead of reading
		// the cache.
		if (needAmountPeriod) {
			amountPeriods = getAmountPeriods(view);
		}

		Long bizModelId = ExecuteAnalyseUtil.getInstance().getBizModelId(dataSetId);

		// Must run before the loop below so that queryParam receives detail members for every row
		// dimension except the first.
		replaceDetailMembers(dimMembers, modelCacheHelper, schemeDimension.getRowDimensions(), bizModelId);
		List<String> rowDimKeys = getRowDimKeys(schemeDimension);
		String special_dimKey = null;
		// 特殊处理
		Map<Integer,List<String>> memberInfos = new HashMap<>(16);
		// The first row dimension is split by tree level into memberInfos, and its key is kept as
		// special_dimKey; the other row dimensions simply override queryParam. Example: selected
		// [A], A has children B and C, B has child D; this gives 0→[A], 1→[B,C], 2→[D], 3→[],
		// because the recursion adds an empty level before it stops.
		for (int i = 0; i < rowDimKeys.size(); i++) {
			String rowDimKey = rowDimKeys.get(i);
			List<String> memberNumbers = dimMembers.get(i);
			if (i == 0) {
				memberInfos.put(0,memberNumbers);
				fillLevelMembers(memberInfos,modelCacheHelper,rowDimKey,bizModelId,memberNumbers,1);
				special_dimKey = rowDimKey;
				continue;
			}
			queryParam.put(rowDimKey, memberNumbers);
		}

		// 多线程执行,获取数据
		Map<Integer, Map<String, Map<String, Object>>> analyseDataMap_thread = new HashMap<>(16);
		// The latch count equals the number of levels in memberInfos, including the trailing empty
		// one. With no row dimensions the count is zero and await returns at once.
		CountDownLatch countDownLatch = new CountDownLatch(memberInfos.size());
		ExecAnalyseThreadService.getInstance().createQueryDataProcessThread(countDownLatch, schemeDimension,
				queryParam, amountPeriods, colKeys, memberInfos, analyseDataMap_thread, special_dimKey, modelId, dataSetId, (Long) schemeInfo.p2);
		boolean isNotTimeOut;
		try {
			// Waits at most ten minutes. On timeout it only logs and continues with whatever the
			// threads have put into analyseDataMap_thread by then.
			isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// Hides the loading mask before rethrowing, so the page is not left blocked.
			view.hideLoading();
			throw new KDBizException(e.getMessage());
		}
		if (!isNotTimeOut) {
			log.info("ExecAnalyseExportPlugin --- executing QueryDataProcessTask is timeout");
		}
		// 返回的数据放在一个map中
		Map<String, Map<String, Object>> analyseDataMap = new HashMap<>(16);
		// Flattens the per-level maps into one map keyed by row range. If two levels hold the same
		// key, the one merged last wins, and HashMap iteration order decides which that is.
		if(analyseDataMap_thread.size()!=0){
			analyseDataMap_thread.values().forEach(analyseDataMap::putAll);
		}
		Map<String, Integer> dataMap = new HashMap<>(16);
		// 维度成员显示类型
		MemberShowType showType = ExecuteAnalyseUtil.getInstance().getShowType(view);
		String name = schemeInfo.p1;
		// An empty scheme name falls back to a localized default for the sheet name.
		if (StringUtils.isEmpty(name)) {
			name = ResManager.loadKDString("分析报表", "ExecAnalyseExportPlugin_8", "epm-eb-formplugin");
		}
		SXSSFSheet sheet = workBook.createSheet(name);
		sheet.setDefaultColumnWidth(30);
		createFirstSheetRow(sheet);
		createPageDimRows(sheet, schemeDimension.getPageDimensions(), initQueryParam, modelCacheHelper, periodRange);
		// Rows 1 and 2, the page-dimension rows, are grouped and start collapsed.
		sheet.groupRow(1, 2);
		sheet.setRowGroupCollapsed(1, true);
		// The cumulative-period columns are added only when the cached periodRange is non-empty.
		createTitleRows(sheet, schemeDimension, modelCacheHelper,
				schemeColSettings, initQueryParam, dataMap, showType, periodRange.size() != 0);
		batchFillData(sheet, dimMembers, analyseDataMap, modelCacheHelper,
				schemeDimension, colKeys, dataMap, showType);
		String url = null;
		String fileName = ResManager.loadKDString("预算执行分析报表导出数据", "ExecAnalyseExportPlugin_2", "epm-eb-formplugin");
		try {
			// An IOException is rethrown as a system error, so the download action below is never
			// sent in that case.
			url = ImportAndExportUtil.writeFile(workBook, fileName);
		} catch (IOException ex) {
			throw new KDException(ex, BosErrorCode.systemError);
		}
		if (StringUtils.isNotEmpty(url)) {
			IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
			clientViewProxy.addAction("download", url);
		}
		view.hideLoading();
	}


	/**
	 * Appends the direct children of every member at level - 1 to level, then recurses on that
	 * level. It stops only when it is called with an empty list, so the deepest key it creates
	 * holds an empty list.
	 */
	private void fillLevelMembers(Map<Integer, List<String>> memberInfos, 
								  IModelCacheHelper modelCacheHelper,
								  String rowDimKey, 
								  Long bizModelId, 
								  List<String> memberNumbers, int level) {
		if(memberNumbers.size()==0){
			return;
		}
		// computeIfAbsent appends to an existing list, so calling this twice for the same levels
		// would duplicate members.
		List<String> curLevelMembers = memberInfos.computeIfAbsent(level, k -> new ArrayList<>(16));
		memberNumbers.forEach(e -> curLevelMembers.addAll(AnalyseBudgetQueryService.getInstance().getDimensionMembers(modelCacheHelper,
				rowDimKey, bizModelId,e, RangeEnum.DIRECTSUB_EXCLUDE.getIndex())));
		fillLevelMembers(memberInfos,modelCacheHelper,rowDimKey,bizModelId,curLevelMembers, level + 1);
	}


	/**
	 * 获取修改科目
	 *
	 * @param view
	 */
	private Set<String> getAmountPeriods(IReportView view) {
		// Throws a business exception when the cache key is absent or empty; the JSON is read back
		// as an untyped HashSet.
		Set<String> amountPeriods = null;
		IPageCache pageCache = view.getPageCache();
		String amountPeriodsJson = pageCache.get("amountPeriods");
		if (StringUtils.isEmpty(amountPeriodsJson)) {
			throw new KDBizException(ResManager.loadKDString("获取amountPeriods失败", "ExecAnalyseExportPlugin_0", "epm-eb-formplugin"));
		}
		amountPeriods = SerializationUtils.fromJsonString(amountPeriodsJson, HashSet.class);
		return amountPeriods;
	}

	/**
	 * 获取累计期间处理信息
	 *
	 * @param view
	 */
	private Map<String, String> getPeriodRange(IReportView view) {
		IPageCache pageCache = view.getPageCache();
		String periodRange = pageCache.get("periodRange");
		if (StringUtils.isEmpty(periodRange)) {
			return new HashMap<>(16);
		}
		// addTotalCols reads the keys period_pre and period_after from this map.
		return SerializationUtils.fromJsonString(periodRange, HashMap.class);
	}

	/**
	 * 获取页面初始化的查询条件
	 *
	 * @param view
	 */
	private Map<String, List<String>> getInitQueryParams(IReportView view) {
		IPageCache pageCache = view.getPageCache();
		String curQueryParam = pageCache.get("initQueryRange");
		// Only a missing key (null) falls back to an empty map; any other cached string goes to
		// the JSON reader.
		if (curQueryParam != null) {
			return SerializationUtils.fromJsonString(curQueryParam, HashMap.class);
		}
		return new HashMap<>(16);
	}

	/**
	 * 获取查询条件
	 *
	 * @param view
	 */
	private Map<String, List<String>> getQueryParams(IReportView view) {
		IPageCache pageCache = view.getPageCache();
		String curQueryParam = pageCache.get("curQueryParam");
		if (curQueryParam != null) {
			return SerializationUtils.fromJsonString(curQueryParam, HashMap.class);
		}
		return new HashMap<>(16);
	}



	/**
	 * 获取初始行维度成员
	 *
	 * @param view
	 */
	private List<List<String>> getInitDimMembers(IReportView view) {
		IPageCache pageCache = view.getPageCache();
		String curQueryParam = pageCache.get("initDimMembers");
		if (curQueryParam != null) {
			// The outer list is indexed by row-dimension position, and each inner list holds
			// member numbers.
			return SerializationUtils.fromJsonString(curQueryParam, ArrayList.class);
		}
		return new ArrayList<>(16);
	}

	/**
	 * 第一个sheet中的第一行
	 *
	 * @param sheet
	 */
	private void createFirstSheetRow(SXSSFSheet sheet) {
		// The banner goes in cell A1 with the filled top style.
		SXSSFRow row = ExcelWriter.getRow(sheet, 0);
		SXSSFCell cell = row.createCell(0, CellType.STRING);
		cell.setCellStyle(getTopCellStyle());
		cell.setCellValue(ResManager.loadKDString("examplecorp#执行分析报表", "ExecAnalyseExportPlugin_3", "epm-eb-formplugin"));
	}

	/**
	 * 创建页面维度相关row
	 */
	private void createPageDimRows(SXSSFSheet sheet,
								   List<Dimension> pageDimensions,
								   Map<String, List<String>> queryParam,
								   IModelCacheHelper modelCacheHelper,
								   Map<String, String> periodRange) {
		SXSSFRow dimRow = ExcelWriter.getRow(sheet, 1);
		SXSSFRow memberRow = ExcelWriter.getRow(sheet, 2);
		// An AtomicInteger lets the lambda below advance the shared column counter.
		AtomicInteger index = new AtomicInteger();
		queryDimOrder.forEach(e -> {
			List<Dimension> dimensions = ExecuteAnalyseUtil.getInstance().getDimensions(pageDimensions, e);
			if (dimensions.size() != 0) {
				for (Dimension dimension : dimensions) {
					// index.get() followed by getAndIncrement() puts the dimension label and its
					// member in the same column before moving on.
					SXSSFCell dimCell = dimRow.createCell(index.get(), CellType.STRING);
					SXSSFCell memberCell = memberRow.createCell(index.getAndIncrement(), CellType.STRING);
					String number = dimension.getNumber();
					String name = dimension.getName();
					dimCell.setCellValue(name + "#" + number);
					List<String> memberList = queryParam.get(number);
					// Only the first selected member is shown. initQueryParam must contain every
					// page dimension number, otherwise memberList is null.
					memberCell.setCellValue(getMemberStr(modelCacheHelper, memberList.get(0), number));
				}
			}
		});
		// 增加累计期间
		addTotalCols(dimRow, memberRow, index.get(), periodRange,modelCacheHelper);
	}

	/**
	 * 增加累计期间
	 */
	private void addTotalCols(SXSSFRow dimRow, SXSSFRow memberRow,
							  int index,
							  Map<String, String> periodRange,
							  IModelCacheHelper modelCacheHelper) {
		// Without a cumulative range, no extra page column is written.
		if (periodRange.size() == 0) {
			return;
		}
		SXSSFCell dimCell = dimRow.createCell(index, CellType.STRING);
		SXSSFCell memberCell = memberRow.createCell(index, CellType.STRING);
		dimCell.setCellValue(ResManager.loadKDString("累计期间#BudgetPeriod", "ExecAnalyseExportPlugin_4", "epm-eb-formplugin"));
		List<String> rangeList = new ArrayList<>(16);
		rangeList.add(getMemberStr(modelCacheHelper, periodRange.get("period_pre"), SysDimensionEnum.BudgetPeriod.getNumber()));
		rangeList.add(getMemberStr(modelCacheHelper, periodRange.get("period_after"), SysDimensionEnum.BudgetPeriod.getNumber()));
		// Produces "name#number - name#number" from the range start and end members.
		memberCell.setCellValue(String.join(" - ",rangeList));
	}

	/**
	 * modelCacheHelper must know the member; the result is name#number.
	 */
	private String getMemberStr(IModelCacheHelper modelCacheHelper, String memberNum, String number) {
		Member member = modelCacheHelper.getMember(number, memberNum);
		return member.getName() + "#" + member.getNumber();
	}

	private void createTitleRows(SXSSFSheet sheet,
								 SchemeDimension schemeDimension,
								 IModelCacheHelper modelCacheHelper,
								 List<SchemeColSetting> schemeColSettings,
								 Map<String, List<String>> queryParam,
								 Map<String, Integer> dataMap,
								 MemberShowType showType,
								 boolean hasTotal) {
		SXSSFRow groupRow = ExcelWriter.getRow(sheet, 3);
		SXSSFRow titleRow = ExcelWriter.getRow(sheet, 4);
		// Only the first column dimension is used; its members come from initQueryParam and must
		// be present there.
		Dimension colDimension = schemeDimension.getColDimensions().get(0);
		List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
		// 行维度信息
		int index = 0;
		// Columns run left to right: row dimensions first, then one block per column member with
		// one column per shown setting, then the cumulative block.
		index = fillRowDimInfos(sheet, rowDimensions, groupRow, titleRow, dataMap, showType, index);
		// 列维度信息
		String number = colDimension.getNumber();
		List<String> colMembers = queryParam.get(number);
		CellStyle groupSettingStyle = getGroupSettingStyle();
		index = fillColSettingInfos(sheet, colMembers, schemeColSettings, modelCacheHelper, groupRow, titleRow,
				groupSettingStyle, number, dataMap, showType, index);
		// 累计期间
		if (hasTotal) {
			addTotalCol(sheet, schemeColSettings, groupRow, titleRow, groupSettingStyle, dataMap, index);
		}
	}

	/**
	 * Writes one column per shown setting under a shared "cumulative" group label and registers
	 * the key "entryentity_amountrange_" + setting number so the data can find it.
	 */
	private void addTotalCol(SXSSFSheet sheet, List<SchemeColSetting> schemeColSettings, SXSSFRow groupRow, SXSSFRow titleRow, CellStyle groupSettingStyle, Map<String, Integer> dataMap, int index) {
		String name = ResManager.loadKDString("累计期间", "ExecAnalyseExportPlugin_5", "epm-eb-formplugin");
		int beginIndex = index;
		for (SchemeColSetting schemeColSetting : schemeColSettings) {
			if (!schemeColSetting.getShow()) {
				continue;
			}
			SXSSFCell groupCell = groupRow.createCell(index, CellType.STRING);
			groupCell.setCellValue(name);
			groupCell.setCellStyle(groupSettingStyle);

			dataMap.put("entryentity_amountrange_" + schemeColSetting.getNumber(), index);

			SXSSFCell titleCell = titleRow.createCell(index++, CellType.STRING);
			titleCell.setCellValue(schemeColSetting.getShowName());
			titleCell.setCellStyle(groupSettingStyle);
		}
		// POI rejects a merged region of a single cell, so the merge happens only for two or more
		// columns.
		if (index - beginIndex > 1) {
			CellRangeAddress titleRegion = new CellRangeAddress(3, 3, beginIndex, index - 1);
			sheet.addMergedRegion(titleRegion);
		}
	}

	/**
	 * Writes each column member's group label in row 3 and the setting names in row 4, and returns
	 * the next free column. If colMembers is null, the loop fails.
	 */
	private int fillColSettingInfos(SXSSFSheet sheet, List<String> colMembers,
									List<SchemeColSetting> schemeColSettings,
									IModelCacheHelper modelCacheHelper, SXSSFRow groupRow,
									SXSSFRow titleRow, CellStyle groupSettingStyle,
									String number, Map<String, Integer> dataMap,
									MemberShowType showType, int index) {
		for (String colMember : colMembers) {
			Member member = modelCacheHelper.getMember(number, colMember);
			String name = getShowValue(member, showType);
			int beginIndex = index;
			for (SchemeColSetting schemeColSetting : schemeColSettings) {
				if (!schemeColSetting.getShow()) {
					continue;
				}
				SXSSFCell groupCell = groupRow.createCell(index, CellType.STRING);
				groupCell.setCellValue(name);
				groupCell.setCellStyle(groupSettingStyle);

				// The key is the lowercased member number with dots replaced by underscores. For
				// example, member "P.01" with setting "bud" gives "entryentity_p_01_bud".
				dataMap.put("entryentity_" + colMember.toLowerCase().replaceAll("\\.", "_") + "_" + schemeColSetting.getNumber(), index);

				SXSSFCell titleCell = titleRow.createCell(index++, CellType.STRING);
				titleCell.setCellValue(schemeColSetting.getShowName());
				titleCell.setCellStyle(groupSettingStyle);
			}
			// Merges the group header over the shown settings of one column member in row 3, when
			// there are at least two.
			if (index - beginIndex > 1) {
				CellRangeAddress titleRegion = new CellRangeAddress(3, 3, beginIndex, index - 1);
				sheet.addMergedRegion(titleRegion);
			}
		}
		return index;
	}

	/**
	 * 维度成员结构成值
	 *
	 * @param member
	 * @param showType
	 * @return
	 */
	private String getShowValue(Member member, MemberShowType showType) {
		// Returns null for any show type other than NAME, NUMBER and NAME_NUMBER.
		String value = null;
		switch (showType) {
			case NAME:
				value = member.getName();
				break;
			case NUMBER:
				value = member.getNumber();
				break;
			case NAME_NUMBER:
				value = member.getName() + "#" + member.getNumber();
				break;
			default:
				break;
		}
		return value;
	}

	/**
	 * Each row dimension maps its lowercased key to its first column. NAME_NUMBER reserves two
	 * adjacent columns, name then code, which matches fillDataToSheet writing the code at
	 * cellIndex + 1.
	 */
	private int fillRowDimInfos(SXSSFSheet sheet, List<Dimension> rowDimensions,
								SXSSFRow groupRow, SXSSFRow titleRow,
								Map<String, Integer> dataMap,
								MemberShowType showType, int index) {
		CellStyle cellStyle = getDimTitleStyle();
		for (Dimension rowDimension : rowDimensions) {
			dataMap.put("entryentity_" + rowDimension.getNumber().toLowerCase(), index);
			String name = rowDimension.getName();
			if (MemberShowType.NAME == showType || MemberShowType.NAME_NUMBER == showType) {
				index = addDimCol(sheet, groupRow, titleRow, cellStyle, name, index);
			}
			if (MemberShowType.NUMBER == showType || MemberShowType.NAME_NUMBER == showType) {
				index = addDimCol(sheet, groupRow, groupRow, cellStyle,
						ResManager.loadResFormat("%1编码", "ExecAnalyseExportPlugin_6", "epm-eb-formplugin", name), index);
			}
		}
		return index;
	}

	/**
	 * Writes the label in rows 3 and 4 of one column, merges them vertically, and returns the next
	 * column.
	 */
	private int addDimCol(SXSSFSheet sheet, SXSSFRow groupRow, SXSSFRow titleRow,
						  CellStyle cellStyle, String name, int index) {
		SXSSFCell groupCell = groupRow.createCell(index, CellType.STRING);
		groupCell.setCellStyle(cellStyle);
		groupCell.setCellValue(name);
		SXSSFCell titleCell = titleRow.createCell(index, CellType.STRING);
		titleCell.setCellStyle(cellStyle);
		titleCell.setCellValue(name);
		// 合并, 行和列
		CellRangeAddress titleRegion = new CellRangeAddress(3, 4, index, index);
		sheet.addMergedRegion(titleRegion);
		index++;
		return index;
	}

	/**
	 * 批量处理填充数据
	 *
	 * @param sheet
	 * @param dimMembers
	 * @param analyseDataMap
	 * @param modelCacheHelper
	 * @param schemeDimension
	 * @param colKey
	 * @param dataMap
	 * @param showType
	 */
	private void batchFillData(SXSSFSheet sheet,
							   List<List<String>> dimMembers,
							   Map<String, Map<String, Object>> analyseDataMap,
							   IModelCacheHelper modelCacheHelper,
							   SchemeDimension schemeDimension,
							   Map<String, String> colKey,
							   Map<String, Integer> dataMap,
							   MemberShowType showType) {
		List<String> ranges = new ArrayList<>(16);
		// Each range is a "!"-joined member string whose first part belongs to the first row
		// dimension, as getChildRanges reads it.
		ExecuteAnalyseUtil.getInstance().addDimRange(ranges, dimMembers, new ArrayList<>(16), 0);
		// Starts at row 5, just below the header, at level 0 with no grouping for the top rows.
		fillData(sheet, ranges, schemeDimension, analyseDataMap,
				colKey, modelCacheHelper, dataMap, showType, "", 5, 0, false);
	}


	/**
	 * Replaces the members of every row dimension after the first with all of their detail
	 * members. The first is left alone because export expands it level by level instead.
	 * rowDimensions must be at least as long as dimMembers.
	 */
	private void replaceDetailMembers(List<List<String>> dimMembers,
									  IModelCacheHelper modelCacheHelper,
									  List<Dimension> rowDimensions,
									  Long bizModelId) {
		for (int i = 0; i < dimMembers.size(); i++) {
			if (i != 0) {
				List<String> dimMember = dimMembers.get(i);
				Dimension dimension = rowDimensions.get(i);
				List<String> detailMembers = new ArrayList<>(16);
				dimMember.forEach(e ->
						detailMembers.addAll(
								AnalyseBudgetQueryService.getInstance().getDimensionMembers(modelCacheHelper, dimension.getNumber(),
										bizModelId, e, RangeEnum.ALL_DETAIL.getIndex())));
				// The list is cleared and refilled in place, so the caller's dimMembers, later
				// used by batchFillData, sees the detail members.
				dimMember.clear();
				dimMember.addAll(detailMembers);
			}
		}
	}

	/**
	 * 填充数据到excel中
	 *
	 * @param sheet
	 * @param ranges
	 * @param schemeDimension
	 * @param analyseDataMap
	 * @param colKey
	 * @param modelCacheHelper
	 * @param dataMap
	 * @param showType
	 * @param prefix
	 * @param index
	 * @param level
	 * @param needGroupCollapsed
	 * @return
	 */
	private int fillData(SXSSFSheet sheet,
						 List<String> ranges,
						 SchemeDimension schemeDimension,
						 Map<String, Map<String, Object>> analyseDataMap,
						 Map<String, String> colKey,
						 IModelCacheHelper modelCacheHelper,
						 Map<String, Integer> dataMap,
						 MemberShowType showType,
						 String prefix, int index, int level, boolean needGroupCollapsed) {
		// Writes rows depth-first: a range, then its children in the first row dimension, each
		// level indented by two more spaces. It returns the next free row index.
		int beginIndex = index;
		// 行维度信息
		List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
		for (String range : ranges) {
			int curLevel = level;
			AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
			Map<String, Object> entryRow = instance.getAnalyseEntryRow(analyseDataMap, new HashMap<>(16), range);
			// 跳过空行
			if (instance.isAllColEmpty(entryRow, colKey, modelCacheHelper)) {
				continue;
			}
			// 添加数据
			fillDataToSheet(sheet, entryRow, rowDimensions, dataMap, modelCacheHelper, showType, colKey, prefix, index);
			// 获取子范围
			List<String> childRanges = getChildRanges(modelCacheHelper, rowDimensions.get(0), range);

			// The row index advances only for rows that are actually written.
			index++;
			if (childRanges.size() != 0) {
				index = fillData(sheet, childRanges, schemeDimension, analyseDataMap,
						colKey, modelCacheHelper, dataMap, showType, "  " + prefix, index, ++curLevel, true);
			}
		}
		// The top call uses level 0 and its children level 1, so neither is grouped. Outline
		// groups begin with grandchildren at level 2 and deeper, and only when the block wrote at
		// least one row.
		if (needGroupCollapsed && beginIndex < index && level > 1) {
			sheet.groupRow(beginIndex, index - 1);
		}
		return index;
	}

	/**
	 * Replaces the first member of the range with each of its direct children and keeps the rest.
	 * Example: "A!X!Y", where A has children B and C, gives "B!X!Y" and "C!X!Y".
	 */
	private List<String> getChildRanges(IModelCacheHelper modelCacheHelper, Dimension dimension, String range) {
		List<String> childRanges = new ArrayList<>(16);
		String[] split = range.split("!");
		String firstMember = split[0];
		String replace = range.replaceFirst(firstMember, "");
		String number = dimension.getNumber();
		Member member = modelCacheHelper.getMember(number, firstMember);
		// A leaf gives an empty list, which ends the recursion in fillData.
		if (member.isLeaf()) {
			return childRanges;
		}
		List<Member> memberSorts = modelCacheHelper.getMemberSort(number, firstMember,
				RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
		for (Member memberSort : memberSorts) {
			String memberNum = memberSort.getNumber();
			childRanges.add(memberNum + replace);
		}
		return childRanges;
	}

	/**
	 * 填充一行数据到sheet里
	 *
	 * @param sheet
	 * @param entryRow
	 * @param rowDimensions
	 * @param dataMap
	 * @param modelCacheHelper
	 * @param showType
	 * @param colKey
	 * @param prefix
	 * @param index
	 */
	private void fillDataToSheet(SXSSFSheet sheet, Map<String, Object> entryRow,
								 List<Dimension> rowDimensions, Map<String, Integer> dataMap,
								 IModelCacheHelper modelCacheHelper, MemberShowType showType,
								 Map<String, String> colKey, String prefix, int index) {
		// Only entry keys that createTitleRows registered in dataMap get a cell; all other keys
		// are ignored.
		SXSSFRow row = ExcelWriter.getRow(sheet, index);
		Dimension dimension = rowDimensions.get(0);
		for (Map.Entry<String, Object> rowInfo : entryRow.entrySet()) {
			String key = rowInfo.getKey();
			Integer cellIndex = dataMap.get(key);
			if (cellIndex == null) {
				continue;
			}
			SXSSFCell cell = row.createCell(cellIndex.intValue());
			// colKey maps an entry key to its real key. When that key is a dimension number, the
			// value is a member number.
			String realKey = colKey.get(key);
			// 判断是否为维度列
			if (AnalyseBudgetQueryService.getInstance().isDimensionCol(realKey, modelCacheHelper)) {
				Member member = modelCacheHelper.getMember(realKey, rowInfo.getValue().toString());
				// The first row dimension shows the indented short value. The other dimensions
				// show the full path from the root, because they are not nested.
				if (dimension.getNumber().equals(realKey)) {
					cell.setCellValue(prefix + (MemberShowType.NUMBER == showType ? member.getNumber() : member.getName()));
				} else {
					cell.setCellValue(getMemberLongValue(member, showType));
				}
				if (MemberShowType.NAME_NUMBER == showType) {
					cell = row.createCell(cellIndex.intValue() + 1);
					if (dimension.getNumber().equals(realKey)) {
						cell.setCellValue(prefix + member.getNumber());
					} else {
						cell.setCellValue(getMemberLongValue(member, MemberShowType.NUMBER));
					}
				}
				continue;
			}
			Object value = rowInfo.getValue();
			// Numbers are rounded half-up to two places and written as text: 12.345 becomes
			// "12.35", the Integer 7 becomes "7.00", and null becomes "0.00". Any other type is
			// written by toString unchanged.
			if (value instanceof BigDecimal) {
				value = ((BigDecimal) value).setScale(2, BigDecimal.ROUND_HALF_UP);
			} else if (value instanceof Integer) {
				BigDecimal bigDecimal = new BigDecimal((Integer) value);
				value = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
			} else if (value == null) {
				value = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
			}
			cell.setCellValue(value.toString());
		}
	}

	/**
	 * 获取成员从根到自身的长名称或长编码
	 *
	 * @param member
	 * @param showType
	 * @return
	 */
	private String getMemberLongValue(Member member, MemberShowType showType) {
		// Splits the long number on "!" and looks up each part in the member's own dimension, then
		// joins the names or numbers with "-". Example: "A!B!C" becomes "NameA-NameB-NameC". Every
		// part must resolve to a member.
		List<String> parentNames = new ArrayList<>(16);
		String longNumber = member.getLongNumber();
		String[] parents = longNumber.split("!");
		kd.epm.eb.common.cache.impl.Dimension dimension = member.getDimension();
		for (String parent : parents) {
			Member parentMember = dimension.getMember(parent);
			if (MemberShowType.NUMBER == showType) {
				parentNames.add(parentMember.getNumber());
			} else {
				parentNames.add(parentMember.getName());
			}
		}
		return String.join("-", parentNames);
	}

	/**
	 * 获取第一行的cellStyle
	 *
	 * @return
	 */
	private CellStyle getTopCellStyle() {
		// Creates a new style in the current workBook on each call, with a solid light-blue fill
		// and left alignment.
		CellStyle cellStyle = workBook.createCellStyle();
		IndexedColorMap colorMap = new DefaultIndexedColorMap();
		XSSFColor xssfColor = new XSSFColor(new Color(0, 176, 240), colorMap);
		((XSSFCellStyle) cellStyle).setFillForegroundColor(xssfColor);
		// 填充模式
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyle.setAlignment(HorizontalAlignment.LEFT);
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		return cellStyle;
	}

	/**
	 * 获取行列维度的cellStyle
	 *
	 * @return
	 */
	private CellStyle getDimTitleStyle() {
		CellStyle cellStyle = workBook.createCellStyle();
		Font font = workBook.createFont();
		// POI measures font height in twentieths of a point, so 280 means 14 pt.
		font.setFontHeight((short) 280);
		cellStyle.setFont(font);
		cellStyle.setAlignment(HorizontalAlignment.LEFT);
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		return cellStyle;
	}

	/**
	 * 获取组设置信息的cellStyle
	 *
	 * @return
	 */
	private CellStyle getGroupSettingStyle() {
		CellStyle cellStyle = workBook.createCellStyle();
		Font font = workBook.createFont();
		font.setFontHeight((short) 280);
		cellStyle.setFont(font);
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		return cellStyle;
	}

	/**
	 * 获取行维度key集合
	 *
	 * @param schemeDimension
	 * @return
	 */
	private List<String> getRowDimKeys(SchemeDimension schemeDimension) {
		// The order matches getRowDimensions, so position i lines up with dimMembers.get(i) in
		// export.
		List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
		return rowDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
	}

}
