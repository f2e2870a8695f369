/*
 * Describes a fixed set of model-scoped forms and their database tables. Each constant pairs a
 * form id, a table, a localized display name and the column names used to filter, link and
 * identify that table's rows. Static lookups scan values() case-insensitively by number, form id
 * or table name, and return null or a default column name when nothing matches. Main-table rows
 * carry their own id and number columns. Child rows instead name a parent-link column and put the
 * parent's table name in the fnumber slot, which getSecendTableByMainTable and getFIDName depend
 * on. Level queries pick main-table form ids by showLevel, optionally narrowed to rows flagged for
 * main-sub-model output, and getAllMainTableFormID joins the levels in a fixed order.
 */
package kd.epm.eb.formplugin.dataModelTrans.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.formplugin.dataModelTrans.Constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

/**
 * Each constant passes sixteen positional values in constructor order: number, formId, tableName,
 * dseq, display-name bridge, filterModelFieId, filterCondition, relationField, fid, fnumber,
 * showLevel, isMainTable, isQuote, isQuoteBaseData, isMainSubModel and uniqueFields. The flag
 * values are 0 or 1 in every row, and showLevel is 0, 1, 2 or -1. Lookups match the number value,
 * not the constant name, so epm_dimensionrelation is found by getEnumByNumber("dimensionrelation")
 * but not by valueOf with that string.
 */
public enum DataModelTransEnum {

    // @formatter:off
	model("model", "epm_model","t_eb_model" , 1,getModel()  ,"fid","", "", "fid", "fshownumber", 0,1, 0,0, 1, ""),
	dimension("dimension", "epm_dimension","t_eb_dimension" , 2,getDimension()  ,"fmodelid","", "", "fid", "fnumber",0,1, 0, 0, 1, ""),
	customproperty("customproperty", "eb_customproperty","t_eb_customproperty" , 3,getCustomproperty()  ,"fmodelid","", "", "fid", "fnumber",2,1, 0, 0, 1, "FDIMENSIONID"),
	/**
	 * Rows with isMainTable 0, like this one, leave fid empty, name the parent-link column in
	 * relationField (here fpropertyid) and put the parent table name in the fnumber slot, so
	 * getSecendTableByMainTable("t_eb_customproperty") returns t_eb_custompropertyvalue.
	 */
	custompropertyvalue("custompropertyvalue", "eb_custompropertyvalue","t_eb_custompropertyvalue" , 3,getCustompropertyvalue()  ,"","", "fpropertyid",  "", "t_eb_customproperty",2,0, 0, 0, 1, ""),
	dimensionview("dimensionview", "eb_dimensionview","t_eb_dimensionview" , 3,getDimensionview()  ,"fmodelid","", "", "fid", "fnumber", 1,1, 0, 0, 1, "FDIMENSIONID"),
	membersaveselect("membersaveselect", "eb_membersaveselect","t_eb_membersaveselect" , 3,getMembersaveselect()  ,"","", "fviewid", "", "t_eb_dimensionview", -1,0, 0, 0, 1, ""),
	/**
	 * The last value lists columns separated by commas; getUniqueFields returns it upper-cased,
	 * here FVIEWID,FDIMENSIONID, and most rows leave it empty.
	 */
	viewmember("viewmember", "eb_viewmember","t_eb_viewmember" , 3,getViewmember()  ,"fmodelid","", "", "fid", "fnumber", -1,1, 0, 0, 1, "FVIEWID,FDIMENSIONID"),
	applicationscenario("applicationscenario", "eb_applicationscenario","t_eb_applicationscenario" , 3,getApplicationScenario()  ,"fmodelid","", "", "fid", "fnumber", 1,1, 0, 0, 1, ""),
	bizmodel("bizmodel", "eb_businessmodel","t_eb_businessmodel" , 3,getBizModel()  ,"fmodelid","", "", "fid", "fnumber", 1,1, 0, 0, 1, ""),
	dataset("dataset", "eb_dataset","t_eb_dataset" , 4,getDataset()  ,"fmodel","", "", "fid", "fnumber", 1,1, 0, 0, 1, ""),
	datasetcatalog("datasetcatalog", "eb_datasetcatalog","t_eb_datasetcatalog" , 4,getDatasetCatalog()  ,"fmodelid","", "", "fid", "fnumber", -1,1, 0, 0, 1, ""),
	examine("examine", "eb_examine","t_eb_examine" , 5,getExamine()  ,"fmodelid","", "", "fid", "fnumber", 1,1, 1, 0, 1, ""),
	examinecategory("examinecategory", "eb_examinecategory","t_eb_examinecategory" , 5,getExamineCategory()  ,"fmodelid","", "", "fid", "fcode", -1,1, 0, 0, 1, ""),
	bizruleset("bizruleset", "eb_bizruleset","t_eb_bizruleset" , 6,getBizruleset()  ,"fmodel","", "", "fid", "fnumber", 1,1, 1, 0, 1, ""),
	/**
	 * Both rule child rows point at t_eb_bizruleset through fruleid, so
	 * getSecendTableByMainTable("t_eb_bizruleset") yields t_eb_bizruleformulaacc and
	 * t_eb_rulefunction, and getFIDName for either table returns FRULEID.
	 */
	bizrulesetacc("bizrulesetacc", "eb_bizrulesetacc","t_eb_bizruleformulaacc" , 6,getBizrulesetacc()  ,"","", "fruleid", "", "t_eb_bizruleset", -1,0, 1, 0, 1, ""),
	rulefunctionsentity("rulefunctionsentity", "eb_rulefunctionsentity","t_eb_rulefunction" , 6,getRulefunctionsentity()  ,"","", "fruleid", "", "t_eb_bizruleset", -1,0, 1, 0, 1, ""),
	dimensionvariable("dimensionvariable", "eb_dimensionvariable","t_eb_dimensionvariable" , 6,getDimensionPeriodvariable()  ,"fmodelid","", "", "fid", "fnumber", -1,1, 0, 0, 1, ""),
	periodvariable("periodvariable", "eb_periodvariable","t_eb_periodvariable" , 6,getPeriodvariable()  ,"fmodelid","", "", "fid", "fnumber", -1,1, 0, 0, 1, ""),
	/**
	 * This main-table row has an empty fnumber, so getFnumberName returns an empty string for
	 * t_eb_rulevariable rather than the FNUMBER fallback.
	 */
	variableset("variableset", "eb_rule_varible","t_eb_rulevariable" , 6,getVariableSet()  ,"fmodelid","", "", "fid", "", -1,1, 0, 0, 1, ""),
	templateentity("templateentity", "eb_templateentity","t_eb_template" , 7,getTemplateentity()  ,"fmodelid","", "", "fid", "fnumber", 1,1, 1, 0, 1, ""),
	templatecatalog("templatecatalog", "eb_templatecatalog","t_eb_templatecatalog" , 7,getTemplatecatalog()  ,"fmodelid","", "", "fid", "fnumber", -1,1, 0, 0, 1, ""),
	weavedescentity("weavedescentity", "eb_weavedescentity","t_eb_weavedescentity" , 7,getTemplatecatalog()  ,"","", "ftemplateid", "", "t_eb_template", -1,0, 1, 0, 1, ""),
	/**
	 * Unlike most child rows, this one also keeps a model filter column, so
	 * getModelFilterNameByTableName returns FMODELID for it, while relationField still links it to
	 * t_eb_template through ftemplateid.
	 */
	dimproperty("dimproperty", "eb_dimproperty","t_eb_dimpropertysetting" , 7,getDimproperty()  ,"fmodelid","", "ftemplateid", "", "t_eb_template", -1,0, 0, 0, 1, ""),
	/**
	 * From this row through dimmemberrelation every row has isMainSubModel 0, so
	 * getMainTableFormIDByLevel skips them whenever the output type is a main-sub-model type.
	 */
	offsetrule("offsetrule", "eb_offsetrule","t_eb_offsetrule" , 8,getOffsetrule()  ,"fmodelid","", "", "fid", "fnumber", 1,1, 0, 0, 0, ""),
	offsetentry("offsetentry", "eb_offsetentry","t_eb_offsetentry" , 8,getOffsetentry()  ,"fmodelid","", "fid", "", "t_eb_offsetrule", -1,0, 0, 0, 0, ""),
	offsetrulecatalog("offsetrulecatalog", "eb_offsetrulecatalog","t_eb_offsetrulecatalog" , 8,getOffsetrulecatalog()  ,"fmodelid","", "", "fid", "fnumber", 	-1,1, 0, 0, 0, ""),
	currencyconvert("currencyconvert", "eb_currencyconvertschem","t_eb_currencyconvertschem" , 10,getCurrencyconvert()  ,"fmodelid","", "", "fid", "fnumber", 	1,1, 0, 0, 0, ""),
	diffanalyzescheme("diffanalyzescheme", "eb_diffanalyzescheme","t_eb_diffanalyzescheme" , 10,getDiffanalyzescheme()  ,"fmodelid","", "", "fid", "fnumber",-1,1, 0, 0, 0, ""),
	execanalyzescheme("execanalyzescheme", "eb_execschemeentity","t_eb_execschemeentity" , 10,getExecAnalyzeScheme()  ,"fmodelid","", "", "fid", "fnumber",-1,1, 0, 0, 0, ""),
	epm_dimensionrelation("dimensionrelation", "epm_dimensionrelation","t_eb_dimensionrelation" , 14,getDimensionRelationName()  ,"fmodelid","", "", "fid", "fnumber",-1,1, 0, 0, 0, ""),
	dimmemberrelation("dimmemberrelation", "epm_dimmemberrelation","t_eb_dimmemberrelation" , 20,getDimmemberRelation()  ,"","", "frelationid","", "t_eb_dimensionrelation",-1,0, 0, 0, 0, ""),
	/**
	 * The member-tree rows restart their dseq values at 1, all share showLevel 2 and are the only
	 * rows with isQuoteBaseData set to 1.
	 */
	Entity("Entity", "epm_entitymembertree","t_eb_StructOfEnt" , 1,getEntity()  ,"fmodelid","", "", "fid", "fnumber", 	2,1, 0, 1, 1, ""),           //组织表 
	Account("Account", "epm_accountmembertree","t_eb_StructOfAccount" , 2,getAccount()  ,"fmodelid","", "", "fid", "fnumber", 	2,1, 0, 1, 1, ""),           //科目
	Year("Year", "epm_yearmembertree","t_eb_StructOfFY" , 3,getYear()  ,"fmodelid","", "", "fid", "fnumber", 	2, 1, 0, 1, 1, ""),          //财年
	Period("Period", "epm_periodmembertree","t_eb_StructOfPeriod" , 4,getPeriod()  ,"fmodelid","", "", "fid", "fnumber", 	2,1, 0, 1, 1, ""),        //期间
	BudgetPeriod("BudgetPeriod", "epm_bperiodmembertree","t_eb_structofbperiod" , 5,getBudgetPeriod()  ,"fmodelid","", "", "fid", "fnumber", 	2,1, 0, 1, 1, ""),       //预算期间
	Version("Version", "epm_versionmembertree","t_eb_StructOfVersion" , 6,getVersion()  ,"fmodelid","", "", "fid", "fnumber", 	2, 1, 0, 1, 1, ""),      //版本
	Currency("Currency", "epm_currencymembertree","t_eb_StructOfCurrency" , 7,getCurrency()  ,"fmodelid","", "", "fid", "fnumber", 	2, 1, 0, 1, 1, ""),         //币别
	AuditTrail("AuditTrail", "epm_audittrialmembertree","t_eb_StructOfAuditTrial" , 8,getAuditTrail()  ,"fmodelid","", "", "fid", "fnumber",2,	1, 0, 1, 1, ""), //审计线索
	ChangeType("ChangeType", "epm_changetypemembertree","t_eb_structofchangetype" , 9,getChangeType()  ,"fmodelid","", "", "fid", "fnumber", 	2, 1, 0, 1, 1, ""),//变动类型
	InternalCompany("InternalCompany", "epm_icmembertree","t_eb_structoficentity" , 10,getInternalCompany()  ,"fmodelid","", "", "fid", "fnumber", 	2, 1, 0, 1, 1, ""),//往来组织
	DataType("DataType", "epm_datatypemembertree","t_eb_structofdatetype" , 11,getDataType()  ,"fmodelid","", "", "fid", "fnumber", 	2,1, 0, 1, 1, ""),     //数据类型
	Metric("Metric", "epm_metricmembertree","t_eb_structofmetric" , 12,getMetric()  ,"fmodelid","", "", "fid", "fnumber", 	2, 1, 0, 1, 1, ""),           //度量
	userdefine("userdefine", "epm_userdefinedmembertree","t_eb_structofdefined" , 13,getuserdefine()  ,"fmodelid","", "", "fid", "fnumber", 	2,1, 0, 1, 1, "FDIMENSIONID");//自定义维度成员
	// @formatter:on

	private String number; //编码
	/**
	 * Compared case-insensitively by getEnumByFormID and includeFormid, and returned lower-cased
	 * by getFormID.
	 */
	private String formId;
	/**
	 * Key for the table-name lookups; getTableName returns it lower-cased, and getCatalogTableEnum
	 * and getNewEbIgnoreTable read it raw.
	 */
	private String tableName;
	/**
	 * Stored and exposed through getDseq; no method in this enum sorts or filters by it.
	 */
	private int dseq;
	/**
	 * Turned into text on every getChineseName call through loadKDString, so the result follows
	 * whatever language that call resolves.
	 */
	private MultiLangEnumBridge chineseName; //单据名称
	/**
	 * Column that ties a row to its model; most child rows leave it blank.
	 */
	private String filterModelFieId;  //过滤体系FID或者相关联FID字段值
	/**
	 * Returned unchanged by getFilterCondition, with no case folding; every constant passes an
	 * empty string.
	 */
	private String filterCondition;
	/**
	 * For child rows, the column that refers to the parent row; getFIDName returns it in place of
	 * fid for those rows.
	 */
	private String relationField;
	/**
	 * Id column of a main table; empty for every child row.
	 */
	private String fid;
	/**
	 * For main tables, the number column; for child rows, the parent table name.
	 * getSecendTableByMainTable depends on the second use.
	 */
	private String fnumber;
	/**
	 * Grouping key for getNumberByLevel and getMainTableFormIDByLevel.
	 */
	private int showLevel; //显示等级
	/**
	 * Set to 1 for rows that getMainTableFormIDByLevel may return and that getFIDName answers with
	 * fid; set to 0 for the rows listed by getSecendTables.
	 */
	private int isMainTable; //是否为主表
	/**
	 * Exposed through getters only; no method in this enum reads this flag or the next one.
	 */
	private int isQuote; //是否转换数据
	private int isQuoteBaseData; //是否转换基础数据
	/**
	 * Read by getMainTableFormIDByLevel, and only when the output type is a main-sub-model type.
	 */
	private int isMainSubModel;//是否为从属体系
	/**
	 * Upper-cased on read by getUniqueFields.
	 */
	private String uniqueFields;//唯一标记字段

    /**
     * Display names come from static methods, not static fields, because enum constants are built
     * before the enum's other static fields are initialized, so a field read in a constant row
     * would still be null. Each call creates a new bridge holding a default text, a resource key
     * and a project name.
     */
    private static MultiLangEnumBridge getCentralAppType(){
    	return new MultiLangEnumBridge("审批类型","DataModelTransEnum_39","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getCentralAppRel(){
    	return new MultiLangEnumBridge("审批关系","DataModelTransEnum_39","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getCentralAppPlan(){
    	return new MultiLangEnumBridge("审批方案","DataModelTransEnum_39","epm-eb-formplugin");
    }
  
    private static MultiLangEnumBridge getApplyTemplateLog(){
    	return new MultiLangEnumBridge("申报模板分类","DataModelTransEnum_39","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getApplyTemplate(){
    	return new MultiLangEnumBridge("申报模板","DataModelTransEnum_39","epm-eb-formplugin");
    }
    
    
    private static MultiLangEnumBridge getApplyTemplate_Config(){
    	return new MultiLangEnumBridge("申报模板配置","DataModelTransEnum_39","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getMultiDimRelationName(){
    	return new MultiLangEnumBridge("维度映射关系方案", "DataModelTransEnum_40","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getDimensionRelationName(){
    	return new MultiLangEnumBridge("维度关系方案", "DataModelTransEnum_42","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getDimmemberRelation(){
    	return new MultiLangEnumBridge("维度成员关系", "DataModelTransEnum_42","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getMultiDimmemRelationName(){
       return new MultiLangEnumBridge("多维度成员关系", "DataModelTransEnum_41","epm-eb-formplugin");}
    
    private static MultiLangEnumBridge getDiffanalyzescheme(){
    	return new MultiLangEnumBridge("多维分析方案", "DataModelTransEnum_39","epm-eb-formplugin");
    	}  
    private static MultiLangEnumBridge getExecAnalyzeScheme(){
    	return new MultiLangEnumBridge("执行分析方案", "DataModelTransEnum_39","epm-eb-formplugin");
    	} 
    private static MultiLangEnumBridge getMember_Quote(){
    	return new MultiLangEnumBridge("维度成员引用实体","DataModelTransEnum_50","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getuserdefine(){
    	return new MultiLangEnumBridge("自定义维度成员","DataModelTransEnum_37","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getMetric(){
    	return new MultiLangEnumBridge("度量","DataModelTransEnum_36","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getDataType(){
    	return new MultiLangEnumBridge("数据类型","DataModelTransEnum_35","epm-eb-formplugin");
    }
   
    private static MultiLangEnumBridge getInternalCompany(){
    	return new MultiLangEnumBridge("往来组织","DataModelTransEnum_34","epm-eb-formplugin");
    }
   
    private static MultiLangEnumBridge getChangeType(){
    	return new MultiLangEnumBridge("变动类型","DataModelTransEnum_33","epm-eb-formplugin");
    }
      
    private static MultiLangEnumBridge getAuditTrail(){
    	return new MultiLangEnumBridge("审计线索","DataModelTransEnum_32","epm-eb-formplugin");
    }
   
    private static MultiLangEnumBridge getCurrency(){
    	return new MultiLangEnumBridge("币别","DataModelTransEnum_31","epm-eb-formplugin");
    }
  
    private static MultiLangEnumBridge getVersion(){
    	return new MultiLangEnumBridge("版本","DataModelTransEnum_30","epm-eb-formplugin");
    }
   
    private static MultiLangEnumBridge getBudgetPeriod(){
    	return new MultiLangEnumBridge("预算期间","DataModelTransEnum_29","epm-eb-formplugin");
    }
      
    private static MultiLangEnumBridge getPeriod(){
    	return new MultiLangEnumBridge("期间","DataModelTransEnum_28","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getYear(){
    	return new MultiLangEnumBridge("财年","DataModelTransEnum_27","epm-eb-formplugin");
    }
   
    private static MultiLangEnumBridge getAccount(){
    	return new MultiLangEnumBridge("科目","DataModelTransEnum_26","epm-eb-formplugin");
    }
   
    private static MultiLangEnumBridge getEntity(){
    	return new MultiLangEnumBridge("组织","DataModelTransEnum_25","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCurrencyconvert() {
        return new MultiLangEnumBridge("货币折算", "DataModelTransEnum_24", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCustompropertyvalue() {
        return new MultiLangEnumBridge("自定义属性值", "DataModelTransEnum_23", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCustomproperty() {
        return new MultiLangEnumBridge("自定义属性", "DataModelTransEnum_22", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBroadcase() {
        return new MultiLangEnumBridge("广播方案", "DataModelTransEnum_21", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getOffsetrulecatalog() {
        return new MultiLangEnumBridge("抵销规则分类 ", "DataModelTransEnum_20", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getOffsetentry() {
        return new MultiLangEnumBridge("抵销分录", "DataModelTransEnum_19", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getOffsetrule() {
        return new MultiLangEnumBridge("抵销规则", "DataModelTransEnum_18", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimproperty() {
        return new MultiLangEnumBridge("模板自定义属性设置", "DataModelTransEnum_17", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplatecatalog() {
        return new MultiLangEnumBridge("预算模板分类", "DataModelTransEnum_16", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplateentity() {
        return new MultiLangEnumBridge("预算模板", "DataModelTransEnum_15", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimensionPeriodvariable() {
        return new MultiLangEnumBridge("变量-维度", "DataModelTransEnum_38", "epm-eb-formplugin");

    }

    private static MultiLangEnumBridge getPeriodvariable() {
        return new MultiLangEnumBridge("变量", "DataModelTransEnum_14", "epm-eb-formplugin");

    }

    private static MultiLangEnumBridge getVariableSet() {
        return new MultiLangEnumBridge("变量赋值", "DataModelTransEnum_43", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRulefunctionsentity() {

        return new MultiLangEnumBridge("业务规则函数", "DataModelTransEnum_13", "epm-eb-formplugin");

    }

    private static MultiLangEnumBridge getBizrulesetacc() {
        return new MultiLangEnumBridge("业务规则公式", "DataModelTransEnum_12", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBizruleset() {
        return new MultiLangEnumBridge("业务规则", "DataModelTransEnum_11", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getExamineCategory() {
        return new MultiLangEnumBridge("勾稽关系分类", "DataModelTransEnum_10", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getExamine() {
        return new MultiLangEnumBridge("勾稽关系", "DataModelTransEnum_9", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDatasetCatalog() {
        return new MultiLangEnumBridge("业务模型分类", "DataModelTransEnum_8", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDataset() {
        return new MultiLangEnumBridge("数据集", "DataModelTransEnum_7", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBizModel() {
        return new MultiLangEnumBridge("业务模型", "DataModelTransEnum_6", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getApplicationScenario() {

        return new MultiLangEnumBridge("应用场景", "DataModelTransEnum_5", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getViewmember() {
        return new MultiLangEnumBridge("视图成员", "DataModelTransEnum_4", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMembersaveselect() {
        return new MultiLangEnumBridge("编制视图选择保存", "DataModelTransEnum_3", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimensionview() {
        return new MultiLangEnumBridge("维度视图", "DataModelTransEnum_2", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDimension() {
        return new MultiLangEnumBridge("预算维度", "DataModelTransEnum_1", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getModel() {
        return new MultiLangEnumBridge("预算体系", "DataModelTransEnum_0", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getAnalysisCanvas() {
		return new MultiLangEnumBridge("沙盘模拟","DataModelTransEnum_44","epm-eb-formplugin");
	}
    
    private static MultiLangEnumBridge getAnalysisCanvasBox() {
		return new MultiLangEnumBridge("沙盘模拟沙盘","DataModelTransEnum_45","epm-eb-formplugin");
	}


    /**
     * @param number 编码
     * @param formId 表单Id
     * @param tableName 表名
     * @param dseq 加载顺序
     * @param chineseName 单据/实体名称
     * @param filterModelFieId 过滤体系字段
     * @param relationField 要过滤表字段
     * @param filterCondition 过滤条件
     *
     */
    DataModelTransEnum(String number, String formId, String tableName, int dseq, MultiLangEnumBridge chineseName, String filterModelFieId,
                       String filterCondition, String relationField, String fid, String fnumber, int showLevel, int isMainTable,
                       int isQuote, int isQuoteBaseData, int isMainSubModel, String uniqueFields) {
        // The signature takes filterCondition before relationField, which is the reverse of the
        // field order, so swapping those two values in a constant row would silently change what
        // getFIDName and getRelationFieldByTableName return.
        this.number = number;
        this.formId = formId;
        this.tableName = tableName;
        this.dseq = dseq;
        this.chineseName = chineseName;
        this.filterModelFieId = filterModelFieId;
        this.relationField = relationField;

        this.filterCondition = filterCondition;
        this.fid = fid;
        this.fnumber = fnumber;
        this.showLevel = showLevel;
        this.isMainTable = isMainTable;
        this.isQuote = isQuote;
        this.isQuoteBaseData = isQuoteBaseData;
        this.isMainSubModel = isMainSubModel;
        this.uniqueFields = uniqueFields;
    }

    public String getUniqueFields() {
        // Upper-cased with the default locale, like the other column getters; viewmember yields
        // FVIEWID,FDIMENSIONID, and every constant passes a non-null string here.
        return uniqueFields.toUpperCase(Locale.getDefault());
    }

    public int getIsQuote() {
        return this.isQuote;
    }

    public int getIsQuoteBaseData() {
        return this.isQuoteBaseData;
    }

    public String getNumber() {
        // Lower-cased, so the member-tree rows, whose numbers are capitalised, come back as
        // entity, account and so on; toLowerCase without an argument uses the default locale.
        return this.number.toLowerCase();
    }

    public String getFormID() {
        return this.formId.toLowerCase();
    }

    public int getDseq() {
        return this.dseq;
    }

    public String getTableName() {
        return this.tableName.toLowerCase();
    }

    public String getChineseName() {
        // Resolves the bridge on every call instead of caching text, so two calls can differ if
        // the active language changes between them.
        return this.chineseName.loadKDString();
    }

    public String getFilterModelField() {
        // Column-name getters return upper case, while the number, form id and table name getters
        // return lower case; the lookups compare case-insensitively, so either form matches.
        return this.filterModelFieId.toUpperCase(Locale.getDefault());
    }

    public String getRelationField() {
        return this.relationField.toUpperCase(Locale.getDefault());
    }

    public String getFilterCondition() {
        return this.filterCondition;
    }

    public String getFID() {
        return this.fid.toUpperCase(Locale.getDefault());
    }

    public String getFnumber() {
        return this.fnumber.toUpperCase(Locale.getDefault());
    }

    public int getShowLevel() {
        return this.showLevel;
    }

    public int getIsMainTable() {
        return this.isMainTable;
    }

    public int getIsMainSubModel() {
        return this.isMainSubModel;
    }

    /**
     * Linear scan in declaration order that returns the first case-insensitive match, or null when
     * none matches; a null argument throws NullPointerException because equalsIgnoreCase is called
     * on it, and the other lookups behave the same way.
     */
    public static DataModelTransEnum getEnumByNumber(String number) {
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (number.equalsIgnoreCase(se.getNumber())) return se;
        }
        return null;
    }

    public static DataModelTransEnum getEnumByFormID(String formid) {
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (formid.equalsIgnoreCase(se.getFormID())) return se;
        }
        return null;
    }

    public static DataModelTransEnum getEnumByTableName(String tablename) {
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (tablename.equalsIgnoreCase(se.getTableName())) return se;
        }
        return null;
    }

    /**
     * Collects child tables whose fnumber slot names mainTableName. For example, t_eb_template
     * yields t_eb_weavedescentity and t_eb_dimpropertysetting in a HashSet with no order. Main
     * rows hold a column name or nothing in that slot, so a table name matches only child rows.
     */
    public static Set<String> getSecendTableByMainTable(String mainTableName) {
        Set<String> returnSet = new HashSet<>(16);
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (mainTableName.equalsIgnoreCase(se.getFnumber())) returnSet.add(se.getTableName());
        }
        return returnSet;
    }

    /**
     * Returns the eight child tables in declaration order, from t_eb_custompropertyvalue to
     * t_eb_dimmemberrelation; the second lower-casing has no further effect on names getTableName
     * already lowered.
     */
    public static List<String> getSecendTables() {
        List<String> returnSet = new ArrayList<>(16);
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (se.getIsMainTable() == 0) returnSet.add(se.getTableName().toLowerCase());
        }
        return returnSet;
    }

    /**
     * Same scan as getEnumByFormID, reduced to whether a match exists; includeTableName and
     * includeNumber follow the same pattern on their keys.
     */
    public static boolean includeFormid(String formid) {
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (formid.equalsIgnoreCase(t.getFormID())) return true;
        }
        return false;
    }

    public static boolean includeTableName(String tableName) {
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (tableName.equalsIgnoreCase(t.getTableName())) return true;
        }
        return false;
    }

    public static boolean includeNumber(String number) {
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (number.equalsIgnoreCase(t.getNumber())) return true;
        }
        return false;
    }

    /**
     * Returns the lower-cased number, or null for an unknown form id.
     */
    public static String getNumberByFormID(String formId) {
        DataModelTransEnum dataM = getEnumByFormID(formId);
        if (dataM == null) return null;
        return dataM.getNumber();
    }

    /**
     * Unknown form ids fall back to FID, but a known row with a blank model filter, such as
     * eb_custompropertyvalue, yields an empty string rather than the fallback.
     */
    public static String getModelFilterNameByFormId(String formId) {
        DataModelTransEnum dataM = getEnumByFormID(formId);
        if (dataM == null) return "FID";
        return dataM.getFilterModelField().toUpperCase();
    }

    public static String getModelFilterNameByTableName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM == null) return "FID";
        return dataM.getFilterModelField().toUpperCase();
    }

    /**
     * Both branches return the same upper-cased fnumber, so a child table yields its parent table
     * name: t_eb_offsetentry gives T_EB_OFFSETRULE. Only an unknown table gets FNUMBER.
     */
    public static String getFnumberName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM == null) return "FNUMBER";
        if (dataM.getIsMainTable() == 1) return dataM.getFnumber().toUpperCase();
        return dataM.getFnumber().toUpperCase();
    }

    /**
     * Main tables answer with their id column and child tables with their parent-link column:
     * t_eb_model gives FID, t_eb_bizruleformulaacc gives FRULEID, and an unknown table also gives
     * FID.
     */
    public static String getFIDName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM == null) return "FID";
        if (dataM.getIsMainTable() == 1) return dataM.getFID().toUpperCase();
        return dataM.getRelationField().toUpperCase();
    }

    public static String getTableNameByFormID(String formID) {
        DataModelTransEnum dataM = getEnumByFormID(formID);
        if (dataM != null) {
            return dataM.getTableName();
        }
        return null;
    }

    /**
     * Returns the stored condition for a known table and null for an unknown one, so callers tell
     * the two apart only by null.
     */
    public static String getFilterConditionByTableName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM != null) {
            return dataM.getFilterCondition();
        }
        return null;
    }

    /**
     * Unlike getFIDName, this ignores isMainTable, so a main table such as t_eb_model returns its
     * empty relationField, and only an unknown table gets FID.
     */
    public static String getRelationFieldByTableName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM != null) {
            return dataM.getRelationField();
        }
        return "FID";
    }

    public static String getFormIDByTableName(String tableName) {
        DataModelTransEnum dataM = getEnumByTableName(tableName);
        if (dataM != null) {
            return dataM.getFormID();
        }
        return null;
    }

    /**
     * Reads the tableName fields directly rather than through getTableName; these four are already
     * lower case, so the result matches what getTableName would give, in this fixed order.
     */
    public static List<String> getCatalogTableEnum() {
        List<String> list = new ArrayList<>(10);
        list.add(DataModelTransEnum.datasetcatalog.tableName);
        list.add(DataModelTransEnum.examinecategory.tableName);
        list.add(DataModelTransEnum.templatecatalog.tableName);
        list.add(DataModelTransEnum.offsetrulecatalog.tableName);
        return list;
    }

    /**
     * 根据显示等级取单据编码
     */
    public static List<String> getNumberByLevel(int showlevel) {
        // Collects the lower-cased numbers of every row, main or child, at the given level in
        // declaration order; level 0 yields model and dimension, and a level no row uses yields an
        // empty list.
        List<String> returnArray = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (t.getShowLevel() == showlevel) returnArray.add(t.getNumber());
        }
        return returnArray;
    }

    /**
     * 按显示等级获取主表表单ID，从属体系类型时只取从属体系的主表
     *
     * @param showlevel 匹配等级
     * @param transType 转换类型
     * @return 主表表单ID
     */
    public static List<String> getMainTableFormIDByLevel(int showlevel, int transType) {
        List<String> returnArray = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);
        // Asks OutputTypeEnum whether transType is a main-sub-model output; if so, rows must also
        // carry isMainSubModel 1. For level 1 the plain case returns nine form ids, from
        // eb_dimensionview to eb_currencyconvertschem. The main-sub-model case drops eb_offsetrule
        // and eb_currencyconvertschem and returns seven.
        boolean isMainSubModelType = OutputTypeEnum.values(transType).isMainSubModel();
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for (DataModelTransEnum t : ft) {
            if (isMainSubModelType) {
                if (t.getIsMainTable() == 1 && t.getShowLevel() == showlevel && t.getIsMainSubModel() == 1)
                    returnArray.add(t.getFormID());
            } else {
                if (t.getIsMainTable() == 1 && t.getShowLevel() == showlevel) returnArray.add(t.getFormID());
            }
        }
        return returnArray;
    }

    /**
     * 按等级0、2、1、-1的顺序汇总所有主表表单ID
     *
     * @param transType 转换类型
     * @return 主表表单ID
     */
    public static List<String> getAllMainTableFormID(int transType) {
        // Every main table has showLevel 0, 1, 2 or -1, so these four calls cover all of them,
        // with epm_model and epm_dimension first; reordering the calls changes the order callers
        // receive.
        List<String> returnArray = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);
        returnArray.addAll(getMainTableFormIDByLevel(0, transType));
        returnArray.addAll(getMainTableFormIDByLevel(2, transType));
        returnArray.addAll(getMainTableFormIDByLevel(1, transType));
        returnArray.addAll(getMainTableFormIDByLevel(-1, transType));
        return returnArray;
    }

    /**
     * Holds the raw, already lower-case numbers of bizmodel, dataset, applicationscenario and
     * offsetrule.
     */
    public static Set<String> getNewEbIgnoreForm() {
        Set<String> result = new HashSet<>();
        result.add(bizmodel.number);
        result.add(dataset.number);
        result.add(applicationscenario.number);
        result.add(bizmodel.number);
        result.add(offsetrule.number);
        return result;
    }

    /**
     * Same rows as getNewEbIgnoreForm, keyed by raw table name instead of number.
     */
    public static Set<String> getNewEbIgnoreTable() {
        Set<String> result = new HashSet<>();
        result.add(bizmodel.tableName);
        result.add(dataset.tableName);
        result.add(applicationscenario.tableName);
        result.add(bizmodel.tableName);
        result.add(offsetrule.tableName);
        return result;
    }
}
