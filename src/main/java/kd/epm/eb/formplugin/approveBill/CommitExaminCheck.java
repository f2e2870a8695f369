/*
 * Runs the audit checks configured for an approval bill submission against each report template in
 * it, and reports whether any template failed. checkExamineBatchisNotOk loads each distinct
 * template, parses its stored JSON layout into a template model and passes it to
 * doCheckExamineIsNotOk. That method builds the member scope to audit in three steps: the
 * template's page-dimension members; all quoted members, with the submitted organization, period,
 * data type and version substituted; then the floating-area scope and, for fixed templates with
 * several areas, each area's row and column members. The resulting list of dimension-to-member
 * maps goes to ExamineCheckServiceHelper.check together with the submission's report ids for that
 * template.
 */
package kd.epm.eb.formplugin.approveBill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.examine.check.ExamineCheckServiceHelper;
import kd.epm.eb.business.utils.FixReportUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;

public class CommitExaminCheck {
    private final static Log log = LogFactory.getLog(CommitExaminCheck.class);
    /**
     * Dimensions whose quoted members getExaminDims replaces with the submitted values. The
     * replacement happens only when the dimension is also a page dimension of the template.
     */
    private static final Set<String> replaceDimSets = Sets.newHashSet("Entity",
            "BudgetPeriod",
            "DataType",
            "Version");

    /**
     * Returns true at once when the submission has no report templates or no model cache is found.
     * Otherwise the loop runs the check for every template with stored data and does not stop at
     * the first failure; the result is true if any template's check returned true.
     */
    public boolean checkExamineBatchisNotOk(ApproveBillSubMitInfo rptInfo, IFormView formView, IBgTaskExecutePlugin formPlugin) {

        Boolean check = false;
        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();

        if (rptTemps == null || rptTemps.size() == 0) {
            return true;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rptInfo.getSubmitDims().getModelId());
        if (modelCache == null) {
            return true;
        }
        Set<Long> tempids = ApproveBillCommon.getTempIds(rptTemps);
        // Variable values are fetched once per call and shared by all templates. They come from
        // the process type, the model id and the task list id of the first report template, which
        // exists because the empty case returned above.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(String.valueOf(rptInfo.getRptProcessType())
                , rptInfo.getSubmitDims().getModelId(), rptInfo.getRptTemps().iterator().next().getTaskListId());
        for (Long temp : tempids) {

            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(temp, "eb_templateentity");
            String data = (String) dyna.get("data");

            // A template with no stored layout is skipped and does not affect the result.
            if (StringUtils.isEmpty(data)) {
                continue;
            }

            // The base info is copied from the loaded entity because later steps read it from the
            // model. The dataset id drives the dimension-view lookup, and the template id selects
            // the report ids passed to the audit.
            BgTemplate templateBaseInfo = new BgTemplate();
            templateBaseInfo.setId(dyna.getLong("id"));
            templateBaseInfo.setName(dyna.getString("name"));
            templateBaseInfo.setNumber(dyna.getString("number"));
            templateBaseInfo.setDataunit(dyna.getString("dataunit"));
            templateBaseInfo.setModelID(dyna.getLong("model.id"));
            templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));
            templateBaseInfo.setBizModel(dyna.getLong("dataset.businessmodel.id"));
            templateBaseInfo.setDatasetID(dyna.getDynamicObject("dataset").getLong("id"));
            templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));

            ITemplateModel templateModel;
            if (StringUtils.isNotEmpty(data)) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            } else {
                templateModel = TemplateFactory.buildTemplateModel();
            }
            templateModel.setTemplateBaseInfo(templateBaseInfo);

            // A true result sets the flag, and a later false result never clears it.
            if (doCheckExamineIsNotOk(formPlugin, formView, modelCache, templateModel, rptInfo, varValues)) {
                check = true;
            }
        }
        return check;
    }


    /**
     * 获取页面选定的维度成员
     */
    private Map<String, Collection<String>> getPageMems(ApproveBillSubMitInfo rptInfo, IModelCacheHelper modelCache, ITemplateModel templateModel) {

        // Maps each page dimension number to the members the template quotes for it. The map is
        // empty when the template has no page dimensions.
        Map<String, Collection<String>> returns = new HashMap<>(16);
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        if (pageMems == null || pageMems.size() == 0) {
            return returns;
        }

        // 模板中所有维度成员
        Map<String, Collection<String>> allDimMems = templateModel.retrieveQuoteMembers();

        // 筛选出页面选定成员
        for (IPageDimensionEntry pageMem : pageMems) {
            String dimKey = pageMem.getDimension().getNumber();
            // The value comes from the quoted members and is null when the template quotes nothing
            // for that dimension.
            returns.put(dimKey, allDimMems.get(dimKey));
        }
        // 页面维度含组织时，替换为提交的组织
        Member member = ApproveBillCommon.getOrgMember(rptInfo, modelCache);
        // The organization is narrowed to the submitted one. For example, a page Entity of [A, B]
        // with submitted org C becomes [C]. This happens only if the org member is found in the
        // cache.
        if (member != null && returns.containsKey("Entity")) {
            returns.put("Entity", new ArrayList<>(Collections.singletonList(member.getNumber())));
        }
        return returns;
    }

    /**
     * @return 实际引用的维度成员
     */
    private Map<String, Set<String>> getExaminDims(IModelCacheHelper modelCache, ITemplateModel templateModel
            , Map<String, Collection<String>> pageDims, ApproveBillSubMitInfo rptInfo, Map<String, Map<String, String>> varValues) {

        Map<String, Set<String>> returns = new HashMap<>(16);
        //1.获取所有的维度成员
        Map<String, Collection<String>> allDimMems = templateModel.retrieveQuoteMembersWithChildren(modelCache.getModelobj().getId(), varValues);
        //2.替换使用页面选择的维度成员
        for (Map.Entry<String, Collection<String>> entry : allDimMems.entrySet()) {
            String dimKey = entry.getKey();
            Set<String> dim = new HashSet<>(1);
            // 需要替换成实际选择的维度 : 组织 期间 版本 数据类型
            if (replaceDimSets.contains(dimKey) && pageDims != null && pageDims.containsKey(dimKey)) {
                switch (dimKey) {
                    case "Entity":
                        // If the submitted org is not found in the cache, Entity maps to an empty
                        // set rather than to the quoted members.
                        Member member = ApproveBillCommon.getOrgMember(rptInfo, modelCache);
                        if (member != null) {
                            Set<String> members = modelCache.getMember(dimKey, member.getNumber()
                                    , RangeEnum.ALL.getIndex()).stream().map(Member::getNumber).collect(Collectors.toSet());
                            dim.addAll(members);
                        }
                        returns.put(dimKey, dim);
                        break;
                    case "BudgetPeriod":
                        // The submitted year-period member is expanded with the ALL range, so the
                        // check covers that period and the members the range returns under it.
                        Set<String> members = modelCache.getMember(dimKey, rptInfo.getSubmitDims().getYearPeriodNumber()
                                , RangeEnum.ALL.getIndex()).stream().map(Member::getNumber).collect(Collectors.toSet());
                        dim.addAll(members);
                        returns.put(dimKey, dim);
                        break;
                    case "DataType":
                        // Data type and version are each reduced to the single submitted member
                        // number.
                        dim.add(rptInfo.getSubmitDims().getDataTypeNumber());
                        returns.put(dimKey, dim);
                        break;
                    case "Version":
                        dim.add(rptInfo.getSubmitDims().getVersionNumber());
                        returns.put(dimKey, dim);
                        break;
                }
            } else {
                // The quoted members are copied into a new set, so duplicates collapse and the
                // template's own collection is not altered later.
                Set<String> dimNumbers = new HashSet<>(16);
                entry.getValue().forEach(p -> dimNumbers.add(p));
                returns.put(dimKey, dimNumbers);
            }
        }
        return returns;
    }

    /**
     * 按模板的维度成员范围执行审核检查，返回是否未通过
     */
    private boolean doCheckExamineIsNotOk(IBgTaskExecutePlugin formPlugin, IFormView formView, IModelCacheHelper modelCache
            , ITemplateModel templateModel, ApproveBillSubMitInfo rptInfo, Map<String, Map<String, String>> varValues) {


        // 1.获取页面选择的维度
        Map<String, Collection<String>> pageDims = getPageMems(rptInfo, modelCache, templateModel);
        // 2.实际引用维度
        Map<String, Set<String>> examinDimSets = getExaminDims(modelCache, templateModel, pageDims, rptInfo, varValues);

        // Holds one scope map per fixed area, or a single map for any other template.
        List<Map<String, Set<String>>> mapList = new ArrayList<>(16);
        // 浮动维度成员范围
        Map<String, Set<String>> floatMemberMap = FixReportUtils.getMemberByTemplateScope(null,templateModel,pageDims,varValues);
        //固定报表有多个分区时，按分区检查
        if (templateModel instanceof FixTemplateModel && templateModel.getAreaRanges().size() > 1) {
            FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
            for (IMultiAreaSetting multiAreaSetting : fixTemplateModel.getAreaRanges()) {
                String areaIndex = multiAreaSetting.getAreaRangeStart();//分区index，
                // A deep copy is made for each area, so narrowing one area does not change
                // examinDimSets or the scope of any other area.
                Map<String, Set<String>> noFixMemberMap = (Map<String, Set<String>>) ObjUtils.deepClone(examinDimSets);
                Long datasetID = fixTemplateModel.getTemplateBaseInfo().getDatasetID();
                Map<String, Collection<kd.epm.eb.common.model.Member>> allDimMembers =
                        fixTemplateModel.retrieveRowColMembersWithScope(areaIndex);//获取指定分区中的所有维度
                if (allDimMembers != null) {
                    for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : allDimMembers.entrySet()) {
                        Set<String> noFixMember = new HashSet<>(16);
                        for (kd.epm.eb.common.model.Member member : entry.getValue()) {
                            // Resolves a variable in the area's member number to a real member
                            // number before any range is applied.
                            String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), entry.getKey(), varValues);
                            //非仅自身，则获取范围成员
                            if (RangeEnum.ONLY.getIndex() != member.getRange()) {
                                //根据维度视图和维度编号获取视图id
                                Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(),
                                        datasetID, entry.getKey(), areaIndex);
                                // 根据维度视图和范围获取成员
                                List<Member> cacheMems = modelCache.getMember(entry.getKey(), dimensionViewId, realDimByVar, member.getRange());
                                // Members with a range other than ONLY are expanded through the
                                // dimension view mapped to this dataset, dimension and area. A
                                // null result adds nothing.
                                if (cacheMems != null) {
                                    noFixMember.addAll(cacheMems.stream().map(Member::getNumber).collect(Collectors.toSet()));
                                }
                            } else {
                                //仅自身成员
                                noFixMember.add(realDimByVar);
                            }
                        }
                        // 求交集
                        Set<String> dimMembers = noFixMemberMap.get(entry.getKey());
                        // Intersection example: a scope of Account {A1, A2, A3} with area members
                        // {A2, A4} becomes {A2}. Dimensions with no scope members, or missing from
                        // the scope, are left as they are.
                        if (dimMembers != null && dimMembers.size() > 0) {
                            dimMembers.retainAll(noFixMember);
                        }
                    }
                }
                //过滤浮动维度成员
                if (floatMemberMap != null && !floatMemberMap.isEmpty()) {
                    // Each area dimension that also has a floating scope keeps only the members
                    // found in that floating scope.
                    for (Map.Entry<String, Set<String>> dim : noFixMemberMap.entrySet()) {
                        Set<String> _members = floatMemberMap.get(dim.getKey());
                        if (_members != null) {
                            // For Entity, the floating members are first limited to the submitted
                            // org's ALL-range members. _members is the set held in floatMemberMap,
                            // so this narrowing carries over to the areas processed after this
                            // one.
                            if (SysDimensionEnum.Entity.getNumber().equals(dim.getKey())) {
                                //组织只需要过滤该组织范围内的员工。
                                Member submitMember = modelCache.getMember(dim.getKey(), rptInfo.getSubmitDims().getOrgId());
                                if (submitMember != null) {
                                    Set<String> members = modelCache.getMember(dim.getKey(), submitMember.getNumber(),
                                            RangeEnum.ALL.getIndex()).stream()
                                            .map(Member::getNumber).collect(Collectors.toSet());
                                    _members.retainAll(members);
                                }
                            }
                            // This call narrows the area's copy of the scope, not examinDimSets.
                            dim.getValue().retainAll(_members);
                        }
                    }
                }
                mapList.add(noFixMemberMap);
            }
        } else {
            // Without a floating scope, the audit uses a copy of the quoted scope built in
            // getExaminDims.
            if (floatMemberMap == null || floatMemberMap.isEmpty()) {
                floatMemberMap = (Map<String, Set<String>>) ObjUtils.deepClone(examinDimSets);
            } else { // 需要将页面的组织和检查的进行筛选

                ApproveBillCommon.log("floatMemberRange" + JSON.toJSONString(floatMemberMap), log);
                // The floating scope and examinDimSets are merged. Example: floating Entity {O1,
                // O2, O9}, with submitted org O1 whose ALL range is {O1, O2}, and quoted Entity
                // {O1, O2, O3}, ends as {O1, O2}.
                for (Map.Entry<String, Set<String>> dim : examinDimSets.entrySet()) {

                    Set<String> _members = floatMemberMap.get(dim.getKey());
                    if (_members != null) {
                        if (SysDimensionEnum.Entity.getNumber().equals(dim.getKey())) {
                            //组织只需要过滤该组织范围内的员工。
                            Member submitMember = modelCache.getMember(dim.getKey(), rptInfo.getSubmitDims().getOrgId());
                            if (submitMember != null) {
                                Set<String> members = modelCache.getMember(dim.getKey(), submitMember.getNumber(),
                                        RangeEnum.ALL.getIndex()).stream()
                                        .map(Member::getNumber).collect(Collectors.toSet());
                                _members.retainAll(members);
                            }
                        }
                        _members.retainAll(dim.getValue());
                    } else {
                        // A dimension known only to the quoted scope is added as a copy, so later
                        // changes to the floating map leave examinDimSets intact. A dimension
                        // found only in the floating map keeps its floating members.
                        floatMemberMap.put(dim.getKey(), new HashSet<>(dim.getValue()));
                    }
                }
            }

            mapList.add(floatMemberMap);
        }

        // Picks, from the submission's reports, the ids that belong to this template, so the audit
        // runs only on those reports.
        Set<Long> rptIds = ApproveBillCommon.getRptIds(rptInfo.getRptTemps(),
                templateModel.getTemplateBaseInfo().getId());
        ApproveBillCommon.log(StringUtils.join(modelCache.getModelobj().getId(), " || rptIds: "
                , rptIds.toString(), " || dimMemSets: ", examinDimSets.toString()), log);
        // The helper's result is returned directly as the not-OK flag, with the audit triggered as
        // a budget table submission.
        return ExamineCheckServiceHelper.check(formView, modelCache.getModelobj().getId(), UserUtils.getUserId()
                , rptIds, TriggerEventEnum.BUDGET_TABLE_SUBMIT, mapList, null);

    }

}
