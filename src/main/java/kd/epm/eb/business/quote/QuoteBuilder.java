/*
 * Turns the members, period variables and views that a resource refers to into MemberQuoteDao
 * records, and wraps member ids into CheckQuote queries. The two list builders walk each dimension
 * number and resolve ordinary member numbers through the model cache's Dimension. They collect
 * '@'-prefixed numbers as variables, then match all of them at once against the cached
 * eb_periodvariable records to form a single VARIABLE record. buildView makes one VIEW record per
 * dimension it can find. The CheckQuote overloads fill view id 0 and type MEMBER when these are
 * not passed.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.model.Member;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds only static factory methods.
 */
public class QuoteBuilder {

    public QuoteBuilder() {
    }


    /**
     * Builds quote records from member objects that carry a range. Only the keys of quoteMembers
     * are read; the members come from quoteMembersByScope under the same key. Returns an empty
     * list when the cache has no model object. Each dimension with resolved ids gives one record
     * holding those ids and an id-to-range map. Variables from all dimensions are gathered into
     * one extra VARIABLE record.
     */
    public static List<MemberQuoteDao> build(@NotNull Long modelId,
                                             @NotNull Long datasetId,
                                             Map<String, Collection<String>> quoteMembers,
                                             Map<String, Collection<Member>> quoteMembersByScope,
                                             @NotNull MemberQuoteResourceEnum resource,
                                             @NotNull Long resourceId, IModelCacheHelper modelCacheHelper) {
        if (null == modelCacheHelper.getModelobj()) {
            return Collections.emptyList();
        }
        List<MemberQuoteDao> quotes = Lists.newLinkedList();
        // 1. 获取维度model
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
        //标识变量跳过单一判断
        boolean isVar = false;
        // Maps variable number to range; a later member with the same variable number overwrites
        // the earlier range.
        Map<String, Integer> varNumberRangeMap = Maps.newLinkedHashMap();
        // 2. 判断成员
        for (Map.Entry<String, Collection<String>> entry : quoteMembers.entrySet()) {
            String dimensionNumber = entry.getKey();
            Dimension dimension = dimensionMap.get(dimensionNumber);
            Collection<Member> members = quoteMembersByScope.get(dimensionNumber);
            // Only BudgetPeriod and Year strip an offset from variable numbers further down.
            boolean hasPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber)
                    || SysDimensionEnum.Year.getNumber().equals(dimensionNumber);
            Set<Long> memberIds = Sets.newLinkedHashSet();
            Map<Long, Integer> memberRangeMap = Maps.newLinkedHashMap();

            // The Entity fallback applies only when that dimension's scope is empty or absent. The
            // root is looked up with the Entity dimension number as its member number, and it gets
            // no entry in the range map.
            if (CollectionUtils.isEmpty(members) && StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimensionNumber)) {
                //如果没有选实体 默认记录实体根节点
                kd.epm.eb.common.cache.impl.Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber());
                memberIds.add(entityMember.getId());
            } else {
                for (Member quoteMember : members) {
                    String memberNumber = quoteMember.getNumber();
                    int range = quoteMember.getRange();

                    // A leading '@' marks a variable. On period dimensions the text is cut at the
                    // first '+', '-' or space, e.g. '@Cur+1' becomes '@Cur', so every offset of
                    // one variable resolves to the same number.
                    if (memberNumber.length() > 0 && memberNumber.charAt(0) == '@') {
                        // 判断是否为变量
                        isVar = true;
                        if (hasPeriod) {
                            memberNumber = memberNumber.split("[+\\- ]")[0];
                        }
                    }
                    // Variables skip the dimension lookup and are resolved later in one pass over
                    // the cached variables.
                    if (isVar) {
                        varNumberRangeMap.put(memberNumber, range);
                    } else {
                        // Numbers the dimension does not know are dropped without notice, so a
                        // dimension with no match produces no record.
                        kd.epm.eb.common.cache.impl.Member member = dimension.getMember(memberNumber);
                        if (member != null) {
                            memberIds.add(member.getId());
                            //成员和范围
                            memberRangeMap.put(member.getId(), quoteMember.getRange());
                        }
                    }
                    // Reset for each member so the variable flag never carries over to the next
                    // number.
                    isVar = false;
                }
            }
            // A dimension whose members were all variables or all unknown adds no record.
            if (CollectionUtils.isNotEmpty(memberIds))
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(),
                        memberIds, resource, resourceId, memberRangeMap));
        }
        Map<Long, Integer> varMemberRangeMap = Maps.newLinkedHashMap();
        if (!varNumberRangeMap.isEmpty()) {
            Set<Long> memberIds = Sets.newHashSetWithExpectedSize(varNumberRangeMap.size());
            Set<String> varNumbers = varNumberRangeMap.keySet();
            // Every cached period variable is scanned and matched by number; collected numbers
            // with no cached variable are ignored. The range is read from varNumberRangeMap, so
            // when two dimensions quote the same variable, the range put last wins.
            Map<Object, DynamicObject> _variables = BusinessDataServiceHelper.loadFromCache("eb_periodvariable",
                    "id, number", null);
            for (DynamicObject variable : _variables.values()) {
                if (varNumbers.contains(variable.getString("number"))) {
                    memberIds.add(variable.getLong("id"));
                    varMemberRangeMap.put(variable.getLong("id"), varNumberRangeMap.get(variable.getString("number")));
                }
            }
            if (!memberIds.isEmpty()) {
                //variable
                MemberQuoteDao quote = new MemberQuoteDao(modelId, 0L, 0L, memberIds, resource, resourceId, varMemberRangeMap);
                quote.setMemberType(MemberTypeEnum.VARIABLE);
                quotes.add(quote);
            }
        }
        return quotes;
    }


    /**
     * Follows the same flow as the range-aware build, but member numbers come straight from the
     * values of quoteMembers and no ranges are recorded. There is no Entity-root fallback here: an
     * empty list for a dimension simply adds nothing. The linked sets drop duplicates and keep
     * first-seen order.
     */
    public static List<MemberQuoteDao> build(@NotNull Long modelId,
                                             @NotNull Long datasetId,
                                             Map<String, Collection<String>> quoteMembers,
                                             @NotNull MemberQuoteResourceEnum resource,
                                             @NotNull Long resourceId, IModelCacheHelper modelCache) {
        if (null == modelCache.getModelobj()) {
            return Collections.emptyList();
        }
        List<MemberQuoteDao> quotes = Lists.newLinkedList();
        // 1. 获取维度model
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();
        //标识变量跳过单一判断
        boolean isVar = false;
        Set<String> varNumbers = Sets.newLinkedHashSet();
        // 2. 判断成员
        for (Map.Entry<String, Collection<String>> entry : quoteMembers.entrySet()) {
            String dimensionNumber = entry.getKey();
            Dimension dimension = dimensionMap.get(dimensionNumber);
            boolean hasPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber)
                    || SysDimensionEnum.Year.getNumber().equals(dimensionNumber);
            Set<Long> memberIds = Sets.newLinkedHashSet();
            for (String memberNumber : entry.getValue()) {
                if (memberNumber.length() > 0 && memberNumber.charAt(0) == '@') {
                    // 判断是否为变量
                    isVar = true;
                    if (hasPeriod) {
                        memberNumber = memberNumber.split("[+\\- ]")[0];
                    }
                }
                if (isVar) {
                    varNumbers.add(memberNumber);
                } else {
                    kd.epm.eb.common.cache.impl.Member member = dimension.getMember(memberNumber);
                    if (member != null) {
                        memberIds.add(member.getId());
                    }
                }
                isVar = false;
            }
            if (CollectionUtils.isNotEmpty(memberIds))
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(),
                        memberIds, resource, resourceId));
        }

        if (!varNumbers.isEmpty()) {

            Set<Long> memberIds = Sets.newHashSetWithExpectedSize(varNumbers.size());
            // Resolved as in the range-aware build, by matching each cached eb_periodvariable
            // number against the collected set.
            Map<Object, DynamicObject> _variables = BusinessDataServiceHelper.loadFromCache("eb_periodvariable",
                    "id, number", null);
            for (DynamicObject variable : _variables.values()) {
                if (varNumbers.contains(variable.getString("number"))) {
                    memberIds.add(variable.getLong("id"));
                }
            }
            if (!memberIds.isEmpty()) {
                //variable
                MemberQuoteDao quote = new MemberQuoteDao(modelId, 0L, 0L, memberIds, resource, resourceId);
                quote.setMemberType(MemberTypeEnum.VARIABLE);
                quotes.add(quote);
            }
        }
        return quotes;
    }
    /**
     * Makes one VIEW record per entry, holding that entry's single view id. Keys whose dimension
     * part is not in the model are skipped.
     */
    public static List<MemberQuoteDao> buildView(@NotNull Long modelId,
                                             @NotNull Long datasetId,
                                             @NotNull Map<String, Long> viewIds,
                                             @NotNull MemberQuoteResourceEnum resource,
                                             @NotNull Long resourceId, IModelCacheHelper modelCache) {
        if (null == modelCache.getModelobj()) {
            return Collections.emptyList();
        }
        List<MemberQuoteDao> quotes = Lists.newArrayListWithExpectedSize(viewIds.size());

        // 会计期间含视图时，截取出维度
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();
        for (Map.Entry<String, Long> view : viewIds.entrySet()) {
            String dimensionNumber = view.getKey();
            // A key such as 'Period_Q1' maps to dimension 'Period'; only the text before the first
            // underscore is used.
            if (dimensionNumber.indexOf('_') >= 0) {
                // split[0]为维度, split[1]为视图
                dimensionNumber = dimensionNumber.split("_")[0];
            }
            Dimension dimension = dimensionMap.get(dimensionNumber);
            if (dimension != null) {
                MemberQuoteDao quote = new MemberQuoteDao(modelId, datasetId, dimension.getId(),
                        view.getValue(), resource, resourceId);
                quote.setMemberType(MemberTypeEnum.VIEW);
                quotes.add(quote);
            }
        }
        return quotes;
    }

    /**
     * A single id is wrapped into a set and routed to the Set overload, which uses view id 0 and
     * type MEMBER.
     */
    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId,
                                   @NotNull Long memberId) {
        Set<Long> memberIds = new HashSet<>();
        memberIds.add(memberId);
        return build(modelId, dimensionId, memberIds);
    }

    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId,
                                   @NotNull Collection<Long> memberIds) {
        // The raw HashSet copy makes the call resolve to the more specific Set<Long> overload
        // instead of back to this one.
        return build(modelId, dimensionId, new HashSet(memberIds));
    }

    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId,
                                   @NotNull Set<Long> memberIds) {
        return build(modelId, dimensionId, 0L, memberIds, MemberTypeEnum.MEMBER);
    }

    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId,
                                   @NotNull Set<Long> memberIds, MemberQuoteResourceEnum resource) {
        return build(modelId, dimensionId, 0L, memberIds, MemberTypeEnum.MEMBER, resource);
    }

    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId,
                                   @NotNull Long memberId, @NotNull MemberTypeEnum memberTypeEnum) {
        Set<Long> memberIds = new HashSet<>();
        memberIds.add(memberId);
        return build(modelId, dimensionId, 0L, memberIds, memberTypeEnum);
    }


    /**
     * Builds directly with view id 0 and the given type, without a resource.
     */
    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId,
                                   @NotNull Set<Long> memberIds, @NotNull MemberTypeEnum memberType) {
        return new CheckQuote(modelId, dimensionId, 0L, memberIds, memberType);
    }

    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Long viewId,
                                   @NotNull Set<Long> memberIds, @NotNull MemberTypeEnum memberType) {
        return new CheckQuote(modelId, dimensionId, viewId, memberIds, memberType);
    }

    /**
     * Only calls that end here carry a resource. QuoteCheck later uses it to limit quote entries
     * to that source type.
     */
    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Long viewId,
                                   @NotNull Set<Long> memberIds, @NotNull MemberTypeEnum memberType, @NotNull MemberQuoteResourceEnum resourceEnum) {
        return new CheckQuote(modelId, dimensionId, viewId, memberIds, memberType, resourceEnum);
    }


}
