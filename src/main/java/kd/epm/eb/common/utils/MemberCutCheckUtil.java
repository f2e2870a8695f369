/*
 * Finds the sources of one kind that quote any of the given members of a dimension in a model, by
 * querying the quote table. A null or empty member set skips the query and yields an empty result.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteReturnMsg;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * What quotes dimension members that are cut, moved or pasted (t_eb_memberquote).
 */
public class MemberCutCheckUtil {

    private MemberCutCheckUtil() {
    }

    /** The ids of the sources of a kind (rules, examines...) that quote any of the members. */
    public static MemberQuoteReturnMsg checkMemberQuotes(Long modelId, Long dimensionId, Set<Long> memberIds, MemberQuoteResourceEnum resource) {
        MemberQuoteReturnMsg msg = new MemberQuoteReturnMsg();
        Set<Long> sources = new LinkedHashSet<>();
        if (memberIds != null && !memberIds.isEmpty()) {
            List<Object> params = new ArrayList<>();
            params.add(modelId);
            params.add(dimensionId);
            // The values follow the placeholders in order: model, dimension, the source type as
            // text, then one value per member.
            params.add(String.valueOf(resource.getType()));
            params.addAll(memberIds);
            String sql = "select fsourceid from t_eb_memberquote where fmodelid = ? and fdimensionid = ? and fsourcetype = ? and fmemberid in ("
                    + SqlBatchUtils.getBatchParamsSql(memberIds.size()) + ")";
            // Try-with-resources closes the DataSet even if reading a row fails.
            try (DataSet ds = DB.queryDataSet("checkMemberQuotes", BgBaseConstant.epm, sql, params.toArray())) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    sources.add(row.getLong("fsourceid"));
                }
            }
        }
        msg.setResult(sources);
        return msg;
    }
}
