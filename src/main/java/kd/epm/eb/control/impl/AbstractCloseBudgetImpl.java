/*
 * Collects the ids of a bill's downstream documents for closing its budget occupation, for
 * subclasses of the shared control base. getTargetBills uses the parameter passed to the
 * constructor and merges three sources into one insertion-ordered set. The first is BOTP tracking
 * links or, when those are empty, the bill's single control-record table. The second is DAP
 * voucher links, for entities other than gl_voucher. The third is lowerid values from the caller's
 * maps. Lookup failures are raised as KDBizException.
 */
package kd.epm.eb.control.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 关闭占用
 */
public abstract class AbstractCloseBudgetImpl extends AbstractControlImpl {

    private static final Log log = LogFactory.getLog(AbstractCloseBudgetImpl.class);

    public AbstractCloseBudgetImpl(IControlParameter parameter) {
        super(parameter);
    }

    // 获取下游业务单号
    protected Set<String> getTargetBills() {
        // 支持多个
        Set<String> targetIds = Sets.newLinkedHashSet();
        //从botp 表中查询下游单据
        try {
            // A non-numeric biz id makes Long.valueOf throw. The generic catch below turns that
            // into the "query downstream failed" business error.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(
                    getParameter().getEntityNumber(), new Long[]{Long.valueOf(getParameter().getBizId())});
            if (targetBills != null && !targetBills.isEmpty()) {
                log.info("botp-bills:" + JSONObject.toJSONString(targetBills));
                // Ids from all source entity types go into one set, so their entity is lost and
                // duplicates collapse.
                for (HashSet<Long> _bills : targetBills.values()) {
                    _bills.forEach(_billId -> {
                        targetIds.add(String.valueOf(_billId));
                    });
                }
            } else {
                // botp 未找到单据，从控制记录表查询下游单据
                Set<String> tables = BgControlUtils.getCRTable(
                        getParameter().getEntityNumber(), getParameter().getBizId());
                // Zero tables adds nothing. More than one table stops the close with an error.
                if (!tables.isEmpty()) {
                    if (tables.size() > 1) {
                        throw new KDBizException(ResManager.loadKDString("当前单据的存在多张控制记录表数据，不能进行关闭操作，请检查。", "CloseBudgetImpl_1",
                                "epm-eb-business", new Object[0]));
                    }
                    targetIds.addAll(BgControlUtils.getBizIds(tables.iterator().next(), getParameter().getBizId()));
                }
            }
        } catch (KDBizException ex) {
            // Rethrown as is, so the multi-table message is not replaced by the generic one below.
            throw ex;
        } catch (Exception ex) {
            log.error("close budget findDirtTargetBills error.", ex);
            throw new KDBizException(ResManager.loadKDString("查询下游单据发生异常", "CloseBudgetImpl_0",
                    "epm-eb-business", new Object[0]));
        }

        // 非凭证单据时，附加查询 DAP 记录的下游凭证
        if (!"gl_voucher".equals(getParameter().getEntityNumber())) {
            // This block is skipped when the entity is gl_voucher. The query runs on the ai route,
            // with the biz id converted by IDUtils.toLong.
            String sql = "select fvoucherid from t_ai_daptracker where fsourcebillid = ?";
            try (DataSet ds = DB.queryDataSet("query-GL-REF", DBRoute.of("ai"), sql,
                    new Object[]{IDUtils.toLong(getParameter().getBizId())})) {
                if (ds != null) {
                    for (Row row : ds) {
                        targetIds.add(row.getString("fvoucherid"));
                    }
                }
            } catch (Throwable ex) {
                log.error("query-gl-dap-error", ex);
                throw new KDBizException(ResManager.loadKDString("查询下游单据发生异常", "CloseBudgetImpl_0",
                        "epm-eb-business", new Object[0]));
            }
        }

        // 业务参数中传入的下游单据ID
        List<Map<String, Object>> objMaps = getParameter().getBizObjMaps();
        if (objMaps != null) {
            for (Map<String, Object> entry : objMaps) {
                String _lowerId = (String) entry.get("lowerid");
                // A null or empty lowerid contributes nothing.
                if (!StringUtils.isNotEmpty(_lowerId)) {
                    continue;
                }
                // 拆成每张
                if (_lowerId.indexOf(",") > 0) {
                    // For example, "101, 102," splits into "101" and " 102", because split drops
                    // the trailing empty string; trimming then gives 101 and 102.
                    String[] tmpStr = _lowerId.split(",");
                    for (String tmpLowerId : tmpStr) {
                        if (StringUtils.isNotEmpty(tmpLowerId)) {
                            targetIds.add(tmpLowerId.trim());
                        }
                    }
                } else {
                    // A single id is added without trimming.
                    targetIds.add(_lowerId);
                }
            }
        }
        log.info("all-target-bills:" + JSONObject.toJSONString(targetIds));
        // The set can be empty when no source yields an id.
        return targetIds;
    }


}
