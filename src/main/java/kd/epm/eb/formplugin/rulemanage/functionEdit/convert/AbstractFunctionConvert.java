package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * Turns a rule function (an eb_rulefunctionsentity row) into its token in the rule editor and
 * back. The token is a "function" formula pojo keyed by the function's key; its sub formulas show
 * Name(argument, ...), a dimension argument typed "indivisible", a member argument "member". In
 * the formula a function stands as MBR:[key]; in the text that is parsed it is Name(MBR:[key]),
 * its show string. RuleJsUtils finds the converter of each function by its short name.
 */
public abstract class AbstractFunctionConvert {

    /** The function's arguments as tokens, in the order they are shown. */
    protected abstract List<FormulaPojo> toArguments(IModelCacheHelper modelCache, IRuleFunction function);

    /** Puts the values of the argument tokens (the sub formulas other than text) into the function. */
    protected abstract void putValues(IModelCacheHelper modelCache, IRuleFunction function, List<FormulaPojo> arguments);

    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCache, IRuleFunction function) {
        List<FormulaPojo> subFormulaPojoList = new ArrayList<>(8);
        subFormulaPojoList.add(text(function.getFunctionName()));
        subFormulaPojoList.add(text("("));
        for (FormulaPojo argument : toArguments(modelCache, function)) {
            if (subFormulaPojoList.size() > 2) {
                subFormulaPojoList.add(text(","));
            }
            subFormulaPojoList.add(argument);
        }
        subFormulaPojoList.add(text(")"));
        StringBuilder show = new StringBuilder();
        subFormulaPojoList.forEach(sub -> show.append(sub.getValueString()));

        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setTypeString("function");
        formulaPojo.setKeyString(function.getFunctionKey());
        formulaPojo.setToolEnumKeyString(function.getFunctionName());
        formulaPojo.setValueString(show.toString());
        formulaPojo.setNewFun(true);
        formulaPojo.setSubFormulaPojoList(subFormulaPojoList);
        return formulaPojo;
    }

    public IRuleFunction convertToFunction(IModelCacheHelper modelCache, FormulaPojo formulaPojo) {
        RuleFunction function = new RuleFunction(formulaPojo.getKeyString(), formulaPojo.getToolEnumKeyString(), null);
        List<FormulaPojo> arguments = new ArrayList<>(4);
        if (formulaPojo.getSubFormulaPojoList() != null) {
            formulaPojo.getSubFormulaPojoList().stream()
                    .filter(sub -> sub != null && !"text".equals(sub.getTypeString()))
                    .forEach(arguments::add);
        }
        putValues(modelCache, function, arguments);
        function.setFunctionShowStr(function.getFunctionName() + "(MBR:[" + function.getFunctionKey() + "])");
        return function;
    }

    /** The first argument of the given type, or null. */
    protected static FormulaPojo first(List<FormulaPojo> arguments, String typeString) {
        return arguments.stream().filter(argument -> typeString.equals(argument.getTypeString())).findFirst().orElse(null);
    }

    protected static FormulaPojo text(String valueString) {
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setTypeString("text");
        formulaPojo.setValueString(valueString);
        return formulaPojo;
    }

    /** A dimension argument; its name shows where the model knows it. */
    protected static FormulaPojo dimension(IModelCacheHelper modelCache, String dimNumber) {
        Dimension dimension = dimNumber == null ? null : modelCache.getDimension(dimNumber);
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setTypeString("indivisible");
        formulaPojo.setNumberString(dimNumber);
        formulaPojo.setValueString(dimension == null ? dimNumber : dimension.getName());
        if (dimension != null) {
            formulaPojo.setIdString(String.valueOf(dimension.getId()));
        }
        return formulaPojo;
    }

    /**
     * A member argument of the dimension. A number may end in a range (".Children"): the member is
     * the part before it, and the range shows after the member's name.
     */
    protected static FormulaPojo member(IModelCacheHelper modelCache, String dimNumber, String numberString, boolean ranged) {
        String memberNumber = numberString;
        String range = "";
        if (ranged && numberString.lastIndexOf('.') > 0) {
            memberNumber = numberString.substring(0, numberString.lastIndexOf('.'));
            range = numberString.substring(memberNumber.length());
        }
        Member member = dimNumber == null ? null : modelCache.getMember(dimNumber, memberNumber);
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setTypeString("member");
        formulaPojo.setNumberString(numberString);
        formulaPojo.setValueString((member == null ? memberNumber : member.getName()) + range);
        if (member != null) {
            formulaPojo.setMainMemberIdString(String.valueOf(member.getId()));
        }
        return formulaPojo;
    }
}
