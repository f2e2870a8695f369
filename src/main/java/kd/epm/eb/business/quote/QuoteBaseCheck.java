/*
 * Chooses the registration table by the model's category: models flagged as EB use the EB
 * registrations, and all others use the budget-model ones. All of the querying is inherited from
 * QuoteRegDataCheck.
 */
package kd.epm.eb.business.quote;

import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 按体系类别登记的表的引用检查：EB 体系查 EB 登记，其他体系查预算模型登记
 */
public class QuoteBaseCheck extends QuoteRegDataCheck {

    public static QuoteBaseCheck get() {
        return new QuoteBaseCheck();
    }

    @Override
    protected List<Object[]> registrations(IModelCacheHelper modelCache, int memberType) {
        // A member type with no registrations gives an empty list, so the inherited search runs no
        // queries.
        List<Object[]> list = (modelCache.getModelobj().isModelByEB() ? getRegEb() : getRegMbg()).get(memberType);
        return list == null ? Collections.emptyList() : list;
    }
}
