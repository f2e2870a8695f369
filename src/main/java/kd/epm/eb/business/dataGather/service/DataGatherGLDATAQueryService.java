/*
 * Fetches general ledger balances for one collect scheme. It builds one BalanceQueryParam per
 * ledger period in the scheme's period map, each with all of the scheme's org ids, and passes them
 * to SyncLoadDataForGlService. It then drops rows whose account is not in the account set stored
 * by setGlGatherAccountParams. If that set was never stored (null), every returned row is kept.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

/**
 * 总账余额的取数：采集方案的每个总账期间查一次方案组织的余额，只保留科目表的明细科目
 */
public class DataGatherGLDATAQueryService {

    private static final DataGatherGLDATAQueryService instance = new DataGatherGLDATAQueryService();

    public static DataGatherGLDATAQueryService getInstance() {
        return instance;
    }

    private DataGatherGLDATAQueryService() {
    }

    /**
     * 本次取数的科目：科目表的明细科目
     */
    public void setGlGatherAccountParams(DataGatherGL glGather, Set<Long> accountIds) {
        // getGLDatasAndAssembly reads this set to filter rows; null turns the filter off.
        glGather.setAccountIds(accountIds);
    }

    public List<DataGatherMiddleTable> getGLDatasAndAssembly(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo,
                                                             Map<Long, String> tableAccounts, DataGatherHandCallParam param) {
        DataGatherGL glGather = collectSchemeInfo.getGlGather();
        List<BalanceQueryParam> queryParams = new ArrayList<>(DataGatherCommon.initSize);
        Collection<DataGatherGLMember> orgs = glGather.getGlOrgs();
        // With no period map, or no orgs, nothing is queried and an empty list is returned. An
        // empty period map still calls the service, with no params.
        if (glGather.getEbGLYearPeriodMap() == null || orgs == null || orgs.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Every query param gets this same array of org ids.
        long[] orgIds = orgs.stream().mapToLong(DataGatherGLMember::getId).toArray();
        // One param per ledger period id, in the map's order.
        for (Long periodId : glGather.getEbGLYearPeriodMap().keySet()) {
            BalanceQueryParam queryParam = new BalanceQueryParam();
            queryParam.setPeriodId(periodId);
            queryParam.setOrgIds(orgIds);
            queryParams.add(queryParam);
        }
        List<DataGatherMiddleTable> rows = SyncLoadDataForGlService.getInstance()
                .doQueryGLDataAndAssembly(excuteSchemeInfo, collectSchemeInfo, queryParams, tableAccounts, param);
        if (rows == null) {
            return new ArrayList<>(0);
        }
        Set<Long> accountIds = glGather.getAccountIds();
        if (accountIds != null) {
            // Removes rows in place, so the list returned is the service's own list, filtered.
            for (Iterator<DataGatherMiddleTable> it = rows.iterator(); it.hasNext(); ) {
                Object account = it.next().getGlAccount();
                // The account is compared by its text parsed as a long. Example: an account value
                // of "1001" matches id 1001. A null account is always dropped, and text that is
                // not a number throws NumberFormatException.
                if (account == null || !accountIds.contains(Long.valueOf(account.toString()))) {
                    it.remove();
                }
            }
        }
        return rows;
    }
}
