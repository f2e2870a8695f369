/*
 * Checks whether members of a dimension are still referenced by rows of t_eb_memberquote whose
 * fstatus is '1'. checkQuote returns the referenced member ids. checkQuoteResult also looks up the
 * referencing sources in t_eb_memberquoteentry and turns them into a message through the inherited
 * buildMsgInfo. Both call the inherited getChildren on the CheckQuote before building their SQL.
 * Both also log begin and end through LogStats, and the end entry is written even when a query
 * throws.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

public class QuoteCheck extends AbstractQuoteCheck {

    /**
     * Returns a new instance on each call.
     */
    public static QuoteCheck get() {
        return new QuoteCheck();
    }

    @Override
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkDataQuote.");
        // With no member ids there is nothing to check, so the method returns before any query
        // runs.
        if (checkQuote.getMemberIds().isEmpty()) {
            stats.addInfo("memberIds is null.");
            log.info(stats.toString());
            return Collections.emptySet();
        }
        getChildren(checkQuote);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fmemberid from ").append("t_eb_memberquote");
        sql.append(" where fmodelid = ?", checkQuote.getModelId());
        // The dataset filter applies only to DIMENSION checks with a non-null dataset id. A
        // DIMENSION check matches quotes of any member of the dimension; every other type is
        // narrowed by the member IN list.
        if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType()
                && IDUtils.isNotNull(checkQuote.getDatasetId())) {
            sql.append(" and fdatasetid = ?", checkQuote.getDatasetId());
        }
        sql.append(" and fdimensionid = ?", checkQuote.getDimensionId());
        if (checkQuote.getMemberType() != MemberTypeEnum.DIMENSION.getType()) {
            sql.append(" and ").appendIn("fmemberid", checkQuote.getMemberIds().toArray());
        }
        sql.append(" and fstatus = '1'");
        // The linked set keeps query order and drops member ids that several quote rows share.
        Set<Long> quoteIds = Sets.newLinkedHashSet();
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    quoteIds.add(row.getLong(0));
                }
            }

        } finally {
            // Logged in finally so the end entry appears even if the query fails.
            stats.addInfo("end-checkDataQuote.");
            log.info(stats.toString());
        }
        return quoteIds;
    }


    /**
     * Uses the same filters as checkQuote but keeps quote ids grouped by ftype. It returns through
     * getQuoteResult inside the try, so that second query is also covered by the end log.
     */
    @Override
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkQuoteResult.");
        if (checkQuote.getMemberIds().isEmpty()) {
            stats.addInfo("memberIds is null.");
            log.info(stats.toString());
            return QuoteCheckResult.PASS_RESULT;
        }
        getChildren(checkQuote);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fmemberid, ftype from ").append("t_eb_memberquote");
        sql.append(" where fmodelid = ?", checkQuote.getModelId());
        if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType()
                && IDUtils.isNotNull(checkQuote.getDatasetId())) {
            sql.append(" and fdatasetid = ?", checkQuote.getDatasetId());
        }
        sql.append(" and fdimensionid = ?", checkQuote.getDimensionId());
        if (checkQuote.getMemberType() != MemberTypeEnum.DIMENSION.getType()) {
            sql.append(" and ").appendIn("fmemberid", checkQuote.getMemberIds().toArray());
        }
        sql.append(" and fstatus = '1'");
        // Maps ftype to a map of quote id to member id.
        Map<Integer/*MemberTypeEnum*/, Map<Long, Long>> typeMaps = Maps.newLinkedHashMap();
        Set<Long> quoteIds = Sets.newLinkedHashSet();
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    Map<Long, Long> quoteMaps = typeMaps.computeIfAbsent(row.getInteger(2),
                            key -> Maps.newLinkedHashMap());
                    quoteMaps.put(row.getLong(0), row.getLong(1));
                    quoteIds.add(row.getLong(0));
                }
            }

            return getQuoteResult(checkQuote, typeMaps, quoteIds);

        } finally {
            stats.addInfo("end-checkQuoteResult.");
            log.info(stats.toString());
        }
    }

    /**
     * Passes when no quote matched, or when none of the quote ids has an entry (of the requested
     * source type, if a resource is set). Otherwise the result is flagged true with a message
     * built type by type from the grouped quotes and their sources.
     */
    private QuoteCheckResult getQuoteResult(CheckQuote checkQuote, Map<Integer, Map<Long, Long>> typeMaps,
                                            Set<Long> quoteIds) {
        if (quoteIds.isEmpty()) {
            return QuoteCheckResult.PASS_RESULT;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fquoteid, fsourcetype, fsourceid from ")
                .append("t_eb_memberquoteentry").append(" where ");
        sql.appendIn("fquoteid", quoteIds.toArray());
        if (checkQuote.getResourceEnum() != null) {
            sql.append(" and fsourcetype =?", checkQuote.getResourceEnum().getType());
        }
        Map<Long/*quote id*/, Map<Integer/*资源类型*/, Set<Long>/*资源id*/>> resourceMap =
                Maps.newLinkedHashMap();
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    Map<Integer, Set<Long>> resTypeMap = resourceMap.computeIfAbsent(
                            row.getLong(0), key -> Maps.newLinkedHashMap());
                    Set<Long> resources = resTypeMap.computeIfAbsent(row.getInteger(1),
                            key -> Sets.newLinkedHashSet());
                    resources.add(row.getLong(2));
                }
            }
        }
        if (!resourceMap.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            for (Map.Entry<Integer/*MemberTypeEnum*/, Map<Long, Long>> entry : typeMaps.entrySet()) {
                buildMsgInfo(checkQuote, msg, entry.getKey(), entry.getValue(), resourceMap);
                // Length is checked only after each type, so one type can overshoot. For example,
                // 6200 characters after a type are cut to 5000 plus six dots, and the remaining
                // types are skipped.
                if (msg.length() > 5000) {
                    msg.setLength(5000);
                    msg.append("......");
                    break;
                }
            }
            return new QuoteCheckResult(true, msg.toString());
        } else {
            return QuoteCheckResult.PASS_RESULT;
        }

    }
}
