/*
 * Evaluates a member-range expression against one model's cache and returns the matching members
 * keyed by member number, in the order they were first found. run looks up the model's cache and
 * hands the expression to members, which recurses only for @Remove and turns every other function
 * into a single cache lookup on its first argument. A plain member expression is treated like
 * @Self, and anything that is neither a member nor a function raises a ParseException.
 */
package kd.epm.eb.business.expr.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 成员范围函数的求值：@Self(维度@成员)、@Children、@IChildrens、@Descendants、@Idescendants、
 * @Siblings、@ISiblings、@Leafs、@NotLeafs、@Ancestors、@IAncestors，以及 @Remove(集合, 要去掉的集合)。
 * 结果为 成员编码 -> 成员。
 */
public class FunctionExprServiceHelper {

    public static Object run(FunctionExpr function, Model model) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        return members(function, modelCache);
    }

    private static Map<String, Member> members(IExpress expr, IModelCacheHelper modelCache) {
        Map<String, Member> result = new LinkedHashMap<>();
        if (expr instanceof MemberExpr) {
            MemberExpr member = (MemberExpr) expr;
            addAll(result, modelCache.getMember(member.getDimNumber(), member.getNumber(), RangeEnum.ONLY.getIndex()));
            return result;
        }
        if (!(expr instanceof FunctionExpr)) {
            throw new ParseException("member function expected: " + expr);
        }
        FunctionExpr function = (FunctionExpr) expr;
        String name = function.getFunctionName() == null ? "" : function.getFunctionName().toLowerCase();
        List<IExpress> params = function.getParams();
        if ("remove".equals(name)) {
            // With no arguments this returns the empty result; otherwise the first argument's map
            // is reduced in place. For example, if the first set is {A, B, C} and the second is
            // {A}, the result is {B, C}. Removal matches member numbers only, and each argument
            // may itself be any supported function, including another @Remove.
            Map<String, Member> kept = params.isEmpty() ? result : members(params.get(0), modelCache);
            for (int i = 1; i < params.size(); i++) {
                kept.keySet().removeAll(members(params.get(i), modelCache).keySet());
            }
            return kept;
        }
        if (params.isEmpty() || !(params.get(0) instanceof MemberExpr)) {
            throw new ParseException("member expected in @" + function.getFunctionName());
        }
        MemberExpr member = (MemberExpr) params.get(0);
        String dim = member.getDimNumber();
        if ("ancestors".equals(name) || "iancestors".equals(name)) {
            // Ancestors are looked up without a range, and an unknown member gives an empty result
            // rather than an error. The include flag passed to getParents is true only for
            // @IAncestors.
            Member self = modelCache.getMember(dim, member.getNumber());
            if (self != null) {
                addAll(result, modelCache.getParents(null, self, "iancestors".equals(name)));
            }
            return result;
        }
        RangeEnum range;
        switch (name) {
            case "self":
                range = RangeEnum.ONLY;
                break;
            case "children":
                range = RangeEnum.DIRECTSUB_EXCLUDE;
                break;
            case "ichildrens":
            // Both spellings give the same range, so @IChildrens and @IChildren are the same
            // function.
            case "ichildren":
                range = RangeEnum.DIRECTSUB;
                break;
            case "descendants":
                range = RangeEnum.ALL_EXCLUDE;
                break;
            case "idescendants":
                range = RangeEnum.ALL;
                break;
            case "siblings":
                range = RangeEnum.SAMELEVEL_EXCLUDE;
                break;
            case "isiblings":
                range = RangeEnum.SAMELEVEL;
                break;
            case "leafs":
                range = RangeEnum.ALL_DETAIL;
                break;
            case "notleafs":
                range = RangeEnum.ALL_NOTDETAIL;
                break;
            default:
                throw new ParseException("unsupported function @" + function.getFunctionName());
        }
        addAll(result, modelCache.getMember(dim, member.getNumber(), range.getIndex()));
        return result;
    }

    /**
     * Keys by member number, so a member that is listed twice keeps its first position, and a
     * later entry replaces its value. A null list adds nothing.
     */
    private static void addAll(Map<String, Member> result, List<Member> members) {
        if (members != null) {
            for (Member member : members) {
                result.put(member.getNumber(), member);
            }
        }
    }
}
