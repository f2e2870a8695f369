/*
 * Decides, per table and column, how rows from an imported data-model JSON are written: which
 * columns an insert or update may touch, which tables and existing rows are updated, and how a
 * cell's value is rewritten before saving. getSpeicalFieldString_Import is the per-cell entry
 * point. It first applies the description rule, then dispatches on the current line's table name
 * to a private handler. That handler usually maps an old ID to a new one through
 * DataModelImportGetNewValue, or passes the cell to a table-specific DMSpecialFeild* singleton.
 * Handlers read and write the shared DataModelCurrentLine held by the inner parameter and look up
 * mappings kept in DataModelGlobalParam, so those maps must be filled before cells are processed.
 * Save hooks delegate to before-save and after-save singletons, and the class itself is a lazily
 * created singleton.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.IDMSpeicalFieldImportInterFace;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

/**
 * 导入 特殊字段
 */
public class DMSpecialFeildImport  implements IDMSpeicalFieldImportInterFace {

    //记录单据主表信息
    private static final Set<String> descriptionTable =
            Sets.newHashSet("t_eb_model");

    /**
     * Holder class: the JVM creates the instance only when getInstance first touches this class,
     * which gives lazy, thread-safe creation without locking.
     */
    static private class InnerClass {
        static private DMSpecialFeildImport instance = new DMSpecialFeildImport();
    }

    public static DMSpecialFeildImport getInstance() {
        return DMSpecialFeildImport.InnerClass.instance;
    }

    /**
     * Protected rather than private, so subclasses can be made; getInstance always returns the one
     * shared holder instance.
     */
    protected DMSpecialFeildImport() {
    }

    /**
     * Returns false to keep a column out of an update. The first four tables, matched
     * case-sensitively, return their own rule list's answer, so FSYNCDATE is not checked for them.
     * For the template entity table, FDIMRELATIONID is skipped and other columns fall through to
     * the FSYNCDATE check. Example: t_eb_model with FSYNCDATE returns true through
     * isUpdateFieldsModel, while any unlisted table with fsyncdate returns false.
     */
    @Override
    public boolean isUpdateField(DataModelInnerParam innerParam,String tableName, String fieldName) {


        //根据表名设置特殊返回值
        if("t_eb_model".equals(tableName)){
            return isUpdateFieldsModel(fieldName);
        }else if("t_eb_dimension".equals(tableName)){
            return isUpdateFieldsDimension(fieldName);
        }else if("t_eb_structofaccount".equals(tableName)){
            return isUpdateFieldsStructofAccount(fieldName);
        }else if("t_eb_businessmodel".equals(tableName)){
            return isUpdateFieldsBusinessModel(fieldName);
        }else if(DataModelTransEnum.templateentity.getTableName().equalsIgnoreCase(tableName)){
            // Column name is compared case-insensitively here, unlike the per-table lists below.
            if("FDIMRELATIONID".equalsIgnoreCase(fieldName)){
                return false;
            }
        }

        //特殊字段，都不更新
        if("FSYNCDATE".equalsIgnoreCase(fieldName)){
            return false;
        }

        return true;
    }

    @Override
    public boolean isInsertField(DataModelImportParam importParam, String tableName, String fieldName) {
        // Inserts take every column except FSYNCDATE, in any letter case, whatever the table.
        if("FSYNCDATE".equalsIgnoreCase(fieldName)){
            return false;
        }
        return true;
    }



    //过滤可以用数据库数据修复字段内容的表。
    @Override
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {

        // Returns the pre-parsed map list from the handler chosen by table and main table, or null
        // when the whole JSON is null or no handler applies. Branch order matters: the tests on
        // the current table come first, so a t_eb_broadcastmapping row goes to the broadcast
        // handler whatever its main table. A t_eb_accountmetric row is reached only if its main
        // table matched none of the earlier main-table tests.
        if(allJsonObject==null){
            return null;
        }
        // Both names are dereferenced without a null check, so the current line must carry a table
        // name, and a main table name for rows that reach the main-table tests.
        String tableName = innerParam.getCurrentLine().getTableName();
        String  mainTableName = innerParam.getCurrentLine().getMainTableName();
        // Rule formula rows go to the rule-set handler only when their parent is the rule set;
        // under another main table they fall through to the later tests.
        if(tableName.equalsIgnoreCase("t_eb_bizruleformulaacc") && mainTableName.equalsIgnoreCase("t_eb_bizruleset")){
            return DMSpecialFeildBizruleSet.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
        } else if(tableName.equalsIgnoreCase("t_eb_broadcastmapping")){
            return  DMSpecialFeildBroadcast.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
        } else if(tableName.equalsIgnoreCase("t_eb_examine_temp") || tableName.equalsIgnoreCase("t_eb_examine_dimgrop")){
            return  DMSpecialFeildExamine.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
        } else
            //增加补充解析
            if(mainTableName.equalsIgnoreCase("t_eb_offsetrule")){
                return DMSpecialFieldOffSetRule.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
            } else if(mainTableName.equalsIgnoreCase("t_eb_currencyconvertschem")){
                return DMSpecialFeildCurrency.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
            } else if(mainTableName.equalsIgnoreCase("t_eb_diffanalyzescheme")){
                return DMSpecialFeildAnalyse.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
            } else if(mainTableName.equalsIgnoreCase("t_eb_dimensionrelation")){
                return DMSpecialFeildDimensionRelation.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
        } else if (mainTableName.equalsIgnoreCase("t_eb_customproperty")){
                return DMSpecialFeildCustomProperty.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
             }else if(mainTableName.equalsIgnoreCase("t_eb_template")){
            return DMSpecialFeildTemplate.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
        }else if(tableName.equalsIgnoreCase("t_eb_accountmetric") && mainTableName.equals("t_eb_structofaccount")){
            return DMSpecialFieldAccountMetric.getInstance().prepareSpecialMapFromJson(innerParam,allJsonObject);
        }
        return null;
    }

    //处理导入单据名称处理方式
    private boolean setDescriptionField(DataModelImportParam importParam,DataModelCurrentLine currentLine){
        // Returns true when the cell is the fdescription column of a table in descriptionTable
        // (table name matched case-sensitively), whether or not the value changed. Example: a
        // model description of "budget_import" contains "import" and is replaced by the import
        // file name, while "Budget plan" is kept.
        String desField = "fdescription";
        if(currentLine.getFieldName().equalsIgnoreCase(desField)
                && descriptionTable.contains(currentLine.getTableName())){
            //如果描述字段为空，或者描述字段中包含 ".json" 或 "import"，那么使用导入文件的名称作为描述内容
            if(currentLine.getValue()==null
                    ||  StringUtils.isEmpty(currentLine.getValue().toString())
                    || currentLine.getValue().toString().contains(".json")
                    || currentLine.getValue().toString().contains("import")){
                // setValue changes the shared current line, so later handlers and the save see the
                // file name.
                currentLine.setValue(importParam.getFileName());
            }
            return true;
        }
        return false;
    }

    /**
     * Per-cell hook that returns true when a handler took charge of the current column and false
     * to leave the value to default processing. Period, model and difference-analysis tables are
     * handled even when the value is empty. Every other table is dispatched only when the value is
     * non-empty.
     */
    @Override
    public boolean getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {

        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        String tableName = currentLine.getTableName();

        // The result is discarded, so a rewritten description still goes on to the table dispatch
        // below; for t_eb_model that means modelSpecFields, which returns false for fdescription.
        setDescriptionField(innerParam.getImportParam(),currentLine);

        //根据表名设置特殊返回值
        //会计期间的日期类型
        if("t_eb_structofbperiod".equalsIgnoreCase(tableName)){
            // Period rows return here, so their cells never reach the empty-value check or the
            // membertable test.
            return DataModelRepairPeriod.getInstance().periodDateFields(currentLine);
        }else if("t_eb_model".equals(tableName)){
            // Model rows return here, so a model cell other than FDATASOURCE keeps its value after
            // the description rule.
            return modelSpecFields( innerParam.getImportParam(),currentLine);
        }else if("t_eb_diffanalyzescheme".equalsIgnoreCase(tableName)){
            return analyzeSchemeStatusField(innerParam);
        }

        // A null or empty value is kept as it is; every handler below calls value.toString(),
        // which needs a non-null value.
        if(null==currentLine.getValue()
                || StringUtils.isEmpty(currentLine.getValue().toString())){
            return false;
        }

        //特殊字段，主表ID不为空，那么取更新的id
        if(DataModelConfig.membertable.contains(tableName)){
            return doMasterIdField(innerParam,globlaParams);
        }else if("t_eb_memberpropertyvalue".equalsIgnoreCase(tableName)){
            return memberPropertyFields(innerParam,globlaParams);
        }else if("t_eb_bizruleset".equals(tableName)){
            return bizruleSetFields(innerParam,globlaParams);
        }else if("t_eb_template".equals(tableName)){
            return templateFields(innerParam,globlaParams);
        }else if("t_eb_bizruleformulaacc".equals(tableName)){
            return bizruleformulaaccFields(innerParam,globlaParams);
        }else if("t_eb_currencyconvertschem".equals(tableName)){
            return currencyconvertschemFields(innerParam,globlaParams);
        }else if("t_eb_analyzeschemecols".equals(tableName)){
            return analyzeschemecolsFields(innerParam,globlaParams);
        }else  if("t_eb_taskreftemplate".equalsIgnoreCase(tableName)){
            return taskreftemplateFields(innerParam,globlaParams);
        }else  if("t_eb_tasksave".equalsIgnoreCase(tableName)){
            return tasksaveFields(innerParam,globlaParams);
        }else  if("t_eb_membersaveselect".equalsIgnoreCase(tableName)){
            return membersaveselectFields( innerParam,globlaParams);
        }else  if("t_eb_structofmetric".equalsIgnoreCase(tableName)){
            return structofMetricFields(innerParam,globlaParams);
        }else  if("t_eb_broadcastmapping".equalsIgnoreCase(tableName)){
            return broadcastMappingFields(innerParam,globlaParams);
        }else  if("t_eb_structofaccount".equalsIgnoreCase(tableName)){
            return structofAccountFields(innerParam,globlaParams);
        }else  if("t_eb_examine_temp".equalsIgnoreCase(tableName)){
            return examineFields(innerParam,globlaParams);
        }else  if("t_eb_applytemplate".equals(tableName)){
            return applyTemplateFields(innerParam,globlaParams);
        }else if("t_eb_dimension".equalsIgnoreCase(tableName)){
            return dimensionFields(innerParam,globlaParams);
        }else if("t_eb_viewmember".equalsIgnoreCase(tableName)){
            return viewmemberFields(innerParam,globlaParams);
        }else if("t_eb_dimmemberrelation".equalsIgnoreCase(tableName)){
            // Member relation cells go straight to the dimension-relation singleton rather than to
            // a local handler.
            return  DMSpecialFeildDimensionRelation.getInstance().dimmemberrelationFields(innerParam,globlaParams);
        }else if("t_eb_execschemeentity".equalsIgnoreCase(tableName)){
            return execAnalyzeSchemeDimensionsFields(innerParam, globlaParams);
        }else if("t_eb_periodvariable".equalsIgnoreCase(tableName)){
            return  variableFields(innerParam,globlaParams);
        }else if("t_eb_analysiscanvas".equalsIgnoreCase(tableName)){
            return execAnalysisCanvasFields(innerParam,globlaParams);
        }
        // Unmatched tables leave the cell to default processing.
        return false;
    }


    private boolean variableFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        // Only FPARENTID, matched case-sensitively, is given to the variable handler; that
        // handler's own result is ignored and true is returned.
        String column = innerParam.getCurrentLine().getFieldName();

        if("FPARENTID".equals(column)){
            DMSpecialFeildVariable.getInstance().getSpeicalFieldString_Import(innerParam, globlaParams);
            return true;
        }
        return false;
    }

    //特殊处理模板字段
    private boolean templateFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        // The template's FDATA content is rebuilt by the template handler; other template columns
        // keep default processing.
        String column = innerParam.getCurrentLine().getFieldName();
        if("FDATA".equals(column)){
            DMSpecialFeildTemplate.getInstance().getSpeicalFieldString_Import(innerParam, globlaParams);
            return true;
        }
        return false;
    }
    //规则中的公式又是复杂的，
    private boolean bizruleformulaaccFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){

        // Both values are read from the whole row's JSON, not from the current cell, so every
        // column of the row sees the same format decision.
        String fmemberid = innerParam.getCurrentLine().getLineJsonObj().getString("FMEMBERID");
        String fdimenstionjsonfixString = innerParam.getCurrentLine().getLineJsonObj().getString("FDIMENSTIONJSONFIX");

        String  column = innerParam.getCurrentLine().getFieldName();

        // A FDIMENSTIONJSONFIX value that starts with "[{" marks the JSON array layout and routes
        // both that column and FMEMBERID to DMSpecialFeildBizruleSet. Otherwise only
        // FDIMENSTIONJSONFIX is handled, by the older handler, and only when FMEMBERID is blank or
        // "0". A plain fix string with a non-zero member ID returns false. Example: fix "abc" with
        // FMEMBERID "0" on column FDIMENSTIONJSONFIX goes to DMSpecialFeildBizruleSetOld.
        if(org.apache.commons.lang3.StringUtils.isNotBlank(fdimenstionjsonfixString)&& fdimenstionjsonfixString.startsWith("[{")){

            if("FDIMENSTIONJSONFIX".equals(column)){
                DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString4_Import(innerParam, globlaParams);
                return true;
            }else if("FMEMBERID".equals(column)){
                DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldMemberId_Import(innerParam, globlaParams);
                return true;
            }
        }else
        //FMEMBERID 为空或为 0 时，按旧格式处理
        if((org.apache.commons.lang3.StringUtils.isBlank(fmemberid) || "0".equalsIgnoreCase(fmemberid))
                && "FDIMENSTIONJSONFIX".equals(column)){
            DMSpecialFeildBizruleSetOld.getInstance().getSpeicalFieldString4_Import(innerParam, globlaParams);
            return true;
        }
        return false;
    }

    //特殊处理 币种折算方案
    private boolean currencyconvertschemFields(DataModelInnerParam innerParam,DataModelGlobalParam globlaParams){
        // Only the FENTITYRANG_TAG column of a currency conversion scheme is given to
        // DMSpecialFeildCurrency; the handler's own result is not consulted.
        String column = innerParam.getCurrentLine().getFieldName();

        if("FENTITYRANG_TAG".equals(column)){
            DMSpecialFeildCurrency.getInstance().getSpeicalFieldString_Import(innerParam, globlaParams);
            return true;
        }
        return false;
    }

    private boolean analyzeschemecolsFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        // Column configuration JSON of an analysis scheme column is handled by
        // DMSpecialFeildAnalyse; other columns keep default processing.
        String column = innerParam.getCurrentLine().getFieldName();
        if("FCOLCONFIGJSON".equals(column)){
            DMSpecialFeildAnalyse.getInstance().getSpeicalFieldString_Import(innerParam, globlaParams);
            return true;
        }
        return false;
    }

    private boolean taskreftemplateFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        //FTEMPLATEID
        String column = innerParam.getCurrentLine().getFieldName();
        // The referenced template ID is replaced by the value getTargetValue returns for it under
        // t_eb_template.
        if("FTEMPLATEID".equals(column)){
            String targetID = DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(),
                    "t_eb_template", globlaParams, innerParam);
            innerParam.getCurrentLine().setValue(targetID);
            return true;
        }
        return false;
    }

    private boolean membersaveselectFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        //通过 FDIMENSIONID 找到对应维度的表，再取成员的新值
        String column = innerParam.getCurrentLine().getFieldName();
        if("FMEMBERID".equals(column)){
            // The member table is not fixed: the same row's FDIMENSIONID selects it through
            // getDimenstionMap, so each member ID is mapped within its own dimension's table.
            // Example: if dimension ID d1 maps to member table T, the FMEMBERID value is looked up
            // under T.
            String dimensionId =  DataModelCommon.getInstance().getFieldValueFromJson(innerParam.getCurrentLine().getLineJsonObj(), "FDIMENSIONID", innerParam.getCurrentLine().getTableEntity().getColumns());
            innerParam.getCurrentLine().
                    setValue(DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(),
                            (String) globlaParams.getDimenstionMap().get(dimensionId), globlaParams, innerParam));
            return true;
        }
        return false;
    }

    private boolean tasksaveFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        String column = innerParam.getCurrentLine().getFieldName();
        // FORGID holds an entity member, so it is mapped under t_eb_structofent.
        if("FORGID".equals(column)){
            String targetID = DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(),
                    "t_eb_structofent", globlaParams, innerParam);
            innerParam.getCurrentLine().setValue(targetID);
            return true;
        }
        return false;
    }


    private boolean structofMetricFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        String column = innerParam.getCurrentLine().getFieldName();
        // FCOMPAREMETRIC points at another row of the same metric table, so the lookup uses
        // t_eb_structofmetric itself.
        if("FCOMPAREMETRIC".equals(column)){
            String targetID = DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(),
                    "t_eb_structofmetric", globlaParams, innerParam);
            innerParam.getCurrentLine().setValue(targetID);
            return true;
        }
        return false;
    }


    /**
     * 处理 t_eb_viewmember 成员，按 dimensionId 取成员的新值；其他字段做数据校验
     * @param innerParam
     * @param globlaParams
     * @return
     */
    private boolean viewmemberFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        if("FMEMBERID".equals(innerParam.getCurrentLine().getFieldName())){
            // Same dimension-driven lookup as membersaveselectFields: FDIMENSIONID from the row
            // picks the member table.
            String dimenstionIdFromJson = DataModelCommon.getInstance().getFieldValueFromJson(innerParam.getCurrentLine().getLineJsonObj(),
                    "FDIMENSIONID", innerParam.getCurrentLine().getTableEntity().getColumns());

            innerParam.getCurrentLine().
                    setValue(DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(),
                            (String) globlaParams.getDimenstionMap().get(dimenstionIdFromJson), globlaParams, innerParam));
            return true;
        }else{

            // Other columns are only checked by DMDataCheckFile; false is then returned, so their
            // values still go through default processing.
            DMDataCheckFile.getInstance().checkJsonDataIsValid(innerParam, globlaParams);
        }
        return false;
    }

    private boolean dimensionFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        // When importParam.isExist() is false, no dimension column is changed here.
        if(!innerParam.getImportParam().isExist()) return false;

        DataModelCurrentLine currentLine = innerParam.getCurrentLine();

        // Only rows being inserted (isUpdate false) are touched. FSHORTNUMBER passes this test but
        // falls through to return false, so it keeps its value, while FDSEQ returns true even when
        // no counter is recorded.
        if(("FDSEQ".equals(currentLine.getFieldName())
                || "FSHORTNUMBER".equals(currentLine.getFieldName())
        ) && currentLine.isUpdate() == false){
            if(currentLine.getFieldName().equalsIgnoreCase("FDSEQ")){
                //新增维度的顺序号在已记录的顺序号上递增
                String dseq = globlaParams.getDimenstionDseqMap().get("t_eb_dimension");
                if(!StringUtils.isEmpty(dseq) && !dseq.equalsIgnoreCase("0")){
                    String _dseq = String.valueOf(Integer.parseInt(dseq)+1);
                    globlaParams.getDimenstionDseqMap().put("t_eb_dimension", _dseq);
                    currentLine.setValue(_dseq);
                }
                return true;
            }
        }

        return false;
    }

    private boolean execAnalyzeSchemeDimensionsFields(DataModelInnerParam innerParam, DataModelGlobalParam globalParams){
        // Only fmemberjson, in any letter case, goes to the exec analysis handler.
        if("fmemberjson".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())){
            DMSpecialFieldExecAnalyse.getInstance().getSpecialFieldString_Import(innerParam, globalParams);
            return true;
        }
        return false;
    }

    private boolean execAnalysisCanvasFields(DataModelInnerParam innerParam, DataModelGlobalParam globalParams){
        // The fitem column of an analysis canvas, in any letter case, is handled by
        // DMSpecialFieldExecAnalysisCanvas.
        if("fitem".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())){
            DMSpecialFieldExecAnalysisCanvas.getInstance().getSpecialFieldString_Import(innerParam, globalParams);
            return true;
        }
        return false;
    }



    private boolean analyzeSchemeStatusField(DataModelInnerParam innerParam){
        // Reached for t_eb_diffanalyzescheme before the empty-value check, so the status is
        // handled even when it is blank.
        if("fstatus".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())){
            //对比分析方案状态；对数据表内的状态进行处理。
            DMSpecialFeildAnalyse.getInstance().getSpecialFieldStatus_Import(innerParam);
            return true;
        }
        return false;
    }

    /**
     * Identity and structure columns of an existing model (number, show number, name, master ID,
     * version, data source, parent number, level, start year and preset year) keep their database
     * values; every other model column is updated. Matching is case-sensitive, so a lower-case
     * fnumber would be updated.
     */
    private boolean isUpdateFieldsModel(String fieldName){
        if("FNUMBER".equals(fieldName) ||
                "FDATASOURCE".equals(fieldName) ||
                "FSHOWNUMBER".equals(fieldName) ||
                "FMASTERID".equals(fieldName) ||
                "FVERSION".equals(fieldName) ||
                "FNAME".equals(fieldName) ||
                "FPRESETYEAR".equals(fieldName)||
                "FSTARTFY".equals(fieldName) ||
                "FPARENTNUMBER".equals(fieldName)||
                "FLEVEL".equals(fieldName)
        ){
            return false;
        }
        return true;
    }

    private boolean isUpdateFieldsDimension(String fieldName){
        //维度的版本、顺序号、简码不更新
        if("FVERSION".equals(fieldName) ||
                "FDSEQ".equals(fieldName) ||
                "FSHORTNUMBER".equals(fieldName))

        {
            return false;
        }
        return true;
    }

    private boolean isUpdateFieldsStructofAccount(String fieldName){
        // FPARTINDEX keeps its database value on update; every other account column is updated.
        if("FPARTINDEX".equals(fieldName)){
            return false;
        }
        return true;
    }

    private boolean isUpdateFieldsBusinessModel(String fieldName){
        // Relation date and relation status of an existing business model stay as they are in the
        // database.
        if("FRELATIONDATE".equals(fieldName) ||
                "FRELATIONSTATUS".equals(fieldName)){
            return false;
        }
        return true;
    }


    private boolean modelSpecFields( DataModelImportParam importParam,DataModelCurrentLine currentLine){

        // FDATASOURCE is replaced by the data source chosen for this import, even when the JSON
        // value is empty, because the model branch runs before the empty-value check.
        if("FDATASOURCE".equalsIgnoreCase(currentLine.getFieldName())){
            currentLine.setValue(importParam.getDatasourceId());
            return true;
        }
        return false;
    }


    private boolean memberPropertyFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        // Maps the old custom property value ID to its new one through getNeedUpdateNumberMap
        // under t_eb_custompropertyvalue. With no mapping for that table, or no value in the row
        // JSON, true is returned and the value is left as it is.
        if("FPROPERTYVALUEID".equalsIgnoreCase(currentLine.getFieldName())){
            Map<String,String>  ids =	globlaParams.getNeedUpdateNumberMap().get("t_eb_custompropertyvalue");
            if(ids == null) {
                return  true;
            }
            // The key is reread from the row JSON rather than the current line, so the lookup uses
            // the ID as exported.
            Object value = currentLine.getLineJsonObj().get(currentLine.getFieldName()) ;
            if(value == null){
                return true;
            }
            Object valueNew = ids.get(value.toString());
            // For an unmapped ID the cell takes the mapped value of the first key the map's
            // iterator yields, so the choice follows the map's iteration order. A tip naming the
            // dimension number, member number and old value is added, and the result is flagged as
            // having error data. Both numbers come from getJsonDimNumberMap for the main table,
            // keyed by the row's FID and by "0".
            if(valueNew == null){
                String  memberId =  currentLine.getLineJsonObj().getString("FID");
                String  memberNumber =  globlaParams.getJsonDimNumberMap().get(currentLine.getMainTableName()).get(memberId);
                String  dimenNumber =  globlaParams.getJsonDimNumberMap().get(currentLine.getMainTableName()).get("0");
                currentLine.setValue(valueNew==null? ids.get(ids.keySet().iterator().next()):valueNew.toString());
                innerParam.getResult().getTipInfos().add(ResManager.loadResFormat(
                        "json\u6587\u4ef6\u4e2d\u7684\u8868 t_eb_memberpropertyvalue\uff08\u7ef4\u5ea6\u3010%1\u3011\u6210\u5458\u3010%2\u3011\uff09 \u7684 FPROPERTYVALUEID \u5b57\u6bb5\u7684\u503c  %3 ,\u4e0d\u5728\u8868 t_eb_custompropertyvalue(\u81ea\u5b9a\u4e49\u5c5e\u6027\u503c) \u7684FID\u4e2d\u3002\u3010\u4fee\u590d\u5efa\u8bae\u3011\uff1a\u91cd\u65b0\u8bbe\u7f6e\u5f53\u524d\u7ef4\u5ea6\u7684\u81ea\u5b9a\u4e49\u5c5e\u6027\u6216\u8005\u5220\u9664\u81ea\u5b9a\u4e49\u5c5e\u6027\u3002",
                        "DMSpecialFeildImport_1","epm-eb-formplugin",dimenNumber,memberNumber
                        ,value.toString()) );
                innerParam.getResult().setHasErrorData(true);
            }else {
                currentLine.setValue(valueNew.toString());
            }
            return true;
        }
        return  false;
    }


    private boolean bizruleSetFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){


        // A blank FBIZMODELS in the row selects the older handler, which covers use scope, period
        // offset and successor columns; a non-blank one selects DMSpecialFeildBizruleSet, which
        // also handles FBIZMODELS and FLEFTMEMBERID. Example: a row with empty FBIZMODELS and
        // column FPERIODOFFSET goes to DMSpecialFeildBizruleSetOld.getSpeicalFieldString2_Import.
        String fbizmodels = innerParam.getCurrentLine().getLineJsonObj().getString("FBIZMODELS");
        String  column = innerParam.getCurrentLine().getFieldName();
        if(org.apache.commons.lang3.StringUtils.isBlank(fbizmodels)){
            if("FUSESCOPE".equals(column)){
                //规则集
                DMSpecialFeildBizruleSetOld.getInstance().getSpeicalFieldString_Import(innerParam, globlaParams);
                return true;
            }else if("FPERIODOFFSET".equals(column)){
                DMSpecialFeildBizruleSetOld.getInstance().getSpeicalFieldString2_Import(innerParam, globlaParams);
                return true;
            } else if("FSUCCESSORS".equals(column) ||
                    "FOFFSETSUCCESSORS".equals(column)) {
                DMSpecialFeildBizruleSetOld.getInstance().getSpeicalFieldString3_Import(innerParam, globlaParams);
                return true;
            }
        }else{

            if("FUSESCOPE".equals(column)){
                //规则集
                DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString_Import(innerParam, globlaParams);
            return true;
            }else if("FPERIODOFFSET".equals(column)){
                DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString2_Import(innerParam, globlaParams);
                return true;
            } else if("FSUCCESSORS".equals(column) ||
                    "FOFFSETSUCCESSORS".equals(column)) {
                DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString3_Import(innerParam, globlaParams);
                return true;
            }else if("FBIZMODELS".equals(column)){
                DMSpecialFeildBizruleSet.getInstance().getSpeicalBizmodels_Import(innerParam, globlaParams);
                return true;
            }else if("FLEFTMEMBERID".equals(column)){
                DMSpecialFeildBizruleSet.getInstance().getSpeicalLeftmemberid_Import(innerParam, globlaParams);
                return true;
            }
        }
        return false;
    }


    private boolean broadcastMappingFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        if("FSOURCEMEMBER".equals(innerParam.getCurrentLine().getFieldName())
                || "FTARGETMEMBER".equals(innerParam.getCurrentLine().getFieldName())
        ){
            //处理 t_eb_broadcastmapping中的 成员，，dimensionId当前的value
            //广播映射中获取对于的 资源维度ID，取维度导入前的ID
            String broadcastId = DataModelCommon.getInstance().getFieldValueFromJson(innerParam.getCurrentLine().getLineJsonObj(),
                    "FID", innerParam.getCurrentLine().getTableEntity().getColumns());
            // The dimension is not stored in this row; the broadcast's FID keys into the first map
            // of getSpecialMapFromJson. With no entry the ID stays empty, and the empty string is
            // what gets looked up in getDimenstionMap.
            String dimenstionIdFromJson = "";
            // get(0) requires the list, when present, to hold at least one map.
            if(globlaParams.getSpecialMapFromJson()!=null
                    && globlaParams.getSpecialMapFromJson().get(0).get(broadcastId)!=null)
            {
                //获取之前的
                dimenstionIdFromJson = globlaParams.getSpecialMapFromJson().get(0).get(broadcastId).toString();
            }
            innerParam.getCurrentLine().
                    setValue(DataModelImportGetNewValue.getInstance().getTargetValue (innerParam.getCurrentLine().getValue().toString(),
                            (String) globlaParams.getDimenstionMap().get(dimenstionIdFromJson), globlaParams, innerParam));
            return true;
        }
        return false;
    }


    private boolean structofAccountFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        String column = innerParam.getCurrentLine().getFieldName();
        // FCTMEMBERID refers to a change-type member, so it is mapped under
        // t_eb_structofchangetype.
        if("FCTMEMBERID".equals(column)){
            String targetID = DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(),
                    "t_eb_structofchangetype", globlaParams, innerParam);
            innerParam.getCurrentLine().setValue(targetID);
            return true;
        }
        return false;
    }

    private boolean examineFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        String column = innerParam.getCurrentLine().getFieldName();
        // FBASEDATAID of an examine template refers to a template and is mapped under
        // t_eb_template.
        if("FBASEDATAID".equals(column)){
            String targetID = DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(),
                    "t_eb_template", globlaParams, innerParam);
            innerParam.getCurrentLine().setValue(targetID);
            return true;
        }
        return false;
    }


    /**
     * For member tables, a positive FMASTERID is replaced by the mapping of the row's own FID in
     * the same table, not by the mapping of the old master ID; zero or negative keeps the value.
     * Example: FID 5 with FMASTERID 5 becomes whatever getTargetValue returns for 5. A non-numeric
     * value makes Long.valueOf throw NumberFormatException.
     */
    private boolean doMasterIdField(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){

        //更新主版本ID
        if("FMASTERID".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())
                && innerParam.getCurrentLine().getValue()!=null
                &&Long.valueOf(innerParam.getCurrentLine().getValue().toString()).compareTo(Long.valueOf(0))>0){
            //通过新的ID，获取需要更新的各个值
            innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getLineJsonObj().getString("FID")
                    , innerParam.getCurrentLine().getTableName(), globlaParams, innerParam));
            return true;
        }
        return false;
    }

    private boolean applyTemplateFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams){
        // Template application rows have no special columns; returning false leaves every value to
        // default processing.
        return false;
    }

    //数据库替换字段
    @Override
    public void beforeSave(String table, Map<String, String> sqlStrs, Map<String, List<Object[]>> sqlValues) {
        // All work is delegated to DMSpecialFeildImportBeforeSave, which receives the same map
        // objects the caller goes on to use.
        DMSpecialFeildImportBeforeSave.getInstance().beforeSave(table,sqlStrs,sqlValues);
    }

    @Override
    public void afterSave(String table, JSONArray jsonCurTableAllDatas, DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        // After a table is saved, its full JSON rows go to DMSpecialFeildImportAfterSave together
        // with the shared parameters.
        DMSpecialFeildImportAfterSave.getInstance().afterSave(table,jsonCurTableAllDatas,innerParam,globlaParams);
    }




    /**
     * Decides whether an existing database row, described by the comma-separated IdString, is the
     * one this JSON row should update. For views, custom properties and defined structures, the
     * row's FDIMENSIONID is mapped to a new dimension ID and then to a dimension number, which
     * must equal IdString's second part. For view members, the view and dimension numbers must
     * match the second and third parts. Other tables always return true.
     */
    @Override
    public boolean isUpdateSql(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams,String IdString) {


        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        String tableName = currentLine.getTableName();
        JSONObject lineObj = currentLine.getLineJsonObj();
        Set<String> columnNames = currentLine.getTableEntity().getColumns();
        switch (tableName){
            case "t_eb_viewmember":
                String jsonViewId = DataModelCommon.getInstance().getFieldValueFromJson(lineObj,
                        "FVIEWID", columnNames);
                String jsonDimId = DataModelCommon.getInstance().getFieldValueFromJson(lineObj,
                        "FDIMENSIONID", columnNames);
                Map<String, String> viewMap = globlaParams.getNeedUpdateNumberMap().get("t_eb_dimensionview");
                Map<String, String> dimMap = globlaParams.getNeedUpdateNumberMap().get("t_eb_dimension");
                // A view with no mapping is accepted without comparing numbers.
                if (null == viewMap.get(jsonViewId)) return true;
                // The mapped view value may hold several comma-separated entries; only the first
                // is turned into a number through getViewDBMap.
                String[] viewArr = viewMap.get(jsonViewId).split(",");
                String targetViewNumber = globlaParams.getViewDBMap().get(viewArr[0]);
                String targetDimNumber = globlaParams.getDimenstionDBMap().get(dimMap.get(jsonDimId));

                // Example: "x,V1,D1" matches when the target view number is V1 and the dimension
                // number is D1; a string with fewer than three parts breaks out and returns false.
                String[] arr = IdString.split(",");
                if (arr != null && arr.length > 2) {
                    return StringUtils.equals(targetViewNumber, arr[1]) && StringUtils.equals(targetDimNumber,
                            arr[2]);
                }
                break;
            case "t_eb_dimensionview":case "t_eb_customproperty":case "t_eb_structofdefined":
                String jsonDimId2 = DataModelCommon.getInstance().getFieldValueFromJson(lineObj,
                        "FDIMENSIONID", columnNames);

                Map<String, String> dimMap2 = globlaParams.getNeedUpdateNumberMap().get("t_eb_dimension");
                String targetDimNumber2 = globlaParams.getDimenstionDBMap().get(dimMap2.get(jsonDimId2));

                // Example: "x,D1" matches when the target dimension number is D1; a string without
                // a comma breaks out and returns false.
                String[] arr2 = IdString.split(",");
                if (arr2 != null && arr2.length > 1) {
                    return StringUtils.equals(targetDimNumber2,arr2[1]);
                }
                break;
            default:
                return true;
        }
        return false;
    }

    @Override
    public boolean isUpdateTable(String tableName) {
        // Only t_eb_model_l, in any letter case, is excluded from updates; every other table may
        // be updated.
        if(tableName.equalsIgnoreCase("t_eb_model_l")){
            return false;
        }
        return true;
    }

    /**
     * 跳过一些数据
     * @param lineData
     * @return
     */
    @Override
    public boolean isSkipLine(DataModelCurrentLine lineData) {
        //检查存在  t_eb_analysiscanvas_box
        if (lineData.getTableName().equalsIgnoreCase("t_eb_analysiscanvas_box")) {
            // A canvas box line is skipped exactly when checkAnalysisCanvasBoxExisted returns
            // true; every other line is kept.
            return DMSpecialFieldExecAnalysisCanvas.getInstance().checkAnalysisCanvasBoxExisted(lineData);
        }
        return false;
    }


    @Override
    public Long getPkID(DataModelInnerParam innerParam) {
        // Canvas box rows keep the FID from their JSON as the key; every other table gets a fresh
        // global ID from DBServiceHelper.
        if (innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_analysiscanvas_box")) {
            return IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(
                    innerParam.getCurrentLine().getLineJsonObj(), "FID", innerParam.getCurrentLine().getTableEntity().getColumns()));
        }
        return DBServiceHelper.genGlobalLongId();
    }
}
