/*
 * Holds the shared machinery for checks that find where dimension members, dimensions, views,
 * variables, datasets, rules or attribute values are still referenced before they are removed. A
 * static block fills three ordered registries, each keyed by the integer member type and holding
 * rows that name a resource kind, an entity, a table and the column or columns that store the
 * referenced id; subclasses read these rows through the protected getters and INDEX_ constants.
 * Concrete subclasses implement checkQuote and checkQuoteResult, and may call getChildren first so
 * that the checked ids also cover leaf members. They then call buildMsgInfo, which turns the found
 * references into readable text by loading numbers and names through the query service. A single
 * model cache helper is kept per instance and reused while the model id stays the same.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.compress.utils.Lists;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractQuoteCheck {

    public final static Log log = LogFactory.getLog(AbstractQuoteCheck.class);

    //#region 注册动态表及检查类型 ： 系统 ， 模板 ， 业务模型 ， 报表 ， EB 其他 对外接入类
    private final static Map<Integer/*MemberTypeEnum*/, List<Object[]>> register = Maps.newLinkedHashMap();

    protected static Map<Integer, List<Object[]>> getRegister() {
        return register;
    }

    /**
     * Registry for the report table entries keyed on entity, year, period, currency and scenario
     * columns. Its layout is the same as the other two registries.
     */
    private final static Map<Integer/*MemberTypeEnum*/, List<Object[]>> regEb = Maps.newLinkedHashMap();

    protected static Map<Integer, List<Object[]>> getRegEb() {
        return regEb;
    }

    /**
     * Registry for most of the system, template, model and integration tables. Each key is a
     * MemberTypeEnum type code, and each value lists every table and column pair that can hold an
     * id of that type.
     */
    private final static Map<Integer/*MemberTypeEnum*/, List<Object[]>> regMbg = Maps.newLinkedHashMap();

    protected static Map<Integer, List<Object[]>> getRegMbg() {
        return regMbg;
    }

    /**
     * Slot positions inside every registered Object[] row, in the order register builds it:
     * resource enum, entity number, table, main table, custom class, field, pk field and check
     * type. Readers must use these indexes, because changing the array order in register would
     * silently shift every lookup.
     */
    protected final static int INDEX_RESOURCE_TYPE = 0;

    protected final static int INDEX_ENTITY_NUMBER = 1;

    //校验表
    protected final static int INDEX_TABLE = 2;

    //主表，如果校验表为分录等，轮询主表时需要
    protected final static int INDEX_MAIN_TABLE = 3;

    //相关信息类
    protected final static int INDEX_CLASS = 4;

    //字段
    protected final static int INDEX_FIELD = 5;

    //主键字段
    protected final static int INDEX_PK_FIELD = 6;

    //校验类型，默认 0
    protected final static int INDEX_CHECK_TYPE = 7;

    public final static int MAX_RESULT_SIZE = 5000;

    /**
     * Appends one reference row under the member type's code, creating the list on first use.
     * Calling it twice with the same values adds a duplicate row, because nothing removes repeats.
     * The field argument may name more than one column separated by a comma, as the view member
     * registration does with fmemberid,fdimensionid.
     */
    protected static void register(@NotNull Map<Integer, List<Object[]>> register,
                                   @NotNull MemberTypeEnum memberType,
                                   @NotNull MemberQuoteResourceEnum resource,
                                   String entityNumber,
                                   @NotNull String table,
                                   String mainTable,
                                   String customClass,
                                   @NotNull String field,
                                   String pkField,
                                   int checkType) {
        List<Object[]> params = register.computeIfAbsent(memberType.getType(), f -> Lists.newArrayList());
        params.add(new Object[]{resource, entityNumber, table, mainTable, customClass, field, pkField, checkType});
    }

    /**
     * Shorthand for a row with a main table and pk field but no custom class, using check type 0.
     */
    protected static void register(@NotNull Map<Integer, List<Object[]>> register,
                                   @NotNull MemberTypeEnum memberType,
                                   @NotNull MemberQuoteResourceEnum resource,
                                   String entityNumber,
                                   @NotNull String table,
                                   String mainTable,
                                   @NotNull String field,
                                   String pkField) {
        register(register, memberType, resource, entityNumber, table, mainTable, null, field, pkField, 0);
    }

    /**
     * Shorthand for the simplest row, a single table and column, with no main table, custom class
     * or pk field and with check type 0.
     */
    protected static void register(@NotNull Map<Integer, List<Object[]>> register,
                                   @NotNull MemberTypeEnum memberType,
                                   @NotNull MemberQuoteResourceEnum resource,
                                   String entityNumber,
                                   @NotNull String table,
                                   @NotNull String field) {
        register(register, memberType, resource, entityNumber, table, null, null, field, null, 0);
    }

    /**
     * Shorthand for a row that also names a primary key column, such as fviewid or fdetailid,
     * while leaving the main table and custom class null and the check type at 0.
     */
    protected static void register(@NotNull Map<Integer, List<Object[]>> register,
                                   @NotNull MemberTypeEnum memberType,
                                   @NotNull MemberQuoteResourceEnum resource,
                                   String entityNumber,
                                   @NotNull String table,
                                   @NotNull String field,
                                   @NotNull String pkField) {
        register(register, memberType, resource, entityNumber, table, null, null, field, pkField, 0);
    }

    static {
        // 【维度成员】【账户】账户主维度\非主维度数值度量
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Account
                , SysDimensionEnum.Metric.getMemberTreemodel(), "t_eb_accountmetric", "fmetric");
        // 【维度成员】【分段视图或视图】视图成员指定
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ViewMember, null, "t_eb_viewmember", "fmemberid,fdimensionid");
        // Unlike the row above, this row uses the DimView resource with fviewid as the pk field,
        // so the same table is registered under two resource kinds.
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.DimView, null, "t_eb_viewmember", "fmemberid", "fviewid");
        // 【维度】【自定义属性】自定义属性所属维度
        register(getRegMbg(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.CustomProperty, "epm_dimension", "t_eb_customproperty", "fdimensionid");
        // 【维度】【视图类型】维度视图所属维度
        register(getRegMbg(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.DimView, null, "t_eb_dimensionview", "fdimensionid");
        // 【维度】【模型】模型的维度创建 ； 模型的业务维度的维度方案创建
        register(getRegMbg(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.BusinessModel, null, "t_eb_viewentry", "fdimensionid");
        // 【维度视图】【视图】维度视图的继承视图
        register(getRegMbg(), MemberTypeEnum.VIEW, MemberQuoteResourceEnum.DimView, null, "t_eb_dimensionview", "fparentid");
        // 【维度视图】【模型】模型的维度方案创建
        register(getRegMbg(), MemberTypeEnum.VIEW, MemberQuoteResourceEnum.BusinessModel, null, "t_eb_viewentry", "fviewid");
        // 【单位】【任务保存】发布任务单位
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.TaskRelease, SysDimensionEnum.Entity.getMemberTreemodel(), "t_eb_tasksave", "forgid");
        // 【维度视图】【编制任务】任务编制选择维度视图，维度视图关联任务
        register(getRegMbg(), MemberTypeEnum.VIEW, MemberQuoteResourceEnum.TaskRelease, null, "t_eb_taskprocess", "forgviewid");
        // 【维度视图】【报表格式】维度视图的预算报表格式定义
        register(getRegMbg(), MemberTypeEnum.VIEW, MemberQuoteResourceEnum.RptScheme, null, "t_eb_rptscheme", "forgviewid");
        // 【单据配置】【年份】单据配置年份的选择
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.SchemeAssign, SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "t_eb_schemeassign", "fyearid");
        // 【单据配置】【数据类型】预算方案数据类型维度的成员的单据配置
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.SchemeAssign, SysDimensionEnum.DataType.getMemberTreemodel(), "t_eb_schemeassign", "fdatatypeid");
        // 【单据配置】【版本】预算方案版本成员的单据配置
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.SchemeAssign, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_schemeassign", "fversionid");
        // 【数据模板组织指定】【组织】数据模板指定的组织
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.TemplateAssignOrg, SysDimensionEnum.Entity.getMemberTreemodel(), "t_eb_templateorg", "forgid");
        // 【维度成员】【预算报表】执行单位,过滤版本
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Report, SysDimensionEnum.Entity.getMemberTreemodel(), "t_eb_reportprocess", "fentity");
        // A null entity number on a row leaves the owning tree model unspecified; rows such as
        // this one name the tree model of the system dimension whose members the column holds.
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Report, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_reportprocess", "fversion");
        // 【维度成员】【预算系统】执行报表及差异调整
        register(getRegEb(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Report, SysDimensionEnum.Entity.getMemberTreemodel(), "t_eb_report", "fentityid");
        // The report table has one row per dimension column, so each column can be checked on its
        // own.
        register(getRegEb(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Report, SysDimensionEnum.Year.getMemberTreemodel(), "t_eb_report", "ffyid");
        register(getRegEb(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Report, SysDimensionEnum.Period.getMemberTreemodel(), "t_eb_report", "fperiodid");
        register(getRegEb(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Report, SysDimensionEnum.Currency.getMemberTreemodel(), "t_eb_report", "fcurrencyid");
        register(getRegEb(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Report, SysDimensionEnum.Scenario.getMemberTreemodel(), "t_eb_report", "fsceneid");
        // 【维度成员】【币种转换】规则币种
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Convert, SysDimensionEnum.Currency.getMemberTreemodel(), "t_eb_currencyconvertschem", "fcurrencyraw");
        // 【维度成员】【币种转换】报表币种
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.Convert, SysDimensionEnum.Currency.getMemberTreemodel(), "t_eb_currencyconvertschem", "fcurrencyrate");
        // 【维度成员】【预算年初】年度
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.RollInit, SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "t_eb_rollconfig", "fstartdate");
        // 【维度成员】【预算年初】滚动版本
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.RollInit, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_rollconfig", "frollversion");
        // 【维度成员】【预算年初】本年数据版本
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.RollInit, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_rollconfig", "factversion");
        // 【维度成员】【预算年初】源版本
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.RollInit, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_rollconfig", "fversion");
        // 【维度成员】【预算年初】节点数据类型
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.RollInit, SysDimensionEnum.DataType.getMemberTreemodel(), "t_eb_rollconfig", "fdatatype");
        // 【维度】【对外接入】关系类维度
        register(getRegMbg(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.Integration_Mapping, null, "t_eb_integration_map", "fdimtarget");
        //【视图】【对外接入】关系类视图
        register(getRegMbg(), MemberTypeEnum.VIEW, MemberQuoteResourceEnum.Integration_Mapping, null, "t_eb_integration_map", "fdimview");
        //【维度成员】数据接入指定版本
        register(getRegMbg(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ReceiveParam, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_receiveparameter", "fversionid");

        //【维度成员】【备赛】控制规则版本
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlVersion, SysDimensionEnum.Version.getMemberTreemodel(), "t_eb_controlversion", "fversion");
        // 【维度成员】【备赛】数据类型
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlVersion, SysDimensionEnum.DataType.getMemberTreemodel(), "t_eb_controlversion", "fdatatype");
        // 【维度成员】【备赛】审计跟踪
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlVersion, SysDimensionEnum.AuditTrail.getMemberTreemodel(), "t_eb_controlversion", "faudittrail");
        // 【维度成员】【备赛】校验维度成员
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlRule, SysDimensionEnum.Metric.getMemberTreemodel(), "t_eb_dimmaterulebill", null, "fmetricfield", "fdetailid");
        // 【维度成员】【备赛】控制集维度成员
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, SysDimensionEnum.Account.getMemberTreemodel(), "t_eb_controlruleaccount", "faccountid");
        // 【维度成员】【备赛】七个自定义维度
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, null, "t_eb_controlruledefineds", "fuserdefinedid1");
        // The seven user-defined dimension columns are registered one by one, with no entity
        // number, so each column is matched against member ids independently.
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, null, "t_eb_controlruledefineds", "fuserdefinedid2");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, null, "t_eb_controlruledefineds", "fuserdefinedid3");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, null, "t_eb_controlruledefineds", "fuserdefinedid4");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, null, "t_eb_controlruledefineds", "fuserdefinedid5");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, null, "t_eb_controlruledefineds", "fuserdefinedid6");
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlSet, null, "t_eb_controlruledefineds", "fuserdefinedid7");
        // 【维度成员】【备赛】映射关系指定
        register(getRegister(), MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.ControlMapping, null, "t_eb_membermapping", "fdimmemberid");
        //【规则case】【备赛】规则ID指定
        register(getRegister(), MemberTypeEnum.RULE, MemberQuoteResourceEnum.ExecuteRuleCase, null, "t_eb_executecase_rule", "fbizruleid");

    }
    //#endregion

    private IModelCacheHelper modelCache = null;

    /**
     * Returns a cached helper for the model and replaces it only when the requested id differs
     * from the cached model's id. For example, consecutive calls with 10, 10 and 12 load the
     * helper twice. The modelId must not be null because compareTo is called on it. The cached
     * helper is instance state, so one check object serves one model at a time.
     */
    protected IModelCacheHelper getModelCache(@NotNull  Long modelId) {

        if (modelCache == null || modelCache.getModelobj().getId().compareTo(modelId) != 0) {
            modelCache = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCache;
    }

    /**
     * 校验引用的所有入口
     */
    public abstract Set<Long> checkQuote(@NotNull CheckQuote checkQuote);

    /**
     * 校验结果
     *
     */
    public abstract QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote);

    /**
     * 获取维度成员对应的业务对象
     */
    protected DynamicObjectCollection loadResourceMap(String entityNumber, Set<Long> resourceIds) {

        // Resolves the referencing business objects, such as templates or reports, by id so their
        // numbers can be shown.
        return loadMap(entityNumber, resourceIds);
    }

    /**
     * Chooses the selected columns from the entity metadata: name is added only when the entity
     * defines a name property. buildQuoteInfo relies on this when it reads name for task list
     * resources.
     */
    protected DynamicObjectCollection loadMap(@NotNull String entityNumber, Set<Long> ids) {

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if(dataEntityType.getProperty("name") != null){
            return loadMap(entityNumber,"id, number,name", ids);
        }
        return loadMap(entityNumber,"id, number", ids);
    }

    protected DynamicObjectCollection loadMap(@NotNull String entityNumber,@NotNull String fields, Set<Long> ids) {

        // An empty or null id set returns an empty collection without running a query, since an in
        // filter needs values.
        if (ids == null || ids.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(entityNumber, fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /* 拼接错误消息 */

    protected void buildMsgInfo(CheckQuote checkQuote, StringBuilder msgBuilder, int memberType,
                                Map<Long, Long> memberIds, Map<Long, Map<Integer, Set<Long>>> resourceMap) {
        String baseMsg = getQuoteTypeMsg(memberType);
        if (baseMsg == null) {
            return;
        }
        // Dimension members are described with their dimension name and looked up in the model
        // cache. The other seven supported types are looked up by id in their own entity.
        if (MemberTypeEnum.MEMBER.getType() == memberType) {
            buildDimMemberInfo(checkQuote, msgBuilder, baseMsg, memberIds, resourceMap);
        } else if (MemberTypeEnum.VARIABLE.getType() == memberType
                || MemberTypeEnum.DIMENSION.getType() == memberType
                || MemberTypeEnum.VIEW.getType() == memberType
                || MemberTypeEnum.BUSINESS_MODEL.getType() == memberType
                || MemberTypeEnum.DATASET.getType() == memberType
                || MemberTypeEnum.RULE.getType() == memberType
                || MemberTypeEnum.ATTRIBUTEVALUE.getType() == memberType) {
            buildOtherInfo(checkQuote, msgBuilder, baseMsg, memberIds, resourceMap, memberType);
        } else {
            throw new IllegalStateException();
        }
    }

    private void buildDimMemberInfo(CheckQuote checkQuote, StringBuilder msgBuilder, String baseMsg,
                                    Map<Long, Long> memberIds, Map<Long, Map<Integer, Set<Long>>> resourceMap) {
        if (memberIds.isEmpty()) {
            return;
        }
        List<String> allMembers = new ArrayList<>(memberIds.size());
        // All members are resolved against the single dimension named in checkQuote. A missing
        // dimension makes the method return without appending anything.
        Dimension dimension = getModelCache(checkQuote.getModelId()).getDimension(checkQuote.getDimensionId());
        if (dimension == null) {
            return;
        }
        for (Map.Entry<Long, Long> quote : memberIds.entrySet()) {
            Long quoteId = quote.getKey();
            Long memberId = quote.getValue();
            if (dimension == null) {
                continue;
            }
            // Ids that are no longer in the dimension are dropped from the message rather than
            // failing the check.
            Member member = dimension.getMember(memberId);
            if (member == null) {
                continue;
            }
            // References recorded under the quote id take precedence; if there are none, the
            // member id itself is tried as the key, so either keying convention in resourceMap is
            // accepted.
            Map<Integer, Set<Long>> resTypeMap = resourceMap.get(quoteId);
            if (resTypeMap == null || resTypeMap.isEmpty()) {
                resTypeMap = resourceMap.get(memberId);
            }
            if (resTypeMap == null || resTypeMap.isEmpty()) {
                continue;
            }
            // Fills the two placeholders of the template: %1 becomes number_name of the member and
            // %2 becomes the referencing resources. For example, member A01 named Cash referenced
            // by report R1 gives roughly "Member(A01_Cash) ... referenced by (Report_R1)".
            allMembers.add(StringUtils.replace(baseMsg,
                    new String[]{member.getNumber() + '_' + member.getName()
                            , buildQuoteInfo(checkQuote, resTypeMap)}));
        }
        if (!allMembers.isEmpty()) {
            // The dimension name is written once, before all member messages for that dimension,
            // and a trailing comma separates this block from whatever the caller appends next.
            msgBuilder.append(dimension.getName()).append(StringUtils.join(allMembers, ", ")).append(',');
        }
    }

    /**
     * Builds the %2 text for one referenced object. Each resource type is rendered as the resource
     * name, an underscore and the comma-joined numbers of the referencing records, and the groups
     * are joined with "; ". For example, two report ids with numbers R1 and R2 plus one template
     * T1 yield "Report_R1,R2; Template_T1". The result is empty when every type is skipped.
     */
    private String buildQuoteInfo(CheckQuote checkQuote, Map<Integer, Set<Long>> resTypeMap) {
        List<String> allTypes = new ArrayList<>();

        for (Map.Entry<Integer, Set<Long>> type : resTypeMap.entrySet()) {
            // Type codes with no matching enum are skipped instead of failing the whole message.
            MemberQuoteResourceEnum resourceEnum = MemberQuoteResourceEnum.getEnum(type.getKey());
            if (resourceEnum == null) {
                continue;
            }
            String entityNumber = resourceEnum.getEntityNumber();
            if (StringUtils.isEmpty(entityNumber)) {
                // A known resource kind without an entity number cannot be queried for display, so
                // the check stops with a business error that names the type code.
                throw new KDBizException(
                        ResManager.loadResFormat("维度成员引用检查错误，不明确的引用基础数据来源类别(%1)"
                                , "AbstractQuoteCheck_0"
                                , "epm-eb-business", new Object[] {resourceEnum.getType()}));
            }
            // Templates of an EB-built model are stored in a different entity, so the lookup
            // entity is switched before the metadata is read.
            if (resourceEnum == MemberQuoteResourceEnum.Template) {
                if (getModelCache(checkQuote.getModelId()).getModelobj().isModelByEB()) {
                    entityNumber = "eb_templateentity_bg";
                }
            }
            DynamicObjectType doType = EntityMetadataCache.getDataEntityType(entityNumber);
            // Entities with a number property are listed by record. Entities without one cannot be
            // described per record and fall back to the model description in the else branch.
            if (doType.getProperty("number") != null) {
                DynamicObjectCollection resourceMap = loadResourceMap(entityNumber, type.getValue());
                // If none of the referencing ids still exist, this resource kind is omitted
                // entirely.
                if (resourceMap.isEmpty()) {
                    continue;
                }

                List<String> numbers = new ArrayList<>(resourceMap.size());
                for (DynamicObject resource : resourceMap) {
                    // Task list records are shown by name instead of number.
                    if (MemberQuoteResourceEnum.TaskList.getType() == type.getKey()) {
                        numbers.add(resource.getString("name"));
                    } else {
                        numbers.add(resource.getString("number"));
                    }
                }
                allTypes.add(resourceEnum.getName() + '_' + StringUtils.join(numbers, ','));
            } else {
                // 无编码的资源，以当前体系信息描述
                Model model = getModelCache(checkQuote.getModelId()).getModelobj();
                String modelMsg = ResManager.loadKDString("体系", "BasedataEnum_3",
                        "epm-eb-business", new Object[]{});
                allTypes.add(resourceEnum.getName() + '{' + modelMsg + ':' + model.getName() + '-' + model.getNumber() + '}');
            }
        }
        if (!allTypes.isEmpty()) {
            return StringUtils.join(allTypes, "; ");
        }
        return "";
    }

    /**
     * Same pairing and fallback logic as buildDimMemberInfo, but for non-member objects. The
     * objects are fetched in one query keyed by id, and no dimension name is written before the
     * messages.
     */
    private void buildOtherInfo(CheckQuote checkQuote, StringBuilder msgBuilder, String baseMsg,
                                Map<Long, Long> memberIds, Map<Long, Map<Integer, Set<Long>>> resourceMap,
                                int memberType) {
        if (memberIds.isEmpty()) {
            return;
        }
        List<String> allMembers = new ArrayList<>(memberIds.size());
        // The values are copied into a set, so an object referenced by several quote records is
        // queried only once.
        Map<Long, Map<String, Object>> objects = getObjectInfo(memberType, new HashSet<>(memberIds.values()));
        for (Map.Entry<Long, Long> quote : memberIds.entrySet()) {
            Long quoteId = quote.getKey();
            Long memberId = quote.getValue();
            // Objects no longer found in their entity are left out of the message.
            Map<String, Object> _object = objects.get(memberId);
            if (_object == null) {
                continue;
            }
            Map<Integer, Set<Long>> resTypeMap = resourceMap.get(quoteId);
            if (resTypeMap == null || resTypeMap.isEmpty()) {
                resTypeMap = resourceMap.get(memberId);
            }
            if (resTypeMap == null || resTypeMap.isEmpty()) {
                continue;
            }
            allMembers.add(StringUtils.replace(baseMsg,
                    new String[]{(String) _object.get("number") + '_' + _object.get("name")
                            , buildQuoteInfo(checkQuote, resTypeMap)}));
        }
        if (!allMembers.isEmpty()) {
            // Appends the messages comma-joined with a trailing comma, matching the separator used
            // for member blocks.
            msgBuilder.append(StringUtils.join(allMembers, ", ")).append(',');
        }
    }

    /**
     * Loads id, number and name for each id of one object type and returns them keyed by id. The
     * type code decides both the entity to query and the algo key that labels the dataset query.
     * An unsupported type throws IllegalStateException, and empty input returns an immutable empty
     * map with no query.
     */
    private Map<Long, Map<String, Object>> getObjectInfo(int memberType, Set<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Map<String, Object>> objects = Maps.newHashMapWithExpectedSize(memberIds.size());
        String entityNumber;
        String algoKey;
        if (MemberTypeEnum.VARIABLE.getType() == memberType) {
            entityNumber = "eb_periodvariable";
            algoKey = "queryVars";
        } else if (MemberTypeEnum.DIMENSION.getType() == memberType) {
            entityNumber = "epm_dimension";
            algoKey = "queryDims";
        } else if (MemberTypeEnum.VIEW.getType() == memberType) {
            entityNumber = "eb_dimensionview";
            algoKey = "queryViews";
        } else if (MemberTypeEnum.BUSINESS_MODEL.getType() == memberType) {
            entityNumber = "eb_businessmodel";
            algoKey = "queryBusModel";
        } else if (MemberTypeEnum.DATASET.getType() == memberType) {
            entityNumber = "eb_dataset";
            algoKey = "queryDataset";
        } else if (MemberTypeEnum.RULE.getType() == memberType) {
            entityNumber = "eb_bizruleset";
            algoKey = "queryRule";
        } else if (MemberTypeEnum.ATTRIBUTEVALUE.getType() == memberType) {
            entityNumber = "eb_custompropertyvalue";
            algoKey = "queryPropertyValue";
        } else {
            throw new IllegalStateException();
        }
        // try-with-resources closes the DataSet after iteration, releasing the query's cursor even
        // when reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityNumber, "id, number, name",
                new QFilter[]{new QFilter("id", "in", memberIds)}, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    Map<String, Object> object = new HashMap<>();
                    object.put("id", row.getLong("id"));
                    object.put("number", row.getString("number"));
                    object.put("name", row.getString("name"));
                    objects.put(row.getLong("id"), object);
                }
            }
        }
        return objects;
    }

    /**
     * Returns the localized message template for a type. Every template has a %1 slot for the
     * object and a %2 slot for the referencing resources, which buildDimMemberInfo and
     * buildOtherInfo fill in that order. Types outside the eight handled here throw
     * IllegalStateException.
     */
    private String getQuoteTypeMsg(int memberType) {
        String msg;
        if (MemberTypeEnum.MEMBER.getType() == memberType) {
            msg = ResManager.loadKDString("成员(%1)或者下级成员被(%2)引用", "QuoteCheck_0",
                    "epm-eb-business", new Object[]{});
        } else if (MemberTypeEnum.VARIABLE.getType() == memberType) {
            msg = ResManager.loadKDString("分组下(%1)变量已被(%2)引用，不可删除", "QuoteCheck_1",
                    "epm-eb-business", new Object[]{});
        } else if (MemberTypeEnum.DIMENSION.getType() == memberType) {
            msg = ResManager.loadKDString("维度(%1)被(%2)引用", "QuoteCheck_4",
                    "epm-eb-business", new Object[]{});
        } else if (MemberTypeEnum.VIEW.getType() == memberType) {
            msg = ResManager.loadKDString("视图(%1)被(%2)引用", "QuoteCheck_5",
                    "epm-eb-business", new Object[]{});
        } else if (MemberTypeEnum.BUSINESS_MODEL.getType() == memberType) {
            msg = ResManager.loadKDString("业务模型(%1)被(%2)引用", "QuoteCheck_6",
                    "epm-eb-business", new Object[]{});
        } else if (MemberTypeEnum.DATASET.getType() == memberType) {
            msg = ResManager.loadKDString("数据集(%1)被(%2)引用", "QuoteCheck_7",
                    "epm-eb-business", new Object[]{});
        } else if (MemberTypeEnum.RULE.getType() == memberType) {
            msg = ResManager.loadKDString("规则(%1)被(%2)引用", "AbstractQuoteCheck_1",
                    "epm-eb-business", new Object[]{});
        } else if (MemberTypeEnum.ATTRIBUTEVALUE.getType() == memberType) {
            msg = ResManager.loadKDString("自定义属性值(%1)被(%2)引用", "AbstractQuoteCheck_2",
                    "epm-eb-business", new Object[]{});
        } else {
            throw new IllegalStateException();
        }
        return msg;
    }

    /**
     * 获取需要校验的子成员
     *
     * @param checkQuote 引用检查参数
     */
    protected void getChildren(@NotNull CheckQuote checkQuote) {
        // Null and 0 ids are removed first, so they never reach the leaf lookup or the later
        // reference queries; this happens even when child checking is off.
        checkQuote.getMemberIds().remove(null);
        checkQuote.getMemberIds().remove(0L);
        if(checkQuote.getMemberIds().isEmpty() || !checkQuote.isCheckChild()){
            return;
        }
        if(checkQuote.getMemberTypeEnum() != MemberTypeEnum.MEMBER){
            return;
        }
        // The init flag makes repeated calls idempotent, so leaf members are added only once per
        // CheckQuote.
        if (checkQuote.isInitChild()) {
            return;
        }
        IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
        // A model that cannot be resolved is reported with its id rather than failing later with a
        // null access.
        if (modelCache == null || modelCache.getModelobj() == null) {
            throw new KDBizException(
                    ResManager.loadResFormat("维度成员引用检查失败，错误的体系Id(%1)"
                            , "QuoteCheck_2", "epm-eb-business", new Object[]{checkQuote.getModelId()}));
        }
        Dimension dimension = modelCache.getDimension(checkQuote.getDimensionId());
        if (dimension == null) {
            throw new KDBizException(ResManager.loadResFormat("维度成员引用检查失败，错误的维度Id(%1)"
                    , "QuoteCheck_3", "epm-eb-business",new Object[]{checkQuote.getDimensionId()}));
        }
        View view = null;
        // The leaf lookup runs inside the given view when a non-null view id resolves to a view,
        // and otherwise over the whole dimension tree.
        if (IDUtils.isNotNull(checkQuote.getViewId())) {
            view = dimension.getView(checkQuote.getViewId());
        }
        // The returned leaves are added to the same id set, so the later reference checks also
        // catch children. For example, checking parent P with leaves L1 and L2 turns {P} into {P,
        // L1, L2}.
        List<Member> members = view != null
                ? view.getLeafMembers(checkQuote.getMemberIds())
                : dimension.getLeafMembers(checkQuote.getMemberIds());
        if (members != null && !members.isEmpty()) {
            Set<Long> _memberIds = Sets.newLinkedHashSet();
            members.forEach(_member -> _memberIds.add(_member.getId()));
            checkQuote.getMemberIds().addAll(_memberIds);
        }
        // Setting the flag after the expansion is what allows the early return above on the next
        // call.
        checkQuote.setInitChild(true);
    }

}
