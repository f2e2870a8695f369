/*
 * Treats a dimension member as referenced when the model's multidimensional data holds a non-zero
 * amount for it. find resolves the requested IDs (after getChildren may extend them) to member
 * numbers, queries the amount measure filtered to those numbers, and maps the rows back to members
 * by number. Only plain members are checked; other object types always pass.
 */
package kd.epm.eb.business.quote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import org.jetbrains.annotations.NotNull;

/**
 * 业务数据的引用检查：多维数据中有非零数值的维度成员视为被引用
 */
public class QuoteShrekDataCheck extends AbstractQuoteCheck {

    public static QuoteShrekDataCheck get() {
        return new QuoteShrekDataCheck();
    }

    @Override
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        return new LinkedHashSet<>(find(checkQuote).keySet());
    }

    @Override
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        Map<Long, Member> found = find(checkQuote);
        if (found.isEmpty()) {
            return QuoteCheckResult.PASS_RESULT;
        }
        List<String> members = new ArrayList<>();
        for (Member member : found.values()) {
            // Each member is shown as number_name, and the members are joined with ", " into the
            // message.
            members.add(member.getNumber() + '_' + member.getName());
        }
        return new QuoteCheckResult(true, ResManager.loadResFormat("成员(%1)已有业务数据，", "QuoteShrekDataCheck_0",
                "epm-eb-business", String.join(", ", members)));
    }

    private Map<Long, Member> find(CheckQuote checkQuote) {
        Map<Long, Member> found = new LinkedHashMap<>();
        // Any type other than MEMBER, or an empty ID set, returns no references without querying.
        if (checkQuote.getMemberTypeEnum() != MemberTypeEnum.MEMBER || checkQuote.getMemberIds().isEmpty()) {
            return found;
        }
        getChildren(checkQuote);
        IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
        Dimension dimension = modelCache.getDimension(checkQuote.getDimensionId());
        if (dimension == null) {
            return found;
        }
        // The data query filters and returns members by number, so this map turns a returned
        // number back into its member. IDs missing from the cache are dropped here.
        Map<String, Member> byNumber = new LinkedHashMap<>();
        for (Long memberId : checkQuote.getMemberIds()) {
            Member member = modelCache.getMember(dimension.getNumber(), memberId);
            if (member != null) {
                byNumber.put(member.getNumber(), member);
            }
        }
        if (byNumber.isEmpty()) {
            return found;
        }
        SelectCommandInfo query = new SelectCommandInfo();
        query.addDims(new String[] {dimension.getNumber()});
        query.addMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
        query.addFilter(dimension.getNumber(), byNumber.keySet().toArray(new String[0]));
        // Rows with null values are excluded by the query itself; the loop below also skips zero
        // values.
        query.setExcludeNull(true);
        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), null, query, true,
                new LogStats("member-quote-log:"))) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // Column 0 is read as the amount and column 1 as the member number. A value such
                // as "0.00" has signum 0, so a member whose amounts are all zero is not reported.
                if (row[0] != null && new BigDecimal(row[0].toString()).signum() != 0) {
                    Member member = byNumber.get(String.valueOf(row[1]));
                    if (member != null) {
                        // Keyed by member ID, so several non-zero rows for one member yield one
                        // entry.
                        found.put(member.getId(), member);
                    }
                }
            }
        }
        return found;
    }
}
