package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

/**
 * The finance functions: each argument is an account of the rule's main dimension with the
 * members of other dimensions it is fixed to, kept under its parameter name as the JSON of a
 * FormulaMemberPojo (the account first in refDimMembers), which the save turns into a formula
 * member row of the rule; RuleJsUtils turns it into the argument's member token and back.
 */
public abstract class RecognitionFunctionConvert extends AbstractFunctionConvert {

    private final String[] parameters;

    protected RecognitionFunctionConvert(String... parameters) {
        this.parameters = parameters;
    }

    @Override
    protected List<FormulaPojo> toArguments(IModelCacheHelper modelCache, IRuleFunction function) {
        List<FormulaPojo> arguments = new ArrayList<>(parameters.length);
        for (String parameter : parameters) {
            FormulaMemberPojo memberPojo = JsonUtils.readValue((String) function.getValue(parameter), FormulaMemberPojo.class);
            if (memberPojo == null || memberPojo.getRefDimMembers() == null || memberPojo.getRefDimMembers().isEmpty()) {
                break;
            }
            arguments.add(RuleJsUtils.toFormulaPojo(modelCache, memberPojo));
        }
        return arguments;
    }

    @Override
    protected void putValues(IModelCacheHelper modelCache, IRuleFunction function, List<FormulaPojo> arguments) {
        List<FormulaPojo> members = new ArrayList<>(parameters.length);
        arguments.stream().filter(argument -> "member".equals(argument.getTypeString())).forEach(members::add);
        for (int i = 0; i < parameters.length && i < members.size(); i++) {
            function.setValue(parameters[i], JsonUtils.getWithoutNullJsonString(RuleJsUtils.toFormulaMemberPojo(modelCache, members.get(i))));
        }
    }
}
