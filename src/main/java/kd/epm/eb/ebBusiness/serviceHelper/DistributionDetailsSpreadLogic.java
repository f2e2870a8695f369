/*
 * Works out which members a budget distribution range covers, and which templates reach a given
 * organization member, over the entity and version member trees and over defined-property values.
 * A range is a scope code: 10 self, 20 direct children, 30 self and direct children, 40 all
 * descendants, 50 self and descendants, 60 siblings without self, 70 siblings, 90 leaves, 110
 * non-leaves. The same codes are resolved four ways: as a yes/no test of one row against an anchor
 * by long number and parent id, as ORM queries built from QFilter lists, as walks over a per-model
 * ID/number tree from TreeStructureServiceHelper, and as an in-memory TreeNode tree built from
 * query rows. getDistributionDetailsByTemplate reads eb_distributionentity rows and expands each
 * anchor into entity ids per template, while getTemplateIdSet tests one organization against every
 * row. State that outlives a call is the static log field and the thread cache used by
 * chooseMethodByRange4Number.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.exchangeRate.ExchageRateServiceHelper;

/**
 * 分配范围计算
 */
public class DistributionDetailsSpreadLogic {
    /**
     * Static yet assigned in the constructor, so each new instance replaces the logger for all
     * instances, and it stays null until the first instance is built.
     */
    protected static WatchLogger log;

    /**
     * Columns loaded by change2ShareMember: the record's storage type and member.id, which links a
     * record to its storagetype 3 counterpart.
     */
    private static final String[] selectFields1 = { "id", "storagetype", "member.id" };

    /**
     * Columns for property-value rows in getDefinedPropertyDynObjectByIds; propertyid.propertyn is
     * used elsewhere in this class as the name of the epm_entitymembertree column that holds
     * values of that property.
     */
    private static final String[] selectFields2 = { "propertyid", "propertyid.name", "propertyid.number", "propertyid.propertyn" };
    /**
     * Columns for the anchor property values in getPropValColl; id, longnumber and parentid are
     * what the range predicate reads from its entity argument when parent is "parentid", and
     * propertyn names the organization column to read.
     */
    private static final String[] selectFields3 = { "id", "number", "longnumber", "parentid", "propertyid.propertyn" };
    /**
     * Columns for the organization's own property values in getPropValColl; isleaf is included
     * because scopes 90 and 110 read it from the predicate's org argument.
     */
    private static final String[] selectFields4 = { "id", "number", "longnumber", "parentid", "isleaf" };
    /**
     * Creating any instance resets the shared static log to a watch logger for the runtime class.
     */
    public DistributionDetailsSpreadLogic() {
        log = BcmLogFactory.getWatchLogInstance(getClass());
    }

    /**
     * 
     * @param entity epm_entitymembertree 或 epm_versionmembertree
     * @param entityid
     * @param modelid
     * @param iDetail   1:需要叶子 0:需要非明细 NULL:都取
     * @param needQueryLongNumber 是否需要长编码
     * @param needAddDelExchangeRatePlanFilter 是否需要删除汇率预算条件 
     * @param includeSelf           是否包含自己（未使用）
     * @return
     */
    public List<QFilter> buildQueryAllChildFilter(String entity, Object entityid, String modelid, Integer iDetail,
                                                  boolean needQueryLongNumber, boolean needAddDelExchangeRatePlanFilter, boolean includeSelf) {
        // Always false, so on the entity tree the filter keeps only rows whose isexchangerate is
        // false.
        boolean addFilter = false;
        List<QFilter> filterList = new ArrayList<>();
        // A null modelid leaves the query unrestricted by model.
        if (modelid != null) {
            filterList.add(new QFilter("model", QCP.equals, IDUtils.toLong(modelid)));
        }
        // Strict descendants only: a member with long number A!B yields the pattern A!B!%, which
        // matches A!B!C and A!B!C!D but neither A!B itself nor a sibling A!BC.
        if (needQueryLongNumber) {
            Object longNumber = getOrgMemLongNumber(entity, entityid);
            filterList.add(new QFilter("longnumber", QCP.like, longNumber + String.valueOf('!') + "%"));
        }
        // On the entity tree exchange-rate rows are excluded; on the version tree rows with
        // isactual "1" are dropped; any other entity name gets no extra filter.
        if (needAddDelExchangeRatePlanFilter) {
            if ("epm_entitymembertree".equals(entity)) {
                filterList.add(new QFilter("isexchangerate", QCP.equals, addFilter));
            } else if ("epm_versionmembertree".equals(entity)) {
                filterList.add(new QFilter("isactual", QCP.not_equals, "1"));
            }
        }
        // Any non-null value other than 1, not only 0, selects non-leaf rows, because isleaf is
        // compared with the boolean iDetail == 1.
        if (iDetail != null) {
            filterList.add(new QFilter("isleaf", QCP.equals, iDetail == 1));
        }
        return filterList;
    }

    /**
     * 获取实体id对应的长编码
     * 
     * @param entity
     * @param entityid
     * @return
     */
    protected Object getOrgMemLongNumber(String entity, Object entityid) {
        // Only the longnumber column is loaded; a missing record yields null.
        DynamicObject orgmen = BusinessDataServiceHelper.loadSingleFromCache(entityid, entity, "longnumber");
        return orgmen != null ? orgmen.get("longnumber") : null;
    }

    /**
     * 查询所有的下级明细成员ID
     * 
     * @param entity
     * @param entityid
     * @param modelid
     * @param iDetail  1:需要叶子 0:需要非明细 NULL:都取
     * @return
     */
    List<DynamicObject> queryAllChild(String entity, Long entityid, String modelid, Integer iDetail) {
        // The long-number pattern never matches the member's own long number, so the result holds
        // only descendants; iDetail narrows it to leaves or non-leaves.
        List<QFilter> filters = buildQueryAllChildFilter(entity, entityid, modelid, iDetail, true, true, true);
        return new ArrayList<DynamicObject>(BusinessDataServiceHelper.loadFromCache(entity, "id,number,name, copyfrom",
                filters.toArray(new QFilter[0])).values());
    }

    /**
     * 查询所有的下级明细成员ID
     * 
     * @param entity
     * @param entityid
     * @param modelid
     * @return
     */
    List<DynamicObject> queryAllChild(String entity, Long entityid, String modelid) {
        // Same filters without the leaf test, but with parent, level and dseq loaded and rows
        // ordered by dseq, because getMemberListByLevelAndDseq links rows through their parent id.
        List<QFilter> filters = buildQueryAllChildFilter(entity, entityid, modelid, null, true, true, true);
        return new ArrayList<DynamicObject>(BusinessDataServiceHelper.loadFromCache(entity,
                "id,number,name,isleaf,copyfrom,parent,level,dseq", filters.toArray(new QFilter[0]), "dseq").values());
    }

    /**
     * 获取自己
     * 
     * @param entity
     * @param entityid
     * @param modelid
     * @return
     */
    DynamicObject querySelf(String entity, Long entityid, String modelid) {
        // Loads the same columns as the three-argument queryAllChild, so this row can head that
        // list when chooseMethodColByRange builds its tree.
        QFilter filter = new QFilter("model", QCP.equals, IDUtils.toLong(modelid));
        QFilter filter1 = new QFilter("id", QCP.equals, entityid);
        return BusinessDataServiceHelper.loadSingleFromCache(entity, "id,number,name,isleaf,copyfrom,parent,level,dseq",
                new QFilter[] { filter, filter1 });
    }

    /**
     * 
     * @param entity epm_entitymembertree 或 epm_versionmembertree
     * @param entityIds
     * @param parent
     * @param addFilter        //是否需要删除汇率预算条件
     * @return
     */
    public List<QFilter> buildQueryDirectChild(String entity, Collection<?> entityIds, String parent, boolean addFilter) {
        // Always false: the entity-tree branch filters for isexchangerate false.
        boolean temp = false;
        List<QFilter> filterList = new ArrayList<>();
        // parent is the name of the parent-id column, not a value; with a null name no parent
        // restriction is added.
        if (parent != null) {
            filterList.add(new QFilter(parent, QCP.in, IDUtils.toLongs(entityIds.toArray())));
        }
        // The same exchange-rate and isactual exclusions as buildQueryAllChildFilter, here
        // switched by addFilter.
        if (addFilter) {
            if ("epm_entitymembertree".equals(entity)) {
                filterList.add(new QFilter("isexchangerate", QCP.equals, temp));
            } else if ("epm_versionmembertree".equals(entity)) {
                filterList.add(new QFilter("isactual", QCP.not_equals, "1"));
            }
        }
        return filterList;
    }

    /**
     * 取下级成员
     * 
     * @param entity
     * @param entityid
     * @param parent
     * @return
     */
    private List<DynamicObject> queryDirectChild(String entity, Long entityid, String parent) {
        // Direct children of one member ordered by dseq; there is no model filter, so the
        // parent-id match alone ties rows to the member.
        return new ArrayList<DynamicObject>(BusinessDataServiceHelper.loadFromCache(entity, "id, number, name, isleaf, copyfrom",
                buildQueryDirectChild(entity, Collections.singletonList(entityid), parent, true).toArray(new QFilter[0]),
                "dseq").values());
    }

    /**
     * 同级成员
     * 
     * @param entityIds 成员ID
     * @param modelid
     * @param parent
     * @return
     */
    protected List<QFilter> buildQueryAllBrothersFilters(String entity, Collection<?> entityIds, String modelid, String parent) {
        // 先查询出父节点
        QFilter filter = new QFilter("id", QCP.in, IDUtils.toLongs(entityIds.toArray()));
        // Step one: read the parent-id column of each given member; members sharing a parent
        // contribute one entry.
        Set<Object> parentIds = new HashSet<>();
        for (DynamicObject dyn : QueryServiceHelper.query(entity, parent, filter.toArray())) {
            parentIds.add(dyn.get(parent));
        }

        // 再查询出同级成员
        List<QFilter> filterList = new ArrayList<>();
        // Step two: same model, any of those parents, minus the row numbered like the entity
        // dimension root; the given members match their own parents, so they are in the result
        // unless another filter drops them.
        filter = new QFilter("model", QCP.equals, IDUtils.toLong(modelid));
        // The model filter is handed to ExchageRateServiceHelper.delExchangeRatePlanFilter with
        // the entity name before it joins the list.
        ExchageRateServiceHelper.delExchangeRatePlanFilter(filter, entity);
        filterList.add(filter);
        filterList.add(new QFilter(parent, QCP.in, IDUtils.toLongs(parentIds)));
        filterList.add(new QFilter("number", QCP.not_equals, DimTypesEnum.ENTITY.getNumber()));
        return filterList;
    }

    /**
     * Siblings of one member ordered by dseq, the member itself included; scope 60 callers remove
     * it afterwards.
     */
    private List<DynamicObject> queryAllBrothers(String entity, Long entityId, String modelid, String parent) {
        return new ArrayList<DynamicObject>(BusinessDataServiceHelper.loadFromCache(entity, "id, number, name, isleaf, copyfrom",
                buildQueryAllBrothersFilters(entity, Collections.singletonList(entityId), modelid, parent).toArray(new QFilter[0]),
                "dseq").values());
    }

    /**
     * 根据模板Id获取模板分配范围集合
     * 
     * @param tempalteIds 模板Id
     * @param modelid 模型Id
     */
    public DynamicObject[] queryDistributeCollectionByTemplate(Collection<Long> tempalteIds, Object modelid) {
        // Each row carries one anchor, either an entity member or a defined-property value, plus
        // the scope code in memrangdecombo.
        String selectFields = "id, template, entity, memrangdecombo, definedproperty, definedpropertyvalue";
        QFilter filter1 = new QFilter("model", QCP.equals, Convert.toLong(modelid));
        // A null template list leaves only the model filter, so every distribution row of the
        // model is returned; queryDistributeCollectionByModelId relies on this.
        if (tempalteIds != null) {
            filter1.and(new QFilter("template", QCP.in, tempalteIds));
        }

        return BusinessDataServiceHelper
                .loadFromCache("eb_distributionentity", selectFields, filter1.toArray())
                .values().toArray(new DynamicObject[0]);
    }

    /**
     * 根据模型Id获取模板分配范围
     * 
     * @param modelId 模型Id
     */
    @Deprecated()
    public DynamicObject[] queryDistributeCollectionByModelId(Object modelId) {
        return queryDistributeCollectionByTemplate(null, modelId);
    }

    /**
     * 根据条件获取
     * 
     * @param tempalteIds
     * @param modelid
     * @return
     */
    Map<Long, Set<Long>> getDistributionDetailsByTemplate(Collection<Long> tempalteIds, Object modelid, boolean isCheckPerm) {
        // 不同模板对应的并集
        Map<Long, Set<Long>> resultOrgMap = new HashMap<Long, Set<Long>>();
        // 按照模板分别获取
        Map<Long, Map<Integer, Set<Long>>> rangOrgMap = new HashMap<>();
        // Same shape as rangOrgMap, template to scope to ids, but holding defined-property value
        // ids for rows that have no entity.
        Map<Long, Map<Integer, Set<Long>>> propValMap = new HashMap<>();
        // All property value ids across templates, so their properties are looked up in one query.
        Set<Long> propBatchLookupValIds = new HashSet<>();
        for (DynamicObject dd : queryDistributeCollectionByTemplate(tempalteIds, modelid)) {
            // 获取所有的分配到的数据明细
            Long templateId = dd.getLong("template.id");
            // memrangdecombo holds the scope code consumed by chooseMethodByRange.
            int range = dd.getInt("memrangdecombo");
            Map<Integer, Set<Long>> templateBufMap;
            Set<Long> entitySet;

            Long entity;
            // A zero entity id marks a row anchored on a defined-property value instead of an
            // entity member.
            if ((entity = dd.getLong("entity_id")) != 0) {
                // 实体
                templateBufMap = rangOrgMap.computeIfAbsent(templateId, k -> new HashMap<>());
                entitySet = templateBufMap.computeIfAbsent(range, k -> new HashSet<>());
                entitySet.add(entity);
            } else {
                // 自定义属性值
                Long valueid = dd.getLong("definedpropertyvalue.id");
                templateBufMap = propValMap.computeIfAbsent(templateId, k -> new HashMap<>());
                entitySet = templateBufMap.computeIfAbsent(range, k -> new HashSet<>());
                entitySet.add(valueid);

                propBatchLookupValIds.add(valueid);
            }
        }

        // 根据分配范围计算出实体分配到的数据
        for (Map.Entry<Long, Map<Integer, Set<Long>>> en : rangOrgMap.entrySet()) {
            // Entity anchors: the entity tree is loaded once per template inside
            // chooseMethodByRange and each scope/anchor pair expands over it, e.g. scope 20 on
            // anchor 5 with children 6 and 7 yields {6, 7}.
            Set<Long> entitySet = resultOrgMap.computeIfAbsent(en.getKey(), k -> new HashSet<>());
            entitySet.addAll(chooseMethodByRange("epm_entitymembertree",
                    modelid, en.getValue(), DetailTypeEnum.TEMPLATEDIS));
        }

        // 自定义属性暂时提供一次性批量查询，各个值不提供权限过滤
        if (!propBatchLookupValIds.isEmpty()) {
            // Maps each value id to the entity-tree column of its property; a value with no loaded
            // row is absent, so props.get returns null for it below.
            Map<Long, String> props = getDefinedPropertyByIds(propBatchLookupValIds);

            Map<String, Set<Long>> propLookupMap = new HashMap<>();
            // Property values form their own tree per model, so a scope such as 50 expands a value
            // to itself and its descendant values.
            Map<Long, IDNumberTreeNode> entityTree
                    = TreeStructureServiceHelper.getAllNode("eb_definedpropertyvalue", modelid);
            for (Map.Entry<Long, Map<Integer, Set<Long>>> en : propValMap.entrySet()) {
                // Reused for each template and cleared first, so one template's columns and values
                // do not leak into the next.
                propLookupMap.clear();
                for (Map.Entry<Integer, Set<Long>> propVal : en.getValue().entrySet()) {
                    // Expanded values are grouped by the column of the anchor value's property, so
                    // one query per column serves all anchors of that property.
                    for (Long entityId : propVal.getValue()) {
                        // 根据属性值 获取对应分配范围数据
                        Set<Long> entitySet = propLookupMap.computeIfAbsent(props.get(entityId), k -> new HashSet<>());
                        entitySet.addAll(chooseMethodByRange(entityTree, propVal.getKey(), entityId,
                                DetailTypeEnum.TEMPLATEDIS));
                    }
                }

                // 从组织机构上按照属性查询出对应的有效ID
                Set<Long> entitySet = resultOrgMap.computeIfAbsent(en.getKey(), k -> new HashSet<>());
                // A null key comes from an anchor value whose property was not found; such groups
                // are skipped rather than queried.
                for (Map.Entry<String, Set<Long>> propEn : propLookupMap.entrySet()) {
                    // 根据自定义属性查询
                    if (propEn.getValue() == null
                            || propEn.getKey() == null) {
                        continue;
                    }
                    // Every entity-tree member whose property column holds one of the expanded
                    // value ids joins the template's set, e.g. column C with values {11, 12} pulls
                    // in each member whose C is 11 or 12.
                    for (DynamicObject mem : queryMemberIdsByProperty("epm_entitymembertree", propEn.getKey(),
                            propEn.getValue())) {
                        entitySet.add(mem.getLong("id"));
                    }
                }

                change2BaseMember(entitySet);
            }
        }

        // A template with only property-value rows still gets an entry, possibly empty.
        return resultOrgMap;
    }

    /**
     * 获取原始记录的基础成员ID
     * 
     * @param mid,membermodel
     * @return 基础成员id
     */
    Long getBaseMemberId(Long mid,String membermodel) {
    	// Reads the number and dimension of the given record, then returns the id of the record in
    	// the same dimension with that number whose storagetype is not 3.
    	DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(mid, membermodel, "member,number,dimension.id");
        QFilter filter = new QFilter("dimension", QCP.equals, member.get("dimension.id"))
                .and(new QFilter("number", QCP.equals, member.getString("number")))
                .and(new QFilter("storagetype", QCP.not_equals, "3"));
        member = BusinessDataServiceHelper.loadSingleFromCache(membermodel, "id", filter.toArray());
        return member.getLong("id");
    }

    /**
     * 查询根据自定义属性值的字段信息
     * 
     * @param colname
     * @param list
     * @return
     */
    List<DynamicObject> queryMemberIdsByProperty(String entity, String colname, Set<Long> list) {
        // colname is an entity-tree column name taken from a property's propertyn; only id, number
        // and name are loaded.
        QFilter filter = new QFilter(colname, QCP.in, list);
        return new ArrayList<DynamicObject>(BusinessDataServiceHelper
                .loadFromCache(entity, "id,number,name", filter.toArray()).values());
    }

    /**
     * 根据基础成员获取实体成员
     * 
     * @param mid
     * @return
     */
    Set<Object> change2ShareMember(Object mid) {
        // The given id is always in the result, so the set holds one or two ids.
        Set<Object> mids = new HashSet<>();
        mids.add(mid);
        // Loads only id, storagetype and member.id, through a sub data entity type built from
        // selectFields1.
        DynamicObjectType dtType = EntityMetadataCache.getSubDataEntityType("epm_entitymembertree", Arrays.asList(selectFields1));
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(mid, dtType);
        // 存储类型不为3时，补充同一成员下存储类型为3的记录
        if (!"3".equals(obj.getString("storagetype"))) {
            QFilter filter1 = new QFilter("member.id", QCP.equals, obj.getLong("member.id"));
            QFilter filter2 = new QFilter("storagetype", QCP.equals, "3");
            DynamicObject basemember = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", "id", new QFilter[] { filter1, filter2 });
            if (basemember != null) {
                mids.add(basemember.getLong("id"));
            }
        }
        return mids;
    }

    /**
     * 根据实体成员获取基础成员
     * 
     * @param mids
     * @return
     */
    Set<Long> change2BaseMember(Set<Long> mids) {
        // Delegates to MemberReader for the entity tree, passing the given set as is.
        return MemberReader.change2BaseMember("epm_entitymembertree", mids);
    }

    /**
     * 获取自定义属性map
     * 
     * @param ids
     * @return
     */
    private Map<Long, String> getDefinedPropertyByIds(Collection<?> ids) {
        // Keys are value ids, values the propertyn of each value's property; ids that load nothing
        // are absent.
        Map<Long, String> props = new HashMap<>(16);
        for (DynamicObject dyn : getDefinedPropertyDynObjectByIds(ids)) {
            props.put(dyn.getLong("id"), dyn.getString("propertyid.propertyn"));
        }
        return props;
    }

    /**
     * 获取自定义属性值对应的自定义属性
     * 
     * @param ids
     * @return
     */
    List<DynamicObject> getDefinedPropertyDynObjectByIds(Collection<?> ids) {
        // Loads by primary key through a sub data entity type limited to selectFields2.
        DynamicObjectType dtType = EntityMetadataCache.getSubDataEntityType("eb_definedpropertyvalue", Arrays.asList(selectFields2));
        return new ArrayList<DynamicObject>(BusinessDataServiceHelper.loadFromCache(ids.toArray(), dtType).values());
    }

    /**
     * 获取自定义属性值对应的自定义属性
     * 
     * @param id
     * @return
     */
    DynamicObject getDefinedPropertyById(Object id) {
        // First loaded row, or null when the id matches nothing.
        List<DynamicObject> list = getDefinedPropertyDynObjectByIds(Collections.singletonList(id));
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Tests whether the row org falls inside the range that scope code value draws around the
     * anchor entity; parent names the parent-id column, "parent.id" for entity-tree rows and
     * "parentid" for property values, and "parentid" switches off the exchange-rate and
     * root-number checks that only suit entity-tree rows.
     */
    public boolean chooseMethodByRange(int value, DynamicObject org, DynamicObject entity, String parent) {
        if (!"parentid".equals(parent)) { //组织上的属性层级不能使用该逻辑
            if (entity.getBoolean("isexchangerate")) { //汇率组不参加分配
                return false;
            }
        }

        switch (value) {
            case 10:
                // Scope 10: on the entity tree an anchor numbered like the entity dimension root
                // never matches; otherwise org must be the anchor itself.
                return (!"parentid".equals(parent) && DimTypesEnum.ENTITY.getNumber().equals(entity.getString("number"))) ? false : org.getLong("id") == entity.getLong("id");
            // Scope 20: org's parent id equals the anchor id, so org is a direct child.
            case 20:
                //所有的父节点，组织用长编码，其他维度parent是需要查询的,而组织参数是查询出来的，而不是选择出来参数
                return entity.getLong("id") == org.getLong(parent);
            // Scope 30: a direct child or the anchor itself.
            case 30:
                return entity.getLong("id") == org.getLong(parent) || entity.getLong("id") == org.getLong("id");
            // Scope 40: org's long number must start with the anchor's plus "!", so anchor A!B
            // matches A!B!C but not A!B or A!BC; the id test also keeps the anchor out.
            case 40:
                //所有下级（多层）
                return isDescendantLongNumber(org.getString("longnumber"), entity.getString("longnumber")) && entity.getLong("id") != org
                        .getLong("id");
            // Scope 50: equal long numbers cover the anchor itself, the prefix test its
            // descendants.
            case 50:
                //所有下级（自己及多层）
                return org.getString("longnumber").equals(entity.getString("longnumber"))
                        || isDescendantLongNumber(org.getString("longnumber"), entity.getString("longnumber"));
            // Scope 60: shares the anchor's parent but is not the anchor.
            case 60:
                //同级成员（不含自己）
                return entity.getLong(parent) == org.getLong(parent) && entity.getLong("id") != org.getLong("id");
            // Scope 70: shares the anchor's parent, the anchor included.
            case 70:
                //同级成员（自己及同级）
                return entity.getLong(parent) == org.getLong(parent);
            // Scope 90: a strict descendant whose own isleaf flag is set; the flag is read from
            // org, so rows passed as org must load isleaf.
            case 90:
                //所有叶子（多层）
                return isDescendantLongNumber(org.getString("longnumber"), entity.getString("longnumber"))
                        && entity.getLong("id") != org.getLong("id") && org.getBoolean("isleaf");
            // Scope 110: the anchor or a descendant, with org not flagged as leaf.
            case 110:
                //所有非叶子（自己及多层）
                return (org.getString("longnumber").equals(entity.getString("longnumber"))
                        || isDescendantLongNumber(org.getString("longnumber"), entity.getString("longnumber"))) && !org.getBoolean("isleaf");
            // Codes not listed, such as 80 or 100, match nothing.
            default:
                return false;
        }
    }

    /**
     * 根据范围设置
     * 
     * @param scope
     * @param entityid
     * @return
     */
    public List<DynamicObject> chooseMethodColByRange(String entity, int scope, Long entityid, String modelid, String parent, DetailTypeEnum type) {
        // Resolves a scope code to member rows by querying; scopes 40, 50, 90 and 110 load the
        // anchor plus all descendants and shape them through an in-memory tree.
        List<DynamicObject> result = new ArrayList<>();
        List<DynamicObject> temp = new ArrayList<>();
        // The anchor row, with parent and dseq loaded so it can head the tree built for scopes 40,
        // 50, 90 and 110.
        DynamicObject self = querySelf(entity, entityid, modelid); //自己
        switch (scope) {
            case 10:
                // The root check applies only to DetailTypeEnum.TEMPLATEDIS; for other types the
                // anchor is always added.
                if (!isOrgRootMember(entityid, type)) {
                    result.add(self);
                }
                break;
            case 20:
                result.addAll(queryDirectChild(entity, entityid, parent));   // 直接下级
                break;
            case 30:
                if (!isOrgRootMember(entityid, type)) {
                    result.add(self);
                }
                result.addAll(queryDirectChild(entity, entityid, parent)); // 自己及直接下级
                break;
            case 40:
                // 所有下级，包括下级的下级
                temp.add(self);
                temp.addAll(queryAllChild(entity, entityid, modelid));
                // The anchor's own parent id is the root marker: the tree builder starts at the
                // row whose parent has that id, which is the anchor since all other rows are its
                // descendants; with no parent, "" is used and rows without a parent become roots
                // instead.
                String parentId = (self == null || self.getDynamicObject("parent") == null) ? "" : self.getDynamicObject("parent").getString("id");
                getMemberListByLevelAndDseq(result, temp, parentId, 40);
                break;
            case 50:
                // 所有下级，包括下级的下级和自己
                temp.add(self);
                temp.addAll(queryAllChild(entity, entityid, modelid));
                // Same as scope 40, except the fallback root marker is "0" and the anchor stays in
                // the result.
                getMemberListByLevelAndDseq(result, temp, ((self == null || self.getDynamicObject("parent") == null) ? "0" : self.getDynamicObject("parent").getString("id")), 50);
                break;
            case 60:
                // 同级成员（不含自己）
                result.addAll(queryAllBrothers(entity, entityid, modelid, parent));
                // The sibling query returns the anchor too; only its first occurrence is dropped.
                removeSelf(result, entityid); //需要去掉自己
                break;
            case 70:
                // 同级成员
                result.addAll(queryAllBrothers(entity, entityid, modelid, parent));
                break;
            case 90:
                // 所有叶子
                temp.add(self);
                temp.addAll(queryAllChild(entity, entityid, modelid));
                parentId = (self == null || self.getDynamicObject("parent") == null) ? "" : self.getDynamicObject("parent").getString("id");
                // Leaves are judged by the built tree, not the isleaf column: a member whose
                // children were all filtered out by queryAllChild, such as exchange-rate members,
                // counts as a leaf here.
                getMemberListByLevelAndDseq(result, temp, parentId, 90);
                break;
            case 110:
                // 所有非叶子
                temp.add(self);
                temp.addAll(queryAllChild(entity, entityid, modelid));
                parentId = (self == null || self.getDynamicObject("parent") == null) ? "" : self.getDynamicObject("parent").getString("id");
                // Non-leaf tree nodes, which include the anchor whenever at least one of its
                // children was loaded.
                getMemberListByLevelAndDseq(result, temp, parentId, 110);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Loads the whole tree of entityName for the model once, then unions every scope/anchor
     * expansion, e.g. {50: {1}, 20: {4}} gives 1 (unless isRootEntityNodeId rejects it), all of
     * 1's descendants and 4's direct children.
     */
    public Set<Long> chooseMethodByRange(String entityName,
                                         Object modelid,
                                         Map<Integer, Set<Long>> lookupSourceMap,
                                         DetailTypeEnum type) {
        Map<Long, IDNumberTreeNode> entityTree
                = TreeStructureServiceHelper.getAllNode(entityName, modelid);
        Set<Long> resultList = new HashSet<Long>();
        for (Map.Entry<Integer, Set<Long>> en : lookupSourceMap.entrySet()) {
            for (Long entityId : en.getValue()) {
                resultList.addAll(chooseMethodByRange(entityTree, en.getKey(), entityId, type));
            }
        }
        return resultList;
    }

    /**
     * Tree-based resolution of one scope around one anchor; an anchor missing from the tree
     * contributes only itself for scopes that add self, and nothing for the rest.
     */
    public Set<Long> chooseMethodByRange(Map<Long, IDNumberTreeNode> entityTree, int scope, Long entityId, DetailTypeEnum type) {
        IDNumberTreeNode treeNodeBuf;
        Set<Long> resultList = new HashSet<Long>();
        // Self is added after the switch so that scopes 10, 30, 50 and 110 share one root check.
        boolean addSelf = false;

        switch (scope) {
            case 10:
                addSelf = true;
                break;
            case 20:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getChildren()));
                }
                break;
            case 30:
                addSelf = true;
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getChildren()));
                }
                break;
            case 40:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren()));
                }
                break;
            case 50:
                addSelf = true;
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren()));
                }
                break;
            case 60:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getBrother()));
                }
                break;
            case 70:
                // Scope 70 adds the anchor directly, so it is kept even when it is the root that
                // the check at the end would reject.
                resultList.add(entityId);
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getBrother()));
                }
                break;
            case 90:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    // Scope 90 takes getAllChildren with argument 2 and, unlike scope 110 below,
                    // does not add the anchor.
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren(2)));
                }
                break;
            case 110:
                addSelf = true;
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren(1)));
                }
                break;
            default:
                break;
        }
        // isRootEntityNodeId receives the detail type as well as the id.
        if (addSelf && !TreeStructureServiceHelper.isRootEntityNodeId(entityId, type)) {
            resultList.add(entityId);
        }
        return resultList;
    }

    /**
     * 根据范围设置
     * 
     * @param value
     * @param entityid
     * @return
     */
    @Deprecated
    public Set<Long> chooseMethodByRange(String entity, int value, Long entityid, String modelid, String parent, DetailTypeEnum type) {
        // Query-based resolution to ids; each scope issues its own database queries, while the
        // tree version shares one tree load.
        Set<Long> templateSet = new HashSet<Long>();
        switch (value) {
            case 10:
                if (!isOrgRootMember(entityid, type)) {
                    templateSet.add(entityid);
                }
                break;
            case 20:
                // 直接下级
                for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 30:
                if (!isOrgRootMember(entityid, type)) {
                    templateSet.add(entityid);
                }
                // 自己及直接下级
                for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
            // queryAllChild's long-number pattern already excludes the anchor, so scope 40 needs
            // no removal.
            case 40:
                // 所有下级，包括下级的下级
                for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 50:
                if (!isOrgRootMember(entityid, type)) {
                    templateSet.add(entityid);
                }
                // 所有下级，包括下级的下级和自己
                for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 60:
                // 同级成员（不含自己）
                for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
                    templateSet.add(mem.getLong("id"));
                }
                // The sibling query includes the anchor, so it is removed here.
                templateSet.remove(entityid);
                break;
            case 70:
                // 同级成员
                for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
            // Leaves come from the isleaf column via iDetail 1, and the anchor is excluded since
            // queryAllChild returns strict descendants only.
            case 90:
                // 所有叶子
                for (DynamicObject mem : queryAllChild(entity, entityid, modelid, 1)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
            // iDetail 0 selects descendants whose isleaf is false; the anchor is added separately,
            // subject to the root check.
            case 110:
                if (!isOrgRootMember(entityid, type)) {
                    templateSet.add(entityid);
                }
                // 所有非叶子
                for (DynamicObject mem : queryAllChild(entity, entityid, modelid, 0)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
            default:
                break;
        }
        return templateSet;
    }

    /**
     * Number-returning twin of the tree-based chooseMethodByRange, memoized per thread.
     */
    public Set<String> chooseMethodByRange4Number(String entity, int scope, Long entityId, String number, String modelid, String parent, DetailTypeEnum type) {
        // The key omits number and parent, so calls differing only in those share one cached set;
        // e.g. entity x, scope 50, anchor 7, model m and type T give the key x|50|7|m|T.
        String key = entity + "|" + scope + "|" + entityId + "|" + modelid + "|" + type;
        Set<String> resultList = (Set<String>) ThreadCache.get(key);
        if (resultList == null) {
            resultList = new HashSet<String>();
            // The empty set is stored before it is filled and the same mutable instance is
            // returned on later hits, so a caller that modifies the returned set changes the
            // cached value.
            ThreadCache.put(key, resultList);
        } else {
            return resultList;
        }

        Map<Long, IDNumberTreeNode> entityTree = TreeStructureServiceHelper.getAllNode(entity, modelid);
        IDNumberTreeNode treeNodeBuf;

        boolean addSelf = false;
        switch (scope) {
            case 10:
                addSelf = true;
                break;
            case 20:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getChildren()));
                }
                break;
            case 30:
                addSelf = true;
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getChildren()));
                }
                break;
            case 40:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren()));
                }
                break;
            case 50:
                addSelf = true;
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren()));
                }
                break;
            case 60:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getBrother()));
                }
                break;
            case 70:
                // Scope 70 adds the number argument as given instead of reading the anchor's
                // number from the tree.
                resultList.add(number);
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getBrother()));
                }
                break;
            case 90:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren(2)));
                }
                break;
            case 110:
                addSelf = true;
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren(1)));
                }
                break;
            default:
                break;
        }
        if (addSelf && !TreeStructureServiceHelper.isRootEntityNodeId(entityId, type)) {
            resultList.add(number);
        }
        return resultList;
    }

    /**
     * 获取与组织匹配的分配到的模板
     * 
     * @param modelid
     * @param orgId
     * @return
     */
    Set<Long> getTemplateIdSet(Object modelid, Long orgId, boolean isCheckPerm) {
        // Collects the ids of templates having at least one distribution row whose range covers
        // the organization orgId.
        Set<Long> templateIds = new HashSet<>();
        // Every distribution row of the model is considered, whatever its template.
        DynamicObject[] distColl = queryDistributeCollectionByTemplate(null, modelid);
        Set<Long> entityIds = new HashSet<Long>();
        Set<Long> propValIds = new HashSet<>();
        for (DynamicObject dd : distColl) {
            Long valueId;
            // Rows are split by the anchor they carry; a row with neither id is ignored in both
            // passes.
            if ((valueId = dd.getLong("entity.id")) != 0) {
                entityIds.add(valueId);
            } else if ((valueId = dd.getLong("definedpropertyvalue.id")) != 0) {
                propValIds.add(valueId);
            }
        }
        Map<Long, DynamicObject> entitys = new HashMap<>();
        // 获取当前组织
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "epm_entitymembertree");
        if (!entityIds.isEmpty()) {
            // Anchors are loaded with the columns the predicate reads from its entity argument,
            // including isexchangerate for the exchange-rate check.
            for (DynamicObject entity : BusinessDataServiceHelper
                    .loadFromCache("epm_entitymembertree", "id,number,longnumber,parent,isleaf,isexchangerate",
                            new QFilter("id", QCP.in, entityIds).toArray()).values()) {
                entitys.put(entity.getLong("id"), entity);
            }
        }
        // 自定义属性的子集，包括自身
        Map<Long, DynamicObject> propVals = new HashMap<>();
        List<DynamicObject> propValColl = null;
        if (!propValIds.isEmpty()) {
            // Fills propVals with the anchor values and returns the property values carried by the
            // organization.
            propValColl = getPropValColl(orgId, propValIds, propVals);
        }

        for (DynamicObject dd : distColl) {
            int range = dd.getInt("memrangdecombo");
            Long valueId;
            if ((valueId = dd.getLong("entity.id")) != 0) {
                // Entity rows test the organization against the anchor using the "parent.id"
                // column; rows with template id 0 are never counted.
                if (chooseMethodByRange(range, org, entitys.get(valueId), "parent.id") && dd.getLong("template.id") != 0) {
                    templateIds.add(dd.getLong("template.id"));
                }
            } else if ((valueId = dd.getLong("definedpropertyvalue.id")) != 0) {
                if (propValColl == null) {
                    continue;
                }
                DynamicObject propVal = propVals.get(valueId);
                for (DynamicObject orgPropVal : propValColl) {
                    // A property row succeeds if any value carried by the organization lies in the
                    // range around the anchor value on the property-value tree; e.g. scope 50 on
                    // an anchor with long number P matches an organization value P!Q.
                    if (chooseMethodByRange(range, orgPropVal, propVals.get(propVal.getLong("id")), "parentid") && dd.getLong("template.id") != 0) {
                        templateIds.add(dd.getLong("template.id"));
                    }
                }
            }
        }
        return templateIds;
    }

    // 获取组织成员上自定义属性对应的自定义属性值
    private List<DynamicObject> getPropValColl(Object orgId, Set<Long> propValIds, Map<Long, DynamicObject> propVals) {
        Set<String> fields = new HashSet<String>();
        if (!propValIds.isEmpty()) {
            DynamicObjectType dtType = EntityMetadataCache.getSubDataEntityType("eb_definedpropertyvalue", Arrays.asList(selectFields3));
            for (DynamicObject propVal : BusinessDataServiceHelper.loadFromCache(propValIds.toArray(), dtType).values()) {
                propVals.put(propVal.getLong("id"), propVal);
                // Each anchor value's property names an entity-tree column, e.g. propertyn D
                // becomes the field "D.id".
                fields.add(propVal.getString("propertyid.propertyn") + ".id");
            }
        }

        // The organization record plus its storagetype 3 counterpart, so values set on either
        // record are seen.
        Set<Object> orgMemIds = change2ShareMember(orgId);
        // id is loaded as well; the loop below skips it because only fields starting with
        // dpropertyid are read.
        fields.add("id");
        DynamicObjectType dtType = EntityMetadataCache.getSubDataEntityType("epm_entitymembertree", fields);
        Set<Long> fieldIds = new HashSet<Long>();
        for (DynamicObject orgMem : BusinessDataServiceHelper.loadFromCache(orgMemIds.toArray(), dtType).values()) {
            for (String field : fields) {
                if (field.startsWith("dpropertyid")) {
                    fieldIds.add(orgMem.getLong(field));
                }
            }
        }
        // The organization's values are loaded with isleaf because the predicate reads it from its
        // org argument for scopes 90 and 110.
        dtType = EntityMetadataCache.getSubDataEntityType("eb_definedpropertyvalue", Arrays.asList(selectFields4));
        return new ArrayList<DynamicObject>(BusinessDataServiceHelper.loadFromCache(fieldIds.toArray(), dtType).values());
    }

    /**
     * 是否是组织树根
     * 
     * @param entityid
     * @param type
     * @return
     */
    private boolean isOrgRootMember(Long entityid, DetailTypeEnum type) {
        // Only TEMPLATEDIS treats the root as special; any other type reports false without a
        // query.
        if (DetailTypeEnum.TEMPLATEDIS == type) {
            QFilter filter = new QFilter("id", QCP.equals, entityid);
            // The root is a row with this id whose number equals the entity dimension's number.
            QFilter filter2 = new QFilter("number", QCP.equals, DimTypesEnum.ENTITY.getNumber());
            return QueryServiceHelper
                    .exists("epm_entitymembertree", new QFilter[] { filter, filter2 });
        }
        return false;
    }

    private static boolean isDescendantLongNumber(String longNumber, String ancestorLongNumber) {
        // Appending "!" stops false prefix matches: ancestor 01 matches 01!02 but not 012, and a
        // long number never counts as its own descendant.
        return longNumber.startsWith(ancestorLongNumber + "!");
    }

    private void removeSelf(List<DynamicObject> result, Long id) {
        for (DynamicObject dot : result) {
            if (id.equals(dot.getLong("id"))) {
                // Breaking right after the removal keeps the for-each from continuing over a list
                // it changed, which could throw ConcurrentModificationException; only the first
                // row with the id is removed.
                result.remove(dot);
                break;
            }
        }
    }

    private void getMemberListByLevelAndDseq(List<DynamicObject> result, List<DynamicObject> dots, String rootId, int scope) {
        // Placeholder root; if no row matches rootId, this placeholder with null data is what
        // getTree returns.
        TreeNode root = new TreeNode("root", null);
        root = getTree(dots, root, rootId);
        if (scope == 40) {
            scan(root, result);
            // The pre-order scan puts the tree root, the anchor, first, so removing index 0 drops
            // it.
            result.remove(0);//不能包含自己
        } else if (scope == 50) {
            scan(root, result);
        } else if (scope == 90) {
            scanOnlyLeaf(root, result, true);
        } else if (scope == 110) {
            scanOnlyLeaf(root, result, false);
        }
    }

    private void scan(TreeNode b, List<DynamicObject> result) {
        // Pre-order: a node comes before its children, and children keep input-list order.
        result.add(b.getData());
        for (TreeNode child : b.getChildren()) {
            scan(child, result);
        }
    }

    private void scanOnlyLeaf(TreeNode b, List<DynamicObject> result, boolean onlyLeaf) {
        if (onlyLeaf) { //获取叶子节点
            // Leaf and non-leaf are decided by the children present in this tree, not by any
            // column.
            if (b.getChildren().isEmpty()) {
                result.add(b.getData());
            }
        } else { //获取非叶子节点
            if (!b.getChildren().isEmpty()) {
                result.add(b.getData());
            }
        }
        for (TreeNode child : b.getChildren()) {
            scanOnlyLeaf(child, result, onlyLeaf);
        }
    }

    /**
     * In-memory tree node wrapping one query row, identified by the row's id as a string.
     */
    static class TreeNode {
        private String id;
        private TreeNode parent;
        private List<TreeNode> children = new ArrayList<TreeNode>();
        private DynamicObject data;

        public TreeNode(String id, DynamicObject dot) {
            this.id = id;
            this.data = dot;
        }

        public String getId() {
            return id;
        }

        public TreeNode getParent() {
            return parent;
        }

        public void setParent(TreeNode parent) {
            this.parent = parent;
        }

        public List<TreeNode> getChildren() {
            return children;
        }

        /**
         * Also sets the child's back-link, so callers need not call setParent.
         */
        public void addChild(TreeNode child) {
            children.add(child);
            child.setParent(this);
        }

        public DynamicObject getData() {
            return data;
        }
    }

    /**
     * Builds the tree from rows whose parent column holds another row's id; the passed root is
     * replaced by the row whose parent id equals parentId or whose parent is null.
     */
    public TreeNode getTree(List<DynamicObject> rootNodeList, TreeNode root, String parentId) {
        return getDimensionTreeRoot(false, rootNodeList, root, parentId);
    }

    /**
     * With ishaveroot false it scans for root rows; with true it attaches every row whose parent
     * id equals the current node's id and recurses, rescanning the whole list at each node, so n
     * rows cost about n squared checks.
     */
    private TreeNode getDimensionTreeRoot(boolean ishaveroot, List<DynamicObject> rootNodeList, TreeNode parent, String parentId) {
        Iterator<DynamicObject> iter = rootNodeList.iterator();
        while (iter.hasNext()) {
            DynamicObject map = iter.next();
            if (!ishaveroot) {
                // If several rows qualify as root, each is built in turn and the last one found is
                // returned.
                if (map.getDynamicObject("parent") == null || map.getDynamicObject("parent").getString("id").equals(parentId)) {
                    parent = new TreeNode(map.getString("id"), map);
                    parent.setParent(null);  // 因为是root 所以父亲是null
                    getDimensionTreeRoot(true, rootNodeList, parent, parentId);
                }
            } else {
                // Child order follows the order of rootNodeList.
                if (map != null && map.getDynamicObject("parent") != null && map.getDynamicObject("parent").getString("id").equals(parent.getId())) {
                    TreeNode child = new TreeNode(map.getString("id"), map);
                    child.setParent(parent);
                    parent.addChild(child);
                    getDimensionTreeRoot(true, rootNodeList, child, parentId);
                }
            }
        }
        // In child mode the recursive calls' return values are not needed, since children are
        // attached to the node in place.
        return parent;
    }

}
