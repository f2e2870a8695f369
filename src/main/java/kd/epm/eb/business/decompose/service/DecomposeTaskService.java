package kd.epm.eb.business.decompose.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

import org.apache.commons.lang3.StringUtils;

/**
 * Decompose tasks (eb_decompose_task: status, decdimensionjson) and their decomposition rows
 * (eb_decompose_log: task, pid (the row it was decomposed from, 0 for a task's starting rows),
 * parent, srcdimensionjson (dimension number -> member number), value, change, pendingtrial).
 */
public class DecomposeTaskService {

    private static final DecomposeTaskService INSTANCE = new DecomposeTaskService();
    private static final String TASK = "eb_decompose_task";
    private static final String LOG = "eb_decompose_log";

    public static DecomposeTaskService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryTaskById(long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, TASK);
    }

    /**
     * The rows the next dimension is decomposed under: the task's starting rows (pid 0) when no
     * dimension was decomposed before, else the rows the previous dimension's decomposition ended
     * in (rows of the task with a pid that no row was decomposed from).
     */
    public DynamicObject[] queryDecLogsByTaskAndDim(long taskId, DecDimension previousDecDimension) {
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG, "id, pid, task, parent, srcdimensionjson, value, change, pendingtrial, issueflag, submitflag",
                new QFilter("task", "=", taskId).toArray());
        List<DynamicObject> rows = new ArrayList<>(logs.length);
        Set<Long> pids = new HashSet<>(logs.length);
        for (DynamicObject log : logs) {
            pids.add(log.getLong("pid"));
        }
        for (DynamicObject log : logs) {
            boolean start = log.getLong("pid") == 0L;
            if (previousDecDimension == null ? start : !start && !pids.contains(log.getLong("id"))) {
                rows.add(log);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** A srcdimensionjson text as a map (dimension number -> member number); empty for a blank text. */
    public Map<String, String> stringtoMap(String json) {
        if (StringUtils.isBlank(json)) {
            return new LinkedHashMap<>();
        }
        return JSON.parseObject(json, new TypeReference<LinkedHashMap<String, String>>() {});
    }

    /** The total after a child's value joins it by the child's aggregation sign (+, -, *, or ~ to skip). */
    public BigDecimal getNewAmountByAggoprt(String aggType, BigDecimal amount, BigDecimal childAmount) {
        if (AggOprtEnum.SUB.getSign().equals(aggType)) {
            return amount.subtract(childAmount);
        } else if (AggOprtEnum.MULTI.getSign().equals(aggType)) {
            return amount.multiply(childAmount);
        } else if (AggOprtEnum.SKIP.getSign().equals(aggType)) {
            return amount;
        }
        return amount.add(childAmount);
    }

    /**
     * The decomposition import template of a dimension: a title row, a notes row, then the header
     * row (member number, name, the row's pid (0 for the member being decomposed), the current
     * value, the ratio, the decomposed value and the pending trial value).
     */
    public ImportEntity prepareTemplateData(IModelCacheHelper modelCache, String schemeType, List<DecDimension> decDimensions,
                                            String dimNumber, String agent) {
        ImportEntity entity = new ImportEntity();
        String name = modelCache.getDimension(dimNumber) == null ? dimNumber : modelCache.getDimension(dimNumber).getName();
        entity.setTemplateName(ResManager.loadResFormat("%1分解导入模板", "DecomposeTaskService_0", "epm-eb-business", name));
        entity.setSheetTitle(name);
        entity.setSheetNotes(ResManager.loadKDString("第一行为待分解成员，上级标识为0；其余行填写分解到的成员。", "DecomposeTaskService_1", "epm-eb-business"));
        Map<String, Header> headers = entity.getSheetHeaderMap();
        headers.put("number", new Header(ResManager.loadKDString("成员编码", "DecomposeTaskService_2", "epm-eb-business"), ""));
        headers.put("name", new Header(ResManager.loadKDString("成员名称", "DecomposeTaskService_3", "epm-eb-business"), ""));
        headers.put("pid", new Header(ResManager.loadKDString("上级标识", "DecomposeTaskService_4", "epm-eb-business"), ""));
        headers.put("value", new Header(ResManager.loadKDString("原值", "DecomposeTaskService_5", "epm-eb-business"), ""));
        headers.put("ratio", new Header(ResManager.loadKDString("比例", "DecomposeTaskService_6", "epm-eb-business"), ""));
        headers.put("change", new Header(ResManager.loadKDString("分解值", "DecomposeTaskService_7", "epm-eb-business"), ""));
        headers.put("pendingtrial", new Header(ResManager.loadKDString("待试算值", "DecomposeTaskService_8", "epm-eb-business"), ""));
        return entity;
    }
}
