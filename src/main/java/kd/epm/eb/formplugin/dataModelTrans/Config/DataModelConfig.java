/*
 * Holds fixed sets of column names for date fields, user fields and member structure tables used
 * in data model transfer. A lazily created singleton owns two lookup maps filled once in its
 * constructor: sub-table to key column, and table to special date columns. It also translates view
 * or dimension ids into identifiers, using either maps built from the JSON file or maps read from
 * the database.
 */
package kd.epm.eb.formplugin.dataModelTrans.Config;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;

/**
 * 配置文件
 *
 */
public class DataModelConfig {
	// 单页面多字段日期类型
	public static final Set<String> changeDateFields = Sets.newHashSet("FMODIFYTIME",
			"FCREATETIME","FMODIFYDATE","FCREATEDATE","FENDMODIFYTIME");

	// 默认的日期格式的字段
	public static final Set<String> defaultDateFields = Sets.newHashSet("FSTARTDATE",
			"FBEGINDATE", "FENDDATE", "FEFFECTIVEDATE", "FEFFDATE", "FEXPDATE",
			"FDISABLEDATE", "FSTARTTIME", "FENDTIME","FINVESTDATE","FCHANGEDATE",
			"FBEGINTIME","FDEADLINE","FBUDGETDATE","FDATEOFSTART","FDATEOFEND",
			"FAUDITDATE","FCREATEDATEFIELD","FMODIFYDATEFIELD",
			"FRELATIONDATE","FSYNCDATE","FSYNCMODIFYDATE");

	// 默认的用户字段
	public static final Set<String> defaultUserFields = Sets.newHashSet("FCREATORID",
			"FMODIFIERID", "FCREATERID", "FMODIFIERFIELD","FCREATER","FMODIFIER",
			"FASSIGNERID" ,"FEXECUTORID","FENDMODIFIER");

	// 特殊的处理逻辑
	public static final Set<String> membertable = Sets.newHashSet("t_eb_structofent",
			"t_eb_structofaccount",
			"t_eb_structoffy",
			"t_eb_structofperiod",
			"t_eb_structofbperiod",
			"t_eb_structofversion",
			"t_eb_structofcurrency",
			"t_eb_structofaudittrial",
			"t_eb_structofchangetype",
			"t_eb_structoficentity",
			"t_eb_structofdatetype",
			"t_eb_structofmetric",
			"t_eb_structofdefined");

	/**
	 * Maps a sub-table name to its related key column. The getter returns this live map, so any
	 * change a caller makes is seen by every later caller.
	 */
	private Map<String, String> subTableRelateTables = new HashMap<>(16);
	/**
	 * Maps a table name to the date columns that get special handling; it is filled only for the
	 * period and budget period structure tables.
	 */
	private Map<String,Set<String>> speicalFormId = new HashMap<>(16);

	/**
	 * Holder class: the JVM creates the instance on the first getInstance call, and class
	 * initialization makes that creation happen once.
	 */
	private static class InnerClass {
		private static DataModelConfig instance = new DataModelConfig();
	}

	public static DataModelConfig getInstance() {
		return InnerClass.instance;
	}

	private DataModelConfig(){
		initGlobalVar();
	}

	public Map<String, String> getSubTableRelateTables() {
		return subTableRelateTables;
	}

	public Map<String, Set<String>> getSpeicalFormId() {
		return speicalFormId;
	}

	/**
	 * 参数初始化
	 */
	private void initGlobalVar(){
		subTableRelateTables.put("t_eb_entitynamerecord","FENTITYID");
		subTableRelateTables.put("t_eb_dimpropertysetting","FID");
		subTableRelateTables.put("t_eb_dimpropertyentry","FENTRYID");
		subTableRelateTables.put("t_eb_analyzeschemecols","FENTRYID");
		subTableRelateTables.put("t_eb_custompropertyvalue","FID");

		speicalFormId.put("t_eb_structofbperiod", Sets.newHashSet("FSTARTDATE", "FENDDATE","FSYNCDATE"));
		speicalFormId.put("t_eb_structofperiod", Sets.newHashSet("FSTARTDATE", "FENDDATE"));
	}



	/**
	 * 获取唯一标识，区分不同环境下的视图id、维度id。
	 *
	 * @param globlaParams
	 * @param Id
	 * @param field
	 * @param fromDB        true 从db环境中取
	 * @return
	 */
	public String getUniqueFieldKeyNumber(DataModelGlobalParam globlaParams, String Id, String field, boolean fromDB) {
		// Both maps exist for each kind, one from the JSON file and one from the database, and
		// fromDB picks between them; for example, field "FVIEWID" with fromDB true returns
		// viewDBMap.get(Id).
		Map<String, String> viewJsonMap = globlaParams.getViewJsonMap(); // json文件中的视图id-视方案标识
		Map<String, String> dimenstionJsonMap = globlaParams.getDimenstionJsonMap(); // json文件中的维度id-维度标识map

		Map<String, String> viewDBMap = globlaParams.getViewDBMap(); // db环境视图id-视图标识
		Map<String, String> dimenstionDBMap = globlaParams.getDimenstionDBMap(); // db环境中维度id-维度标识

		// An id absent from the chosen map yields null, while any field other than the two cases
		// yields "". A null field throws, because switching on a null String fails.
		switch (field) {
			case "FVIEWID":
				return fromDB ? viewDBMap.get(Id) : viewJsonMap.get(Id);
			case "FDIMENSIONID":
				return fromDB ? dimenstionDBMap.get(Id) : dimenstionJsonMap.get(Id);
			default:
				return "";
		}
	}
}
