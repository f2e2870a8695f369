/*
 * Resolves dimension variables in budget report templates into concrete member numbers, and loads
 * the variable values that a report scheme, task list or rule set assigns. Loaders read entry rows
 * and build a map from dimension number to a map keyed "varNumber!varName" holding the chosen
 * member number, or a set of numbers for rules. The getRealDimByVar overloads find the matching
 * entry, substitute its value, apply a "+n"/"-n" offset, or shift budget-period @NextY/@LastY
 * variables from the @BaseY value. The string path passes failures internally as "error!message"
 * strings that become VarException; the rule path throws directly.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless static helper: every method reads its inputs or the database afresh, so the only
 * shared state is the logger and the model cache reached through ModelCacheContext.
 */
public class ReportVarUtil {
	
	/**
	 * Written to only by getVarValueNoError, to record the exception it swallows.
	 */
	private static  Log log = LogFactory.getLog(ReportVarUtil.class);

	/**
	 * 由报表的维度变量，转为实际的成员编码
	 * @param modelid “打开报表”参数中的模型
	 * @param varNumber varNumber为报表上看到的变量编码，对于非变量或不用转换的变量编码，直接返回，对于要转换的，返回转换后的值，
	 * 如预算期间，上年为@LastY.LE1001，需要由当前选择的预算期间算出来，转为返回Y2017.LE1001的样子
	 * @param varDimenstion varNumber的维度编码
	 * @param varValues 维度的变量当前值，此值在构造“打开报表”参数的时候算出来传进来，方便后面使用
	 * @return 变量代表的成员编码
	 */
	public static String getRealDimByVar(Long modelid,String varNumber,String varDimenstion,Map<String,Map<String,String>> varValues){
		// Defaults to the input so that non-variables, and calls made without variable values,
		// pass through unchanged.
		String returnStr = varNumber;
		
		if(!TemplateVarCommonUtil.checkIsVar(varNumber, varDimenstion)){
			return returnStr;
		}
		
		// A null map is what the loaders return when variables are switched off or not requested,
		// so the raw number is kept rather than raising an error.
		if(varValues == null){
			return returnStr;
		}
		
		// "taskInfo!" is not a dimension: getVarValueByTaskList stores the task id, task pack name
		// and first related sub-task name under it, so that error messages can point at the task
		// to edit.
		Map<String,String> varValueMap = varValues.get(varDimenstion);
		Map<String,String> taskInfo = varValues.get("taskInfo!");

		String msg = "";
		// Reaching here means the template uses a variable that has no entry for its dimension.
		// With task context, the message tells the user to remove the template from the named
		// sub-task; otherwise it asks for the value to be set on the scheme.
		if(varValues == null || varValueMap ==null ||  varNumber == null){
			if(taskInfo != null){
				msg = ResManager.loadResFormat("%1预算模板增加【%2】维度的变量【%3】没有成功，请从任务包名称为【%4】的子任务【%5】中移除该预算模板后，再设置变量。",
						"ReportVarUtil_1", "epm-eb-spread", "", varDimenstion, varNumber, taskInfo.get("taskPackName"), taskInfo.get("relFirstSubTaskName"));
				throw new VarException(msg);
			}
			msg =ResManager.loadResFormat("报表上设置的%1维度变量%2没有设置值，请在方案中设置。", "ReportVarUtil_0", "epm-eb-spread", varDimenstion, varNumber);
			throw new VarException(msg);
		}
		// The message is built in advance and passed down, because getVarValue embeds it in an
		// "error!..." string instead of throwing.
		if(taskInfo == null){
			msg = ResManager.loadResFormat("报表上设置的%1维度变量%2没有设置值，请在方案中设置。", "ReportVarUtil_0", "epm-eb-spread", varDimenstion, varNumber);
		}else{
			msg = ResManager.loadResFormat("%1预算模板增加【%2】维度的变量【%3】没有成功，请从任务包名称为【%4】的子任务【%5】中移除该预算模板后，再设置变量。",
					"ReportVarUtil_1", "epm-eb-spread", "", varDimenstion, varNumber, taskInfo.get("taskPackName"), taskInfo.get("relFirstSubTaskName"));
		}
		returnStr = getVarValue(modelid,varNumber,varValueMap,varDimenstion,msg);
		// varHasError treats null, or any "!" in the result, as failure. The segment after the
		// first "!" is the user message produced by getErrInfo or by the out-of-range branch of
		// getVarValue.
		if(varHasError(returnStr)){
			returnStr = returnStr.split("!")[1];
			throw new VarException(returnStr);
		}
		
		return returnStr;
	}

	/**
	 * 流程规则需要支持变量
	 * @param varList  变量定义集合，按number匹配并读取offset
	 */
	public static Set<String> getRealDimByVar(Long modelid, String varNumber, String varDimenstion, Map<String,Map<String,Set<String>>> varValues, String msg, DynamicObjectCollection varList){
		Set<String> returnStr = new HashSet<>(16);

		// A non-variable resolves to a one-element set holding the input.
		if(!TemplateVarCommonUtil.checkIsVar(varNumber, varDimenstion)){
			returnStr.add(varNumber);
			return returnStr;
		}

		if(varValues == null){
			returnStr.add(varNumber);
			return returnStr;
		}

		Map<String,Set<String>> varValueMap = varValues.get(varDimenstion);
		// msg is a format pattern with two %s slots, filled with the dimension and the variable
		// number here and in every throw on this path.
		if(varValues == null || varValueMap == null ||  varNumber == null){
			throw new VarException(String.format(msg, varDimenstion,varNumber));
		}
		// Unlike the string overload, failures on this path throw VarException instead of
		// returning error markers.
		returnStr = getVarValueByRule(modelid,varNumber,varValueMap,varDimenstion, msg, varList);

		return returnStr;
	}
	
	/**
	 * The rule variant with the model's budget period variables read here.
	 */
	public static Set<String> getRealDimByVar(Long modelid, String varNumber, String varDimenstion, Map<String,Map<String,Set<String>>> varValues, String msg){
		// Loads all of the model's budget-period variables once (number and offset), so
		// getRealNumberByRule can look up offsets in memory for each base value instead of
		// querying once per value.
		DynamicObjectCollection varList = QueryServiceHelper.query("eb_periodvariable", "offset,number", new QFilter("model", "=", modelid)
				.and("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber()).toArray());
		return getRealDimByVar(modelid, varNumber, varDimenstion, varValues, msg, varList);
	}

	/**
	 * Report processes read variables from the report scheme assignment; every other type falls
	 * through to task processes. processId is therefore a scheme-assignment id or a task-process
	 * id, and varFlagStr must be "1" or both paths return null.
	 */
	public static Map<String, Map<String, String>> getVarValues(String processType,Long modelId,Long processId,String varFlagStr) {
		if(ProcessTypeEnum.REPORT.getNumber().equals(processType)){
			return getVarValueFromRptScheme(modelId,processId,varFlagStr);
		}
		return getVarValueFromTask(modelId,processId,varFlagStr);
	}

	public static Map<String, Map<String, String>> getVarValues(String processType,Long modelId,Long taskListId) {

		// Here processType is a numeric index string. A non-numeric value makes Integer.parseInt
		// throw NumberFormatException, and types other than report or task yield null.
		if(ProcessTypeEnum.REPORT.getIndex() == Integer.parseInt(processType)){
			return getVarValueFromRptScheme(modelId,taskListId);
		}else if(ProcessTypeEnum.TASK.getIndex() == Integer.parseInt(processType)){
			return getVarValueFromTaskList(modelId, Collections.singletonList(taskListId));
		}else{
			return null;
		}
	}

	public static Map<String, Map<String, Set<String>>> getVarValuesByRule(String processType, Long modelId) {
		// Rule processes read rule-variable rows of type "1" and examine processes read rows of
		// type "2"; any other index returns null.
		if(ProcessTypeEnum.RULE.getIndex() == Integer.parseInt(processType)){
			return getVarValueFromRuleList(modelId,"1");
		}else if(ProcessTypeEnum.EXAMINE.getIndex() == Integer.parseInt(processType)){
			return getVarValueFromRuleList(modelId,"2");
		}else{
			return null;
		}
	}

	public static Map<String, Map<String, String>> getVarValueByTaskList(Long modelId, Long taskListId, Long templateId) {
		// The task-list map is never null here, because getVarValueFromTaskList builds a new
		// HashMap even when nothing is found, so the "taskInfo!" entry can always be added.
		Map<String, Map<String, String>> varValueFromTaskList = getVarValueFromTaskList(modelId,Collections.singletonList(taskListId));
		Map<String,String> taskInfo = new HashMap<>(3);
		varValueFromTaskList.put("taskInfo!",taskInfo);
		taskInfo.put("taskId", String.valueOf(taskListId));
		taskInfo.put("taskPackName", getTaskPackName(taskListId));
		taskInfo.put("relFirstSubTaskName", getRelFirstSubTaskName(taskListId, templateId));
		return varValueFromTaskList;
	}

	private static String getRelFirstSubTaskName(Long taskListId, Long templateId) {

		// Joins template references with localized task names for tasks of the given task list
		// that use the template; distinct removes repeated names.
		String sql = "select distinct b.fname from t_eb_taskreftemplate a,t_eb_task_l b where a.fid = b.fid and b.fid in " +
				"(select fid from t_eb_task where ftasklistid =  ? )and a.ftemplateid = ? ;";
		try(DataSet ds =  DB.queryDataSet("getRelFirstSubTaskName", DBRoute.of("epm"),sql,new Object[]{taskListId,templateId});){
			if(ds != null){
				// Only the first row is used. With several matching sub-tasks, the name returned
				// depends on row order, and an empty result yields "".
				while(ds.hasNext()){
					Row row = ds.next();
					return row.getString("fname");
				}
			}
		}
		return "";
	}

	private static String getTaskPackName(Long taskListId) {
		String sql = "select fname from t_eb_tasklist_l where fid = ?;";
		// Takes the name on the first row for the task list, or "" when there is none; that value
		// then appears blank in the message built by getRealDimByVar.
		try(DataSet ds = DB.queryDataSet("getRelSubTaskNames", DBRoute.of("epm"),sql,new Object[]{taskListId});){
			if(ds != null ){
				while(ds.hasNext()){
					Row row = ds.next();
					return row.getString("fname");
				}
			}
		}
		return "";
	}

	public static Map<String, Map<String, String>> getVarValuesByScheme(Long modelId, Long schemeId) {
		return getVarValueFromRptScheme(modelId,schemeId);
	}
	
	//编码转成员名称
	public static String getDimMemberName(Long modelId,String dimNumber){
		
		// Maps the dimension number to the entity that holds its member tree, then fetches the
		// member whose number equals the dimension number itself; returns "" when that member is
		// absent.
		String ebModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
		
		DynamicObject object = QueryServiceHelper.queryOne(ebModel,"name", new QFilter("model", "=", modelId).and("number", "=", dimNumber).toArray());
		if(object != null){
			return object.getString("name");
		}
		return "";
	}
	
	//变量编码转成员名称
	public static String getVarMemberName(Long modelId,String dimNumber,String varNumber){
		
		// Period variables live in eb_periodvariable and are filtered by model, variable number
		// and owning dimension; returns "" when no row matches.
		DynamicObject object = QueryServiceHelper.queryOne("eb_periodvariable","name", new QFilter("model", "=", modelId).and("number", "=", varNumber).and("dimension.number", "=", dimNumber).toArray());
		
		if(object != null){
			return object.getString("name");
		}
		return "";
	}
	
	//根据指定方案获取后台对应的日常方案上的变量的值
	public static Map<String, Map<String, String>> getVarValueFromRptScheme(Long modelId,Long schemeAssignId,String varFlagStr) {
		
		// checkIsVar with "isNeedVar" works as a global switch for variable support; a null result
		// tells getRealDimByVar to leave numbers untouched.
		if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {// 此接口为总接口
			return null;
		}
		
		if(varFlagStr == null || !varFlagStr.equals("1")){// 判断是否需要变量
			return null;			
		}
	
		if(schemeAssignId == null){
			return null;
		}
		
		//先通过传进来的schemeAssignId获取schemeId
		DynamicObject schemeAssign = BusinessDataServiceHelper.loadSingleFromCache(schemeAssignId, "eb_schemeassign", "scheme.id");
		// A missing assignment yields an empty map rather than null. Later lookups then fail with
		// "not set" errors instead of passing variables through unchanged.
		if(schemeAssign == null){
			return new HashMap<>(16);
		}
		Long schemeId = schemeAssign.getLong("scheme.id");
		return getVarValueFromRptScheme(modelId, schemeId);
	}

	//根据指定方案获取后台对应的日常方案上的变量的值
	public static Map<String, Map<String, String>> getVarValueFromRptScheme(Long modelId,Long schemeId) {
		
		// Each entryentity3 row pairs a dimension with a variable and stores the chosen member as
		// JSON.
		String selectFields = "entryentity3.dimension.number as dimension,entryentity3.variablenumber.number as varnumber,"
				+ "entryentity3.variablenumber.name as varname,entryentity3.variablejson as variablejson";
		String formID = "eb_rptscheme";
		QFilter qFilter = new QFilter("model", "=", modelId);

		qFilter.and(new QFilter("id","=",schemeId));
		
		Map<String, Map<String, String>> returnMap = new HashMap<String, Map<String, String>>(16);
		try (final DataSet dataset = QueryServiceHelper.queryDataSet("ReportVarUtil",
				formID, selectFields, qFilter.toArray(), null)){  
			if (dataset != null) {
				while (dataset.hasNext()) {
					final Row dataRow = dataset.next();
					
					String json = dataRow.getString("variablejson");
					// Rows with no stored value are skipped, so that variable is simply missing
					// from the map.
					if( null == json || json.isEmpty() ) {
						continue;
					}
					
					// The JSON must be an object with a "number" field. For example, variable
					// @CurP named Current with JSON number P05 under dimension DIM produces {DIM:
					// {"@CurP!Current": "P05"}}.
					final Map<String, Object> valueMap =SerializationUtils.fromJsonString(json,Map.class);
					
					String varNumberName = dataRow.getString("varnumber")+"!"+dataRow.getString("varname");
					
					putValue2Map(returnMap, dataRow.getString("dimension"),
							varNumberName, valueMap.get("number").toString());
				}
			} 
		}
		
		return returnMap;
	}


	//根据指定任务获取任务上的变量的值
	public static Map<String, Map<String, String>> getVarValueFromTask(Long modelId,Long taskProcessId,String varFlagStr) {
		
		// Uses the same switch and the same "1" flag check as the report-scheme path; the task
		// process is then mapped to its task lists.
		if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {// 此接口为总接口
			return null;
		}
		
		if( varFlagStr == null || !varFlagStr.equals("1"))
			return null;
		
		Collection<Long> taskListIds = getTaskListFromTaskProcess(modelId, taskProcessId);
		
		return getVarValueFromTaskList(modelId, taskListIds);
	}
	
	//根据指定任务获取任务上的变量的值
	public static Map<String, Map<String, String>> getVarValueFromTaskList(Long modelId,Collection<Long> taskListIds) {
		
		// Empty input gives an empty, mutable map, which getVarValueByTaskList relies on when it
		// adds its "taskInfo!" entry.
		if ( taskListIds==null || taskListIds.isEmpty() ) {
			return new HashMap<String, Map<String, String>>(16);
		}
		
		String selectFields = "entryentity.dimension.number as dimension,entryentity.variablenumber.number as varnumber,"
				+ "entryentity.variablenumber.name as varname,entryentity.variablejson as variablejson";
		String formID = "eb_tasklist";
		QFilter qFilter = new QFilter("model", "=", modelId);

		// With several task lists, rows for the same dimension and variable overwrite one another
		// in putValue2Map, so the value kept is whichever row came last.
		qFilter.and(new QFilter("id","in",taskListIds));
		
		Map<String, Map<String, String>> returnMap = new HashMap<String, Map<String, String>>(16);
		try (final DataSet dataset = QueryServiceHelper.queryDataSet("ReportVarUtil",
				formID, selectFields, qFilter.toArray(), null)){  
			if (dataset != null) {
				while (dataset.hasNext()) {
					final Row dataRow = dataset.next();
					
					String json = dataRow.getString("variablejson");

					if( null == json || json.isEmpty() ) 
						continue;
					
					final Map<String, Object> valueMap =SerializationUtils.fromJsonString(json,Map.class);
					
					String varNumberName = dataRow.getString("varnumber")+"!"+dataRow.getString("varname");
					
					putValue2Map(returnMap, dataRow.getString("dimension"),
							varNumberName, valueMap.get("number").toString());
				}
			} 
		}
		
		return returnMap;
	}

	//流程的变量-规则或审批 规则类型type：1规则，2审批
	public static Map<String, Map<String, Set<String>>> getVarValueFromRuleList(Long modelId,String type) {

		String selectFields = "entryentity.dimension.number as dimension,entryentity.variablenumber.number as varnumber,"
				+ "entryentity.variablenumber.name as varname,entryentity.variablejson as variablejson";
		String formID = "eb_rule_varible";
		QFilter qFilter = new QFilter("model", "=", modelId);

		qFilter.and(new QFilter("type","=",type));

		Map<String, Map<String, Set<String>>> returnMap = new HashMap<String, Map<String, Set<String>>>(16);
		try (final DataSet dataset = QueryServiceHelper.queryDataSet("ReportVarUtil",
				formID, selectFields, qFilter.toArray(), null)){
			if (dataset != null) {
				while (dataset.hasNext()) {
					final Row dataRow = dataset.next();
					String json = dataRow.getString("variablejson");
					if( null == json || json.isEmpty() )
						continue;
					String varNumberName = dataRow.getString("varnumber")+"!"+dataRow.getString("varname");
					// Here variablejson is a JSON array of objects, each with a "number", so one
					// rule variable can stand for several members; all of them are gathered into a
					// set.
					List<Map<String, Object>> valueMap =SerializationUtils.fromJsonString(json,List.class);
					for(Map<String, Object> map : valueMap){
						putValue2MapByRule(returnMap, dataRow.getString("dimension"),
								varNumberName, map.get("number").toString());
					}
				}
			}
		}

		return returnMap;
	}
	
	private static String getMatchVarValue(String var,Map<String,String> varValueMap){
		
		// Keys have the form "number!name", and the variable text matches either part, ignoring
		// case. The first hit in HashMap iteration order wins. "" is returned when nothing
		// matches; callers detect this because splitting "" yields a single element.
		for(Map.Entry<String,String> entry : varValueMap.entrySet()){
			String varNumberName = entry.getKey();
			String[] varSingleNumberName = varNumberName.split("!");
			
			if(varSingleNumberName != null && varSingleNumberName.length>=2){
				if (var.equalsIgnoreCase(varSingleNumberName[0]) || var.equalsIgnoreCase(varSingleNumberName[1])) {
					return varNumberName;					
				}
			}
		}
		
		return "";
	}

	private static String getMatchVarValueByRule(String var,Map<String,Set<String>> varValueMap){

		// Same matching rule for set-valued maps. On no match, the "" result makes varValueMap.get
		// return null, which getVarValueByRule reports as an unset variable.
		for(Map.Entry<String,Set<String>> entry : varValueMap.entrySet()){
			String varNumberName = entry.getKey();
			String[] varSingleNumberName = varNumberName.split("!");

			if(varSingleNumberName != null && varSingleNumberName.length>=2){
				if (var.equalsIgnoreCase(varSingleNumberName[0]) || var.equalsIgnoreCase(varSingleNumberName[1])) {
					return varNumberName;
				}
			}
		}

		return "";
	}

	private static String getErrInfo(String dimension,String var,String msg) {
		
		//为了前台报表刷新定位,定义一种数据格式,前台需要配合过来
		return "error!"+msg;
	}
	
	/**
	 * For callers that want a missing or invalid variable to come back as null: error markers and
	 * VarException both become null, while any other throwable is logged and rethrown. The message
	 * passed down is "", so no user text is built.
	 */
	public static String getVarValueNoError(Long modelid,String number, Map<String, String> varValueMap,String dimension){
		
		String result ;
		
		try {			
			result = getVarValue(modelid, number, varValueMap, dimension,"");
			
			if (varHasError(result)) {
				result = null; 				
			}
		}
		catch(Throwable e){	
			log.error(e);

			if(e instanceof VarException)
				result = null;
			else
				throw e;
		}
		
		return result;
	}
	
	private static String getVarValue(Long modelid,String number, Map<String, String> varValueMap,String dimension,String msg){
		
		if (varValueMap == null|| varValueMap.size() == 0) {
			return getErrInfo(dimension, number, msg);
		}

		String returnStr = null;
		String num = number;
		// Strips an offset so that "@CurP+2" or "@CurP - 1" becomes the bare "@CurP". indexOf > 0
		// ignores a sign at position 0, and when both signs appear the "-" split runs last and
		// decides num.
		if (number.indexOf("+") > 0) {
			String[] str = number.split("[+]");
			num = str[0].trim();
		}
		if (number.indexOf("-") > 0) {
			String[] str = number.split("-");
			num = str[0].trim();
		}
		
		// Budget-period year variables are resolved relative to the @BaseY value rather than being
		// looked up directly.
		if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension) && (number.startsWith("@NextY") || number.startsWith("@BaseY") || number.startsWith("@LastY"))){
			returnStr = getRealNumber(dimension, number, varValueMap, modelid,msg);
		}else{
			String varNumberName = getMatchVarValue(num, varValueMap);
			if (varNumberName == null) {
				return getErrInfo(dimension, num, msg);		
			}
			
			String[] varSingleNumberName = varNumberName.split("!");
			if (varSingleNumberName == null || varSingleNumberName.length <2) {
				return getErrInfo(dimension, num, msg);
			}
	
			String varValue = varValueMap.get(varNumberName);
			
			if (varValue == null) {
				return getErrInfo(dimension, num, msg);
			}
			
			// Puts the variable's value into the original text and keeps the offset: with
			// {"@CurP!Current": "P05"}, "@CurP+2" becomes "P05+2". For the budget period, getOff
			// then shifts P05 by two members; for other dimensions the text is returned as is.
			String fomulaStr = number.replace(num, varValue);
			if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension))
				returnStr  = getOff(modelid, fomulaStr);
			else
				returnStr = fomulaStr;
			
			// A getOff result of "error" means the shifted period fell outside the budget period
			// range. It is reported with the variable, its value and the formula.
			if(returnStr.equalsIgnoreCase("error")){
				return  "error!"+String.format(ResManager.loadKDString(
						"变量%1$s设置的值%2$s偏移为[%3$s]后不在预算期间内，请调整。", "ReportVarUtil_2", "epm-eb-spread"),
						varSingleNumberName[0],varValue,fomulaStr);
			}
		}
		return returnStr;
	}

	private static Set<String> getVarValueByRule(Long modelid,String number, Map<String, Set<String>> varValueMap,String dimension,String msg,DynamicObjectCollection varList){

		// The rule path throws at once on an empty map instead of returning a marker.
		if (varValueMap == null|| varValueMap.size() == 0) {
			throw new VarException(String.format(msg, dimension, number));
		}
		Set<String> returnStr = null;
		String num = number;
		if (number.indexOf("+") > 0) {
			String[] str = number.split("[+]");
			num = str[0].trim();
		}
		if (number.indexOf("-") > 0) {
			String[] str = number.split("-");
			num = str[0].trim();
		}

		if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension) && (number.startsWith("@NextY") || number.startsWith("@BaseY") || number.startsWith("@LastY"))){
			returnStr = getRealNumberByRule(dimension, number, varValueMap, modelid,msg,varList);
		}else{
			// Non-period variables return the whole set stored for the matched key.
			returnStr = varValueMap.get(getMatchVarValueByRule(num, varValueMap));
			if (CollectionUtils.isEmpty(returnStr)) {
				throw new VarException(String.format(msg, dimension, number));
			}
		}
		return returnStr;
	}

	//变量名称为@LastY.LE1020.DC01
	private static String getRealNumber(String dimension,String number, Map<String, String> varValueMap,Long modelId,String msg) {
		
		// All three year variables share the @BaseY value from the map. If @BaseY has no entry,
		// splitting "" gives one element and an error marker comes back.
		String varNumberName = getMatchVarValue("@BaseY", varValueMap);
		
		String[] varSingleNumberName = varNumberName.split("!");
		if (varSingleNumberName == null || varSingleNumberName.length <2) {
			return getErrInfo(dimension, number, msg);
		}
		
		String base = varValueMap.get(varNumberName);
		
		if(StringUtils.isEmpty(base)){
			return getErrInfo(dimension, number, msg);
		}
		
		String realNumber = null;
		IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
		
		// "@BaseY" alone gives the base member, and "@BaseY.LE1001" gives base + ".LE1001"; any
		// further dot segment is rejected as an unknown variable.
		if(number.startsWith("@BaseY")){
			
			String split[] = number.split("\\.");
			if(split==null||split.length ==0||split.length == 1){
				realNumber = base;
			}else if(split.length == 2){
				String suffix = split[1];
				realNumber = base + "." + suffix;
			}else{
				throw new VarException(ResManager.loadResFormat("维度：%1下变量：%2不存在", "ReportVarUtil_5", "epm-eb-spread", dimension, number));
			}
		}else if(number.startsWith("@NextY") || number.startsWith("@LastY") ){
			// For "@LastY.LE1001", the prefix "@LastY" is looked up for its stored offset, the
			// base is shifted through the model cache, and ".LE1001" is appended again. With an
			// offset of -1, the result is the member one step before the base, followed by
			// ".LE1001".
			String split[] = number.split("\\.");
			String splitNumber = "";
			if(split==null||split.length ==0){
				splitNumber = number;
			}else{
				splitNumber = split[0];
			}
			
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "offset", new QFilter("model", "=", modelId).and("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber()).and("number", "=", splitNumber).toArray());
			if(dynamicObject == null){
				throw new VarException(ResManager.loadResFormat("维度：%1,变量：%2不存在,请检查变量", "ReportVarUtil_6", "epm-eb-spread", dimension, number));
			}
			int offset = dynamicObject.getInt("offset");
			Member memberOffset =  modelcache.getMemberOffset(dimension, base, offset);
            // No member at the offset means the shift left the budget period range.
            if(memberOffset == null){
            	throw new VarException(String.format(ResManager.loadKDString(
        				"变量%1$s基于基准值%2$s偏移为[%3$s]后不在预算期间内，请调整。", "ReportVarUtil_7", "epm-eb-spread"),
        				number,base,offset));
            }
            if(split.length>=2){
                realNumber = memberOffset.getNumber()+"."+split[1];
            }else{
            	realNumber = memberOffset.getNumber();
            }
		}else{
			throw new VarException(ResManager.loadResFormat("维度：%1下变量：%2不存在", "ReportVarUtil_5", "epm-eb-spread", dimension, number));
		}
		return realNumber;
	}

	private static Set<String> getRealNumberByRule(String dimension,String number, Map<String, Set<String>> varValueMap,Long modelId,String msg,DynamicObjectCollection varList) {

		String varNumberName = getMatchVarValueByRule("@BaseY", varValueMap);

		String[] varSingleNumberName = varNumberName.split("!");
		if (varSingleNumberName == null || varSingleNumberName.length <2) {
			throw new VarException(String.format(msg, dimension, number));
		}

		Set<String> baseNum = varValueMap.get(varNumberName);

		if(CollectionUtils.isEmpty(baseNum)){
			throw new VarException(String.format(msg, dimension, number));
		}
		Set<String> realNumers = new HashSet<>(baseNum.size());
		for(String base : baseNum) {
			String realNumber = null;
			IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
			if (number.startsWith("@BaseY")) {

				String split[] = number.split("\\.");
				if (split == null || split.length == 0 || split.length == 1) {
					realNumber = base;
				} else if (split.length == 2) {
					String suffix = split[1];
					realNumber = base + "." + suffix;
				} else {
					throw new VarException(ResManager.loadResFormat("维度：%1下变量：%2不存在", "ReportVarUtil_5", "epm-eb-spread", dimension, number));
				}
			} else if (number.startsWith("@NextY") || number.startsWith("@LastY")) {
				String split[] = number.split("\\.");
				String splitNumber = "";
				if (split == null || split.length == 0) {
					splitNumber = number;
				} else {
					splitNumber = split[0];
				}
				String finalSplitNumber = splitNumber;
				// Matches the exact, case-sensitive number; the first matching period variable
				// supplies the offset.
				List<DynamicObject> dynList = varList.stream().filter(v -> v.getString("number").equals(finalSplitNumber)).collect(Collectors.toList());
				if(CollectionUtils.isEmpty(dynList)){
					throw new VarException(ResManager.loadResFormat("维度：%1,变量：%2不存在,请检查变量", "ReportVarUtil_6", "epm-eb-spread", dimension, number));
				}
				DynamicObject dynamicObject = dynList.get(0);
				int offset = dynamicObject.getInt("offset");
				Member memberOffset = modelcache.getMemberOffset(dimension, base, offset);
				if (memberOffset == null) {
					throw new KDBizException(String.format(ResManager.loadKDString(
							"变量%1$s基于基准值%2$s偏移为[%3$s]后不在预算期间内，请调整。", "ReportVarUtil_7", "epm-eb-spread"),
							number, base, offset));
				}
				if (split != null && split.length >= 2) {
					realNumber = memberOffset.getNumber() + "." + split[1];
				} else {
					realNumber = memberOffset.getNumber();
				}
			} else {
				throw new VarException(ResManager.loadResFormat("维度：%1下变量：%2不存在", "ReportVarUtil_5", "epm-eb-spread", dimension, number));
			}
			realNumers.add(realNumber);
		}
		return realNumers;
	}
	
	/**
	 * "P05+2" calls TemplateVarCommonUtil.getOff("P05", 2, modelid), and "P05-1" calls it with -1.
	 * Text with no sign after its first character is returned unchanged, and a non-numeric offset
	 * makes Integer.parseInt throw. When both signs occur, the "-" branch runs last and its result
	 * wins.
	 */
	private static String getOff(Long modelid, String number) {

		String returnstr = number;

		if (number.indexOf("+") > 0) {
			String[] str = number.split("[+]");
			returnstr = TemplateVarCommonUtil.getOff(str[0].trim(),Integer.parseInt(str[1].trim()),modelid);
		}
		
		if (number.indexOf("-") > 0) {
			String[] str = number.split("-");
			returnstr = TemplateVarCommonUtil.getOff(str[0].trim(),Integer.parseInt("-" +str[1].trim()),modelid);
		}

		return returnstr;
	}

	/**
	 * Creates the per-dimension map on first use; a repeated variable key for the same dimension
	 * overwrites the earlier value.
	 */
	private static void putValue2Map(Map<String, Map<String, String>> returnMap, String dimension, String varNumber, String valueNumber) {
		if (returnMap == null)
			return;

		Map<String, String> varValue = returnMap.get(dimension);
		if (varValue == null) {
			varValue = new HashMap<String, String>(16);
			varValue.put(varNumber, valueNumber);
			returnMap.put(dimension, varValue);
		} else {
			varValue.put(varNumber, valueNumber);
		}
	}
	/**
	 * Accumulates values in a set per variable key, so duplicates collapse and repeated rows add
	 * members instead of replacing them.
	 */
	private static void putValue2MapByRule(Map<String, Map<String,Set<String>>> returnMap, String dimension, String varNumber, String valueNumber) {
		if (returnMap == null)
			return;

		Map<String, Set<String>> varValue = returnMap.get(dimension);
		if (varValue == null) {
			varValue = new HashMap<>(16);
			Set<String> var = new HashSet<>(16);
			var.add(valueNumber);
			varValue.put(varNumber, var);
			returnMap.put(dimension, varValue);
		} else {
			Set<String> var = varValue.get(varNumber);
			if(var == null){
				var = new HashSet<>(16);
			}
			var.add(valueNumber);
			varValue.put(varNumber, var);
		}
	}

	/**
	 * Each task process row contributes its task list id; the list keeps duplicates when several
	 * processes share one task list.
	 */
	private static Collection<Long> getTaskListFromQFilter(QFilter qFilter){

		final Collection<Long> taskLists = new ArrayList<>(16);

		String formID = "eb_taskprocess";
		String selectFields = "task.id,task.number,task.name,task.tasklist.id as tasklistid,task.tasklist.number as tasklistnumber";

		try (final DataSet dataset = QueryServiceHelper.queryDataSet("ReportVarUtil",
				formID, selectFields, qFilter.toArray(), null)){
			if (dataset != null) {
				while (dataset.hasNext()) {
					final Row dataRow = dataset.next();
					taskLists.add(dataRow.getLong("tasklistid"));
				}
			}
		}
		return taskLists;
	}

	/**
	 * Same query shape as getTaskListFromQFilter, but collects template ids.
	 */
	private static Collection<Long> getTemplateFromQFilter(QFilter qFilter){

		final Collection<Long> templateLists = new ArrayList<>(16);

		String formID = "eb_taskprocess";
		String selectFields = "template.id,template.number,template.name,task.tasklist.id as tasklistid,task.tasklist.number as tasklistnumber";

		try (final DataSet dataset = QueryServiceHelper.queryDataSet("ReportVarUtil",
				formID, selectFields, qFilter.toArray(), null)){
			if (dataset != null) {
				while (dataset.hasNext()) {
					final Row dataRow = dataset.next();
					templateLists.add(dataRow.getLong("template.id"));
				}
			}
		}
		return templateLists;
	}

	private static 	Collection<Long> getTemplateFromTaskList(Long modelId,Long taskListId){
		QFilter qFilter = new QFilter("task.tasklist.id", "=", taskListId);
		return getTemplateFromQFilter(qFilter);
	}

	public static 	Collection<Long> getTaskListFromTaskProcess(Long modelId,Long taskProcessId){
		// Resolves one task process to the task list that its task belongs to.
		QFilter qFilter = new QFilter("id", "=", taskProcessId);
		return getTaskListFromQFilter(qFilter); 
	}

	
	private static 	Collection<Long> getTaskListFromTemplate(Long modelId,Collection<Long> templateid){
		QFilter qFilter = new QFilter("template.id", "in", templateid);
		return getTaskListFromQFilter(qFilter);
	}
	
	/**
	 * Checks each period formula against the year variable values and collects a localized message
	 * naming the template for each formula that fails to resolve. Returns null, not an empty list,
	 * when there is nothing to check.
	 */
	private static Collection<String> getNoValiadPeriodVar(Long modelId,String tempName,List<String> fomulaVar,Map<String,String> yearVarValues){
		
		if(fomulaVar==null || fomulaVar.size()==0  || yearVarValues==null ||yearVarValues.size() == 0){
			return null;			
		}
		
		Collection<String> returns = new ArrayList<>();
		for(String fomula : fomulaVar){
			String msg = ResManager.loadResFormat("报表上设置的%1维度变量%2没有设置值，请在任务中设置。", "ReportVarUtil_4", "epm-eb-spread", SysDimensionEnum.BudgetPeriod.getNumber(), fomula);
			
			String info = getVarValue(modelId,fomula,yearVarValues,SysDimensionEnum.BudgetPeriod.getNumber(),msg);
			
			if(varHasError(info)){//判断有错误
				returns.add(ResManager.loadResFormat("模板：%1 上%2", "ReportVarUtil_3", "epm-eb-spread",tempName,info.split("!")[1]) );
			}
			
		}
		return returns;
	}
	
	/**
	 * Any "!" counts as failure, so a successful result must never contain one; the markers from
	 * getErrInfo always do.
	 */
	private static boolean varHasError(String varValue){
		return varValue == null  || varValue.contains("!") ;
	}

	//获取模板中的变量
	private static List<String> checkYearVarHasFomula(Map<String, List<String>> templateVarDim){

		// Returns only budget-period variables written with an offset ("+" or "-" after the first
		// character), since only those can leave the period range. Returns null when the map, or
		// its period list, is missing or empty.
		if(templateVarDim == null ){
			return null;
		}

		List<String> varFomula = templateVarDim.get(SysDimensionEnum.BudgetPeriod.getNumber());

		if( varFomula==null || varFomula.size()==0 ){
			return null;

		}

		List<String> returns = new ArrayList<>(16);
		for(String fomula : varFomula){
			if(fomula.indexOf("+") >0 || fomula.indexOf("-")>0)	//有公式的才需要校验
				returns.add(fomula);
		}

        return returns;
	}
}
