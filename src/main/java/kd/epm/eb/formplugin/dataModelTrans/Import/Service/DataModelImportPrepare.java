/*
 * Builds the shared DataModelGlobalParam container for importing a data model and fills its id and
 * number mappings. prepareData must run first. It creates the maps that the other methods later
 * read through getters. When the target model already exists, it also loads that model's
 * dimensions, highest dimension dseq and dimension views. prepareMainTablePKAndNumberMapByJson
 * then walks the import JSON by form id and turns each table array into a TableEntity. For main
 * tables it matches JSON rows to target rows with the same number, gives the rest fresh ids from
 * DBServiceHelper.genLongIds, and records both maps per table, while putSpecJsonMaps fills
 * dimension and member-id lookups from a single JSON row.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelQuoteEntity;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

/**
 * Description 服务模型引入  数据预处理
 *
 */
public class DataModelImportPrepare {

	private static class InnerClass {// 静态内部类持有单例，首次调用 getInstance 时实例化

		private static DataModelImportPrepare instance = new DataModelImportPrepare();
	}

	public static DataModelImportPrepare getInstance() {
		return DataModelImportPrepare.InnerClass.instance;
	}

	/**
	 * Private so the only instance is the one the holder class creates; callers reach it through
	 * getInstance.
	 */
	private DataModelImportPrepare() {

	}

	/**
	 * 初始化全局数据容器，目标模型已存在时读取其维度与维度视图映射
	 *
	 * @param importParam
	 * @return
	 */
	public DataModelGlobalParam prepareData(DataModelImportParam importParam) {
		// A new container on every call, so state from one import never carries into another; the
		// singleton itself holds no import state.
		DataModelGlobalParam globalParams = new DataModelGlobalParam();
		// 0 准备好数据容器
		initGlobalParams(globalParams);
		// 1 初始化目标模型中已存在的维度和视图映射
		initDBMap(globalParams, importParam);
		return globalParams;
	}

	/**
	 * 初始化全局变量
	 *
	 * @param globalParams
	 */
	private void initGlobalParams(DataModelGlobalParam globalParams) {
		// 0 准备好数据容器
		// 存储 表名：（原来的编码：目标系统的编码）
		Map<String, Map<String, String>> needUpdateNumberMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// 存储 表名：（原来的Id：目标系统的Id）
		Map<String, Map<String, String>> needUpdatePKIDMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// 准备一个 存储引用基础资料的 导入文件中的 编码和Id 的 数据结构
		Map<String, Map<String, String>> jsonDimNumberMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// Per quote table, maps a JSON member id to whether its FISLEAF was "1" or "true";
		// initQuoteBaseDataMap fills it.
		Map<String, Map<String, Boolean>> jsonDimNumberIsLeaf = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// Created empty and handed to the container; nothing in this class writes to it.
		Map<String, Set<Long>> jsonDimMemberIsAreadyUsed = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// Per quote table, keyed by the JSON member id with its FPARENTID as the value;
		// initQuoteBaseDataMap fills it.
		Map<String, Map<String, String>> jsonDimMemberAndParent = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// 准备一个 存储特殊数据需要的的 用 Map<String,String> 表达的键值对
		List<Map<String, Object>> specialMapFromJson = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// 目标模型中已存在的维度：key 维度id ，value 维度编码
		Map<String, String> dimenstionDBMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// 维度最大序号：key 表名 ，value 最大dseq
		Map<String, String> dimenstionDseqMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// 获取已经存在的 维度视图 （id，number）
		Map<String, String> viewDBMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// 准备一个 存储 新增 和 导入Json 数据中的维度 (numer，id) 只针对 关联基础资料 的维度
		Map<String, String> dimenstionJsonMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// Created empty here; this class only registers it in the container.
		Map<String, String> viewJsonMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// 准备一个 存储维度 （dimid，membertable）
		Map<String, String> dimenstionMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// 准备一个 存储维度（membertid） json中的成员id
		Map<String, Set<String>> memberJsonMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// 准备一个  存储 维度的 引用实体 信息的 玩法
		Map<String, Collection<DataModelQuoteEntity>> quotes = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
		// 放入globalParams
		globalParams.setDimenstionDBMap(dimenstionDBMap);
		// Each map must be registered here because later steps such as getMainTableEntitys and
		// initQuoteBaseDataMap call get and put on the getter results without null checks.
		globalParams.setDimenstionDseqMap(dimenstionDseqMap);
		globalParams.setJsonDimNumberMap(jsonDimNumberMap);
		globalParams.setJsonDimNumberIsLeaf(jsonDimNumberIsLeaf);
		globalParams.setJsonDimMemberIsAreadyUsed(jsonDimMemberIsAreadyUsed);
		globalParams.setJsonDimParentAndMember(jsonDimMemberAndParent);
		globalParams.setNeedUpdateNumberMap(needUpdateNumberMap);
		globalParams.setNeedUpdatePKIDMap(needUpdatePKIDMap);
		globalParams.setSpecialMapFromJson(specialMapFromJson);
		globalParams.setViewDBMap(viewDBMap);
		globalParams.setDimenstionJsonMap(dimenstionJsonMap);
		globalParams.setViewJsonMap(viewJsonMap);
		globalParams.setDimenstionMap(dimenstionMap);
		globalParams.setMemberJsonMap(memberJsonMap);
		globalParams.setQuotes(quotes);
	}

	/**
	 * 准备好 dimenstionMap  memberJsonMap
	 */
	public void putSpecJsonMaps(DataModelGlobalParam globalParams, JSONObject jsonCurLineDate, TableEntity tableEntity) {
		String table = tableEntity.getTableName();
		Set<String> columnNames = tableEntity.getColumns();
		// Dimension rows feed dimenstionMap and member-table rows feed memberJsonMap; rows of any
		// other table are ignored.
		if (table.equalsIgnoreCase("t_eb_dimension")) {
			Map<String, String> dimenstionMap = globalParams.getDimenstionMap();

			String fid = DataModelCommon.getInstance().getFieldValueFromJson(jsonCurLineDate, "FID", columnNames);
			String fmemberTable = DataModelCommon.getInstance().getFieldValueFromJson(jsonCurLineDate, "FMEMBERTABLE",
					columnNames);

			// A dimension row without FMEMBERTABLE is skipped, so dimenstionMap only holds
			// dimensions that name a member table; the value is lowercased like the table keys in
			// getMainTableEntitys.
			if (fmemberTable != null) {
				dimenstionMap.put(fid, fmemberTable.toLowerCase());
			}
		} else if (DataModelConfig.membertable.contains(table)) {
			Map<String, Set<String>> memberJsonMap = globalParams.getMemberJsonMap();

			String fid = DataModelCommon.getInstance().getFieldValueFromJson(jsonCurLineDate, "FID", columnNames);
			Set<String> memberSet = memberJsonMap.get(table);
			// The set for a member table is created on its first row, then each row adds its FID;
			// repeated ids collapse in the set.
			if(null == memberSet){
				memberSet = new HashSet<>(16);
				memberJsonMap.put(table.toLowerCase(), memberSet);
			}
			memberSet.add(fid);
		}
	}

	/**
	 * 获取可有可无的二级表数据
	 *
	 * @param jsonObject
	 * @return
	 */
	private Collection<TableEntity> getSecendTableEntitys(JSONObject jsonObject) {

		// Secondary tables are optional: a form id absent from the JSON is skipped, and no id or
		// number mapping is built for these tables.
		List<String> dimFromId = DataModelTransEnum.getSecendTables();
		Collection<TableEntity> returns = new ArrayList<>(16);
		for (String strEntityName : dimFromId) {
			JSONObject entityData = jsonObject.getJSONObject(strEntityName);
			if (entityData == null) {
				continue;
			}
			// Each key under a form id is a table name, lowercased for later lookups; its value
			// must be a JSONArray of rows or the cast throws.
			for (Map.Entry<String, Object> entry : entityData.entrySet()) {
				String table = entry.getKey().toLowerCase();
				JSONArray jsonCurTableAllDatas = (JSONArray) entry.getValue();
				TableEntity tableEntity = DataModelCommon.getInstance().getTableEntity(table,
						jsonCurTableAllDatas);
				returns.add(tableEntity);
			}
		}
		return returns;
	}

	/**
	 * @param importParam
	 * @param jsonObject  服务模型json
	 * @param globlaParams
	 * @return
	 */
	public Collection<TableEntity>  prepareMainTablePKAndNumberMapByJson(DataModelImportParam importParam,
                                                                         JSONObject jsonObject, DataModelGlobalParam globlaParams){
		// Main tables come first in the result, then secondary tables; only the main pass fills
		// the number and PK maps in globlaParams.
		Collection<TableEntity> returns = new ArrayList<>(16);
		returns.addAll(getMainTableEntitys(importParam,jsonObject,globlaParams));
		returns.addAll(getSecendTableEntitys(jsonObject));
		return returns;
	}

	/**
	 * 获取必须的主表实体
	 * @param importParam
	 * @param jsonObject
	 * @param globlaParams
	 * @return
	 */
	private Collection<TableEntity>  getMainTableEntitys(DataModelImportParam importParam,
										  JSONObject jsonObject, DataModelGlobalParam globlaParams){
		Collection<TableEntity> returns = new ArrayList<>(16);
		Map<String, Map<String, String>> needUpdateNumberMap = globlaParams.getNeedUpdateNumberMap();
		Map<String, Map<String, String>> needUpdatePKIDMap = globlaParams.getNeedUpdatePKIDMap();

		// Only the main tables registered for the default output type are processed here.
		List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());
		for (String strEntityName : dimFromId) {
			JSONObject entityData = jsonObject.getJSONObject(strEntityName);
			if (entityData == null) {
				continue;
			}
			for (Map.Entry<String, Object> entry : entityData.entrySet()) {
				String table = entry.getKey().toLowerCase();
				JSONArray jsonCurTableAllDatas = (JSONArray) entry.getValue();

				TableEntity tableEntity = DataModelCommon.getInstance().getTableEntity(table,
						jsonCurTableAllDatas);
				returns.add(tableEntity);
				// 初始化 表名：（原来的编码：目标系统的编码）
				Map<String, String> numberExistsIds = getToNumberMapByTableName(importParam, tableEntity,
						jsonCurTableAllDatas, globlaParams);
				// Null or empty results are not stored, so a table absent from needUpdateNumberMap
				// simply had no JSON row matched by number.
				if (numberExistsIds != null && numberExistsIds.size() > 0) {
					needUpdateNumberMap.put(table, numberExistsIds);

				}
				// 初始化 表名 ：（原来的Id：目标系统的Id）
				Map<String, String> targetPKIDMap = getToPKIDMapByTableName(importParam, tableEntity,
						jsonCurTableAllDatas, numberExistsIds);
				// The number map is built before the PK map because getToPKIDMapByTableName skips
				// every id already matched there; within one table a JSON id lands in at most one
				// of the two maps.
				if (targetPKIDMap != null && targetPKIDMap.size() > 0) {
					needUpdatePKIDMap.put(table, targetPKIDMap);
				}

			}
		}
		return returns;
	}

	/**
	 * 根据主表以获取 表名 ：（原来的编码：目标系统的编码）
	 * 
	 * @param importParam
	 * @param jsonCurTableAllDatas 当前表在json的所有数据
	 * @return 以原生编码为key，在目标系统的Id为真实值的Map<原生编码，目标系统的Id>
	 *
	 **/
	private Map<String, String> getToNumberMapByTableName(DataModelImportParam importParam, TableEntity tableEntity,
			JSONArray jsonCurTableAllDatas, DataModelGlobalParam globlaParams) {
		String tableName = tableEntity.getTableName();
		Map<String, String> returnMap = new HashMap<String, String>(16);
		// 此处原则上不会出现，说明有新的表添加进来，需在DataModelTransEnum添加 说明
		DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(tableName);
		// Unknown or non-main tables yield an empty map, while the null returns below mean no
		// number field or no usable rows; the caller stores neither.
		if (dataM == null || dataM.getIsMainTable() == 0) {
			return returnMap;
		}
		// The model table has no number lookup. When importing into an existing model, the source
		// model id maps straight to the target id; otherwise the map stays empty and the PK pass
		// gives the model a new id.
		if (tableName.equalsIgnoreCase("t_eb_model")) {
			// 更新模型 ==> 已有模型直接指向到已有的
			if (importParam.isExist()) {
				returnMap.put(importParam.getFromModelID().toString(), importParam.getToModelID().toString());
			}
		} else {
			String FNUMBER = DataModelTransEnum.getFnumberName(tableName);

			String FID = DataModelTransEnum.getFIDName(tableName);

			// 以number为key 将所有number放入map集合 以便后续计算
			if (StringUtils.isEmpty(FNUMBER)) {
				return null;
			}
			// 只获取唯一性约束的字段 key为FID，number
			Map<String, String> uniqueFieldsMap = getUniqueFieldsSetByJson(tableEntity, FID, FNUMBER,
					jsonCurTableAllDatas,globlaParams);
			if (uniqueFieldsMap == null || uniqueFieldsMap.size() == 0) {
				return null;
			}
			// 获取所有的number
			Set<String> numberSet = DataModelImportPrepareSpecial.getInstance().getNumberSet(uniqueFieldsMap);
			// In check-only mode the target is not searched, so this map stays empty and the PK
			// pass maps every JSON id to itself.
			if(!importParam.isOnlyCheckDataValiad()){
				// 对比出来 returnMap 以原生编码为key，在目标系统的Id为真实值的Map<原生编码，目标系统的Id>
				returnMap = getValiadNumberMaps(uniqueFieldsMap, numberSet,importParam,globlaParams,tableName,FID,FNUMBER);
			}
		}
		return returnMap;
	}

	/**
	 * Scans every row of the target model's table and keeps those whose number also occurs in the
	 * JSON. It returns a map from the id that getJsonId yields to the target row's FID. Example:
	 * if target row 900 has number A and getJsonId resolves A to JSON id 100, the map gets 100 ->
	 * 900.
	 */
	private Map<String,String> getValiadNumberMaps(Map<String, String> uniqueFieldsMap, Set<String> numberSet,
						  DataModelImportParam importParam,DataModelGlobalParam globlaParams,
							String tableName, String FID,String FNUMBER) {
		Map<String,String> returnMap = new HashMap<String, String>(16);
		Long modelID = importParam.getToModelID();
		Row dataRow = null;
		DataSet dataset = null;
		dataset = DataModelCommon.getInstance().queryRecordByTableName(modelID, tableName);
		// A null dataset means there is nothing to match, so an empty map is returned.
		if (dataset == null) {
			return returnMap;
		}
		try {
			returnMap = new HashMap<String, String>(DataModelConstant.ARRAYDEFAULTSIZE);
			while (dataset.hasNext()) {
				dataRow = dataset.next();
				// 取得number
				String number = dataRow.getString(FNUMBER);
				// 处理number
				number = DataModelUtil.getUpperOrLowerFieldValue(number);
				// The row's number is normalized and then upper-cased before the lookup, so
				// numbers that differ only in case still match.
				if (!checkNumberIsExist(number, numberSet))
					continue;
				// 只获取唯一性约束的字段 key为FID，number
				String jsonId= DataModelImportPrepareSpecial.getInstance().getJsonId(globlaParams, dataRow,uniqueFieldsMap,
						tableName,number);
				// Rows for which getJsonId finds no JSON id are left out of the map.
				if (StringUtils.isEmpty(jsonId))
					continue;
				// 放入map集合
				returnMap.put(jsonId, dataRow.getString(FID));
			}
		} finally {
			// Closed in finally so the query result is released even when a lookup throws.
			dataset.close();
		}
		return returnMap;
	}

	/**
	 * 根据主表以获取 表名 ：（原来的Id：目标系统的Id）
	 *
	 * @param importParam
	 * @param jsonCurTableAllDatas        当前表在json的所有数据
	 * @param numberExistsIds 为空 或以原生Id集合 null ,无需考虑，已更新或者新建
	 * @return Map<表名, ：（原来的Id：目标系统的Id）
	 *
	 **/
	private Map<String, String> getToPKIDMapByTableName(DataModelImportParam importParam, TableEntity tableEntity,
			JSONArray jsonCurTableAllDatas, Map<String, String> numberExistsIds) {
		String tableName = tableEntity.getTableName();
		String FID = DataModelTransEnum.getFIDName(tableName);
		// 获取到所有的id
		Set<String> ids = getIdSetByJson(tableEntity, FID, jsonCurTableAllDatas);
		if (ids == null || ids.size() == 0) {
			return null;
		}
		// 获取原生ID和目标系统的数据ID来替换
		Map<String, String> returnMap = new HashMap<String, String>(DataModelConstant.ARRAYDEFAULTSIZE);

		// 从 服务端申请多个 全局ID
		long[] globalIds = importParam.isOnlyCheckDataValiad()?new long[1]:
				DBServiceHelper.genLongIds(tableName, ids.size());
		// genLongIds is asked for one id per JSON id even though matched ids are skipped, and i
		// advances only when a new id is used, so it never runs past the array. Example: five JSON
		// ids with two matched by number request five ids and use globalIds[0] to globalIds[2]. In
		// check-only mode the one-slot array is never read.
		int i = 0;
		for (String id : ids) {

			// 先处理numberExistsIds存在的情况：增量更新 ，存在即更新，反正就是新增
			if (numberExistsIds != null && numberExistsIds.containsKey(id)) {
				continue;
			}
			// 一个新的ID
			if (importParam.isOnlyCheckDataValiad()) {
				// 只校验数据，保持原有Id，这样可以删除关联脏数据更加方便
				returnMap.put(id, id);
			} else {
				returnMap.put(id, String.valueOf(globalIds[i]));
				i++;
			}
		}
		return returnMap;
	}

	/**
	 * 根据传入的数据集和表信息，获取json数据中 唯一性约束的Id集合 ：（number，原来的Id）
	 * 
	 * @param tableEntity
	 * @param fidName
	 *            ID
	 * @param fNumberName
	 *            编码字段
	 * @param jsonCurTableAllDatas
	 *            当前表在json的所有数据
	 * @param globlaParams
	 * @return 以原生number为key，原生id为真实值的Map
	 */
	private Map<String, String> getUniqueFieldsSetByJson(TableEntity tableEntity, String fidName, String fNumberName,
			JSONArray jsonCurTableAllDatas, DataModelGlobalParam globlaParams) {
		String tableName = tableEntity.getTableName();
		// 此处原则上不会出现，说明有新的表添加进来，需在DataModelTransEnum添加 说明
		DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(tableName);
		// Unknown and non-main tables return null, which getToNumberMapByTableName treats as
		// having no usable rows.
		if (dataM == null) {
			return null;
		}
		if (dataM.getIsMainTable() == 0) {
			return null;
		}
		// key为number，value为id
		Map<String, String> returnMap = new HashMap<String, String>(DataModelConstant.ARRAYDEFAULTSIZE);
		for (Object js : jsonCurTableAllDatas) {
			JSONObject curLineData = (JSONObject) js;
			// Empty rows and rows carrying a fathertable key are skipped, the same filter
			// getIdSetByJson applies, so both passes see the same rows.
			if (null != curLineData && curLineData.size() > 0 && !curLineData.containsKey("fathertable")) {
				// 初始化 特有的一些顺序
				DataModelImportPrepareSpecial.getInstance().initSpecJsonMap(curLineData, tableEntity, globlaParams);
				// 初始化引用基础资料集合
				initQuoteBaseDataMap(curLineData, tableEntity, globlaParams);
				// 处理number大小写
				String uniqueFieldsKey = DataModelUtil.getUpperOrLowerFieldValue(curLineData.getString(fNumberName));
				// 特殊处理
				uniqueFieldsKey = DataModelImportPrepareSpecial.getInstance().getUniqueFieldsKeyByJson(globlaParams,
						uniqueFieldsKey, tableEntity, curLineData);
				// The scan also fills the special and quote maps in globlaParams, so those exist
				// only after this method has run for the table. Rows sharing a key overwrite each
				// other, and the last row's id is kept.
				returnMap.put(uniqueFieldsKey, curLineData.getString(fidName));
			}
		}
		return returnMap;
	}

	/**
	 * For tables flagged as referencing base data, records each JSON member's number, leaf flag
	 * and parent id, creating the per-table maps on first use. getEnumByTableName is not
	 * null-checked here because the only caller has already rejected unknown tables.
	 */
	private void initQuoteBaseDataMap(JSONObject curLineData, TableEntity tableEntity, DataModelGlobalParam globlaParams) {
		String table = tableEntity.getTableName();
		if (DataModelTransEnum.getEnumByTableName(table).getIsQuoteBaseData() == 1) {
			Map<String, String> dimNumbers = globlaParams.getJsonDimNumberMap().get(table);
			if (dimNumbers == null) {
				dimNumbers = new HashMap<String, String>(16);
				globlaParams.getJsonDimNumberMap().put(table, dimNumbers);
			}
			Map<String, Boolean> stringBooleanMap = globlaParams.getJsonDimNumberIsLeaf().get(table);
			if (stringBooleanMap == null) {
				stringBooleanMap = new HashMap<String, Boolean>(16);
				globlaParams.getJsonDimNumberIsLeaf().put(table, stringBooleanMap);
			}
			Map<String, String> dimMemberAndParent = globlaParams.getJsonDimParentAndMember().get(table);
			if (dimMemberAndParent == null) {
				dimMemberAndParent = new HashMap<String, String>(16);
				globlaParams.getJsonDimParentAndMember().put(table, dimMemberAndParent);
			}
			// 获取成员的 编码 和ID
			String fid = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FID",
					tableEntity.getColumns());
			String fnumber = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FNUMBER",
					tableEntity.getColumns());
			String flevel = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FLEVEL",
					tableEntity.getColumns());
			String fisleaf = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FISLEAF",
					tableEntity.getColumns());
			String fparentid = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FPARENTID",
					tableEntity.getColumns());
			// FISLEAF counts as a leaf when it is "1" or "true" in any casing; any other value,
			// null included, gives false.
			stringBooleanMap.put(fid, "1".equals(fisleaf) || "true".equalsIgnoreCase(fisleaf));
			dimMemberAndParent.put(fid, fparentid);
			// 如果当前等级是1，那么Id补位0
			if ("1".equals(flevel)) {
				dimNumbers.put("0", fnumber);
			}
			dimNumbers.put(fid, fnumber);
		}

	}

	/**
	 * 判断编码是否存在于编码集合中（按大写比较）
	 *
	 * @param number
	 * @param numberSet 编码集合 编码 大写
	 * @return 是否存在
	 */
	private boolean checkNumberIsExist(String number, Set<String> numberSet) {
		// 判断是否存在该表number
		return numberSet.contains(number.toUpperCase());
	}

	/**
	 * 根据传入的数据集和表信息，获取json数据中 需要更改的id集合
	 *
	 * @param tableEntity
	 *            表实体
	 * @param fidName
	 *            fid
	 * @param jsonCurTableAllDatas
	 *            当前表在json的所有数据
	 * @return Set<String>
	 */
	private Set<String> getIdSetByJson(TableEntity tableEntity, String fidName, JSONArray jsonCurTableAllDatas) {
		String tableName = tableEntity.getTableName();
		// 此处原则上不会出现，说明有新的表添加进来，需在DataModelTransEnum添加 说明
		DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(tableName);
		// Unknown and non-main tables return null, as in getUniqueFieldsSetByJson.
		if (dataM == null) {
			return null;
		}
		if (dataM.getIsMainTable() == 0) {
			return null;
		}
		Set<String> ids = new HashSet<>(DataModelConstant.ARRAYDEFAULTSIZE);
		for (Object js : jsonCurTableAllDatas) {
			JSONObject jsonbj = (JSONObject) js;
			// The set removes repeated ids, so the genLongIds request is sized by distinct ids.
			if (null != jsonbj && jsonbj.size() > 0 && (!jsonbj.containsKey("fathertable"))) {
				ids.add(jsonbj.getString(fidName));
			}
		}
		return ids;
	}

    /**
     * 初始化引入表数据在服务端的数据结构
     * @param globalParams 数据容器
     * @param importParam 模型，界面输入的数据
     */
	private void initDBMap(DataModelGlobalParam globalParams, DataModelImportParam importParam) {
		// A new model has nothing stored to match against, so the database maps stay empty.
		if(!importParam.isExist()){
			return;
		}
		// 初始化维度映射
		initDimenstionDBMap(globalParams,importParam.getToModelID());
		// 初始化维度视图映射
		initViewDBMap(globalParams, importParam.getToModelID());
	}


    /**
     * Description 初始化数据库中维度映射
     * @param globalParams 存储数据的容器
     * @param modelID 引入的目标模型
     */
	private void initDimenstionDBMap(DataModelGlobalParam globalParams, Long modelID) {
		// 2.1 获取存在的 维度number 和id的集合
		QFilter qFilter = new QFilter("model", "=", modelID);
		DynamicObjectCollection list = QueryServiceHelper.query("epm_dimension",
				"id,number,dseq,version,shortnumber", qFilter.toArray());
		// Starts at 0, so a model with no dimensions records 0 as its highest dseq.
		int maxSeq = 0;
		Map<String, String> dimenstionDBMap = globalParams.getDimenstionDBMap();
		for (DynamicObject dim : list) {
			// Numbers pass through getUpperOrLowerFieldValue, the same normalization applied to
			// JSON numbers, so the two sides compare alike.
			dimenstionDBMap.put(dim.getString("id"), DataModelUtil.getUpperOrLowerFieldValue(dim.getString("number")));
			Integer dseq = dim.getInt("dseq");
			if (dseq != null && dseq > maxSeq) {
				maxSeq = dseq;
			}
		}
		Map<String, String> dimenstionDseqMap = globalParams.getDimenstionDseqMap();

		// Only the dimension table gets an entry, stored as a string under its table name.
		// Example: dseq values 3, 7 and 5 store "7".
		dimenstionDseqMap.put("t_eb_dimension", String.valueOf(maxSeq));

	}

	/**
	 * 2.2 获取存在的 维度视图 （id，编码）
	 */
	private void initViewDBMap(DataModelGlobalParam globalParams, Long modelID) {
		Map<String, String> viewDBMap = globalParams.getViewDBMap();

		QFilter qFilter = new QFilter("model", "=", modelID);
		DynamicObjectCollection list = QueryServiceHelper.query("eb_dimensionview",
				"id,number", qFilter.toArray());
		// Maps each existing view id to its normalized number; a model with no views leaves the
		// map empty.
		list.forEach(view -> viewDBMap.put(view.getString("id"),
				DataModelUtil.getUpperOrLowerFieldValue(view.getString("number"))));
	}



}
