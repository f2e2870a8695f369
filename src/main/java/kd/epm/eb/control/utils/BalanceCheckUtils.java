/*
 * Turns per-key budget amounts into the figures a control check compares. calcParentAmount rolls
 * each detail amount up into the parent-member keys its account hierarchy reaches, with a sign set
 * by the aggregation types on the way, and records for each key it handles whether its model is an
 * EB model. calcSumPeriodAmount then reads that returned map and the flag map, fills in missing
 * period details, and adds the amounts of the other configured periods to each key. The group and
 * adjust-check variants repeat the same period accumulation on '@'-joined group keys, or on a
 * single map without parent totals, and calcHasPeriodAmends lists one key's amounts across
 * periods. The calcSum methods rewrite the values of the map they are given, and calcParentAmount
 * writes into the flag map passed to it.
 */
package kd.epm.eb.control.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParam;

import org.jetbrains.annotations.NotNull;

/**
 * 控制计算 - 额外的计算
 */
public class BalanceCheckUtils {

    /**
     * Each calculation logs its intermediate maps as JSON at info level through this logger.
     */
    private static final Log log = LogFactory.getLog(BalanceCheckUtils.class);

    /**
     * 计算累计控制
     *
     * @param mergeAmends   都为key累计的数据
     * @param parentAmends  含上级汇总的金额, 用于取各期间的值
     * @param controlParamMap 配置项(取第一个配置项)
     * @param isEBByModelMap 各key是否为EB模型
     */
    public static void calcSumPeriodAmount(@NotNull Map<String, BigDecimal> mergeAmends,
                                           @NotNull Map<String, BigDecimal> parentAmends,
                                           @NotNull Map<String, List<IControlParam>> controlParamMap, Map<String, Boolean> isEBByModelMap) {
        // Without amounts or settings there is nothing to accumulate, and the map is left
        // untouched.
        if (mergeAmends.isEmpty() || controlParamMap.isEmpty()) {
            return;
        }
        // memberKeyMap caches each key's split into [key without its period segment, period
        // number]. itemPeriodMap groups amounts by that stripped key, so all periods of one
        // dimension combination land in one map.
        Map<String, String[]> memberKeyMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
        Map<String, Map<String, BigDecimal>> itemPeriodMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
        //主维度明细及期间返回
        for (Map.Entry<String, BigDecimal> entry : parentAmends.entrySet()) {
            String dataKey = entry.getKey();
            // The period prefix depends on the model type. A key with no flag, or a null flag, is
            // treated as non-EB and split on the budget-period dimension.
            String[] periodKeys = memberKeyMap.computeIfAbsent(dataKey, f -> getPeriodKey(dataKey, Boolean.TRUE.equals(isEBByModelMap.get(dataKey))));
            // TreeMap keeps periods in string order, e.g. P03 before P10. The same string order
            // decides which periods count as earlier in the add-up tests further down.
            Map<String, BigDecimal> periodMap = itemPeriodMap.computeIfAbsent(periodKeys[0], f -> new TreeMap<>(String::compareTo));
            // Amounts come from parentAmends, so a period value here can include rolled-up child
            // amounts. A later key with the same split overwrites an earlier one.
            periodMap.put(periodKeys[1], entry.getValue());
        }
        log.info("memberKeyMap:" + JSON.toJSONString(memberKeyMap));
        log.info("itemPeriodMap:" + JSON.toJSONString(itemPeriodMap));

        // New detail keys are collected apart and merged only after the loop, because mergeAmends
        // is being iterated. _controlParamMap is a copy, so the added keys can be given settings
        // without touching the caller's map.
        Map<String, BigDecimal> addMap = new HashMap<>(parentAmends.size());
        Map<String, List<IControlParam>> _controlParamMap = new HashMap<>(controlParamMap);
        String periodDimNumber = null;
        //非当期控制时, 把累计期间中缺少的期间明细补进来
        for (Map.Entry<String, BigDecimal> entry : mergeAmends.entrySet()) {
            String dataKey = entry.getKey();
            List<IControlParam> controlParams = controlParamMap.get(dataKey);
            if (controlParams.isEmpty()) {
                continue;
            }
            IControlParam controlParam = controlParams.get(0);

            // Current-period control needs no other periods, so no details are filled in for it.
            if (controlParam.getSetting() == null || controlParam.getSetting().isCurrPeriod()) {
                continue;
            }
            String[] periodKeys = memberKeyMap.get(dataKey);
            if (periodKeys == null) {
                continue;
            }

            Map<String, BigDecimal> periodMap = itemPeriodMap.get(periodKeys[0]);
            if (periodMap == null) {
                continue;
            }
            String currPeriodNumber = periodKeys[1];
            // The prefix used to rebuild a key comes from this setting's model, while the split
            // above came from isEBByModelMap. Both must agree for the replacement to find the
            // period segment.
            if (controlParam.getBizModel().isEBByModel()) {
                periodDimNumber = SysDimensionEnum.Period.getNumber() + "_";
            } else {
                periodDimNumber = SysDimensionEnum.BudgetPeriod.getNumber() + "_";
            }
            // For each getAcPeriod entry (element 1 is the period number) that has an amount for
            // the same combination, a sibling key is built by swapping the period segment, e.g.
            // ...!X_P03 becomes ...!X_P01. Only keys absent from mergeAmends are added, carrying
            // that period's amount and the same settings.
            List<List<String>> bgPeriods = controlParam.getAcPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                if (periodMap.containsKey(periodNumber)) {
                    String _dataKey = dataKey.replaceFirst(periodDimNumber + currPeriodNumber, periodDimNumber + periodNumber);
                    if (!mergeAmends.containsKey(_dataKey)) {
                        addMap.put(_dataKey, periodMap.get(periodNumber));
                        _controlParamMap.put(_dataKey, controlParams);
                    }
                }
            }
        }
        // Added keys take part in the accumulation below like the original entries.
        mergeAmends.putAll(addMap);

        // Second pass: each key's value becomes its own period's amount plus the amounts of the
        // other getBgPeriod periods. itemPeriodMap was filled before this loop, so setValue here
        // never feeds one key's total into another's.
        for (Map.Entry<String, BigDecimal> entry : mergeAmends.entrySet()) {
            String dataKey = entry.getKey();
            BigDecimal value = entry.getValue();
            List<IControlParam> controlParams = _controlParamMap.get(dataKey);
            if (controlParams.isEmpty()) {
                continue;
            }
            IControlParam controlParam = controlParams.get(0);

            // Keys that were not among the parentAmends keys have no split and keep their merged
            // value.
            String[] periodKeys = memberKeyMap.get(dataKey);
            if (periodKeys == null) {
                continue;
            }
            Map<String, BigDecimal> periodMap = itemPeriodMap.get(periodKeys[0]);
            if (periodMap == null) {
                continue;
            }
            String currPeriodNumber = periodKeys[1];
            //取期间值
            if (periodMap.get(currPeriodNumber) != null) {
                // The current period's amount from parentAmends replaces the detail amount, so a
                // parent key starts from its rolled-up total.
                value = periodMap.get(currPeriodNumber);
            }
            //累计期间
            List<List<String>> bgPeriods = controlParam.getBgPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                if (!periodMap.containsKey(periodNumber)) {
                    continue;
                }
                if (periodNumber.equals(currPeriodNumber)) {
                    continue;
                }

                // Without add-up, every other listed period that has an amount is added. With
                // add-up, only periods before the current one count, and only when month add-up is
                // on. E.g. with current P03 and periods P01..P04, add-up plus month add-up adds
                // P01 and P02; add-up without month add-up adds nothing.
                if (!controlParam.isAddup() || (controlParam.isAddup() && (controlParam.isMonthAddUp() && periodNumber.compareTo(currPeriodNumber) < 0))) {
                    value = value.add(periodMap.get(periodNumber));
                }

            }
            entry.setValue(value);
        }
        log.info("mergeAmends:" + JSON.toJSONString(mergeAmends));
    }

    /**
     * Splits a '!'-joined key into [all non-period segments, each followed by '!'; the period
     * number without its prefix], e.g. with prefix X_ the key a!X_P03!b gives ["a!b!", "P03"]. If
     * no segment has the prefix, the second element stays null; if several do, the last one wins.
     * The prefix is the Period dimension number for EB models and the BudgetPeriod number
     * otherwise.
     */
    private static String[] getPeriodKey(@NotNull String dataKey, boolean isEb) {
        String[] memberKeys = new String[2];
        StringBuilder tmpKeys = new StringBuilder();
        String[] dimKeys = dataKey.split("!");
        String periodStart;
        if (isEb) {
            periodStart = SysDimensionEnum.Period.getNumber() + "_";
        } else {
            periodStart = SysDimensionEnum.BudgetPeriod.getNumber() + "_";
        }
        for (String dimKey : dimKeys) {
            if (dimKey.startsWith(periodStart)) {
                memberKeys[1] = dimKey.substring(periodStart.length());
            } else {
                tmpKeys.append(dimKey).append("!");
            }
        }
        memberKeys[0] = tmpKeys.toString();
        return memberKeys;
    }


    /**
     * 分组控制的累计计算
     *
     * @param groupAmends 都为key累计的数据
     * @param groupParamMap         配置项(取第一个配置项)
     */
    public static void calcSumPeriodGroupAmount(@NotNull Map<String, BigDecimal> groupAmends,
                                                @NotNull Map<String, List<IControlParam>> groupParamMap) {
        if (groupAmends.isEmpty() || groupParamMap.isEmpty()) {
            return;
        }
        String periodKey = null;
        StringBuilder strKey = new StringBuilder();
        Map<String, Map<String, BigDecimal>> sunGroupAmends = Maps.newHashMapWithExpectedSize(groupAmends.size());
        Map<String, String> sunGroupKeyMap = Maps.newHashMapWithExpectedSize(groupAmends.size());
        // Group keys are '@'-joined and mark the period with the short number of either the
        // budget-period or the period dimension. Each key is split into a group key without its
        // period segment and the period, and amounts are grouped per group key in period order.
        for (Map.Entry<String, BigDecimal> entry : groupAmends.entrySet()) {
            String[] splitKeys = entry.getKey().split("@");
            strKey.setLength(0);
            for (String _splitKey : splitKeys) {
                String bgmPeriodPrex = SysDimensionEnum.BudgetPeriod.getShortNumber() + "_";
                String ebPeriodPrex = SysDimensionEnum.Period.getShortNumber() + "_";
                if (_splitKey.startsWith(bgmPeriodPrex)) {
                    periodKey = _splitKey.replaceFirst(bgmPeriodPrex, "");
                } else if (_splitKey.startsWith(ebPeriodPrex)) {
                    periodKey = _splitKey.replaceFirst(ebPeriodPrex, "");
                } else {
                    strKey.append(_splitKey).append("@");
                }
            }
            String groupKey = strKey.toString();
            Map<String, BigDecimal> periodMap = sunGroupAmends.computeIfAbsent(groupKey, f -> new TreeMap<>(String::compareTo));
            periodMap.put(periodKey, entry.getValue());
            // sunGroupKeyMap remembers each original key's group, so the second pass can find its
            // period map.
            sunGroupKeyMap.put(entry.getKey(), groupKey);
        }

        for (Map.Entry<String, BigDecimal> entry : groupAmends.entrySet()) {
            BigDecimal value = entry.getValue();
            String groupKey = sunGroupKeyMap.get(entry.getKey());
            Map<String, BigDecimal> periodMap = sunGroupAmends.get(groupKey);
            if (periodMap == null) {
                continue;
            }
            List<IControlParam> controlParams = groupParamMap.get(entry.getKey());
            if (controlParams == null || controlParams.isEmpty()) {
                continue;
            }

            IControlParam controlParam = controlParams.get(0);
            if (controlParam.getSetting() == null || controlParam.getSetting().isCurrPeriod()) {
                continue;
            }

            String currPeriodNumber;
            // The current period comes from the setting's own period member, not from the key.
            if (controlParam.getBizModel().isEBByModel()) {
                currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();
            } else {
                currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            }

            //取期间值
            if (periodMap.get(currPeriodNumber) != null) {
                value = periodMap.get(currPeriodNumber);
            }
            List<List<String>> bgPeriods = controlParam.getBgPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                if (!periodMap.containsKey(periodNumber)) {
                    continue;
                }
                if (periodNumber.equals(currPeriodNumber)) {
                    continue;
                }

                // With add-up, only periods that sort before the current one are added; the month
                // add-up flag is not consulted here. E.g. with current P03 and periods P01..P04,
                // add-up adds P01 and P02, and no add-up adds P01, P02 and P04.
                if (controlParam.isAddup() && periodNumber.compareTo(currPeriodNumber) >= 0) {
                    continue;
                }

                value = value.add(periodMap.get(periodNumber));

            }
            entry.setValue(value);
        }
        log.info("groupAmends:" + JSON.toJSONString(groupAmends));
    }

    /**
     * 按科目上级汇总金额
     * @param mergeAmends 都为key累计的数据
     * @param controlParamMap 配置项(取第一个配置项)
     * @param isEbModelMap 记录各key是否为EB模型
     */
    public static Map<String, BigDecimal> calcParentAmount(@NotNull Map<String, BigDecimal> mergeAmends,
                                                           @NotNull Map<String, List<IControlParam>> controlParamMap, @NotNull Map<String, Boolean> isEbModelMap) {
        // When there is nothing to roll up, the input map itself is returned, not a copy.
        if (mergeAmends.isEmpty() || controlParamMap.isEmpty()) {
            return mergeAmends;
        }
        // Starts from a copy, so every detail amount stays and parent totals are added on top.
        // mergeAmends keeps the detail values that each addition uses.
        Map<String, BigDecimal> parentAmends = new HashMap<>(mergeAmends);
        //主维度 提前计算主维度穿透的维度信息
        Map<Long, Set<String>> members = new HashMap<>();
        Set<String> subSet = null;
        Member member = null;
        for (List<IControlParam> params : controlParamMap.values()) {
            if (params == null || params.isEmpty()) {
                continue;
            }
            for (IControlParam param : params) {
                if (param.getBizModel() == null) {
                    continue;
                }
                subSet = members.computeIfAbsent(param.getBizModel().getId(), f -> new HashSet<>());
                for (Dimension dim : param.getBizModel().getDimensions()) {
                    if (dim == null) {
                        continue;
                    }
                    member = param.getMember(true, dim.getNumber());
                    if (member != null) {
                        subSet.add(dim.getNumber() + "_" + member.getNumber());
                    }
                }
            }
        }
        String dataKey = null;
        IControlParam param = null;
        IControlParam _param = null;
        Member accountMember = null;
        Member _accountMember = null;
        Set<String> parentKeys = null;
        boolean isAdd = true;
        boolean isIgn = false;
        for (Map.Entry<String, List<IControlParam>> entry : controlParamMap.entrySet()) {
            dataKey = entry.getKey();
            if (mergeAmends.get(dataKey) == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            param = entry.getValue().get(0);
            if (param.getBizModel() == null) {
                continue;
            }
            // Records the model type for the detail key. calcSumPeriodAmount reads this map to
            // pick the period prefix.
            isEbModelMap.put(dataKey, param.getBizModel().isEBByModel());

            accountMember = param.getMember(true, SysDimensionEnum.Account.getNumber());
            if (accountMember == null) {
                continue;
            }
            Long modelId = param.getBizModel().getId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            //跳过不参与合计
            kd.epm.eb.common.cache.impl.Member dimMember = modelCacheHelper.getMember(accountMember.getDimension().getNumber(), accountMember.getNumber());
            // Accounts that are not in the model cache, or whose own aggregation type is SKIP or
            // MULTI, contribute to no parent.
            if (dimMember == null || AggOprtEnum.SKIP.getSign().equals(dimMember.getAggType()) || AggOprtEnum.MULTI.getSign().equals(dimMember.getAggType())) {
                continue;
            }
            parentKeys = param.getParentMemberkeyByBudget(members);
            if (parentKeys == null || parentKeys.isEmpty()) {
                continue;
            }
            // For each parent key, the account number is taken from its account-dimension segment
            // (the last one if there are several). Keys without such a segment are skipped.
            for (String parentKey : parentKeys) {
                String pAccNumber = null;
                String[] parentmembers = parentKey.split("!");
                for (String p : parentmembers) {
                    if (!StringUtils.isEmpty(p) && p.startsWith(SysDimensionEnum.Account.getNumber() + "_")) {
                        pAccNumber = p.substring(SysDimensionEnum.Account.getNumber().length() + 1);
                    }
                }
                if (pAccNumber == null) {
                    continue;
                }
                // dimMember is reloaded from the detail account because the walk below moves it up
                // the tree for each parent key.
                dimMember = modelCacheHelper.getMember(accountMember.getDimension().getNumber(), accountMember.getNumber());
                isAdd = true;
                isIgn = false;
                if (dimMember == null) {
                    continue;
                }
                // Walks up from the detail account toward the parent key's account. It stops at
                // the target or at a root (empty or self parent), and marks the key ignored when
                // an ancestor, the target included, is missing or SKIP/MULTI. Reaching a root is
                // not marked ignored, so the amount is still applied. E.g. detail A (ADD) under
                // non-ADD B under target C: isAdd stays true at A and flips at B, so A's amount is
                // subtracted on C's key.
                while (true) {
                    if (StringUtils.isEmpty(dimMember.getParentNumber()) || dimMember.getNumber().equals(dimMember.getParentNumber())) {
                        break;
                    }
                    if (pAccNumber.equals(dimMember.getNumber())) {
                        break;
                    }
                    // The sign flips at each member below the target whose type is not ADD. For
                    // example, ADD then non-ADD gives subtract, and two non-ADD levels cancel back to add.
                    isAdd = (isAdd == AggOprtEnum.ADD.getSign().equals(dimMember.getAggType()));
                    dimMember = modelCacheHelper.getMember(accountMember.getDimension().getNumber(), dimMember.getParentNumber());
                    if (dimMember == null || AggOprtEnum.SKIP.getSign().equals(dimMember.getAggType()) || AggOprtEnum.MULTI.getSign().equals(dimMember.getAggType())) {
                        isIgn = true;
                        break;
                    }
                    if (pAccNumber.equals(dimMember.getNumber())) {
                        break;
                    }
                }
                if (isIgn) {
                    continue;
                }
                // A parent key not yet present starts at zero. One that is also a detail key
                // starts from its own amount, and several details reaching the same parent
                // accumulate.
                BigDecimal value = parentAmends.get(parentKey);
                if (value == null) {
                    value = BigDecimal.ZERO;
                }
                if (isAdd) {
                    value = value.add(mergeAmends.get(dataKey));
                } else {
                    value = value.subtract(mergeAmends.get(dataKey));
                }
                parentAmends.put(parentKey, value);
                // Parent keys are flagged too, because calcSumPeriodAmount splits them when this
                // map is passed as its parentAmends.
                isEbModelMap.put(parentKey, param.getBizModel().isEBByModel());
            }
        }
        log.info("parentAmends:" + JSON.toJSONString(parentAmends));

        return parentAmends;
    }

    /**
     * 获取与当前明细除期间外维度相同的各期间金额
     *
     * @param param 控制参数
     * @param mergeAmends 金额明细
     * @return 期间与金额的对应
     */
    public static Map<String, BigDecimal> calcHasPeriodAmends(IControlParam param, Map<String, BigDecimal> mergeAmends) {
        Map<String, BigDecimal> periodValues = new HashMap<>();
        if (param == null || param.getBizModel() == null || mergeAmends == null || mergeAmends.isEmpty()) {
            return periodValues;
        }

        String dataKey = param.getMemberKeyByBudget();
        // The part up to and including the first '!' is taken as the model prefix, and only
        // entries starting with it are compared.
        String bizModelId = dataKey.substring(0, dataKey.indexOf("!") + 1);
        String[] periodKeys = getPeriodKey(dataKey, param.getBizModel().isEBByModel());
        if (periodKeys == null) {
            return periodValues;
        }
        for (Map.Entry<String, BigDecimal> entry : mergeAmends.entrySet()) {
            if (!entry.getKey().startsWith(bizModelId)) {
                continue;
            }
            String[] _periodKeys = getPeriodKey(entry.getKey(), param.getBizModel().isEBByModel());
            // Entries match when all their non-period segments equal this param's, so the result
            // has one amount per period of the same combination.
            if (_periodKeys == null || !periodKeys[0].equals(_periodKeys[0])) {
                continue;
            }
            if (!param.isEbByModel()) {
                periodValues.put(_periodKeys[1], entry.getValue());
            } else {
                // For EB models the period is keyed as 'year_period' using the param's year
                // member. When there is no year member, those entries are left out.
                Member year = param.getMember(false, SysDimensionEnum.Year.getNumber());
                if (year != null) {
                    periodValues.put(year.getNumber() + "_" + _periodKeys[1], entry.getValue());
                }
            }
        }
        return periodValues;
    }

    public static Map<String, BigDecimal> calcHasPeriodAmendsGroup(IControlParam param, Map<String, BigDecimal> groupAmends) {
        Map<String, BigDecimal> periodValues = new HashMap<>();
        if (param == null || param.getBizModel() == null || groupAmends == null || groupAmends.isEmpty()) {
            return periodValues;
        }
        return periodValues;
    }

    /**
     * 计算累计控制
     * @param mergeAdjustCheckAmends  都为key累计的数据
     * @param controlParamMap           配置项(取第一个配置项)
     */
    public static void calcSumAdjustCheckPeriodAmount(@NotNull Map<String, BigDecimal> mergeAdjustCheckAmends,
                                           @NotNull Map<String, List<IControlParam>> controlParamMap) {
        if (mergeAdjustCheckAmends.isEmpty() || controlParamMap.isEmpty()) {
            return;
        }
        Map<String, String[]> memberKeyMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
        Map<String, Map<String, BigDecimal>> itemPeriodMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
        //主维度明细及期间返回
        for (Map.Entry<String, BigDecimal> entry : mergeAdjustCheckAmends.entrySet()) {
            String dataKey = entry.getKey();
            List<IControlParam> controlParams = controlParamMap.get(dataKey);
            if (controlParams.isEmpty()) {
                continue;
            }
            // Uses the same split as calcSumPeriodAmount, but periods are grouped from this map
            // itself and the model type comes from each key's first setting. No parent totals or
            // flag map are involved.
            String[] periodKeys = memberKeyMap.computeIfAbsent(dataKey, f -> getPeriodKey(dataKey, controlParams.get(0).getBizModel().isEBByModel()));
            Map<String, BigDecimal> periodMap = itemPeriodMap.computeIfAbsent(periodKeys[0], f -> new TreeMap<>(String::compareTo));
            periodMap.put(periodKeys[1], entry.getValue());
        }
        log.info("memberKeyMap:" + JSON.toJSONString(memberKeyMap));
        log.info("itemPeriodMap:" + JSON.toJSONString(itemPeriodMap));

        for (Map.Entry<String, BigDecimal> entry : mergeAdjustCheckAmends.entrySet()) {
            String dataKey = entry.getKey();
            // Each value starts from its own amount: no missing periods are filled in and no
            // current-period value is substituted.
            BigDecimal value = entry.getValue();
            List<IControlParam> controlParams = controlParamMap.get(dataKey);
            if (controlParams.isEmpty()) {
                continue;
            }

            IControlParam controlParam = controlParams.get(0);
            if (controlParam.getSetting() == null || controlParam.getSetting().isCurrPeriod()) {
                continue;
            }

            String[] periodKeys = memberKeyMap.get(dataKey);
            if (periodKeys == null) {
                continue;
            }
            Map<String, BigDecimal> periodMap = itemPeriodMap.get(periodKeys[0]);
            if (periodMap == null) {
                continue;
            }
            String currPeriodNumber = periodKeys[1];
            //累计期间
            List<List<String>> bgPeriods = controlParam.getBgPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                if (!periodMap.containsKey(periodNumber)) {
                    continue;
                }
                if (periodNumber.equals(currPeriodNumber)) {
                    continue;
                }

                // The same rule as in calcSumPeriodAmount, written as a skip: with add-up, a
                // period is added only when month add-up is on and it sorts before the current
                // one.
                if (controlParam.isAddup() && (!controlParam.isMonthAddUp() || periodNumber.compareTo(currPeriodNumber) >= 0)) {
                    continue;
                }

                value = value.add(periodMap.get(periodNumber));

            }
            entry.setValue(value);
        }
        log.info("mergeAdjustCheckAmends:" + JSON.toJSONString(mergeAdjustCheckAmends));
    }

    /**
     * 计算累计控制
     * @param groupAdjustCheckAmends  都为key累计的数据
     * @param groupParamMap             配置项(取第一个配置项)
     */
    public static void calcSumAdjustCheckPeriodPeriodGroupAmount(@NotNull Map<String, BigDecimal> groupAdjustCheckAmends,
                                                  @NotNull Map<String, List<IControlParam>> groupParamMap) {
        if (groupAdjustCheckAmends.isEmpty() || groupParamMap.isEmpty()) {
            return;
        }
        String periodKey = null;
        StringBuilder strKey = new StringBuilder();
        Map<String, Map<String, BigDecimal>> sunGroupAmends = Maps.newHashMapWithExpectedSize(groupAdjustCheckAmends.size());
        Map<String, String> sunGroupKeyMap = Maps.newHashMapWithExpectedSize(groupAdjustCheckAmends.size());

        // Keys are split as in calcSumPeriodGroupAmount, with the period marked by a short
        // dimension number.
        for (Map.Entry<String, BigDecimal> entry : groupAdjustCheckAmends.entrySet()) {
            String[] splitKeys = entry.getKey().split("@");
            strKey.setLength(0);
            for (String _splitKey : splitKeys) {
                String bgmPeriodPrex = SysDimensionEnum.BudgetPeriod.getShortNumber() + "_";
                String ebPeriodPrex = SysDimensionEnum.Period.getShortNumber() + "_";
                if (_splitKey.startsWith(bgmPeriodPrex)) {
                    periodKey = _splitKey.replaceFirst(bgmPeriodPrex, "");
                } else if (_splitKey.startsWith(ebPeriodPrex)) {
                    periodKey = _splitKey.replaceFirst(ebPeriodPrex, "");
                } else {
                    strKey.append(_splitKey).append("@");
                }
            }
            String groupKey = strKey.toString();
            Map<String, BigDecimal> periodMap = sunGroupAmends.computeIfAbsent(groupKey, f -> new TreeMap<>(String::compareTo));
            periodMap.put(periodKey, entry.getValue());
            sunGroupKeyMap.put(entry.getKey(), groupKey);
        }

        for (Map.Entry<String, BigDecimal> entry : groupAdjustCheckAmends.entrySet()) {
            BigDecimal value = entry.getValue();
            String groupKey = sunGroupKeyMap.get(entry.getKey());
            Map<String, BigDecimal> periodMap = sunGroupAmends.get(groupKey);
            if (periodMap == null) {
                continue;
            }
            List<IControlParam> controlParams = groupParamMap.get(entry.getKey());
            if (controlParams == null || controlParams.isEmpty()) {
                continue;
            }

            IControlParam controlParam = controlParams.get(0);
            if (controlParam.getSetting() == null || controlParam.getSetting().isCurrPeriod()) {
                continue;
            }

            String currPeriodNumber;
            if (controlParam.getBizModel().isEBByModel()) {
                currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();
            } else {
                currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            }

            // The value starts from the entry's own amount. Unlike calcSumPeriodGroupAmount, the
            // add-up test here also requires month add-up.
            List<List<String>> bgPeriods = controlParam.getBgPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                if (!periodMap.containsKey(periodNumber)) {
                    continue;
                }
                if (periodNumber.equals(currPeriodNumber)) {
                    continue;
                }

                if (controlParam.isAddup() && (!controlParam.isMonthAddUp() || periodNumber.compareTo(currPeriodNumber) >= 0)) {
                    continue;
                }

                value = value.add(periodMap.get(periodNumber));

            }
            entry.setValue(value);
        }
        log.info("groupAdjustCheckAmends:" + JSON.toJSONString(groupAdjustCheckAmends));
    }


}
