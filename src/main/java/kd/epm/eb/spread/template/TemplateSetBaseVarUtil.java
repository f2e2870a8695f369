package kd.epm.eb.spread.template;

import java.util.List;

/**
 * Keeps the member chosen for a page dimension within what the template allows there.
 */
public class TemplateSetBaseVarUtil {

    /**
     * The chosen member when the template allows it; otherwise the first member it allows (the
     * caller then locks the dimension). With no allowed list the chosen member stays.
     */
    public static Long doPageDimControlInValid(ITemplateModel templateModel, String dimNumber, Long memberId, List<Long> allowedMemberIds) {
        if (allowedMemberIds == null || allowedMemberIds.isEmpty() || allowedMemberIds.contains(memberId)) {
            return memberId;
        }
        return allowedMemberIds.get(0);
    }
}
