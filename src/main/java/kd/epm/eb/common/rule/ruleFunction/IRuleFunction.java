package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/** A function used in a rule formula: its key in the formula, its name (type) and its parameter values. */
public interface IRuleFunction extends Serializable {

    String getFunctionKey();

    String getFunctionName();

    Long getBizRuleId();

    void setBizRuleId(long bizRuleId);

    void setFunctionShowStr(String functionShowStr);

    Object getValue(String key);

    void setValue(String key, String value);

    Map<String, Object> getAllValues();

    /** The text that stands for the function when the formula is parsed. */
    String genNewFunParseStr();

    /** The members the function's parameters refer to, as quote records of the rule. */
    List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizModelId, Long ruleId);

    /** The function as an eb_rulefunctionsentity row. */
    DynamicObject toDynamicObj();
}
