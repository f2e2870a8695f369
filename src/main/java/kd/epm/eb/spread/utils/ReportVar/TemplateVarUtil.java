package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * Template variables on the template side: whether a template is opened as a report, and the
 * members that stand for variables while a template is previewed.
 */
public class TemplateVarUtil {

    /**
     * Whether the template is opened as a report (its variables then take the values of the
     * report's process).
     */
    public static boolean isReport(ITemplateModel templateModel) {
        return templateModel != null && templateModel.getTemplateBaseInfo() != null
                && SpreadTypeEnum.SPREADTYPE_REPORT.getIndex().equals(templateModel.getTemplateBaseInfo().getSpreadType());
    }

    /**
     * The member that shows a variable of the dimension in a preview: its number is the variable
     * number and its name the variable's name; null when the model has no such variable.
     */
    public static Member getNewVarMember(Long modelId, String varNumber, String dimNumber, Map<String, Map<String, String>> varNumberNameMap) {
        Map<String, String> vars = varNumberNameMap == null ? null : varNumberNameMap.get(dimNumber);
        if (vars == null || !vars.containsKey(varNumber)) {
            return null;
        }
        Member member = new Member();
        member.setNumber(varNumber);
        member.setName(vars.get(varNumber));
        member.setLeaf(true);
        member.setDimension(ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber));
        return member;
    }

    /**
     * The members of the given numbers in the dimension: variables become their preview members,
     * other numbers the model's members; numbers that are neither are left out.
     */
    public static List<Member> getMemberVar(IModelCacheHelper modelCacheHelper, List<String> numbers, String dimNumber, Map<String, Map<String, String>> varNumberNameMap) {
        if (numbers == null || numbers.isEmpty()) {
            return Collections.emptyList();
        }
        List<Member> members = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            Member member = TemplateVarCommonUtil.checkIsVar(number, dimNumber)
                    ? getNewVarMember(modelCacheHelper.getModelId(), number, dimNumber, varNumberNameMap)
                    : modelCacheHelper.getMember(dimNumber, number);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }
}
