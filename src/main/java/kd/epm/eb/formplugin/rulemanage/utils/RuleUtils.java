/*
 * Static helpers for the business-rule management pages of one budget model. Most methods read
 * that model's rules whose type is not "1" from t_eb_bizruleset, together with their fixed formula
 * members from t_eb_bizruleformulaacc, and resolve every dimension and member they name through
 * the model cache. The results are used in one of three ways: saved as member-reference records,
 * turned into alert lines about missing dimensions and members, or written back into rule rows
 * inside one transaction. Other methods report leaf-feature conflicts, data enlargement and
 * overlapping left scopes, open or enable a single rule, and keep a page of rule rows, its index
 * notes and the full row list in step. getRuleErrorPojoMap feeds getTipNotificationStringList,
 * getFunctionFormulaPojoMap feeds getRuleRefMember, and apart from constants and the logger no
 * state is shared between calls.
 */
package kd.epm.eb.formplugin.rulemanage.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleCachePojo;
import kd.epm.eb.common.rule.edit.RuleErrorPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.RuleManageSaveOp;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicAlertUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.DynamicAlertException;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.DynamicAlertPojo;
import kd.epm.eb.formplugin.rulemanage.pojo.RuleErrorDataPojo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;
import kd.epm.eb.olap.impl.utils.VarException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Holds only static methods and constants, so every call gets all its inputs through parameters,
 * the database or the model cache.
 */
public class RuleUtils {

    /**
     * Used by createMemberReference to log the collected reference errors, and by the two repair
     * methods to log a failure before they roll back.
     */
    private final static Log log = LogFactory.getLog(RuleUtils.class);

    public final static Integer START_PAGE_SIZE_INTEGER = 260;

    /**
     * Rows per front-end page. getTargetRuleManageRowPojoList uses it both to find the page that
     * holds a row and to size that page.
     */
    public final static Integer PAGE_SIZE_INTEGER = 50;

    /**
     * 业务规则自增序号单据Key
     */
    public final static String epm_rule_auto_increment = "epm_rule_auto_increment";

    /**
     * 体系ID字段Key
     */
    public final static String modelid = "modelid";

    public static Integer getNumberInteger(RuleManageRowPojo ruleManageRowPojo) {
        // Takes the part after the last ':' and drops leading zeros, so "R:0007" gives 7. Returns
        // null when nothing numeric is left, as for "R:000", or for ":" where split drops the
        // trailing empty strings and leaves no parts. The number string must not be null.
        String numberString = ruleManageRowPojo.getNumberString();
        // A number string without ':' gives one part, the whole string, so "0012" also yields 12.
        String[] itemNumberStringArray = numberString.split(":");
        if (ArrayUtils.isEmpty(itemNumberStringArray)) {
            return null;
        }
        numberString = itemNumberStringArray[itemNumberStringArray.length - 1];
        // The pattern is anchored at the start, so only leading zeros go; "1020" stays "1020" and
        // "0100" becomes "100".
        numberString = numberString.replaceAll("^(0+)", "");
        // isCreatable is the commons-lang check for text that NumberUtils can turn into a number,
        // and an empty string fails it, which yields null. createInteger then needs a value that
        // fits an int.
        if (!NumberUtils.isCreatable(numberString)) {
            return null;
        }
        return NumberUtils.createInteger(numberString);
    }

    public static Integer getIndexInteger(RuleManageRowPojo ruleManageRowPojo, List<RuleManageRowPojo> ruleManageRowPojoList) {
        // Linear search by id that returns the first match, or null. The given row's id must not
        // be null.
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            // Rows match by the text of their id, not by object identity, so a copy of a row finds
            // the position of the original.
            if (ruleManageRowPojo.getIdString().equals(ruleManageRowPojoList.get(i).getIdString())) {
                return i;
            }
        }
        return null;
    }

    /**
     * 获取 RuleManageRowPojo 应在前台分页所显示的列表对象
     *
     * @param ruleManageRowPojo
     * @param ruleManageRowPojoList
     * @return
     */
    public static List<RuleManageRowPojo> getTargetRuleManageRowPojoList(RuleManageRowPojo ruleManageRowPojo, List<RuleManageRowPojo> ruleManageRowPojoList) {
        // A row that is not in the list gets no page, and null is passed straight back to the
        // caller.
        Integer indexInteger = getIndexInteger(ruleManageRowPojo, ruleManageRowPojoList);
        if (indexInteger == null) {
            return null;
        }

        // With a page size of 50, index 123 falls on page 2, covering rows 100 to 149. The end is
        // clipped to the list size.
        int pageIndexInt = indexInteger / PAGE_SIZE_INTEGER;
        int startIndexInt = PAGE_SIZE_INTEGER * pageIndexInt;
        int endIndexInt = startIndexInt + PAGE_SIZE_INTEGER;
        int ruleManageRowPojoListSizeInt = ruleManageRowPojoList.size();

        // The end is clipped to the list size. Example: 120 rows and index 110 give page 2 with
        // start 100 and end 150, clipped to 120.
        if (endIndexInt >= ruleManageRowPojoListSizeInt) {
            endIndexInt = ruleManageRowPojoListSizeInt;
        }

        // subList is a view of the full list, so the notes set below land on the same row objects.
        // The view can no longer be used once the full list changes size.
        List<RuleManageRowPojo> frontShowRuleManageRowPojoList = ruleManageRowPojoList.subList(startIndexInt, endIndexInt);
        // The notes are rewritten only for the rows on this page, while the positions they show
        // are counted in the full list.
        setNoteString(frontShowRuleManageRowPojoList, ruleManageRowPojoList);
        return frontShowRuleManageRowPojoList;
    }

    /**
     * 设置注释(序号)
     *
     * @param currentRuleManageRowPojoList 当前页的集合
     * @param fullRuleManageRowPojoList    全部的集合
     */
    public static void setNoteString(List<RuleManageRowPojo> currentRuleManageRowPojoList, List<RuleManageRowPojo> fullRuleManageRowPojoList) {
        // An id-to-position map lets each page row find its index without a search. When ids
        // repeat, the last position wins, because later puts overwrite earlier ones.
        Map<String, Integer> map = new HashMap<>(16);
        for (int i = 0; i < fullRuleManageRowPojoList.size(); i++) {
            map.put(fullRuleManageRowPojoList.get(i).getIdString(), i);
        }

        // The full size is the denominator of the "n/total" marker, so every page shows the same
        // total.
        int fullRuleManageRowPojoListSizeInt = fullRuleManageRowPojoList.size();

        // Every row of the page must also be in the full list, since its index is unboxed below.
        for (RuleManageRowPojo ruleManageRowPojo : currentRuleManageRowPojoList) {
            Integer indexInteger = map.get(ruleManageRowPojo.getIdString());
            String noteString = ruleManageRowPojo.getNoteString();

            // Earlier marker blocks are stripped before the new prefix is added, so repeated calls
            // do not stack them. Example: "【【分页时的序号:3/10】】abc" becomes "abc", then
            // "【【分页时的序号:5/10】】abc".
            if (StringUtils.isBlank(noteString)) {
                // A blank note becomes empty, so the new note consists of the marker alone.
                noteString = "";
            } else {
                noteString = getOriginString(noteString, "【【", "】】");
            }

            // Positions are shown counting from 1. Example: the row at index 4 of a 10-row list
            // gets the marker "4+1/10", which is 5/10, followed by its original note.
            ruleManageRowPojo.setNoteString(ResManager.loadResFormat("【【分页时的序号:%1/%2】】%3", "RuleManagePlugin2_102", "epm-eb-formplugin", indexInteger + 1, fullRuleManageRowPojoListSizeInt, noteString));
        }
    }

    /**
     * 获取原始字符串（去除起止标记及之间的字符串）
     *
     * @param string
     * @param startString
     * @param endString
     * @return
     */
    public static String getOriginString(String string, String startString, String endString) {
        // Removes every start–end marker pair by recursion, using the first occurrence of each
        // marker. It stops when the first end marker is not after the first start marker. Example:
        // "x【【a】】y【【b】】" becomes "xy".
        int startIndexInt = string.indexOf(startString);
        int endIndexInt = string.indexOf(endString);
        if (startIndexInt >= 0 && endIndexInt > 0 && startIndexInt < endIndexInt) {
            // The text before the start marker and the text after the end marker are kept.
            // Example: "a【【b】】c" gives "ac", and the shorter string is then searched again.
            string = string.substring(0, startIndexInt) + string.substring(endIndexInt + endString.length());
            return getOriginString(string, startString, endString);
        }
        return string;
    }

    /**
     * 替换前台分页的 RuleManageRowPojo 列表对象
     *
     * @param currentRuleManageRowPojoList
     * @param fullRuleManageRowPojoList
     */
    public static void replace(List<RuleManageRowPojo> currentRuleManageRowPojoList, List<RuleManageRowPojo> fullRuleManageRowPojoList) {
        // An empty page or an empty full list leaves the full list as it is.
        if (CollectionUtils.isEmpty(currentRuleManageRowPojoList) || CollectionUtils.isEmpty(fullRuleManageRowPojoList)) {
            return;
        }

        // This map is built the same way as in setNoteString, so with duplicate ids a page row
        // replaces the last row that has its id.
        Map<String, Integer> map = new HashMap<>(16);
        for (int i = 0; i < fullRuleManageRowPojoList.size(); i++) {
            map.put(fullRuleManageRowPojoList.get(i).getIdString(), i);
        }

        // Rows are replaced in place by id, and each page row must exist in the full list, since
        // its index is unboxed. set() keeps the list size, so open subList views stay valid.
        for (RuleManageRowPojo ruleManageRowPojo : currentRuleManageRowPojoList) {
            Integer indexInteger = map.get(ruleManageRowPojo.getIdString());
            // The page's own row object is stored, so later edits made through that object are
            // also visible in the full list.
            fullRuleManageRowPojoList.set(indexInteger, ruleManageRowPojo);
        }
    }

    public static boolean pageBoolean(IPageCache pageCache) {
        // Returns false when no RuleCachePojo is cached or its page flag is not true.
        RuleCachePojo ruleCachePojo = CacheUtils.get(pageCache, RuleCachePojo.class.getName(), RuleCachePojo.class);
        // The entry is read under the class name of RuleCachePojo. BooleanUtils.isTrue treats a
        // null flag as false.
        return ruleCachePojo != null && BooleanUtils.isTrue(ruleCachePojo.getPageBoolean());
    }

    /**
     * 创建成员引用
     */
    public static void createMemberReference(Long modelLong) {
        // Rebuilds the member-reference records of every rule in the model whose type is not "1".
        // It reads each rule's use scope and fixed formula members and saves everything with one
        // service call. Dimensions and members that no longer exist are gathered as errors and not
        // saved.
        Map<String, Map<String, Object>> ruleColumnRowMap = DbUtils.getColumnRowMap(RuleUtils.class.getName(),
                DBRoute.of("epm"),
                "select fid,fusescope,fperiodoffset,fnumber,fbizctrlrangeid from t_eb_bizruleset where fmodel = ? and fruletype <> '1'",
                ObjUtils.getObjectArray(modelLong),
                "fid"
        );
        // The model cache is built once and used for every dimension and member lookup in both
        // loops below.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelLong, true);
        // The property cache is rebuilt first, so property values below are looked up against
        // current members.
        MemberPropCacheService.rebulid(modelLong);
        // Errors are grouped per rule id in query order. They are only logged at the end and never
        // returned.
        Map<String, RuleErrorPojo> ruleErrorPojoMap = new LinkedHashMap<>(16);
        // Quotes from the use scope and from the fixed members go into this one list, so that a
        // single save call covers both sources.
        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : ruleColumnRowMap.entrySet()) {
            String ruleIdString = entry.getKey();
            Map<String, Object> rowMap = entry.getValue();
            // The rule id goes onto every quote as its source id, next to the business-model id
            // from fbizctrlrangeid.
            Long ruleIdLong = ObjUtils.getLong(ruleIdString);
            Long bizModelId = IDUtils.toLong(rowMap.get("fbizctrlrangeid"));
            String usescopeString = ObjUtils.getString(rowMap.get("fusescope"));
            // A blank use scope only skips this first loop. The rule's fixed members are still
            // scanned in the second loop, because that loop looks rules up in the full row map.
            if (StringUtils.isBlank(usescopeString)) {
                continue;
            }

            String ruleNumberString = ObjUtils.getString(rowMap.get("fnumber"));
            // The use scope is a JSON array of dimension conditions, each holding a list of member
            // conditions.
            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescopeString, new TypeReference<List<FormulaCondition>>() {
            });
            for (FormulaCondition formulaCondition : formulaConditionList) {
                // Dimensions are looked up by the number stored in the rule. A null result means
                // the model no longer has that dimension.
                Dimension dimension = modelCache.getDimension(formulaCondition.getDimensionNumber());
                if (dimension == null) {
                    // computeIfAbsent keeps one error record per rule, and that record gathers
                    // every missing dimension and member of the rule.
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setRuleNumberString(ruleNumberString);
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    // Both the stored dimension id and the stored dimension number go into the
                    // report, since the model has nothing left to take them from.
                    dimensionPojo.setDimensionIdLong(formulaCondition.getDimension());
                    dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                    dimensionPojoList.add(dimensionPojo);
                    continue;
                }
                List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                // The member list is iterated without a null check, so each stored condition must
                // carry one.
                for (MemberCondition memberCondition : memberConditionList) {
                    if (memberCondition.isProp()) {
                        // Property conditions are keyed "dimension!longnumber". An unknown
                        // property value is skipped, not reported.
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(modelLong, String.join("!", dimension.getNumber(), memberCondition.getLongnumber()));
                        if (customPropertyValue == null) {
                            continue;
                        }
                        // A property-value quote carries zero for the business model and dimension
                        // ids.
                        memberQuoteDaoList.add(new MemberQuoteDao(modelLong, 0L, 0L, customPropertyValue.getId(), MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                    } else {
                        // A plain condition names one member by its number within the found
                        // dimension.
                        Member member = dimension.getMember(memberCondition.getNumber());
                        if (member == null) {
                            RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                            ruleErrorPojo.setRuleNumberString(ruleNumberString);
                            List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                            if (memberPojoList == null) {
                                memberPojoList = new ArrayList<>(16);
                                ruleErrorPojo.setMemberPojoList(memberPojoList);
                            }
                            DimensionPojo dimensionPojo = new DimensionPojo();
                            dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                            MemberPojo memberPojo = new MemberPojo();
                            // The reported member id is the one stored in the condition, since no
                            // model member exists to take it from.
                            memberPojo.setMemberIdLong(ObjUtils.getLong(memberCondition.getId()));
                            memberPojo.setDimensionPojo(dimensionPojo);
                            memberPojo.setMemberNumberString(memberCondition.getNumber());
                            memberPojoList.add(memberPojo);
                            continue;
                        }
                        // A member quote ties model, business model, dimension and member to this
                        // rule as a BizRule source.
                        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelLong, bizModelId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                        memberQuoteDaoList.add(memberQuoteDao);
                    }
                }
            }
        }
        // Uses the same rule filter as the query above, so each fruleid here has a row in
        // ruleColumnRowMap.
        List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(RuleUtils.class.getName(),
                DBRoute.of("epm"),
                "select fruleid,fmemberkey,fdimenstionjsonfix from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ? and fruletype <> '1')",
                ObjUtils.getObjectArray(modelLong)
        );
        for (Map<String, Object> bizruleformulaaccMap : bizruleformulaaccMapList) {
            String dimenstionjsonfixString = ObjUtils.getString(bizruleformulaaccMap.get("fdimenstionjsonfix"));
            if (StringUtils.isBlank(dimenstionjsonfixString)) {
                continue;
            }
            // fastjson reads the fixed members of one formula row. An empty array adds nothing.
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimenstionjsonfixString, FormulaMemberDto.class);
            if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
                continue;
            }
            Long ruleIdLong = ObjUtils.getLong(bizruleformulaaccMap.get("fruleid"));
            String ruleIdString = ObjUtils.getString(ruleIdLong);
            // The rule row is looked up by rule id. The shared filter makes sure a row is found,
            // and its number and business model then apply to every member of this formula row.
            Map<String, Object> ruleMap = ruleColumnRowMap.get(ruleIdString);
            String ruleNumberString = ObjUtils.getString(ruleMap.get("fnumber"));
            Long bizModelId = IDUtils.toLong(ruleMap.get("fbizctrlrangeid"));
            Map<String, Long> periodOffsetsMap = null;
            // fperiodoffset is JSON that maps member keys to variable ids. A blank value leaves
            // the map null, and then no row counts as offset.
            String fperiodoffsetString = ObjUtils.getString(ruleMap.get("fperiodoffset"));
            if (StringUtils.isNotEmpty(fperiodoffsetString)) {
                periodOffsetsMap = JsonUtils.readValue(fperiodoffsetString, new TypeReference<Map<String, Long>>() {
                });
            }
            // The member key identifies this formula row within its rule and is the key checked
            // against the offset map.
            String memberkeyString = ObjUtils.getString(bizruleformulaaccMap.get("fmemberkey"));
            for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                // The offset check depends on the formula row, not the member. When the row's
                // member key has a period offset, every member of the row records the variable
                // quote instead of a member quote.
                if (MapUtils.isNotEmpty(periodOffsetsMap) && periodOffsetsMap.containsKey(memberkeyString)) {
                    Long varIdLong = periodOffsetsMap.get(memberkeyString);
                    // A null or zero offset value means there is no variable to record.
                    if (varIdLong != null && varIdLong != 0L) {
                        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelLong, 0L, 0L, varIdLong, MemberQuoteResourceEnum.BizRule, ruleIdLong);
                        memberQuoteDao.setMemberType(MemberTypeEnum.VARIABLE);
                        memberQuoteDaoList.add(memberQuoteDao);
                    }
                    continue;
                }
                // Fixed members name their dimension by number, and that number is resolved in the
                // model cache.
                Dimension dimension = modelCache.getDimension(formulaMemberDto.getDimNumber());
                if (dimension == null) {
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setRuleNumberString(ruleNumberString);
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    // Unlike the use-scope case, only the dimension number is recorded for a
                    // missing dimension in fixed members.
                    dimensionPojo.setDimensionNumberString(formulaMemberDto.getDimNumber());
                    dimensionPojoList.add(dimensionPojo);
                    continue;
                }
                Member member = dimension.getMember(formulaMemberDto.getNumber());
                if (member == null) {
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setRuleNumberString(ruleNumberString);
                    List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                    if (memberPojoList == null) {
                        memberPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setMemberPojoList(memberPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    // The number is taken from the found dimension, since only the member is
                    // missing here.
                    dimensionPojo.setDimensionNumberString(dimension.getNumber());
                    MemberPojo memberPojo = new MemberPojo();
                    memberPojo.setMemberIdLong(ObjUtils.getLong(formulaMemberDto.getId()));
                    memberPojo.setDimensionPojo(dimensionPojo);
                    memberPojo.setMemberNumberString(formulaMemberDto.getNumber());
                    memberPojoList.add(memberPojo);
                    continue;
                }
                MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelLong, bizModelId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                memberQuoteDaoList.add(memberQuoteDao);
            }
        }
        // Nothing is saved when no reference was found.
        if (CollectionUtils.isNotEmpty(memberQuoteDaoList)) {
            // The whole list is handed in one call to the "save" method of MemberQuoteService in
            // the epm cloud's eb app.
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{memberQuoteDaoList});
        }
        if (MapUtils.isNotEmpty(ruleErrorPojoMap)) {
            // The error map is only logged as JSON at info level. Callers learn nothing of it.
            log.info("ruleErrorPojoMap", JsonUtils.getJsonString(ruleErrorPojoMap));
        }
    }

    public static Map<String, RuleErrorPojo> getRuleErrorPojoMap(Map<String, Map<String, Object>> ruleIdAndRowMap, List<Map<String, Object>> ruleformulaaccMapList) {
        // Finds dimensions and members, referenced by rules, that the model no longer has. Results
        // are keyed by rule id in input order. Returns null when the input is empty or the first
        // row has no fmodel. All rows are taken to belong to the model of the first row.
        if (MapUtils.isEmpty(ruleIdAndRowMap)) {
            // With no rules to check there is no model to load, so null is returned rather than an
            // empty map.
            return null;
        }
        Map<String, RuleErrorPojo> ruleErrorPojoMap = new LinkedHashMap<>(16);
        Map<String, Object> firstRuleMap = ruleIdAndRowMap.values().iterator().next();
        Long modelLong = ObjUtils.getLong(firstRuleMap.get("fmodel"));
        if (modelLong == null) {
            return null;
        }

        // Like in createMemberReference, one model cache serves every lookup of this check.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelLong, true);
        // Variable values are loaded once for all rules.
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()), modelLong);
        for (Map.Entry<String, Map<String, Object>> entry : ruleIdAndRowMap.entrySet()) {
            String ruleIdString = entry.getKey();
            Map<String, Object> ruleMap = entry.getValue();
            // A rule without a use scope skips only this first loop. Its fixed members are still
            // checked in the second loop.
            String usescopeString = ObjUtils.getString(ruleMap.get("fusescope"));
            if (StringUtils.isBlank(usescopeString)) {
                continue;
            }
            // The business-model id is kept on each error so that the name lookup at the end can
            // fill in the model's name.
            Long bizctrlrangeIdLong = ObjUtils.getLong(ruleMap.get("fbizctrlrangeid"));
            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescopeString, new TypeReference<List<FormulaCondition>>() {
            });
            String ruleNumberString = ObjUtils.getString(ruleMap.get("fnumber"));
            for (FormulaCondition formulaCondition : formulaConditionList) {
                Dimension dimension = modelCache.getDimension(formulaCondition.getDimensionNumber());
                if (dimension == null) {
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    // These fields are set again for every error of the rule, always with the same
                    // rule values, so the order of the errors does not matter.
                    ruleErrorPojo.setBizctrlrangeIdLong(bizctrlrangeIdLong);
                    ruleErrorPojo.setRuleNumberString(ruleNumberString);
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionIdLong(formulaCondition.getDimension());
                    dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                    dimensionPojoList.add(dimensionPojo);
                    continue;
                }
                List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                for (MemberCondition memberCondition : memberConditionList) {
                    if (memberCondition.isProp()) {
                        // Property conditions are not checked here.
                        continue;
                    } else {
                        String memberNumber = "";
                        // checkIsVar decides from the member number and the dimension number
                        // whether the condition names a variable instead of a member.
                        if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimension.getNumber())) {
                            // A variable in a use scope raises VarException when no variable
                            // values exist at all, instead of producing an error entry.
                            if (varValues == null) {
                                throw new VarException(String.format(ResManager.loadKDString("规则上设置的%1$s维度变量%2$s没有设置值，请在规则列表-变量赋值中设置。", "RuleUtils_1", "epm-eb-formplugin"), dimension.getNumber(), memberCondition.getNumber()));
                            }
                            String msg = String.format(ResManager.loadKDString("规则上设置的%1$s维度变量%2$s没有设置值，请在规则列表-变量赋值中设置。", "RuleUtils_1", "epm-eb-formplugin"), dimension.getNumber(), memberCondition.getNumber());
                            // getRealDimByVar resolves the variable into the member numbers it
                            // currently stands for, using the preloaded variable values.
                            Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelLong, memberCondition.getNumber(), dimension.getNumber(), varValues, msg);
                            for (String number : memberNumbers) {
                                Member member = dimension.getMember(number);
                                if (member == null) {
                                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                                    ruleErrorPojo.setBizctrlrangeIdLong(bizctrlrangeIdLong);
                                    ruleErrorPojo.setRuleNumberString(ruleNumberString);
                                    List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                                    if (memberPojoList == null) {
                                        memberPojoList = new ArrayList<>(16);
                                        ruleErrorPojo.setMemberPojoList(memberPojoList);
                                    }
                                    DimensionPojo dimensionPojo = new DimensionPojo();
                                    dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                                    MemberPojo memberPojo = new MemberPojo();
                                    memberPojo.setMemberIdLong(ObjUtils.getLong(memberCondition.getId()));
                                    memberPojo.setDimensionPojo(dimensionPojo);
                                    memberPojo.setMemberNumberString(memberCondition.getNumber());
                                    memberPojoList.add(memberPojo);
                                    // Only the first missing resolved member is reported, under
                                    // the variable's own number.
                                    break;
                                }
                            }
                            // A variable condition ends here, so the plain-member lookup below
                            // applies only to conditions that are not variables.
                            continue;
                        }
                        memberNumber = memberCondition.getNumber();
                        Member member = dimension.getMember(memberNumber);
                        // A member that still exists needs no report.
                        if (member != null) {
                            continue;
                        }
                        RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                        ruleErrorPojo.setBizctrlrangeIdLong(bizctrlrangeIdLong);
                        ruleErrorPojo.setRuleNumberString(ruleNumberString);
                        List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                        if (memberPojoList == null) {
                            memberPojoList = new ArrayList<>(16);
                            ruleErrorPojo.setMemberPojoList(memberPojoList);
                        }
                        DimensionPojo dimensionPojo = new DimensionPojo();
                        dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                        MemberPojo memberPojo = new MemberPojo();
                        memberPojo.setMemberIdLong(ObjUtils.getLong(memberCondition.getId()));
                        memberPojo.setDimensionPojo(dimensionPojo);
                        memberPojo.setMemberNumberString(memberCondition.getNumber());
                        memberPojoList.add(memberPojo);

                    }
                }
            }
        }
        // Each fruleid here is expected to have a row in ruleIdAndRowMap.
        for (Map<String, Object> bizruleformulaaccMap : ruleformulaaccMapList) {
            String dimenstionjsonfixString = ObjUtils.getString(bizruleformulaaccMap.get("fdimenstionjsonfix"));
            if (StringUtils.isBlank(dimenstionjsonfixString)) {
                continue;
            }
            // Only the fixed-member JSON is read. A blank or empty list gives no checks for that
            // formula row.
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimenstionjsonfixString, FormulaMemberDto.class);
            if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
                continue;
            }
            // Here the rule id is read from fruleid as text and used directly as the key into the
            // rule map.
            String ruleIdString = ObjUtils.getString(bizruleformulaaccMap.get("fruleid"));
            Map<String, Object> ruleMap = ruleIdAndRowMap.get(ObjUtils.getString(ruleIdString));
            Map<String, Long> periodOffsetsMap = null;
            String fperiodoffsetString = ObjUtils.getString(ruleMap.get("fperiodoffset"));
            if (StringUtils.isNotEmpty(fperiodoffsetString)) {
                periodOffsetsMap = JsonUtils.readValue(fperiodoffsetString, new TypeReference<Map<String, Long>>() {
                });
            }
            String ruleNumberString = ObjUtils.getString(ruleMap.get("fnumber"));
            Long bizctrlrangeIdLong = ObjUtils.getLong(ruleMap.get("fbizctrlrangeid"));
            // The member key is the key looked up in the offset map, the same way as in
            // createMemberReference.
            String memberkeyString = ObjUtils.getString(bizruleformulaaccMap.get("fmemberkey"));
            for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                // When the row's member key has a period offset, only the existence of the budget
                // period dimension is checked for that row.
                if (MapUtils.isNotEmpty(periodOffsetsMap) && periodOffsetsMap.containsKey(memberkeyString)) {
                    // BudgetPeriod is looked up by its system number, whatever dimension the fixed
                    // member itself names.
                    Dimension dimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                    if (dimension != null) {
                        continue;
                    }
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(bizctrlrangeIdLong);
                    ruleErrorPojo.setRuleNumberString(ruleNumberString);
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    // The report names the BudgetPeriod dimension, not the dimension stored on the
                    // fixed member.
                    dimensionPojo.setDimensionNumberString(SysDimensionEnum.BudgetPeriod.getNumber());
                    dimensionPojoList.add(dimensionPojo);
                    continue;
                }
                // Fixed members that are not offset resolve their dimension by their own stored
                // number.
                Dimension dimension = modelCache.getDimension(formulaMemberDto.getDimNumber());
                if (dimension == null) {
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(bizctrlrangeIdLong);
                    ruleErrorPojo.setRuleNumberString(ruleNumberString);
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionNumberString(formulaMemberDto.getDimNumber());
                    dimensionPojoList.add(dimensionPojo);
                    continue;
                }

                String memberNumer = "";
                // getVariable is unboxed here, so every fixed member must carry a non-null
                // variable flag.
                if (formulaMemberDto.getVariable()) {
                    // The message is built with the found dimension's number and the variable's
                    // number before resolution starts.
                    String msg = String.format(ResManager.loadKDString("规则上设置的%1$s维度变量%2$s没有设置值，请在规则列表-变量赋值中设置。", "RuleUtils_1", "epm-eb-formplugin"), dimension.getNumber(), formulaMemberDto.getNumber());

                    // Variables in fixed members resolve the same way as in the use scope.
                    // varValues and the message are passed on as they are.
                    Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelLong, formulaMemberDto.getNumber(), dimension.getNumber(), varValues, msg);
                    for (String number : memberNumbers) {
                        Member member = dimension.getMember(number);
                        if (member == null) {
                            RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                            ruleErrorPojo.setBizctrlrangeIdLong(bizctrlrangeIdLong);
                            ruleErrorPojo.setRuleNumberString(ruleNumberString);
                            List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                            if (memberPojoList == null) {
                                memberPojoList = new ArrayList<>(16);
                                ruleErrorPojo.setMemberPojoList(memberPojoList);
                            }
                            DimensionPojo dimensionPojo = new DimensionPojo();
                            dimensionPojo.setDimensionNumberString(dimension.getNumber());
                            MemberPojo memberPojo = new MemberPojo();
                            // In the fixed-member case the member id is taken from the DTO as it
                            // is, without ObjUtils conversion.
                            memberPojo.setMemberIdLong(formulaMemberDto.getId());
                            memberPojo.setDimensionPojo(dimensionPojo);
                            memberPojo.setMemberNumberString(formulaMemberDto.getNumber());
                            memberPojoList.add(memberPojo);
                            break;
                        }
                    }
                    // Variable members end here and never reach the plain member lookup.
                    continue;
                }
                memberNumer = formulaMemberDto.getNumber();
                // A plain fixed member is checked by number within its dimension.
                Member member = dimension.getMember(memberNumer);
                if (member != null) {
                    continue;
                }

                RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                ruleErrorPojo.setBizctrlrangeIdLong(bizctrlrangeIdLong);
                ruleErrorPojo.setRuleNumberString(ruleNumberString);
                List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                if (memberPojoList == null) {
                    memberPojoList = new ArrayList<>(16);
                    ruleErrorPojo.setMemberPojoList(memberPojoList);
                }
                DimensionPojo dimensionPojo = new DimensionPojo();
                dimensionPojo.setDimensionNumberString(dimension.getNumber());
                MemberPojo memberPojo = new MemberPojo();
                memberPojo.setMemberIdLong(formulaMemberDto.getId());
                memberPojo.setDimensionPojo(dimensionPojo);
                memberPojo.setMemberNumberString(formulaMemberDto.getNumber());
                memberPojoList.add(memberPojo);
            }
        }
        // 设置业务模型名称
        LambdaUtils.run(() -> {
            if (MapUtils.isEmpty(ruleErrorPojoMap)) {
                return;
            }
            // Only positive business model ids are looked up, and their names come from one IN
            // query.
            Set<Long> bizctrlrangeIdLongSet = ruleErrorPojoMap.values().stream()
                    .map(RuleErrorPojo::getBizctrlrangeIdLong)
                    .filter(item -> item != null && item > 0L).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(bizctrlrangeIdLongSet)) {
                return;
            }
            // The ids are written into an IN list, and the rows come back keyed by their fid as
            // text.
            Map<String, Map<String, Object>> businessmodelRowMap = DbUtils.getColumnRowMap(
                    "t_eb_businessmodel",
                    DBRoute.of("epm"),
                    StrUtils.format("select fid,fname from t_eb_businessmodel where fid in {}", DbUtils.getInValueString(bizctrlrangeIdLongSet)),
                    null,
                    "fid"
            );
            if (MapUtils.isEmpty(businessmodelRowMap)) {
                return;
            }
            for (RuleErrorPojo ruleErrorPojo : ruleErrorPojoMap.values()) {
                Long bizctrlrangeIdLong = ruleErrorPojo.getBizctrlrangeIdLong();
                if (bizctrlrangeIdLong == null) {
                    continue;
                }
                // The id is turned into text so that it matches the fid keys of the business-model
                // rows.
                Map<String, Object> businessmodelMap = businessmodelRowMap.get(ObjUtils.getString(bizctrlrangeIdLong));
                if (MapUtils.isEmpty(businessmodelMap)) {
                    continue;
                }
                // An error whose business model was not found keeps a null name, and
                // getTipNotificationStringList then prints no name line for it.
                ruleErrorPojo.setBizctrlrangeNameString(ObjUtils.getString(businessmodelMap.get("fname")));
            }
        });
        return ruleErrorPojoMap;
    }

    public static List<String> getTipNotificationStringList(Map<String, RuleErrorPojo> ruleErrorPojoMap) {
        // No errors means no notice at all. checkExist relies on this to skip the alert.
        if (MapUtils.isEmpty(ruleErrorPojoMap)) {
            return null;
        }

        // The values are copied into a list so they can be sorted without changing the
        // insertion-ordered map.
        List<RuleErrorPojo> ruleErrorPojoArrayList = new ArrayList<>(ruleErrorPojoMap.values());
        int ruleErrorPojoArrayListSizeInt = ruleErrorPojoArrayList.size();
        // Sorts by the number after the last ':' of the rule number, with leading zeros dropped.
        // Blank or non-numeric numbers get a key equal to the error count. Example: with 3 errors,
        // "R:0002", "R:0010" and "X" get keys 2, 10 and 3, and are listed as 2, X, 10.
        ruleErrorPojoArrayList = ruleErrorPojoArrayList.stream()
                .sorted(Comparator.<RuleErrorPojo, Integer>comparing(ruleErrorPojo -> {
                    String ruleNumberString = ruleErrorPojo.getRuleNumberString();
                    if (StringUtils.isBlank(ruleNumberString)) {
                        // The fallback key is the error count. With few errors, rules with
                        // unusable numbers sort among the low numbers rather than last.
                        return ruleErrorPojoArrayListSizeInt;
                    }
                    String[] itemNumberStringArray = ruleNumberString.split(":");
                    if (ArrayUtils.isEmpty(itemNumberStringArray)) {
                        return ruleErrorPojoArrayListSizeInt;
                    }
                    ruleNumberString = itemNumberStringArray[itemNumberStringArray.length - 1];
                    ruleNumberString = ruleNumberString.replaceAll("^(0+)", "");
                    if (!NumberUtils.isCreatable(ruleNumberString)) {
                        return ruleErrorPojoArrayListSizeInt;
                    }
                    return NumberUtils.createInteger(ruleNumberString);
                })).collect(Collectors.toList());

        List<String> tipNotificationStringList = new ArrayList<>(16);
        // Four fixed header lines come first. Then each rule gets a numbered heading, its business
        // model name if any, then its missing dimensions and missing members.
        tipNotificationStringList.add(ResManager.loadKDString("下列业务规则有问题，数据修复方案", "RuleManageQueryOp_1", "epm-eb-formplugin"));
        tipNotificationStringList.add(ResManager.loadKDString("如果不需要对应的规则,在规则列表中删除对应的规则即可", "RuleManageQueryOp_3", "epm-eb-formplugin"));
        tipNotificationStringList.add(ResManager.loadKDString("如果仍需要对应的规则,则请先创建以下维度或维度成员", "RuleManageQueryOp_2", "epm-eb-formplugin"));
        tipNotificationStringList.add(ResManager.loadKDString("注：允许下列业务规则以只读方式打开以便截图保存", "RuleManageQueryOp_8", "epm-eb-formplugin"));
        // The heading numbers follow the sorted order. Example: the second sorted rule "R:0010"
        // gets "2.业务规则:R:0010".
        for (int i = 0; i < ruleErrorPojoArrayListSizeInt; i++) {
            RuleErrorPojo ruleErrorPojo = ruleErrorPojoArrayList.get(i);
            List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
            List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
            tipNotificationStringList.add(ResManager.loadResFormat("%1.业务规则:%2", "RuleManageQueryOp_4", "epm-eb-formplugin", i + 1, ruleErrorPojo.getRuleNumberString()));
            if (StringUtils.isNotBlank(ruleErrorPojo.getBizctrlrangeNameString())) {
                // The business-model name is printed only when the final name lookup found one.
                tipNotificationStringList.add(ruleErrorPojo.getBizctrlrangeNameString());
            }
            if (CollectionUtils.isNotEmpty(dimensionPojoList)) {
                // The numbers are collected into a set, so each dimension number appears once, in
                // no fixed order.
                String dimensionString = String.join(",", dimensionPojoList.stream().map(DimensionPojo::getDimensionNumberString).collect(Collectors.toSet()));
                tipNotificationStringList.add(ResManager.loadResFormat("维度不存在:%1", "RuleManageQueryOp_6", "epm-eb-formplugin", dimensionString));
            }
            if (CollectionUtils.isNotEmpty(memberPojoList)) {
                // Each missing member is shown as "dimension->member".
                String memberString = String.join(",", memberPojoList.stream().map(item -> item.getDimensionPojo().getDimensionNumberString() + "->" + item.getMemberNumberString()).collect(Collectors.toSet()));
                // A member that is missing twice in one rule appears once, because the texts are
                // collected into a set.
                tipNotificationStringList.add(ResManager.loadResFormat("维度成员不存在:%1", "RuleManageQueryOp_7", "epm-eb-formplugin", memberString));
            }
        }
        // The result is the header lines followed by the per-rule lines. checkExist joins them
        // with newlines.
        return tipNotificationStringList;
    }

    public static void checkExist(Long modelIdLong, IFormView formView) {
        // Checks every rule of the model whose type is not "1" and shows the result in an alert.
        // The queries still run when formView is null, but nothing is shown.
        Map<String, Map<String, Object>> ruleIdAndRowMap = DbUtils.getColumnRowMap("t_eb_bizruleset", DBRoute.of("epm"),
                "select fid,fperiodoffset,fusescope,fnumber,fbizctrlrangeid,fmodel from t_eb_bizruleset where fmodel = ? and fruletype <> '1'", ObjUtils.getObjectArray(modelIdLong), "fid");
        // Both queries use the same rule filter, so every fruleid read here has a matching rule
        // row.
        List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList("t_eb_bizruleformulaacc", DBRoute.of("epm"),
                "select fruleid,fmemberkey,fdimenstionjsonfix from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ? and fruletype <> '1')", ObjUtils.getObjectArray(modelIdLong));
        Map<String, RuleErrorPojo> ruleErrorPojoMap = RuleUtils.getRuleErrorPojoMap(ruleIdAndRowMap, bizruleformulaaccMapList);
        List<String> tipNotificationStringList = RuleUtils.getTipNotificationStringList(ruleErrorPojoMap);

        // An empty result means every rule passed. A null view means the result is computed but
        // not shown.
        if (CollectionUtils.isEmpty(tipNotificationStringList) || formView == null) {
            return;
        }
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        dynamicAlertPojo.setTitleString(ResManager.loadKDString("维度及维度成员检测结果", "RuleManageQueryOp_9", "epm-eb-formplugin"));
        // Each line of the notice becomes one line of the alert message, under a fixed title.
        dynamicAlertPojo.setMessageString(String.join("\n", tipNotificationStringList));
        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
    }

    public static void openRule(IFormView formView, OpenRulePojo openRulePojo) {
        // The rule row is read only for a non-null, non-zero id. Otherwise, or when no row exists,
        // the method throws IllegalArgumentException.
        Map<String, Object> rowMap = LambdaUtils.get(() -> {
            // notNullOrZero guards the query, so a null or zero id never reaches the database.
            if (ObjUtils.notNullOrZero(openRulePojo.getRuleIdLong())) {
                List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(
                        "t_eb_bizruleset",
                        DBRoute.of("epm"),
                        "select fid,fname,fgroupid,fbizctrlrangeid,fmodel from t_eb_bizruleset where fid = ?", ObjUtils.getObjectArray(openRulePojo.getRuleIdLong())
                );
                // A rule id that matches no row yields null, which leads to the exception below.
                if (CollectionUtils.isEmpty(rowMapList)) {
                    return null;
                }
                // Only the first row is used.
                return rowMapList.get(0);
            }
            return null;
        });

        if (MapUtils.isEmpty(rowMap)) {
            throw new IllegalArgumentException("Could not find.");
        }

        // All values for the new page come from the rule row, not from the caller's pojo.
        Long ruleIdLong = ObjUtils.getLong(rowMap.get("fid"));
        Long modelIdLong = ObjUtils.getLong(rowMap.get("fmodel"));
        String nameString = ObjUtils.getString(rowMap.get("fname"));
        Long bizctrlrangeidLong = ObjUtils.getLong(rowMap.get("fbizctrlrangeid"));
        Long groupIdLong = ObjUtils.getLong(rowMap.get("fgroupid"));

        formView.getMainView();
        String pageKeyString;
        // The page id is this view's page id plus the group id, or plus the rule id for ungrouped
        // rules. So rules of one group share one page id.
        if (ObjUtils.notNullOrZero(groupIdLong)) {
            // The page id is built by string concatenation. Example: page id "abc" and group 42
            // give "abc42", so opening a second rule of group 42 targets the same page id.
            pageKeyString = formView.getPageId() + groupIdLong;
        } else {
            pageKeyString = formView.getPageId() + ruleIdLong;
        }

        Map<String, Object> openParameter = new HashMap<>(16);
        // The target form is eb_rulemanage3. It receives the rule id as text under pkid and the
        // model id under MODELID.
        openParameter.put("formId", "eb_rulemanage3");
        openParameter.put("pkid", ObjUtils.getString(ruleIdLong));
        openParameter.put("MODELID", modelIdLong);

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);

        IFormView parentView = formView.getParentView();
        // The parent page id is empty when this view has no parent.
        showParameter.setParentPageId(parentView == null ? "" : parentView.getPageId());

        showParameter.setPageId(pageKeyString);
        // The rule opens in edit status on a new main tab. Read-only is passed separately as a
        // custom parameter.
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadResFormat("业务规则-%1", "BizRuleGroupListPlugin2_34", "epm-eb-formplugin", nameString));
        // The calling view's own page id is passed as well, apart from the parent page id set
        // above.
        showParameter.setCustomParam("parentpageid", formView.getPageId());
        showParameter.setCustomParam("bizModelId", bizctrlrangeidLong);
        // Only an explicit TRUE sets the read-only parameter. A null flag leaves it out.
        if (Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
            showParameter.setCustomParam("isreadonly", true);
        }
        // The check-result skip is passed on only when the pojo's flag is true.
        if (BooleanUtils.isTrue(openRulePojo.getIgnoreCheckResultBoolean())) {
            showParameter.setCustomParam("ignoreCheckResultBoolean", true);
        }
        // showForm opens the form through the calling view, with all the parameters set above.
        formView.showForm(showParameter);
    }

    public static void fixErrorData(Long modelIdLong) {
        // Drops the model cache and builds it again, so the dimension and member lookups below
        // reflect current data.
        ModelCacheContext.removeModel(modelIdLong);
        // getOrCreate runs right after the removal, so this cache reflects the current dimensions
        // and members.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // The dataset helper gives the dimensions of a dataset. Left and right sides are compared
        // through it.
        DatasetServiceHelper datasetServiceHelper = DatasetServiceHelper.getInstance();
        // All batch updates run inside one required transaction. Any exception marks it for
        // rollback and is rethrown wrapped in IllegalArgumentException.
        try (TXHandle tx = TX.required()) {
            // The inner try covers the scan and the writes, so a failure in either rolls back
            // everything in the transaction.
            try {
                // Clears the model's cached rules before they are listed and rewritten.
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);
                // Each fix found becomes one entry. Entries for the same rule are merged after the
                // scan.
                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
                // Only enabled rules (status "1") whose rule type is not "1" are processed. The
                // checks elsewhere in this class use the same filter.
                QFilter qFilter = new QFilter("model", "=", modelIdLong).and(new QFilter("status", "=", "1"))
                        .and(new QFilter("ruletype", "!=", "1"));
                // The rules are read after their cache entries were dropped, so the scan works on
                // freshly listed rule data.
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);
                for (RuleDto ruleDto : ruleDtoList) {
                    // The left members map each dimension number to the member numbers on the
                    // rule's left side.
                    Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                    // Each listed rule is expected to carry a Metric member on its left side, and
                    // the first one is taken.
                    Member leftMetricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),
                            leftMemberNumberStringMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next());
                    // An aggregated metric on the left requires the LEAF leaf feature. Rules
                    // without it get fexecuterange rewritten to LEAF.
                    if (leftMetricMember != null && leftMetricMember.hasAgg() && LeafFeature.LEAF != ruleDto.getNewLeafFeature()) {
                        // The entry is added to the list before it is filled in, since the list
                        // holds the reference.
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);
                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        ruleErrorDataPojo.setLeafFeature(LeafFeature.LEAF);
                    }
                    // A rule with no left Account member skips the dataset comparison. Any leaf
                    // fix found above stays queued.
                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    if (CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)) {
                        continue;
                    }
                    // The dataset of the first left Account member stands for the whole left side.
                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountMemberNumberStringSet.iterator().next());
                    if (leftAccountMember == null) {
                        continue;
                    }
                    // The left and right datasets are compared by dimension number only.
                    List<kd.epm.eb.common.model.Dimension> leftDimensionList = datasetServiceHelper.listDimensionByDatasetId(leftAccountMember.getDatasetId());
                    // Only the dimension numbers are kept, so the sets can be compared with the
                    // right side's sets.
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                    Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                    // Each right item is keyed by its member key, and its map lists member numbers
                    // per dimension.
                    for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMemberNumberStringMap.entrySet()) {
                        Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
                        if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
                            continue;
                        }
                        // As on the left, the first Account member decides the right item's
                        // dataset.
                        String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);
                        if (accountMember == null) {
                            continue;
                        }
                        List<kd.epm.eb.common.model.Dimension> rightDimensionList = datasetServiceHelper.listDimensionByDatasetId(accountMember.getDatasetId());
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                        // The intersection holds the dimensions both datasets share, and those are
                        // never padded.
                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, rightDimensionNumberStringSet);
                        // These are dimensions of the left dataset that the right dataset lacks.
                        // Any of them the left side does not name get their None member appended
                        // to the use scope with the ONLY range.
                        Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        if (CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)) {
                            // A new condition list is built for each right item, so each item's
                            // additions stay separate until the merge.
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                            for (String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet) {
                                // A dimension the left side already names members for is not
                                // padded.
                                if (CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))) {
                                    continue;
                                }
                                // A dimension of the dataset that the model cache cannot find is
                                // skipped, not reported.
                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                // The default member is looked up by the dimension's short number
                                // followed by "None", e.g. short number "EN" gives "ENNone".
                                // Dimensions without such a member are left alone.
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }
                                FormulaCondition formulaCondition = new FormulaCondition();
                                leftFormulaConditionList.add(formulaCondition);
                                // The condition carries the dimension's id, number and short
                                // number, the same fields a use-scope condition reads back.
                                formulaCondition.setDimension(dimension.getId());
                                formulaCondition.setDimensionNumber(dimension.getNumber());
                                formulaCondition.setDimShortNumber(dimension.getShortNumber());
                                List<MemberCondition> memberConditionList = new ArrayList<>(1);
                                formulaCondition.setMemberList(memberConditionList);
                                MemberCondition memberCondition = new MemberCondition();
                                memberConditionList.add(memberCondition);
                                memberCondition.setId(member.getId());
                                memberCondition.setNumber(member.getNumber());
                                memberCondition.setName(member.getName());
                                memberCondition.setLongnumber(member.getLongNumber());
                                // The range is stored as the text of the ONLY index, so the None
                                // member counts alone and without its descendants.
                                memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                            }
                            if (CollectionUtils.isNotEmpty(leftFormulaConditionList)) {
                                // The stored use scope is parsed and then extended in place. It
                                // must be a valid JSON array.
                                List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(),
                                        new TypeReference<List<FormulaCondition>>() {
                                        });
                                RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                                ruleErrorDataPojoList.add(ruleErrorDataPojo);
                                ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                                ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                                // The use scope is re-read from the rule for each right item. So each
                                // entry carries the full scope plus only that item's additions, and
                                // when several right items add conditions, the merge keeps the last
                                // list.
                                formulaConditionList.addAll(leftFormulaConditionList);
                                ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                            }
                        }
                        // The right-item DTO with the same member key holds the current fixed
                        // members to rewrite. An item without a DTO gets no right-side fix.
                        RuleRightItemDto rightRuleRightItemDto = ruleDto.getRuleRightItemDto().stream().filter(item -> item.getMemberKey().equals(rightEntry.getKey())).findFirst().orElse(null);
                        if (rightRuleRightItemDto == null) {
                            continue;
                        }
                        // A copy of the fixed members without BudgetPeriod is built. It is used
                        // only when the budget-period rule below applies.
                        List<FormulaMemberDto> withoutBudgetPeriodFormulaMemberDtoList = rightRuleRightItemDto.getFormulaMemberList().stream().filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getDimNumber())).collect(Collectors.toList());
                        // The rule's offset map holds an Integer per member key. Only whether a
                        // value exists matters below.
                        Integer integer = ruleDto.getOffsetMap().get(rightEntry.getKey());
                        // This mirrors the left-side step. Dimensions only the right dataset has,
                        // and that the right item does not name, get their None member appended to
                        // the item's fixed members.
                        Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        // None members for right-only dimensions are collected here as
                        // fixed-member DTOs.
                        List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                        if (CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)) {
                            for (String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet) {
                                // A dimension that the right item already names members for is not
                                // padded.
                                if (CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))) {
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }
                                // memberToFormulaMemberDto turns the model member into the
                                // fixed-member DTO form that the JSON column stores.
                                rightMoreFormulaMemberList.add(RuleManageSaveOp.memberToFormulaMemberDto(member));
                            }
                        }
                        // Budget-period members are dropped from the fixed list only when the item
                        // has at least one of them and the rule has a period offset for this
                        // member key. Example: fixed [Account A, BudgetPeriod P, Entity E] with an
                        // offset is written as [A, E] plus any added None members.
                        boolean budgetPeriodBoolean = rightRuleRightItemDto.getFormulaMemberList().size() > withoutBudgetPeriodFormulaMemberDtoList.size() && integer != null;
                        // Nothing is written for this item when no budget-period member is dropped
                        // and no None member is added.
                        if (!budgetPeriodBoolean && CollectionUtils.isEmpty(rightMoreFormulaMemberList)) {
                            continue;
                        }
                        // One entry per rewritten right item. Entries of one rule meet in the
                        // merge below.
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);
                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);
                        List<FormulaMemberDto> finalRightMoreFormulaMemberList = null;
                        if (budgetPeriodBoolean) {
                            // The list without BudgetPeriod is copied, so appending None members
                            // does not change the filtered list.
                            finalRightMoreFormulaMemberList = new ArrayList<>(withoutBudgetPeriodFormulaMemberDtoList);
                        } else {
                            // The full fixed-member list is copied, so the DTO's own list is left
                            // as it is.
                            finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        }

                        if (CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
                            finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        }
                        // Each entry holds exactly one member key. The merge gathers all keys of a
                        // rule into one map.
                        formulaMemberListMap.put(rightEntry.getKey(), finalRightMoreFormulaMemberList);
                    }
                }
                // Returning here writes nothing, since no fix was found.
                if (CollectionUtils.isEmpty(ruleErrorDataPojoList)) {
                    return;
                }
                // The LinkedHashMap keeps rules in the order their first fix was found, which is
                // also the order of the batch rows.
                Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList) {
                    // The first entry for a rule becomes the merge target. Later entries for the
                    // same rule override its leaf feature and replace its use-scope list. They
                    // also add their member-key lists, where a later key replaces an earlier one.
                    // Merging the first entry onto itself changes nothing.
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(), k -> ruleErrorDataPojo);
                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if (leafFeature != null) {
                        itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                    }
                    if (CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())) {
                        itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                    }
                    if (MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())) {
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        if (formulaMemberListMap == null) {
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                        } else {
                            itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                        }
                    }
                }

                // There are three batches: the leaf feature goes into fexecuterange, the extended
                // use scope into fusescope, and each right item's fixed members into
                // fdimenstionjsonfix, matched by rule id and member key.
                DbBatchPojo executerangeDbBatchPojo = new DbBatchPojo();
                executerangeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                executerangeDbBatchPojo.setSqlString("update t_eb_bizruleset set fexecuterange=? where fid=?");
                executerangeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()) {
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();
                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();


                    // The stored value is the leaf feature's number, bound before the rule id to
                    // match the SQL's parameter order.
                    if (leafFeature != null) {
                        executerangeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(
                                leafFeature.getNumber(), ruleIdLong
                        ));
                    }


                    List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                    // The use scope is written with JsonUtils, which is also what the scans use to
                    // read it back.
                    if (CollectionUtils.isNotEmpty(formulaConditionList)) {
                        usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(
                                JsonUtils.getJsonString(formulaConditionList), ruleIdLong
                        ));
                    }
                    Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                    if (MapUtils.isNotEmpty(formulaMemberListMap)) {

                        for (Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()) {
                            // Fixed members are written with the platform's SerializationUtils,
                            // and the rule id and member key select the formula row.
                            bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(
                                    SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()),
                                    ruleIdLong,
                                    formulaMemberListMapEntry.getKey()
                            ));
                        }
                    }

                }
                // The batches run in this order inside the surrounding transaction.
                DbUtils.executeBatch(
                        executerangeDbBatchPojo,
                        usescopeDbBatchPojo,
                        bizruleformulaaccDbBatchPojo
                );

            } catch (Exception e) {
                log.error(e);
                // The transaction is marked for rollback before the rethrow, so none of the three
                // batches stays applied.
                tx.markRollback();
                // Callers see an IllegalArgumentException that wraps the original cause.
                throw new IllegalArgumentException(e);
            }
        }
    }


    /**
     * Like fixErrorData, this drops and rebuilds the model cache so that every lookup sees current
     * dimensions and members.
     */
    public static void addDimensionNone(Long modelIdLong) {
        ModelCacheContext.removeModel(modelIdLong);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        DatasetServiceHelper datasetServiceHelper = DatasetServiceHelper.getInstance();
        // A required transaction wraps the scan and both batches, so a failure leaves the rule
        // rows as they were.
        try (TXHandle tx = TX.required()) {
            // This does the same padding as fixErrorData for the left use scope and the right
            // fixed members. It leaves out the leaf-feature and budget-period changes.
            try {
                // The model's rules are cleared from the rule cache before they are listed, as in
                // fixErrorData.
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);
                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
                // The filter matches fixErrorData: the model's enabled rules whose type is not
                // "1".
                QFilter qFilter = new QFilter("model", "=", modelIdLong)
                        .and(new QFilter("status", "=", "1"))
                        .and(new QFilter("ruletype", "!=", "1"));
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);
                for (RuleDto ruleDto : ruleDtoList) {
                    // Left member numbers per dimension decide both the left dataset and which
                    // dimensions already have members.
                    Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                    // region 左边
                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    if (CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)) {
                        continue;
                    }
                    // The first left Account member decides the left dataset. A member the cache
                    // cannot find skips the rule.
                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountMemberNumberStringSet.iterator().next());
                    if (leftAccountMember == null) {
                        continue;
                    }
                    List<kd.epm.eb.common.model.Dimension> leftDimensionList = datasetServiceHelper.listDimensionByDatasetId(leftAccountMember.getDatasetId());
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                    // endregion 左边

                    // region 右边
                    Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                    // Each right item is compared with the left dataset separately.
                    for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMemberNumberStringMap.entrySet()) {
                        Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
                        if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
                            continue;
                        }
                        String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);
                        if (accountMember == null) {
                            continue;
                        }
                        List<kd.epm.eb.common.model.Dimension> rightDimensionList = datasetServiceHelper.listDimensionByDatasetId(accountMember.getDatasetId());
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                        // Dimensions shared by both datasets are left alone on both sides.
                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, rightDimensionNumberStringSet);
                        Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        // region 补左边的范围
                        if (CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)) {
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                            for (String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet) {
                                // Dimensions the left side already names are not padded.
                                if (CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))) {
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                // The default member's number is the short number plus "None".
                                // Dimensions without it are skipped.
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }
                                FormulaCondition formulaCondition = new FormulaCondition();
                                leftFormulaConditionList.add(formulaCondition);
                                formulaCondition.setDimension(dimension.getId());
                                formulaCondition.setDimensionNumber(dimension.getNumber());
                                formulaCondition.setDimShortNumber(dimension.getShortNumber());
                                List<MemberCondition> memberConditionList = new ArrayList<>(1);
                                formulaCondition.setMemberList(memberConditionList);
                                MemberCondition memberCondition = new MemberCondition();
                                memberConditionList.add(memberCondition);
                                memberCondition.setId(member.getId());
                                memberCondition.setNumber(member.getNumber());
                                memberCondition.setName(member.getName());
                                memberCondition.setLongnumber(member.getLongNumber());
                                memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                            }
                            if (CollectionUtils.isNotEmpty(leftFormulaConditionList)) {

                                // The stored use scope is parsed again for each right item, and
                                // that item's None conditions are appended.
                                List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(),
                                        new TypeReference<List<FormulaCondition>>() {
                                        });
                                RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                                ruleErrorDataPojoList.add(ruleErrorDataPojo);
                                ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                                ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                                formulaConditionList.addAll(leftFormulaConditionList);
                                ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                            }
                        }
                        // endregion 补左边的范围

                        RuleRightItemDto rightRuleRightItemDto = ruleDto.getRuleRightItemDto().stream().filter(item -> item.getMemberKey().equals(rightEntry.getKey())).findFirst().orElse(null);
                        if (rightRuleRightItemDto == null) {
                            continue;
                        }
                        // These are dimensions only the right dataset has. Their None members are
                        // appended to the item's fixed members.
                        Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                        if (CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)) {
                            for (String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet) {
                                if (CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))) {
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }
                                rightMoreFormulaMemberList.add(RuleManageSaveOp.memberToFormulaMemberDto(member));
                            }
                        }

                        // A right item is rewritten only when at least one None member is added to
                        // it.
                        if (CollectionUtils.isEmpty(rightMoreFormulaMemberList)) {
                            continue;
                        }
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);
                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);
                        // The existing fixed members keep their order, and the None members follow
                        // them.
                        List<FormulaMemberDto> finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        if (CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
                            finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        }
                        formulaMemberListMap.put(rightEntry.getKey(), finalRightMoreFormulaMemberList);

                    }
                    // endregion 右边

                }

                // With nothing to pad, the method returns inside the transaction and writes
                // nothing.
                if (CollectionUtils.isEmpty(ruleErrorDataPojoList)) {
                    return;
                }
                // Entries are merged per rule, as in fixErrorData, so each rule gets at most one
                // use-scope row.
                Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList) {
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(), k -> ruleErrorDataPojo);
                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if (leafFeature != null) {
                        itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                    }
                    if (CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())) {
                        itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                    }
                    if (MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())) {
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        if (formulaMemberListMap == null) {
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                        } else {
                            itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                        }
                    }
                }

                // The use-scope batch holds one row per rule whose scope was extended.
                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                // Every merged rule adds at most one use-scope row and one fixed-member row per
                // member key.
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()) {
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();
                    List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                    if (CollectionUtils.isNotEmpty(formulaConditionList)) {
                        usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(
                                JsonUtils.getJsonString(formulaConditionList), ruleIdLong
                        ));
                    }
                    Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                    if (MapUtils.isNotEmpty(formulaMemberListMap)) {
                        for (Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()) {
                            bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(
                                    SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()),
                                    ruleIdLong,
                                    formulaMemberListMapEntry.getKey()
                            ));
                        }
                    }

                }
                // Only the use-scope and fixed-member batches run here. fexecuterange is
                // untouched.
                DbUtils.executeBatch(
                        usescopeDbBatchPojo,
                        bizruleformulaaccDbBatchPojo
                );

            } catch (Exception e) {
                log.error(e);
                // Rollback is marked before the wrapped rethrow, so neither batch stays applied.
                tx.markRollback();
                throw new IllegalArgumentException(e);
            }
        }
    }

    public static void checkLeafFeature(IFormView formView, Long modelIdLong) {
        // Collects at most one message per enabled rule that breaks the leaf-feature rules and
        // shows them all in one alert. Nothing is shown when every rule passes.
        QFilter qFilter = new QFilter("model", "=", modelIdLong).and(new QFilter("status", "=", "1"))
                .and(new QFilter("ruletype", "!=", "1"));
        // Rules are listed without touching the rule cache. Nothing is written here.
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, false, null);
        if (CollectionUtils.isEmpty(ruleDtoList)) {
            return;
        }
        // The cache is not rebuilt first, so lookups use whatever model cache is current.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        List<String> errorMessageStringList = new ArrayList<>(16);
        // Each rule yields one message at most, because every check returns as soon as it fails.
        for (RuleDto ruleDto : ruleDtoList) {
            // Each rule is checked in its own guarded call. A throwable goes to a handler that
            // does nothing, so one rule's failure does not stop the others.
            String errorMessageString = LambdaUtils.get(() -> {
                // 左边
                Dimension dimension = modelCacheHelper.getDimension(ruleDto.getMainDimensionId());
                // The left member is read from the main dimension, and the LEAF check below needs
                // it too.
                Member leftMember = dimension.getMember(ruleDto.getLeftMemberId());
                // When the main dimension is Metric, the left member is itself the metric.
                // Otherwise the first Metric member of the left side is used, and a rule without
                // one passes.
                if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                    // A null leaf feature also counts as not LEAF, so an aggregated metric with no
                    // feature set fails.
                    if (leftMember.hasAgg() && LeafFeature.LEAF != ruleDto.getNewLeafFeature()) {

                        return ResManager.loadResFormat("%1规则左等式为聚合类型，适用成员类型只能为仅明细", "RuleErrorInfo_24", "epm-eb-formplugin", ruleDto.getNumber());
                    }
                } else {
                    // The first Metric number of the left side is the one that is checked.
                    Set<String> metricMemberNumberStringSet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber());
                    if (CollectionUtils.isEmpty(metricMemberNumberStringSet)) {
                        return null;
                    }
                    String metricMemberNumberString = metricMemberNumberStringSet.iterator().next();
                    // The metric member must exist in the cache, since hasAgg is called on it
                    // directly.
                    Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), metricMemberNumberString);
                    if (metricMember.hasAgg() && LeafFeature.LEAF != ruleDto.getNewLeafFeature()) {
                        return ResManager.loadResFormat("%1规则适用范围中度量的成员为聚合类型，适用成员类型只能为仅明细", "RuleErrorInfo_25", "epm-eb-formplugin", ruleDto.getNumber());
                    }
                }
                // With LEAF, the left member must be a leaf, and every left dimension must contain
                // at least one leaf member.
                if (LeafFeature.LEAF == ruleDto.getNewLeafFeature()) {
                    // Under LEAF, a left member that is not a leaf fails at once, before the
                    // per-dimension check.
                    if (!leftMember.isLeaf()) {
                        return ResManager.loadResFormat("%1规则适用成员类型为“仅明细”时左等式只能为明细成员", "RuleErrorInfo_26", "epm-eb-formplugin", ruleDto.getNumber());
                    }
                    // The check passes only when every left dimension has at least one leaf
                    // member. Example: Entity [parent, leaf e1] passes, and Entity [parent] alone
                    // fails.
                    Boolean withLeafMemberBoolean = LambdaUtils.get(() -> {
                        for (Map.Entry<String, Set<String>> entry : ruleDto.getLeftMembers().entrySet()) {
                            Set<String> memberNumberStringSet = entry.getValue();
                            if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                                // An empty member set in any left dimension fails the LEAF check.
                                return false;
                            }
                            boolean currentDimensionWithLeafMemberBoolean = false;
                            for (String memberNumberString : memberNumberStringSet) {
                                // Each named member must exist in the cache, since isLeaf is
                                // called on it directly.
                                Member member = modelCacheHelper.getMember(entry.getKey(), memberNumberString);
                                if (member.isLeaf()) {
                                    currentDimensionWithLeafMemberBoolean = true;
                                    break;
                                }
                            }
                            if (!currentDimensionWithLeafMemberBoolean) {
                                return false;
                            }
                        }
                        return true;
                    });
                    // Any result other than TRUE, including null, produces the LEAF message.
                    if (!Boolean.TRUE.equals(withLeafMemberBoolean)) {
                        return ResManager.loadResFormat("%1规则适用成员类型为“仅明细”时左等式只能为明细成员", "RuleErrorInfo_26", "epm-eb-formplugin", ruleDto.getNumber());

                    }
                }
                return null;
            }, throwable -> LambdaUtils.doNothing());
            if (StringUtils.isNotBlank(errorMessageString)) {
                errorMessageStringList.add(errorMessageString);
            }
        }
        if (CollectionUtils.isEmpty(errorMessageStringList)) {
            return;
        }
        // 弹窗
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        // The alert gets only a message, with one line per failing rule.
        dynamicAlertPojo.setMessageString(String.join("\n", errorMessageStringList));
        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);

    }


    /**
     * Lists enabled rules whose right-hand side enlarges data relative to the left side's dataset.
     * It shows them grouped by dataset, or shows a success notice when none do.
     */
    public static void checkRuleEnlarge(IFormView formView, Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId).and(new QFilter("status", "=", "1"))
                .and(new QFilter("ruletype", "!=", "1"));
        // The rules are listed without refreshing the rule cache. This check only reads.
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, false, null);
        if (CollectionUtils.isEmpty(ruleDtoList)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // A HashMap keys the messages by dataset, so the order of datasets in the alert is not
        // fixed.
        Map<Long, List<String>> datasetPartErrorMsgMap = new HashMap<>();
        for (RuleDto ruleDto : ruleDtoList) {
            String formulaString = ruleDto.getFormulaString();
            Parse2RPN parse2RPN = new Parse2RPN(formulaString);
            // The formula is parsed before the Account check, so every listed rule's formula must
            // parse.
            parse2RPN.parse();
            IExpress expr = parse2RPN.getExpr();
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            // A rule without a left Account member has no dataset to compare against and is
            // skipped.
            Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isEmpty(leftAccountMembers)) {
                continue;
            }
            String next = leftAccountMembers.iterator().next();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), next);
            // The dataset of the first left Account member decides which dimensions and views
            // count. That member has to exist in the model cache.
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());
            Set<String> dimNumbers = dimensionMap.keySet();
            // The evaluator receives the rule, the dataset's dimension numbers and the cache, and
            // the right-hand expression consults it.
            RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);

            // The formula must parse to a BinaryExpr. Only its right-hand side is checked against
            // the dimensions of the left side's dataset. The returned dimension numbers are the
            // ones that side enlarges.
            Set<String> notDims = ((BinaryExpr) expr).getRight().checkRuleEnlarge(evaluator);
            if (notDims != null && !notDims.isEmpty()) {
                // The multiplier is a product over the enlarged dimensions. Each factor is the
                // number of members the left side chooses for that dimension, or the dimension's
                // leaf count in the dataset view when the left side leaves it open. Example:
                // Entity with 3 chosen members and an open Product with 40 leaves gives 3 × 40 =
                // 120. BigInteger keeps large products from overflowing.
                BigInteger sum = BigInteger.ONE;

                for (String notDim : notDims) {
                    // The left side's chosen members for that dimension. A dimension absent from
                    // the left map is counted by its leaves instead.
                    Set<String> selectMembers = leftMembers.get(notDim);
                    if (selectMembers == null) {
                        int detailRange = getDetailRange(modelCache, viewMap, notDim);
                        sum = sum.multiply(BigInteger.valueOf(detailRange));
                    } else {
                        sum = sum.multiply(BigInteger.valueOf(selectMembers.size()));
                    }
                }
                // The dimension names are collected into a set, so two dimensions with the same
                // name show once.
                Set<String> notDimNames = notDims.stream().map((dim) -> {
                    return modelCache.getDimension(dim).getName();
                }).collect(Collectors.toSet());
                // Messages are grouped by the rule's dataset id, so the alert lists them under one
                // heading per dataset.
                List<String> errorMessageStringList = datasetPartErrorMsgMap.computeIfAbsent(ruleDto.getDataSetId(), v -> new LinkedList<>());
                // The message shows the rule number, the set of enlarged dimension names and the
                // multiplier.
                errorMessageStringList.add(ResManager.loadResFormat("%1规则数据放大，放大维度为：%2,放大倍数为:%3", "RuleErrorInfo_27", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), notDimNames, sum}));
            }

        }
        if (MapUtils.isEmpty(datasetPartErrorMsgMap)) {
            // When no rule is enlarged, a success notice is shown instead of an alert.
            formView.showSuccessNotification(ResManager.loadResFormat("不存在数据放大的规则", "RuleErrorInfo_28", "epm-eb-formplugin"));
        } else {
            DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
            List<String> errorMessageStringList = Lists.newLinkedList();
            for (Map.Entry<Long, List<String>> entry : datasetPartErrorMsgMap.entrySet()) {
                Long datasetId = entry.getKey();
                // The dataset is loaded by id only to print its name in the heading.
                Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
                errorMessageStringList.add(ResManager.loadResFormat("数据集[%1]的放大规则如下", "RuleErrorInfo_34", "epm-eb-formplugin", dataSet.getName()));
                List<String> errMsg = entry.getValue();
                errorMessageStringList.addAll(errMsg);
                // A blank line separates the datasets in the alert.
                errorMessageStringList.add(" ");
            }
            dynamicAlertPojo.setMessageString(String.join("\n", errorMessageStringList));
            DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
        }

    }


    private static int getDetailRange(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber) {
        Dimension dimension = modelCache.getDimension(dimNumber);
        // The view comes from the dataset's view map. A dimension with no view there passes a null
        // view id on to getAllMembers.
        Long viewId = viewMap.get(dimension.getNumber());
        List<Member> allMembers = dimension.getAllMembers(viewId);
        // Counts distinct leaf member numbers in the view mapped for this dimension. A number that
        // appears twice counts once.
        Set<String> collect = allMembers.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
        // Example: leaves P1, P2 and P3 in the view give 3, and getDetailRange multiplies that
        // into the enlargement factor.
        return collect.size();
    }

    /**
     * 启用规则
     */
    public static void enableRule(IFormView formView, Long modelIdLong, Long bizCtrlRangeIdLong, RuleDto ruleDto) throws ExecutionException, InterruptedException {
        // Order matters here. The row is marked enabled and passed through checkAndReorganize
        // before the cycle check, and the status is written only after both pass. The group's
        // graph is updated last.
        Long ruleIdLong = ruleDto.getId();
        // The cache is built once for this model and handed to the query operation.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        RuleCachePojo ruleCachePojo = new RuleCachePojo();
        ruleCachePojo.setModelIdLong(modelIdLong);
        ruleCachePojo.setBizCtrlRangeIdLong(bizCtrlRangeIdLong);
        // The query op works on a cache pojo that carries only the model and business-model ids.
        RuleManageQueryOp ruleManageQueryOp = new RuleManageQueryOp(modelCacheHelper, ruleCachePojo);

        // 设置页面参数
        RuleAuditPojo ruleAuditPojo = ruleManageQueryOp.setModelPojo(ruleIdLong);
        ruleAuditPojo.setModelIdLong(modelIdLong);
        ruleAuditPojo.setiModelCacheHelper(ModelCacheContext.getOrCreate(modelIdLong));
        // The rule number and business-model id come from the rule DTO. The model id set from it
        // last is the value that remains.
        ruleAuditPojo.setNumber(ruleDto.getNumber());
        ruleAuditPojo.setModelIdLong(ruleDto.getModelId());
        ruleAuditPojo.setBizmodelIdLong(ruleDto.getBizCtrlRangeId());
        // The main dimension must exist in the cache, since its number is read directly.
        ruleAuditPojo.setDimensionNumberString(ruleAuditPojo.getiModelCacheHelper().getDimension(ruleDto.getMainDimensionId()).getNumber());
        String ruleIdString = ObjUtils.getString(ruleIdLong);
        // The row for this rule is found by id text among the rows the query op loaded.
        RuleManageRowPojo ruleManageRowPojo = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream().filter(item -> ruleIdString.equals(item.getIdString())).findFirst().orElse(null);
        // A rule missing from the loaded row list is left unchanged, without notice.
        if (ruleManageRowPojo == null) {
            return;
        }
        // The flag is set only in memory, so checkAndReorganize validates the rule as if it were
        // already enabled.
        ruleManageRowPojo.setEnableBoolean(true);
        try {
            RuleManageSaveOp.checkAndReorganize(ruleAuditPojo);
        } catch (DynamicAlertException dynamicAlertException) {
            // A failed check shows its alert and returns before the status is written.
            DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertException.getDynamicAlertPojo());
            return;
        }
        RuleManageSaveOp.getRuleDynamicObjectList(ruleAuditPojo);
        // hasCycle checks the rule graph starting from this single rule id.
        boolean boo = RuleGraphService.getInstance().hasCycle(Lists.newArrayList(ruleIdLong));
        if (boo) {
            ArrayList<String> messageStringList = Lists.newArrayList();
            messageStringList.add(ruleManageRowPojo.getNumberString());
            messageStringList.add(" ");
            messageStringList.add(ResManager.loadKDString("存在循环依赖，无法启用。", "BizRuleGroupListPlugin2_14", "epm-eb-formplugin"));
            // The message is the rule number, a space and the cycle text, joined with no
            // separator.
            throw new KDBizException(String.join("", messageStringList));
        }
        // Status "1" is the enabled value that the rule filters of this class select on.
        String sqlString = "update t_eb_bizruleset set fstatus = '1' where fid = ?";
        // The update goes through the epm route by rule id, outside any transaction opened here.
        DB.execute(BgBaseConstant.epm, sqlString, ObjUtils.getObjectArray(ruleIdLong));
        // The group id is read from the audit data's model pojo and turned into a Long for the
        // graph update.
        Long groupIdLong = ObjUtils.getLong(ruleAuditPojo.getModelPojo().getGroupIdString());
        // The graph is updated for the rule's group, as read from the audit data.
        RuleGraphService.getInstance().updateGraphByRuleGroupId(ruleAuditPojo.getModelIdLong(), groupIdLong);
    }

    /**
     * 获取业务规则的引用维度成员
     *
     * @param modelIdLong    体系ID
     * @param ruleIdLongList 业务规则ID列表
     * @return
     */
    public static List<RuleRefMember> getRuleRefMember(Long modelIdLong, List<Long> ruleIdLongList) {
        // Returns one entry per rule found in the model. Each entry holds the member numbers the
        // rule references, per dimension, taken from the use scope, the fixed formula members and
        // the function arguments. Returns null for an empty id list or when no rule matches.
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return null;
        }
        // The rules are read keyed by fid and restricted to the model, so ids of other models
        // yield no entry.
        Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder
                .clazz(EbBizruleset.class)
                .field("fid", "fusescope", "fperiodoffset", "fnumber", "fbizctrlrangeid")
                .where("{} = {} and {} in {}", "fmodel", modelIdLong, "fid", ruleIdLongList)
                .toLongRowMap("fid");

        if (MapUtils.isEmpty(ebBizrulesetMap)) {
            return null;
        }

        // The fixed-member rows are grouped by rule id. Only rules found above are visited, so
        // rows of other rules are never read.
        Map<Long, List<EbBizruleformulaacc>> ebBizruleformulaaccMap = OrmBuilder
                .clazz(EbBizruleformulaacc.class)
                .field("fruleid", "fmemberkey", "fdimenstionjsonfix")
                .whereIn("fruleid", ruleIdLongList)
                .toRowList()
                .stream()
                .collect(Collectors.groupingBy(item -> item.getRuleidLong()));

        // All function rows of the given rules are loaded in one query, then converted below.
        List<EbRulefunction> ebRulefunctionList = OrmBuilder
                .clazz(EbRulefunction.class)
                .field("fruleid",
                        "ffunctionkey",
                        "fid",
                        "ffunctionshowstr",
                        "ffunctiontype",
                        "ffunctioninfostr"
                )
                .whereIn("fruleid", ruleIdLongList)
                .toRowList();

        // The functions are converted to formula pojos up front and grouped by rule id.
        Map<Long, List<FormulaPojo>> functionFormulaPojoMap = getFunctionFormulaPojoMap(modelIdLong, ebRulefunctionList);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // The list is sized to the number of rules found, one entry each.
        List<RuleRefMember> ruleRefMemberList = Lists.newArrayListWithExpectedSize(ebBizrulesetMap.size());
        for (Map.Entry<Long, EbBizruleset> ebBizrulesetEntry : ebBizrulesetMap.entrySet()) {
            RuleRefMember ruleRefMember = new RuleRefMember(ebBizrulesetEntry.getKey());
            ruleRefMemberList.add(ruleRefMember);
            Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();
            EbBizruleset ebBizruleset = ebBizrulesetEntry.getValue();
            // The business-model id decides which views the entries record.
            Long bizmodelId = ebBizruleset.getBizctrlrangeidLong();
            // Each dimension's entry carries the view id that the rule's business model uses for
            // that dimension, base views included.
            Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModelIncludeBase(bizmodelId);
            // region 适用范围
            LambdaUtils.run(() -> {
                String usescopeString = ebBizruleset.getUsescopeString();
                if (StringUtils.isBlank(usescopeString)) {
                    return;
                }
                List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescopeString, new TypeReference<List<FormulaCondition>>() {
                });
                if (CollectionUtils.isEmpty(formulaConditionList)) {
                    return;
                }
                for (FormulaCondition formulaCondition : formulaConditionList) {
                    // Dimensions that are no longer in the model are skipped here, not reported.
                    Dimension dimension = modelCacheHelper.getDimension(formulaCondition.getDimensionNumber());
                    if (dimension == null) {
                        continue;
                    }
                    List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                    if (CollectionUtils.isEmpty(memberConditionList)) {
                        continue;
                    }
                    for (MemberCondition memberCondition : memberConditionList) {
                        // A property condition stands for every member holding that property
                        // value, looked up by "dimension!longnumber".
                        if (memberCondition.isProp()) {
                            // 属性维度需要单独处理
                            Set<String> memberNumberStringSet = MemberPropCache.getMembersByPropValues(modelIdLong, String.join("!", dimension.getNumber(), memberCondition.getLongnumber()));
                            if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                                continue;
                            }
                            // Members from all sources add up in one entry per dimension.
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
                            ruleViewRefMember.getMembers().addAll(memberNumberStringSet);
                        } else {
                            // A plain member condition is recorded only if the member still
                            // exists.
                            Member member = dimension.getMember(memberCondition.getNumber());
                            if (member == null) {
                                continue;
                            }
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
                            ruleViewRefMember.getMembers().add(member.getNumber());
                        }
                    }
                }
            });
            // endregion 适用范围

            // region 固定成员
            LambdaUtils.run(() -> {
                // This rule's fixed-member rows, as grouped by rule id above.
                List<EbBizruleformulaacc> ebBizruleformulaaccList = ebBizruleformulaaccMap.get(ebBizrulesetEntry.getKey());
                if (CollectionUtils.isEmpty(ebBizruleformulaaccList)) {
                    return;
                }
                for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
                    String dimenstionjsonfixString = ebBizruleformulaacc.getDimenstionjsonfixString();
                    if (StringUtils.isBlank(dimenstionjsonfixString)) {
                        continue;
                    }
                    // The fixed-member JSON is parsed with fastjson, as in the checks.
                    List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimenstionjsonfixString, FormulaMemberDto.class);
                    if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
                        continue;
                    }
                    for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                        // Variables are skipped, so only fixed member numbers are recorded.
                        if (Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                            continue;
                        }
                        // Dimension and member must both still exist, or the fixed member is
                        // skipped.
                        Dimension dimension = modelCacheHelper.getDimension(formulaMemberDto.getDimNumber());
                        if (dimension == null) {
                            continue;
                        }
                        Member member = dimension.getMember(formulaMemberDto.getNumber());
                        if (member == null) {
                            continue;
                        }
                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
                        ruleViewRefMember.getMembers().add(member.getNumber());
                    }
                }
            });
            // endregion 固定成员

            // region 函数
            LambdaUtils.run(() -> {
                if (MapUtils.isEmpty(functionFormulaPojoMap)) {
                    return;
                }
                // The rule's converted functions, looked up by the rule row's id.
                List<FormulaPojo> formulaPojoList = functionFormulaPojoMap.get(ebBizruleset.getIdLong());
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    return;
                }

                for (FormulaPojo formulaPojo : formulaPojoList) {
                    // Only formula items of type "function" are scanned.
                    if ("function".equals(formulaPojo.getTypeString())) {
                        // 新函数
                        if (formulaPojo.isNewFun()) {
                            // New-style functions report their own quotes, and their member ids
                            // are mapped back to numbers. Their sub formulas are still scanned
                            // below.
                            IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                            // genFunctionRefQuote returns quotes that carry a dimension id and a
                            // set of member ids.
                            List<MemberQuoteDao> funQuoteList = ruleFunction.genFunctionRefQuote(modelIdLong, ebBizruleset.getBizctrlrangeidLong(), ebBizruleset.getIdLong());
                            if (CollectionUtils.isNotEmpty(funQuoteList)) {
                                for (MemberQuoteDao memberQuoteDao : funQuoteList) {
                                    // The dimension is looked up by id here, not by number.
                                    Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    Set<Long> memberIdLongSet = memberQuoteDao.getMemberIds();
                                    if (CollectionUtils.isEmpty(memberIdLongSet)) {
                                        continue;
                                    }
                                    for (Long memberIdLong : memberIdLongSet) {
                                        // Members are resolved by id and recorded by number.
                                        Member member = dimension.getMember(memberIdLong);
                                        if (member == null) {
                                            continue;
                                        }
                                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
                                        ruleViewRefMember.getMembers().add(member.getNumber());
                                    }

                                }
                            }


                        }
                        List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                        // A function without sub formulas contributes only what
                        // genFunctionRefQuote returned.
                        if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                            continue;
                        }
                        // The tool key decides which sub-formula positions hold the dimension and
                        // the members.
                        String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                        if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) {
                            // 是否子成员
                            if (subFormulaPojoList.size() != 6) {
                                // IsChild is read only with exactly six sub formulas: position 2
                                // holds the dimension and position 4 the member.
                                continue;
                            }
                            FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                            if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                                continue;
                            }
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                            if (!"member".equals(memberFormulaPojo.getTypeString())) {
                                continue;
                            }
                            Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                            if (dimension == null) {
                                continue;
                            }
                            Member member = dimension.getMember(memberFormulaPojo.getNumberString());
                            if (member == null) {
                                continue;
                            }
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
                            ruleViewRefMember.getMembers().add(member.getNumber());
                        } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) {
                            // 计数
                            if (subFormulaPojoList.size() < 6) {
                                // Count needs at least six sub formulas. Position 2 holds the
                                // dimension, and members are read from position 4 on.
                                continue;
                            }
                            FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                            if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                                continue;
                            }
                            // Only sub formulas of type "member" are read. Others in the range are
                            // passed over.
                            for (int i = 4; i < subFormulaPojoList.size(); i++) {
                                FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                                if ("member".equals(memberFormulaPojo.getTypeString())) {
                                    String memberNumberString = memberFormulaPojo.getNumberString();
                                    if (StringUtils.isBlank(memberNumberString)) {
                                        continue;
                                    }
                                    // Splitting on the dot finds the last suffix. Example: "E01.X"
                                    // splits into "E01" and "X", and cutting "X" and its dot
                                    // leaves "E01".
                                    String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                                    if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                        continue;
                                    }
                                    // 去掉末尾的范围后缀
                                    String realMemberNumberString = memberNumberString.substring(0, memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);

                                    // The dimension is looked up once per member, by the number at
                                    // position 2.
                                    Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    Member member = dimension.getMember(realMemberNumberString);
                                    if (member == null) {
                                        continue;
                                    }

                                    RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
                                    ruleViewRefMember.getMembers().add(member.getNumber());
                                }
                            }
                        } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString)
                                || RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString)
                                || RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {
                            // 识别
                            Dimension accountDim = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
                            // Every member-type sub formula names an Account member, and its
                            // not-main member list adds members of other dimensions.
                            for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                                if (subFormulaPojo == null || !"member".equals(subFormulaPojo.getTypeString())) {
                                    continue;
                                }
                                // The Account dimension must exist in the cache, since getMember
                                // is called on it directly.
                                Member member = accountDim.getMember(subFormulaPojo.getNumberString());
                                if (member != null) {
                                    RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(accountDim.getNumber(), v -> new RuleRefMember.RuleViewRefMember(accountDim.getNumber(), viewsByBusModel.get(accountDim.getNumber())));
                                    ruleViewRefMember.getMembers().add(member.getNumber());
                                }
                                List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                                if (CollectionUtils.isEmpty(notMainMemberList)) {
                                    continue;
                                }
                                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    // A not-main member is recorded only if both its dimension and
                                    // the member still exist.
                                    member = dimension.getMember(formulaMembPojo.getNumberString());
                                    if (member != null) {
                                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
                                        ruleViewRefMember.getMembers().add(member.getNumber());
                                    }
                                }
                            }
                        }
                    }
                }

            });
            // endregion 函数

        }
        // Rules with no resolvable references still get an entry, with an empty map.
        return ruleRefMemberList;
    }


    public static Map<Long, List<FormulaPojo>> getFunctionFormulaPojoMap(Long modelIdLong, List<EbRulefunction> ebRulefunctionList) {
        // Groups the converted function formulas by rule id, keeping row order within each rule.
        Map<Long, List<FormulaPojo>> functionFormulaPojoMap = Maps.newHashMap();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (EbRulefunction ebRulefunction : ebRulefunctionList) {
            // The factory builds the function from its key, its stored info string and its type.
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(
                    ebRulefunction.getFunctionkeyString(),
                    ebRulefunction.getFunctioninfostrString(),
                    ebRulefunction.getFunctiontypeString()
            );
            // The rule id and display text are copied over before the conversion.
            ruleFunction.setBizRuleId(ebRulefunction.getRuleidLong());
            ruleFunction.setFunctionShowStr(ebRulefunction.getFunctionshowstrString());
            // The function is converted into the same formula pojo form the rule editor uses.
            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
            // One list per rule, in the order the rows were read.
            functionFormulaPojoMap.computeIfAbsent(ebRulefunction.getRuleidLong(), item -> new ArrayList<>(16)).add(formulaPojo);
        }

        return functionFormulaPojoMap;
    }

    public static void checkScopeOfApplicationOverlap(List<RuleDto> ruleDtoList) {
        // Compares each rule with every earlier one and throws on the first pair whose left scopes
        // overlap. Two scopes are apart when some shared left dimension has non-empty, disjoint
        // member sets on both sides. Rules that share no left dimension are also apart. Example: A
        // {Account:[a1], Entity:[e1]} and B {Account:[a1], Entity:[e2]} pass; if B had Entity:[e1,
        // e2] it would throw.
        int ruleDtoListSizeInt = ruleDtoList.size();
        // The index starts at 1 because each rule is compared only with earlier ones. A list of
        // zero or one rules never throws.
        for (int i = 1; i < ruleDtoListSizeInt; i++) {
            // The later rule of each pair, compared against every rule before it.
            RuleDto ruleDto = ruleDtoList.get(i);
            Map<String, Set<String>> leftDimensionAndMemberSetNumberStringMap = ruleDto.getLeftMembers();
            if (MapUtils.isEmpty(leftDimensionAndMemberSetNumberStringMap)) {
                continue;
            }
            // The left dimension numbers, used to find dimensions shared with each earlier rule.
            Set<String> ruleAuditPojoNumberStringSet = leftDimensionAndMemberSetNumberStringMap.keySet();
            for (int j = 0; j < i; j++) {
                RuleDto previousRuleDto = ruleDtoList.get(j);
                // A LEAF rule and a NOTLEAF rule are never reported as overlapping.
                if ((kd.bos.algo.olap.LeafFeature.LEAF == ruleDto.getLeafFeature() && kd.bos.algo.olap.LeafFeature.NOTLEAF == previousRuleDto.getLeafFeature())
                        || (kd.bos.algo.olap.LeafFeature.LEAF == previousRuleDto.getLeafFeature() && kd.bos.algo.olap.LeafFeature.NOTLEAF == ruleDto.getLeafFeature())) {
                    continue;
                }
                Map<String, Set<String>> previousLeftDimensionAndMemberSetNumberStringMap = previousRuleDto.getLeftMembers();
                if (MapUtils.isEmpty(previousLeftDimensionAndMemberSetNumberStringMap)) {
                    continue;
                }
                // Only shared left dimensions can separate two scopes.
                Collection<String> ruleAuditPojoNumberStringIntersectionSet = CollectionUtils.intersection(ruleAuditPojoNumberStringSet, previousLeftDimensionAndMemberSetNumberStringMap.keySet());
                if (CollectionUtils.isEmpty(ruleAuditPojoNumberStringIntersectionSet)) {
                    continue;
                }
                // The flag becomes true once a shared dimension with disjoint member sets is
                // found, which separates the two scopes.
                boolean existEmptyMemberNumberStringIntersectionSet = false;
                for (String ruleAuditPojoNumberString : ruleAuditPojoNumberStringIntersectionSet) {
                    Set<String> memberNumberStringSet = leftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
                    Set<String> previousMemberNumberStringSet = previousLeftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
                    // A dimension with no members on either side does not separate the scopes.
                    if (CollectionUtils.isEmpty(memberNumberStringSet) || CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                        continue;
                    }
                    // Example: [a1, a2] and [a2, a3] intersect in a2, so Account does not separate
                    // them.
                    Collection<String> memberNumberStringIntersectionSet = CollectionUtils.intersection(memberNumberStringSet, previousMemberNumberStringSet);
                    if (CollectionUtils.isEmpty(memberNumberStringIntersectionSet)) {
                        existEmptyMemberNumberStringIntersectionSet = true;
                        break;
                    }
                }
                // Every shared dimension overlaps or is empty on one side, so the scopes collide.
                if (!existEmptyMemberNumberStringIntersectionSet) {
                    // The message names the later rule first, then the earlier rule.
                    throw new KDBizException(ResManager.loadResFormat("%1与%2规则的适用范围重复，请检查", "RuleErrorInfo_32", "epm-eb-formplugin", ruleDto.getNumber(), previousRuleDto.getNumber()));
                }
            }
        }
    }

    public static List<Long> getRuleAutoIncrementNumberLongList(Long modelIdLong, int sizeInt) {
        // Draws sizeInt numbers from the coding rule of the auto-increment form. One throwaway
        // object tagged with the model id is created per number. sizeInt must not be negative,
        // since it also sizes the list.
        if (ObjUtils.nullOrZero(modelIdLong)) {
            // A null or zero model id is rejected before any object is created.
            throw new KDBizException(ResManager.loadResFormat("体系ID不可为空", "RuleErrorInfo_31", "epm-eb-formplugin"));
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(sizeInt);
        for (int i = 0; i < sizeInt; i++) {
            // Each object belongs to the auto-increment form, and the model id is set on it.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(RuleUtils.epm_rule_auto_increment);
            dynamicObject.set(RuleUtils.modelid, modelIdLong);
            dynamicObjectList.add(dynamicObject);
        }
        // The coding rule service gives one number per object.
        List<String> numberStringList = CodeRuleServiceUtils.getNumberStringList(RuleUtils.epm_rule_auto_increment, dynamicObjectList);
        // An empty result fails the whole call. Partial results are not returned.
        if (CollectionUtils.isEmpty(numberStringList)) {
            throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败", "RuleErrorInfo_30", "epm-eb-formplugin"));
        }
        // The numbers are parsed in the order the service returned them. One blank item fails
        // everything.
        return numberStringList.stream().map(item -> {
            if (StringUtils.isBlank(item)) {
                throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败", "RuleErrorInfo_30", "epm-eb-formplugin"));
            }
            // Leading zeros are dropped before parsing, so "00042" becomes 42. An all-zero number
            // becomes empty and fails.
            item = item.replaceAll("^(0+)", "");
            if (!NumberUtils.isCreatable(item)) {
                throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败", "RuleErrorInfo_30", "epm-eb-formplugin"));
            }
            // createLong parses the stripped text. Example: "00042" gives 42L.
            return NumberUtils.createLong(item);
        }).collect(Collectors.toList());
    }

    public static boolean getSubModelBoolean(Long modelIdLong) {
        // The model object of the cache holds the level, read twice here.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // A model counts as a sub model when its level is above 1. A null level gives false.
        return modelCacheHelper.getModelobj().getLevelLong() != null && modelCacheHelper.getModelobj().getLevelLong() > 1L;
    }
}
