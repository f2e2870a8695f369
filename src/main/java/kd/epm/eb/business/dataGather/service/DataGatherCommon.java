/*
 * Static helpers for timed logging and for ordering cell coordinates, plus per-thread scratch
 * holders used while mapping rows. Each holder lives as long as its thread, so whatever a caller
 * puts into it stays visible to later calls on that thread until it is cleared.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;

/**
 * 数据采集的公共方法和本线程的映射过程数据（每次执行结束时清除）
 */
public class DataGatherCommon {

    /**
     * Initial capacity for the scratch LinkedHashMaps built here and in DataGatherDoMapping.
     */
    public static final int initSize = 16;

    /** 本行各维度已取到成员的映射顺序号 */
    public static final ThreadLocal<List<Integer>> INDEX_LIST = new ThreadLocal<>();
    /** 本行已映射到的预算成员ID */
    public static final ThreadLocal<List<Long>> MEMBER_ID_LIST = new ThreadLocal<>();
    /** 本行的总账成员类型（表单标识）-> 成员 */
    public static final ThreadLocal<Map<String, DataGatherGLMember>> GL_TYPE_KEY = new ThreadLocal<>();
    /** 本行总账成员的编码 -> 成员 */
    public static final ThreadLocal<Map<String, DataGatherGLMember>> GL_SUB_MEMBERS = new ThreadLocal<>();

    private DataGatherCommon() {
    }

    /**
     * 记录日志；beginTime 不为0时附上从 beginTime 起的耗时（毫秒）
     */
    public static void doLogWithTime(long beginTime, String logInfo, Log log) {
        // A beginTime of 0 or less logs the text alone. For example, a start 250 ms earlier
        // appends " cost:250ms".
        if (beginTime > 0) {
            log.info(logInfo + " cost:" + (System.currentTimeMillis() - beginTime) + "ms");
        } else {
            log.info(logInfo);
        }
    }

    /**
     * 按维度顺序取出各维度的成员编码（单元格坐标）
     */
    public static String[] getDimValueByDimOrd(List<String> dimKeys, LinkedHashMap<String, String> dimMembers) {
        String[] values = new String[dimKeys.size()];
        for (int i = 0; i < dimKeys.size(); i++) {
            // A dimension missing from dimMembers leaves null at its position. The array length
            // always equals dimKeys.size().
            values[i] = dimMembers.get(dimKeys.get(i));
        }
        return values;
    }

    /**
     * 本线程的映射过程数据（没有时新建）
     */
    static Map<String, DataGatherGLMember> glTypeKey() {
        // Created once per thread, then returned unchanged on later calls from that thread, so
        // callers clear it before reusing it for a new row.
        if (GL_TYPE_KEY.get() == null) {
            GL_TYPE_KEY.set(new LinkedHashMap<>(initSize));
        }
        return GL_TYPE_KEY.get();
    }
}
