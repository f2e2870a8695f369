/*
 * Declares five hooks for export code handling special fields: a per-row skip test, a row validity
 * check returning a string, a filter string built from export parameters, a string-set map for a
 * model record, and per-row preparation.
 */
package kd.epm.eb.formplugin.dataModelTrans.Export.Service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;

/**
 * @Description 外部接口
 **/
public interface IDMSpeicalFieldExportInterFace {
	boolean isSkipLine(String tableName, Row r, List<Map<String, Object>> mutLang, DataModelExportParam exportParam);
	String checkDataIsValid(String key, Row r);
	String getSpeicalFilterStr(String idkey, DataModelExportParam exportParam);
	Map<String, Set<String>> getSpeicalFieldString_Export(Long modelid,String name, String key,DynamicObject dymObject);
	void prepareSpecialMap(String tableName, Row r, List<Map<String, Object>> mutLang);
}
