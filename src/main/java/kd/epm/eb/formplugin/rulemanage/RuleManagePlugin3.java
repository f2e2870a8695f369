package kd.epm.eb.formplugin.rulemanage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleCachePojo;
import kd.epm.eb.common.rule.edit.RuleManagePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.SelectionPojo;
import kd.epm.eb.common.rule.edit.StylePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.TreeNodeUtils;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.action.RuleButtonJsAction;
import kd.epm.eb.formplugin.rulemanage.action.RuleRangeJsAction;
import kd.epm.eb.formplugin.rulemanage.action.RuleTextJsAction;
import kd.epm.eb.formplugin.rulemanage.callback.RuleCallbackUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicAlertUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.DynamicAlertException;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.DynamicAlertPojo;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @desc 业务规则插件
 */
public class RuleManagePlugin3 extends MainSubAbstractListPlugin implements RowClickEventListener,
        CommonMethod, BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {

    private final static Log log = LogFactory.getLog(RuleManagePlugin3.class);

    /**
     * Serves both as the custom-parameter name for the rule id passed in by the opener and as the
     * model field that initEbRuelManagerCache fills from it. afterCreateNewData treats a non-null
     * value as editing an existing rule set and null as creating a new one.
     */
    public final static String pkid = "pkid";// 页面变量pkid 用于存储业务规则的ID 页面缓存
    /**
     * Key of the main-dimension combo. initDimList builds each item value as the dimension id, a
     * hyphen, then the dimension number, for example "123-Entity", and getCurentDimNumberId splits
     * it at the first hyphen. A change of this field is handled by dimensonPropertyChanged.
     */
    private static final String dimensonList_key = "dimensionlist"; // 维度下拉列表的key
    /**
     * Entry entity whose rows pair a dimension number (dimensionnum) with a displayed member
     * (dimmember) and that member's number (dimmembernum). The F7 and member-selection handlers
     * work on its focused row.
     */
    public final static String dimmembentity = "dimmembentity"; // 分录：维度成员
    /**
     * Tool tree control key. initToolTree caches the serialized tree under this key plus "_cache".
     */
    private static final String TOOLTREE_KEY = "tooltree"; // 工具树的key
    /**
     * Member tree control key. Its serialized tree is cached under "accounttree_cache", the same
     * key that TreeSearchUtil is given for searching and for previous/next navigation.
     */
    private static final String ACCOUNTTREE_KEY = "accounttree"; // 树形控件 账户的key
    /**
     * 数据集展示的树节点以_D结尾
     */
    private static final String DATASET_NODE_SIGN = "_D";

    /**
     * Key of the custom control that hosts the rule editor front end. Every
     * RuleJsUtils.invokeCustom call reaches it through getCustomControl.
     */
    private static final String customControlKey = "examineformultext";

    /**
     * 当前选择的维度编码ID 做了一次缓存
     */
    private String currentDimNumIdString = null;
    /**
     * Same key as dimmembentity.
     */
    public final static String ENTRYENTITY = "dimmembentity"; // 分录：维度成员
    /**
     * Serves as both the constant name and the value of the page-cache key that holds the JSON of
     * read-only rows. afterCreateNewData writes it only when such rows exist, and saveModelPojo
     * reads the same literal to protect those rows.
     */
    public final static String readOnlyRuleManageRowPojoListJsonString = "readOnlyRuleManageRowPojoListJsonString";

    /**
     * Result of loading the rule set in afterCreateNewData. It is reset to null first, so it stays
     * empty for a new rule. saveModelPojo builds its own local object of the same name instead of
     * using this field.
     */
    public RuleAuditPojo ruleAuditPojo;

    /**
     * Builds the form state when the page opens. It requires a model id and loads the rules for
     * pkid, or builds an empty model, then runs the data-expansion check. It caches the model and
     * RuleCachePojo, fills the controls and finally pushes the model to the front end.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Must run first: it puts MODELID into the page cache, which the read below and getModelId
        // parse, and it throws when the opener passed no model.
        initEbRuelManagerCache();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long bizmodelIdLong = ObjUtils.getLong(customParams.get("bizModelId"));
        Long pkidLong = ObjUtils.getLong(customParams.get("pkid"));
        Long maindimensionidLong = null;
        RuleCachePojo ruleCachePojo = new RuleCachePojo();
        // Read back from the page cache entry just written. RuleCachePojo carries this model id
        // and the business model id into later events.
        Long modelIdLong = ObjUtils.getLong(getPageCache().get("MODELID"));
        ruleCachePojo.setModelIdLong(modelIdLong);
        ruleCachePojo.setBizCtrlRangeIdLong(bizmodelIdLong);
        // The same helper is handed to RuleManageQueryOp and checkExpand, so both resolve
        // dimensions and members from one model cache.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId(), true);
        ruleAuditPojo = null;
        ModelPojo modelPojo;
        // The paging buttons start hidden. They are shown below only when an existing rule set has
        // more rows than RuleUtils.START_PAGE_SIZE_INTEGER.
        getView().setVisible(false, "previous_page", "next_page");
        if (pkidLong != null) {
            // 修改业务规则时
            RuleManageQueryOp ruleManageQueryOp = new RuleManageQueryOp(modelCacheHelper, ruleCachePojo);
            // A KDBizException is rethrown unchanged so its message reaches the user, while any
            // other failure is wrapped in RuntimeException.
            try {
                ruleAuditPojo = ruleManageQueryOp.setModelPojo(pkidLong);
            } catch (KDBizException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
            modelPojo = ruleAuditPojo.getModelPojo();
            // The expansion check runs only when loading reported no entries in
            // getRuleErrorPojoMap. When there are entries it is skipped and the alert further down
            // lists them instead.
            if (MapUtils.isEmpty(ruleAuditPojo.getRuleErrorPojoMap())) {
                maindimensionidLong = ruleAuditPojo.getMaindimensionidLong();
                checkExpand(modelPojo, maindimensionidLong, modelIdLong, modelCacheHelper);

            }
            // Saved numbers end with an auto-increment segment added in saveModelPojo, and
            // getShowNumberString drops it, so "Account:A001:7" is shown as "Account:A001".
            getModel().setValue("number", getShowNumberString(ruleAuditPojo.getNumber()));
            getModel().setValue("name", ruleAuditPojo.getName());
            maindimensionidLong = ruleAuditPojo.getMaindimensionidLong();
            // The full model is cached before the paging step trims its row list, and the lambda
            // writes the cache again while the list is still full. The page cache therefore keeps
            // every rule, and saveModelPojo merges the edited page back into it.
            CacheUtils.put(getPageCache(), ModelPojo.class.getName(), modelPojo);
            // 规则数超过一页时才显示前一页和后一页
            LambdaUtils.run(() -> {
                if (modelPojo.getRuleManageRowPojoList().size() <= RuleUtils.START_PAGE_SIZE_INTEGER) {
                    return;
                }
                getView().setVisible(true, "previous_page", "next_page");
                // The page is built around the row whose id matches pkid. If no row matches, the
                // buttons stay visible, but paging is not switched on and the full list is sent.
                RuleManageRowPojo ruleManageRowPojo =
                        modelPojo.getRuleManageRowPojoList().stream().filter(item -> item.getIdString().equals(ObjUtils.getString(pkidLong))).findFirst()
                                .orElse(null);
                if (ruleManageRowPojo == null) {
                    return;
                }
                // This flag reaches the page cache only when ruleCachePojo is stored after both
                // branches. Setting it after that store would be lost.
                ruleCachePojo.setPageBoolean(Boolean.TRUE);
                CacheUtils.put(getPageCache(), ModelPojo.class.getName(), modelPojo);
                // Only the page that contains the opened rule goes to the front end. The list on
                // the model object is replaced after caching, so the front end and the cache hold
                // different row lists from here on.
                List<RuleManageRowPojo> frontShowRuleManageRowPojoList =
                        RuleUtils.getTargetRuleManageRowPojoList(ruleManageRowPojo, modelPojo.getRuleManageRowPojoList());
                modelPojo.setRuleManageRowPojoList(frontShowRuleManageRowPojoList);
            });

        } else {
            // New rule: an empty model for this model and business model, with Account as its main
            // dimension. maindimensionidLong stays null, so initDimList later selects the Account
            // combo item.
            modelPojo = RuleJsUtils.getEmptyModelPojo(getModelId(), bizmodelIdLong,
                    SysDimensionEnum.Account.getNumber());
            CacheUtils.put(getPageCache(), ModelPojo.class.getName(), modelPojo);
            getModel().setValue("number", ResManager.loadResFormat("系统默认生成", "RuleManagePlugin3_0", "epm-eb-formplugin"));
        }
        // 存在错误需要给与提示
        RuleAuditPojo finalRuleAuditPojo = ruleAuditPojo;
        LambdaUtils.run(() -> {
            if (finalRuleAuditPojo == null) {
                return;
            }
            // One message per detected problem. When there are any, saving is disabled by hiding
            // both save buttons, and the messages appear one per line in a dynamic alert.
            List<String> tipNotificationStringList = RuleUtils.getTipNotificationStringList(finalRuleAuditPojo.getRuleErrorPojoMap());
            if (CollectionUtils.isEmpty(tipNotificationStringList)) {
                return;
            }
            getView().setVisible(false, "barsave", "barcontinuenew");
            DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
            dynamicAlertPojo.setTitleString(
                    ResManager.loadKDString("维度及维度成员检测结果", "RuleManageQueryOp_9", "epm-eb-formplugin"));
            dynamicAlertPojo.setMessageString(String.join("\n", tipNotificationStringList));
            DynamicAlertUtils.openDynamicAlert(getView(), dynamicAlertPojo);
        });
        // 设置只读的属性
        List<RuleManageRowPojo> readOnlyRuleManageRowPojoList =
                modelPojo.getRuleManageRowPojoList().stream().filter(item -> Boolean.TRUE.equals(item.getReadOnlyBoolean())).collect(Collectors.toList());
        // Rows flagged read-only are kept as JSON. saveModelPojo uses them to refuse their
        // deletion and to overwrite any front-end edits to them with these originals.
        if (CollectionUtils.isNotEmpty(readOnlyRuleManageRowPojoList)) {
            CacheUtils.put(getPageCache(), readOnlyRuleManageRowPojoListJsonString,
                    JsonUtils.getJsonString(readOnlyRuleManageRowPojoList));
        }

        // Stored after both branches, so later events see the paging flag and the model and
        // business model ids.
        CacheUtils.put(getPageCache(), RuleCachePojo.class.getName(), ruleCachePojo);

        // The order matters. initBizModel fills the bizmodel field that getBizCtrlRangeId reads,
        // initDimList selects the combo value that getCurentDimNumberId parses, and
        // initDimMemberTree needs both. The model goes to the front end last, once the controls
        // are ready.
        initBizModel();
        initDimList(maindimensionidLong);   // 初始化维度下拉框
        buildEntryentity();                 // 构建界面实体
        setCanSave();
        initToolTree();                     // 初始化工具树
        initDimMemberTree();                // 初始化维度成员树
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 检查是否面临数据放大
     *
     * @param modelPojo
     */
    public void checkExpand(ModelPojo modelPojo, Long maindimensionidLong,
                            long modelId, IModelCacheHelper modelCacheHelper) {
        // For each rule row, records whether the rule risks multiplying data and keeps a message
        // that names the dimension concerned. The left Account member comes from the model's left
        // formula when Account is the main dimension, otherwise from the first member of the row's
        // Account range. Each formula item is then checked on the left side with checkLeftExpand
        // and on the right side with checkRightExpand, using the dimensions of the dataset that
        // the relevant Account member belongs to.
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            // Every row is skipped when the model has no left formula, because in the Account case
            // the left Account member is read from it.
            if (modelPojo.getLeftFormulaPojo() == null) {
                continue;
            }

            boolean expandBoolean = false;
            String msg = "";
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            String leftAccountMemberNumberString = null;
            Dimension dimension = modelCacheHelper.getDimension(maindimensionidLong);
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                leftAccountMemberNumberString = modelPojo.getLeftFormulaPojo().getNumberString();
            } else {
                // 获取左侧账户成员
                List<RuleRangePojo> ruleRangePojos =
                        ruleRangePojoList.stream().filter(x -> SysDimensionEnum.Account.getNumber()
                                .equals(x.getNumberString())).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(ruleRangePojos)) {
                    List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojos.get(0).getRuleRangMemberPojoList();
                    if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
                        leftAccountMemberNumberString = ruleRangMemberPojoList.get(0).getNumberString();
                    }
                }
            }

            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // Ranges are keyed by dimension number. Two ranges with the same number make
            // Collectors.toMap throw IllegalStateException.
            Map<String, RuleRangePojo> RuleRangeMap = ruleRangePojoList.stream().collect(Collectors.toMap(RuleRangePojo::getNumberString, x -> x));
            // expandBoolean and msg are not reset for each range. Once a range raises the flag it
            // stays set for the row, while msg holds the last dimension found. The row is updated
            // at the end of every range pass.
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                String leftNumberString = ruleRangePojo.getNumberString();
                String rightAccountMemberNumberString = null;
                for (FormulaPojo formulaPojo : formulaPojoList) {
                    // 校验左侧维度成员影响放大的情况
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    // Left side: non-main members in a formula item fix other dimensions. Without
                    // a left Account member, the Account dimension itself is reported, and the
                    // break ends the formula loop for this range.
                    if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                        if (StringUtils.isBlank(leftAccountMemberNumberString)) {
                            expandBoolean = true;
                            Dimension dimension1 = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
                            msg = ResManager.loadResFormat("维度：%1 存在数据放大风险", "RuleManagePlugin3_3", "epm-eb-formplugin",
                                    dimension1.getName());
                            break;
                        }
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountMemberNumberString);
                        // Only dimensions in the dataset of the left Account member count. Each
                        // non-variable member is tested against the row's range for its dimension,
                        // and the first risky one ends the member loop, not the formula loop.
                        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(member.getDatasetId());
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            List<Dimension> dimensions =
                                    dimensionList.stream().filter(x -> x.getNumber().equals(formulaMembPojo.getDimNumber())).collect(Collectors.toList());
                            RuleRangePojo rightRuleRange = RuleRangeMap.get(formulaMembPojo.getDimNumber());
                            if (!formulaMembPojo.isVariable()) {
                                if (checkLeftExpand(rightRuleRange, dimensions)) {
                                    expandBoolean = true;
                                    Dimension dimension1 = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    msg = ResManager.loadResFormat("维度：%1 存在数据放大风险", "RuleManagePlugin3_3", "epm-eb-formplugin",
                                            dimension1.getName());
                                    break;
                                }
                            }
                        }
                    }
                    // The right-side Account member is the formula item itself when Account is the
                    // main dimension. Otherwise it is the first Account entry among the item's
                    // non-main members, falling back to the left member. In the non-Account case,
                    // a value found for an earlier item carries over to later items.
                    if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                        rightAccountMemberNumberString = formulaPojo.getNumberString();
                    } else {
                        if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                            List<FormulaMembPojo> formulaMembPojos =
                                    notMainMemberList.stream().filter(x -> SysDimensionEnum.Account.getNumber()
                                            .equals(x.getDimNumber())).collect(Collectors.toList());
                            if (CollectionUtils.isNotEmpty(formulaMembPojos)) {
                                rightAccountMemberNumberString = formulaMembPojos.get(0).getNumberString();
                            }
                        }
                    }
                    if (StringUtils.isBlank(rightAccountMemberNumberString)) {
                        rightAccountMemberNumberString = leftAccountMemberNumberString;
                    }
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rightAccountMemberNumberString);
                    // A right member that cannot be found skips this formula item.
                    if (member == null) {
                        continue;
                    }
                    List<Dimension> dimensionList = modelCacheHelper.getDimensionList(member.getDatasetId());
                    List<Dimension> dimensions =
                            dimensionList.stream().filter(x -> x.getNumber().equals(leftNumberString)).collect(Collectors.toList());
                    // When the right member's dataset lacks this range's dimension, the range is
                    // risky only if checkRightExpand finds it can cover more than one member. The
                    // first hit ends the formula loop.
                    if (CollectionUtils.isEmpty(dimensions)) {
                        if (checkRightExpand(ruleRangePojo)) {
                            expandBoolean = true;
                            msg = ResManager.loadResFormat("维度：%1 存在数据放大风险", "RuleManagePlugin3_3", "epm-eb-formplugin",
                                    ruleRangePojo.getNameString());
                            break;
                        }
                    }
                }
                ruleManageRowPojo.setExpandBoolean(expandBoolean);
                ruleManageRowPojo.setExpandTipString(msg);
            }
        }

    }

    /**
     * Decides whether a left-side range can select more than one member. With no range, it is
     * risky only if the dataset has that dimension, and an empty member list is risky. A single
     * ONLY entry is safe unless it is a property-value entry that MemberPropCache maps to two or
     * more members. Anything else, such as two entries or a range type other than ONLY, is risky.
     * Example: one ONLY entry with propBoolean true that matches three members returns true.
     */
    public Boolean checkLeftExpand(RuleRangePojo ruleRangePojo,
                                   List<Dimension> dimensions) {
        if (ruleRangePojo == null) {
            return CollectionUtils.isNotEmpty(dimensions);
        }
        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return true;
        }
        if (ruleRangMemberPojoList.size() <= 1 && RangeEnum.ONLY.getNumber().equals(ruleRangMemberPojoList.get(0).getRangEnumNumberString())) {
            for (RuleRangMemberPojo rulerangmemberpojo : ruleRangMemberPojoList) {
                if (Boolean.TRUE.equals(rulerangmemberpojo.getPropBoolean())) {
                    List<Member> memberList = MemberPropCache.getMembersByPropValues(getModelId(),
                            ruleRangePojo.getNumberString(),
                            rulerangmemberpojo.getPropRuleRangMemberPojo().getNumberString(),
                            rulerangmemberpojo.getNumberString());
                    if (memberList != null && memberList.size() > 1) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same test as checkLeftExpand for a single ONLY entry and for every other shape, but here a
     * missing range or an empty member list counts as safe and returns false.
     */
    public boolean checkRightExpand(RuleRangePojo ruleRangePojo) {
        if (ruleRangePojo == null) {
            return false;
        }
        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return false;
        }
        if (ruleRangMemberPojoList.size() <= 1 && RangeEnum.ONLY.getNumber().equals(ruleRangMemberPojoList.get(0).getRangEnumNumberString())) {
            for (RuleRangMemberPojo rulerangmemberpojo : ruleRangMemberPojoList) {
                if (Boolean.TRUE.equals(rulerangmemberpojo.getPropBoolean())) {
                    List<Member> memberList = MemberPropCache.getMembersByPropValues(getModelId(), ruleRangePojo.getNumberString(), rulerangmemberpojo.getPropRuleRangMemberPojo().getNumberString(),
                            rulerangmemberpojo.getNumberString());
                    if (memberList != null && memberList.size() > 1) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 展示的编码数字需要把最后一个配置项去掉
     * @param numberString
     * @return
     */
    public static String getShowNumberString(String numberString) {
        // Drops the last colon-separated segment. "Account:A001:12" becomes "Account:A001", and a
        // single segment such as "R1" becomes an empty string. Blank input comes back unchanged,
        // and so does a string made only of colons, which split turns into an empty array.
        if (StringUtils.isNotBlank(numberString)) {
            String[] itemNumberStringArray = numberString.split(":");
            if (ArrayUtils.isNotEmpty(itemNumberStringArray)) {
                return String.join(":", ArrayUtils.subarray(itemNumberStringArray, 0,
                        itemNumberStringArray.length - 1));
            }
        }
        return numberString;
    }

    /**
     * Requires the MODELID custom parameter; without it both save buttons are hidden and a
     * KDBizException stops form creation. The value is stored as a string because getModelId
     * parses it back with Long.parseLong.
     */
    private void initEbRuelManagerCache() {
        Object model = this.getView().getFormShowParameter().getCustomParam("MODELID");
        if (model == null) {
            getView().setVisible(false, "barsave", "barcontinuenew");
            throw new KDBizException(ResManager.loadKDString("请在父页面选择体系", "RuleManagePlugin2_70", "epm-eb-formplugin"));
        }
        // 1 存储 model 的值
        this.getPageCache().put("MODELID", model.toString());
        Object pkidObject = this.getView().getFormShowParameter().getCustomParam(RuleManagePlugin3.pkid);
        if (pkidObject != null) {
            this.getModel().setValue(RuleManagePlugin3.pkid, pkidObject);
        }
    }

    /**
     * Resolves the business model from the bizModelId parameter or, failing that, from the
     * business model that owns the datasetId parameter, and stores it in the bizmodel field. With
     * neither it throws, so later calls to getBizCtrlRangeId see a real id.
     */
    private void initBizModel() {
        Long bizModelIdLong = ObjUtils.getLong(getView().getFormShowParameter().getCustomParam("bizModelId"));
        if (bizModelIdLong == null) {
            Long dataSetIdLong = ObjUtils.getLong(getView().getFormShowParameter().getCustomParam("datasetId"));
            if (dataSetIdLong != null) {
                DynamicObject bizModelObj = DatasetServiceHelper.getBusModelObjByDataset(dataSetIdLong);
                if (bizModelObj != null) {
                    bizModelIdLong = bizModelObj.getLong("id");
                }
            }
        }
        if (bizModelIdLong == null) {
            throw new KDBizException(
                    ResManager.loadKDString("获取业务模型失败", "RuleManagePlugin2_69", "epm-eb-formplugin"));
        }
        getModel().setValue("bizmodel", bizModelIdLong);
    }

    /**
     * 初始化维度下拉列表
     *
     * @param maindimensionidLong 编辑状态下，设置选择的维度
     */
    private void initDimList(Long maindimensionidLong) {
        // Lists the business model's dimensions, except BudgetPeriod, as combo items whose value
        // is the id, a hyphen and the number. The selection prefers the given main dimension, then
        // Account, then the first item. With no dimensions nothing is selected, and
        // getCurentDimNumberId will throw later.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<ComboItem> comboItemList = new ArrayList<>(16);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(getBizCtrlRangeId());
        ComboItem maindimensionComboItem = null;
        ComboItem accountComboItem = null;
        for (Dimension dimension : dimensionList) {
            // 排除掉预算期间这个维度
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                continue;
            }
            ComboItem comboItem = new ComboItem(new LocaleString(dimension.getName()), dimension.getId() + "-" + dimension.getNumber());
            comboItemList.add(comboItem);
            if (maindimensionidLong != null && maindimensionidLong.equals(dimension.getId())) {
                maindimensionComboItem = comboItem;
            }
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                accountComboItem = comboItem;
            }
        }
        ComboEdit comboEdit = (ComboEdit) getControl(RuleManagePlugin3.dimensonList_key);
        comboEdit.setComboItems(comboItemList);
        if (maindimensionComboItem != null) {
            getModel().setValue(RuleManagePlugin3.dimensonList_key, maindimensionComboItem.getValue());
        } else if (accountComboItem != null) {
            getModel().setValue(RuleManagePlugin3.dimensonList_key, accountComboItem.getValue());
        } else if (comboItemList.size() > 0) {
            getModel().setValue(RuleManagePlugin3.dimensonList_key, comboItemList.get(0).getValue());
        }
    }

    /**
     * 构建界面实体
     */
    private void buildEntryentity() {
        // Hides the ten user-defined dimension controls; the controls listed in getbaseDimension
        // are left as they are.
        getView().setVisible(Boolean.FALSE, getDefDimension());
    }

    /**
     * Control keys of the ten user-defined dimension slots. registerListener also registers clicks
     * on them.
     */
    public String[] getDefDimension() {
        return new String[]{"dimuserdefined1", "dimuserdefined2", "dimuserdefined3", "dimuserdefined4",
                "dimuserdefined5", "dimuserdefined6", "dimuserdefined7",
                "dimuserdefined8", "dimuserdefined9", "dimuserdefined10"};
    }

    /**
     * 如果是查询状态，界面格式化展示
     */
    private void setCanSave() {
        // 是查询状态时，不显示保存、连续新增按钮
        if (isReadOnly()) {
            getView().setVisible(Boolean.FALSE, "barsave", "barcontinuenew");
        }
    }

    /**
     * Only the presence of the isreadonly key counts, so a parameter whose value is false also
     * makes the form read-only.
     */
    private boolean isReadOnly() {
        return this.getView().getFormShowParameter().getCustomParams().containsKey("isreadonly");
    }

    /**
     * Builds the tool tree breadth-first, starting from a root whose id is the empty string. Each
     * dequeued node's id is the parent key passed to ToolEnum.getToolsByParentKey, and every child
     * is opened and queued until no node has children left. The finished tree is added to the
     * control and cached as JSON.
     */
    private void initToolTree() {
        /* 创建根节点 */
        TreeNode rootNode = new TreeNode(null, "", "root");
        rootNode.setIsOpened(true);
        /* 构建树 */
        Queue<TreeNode> queue = new LinkedList<>();
        queue.add(rootNode);
        while (!queue.isEmpty()) {
            TreeNode pNode = queue.poll();
            String parentKey = pNode.getId();
            List<ToolEnum> toolEnums = ToolEnum.getToolsByParentKey(parentKey);
            if (!toolEnums.isEmpty()) {
                for (ToolEnum toolEnum : toolEnums) {
                    TreeNode childNode = new TreeNode(parentKey, toolEnum.getKey(), toolEnum.getName());
                    childNode.setIsOpened(true);
                    pNode.addChild(childNode);
                    queue.add(childNode);
                }
            }
        }

        TreeView toolTree = this.getControl(RuleManagePlugin3.TOOLTREE_KEY);
        toolTree.addNode(rootNode);

        getOrCacheTreeNode(RuleManagePlugin3.TOOLTREE_KEY, rootNode);
    }

    /**
     * Rebuilds the member tree for the current main dimension, using the business model's view of
     * that dimension. Account gets dataset grouping from buildAccountTree, and any other dimension
     * gets its root member with the full subtree. The old nodes are removed first. After the new
     * tree is added, the search cache is cleared and the tree is cached, so search and
     * previous/next use it. The label above the tree shows the dimension name.
     */
    private void initDimMemberTree() {
        Long bizModelId = getBizCtrlRangeId();
        TreeNode rootNode = new TreeNode(null, "", "root");
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(Long.parseLong(getCurentDimNumberId(true))));
        Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizModelId, dimension.getNumber());
        Member rootMember = modelCacheHelper.getMember(dimension.getNumber(), viewId,
                dimension.getNumber());
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            buildAccountTree(rootNode, bizModelId, rootMember);
        } else {
            TreeNode treeNode = buildTreeNode(rootMember, rootNode.getId());
            rootNode.addChild(treeNode);
        }
        rootNode.setIsOpened(true);
        TreeView accountTree = this.getControl(RuleManagePlugin3.ACCOUNTTREE_KEY);
        accountTree.deleteAllNodes();
        // 此处增加过滤,仅展示审计追踪下的预算占用
        LambdaUtils.run(() -> {
            // For AuditTrail only, the tree is passed to TreeNodeUtils.filter with the id of the
            // root's BudgetOccupation child. Without that child the tree stays whole.
            if (!SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                return;
            }
            List<Member> childrenMemberList = rootMember.getChildren();
            if (CollectionUtils.isEmpty(childrenMemberList)) {
                return;
            }
            Member budgetOccupationMember =
                    childrenMemberList.stream().filter(item -> "BudgetOccupation".equals(item.getNumber())).findFirst()
                            .orElse(null);
            if (budgetOccupationMember == null) {
                return;
            }
            Set<String> filterIdStringSet = new LinkedHashSet<>(16);
            filterIdStringSet.add(ObjUtils.getString(budgetOccupationMember.getId()));
            TreeNodeUtils.filter(rootNode, filterIdStringSet);
        });
        accountTree.addNode(rootNode);
        // Direct children are opened after addNode, and the cached copy written below includes
        // these flags.
        List<TreeNode> childrenTreeNodeList = rootNode.getChildren();
        if (CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
            for (TreeNode treeNode : childrenTreeNodeList) {
                treeNode.setIsOpened(true);
            }
        }

        // 清理搜索缓存后重新缓存树
        TreeSearchUtil.clearSearchPageCache(getPageCache(),
                new TreeSearchUtil.TreeSearchParam(ACCOUNTTREE_KEY, "accounttree_cache"));
        getOrCacheTreeNode(RuleManagePlugin3.ACCOUNTTREE_KEY, rootNode);
        Label label = getControl("labelap1");
        label.setText(dimension.getName());
    }

    /**
     * Groups the Account root's direct children by dataset, keeping only datasets of the business
     * model, and records the smallest member seq for each dataset. Datasets are ordered by that
     * smallest seq and become nodes with the id datasetId plus "_D", each holding its members
     * sorted by seq with their full subtrees. Example: A(ds 10, seq 3), B(ds 20, seq 1) and C(ds
     * 10, seq 2) give dataset 20 first with B, then dataset 10 with C and A.
     */
    private void buildAccountTree(TreeNode rootTreeNode, Long bizModelIdLong, Member rootAccountMember) {
        Map<Long, List<Member>> dataSetMemberMap = new HashMap<>(16);
        Map<Long, Integer> dataSetIdMinMemberSeqMap = new HashMap<>(16);
        // With no business model (null or 0) or no children, the maps stay empty and the method
        // adds nothing.
        if (bizModelIdLong != null && !bizModelIdLong.equals(0L) && rootAccountMember.getChildren() != null) {
            List<Long> dataSetIdLongList =
                    DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            for (Member member : rootAccountMember.getChildren()) {
                if (!dataSetIdLongList.contains(member.getDatasetId())) {
                    // 排除不在业务模型下的，只要数据集在模型下的账户都需要展示
                    continue;
                }
                dataSetMemberMap.computeIfAbsent(member.getDatasetId(), k -> new ArrayList<>(16)).add(member);
                // Keeps the smallest seq seen for each dataset; an equal or larger seq leaves it
                // unchanged.
                Integer minMemberSeqInteger = dataSetIdMinMemberSeqMap.get(member.getDatasetId());
                if (minMemberSeqInteger != null && minMemberSeqInteger <= member.getSeq()) {
                    continue;
                }
                dataSetIdMinMemberSeqMap.put(member.getDatasetId(), member.getSeq());
            }
        }
        String selectFieldArrayString = "id,name,number";
        // Dataset names come from eb_dataset, keyed by the id string. The DataSet is closed in
        // finally even if mapping fails. An empty result returns without adding nodes.
        DataSet dataSet = QueryServiceHelper.queryDataSet("getdataset",
                "eb_dataset", selectFieldArrayString, (new QFilter(
                        "id", "in", dataSetMemberMap.keySet())).toArray(),
                null);
        Map<String, Map<String, Object>> columnMap;
        try {
            columnMap = DbUtils.getColumnMap(dataSet, selectFieldArrayString,
                    "id");
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        if (MapUtils.isEmpty(columnMap)) {
            return;
        }
        //先排序
        List<Long> dataSetIdLongList = dataSetIdMinMemberSeqMap.entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).collect(Collectors.toList());
        // In the new form, every dataset node shows the Account dimension's number and Chinese
        // name instead of its dataset name.
        String rootNodeText = isNewEbForm()
                ? SysDimensionEnum.Account.getNumber() + " " + SysDimensionEnum.Account.getChineseName()
                : null;
        for (Long dataSetIdLong : dataSetIdLongList) {
            Map<String, Object> map = columnMap.get(ObjUtils.getString(dataSetIdLong));
            TreeNode dataSetTreeNode =
                    new TreeNode(rootTreeNode.getId(), dataSetIdLong + DATASET_NODE_SIGN,
                            rootNodeText == null ? ObjUtils.getString(map.get("name")) : rootNodeText);
            dataSetTreeNode.setIsOpened(true);
            //数据集节点加入到根节点中
            rootTreeNode.addChild(dataSetTreeNode);
            List<Member> memberList = dataSetMemberMap.get(dataSetIdLong);
            if (CollectionUtils.isEmpty(memberList)) {
                continue;
            }
            //将同一数据集下的按照seq进行升序排序
            memberList =
                    memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(
                            Collectors.toList());
            for (Member member : memberList) {
                //给数据集节点加入节点
                dataSetTreeNode.addChild(buildTreeNode(member, dataSetTreeNode.getId()));
            }
        }
    }


    /**
     * Recursively mirrors a member and all its descendants. The node id is the member id, the text
     * is the number and name separated by a space, and children are sorted by seq. The recursion
     * goes as deep as the member hierarchy.
     */
    private TreeNode buildTreeNode(Member parentMember, String parentIdString) {
        TreeNode treeNode = new TreeNode(parentIdString, String.valueOf(parentMember.getId()),
                parentMember.getNumber() + " " + parentMember.getName());
        List<Member> memberList = parentMember.getChildren();
        if (CollectionUtils.isEmpty(memberList)) {
            return treeNode;
        }
        memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
        for (Member member : memberList) {
            treeNode.addChild(buildTreeNode(member, treeNode.getId()));
        }
        return treeNode;
    }

    /**
     * 缓存树
     *
     * @param treeKeyString
     * @param treeNode
     */
    private TreeNode getOrCacheTreeNode(String treeKeyString, TreeNode treeNode) {
        // Given a node, writes it as JSON under treeKey plus "_cache" and returns null. Given
        // null, returns the cached tree, or null when nothing is cached. In this class it is
        // called only with a node, to store it.
        if (treeNode == null) {
            // 先从缓存中获取
            String cacheString = getPageCache().get(treeKeyString + "_cache");
            if (cacheString != null) {
                return SerializationUtils.fromJsonString(cacheString, TreeNode.class);
            }
        } else {
            getPageCache().put(treeKeyString + "_cache", SerializationUtils.toJsonString(treeNode));
        }
        return null;
    }

    /**
     * 得到当前的维度
     *
     * @param dimIdOrNumberBoolean true表示获取维度的ID,false表示获取维度的编码
     * @return
     */
    public String getCurentDimNumberId(boolean dimIdOrNumberBoolean) {
        // Reads the combo value on first use and keeps it in currentDimNumIdString, so later calls
        // on the same instance return it without rereading the combo. The value is split at the
        // first hyphen: "123-Entity" gives "123" for true and "Entity" for false. With no combo
        // value it throws KDBizException.
        if (currentDimNumIdString == null) {
            // 第一次调用，从界面上读取显示的值，比如：2043450972228403200-Entity
            currentDimNumIdString = (String) this.getValue(RuleManagePlugin3.dimensonList_key, null);
            if (currentDimNumIdString == null) {
                throw new KDBizException(
                        ResManager.loadKDString("获取当前维度失败", "RuleManagePlugin2_91", "epm-eb-formplugin"));
            }
        }
        if (dimIdOrNumberBoolean) {
            return currentDimNumIdString.substring(0, currentDimNumIdString.indexOf("-"));
        } else {
            return currentDimNumIdString.substring(currentDimNumIdString.indexOf("-") + 1);
        }
    }

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Both trees share treeNodeClick, which tells them apart by control key. The search box
        // feeds search, and the tab control is registered for tabSelected.
        super.registerListener(e);
        // 将此页面需要监听的事件注册在此方法内
        addItemClickListeners("toolbarap", "advcontoolbarap21");
        addClickListeners("range", "condition_dimrange", "dimmember",
                "searchbefore", "searchnext");
        // 添加维度监听。
        addClickListeners(getbaseDimension());
        addClickListeners(getDefDimension());
        TreeView treeView = (TreeView) this.getControl(RuleManagePlugin3.ACCOUNTTREE_KEY);
        treeView.addTreeNodeClickListener(this);
        treeView = (TreeView) this.getControl(RuleManagePlugin3.TOOLTREE_KEY);
        treeView.addTreeNodeClickListener(this);
        Search search = (Search) this.getControl("searchap");
        search.addEnterListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    public String[] getbaseDimension() {
        return new String[]{"dimaccount", "dimmetric", "dimentity",
                "dimbudgetperiod", "dimversion", "dimcurrency",
                "dimaudittrail", "diminternalcompany", "dimdatatype",
                "dimchangetype"};

    }


    /**
     * Save, exit and most rule-set buttons only ask the front end for its current model under an
     * action name; the real work happens when customEvent receives that name. savedBoolean is
     * cleared for newrule, delrule, copyrule and paging, so that barexit no longer skips its
     * version check afterwards.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();
        switch (itemKeyString) {
            case "barsave":
                // 保存
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "saveModelPojo");
                break;
            case "barcontinuenew":
                // 连续新增
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "barcontinuenew");
                break;
            // In read-only mode nothing can be saved, so exit closes at once instead of going
            // through barexit.
            case "barexit":
                // 退出
                if (isReadOnly()) {
                    // 查询状态可以直接关闭
                    getView().close();
                    return;
                }
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "barexit");
                break;
            case "newrule":
                CacheUtils.setBoolean(getPageCache(), "savedBoolean", false);
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "newrule");
                break;
            case "delrule":
                CacheUtils.setBoolean(getPageCache(), "savedBoolean", false);
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "delrule");
                break;
            case "copyrule":
                CacheUtils.setBoolean(getPageCache(), "savedBoolean", false);
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "copyrule");
                break;
            case "btn_shownumber":
            case "btn_showname":
            case "btn_shownumname":
                // The button key maps to an enum name: "btn_shownumname" becomes "NUMNAME" and
                // "btn_showname" becomes "NAME". The showtype field then holds that enum's value,
                // which showtypeFunction maps back.
                String shonTypeNameString = itemKeyString.replaceAll("btn_show", "").toUpperCase();
                ShowTypeEnum showTypeEnum = ShowTypeEnum.valueOf(shonTypeNameString);
                getModel().setValue("showtype", showTypeEnum.getValue());
                Map<String, Object> parmMap = new HashMap<>();

                // The btn_showtype caption is rewritten with a Chinese text and an English text
                // chosen by the display type.
                Map<String, Object> languageMap = new HashMap<>();
                languageMap.put("zh_CN", ResManager.loadResFormat("显示%1", "RuleManagePlugin2_90", "epm-eb-formplugin",
                        showTypeEnum.getName()));
                if (ShowTypeEnum.NAME == showTypeEnum) {
                    languageMap.put("en_US", "Display Name");
                } else if (ShowTypeEnum.NUMBER == showTypeEnum) {
                    languageMap.put("en_US", "Display Code");
                } else if (ShowTypeEnum.NUMNAME == showTypeEnum) {
                    languageMap.put("en_US", "Display Code Name");
                }
                parmMap.put("text", languageMap);
                getView().updateControlMetadata("btn_showtype", parmMap);
                // The front end is then asked for its model, so that showtypeFunction can store
                // the display type in it.
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "showtypeFunction");
                break;
            case "previous_page":
                CacheUtils.setBoolean(getPageCache(), "savedBoolean", false);
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "previous_page");
                break;
            case "next_page":
                CacheUtils.setBoolean(getPageCache(), "savedBoolean", false);
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "next_page");
                break;
            case "btn_test":
                LambdaUtils.run(() -> {
                    List<Long> ruleAutoIncrementNumberLongList = RuleUtils.getRuleAutoIncrementNumberLongList(123L, 3);
                    log.info("number", ruleAutoIncrementNumberLongList);
                });
                break;
            default:
                break;
        }

    }


    /**
     * @param formIdString  新增页面的formid
     * @param captionString 页面显示标题
     */
    private void showForm(String formIdString, String captionString) {
        // Opens a fresh rule form in a new main tab, passing this form's model, business model and
        // new-form flag. The parent page id is taken from this view's parent when there is one,
        // falling back to this view. barcontinuenew closes this page right after calling it.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formIdString);
        formShowParameter.setCustomParam("MODELID", getModelId());
        formShowParameter.setCustomParam("bizModelId", getBizCtrlRangeId());
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            parentView = getView();
        }

        formShowParameter.setCustomParam("newEbForm", String.valueOf(isNewEbForm()));

        formShowParameter.setParentPageId(parentView.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(captionString);
        // 监听关闭事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * Both trees report here. Clicks in the member tree go to dealDimMemberClick, and clicks from
     * any other source, which is the tool tree, go to dealToolClick.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        String nodeKeyString = (String) treeNodeEvent.getNodeId();
        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        if (treeView.getKey().equals(RuleManagePlugin3.ACCOUNTTREE_KEY)) {
            dealDimMemberClick(nodeKeyString);
        } else {
            dealToolClick(nodeKeyString);
        }
    }

    /**
     * 维度树点击
     *
     * @param clickNodeIdString
     */
    private void dealDimMemberClick(String clickNodeIdString) {
        // Turns a clicked member into a formula item of type member, with its name as value, its
        // number, its member id, a fresh uuid and showMembRange as callback. The item is stored in
        // the page cache under formulaPojoJsonString, and the front end is asked for its model
        // under frontCallEndDealDimMemberClick, which customEvent hands to RuleTextJsAction.
        // Dataset grouping nodes are ignored, and an id not found in the current dimension throws.
        String dimensionIdString = getCurentDimNumberId(true);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(Long.parseLong(dimensionIdString)));
        if (isDataSetNode(clickNodeIdString)) {
            return;
        }
        Member member = dimension.getMember(Long.valueOf(Long.parseLong(clickNodeIdString)));
        if (member == null) {
            throw new KDBizException(
                    ResManager.loadKDString("该成员不存在", "RuleManagePlugin2_71", "epm-eb-formplugin"));
        }
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
        formulaPojo.setCallbackMethodNameString("showMembRange");
        formulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
        formulaPojo.setValueString(member.getName());
        formulaPojo.setNumberString(member.getNumber());
        formulaPojo.setTypeString("member");
        getPageCache().put("formulaPojoJsonString", JsonUtils.getJsonString(formulaPojo));
        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "frontCallEndDealDimMemberClick");
    }

    /**
     * 处理工具点击
     *
     * @param nodeKeyString
     */
    private void dealToolClick(String nodeKeyString) {
        // Tools with a display string become formula items, stored under formulaPojoListJsonString
        // and sent through frontCallEndUpdateFormulaOrFunction. Tools without one, within two
        // levels under ALL, open a function editor through showFunctionNewPage with their key
        // stored in functiontype. Unknown keys do nothing.
        ToolEnum toolEnum = ToolEnum.getToolEnumByKey(nodeKeyString);
        if (toolEnum == null) {
            return;
        }
        if (StringUtils.isNotEmpty(toolEnum.getShowStr())) {
            List<FormulaPojo> formulaPojoList = new ArrayList<>();
            // A child of COMPUTE becomes one text item holding its whole display string.
            if (toolEnum.getParent() == ToolEnum.COMPUTE) {
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojo.setValueString(toolEnum.getShowStr());
                formulaPojo.setTypeString("text");
                formulaPojoList.add(formulaPojo);
            } else if (toolEnum.getParent() == ToolEnum.LOGIC || toolEnum == ToolEnum.ROUND || toolEnum == ToolEnum.SumRange) {
                String showStrString = toolEnum.getShowStr();
                // Strings shorter than three characters become one text item per character, so a
                // two-character operator yields two items.
                if (showStrString.length() < 3) {
                    for (String itemString : showStrString.split("")) {
                        FormulaPojo formulaPojo = new FormulaPojo();
                        formulaPojo.setValueString(itemString);
                        formulaPojo.setTypeString("text");
                        formulaPojoList.add(formulaPojo);
                    }
                } else {
                    // Longer strings lose their spaces and are split at the first '('. The part
                    // before it becomes one item, typed logic under LOGIC and other under MATH,
                    // with no type otherwise, and every following character becomes a text item.
                    // Example: "ABC( x )" gives ABC, then "(", "x" and ")". Without a '(' the
                    // remainder is empty, and splitting it yields one empty text item.
                    String newShowStrString = showStrString.replaceAll(" ", "");
                    String[] newShowStrItemStringArray = newShowStrString.split("\\(", 2);
                    FormulaPojo formulaPojo = new FormulaPojo();
                    formulaPojo.setValueString(newShowStrItemStringArray[0]);
                    if (toolEnum.getParent() == ToolEnum.LOGIC) {
                        formulaPojo.setTypeString("logic");
                    } else if (toolEnum.getParent() == ToolEnum.MATH) {
                        formulaPojo.setTypeString("other");
                    }
                    formulaPojoList.add(formulaPojo);
                    for (String itemString : newShowStrString.substring(newShowStrItemStringArray[0].length()).split("")) {
                        FormulaPojo itemFormulaPojo = new FormulaPojo();
                        itemFormulaPojo.setValueString(itemString);
                        itemFormulaPojo.setTypeString("text");
                        formulaPojoList.add(itemFormulaPojo);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(formulaPojoList)) {
                getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(formulaPojoList));
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "frontCallEndUpdateFormulaOrFunction");
            }

        } else if (toolEnum == ToolEnum.ALL || toolEnum.getParent() == ToolEnum.ALL || (toolEnum.getParent() != null && toolEnum.getParent().getParent() == ToolEnum.ALL)) {
            // Financial functions need Account as the main dimension; otherwise a tip is shown and
            // nothing opens.
            if (toolEnum == ToolEnum.FINANCE) {
                boolean accountDimBoolean = RulePageUtils.isAccountDim(getCurentDimNumberId(false));
                // 判断当前维度是否为科目
                if (!accountDimBoolean) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前规则主维度不是科目，不能新增财务函数。",
                            "RuleManagePlugin2_95", "epm-eb-formplugin"));
                    return;
                }
            }
            String functionKey = toolEnum.getKey();
            getPageCache().put("functiontype", functionKey);
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "showFunctionNewPage");
        }
    }

    /**
     * Only dataset nodes from buildAccountTree have ids ending in "_D"; member node ids are
     * numeric member ids.
     */
    private boolean isDataSetNode(String key) {
        return key.endsWith(RuleManagePlugin3.DATASET_NODE_SIGN);
    }


    /**
     * The dimmember check and the search checks are separate ifs. The search buttons move to the
     * previous or next match of the last search in the member tree.
     */
    @Override
    public void click(EventObject evt) {

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("dimmember".equals(key)) {
            openChousePage();
        }
        if ("searchnext".equals(key)) {
            TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                    new TreeSearchUtil.TreeSearchParam(ACCOUNTTREE_KEY, "accounttree_cache",
                            TreeSearchUtil.SearchBtnStatus.RIGHT));
        } else if ("searchbefore".equals(key)) {
            TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                    new TreeSearchUtil.TreeSearchParam(ACCOUNTTREE_KEY, "accounttree_cache",
                            TreeSearchUtil.SearchBtnStatus.LEFT));
        }
    }

    /**
     * Opens a single-select member F7 for the dimension of the focused entry row. It preselects
     * the row's current member or, for a period variable, that variable's eb_periodvariable id.
     * BudgetPeriod allows variables and returns to selectMemberOrVariable, while other dimensions
     * return to selectMember. Account is limited to datasets, and other dimensions to the business
     * model's view, or 0 when that view is missing.
     */
    private void openChousePage() {
        // 获取当前分录维度成员的维度编码
        String dimension = getEntryEntityCurrentDimensionNumber();
        if (dimension != null) {
            MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(),
                    NewF7Utils.getDimension(getModelId(), dimension));
            // 获取数据上已选中的维度成员
            DynamicObjectCollection dimmembentity = this.getModel().getEntryEntity(RuleManagePlugin3.dimmembentity);
            if (dimmembentity != null) {
                Optional<DynamicObject> dimensionnum =
                        dimmembentity.stream().filter(x -> dimension.equals(x.getString("dimensionnum"))).findFirst();
                if (dimensionnum.isPresent()) {
                    String dimmembernum = dimensionnum.get().getString("dimmembernum");
                    // 判断当前是否为参数变量
                    if (TemplateVarCommonUtil.checkIsVar(dimmembernum, dimension)) {
                        // A period variable is looked up in eb_periodvariable by model and number,
                        // so the F7 preselects the variable rather than a member.
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable",
                                "id",
                                new QFilter("model", "=", getModelId())
                                        .and("number", "=", dimmembernum).toArray());
                        if (dynamicObject != null) {
                            f7Param.setSelectId(dynamicObject.getLong("id"));
                        }
                    } else {
                        Member member = getIModelCacheHelper().getMember(dimension, dimmembernum);
                        if (member != null) {
                            f7Param.setSelectId(member.getId());
                        }
                    }
                }
            }
            f7Param.setBusModelId(getBizCtrlRangeId());
            f7Param.setVerifyPermission(false);
            f7Param.setShowDebitAndCredit(true);//科目成员是否显示借贷属性
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "selectMemberOrVariable");
                f7Param.setShowVariable(true);
                f7Param.setVariableType(1);
                NewF7Utils.openF7(getView(), f7Param, closeCallBack);
            } else {
                CloseCallBack closeCallBack = new CloseCallBack(this, "selectMember");
                f7Param.setShowVariable(false);
                if (SysDimensionEnum.Account.getNumber().equals(dimension)) {
                    f7Param.setCanSelectRoot(false); //科目维度不能选择 科目根成员【多数据集】
                    List<Long> dataSetIdLongList =
                            DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(getBizCtrlRangeId());
                    // When the rule's main dimension is not Account, only datasets that belong to
                    // the business model and also contain the main dimension are offered; for
                    // example {1,2,3} and {2,3,4} give [2,3]. With Account as the main dimension,
                    // all business-model datasets plus id 0 are offered.
                    String curentDimNumber = getCurentDimNumberId(false);
                    if (!SysDimensionEnum.Account.getNumber().equals(curentDimNumber)) {
                        //当前维度--数据集维度的交集，即获取当前维度的qf过滤
                        String curentDimNumberId = getCurentDimNumberId(true);
                        Set<Long> dimIdDataSetIdLongSet = DatasetServiceHelper.getInstance().queryDataSetsByDimId(
                                ObjUtils.getLong(curentDimNumberId));
                        Collection<Long> intersectionIdLongCollection =
                                CollectionUtils.intersection(dataSetIdLongList, dimIdDataSetIdLongSet);
                        f7Param.setDatasetIds(new ArrayList<>(intersectionIdLongCollection));
                    } else {
                        dataSetIdLongList.add(0L);
                        f7Param.setDatasetIds(dataSetIdLongList);
                    }
                } else {
                    Map<String, Long> viewsByBusModelMap =
                            getIModelCacheHelper().getViewsByBusModel(getBizCtrlRangeId());
                    Long viewIdLong = viewsByBusModelMap.get(dimension);
                    if (viewIdLong == null) {
                        viewIdLong = 0L;
                    }
                    f7Param.setViewId(viewIdLong);
                }
                NewF7Utils.openF7(getView(), f7Param, closeCallBack);
            }
        }
    }

    /**
     * Reads dimensionnum from the entry row that has focus. Each selection callback relies on this
     * to know which dimension a returned member belongs to.
     */
    private String getEntryEntityCurrentDimensionNumber() {
        int currentDimRow = this.getModel().getEntryCurrentRowIndex(RuleManagePlugin3.dimmembentity);
        DynamicObject row = this.getModel().getEntryRowEntity(RuleManagePlugin3.dimmembentity, currentDimRow);
        return row.getString("dimensionnum");
    }

    /**
     * 暂未使用
     *
     * @param dimNumberString               维度
     * @param callBackActionIdString        回调动作
     */
    private void openDimPage(String dimNumberString, String callBackActionIdString) {
        if (dimNumberString == null) {
            // 如果用户没有选择维度就直接点了右侧的维度成员则不响应。
            return;
        }
        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                NewF7Utils.getDimension(modelId, dimNumberString), ListSelectedRow.class.getName());
        f7Param.setBusModelId(getBizCtrlRangeId());
        // 将父页面传递过来的数据再传到子页面
        CloseCallBack closeCallBack = new CloseCallBack(this, callBackActionIdString);
        if (SysDimensionEnum.Account.getNumber().equals(dimNumberString)) {
            // 过滤掉不属于当前模型下的数据集（科目成员需加此过滤，将不属于此模型下的科目排除掉）
            List<Long> dataSetIdLongList =
                    DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(getBizCtrlRangeId());
            String curentDimNumber = getCurentDimNumberId(false);
            if (!SysDimensionEnum.Account.getNumber().equals(curentDimNumber)) {
                //当前维度--数据集维度的交集，即获取当前维度的qf过滤
                String curentDimNumberId = getCurentDimNumberId(true);
                Set<Long> dimIdDataSetIdLongSet = DatasetServiceHelper.getInstance().queryDataSetsByDimId(
                        ObjUtils.getLong(curentDimNumberId));
                Collection<Long> intersectionIdLongCollection =
                        CollectionUtils.intersection(dataSetIdLongList, dimIdDataSetIdLongSet);
                f7Param.setDatasetIds(new ArrayList<>(intersectionIdLongCollection));
            } else {
                f7Param.setDatasetIds(dataSetIdLongList);
            }
        } else {
            Map<String, Long> viewsByBusModelMap = getIModelCacheHelper().getViewsByBusModel(getBizCtrlRangeId());
            Long viewIdLong = viewsByBusModelMap.get(dimNumberString);
            if (viewIdLong == null) {
                viewIdLong = 0L;
            }
            f7Param.setViewId(viewIdLong);
        }
        NewF7Utils.openF7(getView(), f7Param, closeCallBack);
    }


    /**
     * Only changes to the dimension combo and to the dimmember field are handled; all others are
     * ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String nameString = e.getProperty().getName();

        switch (nameString) {
            case RuleManagePlugin3.dimensonList_key:
                dimensonPropertyChanged(e);
                break;
            case "dimmember":
                dealRangeDimMembClean(e);
                break;
            default:
                break;
        }

    }

    /**
     * Reacts when a dimmember cell is cleared to null or empty. The main dimension's member cannot
     * be removed, so its old value is written back with a tip; writing it back fires this handler
     * again with a non-empty value, which does nothing. For other dimensions the clearing goes
     * through dealSelectMemberReturnData(null), which empties dimmembernum and tells the front
     * end.
     */
    private void dealRangeDimMembClean(PropertyChangedArgs e) {
        Object newVal = e.getChangeSet()[0].getNewValue();
        if (newVal == null || "".equals(newVal)) {
            Object oldVal = e.getChangeSet()[0].getOldValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String dimNum = (String) getModel().getValue("dimensionnum", rowIndex);
            if (dimNum != null) {
                if (isNeedShow(dimNum)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("不可删除主维度成员。", "RuleManagePlugin2_97", "epm-eb-formplugin"));
                    getModel().setValue("dimmember", oldVal, rowIndex);
                } else {
                    dealSelectMemberReturnData(null);
                }
            }
        }
    }

    /**
     * True when the row's dimension is the rule's main dimension.
     */
    private boolean isNeedShow(String dimNum) {
        String crrentDimNum = getCurentDimNumberId(false);
        if (dimNum != null && dimNum.equals(crrentDimNum)) {
            return true;
        }
        return false;
    }

    /**
     * 切换维度，则重刷了当前页面的数据
     *
     * @param e
     */
    private void dimensonPropertyChanged(PropertyChangedArgs e) {
        // Handles a real combo change between two string values. If RuleCachePojo carries
        // notDimensonPropertyChangedBoolean, the change came from confirmCallBack restoring the
        // old dimension, so the flag is cleared once and nothing else happens. Otherwise the old
        // and new values are stored in RuleCachePojo, and the front end is asked for its model
        // under changeDimenson, which leads to a confirm that confirmCallBack answers.
        ChangeData[] changeDataArray = e.getChangeSet();
        if (CollUtils.isEmpty(changeDataArray)) {
            return;
        }
        ChangeData changeData = changeDataArray[0];
        Object oldValueObject = changeData.getOldValue();
        Object newValueObject = changeData.getNewValue();
        // Continues only when ObjUtils.isString accepts both values, which are then cast to
        // String.
        if (!ObjUtils.isString(oldValueObject, newValueObject)) {
            return;
        }
        String oldValueString = (String) oldValueObject;
        String newValueString = (String) newValueObject;
        if (oldValueString.equals(newValueString)) {
            return;
        }
        String jsonString = CacheUtils.get(getPageCache(), RuleCachePojo.class.getName());
        RuleCachePojo ruleCachePojo = null;
        if (StringUtils.isNotBlank(jsonString)) {
            ruleCachePojo = JsonUtils.readValue(jsonString, RuleCachePojo.class);
            if (BooleanUtils.isTrue(ruleCachePojo.getNotDimensonPropertyChangedBoolean())) {
                // 如果是通过编程方式导致的该属性发生了改变，则不需要触发后端
                ruleCachePojo.setNotDimensonPropertyChangedBoolean(false); // 触发后，重置为false
                CacheUtils.put(getPageCache(), RuleCachePojo.class.getName(), ruleCachePojo);
                return;
            }
        }
        if (ruleCachePojo == null) {
            ruleCachePojo = new RuleCachePojo();
        }
        ruleCachePojo.setOldDimensonPropertyString(oldValueString);
        ruleCachePojo.setNewDimensonPropertyString(newValueString);
        CacheUtils.put(getPageCache(), RuleCachePojo.class.getName(), ruleCachePojo);
        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "changeDimenson");
    }


    /**
     * Routes F7 and child-form results by the action id given when each form was opened. Range
     * results go to RuleRangeJsAction, and an empty range selection is ignored. Ids without a
     * case, such as addnew, do nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionIdString = closedCallBackEvent.getActionId();
        switch (actionIdString) {
            case "selectMemberOrVariable":
                selectMemberOrVariable(closedCallBackEvent);
                break;
            case "selectMember":
                selectMember(closedCallBackEvent);
                break;
            case "rangeDimForRuleRow":
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                    return;
                }

                new RuleRangeJsAction(this, null).rangeDimForRuleRow(listSelectedRowCollection);
                break;
            case "backRangeDimMember":
                new RuleRangeJsAction(this, null).backRangeDimMember(closedCallBackEvent);
                break;
            case "functionNew":
                dealFunctionNewBack(closedCallBackEvent);
                break;
            case "functionEdit":
                dealFunctionEditBack(closedCallBackEvent);
                break;
            default:
                break;
        }

    }

    /**
     * 处理函数编辑回调
     *
     * @param event
     */
    private void dealFunctionEditBack(ClosedCallBackEvent event) {
        // Decodes the edited function, a Base64-serialized IRuleFunction, converts it into one
        // formula item and stores it under formulaPojoJsonString for functionChangeUpdate. A null
        // return data changes nothing.
        String backData = (String) event.getReturnData();
        if (backData != null) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            FormulaPojo functionFormulaPojo =
                    RuleJsUtils.ruleFunctionToFunctionFormulaPojo(getIModelCacheHelper(), ruleFunction);
            getPageCache().put("formulaPojoJsonString", JsonUtils.getJsonString(functionFormulaPojo));
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "functionChangeUpdate");
        }
    }

    /**
     * 处理函数新增回调
     *
     * @param event
     */
    private void dealFunctionNewBack(ClosedCallBackEvent event) {
        // Decodes the function the same way as dealFunctionEditBack. The item is then wrapped in a
        // one-element list under formulaPojoListJsonString and sent through
        // frontCallEndUpdateFormulaOrFunction, the same path that tool-tree clicks use to insert
        // items.
        String backData = (String) event.getReturnData();
        if (backData != null) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            FormulaPojo functionFormulaPojo =
                    RuleJsUtils.ruleFunctionToFunctionFormulaPojo(getIModelCacheHelper(), ruleFunction);
            getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(Collections.singletonList(functionFormulaPojo)));
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "frontCallEndUpdateFormulaOrFunction");
        }
    }

    /**
     * @param event dialogClose所传的返回值
     */
    private void selectMember(ClosedCallBackEvent event) {
        // A null return leaves the row unchanged. A list, even an empty one, is forwarded, so
        // dealSelectMemberReturnData can clear a non-main row.
        List<kd.epm.eb.common.model.Member> returnData = (List<kd.epm.eb.common.model.Member>) event.getReturnData();
        if (returnData != null) {
            // 非参数变量，调取旧方法处理数据
            dealSelectMemberReturnData(returnData);
        }
    }

    /**
     * @param event dialogClose所传的返回值
     */
    private void selectMemberOrVariable(ClosedCallBackEvent event) {
        // For BudgetPeriod rows: a period variable is stored with its variable id as member id and
        // the number loaded from eb_periodvariable, and the row shows name(number). An ordinary
        // member goes through dealSelectMemberReturnData, and an empty list does nothing here.
        List<kd.epm.eb.common.model.Member> returnData = (List<kd.epm.eb.common.model.Member>) event.getReturnData();
        if (returnData == null) {
            return;
        }
        kd.epm.eb.common.model.Member listSelectedRow =
                returnData != null && returnData.size() >= 1 ? returnData.get(0) : null;
        // 判断当前的成员是否是参数变量
        if (listSelectedRow != null) {
            String numberString = listSelectedRow.getNumber();
            String dimension = getEntryEntityCurrentDimensionNumber();
            FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
            Long id = listSelectedRow.getId();
            if (TemplateVarCommonUtil.checkIsVar(numberString, dimension)) {
                formulaMembPojo.setVariable(true);
                formulaMembPojo.setMemberIdString(String.valueOf(id));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id,
                        "eb_periodvariable");
                String name = dynamicObject.getString("name");
                String memberNumber = dynamicObject.getString("number");
                formulaMembPojo.setNumberString(memberNumber);
                formulaMembPojo.setDimNumber(dimension);
                //首先处理其分录内容
                setDimMember(name, memberNumber);
                getPageCache().put("formulaMembPojoJsonString", JsonUtils.getJsonString(formulaMembPojo));
                // 调用前端更新数据
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                        "entryEntityRowChangeUpdate");
            } else {
                dealSelectMemberReturnData(returnData);
            }
        }
    }

    /**
     * Writes the chosen member, or a clearing, into the focused entry row. It then hands a
     * FormulaMembPojo for that row's dimension to the front end through formulaMembPojoJsonString
     * and entryEntityRowChangeUpdate. A missing member on the main dimension's row is ignored,
     * because the main member cannot be cleared.
     */
    private void dealSelectMemberReturnData(List<kd.epm.eb.common.model.Member> returnData) {
        kd.epm.eb.common.model.Member listSelectedRow =
                returnData != null && returnData.size() >= 1 ? returnData.get(0) : null;
        String dimension = getEntryEntityCurrentDimensionNumber();
        String curentDimNumber = getCurentDimNumberId(false);
        if (listSelectedRow == null && dimension.equals(curentDimNumber)) {
            return;
        }
        FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
        formulaMembPojo.setDimNumber(dimension);
        if (listSelectedRow != null) {
            formulaMembPojo.setMemberIdString(listSelectedRow.getId().toString());
            // Metric members must have a datatype property equal to the index of CURRENCY,
            // NONMONETARY or RATE. Any other member, or one without properties, raises a
            // KDBizException before the row is touched.
            if (SysDimensionEnum.Metric.getNumber().equals(formulaMembPojo.getDimNumber())) {
                List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY,
                                MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE).map(MetricDataTypeEnum::getIndex)
                        .collect(Collectors.toList());
                // 判断一下维度与维度成员是否匹配
                IModelCacheHelper modelCache = getIModelCacheHelper();
                Map<String, Long> viewMap = modelCache.getViewsByBusModel(getBizCtrlRangeId());
                Member member = modelCache.getMember(formulaMembPojo.getDimNumber(),
                        viewMap.get(formulaMembPojo.getDimNumber()), ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
                formulaMembPojo.setNumberString(member.getNumber());
                Map<String, String> propertieMap = member.getProperties();
                if (MapUtils.isEmpty(propertieMap) || !metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                    throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleErrorInfo_17", "epm-eb-formplugin"));

                }
            }
            // The number from the F7 result replaces the one read from the cache above.
            String numberString = listSelectedRow.getNumber();
            formulaMembPojo.setNumberString(numberString);
            String name = listSelectedRow.getName();
            setDimMember(name, numberString);
        } else {
            setDimMember(null, null);
        }
        getPageCache().put("formulaMembPojoJsonString", JsonUtils.getJsonString(formulaMembPojo));
        // 调用前端更新数据
        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                "entryEntityRowChangeUpdate");
    }

    /**
     * Writes the display text to dimmember and the number to dimmembernum on the focused row. When
     * both inputs are null, the text is null and dimmembernum is cleared too.
     */
    private void setDimMember(String name, String number) {
        String nameNum = formatNameAndNum(name, number);
        int rowIndex = getModel().getEntryCurrentRowIndex(RuleManagePlugin3.dimmembentity);
        getModel().setValue("dimmember", nameNum, rowIndex);
        if (nameNum == null) {
            getModel().setValue("dimmembernum", null, rowIndex);
        } else {
            getModel().setValue("dimmembernum", number, rowIndex);
        }
    }

    /**
     * Joins name and number as name(number): ("Revenue", "6001") gives "Revenue(6001)", and (null,
     * "6001") gives "(6001)". Two nulls give null rather than an empty string.
     */
    private String formatNameAndNum(String name, String number) {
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
     * The text is lower-cased and trimmed before TreeSearchUtil searches the cached member tree.
     */
    @Override
    public void search(SearchEnterEvent event) {
        // 搜索按钮
        TreeSearchUtil.searchMember((event.getText()).toLowerCase().trim(), getView(), getPageCache(),
                new TreeSearchUtil.TreeSearchParam(ACCOUNTTREE_KEY, "accounttree_cache"));
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    /**
     * 消息弹窗回调
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Handles confirm answers, keyed by callback id; changeDimenson and barexit are raised in
        // this class.
        String callBackIdString = event.getCallBackId();
        switch (callBackIdString) {
            case "changeDimenson":
                // In paging mode a dimension switch is refused: the tip is shown and, since the
                // Yes branch also requires non-paging mode, control falls to the restoring branch.
                if (RuleUtils.pageBoolean(getPageCache())) {
                    getView().showTipNotification(ResManager.loadKDString("暂不支持在分页模式下执行此操作", "RuleManagePlugin2_103",
                            "epm-eb-formplugin"));
                }
                // 切换维度的消息弹窗，是否清空公式，点击“是”，清空公式
                if (MessageBoxResult.Yes.getValue() == event.getResult().getValue() && !RuleUtils.pageBoolean(getPageCache())) {
                    // On Yes the member tree is rebuilt for the new dimension and all entry rows
                    // are removed. An empty model for the new main dimension then replaces the
                    // front end's model, keeping the group id of the model the front end sent with
                    // changeDimenson. The stored old and new values are cleared afterwards.
                    String eventArgsString = getPageCache().get("eventArgsString");
                    ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
                    initDimMemberTree(); // 改变当前维度，重刷数据使表格展示相应的维度
                    IDataModel dataModel = getModel();
                    dataModel.deleteEntryData(RuleManagePlugin3.dimmembentity);
                    ModelPojo emptyModelPojo = RuleJsUtils.getEmptyModelPojo(getModelId(), getBizCtrlRangeId(),
                            getCurentDimNumberId(false));
                    emptyModelPojo.setGroupIdString(modelPojo.getGroupIdString());
                    RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", emptyModelPojo, null);
                    LambdaUtils.run(() -> {
                        String jsonString = CacheUtils.get(getPageCache(), RuleCachePojo.class.getName());
                        if (StringUtils.isBlank(jsonString)) {
                            return;
                        }
                        RuleCachePojo ruleCachePojo = JsonUtils.readValue(jsonString, RuleCachePojo.class);
                        if (ruleCachePojo == null) {
                            return;
                        }
                        ruleCachePojo.setNewDimensonPropertyString(null);
                        ruleCachePojo.setOldDimensonPropertyString(null);
                        CacheUtils.put(getPageCache(), RuleCachePojo.class.getName(), ruleCachePojo);
                    });
                } else {
                    // "No", or paging mode, brings back the previous dimension.
                    String jsonString = CacheUtils.get(getPageCache(), RuleCachePojo.class.getName());
                    RuleCachePojo ruleCachePojo = JsonUtils.readValue(jsonString, RuleCachePojo.class);
                    String oldDimensonPropertyString = ruleCachePojo.getOldDimensonPropertyString();
                    // The flag is set before the old value is written back, so the change event
                    // that this setValue can raise is swallowed by dimensonPropertyChanged instead
                    // of prompting again.
                    ruleCachePojo.setNotDimensonPropertyChangedBoolean(true);
                    ruleCachePojo.setNewDimensonPropertyString(null);
                    ruleCachePojo.setOldDimensonPropertyString(null);
                    CacheUtils.put(getPageCache(), RuleCachePojo.class.getName(), ruleCachePojo);
                    getModel().setValue(dimensonList_key, oldDimensonPropertyString);
                }
                break;
            case "changeFormulaLeft":
                // 判断是否是点击确认按钮
                if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
                    // Yes asks the front end for its model again under changeFormulaLeft.
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "changeFormulaLeft");
                }
                break;
            case "barexit":
                if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
                    getView().close();
                }
                break;
            case "existLeftFormulaPojoRuleBoolean":
                // 确认后打开已存在规则的编辑页面，并关闭当前页面
                if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
                    // The page-cache entry is a string map of the existing rule's edit parameters,
                    // including parentPageIdString. That rule's form opens before this page
                    // closes.
                    String jsonString = getPageCache().get("existLeftFormulaPojoRuleBoolean");
                    Map<String, String> stringRuleDynamicObjectMap = JsonUtils.readValue(jsonString,
                            new TypeReference<Map<String, String>>() {
                            });
                    FormShowParameter editRuleFormShowParameter =
                            RuleCallbackUtils.getEditRuleFormShowParameter(stringRuleDynamicObjectMap,
                                    ObjUtils.getString(stringRuleDynamicObjectMap.get("parentPageIdString")));
                    getView().showForm(editRuleFormShowParameter);
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    /**
     * Entry point for events from the custom control, dispatched by event name. Range, text and
     * button actions each get a fresh action object bound to this plugin and to the event. Saving,
     * exit, display type, dimension switch and fuzzy matching are handled here. Blank names are
     * ignored.
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        super.customEvent(customEventArgs);
        String eventNameString = customEventArgs.getEventName();
        if (StringUtils.isBlank(eventNameString)) {
            return;
        }
        log.debug("keyString: {}, eventNameString: {}, eventArgsString: {}", customEventArgs.getKey(), customEventArgs.getEventName(), customEventArgs.getEventArgs());
        switch (eventNameString) {
            case "showDimForRuleRow":
                // 按规则维度显示打开页面
                new RuleRangeJsAction(this, customEventArgs).showDimForRuleRow();
                break;
            case "deleteRuleRangMember":
                // 删除规则维度成员
                new RuleRangeJsAction(this, customEventArgs).deleteRuleRangMember();
                break;
            case "deleteRuleRangPojo":
                // 删除规则维度
                new RuleRangeJsAction(this, customEventArgs).deleteRuleRangPojo();
                break;
            case "showRangeDimMembForm":
                // tag标签点击添加 --》 打开页面
                new RuleRangeJsAction(this, customEventArgs).showRangeDimMembForm();
                break;
            case "showMembRange":
                // 维度成员点击-》选择范围触发
                new RuleTextJsAction(this, customEventArgs).showMembRange();
                break;
            case "clearMemberRange":
                new RuleTextJsAction(this, customEventArgs).clearMemberRange();
                break;
            case "frontCallEndDealDimMemberClick":
                // 处理维度成员点击【脱离前端单方面引起的页面数据变化》
                new RuleTextJsAction(this, customEventArgs).frontCallEndDealDimMemberClick();
                break;
            case "changeFormulaLeft":
                //规则维度变化提醒
                new RuleTextJsAction(this, customEventArgs).changeFormulaLeft();
                break;
            case "frontCallEndUpdateFormulaOrFunction":
                new RuleTextJsAction(this, customEventArgs)
                        .frontCallEndUpdateFormulaOrFunction();
                break;
            case "entryEntityRowChangeUpdate":
                new RuleTextJsAction(this, customEventArgs).entryEntityRowChangeUpdate();
                break;
            case "showFunctionNewPage":
                new RuleTextJsAction(this, customEventArgs).showFunctionNewPage();
                break;
            case "showFunctionEditPage":
                new RuleTextJsAction(this, customEventArgs).showFunctionEditPage();
                break;
            case "functionChangeUpdate":
                new RuleTextJsAction(this, customEventArgs).functionChangeUpdate();
                break;
            case "newrule":
                new RuleButtonJsAction(this, customEventArgs).newRule();
                break;
            case "delrule":
                new RuleButtonJsAction(this, customEventArgs).delRule();
                break;
            case "copyrule":
                new RuleButtonJsAction(this, customEventArgs).copyRule();
                break;
            case "previous_page":
                new RuleButtonJsAction(this, customEventArgs).previousPage();
                break;
            case "next_page":
                new RuleButtonJsAction(this, customEventArgs).nextPage();
                break;
            case "saveModelPojo":
                // Saves run inside LockUtils.lock with a key made of the class name followed
                // directly by the model id, so the key differs per model. A DynamicAlertException
                // becomes an alert dialog, and any other exception propagates.
                LockUtils.lock(RuleManagePlugin3.class.getName() + getModelId(), () -> {
                    try {
                        saveModelPojo(customEventArgs);
                    } catch (DynamicAlertException dynamicAlertException) {
                        DynamicAlertUtils.openDynamicAlert(getView(), dynamicAlertException.getDynamicAlertPojo());
                    }
                });
                break;
            case "barexit":
                barexit(customEventArgs);
                break;
            case "barcontinuenew":
                // 点击连续新增时
                LockUtils.lock(RuleManagePlugin3.class.getName() + getModelId(), () -> {
                    // Continue-new saves first. The new form opens and this page closes only if
                    // saveModelPojo returns normally, so a failed or alerted save keeps the user
                    // on this page.
                    try {
                        saveModelPojo(customEventArgs);
                        showForm("eb_rulemanage3",
                                ResManager.loadKDString("业务规则-新增", "RuleManagePlugin2_20", "epm-eb-formplugin"));
                        getView().close();
                    } catch (DynamicAlertException dynamicAlertException) {
                        DynamicAlertUtils.openDynamicAlert(getView(), dynamicAlertException.getDynamicAlertPojo());
                    }
                });
                break;
            case "showtypeFunction":
                showtypeFunction(customEventArgs);
                break;
            case "changeDimenson":
                // 切换维度
                String eventArgsString = customEventArgs.getEventArgs();
                getPageCache().put("eventArgsString", eventArgsString);
                getView().showConfirm(
                        ResManager.loadKDString("切换维度会清空当前的公式，是否继续？", "RuleManagePlugin2_89", "epm-eb-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeDimenson", this));
                break;
            case "fuzzyMatching":
                fuzzyMatching(customEventArgs);
                break;
            case "selectFuzzyMatchingMember":
                selectFuzzyMatchingMember(customEventArgs);
                break;
            case "clickRuleRangMemberPojo":
                // 处理自定义属性值点击事件
                LambdaUtils.run(() -> {
                    // Shows the members whose custom property has the clicked value, in a
                    // close-only table with number and name columns. The title is built as (range
                    // - property - value) followed by a caption. When no member matches, that
                    // title is shown as a tip instead.
                    JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                    RuleRangMemberPojo ruleRangMemberPojo =
                            JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangMemberPojo.class)), RuleRangMemberPojo.class);
                    RuleRangePojo ruleRangePojo =
                            JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangePojo.class)), RuleRangePojo.class);
                    RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                    List<Member> memberList =
                            MemberPropCache.getMembersByPropValues(getModelId(), ruleRangePojo.getNumberString(), propRuleRangMemberPojo.getNumberString(),
                                    ruleRangMemberPojo.getNumberString());

                    List<String> pageTitleStringList = new ArrayList<>(3);
                    pageTitleStringList.add("(");
                    pageTitleStringList.add(ruleRangePojo.getNameString());
                    pageTitleStringList.add("-");
                    pageTitleStringList.add(propRuleRangMemberPojo.getNameString());
                    pageTitleStringList.add("-");
                    pageTitleStringList.add(ruleRangMemberPojo.getNameString());
                    pageTitleStringList.add(")");

                    if (CollectionUtils.isEmpty(memberList)) {
                        pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员为空", "RuleManagePlugin3_5", "epm-eb-formplugin"));
                        getView().showTipNotification(String.join("", pageTitleStringList));
                        return;
                    }

                    DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
                    pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员", "RuleManagePlugin3_4", "epm-eb-formplugin"));
                    dynamicEntryEntityPojo.setPageTitleString(String.join("", pageTitleStringList));
                    Map<String, String> headerMap = new LinkedHashMap<>(16);
                    headerMap.put("number", ResManager.loadKDString("编码", "DimensionCombinationPlugin_3", "epm-eb-formplugin"));
                    headerMap.put("name", ResManager.loadKDString("名称", "DimensionCombinationPlugin_4", "epm-eb-formplugin"));
                    dynamicEntryEntityPojo.setHeaderMap(headerMap);
                    List<Map<String, String>> rowMapList = new ArrayList<>(16);
                    dynamicEntryEntityPojo.setRowMapList(rowMapList);
                    for (Member member : memberList) {
                        Map<String, String> rowMap = new LinkedHashMap<>(1);
                        rowMap.put("number", member.getNumber());
                        rowMap.put("name", member.getName());
                        rowMapList.add(rowMap);
                    }
                    dynamicEntryEntityPojo.setOnlyCloseButtonBoolean(true);
                    DynamicEntryEntityUtils.openDynamicEntryEntity(getView(), dynamicEntryEntityPojo, null);
                });
                break;
            default:
                break;
        }
    }

    /**
     * 选择模糊成员
     * @param customEventArgs
     */
    private void selectFuzzyMatchingMember(CustomEventArgs customEventArgs) {
        // Replaces the text typed between the last compute node and the next node of the focused
        // row with the member picked from the fuzzy list. It closes the list by clearing
        // fuzzyMatchingPojo. Once modelPojo has been read, the finally block sends it back even
        // after an early return, so the list is cleared in every such case.
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        if (modelPojo == null) {
            return;
        }
        try {
            // 直接先将其设置为空
            modelPojo.setFuzzyMatchingPojo(null);
            FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = JsonUtils.readValue(jsonNode.get("fuzzyMatchingMemberPojo"), FuzzyMatchingMemberPojo.class);
            if (fuzzyMatchingMemberPojo == null) {
                return;
            }
            String focusIdString = modelPojo.getFocusIdString();
            if (StringUtils.isBlank(focusIdString)) {
                return;
            }
            Optional<RuleManageRowPojo> ruleManageRowPojoOptional =
                    modelPojo.getRuleManageRowPojoList().stream().filter(ruleManageRowPojo1 -> focusIdString.equals(ruleManageRowPojo1.getIdString())).findFirst();
            if (!ruleManageRowPojoOptional.isPresent()) {
                return;
            }
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoOptional.get();
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }
            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }
            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            // Without a next node the range runs to the end of the list, and the last item is
            // replaced as well.
            if (StringUtils.isBlank(nextNodeUuidString)) {
                // 未指定后续节点时，取最后一个节点
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }
            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
                if (StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }
                if (StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }
            // Both positions must be found and in order; otherwise the row is left unchanged.
            if (lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null || lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
                return;
            }
            String memberNumberString = fuzzyMatchingMemberPojo.getNumberString();
            String dimNumberString = getCurentDimNumberId(false);
            Long bizModelIdLong = getBizCtrlRangeId();
            IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
            // The picked number is resolved against the current main dimension in the business
            // model's view of it.
            Long viewIdLong = BusinessModelServiceHelper.getInstance().getViewId(bizModelIdLong, dimNumberString, iModelCacheHelper.getModelobj().getId());
            kd.epm.eb.common.cache.impl.Member member = iModelCacheHelper.getMember(dimNumberString, viewIdLong, memberNumberString);

            FormulaPojo newFormulaPojo = new FormulaPojo();
            newFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            newFormulaPojo.setCallbackMethodNameString("showMembRange");
            newFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
            newFormulaPojo.setValueString(member.getName());
            newFormulaPojo.setNumberString(member.getNumber());
            newFormulaPojo.setTypeString("member");
            List<FormulaPojo> newFormulaPojoList = new ArrayList<>();
            // Keeps the items up to and including the last compute node, then the new member, then
            // the items from the next node on; without a next node the last item is dropped too.
            // With a next node, [m0, op1, t2, t3, n4] with last=1 and next=4 gives [m0, op1, NEW,
            // n4]. Without one, [m0, op1, t2, t3] gives [m0, op1, NEW].
            for (int i = 0; i < formulaPojoList.size(); i++) {
                // 未指定后续节点时，最后一个节点也属于被替换的部分
                if ((i <= lastComputeFormulaPojoIndexInteger || i >= nextNodeFormulaPojoIndexInteger) && !(StringUtils.isBlank(nextNodeUuidString) && i == nextNodeFormulaPojoIndexInteger)) {
                    newFormulaPojoList.add(formulaPojoList.get(i));
                    if (i == lastComputeFormulaPojoIndexInteger) {
                        newFormulaPojoList.add(newFormulaPojo);
                    }
                }
            }
            // 新增可能会多出一个空的字符串，对空的字符串进行剔除
            newFormulaPojoList = newFormulaPojoList.stream().filter(formulaPojo -> {
                if (formulaPojo == null) {
                    return false;
                }
                if ("text".equals(formulaPojo.getTypeString())) {
                    return StringUtils.isNotBlank(formulaPojo.getValueString());
                }
                return true;
            }).collect(Collectors.toList());

            ruleManageRowPojo.setFormulaPojoList(newFormulaPojoList);
        } finally {
            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
        }
    }

    /**
     * 模糊匹配的请求
     *
     * @param customEventArgs
     */
    private void fuzzyMatching(CustomEventArgs customEventArgs) {
        // Opens the fuzzy-match list for the focused row. The text items typed after the last
        // compute node, up to the next node or the end, are joined into a search string and
        // matched against the main dimension's members by number or name. The list is positioned
        // from the selection's coordinates. The finally block sends the model back, so any early
        // return inside the try sends it with showBoolean true but no member list.
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        if (modelPojo == null) {
            return;
        }
        String focusIdString = modelPojo.getFocusIdString();
        if (StringUtils.isBlank(focusIdString)) {
            return;
        }
        SelectionPojo selectionPojo = modelPojo.getSelectionPojo();
        if (selectionPojo == null || selectionPojo.getClientHeightInteger() == null || selectionPojo.getActualTopInteger() == null || selectionPojo.getActualLeftInteger() == null) {
            return;
        }
        try {
            FuzzyMatchingPojo fuzzyMatchingPojo = new FuzzyMatchingPojo();
            fuzzyMatchingPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            fuzzyMatchingPojo.setShowBoolean(Boolean.TRUE);
            StylePojo stylePojo = new StylePojo();
            Integer clientHeightInteger = selectionPojo.getClientHeightInteger();
            Integer topInteger = null;
            // The list goes 20 below the selection top when more than 360 remains below it,
            // otherwise 380 above it. Example: client height 900 and top 100 leave 780 > 360, so
            // top is 120; top 700 leaves 180, so top is 320. Left is the selection left plus 20.
            if (clientHeightInteger - selectionPojo.getActualTopInteger() - 20 > 360) {
                topInteger = selectionPojo.getActualTopInteger() + 20;
            } else {
                topInteger = selectionPojo.getActualTopInteger() - 360 - 20;
            }
            stylePojo.setTopInteger(topInteger);
            stylePojo.setLeftInteger(selectionPojo.getActualLeftInteger() + 20);
            fuzzyMatchingPojo.setStylePojo(stylePojo);
            modelPojo.setFuzzyMatchingPojo(fuzzyMatchingPojo);
            Optional<RuleManageRowPojo> ruleManageRowPojoOptional =
                    modelPojo.getRuleManageRowPojoList().stream().filter(ruleManageRowPojo1 -> focusIdString.equals(ruleManageRowPojo1.getIdString())).findFirst();
            if (!ruleManageRowPojoOptional.isPresent()) {
                return;
            }
            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoOptional.get();
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;
            if (StringUtils.isBlank(nextNodeUuidString)) {
                // 未指定后续节点时，取最后一个节点
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }
            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
                if (StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }
                if (StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }
            if (lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null || lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
                return;
            }
            // subList excludes its end: with no next node the range runs to the end of the list,
            // and with one it stops just before the next node.
            List<FormulaPojo> fuzzyMatchingFormulaPojoList;
            if (StringUtils.isBlank(nextNodeUuidString)) {
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, formulaPojoList.size());
            } else {
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, nextNodeFormulaPojoIndexInteger);
            }
            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }
            // Only non-blank text items form the search string, and members, functions and
            // operators inside the range are ignored. Example: text items "ca" and "sh" give
            // "cash".
            fuzzyMatchingFormulaPojoList = fuzzyMatchingFormulaPojoList.stream().filter(formulaPojo -> {
                if (formulaPojo == null) {
                    return false;
                }
                if (!"text".equals(formulaPojo.getTypeString())) {
                    return false;
                }
                return StringUtils.isNotBlank(formulaPojo.getValueString());
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }
            String fuzzyMatchingString =
                    fuzzyMatchingFormulaPojoList.stream().map(FormulaPojo::getValueString).collect(Collectors.joining(""));
            if (StringUtils.isBlank(fuzzyMatchingString)) {
                return;
            }
            // 在当前维度成员中进行模糊匹配
            String dimNumberString = getCurentDimNumberId(false);
            Long bizModelIdLong = getBizCtrlRangeId();
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            Long viewIdLong =
                    BusinessModelServiceHelper.getInstance().getViewId(bizModelIdLong, dimNumberString, modelCacheHelper.getModelobj().getId());
            List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMembers(viewIdLong, dimNumberString);

            List<Long> dataSetIdLongList = null;
            if (SysDimensionEnum.Account.getNumber().equals(dimNumberString)) {
                dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            }
            List<kd.epm.eb.common.cache.impl.Member> matchMemberList = new ArrayList<>(16);
            // Matching is a case-sensitive contains on number or name. Account members must also
            // belong to a dataset of the business model, while other dimensions are not limited by
            // dataset.
            for (kd.epm.eb.common.cache.impl.Member member : memberList) {
                // 判断科目是否在业务模型的数据集下
                if ((dataSetIdLongList == null || dataSetIdLongList.contains(member.getDatasetId()))
                        && (member.getNumber().contains(fuzzyMatchingString) || member.getName().contains(fuzzyMatchingString))) {
                    matchMemberList.add(member);
                }
            }
            // Metric matches are limited to the same data types that dealSelectMemberReturnData
            // accepts.
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumberString)) {
                List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY,
                                MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE).map(MetricDataTypeEnum::getIndex)
                        .collect(Collectors.toList());
                matchMemberList = matchMemberList.stream().filter(member -> {
                    Map<String, String> propertieMap = member.getProperties();
                    return MapUtils.isNotEmpty(propertieMap) && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"));
                }).collect(Collectors.toList());
            }
            if (CollectionUtils.isEmpty(matchMemberList)) {
                return;
            }
            List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList = new ArrayList<>(10);
            for (kd.epm.eb.common.cache.impl.Member member : matchMemberList) {
                FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = new FuzzyMatchingMemberPojo();
                fuzzyMatchingMemberPojoList.add(fuzzyMatchingMemberPojo);
                fuzzyMatchingMemberPojo.setNumberString(member.getNumber());
                fuzzyMatchingMemberPojo.setNameString(member.getName());
            }
            // The first match is marked as the default choice; matchMemberList is non-empty at
            // this point.
            fuzzyMatchingMemberPojoList.get(0).setDefalutBoolean(Boolean.TRUE);
            fuzzyMatchingPojo.setFuzzyMatchingMemberPojoList(fuzzyMatchingMemberPojoList);
        } finally {
            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
        }
    }

    /**
     * Decides whether exit needs a confirm, using the version string of the model the front end
     * sent.
     */
    private void barexit(CustomEventArgs customEventArgs) {
        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
        Long versionLong = ObjUtils.getLong(modelPojo.getVersionString());
        // Closes at once after a successful save when the front end holds no model newer than the
        // one the save sent back, so no edit has followed.
        if (CacheUtils.getBoolean(getPageCache(), "savedBoolean")
                && ObjectUtils.compare(versionLong, ObjUtils.getLong(getPageCache().get("savedVersionString"))) <= 0) {
            getView().close();
            return;
        }
        // Otherwise, a missing version or one below 2 closes at once. Any other version asks with
        // OK/Cancel, and confirmCallBack answers under barexit.
        if (versionLong == null || versionLong < 2L) {
            getView().close();
            return;
        }
        getView().showConfirm(ResManager.loadKDString("数据未保存，是否退出？", "RuleManagePlugin2_72", "epm-eb-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("barexit", this));
    }

    /**
     * Maps the showtype field value back to its ShowTypeEnum and writes the enum name into the
     * model's RuleManagePojo, creating one if absent, then sends the model back. A missing or
     * unknown value, or empty event arguments, change nothing.
     */
    private void showtypeFunction(CustomEventArgs customEventArgs) {
        Object showTypeEnumValueObject = getModel().getValue("showtype");
        if (showTypeEnumValueObject == null) {
            return;
        }
        if (!(showTypeEnumValueObject instanceof String)) {
            return;
        }
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }
        String showTypeEnumValueString = (String) showTypeEnumValueObject;
        ShowTypeEnum targetShowTypeEnum = null;
        for (ShowTypeEnum showTypeEnum : ShowTypeEnum.values()) {
            if (showTypeEnum.getValue().equals(showTypeEnumValueString)) {
                targetShowTypeEnum = showTypeEnum;
                break;
            }
        }
        if (targetShowTypeEnum == null) {
            return;
        }
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        RuleManagePojo ruleManagePojo = modelPojo.getRuleManagePojo();
        if (ruleManagePojo == null) {
            ruleManagePojo = new RuleManagePojo();
            modelPojo.setRuleManagePojo(ruleManagePojo);
        }
        ruleManagePojo.setShowtypeString(targetShowTypeEnum.name());
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * Turns the front end's model JSON into a RuleAuditPojo and saves it through RuleManageSaveOp.
     * Before saving, it restores the full row list in paging mode, re-applies the read-only rows
     * and numbers the rows that lack a number. Afterwards it marks the page as saved and sends
     * back a copy taken before the save, trimmed to one page in paging mode, and records its
     * version for barexit.
     */
    private void saveModelPojo(CustomEventArgs customEventArgs) {
        String eventArgsString = customEventArgs.getEventArgs();
        RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();
        ruleAuditPojo.setDimensionIdLong(ObjUtils.getLong(getCurentDimNumberId(true)));
        ruleAuditPojo.setDimensionNumberString(getCurentDimNumberId(false));
        IDataModel idataModel = getView().getModel();
        // The business model comes from the bizmodel field set by initBizModel.
        DynamicObject bizmodelDynamicObject = (DynamicObject) idataModel.getValue("bizmodel");
        long bizmodelIdLong = bizmodelDynamicObject.getLong("id");
        ruleAuditPojo.setBizmodelIdLong(bizmodelIdLong);
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        // 计算公式不允许为空
        if (modelPojo.getLeftFormulaPojo() == null) {
            throw new KDBizException(ResManager.loadKDString("请先编辑公式", "RuleManagePlugin2_50",
                    "epm-eb-formplugin"));
        }
        // In paging mode the front end holds only one page. RuleUtils.replace puts those rows into
        // the cached full list, whose notes are then restored with RuleUtils.getOriginString using
        // the 【【 and 】】 markers, and that full list is the one saved.
        LambdaUtils.run(() -> {
            if (!RuleUtils.pageBoolean(getPageCache())) {
                return;
            }
            // 取出当前的公式信息
            ModelPojo fullModelPojo = CacheUtils.get(getPageCache(), ModelPojo.class.getName(), ModelPojo.class);
            if (fullModelPojo == null) {
                return;
            }
            RuleUtils.replace(modelPojo.getRuleManageRowPojoList(), fullModelPojo.getRuleManageRowPojoList());
            // 分页时的注释，后端需要还原回真实的字符串格式
            fullModelPojo.getRuleManageRowPojoList().forEach(item -> {
                String noteString = item.getNoteString();
                if (StringUtils.isNotBlank(noteString)) {
                    noteString = RuleUtils.getOriginString(noteString, "【【", "】】");
                    item.setNoteString(noteString);
                }
            });
            modelPojo.setRuleManageRowPojoList(fullModelPojo.getRuleManageRowPojoList());
        });
        // 判断此版本是否存在只读规则，存在的话，需要进行一次处理
        LambdaUtils.run(() -> {
            String readOnlyRuleManageRowPojoListJsonString = getPageCache().get("readOnlyRuleManageRowPojoListJsonString");
            if (StringUtils.isBlank(readOnlyRuleManageRowPojoListJsonString)) {
                return;
            }
            List<RuleManageRowPojo> readOnlyRuleManageRowPojoList = JsonUtils.readValue(readOnlyRuleManageRowPojoListJsonString,
                    new TypeReference<List<RuleManageRowPojo>>() {
                    });
            if (CollectionUtils.isEmpty(readOnlyRuleManageRowPojoList)) {
                return;
            }
            Map<String, RuleManageRowPojo> readOnlyRuleManageRowPojoMap =
                    readOnlyRuleManageRowPojoList.stream().collect(Collectors.toMap(item -> item.getIdString(), item -> item));
            List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
            Set<String> intersectionRuleIdLongSet = new HashSet<>(CollectionUtils.intersection(readOnlyRuleManageRowPojoMap.keySet(),
                    ruleManageRowPojoList.stream().map(item -> item.getIdString()).collect(Collectors.toSet())));
            // If any cached read-only row id is missing from the submitted rows, saving stops with
            // the missing rows' numbers joined by commas, for example "R1,R3".
            if (intersectionRuleIdLongSet.size() != readOnlyRuleManageRowPojoMap.size()) {
                List<RuleManageRowPojo> deletedRuleManageRowPojoList =
                        readOnlyRuleManageRowPojoList.stream().filter(item -> !intersectionRuleIdLongSet.contains(item.getIdString())).collect(Collectors.toList());
                String contentString = deletedRuleManageRowPojoList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
                throw new KDBizException(ResManager.loadResFormat("不允许删除只读模式的%1规则", "RuleManagePlugin3_7",
                        "epm-eb-formplugin", contentString));
            }
            // Submitted read-only rows are swapped for their cached originals, so front-end edits
            // to them are not saved. The order follows the submitted list.
            ruleManageRowPojoList = ruleManageRowPojoList.stream().map(item -> {
                RuleManageRowPojo ruleManageRowPojo = readOnlyRuleManageRowPojoMap.get(item.getIdString());
                if (ruleManageRowPojo != null) {
                    return ruleManageRowPojo;
                }
                return item;
            }).collect(Collectors.toList());
            modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        });
        // 全部为只读规则时，无需保存
        List<RuleManageRowPojo> notReadOnlyRuleManageRowPojoList =
                modelPojo.getRuleManageRowPojoList().stream().filter(item -> !Boolean.TRUE.equals(item.getReadOnlyBoolean())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(notReadOnlyRuleManageRowPojoList)) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "RuleManagePlugin2_75", "epm-eb-formplugin"));
            return;
        }
        // 为编码为空的规则生成自增编码
        LambdaUtils.run(() -> {
            // Only the first row without a number decides the prefix, and only when its first
            // formula item is a member. All rows without a number then share that prefix, each
            // with one value from RuleUtils.getRuleAutoIncrementNumberLongList. Example: main
            // dimension Account, member A001 and values [15, 16] give "Account:A001:15" and
            // "Account:A001:16"; in a sub-model the model number comes first.
            List<RuleManageRowPojo> blankNumberRuleManageRowPojoList =
                    modelPojo.getRuleManageRowPojoList().stream().filter(item -> StringUtils.isBlank(item.getNumberString())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(blankNumberRuleManageRowPojoList)) {
                return;
            }
            List<FormulaPojo> formulaPojoList = blankNumberRuleManageRowPojoList.get(0).getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }
            FormulaPojo formulaPojo = formulaPojoList.get(0);
            if (!"member".equals(formulaPojo.getTypeString())) {
                return;
            }
            // 拼装前缀，然后使用自增的数字进行拼装
            String baseNumberString = getCurentDimNumberId(false) + ":" + formulaPojo.getNumberString() + ":";
            if (RuleUtils.getSubModelBoolean(getModelId())) {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                baseNumberString = modelCacheHelper.getModelobj().getNumber() + ":" + baseNumberString;
            }
            List<Long> ruleAutoIncrementNumberLongList = RuleUtils.getRuleAutoIncrementNumberLongList(getModelId(), blankNumberRuleManageRowPojoList.size());
            for (int i = 0; i < blankNumberRuleManageRowPojoList.size(); i++) {
                blankNumberRuleManageRowPojoList.get(i).setNumberString(baseNumberString + ruleAutoIncrementNumberLongList.get(i));

            }

        });

        // The copy is taken after numbering and before the save. Only the group id is copied over
        // from modelPojo after the save, and it is this copy that goes back to the front end.
        ModelPojo deepCloneModelPojo = JsonUtils.deepClone(modelPojo);
        ruleAuditPojo.setModelPojo(modelPojo);
        ruleAuditPojo.setNumber((String) getModel().getValue("number"));
        ruleAuditPojo.setName((String) getModel().getValue("name"));
        ruleAuditPojo.setiModelCacheHelper(getIModelCacheHelper());
        ruleAuditPojo.setModelIdLong(getModelId());
        new RuleManageSaveOp(this).saveRuleAuditPojo(ruleAuditPojo);
        // savedBoolean lets barexit close without asking until a model newer than the one sent back
        // at the end reaches the front end. The item clicks that change the rule set or the page
        // reset it to false.
        CacheUtils.setBoolean(getPageCache(), "savedBoolean", true);
        deepCloneModelPojo.setGroupIdString(modelPojo.getGroupIdString());
        // 需要判断当前的规则版本是否为分页模式，如果为分页模式的话，需要要进行一次处理
        LambdaUtils.run(() -> {
            // In paging mode the saved full list is cached again. The front end then gets the page
            // around the focused row, or around the first row when no row has focus.
            if (!RuleUtils.pageBoolean(getPageCache())) {
                return;
            }
            CacheUtils.put(getPageCache(), ModelPojo.class.getName(), deepCloneModelPojo);
            // 保存后，需要重新获取分页, 获取相关的值
            RuleManageRowPojo ruleManageRowPojo = LambdaUtils.get(() -> {
                String focusIdString = deepCloneModelPojo.getFocusIdString();
                if (StringUtils.isBlank(focusIdString)) {
                    return null;
                }
                return deepCloneModelPojo.getRuleManageRowPojoList().stream()
                        .filter(item -> focusIdString.equals(item.getIdString())).findFirst().orElse(null);
            });
            if (ruleManageRowPojo == null) {
                ruleManageRowPojo = deepCloneModelPojo.getRuleManageRowPojoList().get(0);
            }
            deepCloneModelPojo.setRuleManageRowPojoList(RuleUtils.getTargetRuleManageRowPojoList(ruleManageRowPojo,
                    deepCloneModelPojo.getRuleManageRowPojoList()));
        });
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", deepCloneModelPojo, null);
        // Recorded after the send; barexit compares the front end's version against it to skip the
        // unsaved-data prompt.
        getPageCache().put("savedVersionString", deepCloneModelPojo.getVersionString());
    }

    public CustomControl getCustomControl() {
        return (CustomControl) (this.getView().getControl(customControlKey));
    }

    /**
     * Parses the MODELID stored by initEbRuelManagerCache. Before that it is missing, and
     * Long.parseLong throws NumberFormatException.
     */
    @Override
    public Long getModelId() {
        return Long.parseLong(this.getPageCache().get("MODELID"));
    }

    /**
     * Gives the base list plugin the current main dimension number under currentDimNumber.
     */
    @Override
    public Map<String, Object> getMainSubParams(Object object) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("currentDimNumber", getCurentDimNumberId(false));
        return map;
    }

    /**
     * Id from the bizmodel field, or 0 while it is unset. The F7, tree and fuzzy-match lookups all
     * scope by it.
     */
    public Long getBizCtrlRangeId() {
        Long valLong = (Long) this.getValue("bizmodel", "id");
        if (valLong == null) {
            return 0L;
        }
        return valLong;
    }

    /**
     * Field key that matches the field read by getBizCtrlRangeId.
     */
    public String getBizCtrlRangeKey() {
        return "bizmodel";
    }
}
