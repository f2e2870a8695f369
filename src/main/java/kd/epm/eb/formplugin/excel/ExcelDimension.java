/*
 * Reads planning metadata through the platform ORM, one direct SQL query and the model cache, and
 * flattens it into maps or entity lists for callers: models the current user may use, business
 * scopes, data sets with their dimensions, dimension members, views, properties, enum values and
 * member permissions. Each public method takes a parameter map, mostly keyed by "modelId", and
 * builds its result in one pass over the query rows. The class keeps no instance state; the only
 * shared field is the static logger. getCslScheme is the common helper: it groups every view of a
 * model by dimension id. getBizModelDimensionList, getMemberByModelId and getCslSchemeByModelId
 * build on that map, and getBaseViewId picks the fallback view from it when a row names no view.
 */
package kd.epm.eb.formplugin.excel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelBizModelEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimPropertyEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionViewEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDynamicMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelEnumValueEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;
import kd.epm.eb.formplugin.excel.formula.ExcelQueryValue;

public class ExcelDimension {

	/**
	 * Static logger used by every method; it records begin and success markers and swallowed
	 * date-parse errors.
	 */
	private static Log log = LogFactory.getLog(ExcelDimension.class);  

	/**
	 * Returns one map per model, with keys Id, Name, Number and ShowNumber. A null param gives
	 * null, not an empty list. The candidate model ids come from two permission sources merged
	 * into one Set, so a model granted both ways appears once.
	 */
	public Object getModelList(Map<String, Object> param) {
		ExcelApiCommon.doLog("begin_" + "getModelList:", log);
		if (param == null) {
			return null;
		}
		QFilter qUser = new QFilter("user.id", QCP.equals, UserUtils.getUserId());
		Set<Long> ids = FunPermissionHelper.getAllHasPermModel(new QFilter[] { qUser });
		// addAll writes into the set returned by the first helper, so that set must be mutable.
		ids.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model",
				ApplicationTypeEnum.BGM));
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("id", QCP.in, ids.toArray()));
		qFilters.add(new QFilter("reporttype", QCP.equals, "7"));
		// The optional lower bound uses the lowercase key "modifytime" and the pattern yyyy-MM-dd
		// HH:mm:ss. If the text does not parse, the error is only logged and the filter is
		// dropped, so every permitted model is returned.
		if (param.containsKey("modifytime")) {
			try {
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				qFilters.add(new QFilter("modifytime", QCP.large_equals, format.parse(param.get("modifytime").toString())));
			} catch (ParseException e) {
				log.error(e);
			}
		}
		DynamicObjectCollection dys = QueryServiceHelper.query("epm_model", "id,name,shownumber",
				qFilters.toArray(new QFilter[0]));
		Map<String, Object> data = null;
		List<Object> modelNameList = new ArrayList<>();
		for (DynamicObject dy : dys) {
			data = new HashMap<>();
			data.put("Id", dy.getString("id"));
			data.put("Name", dy.getString("name"));
			data.put("Number", dy.getString("shownumber"));
			// Number and ShowNumber both take shownumber, so callers reading either key get the
			// same value.
			data.put("ShowNumber", dy.getString("shownumber"));
			modelNameList.add(data);
		}
		ExcelApiCommon.doLog("suc_" + "getModelList:", log);
		return modelNameList;
	}

	/**
	 * Lists the business scopes of one model. The model id is read from the key "Id", not
	 * "modelId" as in the other methods. Each scope becomes a map with Id, Name and Number, in
	 * load order.
	 */
	public Object getBizScopeList(Map<String, Object> param) {
		ExcelApiCommon.doLog("begin_" + "getBizScopeList:", log);
		Object modelId = param.get("Id");
		QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
		DynamicObject[] dys = BusinessDataServiceHelper.load("eb_businessmodel", "id,number, name", qfBuilder.toArray());
		List<Object> modelNameList = new ArrayList<>(dys.length);
		Map<String, Object> data = null;
		for (DynamicObject dy : dys) {
			data = new HashMap<>();
			data.put("Id", dy.getString("id"));
			data.put("Name", dy.getString("name"));
			data.put("Number", dy.getString("number"));
			modelNameList.add(data);
		}
		ExcelApiCommon.doLog("suc_" + "getBizScopeList:", log);
		return modelNameList;
	}

	/**
	 * Builds a flat list with one entity per pair of data set and data set dimension entry. Every
	 * entity repeats the data set's id, name and number and its business scope fields. Returns
	 * null, not an empty list, when the model has no data sets.
	 */
	public Object getBizModelList(Map<String, Object> param) {
		ExcelApiCommon.doLog("begin_" + "getBizModelList:", log);
		Object modelId = param.get("modelId");
		QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
		DynamicObject[] dys = BusinessDataServiceHelper.load("eb_dataset",
				"id,number, name,businessmodel,entryentity.datasetdim", qfBuilder.toArray());
		if (dys == null || dys.length == 0) {
			return null;
		}
		List<Object> returns = new ArrayList<>(16);
		List<ExcelBizModelEntity> temp = null;
		ExcelBizModelEntity bizModelObj = null;
		for (DynamicObject dy : dys) {
			DynamicObjectCollection dynamicObjects = dy.getDynamicObjectCollection("entryentity");
			// temp is recreated for each data set, so the Account check below looks only at that
			// data set's own entries, while returns gathers the entries of all data sets.
			temp = new ArrayList<>(16);
			for (DynamicObject dimension : dynamicObjects) {
				bizModelObj = new ExcelBizModelEntity();
				bizModelObj.setId(dy.getLong("id"));
				bizModelObj.setName(dy.getString("name"));
				bizModelObj.setNumber(dy.getString("number"));
				
				bizModelObj.setBizScopeId(dy.getLong("businessmodel.id"));
				bizModelObj.setBizScopeName(dy.getString("businessmodel.name"));
				bizModelObj.setBizScopeNumber(dy.getString("businessmodel.number"));
				
				bizModelObj.setDimensionId(dimension.getLong("datasetdim.id"));
				bizModelObj.setDimensionName(dimension.getString("datasetdim.name"));
				bizModelObj.setDimensionNumber(dimension.getString("datasetdim.number"));
				bizModelObj.setDimensionShortNumber(dimension.getString("datasetdim.shortnumber"));
				temp.add(bizModelObj);
				returns.add(bizModelObj);
			}
			// add a placeholder Account dimension when the data set has none
			if(!temp.stream().anyMatch(e->e.getDimensionNumber().equalsIgnoreCase("account"))) {
				bizModelObj = new ExcelBizModelEntity();
				bizModelObj.setId(dy.getLong("id"));
				bizModelObj.setName(dy.getString("name"));
				bizModelObj.setNumber(dy.getString("number"));
				
				bizModelObj.setBizScopeId(dy.getLong("businessmodel.id"));
				bizModelObj.setBizScopeName(dy.getString("businessmodel.name"));
				bizModelObj.setBizScopeNumber(dy.getString("businessmodel.number"));
				
				bizModelObj.setDimensionId(0L);
				bizModelObj.setDimensionName("Account");
				bizModelObj.setDimensionNumber("Account");
				bizModelObj.setDimensionShortNumber("A");
				returns.add(bizModelObj);
			}
		}
		ExcelApiCommon.doLog("suc_" + "getBizModelList:", log);
		return returns;
	}

	/**
	 * Reads the view entries of one business scope (bizScopeId) straight from t_eb_viewentry. Each
	 * row becomes a map that combines the dimension's number, name, short number and sequence from
	 * the model cache with the chosen view. The child views of that view follow right after it in
	 * the list. The view map from getCslScheme is loaded once and shared by all rows.
	 */
	public Object getBizModelDimensionList(Map<String, Object> param) {
		ExcelApiCommon.doLog("begin_" + "getBizModelDimensionList:", log);
		List<Object> bizModelDimensionList = new ArrayList<>();
		Map<Long, List<ExcelDimensionViewEntity>> viewLsts = getCslScheme(param);
		Long modelId = IDUtils.toLong(param.get("modelId"));
		IModelCacheHelper mocalCache = ModelCacheContext.getOrCreate(modelId);
		Map<String, Object> data = null;
		Object bizScopeId = param.get("bizScopeId");
		// The scope id is converted to a Long before it is concatenated, so only a number enters
		// the SQL text.
		String sql = "select fid,fseq,fdimensionid,fviewid from t_eb_viewentry where fid = "+IDUtils.toLong(bizScopeId);
		try (DataSet ds = DB.queryDataSet("getBizModelDimensionList", DBRoute.of("epm"), sql, null)) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				data = new HashMap<>();
				data.put("Id", row.getLong("fid"));
				data.put("dimensionId", row.getLong("fdimensionid"));
				// A dimension missing from the model cache yields a single space for number, name
				// and short number, and 0 for dimensionSeq, instead of failing.
				data.put("dimensionNumber", mocalCache.getDimension(row.getLong("fdimensionid"))==null ? " " : mocalCache.getDimension(row.getLong("fdimensionid")).getNumber());
				data.put("dimensionName", mocalCache.getDimension(row.getLong("fdimensionid"))==null ? " " : mocalCache.getDimension(row.getLong("fdimensionid")).getName());
				data.put("dimensionShortNumber", mocalCache.getDimension(row.getLong("fdimensionid"))==null ? " " : mocalCache.getDimension(row.getLong("fdimensionid")).getShortNumber());
				data.put("dimensionSeq", mocalCache.getDimension(row.getLong("fdimensionid"))==null ? 0 : mocalCache.getDimension(row.getLong("fdimensionid")).getSeq());
				Long viewId = row.getLong("fviewid");
				// A stored view id of 0 means no view is set, so the dimension's base view is
				// used. For example, if that dimension's views include one with source 1 and id
				// 500, viewId becomes 500. If there is no such view, viewId stays 0 and viewNumber
				// and viewName come back as "".
				if (viewId.compareTo(0L) == 0) {
					viewId = getBaseViewId(viewLsts.get(row.getLong("fdimensionid")));
				}
				data.put("viewId", viewId);
				data.put("viewNumber", getViewNameNumber(viewLsts.get(row.getLong("fdimensionid")), viewId, true));
				data.put("viewName", getViewNameNumber(viewLsts.get(row.getLong("fdimensionid")), viewId, false));
				data.put("seq", row.getInteger("fseq"));
				bizModelDimensionList.add(data);
				// Must run after the row's own map is added, so each dimension entry is followed
				// directly by the extra views hanging under its chosen view.
				addOtherViews(viewLsts.get(row.getLong("fdimensionid")), viewId, row.getLong("fdimensionid"),
						bizModelDimensionList);
			}
		}
		ExcelApiCommon.doLog("suc_" + "getBizModelDimensionList:", log);
		return bizModelDimensionList;
	}

	/**
	 * Appends one map for each view whose parentId equals viewId. These are direct children only;
	 * grandchildren are not walked. Each map's Id is the view id rather than the scope id, seq is
	 * fixed at 1, and there are no dimension number, name or short number keys. A null or empty
	 * list adds nothing.
	 */
	private void addOtherViews(List<ExcelDimensionViewEntity> viewIds, Long viewId, Long dimensionId,
			List<Object> bizModelDimensionList) {
		if (viewIds == null || viewIds.size() == 0) {
			return;
		}
		Map<String, Object> data = null;
		for (ExcelDimensionViewEntity view : viewIds) {
			if (viewId.compareTo(view.getParentId()) == 0) {
				data = new HashMap<>();
				data.put("Id", view.getId());
				data.put("dimensionId", dimensionId);
				data.put("viewId", view.getId());
				data.put("viewNumber", view.getNumber());
				data.put("viewName", view.getName());
				data.put("seq", 1);
				bizModelDimensionList.add(data);
			}
		}
	}

	/**
	 * Linear search by view id that returns the number or the name depending on isNumber. It
	 * returns "" when the list is null or no id matches, which includes a viewId of 0 that has no
	 * view.
	 */
	private String getViewNameNumber(List<ExcelDimensionViewEntity> viewIds, Long viewId, boolean isNumber) {
		if (viewIds == null) {
			return "";
		}
		for (ExcelDimensionViewEntity viewid : viewIds) {
			if (viewId.compareTo(viewid.getId()) == 0) {
				return isNumber ? viewid.getNumber() : viewid.getName();
			}
		}
		return "";
	}

	/**
	 * Returns the id of the first view with source 1, or 0L when there is none or the list is
	 * null. The lists come from getCslScheme in load order ("id desc"), so when several views have
	 * source 1 the one with the highest id wins.
	 */
	private Long getBaseViewId(List<ExcelDimensionViewEntity> viewIds) {
		Long rstViewId = 0L;
		if (viewIds == null) {
			return rstViewId;
		}
		for (ExcelDimensionViewEntity viewid : viewIds) {
			if (viewid.getSource() == 1) {
				return viewid.getId();
			}
		}
		return rstViewId;
	}

	/**
	 * Runs a generic single-record query. formId names the entity, selectFields is a
	 * comma-separated field list, and qFilter is a list of maps, each holding property, cp (the
	 * compare operator) and value. The returned map is keyed by the trimmed field names, so "id,
	 * name" gives the keys "id" and "name". Returns null when no record matches or param is null.
	 */
	public Object getDynamicObject(Map<String, Object> param) { 
		if (param == null) {
			return null;
		}
		String entityName = (String) param.get("formId");
		String selectFields = (String) param.get("selectFields");
		List<QFilter> qFilter = new ArrayList<>(10);
		List<Map<String, Object>> filters = (List<Map<String, Object>>) param.get("qFilter");
		for (Map<String, Object> item : filters) {
			qFilter.add(new QFilter(item.get("property").toString(), item.get("cp").toString(), item.get("value")));
		}
		DynamicObject dy = QueryServiceHelper.queryOne(entityName, selectFields, qFilter.toArray(new QFilter[0]));
		if (dy != null) {
			Map<String, Object> data = new HashMap<>(16);
			for (String item : selectFields.split(",")) {
				data.put(item.trim(), dy.get(item.trim()));
			}
			return data;
		}
		return null;
	}

	/**
	 * Returns every dimension of the model in "id desc" order, each filled with its members and
	 * its defined property values. Member and property queries run once per dimension inside the
	 * outer loop, so the cost grows with the number of dimensions. Every member gets schemeId 0.
	 */
	public List<ExcelDimensionEntity> getAllDimInfoByModelId(Map<String, Object> param) {
		Object modelId = param.get("modelId");
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("model.id", QCP.equals, modelId));
		DataSet dimData = QueryServiceHelper.queryDataSet(getClass().getName(), "epm_dimension",
				"membermodel,number,shortnumber,id,dseq,name,issysdimension", qFilters.toArray(new QFilter[0]),
				"id desc");
		List<ExcelDimensionEntity> dimensions = new ArrayList<>();
		dimData.forEach(dimRow -> {
			String memberModel = dimRow.getString("membermodel");
			ExcelDimensionEntity dim = new ExcelDimensionEntity();
			dim.setNumber(dimRow.getString("number"));
			dim.setShortNumber(dimRow.getString("shortnumber"));
			dim.setId(dimRow.getLong("id"));
			dim.setDseq(dimRow.getInteger("dseq"));
			dim.setName(dimRow.getString("name"));
			// A new copy of the model filter is made for each dimension, so the modifyTime and
			// dimension filters added below do not leak into other dimensions or into the property
			// query.
			List<QFilter> qMemberFilters = new ArrayList<>(qFilters);
			// This key is camel-case "modifyTime", unlike getModelList. A value that does not
			// parse is logged and ignored, so all members are returned for that dimension.
			if (param.containsKey("modifyTime")) {
				try {
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					qMemberFilters.add(new QFilter("modifytime", QCP.large_equals, format.parse(param.get("modifyTime").toString())));
				} catch (ParseException e) {
					log.error(e);
				}
			}
			
			// Members are narrowed by dimension only for non-system dimensions. For a system
			// dimension every member of the model in its member entity is taken.
			if (!dimRow.getBoolean("issysdimension"))
				qMemberFilters.add(new QFilter("dimension.id", QCP.equals, dimRow.getLong("id")));
			String selectFields=("id,createtime,isleaf,level,modifytime,name,number,parent.id,dpropertyid1,longnumber,dseq");
			DataSet memberData = QueryServiceHelper.queryDataSet("", memberModel,
					selectFields, qMemberFilters.toArray(new QFilter[0]), "id desc");
			memberData.forEach(memberRow -> {
				ExcelDimMemberEntity member = new ExcelDimMemberEntity();
				member.setCreateTime(memberRow.getDate("createtime"));
				member.setId(memberRow.getLong("id"));
				member.setIsLeaf(memberRow.getBoolean("isleaf"));
				member.setLevel(memberRow.getInteger("level"));
				member.setModifyTime(memberRow.getDate("modifytime"));
				member.setName(memberRow.getString("name"));
				member.setNumber(memberRow.getString("number"));
				member.setParentId(memberRow.getLong("parent.id"));
				member.setLongNumber(memberRow.getString("longnumber"));
				member.setDseq(memberRow.getLong("dseq"));
				member.setSchemeId(0L);
				dim.addMember(member);
			});
			// The member and property data sets are closed right after their forEach, before the
			// next dimension is queried.
			memberData.close();
			// The property query keeps the model and dimension filters but never the modifyTime
			// bound, so all property values come back even on an incremental request.
			List<QFilter> qPropertyFilters = new ArrayList<>(qFilters);
			qPropertyFilters.add(new QFilter("dimension.id", QCP.equals, dimRow.getLong("id")));
			DataSet propertyData = QueryServiceHelper.queryDataSet("", "eb_definedpropertyvalue",
					"id,name,number,parentid,level,longnumber,dseq", qPropertyFilters.toArray(new QFilter[0]), 
					"id desc");
			propertyData.forEach(propertyRow -> {
				ExcelDimPropertyEntity property = new ExcelDimPropertyEntity();
				property.setId(propertyRow.getLong("id"));
				property.setNumber(propertyRow.getString("number"));
				property.setName(propertyRow.getString("name"));
				property.setParentId(propertyRow.getLong("parentid"));
				property.setLevel(propertyRow.getInteger("level"));
				property.setLongNumber(propertyRow.getString("longnumber"));
				property.setDseq(propertyRow.getLong("dseq"));
				dim.addProperties(property);
			});
			propertyData.close();
			dimensions.add(dim);
		});
		dimData.close();
		return dimensions;
	}

	/**
	 * Returns base members for each dimension of the model, or for just the dimension named by the
	 * optional dimensionId, and then the view members of the whole model. Members created from an
	 * analyze view are excluded at the source. The schemeId links each member to a view or data
	 * set; see the branch below.
	 */
	public List<ExcelDimMemberEntity> getMemberByModelId(Map<String, Object> param) {
		List<ExcelDimMemberEntity> members = new ArrayList<>();
		Map<Long, List<ExcelDimensionViewEntity>> viewLsts = getCslScheme(param);
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("model.id", QCP.equals, IDUtils.toLong(param.get("modelId"))));
		if (param.containsKey("dimensionId")) {
			qFilters.add(new QFilter("id", QCP.equals, IDUtils.toLong(param.get("dimensionId"))));
		}
		try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "epm_dimension",
				"id,membermodel,issysdimension", qFilters.toArray(new QFilter[0]), "id asc");) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				String memberModel = row.getString("membermodel");
				List<QFilter> qMemberFilters = new ArrayList<>();
				// The member filters start from a fresh list here, not a copy of the dimension
				// filter, so the optional dimensionId does not reach the member entity. Narrowing
				// comes only from the dimension.id filter added below.
				qMemberFilters.add(new QFilter("model.id", QCP.equals, param.get("modelId")));
				if (param.containsKey("modifyTime")) {
					try {
						DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						qMemberFilters.add(new QFilter("modifytime", QCP.large_equals, format.parse(param.get("modifyTime").toString())));
					} catch (ParseException e) {
						log.error(e);
					}
				}
				if (!row.getBoolean("issysdimension"))
					qMemberFilters.add(new QFilter("dimension.id", QCP.equals, row.getLong("id")));
				qMemberFilters.add(new QFilter("membersource", QCP.not_equals, MemberSourceEnum.ANALYZE_VIEW.getIndex()));
				String selectFields="id,number,name,isleaf,level,parent.id,createtime,modifytime,longnumber,dseq";
				// Two member entities carry an extra column: the account tree adds its data set,
				// and the change-type tree adds its own view. Both feed schemeId below.
				if (memberModel.equalsIgnoreCase("epm_accountmembertree")) {
					selectFields += " ,dataset.id";
				}
				if (memberModel.equalsIgnoreCase("epm_changetypemembertree")) {
					selectFields += " ,view";
				}
				Long dimensionId = row.getLong("id");
				try (DataSet dssub = QueryServiceHelper.queryDataSet("", memberModel, selectFields,
						qMemberFilters.toArray(new QFilter[0]), "id desc");) {
					while (dssub != null && dssub.hasNext()) {
						Row memberRow = dssub.next();
						ExcelDimMemberEntity member = new ExcelDimMemberEntity();
						member.setId(memberRow.getLong("id"));
						// For base members, id and memberId are the same value. View members from
						// getViewMember keep their own id and put the underlying member in
						// memberId.
						member.setMemberId(memberRow.getLong("id"));
						member.setNumber(memberRow.getString("number"));
						member.setName(memberRow.getString("name"));
						member.setIsLeaf(memberRow.getBoolean("isleaf"));
						member.setLevel(memberRow.getInteger("level"));
						member.setParentId(memberRow.getLong("parent.id"));
						member.setCreateTime(memberRow.getDate("createtime"));
						member.setModifyTime(memberRow.getDate("modifytime"));
						member.setLongNumber(memberRow.getString("longnumber"));
						member.setDseq(memberRow.getLong("dseq"));
						member.setDimensionId(row.getLong("id"));
						// schemeId is set as follows: account members take their data set id.
						// Change-type members take their own view when it is positive, otherwise
						// the dimension's base view. All other members take the base view, which
						// is 0 when the dimension has no source-1 view.
						if (memberModel.equalsIgnoreCase("epm_accountmembertree")) {
							member.setSchemeId(memberRow.getLong("dataset.id"));
						} else if (memberModel.equalsIgnoreCase("epm_changetypemembertree")) {
							if (memberRow.getLong("view") != null
									&& memberRow.getLong("view").compareTo(0L) > 0) {
								member.setSchemeId(memberRow.getLong("view"));
							} else {
								member.setSchemeId(getBaseViewId(viewLsts.get(dimensionId)));
							}
						} else {
							member.setSchemeId(getBaseViewId(viewLsts.get(dimensionId)));
						}
						members.add(member);

					}
				} 
			}
		}
		// View members are added for the whole model, with neither the dimensionId nor the
		// modifyTime narrowing applied, and they come after all base members.
		members.addAll(getViewMember(IDUtils.toLong(param.get("modelId"))));
		return members;
	}

	/**
	 * Loads every eb_viewmember row of the model. schemeId is the owning view and memberId is the
	 * underlying member. modifydate fills modifyTime, and createTime is left unset.
	 */
	private List<ExcelDimMemberEntity> getViewMember(Long modelId) {
		List<ExcelDimMemberEntity> members = new ArrayList<>();
		List<QFilter> qMemberFilters = new ArrayList<>();
		qMemberFilters.add(new QFilter("model.id", QCP.equals, modelId));
		String selectFields = "id,number,name,isleaf,level,parent.id,view.id,modifydate,longnumber,dseq,memberid,dimension.id";
		try (DataSet dssub = QueryServiceHelper.queryDataSet("", "eb_viewmember", selectFields,
				qMemberFilters.toArray(new QFilter[0]), "id desc");) {
			while (dssub != null && dssub.hasNext()) {
				Row memberRow = dssub.next();
				ExcelDimMemberEntity member = new ExcelDimMemberEntity();
				member.setId(memberRow.getLong("id"));
				member.setMemberId(memberRow.getLong("memberid"));
				member.setNumber(memberRow.getString("number"));
				member.setName(memberRow.getString("name"));
				member.setIsLeaf(memberRow.getBoolean("isleaf"));
				member.setLevel(memberRow.getInteger("level"));
				member.setParentId(memberRow.getLong("parent.id"));
				member.setModifyTime(memberRow.getDate("modifydate"));
				member.setLongNumber(memberRow.getString("longnumber"));
				member.setDseq(memberRow.getLong("dseq"));
				member.setDimensionId(memberRow.getLong("dimension.id"));
				member.setSchemeId(memberRow.getLong("view.id"));

				members.add(member);

			}
		}
		return members;
	}

	public Map<String, List<String>> getScenePeriodMap(Long modelid) {
		Map<String, List<String>> map = new HashMap<>();
		return map;
	}

	/**
	 * Returns only dimension headers in "id asc" order, with id, number, name, short number,
	 * sequence and modify time, and no members or properties.
	 */
	public List<ExcelDimensionEntity> getDimensionByModelId(Map<String, Object> param) {
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("model_id", QCP.equals, param.get("modelId")));
		DataSet dimData = QueryServiceHelper.queryDataSet(getClass().getName(), "epm_dimension",
				"id,name,number,shortnumber,dseq,modifytime", qFilters.toArray(new QFilter[0]), "id asc");
		List<ExcelDimensionEntity> dimensions = new ArrayList<>();
		dimData.forEach(dimRow -> {
			ExcelDimensionEntity dim = new ExcelDimensionEntity();
			dim.setId(dimRow.getLong("id"));
			dim.setNumber(dimRow.getString("number"));
			dim.setName(dimRow.getString("name"));
			dim.setShortNumber(dimRow.getString("shortnumber"));
			dim.setDseq(dimRow.getInteger("dseq"));
			dim.setModifyTime(dimRow.getDate("modifytime"));
			dimensions.add(dim);
		});
		dimData.close();
		return dimensions;
	}

	/**
	 * Custom property values are returned as a flat level. Each value gets parent 0 and level 1,
	 * and its long number is simply its number. The optional dimensionId narrows the result to one
	 * dimension.
	 */
	public List<ExcelDimPropertyEntity> getPropertyByModelId(Map<String, Object> param) {
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("model.id", QCP.equals, param.get("modelId")));
		if (param.containsKey("dimensionId")) {
			qFilters.add(new QFilter("dimension.id", QCP.equals, param.get("dimensionId")));
		}
		DataSet propertyData = QueryServiceHelper.queryDataSet("", "eb_custompropertyvalue",
				"id,number,name,dseq,property", qFilters.toArray(new QFilter[0]), "id desc");
		List<ExcelDimPropertyEntity> properties = new ArrayList<>();
		propertyData.forEach(propertyRow -> {
			ExcelDimPropertyEntity property = new ExcelDimPropertyEntity();
			property.setId(propertyRow.getLong("id"));
			property.setNumber(propertyRow.getString("number"));
			property.setName(propertyRow.getString("name"));
			property.setParentId(0L);
			property.setLevel(1);
			property.setLongNumber(propertyRow.getString("number"));
			property.setDseq(propertyRow.getLong("dseq"));
			properties.add(property);
		});
		propertyData.close();
		return properties;
	}

	/**
	 * Produces one entry per dimension of the model, in "id asc" order. Each entry uses the
	 * dimension's own id, name and number, with memberScope 10 and dynamic false.
	 */
	public List<ExcelDynamicMemberEntity> getDynamicOrStaticMembers(Map<String, Object> param) {

		List<ExcelDynamicMemberEntity> result = new ArrayList<>();
		Object modelId = param.get("modelId");
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", QCP.equals, modelId));
		DataSet dimData = QueryServiceHelper.queryDataSet(getClass().getName(), "epm_dimension",
				"id,membermodel,number,name", qFilters.toArray(new QFilter[0]), "id asc");
		dimData.forEach(dimRow -> {
			dimRow.get("id").toString();
			String number = dimRow.get("number").toString();
			ExcelDynamicMemberEntity member = new ExcelDynamicMemberEntity();
			// The cast needs the id column to come back as a Long; any other numeric type would
			// throw ClassCastException.
			member.setId((Long) dimRow.get("id"));
			member.setName(dimRow.get("name").toString());
			member.setNumber(dimRow.get("number").toString());
			member.setMemberScope(10);
			member.setDynamic(false);
			member.setDimensionNumber(number);
			result.add(member);
		});
		dimData.close();

		return result;
	}

	/**
	 * Flattens the per-dimension view map into one list. The order of the dimensions follows
	 * HashMap iteration, while the views within each dimension stay in "id desc" load order.
	 */
	public List<ExcelDimensionViewEntity> getCslSchemeByModelId(Map<String, Object> param) {
		Map<Long, List<ExcelDimensionViewEntity>> dimensionViewMap = getCslScheme(param);
		if (dimensionViewMap == null) {
			return null;
		}
		List<ExcelDimensionViewEntity> returns = new ArrayList<>(16);
		dimensionViewMap.forEach((p, v) -> {
			returns.addAll(v);
		});
		return returns;
	}

	/**
	 * Loads every dimension view of the model in "id desc" order and groups them into lists keyed
	 * by dimension id. The map is always non-null and is empty when the model has no views.
	 * Effective status, enable, legal-org flag and node type are fixed values, not read from the
	 * record.
	 */
	private Map<Long, List<ExcelDimensionViewEntity>> getCslScheme(Map<String, Object> param) {
		Long modelId = IDUtils.toLong(param.get("modelId"));
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model.id", QCP.equals, modelId));
		DynamicObject[] dimData;
		dimData = BusinessDataServiceHelper.load("eb_dimensionview",
				"id,number,name,parent.id,isleaf,level,source,modifydate,description,dimension.id,baseview.id,usage,longnumber",
				qFilters.toArray(new QFilter[0]), "id desc");
		DynamicObjectCollection filterSchemes = new DynamicObjectCollection();
		for (DynamicObject dyobj : dimData) {
			// Each loaded object has its data entity state refreshed before it is copied into the
			// local collection that the loop below reads.
			dyobj.refreshDataEntityState();
			filterSchemes.add(dyobj);
		}
		Map<Long, List<ExcelDimensionViewEntity>> returns = new HashMap<>(16);
		for (DynamicObject row : filterSchemes) {
			ExcelDimensionViewEntity scheme = new ExcelDimensionViewEntity();
			scheme.setId(row.getLong("id"));
			scheme.setNumber(row.getString("number"));
			scheme.setName(row.getString("name"));
			scheme.setParentId(row.getLong("parent.id"));
			scheme.setLeaf(row.getBoolean("isleaf"));
			scheme.setLevel(row.getInt("level"));
			scheme.setModifyTime(row.getDate("modifydate"));
			scheme.setLongNumber(row.getString("longnumber"));
			scheme.setEffectiveStatus(true);
			scheme.setLegalOrgView(false);
			scheme.setEnable(true);
			scheme.setNodeType(0);
			scheme.setUsage(row.getInt("usage"));
			scheme.setBaseview(row.getLong("baseview.id"));
			scheme.setDimension(row.getLong("dimension.id"));
			scheme.setSource(row.getInt("source"));
			// This is a get-or-create step: the first view of a dimension starts a new list, and
			// later views append to it. Re-putting the same list leaves the grouping unchanged.
			List<ExcelDimensionViewEntity> schemes = returns.get(scheme.getDimension());
			if (schemes == null) {
				schemes = new ArrayList<>(16);
			}
			schemes.add(scheme);
			returns.put(scheme.getDimension(), schemes);
		}
		return returns;
	}

	/**
	 * Returns the model's enum values, with id, owning dimension id, name and value taken from
	 * enumname and enumnumber, in "id desc" order.
	 */
	public List<ExcelEnumValueEntity> getEnumValueByModelId(Map<String, Object> param) {
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", QCP.equals, param.get("modelId")));
		DynamicObject[] enumValueData = BusinessDataServiceHelper.load("eb_enumvalue", "id,dimid,enumname,enumnumber",
				qFilters.toArray(new QFilter[0]), "id desc");
		List<ExcelEnumValueEntity> enumValues = new ArrayList<>(enumValueData.length);
		for (DynamicObject valueRow : enumValueData) {
			ExcelEnumValueEntity enumValue = new ExcelEnumValueEntity();
			enumValue.setId(valueRow.getLong("id"));
			enumValue.setDimensionId(valueRow.getLong("dimid"));
			enumValue.setName(valueRow.getString("enumname"));
			enumValue.setValue(valueRow.getString("enumnumber"));
			enumValues.add(enumValue);
		}
		return enumValues;
	}
	
	/**
	 * Delegates to the ExcelQueryValue singleton. Any exception is logged and rethrown as
	 * KDBizException, whose error code message is the cause's message, with the original exception
	 * passed as the argument.
	 */
	public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> param) {
		try {
			List<ExcelPermissionEntity> allMemberRight = ExcelQueryValue.getInstance().getUserPermissionMember(param);
			return allMemberRight;
		} catch (Exception e) {
			log.error("ExcelApiService.getUserPermissionMember_ERROR:", e);
			throw new KDBizException(
					new ErrorCode("ExcelApiService.getUserPermissionMember_ERROR:", e.getMessage()),
					new Object[] { e });
		}
	}
}
