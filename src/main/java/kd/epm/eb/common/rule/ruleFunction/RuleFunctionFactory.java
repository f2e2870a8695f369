package kd.epm.eb.common.rule.ruleFunction;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

/** Builds a rule function from its stored row: key, parameter values (a JSON object) and type. */
public class RuleFunctionFactory {

    public static RuleFunction getFunction(String functionKey, String functionInfoStr, String functionType) {
        Map<String, Object> values = new LinkedHashMap<>(16);
        if (StringUtils.isNotBlank(functionInfoStr)) {
            values.putAll(JSON.parseObject(functionInfoStr));
        }
        return new RuleFunction(functionKey, functionType, values);
    }
}
