/*
 * Turns general-ledger balance rows, given as maps, into DataGatherMiddleTable records and saves
 * them as one eb_datagatherdata bill. assemblyData builds one record per row with the scheme ids,
 * raw row fields and query period. It then adds the account number, debit/credit direction and
 * ledger organization number and name, and finally attaches auxiliary-dimension ranges looked up
 * by each row's combination id. saveDataToMiddleTable later turns those records into bill entries,
 * writing the non-account, non-organization ranges as text. deleteDataFromMiddleTable removes
 * stored bills by execute scheme, and the service keeps no mutable state besides its static
 * logger.
 */
package kd.epm.eb.business.dataGather.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

/**
 * A single shared instance is reached through getInstance; its methods work only on their
 * arguments and local variables.
 */
public class DataGatherGLMiddleTableService {

    private static final Log log = LogFactory.getLog(DataGatherGLMiddleTableService.class);


    /**
     * Holder-class idiom: the instance is created when InnerClass is first initialized, which
     * happens on the first getInstance call. JVM class initialization makes that creation happen
     * once, even when several threads call at the same time.
     */
    private static class InnerClass {
        private static DataGatherGLMiddleTableService instance = new DataGatherGLMiddleTableService();
    }

    public static DataGatherGLMiddleTableService getInstance() {
        return InnerClass.instance;
    }  
    
    /**
     * The private constructor leaves getInstance as the only way to obtain the service.
     */
    private DataGatherGLMiddleTableService() {  	
    }

    /**
     * 保存DataGatherMiddleTable数据
     * @param excuteSchemeInfo
     * @param DataGatherMiddleTables
     * @param status 状态
     */
    public void saveDataToMiddleTable(DataGatherExecuteScheme excuteSchemeInfo, List<DataGatherMiddleTable> DataGatherMiddleTables, String status){
        // getSaveDataObjs returns null only for a null list. For an empty list it still returns
        // one bill with status "1" and no entries, and that bill is saved.
        List<DynamicObject> saveDataObjs = this.getSaveDataObjs(excuteSchemeInfo,DataGatherMiddleTables,status);
        if(saveDataObjs == null || saveDataObjs.size() == 0) {
            DataGatherCommon.doLogWithTime(0, "saveDataObjs is null or 0 " + excuteSchemeInfo.getNumber(), log);
            return;
        	
        }
        DataGatherCommon.doLogWithTime(0, "saveDataObjs.size: " + saveDataObjs.size() +":" + excuteSchemeInfo.getNumber(), log);
        
        // Every element is an eb_datagatherdata bill, so the first one's entity type describes
        // them all. They are saved in one call.
        SaveServiceHelper.save(saveDataObjs.get(0).getDataEntityType(), saveDataObjs.toArray());
    }

    /**
     * 删除方案历史数据
     * @param excuteSchemeIds
     */
    public void deleteDataFromMiddleTable(List<Long> excuteSchemeIds){
        // A null or empty id list returns before any delete call is made.
        if(excuteSchemeIds == null || excuteSchemeIds.size() <= 0){
            return;
        }
        QFBuilder qFilters = new QFBuilder();
        // Matches every eb_datagatherdata bill whose excutescheme is one of the given ids.
        qFilters.add("excutescheme","in",excuteSchemeIds);
        DeleteServiceHelper.delete("eb_datagatherdata", qFilters.toArray());
    }

    /**
     * 统一的入口
     * @param excuteSchemeInfo 本次方案信息
     * @param collectSchemeInfo 采集平台映射的方案信息
     * @param datas 获取到的余额数据
     * @param tableAccounts 科目的一些信息
     * @param balanceQueryParam 本次获取余额数据的限制
     * @param param 参数
     * @return 转化后的数据
     */
    public List<DataGatherMiddleTable> assemblyData(DataGatherExecuteScheme excuteSchemeInfo,
    		DataGatherCollectScheme collectSchemeInfo,
    		List<Map<String, Object>> datas,
    		Map<Long, String> tableAccounts, BalanceQueryParam balanceQueryParam, DataGatherHandCallParam param){
        this.doLogWithSchemeInfo(0,"begin DataGatherGLMiddleTableService_assemblyData: ",excuteSchemeInfo,collectSchemeInfo);
        // 存放所有转化后的数据
        List<DataGatherMiddleTable> DataGatherMiddleTables = new ArrayList<>(DataGatherCommon.initSize);
        // With no rows it returns the empty list before any account, organization or auxiliary
        // lookup runs.
        if(datas == null || datas.size() == 0) {
            return DataGatherMiddleTables;
        }
        this.doLogWithSchemeInfo(0,"begin assemblyData Loop: ",excuteSchemeInfo,collectSchemeInfo);
        // The period id is read once from the query parameters and stamped on every record,
        // because the row maps do not carry it. balanceQueryParam must therefore be non-null.
        long glPeriod = balanceQueryParam.getPeriodId();
        // Produces exactly one record per row map, in input order, so record positions match the
        // input rows.
        for(Map<String,Object> dataMap : datas){
            // 转化成 DataGatherMiddleTable
            DataGatherMiddleTable middleDataSingle = new DataGatherMiddleTable();
            // 设置转化方案的信息
            this.assemblySchemeInfo(excuteSchemeInfo,collectSchemeInfo,middleDataSingle);
            // 设置其他的一些信息
            this.assemblyEntryOtherFields(dataMap,middleDataSingle,glPeriod);
            // 添加到集合中
            DataGatherMiddleTables.add(middleDataSingle);
        }
        this.doLogWithSchemeInfo(0,"begin assemblyData, setGlAccountNumber: ",excuteSchemeInfo,collectSchemeInfo);
        // 设置科目编码
        this.setGlOrgAccountNumberAndDC(tableAccounts,DataGatherMiddleTables,collectSchemeInfo.getGlGather());
        this.doLogWithSchemeInfo(0,"begin assemblyData, getAssInfos: ",excuteSchemeInfo,collectSchemeInfo);
        // 获取辅助维度信息
        this.getAssInfos(DataGatherMiddleTables,param);
        this.doLogWithSchemeInfo(0,"end assemblyData Loop, DataGatherMiddleTables.size = " + DataGatherMiddleTables.size(),excuteSchemeInfo,collectSchemeInfo);
        return DataGatherMiddleTables;

    }

    /**
     * Linear scan of gatherGL's organization members that returns the first one whose id equals
     * glOrgId. It returns null when the scheme has no members or none matches.
     */
    private DataGatherGLMember findGatherGLMember(DataGatherGL gatherGL, Long glOrgId){
        if(gatherGL == null || gatherGL.getGlOrgs() == null){
            return null;
        }
        Collection<DataGatherGLMember> gatherGLMembers = gatherGL.getGlOrgs();
        for(DataGatherGLMember gatherGLMember : gatherGLMembers){
            // id 相等就行
            if(glOrgId.compareTo(gatherGLMember.getId()) == 0){
                return gatherGLMember;
            }
        }
        return null;
    }

   /**
     * 设置GlDataTableData 的 科目编码、借贷方向和组织
     * @param tableAccounts key值 科目ID，value 科目编码!借贷方向
     * @param GlDataTableDatas 数据源GlDataTableData
     */
    private void setGlOrgAccountNumberAndDC(Map<Long, String> tableAccounts, List<DataGatherMiddleTable> GlDataTableDatas, DataGatherGL gatherGL){
        // With no account map, the whole loop is skipped, so records keep null account number,
        // direction, organization number and organization name.
        if(tableAccounts == null || tableAccounts.size() == 0) {
            return;
        }
        if(GlDataTableDatas == null || GlDataTableDatas.size() == 0) {
            return;
        }
        for(DataGatherMiddleTable GlDataTableData : GlDataTableDatas){
            // Values have the form "number!direction". For example, "1001!1" gives account number
            // "1001" and dc "1". A value must contain '!' or the [1] index fails, and an account
            // missing from the map gets null for both.
            String glAccountNumberAndDC = tableAccounts.get(GlDataTableData.getGlAccount());
            GlDataTableData.setGlAccountNumber(glAccountNumberAndDC == null ?null : glAccountNumberAndDC.split("!")[0]);
            GlDataTableData.setDc(glAccountNumberAndDC == null ?null : glAccountNumberAndDC.split("!")[1]);
            // 设置组织
            DataGatherGLMember gatherGLMember = findGatherGLMember(gatherGL,Long.valueOf(GlDataTableData.getGlOrg().toString()));
            GlDataTableData.setGlOrgNumber(gatherGLMember == null ? null : gatherGLMember.getNumber());
            GlDataTableData.setGlOrgName(gatherGLMember == null ? null : gatherGLMember.getName());
        }
    }

    /**
     * 遍历整个数据，设置辅助维度信息
     * @param DataGatherDatas 数据源GlDataTableData
     */
    private void getAssInfos(List<DataGatherMiddleTable> DataGatherDatas, DataGatherHandCallParam param){
        // 获取所有的辅助组合ids
        List<Long> assZuHeIds = this.getAssIds(DataGatherDatas);
        // assInfoMaps stays null when there are no ids or the query finds nothing. setAssInfos
        // then attaches only account and organization ranges.
        Collection<DataGatherGLTypeRange> assInfos = null;
        Map<String,DataGatherGLTypeRange> assInfoMaps = null;
        if(assZuHeIds != null && assZuHeIds.size() != 0){
            // All records' combination ids, duplicates included, go to a single query together
            // with the batch setting from the call parameter.
            assInfos = DataGatherGLAssInfoService.getInstance().queryAssInfos(param.getSqlBatch(),assZuHeIds);
            if(assInfos != null && assInfos.size() > 0){
                // Sized at about twice the result count so the map is not rehashed while it fills.
                assInfoMaps = new HashMap<>(assInfos.size()*2 + 1);
                Iterator<DataGatherGLTypeRange> iterator = assInfos.iterator();
                while (iterator.hasNext()){
                    DataGatherGLTypeRange next = iterator.next();
                    // 判断当前是否为空，为空，直接移除
                    if(next == null){
                        // Each element is removed from the queried collection as it is handled, so
                        // the collection ends up empty. Null entries and entries with a null
                        // typeId are dropped, and for a repeated typeId the later entry replaces
                        // the earlier one.
                        iterator.remove();
                        continue;
                    }
                    // 获取id
                    Long id = next.getTypeId();
                    if(id == null){
                        iterator.remove();
                        continue;
                    }
                    // 将当前的对象添加到map中，并从集合中移除
                    assInfoMaps.put(id.toString(),next);
                    iterator.remove();
                }
            }
        }
        
        
        this.setAssInfos(DataGatherDatas,assInfoMaps);
      
        
    }

    /**
     * 设置辅助维度信息
     * @param DataGatherDatas 待设置的数据
     * @param assInfos 辅助维度信息 key 组合id value GlAssInfo
     */
    private void setAssInfos(List<DataGatherMiddleTable> DataGatherDatas, Map<String,DataGatherGLTypeRange> assInfos){
        // Each record's glRowMembers is replaced here. An empty or missing map gives account plus
        // organization only; otherwise the matched auxiliary range, if any, comes first.
        for(DataGatherMiddleTable DataGatherData : DataGatherDatas){
            // 没有辅助维度信息时，只设置科目和组织
            DataGatherData.setGlRowMembers((assInfos == null || assInfos.size() == 0) ?
                    this.getAccountAndGLOrgToRangeObj(DataGatherData):
                    this.getMatchedAssInfos(assInfos,DataGatherData));
        }
    }

    /**
     * 辅助信息和科目信息，都要拼装到数量辅助信息中
     * @param assInfos 辅助维度信息
     * @param DataGatherData 当前需要转化的数据
     * @return 辅助信息+科目+组织
     */
    private List<DataGatherGLTypeRange> getMatchedAssInfos(Map<String,DataGatherGLTypeRange> assInfos, DataGatherMiddleTable DataGatherData){
        // setAssInfos only calls this with a non-empty map, so this null return is a guard for
        // other callers.
        if(assInfos == null || assInfos.size() == 0) {
            return null;
        }
        List<DataGatherGLTypeRange> returns = new ArrayList<>(DataGatherCommon.initSize);
        // Keys are compared as text. For example, a combination id 15L becomes "15" and matches a
        // range whose typeId is 15. The record's assZuHeID must be non-null.
        String assZuHeId = DataGatherData.getAssZuHeID().toString();
        DataGatherGLTypeRange dataGatherGLTypeRange = assInfos.get(assZuHeId);
        if(dataGatherGLTypeRange != null){
            returns.add(dataGatherGLTypeRange);
        }
        // The account and organization ranges are appended even when no auxiliary range matched,
        // so each record carries at least those two.
        List<DataGatherGLTypeRange> accountObj = this.getAccountAndGLOrgToRangeObj(DataGatherData);
        if(accountObj != null){
            returns.addAll(accountObj);
        }
        return returns;
    }

    /**
     * 获取科目和组织的Obj对象
     * @param DataGatherData 当前数据
     * @return 科目和组织的Obj对象
     */
    private List<DataGatherGLTypeRange> getAccountAndGLOrgToRangeObj(DataGatherMiddleTable DataGatherData){
        // The account range comes first and the organization range second. getAssInfoString later
        // skips both by form id, so they never reach the asstinfo text.
        List<DataGatherGLTypeRange> objs = new ArrayList<>(DataGatherCommon.initSize);
        objs.addAll(this.getAccountToRangeObj(DataGatherData));
        objs.addAll(this.getGLOrgToRangeObj(DataGatherData));
        return objs;
    }

    /**
     * 获取科目明细的对象
     * @param DataGatherData 当前数据
     * @return 科目明细信息
     */
    private List<DataGatherGLTypeRange> getAccountToRangeObj(DataGatherMiddleTable DataGatherData){
        // Builds one range holding a single member for the record's account, with the form id
        // taken from the utility for "bd_accountview".
        List<DataGatherGLTypeRange> objs = new ArrayList<>(DataGatherCommon.initSize);
           // 科目始终要存在
        DataGatherGLTypeRange glTypeRange = new DataGatherGLTypeRange();
        glTypeRange.setTypeFormId(DataGatherGLTypeRangeUtils.getInstance().getAccountFormId("bd_accountview"));
        Collection<DataGatherGLMember> glMembers = new ArrayList<>(DataGatherCommon.initSize);
        DataGatherGLMember glMember = new DataGatherGLMember();
        // A null account becomes id 0. Otherwise the raw value's text is parsed as a long.
        glMember.setId(DataGatherData.getGlAccount() == null?0:Long.valueOf(DataGatherData.getGlAccount().toString()));
        glMember.setNumber(DataGatherData.getGlAccountNumber());
        glMember.setName(DataGatherData.getGlAccountName());
        glMembers.add(glMember);
        glTypeRange.setSubMembers(glMembers);
        objs.add(glTypeRange);
        return objs;
    }

    /**
     * 获取组织信息的对象
     * @param DataGatherData
     * @return 组织信息
     */
    private List<DataGatherGLTypeRange> getGLOrgToRangeObj(DataGatherMiddleTable DataGatherData){
        // Builds one range with form id "gl_org" holding a single member for the record's
        // organization. getAssInfoString matches this literal when it skips organization ranges.
        List<DataGatherGLTypeRange> objs = new ArrayList<>(DataGatherCommon.initSize);
    	// 组织始终要存在
        DataGatherGLTypeRange glTypeRange = new DataGatherGLTypeRange();
        glTypeRange.setTypeFormId("gl_org");
        Collection<DataGatherGLMember> glMembers = new ArrayList<>(DataGatherCommon.initSize);
        DataGatherGLMember glMember = new DataGatherGLMember();
        // A null organization becomes id 0, the same way as the account id.
        glMember.setId(DataGatherData.getGlOrg() == null?0:Long.valueOf(DataGatherData.getGlOrg().toString()));
        glMember.setNumber(DataGatherData.getGlOrgNumber());
        glMember.setName(DataGatherData.getGlOrgName());
        glMembers.add(glMember);
        glTypeRange.setSubMembers(glMembers);
        objs.add(glTypeRange);
        return objs;

    }

    /**
     * 获取所有的组合ids
     * @param DataGatherDatas 当前所有数据
     * @return 所有组合ids
     */
    private List<Long> getAssIds(List<DataGatherMiddleTable> DataGatherDatas){
        // Returning null here makes getAssInfos skip the auxiliary query.
        if(DataGatherDatas == null || DataGatherDatas.size() == 0) {
            return null;
        }
        List<Long> returns = new ArrayList<>(DataGatherCommon.initSize);
        for(DataGatherMiddleTable DataGatherData : DataGatherDatas){
            // Adds one id per record, keeping duplicates. Each assZuHeID must be non-null, and its
            // text must parse as a long.
            returns.add(Long.parseLong(DataGatherData.getAssZuHeID().toString()));
        }
        return returns;
    }

    /**
     * 拼装保存数据
     * @param excuteSchemeInfo 执行方案
     * @param saveDataObjs 保存的对象
     * @param status 状态
     * @return 拼装之后的数据
     */
    private List<DynamicObject> getSaveDataObjs(DataGatherExecuteScheme excuteSchemeInfo, List<DataGatherMiddleTable> saveDataObjs, String status) {
        DataGatherCommon.doLogWithTime(0, "begin getSaveDataObjs: " + excuteSchemeInfo.getNumber(), log);
        // A null list returns null, which saveDataToMiddleTable logs before stopping.
        if(saveDataObjs == null) {
            return null;
        }
        // Although the capacity follows the record count, only one element, the bill, is ever
        // added. The records become its entry rows.
        List<DynamicObject> returns = new ArrayList<>(saveDataObjs.size());
        // 动态实体对象
        DynamicObject billData = BusinessDataServiceHelper.newDynamicObject("eb_datagatherdata");
        // 模型
        billData.set("model",excuteSchemeInfo.getModelID());
        // 执行方案
        billData.set("excutescheme",excuteSchemeInfo.getID());
        // 中间表名称
        billData.set("middletable",new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // 执行时间
        billData.set("excutedate", TimeServiceHelper.now());
        // 执行人
        billData.set("excuter",UserUtils.getUserId());
        // 运行状态
        billData.set("status",saveDataObjs == null || saveDataObjs.size() == 0 ? "1" : status);

        // 实体
        DynamicObjectCollection entryCollect = billData.getDynamicObjectCollection("entryentity");
        // Adds one entry row per record, in list order, all under the same bill.
        for(DataGatherMiddleTable saveDataObjEntry : saveDataObjs){
            // 增加一行分录
            DynamicObject entry = entryCollect.addNew();
            // 采集方案
            entry.set("collectscheme",saveDataObjEntry.getCollectschemeId());
            // 科目
            entry.set("glaccount",saveDataObjEntry.getGlAccount());
            // 借方值
            entry.set("debitfor",saveDataObjEntry.getDebitfor());
            // 贷方值
            entry.set("creditfor",saveDataObjEntry.getCreditfor());
            // 会话期间
            entry.set("glperiod",saveDataObjEntry.getGlPeriod());
            // 辅助维度信息
            entry.set("asstinfo",this.getAssInfoString(saveDataObjEntry.getGlRowMembers()));
            // Stores the record's ebdim text exactly as the record holds it.
            entry.set("ebdim",this.getEbDimInfoString(saveDataObjEntry));
            //执行是否成功
            entry.set("issuc",saveDataObjEntry.getIsSuc());
            // 转换后的值
            entry.set("value",saveDataObjEntry.getValue());
            entry.set("glorg",saveDataObjEntry.getGlOrg());
        }
        // 添加当前动态实体对象
        returns.add(billData);
        return returns;
    }

    /**
     * 获取ebdim的值
     * @param saveDataObj
     * @return
     */
    private String getEbDimInfoString(DataGatherMiddleTable saveDataObj) {
        // Returns the record's stored text without any formatting.
        return saveDataObj.getEbDimInfo();
    }

    /**
     * 根据Obj对象拼装字符串
     * @param assObjs Obj对象集合
     * @return 转换后的字符串值
     */
    private String getAssInfoString(List<DataGatherGLTypeRange> assObjs){
        // No ranges give an empty string, not null, for the asstinfo field.
        if(assObjs == null || assObjs.size() == 0) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for(DataGatherGLTypeRange assObj : assObjs){
            // 科目跳过
            if("bd_accountview".equalsIgnoreCase(assObj.getTypeFormId())){
                continue;
            }
            // 组织跳过
            else if("gl_org".equalsIgnoreCase(assObj.getTypeFormId())){
                continue;
            }
            // Only value types 1, 2 and 3 are written, as the type name, "--" and the member list;
            // any other type adds nothing. For example, type "Customer" with member name A and
            // number 001 gives "Customer--(A):001;". Several ranges are joined with no separator
            // beyond each member's trailing ';'.
            switch (assObj.getValueType()){
                // 获取所有的值
                case 1:
                case 2:
                case 3:{
                    str.append(assObj.getTypeName()).append("--").append(this.linkAssInfo(assObj.getSubMembers()));
                    break;
                }
                default:break;
            }
        }
        return str.toString();
    }

    /**
     * 序列化集合对象为字符串
     * @param subMembers 集合对象
     * @return 序列化后的字符串
     */
    private String linkAssInfo(Collection<DataGatherGLMember> subMembers){
        // A range without members adds an empty member list, so its output is just the type name
        // followed by "--".
        if(subMembers == null || subMembers.size() == 0) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for(DataGatherGLMember subMember : subMembers){
            // Each member becomes "(name):number;". A null name or number is appended as the text
            // "null".
            str.append("(").append(subMember.getName()).append(")").append(":").append(subMember.getNumber()).append(";");
        }
        return str.toString();
    }

    /**
     * 数据采集使用的
     * @param beginTime 开始时间
     * @param logInfo 日志
     * @param excuteSchemeInfo 执行方案
     * @param collectSchemeInfo 采集方案
     */
    private void doLogWithSchemeInfo(long beginTime, String logInfo, DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo){
        // The message has the form "info--executeSchemeNumber--collectSchemeNumber". Both schemes
        // must be non-null.
        DataGatherCommon.doLogWithTime(beginTime, logInfo + "--" + excuteSchemeInfo.getNumber() + "--" + collectSchemeInfo.getNumber(), log);
    }


    /**
     * 将执行方案相关参数，拼装到entry上
     * @param excuteSchemeInfo 执行方案
     * @param collectSchemeInfo 采集方案
     * @param middleDataSingle 当前需要转化的数据
     */
    private void assemblySchemeInfo(DataGatherExecuteScheme excuteSchemeInfo,
    		DataGatherCollectScheme collectSchemeInfo,
    		DataGatherMiddleTable middleDataSingle){
        // 模型
        middleDataSingle.setModel(excuteSchemeInfo.getModelID());
        // 执行方案
        middleDataSingle.setExcuteschemeId(excuteSchemeInfo.getID());
        // 采集方案
        middleDataSingle.setCollectschemeId(collectSchemeInfo.getID());
    }

    /**
     * 设置其它通用信息
     * @param dataMap 总账给出的map信息
     * @param middleDataSingle 当前需要转化的数据
     * @param glPeriod 会话期间
     */
    private void assemblyEntryOtherFields(Map<String,Object> dataMap,
    		DataGatherMiddleTable middleDataSingle,
            long glPeriod){
        // A null or empty map leaves the record with only the scheme fields, and not even the
        // period is set. Otherwise the keys account, debitfor, creditfor, ass_id and org are
        // stored as raw objects, and they are converted to numbers only later through toString.
        if(dataMap == null || dataMap.size() == 0) {
            return;
        }
        /** 科目 */                   middleDataSingle.setGlAccount(dataMap.get("account"));
        /** 借方值 */                 middleDataSingle.setDebitfor(dataMap.get("debitfor"));
        /** 贷方值 */                 middleDataSingle.setCreditfor(dataMap.get("creditfor"));
        /** 会话期间 */               middleDataSingle.setGlPeriod(glPeriod);
        /** 辅助组合id */             middleDataSingle.setAssZuHeID(dataMap.get("ass_id"));
        /** 组织 */               	 middleDataSingle.setGlOrg(dataMap.get("org"));

    }



}
