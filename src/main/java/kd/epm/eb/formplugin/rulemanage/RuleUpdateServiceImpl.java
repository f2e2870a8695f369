/*
 * Re-parses a model's stored business rules and writes back the derived MDX text, the scope JSON
 * and refreshed member names. upgrade (enabled rules of a model) and updateAfterMemberPaste (rules
 * referencing pasted members) both collect rule keys and call afterSave. afterSave loads the rule
 * records, their member-reference rows and their function rows, and builds one FormulaPojo per
 * rule. It runs parsePojo on each pojo, stores the results, marks rules that fail as disabled, and
 * saves everything. parseMdxToRuleObj runs the same parse for one in-memory rule object, but
 * throws on failure instead of disabling the rule.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteReturnMsg;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MemberCutCheckUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CalcErrorInfo;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 数据升级业务类
 */
public class RuleUpdateServiceImpl {

    private static final Log log = LogFactory.getLog(RuleUpdateServiceImpl.class);

    /**
     * Eagerly created singleton. The class keeps no per-call state, so the instance can be shared.
     */
    private static final RuleUpdateServiceImpl instance = new RuleUpdateServiceImpl();

    private RuleUpdateServiceImpl() {
    }

    public static RuleUpdateServiceImpl getInstance() {
        return instance;
    }

    /**
     * 规则升级-手工升级
     *
     * @param modelId 模型id
     */
    public void upgrade(long modelId) {
        // A model id of 0 is treated as no model, and nothing is queried.
        if (modelId == 0) {
            return;
        }
        // 业务规则升级入口
        QFilter qFilter = new QFilter("status", "=", true);
        qFilter.and(new QFilter("model", "=", modelId));
        // Collects the primary keys of rules with status true in this model, capped at 10000 keys.
        List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("eb_bizruleset", qFilter.toArray(), null, 10000);
        afterSave(modelId, pkids);
    }

    /**
     * 成员粘贴后，回写公式规则，根据新的数据重新解析
     *
     * @param modelId      模型id
     * @param dimensionId  维度id
     * @param dimMemberIds 新成员id
     */
    public void updateAfterMemberPaste(Long modelId, Long dimensionId, Set<Long> dimMemberIds) {
        if (dimMemberIds == null || dimMemberIds.isEmpty()) {
            return;
        }
        // The quote check returns the business rules that reference the pasted members. Its result
        // collection is passed on as rule primary keys, and an empty result skips the rewrite.
        MemberQuoteReturnMsg returnMsg = MemberCutCheckUtil.checkMemberQuotes(modelId, dimensionId, dimMemberIds, MemberQuoteResourceEnum.BizRule);
        if (!returnMsg.getResult().isEmpty()) {
            afterSave(modelId, new ArrayList<>(returnMsg.getResult()));
        }
    }

    /**
     * 按主键重新解析规则并回写
     *
     * @param modelid 模型id
     * @param pkids   主键
     */
    @Deprecated
    public void afterSave(Long modelid, List<Object> pkids) {
        DynamicObject[] pojoDojs = null;
        List<DynamicObject> bizruleacc = new ArrayList<>(16);
        // The model cache is fetched once from the modelid parameter. It resolves member names and
        // dimension ids for every rule below.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelid);
        if (pkids == null || pkids.isEmpty()) {
            // do nothing
        } else {
            pojoDojs = BusinessDataServiceHelper.load(pkids.toArray(), EntityMetadataCache.getDataEntityType("eb_bizruleset"));
        }
        // If pkids is null or empty, or nothing loads, the method ends without saving anything.
        if (pojoDojs == null || pojoDojs.length < 1) {
            // do nothing
        } else {
            // Member references are grouped by rule id string, then by member key. This grouping
            // is later handed to each rule's FormulaPojo.
            Map<String, Map<String, FormulaMemberPojo>> memberMapInfo = new HashMap<>(pkids.size());
            // The model id used for parsing and saving is taken from the first loaded rule, not
            // from the modelid parameter.
            long modelId = pojoDojs[0].getLong("model.id");
            Map<String, Map<String, IRuleFunction>> functions = new HashMap<>(16);
            DynamicObject[] membDojs = BusinessDataServiceHelper.load("eb_bizrulesetacc", "ruleid,memberkey,dimenstionjsonfix,dimenstionjsonvar"
                    , new QFilter("ruleid", "in", pkids).toArray());
            for (DynamicObject doj : membDojs) {
                String ruleid = doj.getString("ruleid");
                // Each reference row's fixed-dimension JSON is decoded, its member names are
                // refreshed from the cache, and the JSON is re-encoded into the same field at 235.
                FormulaMemberPojo formulaMemberPojo = RuleManageJsonUtil.getRefDimMembers(doj.getString("dimenstionjsonfix"));
                formulaMemberPojo.setMemberKey(doj.getString("memberkey"));
                for (DimMemberPojo dimMemberPojo : formulaMemberPojo.getRefDimMembers()) {
                    // An account member whose data model number is empty gets the number of the
                    // dataset that owns that account. This happens only when the account is found
                    // in the cache.
                    if(dimMemberPojo.getDimNumber().equals(SysDimensionEnum.Account.getNumber()) && StringUtils.isEmpty(dimMemberPojo.getDataModelNumber())){
                        // 科目成员缺少数据集编码时，按科目补全数据集
                        Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), dimMemberPojo.getNumber());
                        if (accountMember != null) {
                            Dataset dataSet = DatasetServiceHelper.getInstance().queryDataSetByAccountId(accountMember.getId());
                            dimMemberPojo.setDataModelNumber(dataSet.getNumber());
                        }
                    }
                    Member member = modelCache.getMember(dimMemberPojo.getDimNumber(), dimMemberPojo.getNumber());
                    // For an unknown member, only the log is written and its stored name stays as
                    // it was. The row is still re-encoded and saved.
                    if (member == null) {
                        // 根据编码查询成员不存在
                        log.info("budget-bizrule-log : member not found. obj id is " + doj.getLong("id"));
                        continue;
                    }
                    dimMemberPojo.setName(member.getName());
                }
                Map<String, FormulaMemberPojo> members = memberMapInfo.computeIfAbsent(ruleid, k -> new HashMap<>(16));
                members.put(formulaMemberPojo.getMemberKey(), formulaMemberPojo);
                doj.set("dimenstionjsonfix", RuleManageJsonUtil.writeInfoAsString(formulaMemberPojo));
                bizruleacc.add(doj);
            }
            // 解析函数
            DynamicObject[] functionObj = BusinessDataServiceHelper.load("eb_rulefunctionsentity", "ruleid,functionshowstr,functionkey,functioninfostr,functiontype"
                    , new QFilter("ruleid", "in", pkids).toArray());
            for (DynamicObject obj : functionObj) {
                // Each function is rebuilt from its key, info string and type. It is grouped by
                // rule id string and then by function key, so a later duplicate key for the same
                // rule replaces the earlier one.
                RuleFunction ruleFunction = RuleFunctionFactory.getFunction(obj.getString("functionkey"), obj.getString("functioninfostr"), obj.getString("functiontype"));
                Long bizRuleId = obj.getLong("ruleid");
                ruleFunction.setBizRuleId(bizRuleId);
                functions.computeIfAbsent(bizRuleId.toString(), v -> new HashMap<>(16)).put(obj.getString("functionkey"), ruleFunction);
                ruleFunction.setFunctionShowStr(obj.getString("functionshowstr"));
            }
            List<FormulaPojo> pojos = new ArrayList<>(pojoDojs.length);
            // Rule records are indexed by id string so the second loop can find each pojo's
            // record.
            Map<String, DynamicObject> dojMap = new HashMap<>(pojos.size());
            for (DynamicObject doj : pojoDojs) {
                String ruleid = doj.getString("id");
                dojMap.put(ruleid, doj);
                Map<String, FormulaMemberPojo> members = memberMapInfo.get(ruleid);
                String usescope = doj.getString("usescope");
                List<FormulaCondition> formulaConditions = new ArrayList<>(8);
                // An empty usescope gives an empty condition list. If the current list format
                // fails to parse, the catch block reparses the same string in the older map
                // format.
                try {
                    if (StringUtils.isNotEmpty(usescope)) {
                        formulaConditions = RuleManageJsonUtil.getConditions2(usescope);
                    }
                }catch (Exception e){
                    // 兼容旧格式：合并 condition0、condition1 中的条件
                    Map<String, List<FormulaCondition>> scopes = new HashMap<>(8);
                    if (StringUtils.isNotEmpty(usescope)) {
                        scopes = RuleManageJsonUtil.getConditions(usescope);
                    }
                    if (scopes.get("condition0") != null) {
                        formulaConditions.addAll(scopes.get("condition0"));
                    }
                    if (scopes.get("condition1") != null) {
                        formulaConditions.addAll(scopes.get("condition1"));
                    }
                }
                // 按维度编码修正条件中的维度id
                for (FormulaCondition condition : formulaConditions) {
                    String dimensionNumber = condition.getDimensionNumber();
                    // Each condition's dimension id is reset from the cache using the condition's
                    // dimension number. This keeps stored ids consistent with the current model.
                    Dimension dimension = modelCache.getDimension(dimensionNumber);
                    if(!dimension.getId().equals(condition.getDimension())){
                        condition.setDimension(dimension.getId());
                    }
                }
                String executerange = doj.getString("executerange");
                LeafFeature leafFeature;
                if (org.apache.commons.lang3.StringUtils.isNotBlank(executerange)) {
                    leafFeature = LeafFeature.of(executerange);
                } else {
                    // 未设置执行范围时不过滤数据
                    leafFeature = LeafFeature.ALL;
                }
                // 偏移量
                String periodoffsetStr = doj.getString("periodoffset");
                // With no stored offset the map stays empty. Otherwise the JSON is read as a plain
                // Map.
                Map<String, Long> periodoffset = Collections.emptyMap();
                if (org.apache.commons.lang3.StringUtils.isNotBlank(periodoffsetStr)) {
                    periodoffset = SerializationUtils.fromJsonString(periodoffsetStr, Map.class);
                }
                FormulaPojo pojo = new FormulaPojo(doj.getString("number"),
                        doj.getString("formulastring"),
                        formulaConditions,
                        leafFeature,
                        members,
                        periodoffset,
                        doj.getLong("bizctrlrange.id"));
                pojo.setId(ruleid);
                Map<String, IRuleFunction> ruleFunctions = functions.get(ruleid);
                // Rules without function rows keep whatever functions the pojo has by default.
                if (ruleFunctions != null) {
                    pojo.setFunctions(ruleFunctions);
                }
                pojos.add(pojo);
            }
            for (int i = 0; i < pojos.size(); i++) {
                FormulaPojo pojo = pojos.get(i);
                String id = pojo.getId();
                DynamicObject pojoDoj = dojMap.get(id);
                pojo.setModelId(modelId);
                String mdxLeft = null;
                String mdxRight = null;
                // Any Throwable during parsing disables the rule and skips its write-back. Its
                // record is still saved at 341 with status false, and its old usescope and MDX
                // fields are left untouched.
                try {
                    parsePojo(pojo, modelId);
                    mdxLeft = pojo.getmdxLeftByParse();
                    mdxRight = pojo.getmdxRightByParse();
                    // An empty MDX string on either side counts as a failure. The resulting
                    // exception is caught below and disables the rule.
                    if (StringUtils.isEmpty(mdxLeft) || StringUtils.isEmpty(mdxRight)) {
                        throw new KDBizException(ResManager.loadResFormat("规则:%1升级出错", "BizRuleMapper_4", "epm-eb-formplugin", pojo.getNumber()));
                    }
                    // When the right side's top node is a BinaryExpr with operator SID 9, the
                    // right MDX is wrapped. For example, "X" becomes "CoalesceEmpty(X)".
                    if (pojo.getRight() instanceof BinaryExpr
                            && ((BinaryExpr) pojo.getRight()).getOperType().getSID() == 9) {
                        mdxRight = "CoalesceEmpty(" + mdxRight + ")";
                    }
                } catch (Throwable e) {
                    log.error("budget-bizrule-log : " + e.getMessage());
                    pojoDoj.set("status", false);
                    continue;
                }
                QFilter qFilter = new QFilter("model", "=", modelId);
                List<FormulaCondition> scopeInfos = pojo.getScopeInfos();
                // The scope is rewritten from the pojo's scope info, so the stored usescope is
                // always in the list format, even if it was read through the old-format fallback.
                pojoDoj.set("usescope", RuleManageJsonUtil.writeValueAsString(scopeInfos));
                pojoDoj.set("mdxLeft", mdxLeft);
                pojoDoj.set("mdxRight", mdxRight);
            }
            // Reference rows are saved first, then every loaded rule record, including the
            // disabled ones.
            if (!bizruleacc.isEmpty()) {
                SaveServiceHelper.update(bizruleacc.toArray(new DynamicObject[0]));
            }
            SaveServiceHelper.update(dojMap.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * Runs the same structural checks as parsePojo without a model: the top node must be a
     * BinaryExpr with operator SID 20, and its left side must be an MdxMemberExpr. The method
     * returns normally only if all three hold.
     */
    public void testParse(String parseStr) {
        Parse2RPN parse2rpn = new Parse2RPN(parseStr);
        parse2rpn.parse();
        final IExpress expr = parse2rpn.getExpr();
        if (!(expr instanceof BinaryExpr)) {
            throw new ParseException(CalcErrorInfo.formulaError("formula type mismatching . " + expr.getClass().getName()));
        }
        BinaryExpr binaryExpr = (BinaryExpr) expr;
        int sid = binaryExpr.getOperType().getSID();
        if (20 != sid) {
            throw new ParseException(CalcErrorInfo.formulaError("formula type mismatching . " + expr.getClass().getName()));
        }
        if (!(binaryExpr.getLeft() instanceof MdxMemberExpr)) {
            String error = CalcErrorInfo.formulaError("formula left type mismatching . " + binaryExpr.getLeft().getClass().getName());
            throw new ParseException(error);
        }
    }

    /**
     * Uses LeafFeature.ALL and the caller's maps. On success only mdxLeft and mdxRight are set on
     * ruleObj, and nothing is saved. Unlike afterSave, empty MDX is not rejected here, and a
     * failure throws instead of disabling the rule.
     */
    public void parseMdxToRuleObj(final DynamicObject ruleObj, final Map<String, FormulaMemberPojo> members,
                                  final Map<String, IRuleFunction> functions, final List<FormulaCondition> formulaConditions,
                                  final Map<String, Long> periodoffset,
                                  Long modelid) {
        FormulaPojo pojo = new FormulaPojo(ruleObj.getString("number"), ruleObj.getString("formulastring"),
                formulaConditions, LeafFeature.ALL, members, periodoffset, functions,
                ruleObj.getLong("bizctrlrange")
        );
        String mdxLeft;
        String mdxRight;
        try {
            parsePojo(pojo, modelid);
            mdxLeft = pojo.getmdxLeftByParse();
            mdxRight = pojo.getmdxRightByParse();
            if (pojo.getRight() instanceof BinaryExpr
                    && ((BinaryExpr) pojo.getRight()).getOperType().getSID() == 9) {
                mdxRight = "CoalesceEmpty(" + mdxRight + ")";
            }
        } catch (Throwable e) {
            log.error("budget-bizrule-log : " + e.getMessage());
            throw new KDBizException(
                    ResManager.loadResFormat("规则解析出错%1", "BizRuleMapper_0", "epm-eb-formplugin", e.getMessage()));
        }
        ruleObj.set("mdxLeft", mdxLeft);
        ruleObj.set("mdxRight", mdxRight);
    }

    /**
     * Parses the formula, attaches the model cache to the pojo, and validates the shape. It then
     * binds the pojo to the left and right subtrees and stores them on the pojo. Callers read
     * getmdxLeftByParse and getmdxRightByParse only after this returns.
     */
    private static void parsePojo(FormulaPojo pojo, long modelId) {
        Parse2RPN parse2rpn = new Parse2RPN(pojo.getFormulaStr());
        parse2rpn.parse();
        final IExpress expr = parse2rpn.getExpr();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        pojo.setModelCache(modelCache);
        if (!(expr instanceof BinaryExpr)) {
            throw new ParseException(CalcErrorInfo.formulaError("formula type mismatching . " + expr.getClass().getName()));
        }
        BinaryExpr binaryExpr = (BinaryExpr) expr;
        int sid = binaryExpr.getOperType().getSID();
        if (20 != sid) {
            throw new ParseException(CalcErrorInfo.formulaError("formula type mismatching . " + expr.getClass().getName()));
        }
        // Only the left side's type is checked here. The right side is checked by setPojo, which
        // throws for an unsupported expression type.
        if (!(binaryExpr.getLeft() instanceof MdxMemberExpr)) {
            String error = CalcErrorInfo.formulaError("formula left type mismatching . " + binaryExpr.getLeft().getClass().getName());
            throw new ParseException(error);
        }
        setPojo(binaryExpr.getLeft(), pojo);
        MdxMemberExpr left = (MdxMemberExpr) binaryExpr.getLeft();
        pojo.setLeft(left);
        setPojo(binaryExpr.getRight(), pojo);
        pojo.setRight(binaryExpr.getRight());
    }

    /**
     * Binds the pojo to the given node only, choosing by its type. A NumberExpr needs no binding.
     * Any other unlisted type throws ParseException, which fails the whole rule.
     */
    private static void setPojo(IExpress expr, FormulaPojo pojo) {
        if (expr instanceof BinaryExpr) {
            BinaryExpr binaryExpr = (BinaryExpr) expr;
            binaryExpr.setPojo(pojo);
        } else if (expr instanceof MdxMemberExpr) {
            MdxMemberExpr memberExpr = (MdxMemberExpr) expr;
            memberExpr.setPojo(pojo);
        } else if (expr instanceof IfExpr) {
            IfExpr ifExpr = (IfExpr) expr;
            ifExpr.setPojo(pojo);
        } else if (expr instanceof NumberExpr) {
            // 数值表达式无需设置
            return;
        } else if (expr instanceof OtherFun) {
            OtherFun otherFun = (OtherFun) expr;
            otherFun.setPojo(pojo);
        } else {
            String error = CalcErrorInfo.formulaError("formula right type mismatching . " + expr.getClass().getName());
            throw new ParseException(error);
        }
    }
}
