/*
 * Fills a check-report grid from one stored result record and lets the user refresh it, export it
 * to a spreadsheet, open a detail tab for the selected rows, or close the page. afterCreateNewData
 * copies the report number and model name into the form and puts the model id and result id into
 * the page cache, then calls pageRefresh, which reads both cache keys. pageRefresh parses the
 * stored JSON result and writes one grid row per check. It also serializes the same rows into the
 * page cache, and exportData reads them back with the header map built in the instance
 * initializer. The remaining private methods parse formula text into expression trees to get the
 * comparison operator or the member names used on each side.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examine.check.ExamineCheckResult;
import kd.epm.eb.business.examine.check.ExamineResult;
import kd.epm.eb.business.examine.check.ExamineResultEntry;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NameExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineReportSimpleResultEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.NumberUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.export.EbExportUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Description: 勾稽关系校验报告
 */
public class ExamineReportPlugin extends AbstractListPlugin {

	private static final String BTN_REFRESH = "btn_refresh";
	private static final String BTN_EXPORT = "btn_export";
	private static final String BTN_DETAIL = "btn_detail";
	private static final String BTN_EXIT = "btn_exit";
	private static final String TOOLBARAP = "toolbarap";
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * Page-cache key for the serialized export rows; it is written only at the end of a refresh
	 * that fills the grid, and exportData reads it.
	 */
	private static final String REPORTS_CACHE = "export_examine_cache";
	protected final static String EXAMINE_ID = "examine_id";
	/**
	 * Custom-parameter key under which showDetailForm hands the detail form its map of row id to
	 * check name.
	 */
	protected final static String EXAMINES_MAP = "examinesMap";
	
	
	@Override
	public void registerListener(EventObject e) {
		// Clicks on the toolbar container's items are routed to itemClick below.
		addItemClickListeners(TOOLBARAP);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		
		this.getModel().setValue("examine_report_num", showParameter.getCustomParam("examine_report_num"));
		this.getModel().setValue("model_name", showParameter.getCustomParam("model_name"));
		// The opener must pass both ids: toString() on a missing parameter throws a
		// NullPointerException, and both cached strings are later parsed with Long.valueOf.
		this.getPageCache().put("KEY_MODEL_ID", showParameter.getCustomParam("KEY_MODEL_ID").toString());
		this.getPageCache().put("resultid", showParameter.getCustomParam("resultid").toString());
        pageRefresh();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Keys not matched here get no action beyond the superclass call above.
		switch (key) {
			case BTN_REFRESH:
	            pageRefresh();
				break;
			case BTN_EXPORT:
				exportData();
				break;
			case BTN_DETAIL:
				showDetailForm();
				break;
			case BTN_EXIT:
				this.getView().close();
				break;
		}
	}
		
	private void exportData() {
		// The cache is blank until a refresh has stored rows, and then the export does nothing.
		String exportCacheStr = this.getPageCache().get(REPORTS_CACHE);
		if (StringUtils.isNotBlank(exportCacheStr)) {
			// Each map is a row built in pageRefresh, keyed by the same field names as the headers
			// map, which sets the column order and titles.
			List<Map<String, String>> dataList = (List<Map<String, String>>) ObjectSerialUtil.deSerializedBytes(exportCacheStr);
			EbExportUtils.exportToExcel(this.getView(), headers, dataList, ResManager.loadKDString("勾稽检查报告-导出数据", "ExamineReportPlugin_11", "epm-eb-formplugin", new Object[0]));
		}
	}
	
	private void showDetailForm() {
		EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);
		int[] rowIndexArr = grid.getEntryState().getSelectedRows();
		if (rowIndexArr == null || rowIndexArr.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中勾稽报告。", "ExamineReportPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// Maps each selected row's id to its check name, which the detail form receives.
		Map<String, String> idNameMap = new HashMap<>(rowIndexArr.length);
		
		// Joins the selected row ids, each ending in '_'; rows "10_3" and "10_4" give
		// "10_3_10_4_", used as both the detail form's pkId and the tab id suffix.
		StringBuilder key = new StringBuilder();
        for (int rowIndex : rowIndexArr) {
            DynamicObject row = this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
            if (row != null) {
                idNameMap.put(row.getString("rowid"), row.getString("name"));
                key.append(row.getString("rowid")).append('_');
            }
        }
        String keyStr = key.toString();
        
		// The tab id depends on the selection, so reselecting the same rows reuses the open tab,
		// while a different selection opens a new tab.
		String pageId = this.getView().getPageId() + keyStr;
		IFormView mainPageView = this.getView().getMainView();
		// Without a main view no existing tab can be found, so a new form is always shown.
		IFormView toshowform = (mainPageView == null) ? null : mainPageView.getView(pageId);
		if (toshowform == null) {
			Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "eb_examinereportdetail");
            openParameter.put("pkId", keyStr);
            FormShowParameter param = FormShowParameter.createFormShowParameter(openParameter);
            // The detail tab is parented to this report's parent page, not to the report itself.
            param.setParentPageId(this.getView().getParentView().getPageId());
            param.setPageId(pageId);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCustomParam("parentpageid", this.getView().getParentView().getPageId());
            param.setCustomParam("resultid", this.getPageCache().get("resultid"));
            param.setCustomParam("model_name", this.getModel().getValue("model_name"));
            param.setCustomParam("examine_report_num", this.getModel().getValue("examine_report_num"));
            param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));

            param.setCustomParam(EXAMINES_MAP, idNameMap);
            this.getView().showForm(param);
		} else {
			// The already open tab is brought to the front, and sendFormAction pushes that action
			// to the client.
			toshowform.activate();
			this.getView().sendFormAction(toshowform);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
	}
	
	private static Log log = LogFactory.getLog(ExamineReportPlugin.class);
	
	
	private void pageRefresh() {
        // Old rows are cleared first so that a refresh replaces the grid instead of appending to
        // it.
        this.getModel().deleteEntryData(ENTRYENTITY);
        // A LinkedHashSet keeps query order and drops results that ExamineResult's equals treats
        // as duplicates.
        Set<ExamineResult> examinesResults = new LinkedHashSet<>();
		// 从报告表中查询
        QFilter qf = new QFilter("id", "=", Long.valueOf(this.getPageCache().get("resultid")));
        // try-with-resources closes the DataSet even when the loop returns early.
        try (final DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_examineresult", 
                "id,createdate,result", qf.toArray(), "createdate desc")) {
        	
            log.info("abclog--> t_eb_examineresult -->kd.epm.eb.formplugin.examine.ExamineReportPlugin pageRefresh qf:" + qf.toString());
        	
            if (ds != null) {
	            while (ds.hasNext()) {
	                final Row row = ds.next();
	                ExamineCheckResult checkResult = JSONObject.parseObject(row.getString("result"), ExamineCheckResult.class);				
					List<ExamineResult> results = checkResult.getResults();
					
					// A record with no results but a cause shows the cause's "msg" and stops. The
					// grid stays empty, and the export cache keeps whatever an earlier refresh
					// stored. A record with neither is skipped.
					if (results == null || results.isEmpty()) {
						if (checkResult.getCause() != null) {
							this.getView().showErrorNotification(String.valueOf(checkResult.getCause().get("msg")));
							return;
						}
					} else {
						examinesResults.addAll(results);
					}
	            } 
            }
        } 
        
        // When nothing was collected, the emptied grid is pushed to the client and the export
        // cache is again left unchanged.
        if (examinesResults.size() == 0) {
        	this.getView().showTipNotification(ResManager.loadKDString("该报告数据已被删除，请关闭报告页面后重新进入。", "ExamineReportPlugin_1", "epm-eb-formplugin", new Object[0]));
        	this.getView().updateView(ENTRYENTITY);
        	return;
        }
        
        // Rows are created in bulk, then filled by index i in the set's iteration order.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, examinesResults.size());
        int i = 0;
        
        // Loaded once per refresh and used only to turn each formula into its display text.
        Map<String, DynamicInfoCollection> dimMembFullInfo = this.getDimMembFullInfo();
        List<Map<String, String>> exportDatas = new LinkedList<>();
        for (ExamineResult examineResult : examinesResults) {
        	Map<String, String> rowMap = new LinkedHashMap<>();
        	DynamicObject entry = this.getModel().getEntryRowEntity(ENTRYENTITY, i++);
        	// The row id is "reportId_examineId"; showDetailForm builds its tab key and id-to-name
        	// map from it.
        	entry.set("rowid", examineResult.getReportId() + "_" + examineResult.getExamineId());
        	entry.set("code", examineResult.getExamineNumber());
        	entry.set("name", examineResult.getExamineName());
        	entry.set("formula", ExamineServiceHelper.changeFormulaShow(examineResult.getExamineFormula(), dimMembFullInfo));
        	//判断符号从公式中解析
        	entry.set("symbol",getSymbolFromFormula(examineResult.getExamineFormula()));
        	// Tolerance is shown to six decimals, half up: 0.0000005 becomes 0.000001.
        	entry.set("tolerance", examineResult.getDeviation().setScale(6, BigDecimal.ROUND_HALF_UP));
        	entry.set("checkinfluence", ExamineBehaviorEnum.getAliasByValue(examineResult.getCheckBehavior()));
        	List<ExamineResultEntry> entrys = examineResult.getEntrys();
        	boolean isVerify = true;
        	// Sums the left and right values over all entries, counting null as 0. Values go
        	// through toString(), so any numeric type is accepted.
        	if (entrys != null && entrys.size() > 0) {
        		BigDecimal left = BigDecimal.ZERO;
        		BigDecimal right = BigDecimal.ZERO;
        		for (ExamineResultEntry resultEntry : entrys) {
        			left = left.add(new BigDecimal(resultEntry.getLeft() == null ? "0" : resultEntry.getLeft().toString()));
        			right = right.add(new BigDecimal(resultEntry.getRight() == null ? "0" : resultEntry.getRight().toString()));
        			//任一条目未通过，则整体不通过
        			if (!resultEntry.isCheck()) {
        				isVerify = resultEntry.isCheck();
					}
				}
        		// Sums are shown to two decimals, half up: entries 1.005 and 9.000 sum to 10.005,
        		// shown as 10.01.
        		entry.set("leftresult", left.setScale(2, BigDecimal.ROUND_HALF_UP));
        		entry.set("rightresult", right.setScale(2, BigDecimal.ROUND_HALF_UP));
        	} else {
        		entry.set("leftresult", "--");
        		entry.set("rightresult", "--");
        	}
        	entry.set("result",isVerify ? ExamineReportSimpleResultEnum.PASS.getName() : ExamineReportSimpleResultEnum.UN_PASS.getName());
        	//导出结果
        	rowMap.put("code", entry.getString("code"));
        	rowMap.put("name", entry.getString("name"));
        	rowMap.put("formula", entry.getString("formula"));
        	rowMap.put("leftresult", entry.getString("leftresult"));
        	rowMap.put("rightresult", entry.getString("rightresult"));
        	rowMap.put("symbol", entry.getString("symbol"));
        	rowMap.put("tolerance", entry.getString("tolerance"));
        	rowMap.put("result", entry.getString("result"));
        	rowMap.put("checkinfluence", entry.getString("checkinfluence"));
        	exportDatas.add(rowMap);
		}
        // Stored only after every row is built; exportData deserializes this list.
        this.getPageCache().put(REPORTS_CACHE, ObjectSerialUtil.toByteSerialized(exportDatas));
        this.getView().updateView(ENTRYENTITY);
	}
	
	/**
	 * 获取维度成员所有信息
	 * @return
	 */
	private Map<String, DynamicInfoCollection> getDimMembFullInfo(){
		// Collects every member referenced by any check formula of the model, not only the checks
		// in this report, and queries their display information.
		Map<String, DynamicInfoCollection> dimMembFullInfo = new HashMap<>(16);
		// Relies on the model id that afterCreateNewData placed in the page cache.
		Long modelId = Long.valueOf(this.getPageCache().get("KEY_MODEL_ID"));
		QFilter[] filters = new QFilter("model","=",modelId).toArray();
		String selectFields = "formula";
		//1.查询当前模型下所有勾稽关系
		DynamicObjectCollection examines =QueryServiceHelper.query("eb_examine", selectFields, filters);
		if(examines==null||examines.isEmpty()) {
			// A model with no checks yields an empty map, and formulas are then passed to
			// changeFormulaShow with no member information.
			return dimMembFullInfo;
		}
		List<String> membInfoStrList = new ArrayList<>(16);
		for (DynamicObject examine:examines) {
			// findMembInfoStr appends the member references found in each formula to the shared
			// list.
			ExamineServiceHelper.findMembInfoStr(membInfoStrList, examine.getString("formula"));
		}
		//2.整理维度、公式中使用的成员
		Map<String, Set<String>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(null, membInfoStrList);
		//查询维度成员
		return ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums, modelId);
	}
	
	/**
	 * Returns the operator of the top-level binary expression, or "" for a blank formula or an
	 * empty parse.
	 */
	private String getSymbolFromFormula(String formula) {
		if (StringUtils.isBlank(formula)) {
			return "";
		}
		// Every '|' is removed before parsing; only this local copy changes, so the grid formula
		// keeps them.
		formula = formula.replaceAll("\\|", "");
		ScriptParseUtils parse = new ScriptParseUtils();
		List<IExpress> expres = parse.prase(formula);
		if (expres != null && !expres.isEmpty()) {
			return ((BinaryExpr)expres.get(0)).getOperType().toString();
		}
		return "";
	}
	
	/**
	 * 获取勾稽公式的实时解释
	 * @param model
	 * @param express
	 * @return Map<公式显示，逻辑比较符>
	 */
	private Map<String, String> explain(Model model, String express) {
		// Returns the display text under "formula" and the operator under "symbol"; the text
		// starts with "{", and buildValueStr appends the member names.
		Map<String, String> formulaMap = new HashMap<>(16);
		String symbol = "";
		StringBuilder formulaStr = new StringBuilder("{");
		ScriptParseUtils parse = new ScriptParseUtils();
		List<IExpress> expres = parse.prase(express);
		if (expres != null && !expres.isEmpty()) {
			symbol = ((BinaryExpr)expres.get(0)).getOperType().toString();
		}
		// The symbol is found first because buildValueStr writes it between the left and right
		// parts.
		buildValueStr(model, express, formulaStr, symbol);
		formulaMap.put("formula", formulaStr.toString());
		formulaMap.put("symbol", symbol);
		return formulaMap;
	}

	/**
	 * 解析表达式并且构造公式解释的文本字符串
	 * @param model
	 * @param express
	 * @param valueStr 解析结果的公式文本
	 * @param symbol 逻辑比较符
	 */
	private void buildValueStr(Model model, String express, StringBuilder valueStr, String symbol) {
		// Rewrites the text before parsing: '@' becomes '|', "MGE" is removed, and each
		// parenthesis becomes a double quote.
		BinaryExpr expre = ExamineServiceHelper.switchFormulaStr2Express(express.replaceAll("@", "|").replaceAll("MGE", "").replaceAll("\\(|\\)", "\""));
		Map<String,IExpress> expreMap = new HashMap<>(16);
		if(expre instanceof BinaryExpr) {
			// Replaces each member leaf in the tree with a short name and stores the original leaf
			// in expreMap under that name.
			parseScript(expre,expreMap);
		}
		// Reparses the renamed tree's text and lists the names on the left operand, in
		// left-to-right order.
		List<String> leftElementChars = getLeftOrRightElementSize(expre.toString(),true);
		for (String elementChar : leftElementChars) {
			MemberGroupExpr curExpre = (MemberGroupExpr) expreMap.get(elementChar);
			List<MemberExpr> memberExprs = curExpre.getMembers();
			for (MemberExpr memberExpr : memberExprs) {
				// Finds each member's display name by scanning every member of its dimension for a
				// matching number; numbers with no match add nothing.
				final Dimension curDimension = model.getDimension(memberExpr.getDimNumber());
				List<Member> members = curDimension.getAllMembers();
				for (Member member : members) {
					if (memberExpr.getNumber().equals(member.getNumber())) {
						valueStr.append(member.getName()).append('|');
						break;
					}
				}
			}
		}
		if (StringUtils.isNotBlank(valueStr.toString())) {
			// Replaces the trailing '|' with '}' and appends the operator; left members X and Y
			// with "=" turn "{X|Y|" into "{X|Y}=".
			valueStr.deleteCharAt(valueStr.length() - 1).append('}').append(symbol);
		}
		// The right operand is handled the same way, and its trailing '|' is likewise replaced by
		// '}'.
		List<String> rightElementChars = getLeftOrRightElementSize(expre.toString(), false);
		for (String elementChar : rightElementChars) {
			MemberGroupExpr curExpre = (MemberGroupExpr) expreMap.get(elementChar);
			List<MemberExpr> memberExprs = curExpre.getMembers();
			for (MemberExpr memberExpr : memberExprs) {
				final Dimension curDimension = model.getDimension(memberExpr.getDimNumber());
				List<Member> members = curDimension.getAllMembers();
				for (Member member : members) {
					if (memberExpr.getNumber().equals(member.getNumber())) {
						valueStr.append(member.getName()).append('|');
						break;
					}
				}
			}
		}
		if (StringUtils.isNotBlank(valueStr.toString())) {
			valueStr.deleteCharAt(valueStr.length() - 1).append('}');
		}
	}

	/**
	 * 解析表达式的左式和右式各有多少个并且返回对应的元素标识
	 * @param expressStr 需要解析的公式
	 * @param isLeft 是否是左式
	 * @return 左式或者右式的元素标识集合
	 */
	private List<String> getLeftOrRightElementSize(String expressStr,boolean isLeft) {
		// Returns null when the parse yields null; otherwise it collects names from only the left
		// or the right operand of the first expression.
		ScriptParseUtils parse = new ScriptParseUtils();
		List<IExpress> expres = parse.prase(expressStr);
		if(expres!=null) {
			List<String> elements = new LinkedList<>();
			if (isLeft) {
				getLeftOrRightElements(((BinaryExpr)expres.get(0)).getLeft(),elements);
			}else {
				getLeftOrRightElements(((BinaryExpr)expres.get(0)).getRight(),elements);
			}
			return elements;
		}
		return null;
	}

	/**
	 * 给定一个表达式，获取左式和右式中所有的元素名称集合
	 * @param expr 需要计算的表达式
	 * @param elements 获取到的所有的元素名称集合
	 */
	private void getLeftOrRightElements(IExpress expr,List<String> elements) {
		// Walks the tree recursively, collecting NameExpr names from left to right; other node
		// types add nothing.
		if (expr instanceof NameExpr) {
			elements.add(((NameExpr)expr).getName());
			return;
		}
		if (expr instanceof BinaryExpr) {
			IExpress left = ((BinaryExpr) expr).getLeft();
			if (left instanceof NameExpr) {
				elements.add(((NameExpr)left).getName());
			}else {
				getLeftOrRightElements(left, elements);
			}
			IExpress right = ((BinaryExpr) expr).getRight();
			if (right instanceof NameExpr) {
				elements.add(((NameExpr)right).getName());
			}else {
				getLeftOrRightElements(right, elements);
			}
		}
	}
	
	/**
	 * Walks the tree depth first, left before right, and replaces each member or member-group leaf
	 * in place with a NameExpr. The numbering therefore follows the formula's reading order.
	 */
	private void parseScript(BinaryExpr expr,Map<String,IExpress> exprMap) {
		if(expr==null||exprMap==null) {
			return ;
		}
		if(expr.getLeft() instanceof BinaryExpr) {
			parseScript((BinaryExpr)expr.getLeft(),exprMap);
		}else if(expr.getLeft() instanceof MemberGroupExpr) {
			expr.setLeft(parseScript((MemberGroupExpr)expr.getLeft(),exprMap));
		}else if(expr.getLeft() instanceof MemberExpr) {
			expr.setLeft(parseScript((MemberExpr)expr.getLeft(),exprMap));
		}
		if(expr.getRight() instanceof BinaryExpr) {
			parseScript((BinaryExpr)expr.getRight(),exprMap);
		}else if(expr.getRight() instanceof MemberGroupExpr) {
			expr.setRight(parseScript((MemberGroupExpr)expr.getRight(),exprMap));
		}else if(expr.getRight() instanceof MemberExpr) {
			expr.setRight(parseScript((MemberExpr)expr.getRight(),exprMap));
		}
	}
	
	private IExpress parseScript(MemberExpr expr,Map<String,IExpress> exprMap) {
		if(expr==null||exprMap==null) {
			return expr;
		}
		// The map size before insertion gives each leaf the next index, 0, 1, 2 and so on. Both
		// overloads share this counter through the same map.
		int index = exprMap.size();
		String key = NumberUtils.int2Pos(index);
		exprMap.put(key, expr);
		return new NameExpr(key);
	}
	
	private IExpress parseScript(MemberGroupExpr expr,Map<String,IExpress> exprMap) {
		if(expr==null||exprMap==null) {
			return expr;
		}
		// Same numbering as the MemberExpr overload, so groups and single members draw from one
		// sequence of keys.
		int index = exprMap.size();
		String key = NumberUtils.int2Pos(index);
		exprMap.put(key, expr);
		return new NameExpr(key);
	}
	
	// 导出报告需要
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	{
		// Insertion order sets the export column order. The keys must match those pageRefresh puts
		// in each row map, and the localized titles are loaded when each plugin instance is
		// created.
		headers.put("code", ResManager.loadKDString("勾稽关系编码", "ExamineReportPlugin_2", "epm-eb-formplugin", new Object[0]));
		headers.put("name", ResManager.loadKDString("勾稽关系名称", "ExamineReportPlugin_3", "epm-eb-formplugin", new Object[0]));
		headers.put("formula", ResManager.loadKDString("勾稽检查公式", "ExamineReportPlugin_4", "epm-eb-formplugin", new Object[0]));
		headers.put("leftresult", ResManager.loadKDString("左式结果值", "ExamineReportPlugin_5", "epm-eb-formplugin", new Object[0]));
		headers.put("rightresult", ResManager.loadKDString("右式结果值", "ExamineReportPlugin_6", "epm-eb-formplugin", new Object[0]));
		headers.put("symbol", ResManager.loadKDString("逻辑比较符", "ExamineReportPlugin_7", "epm-eb-formplugin", new Object[0]));
		headers.put("tolerance", ResManager.loadKDString("容差", "ExamineReportPlugin_8", "epm-eb-formplugin", new Object[0]));
		headers.put("result", ResManager.loadKDString("检查结果", "ExamineReportPlugin_9", "epm-eb-formplugin", new Object[0]));
		headers.put("checkinfluence", ResManager.loadKDString("校验影响", "ExamineReportPlugin_10", "epm-eb-formplugin", new Object[0]));
	}
}
