/*
 * Runs the integration data copy behind an export scheme, filtered by the selected members. It
 * loads the scheme, its trigger and the data copy, and snapshots the data copy's param and filter
 * rows. It then replaces those rows with one string variable and one in filter per key of
 * paramMap, saves, and calls syncExecute. A finally block reloads the data copy, writes the
 * snapshot back and saves again, so the stored configuration returns to its earlier state even
 * when the call throws. A missing trigger or an unsuccessful result raises KDBizException.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 引出方案的执行：预算数据是集成云方案的来源，页面选中的维度成员作为来源字段（维度编码）的 in 过滤，
 * 执行后恢复方案原有的参数和过滤条件
 */
public class DataIntegrationOutService {

    private static final DataIntegrationOutService instance = new DataIntegrationOutService();

    public static DataIntegrationOutService getInstance() {
        return instance;
    }

    private DataIntegrationOutService() {
    }

    public void syncData(DynamicObject diDy, Map<String, List<Member>> paramMap) {
        // Reloads the scheme by id, so triggerid can be read no matter which fields the passed
        // object carried.
        diDy = BusinessDataServiceHelper.loadSingle(diDy.getLong("id"), "eb_integration");
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(diDy.getLong("triggerid.id"), "isc_data_copy_trigger");
        if (trigger == null) {
            throw new KDBizException(ResManager.loadKDString("集成云启动方案被删除", "DataIntegrationInService_1", "epm-eb-business"));
        }
        long dataCopyId = trigger.getLong("data_copy.id");
        DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(dataCopyId, "isc_data_copy");
        // The snapshots are taken before the collections are cleared below. copyRows holds the
        // values in maps, so clearing the rows does not lose them.
        List<Map<String, Object>> paramsBak = copyRows(dataCopy.getDynamicObjectCollection("param_entries"));
        List<Map<String, Object>> filtersBak = copyRows(dataCopy.getDynamicObjectCollection("filter_entries"));

        Map<String, Object> filterMap = new HashMap<>(16);
        DynamicObjectCollection params = dataCopy.getDynamicObjectCollection("param_entries");
        DynamicObjectCollection filters = dataCopy.getDynamicObjectCollection("filter_entries");
        // Clearing both lists means only the filters built here apply to this run.
        params.clear();
        filters.clear();
        for (Map.Entry<String, List<Member>> entry : paramMap.entrySet()) {
            // One variable per key. Example: key Entity gives var_Entity, a string param and a
            // filter on column Entity with in.
            String varName = "var_" + entry.getKey();
            DynamicObject param = params.addNew();
            param.set("params_name", varName);
            param.set("params_data_type", "string");
            DynamicObject filter = filters.addNew();
            filter.set("filter_column", entry.getKey());
            filter.set("filter_compare", "in");
            filter.set("filter_value_var", varName);
            // The value of the variable is a bracketed list of quoted member numbers. Example:
            // members 1001 and 1002 give ["1001","1002"], and an empty list gives [].
            filterMap.put(varName, "[" + entry.getValue().stream().map(m -> "\"" + m.getNumber() + "\"").collect(Collectors.joining(",")) + "]");
        }
        // Must be saved before the call, so that syncExecute sees the new params and filters.
        SaveServiceHelper.save(new DynamicObject[] {dataCopy});

        Map<String, Object> resMap;
        try {
            resMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService",
                    "syncExecute", trigger.getString("number"), filterMap);
        } finally {
            // Reloads a fresh copy instead of reusing the changed object, then puts back the rows
            // saved above.
            dataCopy = BusinessDataServiceHelper.loadSingle(dataCopyId, "isc_data_copy");
            restoreRows(dataCopy.getDynamicObjectCollection("param_entries"), paramsBak);
            restoreRows(dataCopy.getDynamicObjectCollection("filter_entries"), filtersBak);
            SaveServiceHelper.save(new DynamicObject[] {dataCopy});
        }

        // A null result map, or a missing or false success flag, raises an error that includes
        // msg. If the call itself threw, that exception goes up after the restore and this check
        // is not reached.
        Boolean success = MapUtils.getBoolean(resMap, "success");
        if (success == null || !success) {
            throw new KDBizException(ResManager.loadResFormat("执行采集方案失败:%1", "DataIntegrationInService_0", "epm-eb-business",
                    MapUtils.getString(resMap, "msg")));
        }
    }

    /**
     * Copies each row as a map of property name to value, in row order.
     */
    private static List<Map<String, Object>> copyRows(DynamicObjectCollection rows) {
        List<Map<String, Object>> copies = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> copy = new HashMap<>(16);
            for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
                copy.put(prop.getName(), row.get(prop));
            }
            copies.add(copy);
        }
        return copies;
    }

    /**
     * Clears the rows and adds one new row per copy. Only properties named in the copy are set;
     * any other property keeps the value addNew gives it.
     */
    private static void restoreRows(DynamicObjectCollection rows, List<Map<String, Object>> copies) {
        rows.clear();
        for (Map<String, Object> copy : copies) {
            DynamicObject row = rows.addNew();
            for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
                if (copy.containsKey(prop.getName())) {
                    row.set(prop, copy.get(prop.getName()));
                }
            }
        }
    }
}
