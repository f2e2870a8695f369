/*
 * Handles the rule-edit page's script events for text formulas. Each public method reads the event
 * arguments, which carry a JSON model of rule rows and their formula lists. It then edits the
 * focused row's formulas, rebuilds the member-range grid "dimmembentity" or opens the function
 * dialog, and sends the changed model back to the custom control as "updateModelPojo". Values that
 * must survive between a dialog and its callback sit in the page cache under "currentFormulaPojo",
 * "formulaPojoJsonString", "formulaPojoListJsonString" and "formulaMembPojoJsonString". The grid's
 * dimensions come from the account member, taken from the left formula or from the row's range.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleCachePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.RulePageUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则编辑页面文本公式的JS操作
 */
public class RuleTextJsAction extends RuleJsAction {


    /**
     * The event arguments stored by the base class are what each handler below parses with
     * getEventArgs.
     */
    public RuleTextJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
        super(plugin, args);
    }


    // ***************************************************************************************************************
    // ********************************************规则编辑页面成员范围作业*********************************************
    // ***************************************************************************************************************


    /**
     * 展示成员范围
     */
    public void showMembRange() {
        String eventArgsString = args.getEventArgs();
        // The event JSON has three nodes: the whole model, the clicked rule row and the clicked
        // formula. They are parsed one by one because this event sends a wrapper object rather
        // than a bare ModelPojo.
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        FormulaPojo currentFormulaPojo = JsonUtils.readValue(jsonNode.get("formulaPojo"), FormulaPojo.class);

        // The row is looked up again by id in the parsed model, so that later work reads the
        // model's own row object and not the separately parsed copy.
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList().stream()
                .filter(ruleManageRowPojo -> currentRuleManageRowPojo.getIdString().equals(ruleManageRowPojo.getIdString()))
                .collect(Collectors.toList());

        // If the clicked row is not in the model, the range tab is left as it is.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }
        // 仅成员可以设置成员范围
        if (!"member".equals(currentFormulaPojo.getTypeString())) {
            return;
        }

        // 获取左式成员公式
        RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(0);
        // The index search below acts only as a guard. A null result ends the method, and the
        // index found is not read again.
        List<RuleManageRowPojo> ruleManageRowPojoList1 = modelPojo.getRuleManageRowPojoList();
        Integer ruleManageRowPojoIndexInteger = null;

        for (int i = 0; i < ruleManageRowPojoList1.size(); i++) {
            if (ruleManageRowPojo.getIdString().equals(ruleManageRowPojoList.get(i).getIdString())) {
                ruleManageRowPojoIndexInteger = i;
                break;
            }
        }

        if (ruleManageRowPojoIndexInteger == null) {
            return;
        }

        // The false flag gives the dimension number, which is compared with dimension numbers
        // throughout. The true form is parsed as a Long in entryEntityRowChangeUpdate.
        String curentDimNumberIdString = getCurentDimNumberId(false);
        Long accountMemberIdLong = null;
        // 非科目维度时，从当前行的范围中取科目成员
        if (!RulePageUtils.isAccountDim(curentDimNumberIdString)) {
            // When the current dimension is the account dimension, this stays null.
            // getDimensionForFormulaMember then takes both accounts from the formulas themselves.
            accountMemberIdLong = RuleJsUtils.checkCurrentRowsRangeHasAccountMember(modelPojo, ruleManageRowPojo, getIModelCacheHelper());
        }

        // 左边第一个公式成员行作业
        FormulaPojo firstFormulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);

        // This takes the row's range entry for the current dimension, or null when the row has
        // none.
        List<RuleRangePojo> ruleRangePojos = ruleManageRowPojo.getRuleRangePojoList().stream().filter(x -> x.getNumberString().equals(curentDimNumberIdString)).collect(Collectors.toList());
        RuleRangePojo ruleRangePojo = CollectionUtils.isNotEmpty(ruleRangePojos) ? ruleRangePojos.get(0) : null;
        // 重算成员范围实体
        rebuildEntryEntity(accountMemberIdLong, currentFormulaPojo, firstFormulaPojo, ruleRangePojo, ruleManageRowPojo);
        // 保存当前公式
        getPageCache().put("currentFormulaPojo", currentFormulaPojo.getUuidString());
        // 定位到成员范围页签
        Tab tab =(Tab) getPlugin().getControl("tabap");
        // After the tab switches, grid editing is turned off for read-only rows. A null read-only
        // flag counts as editable.
        tab.activeTab("rangetab");

        // 当前规则是否只读
        getView().setEnable(!Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean()), "dimmembentity");
    }

    /**
     * 获取当前的数据集
     */
    private Long getCurrentDataSetId(ModelPojo modelPojo, RuleManageRowPojo currentRuleManageRowPojo) {
        // 当前维度
        String curentDimNumberIdString = getCurentDimNumberId(false);
        // 科目成员
        Long accountId = null;

        // For the account dimension, the account is the main member of the row's first formula,
        // the left side. For any other dimension, it is the account member found in the row's
        // range. The result is the dataset id of that account member in the model cache.
        if (RulePageUtils.isAccountDim(curentDimNumberIdString)) {
            FormulaPojo firstFormulaPojo = currentRuleManageRowPojo.getFormulaPojoList().get(0);
            String firstMemberId = firstFormulaPojo.getMainMemberIdString();
            accountId = Convert.toLong(firstMemberId);
        } else {
            accountId = RuleJsUtils.checkCurrentRowsRangeHasAccountMember(modelPojo, currentRuleManageRowPojo, getIModelCacheHelper());
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accountId);
        return accountMember.getDatasetId();
    }

    /**
     * Returns the first row whose id equals currentRuleId, or null when none matches.
     */
    private RuleManageRowPojo getCurrentRule(String currentRuleId, ModelPojo modelPojo) {
        Optional<RuleManageRowPojo> optional =
                modelPojo.getRuleManageRowPojoList().stream()
                        .filter(ruleManageRowPojo -> currentRuleId.equals(ruleManageRowPojo.getIdString()))
                        .findFirst();
        return optional.orElse(null);
    }

    /**
     * 在规则行中所处的索引位置
     */
    private Integer getRowIndex(ModelPojo modelPojo, RuleManageRowPojo ruleManageRowPojo) {
        // This is a linear search by row id. It returns the position in the model's row list, or
        // null when the row is absent.
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        Integer ruleManageRowPojoIndexInteger = null;

        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            if (ruleManageRowPojo.getIdString().equals(ruleManageRowPojoList.get(i).getIdString())) {
                ruleManageRowPojoIndexInteger = i;
                break;
            }
        }
        return ruleManageRowPojoIndexInteger;
    }


    /**
     * 行实体的重算和重置填充
     */
    private void rebuildEntryEntity(Long accountMemberIdLong, FormulaPojo currentFormulaPojo,
                                    FormulaPojo firstFormulaPojo, RuleRangePojo ruleRangePojo, RuleManageRowPojo ruleManageRowPojo) {
        // If either formula is not a member, the method stops before clearing, so the grid keeps
        // its old rows.
        if (currentFormulaPojo == null
                || firstFormulaPojo == null
                || !"member".equals(currentFormulaPojo.getTypeString())
                || !"member".equals(firstFormulaPojo.getTypeString())) {
            return;
        }
        IDataModel dataModel = this.getModel();
        // The grid is emptied first so that the batch-created rows start at index 0 and line up
        // with rowIndex in the loop.
        dataModel.deleteEntryData("dimmembentity");

        // 获取其他维度
        Set<String> leftMembDimNums = new HashSet<>(16);
        List<Dimension> currentMembDimension = new ArrayList<>(16);
        // This fills leftMembDimNums with the dimensions allowed under the left account. It fills
        // currentMembDimension with the dimensions to show, ordered by seq.
        getDimensionForFormulaMember(accountMemberIdLong, leftMembDimNums, currentMembDimension,
                currentFormulaPojo, firstFormulaPojo);
        // 已配置的成员范围
        List<FormulaMembPojo> notMainMemberList = currentFormulaPojo.getNotMainMemberList();
        Map<String, FormulaMembPojo> notMainMemberMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(notMainMemberList)) {
            // Collectors.toMap throws IllegalStateException if two entries share a dimension
            // number. entryEntityRowChangeUpdate keeps at most one entry per dimension by
            // filtering out the old one before adding.
            notMainMemberMap = notMainMemberList.stream().collect(Collectors.toMap(FormulaMembPojo::getDimNumber, pojo -> pojo));
        }
        String currentDimNum = getCurentDimNumberId(false);
        // 重新获取
        getModel().batchCreateNewEntryRow("dimmembentity", currentMembDimension.size());
        int rowIndex = 0;
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();

        for (Dimension dimension : currentMembDimension) {
            String dimNum = dimension.getNumber();
            dataModel.setValue("dimensionnum", dimNum, rowIndex);
            String dimName;
            // A dimension shown for the right-hand account but absent under the left account is
            // marked with a leading "*". For example, a dimension named Channel becomes
            // "*Channel".
            if (!leftMembDimNums.contains(dimension.getNumber())) {
                dimName = "*" + dimension.getName();
            } else {
                dimName = dimension.getName();
            }
            dataModel.setValue("dimension", dimName, rowIndex);

            // The current dimension's row always shows the formula's own member, looked up by
            // number. Other rows show the configured range for that dimension, or stay blank when
            // none is set.
            if (dimNum.equals(currentDimNum)) {
                // 取的是当前维度的公式成员
                Member member = iModelCacheHelper.getMember(dimNum, currentFormulaPojo.getNumberString());
                dataModel.setValue("dimmember", formatNameAndNum(member.getName(), member.getNumber()), rowIndex);
                dataModel.setValue("dimmembernum", member.getNumber(), rowIndex);
            } else {
                // 取设置的维度成员范围
                FormulaMembPojo formulaMembPojo = notMainMemberMap.get(dimNum);
                if (formulaMembPojo != null) {
                    if (formulaMembPojo.isVariable()) { // 参数变量
                        // For a variable, the member id is the id of an eb_periodvariable record.
                        // Its name and number are loaded from the database rather than from the
                        // model cache.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formulaMembPojo.getMemberIdString(), "eb_periodvariable");
                        String name = dynamicObject.getString("name");
                        String number = dynamicObject.getString("number");
                        dataModel.setValue("dimmember", formatNameAndNum(name, number), rowIndex);
                        dataModel.setValue("dimmembernum", number, rowIndex);
                    } else {
                        Member member = iModelCacheHelper.getMember(dimNum, Convert.toLong(formulaMembPojo.getMemberIdString()));
                        dataModel.setValue("dimmember", formatNameAndNum(member.getName(), member.getNumber()), rowIndex);
                        dataModel.setValue("dimmembernum", member.getNumber(), rowIndex);
                    }
                }
            }
            rowIndex++;
        }
    }

    // 维度成员范围的显示格式
    public static String formatNameAndNum(String name, String number) {
        // Builds "name(number)". For example, "Sales" and "S01" give "Sales(S01)", and a null name
        // with "S01" gives "(S01)". When both are null it returns null rather than an empty
        // string.
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            sb.append(name);
        }
        if (number != null) {
            sb.append('(').append(number).append(')');
        }
        if (sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    /**
     * 刷新成员范围设置的时候获取维度
     *
     * @param leftAccountId         成员维度取的左边的科目
     */
    public void getDimensionForFormulaMember(Long leftAccountId, Set<String> leftMembDimNums, List<Dimension> currentMembDimension,
                                             FormulaPojo currentFormulaPojo, FormulaPojo fistFormulaPojo) {
        // Fills the two output collections passed in by the caller. When the current dimension is
        // the account, the leftAccountId argument is overwritten by the first formula's main
        // member. The right account is then the current formula's own main member.
        String currentDimNum = getCurentDimNumberId(false);
        Long modelId = getModelId();
        Long rightAccountId = null;

        if (currentDimNum.equals(SysDimensionEnum.Account.getNumber())) {
            // 取的是当前维度的公式成员
            String firstMemberId = fistFormulaPojo.getMainMemberIdString();
            leftAccountId = Convert.toLong(firstMemberId);
            String mainMemberIdString = currentFormulaPojo.getMainMemberIdString();
            rightAccountId = Convert.toLong(mainMemberIdString);
        } else {
            // 取的是当前公式的成员范围
            List<FormulaMembPojo> notMainMemberList = currentFormulaPojo.getNotMainMemberList();
            // For other dimensions, the right account is the formula's range entry for the account
            // dimension. If several entries exist, the last one wins.
            if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                // 找到科目维度的成员设置
                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                    if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
                        rightAccountId = Convert.toLong(formulaMembPojo.getMemberIdString());
                    }
                }
            }
            // 未设置科目成员维度，自动取左边的科目
            if (rightAccountId == null) {
                // With no account range on the formula, both sides use the same account, so no
                // dimension gets the "*" mark.
                rightAccountId = leftAccountId;
            }
        }

        // The account dimension is added by hand because it is not among the dimensions listed for
        // an account, and it must never be marked with "*".
        List<Dimension> leftDims = DatasetServiceHelper.getInstance().listDimensionByAccountId(leftAccountId, modelId);
        leftDims.forEach(dimension -> leftMembDimNums.add(dimension.getNumber()));
        leftMembDimNums.add(SysDimensionEnum.Account.getNumber());

        // A placeholder account dimension with id 0 is put at the front. It is then placed by the
        // seq sort below like every other dimension.
        List<Dimension> dims = DatasetServiceHelper.getInstance().listDimensionByAccountId(rightAccountId, modelId);
        Dimension accountDim = new Dimension(0L, SysDimensionEnum.Account.getChineseName(),
                SysDimensionEnum.Account.getNumber());
        dims.add(0, accountDim);

        // The list shown is sorted by seq. Only the left list is used to decide the "*" marks.
        List<Dimension> dimensionList = dims.stream().sorted(Comparator.comparingInt(Dimension::getSeq)).collect(Collectors.toList());
        // 维度的来源，是根据科目而来，所以是需要全部展示的，不只是设置了成员范围的
        currentMembDimension.addAll(dimensionList);
    }

    /**
     * 维度成员范围点击确定的后端回调
     */
    public void frontCallEndDealDimMemberClick() {
        // The model comes from the event, and the member the user picked comes from the page cache
        // key "formulaPojoJsonString".
        String eventArgsString = args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        String formulaPojoJsonString = getPageCache().get("formulaPojoJsonString");
        FormulaPojo formulaPojo = JsonUtils.readValue(formulaPojoJsonString, FormulaPojo.class);

        String dimNumberString = getCurentDimNumberId(false);
        // On the metric dimension, the chosen member must have a "datatype" property equal to the
        // index of the currency, non-monetary or rate type. A member with no properties is
        // rejected as well, and the cached formula stays in the page cache.
        if (SysDimensionEnum.Metric.getNumber().equals(dimNumberString)) {
            IModelCacheHelper modelCache = getIModelCacheHelper();
            Map<String, Long> viewMap = modelCache.getViewsByBusModel(getBizCtrlRangeId());
            Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(),
                    viewMap.get(SysDimensionEnum.Metric.getNumber()), formulaPojo.getNumberString());

            List<String> metricDataTypeEnumIndexStringList =
                    Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                            .map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
            Map<String, String> propertieMap = member.getProperties();
            if (MapUtils.isEmpty(propertieMap)
                    || !metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                getView().showTipNotification(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。",
                        "RuleErrorInfo_17",
                        "epm-eb-formplugin"));
                return;
            }
        }

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }

        // The focus id names the row that the member is added to. Without it, nothing changes.
        String focusIdString = modelPojo.getFocusIdString();
        if (StringUtils.isBlank(focusIdString)) {
            return;
        }

        Optional<RuleManageRowPojo> ruleManageRowPojoOptional =
                ruleManageRowPojoList
                        .stream()
                        .filter(ruleManageRowPojo1 -> focusIdString.equals(ruleManageRowPojo1.getIdString()))
                        .findFirst();

        if (!ruleManageRowPojoOptional.isPresent()) {
            return;
        }

        RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoOptional.get();
        // 公式列表
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // A null list is replaced by a new list attached to the row, so that the adds below stay
        // in the model.
        if (formulaPojoList == null) {
            formulaPojoList = new ArrayList<>();
            ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
        }

        // 没有左式成员时
        // 如果不存在任何规则行，则用此成员作为左式成员
        if (modelPojo.getLeftFormulaPojo() == null || (ruleManageRowPojoList.size() == 1 && formulaPojoList.isEmpty())) {
            formulaPojo.setLeafBoolean(true);
            modelPojo.setLeftFormulaPojo(formulaPojo);
            // 判断是否存在规则。左式成员变化，则跳转到对应的规则，方便编辑
            if (existLeftFormulaPojoRuleBoolean(modelPojo)) {
                return;
            }
        }

        // 当前行没有业务过程式时
        if (CollectionUtils.isEmpty(formulaPojoList)) {
            formulaPojo.setLeafBoolean(true);
            formulaPojoList.add(formulaPojo);
            // 等号特殊处理
            formulaPojoList.add(RuleJsUtils.getEqualsFormulaPojo());
            modelPojo.setNextNodeUuidString(null);
        } else {
            // 添加在节点之前
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            if (!StringUtils.isBlank(nextNodeUuidString)) {
                Integer targetFormulaPojoIndexInteger = null;
                int formulaPojoListSizeInt = formulaPojoList.size();
                for (int i = 0; i < formulaPojoListSizeInt; i++) {
                    if (nextNodeUuidString.equals(formulaPojoList.get(i).getUuidString())) {
                        targetFormulaPojoIndexInteger = i;
                        break;
                    }
                }
                if (targetFormulaPojoIndexInteger != null && formulaPojoList.get(targetFormulaPojoIndexInteger) != null) {
                    formulaPojoList.add(targetFormulaPojoIndexInteger, formulaPojo);
                    modelPojo.setNextNodeUuidString(nextNodeUuidString);
                } else {
                    formulaPojoList.add(formulaPojo);
                    modelPojo.setNextNodeUuidString(null);
                }
            } else {
                formulaPojoList.add(formulaPojo);
                modelPojo.setNextNodeUuidString(null);
            }
        }

        // 检查左式成员是否需要改变
        if (checkLeftFormulaPojoUpdateBoolean(modelPojo, ruleManageRowPojo)) {
            return;
        }

        // 清空缓存的公式成员
        getPageCache().remove("formulaPojoJsonString");
        // Execution ranges are worked out again for every row before the model is pushed, because
        // the left side or the row's members may have changed.
        setExecuterangePojoList(modelPojo);
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 检查是否前后左式成员变化
     */
    public boolean checkLeftFormulaPojoUpdateBoolean(ModelPojo modelPojo, RuleManageRowPojo ruleManageRowPojo) {
        // Compares the left formula's number with the number of the row's first formula. It
        // returns true only when a confirm dialog was opened. A non-member first formula just
        // shows a tip and returns false, so the caller goes on.
        if (modelPojo == null || ruleManageRowPojo == null) {
            return false;
        }
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isEmpty(formulaPojoList)) {
            return false;
        }
        if (modelPojo.getLeftFormulaPojo().getNumberString().equals(formulaPojoList.get(0).getNumberString())) {
            // 前后都一样
            return false;
        }
        if (!"member".equals(formulaPojoList.get(0).getTypeString())) {
            getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员",
                    "RuleManagePlugin2_3",
                    "epm-eb-formplugin"));
            return false;
        }
        // 询问
        getView().showConfirm(ResManager.loadKDString("请选择第一个公式成员",
                        "RuleManagePlugin2_3",
                        "epm-eb-formplugin"),
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("changeFormulaLeft",
                        getPlugin()));
        return true;
    }

    /**
     * 根据左右成员重算范围查询成员
     */
    public void setExecuterangePojoList(ModelPojo modelPojo) {
        // One RuleCachePojo, holding the model, the business range and the current dimension
        // number, is shared by every row. Each row's range list and its display string are
        // replaced.
        if (modelPojo == null || modelPojo.getLeftFormulaPojo() == null) {
            return;
        }

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }

        RuleCachePojo ruleCachePojo = new RuleCachePojo();
        ruleCachePojo.setModelIdLong(getModelId());
        ruleCachePojo.setBizCtrlRangeIdLong(getBizCtrlRangeId());
        ruleCachePojo.setDimNumberString(getCurentDimNumberId(false));

        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            List<ExecuterangePojo> executerangePojoList = RuleJsUtils.getExecuterangePojoList(ruleManageRowPojo, ruleCachePojo);
            ruleManageRowPojo.setExecuterangePojoList(executerangePojoList);
            ruleManageRowPojo.setExecuterangeString(RuleJsUtils.defaultExecuterangeString(ruleManageRowPojo));
        }
    }

    /**
     * 判断修改了左式之后的范围是否已经存在
     */
    public Boolean existLeftFormulaPojoRuleBoolean(ModelPojo modelPojo) {
        // 查询是否有其他业务规则的左式是否也存在
        Map<Object, DynamicObject> bizRulesetDynamicObjectMap = getBizRulesetDynamicObjectMap(modelPojo);
        // Any match means another group already has this left member. Only the first entry the map
        // yields is offered for the jump.
        if (MapUtils.isNotEmpty(bizRulesetDynamicObjectMap)) {
            DynamicObject ruleDynamicObject = bizRulesetDynamicObjectMap.entrySet().stream().findFirst().get().getValue();
            getView().showConfirm(ResManager.loadKDString("当前左式成员已存在分组,是否跳转到该分组？",
                    "RuleManagePlugin2_99",
                    "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("existLeftFormulaPojoRuleBoolean",
                            getPlugin()));
            // 缓存，方便后端回调获取跳转的规则集信息
            Map<String, String> stringRuleDynamicObjectMap = DbUtils.getStringDynamicObjectMap(ruleDynamicObject);
            // The record's fields plus the parent page id are cached as JSON under the callback
            // name, so that the "existLeftFormulaPojoRuleBoolean" confirm handler can open that
            // group.
            stringRuleDynamicObjectMap.put("parentPageIdString", getView().getParentView().getPageId());
            getPageCache().put("existLeftFormulaPojoRuleBoolean", JsonUtils.getJsonString(stringRuleDynamicObjectMap));
            return true;
        }
        return false;
    }

    /**
     * 获取当前分组外左式成员相同的业务规则集
     */
    public Map<Object, DynamicObject> getBizRulesetDynamicObjectMap(ModelPojo modelPojo) {
        // Rule sets match on business range, model and left member id, and the current group is
        // excluded with "!=". The map returned by loadFromCache is keyed by record id.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("bizctrlrange", "=", getBizCtrlRangeId());
        qfBuilder.add("model", "=", getModelId());
        qfBuilder.add("leftmember", "=", ObjUtils.getLong(modelPojo.getLeftFormulaPojo().getMainMemberIdString()));
        qfBuilder.add("groupid", "!=", ObjUtils.getLong(modelPojo.getGroupIdString()));
        return BusinessDataServiceHelper.loadFromCache("eb_bizruleset",
                "id,groupid,name,model,bizctrlrange", qfBuilder.toArrays());
    }

    /**
     * 修改了左式之后的范围数据刷新
     */
    public void changeFormulaLeft() {
        // Paging mode is refused with an exception before anything is read or changed.
        if (RuleUtils.pageBoolean(getPageCache())) {
            throw new KDBizException(
                    ResManager.loadKDString("暂不支持在分页模式下执行此操作",
                            "RuleManagePlugin2_103",
                            "epm-eb-formplugin"));
        }
        String eventArgsString = args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        // getAndRemove takes the formula left in the cache by frontCallEndDealDimMemberClick, so a
        // second call finds nothing there.
        String formulaPojoJsonString = CacheUtils.getAndRemove(getPageCache(), "formulaPojoJsonString");
        FormulaPojo formulaPojo = JsonUtils.readValue(formulaPojoJsonString, FormulaPojo.class);
        formulaPojo.setLeafBoolean(true);
        modelPojo.setLeftFormulaPojo(formulaPojo);
        // 修改规则中的公式列表
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        // Every row is rebuilt to start with the new left member and an equals sign. For example,
        // [old(member, leaf), =, B] becomes [new, =, B], and [B, +, C] becomes [new, =, B, +, C].
        // All rows share the same left formula object.
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            // 公式列表
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            List<FormulaPojo> newFormulaPojoList = new ArrayList<>(16);
            // 更换左边的成员
            newFormulaPojoList.add(formulaPojo);

            // 等号特殊处理
            FormulaPojo equalsFormulaPojo = RuleJsUtils.getEqualsFormulaPojo();
            newFormulaPojoList.add(equalsFormulaPojo);
            if (CollectionUtils.isNotEmpty(formulaPojoList)) {
                FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
                boolean firstFormulaPojoIsLeafBoolean = false;
                // 如果首选式为左式成员映射的成员,则不再次添加进去
                if ("member".equals(firstFormulaPojo.getTypeString()) && BooleanUtils.isTrue(firstFormulaPojo.getLeafBoolean())) {
                    firstFormulaPojoIsLeafBoolean = true;
                } else {
                    newFormulaPojoList.add(firstFormulaPojo);
                }
                // 防止修改行的业务过程式只有一个公式成员时异常
                int formulaPojoListSizeInt = formulaPojoList.size();
                if (formulaPojoListSizeInt > 1) {
                    // 判断第二个公式是否为第一个公式的左式成员映射配置的等号,则不再次添加进去
                    FormulaPojo secondFormulaPojo = formulaPojoList.get(1);
                    // The second formula is dropped only when the first was a dropped leaf and the
                    // second is a "text" formula whose value equals the equals sign's value. In
                    // every other case it is kept.
                    if (!firstFormulaPojoIsLeafBoolean
                            || !"text".equals(secondFormulaPojo.getTypeString())
                            || !equalsFormulaPojo.getValueString().equals(secondFormulaPojo.getValueString())) {
                        newFormulaPojoList.add(secondFormulaPojo);
                    }
                }

                // Everything from index 2 on is copied in its original order.
                if (formulaPojoListSizeInt > 2) {
                    newFormulaPojoList.addAll(formulaPojoList.subList(2, formulaPojoList.size()));
                }
            }
            ruleManageRowPojo.setFormulaPojoList(newFormulaPojoList);
        }

        // 是否存在其他左式成员
        if (existLeftFormulaPojoRuleBoolean(modelPojo)) {
            return;
        }
        // 重新设置查询范围
        setExecuterangePojoList(modelPojo);
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }


    // ***************************************************************************************************************
    // ********************************************规则编辑页面公式作业*************************************************
    // ***************************************************************************************************************


    /**
     * 前端调用后端处理更新公式或者函数
     */
    public void frontCallEndUpdateFormulaOrFunction() {
        // The formulas to add come as a JSON list under "formulaPojoListJsonString". Without it,
        // the event does nothing.
        String eventArgsString = args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        String formulaPojoListJsonString = getPageCache().get("formulaPojoListJsonString");
        if (StringUtils.isBlank(formulaPojoListJsonString)) {
            return;
        }

        // 是否存在左式成员
        if (modelPojo.getLeftFormulaPojo() == null) {
            // 清空缓存的公式成员
            getPageCache().remove("formulaPojoListJsonString");
            getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员",
                    "RuleManagePlugin2_3",
                    "epm-eb-formplugin"));
            return;
        }

        // 清空缓存的公式成员
        getPageCache().remove("formulaPojoListJsonString");

        // The cache was cleared above, before parsing, so an empty or failing list cannot be used
        // a second time.
        List<FormulaPojo> addFormulaPojoList = JsonUtils.readValue(formulaPojoListJsonString,
                new TypeReference<List<FormulaPojo>>() {
                });
        if (CollectionUtils.isEmpty(addFormulaPojoList)) {
            return;
        }

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }

        String focusIdString = modelPojo.getFocusIdString();
        if (StringUtils.isBlank(focusIdString)) {
            return;
        }

        List<RuleManageRowPojo> targetRuleManageRowPojoList =
                ruleManageRowPojoList
                        .stream()
                        .filter(ruleManageRowPojo1 -> focusIdString.equals(ruleManageRowPojo1.getIdString()))
                        .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(targetRuleManageRowPojoList)) {
            return;
        }

        RuleManageRowPojo ruleManageRowPojo = targetRuleManageRowPojoList.get(0);
        // 公式列表
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (formulaPojoList == null) {
            formulaPojoList = new ArrayList<>();
            ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
        }

        // 添加在节点之前
        String nextNodeUuidString = modelPojo.getNextNodeUuidString();
        // This uses the same insert-before rule as single members, but adds the whole list and
        // keeps its order. For example, [L, =, A] with A as the next node and [+, B] added gives
        // [L, =, +, B, A].
        if (!CollectionUtils.isEmpty(formulaPojoList) && !StringUtils.isBlank(nextNodeUuidString)) {
            Integer targetFormulaPojoIndexInteger = null;
            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                if (nextNodeUuidString.equals(formulaPojoList.get(i).getUuidString())) {
                    targetFormulaPojoIndexInteger = i;
                    break;
                }
            }
            if (targetFormulaPojoIndexInteger != null && formulaPojoList.get(targetFormulaPojoIndexInteger) != null) {
                formulaPojoList.addAll(targetFormulaPojoIndexInteger, addFormulaPojoList);
                modelPojo.setNextNodeUuidString(nextNodeUuidString);
            } else {
                formulaPojoList.addAll(addFormulaPojoList);
                modelPojo.setNextNodeUuidString(null);
            }
        } else {
            formulaPojoList.addAll(addFormulaPojoList);
            modelPojo.setNextNodeUuidString(null);
        }

        // 检查左式成员是否需要改变
        if (checkLeftFormulaPojoUpdateBoolean(modelPojo, ruleManageRowPojo)) {
            return;
        }

        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }


    // ***************************************************************************************************************
    // ********************************************规则编辑页面成员范围作业*********************************************
    // ***************************************************************************************************************


    /**
     * 公式成员变更一行处理
     */
    public void entryEntityRowChangeUpdate() {
        String eventArgsString = args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        // The cached entry is the grid row the user just edited: its dimension number, member id
        // and number, and whether it is a variable.
        String formulaMembPojoJsonString = getPageCache().get("formulaMembPojoJsonString");

        if (StringUtils.isBlank(formulaMembPojoJsonString)) {
            return;
        }
        // 清空缓存的公式成员
        getPageCache().remove("formulaMembPojoJsonString");

        FormulaMembPojo formulaMembPojo = JsonUtils.readValue(formulaMembPojoJsonString, FormulaMembPojo.class);
        // The uuid cached by showMembRange names the formula in the focused row whose ranges are
        // being edited.
        String currentFormulaPojo = getPageCache().get("currentFormulaPojo");
        String focusIdString = modelPojo.getFocusIdString();
        // 获取当前规则集对应的行
        RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().stream()
                .filter(rowPojo -> focusIdString.equals(rowPojo.getIdString())).findFirst().orElse(null);
        if (ruleManageRowPojo == null) {
            return;
        }
        // 获取此行的业务过程式
        FormulaPojo formulaPojo = ruleManageRowPojo.getFormulaPojoList().stream()
                .filter(rowPojo -> currentFormulaPojo.equals(rowPojo.getUuidString())).findFirst().orElse(null);
        if (formulaPojo == null) {
            return;
        }

        // 科目成员
        Long leftAccountId = null;
        // 是否有科目维度
        String curentDimNumberIdString = getCurentDimNumberId(false);
        // The left account is used to find which dimensions the row's dataset has. It comes from
        // the row's range for non-account dimensions, and from the left formula's main member
        // otherwise.
        if (!RulePageUtils.isAccountDim(curentDimNumberIdString)) {
            // 获取科目成员
            leftAccountId = RuleJsUtils.checkCurrentRowsRangeHasAccountMember(modelPojo, ruleManageRowPojo, getIModelCacheHelper());
        } else {
            leftAccountId = Long.valueOf(modelPojo.getLeftFormulaPojo().getMainMemberIdString());
        }

        // 当前维度
        String curentDimNumber = getCurentDimNumberId(false);
        // 重算展开成员
        if (curentDimNumber.equals(formulaMembPojo.getDimNumber())) {
            // 当前维度取公式成员
            IModelCacheHelper modelCache = getIModelCacheHelper();
            Map<String, Long> viewMap = modelCache.getViewsByBusModel(getBizCtrlRangeId());
            Member member = modelCache.getMember(formulaMembPojo.getDimNumber(),
                    viewMap.get(formulaMembPojo.getDimNumber()), ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
            formulaPojo.setMainMemberIdString(formulaMembPojo.getMemberIdString());
            formulaPojo.setValueString(member.getName());
            formulaPojo.setNumberString(member.getNumber());
        } else {
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                // Any existing entry for the edited dimension is removed first, so each dimension
                // keeps at most one range entry.
                notMainMemberList = notMainMemberList.stream()
                        // 过滤出不同维度
                        .filter(membPojo -> !membPojo.getDimNumber().equals(formulaMembPojo.getDimNumber()))
                        .collect(Collectors.toList());
            } else {
                notMainMemberList = new ArrayList<>(16);
            }
            // 重置当前变化维度的成员范围
            if (StringUtils.isNotEmpty(formulaMembPojo.getMemberIdString())) {
                notMainMemberList.add(formulaMembPojo);
            }
            formulaPojo.setNotMainMemberList(notMainMemberList);
        }

        // This takes the row's existing range entry for the edited dimension, or null.
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList().stream()
                .filter(x -> x.getNumberString().equals(formulaMembPojo.getDimNumber()))
                .collect(Collectors.toList());

        RuleRangePojo ruleRangePojo = LambdaUtils.get(() -> {
            if (CollectionUtils.isNotEmpty(ruleRangePojoList)) {
                return ruleRangePojoList.get(0);
            }
            return null;
        });

        // The dimensions of the left account's dataset decide whether the edited dimension belongs
        // to the row at all.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountId);
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList =
                modelCacheHelper.getDimensionList(member.getDatasetId());

        // 不改变原有的引用
        List<kd.epm.eb.common.cache.impl.Dimension> dimensions = dimensionList.stream()
                .filter(x -> x.getNumber().equals(formulaMembPojo.getDimNumber()))
                .collect(Collectors.toList());
        // 当前行没有该维度的范围时补充一个，供下面判断扩展标识
        ruleRangePojo = LambdaUtils.apply(LambdaUtils.getParamPojo(new Object[]{ruleRangePojo})
                , paramPojo -> {
                    // A missing range entry is created and added to the row only for a real member
                    // of a non-current dimension in the left dataset. Blank numbers, variables,
                    // the current dimension and dimensions outside the dataset return the input
                    // unchanged, which may be null.
                    RuleRangePojo inputRuleRangePojo = paramPojo.get(0);
                    if (StringUtils.isBlank(formulaMembPojo.getNumberString())) {
                        return inputRuleRangePojo;
                    }
                    if (BooleanUtils.isTrue(formulaMembPojo.isVariable())) {
                        return inputRuleRangePojo;
                    }
                    String dimensionNumberString = formulaMembPojo.getDimNumber();
                    // 当前维度
                    if (curentDimNumber.equals(dimensionNumberString)) {
                        return inputRuleRangePojo;
                    }
                    kd.epm.eb.common.cache.impl.Dimension dimension1 =
                            dimensionList.stream().filter(item -> item.getNumber().equals(dimensionNumberString))
                                    .findFirst().orElse(null);
                    if (dimension1 == null) {
                        return inputRuleRangePojo;
                    }
                    if (inputRuleRangePojo == null) {
                        inputRuleRangePojo = new RuleRangePojo();
                        inputRuleRangePojo.setIdString(ObjUtils.getString(dimension1.getId()));
                        inputRuleRangePojo.setNumberString(dimension1.getNumber());
                        inputRuleRangePojo.setNameString(dimension1.getName());
                        // 是否为必填
                        inputRuleRangePojo.setNecessaryBoolean(StringUtils.endsWithAny(dimensionNumberString,
                                SysDimensionEnum.Account.getNumber(),
                                SysDimensionEnum.Metric.getNumber()));
                        ruleManageRowPojo.getRuleRangePojoList().add(inputRuleRangePojo);
                    }
                    return inputRuleRangePojo;
                });

        // 每一行成员范围处理，重新设置扩展标识
        // 跳过当前维度，当前维度一直只有一个成员
        if (!curentDimNumber.equals(formulaMembPojo.getDimNumber())
                && getPlugin().checkLeftExpand(ruleRangePojo, dimensions)
                && StringUtils.isNotBlank(formulaMembPojo.getNumberString())
                && !formulaMembPojo.isVariable()) {
            kd.epm.eb.common.cache.impl.Dimension dimension = getIModelCacheHelper()
                    .getDimension(formulaMembPojo.getDimNumber());
            ruleManageRowPojo.setExpandBoolean(true);
            ruleManageRowPojo.setExpandTipString(
                    ResManager.loadResFormat("维度：%1 存在数据放大风险",
                            "RuleManagePlugin3_3",
                            "epm-eb-formplugin", dimension.getName()));
        } else {
            // 重置当前行扩展标识
            getPlugin().checkExpand(modelPojo, Long.valueOf(getCurentDimNumberId(true)), getModelId(), modelCacheHelper);
        }

        List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();

        // Changing the account range changes which dimensions apply. The grid is rebuilt from the
        // new account, and the formula's ranges are cut down to the new account's dimensions plus
        // Account.
        if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
            rebuildEntryEntity(leftAccountId, formulaPojo, ruleManageRowPojo.getFormulaPojoList().get(0), ruleRangePojo, ruleManageRowPojo);

            // 改变科目维度作业相关处理
            if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                // For example, if the new account lists Entity and Period, entries for Channel are
                // dropped, while Entity, Period and Account are kept.
                List<Dimension> dims = DatasetServiceHelper.getInstance().listDimensionByAccountId(Convert.toLong(formulaMembPojo.getMemberIdString()),
                        getModelId());
                Set<String> dimSet = dims.stream().map(Dimension::getNumber).collect(Collectors.toSet());
                //主表不包含
                dimSet.add(SysDimensionEnum.Account.getNumber());
                //清除无法设置的成员范围
                List<FormulaMembPojo> collect = notMainMemberList
                        .stream()
                        .filter(e -> dimSet.contains(e.getDimNumber()))
                        .collect(Collectors.toList());
                formulaPojo.setNotMainMemberList(collect);
            }
        }

        // The model goes back to the page whichever branch ran.
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }


    // ***************************************************************************************************************
    // ********************************************规则编辑页面函数作业*************************************************
    // ***************************************************************************************************************

    /***
     *  清空成员范围中的设置
     */
    public void clearMemberRange() {
        // Only the grid rows are deleted. The formula's stored ranges in the model are not touched
        // here.
        getModel().deleteEntryData("dimmembentity");
        getView().showTipNotification(ResManager.loadKDString("”成员范围”对应的成员已被删除",
                "RuleErrorInfo_13",
                "epm-eb-formplugin"));
    }


    /**
     * 显示函数编辑页面
     */
    public void showFunctionEditPage() {
        // The edited formula's uuid is cached so that functionChangeUpdate can find and replace it
        // after the dialog closes.
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        FormulaPojo formulaPojo = JsonUtils.readValue(jsonNode.get("formulaPojo"), FormulaPojo.class);
        getPageCache().put("currentFormulaPojo", formulaPojo.getUuidString());
        // The formula is turned into a rule-function object. Its key, name and values fill the
        // dialog parameters below, and the object itself is sent as a Base64-serialized parameter.
        IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(getIModelCacheHelper(), formulaPojo);

        // 公式实体
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        // 设置的是左边的科目所在的数据集
        String focusIdString = modelPojo.getFocusIdString();
        // The function dialog is scoped to the dataset of the row's account, found the same way as
        // in getCurrentDataSetId.
        RuleManageRowPojo currentRule = getCurrentRule(focusIdString, modelPojo);
        // 数据集Id
        Long datasetId = getCurrentDataSetId(modelPojo, currentRule);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("MODELID", getModelId());
        showParameter.setCustomParam("dataset", datasetId);
        showParameter.setCustomParam("bizModelId", getBizCtrlRangeId());
        // The "functionEdit" close callback in the plugin runs after the dialog closes.
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "functionEdit"));
        showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
        // For the IsChild function, the dialog also gets the function's dimension-list value.
        if (ruleFunction.getFunctionName().equals(RuleFunctionEnum.IsChild.getName())) {
            showParameter.setCustomParam("IsChildFunction_dimNum", ruleFunction.getValue(FunctionItemEnum.DIMENSIONLIST.getKey()));
        }
        showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
        showParameter.setCustomParam("mainDimNumber", getCurentDimNumberId(false));

        getView().showForm(showParameter);
    }

    /**
     *  函数变更后替换当前公式
     */
    public void functionChangeUpdate() {
        // 当前的公式实体
        String eventArgsString = args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        // The replacement function comes back under "formulaPojoJsonString", the same key the
        // member-click flow uses, and is removed once read.
        String formulaMembPojoJsonString = getPageCache().get("formulaPojoJsonString");

        if (StringUtils.isBlank(formulaMembPojoJsonString)) {
            return;
        }
        // 清空缓存的公式成员
        getPageCache().remove("formulaPojoJsonString");

        FormulaPojo newFormulaPojo = JsonUtils.readValue(formulaMembPojoJsonString, FormulaPojo.class);
        String currentFormulaPojo = getPageCache().get("currentFormulaPojo");
        // 当前的焦点规则行
        String focusIdString = modelPojo.getFocusIdString();
        // The focus row must exist, because Optional.get throws NoSuchElementException otherwise.
        RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().stream()
                .filter(rowPojo -> focusIdString.equals(rowPojo.getIdString())).findFirst().get();
        // 获取此行的业务过程式,找出来并替换
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // The first formula whose uuid matches the cached one is replaced in place. If none
        // matches, the list is left as it was and the model is still pushed.
        for (int i = 0; i < formulaPojoList.size(); i++) {
            FormulaPojo rowPojo = formulaPojoList.get(i);
            if (currentFormulaPojo.equals(rowPojo.getUuidString())) {
                formulaPojoList.set(i, newFormulaPojo);
                break;
            }
        }
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 前端调用后端处理显示函数新建页面
     */
    public void showFunctionNewPage() {
        String jsonNode = args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode, ModelPojo.class);
        // 第一个公式是否为成员
        Boolean haveFirstMemberFormulaPojoBoolean = LambdaUtils.get(() -> {
            if (modelPojo.getLeftFormulaPojo() == null) {
                return false;
            }
            // 当前的焦点规则行
            String focusIdString1 = modelPojo.getFocusIdString();
            RuleManageRowPojo currentRule1 = getCurrentRule(focusIdString1, modelPojo);

            // 公式列表,没有公式
            if (CollectionUtils.isEmpty(currentRule1.getFormulaPojoList())) {
                return false;
            }
            return "member".equals(currentRule1.getFormulaPojoList().get(0).getTypeString());
        });

        // When that check fails, any cached formula list is removed and a tip asks for the first
        // member.
        if (!haveFirstMemberFormulaPojoBoolean) {
            getPageCache().remove("formulaPojoListJsonString");
            getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员",
                    "RuleManagePlugin2_3",
                    "epm-eb-formplugin"));
            return;
        }

        // 当前的焦点规则行
        String focusIdString = modelPojo.getFocusIdString();
        // The dataset is worked out as for editing, so the new function is scoped to the row's
        // account.
        RuleManageRowPojo currentRule = getCurrentRule(focusIdString, modelPojo);
        // 数据集Id
        Long datasetId = getCurrentDataSetId(modelPojo, currentRule);

        // The function type cached under "functiontype" picks which kind of function the dialog
        // creates. The "functionNew" close callback in the plugin handles the result.
        String functionType = getPageCache().get("functiontype");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("MODELID", getModelId());
        showParameter.setCustomParam("dataset", datasetId);
        showParameter.setCustomParam("bizModelId", getBizCtrlRangeId());
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "functionNew"));
        showParameter.setCustomParam("functionType", functionType);
        showParameter.setCustomParam("mainDimNumber", getCurentDimNumberId(false));

        getView().showForm(showParameter);
    }

}
