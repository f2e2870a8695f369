/*
 * Fills the variables of an analysis report document and saves their values. getVarDims loads the
 * variables chosen on a template from eb_analysevarsel and fills in their number and name from the
 * condition, combination and parameter tables. It also collects the dimension numbers those
 * variables depend on and caches the variable list in the page cache under "varSelInfos".
 * replaceVar later reads that cache back and resolves each variable's value from the current
 * dimension selection. It then writes the text into the WebOffice bookmarks and, in one
 * transaction, replaces the report's stored variable values; without the cached list it returns
 * null.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyzeRptWebOfficeCommon;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.analysereport.entity.VariableTypeEnum;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService;

/**
 * Holds no state besides the logger, so one shared instance is handed out through getInstance.
 */
public class AnalyseRptGenUtil {

	private static final Log log = LogFactory.getLog(AnalyseRptGenUtil.class);

	/**
	 * Holder idiom: the JVM initializes InnerClass only on the first getInstance call, which gives
	 * lazy, thread-safe creation without locking.
	 */
	private static class InnerClass {
		private static AnalyseRptGenUtil instance = new AnalyseRptGenUtil();
	}

	public static AnalyseRptGenUtil getInstance() {
		return InnerClass.instance;
	}

	private AnalyseRptGenUtil() {
		super();
	}

	/**
	 * Returns a one-element collection with the eb_analysereport record to persist; nothing is
	 * saved here. If a record with the file id exists, only name, modifier, modify date and
	 * dimsjson are changed; otherwise a full new record is built.
	 */
	public Collection<DynamicObject> getSaveDataTmpBase(AnalyseRptEntity rptTemp, String dimJson) {
		Collection<DynamicObject> needSaveRpts = new ArrayList<>(16);
		if (QueryServiceHelper.exists("eb_analysereport", rptTemp.getFileId())) {
			DynamicObject load = BusinessDataServiceHelper.loadSingle(rptTemp.getFileId(), "eb_analysereport");
			load.set("name", rptTemp.getRptName());
			load.set("modifier", UserUtils.getUserId());
			load.set("modifydate", TimeServiceHelper.now());
			load.set("dimsjson", dimJson);
			needSaveRpts.add(load);
		} else {
			DynamicObject varObj = BusinessDataServiceHelper.newDynamicObject("eb_analysereport");
			// The new record takes the file id as its primary key, so the exists check above finds
			// it on the next call and switches to the update branch.
			varObj.set("id", rptTemp.getFileId());
			varObj.set("number", rptTemp.getRptNumber());
			varObj.set("name", rptTemp.getRptName());
			varObj.set("model", rptTemp.getRptTemp().getModelid());
			varObj.set("rpttemp", rptTemp.getRptTemp().getId());
			varObj.set("dimsjson", dimJson);
			varObj.set("creater", UserUtils.getUserId());
			varObj.set("createdate", getCurrentTime());
			varObj.set("modifier", UserUtils.getUserId());
			varObj.set("modifydate", getCurrentTime());
			needSaveRpts.add(varObj);
		}
		return needSaveRpts;

	}

	private Date getCurrentTime() {
		return Convert.toDate(System.currentTimeMillis());
	}

	/**
	 * Loads the template's variable selections and turns them into the set of dimension numbers
	 * they depend on; this also fills the page cache that replaceVar needs.
	 */
	public Set<String> getVarDims(AnalyseRptEntity rptTemp, AbstractFormPlugin plugin) {
		Set<String> returns = new HashSet<>(16);
		Collection<AnalyseWebOfficeVarEntity> varIds = getVarIds(rptTemp.getRptTemp().getId(), plugin);
		returns = getDimFromVars(varIds, plugin);
		return returns;
	}

	/**
	 * Order matters: conditions are read first because their source and compare ids are
	 * combination ids, which are merged with the directly selected combinations before combination
	 * json is parsed. The list is changed in place (names filled, extra combination entries
	 * appended). Empty input returns an empty set and writes no cache.
	 */
	private Set<String> getDimFromVars(Collection<AnalyseWebOfficeVarEntity> varIds, AbstractFormPlugin plugin) {
		Set<String> returns = new HashSet<>(16);
		if (varIds == null || varIds.size() == 0) {
			return returns;
		}
		Set<Long> dimCombsFromConds = getDimFromConds(varIds, plugin);
		Set<Long> dimCombs = getVarIdsFromVarObj(varIds, VariableTypeEnum.Combination.getNumber());
		if (dimCombs == null) {
			dimCombs = new HashSet<>(16);
		}
		dimCombs.addAll(dimCombsFromConds);
		returns = getDimFromDimComb(varIds, dimCombs, plugin);
		returns.addAll(getDimFromDimParas(varIds, plugin));
		// Cached only after all lookups, so the serialized list carries numbers, names and the
		// appended combination entries that getVarValues later resolves.
		plugin.getPageCache().put("varSelInfos", SerializationUtils.serializeToBase64(varIds));
		return returns;
	}

	/**
	 * Collects ids whose var type equals varType ignoring case; returns an empty set, never null,
	 * for null input or no match.
	 */
	private Set<Long> getVarIdsFromVarObj(Collection<AnalyseWebOfficeVarEntity> varIds, String varType) {
		Set<Long> returns = new HashSet<>(16);
		if (varIds == null) {
			return returns;
		}
		for (AnalyseWebOfficeVarEntity obj : varIds) {
			if (varType.equalsIgnoreCase(obj.getVarType())) {
				returns.add(obj.getId());
			}
		}
		return returns;
	}

	/**
	 * Linear scan by id; varId must be non-null because compareTo is called on it.
	 */
	private boolean isExist(Collection<AnalyseWebOfficeVarEntity> varIds, Long varId) {
		if (varIds == null) {
			return false;
		}
		for (AnalyseWebOfficeVarEntity obj : varIds) {
			if (varId.compareTo(obj.getId()) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * First variable whose bookmark key equals mark ignoring case, or null, which doReplace
	 * reports as a bookmark no longer on the template.
	 */
	private AnalyseWebOfficeVarEntity getVarEntitySingleByMark(Collection<AnalyseWebOfficeVarEntity> varIds,
			String mark) {
		if (varIds == null) {
			return null;
		}
		for (AnalyseWebOfficeVarEntity obj : varIds) {
			if (mark.equalsIgnoreCase(obj.getVarKey())) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * Reads eb_judgecondition for the condition variables; each entry row adds its source and
	 * compare ids, which the caller treats as combination ids, and copies the condition's number
	 * and name onto matching variables. A condition with several entries yields several rows and
	 * several id pairs.
	 */
	private Set<Long> getDimFromConds(Collection<AnalyseWebOfficeVarEntity> varIds, AbstractFormPlugin plugin) {
		Set<Long> returns = new HashSet<>(16);
		if (varIds == null || varIds.size() == 0) {
			return returns;
		}
		Set<Long> dimConds = getVarIdsFromVarObj(varIds, VariableTypeEnum.Condition.getNumber());
		if (dimConds == null || dimConds.size() == 0) {
			return returns;
		}
		QFilter filter = new QFilter("id", "in", dimConds);
		String selectFields = "entryentity.source.id, entryentity.compare.id,id,number,name";
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_judgecondition",
				selectFields, new QFilter[] { filter }, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				returns.add(row.getLong("entryentity.source.id"));
				returns.add(row.getLong("entryentity.compare.id"));
				for (AnalyseWebOfficeVarEntity obj : varIds) {
					if (row.getLong("id").compareTo(obj.getId()) == 0) {
						obj.setNumber(row.getString("number"));
						obj.setName(row.getString("name"));
					}
				}
			}
		}
		return returns;
	}

	/**
	 * For each combination row, adds the dimensions marked variable in its combinationjson. A
	 * combination already in the list only gets number and name; one reached only through a
	 * condition is appended as a new Combination entity, so varIds must be a modifiable
	 * collection.
	 */
	private Set<String> getDimFromDimComb(Collection<AnalyseWebOfficeVarEntity> varIds, Set<Long> dimCombs,
			AbstractFormPlugin plugin) {
		Set<String> returns = new HashSet<>(16);
		if (dimCombs == null || dimCombs.size() == 0) {
			return returns;
		}
		QFilter filter = new QFilter("id", "in", dimCombs);
		String selectFields = "combinationjson,number,name,id";
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_dimensioncombination",
				selectFields, new QFilter[] { filter }, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				returns.addAll(getVarDimFromJson(row.getString("combinationjson")));
				if (isExist(varIds, row.getLong("id"))) {
					for (AnalyseWebOfficeVarEntity obj : varIds) {
						if (row.getLong("id").compareTo(obj.getId()) == 0) {
							obj.setNumber(row.getString("number"));
							obj.setName(row.getString("name"));
						}
					}
					continue;
				}
				AnalyseWebOfficeVarEntity obj = new AnalyseWebOfficeVarEntity();
				obj.setId(row.getLong("id"));
				obj.setNumber(row.getString("number"));
				obj.setName(row.getString("name"));
				obj.setVarType(VariableTypeEnum.Combination.getNumber());
				// The appended entity has no bookmark key, so no bookmark matches it in doReplace;
				// it only makes getVarValues compute a value for it.
				varIds.add(obj);
			}
		}
		return returns;
	}

	/**
	 * Each dimension parameter names exactly one dimension through dimension.number, which is
	 * added as is.
	 */
	private Set<String> getDimFromDimParas(Collection<AnalyseWebOfficeVarEntity> varIds, AbstractFormPlugin plugin) {
		Set<String> returns = new HashSet<>(16);
		if (varIds == null || varIds.size() == 0) {
			return returns;
		}
		Set<Long> dimParas = getVarIdsFromVarObj(varIds, VariableTypeEnum.Parameter.getNumber());
		if (dimParas == null || dimParas.size() == 0) {
			return returns;
		}
		QFilter filter = new QFilter("id", "in", dimParas);
		String selectFields = "dimension.number,id,number,name";
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_dimensionparameter",
				selectFields, new QFilter[] { filter }, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				returns.add(row.getString("dimension.number"));
				for (AnalyseWebOfficeVarEntity obj : varIds) {
					if (row.getLong("id").compareTo(obj.getId()) == 0) {
						obj.setNumber(row.getString("number"));
						obj.setName(row.getString("name"));
					}
				}
			}
		}
		return returns;
	}

	/**
	 * Builds one entity per eb_analysevarsel row of the template, holding the variable id, its
	 * bookmark key and its type; number and name are filled in later.
	 */
	private Collection<AnalyseWebOfficeVarEntity> getVarIds(Long tmpId, AbstractFormPlugin plugin) {
		Collection<AnalyseWebOfficeVarEntity> returns = new ArrayList<>(16);
		QFilter filter = new QFilter("rpttemp", "=", tmpId);
		String selectFields = "vartype, var.id,varkey";
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_analysevarsel", selectFields,
				new QFilter[] { filter }, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				AnalyseWebOfficeVarEntity obj = new AnalyseWebOfficeVarEntity();
				obj.setId(row.getLong("var.id"));
				obj.setVarKey(row.getString("varkey"));
				obj.setVarType(row.getString("vartype"));
				returns.add(obj);
			}
		}
		return returns;
	}

	// Dimensions whose value is "!" in the combination json are variable dimensions
	private Set<String> getVarDimFromJson(String json) {
		// Example: json {"Entity":"!","Period":"FY"} yields {"Entity"}; an empty or null json
		// leaves the map empty and yields an empty set.
		Set<String> returns = new HashSet<>(16);
		Map<String, String> dimMap = new HashMap<>(16);
		if (!StringUtils.isEmpty(json)) {
			dimMap = SerializationUtils.fromJsonString(json, Map.class);
		}
		for (Map.Entry<String, String> entry : dimMap.entrySet()) {
			if (entry.getValue().equalsIgnoreCase("!")) {
				returns.add(entry.getKey());
			}
		}
		return returns;
	}

	/**
	 * Dimension values are first cut at "!", then the service is called once per variable type in
	 * the order condition, combination, parameter; a later putAll overwrites an earlier value for
	 * the same id.
	 */
	private Map<Long, String> getVarValues(Collection<AnalyseWebOfficeVarEntity> varInfos,
			Map<String, String> varDimValues, AnalyseRptEntity templateData) {
		Map<Long, String> returns = new HashMap<>(16);

		// Example: a selection value "E01!2" becomes "E01", while "E01" stays unchanged.
		Map<String, String> varDimNumber = new HashMap<>(varDimValues.size());
		varDimValues.forEach((dimkey, valueNumber) -> {
			varDimNumber.put(dimkey, getNumber(valueNumber));
		});
		if (varInfos == null || varInfos.size() == 0) {
			return returns;
		}

		returns.putAll(callMethod(VariableTypeEnum.Condition.getNumber(),
				getVarIdsFromVarObj(varInfos, VariableTypeEnum.Condition.getNumber()), varDimNumber, templateData));
		returns.putAll(callMethod(VariableTypeEnum.Combination.getNumber(),
				getVarIdsFromVarObj(varInfos, VariableTypeEnum.Combination.getNumber()), varDimNumber, templateData));
		returns.putAll(callMethod(VariableTypeEnum.Parameter.getNumber(),
				getVarIdsFromVarObj(varInfos, VariableTypeEnum.Parameter.getNumber()), varDimNumber, templateData));
		return returns;
	}

	/**
	 * Skips the service call for an empty id set and logs the report number, type, ids and
	 * dimension values before calling it.
	 */
	private Map<Long, String> callMethod(String varType, Set<Long> dimConds, Map<String, String> varDimValues,
			AnalyseRptEntity templateData) {
		Map<Long, String> returns = new HashMap<>(16);
		if (dimConds == null || dimConds.size() == 0) {
			return returns;
		}
		doLog(StringUtils.join(new String[] { " callMethod.getVarValues,rpt: ", templateData.getRptNumber(),
				" || varType: ", varType, " || dimConds: ", dimConds.toString(), " || dimValues: ",
				varDimValues.toString() }));
		returns = AnalyseRptTemplateService.getVarValues(varType, dimConds, varDimValues);
		return returns;
	}

	/**
	 * Keeps only the part before the first "!", as in "E01!2" giving "E01".
	 */
	private String getNumber(String str) {
		if (str.contains("!")) {
			return str.split("!")[0];
		}
		return str;
	}

	/**
	 * Returns null when there is nothing to do: no bookmarks, no cached variable list, or no
	 * dimension json. Otherwise it returns the error messages, possibly empty, after bookmarks and
	 * stored values are updated.
	 */
	public List<String> replaceVar(List<String> bookmarks, AnalyseRptEntity templateData, AbstractFormPlugin plugin,
			IDataModel thisModel) {
		if (null == bookmarks || bookmarks.isEmpty()) {
			return null;
		}
		Collection<AnalyseWebOfficeVarEntity> varInfos = getVarSelInfosFromCache(plugin);
		if (varInfos == null) {
			return null;
		}
		Map<String, String> varDimValues = getDimJson(plugin, thisModel);
		if (varDimValues == null) {
			return null;
		}
		Map<Long, String> varValues = getVarValues(varInfos, varDimValues, templateData);
		List<String> errInfo = doReplace(varInfos, bookmarks, plugin, varValues, templateData);
		return errInfo;
	}

	/**
	 * Every non-empty bookmark gets a new eb_analysevardata record and a text: a blank for an
	 * unknown variable or missing value, and otherwise the display form of the value. All texts go
	 * to the "webofficeap" control in one modifyMarks call, then the records replace the report's
	 * earlier ones.
	 */
	private List<String> doReplace(Collection<AnalyseWebOfficeVarEntity> varInfos, List<String> bookmarks,
			AbstractFormPlugin plugin, Map<Long, String> varValues, AnalyseRptEntity templateData) {
		if (varValues == null) {
			return null;
		}
		if (varInfos == null) {
			return null;
		}
		doLog(" doReplace.bookmarks:" + bookmarks.toString());
		Collection<DynamicObject> needSaveDatas = new ArrayList<>(16);
		List<String> errInfo = new ArrayList<>(16);
		List<WebOfficeMark> marks = new ArrayList<>(16);
		for (String mark : bookmarks) {
			if (StringUtils.isEmpty(mark)) {
				doLog(" doReplace mark skip is null:" + mark);
				continue;
			}
			AnalyseWebOfficeVarEntity obj = getVarEntitySingleByMark(varInfos, mark);
			DynamicObject varObj = getNeedSaveObj(mark, obj, templateData);
			if (!checkVarAndValueValiad(obj, mark, varValues, errInfo, templateData)) {
				needSaveDatas.add(varObj);
				// A failed bookmark still gets a saved record and a single-space text, and its
				// error was already added by the check.
				marks.add(new WebOfficeMark(mark, " "));
				continue;
			}
			// The record's varid equals obj's id here, because a null obj was rejected by the
			// check above.
			String value = varValues.get(varObj.getLong("varid"));
			doLog(StringUtils.join(new String[] { " doReplace rpt: ", templateData.getRptNumber(), " || mark:", mark,
					" || varName: ", obj.getName(), " || varNumber: ", obj.getNumber(), " || value: ", value, }));
			// The record keeps the raw value, for a condition its json, while the bookmark
			// receives the converted display text.
			setObjValue(varObj, obj, value);
			value = getShowStr(obj, value);
			if (StringUtils.isEmpty(value)) {
				needSaveDatas.add(varObj);
				errInfo.add(ResManager.loadResFormat("类型为 %1 的变量  %2 赋值为空。", "AnalyseRptGenUtil_0",
						"epm-eb-formplugin", new Object[] { VariableTypeEnum.getVariableTypeByNumber(obj.getVarType()).getName(),
								obj.getName() }));
				// Reached when a condition's w, n and g entries are all missing or empty, so the
				// joined text is empty although a raw value existed.
				marks.add(new WebOfficeMark(mark, value == null ? " " : value));
				continue;
			}
			doLog(StringUtils.join(new String[] { " doReplace mark and value, rpt: ", templateData.getRptNumber(),
					" || mark:", mark, " || varName: ", obj.getName(), " || varNumber:", obj.getNumber(),
					" || value : ", value }));
			needSaveDatas.add(varObj);
			marks.add(new WebOfficeMark(mark, value == null ? "" : value));
		}
		// modifyMarks is only called when at least one bookmark was processed.
		if (!marks.isEmpty()) {
			doLog(StringUtils.join(new String[] { " doReplace.modifyMarks, rpt: ", templateData.getRptNumber(),
					" || marks: ", marks.toString() }));
			WebOffice webOffice = plugin.getControl("webofficeap");
			webOffice.modifyMarks(marks);
		}
		saveData(needSaveDatas,templateData);
		return errInfo;
	}

	/**
	 * Stores the raw value in varValueOther; does nothing for a bookmark without a matching
	 * variable.
	 */
	private void setObjValue(DynamicObject varObj, AnalyseWebOfficeVarEntity obj, String value) {
		if (obj == null) {
			return;
		}
		varObj.set("varValueOther",value);
	}

	/**
	 * Returns false and appends one localized message when the bookmark has no selected variable,
	 * or when the variable's value is null or empty; returns true only when both exist.
	 */
	private boolean checkVarAndValueValiad(AnalyseWebOfficeVarEntity obj, String mark, Map<Long, String> varValues,
			List<String> errInfo, AnalyseRptEntity templateData) {
		if (obj == null) {
			doLog(StringUtils.join(new String[] { " doReplace mark isnot exist,rpt: ", templateData.getRptNumber(),
					" || mark:", mark }));
			errInfo.add(ResManager.loadResFormat("标签 %1在模板上已经不存在。", "AnalyseRptGenUtil_1", "epm-eb-formplugin",
					new Object[] { mark }));
			return false;
		}
		if (StringUtils.isEmpty(varValues.get(obj.getId()))) {
			doLog(StringUtils.join(
					new Serializable[] { " doReplace var has not value,rpt: ", templateData.getRptNumber(),
							" || mark:", mark, ",id:", obj.getId() }));
			errInfo.add(ResManager.loadResFormat("类型为 %1 的变量  %2 赋值为空。", "AnalyseRptGenUtil_2", "epm-eb-formplugin",
					new Object[] { VariableTypeEnum.getVariableTypeByNumber(obj.getVarType()).getName(), obj.getName() }));
			return false;
		}
		return true;
	}

	/**
	 * Inside a required transaction, deletes every stored value of the report and then saves the
	 * new records, so the table holds only the latest run. Any exception marks the transaction for
	 * rollback, undoing the delete as well, and is rethrown as KDBizException with the original
	 * message. An empty list deletes nothing.
	 */
	private void saveData(Collection<DynamicObject> saveDys, AnalyseRptEntity templateData) {
		doLog(" begin getSaveData");
		try (TXHandle tx = TX.required()) {
			try {
				if (saveDys.size() > 0) {
					doLog(" begin DeleteData");
					DeleteVarValueData(templateData);
					doLog(" begin SaveServiceHelper.save");
					SaveServiceHelper.save(saveDys.toArray(new DynamicObject[0]));
				}
			} catch (Exception e1) {
				tx.markRollback();
				throw new KDBizException(e1.getMessage());
			}
		}
	}

	/**
	 * Builds an unsaved record; a null variable gives varid 0 and empty strings, a null template
	 * gives report id and model 0 and empty report strings.
	 */
	private DynamicObject getNeedSaveObj(String mark, AnalyseWebOfficeVarEntity obj, AnalyseRptEntity templateData) {
		DynamicObject varObj = BusinessDataServiceHelper.newDynamicObject("eb_analysevardata");
		varObj.set("varkey", mark);
		varObj.set("date", Convert.toDate(System.currentTimeMillis()));
		long var = obj == null ? 0 : obj.getId();

		varObj.set("rptid", templateData == null ? Long.valueOf(0L) : templateData.getFileId());
		varObj.set("rptnumber", templateData == null ? "" : templateData.getRptNumber());
		varObj.set("rptname", templateData == null ? "" : templateData.getRptName());
		varObj.set("varid", var);
		varObj.set("varnumber", obj == null ? "" : obj.getNumber());
		varObj.set("varname", obj == null ? "" : obj.getName());
		varObj.set("vartype", obj == null ? "" : obj.getVarType());
		// Overwrites the varkey set above with the variable's own key, so a bookmark without a
		// variable ends up with an empty varkey.
		varObj.set("varkey", obj == null ? "" : obj.getVarKey());
		varObj.set("model", templateData == null ? Long.valueOf(0L) : templateData.getRptTemp().getModelid());
		return varObj;
	}

	/**
	 * Only condition values are converted: the value is parsed as a json map and its w and n
	 * entries are joined with the symbol for g, missing entries counting as empty. Other types and
	 * empty values are returned unchanged.
	 */
	private String getShowStr(AnalyseWebOfficeVarEntity obj, String varValue) {
		if (obj == null) {
			return varValue;
		}
		if (StringUtils.isEmpty(varValue)) {
			return varValue;
		}
		if (obj.getVarType().equalsIgnoreCase(VariableTypeEnum.Condition.getNumber())) {
			Map<String, String> conds = (Map<String, String>) SerializationUtils.fromJsonString(varValue, Map.class);
			return StringUtils.join(new String[] { conds.get("w") == null ? "" : conds.get("w"),
					conds.get("n") == null ? "" : conds.get("n"), getGraph(conds.get("g")) });
		}
		return varValue;
	}

	/**
	 * Maps codes "1" to "5" to arrow and shape symbols, for example "2" to "↓"; an empty code
	 * gives "" and any other code is returned as is.
	 */
	private String getGraph(String graph) {
		if (StringUtils.isEmpty(graph)) {
			return "";
		}
		switch (graph) {
		case "1" :
			return "↑";
		case "2":
			return "↓";
		case "3":
			return "□";
		case "4":
			return "○";
		case "5":
			return "△";
		default:
			return graph;
		}
	}

	private void doLog(String info) {
		AnalyzeRptWebOfficeCommon.doLog(info, log);
	}

	/**
	 * Returns the list cached by getDimFromVars, or null if nothing was cached for this page.
	 */
	private Collection<AnalyseWebOfficeVarEntity> getVarSelInfosFromCache(AbstractFormPlugin plugin) {
		String varKeyStr = plugin.getPageCache().get("varSelInfos");
		if (varKeyStr == null) {
			return null;
		}
		return SerializationUtils.deSerializeFromBase64(varKeyStr);
	}

	/**
	 * Parses the current dimension selection into a map of dimension number to selected value;
	 * returns null when the control yields no json.
	 */
	private Map<String, String> getDimJson(AbstractFormPlugin plugin, IDataModel thisModel) {
		String varValues = new AnalyseDimShowForDimBaseCtrl().getDimJson(plugin, thisModel);
		if (varValues == null) {
			return null;
		}
		return (Map<String, String>) SerializationUtils.fromJsonString(varValues, Map.class);
	}

	/**
	 * Deletes all eb_analysevardata rows of the report's file id; saveData calls it inside its
	 * transaction, right before the save.
	 */
	private void DeleteVarValueData(AnalyseRptEntity rptTemp) {
		QFilter deltmpQfilter = new QFilter("rptid", "=", rptTemp.getFileId());
		DeleteServiceHelper.delete("eb_analysevardata", new QFilter[] { deltmpQfilter });
	}

}
