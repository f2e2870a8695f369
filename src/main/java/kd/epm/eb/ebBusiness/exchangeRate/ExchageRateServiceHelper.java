package kd.epm.eb.ebBusiness.exchangeRate;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Exchange-rate plans in the entity tree: they are not organizations and take no part in
 * distribution.
 */
public class ExchageRateServiceHelper {

    private static final String ENTITY_MEMBER_TREE = "epm_entitymembertree";

    /**
     * On a query of the entity tree, narrows the filter in place to leave out exchange-rate plans.
     */
    public static QFilter delExchangeRatePlanFilter(QFilter filter, String entity) {
        if (filter != null && ENTITY_MEMBER_TREE.equalsIgnoreCase(entity)) {
            filter.and(new QFilter("isexchangerate", QCP.equals, false));
        }
        return filter;
    }
}
