/*
 * Runs an integration-cloud data copy filtered by the members a user picked on a page, for one
 * collection scheme. syncData reloads the scheme, has getFilterParamMap turn the picked
 * target-model members into source-field values, then replaces the data copy's parameter and
 * filter entries with one "in" filter per source field and saves them. It then calls the remote
 * syncExecute service with the variable values. In a finally block it copies back the entries held
 * in a second loaded snapshot, and it throws when the result is not a success.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Singleton service; callers get the one instance through getInstance.
 */
public class DataIntegrationInService {
    private static final Log log = LogFactory.getLog(DataIntegrationInService.class);

    /**
     * Holder-class idiom: the JVM creates the instance when getInstance first touches InnerClass,
     * and class initialization makes that thread-safe.
     */
    private static class InnerClass {
        private static DataIntegrationInService instance = new DataIntegrationInService();
    }

    public static DataIntegrationInService getInstance() {
        return InnerClass.instance;
    }

    private DataIntegrationInService(){}

    /**
     * Temporarily rewrites the shared data copy record, so the steps must run in order: clear and
     * save, add filters and save, run, then restore and save.
     */
    public void syncData(DynamicObject diDy, Map<String, List<Member>> paramMap) {
        // 采集方案配置-加载最新的数据
        diDy = BusinessDataServiceHelper.loadSingle(Long.valueOf(diDy.getLong("id")), "eb_integration");
        Map<String, List<String>> filterParamMap = getFilterParamMap(diDy, paramMap);

        // The trigger links the scheme to the data copy record and supplies the number passed to
        // the remote call.
        long triggerid = diDy.getLong("triggerid.id");
        DynamicObject tr = BusinessDataServiceHelper.loadSingle(Long.valueOf(triggerid), "isc_data_copy_trigger");
        if (tr == null) {
            throw new KDBizException(ResManager.loadKDString("集成云启动方案被删除", "DataIntegrationInService_1", "epm-eb-business", new Object[0]));
        }

        long dataCopyId = tr.getLong("data_copy.id");

        // dataCopy 和 dataCopyBak 是相同的
        DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(Long.valueOf(dataCopyId), "isc_data_copy");
        // A separate load of the same record, so its entry collections keep the original rows
        // after dataCopy's rows are cleared; the finally block restores from these.
        DynamicObject dataCopyBak = BusinessDataServiceHelper.loadSingle(Long.valueOf(tr.getLong("data_copy.id")), "isc_data_copy");

        MainEntityType mainEntity = (MainEntityType) dataCopy.getDataEntityType();
        DynamicObjectCollection params = dataCopy.getDynamicObjectCollection("param_entries");
        DynamicObjectCollection filters = dataCopy.getDynamicObjectCollection("filter_entries");

        DynamicObjectCollection paramsBak = dataCopyBak.getDynamicObjectCollection("param_entries");
        DynamicObjectCollection filtersBak = dataCopyBak.getDynamicObjectCollection("filter_entries");

        // 清除之前的
        params.clear();
        filters.clear();
        // The cleared state is persisted first, both directly and through the form's save
        // operation, before the new rows are added.
        SaveServiceHelper.save(new DynamicObject[]{dataCopy});
        OperationServiceHelper.executeOperate("save", "isc_data_copy", new DynamicObject[]{dataCopy}, OperateOption.create());

        HashMap<String, Object> filterMap = Maps.newHashMapWithExpectedSize(20);
        // 配置参数和过滤条件
        // entityType变量名
        EntityType paramType = mainEntity.getAllEntities().get("param_entries");
        EntityType filterType = mainEntity.getAllEntities().get("filter_entries");

        // Each source field becomes a string variable named var_<field> plus an "in" filter that
        // reads it. For example, field "org" with values A and B gives var_org = ["A","B"] in
        // filterMap.
        for (Map.Entry<String, List<String>> entry : filterParamMap.entrySet()) {
            String varName = "var_" + entry.getKey();
            DynamicObject param = new DynamicObject(paramType);
            param.set("params_name", varName);
            param.set("params_data_type", "string");
            params.add(param);

            DynamicObject filter = new DynamicObject(filterType);
            filter.set("filter_column", entry.getKey());
            filter.set("filter_compare", "in");
            filter.set("filter_value_var", varName);
            filters.add(filter);

            String valStr = entry.getValue().stream().map(e -> "\"" + e + "\"").collect(Collectors.joining(","));
            filterMap.put(varName, "[" + valStr + "]");
        }

        // The added parameter and filter rows must be stored before the remote run, which uses the
        // saved data copy.
        SaveServiceHelper.save(new DynamicObject[]{dataCopy});

        // Reloaded after saving, so the restore below works on the record as stored.
        dataCopy = BusinessDataServiceHelper.loadSingle(Long.valueOf(tr.getLong("data_copy.id")), "isc_data_copy");

        // 执行采集方案
        log.info("syncExecute_filterMap:" + JSON.toJSONString(filterMap));
        String trNumber = tr.getString("number");
        Map<String, Object> resMap;
        try {
            // The trigger number identifies what to run, and filterMap supplies the values of the
            // var_ variables.
            resMap = (Map) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncExecute", new Object[]{trNumber, filterMap});
        } finally {
            // Rebuilds each original parameter row by copying every property of the snapshot row
            // into a new row.
            DynamicObjectCollection param_entries = dataCopy.getDynamicObjectCollection("param_entries");
            param_entries.clear();
            for (DynamicObject doj : paramsBak) {
                DataEntityPropertyCollection properties = doj.getDataEntityType().getProperties();
                DynamicObject dynamicObject = param_entries.addNew();
                for (IDataEntityProperty prop : properties) {
                    dynamicObject.set(prop, doj.get(prop));
                }
            }

            DynamicObjectCollection filter_entries = dataCopy.getDynamicObjectCollection("filter_entries");
            filter_entries.clear();
            for (DynamicObject doj : filtersBak) {
                DataEntityPropertyCollection properties = doj.getDataEntityType().getProperties();
                DynamicObject dynamicObject = filter_entries.addNew();
                for (IDataEntityProperty prop : properties) {
                    dynamicObject.set(prop, doj.get(prop));
                }
            }

            // Restores the saved record even when the remote call throws, so later runs start from
            // the configured entries.
            SaveServiceHelper.save(new DynamicObject[]{dataCopy});
        }
        log.info("执行启动方案返回结果："+JSON.toJSONString(resMap));

        // Only an explicit Boolean true counts as success; a missing key or null result map falls
        // through to the error path.
        Boolean success = MapUtils.getBoolean(resMap, "success");
        if (success != null && success) {
            return;
        }

        String errorMsg = MapUtils.getString(resMap, "msg");
        if (errorMsg != null) {
            // 去除调用接口信息
            int _index = errorMsg.indexOf("http");
            if (_index >= 0) {
                errorMsg = errorMsg.substring(0, _index);
            }
        }
        log.error("执行采集方案失败:" + errorMsg);
        throw new KDBizException(ResManager.loadResFormat("执行采集方案失败:%1","DataIntegrationInService_0","epm-eb-business", new Object[]{errorMsg}));
    }

    /**
     * 根据页面输入参数生成过滤字段条件
     */
    private Map<String, List<String>> getFilterParamMap(DynamicObject diDy, Map<String, List<Member>> pageParamMap) {
        // Dimension mapping rows of the scheme; each links a target dimension to source field(s)
        // and a member mapping scheme.
        DynamicObjectCollection dimmapCol = diDy.getDynamicObjectCollection("dimmapentity");
        List<DataIntegrationDimMap> dimMapList = DataIntegrationDimMap.of(dimmapCol);

        // Keyed by target dimension number; two rows with the same target make toMap throw
        // IllegalStateException.
        Map<String, DataIntegrationDimMap> tarDimNumberMap = dimMapList.stream().collect(Collectors.toMap(DataIntegrationDimMap::getDimtarget, e -> e));

        // 成员映射缓存
        Map<Long, Map<String, String>> srcDimMemberMapperMap = DataIntegrationDataService.getInstance().buildDimMemberMapperMap(dimMapList, Boolean.FALSE, false);
        Map<Long, Map<String, String>> tarDimMemberMapperMap = DataIntegrationDataService.getInstance().buildDimMemberMapperMap(dimMapList, Boolean.TRUE, false);

        // Target model cache, used here only for the dimension name in the conflict message.
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(Long.valueOf(diDy.getLong("modelid.id")));

        Map<String, List<String>> filterParamMap = Maps.newHashMapWithExpectedSize(20);

        // 调用采集方案，不支持多字段
        for (Map.Entry<String, List<Member>> entry : pageParamMap.entrySet()) {
            String dimNumber = entry.getKey();

            List<Member> members = entry.getValue();
            Dimension dimension = tarModelCache.getDimension(dimNumber);

            DataIntegrationDimMap dimMapper = tarDimNumberMap.get(dimNumber);
            String[] srcArr = StringUtils.split(dimMapper.getDimsource(), ",");
            // A dimension is filtered only when it maps from exactly one source field. A null,
            // empty or comma-separated list with several fields is skipped.
            if (srcArr == null || srcArr.length != 1) {
                continue;
            }

            String srcField = srcArr[0];
            if (StringUtils.isBlank(srcField)) {
                continue;
            }

            List<String> valList = new ArrayList<>(members.size());
            // 冲突检测逻辑：页面选取的成员编码在成员映射方案中被映射为其他编码时，与默认映射规则冲突
            for (Member member : members) {
                String memberNumber = member.getNumber();

                Map<String, String> srcMemberMapperMap = srcDimMemberMapperMap.get(dimMapper.getDimmembmapid());
                if (srcMemberMapperMap != null && srcMemberMapperMap.containsKey(memberNumber)) {
                    String tarVal = srcMemberMapperMap.get(memberNumber);
                    if (!memberNumber.equals(tarVal)) {
                        throw new KDBizException(ResManager.loadResFormat("%1默认映射规则(%2)与成员映射方案(%3)冲突，请修改成员映射方案后再次重试。",
                                "DataIntegrationInService_2","epm-eb-business", new Object[]{dimension.getName(), memberNumber + "->" + memberNumber, memberNumber + "->" + tarVal}));
                    }
                }

                // When the target-direction map has an entry for the member, its mapped number
                // becomes the filter value; otherwise the member's own number is used.
                Map<String, String> tarMemberMapperMap = tarDimMemberMapperMap.get(dimMapper.getDimmembmapid());
                if (tarMemberMapperMap != null && tarMemberMapperMap.containsKey(memberNumber)) {
                    memberNumber = tarMemberMapperMap.get(memberNumber);
                }

                valList.add(memberNumber);
            }

            // Values are keyed by source field, so if two dimensions map from the same field, the
            // later one replaces the earlier.
            filterParamMap.put(srcField, valList);
        }

        return filterParamMap;
    }
}
