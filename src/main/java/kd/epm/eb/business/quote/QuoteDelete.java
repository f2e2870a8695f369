/*
 * Removes all reference entries recorded for the given sources. It then resets every referenced
 * object that no longer has any entry from status 1 to status 0. QuoteSave calls it inside its
 * transaction before writing a source's new entries.
 */
package kd.epm.eb.business.quote;

import java.util.Collection;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 删除引用来源的引用记录；不再被任何来源引用的被引用对象置为无引用（状态 0）
 */
public class QuoteDelete {

    public static QuoteDelete get() {
        return new QuoteDelete();
    }

    /**
     * @return 是否删除了引用记录
     */
    public boolean delete(int source, Collection<Long> sourceIds) {
        if (sourceIds == null || sourceIds.isEmpty()) {
            return false;
        }
        boolean has;
        // Probes for matching entries first, so an absent source returns false without running the
        // delete or the table-wide status update.
        try (DataSet ds = DB.queryDataSet("quoteEntries", BgBaseConstant.epm, entries("select fid", source, sourceIds))) {
            has = ds != null && ds.hasNext();
        }
        if (!has) {
            return false;
        }
        DB.execute(BgBaseConstant.epm, entries("delete", source, sourceIds));
        // This update covers the whole table, not just the given sources: every active record left
        // without entries becomes 0. QuoteSave's findOrCreate sets a record back to 1 when it is
        // referenced again.
        DB.execute(BgBaseConstant.epm, "update t_eb_memberquote set fstatus = '0' where fstatus = '1' and not exists "
                + "(select 1 from t_eb_memberquoteentry e where e.fquoteid = t_eb_memberquote.fid)");
        return true;
    }

    private static SqlBuilder entries(String head, int source, Collection<Long> sourceIds) {
        SqlBuilder sql = new SqlBuilder();
        // The source type is bound as a string, and the IDs become an IN list.
        sql.append(head + " from t_eb_memberquoteentry where fsourcetype = ?", String.valueOf(source));
        sql.append(" and ").appendIn("fsourceid", sourceIds.toArray());
        return sql;
    }
}
