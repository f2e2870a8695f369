/*
 * Holds one rule function as its key, type name and a map of parameter values, and derives from
 * those values what other code needs: member quotes for the rule, the member set of the function's
 * dimension, and a row of the rule-functions entity. The parameter map is shared, since
 * getAllValues returns the live map, so edits through setValue or the returned map change what
 * genFunctionRefQuote, genRefMemberFirst and toDynamicObj later read. functionShowStr is only
 * stored and echoed back, and bizRuleId must be set before toDynamicObj for the row to carry a
 * rule id.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * A rule function held as its key, type and parameter values. A parameter that refers to members
 * is the JSON of a FormulaMemberPojo ({"refDimMembers":[{"id","number","dimNumber"}...]}); a
 * function that refers to the members of one dimension names it in "dimNumber" and the members,
 * comma separated, in "members" (with "filterMembers", "skip", "loop" and "refProp" where given).
 */
public class RuleFunction implements IRuleFunction {

    private String functionKey;
    private String functionName;
    private Map<String, Object> values;
    private Long bizRuleId;
    private String functionShowStr;

    /** For a function read back from JSON (a cached rule). */
    public RuleFunction() {
        this(null, null, null);
    }

    public RuleFunction(String functionKey, String functionName, Map<String, Object> values) {
        this.functionKey = functionKey;
        this.functionName = functionName;
        // A null map is replaced by an empty ordered one so lookups need no null check; a given
        // map is kept, not copied, so the caller still shares it.
        this.values = values == null ? new LinkedHashMap<>(16) : values;
    }

    @Override
    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public Long getBizRuleId() {
        return bizRuleId;
    }

    @Override
    public void setBizRuleId(long bizRuleId) {
        // The primitive is boxed into the Long field, so once set the id is never null.
        this.bizRuleId = bizRuleId;
    }

    public String getFunctionShowStr() {
        return functionShowStr;
    }

    @Override
    public void setFunctionShowStr(String functionShowStr) {
        this.functionShowStr = functionShowStr;
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, String value) {
        values.put(key, value);
    }

    @Override
    public Map<String, Object> getAllValues() {
        return values;
    }

    public void setAllValues(Map<String, Object> values) {
        this.values = values == null ? new LinkedHashMap<>(16) : values;
    }

    @Override
    public String genNewFunParseStr() {
        // The parse string is the stored show string, null until setFunctionShowStr is called.
        return functionShowStr;
    }

    /**
     * Gathers, for each dimension number, the distinct member ids referenced by any parameter
     * holding member JSON, then makes one quote per dimension the model cache knows. Example: one
     * parameter referencing ids 5 and 7 of dimension "Entity" and another referencing 5 again give
     * one quote for Entity with ids {5, 7}.
     */
    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizModelId, Long ruleId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Set<Long>> dimMemberIds = new LinkedHashMap<>(16);
        for (Object value : values.values()) {
            // Only strings whose trimmed text starts with a brace are parsed, so numbers and plain
            // lists like "A,B" never reach the JSON parser.
            if (!(value instanceof String) || !((String) value).trim().startsWith("{")) {
                continue;
            }
            JSONObject memberPojo = JSON.parseObject((String) value);
            // A JSON object without a refDimMembers array is ignored.
            if (memberPojo.getJSONArray("refDimMembers") == null) {
                continue;
            }
            for (Object ref : memberPojo.getJSONArray("refDimMembers")) {
                JSONObject dimMember = (JSONObject) ref;
                // References lacking an id or a dimension number are dropped; the ordered set
                // counts a member referenced twice only once.
                if (dimMember.getLong("id") != null && dimMember.getString("dimNumber") != null) {
                    dimMemberIds.computeIfAbsent(dimMember.getString("dimNumber"), k -> new LinkedHashSet<>())
                            .add(dimMember.getLong("id"));
                }
            }
        }
        List<MemberQuoteDao> quotes = new ArrayList<>(dimMemberIds.size());
        for (Map.Entry<String, Set<Long>> entry : dimMemberIds.entrySet()) {
            // A dimension number the model cache cannot resolve yields no quote.
            Dimension dimension = modelCache.getDimension(entry.getKey());
            if (dimension != null) {
                quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), entry.getValue(),
                        MemberQuoteResourceEnum.BizRule, ruleId));
            }
        }
        return quotes;
    }

    /** The members of the dimension the function names, read from its parameters. */
    public FunctionRefMember genRefMemberFirst(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                               Map<String, Long> viewMap) {
        // When "members" is blank, the members scoped for the same dimension on the left side are
        // used, copied so later changes to the result do not reach leftMemberScope. Example: blank
        // members, dimNumber "Account" and a scope {Account: [A1, A2]} give {A1, A2}.
        String dimNumber = (String) values.get("dimNumber");
        Set<String> members = split(values.get("members"));
        if (members.isEmpty() && dimNumber != null && leftMemberScope != null && leftMemberScope.containsKey(dimNumber)) {
            members = new LinkedHashSet<>(leftMemberScope.get(dimNumber));
        }
        // An absent key gives null while a present but blank one gives an empty set.
        Set<String> filterMembers = values.containsKey("filterMembers") ? split(values.get("filterMembers")) : null;
        // skip and loop are true only for Boolean true or the exact string "true"; "TRUE", "yes"
        // or an absent key give false.
        return new FunctionRefMember(dimNumber, members, filterMembers, "true".equals(String.valueOf(values.get("skip"))),
                "true".equals(String.valueOf(values.get("loop"))), (String) values.get("refProp"));
    }

    /**
     * Splits on commas and trims each part, keeping first-seen order and dropping duplicates; null
     * or blank input gives an empty set. Inner empty parts survive, so "A,,B" gives {A, "", B},
     * while a trailing comma adds nothing.
     */
    private static Set<String> split(Object value) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            return new LinkedHashSet<>();
        }
        return Arrays.stream(value.toString().split(",")).map(String::trim).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public DynamicObject toDynamicObj() {
        DynamicObject function = BusinessDataServiceHelper.newDynamicObject("eb_rulefunctionsentity");
        function.set("ruleid", bizRuleId);
        function.set("functionkey", functionKey);
        function.set("functiontype", functionName);
        function.set("functionshowstr", functionShowStr);
        // All parameters go into one JSON object, the form RuleFunctionFactory parses back into
        // the value map.
        function.set("functioninfostr", JSON.toJSONString(values));
        return function;
    }
}
