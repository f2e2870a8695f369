/*
 * Finds, for each budget-control parameter of a document, the control rule from the rule main
 * entity that applies, and stores it on the parameter as a BgControlSetting. queryControlRule
 * makes one query for every rule of the model whose account lies on any parameter's account path.
 * It keeps only rules allotted to an org on some parameter's org path, and indexes them by org
 * number, then account number. The two getRule overloads walk the org path and the account path
 * from the leaf upward. They prefer the valid rule that matches the most user-defined dimension
 * members, then a plain account rule, and last the model's default rule. Any group number met
 * along the way leads to a second load of every rule in those groups.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * @Description 精细控制规则工具类
 */
public class BgControlRuleUtils
{
    private static final Log log = LogFactory.getLog(BgControlRuleUtils.class);

    /**
     * Fields read for a rule: header values, its group, its account, and for each of seven
     * user-defined dimension slots the member number, the member name and the dimension id. The
     * getRuleMember methods read the slots by these same names.
     */
    public static final String RULE_FIELDS = "id, periodclassify, controltype, coefficient, isbeyond, effectivedate, invaliddate, createdate, illustrate, "
        + "group.id, group.groupname, group.groupseq, accounts.account.id, accounts.account.name, accounts.account.number, "
        + "dimentions.id, dimentions.userdefined1.number, dimentions.userdefined1.name, dimentions.userdefined2.number, dimentions.userdefined2.name, dimentions.userdefined3.number, dimentions.userdefined3.name, "
        + "dimentions.userdefined4.number, dimentions.userdefined4.name, dimentions.userdefined5.number, dimentions.userdefined5.name, dimentions.userdefined6.number, dimentions.userdefined6.name, "
        + "dimentions.userdefined7.number, dimentions.userdefined7.name, "
        + "dimentions.userdefineddimid1, dimentions.userdefineddimid2, dimentions.userdefineddimid3, dimentions.userdefineddimid4, "
        + "dimentions.userdefineddimid5, dimentions.userdefineddimid6, dimentions.userdefineddimid7";

    /**
     * Returns a new instance on every call; the class holds no instance fields, so instances carry
     * no state between calls.
     */
    public static BgControlRuleUtils getInterface()
    {
        return new BgControlRuleUtils();
    }

    /**
     * Fills in the setting of each parameter in place and returns nothing. It does nothing when
     * the data or the parameters are null or empty. It throws KDBizException when a parameter
     * finds no rule, the model has no default rule and the parameter is not an adjust check.
     */
    public void queryControlRule(BgControlData controlData, Collection<IControlParam> controlParams)
    {
        if (controlData == null || controlParams == null || controlParams.isEmpty())
        {
            return;
        }
        String accountNum = null;
        String[] tmpNums = null;
        Set<String> bgAccountNums = new HashSet<String>();
        Set<String> orgUnitNums = new HashSet<String>();
        for (IControlParam controlParam : controlParams)
        {
            // Long numbers are ancestor paths joined by '!', so splitting yields every level. For
            // example, an org long number A!A01!A0101 adds A, A01 and A0101, so rules allotted to
            // a parent org can be found.
            tmpNums = controlParam.getOrgUnit(true)
                .getLongNumber()
                .split("!");
            if (tmpNums != null)
            {
                for (String number : tmpNums)
                {
                    orgUnitNums.add(number);
                }
            }
            // The budget account (getAccount(true)) and the account from getAccount(false) share
            // one set, because this one rule query serves both lookups made below.
            tmpNums = controlParam.getAccount(true)
                .getLongNumber()
                .split("!");
            if (tmpNums != null)
            {
                for (String number : tmpNums)
                {
                    bgAccountNums.add(number);
                }
            }
            tmpNums = controlParam.getAccount(false)
                .getLongNumber()
                .split("!");
            if (tmpNums != null)
            {
                for (String number : tmpNums)
                {
                    bgAccountNums.add(number);
                }
            }
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", controlData.getBizModel()
            .getId()));
        // When the model is not an EB model, rules are also limited to its control business model.
        if (!controlData.getBizModel()
            .isEBByModel())
        {
            builder.add(new QFilter("bussmodel", "=", controlData.getBizModel()
                .getControlBusModelId()));
        }
        builder.add(new QFilter("accounts.account.number", "in", bgAccountNums));
        // Index: org number, then account number, then the rules assigned to that account and
        // allotted to that org. A rule allotted to several orgs appears under each of them.
        Map<String, Map<String, List<DynamicObject>>> ruleMap = new HashMap<String, Map<String, List<DynamicObject>>>();
        Map<String, List<DynamicObject>> orgRuleMap = null;
        List<DynamicObject> rules = null;
        DynamicObject defaultRule = null;
        DynamicObjectCollection ruleObjs = QueryServiceHelper.query("eb_bgcontrolrulemain",
            "id, periodclassify, controltype, coefficient, isbeyond, effectivedate, invaliddate, createdate, illustrate, "
                + "group.id, group.groupname, group.groupseq, accounts.account.id, accounts.account.name, accounts.account.number, "
                + "dimentions.id, dimentions.userdefined1.number, dimentions.userdefined1.name, dimentions.userdefined2.number, dimentions.userdefined2.name, dimentions.userdefined3.number, dimentions.userdefined3.name, "
                + "dimentions.userdefined4.number, dimentions.userdefined4.name, dimentions.userdefined5.number, dimentions.userdefined5.name, dimentions.userdefined6.number, dimentions.userdefined6.name, "
                + "dimentions.userdefined7.number, dimentions.userdefined7.name, "
                + "dimentions.userdefineddimid1, dimentions.userdefineddimid2, dimentions.userdefineddimid3, dimentions.userdefineddimid4, "
                + "dimentions.userdefineddimid5, dimentions.userdefineddimid6, dimentions.userdefineddimid7",
            builder.toArrays());
        if (ruleObjs != null && !ruleObjs.isEmpty())
        {
            // 查询规则分配组织数据
            Set<Long> ruleIds = new HashSet<Long>();
            Map<Long, Set<String>> ruleOrgNums = new HashMap<Long, Set<String>>();
            Set<String> orgNums = null;
            for (DynamicObject rule : ruleObjs)
            {
                ruleIds.add(rule.getLong("id"));
            }
            builder = new QFBuilder();
            // Allotment rows are limited to orgs on the parameters' paths, so a rule with no such
            // org never enters ruleMap and cannot be chosen.
            builder.add(new QFilter("allotedorg.number", "in", orgUnitNums));
            builder.add(new QFilter("controlrulemainid", "in", ruleIds));
            // 查询规则分配组织
            try (DataSet rst = QueryServiceHelper.queryDataSet("queryRuleDistOrgs",
                "eb_ocntrolrule_allotorg", "controlrulemainid, allotedorg.number", builder.toArrays(), null))
            {
                Row row = null;
                while (rst.hasNext())
                {
                    row = rst.next();
                    // Groups the allotted org numbers by rule id; repeated org numbers collapse in
                    // the set.
                    orgNums = ruleOrgNums.computeIfAbsent(row.getLong("controlrulemainid"), f -> new HashSet<String>());
                    orgNums.add(row.getString("allotedorg.number"));
                }
            }
            // 构建规则map
            for (DynamicObject rule : ruleObjs)
            {
                accountNum = rule.getString("accounts.account.number");
                orgNums = ruleOrgNums.get(rule.getLong("id"));
                if (orgNums != null)
                {
                    for (String orgNum : orgNums)
                    {
                        orgRuleMap = ruleMap.computeIfAbsent(orgNum, f -> new HashMap<String, List<DynamicObject>>());
                        rules = orgRuleMap.computeIfAbsent(accountNum, f -> new ArrayList<DynamicObject>());
                        rules.add(rule);
                    }
                }
            }
        }
        // Group sequence numbers above zero, taken from chosen rules; zero or below means the rule
        // has no group.
        Set<Integer> groupNos = new HashSet<Integer>();
        int groupNo = 0;
        // 解析单据分录控制数据
        for (IControlParam controlParam : controlParams)
        {
            // The first lookup uses the budget account, and its result becomes the parameter's
            // main setting.
            DynamicObject rule = getRule(controlData.getBizModel()
                .getDimensions(), controlParam, ruleMap, true);
            if (rule != null)
            {
                controlParam.setSetting(BgControlSetting.loadFromDynamicobject(rule));
                groupNo = controlParam.getSetting()
                    .getGroupNo();
                if (groupNo > 0)
                {
                    groupNos.add(groupNo);
                }
            }
            else if (defaultRule == null)
            {
                // The default rule is queried only when no rule matched and none has been loaded
                // yet. Once found, it is reused for later parameters. While the query keeps
                // returning null, it runs again for each later unmatched parameter.
                defaultRule = queryDefaultRule(controlData.getBizModel()
                    .getId());
                if (defaultRule == null)
                {
                    // 调整检查时不抛出异常，仅标记无默认规则
                    if (!controlParam.getAdjustCheckFlag())
                    {
                        // Outside adjust checks, a missing default rule stops the whole call.
                        // During an adjust check the parameter is only flagged, and its setting is
                        // left unset.
                        throw new KDBizException(ResourceUtils.notDefaultRule(controlData.getBizModel()));
                    }
                    controlParam.setAdjustCheckNoDefaultSetting(true);
                }
                else
                {
                    controlParam.setSetting(BgControlSetting.loadFromDynamicobject(defaultRule));
                }
            }
            else
            {
                // Reuses the default rule already loaded for an earlier parameter.
                controlParam.setSetting(BgControlSetting.loadFromDynamicobject(defaultRule));
            }
            // The second lookup uses the account from getAccount(false) under the same org path.
            // Its setting is kept only when it belongs to a group; it goes into the parameter's
            // actual-parent group list and never replaces the main setting.
            rule = getRule(controlData.getBizModel()
                .getDimensions(), controlParam, ruleMap, false);
            if (rule != null)
            {
                BgControlSetting setting = BgControlSetting.loadFromDynamicobject(rule);
                groupNo = setting.getGroupNo();
                if (groupNo > 0)
                {
                    groupNos.add(groupNo);
                    controlParam.getActParentGroupSetting()
                        .add(setting);
                }
            }
        }
        // When any group was met, every rule of those groups in the model is loaded. This lets
        // group checks see sibling rules that are not on the parameter's own paths.
        if (!groupNos.isEmpty())
        {
            Map<Integer, List<BgControlSetting>> groupRuleMap = new HashMap<Integer, List<BgControlSetting>>();
            List<BgControlSetting> _rules = null;
            builder = new QFBuilder();
            builder.add(new QFilter("model", "=", controlData.getBizModel()
                .getId()));
            if (!controlData.getBizModel()
                .isEBByModel())
            {
                builder.add(new QFilter("bussmodel", "=", controlData.getBizModel()
                    .getControlBusModelId()));
            }
            builder.add(new QFilter("group.groupseq", "in", groupNos));
            ruleObjs = QueryServiceHelper.query("eb_bgcontrolrulemain",
                "id, periodclassify, controltype, coefficient, isbeyond, effectivedate, invaliddate, createdate, illustrate, "
                    + "group.id, group.groupname, group.groupseq, accounts.account.id, accounts.account.name, accounts.account.number, "
                    + "dimentions.id, dimentions.userdefined1.number, dimentions.userdefined1.name, dimentions.userdefined2.number, dimentions.userdefined2.name, dimentions.userdefined3.number, dimentions.userdefined3.name, "
                    + "dimentions.userdefined4.number, dimentions.userdefined4.name, dimentions.userdefined5.number, dimentions.userdefined5.name, dimentions.userdefined6.number, dimentions.userdefined6.name, "
                    + "dimentions.userdefined7.number, dimentions.userdefined7.name, "
                    + "dimentions.userdefineddimid1, dimentions.userdefineddimid2, dimentions.userdefineddimid3, dimentions.userdefineddimid4, "
                    + "dimentions.userdefineddimid5, dimentions.userdefineddimid6, dimentions.userdefineddimid7",
                builder.toArrays());
            if (ruleObjs != null && !ruleObjs.isEmpty())
            {
                for (DynamicObject ruleObj : ruleObjs)
                {
                    // Buckets settings by group sequence number. For example, rules with groupseq
                    // 3, 3 and 5 give {3: two settings, 5: one setting}.
                    groupNo = ruleObj.getInt("group.groupseq");
                    _rules = groupRuleMap.get(groupNo);
                    if (_rules == null)
                    {
                        _rules = new ArrayList<BgControlSetting>();
                        groupRuleMap.put(groupNo, _rules);
                    }
                    _rules.add(BgControlSetting.loadFromDynamicobject(ruleObj));
                }
                for (IControlParam controlParam : controlParams)
                {
                    // The same map instance goes to every parameter whose own main setting has a
                    // group. Parameters whose group came only from the second lookup, or that have
                    // no setting, receive no map.
                    groupNo = controlParam.getSetting() == null ? 0 : controlParam.getSetting()
                        .getGroupNo();
                    if (groupNo > 0)
                    {
                        controlParam.setGroupRuleMap(groupRuleMap);
                    }
                }
            }
        }
    }

    /**
     * Walks the org path from the org itself up to the root and returns the first rule found. For
     * A!A01!A0101 it tries A0101, then A01, then A, so a rule allotted to a closer org wins. The
     * org always comes from getOrgUnit(true); isBudget only picks the account.
     */
    private DynamicObject getRule(Collection<Dimension> dimensions, IControlParam controlParam,
        Map<String, Map<String, List<DynamicObject>>> ruleMap, boolean isBudget)
    {
        if (dimensions == null || controlParam == null || ruleMap == null)
        {
            return null;
        }
        DynamicObject rule = null;
        Member orgUnit = controlParam.getOrgUnit(true);
        Member account = controlParam.getAccount(isBudget);
        log.info("budget-control-log : -rule-orgUnit-" + orgUnit.getLongNumber());
        log.info("budget-control-log : -rule-account-" + account.getLongNumber());
        Map<String, List<DynamicObject>> orgRuleMap = null;
        String[] orgNumbers = orgUnit.getLongNumber()
            .split("!");
        for (int i = orgNumbers.length - 1; i >= 0 && rule == null; i--)
        {
            orgRuleMap = ruleMap.get(orgNumbers[i]);
            if (orgRuleMap != null)
            {
                rule = getRule(dimensions, controlParam, account, orgRuleMap);
            }
        }
        return rule;
    }

    /**
     * Picks a rule from one org's index by walking the account path from leaf to root. A
     * time-valid rule wins when all its user-defined members equal the parameter's and it matches
     * more dimensions than the best so far. The first valid rule with no user-defined member at
     * all is kept as a fallback. The walk goes on to parent accounts, and the best count carries
     * over from level to level.
     */
    private DynamicObject getRule(Collection<Dimension> dimensions, IControlParam controlParam, Member account,
        Map<String, List<DynamicObject>> orgRuleMap)
    {
        if (dimensions == null || controlParam == null || account == null || orgRuleMap == null)
        {
            return null;
        }
        DynamicObject rule = null;
        List<DynamicObject> rules = null;
        DynamicObject acctRule = null;

        String userDefNumber = null;
        String memberNum = null;
        boolean hasExtDim = false;
        boolean hasRule = false;
        boolean ruleHasExt = false; // 规则维度是否包含用户自定义维度
        int extDimSize = 0;
        int oldDimSize = 0;

        // For example, with account 6601!660101 the rules under 660101 are examined first, then
        // those under 6601.
        String[] tmpNums = account.getLongNumber()
            .split("!");
        for (int i = tmpNums.length - 1; i >= 0; i--)
        {
            rules = orgRuleMap.get(tmpNums[i]);
            if (rules != null)
            {
                for (DynamicObject _rule : rules)
                {
                    // Flags are reset for each rule; hasRule starts true and turns false on the
                    // first member mismatch.
                    hasExtDim = false;
                    ruleHasExt = false;
                    hasRule = true;
                    extDimSize = 0;
                    // A rule outside its effective window is ignored completely, both as a
                    // candidate and as the account fallback.
                    if (!inclusiveTime(_rule, controlParam.getBizTime()))
                    {
                        continue;
                    }
                    for (Dimension dimension : dimensions)
                    {
                        // Only dimensions the helper reports as user-defined take part in
                        // matching.
                        if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension))
                        {
                            continue;
                        }
                        // The rule's own slot for this dimension id is read first. When that slot
                        // is empty, the field the control scheme maps to the dimension is tried. A
                        // dimension with no value either way takes no part in the match.
                        if (!StringUtils.isEmpty(userDefNumber = getRuleMember(_rule, dimension)))
                        {

                        }
                        else if (StringUtils.isEmpty(userDefNumber = getRuleMember(controlParam.getBizModel(),
                            controlParam.getControlScheme(), _rule, dimension)))
                        {
                            continue;
                        }
                        if (!StringUtils.isNotEmpty(userDefNumber))
                        {
                            continue;
                        }
                        hasExtDim = true;
                        // A dimension the parameter has no member for is skipped: it is not
                        // counted and does not reject the rule.
                        Member member = controlParam.getMember(true, dimension.getNumber());
                        if (member == null)
                        {
                            continue;
                        }
                        memberNum = member.getNumber();
                        log.info(
                            "budget-control-log : " + dimension.getNumber() + "-" + userDefNumber + "/" + memberNum);
                        // Any mismatch rejects the rule. The break leaves extDimSize partly
                        // counted, but hasRule being false keeps the rule out.
                        if (!memberNum.equals(userDefNumber))
                        {
                            hasRule = false;
                            break;
                        }
                        extDimSize++;

                    }
                    // A rule that matched no dimension still holds member numbers if any of its
                    // seven slots is filled. Such a rule is neither a fallback nor a candidate, so
                    // it is never chosen.
                    if (!hasExtDim && _rule != null)
                    {
                        // 未匹配到自定义维度时，检查规则本身是否设置了自定义维度
                        for (int iRuleDim = 1; iRuleDim <= 7; iRuleDim++)
                        {
                            if (StringUtils.isNotEmpty(_rule.getString("dimentions.userdefined" + iRuleDim + ".number")))
                            {
                                ruleHasExt = true;
                                break;
                            }
                        }
                    }
                    // Only the first account-only rule is kept, in the list order of the rule
                    // query; it is never replaced at later levels.
                    if (acctRule == null && !hasExtDim && !ruleHasExt)
                    {
                        log.info("budget-control-log : acctRule = " + JSONUtils.toString(_rule));
                        acctRule = _rule;
                    }
                    // The strict comparison keeps the first rule among those with equal counts.
                    // For example, rules matching 1, 2 and 2 dimensions select the first rule with
                    // two matches. A rule whose members were all missing counts 0 and never
                    // passes, because oldDimSize starts at 0.
                    if (hasExtDim && hasRule && extDimSize > oldDimSize)
                    {
                        log.info("budget-control-log : oldDimSize = " + oldDimSize + " extDimSize = " + extDimSize
                            + " Rule = " + JSONUtils.toString(_rule));
                        rule = _rule;
                        oldDimSize = extDimSize;
                    }
                }
                // The fallback is applied per level, with oldDimSize still 0. So a parent-account
                // rule matching one or more dimensions later replaces a child-level account-only
                // rule.
                if (rule == null && acctRule != null)
                {
                    log.info("budget-control-log :  use acctRule = " + JSONUtils.toString(acctRule));
                    rule = acctRule;
                }
            }
        }
        return rule;
    }

    /**
     * Both bounds are inclusive. With effective time D1 and invalid time D2, business times D1 and
     * D2 pass, and anything before D1 or after D2 fails. A null business time fails every rule, so
     * only the default rule, which is not time-checked, can then apply.
     */
    private boolean inclusiveTime(DynamicObject rule, Date bizTime)
    {
        if (rule == null || bizTime == null)
        {
            return false;
        }
        boolean inclusive = true;
        Date effectiveDate = rule.getDate("effectivedate");
        Date invalidDate = rule.getDate("invaliddate");
        if (effectiveDate == null && invalidDate == null)
        {
            return true;
        }
        if (effectiveDate != null && bizTime.before(effectiveDate))
        {
            inclusive = false;
        }
        if (invalidDate != null && invalidDate.before(bizTime))
        {
            inclusive = false;
        }
        return inclusive;
    }

    /**
     * Loads the model's rule flagged isdefault '1' through loadSingleFromCache, with the same
     * fields as the main query. Unlike queryControlRule, it filters by model only, not by business
     * model. The caller treats null as the model having no default rule. Because the method is
     * protected, a subclass can override it.
     */
    protected DynamicObject queryDefaultRule(long modelId)
    {
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model.id", "=", modelId));
        builder.add(new QFilter("isdefault", "=", '1'));
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("eb_bgcontrolrulemain",
            "id, periodclassify, controltype, coefficient, isbeyond, effectivedate, invaliddate, createdate, illustrate, "
                + "group.id, group.groupname, group.groupseq, accounts.account.id, accounts.account.name, accounts.account.number, "
                + "dimentions.id, dimentions.userdefined1.number, dimentions.userdefined1.name, dimentions.userdefined2.number, dimentions.userdefined2.name, dimentions.userdefined3.number, dimentions.userdefined3.name, "
                + "dimentions.userdefined4.number, dimentions.userdefined4.name, dimentions.userdefined5.number, dimentions.userdefined5.name, dimentions.userdefined6.number, dimentions.userdefined6.name, "
                + "dimentions.userdefined7.number, dimentions.userdefined7.name, "
                + "dimentions.userdefineddimid1, dimentions.userdefineddimid2, dimentions.userdefineddimid3, dimentions.userdefineddimid4, "
                + "dimentions.userdefineddimid5, dimentions.userdefineddimid6, dimentions.userdefineddimid7",
            builder.toArrays());
        return obj;

    }

    /**
     * Scans slots 1 to 7 and returns the member number of the first slot whose dimension id equals
     * the given dimension's id. For example, if userdefineddimid3 holds that id, the result is
     * dimentions.userdefined3.number. Returns null when no slot matches or an argument is null.
     */
    public static String getRuleMember(DynamicObject rule, Dimension dimension)
    {
        if (rule == null || dimension == null)
        {
            return null;
        }
        Long dimId = null;
        for (int i = 1; i <= 7; i++)
        {
            dimId = rule.getLong("dimentions.userdefineddimid" + i);
            if (dimId != null && dimId.compareTo(dimension.getId()) == 0)
            {
                return rule.getString("dimentions.userdefined" + i + ".number");
            }
        }
        return null;
    }

    /**
     * Used when the rule's own slots do not name the dimension. It asks
     * BgControlUtils.getUserDefined for the field the control scheme binds to the dimension and
     * builds dimentions.<field>.number. It reads that value only if the rule's entity type has a
     * property under that key, and returns null otherwise.
     */
    public static String getRuleMember(BizModel bizModel, BgControlScheme controlScheme, DynamicObject rule,
        Dimension dimension)
    {
        if (bizModel == null || controlScheme == null || rule == null || dimension == null)
        {
            return null;
        }
        String userDefined = BgControlUtils.getUserDefined(bizModel, controlScheme, dimension);
        if (StringUtils.isNotEmpty(userDefined))
        {
            String fieldKey = "dimentions." + userDefined + ".number";
            if (rule.getDataEntityType()
                .getProperties()
                .get(fieldKey) != null)
            {
                return rule.getString(fieldKey);
            }
        }
        return null;
    }

}
