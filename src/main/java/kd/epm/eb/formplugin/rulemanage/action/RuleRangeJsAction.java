/*
 * Handles the applicable-range part of a rule row: each custom-control event carries a JSON
 * payload with the whole model, the current row and, where relevant, the current range. Each
 * handler parses that payload and edits the matching row inside the parsed model. It then runs
 * checkExpand and sends the model back through "updateModelPojo". Adding dimensions or members
 * takes two steps: showDimForRuleRow or showRangeDimMembForm stores the raw payload in the page
 * cache under "eventArgsString" and opens a list or F7, and the close callbacks rangeDimForRuleRow
 * and backRangeDimMember read that payload back, so the show call must come first. The Metric
 * dimension is handled apart: it takes one leaf member and resets the row's execute-range options.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.RuleManageSaveOp;
import kd.epm.eb.formplugin.rulemanage.RulePageUtils;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 适用范围的操作
 */

public class RuleRangeJsAction extends RuleJsAction {
    /**
     * The plugin and event args go to the base class, which supplies args, getView, getPageCache
     * and the model and dimension lookups used by every handler here.
     */
    public RuleRangeJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
        super(plugin, args);
    }

    /**
     * Opens the dimension list so dimensions can be added to a row's range. Only dimensions linked
     * to the relevant account and not already in the range are offered.
     */
    public void showDimForRuleRow() {
        String eventArgsString= args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        if (ruleManageRowPojo==null)
            return;
        // An empty formula list, or a first formula item whose type is not "member", means there
        // is no left-side member to derive dimensions from, so the method stops with a tip and
        // opens nothing.
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())
                ||!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())){
            getView().showTipNotification(ResManager.loadKDString("请先添加左式成员","RuleManagePlugin2_81","epm-eb-formplugin"));
            return;
        }
        Long modelId=getModelId();
        String curentDimNumberIdString = getCurentDimNumberId(false);
        // True when the page's current dimension string equals the Account dimension number; this
        // decides whether the account comes from the range or from the left member itself.
        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(curentDimNumberIdString);
        List<RuleRangePojo> executerangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        // Stays null on the Account page; otherwise it takes the account member that the helper
        // finds in this row's range.
        Long accoutMemberIdLong = null; //如果是维度模型,当前行没有账号
        if (!accountDimensionBoolean){ //如果不是维度模型,需要判断当前行的左式是否有账号 (只有一个)
            ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
            if (modelPojo==null)
                return;
            accoutMemberIdLong = RuleJsUtils.checkCurrentRowsRangeHasAccountMember(modelPojo, ruleManageRowPojo, getIModelCacheHelper());
        }
        // Holds the numbers of dimensions already in the row's range; it stays empty when the row
        // has no range entries.
        Set<String> selectedDimensionNumberStringSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(executerangePojoList)){
            selectedDimensionNumberStringSet = executerangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
        }
        String currentDimNumberString = getCurentDimNumberId(false);
        Set<String> canUsedDimNumberStringSet = new HashSet<>(16); //限定可引入的维度
        // When the current dimension is an account dimension, the left member itself is the
        // account, so its main member id selects the linked dimensions. A range dimension not
        // linked to it aborts with a tip instead of being filtered out.
        if (RulePageUtils.isAccountDim(currentDimNumberString)){
            FormulaPojo formulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);
            String accountMembId  = formulaPojo.getMainMemberIdString();
           List< Dimension > dimensions =   DatasetServiceHelper.getInstance().listDimensionByAccountId(Convert.toLong(accountMembId), modelId);
           dimensions.forEach(dim->{
                canUsedDimNumberStringSet.add(dim.getNumber());
           });
            if (!canUsedDimNumberStringSet.containsAll(selectedDimensionNumberStringSet)){
                getView().showTipNotification(ResManager.loadKDString("适用范围中存在左式未关联的维度", "RuleManagePlugin2_82", "epm-eb-formplugin"));
                return;
            }
        }else{
            // Otherwise the current dimension is added to the excluded set so it cannot be picked,
            // and the linked dimensions come from the account found in the range, which can be
            // null here.
            selectedDimensionNumberStringSet.add(currentDimNumberString);
            List<Dimension> dimensionList = DatasetServiceHelper.getInstance().listDimensionByAccountId(accoutMemberIdLong,modelId);
            dimensionList.forEach(dimension -> {
                canUsedDimNumberStringSet.add(dimension.getNumber());
            });
        }
        // Already-selected dimensions are removed from the offer, e.g. linked {A, B, C} with
        // selected {B, current} leaves {A, C}.
        canUsedDimNumberStringSet.removeAll(selectedDimensionNumberStringSet); //已经在 适用范围中的维度需要过滤掉
        QFBuilder qfBuilder = new QFBuilder("model","=",modelId);
        // The payload is stored before the list opens; rangeDimForRuleRow reads it and removes it
        // when the list closes.
        getPageCache().put("eventArgsString",eventArgsString);
        qfBuilder.add("number","in",canUsedDimNumberStringSet);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("epm_dimension", true);
        // The callback key routes the closed list back to the plugin, which is expected to call
        // rangeDimForRuleRow with the selected rows.
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "rangeDimForRuleRow"));
        // The list of epm_dimension records is limited to this model and to the offered numbers;
        // an empty offer set still opens the list with an "in" filter on no numbers.
        showParameter.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
        getView().showForm(showParameter);
    }

    /**
     * Removes one member from a range. The row and range are found by id string inside modelPojo,
     * because the separate "ruleManageRowPojo" and "ruleRangePojo" nodes are deserialized into
     * their own objects, and changing them would not change the model that is sent back.
     */
    public void deleteRuleRangMember() {
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        RuleRangMemberPojo currentRuleRangMemberPojo = JsonUtils.readValue(jsonNode.get("ruleRangMemberPojo"), RuleRangMemberPojo.class);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().stream()
                .filter(itemRuleManageRowPojo -> currentRuleManageRowPojo.getIdString().equals(itemRuleManageRowPojo.getIdString())).findFirst().get();
        RuleRangePojo ruleRangePojo = ruleManageRowPojo.getRuleRangePojoList().stream()
                .filter(itemRuleRangePojo -> currentRuleRangePojo.getIdString().equals(itemRuleRangePojo.getIdString())).findFirst().get();
        // Every member whose id equals the removed member's id is dropped, so duplicates of that
        // id also go.
        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList().stream()
                .filter(ruleRangMemberPojo -> !currentRuleRangMemberPojo.getIdString().equals(ruleRangMemberPojo.getIdString())).collect(Collectors.toList());
        ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
        // Removing a Metric member resets the row to the default execute-range list and string,
        // undoing the aggregate list that backRangeDimMember may have set for an aggregated
        // metric.
        if (SysDimensionEnum.Metric.getNumber().equals(currentRuleRangePojo.getNumberString())){
            ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getExecuterangePojoList());
            ruleManageRowPojo.setExecuterangeString(RuleJsUtils.defaultExecuterangeString(ruleManageRowPojo));
        }
        // The current dimension's id (flag true) is passed as a Long so checkExpand can recheck
        // the edited model before it is pushed back.
        getPlugin().checkExpand(modelPojo,ObjUtils.getLong(getPlugin().getCurentDimNumberId(true)),getModelId(),getIModelCacheHelper());
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * Removes a whole dimension from a row's range. It refuses when a right-side formula item
     * still uses a member of that dimension.
     */
    public void deleteRuleRangPojo() {
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        // Without a range in the payload there is nothing to remove and the model is not resent.
        if (currentRuleRangePojo==null)
            return;
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.stream()
                .filter(itemRuleManageRowPojo -> currentRuleManageRowPojo.getIdString().equals(itemRuleManageRowPojo.getIdString())).findFirst().get();
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList().stream()
                .filter(itemRuleRangePojo -> !currentRuleRangePojo.getIdString().equals(itemRuleRangePojo.getIdString())).collect(Collectors.toList());
        // The range list is replaced before the check below, so getCheckRangeItemPojoList sees the
        // row without the removed dimension.
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        // The returns inside this lambda only end the check, not the method; the KDBizException is
        // the only path here that stops the model from being resent.
        LambdaUtils.run(()->{
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // Rows with no formula items, or with two or fewer, skip the check.
            if (CollectionUtils.isEmpty(formulaPojoList)||
                    (formulaPojoList.size()<=2))
                    return;
            List<CheckRangeItemPojo> checkRangeItemPojoList = RuleManageSaveOp.getCheckRangeItemPojoList(getModelId(), getCurentDimNumberId(false), ruleManageRowPojo);
            if (CollectionUtils.isEmpty(checkRangeItemPojoList))
                return;
            // A check item whose member belongs to the removed dimension blocks the deletion. The
            // values of all such formula items are joined with commas, e.g. "X,Y", and the row
            // number in the message is the row's 1-based position in the model's row list.
            if(checkRangeItemPojoList.stream()
                    .map(item->item.getFormulaMembPojo().getDimNumber())
                    .collect(Collectors.toSet())
                    .contains(currentRuleRangePojo.getNumberString())){
                String rightMemberString = checkRangeItemPojoList.stream()
                        .filter(item -> item.getFormulaMembPojo().getDimNumber().equals(currentRuleRangePojo.getNumberString()))
                        .map(item -> item.getFormulaPojo().getValueString())
                        .collect(Collectors.joining(","));
                throw new KDBizException(
                        ResManager.loadResFormat("第%1行规则适用范围中“%2“维度不可被删除,因为右等式“%3“选择了维度成员","RuleErrorInfo_35","epm-eb-formplugin",
                                ruleManageRowPojoList.indexOf(ruleManageRowPojo)+1,
                                currentRuleRangePojo.getNameString(),
                                rightMemberString));
            }
        });

        getPlugin().checkExpand(modelPojo,Long.valueOf(getPlugin().getCurentDimNumberId(true)),getModelId(),getIModelCacheHelper());
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * Opens a member picker for one range dimension. Metric uses a single-select, leaf-only F7;
     * every other dimension uses the custom range F7 with the range's current members preselected.
     * Both pickers report back to backRangeDimMember.
     */
    public void showRangeDimMembForm() {
        String eventArgsString= args.getEventArgs();
        // The payload is kept so backRangeDimMember can locate the row, the range and the model
        // after the picker closes.
        getPageCache().put("eventArgsString",eventArgsString);
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleRangePojo ruleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        long modelIdLong = getModelId();
        // The view id comes from the model, the business control range and the dimension number,
        // and is passed to the custom range F7 below.
        Long viewIdLong = RuleJsUtils.getViewId(modelIdLong, getBizCtrlRangeId(), ruleRangePojo.getNumberString());
        RangeF7Param rangeF7Param = new RangeF7Param();
        // The picker starts with no preselection; the list is replaced below when the range
        // already has members.
        rangeF7Param.setCon_list(null);
        rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
        rangeF7Param.setCloseCallBack(new CloseCallBack(getPlugin(), "backRangeDimMember"));
        rangeF7Param.setqFilters(getFitlerForRangeDimMember(ruleRangePojo.getNumberString()));
        rangeF7Param.setOpenProperty(true);
        List<RuleRangMemberPojo> ruleRangMemberPojoList =  ruleRangePojo.getRuleRangMemberPojoList();
        if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
            List<MemberCondition>  conList = new ArrayList<>(16);
            for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                // Each existing member is rebuilt as a condition from its number, name, an empty
                // third value and its scope, and keeps its id and variable flag.
                MemberCondition memberCondition = new MemberCondition(
                        ruleRangMemberPojo.getNumberString(), ruleRangMemberPojo.getNameString(), StringUtils.EMPTY,ruleRangMemberPojo.getScopeString());
                memberCondition.setProp(ruleRangMemberPojo.getPropBoolean());
                if (ruleRangMemberPojo.getPropBoolean()){
                    // For a property-value member, longnumber joins the property number and the
                    // value number with "!", e.g. property "P1" and value "V1" give "P1!V1".
                    memberCondition.setLongnumber(ruleRangMemberPojo.getPropRuleRangMemberPojo().getNumberString()+"!"+memberCondition.getNumber());
                }
                memberCondition.setId(ruleRangMemberPojo.getIdString());
                memberCondition.setVariable(ruleRangMemberPojo.getVariable());
                conList.add(memberCondition);
            }
            rangeF7Param.setCon_list(conList);
        }
        // Only BudgetPeriod members can be chosen as variables, and more than one variable may be
        // picked.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(ruleRangePojo.getNumberString())) {
            rangeF7Param.setIsNeedVar("isNeedVar");
            rangeF7Param.setMultiVariable(true);
        }
        // For Metric, the F7 returns ListSelectedRow results for the model's Metric dimension,
        // limited to leaf members of the business control range; backRangeDimMember casts the
        // return data to a ListSelectedRowCollection for this case.
        if (SysDimensionEnum.Metric.getNumber().equals(ruleRangePojo.getNumberString())) {
            Long modelId = getModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId,SysDimensionEnum.Metric.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizCtrlRangeId());
            f7Param.setOnlySelLeaf(true);
            NewF7Utils.openF7(
                    getView(),
                    f7Param,
                    new CloseCallBack(getPlugin(), "backRangeDimMember")
            );
        }else{
            // Only for ChangeType: the view selector is enabled, and when the first existing
            // member carries a nonzero view id it is cached under the ChangeType number followed
            // by "viewId".
            LambdaUtils.run(() -> {
                if (!SysDimensionEnum.ChangeType.getNumber().equals(ruleRangePojo.getNumberString())) return;
                rangeF7Param.setEnableView(true);
                if (CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) return;
                Long tempViewIdLong = ObjUtils.getLong(ruleRangePojo.getRuleRangMemberPojoList().get(0).getViewIdString());
                if (!ObjUtils.notNullOrZero(tempViewIdLong)) return;
                getPageCache().put(SysDimensionEnum.ChangeType.getNumber() + "viewId", ObjUtils.getString(tempViewIdLong));
            });
            // Non-Metric dimensions share the range F7; its filters, preselection and variable
            // settings were all set on rangeF7Param above.
            CustomF7utils.openCustomF7Range(Long.valueOf(modelIdLong), ruleRangePojo.getNumberString(), viewIdLong, getView(), rangeF7Param);
        }
    }


    /**
     * Returns no filters for non-account dimensions. For an account dimension it returns one
     * filter keeping datasets that belong both to the current dimension and to the business
     * control range, e.g. {1, 2, 3} and [2, 3, 4] give "dataset in {2, 3}"; no overlap gives an
     * "in" over an empty set.
     */
    public List<QFilter> getFitlerForRangeDimMember(String rangeDimNum){
        List<QFilter> qFilters = new ArrayList<>(16);
        if (RulePageUtils.isAccountDim(rangeDimNum)){//是账号 添加过滤条件 只选择他的数据集
            String currentDimId = getCurentDimNumberId(true);
            // Long.parseLong needs the current dimension id string to be numeric; a blank or
            // non-numeric id throws NumberFormatException.
            Set<Long> dataSetIds = DatasetServiceHelper.getInstance().queryDataSetsByDimId(Long.parseLong(currentDimId));
            Long bizCtrlRangeId = getBizCtrlRangeId();
            List<Long> dataSetIdByBizModelId = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);
            dataSetIds.retainAll(dataSetIdByBizModelId);
            qFilters.add(new QFilter("dataset","in",dataSetIds));
        }
        return qFilters;
    }

    /**
     * 维度选择回调
     */
    public void rangeDimForRuleRow(ListSelectedRowCollection listSelectedRowCollection) {
        // The payload is read and removed at once, so a later callback cannot pick up this row's
        // data; it relies on showDimForRuleRow having stored it.
        String eventArgsString = getPageCache().get("eventArgsString");
        getPageCache().remove("eventArgsString");
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        String ruleManageRowPojoIdString = ruleManageRowPojo.getIdString();
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        // The row is found in the parsed model by id; if it is missing, the method returns and
        // nothing is sent back.
        List<RuleManageRowPojo> targetRuleManageRowPojoList = ruleManageRowPojoList.stream()
                .filter(itemRuleManageRowPojo -> ruleManageRowPojoIdString.equals(itemRuleManageRowPojo.getIdString())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(targetRuleManageRowPojoList))
            return;
        RuleManageRowPojo targetRuleManageRowPojo = targetRuleManageRowPojoList.get(0);
        List<RuleRangePojo> ruleRangePojoList = targetRuleManageRowPojo.getRuleRangePojoList();
        // Range ids are the dimension primary keys as strings, so a dimension picked again is
        // skipped and no duplicate range entry is added.
        Set<String> idStringSet = ruleRangePojoList.stream().map(RuleRangePojo::getIdString).collect(Collectors.toSet());
        for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
            String idString = ObjUtils.getString(listSelectedRow.getPrimaryKeyValue());
            if (idStringSet.contains(idString))
                continue;
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(idString);
            ruleRangePojo.setNumberString(listSelectedRow.getNumber());
            ruleRangePojo.setNameString(listSelectedRow.getName());
            ruleRangePojoList.add(ruleRangePojo);
        }
        // The current dimension id is converted with Long.valueOf before checkExpand, and the
        // updated model is then pushed back to the control.
        getPlugin().checkExpand(modelPojo,Long.valueOf(getPlugin().getCurentDimNumberId(true)),getModelId(),getIModelCacheHelper());
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }


    /**
     * 维度成员选择回调
     */
    public void backRangeDimMember(ClosedCallBackEvent closedCallBackEvent) {
        // A picker closed without a selection, or a missing payload, leaves the model unchanged.
        // On these early returns the cached payload is not removed.
        Object returnData = closedCallBackEvent.getReturnData();
        if (ObjectUtils.isEmpty(returnData)) return;
        String eventArgsString = getPageCache().get("eventArgsString");
        if (StringUtils.isBlank(eventArgsString)) return;
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);


        // The row and the range are matched by id string in the parsed model; either one missing
        // ends the method without an update.
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList().stream().filter(ruleManageRowPojo1 ->
                currentRuleManageRowPojo.getIdString().equals(ruleManageRowPojo1.getIdString())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) return;
        RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(0);
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList().stream().filter(ruleRangePojo1 ->
                currentRuleRangePojo.getIdString().equals(ruleRangePojo1.getIdString())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ruleRangePojoList)) return;
        IModelCacheHelper modelCache = getIModelCacheHelper();
        // Maps each dimension number to its view id for the business control range, so members are
        // resolved in the view that the picker used.
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(getBizCtrlRangeId());
        RuleRangePojo ruleRangePojo = ruleRangePojoList.get(0);
        // Metric picks are single, so only the first selected row is read, and the member id is
        // taken from its "memberid" data entry.
        if (SysDimensionEnum.Metric.getNumber().equals(currentRuleRangePojo.getNumberString())) {
            ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
            Long memberidLong = Convert.toLong(listSelectedRow.getDataMap().get("memberid"));
            Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(),viewMap.get(SysDimensionEnum.Metric.getNumber()),memberidLong);
            //度量维度仅支持添加数据类型是货币、数值、百分比的成员
            List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                    .map(MetricDataTypeEnum::getIndex)
                    .collect(Collectors.toList());
            Map<String,String> propertieMap = member.getProperties();
            // Members with no properties, or with a data type other than currency, nonmonetary or
            // rate, raise an error before the range's member list is replaced, so the model keeps
            // its old members.
            if(MapUtils.isEmpty(propertieMap) || !metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))){
                throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleErrorInfo_17", "epm-eb-formplugin"));
            }


            // The Metric range is replaced by just this one member, with scope ONLY.
            List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>();
            ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
            ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
            ruleRangMemberPojo.setNumberString(member.getNumber());
            ruleRangMemberPojo.setNameString(member.getName());
            RangeEnum onlyRangeEnum = RangeEnum.ONLY;
            ruleRangMemberPojo.setScopeString(String.valueOf(onlyRangeEnum.getIndex()));
            ruleRangMemberPojo.setRangEnumNumberString(onlyRangeEnum.getNumber());
            ruleRangMemberPojo.setRangEnumNameString(onlyRangeEnum.getName());
            // An aggregated metric member switches the row to the aggregate execute-range options;
            // in both cases the default execute-range string is recomputed from the new list.
            if (member.hasAgg()) {
                ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getAggExecuterangePojoList());
            } else {
                ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getExecuterangePojoList());
            }
            ruleManageRowPojo.setExecuterangeString(RuleJsUtils.defaultExecuterangeString(ruleManageRowPojo));
            ruleRangMemberPojoList.add(ruleRangMemberPojo);
        } else {
            // For other dimensions the picker returns rows carrying "type", "mid", "number",
            // "name" and "scope", and the range's members are replaced by these rows.
            DynamicObjectCollection memverDynamicObjectCollection = (DynamicObjectCollection) returnData;
            List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>();
            ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
            // Maps each RangeEnum index, widened to long, to its enum, so the scope string of each
            // returned row can be turned back into a range number and name.
            Map<Long, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values()).collect(Collectors.toMap(rangeEnum -> (long) rangeEnum.getIndex(), rangeEnum -> rangeEnum));
            String dimensionNumberString = ruleRangePojo.getNumberString();
            // The model's property cache is rebuilt and then fetched, so the property lookup below
            // reads its current values.
            MemberPropCacheService.rebulid(getModelId());
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
            //获取当前模型下所有的变量列表
            Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()), getModelId());
            for (DynamicObject memberDynamicObject : memverDynamicObjectCollection) {
                RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
                String typeString = memberDynamicObject.getString("type");
                // A property-value row keeps the picker's id, number and name and is marked as a
                // property. Its parent property's number and name are attached only when the value
                // id is found in the cache and has a property.
                if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                    long propValueIdLong = memberDynamicObject.getLong("mid");
                    ruleRangMemberPojo.setIdString(ObjUtils.getString(propValueIdLong));
                    ruleRangMemberPojo.setNumberString(memberDynamicObject.getString("number"));
                    ruleRangMemberPojo.setNameString(memberDynamicObject.getString("name"));
                    ruleRangMemberPojo.setPropBoolean(true);
                    LambdaUtils.run(()-> {
                        List<CustomPropertyValue> customPropertyValueList = memberPropCache.getPropertyValues();
                        if (CollectionUtils.isEmpty(customPropertyValueList)) return;
                        CustomPropertyValue customPropertyValue = customPropertyValueList.stream().filter(item -> propValueIdLong == item.getId()).findFirst().orElse(null);
                        if (customPropertyValue == null) return;
                        CustomProperty customProperty = customPropertyValue.getProp();
                        if (customProperty == null) return;
                        RuleRangMemberPojo propRuleRangMemberPojo = new RuleRangMemberPojo();
                        propRuleRangMemberPojo.setNumberString(customProperty.getNumber());
                        propRuleRangMemberPojo.setNameString(customProperty.getName());
                        ruleRangMemberPojo.setPropRuleRangMemberPojo(propRuleRangMemberPojo);
                    });
                } else {
                    String memberNumberString = memberDynamicObject.getString("number");
                    // A variable member is passed with the error message to getRealDimByVar,
                    // together with the variable values. It keeps the variable's own number, its
                    // "mid" id and its name, and is flagged as a variable.
                    if (TemplateVarCommonUtil.checkIsVar(memberNumberString, dimensionNumberString)) {
                        String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值",
                                "RuleRangeJsAction_1", "epm-eb-formplugin", ruleManageRowPojo.getNumberString()==null?"":ruleManageRowPojo.getNumberString());
                        ReportVarUtil.getRealDimByVar(getModelId(), memberNumberString, dimensionNumberString, varValues, msg);
                        ruleRangMemberPojo.setIdString(memberDynamicObject.getString("mid"));
                        ruleRangMemberPojo.setNumberString(memberNumberString);
                        ruleRangMemberPojo.setNameString(memberDynamicObject.getString("name"));
                        ruleRangMemberPojo.setVariable(true);

                    } else {
                        // An ordinary member is looked up by number in the dimension's view, so
                        // the stored id, number and name come from the model cache rather than
                        // from the picker row.
                        Member member = modelCache.getMember(dimensionNumberString, viewMap.get(dimensionNumberString), memberNumberString);
                        ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
                        ruleRangMemberPojo.setNumberString(member.getNumber());
                        ruleRangMemberPojo.setNameString(member.getName());
                    }
                }

                // The scope is stored exactly as returned and translated through the index map
                // into the range enum's number and name.
                String scopeString = memberDynamicObject.getString("scope");
                ruleRangMemberPojo.setScopeString(scopeString);
                RangeEnum rangeEnum = rangeEnumMap.get(ObjUtils.getLong(scopeString));
                ruleRangMemberPojo.setRangEnumNumberString(rangeEnum.getNumber());
                ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
                ruleRangMemberPojoList.add(ruleRangMemberPojo);
            }
        }
        // The payload is removed only here, after all members are built; an exception above leaves
        // it in the page cache.
        getPageCache().remove("eventArgsString");
        // After an Account range change, each member-type formula that has dependent members and
        // no Account member among them keeps only dependents in the left account's linked
        // dimensions or in Account. For example, linked {Entity, Period} and dependents {Entity,
        // Version} leave {Entity}.
        if (SysDimensionEnum.Account.getNumber().equals(currentRuleRangePojo.getNumberString())){
            //检查左式的公式是否跟随账号 做相应的处理
            Long leftAccountId = RuleJsUtils.getLeftAccountId(ruleManageRowPojo, getIModelCacheHelper());
            // When no left account is found, the formulas are left as they are.
            if (leftAccountId!=null){
                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                List<Dimension> dims = DatasetServiceHelper.getInstance().listDimensionByAccountId(leftAccountId, getModelId());
                Set<String> dimSet = dims.stream().map(Dimension::getNumber).collect(Collectors.toSet());
                dimSet.add(SysDimensionEnum.Account.getNumber());
                for (FormulaPojo formulaPojo : formulaPojoList) {
                    if (!"member".equals(formulaPojo.getTypeString())){
                        continue;
                    }
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainMemberList)){
                        continue;//说明没有从属维度 就不用管了
                    }
                    //从属维度里面已有账号成员的公式不做处理,否则只保留左式账号关联的维度
                    Optional<FormulaMembPojo> accountOptional = notMainMemberList.stream().filter(e -> SysDimensionEnum.Account.getNumber().equals(e.getDimNumber())).findFirst();
                    if (accountOptional.isPresent())
                        continue;//有账号 就不会更改
                    List<FormulaMembPojo> collect = notMainMemberList.stream().filter(e -> dimSet.contains(e.getDimNumber())).collect(Collectors.toList());
                    formulaPojo.setNotMainMemberList(collect);
                }
            }

        }
        // checkExpand runs on the edited model before it is pushed back, as in the other handlers.
        getPlugin().checkExpand(modelPojo,Long.valueOf(getPlugin().getCurentDimNumberId(true)),getModelId(),getIModelCacheHelper());
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }



}
