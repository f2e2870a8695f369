/*
 * Finds which of the requested IDs are still referenced by rows in registered tables. Each
 * registration of the requested object type gives a table, the field holding the referenced ID, an
 * optional field that must equal the dimension ID, a primary-key field, an entity number and a
 * source type. find runs one query per matching registration and collects the results. Subclasses
 * change only which registrations apply, through registrations.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import org.jetbrains.annotations.NotNull;

/**
 * 登记表的引用检查：按登记（被检查对象类型 -> 表、字段、来源类型），查找仍引用这些对象的记录。
 * 本类检查对所有体系登记的表；QuoteBaseCheck 检查按体系类别（EB、其他）登记的表。
 */
public class QuoteRegDataCheck extends AbstractQuoteCheck {

    public static QuoteRegDataCheck get() {
        return new QuoteRegDataCheck();
    }

    /**
     * A missing member type gives an empty list.
     */
    protected List<Object[]> registrations(IModelCacheHelper modelCache, int memberType) {
        List<Object[]> list = getRegister().get(memberType);
        return list == null ? Collections.emptyList() : list;
    }

    @Override
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        return new LinkedHashSet<>(find(checkQuote).keySet());
    }

    @Override
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        // The message is built from the found map; the ID map passed with it maps each found ID to
        // itself.
        Map<Long, Map<Integer, Set<Long>>> found = find(checkQuote);
        if (found.isEmpty()) {
            return QuoteCheckResult.PASS_RESULT;
        }
        Map<Long, Long> ids = new LinkedHashMap<>();
        for (Long id : found.keySet()) {
            ids.put(id, id);
        }
        StringBuilder msg = new StringBuilder();
        buildMsgInfo(checkQuote, msg, checkQuote.getMemberType(), ids, found);
        return new QuoteCheckResult(true, msg.toString());
    }

    /**
     * 被引用的对象ID -> 来源类型 -> 引用记录ID
     */
    private Map<Long, Map<Integer, Set<Long>>> find(CheckQuote checkQuote) {
        Map<Long, Map<Integer, Set<Long>>> found = new LinkedHashMap<>();
        // An empty ID set returns before any cache lookup or query.
        if (checkQuote.getMemberIds().isEmpty()) {
            return found;
        }
        // Called before the ID set is read, so any IDs it adds to the request's modifiable set are
        // part of the queries below.
        getChildren(checkQuote);
        IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
        Dimension dimension = modelCache.getDimension(checkQuote.getDimensionId());
        for (Object[] reg : registrations(modelCache, checkQuote.getMemberType())) {
            MemberQuoteResourceEnum resource = (MemberQuoteResourceEnum) reg[INDEX_RESOURCE_TYPE];
            String memberModel = (String) reg[INDEX_ENTITY_NUMBER];
            // A registration tied to an entity applies only when its entity number equals the
            // dimension's member model; if the dimension is not found, such registrations are
            // skipped. Registrations with no entity number always apply.
            if (memberModel != null && (dimension == null || !memberModel.equals(dimension.getMemberModel()))) {
                continue;
            }
            // When the request names a source type, registrations of other source types are
            // skipped.
            if (checkQuote.getResourceEnum() != null && checkQuote.getResourceEnum() != resource) {
                continue;
            }
            // The field entry is comma-separated: the first field holds the referenced ID; when
            // there is a second field, it is compared with the request's dimension ID.
            String[] fields = ((String) reg[INDEX_FIELD]).split(",");
            String pkField = reg[INDEX_PK_FIELD] == null ? "fid" : (String) reg[INDEX_PK_FIELD];
            SqlBuilder sql = new SqlBuilder();
            // Selecting the key first and the ID field second is what makes column 1 the
            // referenced ID and column 0 the record ID in the loop below.
            sql.append("select " + pkField + ", " + fields[0] + " from " + reg[INDEX_TABLE] + " where ");
            sql.appendIn(fields[0], new ArrayList<>(checkQuote.getMemberIds()));
            if (fields.length > 1) {
                sql.append(" and " + fields[1] + " = ?", checkQuote.getDimensionId());
            }
            try (DataSet ds = DB.queryDataSet("queryRegQuote", BgBaseConstant.epm, sql)) {
                if (ds == null) {
                    continue;
                }
                for (Row row : ds) {
                    Long memberId = row.getLong(1);
                    // Groups the records by referenced ID and then by source type, so one ID
                    // referenced from several tables appears once with all its sources.
                    found.computeIfAbsent(memberId, f -> new LinkedHashMap<>())
                            .computeIfAbsent(resource.getType(), f -> new LinkedHashSet<>()).add(row.getLong(0));
                }
            }
        }
        return found;
    }
}
