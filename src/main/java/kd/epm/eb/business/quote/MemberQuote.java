/*
 * Records and queries references from business objects to dimension members, stored as header rows
 * in t_eb_memberquote and entry rows in t_eb_memberquoteentry joined on fquoteid = fid. Saving,
 * deleting and the reference checks are delegated to helper classes, and the combined checks merge
 * base, general, working-condition and business-table results into one answer. The query methods
 * read both tables directly through SqlBuilder and return insertion-ordered collections.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class MemberQuote {

    /**
     * Each call returns a new instance; the class holds no state.
     */
    public static MemberQuote get(){
        return new MemberQuote();
    }

    /**
     * 保存引用记录
     */
    public void save(List<MemberQuoteDao> quotes) {
        QuoteSave.get().save(quotes);
    }

    /**
     * 校验成员删除
     */
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        // A member is reported if any of the four checks finds a reference; the set union removes
        // duplicates across checks.
        Set<Long> result = Sets.newHashSetWithExpectedSize(checkQuote.getMemberIds().size());
        // 基础引用记录校验
        result.addAll(QuoteBaseCheck.get().checkQuote(checkQuote));
        // 引用记录校验
        result.addAll(QuoteCheck.get().checkQuote(checkQuote));
        // 工况引用记录校验
        result.addAll(QuoteRegDataCheck.get().checkQuote(checkQuote));
        // 业务表引用记录校验
        result.addAll(QuoteShrekDataCheck.get().checkQuote(checkQuote));
        return result;
    }

    /**
     * 校验成员引用-业务表
     */
    public Set<Long> checkDataQuote(@NotNull CheckQuote checkQuote) {
        // 业务表引用记录校验
        return QuoteShrekDataCheck.get().checkQuote(checkQuote);
    }

    /**
     * 校验成员引用结果
     */
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        QuoteCheckResult result = QuoteBaseCheck.get().checkQuoteResult(checkQuote);
        // merge returns the combined result, so each return is reassigned; checks run in the same
        // order as in checkQuote.
        result = result.merge(QuoteCheck.get().checkQuoteResult(checkQuote));
        result = result.merge(QuoteRegDataCheck.get().checkQuoteResult(checkQuote));
        result = result.merge(QuoteShrekDataCheck.get().checkQuoteResult(checkQuote));
        return result;
    }

    /**
     * 查询业务表数据的引用结果
     * @param checkQuote 引用条件
     * @return 引用结果
     */
    public QuoteCheckResult checkQuoteDataResult(@NotNull CheckQuote checkQuote) {
        return QuoteShrekDataCheck.get().checkQuoteResult(checkQuote);
    }

    /**
     * 删除成员引用记录
     */
    public boolean delete(int source, @NotNull Collection<Long> sourceIds) {
        return QuoteDelete.get().delete(source, sourceIds);
    }

    /**
     * 获取成员已有引用的实体Id
     */
    public Set<Long> queryQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> memberIds, int resource) {
        // An empty member set returns at once, before an IN clause with no values is built.
        if (memberIds.isEmpty())
            return Collections.emptySet();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fsourceid from t_eb_memberquoteentry ");
        sql.append("where exists (select fid from t_eb_memberquote where t_eb_memberquoteentry.fquoteid = fid and fmodelid = ?", modelId);
        sql.append(" and fdimensionid = ?", dimensionId);
        sql.append(" and ").appendIn("fmemberid", memberIds.toArray()).append(")");
        // A resource of -1 drops the source type filter and returns sources of every type.
        if (resource != -1)
            sql.append(" and fsourcetype = ?", resource);

        // A linked set keeps the query's row order and collapses a source that references several
        // of the members into one id.
        Set<Long> resourceIds = Sets.newLinkedHashSet();
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    resourceIds.add(row.getLong("fsourceid"));
                }
            }
        }

        return resourceIds;
    }

    /**
     * 获取资源已引用的类型和成员Id
     */
    public Map<Long, Map<String, Set<Long>>> queryQuote(@NotNull Long resourceId) {
        if (IDUtils.isNull(resourceId))
            return Collections.emptyMap();

        Map<Long, Map<String, Set<Long>>> memberIdMap = Maps.newLinkedHashMap();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select t.fdimensionid, t.fmemberid, ftype from t_eb_memberquote t where exists (select fquoteid from t_eb_memberquoteentry where fsourceid = ? and t.fid = fquoteid)", resourceId);
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Nests dimension id, then the header's ftype, then member ids, e.g.
                    // {D1={0=[M1, M2]}}.
                    Map<String, Set<Long>> memberType = memberIdMap.computeIfAbsent(row.getLong("fdimensionid"), f -> Maps.newLinkedHashMap());
                    Set<Long> memberIds = memberType.computeIfAbsent(row.getString("ftype"), f -> Sets.newLinkedHashSet());
                    memberIds.add(row.getLong("fmemberid"));
                }
            }
        }
        return memberIdMap;
    }

    /**
     * 查询多个模板引用的成员范围
     * 默认范围为当前层级ONLY
     */
    public Map<Long, Map<Long, Map<Long, Integer>>> queryTemplateQuote(@NotNull Set<Long> templateIdSet) {
        Map<Long, Map<Long, Map<Long, Integer>>> result = Maps.newLinkedHashMap();
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return result;
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        // Only headers with ftype '0' or '1' are read, joined to entries belonging to the given
        // templates.
        SqlBuilder append = sqlBuilder.append("select b.fdimensionid as dimensionId, b.fmemberid as memberId, a.fsourceid as templateId, a.frange as frange from t_eb_memberquote b , t_eb_memberquoteentry a " +
                "where a.fquoteid = b.fid and (b.ftype = '0' or b.ftype='1') and ");
        append.appendIn(" a.fsourceid ", templateIdSet.toArray());
        try (DataSet ds = DB.queryDataSet("queryTemplateQuote", BgBaseConstant.epm, sqlBuilder) ) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    Long dimensionId = next.getLong("dimensionId");
                    Long templateId = next.getLong("templateId");
                    Long memberId = next.getLong("memberId");
                    String range1 = next.getString("frange");
                    // range为空时默认为当前层级
                    int range = RangeEnum.ONLY.getIndex();
                    // Without an frange value the ONLY index is kept; otherwise the trimmed text
                    // is parsed, so " 2 " gives 2 and non-numeric text throws
                    // NumberFormatException.
                    if (StringUtils.isNotEmpty(range1)) {
                        range = Integer.parseInt(range1.trim());
                    }
                    Map<Long, Map<Long, Integer>> dimensionMemberMap = result.computeIfAbsent(templateId, t -> new LinkedHashMap<>(16));
                    Map<Long, Integer> memberRangeMap = dimensionMemberMap.computeIfAbsent(dimensionId, t -> new LinkedHashMap<>(16));
                    // If a template, dimension and member appear in several rows, the last row
                    // read sets the range.
                    memberRangeMap.put(memberId,range);
                }
            }
        }
        return result;
    }

    /**
     * 清理实体中成员引用的记录
     */
    public void clearQuote(@NotNull Long modelId, @NotNull Long dimensionId, Long... memberIds) {
        // A null or empty member list issues no statement.
        if (memberIds == null || memberIds.length == 0)
            return;

        SqlBuilder sql = new SqlBuilder();
        // Deletes only header rows of this model and dimension with fstatus '0'; rows in
        // t_eb_memberquoteentry are not touched by this statement.
        sql.append("delete from ").append("t_eb_memberquote").append(" where fmodelid = ?", modelId);
        sql.append(" and fdimensionid = ?", dimensionId);
        if (memberIds != null && memberIds.length > 0) {
            sql.append(" and ").appendIn("fmemberid", memberIds);
        }
        sql.append(" and fstatus = '0'");
        DB.execute(BgBaseConstant.epm, sql);
    }
}
