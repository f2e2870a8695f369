/*
 * Maps each value of an imported data-model line to the ID or number it should take in the target
 * model. updated2TargetValue decides whether a value is kept, handed to the special-field or
 * sub-table logic, or translated through getTargetValue, and update2NewPKID does the same for
 * primary keys. getTargetValue checks the global number map and then falls back to getNewPKID,
 * which checks the primary-key map and then getVarNewId. Each getTargetValue call first runs
 * checkIsAlreadySaveData, which can mark the current line as skipped and record a tip. The target
 * model's cache helper is kept per thread in a shared ThreadLocal.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMDataCheckFile;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildQuote;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

import org.apache.commons.lang3.StringUtils;

public class DataModelImportGetNewValue {
	

    /**
     * Holder class: class initialisation builds the single instance once, on the first getInstance
     * call.
     */
    private static class InnerClass {  
        private static DataModelImportGetNewValue instance = new DataModelImportGetNewValue();  
    }  
  
    public static DataModelImportGetNewValue getInstance() {  
        return InnerClass.instance;
    }

    private DataModelImportGetNewValue() {
	}
	
	/**
	 * Filled lazily by checkIsAlreadySaveData; later calls on the same thread reuse the stored
	 * helper.
	 */
	public static ThreadLocal<IModelCacheHelper>modelCacheHelperThreadLocal=new ThreadLocal<>();


	/**
	 * 刷新目标值
	 */
	public Object updated2TargetValue(Map<String, String> languageChildTableMap, DataModelGlobalParam globlaParams , DataModelInnerParam innerParam)
	{
		// When the special-field handler reports that it handled the line, the line's current
		// value is returned as it stands; the handler may already have changed it.
		if (DMSpecialFeildImport.getInstance().getSpeicalFieldString_Import(innerParam, globlaParams)) {
			return innerParam.getCurrentLine().getValue();
		}
		
		// For a sub-table line, only FID and fbasedataid fields are rewritten here; other
		// sub-table fields fall through to the generic reference lookup below.
		if (!innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase(innerParam.getCurrentLine().getTableName())) {//从表处理
			if (updateSecondTableValue(languageChildTableMap, globlaParams, innerParam)) {
				return innerParam.getCurrentLine().getValue();
			}
		}
		
		//表或字段没有对应的引用类型时保留原值
		if (!innerParam.getCurrentLine().getFieldAndTypeMap().containsKey(innerParam.getCurrentLine().getTableName())) {
			return innerParam.getCurrentLine().getValue();
		}
		
		// A field with no reference type, or a null or empty value, keeps its value; this also
		// ensures the toString calls below run on a non-null value.
		if(!innerParam.getCurrentLine().getFieldAndTypeMap().get( innerParam.getCurrentLine().getTableName()).containsKey( innerParam.getCurrentLine().getFieldName())
				|| null == innerParam.getCurrentLine().getValue() || StringUtils.isEmpty(innerParam.getCurrentLine().getValue().toString()))
		{
			return innerParam.getCurrentLine().getValue();
		}
		
		String fieldTableName = innerParam.getCurrentLine().getFieldAndTypeMap().get(innerParam.getCurrentLine().getTableName()).get(innerParam.getCurrentLine().getFieldName());
		
		// The reference is recorded against the line's number-field value before the value is
		// translated.
		DMSpecialFeildQuote.getInstance().addQuote(innerParam.getCurrentLine().getLineJsonObj().getString(DataModelTransEnum.getFnumberName(innerParam.getCurrentLine().getTableName())), fieldTableName, 
				innerParam.getCurrentLine().getValue().toString(),false,innerParam,globlaParams);
		
		
		return getTargetValue(innerParam.getCurrentLine().getValue().toString(),	fieldTableName,	globlaParams,  innerParam);
	}
	
	
	/**
	 * 更新从表的值
	 */
	private boolean updateSecondTableValue(Map<String, String> languageChildTableMap,DataModelGlobalParam globlaParams , DataModelInnerParam innerParam) {
		// The default FID column name comes from the sub-table, but languageChildTableMap can
		// override it per main table.
		String FID =  DataModelTransEnum.getFIDName(innerParam.getCurrentLine().getTableName());
		String str = languageChildTableMap.get(innerParam.getCurrentLine().getMainTableName());
		if (str != null) {
			FID = str;
		}
		// A null value becomes "", so getTargetValue always receives a string; unless a map entry
		// matches it, Long.valueOf("") in getNewPKID throws NumberFormatException.
		String value = innerParam.getCurrentLine().getValue()== null ? "" : innerParam.getCurrentLine().getValue().toString();
		
		// The FID field points to the parent row, so it is translated against the main table, not
		// the sub-table.
		if (FID.equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())) {
			innerParam.getCurrentLine().setValue( getTargetValue(value, innerParam.getCurrentLine().getMainTableName(), globlaParams, innerParam));
			return true;
		}
		
		if ("fbasedataid".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())) {
			// The base-data table is found under the main table's entry, keyed by the upper-cased
			// sub-table name.
			String baseDataTable = innerParam.getCurrentLine().getFieldAndTypeMap().get(innerParam.getCurrentLine().getMainTableName()).get(innerParam.getCurrentLine().getTableName().toUpperCase());
			innerParam.getCurrentLine().setValue(getTargetValue(value, baseDataTable, globlaParams, innerParam));
			return true;
		}
		return false;
	}


	/**
	 * 刷新主键ID
	 */
	public Object update2NewPKID(DataModelGlobalParam globlaParams, DataModelInnerParam innerParam) {
		if (!innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase(innerParam.getCurrentLine().getTableName())) {  //从表
			return DMSpecialFeildImport.getInstance().getPkID(innerParam);
		}
		
		
		// For main-table lines the value must be numeric text, because getNewPKID parses it as a
		// Long when no map entry matches.
		return 	getNewPKID(innerParam.getCurrentLine().getValue().toString(), innerParam.getCurrentLine().getTableName(), globlaParams, innerParam);
	}
	
	/**
	 * 获取主键ID
	 */
	private String getNewPKID(String value, String tableName ,  DataModelGlobalParam globlaParams, DataModelInnerParam innerParam) {
		// Lookups use the lower-cased table name, so entries stored under other casing would not
		// match.
		tableName= tableName==null?tableName:tableName.toLowerCase();
		Map<String, String> entryMap = globlaParams.getNeedUpdatePKIDMap().get(tableName);
		
		if (entryMap != null) {
			String str = entryMap.get(value);
			if(str!=null) {
				return str;
			}
		}
		
		// Only values above 1 are remapped: "0" and "1" come back unchanged, while "1024" goes on
		// to getVarNewId; non-numeric text throws NumberFormatException.
		if (Long.valueOf(value).compareTo(Long.valueOf(1)) > 0) {
			return getVarNewId(value, tableName, globlaParams, innerParam);
		}
		return value;
	}
	
	
	/**
	 * 获取主键ID
	 * 期间变量、考核分类、分析画布特殊处理，其余交由数据校验
	 */
	private String getVarNewId(String value, String tableName, DataModelGlobalParam globlaParams, DataModelInnerParam innerParam) {
		
		if (!StringUtils.isEmpty(innerParam.getCurrentLine().getFieldPart())) {
			// A period offset in t_eb_bizruleset, or a template field part starting with "@", is a
			// period-variable reference and is translated against t_eb_periodvariable.
			if ((innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_bizruleset") && innerParam.getCurrentLine().getFieldName().equalsIgnoreCase("FPERIODOFFSET")) 
					|| (innerParam.getCurrentLine().getFieldPart().startsWith("@") && innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_template"))) {
				// This guard ends the recursion getTargetValue → getNewPKID → getVarNewId: when
				// the table is already t_eb_periodvariable, the call falls through to the data
				// check instead of calling itself again.
				if (!tableName.equalsIgnoreCase("t_eb_periodvariable")) {
					return getInstance().getTargetValue(value, "t_eb_periodvariable", globlaParams, innerParam);
				}
			}
		}
		
		if (innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_examinecategory")) {   //第三级的考核分类直接使用原值
			String flevel = DataModelCommon.getInstance().getFieldValueFromJson(innerParam.getCurrentLine().getLineJsonObj(), "FLEVEL",innerParam.getCurrentLine().getTableEntity().getColumns());
			// Only level "3" keeps the original ID; other levels go on to the data check.
			if (flevel.equalsIgnoreCase("3")) {
				return value;
			}
			
		}
		/**
		 * 分析画布直接使用原ID
		 */
		if(innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_analysiscanvas")) {
			return value;
		}
		// Any remaining case is resolved by the data-check logic, which returns the value to use.
		value = DMDataCheckFile.getInstance().logValiadData(value, tableName, innerParam.getCurrentLine().getTableName(), innerParam.getCurrentLine().getFieldName(), innerParam, globlaParams);
		
		return value;
	}
	
	/**
	 * 获取目标值
	 */
	public String getTargetValue(String value, String tableName, DataModelGlobalParam globlaParams,	DataModelInnerParam innerParam )
	{
		tableName= tableName==null?tableName:tableName.toLowerCase();
		Map<String, String> entryMap = globlaParams.getNeedUpdateNumberMap().get(tableName);

		//检查导入的成员在目标模型中是否为已保存数据的明细成员
		checkIsAlreadySaveData(value,globlaParams,innerParam);

		// A number-map hit takes priority over the primary-key map; the already-used check has run
		// first, so a line can be marked skipped and still get a translated value.
		if (entryMap != null) {
			String str = entryMap.get(value);
			if(str!=null) {
				return str;
			}	
		}
		return getNewPKID(value, tableName, globlaParams, innerParam);

	}

	/**
	 * 检查导入的成员在目标模型中是否为已保存数据的明细成员，是则记录提示并跳过该行
	 */
	private void checkIsAlreadySaveData(String value, DataModelGlobalParam globlaParams, DataModelInnerParam innerParam) {
		//导入类型为3时不检查
		if("3".equals(innerParam.getImportParam().getImportType())){
			return;
		}
		//已使用的成员为空时直接退出
		Map<String, Set<Long>> areadyUsed = globlaParams.getJsonDimMemberIsAreadyUsed();
		if(areadyUsed==null||areadyUsed.size()==0){
			return;
		}
		//值为空或为0时直接退出
		if(StringUtils.isBlank(value)||"0".equals(value)){
			return;
		}
		// The already-used sets are keyed by the line's main table, not by the referenced table
		// that getTargetValue received.
		String tableName = innerParam.getCurrentLine().getMainTableName();
		Set<Long> areadyUsedSet = areadyUsed.get(tableName);
		if(areadyUsedSet!=null){
			if(areadyUsedSet.contains(Long.valueOf(value))){
				//获取目标模型的缓存对象
				IModelCacheHelper modelCacheHelper = modelCacheHelperThreadLocal.get();
				Long modelId = innerParam.getImportParam().getToModelID();
				// Only the first matching value on a thread creates the cache helper; later values
				// reuse it.
				if (modelCacheHelper == null) {
					modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
					modelCacheHelperThreadLocal.set(modelCacheHelper);
				}

				//维度编码
				String dimen = globlaParams.getJsonDimNumberMap().get(tableName).get("0");
				//成员编码
				String memberStr = globlaParams.getJsonDimNumberMap().get(tableName).get(value);
				Member member = modelCacheHelper.getMember(dimen, memberStr);
				String tipMsg;
				//成员在目标模型下存在
				if(member!=null){
					// When the member exists in the target model, the message uses the target
					// member's number; otherwise it uses the number taken from the JSON map.
					tipMsg = ResManager.loadResFormat("JSON文件中的维度【%1】非明细成员【%2】在目标体系中为明细成员并且已经保存了数据。","DataModelImportGetNewValue_0","epm-eb-formplugin",dimen,member.getNumber());
				}else{
					tipMsg = ResManager.loadResFormat("JSON文件中的维度【%1】成员【%2】或其上级维度成员在目标体系中为明细成员并且已经保存了数据。", "DataModelImportGetNewValue_1", "epm-eb-formplugin", dimen, memberStr);
				}

				//避免重复提示
				if(!innerParam.getResult().getTipInfos().contains(tipMsg)){
					// Tips are de-duplicated by exact message text, so a member that appears on
					// many lines is reported once.
					innerParam.getResult().getTipInfos().add(tipMsg);
					//按表和成员记录提示信息
					Map<String, Map<String, List<Object>>> tipInfoMap = innerParam.getResult().getTipInfoMap();
					// Tips are also grouped by table and then by member number, in insertion
					// order.
					Map<String,List<Object>> stringListMap = tipInfoMap.computeIfAbsent(tableName, t -> new LinkedHashMap<>(16));
					String memberNumber=null;
					if(member!=null) {
						memberNumber = member.getNumber();
					}else{
						memberNumber = memberStr;
					}
					List<Object> objects = stringListMap.computeIfAbsent(memberNumber, t -> new ArrayList<>(16));
					objects.add(tipMsg);
				}
				// The skip and error flags are set on every match, even when the tip itself was a
				// duplicate and was not added again.
				innerParam.getCurrentLine().setSkip(true);
				innerParam.getResult().setHasErrorData(true);
			}

		}
	}
}
