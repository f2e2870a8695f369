/*
 * Checks references found while importing data-model JSON and records why a value is invalid: it
 * builds a localized message with the owning main table, its number and a repair hint, adds it to
 * the result's tip list and passes it to the sync log. When the import option to skip error data
 * is on, the current line is marked skipped and the ids of affected main-table records are
 * collected in the inner parameter. doDelErrMainTableDatas later maps those ids to target ids and
 * deletes those rows. Only the t_eb_viewmember table gets field-level checks in
 * checkJsonDataIsValid.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportJsonService;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubCheck;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubSpecial;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

/**
 * 非法数据检测
 *
 */
public class DMDataCheckFile {

	private static final Log log = LogFactory.getLog(DMDataCheckFile.class);
	
	/**
	 * Main tables whose faulty records can be skipped one by one during import; faults in other
	 * tables are reported as needing a new model, except the view-member cases.
	 */
	private static final Set<String> SKIPTABLE = Sets.newHashSet(
			"t_eb_template",
			"t_eb_bizruleset",
			"t_eb_broadcase",
			"t_eb_examine",
			"t_eb_offsetrule",
			"t_eb_currencyconvertschem",
            "t_eb_dimensionrelation",
            "t_eb_customproperty",
            "t_eb_diffanalyzescheme",
			"t_eb_structofaccount"
			);

	private static class InnerClass {
		private static DMDataCheckFile instance = new DMDataCheckFile();
	}

	public static DMDataCheckFile getInstance() {
		return InnerClass.instance;
	}

	private DMDataCheckFile() {
	}
	
	/**
	 * 记录字段值不在关联表中的错误信息，返回原值
	 */
	public String logValiadData(String value,
			 String partTableName,
			 String curTableName,
			 String fieldName,
			 DataModelInnerParam innerParam, 
			 DataModelGlobalParam globlaParams) {
		// Sync lines that need no update are not reported at all.
		if (DMMainSubCheck.getInstance().isSyncNotNeedUpdate(value, innerParam))  { //同步数据无需更新时直接返回
			return value;
		}
		// getRepairInfo is called for its side effects as well as its text: it may mark the line
		// skipped or set the result's error flag.
		String repairInfo = getRepairInfo(innerParam);
		String number = getMainTableNumber(innerParam, globlaParams);
		
		// Arguments in order: main table label and number, current table, field, invalid value,
		// the table it should exist in, repair hint.
		String errorInfo = String.format(
				ResManager.loadKDString("%1$s 表 %2$s 的字段 %3$s 中的值 %4$s ,不在表  %5$s 中. %6$s",
						"DMSpecialFeildImport_1",
						"epm-eb-formplugin",
						new Object[0]),
				number,
				curTableName,
				fieldName,
				value,
				partTableName,
				repairInfo
				);
				
				
		innerParam.getResult().getTipInfos().add(errorInfo);
		
		DMMainSubSpecial.getInstance().setSyncLogInfo(errorInfo, innerParam, curTableName);
		
		return value;
	}
	
	private String getRepairInfo(DataModelInnerParam innerParam) {
		String mainTableName = innerParam.getCurrentLine().getMainTableName();
		
		// For skippable tables with skipping on, the line is skipped and the error flag is left
		// unset; the hint then begins with a clause saying this record is skipped this time. With
		// skipping off, the error flag is set instead.
		if (SKIPTABLE.contains(mainTableName)) {
			setSkip(innerParam);
			String tipInfoHead = "";
			if (innerParam.getImportParam().isSkipErrData()) {
				tipInfoHead = ResManager.loadResFormat("本次跳过该 %1$s,或者", "DMSpecialFeildImport_1", 
					"epm-eb-formplugin", new Object[] { getChineseName(innerParam) });
			} else {
				innerParam.getResult().setHasErrorData(true);
			}
					
			return ResManager
					.loadResFormat(
							"【修复建议】：%1$s在源体系重新选择相应维度后保存。",
							"DMSpecialFeildImport_1",
							"epm-eb-formplugin",
							new Object[] { tipInfoHead }
					);
		} 
		else if ("t_eb_viewmember".equalsIgnoreCase(mainTableName)){
			innerParam.getResult().setHasErrorData(true);
			return ResManager.loadKDString("【修复建议】：在源体系删除该视图下所有明细成员后重新添加",
					"DMSpecialFeildImport_1",
					"epm-eb-formplugin",
					new Object[0]);

		} else if(innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_membersaveselect")) {
            innerParam.getResult().setHasErrorData(true);
            return ResManager.loadKDString("【修复建议】：在源体系删除该视图下所有明细成员后重新添加",
                    "DMSpecialFeildImport_1",
                    "epm-eb-formplugin",
                    new Object[0]);
        }
		else {
			innerParam.getResult().setHasErrorData(true);
			return ResManager.loadKDString("修复不了,需要新建体系",
					"DMSpecialFeildImport_1",
					"epm-eb-formplugin",
					new Object[0]);
		}
	}
	
	/*
	 * 取出错数据所属主表的名称及编码，并记录需跳过的主表id
	 */
	private String getMainTableNumber(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		String fnumber= "";
		// For a main-table line the number comes from its own FNUMBER column and its FID is the id
		// to collect.
		if (DataModelUtil.isMainTable(innerParam.getCurrentLine().getTableName())) { //主表
			fnumber = innerParam.getCurrentLine().getLineJsonObj().getString("FNUMBER");
			
			if (SKIPTABLE.contains(innerParam.getCurrentLine().getMainTableName())) {
				addTableErrIds(innerParam, innerParam.getCurrentLine().getLineJsonObj().getLong("FID"));
			}
		} 
		else { 
			if (SKIPTABLE.contains(innerParam.getCurrentLine().getMainTableName())) {
				// For a child-table line, the column that holds the parent main-table id depends
				// on the child table's name.
				String fidName = DataModelTransEnum.getFIDName(innerParam.getCurrentLine().getTableName());
				Long fid = innerParam.getCurrentLine().getLineJsonObj().getLong(fidName);
				// Another field of the same parent record has already failed, so this line is
				// skipped too.
				if (innerParam.getCurMainTableErrIds().contains(fid)) {
					setSkip(innerParam);
				}
				
				switch (innerParam.getCurrentLine().getMainTableName()) {
				case "t_eb_template":
					addTableErrIds(innerParam, fid);
					// Template and default numbers come from the first special map keyed by the
					// parent id string; business rule sets and broadcasts look in the second map.
					fnumber = globlaParams.getSpecialMapFromJson().get(0).get(fid.toString()).toString();
					break;
				case "t_eb_bizruleset":
					addTableErrIds(innerParam, fid);
					
					fnumber =getNumberFromSpecMap(fidName, innerParam, globlaParams);
					break;
				case "t_eb_broadcase":
					addTableErrIds(innerParam, fid);
					
					fnumber =getNumberFromSpecMap(fidName, innerParam, globlaParams);
					break;
				default:
					addTableErrIds(innerParam, fid);
					fnumber = globlaParams.getSpecialMapFromJson().get(0).get(fid.toString()).toString();
				}
			}
		}
		
		
		// Example: label "X" and number "T01" give "X 【T01】"; an empty number leaves just "X".
		fnumber = StringUtils.isEmpty(fnumber) ? "" : " 【" + fnumber + "】";
		
		return getChineseName(innerParam) + fnumber;
	}
	
	
	private String getChineseName(DataModelInnerParam innerParam) {
		
		String mainTableName = innerParam.getCurrentLine().getMainTableName();
		
		// Entity name record lines are labelled as the entity structure table.
		if ("t_eb_entitynamerecord".equals(mainTableName)) {
			mainTableName = "t_eb_structofent";
		}
		
		DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(mainTableName);
		
		
		if(enumByTableName == null) {
			// Falls back to the form id when no enum entry matches the main table name.
			enumByTableName = DataModelTransEnum.getEnumByFormID(innerParam.getCurrentLine()
					.getFormID());
		}
		
		return enumByTableName.getChineseName();
	}
	
	private String getNumberFromSpecMap(String fieldName, DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		// The second special map may be absent; when it is missing or has no entry for the line's
		// id value, the number is empty.
		if (globlaParams.getSpecialMapFromJson().size() > 1) {
			if (globlaParams.getSpecialMapFromJson().get(1).get(innerParam.getCurrentLine().getLineJsonObj().getString(fieldName)) != null) { 
				return globlaParams.getSpecialMapFromJson().get(1).get(innerParam.getCurrentLine().getLineJsonObj().getString(fieldName)).toString();
			}
		}
		return "";
	}
	
	public void doDelErrMainTableDatas(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		// Ids are only collected with the skip option on, so without it nothing is deleted.
		if (innerParam.getCurMainTableErrIds().size() == 0) {
			return;
		}
		
		DataModelUtil.doLog("DMDataCheckFile.doDelErrDatas: ", log);

		// The table name comes from the current line's main table; each parameter row binds one
		// target fid.
		String sqlDel = "delete from "+ innerParam.getCurrentLine().getMainTableName() + " where fid = ? ";

		List<Object[]> valueDelLst = getDelIDs(innerParam, globlaParams);

		logDeleteSql(innerParam, sqlDel, valueDelLst);
		
		DataModelImportJsonService jsonService = new DataModelImportJsonService(
				innerParam);
		if (valueDelLst != null && valueDelLst.size() > 0) {
			jsonService.doSaveBatch(sqlDel, valueDelLst);
		}
	}

	private void logDeleteSql(DataModelInnerParam innerParam, String sqlDel, List<Object[]> valueDelLst) {
		// When the import logs special SQL batches, the delete and its parameters are also stored
		// in the result.
		if (DataModelCommon.getInstance().isSpecSqlBatch(innerParam.getImportParam())) {
			innerParam.getResult().getSqlValues().put(sqlDel, valueDelLst);
		}
	}

	private List<Object[]> getDelIDs(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		Set<Long> errDelIds = innerParam.getCurMainTableErrIds();
		List<Object[]> returns = new ArrayList<>(errDelIds.size());
		Set<Long> temps = new HashSet<>(errDelIds.size());
		for (Long errDelId : errDelIds) {
            // Source ids are mapped to ids in the target model; unmapped ids are dropped and
            // duplicates are removed. For example, source ids 5 and 7 that both map to 90 yield
            // one row holding 90.
            String newId = DataModelImportGetNewValue.getInstance()
                    .getTargetValue(errDelId.toString(), innerParam.getCurrentLine().getMainTableName(), globlaParams, innerParam);
            if (!StringUtils.isEmpty(newId) && !temps.contains(Long.valueOf(newId))) {
				returns.add(new Object[] { Long.valueOf(newId) });
				temps.add(Long.valueOf(newId));
			}
		}
		return returns;
	}

	public boolean checkJsonDataIsValid(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		
		String tableName = innerParam.getCurrentLine().getTableName();
		Set<String> columnNames = innerParam.getCurrentLine().getTableEntity().getColumns();
		JSONObject jsonbj = innerParam.getCurrentLine().getLineJsonObj();
		
		// Each call checks only the field named by the current line, and the first failing check
		// returns false. A model id mismatch is reported directly; the other checks go through
		// logValiadData.
		if ("t_eb_viewmember".equalsIgnoreCase(tableName)) {
			
			String fieldName = innerParam.getCurrentLine().getFieldName();
			//MODELID
			String jsonModelId = DataModelCommon.getInstance().getFieldValueFromJson(jsonbj, "FMODELID", columnNames);
			if (fieldName.equalsIgnoreCase("FMODELID")
					&& !StringUtils.equals(jsonModelId, innerParam.getImportParam().getFromModelID().toString())) {
				innerParam.getResult().getTipInfos()
						.add(ResManager.loadResFormat(
								"json文件中的表 t_eb_viewmember 的体系  %1$s,不是源体系%2$s。",
								"DMSpecialFeildImport_1", "epm-eb-formplugin",
								new Object[] { jsonModelId, innerParam.getImportParam().getFromModelID() }));
				innerParam.getResult().setHasErrorData(true);
				return false;
			}

			//viewID
			String jsonViewId = DataModelCommon.getInstance().getFieldValueFromJson(jsonbj, "FVIEWID", columnNames);
			if (fieldName.equalsIgnoreCase("FVIEWID")
					&& !globlaParams.getViewJsonMap().containsKey(jsonViewId)) {  //viewId
				innerParam.getResult().setHasErrorData(true);
				logValiadData(jsonViewId, "t_eb_dimensionview", "t_eb_viewmember", "FViewId", innerParam, globlaParams);
				return false;
			} 

			//Dimension
			String jsonDimensionlId = DataModelCommon.getInstance().getFieldValueFromJson(jsonbj, "FDIMENSIONID", columnNames);
			if (fieldName.equalsIgnoreCase("FDIMENSIONID")
					&& !globlaParams.getDimenstionMap().containsKey(jsonDimensionlId)) {
				innerParam.getResult().setHasErrorData(true);
				logValiadData(jsonDimensionlId, "t_eb_dimenstion", "t_eb_viewmember", "FDIMENSIONID", innerParam, globlaParams);
				return false;
			} 

			//继续验证成员
			String jsonMemberId = DataModelCommon.getInstance().getFieldValueFromJson(jsonbj, "FMEMBERID", columnNames);
			// The member set to search is chosen by the dimension's member table, so an unknown
			// dimension or a table with no member set fails the member check.
			String memberTable = globlaParams.getDimenstionMap().get(jsonDimensionlId);
			if (fieldName.equalsIgnoreCase("FMEMBERID") && 
					(globlaParams.getMemberJsonMap().get(memberTable) == null || 
						!globlaParams.getMemberJsonMap().get(memberTable).contains(jsonMemberId))) {
				innerParam.getResult().setHasErrorData(true);
				logValiadData(jsonMemberId, memberTable, "t_eb_viewmember", "FMEMBERID", innerParam, globlaParams);
				return false;
			}
			
		}

		return true;
	}
	
	private void setSkip(DataModelInnerParam innerParam) {
		// Skipping is only applied when the import is set to skip error data.
		if (innerParam.getImportParam().isSkipErrData()) {
			innerParam.getCurrentLine().setSkip(true);
		}
	}
	
	private void addTableErrIds(DataModelInnerParam innerParam, Long fid) {
		if (innerParam.getImportParam().isSkipErrData()) {
			innerParam.getCurMainTableErrIds().add(fid);
		}
	}

}
