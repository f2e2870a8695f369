/*
 * Singleton service that reads the links between examines and templates from t_eb_examine_temp.
 * getExamineDisTemplate fetches every requested id in a single parameterised IN query and groups
 * the template ids by examine id.
 */
package kd.epm.eb.business.examinev2.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.SqlBatchUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ExamineServiceImpl {
    private static final Log log = LogFactory.getLog(ExamineServiceImpl.class);
    private static final ExamineServiceImpl INSTANCE = new ExamineServiceImpl();

    private ExamineServiceImpl(){}

    public static ExamineServiceImpl getInstance(){
        return INSTANCE;
    }

    /**
     * 校验关联的样例
     */
    public Map<Long, Set<Long>> getExamineDisTemplate(Collection<Long> examineIds) {
        // A null or empty input returns an immutable empty map without touching the database.
        if (CollectionUtils.isEmpty(examineIds)) {
            return Collections.emptyMap();
        }
        StringBuilder tempSql = new StringBuilder();
        tempSql.append("select fid,fbasedataid from t_eb_examine_temp ")
                .append("where fid in (").append(SqlBatchUtils.getBatchParamsSql(examineIds.size())).append(") ");
        Map<Long, Set<Long>> returnCollection = Maps.newHashMapWithExpectedSize(examineIds.size());
        // try-with-resources closes the DataSet even if reading a row throws.
        try(DataSet dataSet = DB.queryDataSet("query-examine-check-ref-report", BgBaseConstant.epm, tempSql.toString(), examineIds.toArray())){
            for (Row row : dataSet) {
                Long examineId = row.getLong("fid");
                Long templateId = row.getLong("fbasedataid");
                // The LinkedHashSet keeps row order and drops repeated pairs. For rows
                // (1,10),(1,11),(2,10) the result is {1:[10,11], 2:[10]}, and ids with no rows are
                // absent from the map.
                returnCollection.computeIfAbsent(examineId, v -> Sets.newLinkedHashSet()).add(templateId);
            }
        }
        return returnCollection;
    }
}
