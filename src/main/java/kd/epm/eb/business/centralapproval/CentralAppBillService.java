/*
 * Queries the primary keys of an entity for central approval through one stateless shared
 * instance.
 */
package kd.epm.eb.business.centralapproval;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集中审批单据的查询
 */
public class CentralAppBillService {

    private static final CentralAppBillService instance = new CentralAppBillService();

    public static CentralAppBillService getInstance() {
        return instance;
    }

    /**
     * 实体中满足条件的全部行的ID，按 orderBys 排序（为空时不排序）
     */
    public List<Object> getIdList(QFilter filter, String entityName, String orderBys) {
        // A null filter is passed on as a null array, not as an array holding null; -1 is passed
        // as the count limit.
        QFilter[] filters = filter == null ? null : new QFilter[] {filter};
        return QueryServiceHelper.queryPrimaryKeys(entityName, filters, orderBys, -1);
    }
}
