/*
 * Runs the shared steps of an examine (check rule) run: it loads rule records for the chosen
 * trigger, collects the dimension members that the rules and the reports or plans refer to, and
 * reads matching cube cells from the OLAP service. Callers set the model, model id, report ids
 * and, when needed, examine ids or a form view; then they load the rules with queryExamines. Next
 * come parseExamine and parseReport or parsePlan, and queryOlapData last. The rule, report and
 * plan parsers are created lazily once per instance and keep adding to their maps, so later steps
 * read what earlier steps parsed. getRequest reads the examine parser's scope map directly, so
 * parseExamine must run before queryOlapData.
 */
package kd.epm.eb.business.examine.check;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.MemberSetExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.utils.FunctionExprServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.impl.RequestBudgetImpl;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * examine check calculate logic
 */
public abstract class AbstractExamineCheck implements IExamineCheck {
	
	public final static Log log							= LogFactory.getLog(RequestBudgetImpl.class);
	
	/**	关联表格实例	**/
	private IFormView view								= null;
	
	/**Getter/Setter**/
	public IFormView getView() {
		return view;
	}

	/**
	 * When a view is set, loadDynamicReport draws each template's page panel against it and reads
	 * members from the spread manager; when it is null, it takes the view-less path and reads the
	 * members quoted by the template.
	 */
	public void setView(IFormView view) {
		this.view = view;
	}
	
	/**	模型ID	**/
	private Long modelId								= null;
	/**
	 * Passed into each QueryRequest, into the non-leaf rule lookup and into each BgTemplate built
	 * while the reports are parsed.
	 */
	protected void setModelId(Long modelId) {this.modelId = modelId;}
	protected Long getModelId() {return this.modelId;}
	
	/**	模型信息	**/
	private transient IModelCacheHelper model			= null;
	/**
	 * Must be set before any parsing or querying; it supplies dimensions, members, dataset
	 * dimension lists and the model object that function expressions run against.
	 */
	protected void setModel(IModelCacheHelper model) {this.model = model;}
	protected IModelCacheHelper getModel() {
		return this.model;
	}
	
	/**	报表主体ID	**/
	private Set<Long> reportIds							= null;
	/**
	 * Holds report process ids for the report triggers but plan ids under EXAMINE_PLAN_CHECK,
	 * since queryExamines and PlanParse both read this same field; getRequest builds no requests
	 * while it is null.
	 */
	protected void setReportIds(Set<Long> reportIds) {this.reportIds = reportIds;}
	protected Set<Long> getReportIds() {return reportIds;}
	
	/**	选中的控制规则ID	**/
	private Set<Long> examineIds						= null;
	/**
	 * Read only for EXAMINE_CHECK; queryExaminesByPlanIds replaces it with the examine ids found
	 * in the plans.
	 */
	protected void setExamineIds(Set<Long> examineIds) {this.examineIds = examineIds;}
	protected Set<Long> getExamineIds() {return this.examineIds;}
	
	/**	控制规则信息	**/
	private Map<Long, Map<String, Object>> examines		= new HashMap<>(16);
	/**
	 * Examine id to its record map; filled by the query methods and parsed by ExamineParse.parse.
	 */
	protected Map<Long, Map<String, Object>> getExamines() {return this.examines;}
	
	/** 控制表达式 **/
	protected Map<String, IExpress> examineExprs = new HashMap<String, IExpress>(16);

	/**
	 * Keys are the examine id as text under EXAMINE_CHECK, and "reportId_examineId" for every
	 * other trigger, for example "11_900".
	 */
	protected Map<String, IExpress> getExamineExprs() {
		return this.examineExprs;
	}

	/**	报表实体的信息	**/
	private Map<Long, Map<String, Object>> reportMap	= new HashMap<>(16);
	/**
	 * Report process id to its row holding "id" and "template.id".
	 */
	protected Map<Long, Map<String, Object>> getReportMap() {return this.reportMap;}
	
	/**	方案	**/
	private Map<Long, Map<String, Object>> planMap		= new HashMap<>(16);
	protected Map<Long, Map<String, Object>> getPlanMap() {return this.planMap;}
	
	/**	报表与控制规则的对应关系	**/
	private Map<Long, Set<Long>> rptRefExamineMap		= new HashMap<>(16);
	/**
	 * Report id (or plan id under plan checks) to the ids of the examines that apply to it.
	 */
	protected Map<Long, Set<Long>> getRptRefExamineMap() {return this.rptRefExamineMap;}
	
	/**	立方体数据	**/
	private Map<Long, Map<Long, BgData>> olapDataMap	= null;
	/**
	 * Dataset id to dimension key to cell; queryOlapData returns this shape, and the caller stores
	 * it here.
	 */
	public Map<Long, Map<Long, BgData>> getOlapDataMap() {return this.olapDataMap;}
	public void setOlapDataMap(Map<Long, Map<Long, BgData>> olapDataMap) {this.olapDataMap = olapDataMap;}
	
	
	/**	立方体维度有效成员	**/
	private Map<Long, Map<String, Set<String>>> olapMemberMap	= new HashMap<>(16);
	/**
	 * Dataset id to dimension number to the members seen in returned numeric cells; a dimension
	 * maps to null when no request for that dataset returned cells.
	 */
	public Map<Long, Map<String, Set<String>>> getOlapMemberMap() {return this.olapMemberMap;}
	
	
	/**
	 * 	procedure structure
	 */
	protected AbstractExamineCheck() {}
	
	/**
	 * query examines
	 * @param triggerEvent : trigger type
	 */
	public void queryExamines(final TriggerEventEnum triggerEvent) {
		// Any other trigger loads nothing, so the examine maps stay empty.
		if (TriggerEventEnum.PREPARING_CHECK == triggerEvent || TriggerEventEnum.BUDGET_TABLE_SUBMIT == triggerEvent) {
			queryExaminesByReport(this.reportIds);
		} else if (TriggerEventEnum.EXAMINE_CHECK == triggerEvent){
			queryExamines(this.examineIds);
		} else if (TriggerEventEnum.EXAMINE_PLAN_CHECK == triggerEvent) {
			queryExaminesByPlanIds(this.reportIds);
		}
	}
	
	
	/**
	 * query examine by plans
	 * @param planIds
	 */
	private void queryExaminesByPlanIds(final Set<Long> planIds) {
		QFilter[] qFilters  = new QFilter("id", "in", planIds).toArray();
		Collection<Map<String, Object>> plansMap = null;
		
		try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), 
				"eb_examineplan", 
				"id,entryentity.examine_id,name", 
				qFilters, 
				null)){
			// The query selects the entry field, so each plan yields one row per examine entry.
			plansMap = CommonServiceHelper.transDataSet(ds);
		}
		// Replaces any preset examine ids with those found in the plans.
		this.examineIds = new HashSet<>(16);
		if(plansMap!=null && !plansMap.isEmpty()) {
			for (Map<String, Object> plan : plansMap) {
				// A plan with several entries is put once per row, so the map keeps the last row
				// read for that plan.
				this.getPlanMap().put((Long)plan.get("id"), plan);
				this.examineIds.add(Long.valueOf(plan.get("entryentity.examine_id").toString()));
				
				// Plan ids fill rptRefExamineMap in place of report ids, linking each plan to all
				// of its examine entries.
				long keyId = ((Long)plan.get("id"));
				if(this.rptRefExamineMap.get(keyId) == null) {
					this.rptRefExamineMap.put(keyId, new HashSet<>());
				}
				this.getRptRefExamineMap().get(keyId).add(Long.valueOf(plan.get("entryentity.examine_id").toString()));
			}
		}
		// Runs even when no plan rows were found, so the lookup then gets an empty id set.
		Collection<Map<String, Object>> _examines = ExamineServiceHelper.query(this.examineIds);
		if( _examines != null ){
			for( Map<String, Object> _examine : _examines ){
				this.examines.put((Long)_examine.get("id"), _examine);
			}
		}
		
	}
	
	
	/**
	 * 	query examine by report
	 * @param reportIds
	 */
	@SuppressWarnings("unchecked")
	protected void queryExaminesByReport(final Set<Long> reportIds) {
		// Leaves reportMap, examines and rptRefExamineMap untouched for an empty or null input.
		if( reportIds == null || reportIds.isEmpty() ) return ;
		
		Collection<Map<String, Object>> reportsMap = new ArrayList<>(16);
		Collection<Map<String, Object>> ebReportsMap = null;
		Collection<Map<String, Object>> _examines = null;
		Map<Long, Set<Long>> templateIdMap	= new HashMap<Long, Set<Long>>(16);
		Set<Long> reportIdSet				= null;
		
		try(DataSet ds = QueryServiceHelper.queryDataSet("examineCheck", 
				"eb_reportprocess", 
				"id, template.id", 
				new QFBuilder("id", "in", reportIds).toArrays(), 
				null) ){
			
			ebReportsMap = CommonServiceHelper.transDataSet(ds);
			if( ebReportsMap != null && !ebReportsMap.isEmpty() ){
				reportsMap.addAll(ebReportsMap);
			}
		}
		

		Long templateId, reportId;
		// template - reports
		for( Map<String, Object> report : reportsMap ){
			templateId = (Long)report.get("template.id");
			reportId = (Long)report.get("id");
			this.getReportMap().put(reportId, report);
			reportIdSet = templateIdMap.get(templateId);
			if( reportIdSet == null ){
				reportIdSet = new HashSet<>(16);
				templateIdMap.put(templateId, reportIdSet);
			}
			reportIdSet.add(reportId);
		}
		
		if( !templateIdMap.isEmpty() ){
			Set<Long> examineIds = null;
			// Each returned row carries one "ebtemplates.id", so an examine bound to two templates
			// comes back twice and is linked to the reports of both templates.
			_examines = queryExaminesByTemplate(templateIdMap.keySet());
			if( _examines != null ){
				for( Map<String, Object> _examine : _examines ){
					this.examines.put((Long)_examine.get("id"), _examine);
					templateId = (Long)_examine.get("ebtemplates.id");
					
					reportIdSet = templateIdMap.get(templateId);
					// A row whose template was not queried still leaves its examine in the
					// examines map, but links it to no report.
					if( reportIdSet == null ){
						continue;
					}
					for( Long _reportId : reportIdSet ){
						examineIds = this.getRptRefExamineMap().get(_reportId);
						if( examineIds == null ){
							examineIds = new HashSet<>(16);
							this.getRptRefExamineMap().put(_reportId, examineIds);
						}
						examineIds.add((Long)_examine.get("id"));
					}
				}
			}
		}
	}

	/**
	 * 	query examine by template
	 * 
	 * @param tempalteIds : template ids
	 * 
	 * @return : examines
	 */
	protected Collection<Map<String, Object>> queryExaminesByTemplate(final Set<Long> tempalteIds){
		// Protected hook so subclasses can change how template-bound examines are found.
		return ExamineServiceHelper.queryByTemplate(tempalteIds);
	}
	
	/**
	 * query examine by ids
	 * 
	 * @param examineIds
	 */
	@SuppressWarnings("unchecked")
	protected void queryExamines(final Set<Long> examineIds){
		// Does nothing for a null or empty id set.
		if( examineIds == null || examineIds.isEmpty() ) return ;
		
		Collection<Map<String, Object>> examineList = ExamineServiceHelper.query(examineIds);
		
		if( examineList != null ){
			//copy
			for( Map<String, Object> _examine : examineList ){
				List<Long> templateIds = new LinkedList<>();
				if( (Long)_examine.get("ebtemplates.fbasedataid") != 0L ) 
					templateIds.add((Long)_examine.get("ebtemplates.fbasedataid"));
				_examine.put("ebtemplates.fbasedataid", templateIds);
			}
			
			List<Long> newTemplateIds = null;
			List<Long> oldTemplateIds = null;
			// Rows with the same examine id are merged: the first row is kept and later rows add
			// their template ids to its list; for example rows (7, template 3) and (7, template 4)
			// leave examine 7 with [3, 4].
			for( Map<String, Object> _examine : examineList ){
				if(this.examines.get((Long)_examine.get("id")) != null ){
					newTemplateIds = (List<Long>)_examine.get("ebtemplates.fbasedataid");
					oldTemplateIds = (List<Long>)this.examines.get((Long)_examine.get("id")).get("ebtemplates.fbasedataid");
					oldTemplateIds.addAll(newTemplateIds);
				}else{
					this.examines.put((Long)_examine.get("id"), _examine);
				}
			}
		}
	}

	/**
	 * query olap datas
	 * @param exMemberMaps : examine scope members and examine members
	 * @param rptMemberMap : report members
	 * @param dimemsionViews : viewIds
	 * 
	 * @return multipe datasets
	 */
	protected Map<Long, Map<Long, BgData>> queryOlapData(final Map<String, Set<String>>[] exMemberMaps, 
														 final Map<String, Set<String>> rptMemberMap,
														 final Map<String, Long> dimemsionViews){
		// Returns null, not an empty map, when either member map is missing.
		if (exMemberMaps == null || rptMemberMap == null) {
			return null;
		}
		
		// Index 0 holds the rule scope members and index 1 the formula members, in the order
		// parseExamine builds them.
		Map<String, Set<String>> exScopeMemberMap = exMemberMaps[0];
		Map<String, Set<String>> exMemberMap = exMemberMaps[1];

		Map<Long, Map<Long, BgData>> olapDatas = new HashMap<Long, Map<Long, BgData>>(16);
		Map<Long, BgData> datasetData = null;
		
		// 按照模型-multi dataset-RequestData
		List<QueryRequest> requests = getRequest(exMemberMap, exScopeMemberMap, rptMemberMap, dimemsionViews);
		
		for (QueryRequest request : requests) {
			
			// Dimension order from the dataset fixes the order used to build each cell's key.
			Map<String, Dimension> dimensionMap = getModel().getDimensionMap(request.getDatasetId());
			String[] dimensions = getModel().getDimensionNums(request.getDatasetId());
			
			List<BGCell> bgCells;
			// When non-leaf rules cover the dataset, the cells come from a rule calculation that
			// filters by those rules; otherwise they come from a plain list query.
			if (request.getRules() != null && !request.getRules().isEmpty()) {
				AlgoCalcRequest algoCalcRequest = AlgoCalcRequest.of(request);
				algoCalcRequest.getOptions().setNeedFilterRule(true);
				bgCells = OlapCommService.getInstance().queryByRule(algoCalcRequest);
			} else {
				bgCells = OlapCommService.getInstance().queryList(request);
			}
			
			// Every dataset that gets a request is registered here, even when its query comes back
			// empty.
			Map<String, Set<String>> datasetMember = getOlapMemberMap().computeIfAbsent(request.getDatasetId(), k -> Maps.newHashMapWithExpectedSize(dimensions.length));

			// An empty result still registers the dataset, with an empty map. putIfAbsent keeps
			// data loaded by an earlier request for the same dataset. Dimensions without gathered
			// members are set to null in the member map, and sets gathered by earlier requests on
			// that dataset are kept.
			if (bgCells == null || bgCells.isEmpty()){
				olapDatas.putIfAbsent(request.getDatasetId(), new HashMap<>(16));

				for(String dimNumber : dimensions) {
					datasetMember.putIfAbsent(dimNumber, null);
				}
			} else {
				// Several requests can target one dataset (one per examine scope), so their cells
				// are merged into one map, sized for the first non-empty result.
				datasetData = olapDatas.computeIfAbsent(request.getDatasetId(), v -> Maps.newHashMapWithExpectedSize(bgCells.size()));
				for(BGCell cell : bgCells) {
					// Cells whose value is not a number are skipped, and their members are not
					// recorded either.
					if(cell.getValue() instanceof Number){
						BgData data = new BgData();
						data.setMemberMap(cell.getMemberMap());
						// The key is built from the cell's members in dataset dimension order, so
						// a later cell with the same members replaces an earlier one.
						data.setDimKey(BgDataUtils.calcKey(dimensions, data.getMembers(dimensions), dimensionMap));
						data.setValue(ConvertUtils.toDecimal(cell.getValue()));
						datasetData.put(data.getDimKey(), data);
						getDataMember(cell, dimensions, datasetMember);
					}
				}
			}
		}
		return olapDatas;
	}
	
	/**	根据控制指标，组装立方体查询参数	**/
	@SuppressWarnings("unchecked")
	protected List<QueryRequest> getRequest(Map<String, Set<String>> exMemberMap,
											Map<String, Set<String>> exScopeMemberMap,
											Map<String, Set<String>> rptMemberMap,
											Map<String, Long> dimemsionViews) {
		// Chooses the accounts to query: the scope ∩ report when both exist, else formula ∩
		// report, else whichever single set exists, trying formula, then scope, then report. For
		// example, scope {A1, A2} and report {A2, A3} give {A2}. With no account set at all, no
		// request is built.
		Dimension accountDim = getModel().getDimension(SysDimensionEnum.Account.getNumber());
		Member member = null;
		Long datasetId = null;
		Map<Long, Set<String>> datasetMap = Maps.newHashMapWithExpectedSize(16);
		Set<String> accounts = new LinkedHashSet<>();
		Set<String> exTmpSet = exMemberMap.get(SysDimensionEnum.Account.getNumber());
		Set<String> exScopeTmpSet = exScopeMemberMap.get(SysDimensionEnum.Account.getNumber());
		Set<String> rptTmpSet = rptMemberMap.get(SysDimensionEnum.Account.getNumber());
		if(exScopeTmpSet != null && rptTmpSet != null){
			accounts.addAll(exScopeTmpSet);
			accounts.retainAll(rptTmpSet);
		} else {
			if(exTmpSet != null && rptTmpSet != null){
				accounts.addAll(exTmpSet);
				accounts.retainAll(rptTmpSet);
			} else {
				if(exTmpSet != null){
					accounts.addAll(exTmpSet);
				} else if (exScopeTmpSet != null) {
					accounts.addAll(exScopeTmpSet);
				} else if (rptTmpSet != null) {
					accounts.addAll(rptTmpSet);
				}
			}
		}

		Set<String> tmpSet = null;
		// Groups accounts by the dataset their member belongs to; accounts with no dataset, or
		// dataset 0, are dropped.
		for (String account : accounts) {
			member = accountDim.getMember(account);
			datasetId = member.getDatasetId();
			if(datasetId == null || datasetId == 0L){
				continue;
			}
			tmpSet = datasetMap.computeIfAbsent(datasetId, k -> new LinkedHashSet<>());
			tmpSet.add(account);
		}

		List<QueryRequest> requests = new ArrayList<>(datasetMap.size());
		QueryRequest queryRequest;

		Set<String> exMemberSet = null;
		Set<String> exScopeMemberSet = null;
		Set<String> rptMemberSet = null;
		Set<String> querySet = null;

		boolean hasQuery = true;
		// These are the per-examine scope maps left by parseExamine; one request is built per
		// dataset and per examine, so with no parsed examines the list stays empty.
		Map<Long, Map<String, Set<String>>> exScopeMemberMap1 = getExamineParse().getExScopeMemberMap();
		for(Map.Entry<Long, Set<String>> dataset : datasetMap.entrySet()){

			Map<String, Set<String>> _rptMembers = new HashMap<>(rptMemberMap.size());
			rptMemberMap.entrySet().forEach(e -> _rptMembers.put(e.getKey(), e.getValue()));
			_rptMembers.put(SysDimensionEnum.Account.getNumber(), dataset.getValue());
			// The rules are looked up once per dataset against the full report members and shared
			// by every request for that dataset.
			List<RuleDto> rules = RuleFindService.getInstance().findNotLeafRuleByScope(getModelId(), dataset.getKey(), rptMemberMap);
			for(Map<String,  Set<String>> map : exScopeMemberMap1.values()){
				Map<String, Set<String>> memberInfo = Maps.newHashMapWithExpectedSize(16);
				hasQuery = true;
				datasetId = dataset.getKey();
				String[] dimNumbers = getModel().getDimensionNums(datasetId);
				SelectCommandInfo command = new SelectCommandInfo();
				command.addDims(dimNumbers);
				for(String dimNumber : dimNumbers) {
					querySet = new LinkedHashSet<>();
					exMemberSet = exMemberMap.get(dimNumber);
					exScopeMemberSet = map.get(dimNumber);
					rptMemberSet = rptMemberMap.get(dimNumber);
					// The account dimension always takes the accounts grouped under this dataset,
					// whatever the rule or report says.
					if(SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
							querySet.addAll(dataset.getValue());
					}else if(exScopeMemberSet != null && rptMemberSet != null){
						querySet.addAll(exScopeMemberSet);
						if(rptMemberSet != null && !rptMemberSet.isEmpty()){
							querySet.retainAll(rptMemberSet);
						}
						if(exMemberSet != null && !exMemberSet.isEmpty()){
							querySet.addAll(exMemberSet);
						}
					} else if (exScopeMemberSet != null) {
						querySet = new HashSet<>(exScopeMemberSet);
					}else if(exMemberSet != null){
						querySet = new HashSet<>(exMemberSet);
					} else if(rptMemberSet != null){
						querySet = new HashSet<>(rptMemberSet);
					} else {   // query all leaf member
						Dimension dimension = getModel().getDimension(dimNumber);
						List<Member> members = dimension.getAllMembers();
						for (Member _member : members) {
							if (_member.isLeaf()){
								querySet.add(_member.getNumber());
							}
						}
					}

					// no member to query for this dimension, or no report: skip the request
					if (querySet.isEmpty() || getReportIds() == null ) {
						// Breaking leaves later dimensions unread; one empty dimension drops the
						// whole request for this examine scope.
						hasQuery = false;
						break;
					} else if(querySet.size() > 0){
						memberInfo.put(dimNumber, querySet);
					}
				}
				if(hasQuery) {
					Long busModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
					// Loads view ids from the dataset's business model only when the caller passed
					// none; later iterations reuse what was loaded.
					if(dimemsionViews == null || dimemsionViews.isEmpty()){
						dimemsionViews = BusinessModelServiceHelper.getViewIds(busModelId);
					}
					// The member map holds one non-empty set per dataset dimension, because any
					// empty set already dropped the request.
					queryRequest = new QueryRequest(getModelId(), datasetId, memberInfo);
					queryRequest.setRules(rules);
					requests.add(queryRequest);
				}
			}
		}
		return requests;
	}
	
	/**
	 * Adds each cell's member to the set for its dimension; computeIfAbsent also replaces a null
	 * left by an empty earlier request with a new set.
	 */
	protected void getDataMember(BGCell cell, String[] dimensions, Map<String, Set<String>> olapMemberMap) {
		if (cell == null || dimensions == null) {
			return ;
		}
		
		Set<String> memberSet = null;
		for (Map.Entry<String, String> entry : cell.getMemberMap().entrySet()) {
			String dimNumber = entry.getKey();
			memberSet = olapMemberMap.computeIfAbsent(dimNumber, k -> Sets.newLinkedHashSet());
			memberSet.add(entry.getValue());
		}
	}
	
	/**
	 * 	to parse control rule
	 *  return two of maps in array, the frist is controll scope member, the second is 
	 *  				control formula, record examine members
	 * @param triggerEvent
	 */
	protected Map<String, Set<String>>[] parseExamine(final TriggerEventEnum triggerEvent){

		// Both maps merge the members of all examines by dimension; for example scope Entity {E1}
		// from one examine and Entity {E2} from another give memberMap[0] Entity {E1, E2}.
		@SuppressWarnings("unchecked")
		Map<String, Set<String>>[] memberMap = new Map[] {new HashMap<>(32),new HashMap<>(32)};
		// The parser is cached per instance, so a second call adds to the same per-examine maps
		// and overwrites expressions with the same key.
		this.getExamineParse().parse(this.examines, triggerEvent);
		
		Map<Long, Map<String, Set<String>>> exScopeMemberMap = this.getExamineParse().getExScopeMemberMap();

		Map<Long, Map<String, Set<String>>> exMemberMap = this.getExamineParse().getExMemberMap();

		// When no formula members were parsed, both maps come back empty, even if scopes were
		// found.
		if(exMemberMap == null || exMemberMap.isEmpty()){
			return memberMap;
		}
		Map.Entry<String, Set<String>> entry = null;
		Set<String> memberSet = null;
		Iterator<Map.Entry<String, Set<String>>> iter;

		for( Map<String, Set<String>> _memberMap : exScopeMemberMap.values() ) {
			iter = _memberMap.entrySet().iterator();
			while (iter.hasNext()) {
				entry = iter.next();
				memberSet = memberMap[0].computeIfAbsent(entry.getKey(), f -> Sets.newLinkedHashSet());
				memberSet.addAll(entry.getValue());
			}
		}
		for( Map<String, Set<String>> _memberMap : exMemberMap.values() ) {
			iter = _memberMap.entrySet().iterator();
			while (iter.hasNext()) {
				entry = iter.next();
				memberSet = memberMap[1].computeIfAbsent(entry.getKey(), f -> Sets.newLinkedHashSet());
				memberSet.addAll(entry.getValue());
			}
		}
		return memberMap;
	}

	private ExamineParse examineParse		= null;
	/**
	 * One parser per check instance; its maps are read later by getRequest.
	 */
	protected ExamineParse getExamineParse(){
		if( this.examineParse == null ){
			this.examineParse = new ExamineParse();
		}
		return this.examineParse;
	}

	/**
	 * 	control rule parse
	 */
	class ExamineParse{

		/**
		 * Keeps two maps of examine id to dimension to members: one from the formula and one from
		 * the range setting.
		 */
		public ExamineParse(){}
		
		/** 校验规则中，对个性化数据的引用集合 **/
		private Map<Long, Map<String, Set<String>>>	exMemberMap = new HashMap<Long, Map<String,Set<String>>>(16);
		
		public Map<Long, Map<String, Set<String>>> getExMemberMap() {
			return Collections.unmodifiableMap(this.exMemberMap);
		}
		
		/** 校验规则的控制成员集合 **/
		private Map<Long, Map<String, Set<String>>> 					exScopeMemberMap = new HashMap<Long, Map<String,Set<String>>>(16);
		
		
		/**
		 * return result
		 * @return
		 */
		public Map<Long, Map<String, Set<String>>> getExScopeMemberMap(){
			return Collections.unmodifiableMap(this.exScopeMemberMap);
		}
		
		
		/**
		 * parse
		 */
		public void parse(final Map<Long, Map<String, Object>> examines, final TriggerEventEnum triggerEvent) {
			// Under EXAMINE_CHECK each formula is parsed once; otherwise it is parsed once per
			// report in the reportIds field, which must then be set, and the last parsed copy is
			// what gets walked for members.
			if( examines == null || examines.isEmpty() ) return ;
			
			Long examineId = null;
			Map<String, Object> examine = null;
			Map.Entry<Long, Map<String, Object>> entry = null;
			Iterator<Map.Entry<Long, Map<String, Object>>> exIter = null;
			
			exIter = examines.entrySet().iterator();
			IExpress expr = null;
			while(exIter.hasNext()){
				entry = exIter.next();
				examineId = entry.getKey();
				examine = entry.getValue();
				if (TriggerEventEnum.EXAMINE_CHECK == triggerEvent) {
					expr	= (ExamineServiceHelper.switchFormulaStr2Express((String)examine.get("formula")));
					examineExprs.put(String.valueOf(examineId), expr);
				} else {
					for (Long reportId : reportIds) {
						expr	= (ExamineServiceHelper.switchFormulaStr2Express((String)examine.get("formula")));
						examineExprs.put(reportId + "_" + examineId, expr);
					}
				}
				// Formula members go into exMemberMap, and range members into exScopeMemberMap on
				// the next call.
				parseExpr(examineId, expr, false);
				
				parseExpr(examineId, ExamineServiceHelper.switchDimRange2Express((String)examine.get("rangediminfo")), true);
				
			}
		}

		@SuppressWarnings("unchecked")
		private void parseExpr(final Long examineId, Map<String, List<IExpress>> scopes, boolean hasScope) {
			
			// The per-examine map is created before the empty check, so every parsed examine gets
			// a scope entry, even an empty one, and getRequest still builds a request for it.
			Map<String, Set<String>> memberMap = this.getExamineDataMap(examineId, hasScope);
			
			if( examineId == null || scopes == null || scopes.isEmpty() ) return ;
			
			String dimNumber = null;
			List<IExpress> scope = null;
			Map.Entry<String, List<IExpress>> entry = null;
			Iterator<Map.Entry<String, List<IExpress>>> iter = null;
			
			iter = scopes.entrySet().iterator();
			while(iter.hasNext()){
				entry = iter.next();
				dimNumber = entry.getKey();
				scope = entry.getValue();
				
				if( scope == null || scope.isEmpty() ) continue;

				Set<String> memberSet = this.getExamineDataSet(dimNumber, memberMap);
				if( memberSet == null ) continue;
				
				// Member, member set and member group expressions add their numbers directly; a
				// function expression is run against the model, and its members are used only when
				// it returns a map; any other kind adds nothing.
				for ( IExpress expr : scope ){
					if( expr instanceof MemberExpr ){
						MemberExpr memberExpr	= ((MemberExpr)expr);
						memberSet.add(memberExpr.getNumber());
					}else if( expr instanceof MemberSetExpr ){
						MemberSetExpr memberSetExpr = ((MemberSetExpr)expr);
						memberSet.addAll(memberSetExpr.getMembers());
					}else if( expr instanceof MemberGroupExpr ){
						MemberGroupExpr memberGroupExpr = ((MemberGroupExpr)expr);
						for( MemberExpr _expr : memberGroupExpr.getMembers() ){
							memberSet.add(_expr.getNumber());
						}
					}else if( expr instanceof FunctionExpr ){
						FunctionExpr functionExpr	= ((FunctionExpr)expr);
						
						Object obj = FunctionExprServiceHelper.run(functionExpr, AbstractExamineCheck.this.getModel().getModelobj());
						if( obj instanceof Map ){
							Map<String, Member> _memberMap = (Map<String, Member>)obj;
							
							for( Member member : _memberMap.values() ){
								memberSet.add(member.getNumber());
							}
						}
					}
				}
			}
		}

		/**
		 * Only a binary expression is walked, so a formula that is a single member or function
		 * adds no members.
		 */
		private void parseExpr(final Long examineId, IExpress expr, boolean hasScope){
			if( examineId == null || expr == null ) return ;
			
			if( expr instanceof BinaryExpr ){
				parseExpr(examineId, (BinaryExpr)expr, hasScope);
			}
		}

		/**
		 * Walks both sides recursively and records each member and member group leaf under its own
		 * dimension; other leaf kinds are ignored.
		 */
		private void parseExpr(final Long examineId, BinaryExpr expr, boolean hasScope) {

			if( examineId == null || expr == null ) return ;
			
			if( (expr.getLeft() instanceof BinaryExpr) ){
				parseExpr(examineId, (BinaryExpr)expr.getLeft(), hasScope);
			}
			else if( (expr.getLeft() instanceof MemberGroupExpr) ){
				parseExpr(examineId, (MemberGroupExpr)expr.getLeft(), hasScope);
			}
			else if( (expr.getLeft() instanceof MemberExpr) ){
				parseExpr(examineId, (MemberExpr)expr.getLeft(), hasScope);
			}
			
			if( (expr.getRight() instanceof BinaryExpr) ){
				parseExpr(examineId, (BinaryExpr)expr.getRight(), hasScope);
			}
			else if( (expr.getRight() instanceof MemberGroupExpr) ){
				parseExpr(examineId, (MemberGroupExpr)expr.getRight(), hasScope);
			}
			else if( (expr.getRight() instanceof MemberExpr) ){
				parseExpr(examineId, (MemberExpr)expr.getRight(), hasScope);
			}
		}

		private void parseExpr(final Long examineId, MemberGroupExpr expr, boolean hasScope) {
			if( examineId == null || expr == null ) return ;
			
			Map<String, Set<String>> memberMap = this.getExamineDataMap(examineId, hasScope);
			
			for( MemberExpr _expr : expr.getMembers() ){
				parseExpr(_expr, memberMap);
			}
		}
		
		private void parseExpr(final Long examineId, MemberExpr expr, boolean hasScope) {
			if( examineId == null || expr == null ) return ;
			
			Map<String, Set<String>> memberMap = this.getExamineDataMap(examineId, hasScope);

			parseExpr(expr, memberMap);
		}

		/**
		 * Records the member number under the dimension it names, creating the set the first time.
		 */
		private void parseExpr(MemberExpr expr, Map<String, Set<String>> memberMap){
			if( expr == null || memberMap == null) return ;
			Set<String> memberSet = memberMap.get(expr.getDimNumber());
			if( memberSet == null ){
				memberSet = new HashSet<>(16);
				memberMap.put(expr.getDimNumber(), memberSet);
			}
			memberSet.add(expr.getNumber());
		}

		/**
		 * Creates the examine's map in the scope or formula map on first use and returns the same
		 * instance afterwards.
		 */
		private Map<String, Set<String>> getExamineDataMap(final Long examineId, boolean hasScope) {
			Map<String, Set<String>> memberMap = hasScope ? this.exScopeMemberMap.get(examineId) : this.exMemberMap.get(examineId);
			if( memberMap == null ){
				memberMap = new HashMap<>(16);
				if(hasScope) {
					this.exScopeMemberMap.put(examineId, memberMap);
				}else{
					this.exMemberMap.put(examineId, memberMap);
				}
			}
			return memberMap;
		}
		
		/**
		 * Returns null only when the dimension number or map is null; otherwise the set is created
		 * on first use.
		 */
		private Set<String> getExamineDataSet(final String dimNumber, final Map<String, Set<String>> memberMap){
			if( dimNumber == null || memberMap == null ) return null;
			Set<String> memberSet = memberMap.get(dimNumber);
			if( memberSet == null ){
				memberSet = new HashSet<>(16);
				memberMap.put(dimNumber, memberSet);
			}
			return memberSet;
		}
	}
	
	private ReportParse reportParse			= null;
	
	/**
	 * 	return ReportParse
	 * @return
	 */
	protected ReportParse getReportParse(){
		// One report parser per instance, so report members keep building up across calls.
		if( this.reportParse == null )
			this.reportParse = new ReportParse();
		return this.reportParse;
	}
	
	/**
	 * 	return dynamic report
	 * @param reportChoosedDims 
	 * 
	 * @return
	 */
	protected Map<String, Set<String>> parseReport(Map<String, Set<String>> reportChoosedDims, final TriggerEventEnum triggerEvent){
		// Merges every report's members by dimension; for example report 11 Entity {E1} and report
		// 12 Entity {E2} give {Entity: {E1, E2}}.
		Map<String, Set<String>> memberMap = new HashMap<>(2048);

		if( reportIds == null || reportIds.isEmpty() ) return memberMap;
		
		// The parser returns its own map, so the page dimension step below changes the parser's
		// stored members as well.
		Map<Long, Map<String, Set<String>>> rptMemberMap = this.getReportParse().parse(reportIds, triggerEvent);
		
		if (rptMemberMap == null) {
			return memberMap;
		}
		// Only report-driven triggers apply the page dimensions the user chose.
		if(TriggerEventEnum.BUDGET_TABLE_SUBMIT == triggerEvent || TriggerEventEnum.PREPARING_CHECK == triggerEvent){
			this.addPageDimsToRptMember(rptMemberMap, reportChoosedDims);
		}
		if(rptMemberMap.isEmpty()) {
			return memberMap;
		}
		
		Map.Entry<String, Set<String>> entry = null;
		
		Set<String> memberSet = null;
		
		Iterator<Map.Entry<String, Set<String>>> iter = null;
		
		for( Map<String, Set<String>> _memberMap : rptMemberMap.values() ){
			
			iter = _memberMap.entrySet().iterator();
			
			while(iter.hasNext()){
				
				entry = iter.next();
				
				memberSet = memberMap.get(entry.getKey());
				
				if( memberSet == null ){
					memberSet =  new HashSet<>(16);
					memberMap.put(entry.getKey(), memberSet);
				}
				
				memberSet.addAll(entry.getValue());

			}
		}
		
		return memberMap;
	}
	/**
	 * Returns an empty map when reportIds is unset; under plan checks reportIds holds plan ids,
	 * and their members are merged into one map.
	 */
	@SuppressWarnings("unused")
    
	/**
	 * 	parse plan members
	 * 
	 * @return
	 */
	protected Map<String, Set<String>> parsePlan(){
		if(reportIds == null || reportIds.isEmpty()) {
			return new HashMap<>();  			
		}
		
		Map<String,Set<String>> plansDimMembers = this.getPlanParse().parsePlanParse();
		return plansDimMembers;
	}
	private PlanParse planParse;
	protected PlanParse getPlanParse() {
		if(planParse == null) {
			planParse = new PlanParse();
		}
		return planParse;
	}
	
	
	/**
	 * For each chosen dimension, every report's set is replaced by the same set instance; for
	 * example choosing Year {FY1} sets Year to that set in all reports.
	 */
	private void addPageDimsToRptMember(Map<Long,Map<String,Set<String>>> rptMemberMap, Map<String, Set<String>> reportChoosedDims){
		if(reportChoosedDims == null || reportChoosedDims.isEmpty()){
			return;
		}
		for(Map<String, Set<String>> memberMap : rptMemberMap.values()){
			for(Map.Entry<String, Set<String>> reportChoosedDim : reportChoosedDims.entrySet()){
				memberMap.put(reportChoosedDim.getKey(), reportChoosedDims.get(reportChoosedDim.getKey()));
			}
		}
	}

	/**
	 * Keeps, for each plan id, the members its org, year, period and version entries name, plus
	 * all members of every other dimension.
	 */
	class PlanParse{
		/**	fid="" <维度,成员> 	**/
		private Map<Long, Map<String, Set<String>>> planMemberMap = new HashMap<>(16);
		
		/**
		 * return plan memberMap
		 * @return
		 */
		public Map<Long, Map<String, Set<String>>> getPlanMemberMap() {
			return Collections.unmodifiableMap(this.planMemberMap);
		}
		@SuppressWarnings("unused")

		public Map<String,Set<String>> parsePlanParse() {
			DBRoute epm = DBRoute.of("epm");
			StringBuilder sb = new StringBuilder();
			sb.append(" select t1.fid,t2.fbasedataid as EntityId ,t3.fbasedataid as YearId,t4.fbasedataid as PeriodId,t5.fbasedataid as VersionId ");
			sb.append(" from t_eb_examineplan t1 ");
			sb.append(" left join t_eb_examineplanorg t2 on t1.fid=t2.fid ");
			sb.append(" left join t_eb_examineplanfyear t3 on t1.fid=t3.fid ");
			sb.append(" left join t_eb_examineplanperiod t4 on t1.fid=t4.fid ");
			sb.append(" left join t_eb_examineplanversion t5 on t1.fid=t5.fid ");
			sb.append(" where t1.fid in ( ");
			// Each id is followed by a comma, and the last comma is then removed.
			reportIds.forEach(reportId -> sb.append(reportId).append(','));
			sb.deleteCharAt(sb.length()-1).append(" ) ");
			
			// Each name is both a dimension number and a column prefix, so "Entity" reads the
			// "EntityId" column.
			List<String> fieldNames = Arrays.asList("Entity", "Year", "Period", "Version" );
			// The left joins return one row per combination of org, year, period and version
			// entries, so a plan spans several rows.
			try(DataSet ds = DB.queryDataSet("examine_parsePlanParse", epm,sb.toString())){
				if(ds!=null) {
					while (ds.hasNext()) {
						Row row = ds.next();
						long fid = row.getLong("fid");
						
						for (String fieldName : fieldNames) {
							// The member is found by id; ids with no member in the model are
							// skipped.
							Member member = model.getDimension(fieldName).getMember(row.getLong(fieldName + "Id"));
							if(member != null) {
								String memberNumber = member.getNumber();
								if(planMemberMap.get(fid) == null) {
									planMemberMap.put(fid, new HashMap<>());
									if(planMemberMap.get(fid).get(fieldName) == null) {
										planMemberMap.get(fid).put(fieldName, new HashSet<>());
									}
									planMemberMap.get(fid).get(fieldName).add(memberNumber);
								} else {
									if(planMemberMap.get(fid).get(fieldName) == null) {
										planMemberMap.get(fid).put(fieldName, new HashSet<>());
									}
									planMemberMap.get(fid).get(fieldName).add(memberNumber);
								}
							}
						}
					}
				}
			}
			
			// Dimensions other than the four plan fields get all of their members, not only
			// leaves.
			String[] dimNumbers = model.getDimensionNums();
			Map<String, Set<String>> plansDimMembers= new HashMap<>(dimNumbers.length);
			Set<String> nullMemberDims =  new HashSet<>();
			
			for(String dimNumber : dimNumbers) {
				if(!fieldNames.contains(dimNumber)) {
					nullMemberDims.add(dimNumber);
				}
			}
			//应用级的context
			for(Map<String, Set<String>> memberMap : planMemberMap.values()) {
				for (String dimNumber : nullMemberDims) {
					model.getDimension(dimNumber).getAllMembers().forEach(member -> {
						if(memberMap.get(dimNumber) == null) {
							memberMap.put(dimNumber, new HashSet<>(16));
						}
						memberMap.get(dimNumber).add(member.getNumber());
					});
				}
			}
			//将所有的context解析到同一个上下文
			for(Map<String, Set<String>> memberMap : planMemberMap.values()) {
				for (Map.Entry<String, Set<String>> entry : memberMap.entrySet()) {
					if( plansDimMembers.get(entry.getKey()) == null){
						plansDimMembers.put(entry.getKey(),  new HashSet<>(16)); 
					}
					plansDimMembers.get(entry.getKey()).addAll(entry.getValue());
				}
			}
			
			return plansDimMembers;
		}
	}
	
	/**
	 * 	dynamic report parse
	 */
	class ReportParse{
		
		/**	fid="" <维度,成员> 	**/
		private Map<Long, Map<String, Set<String>>> rptMemberMap	= new HashMap<>(16);
		
		/**	return report members memberMap **/
		public Map<Long, Map<String, Set<String>>> getRptMemberMap() {return Collections.unmodifiableMap(this.rptMemberMap);}
		
		/**
		 * 	procedure structure
		 */
		public ReportParse() {}
		
		
		/**
		 * 	parse
		 * @param reportIds : report ids
		 */
		public Map<Long, Map<String, Set<String>>> parse(final Set<Long> reportIds, final TriggerEventEnum triggerEvent) {
			
			// empty report
			if( reportIds == null || reportIds.isEmpty() ) return rptMemberMap;
			
			// dynamic report
			loadDynamicReport(reportIds, triggerEvent);

			// Returns the parser's own map, which keeps the entries of earlier calls.
			return rptMemberMap;
		}

		/**
		 * 	return dynamic report
		 * @param reportIds
		 * @param triggerEvent
		 */
		@SuppressWarnings("unchecked")
		private void loadDynamicReport(final Set<Long> reportIds, final TriggerEventEnum triggerEvent) {
			if( reportIds == null || reportIds.isEmpty() ) return ;
			BgTemplate templateBaseInfo = null;
			// Grows across rows, so each report's panel gets the entity of every report read
			// before it as well.
			Map<String, Long> defaultDimMember = new HashMap<>(16);
			QFBuilder builder = new QFBuilder("id", "in", reportIds);
			// Loads each report process with its entity and the template fields needed to rebuild
			// the template model.
			try(DataSet ds = QueryServiceHelper.queryDataSet(
				 								"examineCheck",
												"eb_reportprocess", 
												"id, " +
														"entity.id" + 
														", " + "entity.number" + ", " +
														"template.dataset, " +
														"template.id, template.name, template.number, " +
														"template.templatetype, " +
														"template.data, template.templateCatalog.id, " +
														"template.varbaseforeb",
												builder.toArrays(), null)) {
				if(ds != null) {
					
					Row row 						= null;
					ITemplateModel templateModel 	= null;
					IEbSpreadManager ebSpreadManager = null;
					while( ds.hasNext() ){
						
						row = ds.next();
						templateModel 	= TemplateModelJSONUtil.parseITemplateModel(row.getString("template.data"));
						
						// Reports whose template data does not parse get no entry in the member
						// map.
						if ( templateModel == null ) continue;
						
						templateBaseInfo = new BgTemplate();
						templateBaseInfo.setId(row.getLong("template.id"));
						templateBaseInfo.setName(row.getString("template.name"));
						templateBaseInfo.setNumber(row.getString("template.number"));
						templateBaseInfo.setModelID(getModelId());
						templateBaseInfo.setCatalog(row.getLong("template.templateCatalog.id"));
						templateBaseInfo.setVarBase(row.getString("template.varbaseforeb"));
						templateBaseInfo.setDatasetID(row.getLong("template.dataset"));
						templateBaseInfo.setTemplatetype(row.getInteger("template.templatetype"));
						//模板基础
						templateModel.setTemplateBaseInfo(templateBaseInfo);
						
						// The spread manager is built from the template with a book named after
						// the template number.
						ebSpreadManager = new EbSpreadManager();
						IEBook ieBook = new EBook(new String[] { templateModel.getTemplateBaseInfo().getNumber() });
						ebSpreadManager.setEbook(ieBook);
						ebSpreadManager.buildReportManager(templateModel);
						defaultDimMember.put(row.getString("entity.number"), row.getLong("entity.id"));
						
						if (getView() != null){
							PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), templateModel, ebSpreadManager);
							pageViewPanelDraw.setDefaultDimMember(defaultDimMember);
							pageViewPanelDraw.buildWithOutView();

							// With a view, the members come from the spread manager after the page
							// panel is built.
							Map<String, Set<String>> memberMap = ebSpreadManager.getAlldimensionWithMembers();

							rptMemberMap.put(row.getLong("id"), memberMap);
						}else{
							PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw( templateModel, ebSpreadManager);
							pageViewPanelDraw.setDefaultDimMember(defaultDimMember);
							pageViewPanelDraw.buildWithOutView();
							
							// Without a view, the members are those quoted by the template model,
							// copied into sets.
							Map<String, Collection<String>> memberNumbers =  pageViewPanelDraw.getTemplateModel().retrieveQuoteMembers();
							Map<String, Set<String>> result = new HashMap<String, Set<String>>(memberNumbers.size());
							for (Map.Entry<String, Collection<String>> entry : memberNumbers.entrySet()) {
								result.put(entry.getKey(), entry.getValue().stream().collect(Collectors.toSet()));
							}

							rptMemberMap.put(row.getLong("id"), result);
						}

					}
				}
			}
		}

	}
	
	
	}
