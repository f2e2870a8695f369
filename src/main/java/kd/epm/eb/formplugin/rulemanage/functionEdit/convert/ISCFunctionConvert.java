/*
 * Converts an IsChild function between its stored dimension and member values and its two editor
 * tokens, one value per token.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

/** IsChild(dimension, member): whether the member of the dimension being computed lies under the member. */
public class ISCFunctionConvert extends AbstractFunctionConvert {

    @Override
    protected List<FormulaPojo> toArguments(IModelCacheHelper modelCache, IRuleFunction function) {
        String dimNumber = (String) function.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        List<FormulaPojo> arguments = new ArrayList<>(2);
        arguments.add(dimension(modelCache, dimNumber));
        String memberNumber = (String) function.getValue(FunctionItemEnum.MEMBER.getKey());
        // Without a stored member, only the dimension token is added, so the function shows as
        // Name(dimension).
        if (memberNumber != null) {
            // Not ranged, so a member number containing dots is looked up whole and never split
            // into a member and a range.
            arguments.add(member(modelCache, dimNumber, memberNumber, false));
        }
        return arguments;
    }

    @Override
    protected void putValues(IModelCacheHelper modelCache, IRuleFunction function, List<FormulaPojo> arguments) {
        FormulaPojo dimension = first(arguments, "indivisible");
        // Only the first member token counts; any further member tokens are ignored.
        FormulaPojo member = first(arguments, "member");
        function.setValue(FunctionItemEnum.DIMENSIONLIST.getKey(), dimension == null ? null : dimension.getNumberString());
        // A missing token clears its stored value to null, so removing the member in the editor
        // removes it from the function too.
        function.setValue(FunctionItemEnum.MEMBER.getKey(), member == null ? null : member.getNumberString());
    }
}
