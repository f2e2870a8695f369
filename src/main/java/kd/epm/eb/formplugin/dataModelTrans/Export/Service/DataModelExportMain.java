/*
 * Exports a model's definition as JSON, either as a downloadable file or as a string for remote
 * callers. When the parameter carries filter maps, the export service first rewrites them,
 * viewMemberHandler widens them with related dimension views, view members and dimension members,
 * and the result is stored back on the parameter before export. The file path can run the JSON
 * through a check-only import and, depending on isBreakOutput, withhold the file when that check
 * reports problems. Subclasses can adjust the check-only import settings through setImportParams.
 */
package kd.epm.eb.formplugin.dataModelTrans.Export.Service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportDetail;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

/**
 * @Description 体系导出入口类
 **/
public class DataModelExportMain {

	private static Log log = LogFactory.getLog(DataModelExportMain.class);

	/**
	 * 前端处理入口
	 * 
	 * @param dmParam
	 * @return
	 */
	public DataModelImportResult dataModelExport(DataModelExportParam dmParam) {
		// Called first so each export starts without DataModelGlobalVar state left from an earlier
		// run.
		DataModelGlobalVar.clear();
		Map<String, Set<Long>> modelMap = dmParam.getFilterMaps();
		Long modelId = dmParam.getModelid();
		if (modelMap != null && modelMap.size() > 0) {
			DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
			// Only a non-empty filter map is rewritten and widened; with none, the parameter is
			// exported as given.
			Map<String, Set<Long>> redimFilterMap = dataTransObj.reDimFilter(dmParam);
			viewMemberHandler(modelId, redimFilterMap);
			dmParam.setFilterMaps(redimFilterMap);
			return doExport(dmParam);
		} else {
			return doExport(dmParam);
		}
	}

	private DataModelImportResult doExport(DataModelExportParam dmParam) {
		DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
		JSONObject json = dataTransObj.getModelJson(dmParam);

		// 确认一下导出的数据是否正确
		DataModelUtil.doLog("begin_checkDataValiad:" + dmParam.getModelNumber(), log);
		DataModelImportResult result = checkDataValiad(dmParam, json);
		DataModelUtil.doLog("end_checkDataValiad:" + dmParam.getModelNumber(), log);
		String url = "";

		// 只有数据正常 或者传入的参数说即使有错误也要进行文件生成生成时才生成文件名。
		if (dmParam.isBreakOutput() == false || result.getTipInfos().size() <= 0) {
			String encodeToString;
			try {
				encodeToString = SerializationUtils.serializeToBase64(json.toJSONString());
			} catch (Exception e) {
				// On a serialization failure the result is returned early, flagged as erroneous
				// with the method name and message joined by "|", and no URL is set.
				result.setHasErrorData(true);
				result.getTipInfos().add(String.join("|", "Service.DataModelExportMain.doExport", e.getMessage()));
				return result;
			}
			url = DataModelCommon.getInstance().downloadJsonFile(encodeToString, dmParam.getModelNumber());
		}
		result.setOutFileUrl(url);
		return result;
	}


	/**
	 * 数据处理方法，通过模拟导入的过程判断数据是否能正常处理
	 * 
	 * @param json
	 * @return
	 */
	protected DataModelImportResult checkDataValiad(DataModelExportParam dmParam, JSONObject json) {

		DataModelImportResult result = new DataModelImportResult();
		// When the check flag is off, a new result is returned without running the simulated
		// import.
		if (dmParam.isCheckDataValiad() == true) {
			DataModelImportParam importParam = getImportParam(dmParam);
			importParam.setJsonAllObject(json);
			DataModelImportDetail dmDetail = new DataModelImportDetail();
			result = dmDetail.importDataLoop(importParam);
		}
		return result;
	}

	private DataModelImportParam getImportParam(DataModelExportParam dmParam) {
		// Import type "3" is the type DataModelImportCheck requires for a new-model import; source
		// and target are both the exported model, and the settings only validate, stop at the
		// first error and skip bad rows.
		DataModelImportParam ImportParam = new DataModelImportParam(false, "3");
		ImportParam.setOnlyCheckDataValiad(true); // 设置只验证数据合法，不导入
		ImportParam.setFromModelID(dmParam.getModelid());
		ImportParam.setToModelID(dmParam.getModelid());
		ImportParam.setDatasourceId(1L);
		ImportParam.setFileUrl(null);
		ImportParam.setExist(false);
		ImportParam.setFileName(dmParam.getModelNumber() + ".json");
		ImportParam.setBreakImport(true); // 当有错误的时候跳出
		ImportParam.setSkipErrData(true); // 跳过错误数据
		ImportParam.setSqlBatch(8888); // 用于SQL的批量插入操作 数量
		// 置入参数时使用
		this.setImportParams(ImportParam);
		return ImportParam;
	}

	/**
	 * 为远程调用时的情况处理，直接返回json内容。
	 * 
	 * @param dmParam
	 * @return
	 */
	public String dataModelJsonForAPI(DataModelExportParam dmParam) {
		// Same filter handling as dataModelExport, but the JSON text is returned without any check
		// or file.
		DataModelGlobalVar.clear();

		Map<String, Set<Long>> modelMap = dmParam.getFilterMaps();
		Long modelId = dmParam.getModelid();
		if (modelMap != null && modelMap.size() > 0) {
			DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
			Map<String, Set<Long>> redimFilterMap = dataTransObj.reDimFilter(dmParam);
			viewMemberHandler(modelId, redimFilterMap);
			dmParam.setFilterMaps(redimFilterMap);
			return doExportJSONForAPI(dmParam);
		} else {
			return doExportJSONForAPI(dmParam);
		}
	}

	private String doExportJSONForAPI(DataModelExportParam dmParam) {
		DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
		JSONObject json = dataTransObj.getModelJson(dmParam);
		return json.toJSONString();
	}


	/**
	 * 视图中引入了某些自定义视图，获取自定义视图其他维度值
	 * 
	 * @param modelId
	 */
	protected void viewMemberHandler(Long modelId, Map<String, Set<Long>> redimFilterMap) {

		// Only runs when dimension views are in the filter; the map is changed in place by adding
		// base views, replacing the view-member set and merging dimension members.
		Set<Long> viewSet = redimFilterMap.get("eb_dimensionview");
		if (viewSet != null && viewSet.size() > 0) {
			// Snapshot of the selected view ids, taken before base views are added to viewSet, so
			// the view-member query below covers only the originally selected views.
			Set<Long> viewSetIds = new HashSet<Long>(16);
			viewSet.forEach(e -> {
				viewSetIds.add(e);
			});

			// 先获取视图，找到有设置自定义维度的，获取视图维度值
			QFilter qFilter = new QFilter("model", "=", modelId);
			QFilter qFilter1 = new QFilter("id", "in", viewSetIds);
			DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id,dimension,source",
					new QFilter[] { qFilter, qFilter1 });
			Set<Long> dimIdSet = new HashSet<Long>(16);
			for (DynamicObject member : views) {
				// Views with source 0 name the dimensions whose source-1 views in the same model
				// are pulled in below.
				if (member.getLong("source") == 0) {
					dimIdSet.add(member.getLong("dimension"));
				}
			}

			if (dimIdSet.size() > 0) {
				QFilter qFilter2 = new QFilter("dimension", "in", dimIdSet);
				QFilter qFilter3 = new QFilter("source", "=", "1");
				DynamicObjectCollection baseViews = QueryServiceHelper.query("eb_dimensionview", "id,dimension,source",
						new QFilter[] { qFilter, qFilter2, qFilter3 });
				viewSet.addAll(baseViews.stream().map(v -> {
					return v.getLong("id");
				}).collect(Collectors.toSet()));
			}

			// 获取视图的成员
			QFilter qFilter4 = new QFilter("view", "in", viewSetIds);
			DynamicObjectCollection members = QueryServiceHelper.query("eb_viewmember", "id",
					new QFilter[] { qFilter, qFilter4 });
			Set<Long> memberIdSet = members.stream().map(member -> {
				return member.getLong("id");
			}).collect(Collectors.toSet());
			// Replaces any earlier view-member set; an empty set is stored when the views have no
			// members.
			redimFilterMap.put("eb_viewmember", memberIdSet);

			// 按照视图引用的，获取自定义的维度，并获取维度的成员
			if (dimIdSet.size() > 0) {
				QFilter idQf = new QFilter("id", "in", dimIdSet);
				DynamicObjectCollection dimenions = QueryServiceHelper.query("epm_dimension", "id,membermodel",
						new QFilter[] { idQf });
				if (dimenions != null) {
					for (DynamicObject dimenion : dimenions) {
						// membermodel gives the entity that holds the dimension's members, used
						// both as the query entity and as the filter map key.
						getDimensionMember(dimenion.getString("membermodel"), dimenion.getLong("id"), redimFilterMap);
					}
				}
			}
		}
	}

	/**
	 * 获取维度的维度成员
	 * 
	 * @param entity
	 * @param dimId
	 */
	private void getDimensionMember(String entity, Long dimId, Map<String, Set<Long>> redimFilterMap) {
		QFilter dimIdQf = new QFilter("dimension", "=", dimId);
		DynamicObjectCollection members = QueryServiceHelper.query(entity, "id", new QFilter[] { dimIdQf });
		if (members == null || members.size() == 0) {
			return;
		}

		// Merges into an existing set for the entity; when there are no members the method returns
		// before touching the map, so no empty entry is added.
		Set<Long> set = redimFilterMap.getOrDefault(entity, new HashSet<Long>(16));
		for (DynamicObject member : members) {
			set.add(member.getLong("id"));
		}
		redimFilterMap.put(entity, set);
	}
	
	/**
	 * Empty hook called at the end of getImportParams; overriding it lets a subclass change the
	 * check-only import settings.
	 */
	protected void setImportParams(DataModelImportParam dmParam) {
		
	}
}
