/*
 * Replaces the reference entries of every source named in the batch. All of this runs in one
 * transaction: first each distinct source's old entries are deleted, then every member ID gets a
 * referenced-object record (found or created, and marked active) and a new entry row. Entry rows
 * are written in one batch at the end. Any failure rolls the whole batch back.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 保存引用记录：每个引用来源（来源类型+来源ID）的引用整体替换。
 * 被引用对象记在 t_eb_memberquote（模型、数据集、维度、成员、类型，有引用时状态为 1），
 * 引用来源记在 t_eb_memberquoteentry（引用记录、来源类型、来源ID、成员范围）。
 */
public class QuoteSave {

    public static QuoteSave get() {
        return new QuoteSave();
    }

    public void save(List<MemberQuoteDao> quotes) {
        if (quotes == null || quotes.isEmpty()) {
            return;
        }
        // "required" joins a transaction that is already open or starts one, so the delete and
        // insert steps commit or roll back together.
        try (TXHandle tx = TX.required("eb/QuoteSave")) {
            try {
                Set<String> cleared = new LinkedHashSet<>();
                for (MemberQuoteDao quote : quotes) {
                    // The key type!id makes each source be cleared once, even when several quotes
                    // in the batch come from it. Clearing happens before any insert, so entries
                    // written earlier in this batch are never deleted.
                    if (quote.getResource() != null && cleared.add(quote.getResource().getType() + "!" + quote.getResourceId())) {
                        QuoteDelete.get().delete(quote.getResource().getType(), java.util.Collections.singleton(quote.getResourceId()));
                    }
                }
                List<Object[]> entries = new ArrayList<>();
                for (MemberQuoteDao quote : quotes) {
                    // A quote with no member type is recorded as a plain member.
                    int type = quote.getMemberType() == null ? MemberTypeEnum.MEMBER.getType() : quote.getMemberType().getType();
                    for (Long memberId : quote.getMemberIds()) {
                        Long quoteId = findOrCreate(quote, memberId, type);
                        // Members without a range in the map are recorded with the ONLY range.
                        Integer range = quote.getMemberRangeMap() == null ? null : quote.getMemberRangeMap().get(memberId);
                        entries.add(new Object[] {DBServiceHelper.genGlobalLongId(), quoteId,
                                String.valueOf(quote.getResource().getType()), quote.getResourceId(),
                                String.valueOf(range == null ? RangeEnum.ONLY.getIndex() : range)});
                    }
                }
                if (!entries.isEmpty()) {
                    DB.executeBatch(BgBaseConstant.epm,
                            "insert into t_eb_memberquoteentry (fid, fquoteid, fsourcetype, fsourceid, frange) values (?,?,?,?,?)", entries);
                }
            } catch (Throwable ex) {
                // Marks the transaction for rollback and rethrows, so the caller sees the original
                // error and nothing from this batch is committed.
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Looks up a record by model, dataset, dimension, member and type, and creates one if none
     * exists. It returns the record's ID for the entry row.
     */
    private Long findOrCreate(MemberQuoteDao quote, Long memberId, int type) {
        Long datasetId = IDUtils.toLong(quote.getDatasetId());
        try (DataSet ds = DB.queryDataSet("findQuote", BgBaseConstant.epm,
                "select fid from t_eb_memberquote where fmodelid = ? and fdatasetid = ? and fdimensionid = ? and fmemberid = ? and ftype = ?",
                new Object[] {quote.getModelId(), datasetId, IDUtils.toLong(quote.getDimensionId()), memberId, String.valueOf(type)})) {
            if (ds != null && ds.hasNext()) {
                Long quoteId = ds.next().getLong("fid");
                // Sets the record back to active, since the earlier QuoteDelete in the same
                // transaction may have reset it to 0 after removing its last entry.
                DB.execute(BgBaseConstant.epm, "update t_eb_memberquote set fstatus = '1' where fid = ?", new Object[] {quoteId});
                return quoteId;
            }
        }
        Long quoteId = DBServiceHelper.genGlobalLongId();
        DB.execute(BgBaseConstant.epm, "insert into t_eb_memberquote (fid, fmodelid, fdatasetid, fdimensionid, fmemberid, ftype, fstatus) values (?,?,?,?,?,?,'1')",
                new Object[] {quoteId, quote.getModelId(), datasetId, IDUtils.toLong(quote.getDimensionId()), memberId, String.valueOf(type)});
        return quoteId;
    }
}
