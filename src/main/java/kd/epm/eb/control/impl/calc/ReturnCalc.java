/*
 * Releases the budget held by one bill. lockDo loads the bill's control records for the given
 * model ids and business model id, negates each amount, writes them to OLAP and deletes the stored
 * records in a single transaction that rolls back on any error. setParameter, setModelIds and
 * setStats must be called before handler, because lockDo reads all three.
 */
package kd.epm.eb.control.impl.calc;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;

public class ReturnCalc extends ControlLock {

    public static ReturnCalc getInterface() {
        return new ReturnCalc();
    }

    private Collection<Long> modelIds = null;

    public void setModelIds(Collection<Long> modelIds) {
        this.modelIds = modelIds;
    }

    public Collection<Long> getModelIds() {
        return Collections.unmodifiableCollection(this.modelIds);
    }

    private Long busModelId = 0L;

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public Long getBusModelId() {
        return this.busModelId;
    }

    private Set<String> crTables = null;

    public Set<String> getCrTables() {
        return crTables;
    }

    public void setCrTables(Set<String> crTables) {
        this.crTables = crTables;
    }

    private LogStats stats = null;

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    @Override
    public LogStats getStats() {
        return this.stats;
    }

    /**
     * Key priority is the business model id when IDUtils treats it as set (default 0), then the
     * only model id when exactly one is given, else the fixed 9009.
     */
    @Override
    public Long getLockKey() {
        Long busModelId = getBusModelId();
        if (IDUtils.isNotNull(busModelId)) {
            return busModelId;
        }
        Collection<Long> modelIds = getModelIds();
        if (modelIds != null && modelIds.size() == 1) {
            return modelIds.iterator().next();
        }
        return super.getLockKey();
    }

    public Object beforeLock() {
        return null;
    }

    /**
     * No preparation step exists, so handler goes straight to lockDo with a null lock object,
     * which lockDo ignores.
     */
    public void handler() {
        lockDo(null);
    }

    public void lockDo(Object lockObject) {
        if (this.getModelIds() == null || this.getModelIds().isEmpty()) {
            return;
        }
        // The map holds only the model ids as keys with null values, the shape
        // BgControlRecordUtils.query takes for choosing models.
        Map<Long, BizModel> models = new HashMap<>();
        this.getModelIds()
                .forEach(f -> {
                    BizModel model = models.put(f, null);
                });
        List<BgControlRecord> records = BgControlRecordUtils.query(getParameter().getBizId(), models, this.getBusModelId());
        if (records == null || records.isEmpty()) {
            stats.addInfo("records is null.");
            return;
        }
        stats.addInfo("records size =" + records.size());
        // Each amount changes sign before the OLAP write, so a record of 150 is written as -150.
        for (BgControlRecord record : records) {
            record.setAmount(record.getAmount().negate());
        }
        // TX.required joins the caller's transaction if there is one, so a failed delete also
        // undoes the OLAP write.
        try (TXHandle tx = TX.required()) {
            try {
                BgControlRecordUtils.batchSaveOlap(models.values(), records);
                BgControlRecordUtils.delete(getParameter().getEntityNumber(), getParameter().getBizId(), getCrTables());
            } catch (Throwable ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }
}
