package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.Set;

import kd.epm.eb.business.applybill.util.BgApplyTempHelper;

/**
 * The report templates the current user may use.
 */
public class TemplateUserPermHelper {

    /** The ids of the model's report templates granted to the user or the user's groups (all for a model manager). */
    public Set<Long> getHasPermTemplateIdSet(Long modelId) {
        return BgApplyTempHelper.getInstance().getAdminRpTemplate(modelId);
    }
}
