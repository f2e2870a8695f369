/*
 * Provides static helpers that turn import results or export data into JSON text, save it through
 * DataModelCommon.downloadJsonFile, and send a "download" action to the client of the given form
 * view. The file name is the given log name plus a suffix that marks the content. The two log
 * writers return without producing a file when they have nothing to write.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.dataModelTrans.Constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

import org.apache.commons.lang.StringUtils;

public class DataModelFormCommon {

	/**
	 * 提示信息日志记录
	 *
	 * @param result
	 * @param logFileName
	 * @param formView
	 */
	public static void logTipInfoToFile(DataModelImportResult result, String logFileName, IFormView formView) {
		// Each tip is converted with toString into the "tipInfo" array and saved with the suffix
		// "_ERR"; the user also gets an error notification pointing to the downloaded file.
		List<Object> tipInfos = result.getTipInfos();
		if (tipInfos == null || tipInfos.size() == 0) {
			return;
		}
		// LinkedHashMap keeps the JSON keys in insertion order, with initial capacity three times
		// DataModelConstant.ARRAYDEFAULTSIZE.
		JSONObject jsonData = new JSONObject(new LinkedHashMap(3 * DataModelConstant.ARRAYDEFAULTSIZE));
		JSONArray array  = new JSONArray();
		for (Object tipInfo : tipInfos) {
			array.add(tipInfo.toString());
		}
		jsonData.put("tipInfo",array);
		String url = DataModelCommon.getInstance().downloadJsonFile(jsonData.toJSONString(), logFileName + "_ERR");
		getClientViewProxy(formView).addAction("download", url);
		formView.showErrorNotification(ResManager.loadKDString("存在可能会引起数据错误的数据，请查看附件信息进行排查。", "DataModelImportBillPlugin_11", "epm-eb-formplugin", new Object[0]));
	}

	/**
	 * sql日志记录
	 * @param result
	 * @param logFileName
	 * @param formView
	 */
	public static void logSqlToFile(DataModelImportResult result, String logFileName, IFormView formView) {
		if (result == null) {
			return;
		}
		Map<String, List<Object[]>> sqlValues = result.getSqlValues();
		if (sqlValues == null || sqlValues.size() == 0) {
			return;
		}
		JSONObject jsonData = new JSONObject(new LinkedHashMap(3 * DataModelConstant.ARRAYDEFAULTSIZE));
		JSONArray array  = new JSONArray();
		// Flattens the map into one array: each SQL key followed by its rows, each row joined with
		// commas. For example, key "S" with rows [1,"a"] and [2,"b"] gives "S", "1,a", "2,b".
		// Order follows the map's iteration order.
		for (Map.Entry<String, List<Object[]>> entry : sqlValues.entrySet()) {
			array.add(entry.getKey());
			List<Object[]> values = entry.getValue();
			for (Object[] value : values) {
				array.add(StringUtils.join(value,","));
			}
		}
		jsonData.put("sql",array);
		String url = DataModelCommon.getInstance().downloadJsonFile(jsonData.toJSONString(), logFileName + "_SQL");
		getClientViewProxy(formView).addAction("download", url);
	}

	/**
	 * 下载导出数据为文件
	 *
	 * @param jsonObject
	 * @param logFileName
	 * @param formView
	 */
	public static void downLoadJsonFile(JSONObject jsonObject,String logFileName, IFormView formView) {
		// Writes the whole object as is, with the suffix "_exportData".
		String url = DataModelCommon.getInstance().downloadJsonFile(jsonObject.toJSONString(), logFileName + "_exportData");
		getClientViewProxy(formView).addAction("download", url);
	}

	public static IClientViewProxy getClientViewProxy(IFormView formView) {
		IClientViewProxy viewProxy = formView.getService(IClientViewProxy.class);
		return viewProxy;
	}
}
