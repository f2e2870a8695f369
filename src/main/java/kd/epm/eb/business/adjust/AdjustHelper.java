package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;

/**
 * Helpers of the budget adjustment rule and bill: the user-defined dimensions an adjustment shows,
 * each in its column "adjcustomdim1" ... "adjcustomdim20".
 */
public class AdjustHelper {

    private static final int MAX_CUSTOM_DIMS = 20;

    private AdjustHelper() {
    }

    /**
     * The user-defined dimensions of the business model's datasets, in dimension order, with their
     * id (as text), number, name and column key.
     */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId, Long bizModelId) {
        DynamicInfoCollection customDims = new DynamicInfoCollection("customdims", "id", "number", "name", "controlkey");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = modelCache.getDimensionListByBusModel(bizModelId);
        int index = 0;
        for (Dimension dimension : dimensions) {
            if (index < MAX_CUSTOM_DIMS && BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                index++;
                customDims.addInfo(String.valueOf(dimension.getId()), dimension.getNumber(), dimension.getName(), "adjcustomdim" + index);
            }
        }
        return customDims;
    }

    /** Those of the custom dimensions that the dataset has. */
    public static DynamicInfoCollection getRowCustomDimInfo(DynamicInfoCollection customDims, Long modelId, Long datasetId) {
        DynamicInfoCollection rowDims = new DynamicInfoCollection(customDims.getName(), customDims.getPropNames());
        Set<String> datasetDimIds = new HashSet<>(16);
        if (datasetId != null && datasetId != 0L) {
            for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionList(datasetId)) {
                datasetDimIds.add(String.valueOf(dimension.getId()));
            }
        }
        for (DynamicInfoCollection.InfoObject dim : customDims.getValues()) {
            if (datasetDimIds.contains((String) dim.getValueByPropName("id"))) {
                rowDims.addInfo(dim.getValues().toArray());
            }
        }
        return rowDims;
    }

    /** The dataset of an account member (0 when the account is unknown or has none). */
    public static Long getDatasetId(Long accountId) {
        if (accountId == null || accountId == 0L) {
            return 0L;
        }
        DynamicObject account = QueryServiceHelper.queryOne("epm_accountmembertree", "dataset",
                new QFilter[]{new QFilter("id", "=", accountId)});
        return account == null ? 0L : account.getLong("dataset");
    }

    /** Whether the dataset's dimensions include the internal company. */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId) {
        if (datasetId == null || datasetId == 0L) {
            return false;
        }
        for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionList(datasetId)) {
            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the member combinations hold more than one budget period. */
    public static boolean isExitMixturePeriod(List<Map<String, String>> dimList, Collection<String> types) {
        Set<String> periods = new HashSet<>(16);
        for (Map<String, String> dims : dimList) {
            periods.add(dims.get(SysDimensionEnum.BudgetPeriod.getNumber()));
        }
        return periods.size() > 1;
    }

    /** The balances of all member combinations in one query. */
    public static Collection<IBudgetBalance> getBgmAllIbCollection(Long modelId, Long bizModelId, List<Map<String, String>> dimList,
            Collection<String> types, List<CompareDataPojo> compareDataPojoList, String formType) {
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(modelId, dimList, types, false, bizModelId);
        addSubmitValue(balances, compareDataPojoList);
        return balances;
    }

    /** The balances queried one budget period at a time. */
    public static Collection<IBudgetBalance> queryBgmBalance(Long modelId, Long bizModelId, List<Map<String, String>> dimList,
            Collection<String> types, List<CompareDataPojo> compareDataPojoList, String formType) {
        Map<String, List<Map<String, String>>> byPeriod = new LinkedHashMap<>(16);
        for (Map<String, String> dims : dimList) {
            byPeriod.computeIfAbsent(dims.get(SysDimensionEnum.BudgetPeriod.getNumber()), k -> new ArrayList<>(16)).add(dims);
        }
        Collection<IBudgetBalance> balances = new ArrayList<>(16);
        for (List<Map<String, String>> periodDims : byPeriod.values()) {
            balances.addAll(new BgControlCallerImpl().queryBalance(modelId, periodDims, types, false, bizModelId));
        }
        addSubmitValue(balances, compareDataPojoList);
        return balances;
    }

    /** What the bill itself has submitted is still available to it: it is added back to the balance. */
    private static void addSubmitValue(Collection<IBudgetBalance> balances, List<CompareDataPojo> compareDataPojoList) {
        for (IBudgetBalance balance : balances) {
            for (CompareDataPojo pojo : compareDataPojoList) {
                if (pojo.getSubmitValue() != null && pojo.getSubmitValue().signum() != 0 && isDimMemberSame(balance, pojo, null)) {
                    BigDecimal value = balance.getBalance() == null ? BigDecimal.ZERO : balance.getBalance();
                    balance.setBalance(value.add(pojo.getSubmitValue()));
                    break;
                }
            }
        }
    }

    /** Whether the balance is of the member combination of the compared row (custom dimensions included). */
    public static boolean isDimMemberSame(IBudgetBalance balance, CompareDataPojo pojo, DynamicInfoCollection customDims) {
        Map<String, String> dims = new LinkedHashMap<>(16);
        dims.put(SysDimensionEnum.Entity.getNumber(), pojo.getOrgnumber());
        dims.put(SysDimensionEnum.Account.getNumber(), pojo.getAccountNumber());
        dims.put(SysDimensionEnum.BudgetPeriod.getNumber(), pojo.getPreiod());
        dims.put(SysDimensionEnum.Currency.getNumber(), pojo.getCurrencyNumber());
        dims.put(SysDimensionEnum.ChangeType.getNumber(), pojo.getChangetypeNumber());
        dims.put(SysDimensionEnum.DataType.getNumber(), pojo.getDatatypeNumber());
        dims.put(SysDimensionEnum.Version.getNumber(), pojo.getVersionNumber());
        dims.put(SysDimensionEnum.Metric.getNumber(), pojo.getMetricNumber());
        if (pojo.getCustomdimMemberMap() != null) {
            dims.putAll(pojo.getCustomdimMemberMap());
        }
        for (Map.Entry<String, String> dim : dims.entrySet()) {
            Member member = balance.getMember(true, dim.getKey());
            // A dimension the balance is not kept by does not tell the rows apart.
            if (member != null && !Objects.equals(member.getNumber(), dim.getValue())) {
                return false;
            }
        }
        return true;
    }
}
