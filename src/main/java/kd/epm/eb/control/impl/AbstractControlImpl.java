/*
 * Shared base for budget-control implementations. It holds the control parameter and a stats log,
 * reads an org's manager flags through BgContParamUtils, and finds the upstream source bills whose
 * IDs already have budget control records. getSourceBillsV2 tries three lookups in turn: the
 * relation from BgControlRelationUtils on the business object, then rounds of the reflected
 * RelatedBillHelper.relatedBill, then the link-up trees from BFTrackerServiceHelper. Each lookup
 * checks its candidate IDs against the model's control record table through queryControlRecord.
 * checkSource guards selected expense bills that must carry source IDs before control runs.
 */
package kd.epm.eb.control.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.common.utils.lock.Lock;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlRelationUtils;

public abstract class AbstractControlImpl {

    private static final Log log = LogFactory.getLog(AbstractControlImpl.class);

    private static final DBRoute db_ai = DBRoute.of("ai");

    /**
     * Set by the constructor; getParameter creates a new ControlParameter only when null was
     * passed in.
     */
    private IControlParameter parameter = null;

    /**
     * Getter Method
     *
     * @return the ControlParameter
     */
    protected IControlParameter getParameter() {
        if (parameter == null) {
            parameter = new ControlParameter();
        }
        return parameter;
    }

    /**
     * Created on the first call to getStats, so later callers share one log.
     */
    private LogStats stats = null;

    public LogStats getStats() {
        if (stats == null) {
            stats = new LogStats("budget-control-log : ");
        }
        return stats;
    }

    public AbstractControlImpl(IControlParameter parameter) {
        this.parameter = parameter;
    }

    protected void checkParameter() {
        if (getParameter() == null) {
            throw new KDBizException(ResourceUtils.errorControlParameter());
        }
    }

    /**
     * Returns null when no control data is given, so callers must accept null.
     */
    protected Set<Long> getParentOrgIds(BgControlData controlData) {
        return controlData != null ? controlData.getParentIds() : null;
    }

    /**
     * The flags are looked up by the current entity number and the org's id, so bizOrgUnit must
     * not be null.
     */
    protected boolean[] getManagerParam(BizOrgUnit bizOrgUnit) {
        return BgContParamUtils.getManagerParam(getParameter().getEntityNumber(), bizOrgUnit.getOrgId());
    }

    protected boolean isControl(boolean[] param) {
        return BgContParamUtils.isControl(param);
    }

    /**
     * 是否启动超额检查预占用额度参数
     *
     * @param param
     * @return
     */
    protected boolean isShowCheckMemPermission(boolean[] param) {
        return BgContParamUtils.isShowCheckMemPermission(param);
    }

    /**
     * 是否启动超额时，提示超额信息
     *
     * @param param
     * @return
     */
    protected boolean isShowBeyondMessage(boolean[] param) {
        return BgContParamUtils.isShowBeyondMessage(param);
    }

    /**
     * 根据当前存在的单据，从下游至上游，去寻找可被引入的单据
     *
     * @param bgControlData 控制的业务单位数据
     * @param parameter     控制的参数
     * @param stats         信息
     * @return Map<String, HashSet < Long>>
     */
    public Map<String, HashSet<Long>> getSourceBillsV2(BgControlData bgControlData, IControlParameter parameter,
        LogStats stats) {
        // Collects every entity number and the bill IDs seen so far. It is insertion-ordered, so
        // the starting bill is tried first in the link-up search below.
        Map<String, HashSet<Long>> param = new LinkedHashMap<>();
        Map<String, HashSet<Long>> lkmap = null;
        if (parameter.getBizObj() != null) {

            // 获取反射得到的上游单据
            // 业务单据名称
            String entityNumber = parameter.getEntityNumber();
            // 当前单据录入的数据ID
            Long bizId = IDUtils.toLong(parameter.getBizId());
            // Seeds the search with the bill itself, so its own link-up nodes are explored later.
            param.put(entityNumber, new HashSet() {
                {
                    add(bizId);
                }
            });
            //1.判断反射是否有结果
            try {
                // A failed relation lookup is only noted in stats. lkmap stays null and the search
                // goes on.
                lkmap = BgControlRelationUtils.get().getSource(parameter.getBizObj());
                stats.add("lk get upstreamId");
            } catch (Exception e) {
                stats.add("lk get exception");
            }
            // 2.1 如果存在上游单据
            if (lkmap != null && !lkmap.isEmpty()) {

                // 获取单据
                Set<Long> value = lkmap.entrySet().iterator().next().getValue();
                Set<String> idStrs = value.stream().map(v -> String.valueOf(v)).collect(Collectors.toSet());
                Set<String> _ctrlIds = queryControlRecord(bgControlData, idStrs);
                //存在则直接返回
                if (_ctrlIds != null && !_ctrlIds.isEmpty()) {

                    stats.add("lk get upstreamId record");
                    return lkmap;
                }

                //不存在则继续向上查找
                computIfAbsent(param, lkmap);
            }

        } else {
            // 不存在业务对象，则以ID为锚点
            if (parameter.getBizId() == null || parameter.getEntityNumber() == null) {
                // Without an ID or an entity number there is nothing to start from, so an empty
                // map is returned.
                return new HashMap<>();
            }
            param.put(parameter.getEntityNumber(), new HashSet() {
                {
                    add(IDUtils.toLong(parameter.getBizId()));
                }
            });
        }

        try {
            // relateParam is the frontier for each round. It is a copy, so clearing it leaves
            // param intact.
            Map<String, HashSet<Long>> relateParam = new HashMap<>(param);

            //循环向上查找，直至找到预算管控记录单据
            while (relateParam.entrySet().iterator().hasNext()) {
                // Each round asks the reflected helper for bills related to the frontier and then
                // empties the frontier. The loop stops once a round returns no related bills, or
                // when one of them has a control record.
                Map<String, HashSet<Long>> sourceRelated = getSourceRelated(relateParam);
                relateParam.clear();
                if (!sourceRelated.isEmpty()) {

                    Iterator<Map.Entry<String, HashSet<Long>>> iterator = sourceRelated.entrySet().iterator();
                    Set<String> idStrs = new HashSet<>(16);
                    while (iterator.hasNext()) {
                        Set<String> value =
                            iterator.next().getValue().stream().map(hs -> String.valueOf(hs)).collect(Collectors.toSet());
                        idStrs.addAll(value);
                    }
                    // IDs under all entity numbers are checked in one query. A hit returns this
                    // round's related bills as the result.
                    Set<String> _ctrlIds = queryControlRecord(bgControlData, idStrs);
                    //存在管控记录则直接返回
                    if (_ctrlIds != null && !_ctrlIds.isEmpty()) {
                        stats.add("relation get upstream");
                        return sourceRelated;
                    }
                    // 不存在则继续向上查找
                    computIfAbsent(relateParam, sourceRelated);
                    // New entity numbers are also merged into param so the link-up search covers
                    // them. Keys that are already present keep their old ID sets.
                    computIfAbsent(param, sourceRelated);
                }
            }
        } catch (Exception e) {
            // Any failure, including the helper class not being on the classpath, is logged, and
            // the code falls through to the link-up search.
            log.error("search-upstrem-relation-error", e);
        }

        Iterator<Map.Entry<String, HashSet<Long>>> paramIterator = param.entrySet().iterator();
        Boolean hasRecord = Boolean.FALSE;
        Map<String, HashSet<Long>> sourceIdMap = new HashMap<>();
        //标准树结构查询上游
        while (paramIterator.hasNext() && !hasRecord) {
            Map.Entry<String, HashSet<Long>> next = paramIterator.next();
            List<BFRowLinkUpNode> nodes =
                BFTrackerServiceHelper.loadLinkUpNodes(next.getKey(), "", next.getValue().toArray(new Long[0]));
            if (nodes != null && !nodes.isEmpty()) {
                stats.add("botp get upstreamId record");
                //转换数据结构
                Map<Integer, Map<String, Set<Long>>> sourceIds = Maps.newLinkedHashMap();
                for (BFRowLinkUpNode node : nodes) {
                    // Each tree is flattened by depth, with the direct link-up nodes at level 0.
                    this.buildSourceIds(sourceIds, next.getValue(), node, 0);
                }
                //获取源单信息
                sourceIdMap = this.getSourceIds(sourceIds, bgControlData);
                hasRecord = sourceIdMap != null && !sourceIdMap.isEmpty();
            }
        }

        // Empty when no entry found matching bills. Null when getSourceIds received no levels.
        return sourceIdMap;
    }

    /**
     * Walks a link-up tree depth-first and groups bill IDs by level and by entity number, skipping
     * nodes whose bill is one of the current bills. For example, a top node for the current bill
     * is skipped, and its source children are stored under level 1. A node whose table id has no
     * TableDefine is left out, but its children are still walked.
     */
    private void buildSourceIds(Map<Integer, Map<String, Set<Long>>> sourceIds, Set<Long> currBillIds,
        BFRowLinkUpNode node, int level) {
        if (sourceIds == null || currBillIds == null || node == null) {
            return;
        }
        //是否自己引用自己
        if (!currBillIds.contains(node.getRowId().getBillId())) {
            Map<String, Set<Long>> sourceIdMap = sourceIds.computeIfAbsent(level, f -> Maps.newLinkedHashMap());
            TableDefine tableDefine = EntityMetadataCache.loadTableDefine(node.getRowId().getTableId());
            if (tableDefine != null) {
                Set<Long> ids = sourceIdMap.computeIfAbsent(tableDefine.getEntityNumber(), f -> Sets.newHashSet());
                ids.add(node.getRowId().getBillId());
            }
        }
        if (node.getSNodes() != null) {
            for (Map.Entry<BFRowId, BFRowLinkUpNode> entry : node.getSNodes().entrySet()) {
                this.buildSourceIds(sourceIds, currBillIds, entry.getValue(), level + 1);
            }
        }
    }

    /**
     * 最短路径原则，从上游开始匹配模型，找到可用的源单
     *
     * @param sourceIds     源单信息
     * @param bgControlData 控制业务单位
     * @return Map<String, HashSet < Long>>
     */
    private Map<String, HashSet<Long>> getSourceIds(Map<Integer, Map<String, Set<Long>>> sourceIds,
        BgControlData bgControlData) {
        if (sourceIds == null || sourceIds.isEmpty() || bgControlData == null) {
            return null;
        }

        // Candidate IDs from every level are checked in one query.
        Set<String> tmpIds = Sets.newLinkedHashSet();
        for (Map<String, Set<Long>> bizBill : sourceIds.values()) {
            for (Set<Long> billIds : bizBill.values()) {
                for (Long billId : billIds) {
                    tmpIds.add(billId.toString());
                }
            }
        }

        //查询管控单据
        Set<String> hasRecord = this.queryControlRecord(bgControlData, tmpIds);
        Map<String, HashSet<Long>> _sourceIds = Maps.newLinkedHashMap();
        if (hasRecord != null && !hasRecord.isEmpty()) {
            // Levels are read from 1 up to the number of levels, and the first level with any
            // recorded bill wins. For example, with levels 0, 1 and 2 the count is 3, so levels 1
            // to 3 are read and the absent level 3 is skipped.
            int count = sourceIds.size();
            for (int level = 1; level <= count; level++) {
                Map<String, Set<Long>> tmpMap = sourceIds.get(level);
                if (tmpMap == null) {
                    continue;
                }
                for (Map.Entry<String, Set<Long>> bills : tmpMap.entrySet()) {
                    for (Long billId : bills.getValue()) {
                        if (hasRecord.contains(billId.toString())) {
                            HashSet<Long> _sourceId = _sourceIds.computeIfAbsent(bills.getKey(), f -> new HashSet<>());
                            _sourceId.add(billId);
                        }
                    }
                }

                if (!_sourceIds.isEmpty()) {
                    return _sourceIds;
                }
            }
        }
        return _sourceIds;
    }

    /**
     * Returns the subset of the given IDs that appear as fbizid in the control record table of
     * bgControlData's model, or null for null or empty input. The table name comes from
     * getBizModel, so a model must be set.
     */
    private Set<String> queryControlRecord(BgControlData bgControlData, Set<String> bizBillIds) {
        if (bgControlData == null || bizBillIds == null || bizBillIds.isEmpty()) {
            return null;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fbizid from ");
        sql.append(bgControlData.getBizModel().getBgControlRecordTable());
        sql.append(" where ");
        sql.appendIn("fbizid", bizBillIds.toArray());

        Set<String> hasRecord = Sets.newHashSetWithExpectedSize(bizBillIds.size());

        // The DataSet is closed by try-with-resources.
        try (DataSet ds = DB.queryDataSet("querySourceIds", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    hasRecord.add(row.getString("fbizid"));
                }
            }
        }
        return hasRecord;
    }

    /**
     * @Description 获取业务单据上配置的源单单据，校验业务单统计的源单ID获取是否符合预期，不符合则抛出异常
     */
    public void checkSource() {
        // Nothing to inspect without a business object.
        if (getParameter() == null || getParameter().getBizObj() == null) {
            return;
        }
        //当业务对象未设置源单单据时，校验业务提交前设置的值
        if (getParameter().getDataManager().getSourceBizUnit() != null
            && !getParameter().getDataManager().getSourceBizUnit().isEmpty()) {
            return;
        }

        // Only the listed entity numbers are checked; any other bill passes.
        switch (getParameter().getEntityNumber()) {
            //日常费用报销单
            case "er_dailyreimbursebill":
            case "er_publicreimbursebill":
                checkBillEntry(new String[] {"writeoffapply", "writeoffmoney"});
                break;

            case "er_tripreimbursebill":
                checkBillEntry(new String[][] {new String[] {"clearloanentry"}});
                break;
            default:
                break;
        }
    }

    /**
     * Each array names an entry property of the business object, followed by the keys whose source
     * IDs must exist. If an entry has rows and the source map is not null, but none of the keys
     * gives IDs, an error is raised. So a one-element array fails whenever its entry has rows and
     * the map is not null.
     */
    private void checkBillEntry(String[]... entries) {
        if (entries == null || entries.length == 0) {
            return;
        }
        for (String[] entry : entries) {
            //获取报销单分录
            Object obj = getParameter().getBizObj().get(entry[0]);
            if (!(obj instanceof DynamicObjectCollection) || ((DynamicObjectCollection)obj).isEmpty()) {
                continue;
            }
            //获取报销金额字段的值不为空时，需要存在对应申请单关联字段的值
            if (getParameter().getDataManager().getSourceBizUnit() == null) {
                continue;
            }
            HashSet<Long> sourceIds = null;
            // Keys are tried in order, and the first non-empty ID set is kept.
            for (int i = 1; i < entry.length; i++) {
                if (sourceIds == null || sourceIds.isEmpty()) {
                    sourceIds = getParameter().getDataManager().getSourceBizUnit().get(entry[i]);
                }
            }
            if (sourceIds == null || sourceIds.isEmpty()) {
                throw new KDBizException(
                    ResManager.loadKDString("没有从业务单据上读取到关联的上游单据信息，请保存后重新提交。", "AbstractControlImpl_0",
                        "epm-eb-business", new Object[0]));
            }
        }
    }

    /**
     * A null handler is ignored. Otherwise the handler is flagged as needing a lock before
     * Lock.doLock runs.
     */
    protected void lock(LockHandler handler) {
        if (handler == null) {
            return;
        }
        handler.setNeedLock(true);
        Lock.doLock(handler);
    }

    /**
     * Calls the static relatedBill(Map) on a class loaded by name, so that class must be on the
     * classpath at run time. Reflection errors propagate to the caller.
     */
    private Map<String, HashSet<Long>> getSourceRelated(Map<String, HashSet<Long>> billMap)
        throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        String classPath = "kd.bos.ext.fi.bill.RelatedBillHelper";
        Class<?> clazz = Class.forName(classPath);
        Method method = clazz.getMethod("relatedBill", Map.class);
        Map<String, HashSet<Long>> invokeResult = (Map)method.invoke(null, billMap);
        return invokeResult;
    }

    /**
     * Copies entries of m2 into m1 only for keys that m1 lacks. Existing sets are not merged, and
     * the copied sets are the same objects, not clones.
     */
    private void computIfAbsent(Map<String, HashSet<Long>> m1, Map<String, HashSet<Long>> m2) {
        Iterator<Map.Entry<String, HashSet<Long>>> iterator = m2.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, HashSet<Long>> next = iterator.next();
            if (!m1.containsKey(next.getKey())) {
                m1.put(next.getKey(), next.getValue());
            }
        }
    }
}
