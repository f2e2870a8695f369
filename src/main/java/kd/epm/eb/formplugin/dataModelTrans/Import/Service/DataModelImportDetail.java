/*
 * Imports a data-model transfer JSON into a target model, writing all tables inside one
 * transaction. The public importDataLoop reads the JSON and prepares the global parameters and
 * table entities. It then re-derives the model IDs when the target model is absent and flags
 * dimension members already in use, before the protected overload walks each form ID and each
 * table under it. For every table, mainSecondTableRelates must be updated before iniCurrentLineObj
 * reads it, and the current line must be set before setGlobalParams uses innerParam. The quote
 * state in globlaParams is rebuilt before each table and cleared after it. A partial import or any
 * Throwable marks the transaction for rollback.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildModel;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelMetaDataFields;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模型传输入口
 *
 */
public class DataModelImportDetail {
    /**
     * Shared logger for the doLog checkpoints and for the error path of the transactional loop.
     */
    private final static Log log = LogFactory.getLog(DataModelImportDetail.class);

    // 辅助表与其主表的映射
    private Map<String, String> mainSecondTableRelates;

    /**
     * 模型传输
     *
     * @param importParam
     * @return
     */
    public DataModelImportResult importDataLoop(DataModelImportParam importParam) {

        DataModelUtil.doLog("before_readJsonFile", log);
        // The JSON comes from the file URL or from the already parsed object in importParam; when
        // neither yields data, the whole import returns null rather than an empty result, so
        // callers must handle null.
        JSONObject jsonAllObject = DataModelReadJsonFile.getInstance().readJsonFile(importParam.getFileUrl(),importParam.getJsonAllObject(),null);
        if(jsonAllObject ==null){
            return null;
        }
        DataModelUtil.doLog("before_prepareData", log);

        // 准备模型传输的基础信息
        DataModelGlobalParam globlaParams = DataModelImportPrepare.getInstance().prepareData(importParam);
        // 准备主表中需要新增or更新or进行主表数据的PK更换的数据
        Collection<TableEntity> tableEntitys = DataModelImportPrepare.getInstance().prepareMainTablePKAndNumberMapByJson(importParam,jsonAllObject,globlaParams);
        // 重新设置模型ID，目标模型不存在的情况下
        reSetModelID(globlaParams,importParam);

        // 校验导入的维度成员是否已被引用
        checkGlobalVarForAlreadyUsedDimen(importParam,globlaParams);
        // The reference check runs before the transaction opens and after reSetModelID, so it
        // queries the final target model and its used-member sets are already in globlaParams when
        // the tables are imported.
        DataModelUtil.doLog("before_save_importDataLoop", log);

        // 对模型传输的json进行遍历，整体在一个事务中提交，遍历中出现异常进行回滚操作
        return importDataLoop(importParam,jsonAllObject,tableEntitys,globlaParams);

    }

    /**
     * Returns the result collected in innerParam: with createSuc set on success, returned without
     * it after a rollback for a partial import, or replaced by a thrown KDBizException on any
     * failure.
     */
    protected DataModelImportResult importDataLoop(DataModelImportParam importParam, JSONObject jsonAllObject ,  Collection<TableEntity> tableEntitys,DataModelGlobalParam globlaParams) {

        // 初始化内部参数
        DataModelInnerParam innerParam = iniInnerParam(importParam);

        // Overridable factory, so a subclass can supply a different per-table import service that
        // shares the same innerParam.
        DataModelImportJsonService importJsonService = getImportJsonService(innerParam);


        // 模型传输数据处理，按照表入库顺序进行遍历
        List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());




        // 记录主表和辅助数据的关系:key为其子辅助表，例如维度是子表;value为其主表
        mainSecondTableRelates = new HashMap<>(16);

        // Every table import below shares this one transaction handle, so a failure in any table
        // discards the writes of all earlier tables.
        final TXHandle tx = TX.required();
        try {
            // Form IDs that have no entry in the JSON are skipped.
            for (final String strEntityName : dimFromId) {
                JSONObject entityData = jsonAllObject.getJSONObject(strEntityName);
                if(entityData == null){
                    continue;
                }
                // Error IDs are cleared for each form ID, so main-table errors recorded for one
                // form do not affect the next form.
                innerParam.getCurMainTableErrIds().clear();
                String mainTableThisTime = null;
                for (final Map.Entry<String, Object> entry : entityData.entrySet()) {
                    final String table = entry.getKey();
                    // Each table value is cast to JSONArray; any other value type throws, which
                    // the catch below turns into a rollback.
                    final JSONArray jsonCurTableAllDatas = (JSONArray) entry.getValue();
                    if (jsonCurTableAllDatas == null || jsonCurTableAllDatas.size() == 0) {
                        continue;
                    }
                    if (DataModelUtil.isMainTable(table)) {
                        mainTableThisTime = table;
                    } else {
                        // For a sub table only the first row's fathertable is read, so every row
                        // of that table is assumed to name the same parent.
                        mainTableThisTime = ((JSONObject) jsonCurTableAllDatas.get(0)).getString("fathertable");
                    }

                    // The relation must be recorded before iniCurrentLineObj, which reads it to
                    // merge the field types of the top non-main ancestor.
                    addMainSecondTableRelates(mainTableThisTime, table);
                    //获取当前行信息，本次正在导入的表信息
                    innerParam.setCurrentLine(iniCurrentLineObj(mainTableThisTime, strEntityName, table,tableEntitys));
                    // Runs after setCurrentLine because the special-field map is built from
                    // innerParam's current table; it also gives this table a fresh quote line set.
                    setGlobalParams(globlaParams, innerParam, jsonAllObject);
                    DataModelUtil.doLog("before_save_doImportData:"+table,log);
                    // 导入当前表数据
                    importJsonService.importDataSingleTable(globlaParams,innerParam, jsonCurTableAllDatas);

                    // 每次完成后进行重置 globlaParams中的数据，防止重复操作
                    iniGlobalGuoteParams(globlaParams);
                }
            }

            // 判断是否导入了部份数据
            if (DataModelCommon.getInstance().isBreakImport(innerParam.getResult(),importParam)) {
                // On a partial import the transaction is rolled back, but the collected result is
                // returned instead of thrown, so the caller still sees the counters and tip infos.
                tx.markRollback();
                return innerParam.getResult();
            }

            // 更新模型错误信息
            DMSpecialFeildModel.getInstance().updateModelError(innerParam);

            // Hook inside the transaction, after the model errors are updated; the default does
            // nothing, so anything a subclass writes here is committed or rolled back with the
            // tables.
            beforeCommitTrans(importParam);

            // createSuc is set only on this path; rollback and exception paths leave it unset.
            innerParam.getResult().setCreateSuc(true);
        } catch (Throwable e) {
            // Any Throwable, Errors included, is logged here with its stack, logged again through
            // doLog, and marked for rollback. It is then rethrown as KDBizException with the
            // original message as both error text and argument.
            log.info("模型传输错误:", e);
            tx.markRollback();
            DataModelUtil.doLog(e.getMessage() + Arrays.toString(e.getStackTrace()), log);
            throw new KDBizException(e,
                    new ErrorCode("DataModelImportDetail.importDataLoop", e.getMessage()),
                    new Object[]{e.getMessage()});
        } finally {
            // close runs on every path and ends the transaction; paths that called markRollback
            // have their writes discarded.
            tx.close();
        }

        return innerParam.getResult();
    }

    /**
     * 事务提交前处理
     *
     * @param importParam
     */
    protected void beforeCommitTrans(DataModelImportParam importParam) {

    }

    /**
     * 记录主表和其辅助表数据的关系
     *
     * @param mainTableThisTime
     * @param secondTable
     */
    private void addMainSecondTableRelates(String mainTableThisTime, String secondTable) {
        // 非主表作为以下结构的key
        if (!DataModelUtil.isMainTable(mainTableThisTime)) {
            // Maps a table whose parent is not a main table to an upper table. Example: with
            // fathertable links B→A (A main), C→B and D→C, B records nothing, C maps to B, and D
            // first maps to C, then to B because C is already a key.
            mainSecondTableRelates.put(secondTable, mainTableThisTime);
        }
        if (mainSecondTableRelates.containsKey(mainTableThisTime)) {
            mainSecondTableRelates.put(secondTable, mainSecondTableRelates.get(mainTableThisTime));
        }
    }

    /**
     * 初始化内部变量
     *
     * @param importParam
     * @return
     */
    private DataModelInnerParam iniInnerParam(DataModelImportParam importParam) {

        // A new inner parameter per import, so counters and error IDs never carry over between
        // calls.
        DataModelInnerParam innerParam = new DataModelInnerParam();
        innerParam.setImportParam(importParam);
        innerParam.setResult(iniVar());
        innerParam.setCurMainTableErrIds(new HashSet<>(16));
        return innerParam;
    }

    /**
     * 重置全局quote参数
     *
     * @param globlaParams
     */
    private void iniGlobalGuoteParams(DataModelGlobalParam globlaParams) {

        // Clearing the quotes and nulling the line set after each table keeps quote data of one
        // table from being written again with the next.
        globlaParams.getQuotes().clear();
        globlaParams.setQuoteLineSet(null);
    }


    /**
     * 设置全局变量
     *
     * @param globlaParams
     * @param innerParam
     * @param jsonAllObject
     */
    private void setGlobalParams(DataModelGlobalParam globlaParams, DataModelInnerParam innerParam, JSONObject jsonAllObject) {

        globlaParams.setSpecialMapFromJson(DMSpecialFeildImport.getInstance().prepareSpecialMapFromJson(innerParam, jsonAllObject));
        globlaParams.setQuoteLineSet(new HashSet<>(16));
    }

    /**
     * 重新设置模型ID
     * 目标模型不存在的情况下
     *
     * @param globlaParams
     * @param importParam
     */
    protected void reSetModelID(DataModelGlobalParam globlaParams,DataModelImportParam importParam){
        // Only when the target model does not exist: the first key of the t_eb_model entry becomes
        // the source ID and its value becomes the target ID. For example, {"t_eb_model": {"100":
        // "200"}} gives from 100 and to 200. A non-empty map is expected to contain t_eb_model.
        Map<String, Map<String, String>> needUpdatePKIDMap = globlaParams.getNeedUpdatePKIDMap();
        if(!importParam.isExist() && needUpdatePKIDMap.size() > 0){
            importParam.setFromModelID(Long.valueOf(needUpdatePKIDMap.get("t_eb_model").keySet().iterator().next()));
            importParam.setToModelID(Long.valueOf(needUpdatePKIDMap.get("t_eb_model").get(importParam.getFromModelID().toString())));
        }
    }

    /**
     * 初始化当前行对象
     *
     * @param mainTableThisTime
     * @param formid
     * @param table
     * @return
     */
    private DataModelCurrentLine iniCurrentLineObj(String mainTableThisTime, String formid, String table,Collection<TableEntity> tableEntitys) {

        DataModelCurrentLine currentLine = new DataModelCurrentLine();
        currentLine.setFormID(formid);

        currentLine.setMainTableName(mainTableThisTime);
        currentLine.setTableName(table);
        // Null when no prepared entity has this table name, compared case-insensitively.
        currentLine.setTableEntity(getTableEntitysByTableName(tableEntitys,table));
        currentLine.setFieldAndTypeMap(DataModelMetaDataFields.getInstance().getFieldAndTypeMap(table));
        // 辅助表合并其主表的字段类型
        if (!mainTableThisTime.equalsIgnoreCase(table)) {
            // Merge order is own table, then main table, then the recorded ancestor; because
            // putAll overwrites, a field name present in several tables ends with the type from
            // the last map merged.
            currentLine.getFieldAndTypeMap().putAll(DataModelMetaDataFields.getInstance().getFieldAndTypeMap(mainTableThisTime));
            if (mainSecondTableRelates.get(table) != null) {
                currentLine.getFieldAndTypeMap().putAll(DataModelMetaDataFields.getInstance().getFieldAndTypeMap(mainSecondTableRelates.get(table)));
            }
        }
        return currentLine;
    }

    private TableEntity getTableEntitysByTableName(Collection<TableEntity> tableEntitys,String tableName) {
        // A null collection yields no entity rather than failing.
        if(tableEntitys == null){
            return null;
        }
        for(TableEntity tableentity : tableEntitys){
            if(tableentity.getTableName().equalsIgnoreCase(tableName)){
                return tableentity;
            }
        }
        return null;
    }

    /**
     * 初始化变量
     *
     * @return
     */
    private DataModelImportResult iniVar() {

        // Linked maps keep tables in the order they were first touched, which is the import order.
        DataModelImportResult result = new DataModelImportResult();

        // 追踪数据库新增的数据,key:table
        Map<String, Integer> addMap = new LinkedHashMap<>(16);
        // 追踪数据库更新的数据,key:table
        Map<String, Integer> updateMap = new LinkedHashMap<>(16);

        // 在表中创建的数据
        Map<String, List<Object[]>> sqlValues = new LinkedHashMap<>(16);

        // 提示信息
        List<Object> tipInfos = new ArrayList<>(16);

        result.setAddMap(addMap);
        result.setUpdateMap(updateMap);
        result.setSqlValues(sqlValues);
        result.setTipInfos(tipInfos);
        return result;
    }

    /**
     * 校验数据中维度成员是否已被引用
     * @param importParam
     * @param globlaParams
     */
    protected void checkGlobalVarForAlreadyUsedDimen(DataModelImportParam importParam, DataModelGlobalParam globlaParams) {
        //导入类型为3时不做校验
        if("3".equals(importParam.getImportType())){
            // Import type "3" skips the check entirely, leaving the used-member sets as prepared.
            return;
        }
        //json中各成员表的id与number
        Map<String, Map<String, String>> jsonDimNumberMap = globlaParams.getJsonDimNumberMap();
        //json中成员是否为叶子
        Map<String, Map<String, Boolean>> numberIsLeaf = globlaParams.getJsonDimNumberIsLeaf();
        //已被引用的成员id集合
        Map<String, Set<Long>> memberIsAreadyUsed = globlaParams.getJsonDimMemberIsAreadyUsed();
        Long modelId = importParam.getToModelID();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        /**
         * 1.获取引入表成员表
         */
        for (String tableName : DataModelConfig.membertable){
            // Keys are JSON member IDs as strings and values are numbers; key "0" holds the
            // dimension's own number.
            Map<String, String> dimens = jsonDimNumberMap.get(tableName);//绑定的id和number
            if(dimens == null ||dimens.size()==0){
                continue;
            }
            Map<String, Boolean> leafMap = numberIsLeaf.get(tableName);//是否leaf
            Set<Long> longSet = memberIsAreadyUsed.get(tableName);//引用的id集合
            if(longSet == null){
                // The set is created on demand and stored back, so the import service finds it
                // through globlaParams even when nothing is referenced.
                longSet = new HashSet<>(16);
                memberIsAreadyUsed.put(tableName,longSet);
            }
            /**
             * 2.依次判断是否被引用
             */
             String dimenNumber = dimens.get("0");//number
            // Without a dimension number, members cannot be looked up in the target model, so the
            // table is skipped.
            if(StringUtils.isEmpty(dimenNumber)){
                continue ;
            }
            //待校验引用的成员id
            Set<Long> memberIdSet = new HashSet<>(16);
            Map<String, Long> jsonNumberToId = new HashMap<>(16);//json的number到id的映射
            Iterator<Map.Entry<String, String>> entryIterator = dimens.entrySet().iterator();
            // Stays 0 only when no member qualifies, in which case memberIdSet is empty and the
            // quote check is skipped; otherwise the last qualifying member's dimension is used.
            Long dimensionId = 0L;
            while (entryIterator.hasNext()){
                Map.Entry<String, String> entry = entryIterator.next();
                String value = entry.getKey();//id
                String number = entry.getValue();//number
                // Skips blank IDs, the "0" entry and the row whose number equals the dimension
                // number.
                if(StringUtils.isEmpty(value) || "0".equals(value) ||  dimenNumber.equals(number)){
                    continue;
                }
                // Every candidate number is mapped, so referenced target members can be traced
                // back to their JSON IDs later.
                jsonNumberToId.put(number, Long.valueOf(value));

                Boolean isLeaf = leafMap.get(value);

                //json中标记为叶子的成员，直接跳过校验
                if(Boolean.TRUE.equals(isLeaf)){
                    continue;
                }

                // A member reaches memberIdSet only if the JSON marks it as non-leaf while the
                // target model's cache holds it as a leaf.
                Member member = modelCacheHelper.getMember(dimenNumber, number);

                //查询不到这个引用值
                if(member == null){
                    continue;
                }

                if(member.isLeaf()){
                    //叶子成员加入待校验集合
                    memberIdSet.add(member.getId());
                    dimensionId = member.getDimension().getId();
                }
            }
            if(CollectionUtils.isEmpty(memberIdSet)){
                continue;
            }

            // The quote check runs on target-model member IDs and returns those that are
            // referenced.
            CheckQuote checkQuote = QuoteBuilder.build(modelId, dimensionId, memberIdSet);
            Set<Long> quoteSet = MemberQuote.get().checkDataQuote(checkQuote);
            if(CollectionUtils.isNotEmpty(quoteSet)){
                //如果存在引用，则将引用的添加到引用集合内
                Set<Long> transJsonIdSet = transJsonMemberNumberSet(quoteSet, modelCacheHelper,dimenNumber,jsonNumberToId);

                //补齐父成员id
                for(Long memberId : transJsonIdSet){
                    // Each referenced JSON member is added together with its JSON ancestors; the
                    // raw cast lets the parent map be read as string to string.
                    addSubMemberIds((Map) globlaParams.getJsonDimParentAndMember().get(tableName),longSet,memberId);
                }
            }
            jsonNumberToId.clear();
        }
    }

    /**
     * 将被引用的成员id转换为json中的成员id
     * @param quoteSet
     * @param modelCacheHelper
     * @param dimenNumber 维度编码
     * @param jsonNumberToId  json number到id的映射
     * @return
     */
    private Set<Long> transJsonMemberNumberSet(Set<Long> quoteSet, IModelCacheHelper modelCacheHelper, String dimenNumber, Map<String, Long> jsonNumberToId) {
        // Maps referenced target IDs back to JSON IDs through member numbers. For example, quote
        // ID 5001 has number A01, which the JSON maps to ID 12, so 12 is returned; numbers absent
        // from the JSON are dropped.
        Set<String> tmpNumberSet = new HashSet<>((int)(quoteSet.size()*1.75 +1));
        Member member;
        for(Long quoteId : quoteSet){
            member = modelCacheHelper.getMember(dimenNumber, quoteId);
            if(member!=null){
                tmpNumberSet.add(member.getNumber());
            }
        }

        if(CollectionUtils.isEmpty(tmpNumberSet)){
            return new HashSet<>(0);
        }
        return tmpNumberSet.stream().filter(number -> IDUtils.isNotNull(jsonNumberToId.get(number)))
                .map(number -> jsonNumberToId.get(number)).collect(Collectors.toSet());
    }

    /**
     * 按父子级层级关系，将成员及其上级成员加入集合
     * @param parentAndMember
     * @param targetSet
     * @param memberId
     */
    private void addSubMemberIds(Map<String, String> parentAndMember, Set<Long> targetSet, Long memberId) {
        // Walks up the JSON parent map. With {"12": "10", "10": "1"} and memberId 12, the set
        // gains 12, 10 and 1, and the walk stops at 1, which has no parent entry.
        if(parentAndMember == null ||parentAndMember.size() == 0 ){
            return;
        }

        if(!IDUtils.isNotNull(memberId)){
            return;
        }
        // Stopping at an ID already in the set avoids repeated work when siblings share ancestors,
        // and also ends cycles in the parent map.
        if(targetSet.contains(memberId)){
            return;
        }
        targetSet.add(memberId);
        String parentIdStr = parentAndMember.get(memberId.toString());
        if(StringUtils.isEmpty(parentIdStr)){
            return;
        }
        Long parentId = Long.valueOf(parentIdStr);
        addSubMemberIds(parentAndMember, targetSet, parentId);
    }

    /**
     * Subclasses override this to change how single tables are imported.
     */
    protected DataModelImportJsonService getImportJsonService(DataModelInnerParam innerParam) {
        return new DataModelImportJsonService(innerParam);
    }
}
