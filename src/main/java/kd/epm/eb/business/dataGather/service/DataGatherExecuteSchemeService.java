/*
 * Loads a model's execution schemes and turns each row into a DataGatherExecuteScheme that holds
 * its collect schemes. getDataTransExcuteScheme queries eb_datagatherexecscheme. For each distinct
 * collect scheme id in one call, it calls loadCollectScheme once, through a map that exists only
 * for that call. loadCollectScheme builds the general ledger part (account table, orgs and period
 * pairs), the member mapping ids and the fixed dimension members from eb_datagathercollect. The
 * class keeps no state beyond its one instance.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;

/**
 * 执行方案（eb_datagatherexecscheme：模型、有效期、分录中的采集方案）和采集方案（eb_datagathercollect：体系、科目表、
 * 组织分录、总账期间到预算期间的对照分录、成员映射分录、固定维度成员分录）
 */
public class DataGatherExecuteSchemeService {

    /**
     * The one shared instance, reached through getInstance. The class has no other fields, so
     * callers share nothing else.
     */
    private static final DataGatherExecuteSchemeService instance = new DataGatherExecuteSchemeService();

    public static DataGatherExecuteSchemeService getInstance() {
        return instance;
    }

    private DataGatherExecuteSchemeService() {
    }

    /**
     * 模型下指定的执行方案，按编码排序
     */
    public List<DataGatherExecuteScheme> getDataTransExcuteScheme(Long modelID, List<Long> excuteSchemeIds, DataGatherHandCallParam param) {
        List<DataGatherExecuteScheme> schemes = new ArrayList<>(DataGatherCommon.initSize);
        // Only rows that belong to modelID and whose id is in excuteSchemeIds are loaded, sorted
        // by number. An id of another model, or one not found, yields no scheme in the result.
        DynamicObject[] rows = BusinessDataServiceHelper.load("eb_datagatherexecscheme",
                "id,number,name,model,startdate,enddate,entryentity.collectscheme",
                new QFilter[] {new QFilter("model", "=", modelID), new QFilter("id", "in", excuteSchemeIds)}, "number");
        // Holds collect schemes already built in this call, keyed by id. Example: if schemes A and
        // B both list collect scheme 7, loadCollectScheme(7) runs once and both lists hold the
        // same object.
        Map<Long, DataGatherCollectScheme> collectSchemes = new HashMap<>(DataGatherCommon.initSize);
        for (DynamicObject row : rows) {
            DataGatherExecuteScheme scheme = new DataGatherExecuteScheme();
            scheme.setID(row.getLong("id"));
            scheme.setNumber(row.getString("number"));
            scheme.setName(row.getString("name"));
            DynamicObject model = row.getDynamicObject("model");
            scheme.setModelID(model.getLong("id"));
            scheme.setModelNumber(model.getString("number"));
            scheme.setStartDate(row.getDate("startdate"));
            scheme.setEndDate(row.getDate("enddate"));
            // Every returned scheme gets the same param object.
            scheme.setHandCallParam(param);
            List<DataGatherCollectScheme> collects = new ArrayList<>(DataGatherCommon.initSize);
            for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
                DynamicObject collect = entry.getDynamicObject("collectscheme");
                // Entry rows with no collect scheme are skipped. A collect scheme listed twice in
                // one scheme is added twice, as the same object.
                if (collect != null) {
                    collects.add(collectSchemes.computeIfAbsent(collect.getLong("id"), this::loadCollectScheme));
                }
            }
            scheme.setCollectSchemeInfos(collects);
            schemes.add(scheme);
        }
        return schemes;
    }

    private DataGatherCollectScheme loadCollectScheme(Long id) {
        // Loads the whole collect scheme by id, so every entry collection read below is available.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "eb_datagathercollect");
        DataGatherCollectScheme scheme = new DataGatherCollectScheme();
        scheme.setID(id);
        scheme.setNumber(row.getString("number"));
        scheme.setName(row.getString("name"));
        DynamicObject dataset = row.getDynamicObject("dataset");
        // A scheme with no dataset gets dataset id 0.
        scheme.setDatasetId(dataset == null ? 0L : dataset.getLong("id"));

        DataGatherGL gl = new DataGatherGL();
        gl.setAccountTableID(row.getLong("accounttable"));
        List<DataGatherGLMember> orgs = new ArrayList<>(DataGatherCommon.initSize);
        // Ordered set of org numbers: it keeps first-seen order and drops repeated numbers, while
        // the orgs list keeps every entry row.
        Set<String> orgNumbers = new LinkedHashSet<>(DataGatherCommon.initSize);
        for (DynamicObject entry : row.getDynamicObjectCollection("orgentry")) {
            DynamicObject org = entry.getDynamicObject("org");
            if (org != null) {
                DataGatherGLMember member = new DataGatherGLMember();
                member.setId(org.getLong("id"));
                member.setNumber(org.getString("number"));
                member.setName(org.getString("name"));
                orgs.add(member);
                orgNumbers.add(member.getNumber());
            }
        }
        gl.setGlOrgs(orgs);
        // Maps general ledger period id to budget period, in entry order. If a glperiod repeats,
        // its later ebperiod wins but keeps the position of the first.
        Map<Long, String> periods = new LinkedHashMap<>(DataGatherCommon.initSize);
        for (DynamicObject entry : row.getDynamicObjectCollection("periodentry")) {
            periods.put(entry.getLong("glperiod"), entry.getString("ebperiod"));
        }
        gl.setEbGLYearPeriodMap(periods);
        scheme.setGlGather(gl);
        scheme.setMixOrgs(orgNumbers);

        // Member mapping ids keep entry order; repeated ids are stored once and empty references
        // are skipped.
        Set<Long> mappingIds = new LinkedHashSet<>(DataGatherCommon.initSize);
        for (DynamicObject entry : row.getDynamicObjectCollection("mappingentry")) {
            DynamicObject mapping = entry.getDynamicObject("membermap");
            if (mapping != null) {
                mappingIds.add(mapping.getLong("id"));
            }
        }
        scheme.setMemberMappingIds(mappingIds);
        // Dimension number to fixed member number; if a dimension repeats, the later member wins.
        Map<String, String> fixed = new LinkedHashMap<>(DataGatherCommon.initSize);
        for (DynamicObject entry : row.getDynamicObjectCollection("dimentry")) {
            fixed.put(entry.getString("dimnumber"), entry.getString("membernumber"));
        }
        scheme.setFixedDimMembers(fixed);
        return scheme;
    }
}
