/*
 * Validates import parameters before a model import, as a lazily created singleton.
 * checkImportParams rejects a null parameter and a request with neither file URL nor JSON object;
 * when a JSON object is supplied, it names the import after the current time and reads the model
 * table from the JSON. The source model id comes from that JSON, and the target id decides between
 * an existing-model import, checked against the database, and a new-model import, which needs an
 * unused model number, a data source and import type "3".
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

import org.apache.commons.lang3.StringUtils;

public class DataModelImportCheck {

	/**
	 * Holder class: the instance is created when getInstance first touches it, and class
	 * initialization makes that creation happen once.
	 */
	private static class InnerClass {
		private static DataModelImportCheck instance = new DataModelImportCheck();
	}

	public static DataModelImportCheck getInstance() {
		return InnerClass.instance;
	}

	private DataModelImportCheck() {
	}


	public boolean checkImportParams(DataModelImportParam importParam) {
		// 参数不能为空
		if (importParam == null) {
			// A null parameter gives false rather than an exception; the other failures below
			// throw KDBizException.
			return false;
		}
		// fileUrl和jsonObject有一个不空即可
		if (StringUtils.isEmpty(importParam.getFileUrl()) && importParam.getJsonAllObject() == null) {
			throw new KDBizException(
					ResManager.loadKDString("fileUrl和jsonObject不能全为空。", "DataModelImportCheck_0", "epm-eb-formplugin"));
		}

		// 这个是补全和检查是否为api调用的函数
		if (importParam.getJsonAllObject() != null) {
			// Any file name already on the parameter is replaced with "api_" plus the time to the
			// second.
			importParam.setFileName("api_" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())); // 为api传入的模型内容生成名称
			apiCheckAndSetImportParam(importParam);
		}
		return true;
	}

	// 将体系的id等参数补充进importParam中
	private void apiCheckAndSetImportParam(DataModelImportParam importParam) {
		// 加载体系json
		JSONObject modelJsons = DataModelReadJsonFile.getInstance().readJsonFile(null, importParam.getJsonAllObject(),
				"epm_model");
		if (modelJsons == null) {
			throw new KDBizException(
					ResManager.loadKDString("json中没有体系表的数据。", "DataModelImportCheck_1", "epm-eb-formplugin"));
		}
		int count = modelJsons.getJSONArray("t_eb_model").size();
		// Index 1 is read as the model row, so the table needs at least two entries; with fewer an
		// exception is thrown.
		if (count > 1) {
			JSONObject modelSingleLineData = ((JSONObject) modelJsons.getJSONArray("t_eb_model").get(1));
			// 检查体系行的id和number是否为空
			String modelIdJson = modelSingleLineData.getString("FID");
			String modelNumberJson = modelSingleLineData.getString("FSHOWNUMBER");
			if (StringUtils.isEmpty(modelIdJson) || StringUtils.isEmpty(modelNumberJson)) {
				throw new KDBizException(ResManager.loadKDString("json中的体系id或者number为空。",
						"DataModelImportCheck_1", "epm-eb-formplugin"));
			}
			importParam.setFromModelID(StringUtils.isEmpty(modelIdJson) ? null : Long.valueOf(modelIdJson));

			// A missing or zero target id means a new-model import; any other value is taken as
			// the target regardless of the JSON.
			if (importParam.getToModelID() == null || importParam.getToModelID().compareTo(0L) == 0) {
				// toModelID为0或者这是空，使用number和type在本系统中判断是否存在。这种情况下只能是新增导入
				apiCheckAndSetImportParamNoExist(importParam, modelSingleLineData);
			} else {
				// 由于使用时的目标体系toModelID是确定的。不管json中填的是什么都以toModelID为准。
				apiCheckAndSetImportParamExist(importParam, modelSingleLineData);
			}
		} else {
			throw new KDBizException(ResManager.loadKDString("json中没有体系表的数据或者体系表的数据没有fathertable行。",
					"DataModelImportCheck_1", "epm-eb-formplugin"));
		}
	}

	private void apiCheckAndSetImportParamExist(DataModelImportParam importParam, JSONObject modelSingleLineData) {
		importParam.setExist(true);
		// 从数据库中确认目标体系是否存在
		if (!DataModelCommon.getInstance().isModelExist(importParam.getToModelID())) {
			throw new KDBizException(ResManager.loadKDString("传入的目标体系toModelID在系统中不存在。",
					"DataModelImportCheck_1", "epm-eb-formplugin"));
		}
	}

	private void apiCheckAndSetImportParamNoExist(DataModelImportParam importParam, JSONObject modelSingleLineData) {

		importParam.setExist(false);

		// 按number和type查询体系是否已存在
		Long modelIdDB = DataModelCommon.getInstance().isExistAndModelID(modelSingleLineData.getString("FSHOWNUMBER"), null,
				modelSingleLineData.getString("MODELTYPE"));
		// A returned id of 0 means no model with that number and type exists; any other id stops
		// the new import.
		if (!modelIdDB.toString().equalsIgnoreCase("0")) {
			throw new KDBizException(ResManager.loadKDString("json中的体系number已经存在，却没有传入toModelId，不能进行新增导入。",
					"DataModelImportCheck_1", "epm-eb-formplugin"));
		}
		if (importParam.getDatasourceId() == null
				|| importParam.getDatasourceId().longValue() == 0L) {
			throw new KDBizException(ResManager.loadKDString("新增体系导入，但没有传入数据源信息。",
					"DataModelImportCheck_1", "epm-eb-formplugin"));
		}

		// 如果不是新增导入方式，则不能直接进行导入
		if (!importParam.getImportType().equalsIgnoreCase("3")) {
			throw new KDBizException(ResManager.loadKDString("新增体系导入，但却不是新增导入方式。",
					"DataModelImportCheck_1", "epm-eb-formplugin"));
		}
		// A new model keeps the id read from the JSON, so target and source ids become equal.
		importParam.setToModelID(importParam.getFromModelID());
	}
}
