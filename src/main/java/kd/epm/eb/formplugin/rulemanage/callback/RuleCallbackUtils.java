/*
 * Builds the show parameters that open one business rule in edit mode, as a new main tab, on the
 * eb_rulemanage3 form; the rule's id, model, business-control range and name come from a map of
 * column values keyed by column name.
 */
package kd.epm.eb.formplugin.rulemanage.callback;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.eb.common.utils.base.ObjUtils;

public class RuleCallbackUtils {

    public static FormShowParameter getEditRuleFormShowParameter(Map<String, String> stringRuleDynamicObjectMap,
                                                                 String parentPageIdString) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_rulemanage3");
        // The map keys are column names ("fid", "fmodel", "fbizctrlrangeid", "fname"), and each
        // value is passed on as a string custom parameter that the edit form reads.
        formShowParameter.setCustomParam("pkid", ObjUtils.getString(stringRuleDynamicObjectMap.get("fid")));
        formShowParameter.setCustomParam("MODELID", ObjUtils.getString(stringRuleDynamicObjectMap.get("fmodel")));
        formShowParameter.setCustomParam("bizModelId", ObjUtils.getString(stringRuleDynamicObjectMap.get("fbizctrlrangeid")));
        formShowParameter.setParentPageId(parentPageIdString);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // The tab caption is the localized pattern with %1 replaced by the rule name, so a rule
        // named X shows as the pattern's prefix followed by X.
        String titleString = ResManager.loadResFormat("业务规则-%1",
                "BizRuleGroupListPlugin2_34",
                "epm-eb-formplugin",
                ObjUtils.getString(stringRuleDynamicObjectMap.get("fname")));
        formShowParameter.setCaption(titleString);

        return formShowParameter;
    }

}
