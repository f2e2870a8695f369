package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * The finance functions: each argument is an account of the rule's main dimension with the
 * members of other dimensions it is fixed to, kept under its parameter name as the JSON of a
 * FormulaMemberPojo (the account first in refDimMembers), which the save turns into a formula
 * member row of the rule.
 */
public abstract class RecognitionFunctionConvert extends AbstractFunctionConvert {

    private final String[] parameters;

    protected RecognitionFunctionConvert(String... parameters) {
        this.parameters = parameters;
    }

    @Override
    protected List<FormulaPojo> toArguments(IModelCacheHelper modelCache, IRuleFunction function) {
        String account = SysDimensionEnum.Account.getNumber();
        List<FormulaPojo> arguments = new ArrayList<>(parameters.length);
        for (String parameter : parameters) {
            FormulaMemberPojo memberPojo = JsonUtils.readValue((String) function.getValue(parameter), FormulaMemberPojo.class);
            if (memberPojo == null || memberPojo.getRefDimMembers() == null || memberPojo.getRefDimMembers().isEmpty()) {
                continue;
            }
            List<DimMemberPojo> refDimMembers = memberPojo.getRefDimMembers();
            FormulaPojo argument = member(modelCache, account, refDimMembers.get(0).getNumber(), false);
            argument.setKeyString(memberPojo.getMemberKey());
            argument.setIdString(StringUtils.substringAfter(memberPojo.getMemberKey(), "`"));
            List<FormulaMembPojo> notMainMemberList = new ArrayList<>(refDimMembers.size());
            for (DimMemberPojo refDimMember : refDimMembers.subList(1, refDimMembers.size())) {
                FormulaMembPojo membPojo = new FormulaMembPojo();
                membPojo.setDimNumber(refDimMember.getDimNumber());
                membPojo.setNumberString(refDimMember.getNumber());
                membPojo.setMemberIdString(String.valueOf(refDimMember.getId()));
                notMainMemberList.add(membPojo);
            }
            argument.setNotMainMemberList(notMainMemberList);
            arguments.add(argument);
        }
        return arguments;
    }

    @Override
    protected void putValues(IRuleFunction function, List<FormulaPojo> arguments) {
        List<FormulaPojo> members = new ArrayList<>(parameters.length);
        arguments.stream().filter(argument -> "member".equals(argument.getTypeString())).forEach(members::add);
        for (int i = 0; i < parameters.length && i < members.size(); i++) {
            FormulaPojo member = members.get(i);
            FormulaMemberPojo memberPojo = new FormulaMemberPojo();
            memberPojo.setMemberKey(StringUtils.isNotBlank(member.getKeyString()) ? member.getKeyString() : "formult`" + member.getIdString());
            memberPojo.setMainDimMemberId(member.getMainMemberIdString() == null ? null : Long.valueOf(member.getMainMemberIdString()));
            List<DimMemberPojo> refDimMembers = new ArrayList<>(4);
            refDimMembers.add(dimMember(memberPojo.getMainDimMemberId(), member.getNumberString(), SysDimensionEnum.Account.getNumber()));
            if (member.getNotMainMemberList() != null) {
                for (FormulaMembPojo membPojo : member.getNotMainMemberList()) {
                    refDimMembers.add(dimMember(membPojo.getMemberIdString() == null ? null : Long.valueOf(membPojo.getMemberIdString()),
                            membPojo.getNumberString(), membPojo.getDimNumber()));
                }
            }
            memberPojo.setRefDimMembers(refDimMembers);
            function.setValue(parameters[i], JsonUtils.getWithoutNullJsonString(memberPojo));
        }
    }

    private static DimMemberPojo dimMember(Long id, String number, String dimNumber) {
        return new DimMemberPojo(id, number, null, null, dimNumber, null, null);
    }
}
