/*
 * Converts a Count function between its stored values and its editor tokens. On the way out, the
 * stored member string is split into tokens. On the way back, the member numbers are joined again.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

/**
 * Count(dimension, member.range, ...): the number of members of the dimension in the ranges; the
 * members are kept comma separated, each with its range.
 */
public class CNTFunctionConvert extends AbstractFunctionConvert {

    @Override
    protected List<FormulaPojo> toArguments(IModelCacheHelper modelCache, IRuleFunction function) {
        // A dimension token is always added, even when no dimension is stored; dimension() then
        // shows the null number as it is.
        String dimNumber = (String) function.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        List<FormulaPojo> arguments = new ArrayList<>(4);
        arguments.add(dimension(modelCache, dimNumber));
        String members = (String) function.getValue(FunctionItemEnum.MEMBER.getKey());
        if (StringUtils.isNotBlank(members)) {
            // Each piece becomes its own member token with its range split off. For example,
            // "A.Children,B" gives member A shown as its name plus ".Children", and then member B.
            // An empty piece from ",," gives a token with a blank number.
            for (String numberString : members.split(",")) {
                arguments.add(member(modelCache, dimNumber, numberString, true));
            }
        }
        return arguments;
    }

    @Override
    protected void putValues(IModelCacheHelper modelCache, IRuleFunction function, List<FormulaPojo> arguments) {
        FormulaPojo dimension = first(arguments, "indivisible");
        // With no dimension token, the stored dimension is cleared to null.
        function.setValue(FunctionItemEnum.DIMENSIONLIST.getKey(), dimension == null ? null : dimension.getNumberString());
        // Tokens with blank numbers are dropped. If no member token is left, the stored value
        // becomes the empty string rather than null.
        function.setValue(FunctionItemEnum.MEMBER.getKey(), arguments.stream()
                .filter(argument -> "member".equals(argument.getTypeString()) && StringUtils.isNotBlank(argument.getNumberString()))
                .map(FormulaPojo::getNumberString).collect(Collectors.joining(",")));
    }
}
