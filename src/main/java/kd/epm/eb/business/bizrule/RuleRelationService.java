/*
 * Derives relations between business rules, and between rules and report templates, from member
 * maps of dimension number to member numbers. overlap is the core test and is shared by the
 * successor check, template binding and template reassignment. Members match when their numbers
 * are equal or, given a model cache, when one long number extends the other. Template assignments
 * are stored as template-rule rows in eb_leafbizruletemplatedis, and a template's old rows are
 * deleted before new ones are saved.
 */
package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 业务规则之间、规则与模板之间的关系。
 * 规则左边（计算的单元格）与另一规则右边（引用的单元格）在各共同维度上有成员重叠（同一成员或上下级）时，后者是前者的后继；
 * 规则左边与模板引用的成员范围重叠时，规则分配给模板（eb_leafbizruletemplatedis）。
 */
public class RuleRelationService {

    private static final RuleRelationService INSTANCE = new RuleRelationService();

    public static RuleRelationService getInstance() {
        return INSTANCE;
    }

    /**
     * 补全右边引用：引用中没有的维度取规则左边的成员（引用的单元格与计算的单元格在这些维度上相同）
     */
    public List<RuleDto> rebuildRightMember(List<RuleDto> rules, IModelCacheHelper modelCache) {
        // Rules are changed in place and the same objects returned; each rule gets a fresh
        // right-member map, which is empty when it had none. Example: left {Entity:[A],
        // Account:[X]} and reference {Account:[Y]} give {Account:[Y], Entity:[A]}.
        List<RuleDto> result = new ArrayList<>(rules.size());
        for (RuleDto rule : rules) {
            Map<String, Map<String, Set<String>>> rebuilt = new LinkedHashMap<>();
            Map<String, Map<String, Set<String>>> rights = rule.getRightMembers();
            if (rights != null) {
                for (Map.Entry<String, Map<String, Set<String>>> ref : rights.entrySet()) {
                    // The copy keeps putIfAbsent from changing the rule's original reference map;
                    // dimensions already in the reference keep their members.
                    Map<String, Set<String>> members = new HashMap<>(ref.getValue());
                    if (rule.getLeftMembers() != null) {
                        for (Map.Entry<String, Set<String>> left : rule.getLeftMembers().entrySet()) {
                            members.putIfAbsent(left.getKey(), left.getValue());
                        }
                    }
                    rebuilt.put(ref.getKey(), members);
                }
            }
            rule.setRightMembers(rebuilt);
            result.add(rule);
        }
        return result;
    }

    /**
     * 后一规则是否读取前一规则计算的单元格：不相关为 Integer.MAX_VALUE，直接后继为 0，带期间偏移引用时为偏移量
     */
    public int isRuleSuccessor(RuleDto pre, RuleDto next, IModelCacheHelper modelCache) {
        // Each right-side reference of next is tested against pre's left side, and the first
        // overlap decides. The offset belongs to next as a whole: " -1 " gives -1, and a blank or
        // non-numeric offset gives 0.
        if (pre.getLeftMembers() == null || next.getRightMembers() == null) {
            return Integer.MAX_VALUE;
        }
        for (Map<String, Set<String>> ref : next.getRightMembers().values()) {
            if (overlap(pre.getLeftMembers(), ref, modelCache)) {
                String offset = next.getPeriodOffset();
                if (StringUtils.isBlank(offset)) {
                    return 0;
                }
                try {
                    return Integer.parseInt(offset.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * 规则左边与范围在共同维度上是否都有相同成员
     */
    public boolean checkRelate(Map<String, Set<String>> leftMembers, Map<String, Set<String>> scope) {
        // The null cache means only equal member numbers count here, with no parent-descendant
        // match.
        return overlap(leftMembers, scope, null);
    }

    /**
     * Needs a shared member in every dimension both maps name. Dimensions in only one map, or with
     * a null set, are skipped, so maps with no common dimension overlap; an empty set in a common
     * dimension fails. Example: {Entity:[A], Account:[X]} overlaps {Entity:[A, B]}.
     */
    private boolean overlap(Map<String, Set<String>> a, Map<String, Set<String>> b, IModelCacheHelper modelCache) {
        if (a == null || b == null) {
            return false;
        }
        for (Map.Entry<String, Set<String>> entry : a.entrySet()) {
            Set<String> other = b.get(entry.getKey());
            if (other == null || entry.getValue() == null) {
                continue;
            }
            boolean any = false;
            for (String member : entry.getValue()) {
                for (String otherMember : other) {
                    if (member.equals(otherMember) || related(modelCache, entry.getKey(), member, otherMember)) {
                        any = true;
                        break;
                    }
                }
                if (any) {
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /**
     * 两个成员是否上下级关系（按长编码）
     */
    private boolean related(IModelCacheHelper modelCache, String dimNumber, String number1, String number2) {
        // Without a model cache only equal numbers match.
        if (modelCache == null) {
            return false;
        }
        Member m1 = modelCache.getMember(dimNumber, number1);
        Member m2 = modelCache.getMember(dimNumber, number2);
        if (m1 == null || m2 == null || m1.getLongNumber() == null || m2.getLongNumber() == null) {
            return false;
        }
        // Example: long numbers A!B and A!B!C are related, but A!B and A!BC are not, because "!"
        // must follow the shorter long number.
        return m1.getLongNumber().startsWith(m2.getLongNumber() + "!") || m2.getLongNumber().startsWith(m1.getLongNumber() + "!");
    }

    /**
     * 体系所属业务模型中与模板维度成员相关的启用规则（规则左边与成员范围在共同维度上都有相同或上下级成员），
     * 放到 dto 的规则中；save 为真且有模板时，重新保存该模板的规则分配
     */
    public void bindRuleToOneTemplate(TemplateTaskDto dto, Long datasetId, boolean save) {
        // A missing dataset or a zero business model gives an empty rule list, so the dto gets no
        // rules, and with save the template's assignments are deleted and none are added.
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "businessmodel.id", new QFilter[] {new QFilter("id", "=", datasetId)});
        Set<Long> ruleIds = new LinkedHashSet<>();
        long bizModelId = dataset == null ? 0L : dataset.getLong("businessmodel.id");
        List<RuleDto> rules = bizModelId == 0L ? new ArrayList<>() : RuleService.getInstance().listRule(bizModelId, Boolean.TRUE, null);
        for (RuleDto rule : rules) {
            // A dto without dimension members takes every listed rule; otherwise members are
            // compared in each rule's own model cache.
            if (dto.getDimMembers() == null
                    || overlap(rule.getLeftMembers(), dto.getDimMembers(), ModelCacheContext.getOrCreate(rule.getModelId()))) {
                ruleIds.add(rule.getId());
            }
        }
        dto.setRuleIds(ruleIds);
        // Assignments are replaced wholesale: all rows of the template are deleted first, then one
        // row is saved per matched rule.
        if (save && IDUtils.isNotEmptyLong(dto.getTemplateId())) {
            DeleteServiceHelper.delete("eb_leafbizruletemplatedis", new QFilter[] {new QFilter("template", "=", dto.getTemplateId())});
            List<DynamicObject> rows = new ArrayList<>();
            for (Long ruleId : ruleIds) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_leafbizruletemplatedis");
                row.set("template", dto.getTemplateId());
                row.set("bizrule", ruleId);
                rows.add(row);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 规则所属的业务模型（规则集）
     */
    public long getBusinessmodelId(Long ruleId) {
        // Returns 0 when no rule with that id is found.
        DynamicObject rule = QueryServiceHelper.queryOne("eb_bizruleset", "bizctrlrange.id", new QFilter[] {new QFilter("id", "=", ruleId)});
        return rule == null ? 0L : rule.getLong("bizctrlrange.id");
    }

    /**
     * 模型下各业务模型重建规则图并重新分配模板
     */
    public void rebuild(Long modelId) {
        RuleGraphService.getInstance().updateGraphByModel(modelId);
    }

    /**
     * 旧数据升级：模型下每个业务模型的模板重新分配规则
     */
    public void updateOldData(Long modelId) {
        // Every business model of the model is reassigned in turn.
        for (DynamicObject bizModel : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[] {new QFilter("model", "=", modelId)})) {
            reassignRuleToTemplateByBizctrlrange(bizModel.getLong("id"));
        }
    }

    /**
     * 规则组中规则所在业务模型的模板重新分配规则
     */
    public void reassignRuleToTemplate(Long modelId, Long groupId) {
        // A set, so a business model shared by several rules of the group is reassigned only once.
        Set<Long> bizModelIds = new LinkedHashSet<>();
        for (DynamicObject rule : QueryServiceHelper.query("eb_bizruleset", "bizctrlrange.id",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("groupid", "=", groupId)})) {
            bizModelIds.add(rule.getLong("bizctrlrange.id"));
        }
        for (Long bizModelId : bizModelIds) {
            reassignRuleToTemplateByBizctrlrange(bizModelId);
        }
    }

    /**
     * 业务模型下的各模板（数据集属于该业务模型）重新分配规则：启用的规则左边与模板引用的成员范围重叠的分配给模板
     */
    public void reassignRuleToTemplateByBizctrlrange(Long bizModelId) {
        if (IDUtils.isEmptyLong(bizModelId)) {
            return;
        }
        Map<Long, Long> templateModels = new LinkedHashMap<>();
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id, model.id",
                new QFilter[] {new QFilter("dataset.businessmodel.id", "=", bizModelId)})) {
            templateModels.put(template.getLong("id"), template.getLong("model.id"));
        }
        // Without templates nothing is deleted or queried further.
        if (templateModels.isEmpty()) {
            return;
        }
        List<RuleDto> rules = RuleService.getInstance().listRule(bizModelId, Boolean.TRUE, null);
        Map<Long, Map<Long, Map<Long, Integer>>> quotes = MemberQuote.get().queryTemplateQuote(templateModels.keySet());
        // All assignments of these templates are deleted before matching, so a template that now
        // matches no rule ends with none.
        DeleteServiceHelper.delete("eb_leafbizruletemplatedis", new QFilter[] {new QFilter("template", "in", templateModels.keySet())});
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<Long, Long> template : templateModels.entrySet()) {
            // The template's model cache resolves its quoted members. A template without quotes
            // gets an empty scope, which overlap treats as matching every rule whose left side is
            // not null.
            Map<String, Set<String>> scope = templateScope(ModelCacheContext.getOrCreate(template.getValue()), quotes.get(template.getKey()));
            for (RuleDto rule : rules) {
                if (overlap(rule.getLeftMembers(), scope, ModelCacheContext.getOrCreate(template.getValue()))) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_leafbizruletemplatedis");
                    row.set("template", template.getKey());
                    row.set("bizrule", rule.getId());
                    rows.add(row);
                }
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 模板分配的规则
     */
    public List<Long> getTemplateRelationRuleWithNoVar(Long templateId) {
        // Returns the template's direct rules copied into a new list.
        return new ArrayList<>(RuleService.getInstance().getDirectRuleByTempId(templateId));
    }

    /**
     * 模板引用的成员范围：维度编码 -> 成员编码（按引用时的范围展开）
     */
    private Map<String, Set<String>> templateScope(IModelCacheHelper modelCache, Map<Long, Map<Long, Integer>> dimMembers) {
        // Dimension ids the cache cannot resolve are skipped, and so are member ids it cannot
        // find. Each found member is expanded by getMember with its quoted integer, and every
        // returned number is added.
        Map<String, Set<String>> scope = new HashMap<>();
        if (dimMembers == null) {
            return scope;
        }
        for (Map.Entry<Long, Map<Long, Integer>> dim : dimMembers.entrySet()) {
            Dimension dimension = modelCache.getDimension(dim.getKey());
            if (dimension == null) {
                continue;
            }
            Set<String> numbers = scope.computeIfAbsent(dimension.getNumber(), f -> new LinkedHashSet<>());
            for (Map.Entry<Long, Integer> member : dim.getValue().entrySet()) {
                Member self = modelCache.getMember(dimension.getNumber(), member.getKey());
                if (self != null) {
                    for (Member m : modelCache.getMember(dimension.getNumber(), self.getNumber(), member.getValue())) {
                        numbers.add(m.getNumber());
                    }
                }
            }
        }
        return scope;
    }
}
