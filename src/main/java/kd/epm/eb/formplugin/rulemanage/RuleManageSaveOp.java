/*
 * Validates a posted rule group, converts it into rule, formula-member, function and member-quote
 * records, and replaces the stored group with them. saveRuleAuditPojo runs a fixed sequence.
 * checkAndReorganize validates each enabled row and rewrites the posted model.
 * getRuleDynamicObjectList builds the rule objects and stamps keys, flags and collected state onto
 * the shared RuleAuditPojo, and the other builders read that state. Validation errors are raised
 * before the transaction opens. The deletes and saves then run in one new transaction, after which
 * the group's dependency graph is rebuilt, and a graph failure disables every rule of the group.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManagePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.dimension.CustomPropHelper;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.DynamicAlertException;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.DynamicAlertPojo;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Saves one rule group edited in RuleManagePlugin3. It checks and normalises the posted rows,
 * builds the eb_bizruleset, eb_bizrulesetacc, function and member-quote records, writes them in
 * one transaction, and then rebuilds the rule dependency graph for the group.
 */
public class RuleManageSaveOp {
    /**
     * Shared by every instance. It logs a failed graph update both in updateDAG and again in
     * saveRuleAuditPojo.
     */
    private static final Log log = LogFactory.getLog(RuleManageSaveOp.class);

    /**
     * The owning form plugin. It supplies the view and data model for notifications and values,
     * the model id for the graph services, the custom control that is refreshed after a graph
     * failure, and the log writer.
     */
    private RuleManagePlugin3 plugin;

    /**
     * Keeps the plugin reference only. Nothing is validated or loaded until saveRuleAuditPojo is
     * called.
     */
    public RuleManageSaveOp(RuleManagePlugin3 plugin){
        this.plugin = plugin;
    }

    /**
     * Entry point for one save. Every exception thrown while the records are built propagates to
     * the caller before the transaction opens. Database errors inside the transaction are rethrown
     * after rollback. A graph error after commit is reported on screen instead of thrown, so in
     * that case the caller returns normally.
     */
    public void saveRuleAuditPojo(RuleAuditPojo ruleAuditPojo){
        // Only the presence of the key counts; its value is ignored. When the key is set,
        // checkAndReorganize skips the final range alert but still throws on every other check.
        ruleAuditPojo.setIgnoreCheckResultBoolean(plugin.getView().getFormShowParameter().getCustomParams().containsKey("ignoreCheckResultBoolean"));
        // The order of these calls matters. checkAndReorganize clears the function list and prunes
        // empty ranges and blank text tokens. getRuleDynamicObjectList then refills the function
        // list and gives every member token a new key and its left/depend flags. The acc rows,
        // function rows and quotes below all read those results.
        checkAndReorganize(ruleAuditPojo);
        // Also fills the set of stored rules that are missing from the posted rows. The
        // transaction below reads that set when it deletes rules.
        List<DynamicObject> ruleDojList = getRuleDynamicObjectList(ruleAuditPojo);                      //eb_bizruleset
        List<DynamicObject> formulaMemberDojList = getFormulaMemberDynamicObjectList(ruleAuditPojo);    //eb_bizrulesetacc
        // Writes accountmemberkey and returnperiodmemberkey into each function's value map. It
        // therefore runs before getFunctionDoj turns the functions into rows.
        List<DynamicObject> formulaMemberDojByFunction = getFormulaMemberDojByFunction(ruleAuditPojo);  //eb_bizrulesetacc
        List<DynamicObject> functionDojList = getFunctionDoj(ruleAuditPojo.getFunctionList());           //eb_rulefunctionsentity
        // Must run after getRuleDynamicObjectList, because it reads the property members expanded
        // by checkAndReorganize and the row ids of the editable rows. An unknown right-side
        // dimension makes it throw here, still before any delete.
        List<MemberQuoteDao> quotes = getMemberQuoteDaoList(ruleAuditPojo);
        //事务提交以及删除
        TXHandle txHandle = TX.requiresNew("saveRuleAuditPojo");
        try{
            //删除需要删除的业务规则，以及业务规则关联的其他对象

            Set<Long> needDeleteRuleIdLongSet = ruleAuditPojo.getNeedDeleteRuleIdLongSet();
            // Rules that were in the stored group but are no longer posted are removed, children
            // first, together with their member-quote records.
            if(CollectionUtils.isNotEmpty(needDeleteRuleIdLongSet)){
                DeleteServiceHelper.delete("eb_bizrulesetacc", CollUtils.getArray(new QFilter("ruleid","in",needDeleteRuleIdLongSet)));
                DeleteServiceHelper.delete("eb_rulefunctionsentity", CollUtils.getArray(new QFilter("ruleid","in",needDeleteRuleIdLongSet)));
                DeleteServiceHelper.delete("eb_bizruleset", CollUtils.getArray(new QFilter("id","in",needDeleteRuleIdLongSet)));
                // The quote service receives the BizRule resource type together with the removed
                // ids, so quotes of other resource types are not touched.
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet});
            }

            // Read-only rows are left out, so their formula-member and function rows are kept.
            // Long.valueOf throws on a null or non-numeric row id.
            Set<Long> ruleIdLongSet = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                    .filter(item -> !Boolean.TRUE.equals(item.getReadOnlyBoolean()))
                    .map(ruleManageRowPojo -> Long.valueOf(ruleManageRowPojo.getIdString()))
                    .collect(Collectors.toSet());
            // The child rows of every editable rule are removed because their member keys were
            // regenerated. The eb_bizruleset rows themselves are not deleted; the save below
            // updates them in place.
            DeleteServiceHelper.delete("eb_bizrulesetacc", CollUtils.getArray(new QFilter("ruleid","in",ruleIdLongSet)));
            DeleteServiceHelper.delete("eb_rulefunctionsentity", CollUtils.getArray(new QFilter("ruleid","in",ruleIdLongSet)));

            //保存新的对象
            SaveServiceHelper.save(ruleDojList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(formulaMemberDojList.toArray(new DynamicObject[0]));
            if(!functionDojList.isEmpty()){
                // The list is not empty here, so toArray either fills the one-slot array or
                // returns a larger new one. No null slot is passed to save.
                SaveServiceHelper.save(functionDojList.toArray(new DynamicObject[1]));
            }
            if(!formulaMemberDojByFunction.isEmpty()){
                SaveServiceHelper.save(formulaMemberDojByFunction.toArray(new DynamicObject[1]));
            }
            if(!quotes.isEmpty()){
                // Range quotes and formula quotes for all editable rules go to the quote service
                // in one call. The list keeps range quotes first.
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
            }
        }catch (Exception e){
            // Marking the handle for rollback before the rethrow means the close in finally ends
            // the transaction without keeping any of the deletes or saves.
            txHandle.markRollback();
            throw e;
        }finally {
            // Runs on both paths. On success it ends the transaction with every write above in
            // place.
            txHandle.close();
        }

        //通过dag检查循环依赖

        try {
            // Runs after the transaction has closed, so the graph is built from the rules just
            // committed.
            updateDAG(ruleAuditPojo);
        } catch (Exception e) {
            // The graph failure has already disabled the group in the database and on screen. Here
            // it is only logged and shown to the user.
            log.error(e);
            plugin.getView().showErrorNotification(e.getMessage());
            // Returning skips the success notification and the view refresh. The finally block
            // still runs first.
            return;
        }finally {
            // The finally block runs on success and on the early return alike, so the shown group
            // number and the operation log are written even when the graph update fails.
            plugin.getView().getModel().setValue("number", RuleManagePlugin3.getShowNumberString(ruleAuditPojo.getNumber()));
            plugin.writeLog(
                    ResManager.loadKDString("业务规则—","RuleManagePlugin2_6","epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("保存成功","RuleManagePlugin2_75","epm-eb-formplugin", new Object[0])
            );
        }
        // Reached only when updateDAG completed without an exception.
        plugin.getView().showSuccessNotification(ResManager.loadKDString("保存成功","RuleManagePlugin2_75","epm-eb-formplugin", new Object[0]));
        // Refreshes the form so it shows the values just set, including the group number.
        plugin.getView().updateView();
    }

    /**
     * Builds extra eb_bizrulesetacc rows for the account (and, for RecognitionPC, the return
     * period) parameters of Recognition functions. Other functions add nothing.
     */
    public List<DynamicObject> getFormulaMemberDojByFunction(RuleAuditPojo ruleAuditPojo){
        // The function list was filled by getRuleDynamicObjectList during this save. When it is
        // empty, the method returns an empty list and saveRuleAuditPojo saves no extra rows.
        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);
        List<IRuleFunction> functionList = ruleAuditPojo.getFunctionList();
        for (IRuleFunction iRuleFunction : functionList) {
            // The function is matched by its name. A function that is none of the three
            // Recognition kinds falls through every branch and adds nothing.
            RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(iRuleFunction.getFunctionName());
            Map<String, Object> allValues = iRuleFunction.getAllValues();
            if(RuleFunctionEnum.RecognitionP == functionEnum){
                // The "account" parameter must be held as a JSON string in the value map. The cast
                // fails for any other type.
                String account = ((String)allValues.get("account"));
                // The parameter is held as JSON text and parsed into a FormulaMemberPojo for each
                // function.
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account,FormulaMemberPojo.class);
                // The rule id comes from the function, which getRuleDynamicObjectList set to the
                // id of the rule object that holds it.
                accountMemberPojo.setRuleId(iRuleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleAuditPojo, accountMemberPojo);
                // The key written back is the member key from the parsed JSON. The new row and the
                // function's value map therefore carry the same key.
                allValues.put("accountmemberkey",bizruleformulaaccDynamicObject.getString("memberkey")); //设置accountMemberKey的值
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
            }else if(RuleFunctionEnum.RecognitionSP == functionEnum){
                String account = (String)allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account,FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(iRuleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleAuditPojo, accountMemberPojo);
                allValues.put("accountmemberkey",bizruleformulaaccDynamicObject.getString("memberkey")); //设置accountMemberKey的值
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
            }else if(RuleFunctionEnum.RecognitionPC == functionEnum){
                String account = (String)allValues.get("account");
                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account,FormulaMemberPojo.class);
                accountMemberPojo.setRuleId(iRuleFunction.getBizRuleId());
                DynamicObject bizruleformulaaccDynamicObject = formulaMemberPojoToDoj(ruleAuditPojo, accountMemberPojo);
                allValues.put("accountmemberkey",bizruleformulaaccDynamicObject.getString("memberkey")); //设置accountMemberKey的值
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);

                // The return period parameter is parsed the same way as the account. Its member
                // key is recorded under a separate name in the value map.
                String returnperiod = (String)allValues.get("returnperiod");
                FormulaMemberPojo returnperiodMemberPojo = JsonUtils.readValue(returnperiod,FormulaMemberPojo.class);
                returnperiodMemberPojo.setRuleId(iRuleFunction.getBizRuleId());
                DynamicObject doj = formulaMemberPojoToDoj(ruleAuditPojo, returnperiodMemberPojo);
                allValues.put("returnperiodmemberkey",doj.getString("memberkey")); //设置returnperiodMemberKey的值
                formulaMemberDynamicObjectList.add(doj);
            }
        }
        return formulaMemberDynamicObjectList;
    }

    /**
     * Each row gets a new global id and isleft '0', and the rule id comes from the pojo. Every
     * referenced member must resolve in its dimension's view for the business model.
     */
    private DynamicObject formulaMemberPojoToDoj(RuleAuditPojo ruleAuditPojo, FormulaMemberPojo accountMemberPojo) {
        // Builds a new row in memory only. saveRuleAuditPojo saves it inside the transaction.
        DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
        bizruleformulaaccDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        bizruleformulaaccDynamicObject.set("memberkey",accountMemberPojo.getMemberKey());
        bizruleformulaaccDynamicObject.set("ruleid",accountMemberPojo.getRuleId());
        // The main member id comes straight from the parsed pojo and is not checked against the
        // model cache.
        bizruleformulaaccDynamicObject.set("memberid",accountMemberPojo.getMainDimMemberId());
        bizruleformulaaccDynamicObject.set("isleft", '0');

        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(16);
        List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
        // When the pojo has no reference members, the empty list is still serialised into
        // dimenstionjsonfix.
        if(CollectionUtils.isNotEmpty(refDimMembers)){
            IModelCacheHelper modelCache = ruleAuditPojo.getiModelCacheHelper();
            // The views are looked up once per call, and each reference member is then resolved in
            // the view of its own dimension.
            Map<String, Long> viewMap = modelCache.getViewsByBusModel(ruleAuditPojo.getBizmodelIdLong());

            for (DimMemberPojo formulaMembPojo : refDimMembers) {
                // Members are looked up by number within the business model's view. Each result
                // becomes one FormulaMemberDto, and the list keeps the order of the reference
                // members.
                Member member = modelCache.getMember(formulaMembPojo.getDimNumber(),viewMap.get(formulaMembPojo.getDimNumber()),formulaMembPojo.getNumber());
                formulaMemberDtoList.add(memberToFormulaMemberDto(member));
            }
        }
        bizruleformulaaccDynamicObject.set("dimenstionjsonfix",SerializationUtils.toJsonString(formulaMemberDtoList));
        return bizruleformulaaccDynamicObject;
    }

    /**
     * Checks every enabled row and normalises the posted model in place: empty ranges and blank
     * text tokens are removed, and property ranges are expanded into concrete members. It throws
     * KDBizException at the first rule broken. Disabled rows skip every per-row check. The range
     * alert is raised last, and only when no other check failed.
     */
    public static void checkAndReorganize(RuleAuditPojo ruleAuditPojo){
        // Expands each property-valued range member into the members that carry that property
        // value. The result is stored on the member itself and is used later to build quote
        // records.
        LambdaUtils.run(() -> {
            List<RuleManageRowPojo> ruleManageRowPojoList1 = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
            // This return leaves only the lambda. The method then reaches the empty-list check
            // below, which throws for the same empty list.
            if(CollectionUtils.isEmpty(ruleManageRowPojoList1)){
                return;
            }
            for (RuleManageRowPojo ruleManageRowPojo1 : ruleManageRowPojoList1) {
                List<RuleRangePojo> ruleRangePojoList1 = ruleManageRowPojo1.getRuleRangePojoList();
                if (CollectionUtils.isEmpty(ruleRangePojoList1)) {
                    continue;
                }
                for (RuleRangePojo ruleRangePojo1 : ruleRangePojoList1) {
                    List<RuleRangMemberPojo> ruleRangMemberPojoList1 = ruleRangePojo1.getRuleRangMemberPojoList();
                    if (CollectionUtils.isEmpty(ruleRangMemberPojoList1)) {
                        continue;
                    }
                    for (RuleRangMemberPojo ruleRangMemberPojo1 : ruleRangMemberPojoList1) {
                        // Only members flagged as property values are expanded. Ordinary members
                        // and variables are skipped here.
                        if (!Boolean.TRUE.equals(ruleRangMemberPojo1.getPropBoolean())) {
                            continue;
                        }
                        RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo1.getPropRuleRangMemberPojo();
                        // Arguments in order: model id, the range's dimension number, the property
                        // number, and the property value number.
                        List<Member> memberList = MemberPropCache.getMembersByPropValues(
                                ruleAuditPojo.getModelIdLong(),
                                ruleRangePojo1.getNumberString(),
                                propRuleRangMemberPojo.getNumberString(),
                                ruleRangMemberPojo1.getNumberString()
                        );
                        // When no member carries the value, the expansion list is left unset.
                        // Later code then quotes only the property value itself.
                        if (CollectionUtils.isEmpty(memberList)) {
                            continue;
                        }
                        // Each found member is copied with its number, name and leaf flag only. No
                        // id is set on the copy.
                        List<RuleRangMemberPojo> propValueRuleRangMemberPojoList = memberList.stream().map(member -> {
                            RuleRangMemberPojo propValueRuleRangMemberPojo = new RuleRangMemberPojo();
                            propValueRuleRangMemberPojo.setNumberString(member.getNumber());
                            propValueRuleRangMemberPojo.setNameString(member.getName());
                            propValueRuleRangMemberPojo.setLeafBoolean(member.isLeaf());
                            return propValueRuleRangMemberPojo;
                        }).collect(Collectors.toList());
                        ruleRangMemberPojo1.setPropValueRuleRangMemberPojoList(propValueRuleRangMemberPojoList);
                    }
                }
            }
        });
        // Reset here and refilled by getRuleDynamicObjectList, so a repeated save does not carry
        // functions over from an earlier attempt.
        ruleAuditPojo.setFunctionList(new ArrayList<>(16));
        // The model pojo is changed in place from here on. Rows get filtered ranges and filtered
        // formulas, and the group's left formula may be set.
        ModelPojo modelPojo = ruleAuditPojo.getModelPojo();
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        // An empty or missing row list is rejected before any per-row work.
        if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
            throw new KDBizException(ResManager.loadKDString("请先添加规则。","RuleManagePlugin2_73","epm-eb-formplugin", new Object[0]));
        }

        IModelCacheHelper modelCacheHelper = ruleAuditPojo.getiModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleAuditPojo.getBizmodelIdLong());
        // The views are stored on ruleAuditPojo as well as used locally. Every member lookup in
        // the loop uses the same views.
        ruleAuditPojo.setViewMap(viewMap);
        //规则遍历
        boolean metricDimensionBoolean = SysDimensionEnum.Metric.getNumber().equals(ruleAuditPojo.getDimensionNumberString());//是否是度量维度
        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(ruleAuditPojo.getDimensionNumberString());//是否是科目维度
        // Null for a new group until the first enabled row sets it below. Disabled rows never set
        // it.
        FormulaPojo leftFormulaPojo = modelPojo.getLeftFormulaPojo();
        int ruleManageRowPojoListSizeInt = ruleManageRowPojoList.size();
        // The index counts every row, disabled ones included. Messages show it as i + 1, so the
        // third posted row is reported as row 3 even when earlier rows are disabled.
        for (int i = 0; i < ruleManageRowPojoListSizeInt; i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            // Only enabled rows are validated and normalised. Disabled rows keep their posted
            // ranges and tokens unchanged.
            if (Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
                //检查表《成员适用范围》
                List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                if (CollectionUtils.isEmpty(ruleRangePojoList)) {          //如果适用范围为空，报错：
                    throw new KDBizException(
                            ResManager.loadResFormat("第%1行规则适用范围未设置任何维度成员，请选择", "RuleErrorInfo_7","epm-eb-formplugin", new Object[]{i + 1})
                    );
                }
                // The row's "applies to" setting is parsed once. The leaf and non-leaf checks
                // further down compare it with LEAF and NOTLEAF.
                LeafFeature leafFeature =LeafFeature.of(ruleManageRowPojo.getExecuterangeString());
                // Runs on the unfiltered range list before empty ranges are dropped below.
                RuleJsUtils.reorganizePropValueRuleRangMemberPojoList(ruleRangePojoList, i);
                // Null ranges and ranges without members are dropped. A row whose ranges all drop
                // out fails with the same message as a row with no ranges.
                ruleRangePojoList = ruleRangePojoList.stream()
                        .filter(ruleRangePojo1 -> ruleRangePojo1 != null && CollectionUtils.isNotEmpty(ruleRangePojo1.getRuleRangMemberPojoList()))
                        .collect(Collectors.toList());
                if(CollectionUtils.isEmpty(ruleRangePojoList)){
                    throw new KDBizException(
                            ResManager.loadResFormat("第%1行规则适用范围未设置任何维度成员，请选择", "RuleErrorInfo_7","epm-eb-formplugin", new Object[]{i + 1})
                    );
                }
                // The filtered list is written back to the row. getRuleDynamicObjectList and the
                // quote builders therefore see only non-empty ranges.
                ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);

                // When the main dimension is Metric or Account, the left side already supplies it.
                // Otherwise the row's range must hold at least one member of Metric and of
                // Account.
                boolean itemMetricDimensionBoolean = metricDimensionBoolean;        //是否有度量维度
                boolean itemAccountDimensionBoolean = accountDimensionBoolean;      //是否有科目维度
                // Id of the first Account range member. It decides which dataset's dimensions the
                // later checks use, and it stays null when Account is the main dimension.
                Long leftAccountMemberIdLong = null;
                for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {

                    //《成员适用范围》判空
                    //《成员适用范围》中度量维中是否存在成员
                    if (SysDimensionEnum.Metric.getNumber().equals(ruleRangePojo.getNumberString())) {
                        // When the main dimension is Metric, a Metric range is ignored, because
                        // the flag is already true.
                        if(!metricDimensionBoolean && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())){
                            itemMetricDimensionBoolean = true;
                        }
                        // A Metric range needs no dataset check, so the loop moves on to the next
                        // range.
                        continue;
                    } else if (SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())) {
                        // When Account is the main dimension, the Account range is not examined at
                        // all.
                        if(!accountDimensionBoolean){
                            //《成员适用范围》中科目维度中是否存在成员
                            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                            if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
                                itemAccountDimensionBoolean = true;
                                //《成员适用范围》中科目维度成员必须归属于同一个数据集的检测
                                Long datasetIdLong = null;
                                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), ruleRangMemberPojo.getNumberString());
                                    Long itemDatasetIdLong = accountMember.getDatasetId();
                                    // The first Account member fixes the dataset. For example,
                                    // members in datasets 10, 10 and 11 pass the first two and
                                    // throw RuleErrorInfo_15 on the third.
                                    if (datasetIdLong == null) {
                                        datasetIdLong = itemDatasetIdLong;
                                        // The id is taken only from the first Account member.
                                        // Later members in the same dataset do not replace it.
                                        leftAccountMemberIdLong = accountMember.getId();
                                    } else if (!datasetIdLong.equals(itemDatasetIdLong)) {
                                        throw new KDBizException(ResManager.loadResFormat(
                                                "第%1行规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查"
                                                , "RuleErrorInfo_15", "epm-eb-formplugin", new Object[]{i + 1}));
                                    }
                                }
                            }
                        }
                    }
                }
                //度量维度、科目非空判断
                if(!itemMetricDimensionBoolean){
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘度量’未选择成员，请选择","RuleErrorInfo_3","epm-eb-formplugin", new Object[]{i+1}));
                }
                if(!itemAccountDimensionBoolean){
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’未选择成员，请选择","RuleErrorInfo_2","epm-eb-formplugin", new Object[]{i+1}));
                }

                //检查用规则公式
                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                // Checked only for enabled rows. The same message is reused when every token turns
                // out to be blank text.
                if(CollectionUtils.isEmpty(formulaPojoList)){
                    throw new KDBizException(ResManager.loadKDString("请先添加规则。","RuleManagePlugin2_73","epm-eb-formplugin", new Object[0]));
                }
                //清除空的text
                formulaPojoList = formulaPojoList.stream()
                        .filter(item -> {
                            if(item == null){
                                return false;
                            }
                            if("text".equals(item.getTypeString()) && StringUtils.isBlank(item.getValueString())){
                                return false;
                            }
                            return true;
                        })
                        .collect(Collectors.toList());
                if(CollectionUtils.isEmpty(formulaPojoList)){
                    throw new KDBizException(ResManager.loadKDString("请先添加规则。","RuleManagePlugin2_73","epm-eb-formplugin", new Object[0]));
                }

                // The filtered tokens replace the posted ones. Blank text tokens therefore never
                // reach the formula string built in getRuleDynamicObjectList.
                ruleManageRowPojo.setFormulaPojoList(formulaPojoList);

                //左等式
                FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
                if(!"member".equals(firstFormulaPojo.getTypeString())){ //左等式
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查","RuleErrorInfo_8","epm-eb-formplugin", new Object[]{i + 1}));
                }
                // The left member must exist in the main dimension, in the view of the business
                // model. A token of member type whose number does not resolve fails with the same
                // message as a token of the wrong type.
                Member leftMember = modelCacheHelper.getMember(ruleAuditPojo.getDimensionNumberString()
                        ,viewMap.get(ruleAuditPojo.getDimensionNumberString())
                        ,firstFormulaPojo.getNumberString());
                if(leftMember == null){
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查","RuleErrorInfo_8","epm-eb-formplugin", new Object[]{i + 1}));
                }
                // When the main dimension is Account, the range has no Account check, so the left
                // member itself decides the dataset.
                if(leftAccountMemberIdLong == null){
                    leftAccountMemberIdLong = leftMember.getId();
                }

                // The first enabled row sets the group's left member when none is stored yet.
                // Every later row must have the same left main member.
                if(leftFormulaPojo == null){
                    firstFormulaPojo.setLeafBoolean(true);
                    modelPojo.setLeftFormulaPojo(firstFormulaPojo);
                    leftFormulaPojo = modelPojo.getLeftFormulaPojo();
                }
                // Compares main member ids as strings. For a new group the first enabled row
                // always passes, because it has just become the reference.
                if(!leftFormulaPojo.getMainMemberIdString().equals(firstFormulaPojo.getMainMemberIdString())){
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则左式与分组不相同，请检查","RuleErrorInfo_4","epm-eb-formplugin", new Object[]{i + 1}));
                }

                //右等式
                for (int j = 1; j < formulaPojoList.size(); j++) {
                    FormulaPojo rightFormulaPojo = formulaPojoList.get(j);
                    // Clears the left marker on each later token of an enabled row. Only the first
                    // member token can then be saved with isleft '1'.
                    rightFormulaPojo.setLeafBoolean(false);
                    if("member".equals(rightFormulaPojo.getTypeString())){
                        List<FormulaMembPojo> notMainMemberList = rightFormulaPojo.getNotMainMemberList();
                        // Only member tokens that fix members of other dimensions need the dataset
                        // check below.
                        if(!CollectionUtils.isEmpty(notMainMemberList)){

                            // Picks the account that decides the dataset of a right-side member.
                            // With Account as the main dimension it is the token's own member.
                            // Otherwise it is the Account entry among the token's other-dimension
                            // members. When neither exists, the left account is used.
                            Member rightMember = LambdaUtils.get(() -> {
                                if(accountDimensionBoolean){
                                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rightFormulaPojo.getNumberString());
                                }else if(CollectionUtils.isEmpty(notMainMemberList)){
                                    return null;
                                }else {
                                    FormulaMembPojo formulaMembPojo = notMainMemberList.stream()
                                            .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()))
                                            .findFirst()
                                            .orElse(null);
                                    if(formulaMembPojo == null){
                                        return null;
                                    }
                                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), formulaMembPojo.getNumberString());
                                }
                            });
                            // leftAccountMemberIdLong cannot be null here because of the fallback
                            // to the left member above. The unboxing into a long therefore does
                            // not throw.
                            long rightAccountMemberIdLong = leftAccountMemberIdLong;
                            if(rightMember != null){
                                rightAccountMemberIdLong = rightMember.getId();
                            }
                            // Lists the dimensions of the dataset that holds the chosen account in
                            // this model.
                            List<Dimension> rightDimensionList = DatasetServiceHelper.getInstance().listDimensionByAccountId(rightAccountMemberIdLong,ruleAuditPojo.getModelIdLong());
                            Set<String> dimensionNumberStringSet = rightDimensionList.stream()
                                    .map(Dimension::getNumber).collect(Collectors.toSet());
                            // Each other-dimension member on the right, except Account, must
                            // belong to a dimension of that account's dataset. For example, fixing
                            // Version on a token whose dataset has no Version throws
                            // RuleErrorInfo_33.
                            for (FormulaMembPojo rightNotMainFormulaMembPojo : notMainMemberList) {
                                if(!SysDimensionEnum.Account.getNumber().equals(rightNotMainFormulaMembPojo.getDimNumber())
                                        && !dimensionNumberStringSet.contains(rightNotMainFormulaMembPojo.getDimNumber())){
                                    // Shows the token as "value(number)". For example, a value
                                    // "Sales" with number "A01" gives "Sales(A01)".
                                    String rightFormulaPojoString = StrUtils.format("{}({})", rightFormulaPojo.getValueString(), rightFormulaPojo.getNumberString());
                                    String rightNotMainFormulaMembPojoString = StrUtils.format("{}({})",
                                            LambdaUtils.get(() -> {
                                                // A dimension missing from the cache is shown with
                                                // an empty name, followed by its number in brackets.
                                                kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(rightNotMainFormulaMembPojo.getDimNumber());
                                                if (dimension == null) {
                                                    return "";
                                                }
                                                return dimension.getName();
                                            }),
                                            rightNotMainFormulaMembPojo.getDimNumber());
                                    throw new KDBizException(ResManager.loadResFormat(
                                            "第%1行规则 %2 成员范围中的“%3”维度在当前数据集中不存在，请检查"
                                            ,"RuleErrorInfo_33"
                                            ,"epm-eb-formplugin"
                                            ,new Object[]{i + 1, rightFormulaPojoString, rightNotMainFormulaMembPojoString}));
                                }
                            }

                        }
                    }
                }
                // An aggregated left member, or an aggregated first Metric range member, is
                // allowed only when the rule applies to leaf members only.
                if(SysDimensionEnum.Metric.getNumber().equals(ruleAuditPojo.getDimensionNumberString())){
                    if(leftMember.hasAgg() && !LeafFeature.LEAF.equals(leafFeature)){//左等式为聚合成员，且适用成员类型不为仅明细
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式为聚合类型，适用成员类型只能为仅明细"
                                ,"RuleErrorInfo_9"
                                ,"epm-eb-formplugin"
                                ,new Object[]{i + 1}));
                    }
                }else {
                    //获取适用范围中的度量
                    Optional<RuleRangePojo> ruleRangePojoOptional = ruleManageRowPojo.getRuleRangePojoList().stream()
                            .filter(ruleRangePojo1 -> SysDimensionEnum.Metric.getNumber().equals(ruleRangePojo1.getNumberString()))
                            .findFirst();
                    if (ruleRangePojoOptional.isPresent()) {
                        RuleRangePojo metricRuleRangePojo = ruleRangePojoOptional.get();
                        List<RuleRangMemberPojo> ruleRangMemberPojoList = metricRuleRangePojo.getRuleRangMemberPojoList();
                        // Only the first Metric member is tested. The list is not empty here
                        // because empty ranges were filtered out above.
                        RuleRangMemberPojo metricFirstRuleRangMemberPojo = ruleRangMemberPojoList.get(0);
                        // Looked up by number in the Metric view of the business model.
                        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),viewMap.get(SysDimensionEnum.Metric.getNumber()), metricFirstRuleRangMemberPojo.getNumberString());
                        //度量成员为聚合成员，且适用成员类型不为仅明细
                        if(metricMember.hasAgg() && !LeafFeature.LEAF.equals(leafFeature)){
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中度量的成员为聚合类型，适用成员类型只能为仅明细","RuleErrorInfo_10","epm-eb-formplugin",new Object[]{i+1}));
                        }
                    }
                }

                //校验规则公式维度有效
                List<Dimension> leftDimensionList = DatasetServiceHelper.getInstance().listDimensionByAccountId(leftAccountMemberIdLong,ruleAuditPojo.getModelIdLong());
                Set<String> dimensionNumberStringSet = leftDimensionList.stream()
                        .map(Dimension::getNumber).collect(Collectors.toSet());
                // Every range dimension except Account must exist in the dataset of the left
                // account.
                for (RuleRangePojo ruleRangePojo : ruleRangePojoList){
                    if(!SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())
                            && !dimensionNumberStringSet.contains(ruleRangePojo.getNumberString())){
                        throw new KDBizException(ResManager.loadResFormat(
                                "第%1行规则适用范围中的“%2”维度在当前数据集中不存在，请检查"
                                ,"RuleErrorInfo_16"
                                ,"epm-eb-formplugin"
                                ,new Object[]{i + 1, ruleRangePojo.getNameString()}));
                    }
                }
                // For "non-leaf only", a row fails only when nothing in it can be non-leaf. That
                // means the range covers every dimension of the dataset, the left member is a
                // leaf, and no range member is non-leaf. If the range leaves any dimension open,
                // the row passes.
                if (LeafFeature.NOTLEAF.equals(leafFeature)) {
                    if(
                            //适用范围覆盖数据集的全部维度
                            (ruleRangePojoList.size() == leftDimensionList.size())
                                    &&
                                    //左式成员为明细
                                    (leftMember.isLeaf())
                                    &&
                                    //适用范围不包含非明细成员
                                    (!RuleJsUtils.getIncludeNotLeafMemberBoolean(ruleRangePojoList, ruleAuditPojo))
                    ){
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅非明细”，左等式或适用范围成员中必须包含非明细成员","RuleErrorInfo_5","epm-eb-formplugin",new Object[]{i + 1}));
                    }
                } else if (LeafFeature.LEAF.equals(leafFeature)) {
                    // 仅明细
                    if (!leftMember.isLeaf()) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅明细”时左等式只能为明细成员" , "RuleErrorInfo_11","epm-eb-formplugin", new Object[]{i + 1}));
                    }
                    // Further leaf-only checks on the range run only for rows that apply to leaf
                    // members only.
                    RuleJsUtils.includeLeafMemberBoolean(ruleRangePojoList, i, ruleAuditPojo);
                    RuleJsUtils.reorganizePropValueRuleRangMemberPojoList(ruleRangePojoList, leafFeature, i);
                }
            }
        }
        // Group-wide checks run once, after every enabled row has passed the per-row checks.
        RuleJsUtils.checkScopeOfApplication(ruleAuditPojo);
        RuleJsUtils.checkScopeOfMember(ruleAuditPojo);

        // Computed for every row before the ignore flag is consulted. The flag only stops the
        // alert from being thrown.
        DynamicAlertPojo dynamicAlertPojo = checkRange(ruleAuditPojo.getModelIdLong(),ruleAuditPojo.getDimensionNumberString(),modelPojo);
        if(BooleanUtils.isTrue(ruleAuditPojo.getIgnoreCheckResultBoolean())){
            return;
        }

        // The alert is raised as DynamicAlertException carrying the collected messages, not as
        // KDBizException.
        if(dynamicAlertPojo != null){
            throw new DynamicAlertException(dynamicAlertPojo);
        }
    }

    /**
     * Builds one message per row whose right-side tokens fix a dimension shared by both datasets
     * while the range has no members for it. Returns null when no row has such a dimension.
     */
    public static DynamicAlertPojo checkRange(Long modelIdLong,String mainDimensionNumberString, ModelPojo modelPojo){
        // The cache is fetched by model id, so this static check also works without a
        // RuleAuditPojo.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        List<String> dimensionTipStringList = new ArrayList<>(16);
        // Every row is visited. Disabled rows yield null from getDimensionNumberStringSet and add
        // no message.
        for (int i = 0; i < modelPojo.getRuleManageRowPojoList().size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(i);
            Set<String> dimensionNumberStringSet = getDimensionNumberStringSet(modelIdLong, mainDimensionNumberString, ruleManageRowPojo);
            if(dimensionNumberStringSet == null || dimensionNumberStringSet.isEmpty()){
                continue;
            }
            // Dimension numbers are shown by their names joined with commas. For example, missing
            // Entity and Version give "Entity,Version", written with their display names.
            String dimensionTipString = dimensionNumberStringSet.stream()
                    .map(item -> modelCacheHelper.getDimension(item).getName())
                    .collect(Collectors.joining(","));
            dimensionTipStringList.add(
                    ResManager.loadResFormat(
                            "第%1行规则适用范围中“%2“未选择成员，请选择"
                            ,"RuleErrorInfo_37"
                            ,"epm-eb-formplugin"
                            ,new Object[]{i + 1, dimensionTipString}));
        }

        if(CollectionUtils.isEmpty(dimensionTipStringList)){
            return null;
        }

        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        dynamicAlertPojo.setTitleString(ResManager.loadResFormat("提醒信息","RuleErrorInfo_36","epm-eb-formplugin", new Object[0]));
        // One line per failing row, in row order, all in a single alert.
        dynamicAlertPojo.setMessageString(String.join("\n",dimensionTipStringList));
        return dynamicAlertPojo;
    }

    /**
     * Lists the right-side other-dimension members that need a range the row does not give.
     * Returns null for a disabled row and an empty list when nothing is missing.
     */
    public static List<CheckRangeItemPojo> getCheckRangeItemPojoList(Long modelIdLong, String mainDimensionNumberString, RuleManageRowPojo ruleManageRowPojo){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        //规则不启用检查通过
        if(!BooleanUtils.isTrue(ruleManageRowPojo.getEnableBoolean())){
            return null;
        }
        // The main dimension decides where both the left and the right account come from.
        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(mainDimensionNumberString);//是否是科目维度

        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        // Left account: with Account as the main dimension, it is the first formula token's
        // member. Otherwise it is the first member of the Account range. It is null when neither
        // is present.
        String leftAccountMemberNumberString = LambdaUtils.get(() -> {
            if (accountDimensionBoolean) {
                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    return null;
                }
                FormulaPojo formulaPojo = formulaPojoList.get(0);
                if (formulaPojo == null) {
                    return null;
                }
                return formulaPojo.getNumberString();
            } else {
                RuleRangePojo ruleRangePojo = ruleRangePojoList.stream()
                        .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()))
                        .findFirst()
                        .orElse(null);
                if (ruleRangePojo == null) {
                    return null;
                }
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    return null;
                }
                RuleRangMemberPojo ruleRangMemberPojo = ruleRangMemberPojoList.get(0);
                if(ruleRangMemberPojo == null){
                    return null;
                }
                return ruleRangMemberPojo.getNumberString();
            }
        });
        // When no left account number was found, the lookup runs with a null number.
        Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountMemberNumberString);

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // The result starts empty, so an enabled row with nothing missing returns an empty list,
        // not null.
        List<CheckRangeItemPojo> checkRangeItemPojoList = Lists.newArrayList();
        // Starts at index 2, so the left member and the token after it are never checked.
        for (int j = 2; j < formulaPojoList.size(); j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            if (!"member".equals(formulaPojo.getTypeString())) {
                continue;
            }
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainMemberList)) {
                continue;
            }

            // Picks the token's account the same way as the right-side check in
            // checkAndReorganize.
            Member rightAccountMember = LambdaUtils.get(() -> {
                if (accountDimensionBoolean) {
                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), formulaPojo.getNumberString());
                } else if (CollectionUtils.isEmpty(notMainMemberList)) {
                    return null;
                } else {
                    FormulaMembPojo formulaMembPojo = notMainMemberList.stream()
                            .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()))
                            .findFirst()
                            .orElse(null);
                    if (formulaMembPojo == null) {
                        return null;
                    }
                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), formulaMembPojo.getNumberString());
                }
            });
            // A token without an Account member of its own uses the left account's dataset.
            if (rightAccountMember == null) {
                rightAccountMember = leftAccountMember;
            }


            // Both dimension lists come from the model cache by dataset id. The right-side check
            // in checkAndReorganize gets its lists through DatasetServiceHelper instead.
            List<kd.epm.eb.common.cache.impl.Dimension> leftDimensionList = modelCacheHelper.getDimensionList(leftAccountMember.getDatasetId());
            List<kd.epm.eb.common.cache.impl.Dimension> rightDimensionList = modelCacheHelper.getDimensionList(rightAccountMember.getDatasetId());

            List<String> leftDimensionNumberStringList = leftDimensionList.stream()
                    .map(item -> item.getNumber())
                    .collect(Collectors.toList());
            List<String> rightDimensionNumberStringList = rightDimensionList.stream()
                    .map(item -> item.getNumber())
                    .collect(Collectors.toList());

            // Only dimensions that both datasets have are checked. The main dimension and Metric
            // are then removed from the new collection that intersection returns. For example,
            // {Account, Entity, Period, Metric} and {Account, Entity, Version, Metric} with
            // Account as the main dimension leave {Entity}.
            Collection<String> intersectionDimensionNumberStringCollection = CollectionUtils.intersection(leftDimensionNumberStringList, rightDimensionNumberStringList);
            if (CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) {
                continue;
            }
            // remove takes out one occurrence. That is enough because each dataset lists a
            // dimension number only once.
            intersectionDimensionNumberStringCollection.remove(mainDimensionNumberString);
            intersectionDimensionNumberStringCollection.remove(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) {
                continue;
            }

            // Null entries in the member list are skipped.
            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                if (formulaMembPojo != null) {
                    // Variables are never reported. A fixed member is reported only when its
                    // dimension is in the shared set and the row's range for that dimension is
                    // missing or empty.
                    if (!formulaMembPojo.isVariable()) {
                        if (!intersectionDimensionNumberStringCollection.contains(formulaMembPojo.getDimNumber())) {
                            continue;
                        }
                        // The first range for the dimension decides. When no range exists for it,
                        // the member is reported.
                        RuleRangePojo ruleRangePojo = ruleRangePojoList.stream()
                                .filter(item -> item.getNumberString().equals(formulaMembPojo.getDimNumber()))
                                .findFirst()
                                .orElse(null);
                        if(ruleRangePojo != null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())){
                            continue;
                        }
                        CheckRangeItemPojo checkRangeItemPojo = new CheckRangeItemPojo();
                        checkRangeItemPojo.setFormulaPojo(formulaPojo);
                        checkRangeItemPojo.setFormulaMembPojo(formulaMembPojo);
                        checkRangeItemPojoList.add(checkRangeItemPojo);
                    }
                }
            }
        }
        return checkRangeItemPojoList;
    }

    /**
     * Returns the distinct dimension numbers to name in the alert, or null when nothing is
     * missing.
     */
    public static Set<String> getDimensionNumberStringSet(Long modelIdLong, String mainDimensionNumberString, RuleManageRowPojo ruleManageRowPojo){
        // Null for a disabled row and empty for a row with nothing missing. Both lead to the null
        // return below.
        List<CheckRangeItemPojo> checkRangeItemPojoList = getCheckRangeItemPojoList(modelIdLong, mainDimensionNumberString, ruleManageRowPojo);
        if(CollectionUtils.isEmpty(checkRangeItemPojoList)){
            return null;
        }
        // The set removes repeats. For example, two tokens that both fix Entity give one entry, so
        // the alert names Entity once.
        return checkRangeItemPojoList.stream().map(item -> item.getFormulaMembPojo().getDimNumber()).collect(Collectors.toSet());
    }

    /**
     * Builds or updates one eb_bizruleset object per editable row. As side effects it fills the
     * rule id/number map, the set of rules to delete, the function list, the condition map and the
     * group number on ruleAuditPojo, and it stamps keys and flags on the formula tokens. It ends
     * with the group and overlap checks.
     */
    public static List<DynamicObject> getRuleDynamicObjectList(RuleAuditPojo ruleAuditPojo){
        IModelCacheHelper modelCache = ruleAuditPojo.getiModelCacheHelper();
        ModelPojo modelPojo = ruleAuditPojo.getModelPojo();
        String groupIdString = modelPojo.getGroupIdString();
        // The map is attached to the pojo before it is filled, so the pojo holds the finished map
        // once this block ends.
        Map<Long,String> ruleIdNumberMap = new HashMap<>(16);
        ruleAuditPojo.setRuleIdNumberMap(ruleIdNumberMap);
        // A blank group id means a new group, and a new global id becomes its id. Otherwise the
        // rules already stored under that model and group are loaded as id-to-number pairs.
        if(StringUtils.isBlank(groupIdString)){
            //新分组
            groupIdString = ObjUtils.getString(DBServiceHelper.genGlobalLongId());
            modelPojo.setGroupIdString(groupIdString);
        }else {
            //从数据库中检查是否存在此组id
            List<Map<String, Object>> rowMapList = DbUtils.getRowMapList("t_eb_bizruleset",DBRoute.of("epm")
                    , "select fid,fnumber from t_eb_bizruleset where fmodel = ? and fgroupid = ?"
                    ,CollUtils.getArray(ruleAuditPojo.getModelIdLong(), ObjUtils.getLong(groupIdString)));
            if(CollectionUtils.isNotEmpty(rowMapList)){
                for (Map<String, Object> rowRuleMap : rowMapList) {
                    Long ruleIdLong = ObjUtils.getLong(rowRuleMap.get("fid"));
                    String numberString = ObjUtils.getString(rowRuleMap.get("fnumber"));
                    ruleIdNumberMap.put(ruleIdLong,numberString);
                }
            }
        }


        // A model without a RuleManagePojo gets an empty one attached.
        RuleManagePojo ruleManagePojo = modelPojo.getRuleManagePojo();
        if(ruleManagePojo == null){
            ruleManagePojo = new RuleManagePojo();
            modelPojo.setRuleManagePojo(ruleManagePojo);
        }
        // One name for the whole group. Every saved rule object below gets this same name.
        String nameString = ruleAuditPojo.getName(); //业务规则名称
        if(StringUtils.isBlank(nameString)){
            throw new KDBizException(ResManager.loadKDString("业务规则名称不可为空","RuleErrorInfo_29","epm-eb-formplugin", new Object[0]));
        }
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();

        //规则id
        Set<Long> ruleIdLongSet = ruleManageRowPojoList.stream()
                .map(ruleManageRowPojo1 -> ObjUtils.getLong(ruleManageRowPojo1.getIdString()))
                .collect(Collectors.toSet());

        Set<Long> ruleIdLongByGroupIdSet = ruleIdNumberMap.keySet();
        @SuppressWarnings("unchecked")
        Collection<Long> ruleIdLongInDbCollection = CollectionUtils.intersection(ruleIdLongByGroupIdSet, ruleIdLongSet);
        // For example, stored ids {1, 2, 3} and posted ids {2, 3, 4} give {2, 3} to load and {1}
        // to delete. Rule 4 is created new below.
        ruleAuditPojo.setNeedDeleteRuleIdLongSet(new HashSet<>( CollectionUtils.subtract(ruleIdLongByGroupIdSet,ruleIdLongInDbCollection)));

        // 主子控制-标记
        mainSubUpdateSign(ruleAuditPojo.getModelIdLong(), ruleAuditPojo.getNeedDeleteRuleIdLongSet());

        Map<Long, DynamicObject> ruleDynamicObjectMap = new HashMap<>();
        if(CollectionUtils.isNotEmpty(ruleIdLongInDbCollection)){
            // Only rules that are both stored under this group and posted are loaded. Ids are
            // unique, so toMap sees no repeated key.
            DynamicObject[] ruleDynamicObjectArray = BusinessDataServiceHelper.load(ruleIdLongInDbCollection.toArray(), EntityMetadataCache.getDataEntityType("eb_bizruleset"));
            ruleDynamicObjectMap = Arrays.stream(ruleDynamicObjectArray)
                    .collect(Collectors.toMap(
                            ruleDynamicObject1 -> ruleDynamicObject1.getLong("id"),
                            ruleDynamicObject1 -> ruleDynamicObject1));
        }
        List<DynamicObject> ruleDynamicObjectList = new ArrayList<>(16);
        int sizeInt = ruleManageRowPojoList.size();
        //规则转换
        for (int i = 0; i < sizeInt; i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            //跳过只读规则
            if(Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
                continue;
            }

            String idString = ruleManageRowPojo.getIdString();
            Long ruleIdLong = ObjUtils.getLong(idString);
            // A posted id that is not stored under this group gives null here.
            DynamicObject ruleDynamicObject = ruleDynamicObjectMap.get(ruleIdLong);
            // Rules not found in the database are created here with the posted id. Loaded
            // rules are reused and get a new modification stamp.
            ruleDynamicObject = getRuleDynamicObj(ruleDynamicObject, ruleIdLong, modelCache.getModelobj().getId());
            // The list follows posted row order, without the read-only rows.
            ruleDynamicObjectList.add(ruleDynamicObject);
            //组id
            ruleDynamicObject.set("groupid", ObjUtils.getLong(groupIdString));
            //业务规则编码
            ruleDynamicObject.set("number", ruleManageRowPojo.getNumberString());
            //适用范围
            ruleDynamicObject.set("bizctrlrange", ruleAuditPojo.getBizmodelIdLong());
            //业务规则名称
            ruleDynamicObject.set("name", nameString);
            //执行顺序
            ruleDynamicObject.set("index", i + 1);
            //描述
            ruleDynamicObject.set("description", ruleManageRowPojo.getNoteString());
            //是否启用
            ruleDynamicObject.set("status", ruleManageRowPojo.getEnableBoolean());
            //适用成员
            ruleDynamicObject.set("executerange", ruleManageRowPojo.getExecuterangeString());

            // Every rule of the group stores the id of the group's main dimension.
            ruleDynamicObject.set("maindimension",ruleAuditPojo.getDimensionIdLong());

            //成员范围
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            // The views are fetched again for each row. Range members below are resolved in the
            // view of their own dimension.
            Map<String, Long> viewMap = modelCache.getViewsByBusModel(ruleAuditPojo.getBizmodelIdLong());
            List<FormulaCondition> formulaConditionList = new ArrayList<>();
            // Only ranges that have members become conditions. checkForAccountDim and the overlap
            // check therefore see only dimensions that are actually limited.
            ruleRangePojoList.forEach(ruleRangePojo -> {
                //适用范围（维度）

                String dimNumberString = ruleRangePojo.getNumberString();
                kd.epm.eb.common.cache.impl.Dimension dimension = modelCache.getDimension(dimNumberString);
                FormulaCondition formulaCondition = new FormulaCondition();
                // The cache must know every range dimension. Id, number and short number all come
                // from the cached dimension.
                formulaCondition.setDimension(dimension.getId());
                formulaCondition.setDimensionNumber(dimension.getNumber());
                formulaCondition.setDimShortNumber(dimension.getShortNumber());

                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
                    List<MemberCondition> memberConditionList = new ArrayList<>();
                    ruleRangMemberPojoList.forEach(ruleRangMemberPojo -> {
                        //适用范围（成员）
                        MemberCondition memberCondition = new MemberCondition();
                        if (ruleRangMemberPojo.getPropBoolean()) {
                            RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                            // For a property value, the id and name come from the posted pojo. No
                            // member lookup is made.
                            memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
                            memberCondition.setName(ruleRangMemberPojo.getNameString());
                            memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
                            // A property range member is stored as "<property number>!<value
                            // number>". For example, property P01 with value V1 gives "P01!V1".
                            memberCondition.setLongnumber(propRuleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
                            memberCondition.setProp(true);
                        }else if(ruleRangMemberPojo.getVariable()){
                            memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
                            memberCondition.setName(ruleRangMemberPojo.getNameString());
                            memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
                            // A variable stores its own number on both sides of the "!".
                            memberCondition.setLongnumber(ruleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
                        }else {
                            // An ordinary member is resolved in the business model's view. Its id,
                            // name and long number come from the cache, not from the posted data.
                            Member member = modelCache.getMember(dimNumberString, viewMap.get(dimNumberString), ruleRangMemberPojo.getNumberString());
                            memberCondition.setId(member.getId());
                            memberCondition.setName(member.getName());
                            memberCondition.setNumber(member.getNumber());
                            memberCondition.setLongnumber(member.getLongNumber());
                            memberCondition.setViewIdLong(ObjUtils.getLong(ruleRangMemberPojo.getViewIdString()));
                        }
                        // The posted scope is copied onto every kind of member condition.
                        memberCondition.setRange(ruleRangMemberPojo.getScopeString());
                        memberConditionList.add(memberCondition);
                    });
                    formulaCondition.setMemberList(memberConditionList);
                    formulaConditionList.add(formulaCondition);
                }
            });
            // Only dimensions with members are serialised into usescope.
            ruleDynamicObject.set("usescope", JsonUtils.getJsonString(formulaConditionList));

            //公式
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // A missing list is replaced by an empty one. A disabled row with no tokens then
            // yields an empty formula and fails the blank-formula check below.
            if(formulaPojoList == null){
                formulaPojoList = new ArrayList<>();
                ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
            }
            StringBuilder formulaStringBuilder = new StringBuilder();
            StringBuilder formulaStringBuilderForParse = new StringBuilder();
            Map<String,Long> periodOffset = new HashMap<>(16);
            // Insertion order keeps the left member first. checkLeftRightAccountDimRange relies on
            // that when it takes element 0 as the left side.
            Map<String,FormulaMemberPojo> formulaMemberPojos = new LinkedHashMap<>(16);
            // Keyed by function key. Two functions with the same key keep only the later one.
            Map<String,IRuleFunction> functionMap = new HashMap<>(16);
            // True until the first member token is met. The flag marks that the left member has
            // not been seen yet.
            boolean leafBoolean = true;
            FormulaPojo firstFormulaPojo = null;
            //从formulaPojoList中遍历取值
            for (FormulaPojo formulaPojo : formulaPojoList) {
                String typeString = formulaPojo.getTypeString();
                if("member".equals(typeString)){
                    formulaPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
                    // Every save gives each member token a new global id. Its key changes each
                    // time, and so does every "MBR:[...]" reference built from it. For example, id
                    // 123 gives the key "formult`123" and the formula text "MBR:[formult`123]".
                    // This is why saveRuleAuditPojo deletes and re-creates the eb_bizrulesetacc
                    // rows of every edited rule.
                    String memberKey = StrUtils.format("formult`{}", formulaPojo.getIdString());
                    formulaPojo.setKeyString(memberKey);
                    // The first member token is the left side. Its main member must match the
                    // group's left member, which checkAndReorganize has already set.
                    if(leafBoolean){
                        formulaPojo.setLeafBoolean(true);
                        firstFormulaPojo = formulaPojo;

                        // Disabled rows skipped this comparison in checkAndReorganize, so it is
                        // made here for them.
                        if(!firstFormulaPojo.getMainMemberIdString().equals(modelPojo.getLeftFormulaPojo().getMainMemberIdString())){
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则左式与分组不相同，请检查","RuleErrorInfo_4","epm-eb-formplugin", new Object[]{i + 1}));
                        }
                        leafBoolean = false;
                    }

                    FormulaMemberPojo memberPojo = new FormulaMemberPojo();
                    memberPojo.setMemberKey(memberKey);
                    // Converts the token's main member id string into the Long used to resolve the
                    // main-dimension reference member.
                    memberPojo.setMainDimMemberId(Convert.toLong(formulaPojo.getMainMemberIdString()));
                    List<DimMemberPojo> refDimMembers = new ArrayList<>(16);
                    memberPojo.setRefDimMembers(refDimMembers);
                    // The main-dimension member always comes first in refDimMembers, followed by
                    // the token's other-dimension members.
                    refDimMembers.add(getDimMemberPojo(modelCache,viewMap, ruleAuditPojo.getDimensionNumberString(), memberPojo.getMainDimMemberId()));

                    formulaMemberPojos.put(memberKey, memberPojo);
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if(CollectionUtils.isNotEmpty(notMainMemberList)){
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            String dimNumber = formulaMembPojo.getDimNumber();
                            // Converted for the period offset map only. Other members are resolved
                            // by number below.
                            Long memberId = Convert.toLong(formulaMembPojo.getMemberIdString());
                            // Budget-period variables are not added as referenced members. Those
                            // whose grouptype is not "2" are recorded in periodoffset under the
                            // token's key instead.
                            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                                    &&  formulaMembPojo.isVariable()){
                                // The variable is loaded by id from cache, and its grouptype
                                // decides whether it goes into periodoffset. For example, a
                                // variable 456 on token key "formult`123" gives periodoffset
                                // {"formult`123": 456} when its grouptype is not "2".
                                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
                                        Long.valueOf(formulaMembPojo.getMemberIdString()),
                                        "eb_periodvariable");
                                if(!"2".equals(dynamicObject.getString("grouptype"))){
                                    periodOffset.put(memberKey, memberId);
                                }
                                //预算期间变量不加入引用维度成员
                                continue;
                            }else {
                                // Non-variable members, and variables of dimensions other than
                                // budget period, are resolved by number in their dimension's view.
                                DimMemberPojo dimMemberPojo = getDimMemberPojo(modelCache,viewMap, dimNumber, formulaMembPojo.getNumberString());
                                refDimMembers.add(dimMemberPojo);
                            }
                        }

                    }
                    //公式Member
                    formulaStringBuilder.append(StrUtils.format("MBR:[{}]",formulaPojo.getKeyString()));
                    formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]",formulaPojo.getKeyString()));

                } else if("text".equals(typeString)){
                    //公式运算符
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                } else if("logic".equals(typeString)){
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                } else if("function".equals(typeString)){
                    //公式function
                    IRuleFunction iRuleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCache, formulaPojo);
                    functionMap.put(iRuleFunction.getFunctionKey(),iRuleFunction);

                    // The two formula strings differ only for new-style functions. Their parse
                    // text comes from the function itself, while the display formula keeps the
                    // "MBR:[key]" reference.
                    if(formulaPojo.isNewFun()){ // 特殊function分开处理
                        formulaStringBuilderForParse.append(iRuleFunction.genNewFunParseStr());
                    }else {
                        formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
                    }

                    formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));

                } else if("other".equals(typeString)){
                    formulaStringBuilder.append(formulaPojo.getValueString());
                    formulaStringBuilderForParse.append(formulaPojo.getValueString());
                }

            }

            String canParseFormula = formulaStringBuilderForParse.toString(); //可以解析的formulaStringForParse
            // toMap throws on a repeated key. Member keys are fresh ids and cannot repeat.
            Map<String, FormulaPojo> formulaPojoMap = formulaPojoList.stream()
                    .filter(filter -> StringUtils.isNotBlank(filter.getKeyString()))
                    .collect(Collectors.toMap(FormulaPojo::getKeyString, v -> v));

            // Blank when no token produced any text.
            if(StringUtils.isBlank(canParseFormula)){
                throw new KDBizException(ResManager.loadKDString("您所输入的公式有错误。","RuleManagePlugin2_98","epm-eb-formplugin", new Object[0]));
            }
            //取左式所在数据集后检查公式格式
            Long datasetId = getLeftDataSetId(ruleAuditPojo,ruleRangePojoList,modelCache);

            // Checks the parse string for this row and returns the keys of tokens that other rules
            // depend on.
            Set<String> depends =  RuleSaveUtils.checkFormulaFormat(i, ruleManageRowPojo,modelCache.getModelobj().getId(), ruleAuditPojo.getDimensionNumberString(), datasetId, canParseFormula,formulaPojoMap,functionMap);

            //设置是否需要被其他依赖
            for (FormulaPojo formulaPojo : formulaPojoList) {
                // A key in the returned set later gives the token isleft '0'. Other right-side
                // tokens get '2'.
                if(depends.contains(formulaPojo.getKeyString())){
                    formulaPojo.setNeedDependBoolean(true);
                }
            }

            //公式
            ruleDynamicObject.set("formulastring", formulaStringBuilder.toString());
            ruleDynamicObject.set("formulastringforparse",canParseFormula);
            // leftmember is set only when the row has a member token. A row made only of text
            // keeps its previous value.
            if(firstFormulaPojo != null){
                ruleDynamicObject.set("leftmember",ObjUtils.getLong(firstFormulaPojo.getMainMemberIdString()));
            }

            // The shown formula is the plain concatenation of every token's value. A token whose
            // value is null adds the text "null".
            ruleDynamicObject.set("formulashow",getFormulaShowString(formulaPojoList));
            // Serialised even when empty, so rules without budget-period variables store an empty
            // JSON object.
            ruleDynamicObject.set("periodoffset",JsonUtils.getJsonString(periodOffset));
            // Only enabled rows are checked for Account coverage and take part in the overlap
            // check.
            if(ruleManageRowPojo.getEnableBoolean()){
                // The values are copied into a new list in token order, so element 0 is the left
                // member.
                checkForAccountDim(new ArrayList<>(formulaMemberPojos.values()), modelCache, formulaConditionList, ruleAuditPojo.getDimensionNumberString(), i);
                // Keyed by rule id. checkConditions later compares these scopes with the stored
                // ones.
                ruleAuditPojo.getAllFormulaConditionMap().put(ruleIdLong, formulaConditionList);
            }

            //数据集处理
            if(SysDimensionEnum.Account.getNumber().equals(ruleAuditPojo.getDimensionNumberString())){
                String mainMemberIdString = ruleAuditPojo.getModelPojo().getLeftFormulaPojo().getMainMemberIdString();
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), Convert.toLong(mainMemberIdString));
                ruleDynamicObject.set("bizmodels", member.getDatasetId());
            }else {
                if(CollectionUtils.isNotEmpty(ruleRangePojoList)){
                    for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                        if(SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())){
                            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                            // A LinkedHashSet keeps the first-seen order and drops repeats. For
                            // example, datasets 10 and 10 give "10", while a disabled row with
                            // accounts in 10 and 11 stores "10,11".
                            Set<String> bizmodelStringSet = new LinkedHashSet<>();
                            ruleRangMemberPojoList.forEach(ruleRangMemberPojo -> {
                                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), ruleRangMemberPojo.getNumberString());
                                bizmodelStringSet.add(member.getDatasetId().toString());
                            });
                            // When the row has no Account range, bizmodels is not set in this
                            // branch.
                            ruleDynamicObject.set("bizmodels",String.join(",",bizmodelStringSet));
                        }
                    }
                }
            }

            // Each function keeps the id of the rule it belongs to. getFormulaMemberDojByFunction
            // copies that id into the rows it builds.
            for (IRuleFunction value : functionMap.values()) {
                // Uses the id from the object itself, which is the posted id for a new rule.
                value.setBizRuleId(ruleDynamicObject.getLong("id"));
                ruleAuditPojo.getFunctionList().add(value);
            }
        }

        // The group is shown under the number of its first row, read-only rows included.
        ruleAuditPojo.setNumber(ruleManageRowPojoList.get(0).getNumberString());

        //规则组检查
        checkLeftMembHadGroupInDB(Convert.toLong(ruleAuditPojo.getModelPojo().getLeftFormulaPojo().getMainMemberIdString()), ruleAuditPojo.getBizmodelIdLong(), Convert.toLong(groupIdString), modelCache.getModelobj().getId());
        // Reads the conditions collected from the enabled rows in the loop above.
        checkConditions(ruleAuditPojo);
        return ruleDynamicObjectList;
    }

    /**
     *  根据规则id，标记关联内容需要更新
     */
    private static void mainSubUpdateSign(Long modelId, Set<Long> ids) {
        // Nothing is marked when no rules are being deleted.
        if (modelId == null || CollectionUtils.isEmpty(ids)) {
            return;
        }
        // 1、判断数据创建者是否主模型
        Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelId);
        if ( CollectionUtils.isNotEmpty(allSubIds) ) {
            // Finds the copies of the deleted rules held in sub-models of this model.
            Set<Long> allSubDataIds = BgmdMainSubControlHelper.getInstance().getDataIdsByIds("eb_bizruleset", ids, allSubIds);
            //为主，直接标记版本数据的修改标记
            if (CollectionUtils.isNotEmpty(allSubDataIds)) {
                BgmdMainSubControlHelper.getInstance().updateSubSign("eb_bizruleset", "2", allSubDataIds);
            }
        }
    }

    /**
     * Returns the dataset of the left account, or 0 when no member is found.
     */
    private static Long getLeftDataSetId(RuleAuditPojo ruleAuditPojo, List<RuleRangePojo> ruleRangePojoList, IModelCacheHelper modelCache) {
        // Stays null when no Account range exists, which leads to the 0 return.
        Member member = null;
        if (SysDimensionEnum.Account.getNumber().equals(ruleAuditPojo.getDimensionNumberString())) {
            String mainMemberIdString = ruleAuditPojo.getModelPojo().getLeftFormulaPojo().getMainMemberIdString();
            member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), Convert.toLong(mainMemberIdString));
        } else {
            //取规则适用范围的
            if(CollectionUtils.isNotEmpty(ruleRangePojoList)){
                for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                    if (SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())) {
                        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                        // Only the first Account range member is used. checkAndReorganize has
                        // already required all of them to share one dataset.
                        RuleRangMemberPojo luckRangeMemberPojo = ruleRangMemberPojoList.get(0);
                        member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), luckRangeMemberPojo.getNumberString());
                        break;
                    }
                }
            }
        }
        // 0 stands for "no dataset found" and is passed on to the formula format check.
        if(member == null){
            return 0L;
        }
        return member.getDatasetId();
    }

    /**
     * One row per function, built by the function itself, in list order.
     */
    private static List<DynamicObject> getFunctionDoj(List<IRuleFunction> functionList){
        List<DynamicObject> functionDojList = new ArrayList<>(functionList.size());

        for (IRuleFunction iRuleFunction : functionList) {
            functionDojList.add(iRuleFunction.toDynamicObj());
        }

        return functionDojList;
    }
    
    /**
     * Throws when any rule outside the current group, in the same control range and model, already
     * has this left member. A null left member skips the check.
     */
    private static void checkLeftMembHadGroupInDB(Long leftMembId, Long bizCtrlRangeId, Long currentGroupId, Long modelId) {
        // The left member is converted from the posted id, so a missing id skips the check.
        if (leftMembId == null)
            return;
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("bizctrlrange", "=", bizCtrlRangeId);
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("leftmember", "=", leftMembId);
        // Rules of the current group are excluded, so re-saving a group with its own left member
        // passes.
        qfBuilder.add("groupid", "!=", currentGroupId);
        
        // Any single match in another group is enough to stop the save.
        if (QueryServiceHelper.exists("eb_bizruleset", qfBuilder.toArrays())) {
            throw new KDBizException(ResManager.loadKDString("当前左式成员已存在分组，不可在新分组中增加","RuleManagePlugin2_88","epm-eb-formplugin", new Object[0]));
        }
    }
    
    /**
     * Throws when any enabled rule's scope overlaps a stored rule's scope. Each scope is the left
     * member on the main dimension plus the row's range conditions as number sets.
     */
    private static void  checkConditions (RuleAuditPojo ruleAuditPojo) {
        Map< Long, List< FormulaCondition > > conditions = ruleAuditPojo.getAllFormulaConditionMap();
        // Empty when every editable row is disabled. The overlap check is then skipped.
        if (conditions.isEmpty())
            return;
        
        IModelCacheHelper modelCacheHelper = ruleAuditPojo.getiModelCacheHelper();
        Long bizCtrlRangeId = ruleAuditPojo.getBizmodelIdLong();
        String currentDimNum = ruleAuditPojo.getDimensionNumberString();
        // The left member's number is added to every scope as its main-dimension condition.
        String leftMainMembNum = ruleAuditPojo.getModelPojo().getLeftFormulaPojo().getNumberString();
        // Loaded once for the whole check and passed to both helpers that turn conditions into
        // number sets.
        Map< Long, Map< Long, Map< String, Set< String > > > > allPropInfOnMemb = CustomPropHelper
                .getAllPropInfOnMemb(modelCacheHelper.getModelobj().getId(), null);
        Map< Long, Map< String, Set< String > > > conditionsDetail= new HashMap<>();
        
        // One set instance is shared by every scope built below.
        Set< String > leftMainMembNums = new HashSet<>();
        leftMainMembNums.add(leftMainMembNum);
        
        conditions.forEach((ruleId, formulaCondition) -> {
            Map< String, Set< String > >  condition = new HashMap<>(formulaCondition.size());
            // For example, with Account main and left member A01, each scope starts as {Account:
            // {A01}} before its range conditions are added.
            condition.put(currentDimNum, leftMainMembNums);
            
            RuleManageHelper.transCondition2NumberSet(formulaCondition, condition, modelCacheHelper, bizCtrlRangeId, allPropInfOnMemb);
            
            conditionsDetail.put(ruleId, condition);
        });
        
        // The ids of the rules being saved are passed along with the pojo and the model data.
        Map<String, Map< String, Set< String > > > ruleConditionsOnDB = RuleManageHelper.getALLRuleConditions(ruleAuditPojo, conditions.keySet(), modelCacheHelper, bizCtrlRangeId, allPropInfOnMemb);
        
        Pair< Long, String > result2;
        // Stops at the first overlapping pair. Only that pair is reported.
        if ( (result2 = checkConditions(conditionsDetail, ruleConditionsOnDB)) != null ) {
            // The message names the conflicting stored rule by the key of the stored-conditions
            // map.
            throw new KDBizException(ResManager.loadResFormat("与已存在的公式的范围有交集，请检查:%1", "RuleManagePlugin2_86","epm-eb-formplugin", new Object[] {result2.getValue()}));
        }
    }
    
    /**
     * Returns the first pair of scopes that overlap, or null when none do.
     */
    private static Pair< Long, String > checkConditions (Map< Long, Map< String, Set< String > > > conditionsA, Map< String, Map< String, Set< String > > > conditionsB) {
        
        // conditionsA is a HashMap, so when several rules overlap, which one is reported first is
        // not fixed.
        for (Map.Entry< Long, Map< String, Set< String > > > conditionA : conditionsA.entrySet()) {
            for (Map.Entry< String, Map< String, Set< String > > >  conditionB : conditionsB.entrySet()) {
                if (checkCondition(conditionA.getValue(), conditionB.getValue()))
                    return new Pair<>(conditionA.getKey(), conditionB.getKey());
            }
        }
        return null;
    }
    
    /**
     * Two scopes overlap unless some dimension present in both has disjoint member sets. A
     * dimension missing from the other scope counts as overlapping. For example, {Entity:{E1,E2}}
     * and {Entity:{E2}} overlap, while {Entity:{E1}} and {Entity:{E3}} do not. An empty first
     * scope always overlaps.
     */
    private static boolean checkCondition(Map< String, Set< String > > conditionsA, Map< String, Set< String > > conditionsB) {
        
        for (Map.Entry< String, Set< String > > entryA : conditionsA.entrySet()) {
            Set< String > membNumsB = conditionsB.get(entryA.getKey());
            if (membNumsB != null && Collections.disjoint(membNumsB, entryA.getValue())) {
               return false; 
            }
        }
        return true;
    }


    /**
     * dataModelNumber is filled only for Account members and is null for every other dimension.
     */
    private static DimMemberPojo getDimMemberPojo(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Long memberId) {
        // The member is resolved by id in the view of its dimension.
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCache.getDimension(dimNumber);
        Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberId);
        String dataModelNumber = null;
        if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
            Long datasetId = member.getDatasetId();
            // For an Account member, the dataset is loaded to read its number.
            DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(datasetId);
            dataModelNumber = dynamicObject.getString("number");
        }
        return new DimMemberPojo(member.getId(), member.getNumber(), member.getLongNumber(), member.getName(),
                                    dimNumber, dimension.getShortNumber(), dataModelNumber);
    }

    /**
     * Same as the id overload, except that the member is found by number.
     */
    private static DimMemberPojo getDimMemberPojo(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, String memberNumberString) {
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCache.getDimension(dimNumber);
        Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumberString);
        String dataModelNumber = null;
        if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
            Long datasetId = member.getDatasetId();
            DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(datasetId);
            dataModelNumber = dynamicObject.getString("number");
        }
        return new DimMemberPojo(member.getId(), member.getNumber(), member.getLongNumber(), member.getName(),
                dimNumber, dimension.getShortNumber(), dataModelNumber);
    }

    /**
     * When the main dimension is not Account, the range must limit Account. When it is Account,
     * the datasets of the left and right accounts must be bridged by range members or by fixed
     * members.
     */
    private static void checkForAccountDim(List<FormulaMemberPojo> formulaMembs, IModelCacheHelper modelCacheHelper
            , List<FormulaCondition> dimConditions, String currentDimNum, int seq) {
        if (!isAccountDim(currentDimNum)) {//当前维度不是科目维度
            // The range conditions hold only dimensions that have members, so an Account range
            // left empty counts as missing.
            checkAccountOnRangeDim(dimConditions, seq);//检查科目维度是否在规则适用范围内
        } else {//当前维度是科目维度，需要判断左右科目所在数据集以及适用范围是否一致。
            // Needs the formula members in token order, with the left member first.
            checkLeftRightAccountDimRange(formulaMembs, dimConditions, modelCacheHelper, seq);
        }
    }

    private static boolean isAccountDim(String dimNum) {
        return SysDimensionEnum.Account.getNumber().equals(dimNum);
    }


    /**
     * An empty condition list always throws. The row number is shown as seq + 1.
     */
    private static void checkAccountOnRangeDim(List<FormulaCondition> dimConditions, int seq) {
        String accountDimNum = SysDimensionEnum.Account.getNumber();
        boolean result = false;
        for (FormulaCondition condition : dimConditions) {
            if (accountDimNum.equals(condition.getDimensionNumber())) {
                result = true;
                break;
            }
        }
        if (!result) {
            //第%1行规则的适用范围中未包含科目维度，请检查。
            throw new KDBizException(ResManager.loadResFormat("第%1行规则的适用范围中未包含科目维度，请检查。", "RuleManagePlugin2_77","epm-eb-formplugin", new Object[]{seq + 1}));
        }
    }

    /**
     * 1、先检查两边的科目所在数据集维度是否一致，若不一致报错“第%1行规则中 %2 的维度: %3 为右侧科目所在数据集没有的维度，请手动指定该维度的适用范围。 ”
     * 2、再检查两边科目所在数据集的--适用范围与维度是否一致 ，若不一致报错“第%1行规则中 %2 的维度：%3 为左侧科目所在数据集没有的维度，请手动选择维度成员。 ”
     */
    public static void checkLeftRightAccountDimRange(List<FormulaMemberPojo> formulaMembs, List<FormulaCondition> conditions
            , IModelCacheHelper modelCacheHelper, int seq) {
        // Needs a left member plus at least one right member; otherwise there is nothing to
        // compare.
        if (formulaMembs == null || formulaMembs.size() < 2)
            return;
        // Element 0 is the left member because the caller passes the members in token order.
        FormulaMemberPojo leftMember = formulaMembs.get(0);
        // Reused for each right member and cleared before it is refilled.
        Set<String> rightMembRangeDimNums = new HashSet<>(16);

        // Only dimensions whose range has members are counted, because the conditions were built
        // only from non-empty ranges.
        Set<String> leftMembRangeDimNums = new HashSet<>(conditions.size());
        // The left side's covered dimensions are the range dimensions with members.
        conditions.forEach(rangeDim -> leftMembRangeDimNums.add(rangeDim.getDimensionNumber()));

        // The left member is an Account member here because this check runs only when Account is
        // the main dimension.
        Member leftAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftMember.getMainDimMemberId());
        Map< Long, Map< String, Dimension > > cacheDataSet = new HashMap<>();
        //左边科目的所有维度
        Map<String, Dimension> leftMembAllDims = getRefDims(leftAccountMemb.getDatasetId(), cacheDataSet);

        for (int i = 1; i < formulaMembs.size(); i++) {
            FormulaMemberPojo rightMember = formulaMembs.get(i);
            Member rightAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rightMember.getMainDimMemberId());
            //检查暂不考虑变量的情况
            if (rightAccountMemb != null && !leftAccountMemb.getDatasetId().equals(rightAccountMemb.getDatasetId())) {
                rightMembRangeDimNums.clear();
                // A right member's covered dimensions are those of its reference members.
                // Budget-period variables were never added there, so they do not count.
                rightMember.getRefDimMembers().forEach(memb -> rightMembRangeDimNums.add(memb.getDimNumber()));
                //右边科目的所有维度
                Map<String, Dimension> rigthMembAllDims = getRefDims(rightAccountMemb.getDatasetId(), cacheDataSet);
                // For example, with left dimensions {Account, Entity, Period}, right dimensions
                // {Account, Entity, Version} and only Entity in the range, Period is missing and
                // RuleErrorInfo_0 is thrown. With Period also in the range and no Version fixed on
                // the right token, RuleErrorInfo_1 names Version.
                Pair<Boolean, Dimension> missDimInfo = checkBizModelDimContain(leftMembRangeDimNums, rightMembRangeDimNums, leftMembAllDims, rigthMembAllDims);
                if (missDimInfo != null) {
                    if (missDimInfo.getKey()) {
                        String error = ResManager.loadResFormat("第%1行规则中 %2 的维度:%3 为右侧科目所在数据集没有的维度，请手动指定该维度的适用范围。", "RuleErrorInfo_0","epm-eb-formplugin",
                                new Object[]{(seq + 1), toStringFormulaMemb(leftMember), missDimInfo.getValue().getName()});
                        throw new KDBizException(error);
                    } else {
                        String error = ResManager.loadResFormat("第%1行规则中 %2 的维度：%3 为左侧科目所在数据集没有的维度，请手动选择维度成员。", "RuleErrorInfo_1","epm-eb-formplugin",
                                new Object[]{(seq + 1), toStringFormulaMemb(rightMember), missDimInfo.getValue().getName()});
                        throw new KDBizException(error);
                    }
                }
            }
        }
    }

    /**
     * Keeps dimension maps per dataset for this one check, so each dataset is listed once.
     */
    private static Map<String, Dimension> getRefDims(Long bizModelId, Map< Long, Map< String, Dimension > > cacheDataSet) {
        // A dataset already in the map is not listed again. toMap expects each dimension number
        // only once per dataset.
        return cacheDataSet.computeIfAbsent(bizModelId, v -> {
            List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(bizModelId);
            return dimensions.stream().collect(Collectors.toMap(Dimension::getNumber, e -> e));
        });
    }

    /**
     * 检查规则适用范围里面是否缺失数据集的维度，True 左侧科目所在数据集
     */
    private static Pair<Boolean, Dimension> checkBizModelDimContain(Set<String> leftMembRangeDimNums
            , Set<String> rightMembRangeDimNums, Map<String, Dimension> leftMembAllDims, Map<String, Dimension> rigthMembAllDims) {

        // Left-side dimensions are checked first, so a gap on that side is reported before any gap
        // on the right.
        for (Map.Entry<String, Dimension> dim : leftMembAllDims.entrySet()) {
            //科目所在的数据集：缺失的维度 并且 该维度无适用范围
            if (!rigthMembAllDims.containsKey(dim.getKey()) && !leftMembRangeDimNums.contains(dim.getKey())) {
                return new Pair<>(true, dim.getValue());
            }
        }
        for (Map.Entry<String, Dimension> dim : rigthMembAllDims.entrySet()) {
            if (!leftMembAllDims.containsKey(dim.getKey()) && !rightMembRangeDimNums.contains(dim.getKey())) {
                return new Pair<>(false, dim.getValue());
            }
        }
        return null;

    }


    /**
     * Shows the Account member as "name(number)". A token with no Account reference member throws.
     */
    private static String toStringFormulaMemb(FormulaMemberPojo formulaMemberInfo) {
        StringBuilder showVal = new StringBuilder();
        // Every Account reference member is appended. Several are joined with no separator.
        formulaMemberInfo.getRefDimMembers().forEach(dimMemberPojo -> {
            String dimNumber = dimMemberPojo.getDimNumber();
            if (dimNumber != null && dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                showVal.append(dimMemberPojo.getName()).append("(").append(dimMemberPojo.getNumber()).append(")");
            }
        });
        if (showVal.length() != 0)
            return showVal.toString();
        else
            throw new KDBizException(ResManager.loadKDString("成员信息返回出错", "RuleManagePlugin2_68","epm-eb-formplugin", new Object[0]));
    }





    /**
     * Only a new object gets the id, creation stamp, creator and model. The modification stamp is
     * set on whatever object is passed in.
     */
    private static  DynamicObject getRuleDynamicObj(DynamicObject ruleDynamicObject, Long idLong, Long modelId){
        if(ruleDynamicObject == null){
            ruleDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruleset");
            ruleDynamicObject.set("id", idLong);
            ruleDynamicObject.set("createdate", TimeServiceHelper.now());
            ruleDynamicObject.set("creater", RequestContext.get().getCurrUserId());
            //模型
            ruleDynamicObject.set("model", modelId);
        }
        // Loaded rules keep their creation fields, and only the modification fields change on each
        // save.
        ruleDynamicObject.set("modifydate", TimeServiceHelper.now());
        ruleDynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        return ruleDynamicObject;
    }

    /**
     * Used for the formulashow field, after blank text tokens have been removed for enabled rows.
     */
    private static String getFormulaShowString(List<FormulaPojo> formulaPojoList){
        StringBuilder stringBuilder = new StringBuilder();
        for (FormulaPojo formulaPojo : formulaPojoList) {
            String valueString = formulaPojo.getValueString();
            stringBuilder.append(valueString);
        }
        return stringBuilder.toString();
    }

    /**
     * Also records the model number, creation time and creator on ruleAuditPojo. Range quotes come
     * first, then formula quotes.
     */
    private List<MemberQuoteDao> getMemberQuoteDaoList(RuleAuditPojo ruleAuditPojo){
        // The model number, time and creator are stored on the pojo before any quote is built.
        IModelCacheHelper modelCache = ruleAuditPojo.getiModelCacheHelper();
        ruleAuditPojo.setModelNumberString(modelCache.getModelobj().getNumber());
        ruleAuditPojo.setCreateDate(TimeServiceHelper.now());
        ruleAuditPojo.setCreatorIdLong(RequestContext.getOrCreate().getCurrUserId());
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        addAllScopeOfApplicationMemberQuoteDao(quotes, ruleAuditPojo);
        addAllFormulaMemberQuoteDao(modelCache, quotes, ruleAuditPojo);
        // The list may hold the same member more than once, for example when it appears both in a
        // range and in a formula.
        return quotes;
    }

    /**
     * 保存所有公式成员、函数参数成员的引用关系
     */
    private void addAllFormulaMemberQuoteDao(IModelCacheHelper modelCache, List<MemberQuoteDao> memberQuoteDaoList, RuleAuditPojo ruleAuditPojo){
        Long modelId = ruleAuditPojo.getModelIdLong();
        Long bizModelId = ruleAuditPojo.getBizmodelIdLong();
        Map<String,kd.epm.eb.common.cache.impl.Dimension> dimensionMap = ruleAuditPojo.getiModelCacheHelper().getDimensionMap();
        // Reassigned for each token and parameter below, so this first value is only a starting
        // point.
        kd.epm.eb.common.cache.impl.Dimension dimension = dimensionMap.get(ruleAuditPojo.getDimensionNumberString());

        ModelPojo modelPojo = ruleAuditPojo.getModelPojo();
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
            return;
        }

        //多行规则遍历
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            // Read-only rules keep their existing quotes. Only editable rules are rebuilt.
            if(Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
                continue;
            }
            //规则中的公式集合
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if(CollectionUtils.isEmpty(formulaPojoList)){
                continue;
            }
            //规则id
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            //公式与中的若干组与运算符
            for (FormulaPojo formulaPojo : formulaPojoList) {
                if(formulaPojo == null || StringUtils.isBlank(formulaPojo.getTypeString())){
                    continue;
                }
                if("member".equals(formulaPojo.getTypeString())){
                    //member
                    //主行成员的引用关系
                    dimension = dimensionMap.get(ruleAuditPojo.getDimensionNumberString());
                    // Looked up by number without a view. A number that is not found adds no
                    // quote.
                    Member member = dimension.getMember(formulaPojo.getNumberString());
                    if(member != null){
                        memberQuoteDaoList.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(),member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                    }
                    //主行其他维成员的引用关系
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if(CollectionUtils.isEmpty(notMainMemberList)){
                        continue;
                    }
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        // Members whose id is not numeric are skipped.
                        if(formulaMembPojo == null || !NumberUtils.isCreatable(formulaMembPojo.getMemberIdString())){
                            continue;
                        }
                        dimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                        // An other-dimension member whose dimension is not in the model stops the
                        // save with the rule number.
                        if(dimension == null){
                            throw new KDBizException(ResManager.loadResFormat("规则：{%1} 右式维度：%2不存在"
                                    ,"RuleManageSaveOp_2"
                                    ,"epm-eb-formplugin"
                                    , new Object[]{
                                            ruleManageRowPojo.getNumberString()
                                            , formulaMembPojo.getDimNumber()}));
                        }
                        if(Boolean.TRUE.equals(formulaMembPojo.isVariable())){
                            //变量
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_periodvariable",
                                    "id,grouptype",
                                    new QFilter("id", "=" , Long.valueOf(formulaMembPojo.getMemberIdString())).toArray());
                            if(dynamicObject == null){
                                throw new KDBizException(ResManager.loadResFormat("规则：{%s} 成员范围预算期间所选变量不存在"
                                        ,"RuleManageSaveOp_1"
                                        ,"epm-eb-formplugin"
                                        , new Object[]{ruleManageRowPojo.getNumberString()}));
                            }
                            // A grouptype "2" variable is quoted as the model's @BaseY variable,
                            // not as the selected one. Nothing is recorded when @BaseY does not
                            // exist.
                            if("2".equals(dynamicObject.getString("grouptype"))){
                                //特殊的变量：base year 需要单独引用
                                DynamicObject base = QueryServiceHelper.queryOne("eb_periodvariable", "id",
                                        new QFilter("model", "=", modelId).and("number", "=", "@BaseY").toArray());
                                if(base != null){
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(),
                                            base.getLong("id"),MemberTypeEnum.VARIABLE,  MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                }
                                continue;
                            }
                            //缓存中不存在的变量不记录引用
                            Map<Object, DynamicObject> periodOffsetMap = BusinessDataServiceHelper.loadFromCache(ObjUtils.getObjectArray(formulaMembPojo.getMemberIdString()), "eb_periodvariable");
                            if(MapUtils.isEmpty(periodOffsetMap)){
                                continue;
                            }
                            memberQuoteDaoList.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(),
                                    ObjUtils.getLong(formulaMembPojo.getMemberIdString()),MemberTypeEnum.VARIABLE,  MemberQuoteResourceEnum.BizRule, ruleIdLong));
                        }else {
                            //维度成员
                            member = dimension.getMember(formulaMembPojo.getNumberString());
                            if(member != null){
                                memberQuoteDaoList.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(),member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            }
                        }
                    }
                }else if("function".equals(formulaPojo.getTypeString())){
                    // A new-style function supplies its own quote records for its member
                    // parameters.
                    if(formulaPojo.isNewFun()){ //处理函数的成员参数的引用关系
                        IRuleFunction iRuleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCache, formulaPojo);
                        List<MemberQuoteDao> funQuoteList = iRuleFunction.genFunctionRefQuote(modelId,bizModelId,ruleIdLong);
                        if(funQuoteList != null){
                            memberQuoteDaoList.addAll(funQuoteList);
                        }
                    }

                    // Old-style functions are quoted from their sub-tokens, and only for the three
                    // kinds handled below.
                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if(CollectionUtils.isEmpty(subFormulaPojoList)){
                        continue;
                    }
                    String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                    // IsChild is read only in its fixed six-token form, with the dimension at
                    // index 2 and the member at index 4. Any other shape adds no quote.
                    if(RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)){
                        // 判断是否归属于{维度}的{成员}
                        if(subFormulaPojoList.size() != 6){
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if(!"indivisible".equals(dimensionFormulaPojo.getTypeString())){
                            continue;
                        }
                        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                        if(!"member".equals(memberFormulaPojo.getTypeString())){
                            continue;
                        }
                        // The dimension comes from the number of the token at index 2.
                        dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                        Member member = dimension.getMember(memberFormulaPojo.getNumberString());
                        if(member != null){
                            memberQuoteDaoList.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(),member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                        }
                    }else if(RuleFunctionEnum.Count.name().equals(toolEnumKeyString)){
                        // 计算成员数量
                        if(subFormulaPojoList.size() < 6){
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if(!"indivisible".equals(dimensionFormulaPojo.getTypeString())){
                            continue;
                        }
                        for (int i = 4; i < subFormulaPojoList.size(); i++) {
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                            if("member".equals(memberFormulaPojo.getTypeString())){
                                String memberNumberString = memberFormulaPojo.getNumberString();
                                if(StringUtils.isBlank(memberNumberString)){
                                    continue;
                                }
                                // A number made only of dots splits into an empty array and is
                                // skipped.
                                String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                                if(ArrayUtils.isEmpty(memberNumberRangeStringArray)){
                                    continue;
                                }
                                // Removes the last ".segment" from the member number. For example,
                                // "A01.Children" gives "A01" and "A.B.C" gives "A.B". The number
                                // must contain a dot; otherwise the end index becomes -1 and
                                // substring throws.
                                String realMemberNumberString = memberNumberString.substring(0,memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);
                                dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                                Member member = dimension.getMember(realMemberNumberString);
                                if(member != null){
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(),member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                }
                            }
                        }
                    }else if(RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString)||
                            RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString)||
                            RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)){
                        // Every member sub-token is quoted as an Account member, together with the
                        // other-dimension members it fixes.
                        kd.epm.eb.common.cache.impl.Dimension accountDim = dimensionMap.get(SysDimensionEnum.Account.getNumber());
                        for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                            if(subFormulaPojo == null || !"member".equals(subFormulaPojo.getTypeString())){
                                continue;
                            }
                            Member member = accountDim.getMember(subFormulaPojo.getNumberString());
                            if(member != null){
                                memberQuoteDaoList.add(new MemberQuoteDao(modelId, bizModelId, accountDim.getId(),member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            }

                            List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                            if(CollectionUtils.isEmpty(notMainMemberList)){
                                continue;
                            }
                            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                dimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                                member = dimension.getMember(formulaMembPojo.getNumberString());
                                if(member != null){
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(),member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 保存所有规则适用范围成员或属性的引用关系
     */
    private static void addAllScopeOfApplicationMemberQuoteDao(List<MemberQuoteDao> quotes, RuleAuditPojo ruleAuditPojo){
        Long modelId = ruleAuditPojo.getModelIdLong();
        Long bizModelId = ruleAuditPojo.getBizmodelIdLong();
        Map<String,kd.epm.eb.common.cache.impl.Dimension> dimensionMap = ruleAuditPojo.getiModelCacheHelper().getDimensionMap();
        //规则信息
        ModelPojo modelPojo = ruleAuditPojo.getModelPojo();
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
            return;
        }
        // The variable values are loaded once for the RULE process type and reused for every range
        // member.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(String.valueOf(ProcessTypeEnum.RULE.getIndex()), modelId, null);
        //多行规则遍历
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            if(Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
                continue;
            }
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if(CollectionUtils.isEmpty(ruleRangePojoList)){
                continue;
            }
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if(CollectionUtils.isEmpty(ruleRangMemberPojoList)){
                    continue;
                }
                // One dimension per range. Its members are looked up by number without a view.
                kd.epm.eb.common.cache.impl.Dimension dimension = dimensionMap.get(ruleRangePojo.getNumberString());
                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                    if(Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())){
                        //属性引用关系
                        RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                        // The property cache is fetched per property member. The property value is
                        // found by dimension, property number and value number.
                        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
                        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(
                                ruleRangePojo.getNumberString(),
                                propRuleRangMemberPojo.getNumberString(),
                                ruleRangMemberPojo.getNumberString());

                        Long attributeId = propertyValue.getId();
                        // A property-value reference is stored with business model 0 and dimension
                        // 0. The members found for that value are quoted separately below.
                        quotes.add(new MemberQuoteDao(modelId, 0L, 0L,
                                attributeId, MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule, ruleIdLong));

                        List<RuleRangMemberPojo> propValueRuleRangMemberPojoList = ruleRangMemberPojo.getPropValueRuleRangMemberPojoList();
                        if(CollectionUtils.isEmpty(propValueRuleRangMemberPojoList)){
                            continue;
                        }
                        for (RuleRangMemberPojo ruleRangMemberPojo1 : propValueRuleRangMemberPojoList) {
                            // Uses the members expanded from the property value in
                            // checkAndReorganize.
                            Member member = dimension.getMember(ruleRangMemberPojo1.getNumberString());
                            if(member != null){
                                quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(),member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            }
                        }
                    }else {
                        if (ruleRangMemberPojo.getVariable()) {
                            //如果选中的是变量
                            ReportVarUtil.getRealDimByVar(modelId, ruleRangMemberPojo.getNumberString(), dimension.getNumber(), varValues);
                            // A variable is quoted by looking up the number as a period variable
                            // of the model. The same number is then also looked up as an ordinary
                            // member.
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable","id"
                                    , new QFilter("model","=", modelId)
                                            .and("number", "=", ruleRangMemberPojo.getNumberString()).toArray());
                            if(dynamicObject != null){
                                quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(),dynamicObject.getLong("id"),MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            }
                        }
                        //普通成员引用关系
                        dimension = dimensionMap.get(ruleRangePojo.getNumberString());
                        // For a variable, the number is also tried as an ordinary member. A miss
                        // adds nothing.
                        Member member = dimension.getMember(ruleRangMemberPojo.getNumberString());
                        if(member != null){
                            quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(),member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                        }
                    }
                }
            }
        }
    }



    /**
     * Builds one eb_bizrulesetacc row per member token of every editable row. It relies on the
     * keys and flags set by getRuleDynamicObjectList.
     */
    private List<DynamicObject> getFormulaMemberDynamicObjectList(RuleAuditPojo ruleAuditPojo){
        // Runs after getRuleDynamicObjectList, which stamped the keys and flags read here.
        ModelPojo modelPojo = ruleAuditPojo.getModelPojo();
        //规则信息
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
            return new ArrayList<>();
        }
        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            if(Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
                continue;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if(CollectionUtils.isEmpty(formulaPojoList)){
                continue;
            }
            //规则id
            String ruleId = ruleManageRowPojo.getIdString();
            //公式与中的若干组与运算符
            for (FormulaPojo formulaPojo : formulaPojoList) {
                if(!"member".equals(formulaPojo.getTypeString())){
                    continue;
                }
                DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
                //id 使用全局id
                bizruleformulaaccDynamicObject.set("id", (GlobalIdUtil.genGlobalLongId()));
                bizruleformulaaccDynamicObject.set("memberkey",formulaPojo.getKeyString());
                // The rule id is stored as the posted id string.
                bizruleformulaaccDynamicObject.set("ruleid",ruleId);
                // The main member id is stored as the posted string. The same string is converted
                // to a Long below.
                bizruleformulaaccDynamicObject.set("memberid",formulaPojo.getMainMemberIdString());
                // isleft is '1' for the left member, '0' for a right member that other rules
                // depend on, and '2' for any other right member.
                if (Boolean.TRUE.equals(formulaPojo.getLeafBoolean())){
                    bizruleformulaaccDynamicObject.set("isleft",'1');
                } else if (Boolean.TRUE.equals(formulaPojo.getNeedDependBoolean())) {
                    bizruleformulaaccDynamicObject.set("isleft",'0');
                } else {
                    bizruleformulaaccDynamicObject.set("isleft",'2');
                }
                //主维成员
                List<String> memberIdStringList = new ArrayList<>();
                memberIdStringList.add(formulaPojo.getMainMemberIdString());
                // Long.valueOf throws when the main member id is null or not numeric.
                Long[] memberIdLongArray = memberIdStringList.stream().map(Long::valueOf).toArray(Long[]::new);
                List<FormulaMemberDto> formulaMemberDtoList = getFormulaMemberDtoList(ruleAuditPojo, memberIdLongArray);

                //行其他维数据
                List<FormulaMembPojo> notMainMemberIdStringList = formulaPojo.getNotMainMemberList();
                if(CollectionUtils.isNotEmpty(notMainMemberIdStringList)){
                    // The views are fetched for each token that has other-dimension members.
                    IModelCacheHelper modelCache = ruleAuditPojo.getiModelCacheHelper();
                    Map<String, Long> viewMap = modelCache.getViewsByBusModel(ruleAuditPojo.getBizmodelIdLong());

                    for (FormulaMembPojo formulaMembPojo : notMainMemberIdStringList) {
                        // A variable is not resolved to a member. Its dimension number is stored
                        // as its name, and the variable id and number are kept.
                        if(formulaMembPojo.isVariable()) {
                            FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
                            formulaMemberDto.setVariable(true);
                            formulaMemberDto.setDimNumber(formulaMembPojo.getDimNumber());
                            formulaMemberDto.setId(Long.valueOf(formulaMembPojo.getMemberIdString()));
                            formulaMemberDto.setName(formulaMembPojo.getDimNumber());
                            formulaMemberDto.setNumber(formulaMembPojo.getNumberString());
                            formulaMemberDtoList.add(formulaMemberDto);
                        }else {
                            // Every non-variable member must resolve in the view of its dimension;
                            // otherwise memberToFormulaMemberDto fails on null.
                            Member member = modelCache.getMember(formulaMembPojo.getDimNumber(),viewMap.get(formulaMembPojo.getDimNumber()), formulaMembPojo.getNumberString());
                            formulaMemberDtoList.add(memberToFormulaMemberDto(member));
                        }
                    }
                }

                // The main member comes first in the serialised list, followed by the
                // other-dimension members in posted order.
                bizruleformulaaccDynamicObject.set("dimenstionjsonfix",SerializationUtils.toJsonString(formulaMemberDtoList));
            }
        }
        return formulaMemberDynamicObjectList;
    }

    /**
     * Resolves the ids as members of the main dimension in the business model's view.
     */
    private List<FormulaMemberDto> getFormulaMemberDtoList(RuleAuditPojo ruleAuditPojo, Long... memberIdLongArray){
        // Every id is resolved in the main dimension, in the view of the business model.
        IModelCacheHelper modelCache = ruleAuditPojo.getiModelCacheHelper();
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(ruleAuditPojo.getBizmodelIdLong());
        List<Member> memberList = new ArrayList<>(10);
        for (Long memberIdLong : memberIdLongArray) {
            Member member = modelCache.getMember(ruleAuditPojo.getDimensionNumberString(),viewMap.get(ruleAuditPojo.getDimensionNumberString()), memberIdLong);
            memberList.add(member);
        }
        return getFormulaMemberDtoList(memberList.toArray(new Member[0]));
    }

    /**
     * One dto per member, in array order.
     */
    private static List<FormulaMemberDto> getFormulaMemberDtoList(Member... memberArray) {
        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(10);
        for (Member member : memberArray) {
            FormulaMemberDto formulaMemberDto = memberToFormulaMemberDto(member);
            formulaMemberDtoList.add(formulaMemberDto);
        }
        return formulaMemberDtoList;
    }

    //单个Member转FormulaMemberDto
    public static FormulaMemberDto memberToFormulaMemberDto(Member member){
        // The dimension number and short number come from the member's own dimension, not from a
        // posted value.
        FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
        formulaMemberDto.setId(member.getId());
        formulaMemberDto.setNumber(member.getNumber());
        formulaMemberDto.setLongNumber(member.getLongNumber());
        formulaMemberDto.setName(member.getName());
        formulaMemberDto.setDimNumber(member.getDimension().getNumber());
        formulaMemberDto.setDimShortNumber(member.getDimension().getShortNumber());
        return formulaMemberDto;
    }

    /**
     * Rebuilds the dependency graph of the whole group. Any failure there, such as a circular
     * dependency, disables every rule of the group and is reported as a business error.
     */
    private void updateDAG(RuleAuditPojo ruleAuditPojo) {
        // The group id comes from the model pojo, which getRuleDynamicObjectList filled for a new
        // group.
        Long groupId = ObjUtils.getLong(ruleAuditPojo.getModelPojo().getGroupIdString());
        try {
            // The graph is rebuilt from the committed rules of this model and group.
            RuleGraphService.getInstance().updateGraphByRuleGroupId(plugin.getModelId(), groupId);
        } catch (Exception e) {

            log.error(ResManager.loadKDString("规则依赖错误：","RuleManagePlugin2_84","epm-eb-formplugin", new Object[0]) + e.getMessage(),e);
            // 禁用组
            String sql = "update t_eb_bizruleset set fstatus='0' where fgroupid=? and fmodel=?";
            // Disables every rule of the group in the database, read-only rules included, outside
            // the save transaction.
            DB.execute(DBRoute.of("epm"), sql, new Object[]{groupId,ruleAuditPojo.getiModelCacheHelper().getModelobj().getId()});
            List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
            for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                // Keeps the rows on screen in line with the disabled state just written, before
                // the model is pushed back to the custom control.
                ruleManageRowPojo.setEnableBoolean(false);
            }

            // Sends the changed model to the custom control, so the screen shows every rule
            // disabled.
            RuleJsUtils.invokeCustom(plugin.getCustomControl(),"updateModelPojo",ruleAuditPojo.getModelPojo(),null);

            // Drops the cached rules of the business model, so the disabled group is not executed
            // from a stale cache.
            RuleService.getInstance().deleteRuleFromCache(ruleAuditPojo.getBizmodelIdLong());

            // The cause's message is kept in the business error, which saveRuleAuditPojo catches
            // and shows.
            throw new KDBizException(ResManager.loadResFormat("禁用此组规则，原因：规则依赖错误,%1","RuleManagePlugin2_83","epm-eb-formplugin", new Object[]{e.getMessage()}));
        }finally {
            // Runs on success and on failure alike. The template reassignment is queued on the
            // rule pool with the current request context, so this method does not wait for it.
            EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> RuleRelationService.getInstance().reassignRuleToTemplate(plugin.getModelId(), groupId), RequestContext.getOrCreate());
        }
    }

}
