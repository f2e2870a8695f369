/*
 * Releases the occupations of a bill that later bills have not yet reduced. closeBudget validates
 * the parameter, finds the control-record tables holding the bill, and builds one model per model
 * id found there. Under a control lock keyed by the first model, it reads the records and calls
 * release. release writes one negative occupation record per dimension combination and period that
 * still has a positive remainder. It then saves those records and the cube data in one
 * transaction.
 */
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.ControlLock;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 关闭占用：单据尚未被下游执行（冲减）的占用余额全部释放，生成相反金额的占用记录并回写多维数据。
 * 指定分录时只释放该分录的占用。
 */
public class CloseBudgetImpl extends AbstractCloseBudgetImpl {

    private static final Log log = LogFactory.getLog(CloseBudgetImpl.class);

    public CloseBudgetImpl(IControlParameter parameter) {
        super(parameter);
    }

    public void closeBudget() {
        checkParameter();
        // The calc parameter must exist and its check must return true. check itself may also
        // throw for a bad model.
        if (getParameter().getCalcParameter() == null || !getParameter().getCalcParameter().check()) {
            throw new KDBizException(ResourceUtils.errorControlParameter());
        }
        String entityNumber = getParameter().getEntityNumber();
        String bizId = getParameter().getBizId();
        getStats().addInfo("begin-closeBudget " + entityNumber + " " + bizId);
        // No tables means the bill was never recorded, so the method logs and returns without
        // taking any lock.
        Set<String> tables = BgControlUtils.getCRTable(entityNumber, bizId);
        if (tables.isEmpty()) {
            getStats().addInfo("no control record.");
            log.info(getStats().toString());
            return;
        }
        // The bill comes first, then the target bills from the base class. The linked set drops
        // duplicates and keeps that order. Records of all these bills are read, but release only
        // acts on this bill's own records.
        Set<String> bizIds = new LinkedHashSet<>();
        bizIds.add(bizId);
        bizIds.addAll(getTargetBills());
        Map<Long, BizModel> models = queryModels(tables, bizId);
        if (models.isEmpty()) {
            return;
        }
        // Only the first model decides the lock key: its model id when the system is model-based,
        // otherwise its control business model id.
        BizModel model = models.values().iterator().next();
        Long lockKey = model.isEBByModel() ? model.getId() : model.getControlBusModelId();
        lock(new ControlLock() {
            @Override
            public Long getLockKey() {
                return lockKey;
            }

            @Override
            public Object beforeLock() {
                // There is nothing to prepare, so the records are both read and released inside
                // the lock.
                return null;
            }

            @Override
            public void lockDo(Object lockObject) {
                release(BgControlRecordUtils.query(bizIds, models, true), models);
            }
        }.setParameter(getParameter()));
        getStats().addInfo("end-closeBudget.");
        log.info(getStats().toString());
    }

    /**
     * 控制记录所属模型；业务模型记录表（t_eb_cr+业务模型ID）的模型带上该业务模型
     */
    private Map<Long, BizModel> queryModels(Set<String> tables, String bizId) {
        Map<Long, BizModel> models = new LinkedHashMap<>();
        for (String table : tables) {
            // The text after the record-table prefix is parsed as the business model id; for
            // example, the prefix followed by "123" gives 123. Other tables give 0. A non-numeric
            // suffix makes Long.valueOf throw.
            Long busModelId = table.startsWith(BgControlUtils.CR_TABLE_PREFIX)
                    ? Long.valueOf(table.substring(BgControlUtils.CR_TABLE_PREFIX.length())) : 0L;
            try (DataSet ds = DB.queryDataSet("closeModels", BgBaseConstant.epm,
                    "select distinct fmodelid from " + table + " where fbizid = ?", new Object[]{bizId})) {
                for (Row row : ds) {
                    Long modelId = row.getLong("fmodelid");
                    // Null or zero ids are skipped, and so are models already met in an earlier
                    // table, so the first table's business model id wins.
                    if (modelId == null || modelId == 0L || models.containsKey(modelId)) {
                        continue;
                    }
                    BizModel model = new BizModel(ModelUtils.getModel(modelId));
                    // Only models that are not model-based take the business model id of the table
                    // they came from.
                    if (!model.isEBByModel()) {
                        model.setControlBusModelId(busModelId);
                    }
                    models.put(modelId, model);
                }
            }
        }
        return models;
    }

    private void release(List<BgControlRecord> records, Map<Long, BizModel> models) {
        String bizId = getParameter().getBizId();
        String entryId = getParameter().getEntryId();
        // 本单各维度组合、各期间未被冲减的占用
        Map<String, Map<String, BigDecimal>> remains = BgControlUtils
                .getRecordPeriod(records, null, false, null, bizId, null).get(bizId);
        if (remains == null || remains.isEmpty()) {
            getStats().addInfo("no occupation to close.");
            return;
        }
        Date now = new Date();
        List<BgControlRecord> releases = new ArrayList<>();
        Map<String, BigDecimal> entryUsed = new LinkedHashMap<>();
        for (BgControlRecord record : records) {
            // A record is kept only if it is this bill's own, has a blank reference bill, has
            // change type Occupation, and, when an entry id is given, belongs to that entry.
            if (!bizId.equals(record.getBizId()) || !isBlank(record.getRefBizId())
                    || !"Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))
                    || (StringUtils.isNotEmpty(entryId) && !entryId.equals(String.valueOf(record.getEntryId())))) {
                continue;
            }
            // The period dimension follows the model's setting: Period for model-based systems,
            // BudgetPeriod otherwise. This matches how the remainder map is keyed.
            String periodDim = record.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber();
            String period = record.getMemberNumber(periodDim);
            String key = record.getMemberKey(true);
            Map<String, BigDecimal> periods = remains.get(key);
            BigDecimal remain = periods == null ? null : periods.get(period);
            // A combination and period with no positive remainder has nothing to release.
            if (remain == null || remain.signum() <= 0) {
                continue;
            }
            // 同一维度组合、期间只释放一次剩余额；按分录释放时不超过该分录的占用
            String usedKey = key + "!" + period;
            // Example with remainder 100 for the same key and period and an entry id given: a
            // record of 30 releases min(100, 30) = 30, a record of 80 releases min(70, 80) = 70,
            // and a third record releases nothing. Without an entry id, the first record takes the
            // whole 100 and later ones get zero.
            BigDecimal used = entryUsed.getOrDefault(usedKey, BigDecimal.ZERO);
            BigDecimal value = remain.subtract(used);
            if (StringUtils.isNotEmpty(entryId)) {
                value = value.min(record.getAmount());
            }
            if (value.signum() <= 0) {
                continue;
            }
            entryUsed.put(usedKey, used.add(value));
            // When no operation is set, the release records carry the operation "close".
            BgControlRecord release = BgControlRecord.createFromControlParam(record, now, getParameter().getOperation() == null ? "close" : getParameter().getOperation());
            release.setAmount(value.negate());
            // The release record references the bill itself. Its reference bill is therefore not
            // blank, so a later close skips it as a source of occupation.
            release.setRefBizId(bizId);
            release.setOccPeriod(record.getMember(periodDim));
            releases.add(release);
        }
        getStats().addInfo("release records size = " + releases.size());
        if (releases.isEmpty()) {
            return;
        }
        // Records and cube data are written in one transaction. Any throwable marks it for
        // rollback before it is rethrown and the handle is closed.
        try (TXHandle tx = TX.required()) {
            try {
                BgControlRecordUtils.save(releases);
                BgControlRecordUtils.batchSaveOlap(models.values(), releases);
            } catch (Throwable ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * A value that is only whitespace counts as blank, just like null or an empty string.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
