/*
 * Drives a form that creates or edits a budget control rule: the user picks a business model and a
 * dimension, moves members from a cached left tree into an entry grid whose columns textfield0 to
 * textfield7 hold accounts and user-defined members, chooses organizations in a modal form, and
 * saves. Working state lives in the page cache, mainly the JSON tree under cache_left_tree and
 * cache_right, a map from column key to "id-name,id-name" strings that saving parses back into
 * ids. afterCreateNewData calls putCommonCache first because getModelId and the page state read
 * what it stores. Saving runs in one transaction, expands every combination of chosen user-defined
 * members and rejects rules that conflict with existing rules on the same organizations.
 */
package kd.epm.eb.formplugin.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.ebBusiness.util.OperationLogUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.SingleMemberF7Util;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 预算控制规则-新增
 */
public class ControlRuleGroupAddPlugin extends AbstractFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener {
    /**
     * Key of the model field; beforeF7Select reads its value, and isEntityContainsModel checks
     * that the bound entity type has a property of this name.
     */
    private static final String MODEL_KEY = "model";

    private static final String          CUR_DIMENSION_ID = "cur_dimension_id";             //当前选中的维度id
    private static final String TREE_LEFT        = "treeleft";                      //左侧维度树
    private static final String CACHE_LEFT_TREE  = "cache_left_tree";               //维度树cache
    private static final String ENTRYENTITY      = "entryentity";                   //右侧分录
    /**
     * Page-cache key that the left search handler clears when the search text is empty.
     */
    private static final String LEFT_SEARCH_LIST = "llist";
    private static final String LEFTFOCUS        = "lfocus";
    private static final int    DEFAULT_SIZE     = 16;                              //默认集合大小
    /**
     * Main-rule fields copied one to one between the form model and eb_bgcontrolrulemain:
     * backfillData2Page reads them into the form, and editData and saveData write them back
     * through setModelData2DynamicObject.
     */
    private static final String MAIN_FIELDS = "bussmodel,controltype,periodclassify,coefficient,"
            + "isbeyond,effectivedate,invaliddate,illustrate";

    /**
     * Page-cache key of the right-side selection: a JSON map from column key (textfield0 for
     * accounts, textfield1 to textfield7 for user-defined dimensions) to comma-joined "id-name"
     * pairs. saveData and editData parse ids out of it, and checkDataChanged compares it with
     * oldcache_right.
     */
    private static final String CACHE_RIGHT = "cache_right";
    /**
     * Page-cache key under which getControlDimIdMap keeps its position-to-dimension-id map as
     * Base64, so the map is built only once per page.
     */
    private static final String CACHE_CONTROL_DIM_LIST = "cache_control_dim_list";
    private static final String BUSSMODEL = "bussmodel";
    /**
     * Page-cache key of the opener's Base64-serialized map from "userdefinedN" to a dimension id;
     * initEntryEntity uses it to find which slot of a stored rule row belongs to column N.
     */
    private static final String USER_DEFINED_DIM_IDS = "userDefinedDimIds";
    private static WatchLogger     log                          = BcmLogFactory.getWatchLogInstance(true, ControlRuleGroupAddPlugin.class);
    
    /**
     * Wires F7 filters on model and bussmodel, the button clicks handled in click, the two search
     * boxes and the left tree's check event. The left search hands the lowercased, trimmed text to
     * TreeSearchUtil together with the tree key and its cache key; the right search scans the grid
     * through searchIt. Blank input in either box only shows a tip, and the left box also clears
     * its cached search list.
     */
    @Override
    public void registerListener(final EventObject e) {
        final BasedataEdit basedataEditModel = (BasedataEdit)getControl("model");
        if (basedataEditModel != null)
            basedataEditModel.addBeforeF7SelectListener(this);
        BasedataEdit bussmodel =  ( BasedataEdit ) getControl( "bussmodel" );
        if (bussmodel != null) {
            bussmodel.addBeforeF7SelectListener(this);
        }
        this.addClickListeners("orgrange","select_dimension");
        this.addClickListeners("bar_save", "bar_addnew");
        this.addClickListeners("searchbefore", "searchnext","searchbefore1", "searchnext1");
        this.addClickListeners("allchoose", "allclear", "allexpand", "allshrink");
        this.addClickListeners("btngo", "btnallgo", "btnback", "btnallback");
        this.getView();

        final IPageCache pageCache = this.getPageCache();
        final TreeView leftTreeView = (TreeView) getControl(TREE_LEFT);
        final Search sl = (Search) getControl("searchapleft");

        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(final SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    pageCache.put(LEFT_SEARCH_LIST, null);
                    ControlRuleGroupAddPlugin.this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。","ControlRuleGroupAddPlugin_23", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                final String text = event.getText().toLowerCase().trim();
                TreeSearchUtil.searchMember(text, ControlRuleGroupAddPlugin.this.getView(), ControlRuleGroupAddPlugin.this.getPageCache(),
                                         new TreeSearchUtil.TreeSearchParam(TREE_LEFT, CACHE_LEFT_TREE));
            }
        });
        final Search sr = (Search)getControl("searchapright");
        sr.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(final SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    ControlRuleGroupAddPlugin.this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。","ControlRuleGroupAddPlugin_23", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                final String text = event.getText().toLowerCase().trim();
                ControlRuleGroupAddPlugin.this.searchIt(text);
            }
        });
        final TreeView treeViewLeft = (TreeView)this.getView().getControl("treeleft");
        // Checking or unchecking a node cascades to its whole subtree through
        // doTreeNodeCheckEvent.
        treeViewLeft.addTreeNodeCheckListener(new TreeNodeCheckListener() {
            @Override
            public void treeNodeCheck(final TreeNodeCheckEvent evt) {
                ControlRuleGroupAddPlugin.this.doTreeNodeCheckEvent(evt);
            }
        });
    }

    @Override
    public Long getModelId() {
        final String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isBlank(modelId))
            return super.getModelId();
        return Long.valueOf(modelId);
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getUserId() {

        return super.getUserId();

    }

    /**
     * Finds the event's node in the tree deserialized from cache_left_tree rather than in the
     * control, so it depends on initLeftTree having cached a tree; with no cached tree the event
     * is ignored.
     */
    private void doTreeNodeCheckEvent(final TreeNodeCheckEvent evt) {

        final String curLeftNoteID = evt.getNodeId().toString();
        final boolean bolChecked = evt.getChecked();
        final TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot != null) {
            final TreeNode leftFocusNode = leftRoot.getTreeNode(curLeftNoteID, 20);// 当前焦点对应的树节点
            this.doSetTreeNodeCheck(leftFocusNode, bolChecked);
        }
    }

    /**
     * 左树单选框相关操作
     * 
     * @param leftFocusNode
     * @param bolChecked
     */
    private void doSetTreeNodeCheck(final TreeNode leftFocusNode, final Boolean bolChecked) {
        // Checking a node checks it and every node below it, as collected by getChildren;
        // unchecking clears the subtree recursively, and unchecking a leaf does nothing further
        // here.
        final TreeView treeleft = (TreeView) getView().getControl(TREE_LEFT);
        if (bolChecked) {
            final List<TreeNode> allChild = this.getChildren(leftFocusNode, new ArrayList<>(DEFAULT_SIZE));
            treeleft.checkNodes(allChild);

        } else if (leftFocusNode.getChildren() != null) {
            this.allClear(leftFocusNode, treeleft);
        }
    }

    /**
     * Depth-first: unchecks this node, then recurses into each child, so the whole subtree ends up
     * unchecked.
     */
    private void allClear(final TreeNode leftRoot, final TreeView treeleft) {
        treeleft.uncheckNode(leftRoot.getId());
        if (leftRoot.getChildren() != null) {
            leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(final TreeNode t) {
                    ControlRuleGroupAddPlugin.this.allClear(t, treeleft);
                }
            });
        }
    }

    /**
     * Finds grid rows whose longcontent (the concatenated numbers and names of the row's members)
     * contains the text, which the caller has already lowercased, so matching ignores case. The
     * match list is always written to indexList, empty or not, and rowCount is reset to 0 only
     * when something matched; getUpOrDown walks both.
     */
    private void searchIt(final String text) {
        final List<Integer> resultIndexs = new ArrayList<>(DEFAULT_SIZE);
        final int selectCount = getModel().getEntryRowCount(ENTRYENTITY);
        for (int i = 0; i < selectCount; i++) {
            final DynamicObject tempRow = getModel().getEntryRowEntity(ENTRYENTITY, i);
            final String longcontent = tempRow.getString("longcontent");
            // Example: rows with longcontent "1001Cash", "1002Bank" and "2001Cash Fund" and the
            // text "cash" give indexes [0, 2], and row 0 is selected.
            if (longcontent.toLowerCase().contains(text)) {
                resultIndexs.add(i);
            }
        }
        // 定位到第一个结果
        if (resultIndexs.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。","ControlRuleGroupAddPlugin_0", "epm-eb-formplugin", new Object[0]) );
        } else {
            final EntryGrid grid = (EntryGrid) getControl(ENTRYENTITY);

            grid.selectRows(resultIndexs.get(0));
            getPageCache().put("rowCount", "0");

        }
        getPageCache().put("indexList", SerializationUtils.serializeToBase64(resultIndexs));
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        this.putCommonCache();
        this.initGourpseq();
        this.initSelectDimension();
        this.initLeftTree("epm_accountmembertree");
        // 已有控制记录时不允许修改业务模型
        boolean isExit = BgControlUtils.hasBgControlRecord(this.getModelId(), this.getBussModelId());
        if (isExit) {
            this.getView().setEnable(false, new String[] { BUSSMODEL });
        }
        this.initEntryEntity();

        this.setDTAndATVisible();

        this.putOldCache();
    }

    /**
     * 放入老缓存
     */
    private void putOldCache() {
        // Snapshots the fields checkDataChanged compares, as String.valueOf text (a null value is
        // stored as "null"), plus the serialized org id list, under keys prefixed with "old".
        // saveRule calls it again after a successful save so that closing afterwards does not
        // prompt.
        final IDataModel model = getModel();
        getPageCache().put("oldperiodclassify",
                String.valueOf(model.getValue("periodclassify")));
        getPageCache().put("oldcontroltype", String.valueOf(model.getValue("controltype")));
        getPageCache().put("oldcoefficient", String.valueOf(model.getValue("coefficient")));
        getPageCache().put("oldisbeyond", String.valueOf(model.getValue("isbeyond")));
        getPageCache().put("oldorgRangeIds",
                ObjectSerialUtil.toByteSerialized(this.getOrgRangeIds()));
        getPageCache().put("oldgroupname", String.valueOf(model.getValue("groupname")));

    }

    /**
     * Computes the next group sequence for the model: it reads every non-default rule main,
     * collects their group ids, and takes one more than the largest non-zero groupseq among those
     * groups, or 1 when there is none. In the same pass it finds the main whose id equals the pkid
     * custom parameter and copies its business model into bussmodel; without a match bussmodel is
     * set to null.
     */
    private void initGourpseq() {
        final Object pkId = this.getView().getFormShowParameter().getCustomParam("pkid");
        Long bussmodelId = null;
        int maxSeq = 1;
        final QFilter qf = new QFilter("model", "=", this.getModelId())
                .and(new QFilter("isdefault", "=", '0'));
        final DynamicObjectCollection mains = QueryServiceHelper.query("eb_bgcontrolrulemain",
                ControlRuleHelper.MAIN_SELECTFIELDS,
                new QFilter[] { qf });
        if (mains.size() > 0) {
            final List<Long> groupIds = new ArrayList<>(DEFAULT_SIZE);
            for (final DynamicObject main : mains) {
                groupIds.add(main.getLong("group"));
                if (pkId != null && pkId.toString().equals(main.getString("id"))) {
                    bussmodelId = main.getLong("bussmodel");
                }
            }
            final QFilter qfGroup = new QFilter("id", "in", groupIds);
            final DynamicObjectCollection groups = QueryServiceHelper.query("eb_bgcontrolrulegroup",
                    "id,groupname,groupseq",
                    new QFilter[] { qfGroup });
            for (final DynamicObject doc : groups) {
                // Example: group sequences 0, 3 and 5 move maxSeq from 1 to 4 after the 3 and to 6
                // after the 5; the 0 is skipped by the first test.
                if (doc.getInt("groupseq") != 0 && doc.getInt("groupseq") >= maxSeq) {
                    maxSeq = doc.getInt("groupseq") + 1;
                }
            }
        }
        this.getModel().setValue(BUSSMODEL, bussmodelId);
        this.getModel().setValue("groupseq", maxSeq);
        // The sequence comes from this computation or from the stored group in backfillData2Page,
        // so the field is locked against typing.
        this.getView().setEnable(false, new String[] { "groupseq" });
    }

    /**
     * 初始化左上角维度列表,只能选中科目
     */
    private void initSelectDimension() {
        // Fills the dimension combo from getAllDimensions and caches the same list as JSON under
        // dimensionList, each entry carrying its position as "index"; moveElements and the remove
        // buttons use that index as the textfieldN column suffix. Account is preselected and its
        // id stored as both dimension_account_id and the current dimension. A BGMD model without a
        // business model gets an empty combo, and both cached ids become empty strings.
        String accountId = "";
        final ComboEdit combo = (ComboEdit) this.getControl("select_dimension");
        final List<ComboItem> items = new ArrayList<>(DEFAULT_SIZE);
        final List<Map<String, Object>> dimensionList = new ArrayList<>(DEFAULT_SIZE);
        final DynamicObjectCollection docs = getAllDimensions();
        if (CommonUtils.isBgmdModel(this.getModelId()) && this.getBussModelId() == 0) {
            docs.clear();
        }
        if (!docs.isEmpty()) {
            for (int i = 0; i < docs.size(); i++) {
                final DynamicObject doc = docs.get(i);
                final String id = doc.get("id").toString();
                final String name = doc.getString("name");
                items.add(new ComboItem(new LocaleString(name), id));
                final Map<String, Object> map = new HashMap<>(DEFAULT_SIZE);
                map.put("index", i);
                map.put("id", id);
                map.put("name", name);
                map.put("number", doc.getString("number"));
                dimensionList.add(map);
                if (SysDimensionEnum.Account.getNumber().equals(doc.getString("number"))) {
                    accountId = doc.getString("id");
                    this.getModel().setValue("select_dimension", accountId);// 默认选择科目
                }
            }
        }
        combo.setComboItems(items);
        this.getPageCache().put("dimension_account_id", accountId);
        this.getPageCache().put(CUR_DIMENSION_ID, accountId);
        this.getPageCache().put("dimensionList", JSON.toJSONString(dimensionList));
    }

    /**
     * Returns the model's non-system dimensions plus Account, ordered by dseq then createtime.
     * When the cached model object is not EB, the list is narrowed to the dimensions in the entry
     * of the first eb_bgmcontroldimension record for the model and business model, and when that
     * yields no ids only Account survives. initSelectDimension, setColumnVisible and
     * getControlDimIdMap all index this list by position, so column N means the same dimension in
     * all three only while they see the same list.
     */
    private DynamicObjectCollection getAllDimensions() {

        final long modelId = this.getModelId();
        // eb模型要显示所有维度包括自定义维度，BG模型只显示允许预算的自定义维度（这个跟科目树有区别，科目树要全显示）
        final boolean isEB = ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
        final Set<Long> bgmControlDimIds = new HashSet<Long>(10);
        final QFBuilder qb1 = new QFBuilder();
        qb1.add(
                new QFilter("issysdimension", "=", "0").or("number", "=", SysDimensionEnum.Account.getNumber()));
        qb1.and("model", "=", modelId);
        final DynamicObjectCollection docs = QueryServiceHelper.query("epm_dimension",
                "id,name,issysdimension,number",
                qb1.toArray(), "dseq, createtime");
        if (!isEB) {
            final Collection<DynamicObject> bgmControlDims = BusinessDataServiceHelper
                    .loadFromCache("eb_bgmcontroldimension", new QFilter("model", "=", modelId)
                            .and("businessmodel", "=", this.getBussModelId()).toArray())
                    .values();
            final List<Set<Long>> dimIds = bgmControlDims.stream()
                    .map(p -> p.getDynamicObjectCollection("entryentity").stream()
                            .map(m -> m.getLong("dimensionid")).collect(Collectors.toSet()))
                    .collect(Collectors.toList());
            if (dimIds.size() > 0) {
                // Only the first loaded record's dimension ids are used; any further records are
                // ignored.
                bgmControlDimIds.addAll(dimIds.get(0));
            }
            if (bgmControlDimIds.size() > 0) {
                docs.removeIf(p -> !bgmControlDimIds.contains(p.getLong("id")));
            }

            // Example: a business model with no configured control dimensions leaves only the
            // Account row, so the combo offers Account alone.
            if (bgmControlDimIds.size() == 0) {
                final Iterator<DynamicObject> iterator = docs.iterator();
                while (iterator.hasNext()) {
                    final DynamicObject next = iterator.next();
                    if (!SysDimensionEnum.Account.getNumber().equals(next.getString("number"))) {
                        iterator.remove();
                    }
                }

            }
        }

        return docs;
    }

    /**
     * 初始化左侧树
     * 
     * @param dimensionEntity 不同维度对应的实体
     */
    private void initLeftTree(final String dimensionEntity) {
        // Builds the left tree for the given member entity: the account entity goes through
        // getAccountTreeRoot, any other through getLeftRoot with the current dimension id. A null
        // root returns early, leaving both the control and cache_left_tree as they were. The
        // root's parent id is blanked, which btngo relies on to leave the root out, and the tree
        // is stored as JSON so later handlers rebuild it with getCacheLeftRoot instead of querying
        // again.
        TreeNode rootleft = null;
        if (dimensionEntity.equals("epm_accountmembertree")) {

            rootleft = getAccountTreeRoot();
        } else {
            final Long dimensionId = IDUtils.toLong(getPageCache().get(CUR_DIMENSION_ID));
            rootleft = getLeftRoot(dimensionEntity, dimensionId);
        }

        if (rootleft == null) {
            return;
        }
        rootleft.setParentid("");
        getPageCache().put(CACHE_LEFT_TREE, SerializationUtils.toJsonString(rootleft));
        final TreeView treeleft = (TreeView) getView().getControl(TREE_LEFT);
        treeleft.deleteAllNodes();
        treeleft.updateNode(rootleft);
        treeleft.addNode(rootleft);
        treeleft.expand(rootleft.getId());
    }

    /**
     * 非科目维度树，构造左侧树节点，有维度权限控制，可以对树节点过滤
     * 
     * @param dimensionEntity 维度实体
     * @param dimensionId 维度id
     */
    private TreeNode getLeftRoot(final String dimensionEntity, final Long dimensionId) {
        // Builds a member tree for a non-account dimension. Members come from the model and
        // dimension, excluding those whose source is the analysis view; when the dimension is the
        // one chosen in the combo, only members with read permission are kept, and a null
        // permission set means no restriction.
        final QFilter qf = new QFilter("model", "=", this.getModelId());
        qf.and("dimension", "=", dimensionId);
        qf.and("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());// 只取静态成员，分析项不取
        final Long bussModelId = this.getBussModelId();// 业务模型id

        final Map<String, Object> dimProps = this.getChooseDimension();
        if (dimProps != null && dimensionId.equals(IDUtils.toLong(dimProps.get("id")))) {

            final Set<Long> hasPermIds = DimMembPermHelper.getPermMembIds(String.valueOf(dimProps.get("number")),
                    this.getModelId(), 0L, DimMembPermType.READ, true);
            if (hasPermIds != null) {
                qf.and("id", "in", hasPermIds);
            }
        }
        final String selectFields = "id,name,number,parent.id,isleaf,level,dimension dimensionId,membersource";
        final Map<String, TreeNode> allNode = new HashMap<>(DEFAULT_SIZE);
        TreeNode rootleft = null;

        // 针对业务模型获取视图id
        Long viewid = null;
        DynamicObject query = null;
        // For a BGMD model reading user-defined members, the business model's view for this
        // dimension decides the source: a view whose source is "1", or any non-BGMD model, is read
        // from the member entity directly; otherwise the member ids listed in eb_viewmember for
        // that view are used.
        final Boolean isBgm = CommonUtils.isBgmdModel(this.getModelId());
        if (isBgm && dimProps != null && dimProps.size() != 0) {
            if (dimensionEntity.equals("epm_userdefinedmembertree")) {
                viewid = BusinessModelServiceHelper.getInstance()
                        .getViewId(bussModelId, dimProps.get("number").toString(), this.getModelId());
                query = QueryServiceHelper.queryOne("eb_dimensionview", "source",
                        new QFilter[] { new QFilter("id", "=", viewid) });
            }
        }
        DataSet ds = null;
        final Boolean isBaseView = (query != null && "1".equals(query.getString("source"))) || !isBgm;
        if (isBaseView) {
            ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), dimensionEntity, selectFields,
                    qf.toArray(),
                    "level,longnumber");
        } else {
            // 非基础视图,走视图成员逻辑去取值
            final DynamicObjectCollection viewMembers = QueryServiceHelper.query("eb_viewmember", "memberid",
                    new QFilter[] { new QFilter("view", "=", viewid) });
            final List<Long> memberIds = viewMembers.stream()
                    .map(k -> k.getLong("memberid")).collect(Collectors.toList());
            // This query filters only by the view's member ids, so the model, dimension and
            // permission conditions gathered in qf do not apply on this path.
            ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), dimensionEntity, selectFields,
                    new QFilter[] {
                            new QFilter("id", "in", memberIds) },
                    "level,longnumber");
        }

        // Rows come ordered by level, then longnumber. The first row becomes the root; each later
        // row is attached only if its parent's row came earlier, otherwise it is recorded in
        // allNode but not linked into the tree.
        for (final Iterator<Row> it = ds.iterator(); it.hasNext();) {
            final Row rootRow = it.next();
            final TreeNode node = new TreeNode();
            node.setId(rootRow.getString("id"));
            node.setText(rootRow.getString("number") + " " + rootRow.getString("name"));
            node.setParentid(rootRow.getString("parent.id"));
            // 其他数据
            final Map<String, String> data = new HashMap<>();
            // The data map carries id, name and number, which moveElements and putRightCache read
            // when the node is moved to the right.
            data.put("name", rootRow.getString("name"));
            data.put("number", rootRow.getString("number"));
            data.put("dimension", rootRow.getString("dimensionId"));
            data.put("id", rootRow.getLong("id").toString());

            node.setData(data);
            if (rootleft == null) {
                rootleft = node;
            } else if (allNode.containsKey(node.getParentid())) {// 说明是二级或二级以下节点
                final TreeNode parentNode = allNode.get(node.getParentid());
                if (parentNode.getChildren() == null) {
                    parentNode.setChildren(new ArrayList<>(DEFAULT_SIZE));
                }
                parentNode.getChildren().add(node);
            }
            allNode.put(node.getId(), node);

        }

        // 只有节点编码，名称
        if (rootleft == null) {
            // With no member rows the tree is a single node built from the chosen dimension's own
            // id, number and name; when that id is absent String.valueOf gives "null", and the
            // node gets the root-node label instead.
            final TreeNode node = new TreeNode();
            node.setId(String.valueOf(dimProps.get("id")));
            node.setText(dimProps.get("number") + " " + dimProps.get("name"));
            if (node.getId().equals("null")) {
                node.setText(
                        ResManager.loadKDString("根节点", "ControlRuleGroupAddPlugin_100", "epm-eb-formplugin", new Object[0]));
            }
            return node;
        }

        return rootleft;
    }

    /**
     * 科目树，构造左侧树节点，有权限控制，可以对树节点过滤
     */
    private TreeNode getAccountTreeRoot() {

        // Builds the account tree from the model cache's Account members. BGMD or BG models
        // without a business model get no tree, which initLeftTree treats as nothing to show.
        RequestContext.get().getUserId();
        final Long bussModelId = this.getBussModelId();// 业务模型id
        if ((CommonUtils.isBgmdModel(this.getModelId()) || ModelUtil.isBGModel(this.getModelId())) && bussModelId == 0L ) {
            return null;
        }

        final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        final Map<Long, Long> allBusmodelandDataset = CommonUtils.getAllBusmodelandDataset(this.getModelId());
        final Set<Long> hasPermIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Account.getNumber(),
                this.getModelId(), bussModelId, true);
        final List<Member> accounts = modelCacheHelper.getMembers(SysDimensionEnum.Account.getNumber());
        final Map<String, TreeNode> allNode = new HashMap<>(DEFAULT_SIZE);
        TreeNode rootleft = null;
        // The first member always becomes the root, whatever its permission; later members need
        // read permission unless the permission set is null.
        for (final Member account : accounts) {
            // 没有权限的非根节点跳过
            if (rootleft == null || hasPermIds == null || hasPermIds.contains(account.getId())) {
                TreeNode treeNode = new TreeNode();
                treeNode.setId(String.valueOf(account.getId()));
                treeNode.setText(account.getNumber() + "  " + account.getName());
                if (account.getParentId() == null || account.getParentId().equals(0L)) {
                    treeNode.setParentid("");
                } else {
                    treeNode.setParentid(String.valueOf(account.getParentId()));
                }
                final Map<String, String> data = new HashMap<>(DEFAULT_SIZE);
                data.put("id", String.valueOf(account.getId()));
                data.put("name", account.getName());
                data.put("number", account.getNumber());
                data.put("dimensionid", String.valueOf(account.getDimension().getId()));
                if (account.getDatasetId() != null) {
                    data.put("bussmodelId", account.getDatasetId().toString());
                }
                treeNode.setData(data);
                // 只挂接属于当前业务模型的科目
                if (rootleft == null) {
                    rootleft = treeNode;

                } else {
                    // Each member's dataset is mapped to its business model, and an unmapped
                    // dataset counts as 0. Example: where getBussModelId returns 0, a member whose
                    // dataset is missing from the map is kept, while a member whose dataset maps
                    // to business model 7 is dropped.
                    Long bussmodelId = allBusmodelandDataset.get(account.getDatasetId());
                    if (bussmodelId == null) {
                        bussmodelId = 0L;
                    }
                    if (bussModelId.longValue() == bussmodelId.longValue()) {

                        // When the parent was skipped (no permission or another business model) or
                        // has not been seen yet, the node hangs directly under the root so it
                        // stays reachable.
                        TreeNode parentNode = allNode.get(treeNode.getParentid());
                        if (parentNode == null) {
                            parentNode = rootleft;
                        }
                        List<TreeNode> children = parentNode.getChildren();
                        if (children == null) {
                            children = new ArrayList<>(DEFAULT_SIZE);
                        }
                        children.add(treeNode);

                        parentNode.setChildren(children);
                    } else {
                        // A dropped member is not put into allNode, so its own children later fall
                        // back to the root.
                        treeNode = null;
                    }
                }
                if (treeNode != null) {
                    allNode.put(treeNode.getId(), treeNode);
                }
            }
        }
        return rootleft;
    }

    /**
     * Hides all eight member columns, then in edit mode rebuilds the grid from the stored rule:
     * one row per account, the account name in textfield0 and, for each user-defined column, the
     * distinct member names of that account's rows. It also rebuilds the right cache in
     * "id-name,id-name" form and stores it as both cache_right and oldcache_right, so an untouched
     * edit counts as unchanged. In add mode it only sets bussmodel from the opener's parameter.
     */
    private void initEntryEntity() {

        for (int i = 0; i < 8; i++) {
            this.getView().setVisible(false, new String[] { "textfield" + i });// textfield0科目,1-7自定义维度
        }

        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if ("editGroup".equals(customParams.get("pageState"))) {// 编辑界面还要考虑是否分录已经有值
            final Long pkid = IDUtils.toLong(customParams.get("pkid"));
            this.getPageCache().put("pkid", pkid.toString());
            this.backfillData2Page(pkid);// 回填基本数据
            final Map<String, String> cache = new HashMap<>(DEFAULT_SIZE);
            final List<ControlRuleHelper.DimEntity> entitys = ControlRuleHelper.generateEntitys(new Long[] { pkid });// 回填分录数据
            // Rule rows are grouped by account name, giving one grid row per account.
            final List<List<ControlRuleHelper.DimEntity>> groupByAccountList = groupByAccount(entitys);
            final List<Integer> showFieldIndexs = new ArrayList<>(DEFAULT_SIZE);
            for (final List<ControlRuleHelper.DimEntity> docs : groupByAccountList) {
                if (docs.isEmpty()) {
                    continue;
                }
                final StringBuilder longContent = new StringBuilder();

                final DynamicObject entityRow = new ORMImpl().newDynamicObject("eb_bgcontrolrulegroupadd.entryentity");// 获得动态对象类型
                entityRow.set("textfield0", docs.get(0).getAccountname());
                longContent.append(docs.get(0).getAccountnumber());
                longContent.append(docs.get(0).getAccountname());
                showFieldIndexs.add(0);
                String oldCache = cache.get("textfield0");
                // textfield0 accumulates "accountId-accountName" for every group, joined by
                // commas; this is the format getChooseAccount parses on save.
                final String accountIdName = docs.get(0).getAccountid() + "-" + docs.get(0).getAccountname();
                oldCache = StringUtils.isNotBlank(oldCache) ? (oldCache + "," + accountIdName) : accountIdName;
                cache.put("textfield0", oldCache);
                // 自定义维度

                String userDefinedDimsStr = getPageCache().get(USER_DEFINED_DIM_IDS);
                // Without the opener's map every column lookup below yields dimension id 0.
                Map<String, Long> userDefinedDimIds = new HashMap<>( 10 );
                if(StringUtils.isNotBlank( userDefinedDimsStr )) {
                	userDefinedDimIds = (Map<String, Long>) SerializationUtils.deSerializeFromBase64( userDefinedDimsStr );
                }

                // 自定义维度1-7
                for (int i = 1; i <= 7; i++) {
                	// userDefinedDimId is the dimension the opener assigned to column i, or 0 when
                	// unknown.
                	Long userDefinedDimId = userDefinedDimIds.get( "userdefined" + i);
                	if(userDefinedDimId == null) {
                		userDefinedDimId = 0L;
                	}
                	
                    // 判断是否有变，同一个维度只加一列
                    boolean changeCache = false;
                    String userdefinedNames = "";
                    String cacheStr = cache.get("textfield" + i) == null ? "" : cache.get("textfield" + i);// idName,idName.....
                    for (final ControlRuleHelper.DimEntity doc : docs) {
                        String singleUserdefinedId = "";
                        String singleUserdefinedname = "";
                        // 1.先确认哪个自定义维度是什么
                        int actSeq = 0;
                        // Each DimEntity has seven numbered slots, and the slot holding a given
                        // dimension can differ from row to row. Reflection over the
                        // getUserdefineddimidN getters finds the slot j whose dimension id equals
                        // the column's; actSeq stays 0 when no slot matches.
                        Class clazz = doc.getClass(); //获取DimEntity对应的Class对象  
                        Method[] methods = clazz.getDeclaredMethods(); //获取DimEntity的成员方法数组  
                        for(int j = 1; j <= 7; j ++) {
                        	for(Method method : methods) {
                        		
	                            try {
	                            	if(method.getName().contains("getUserdefineddimid" + j)) {
	                            		Long obj = (Long) method.invoke(doc);
	                            		long userDefinedDimIdByData = obj == null ? 0L : obj;
	                            		if(userDefinedDimIdByData == 0) continue;
	                            		if(userDefinedDimIdByData == userDefinedDimId) {
	                            			actSeq = j;
	                            			// This break leaves only the method loop, so if two
	                            			// slots held the same dimension id the later slot
	                            			// would win.
	                            			break;
	                            		}
	                            	}
	                                
	                            	
	                            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
	                                log.error(e.getMessage());
	                                throw new KDBizException(e.getMessage());
	                            } catch (Exception e) {
	                                log.error(e.getMessage());
	                                throw new KDBizException(e.getMessage());
	                            }
	                            
	                            
                        	}
                        } 
                        
                        // 2.取这个维度的值
                        for(Method method : methods) {
                        	try {
                        		// With the slot known, the getters for that slot supply the member
                        		// id, number and name; number and name are appended to longContent
                        		// so searchIt can find the row by either.
                        		if(method.getName().contains("getUserdefinedid" + actSeq)) {
                        			Object obj = method.invoke(doc);
                        			singleUserdefinedId = obj == null ? "" : obj.toString();
                        		}
                        		
                        		if(method.getName().contains("getUserdefinednumber" + actSeq)) {
                        			Object obj = method.invoke(doc);
                        			longContent.append(obj);
                        		}
                        		
                        		if(method.getName().contains("getUserdefinedname" + actSeq)) {
                        			Object obj = method.invoke(doc);
                        			singleUserdefinedname = obj == null ? "" : obj.toString();
                        			longContent.append(obj);
                        		}
                        		
	                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
	                            log.error(e.getMessage());
	                            throw new KDBizException(e.getMessage());
	                        } catch (Exception e) {
	                            log.error(e.getMessage());
	                            throw new KDBizException(e.getMessage());
	                        }
                        }
                            

                        // A member is added to the column's cache string only if its id is not
                        // already a substring of it, and to the display text only if its name is
                        // not already there, so a member repeated across an account's rows appears
                        // once.
                        if (StringUtils.isNotBlank(singleUserdefinedname) && !cacheStr.contains(singleUserdefinedId)) {
                            cacheStr = cacheStr + singleUserdefinedId + '-' + singleUserdefinedname + ',';
                            changeCache = true;
                        }
                        if (StringUtils.isNotBlank(singleUserdefinedname) && !userdefinedNames.contains(singleUserdefinedname)) {
                            userdefinedNames = userdefinedNames + singleUserdefinedname + ',';
                        }

                    }

                    // Example: names "East" and "West" give userdefinedNames "East,West" once the
                    // trailing comma is cut, and the column index is queued for display.
                    if (StringUtils.isNotBlank(userdefinedNames)) {
                        userdefinedNames = userdefinedNames.substring(0, userdefinedNames.length() - 1);
                        showFieldIndexs.add(i);
                    }
                    entityRow.set("textfield" + i, userdefinedNames);
                    entityRow.set("longcontent", longContent);
                    // The cache string is trimmed and written only when this group added
                    // something, so a column no row has a member for stays out of the map.
                    if (changeCache && StringUtils.isNotBlank(cacheStr)) {
                        cacheStr = cacheStr.substring(0, cacheStr.length() - 1);
                        cache.put("textfield" + i, cacheStr);
                    }

                }
                this.getModel().createNewEntryRow(ENTRYENTITY, entityRow);// 最后调用模型新增行方法

            }
            // 初始化的时候要一起放进去
            this.getPageCache().put("oldcache_right", SerializationUtils.toJsonString(cache));
            this.getPageCache().put(CACHE_RIGHT, SerializationUtils.toJsonString(cache));
            // 设置列是否可见
            this.setColumnVisible(showFieldIndexs);
        } else if ("addGroup".equals(customParams.get("pageState"))) {
            // In add mode the opener passes the business model id as a string; Long.valueOf throws
            // when it is missing or not numeric.
            final Long bussModelId = Long.valueOf((String) customParams.get(BUSSMODEL));
            this.getModel().setValue(BUSSMODEL, bussModelId);

        }
    }

    /**
     * 
     * 按科目分组
     * 
     * @param allRows
     * @return
     */
    private List<List<ControlRuleHelper.DimEntity>> groupByAccount(final List<ControlRuleHelper.DimEntity> allRows) {
        // Groups rows by account name in first-seen order, scanning the existing groups linearly.
        // A row with a blank name never joins a group, so it gets a group of its own unless it is
        // the very first row. Example: names A, B, A, blank give [[A, A], [B], [blank]].
        final List<List<ControlRuleHelper.DimEntity>> retList = new ArrayList<>(DEFAULT_SIZE);
        for (final ControlRuleHelper.DimEntity singleRow : allRows) {
            if (retList.isEmpty()) {
                final List<ControlRuleHelper.DimEntity> firstDocs = new ArrayList<>(DEFAULT_SIZE);
                firstDocs.add(singleRow);
                retList.add(0, firstDocs);
                continue;
            }
            boolean notExist = true;
            final String accoutName = singleRow.getAccountname();
            for (int i = 0; i < retList.size(); i++) {
                final List<ControlRuleHelper.DimEntity> entitys = retList.get(i);
                final String enityAccountName = entitys.get(0).getAccountname();
                if (StringUtils.isNotBlank(accoutName) && accoutName.equals(enityAccountName)) {
                    notExist = false;
                    entitys.add(singleRow);
                    retList.set(i, entitys);
                    break;
                }

            }
            if (notExist) {
                final List<ControlRuleHelper.DimEntity> temp = new ArrayList<>(DEFAULT_SIZE);
                temp.add(singleRow);
                retList.add(retList.size(), temp);
            }

        }

        return retList;
    }

    /**
     * 设置列是否显示
     * 
     * @param showFieldIndexs
     */
    private void setColumnVisible(final List<Integer> showFieldIndexs) {
        // Shows textfieldN for each N in showFieldIndexs and titles it with the name of the
        // dimension at position N of getAllDimensions. It only turns columns on; indexes beyond
        // the dimension count are never matched, and repeated indexes are harmless.
        final List<Map<String, Object>> dimensionList = new ArrayList<>(DEFAULT_SIZE);
        final DynamicObjectCollection docs = getAllDimensions();
        if (!docs.isEmpty()) {
            for (int i = 0; i < docs.size(); i++) {
                final DynamicObject doc = docs.get(i);
                final String name = doc.getString("name");
                final Map<String, Object> map = new HashMap<>(2);
                map.put("index", i);
                map.put("name", name);
                dimensionList.add(map);
            }
        }
        final EntryGrid grid = (EntryGrid) getControl(ENTRYENTITY);
        for (final Map<String, Object> map : dimensionList) {

            final int index = (int) map.get("index");
            boolean isShow = false;
            for (final Integer realIndex : showFieldIndexs) {
                if (index == realIndex) {
                    isShow = true;
                    break;
                }
            }
            if (isShow) {
                this.getView().setVisible(true, new String[] { "textfield" + index });
                final Object name = map.get("name");
                if (name != null) {
                    grid.setColumnProperty("textfield" + index, "header", new LocaleString(name.toString()));
                }
            }

        }
    }

    /**
     * 编辑界面的复制数据
     * 
     * @param pkid
     */
    private void backfillData2Page(final Long pkid) {
        // 只回填：日期、单位、前置控制方式、系数、是否允许超预算修改
        // 控制主表信息

        final DynamicObject mainRow = QueryServiceHelper.queryOne("eb_bgcontrolrulemain",
                ControlRuleHelper.MAIN_SELECTFIELDS,
                new QFilter[] { new QFilter("id", "=", pkid) });
        // 回填到界面上
        final IDataModel model = this.getModel();

        // Copies each MAIN_FIELDS value of the stored main onto the form, property by property.
        final String[] params = MAIN_FIELDS.split(",");
        for (final String param : params) {

            model.setValue(param, mainRow.get(param));
        }
        final String periodclassify = mainRow.getString("periodclassify");
        // illustrate is set a second time from a full entity load, replacing the value taken from
        // the query above.
        final DynamicObject illustrateObj = BusinessDataServiceHelper.loadSingle(pkid,
                "eb_bgcontrolrulemain", "id,illustrate");
        final Object illustrate = illustrateObj.get("illustrate");
        model.setValue("illustrate", illustrate);
        // needNull is false so the control type just loaded stays selected while its options are
        // narrowed to the period's list.
        this.setControlType(periodclassify, false);

        final QFilter qGroupId = new QFilter("id", "=", mainRow.getLong("group"));
        final DynamicObject groupRow = QueryServiceHelper.queryOne("eb_bgcontrolrulegroup", "id,groupname,groupseq",
                new QFilter[] { qGroupId });
        model.setValue("groupname", groupRow.get("groupname"));
        model.setValue("groupseq", groupRow.get("groupseq"));
        // 权限组织

        final QFilter qfOrg = new QFilter("controlrulemainid", "=", pkid);
        // The org range is restored from the allocation records: names joined by commas for
        // display, ids serialized into orgRangeIds for getOrgRangeIds and the org form.
        final List<Map<String, String>> records = ControlRuleHelper.getAllotorgList(new QFilter[] { qfOrg });
        final String orgrange = records.stream().map(r -> r.get("orgName"))
                .collect(Collectors.joining(","));
        final List<String> selectedOrgId = records.stream().map(r -> r.get("orgId"))
                .collect(Collectors.toList());
        this.getPageCache().put("orgRangeIds", ObjectSerialUtil.toByteSerialized(selectedOrgId));
        this.getModel().setValue("orgrange", orgrange);

        this.getView().setEnable(false, new String[] { "groupseq", "orgrange", "periodclassify" });
        // 先不让修改

    }

    /**
     * Rewrites an existing rule from the form. It loads the main entity, stamps modifier and time,
     * copies MAIN_FIELDS, adds account rows and user-defined combination rows built from the right
     * cache, then runs checkBeforeSave with isAdd false so the rule's own allocations are not
     * counted. Conflicts return before anything is deleted or saved; otherwise the old account and
     * dimension rows are deleted, the main and its group are saved and a log entry is written.
     */
    private List<String> editData() {
        final Map<String, String> cache = this.getCacheRight();
        final List<String> accountIds = getChooseAccount(cache);

        // 1、控制主表数据
        final Long mainId = IDUtils.toLong(this.getPageCache().get("pkid"));
        final DynamicObject mainRow = BusinessDataServiceHelper.loadSingle(mainId, "eb_bgcontrolrulemain");
        mainRow.set("modifier", UserUtils.getUserId());
        mainRow.set("modifydate", TimeServiceHelper.now());
        // 模型上的数据set到动态对象里面
        setModelData2DynamicObject(mainRow, MAIN_FIELDS.split(","));
        // 处理分录值

        for (int i = 0; i < accountIds.size(); i++) {

            // New account rows are appended to the collection loaded with the main entity.
            final DynamicObjectCollection childAccounts = mainRow.getDynamicObjectCollection("accounts");

            final DynamicObject rowAccount = new ORMImpl().newDynamicObject("eb_bgcontrolrulemain.accounts");
            rowAccount.set("account", IDUtils.toLong(accountIds.get(i)));

            childAccounts.add(rowAccount);
        }
        // 添加冗余科目字段
        final DynamicObjectCollection accountNameList = QueryServiceHelper.query("epm_accountmembertree", "name",
                new QFilter("id", "in", IDUtils.toLongs(accountIds)).toArray());
        final String showAccount = accountNameList.stream().map(k -> k.getString("name"))
                .collect(Collectors.joining(","));
        // showaccount is only written when the joined names are non-empty and shorter than 600
        // characters; otherwise the loaded value is kept.
        if (StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600) {
            mainRow.set("showaccount", showAccount);
        }
        // 行数据 父子双重循环，会有重复
        List<DynamicObject> dimRows = new ArrayList<>(DEFAULT_SIZE);

        final List<List<String>> lists = new ArrayList<>(7);
        // Each non-empty user-defined column multiplies the row count. Example: two members in
        // column 1, none in column 2 and three in column 3 give 2 times 3 = 6 rows; with only
        // accounts selected the product stays 1 and one row with no user-defined values is made.
        if (cache.size() >= 1) {
            for (int i = 1; i <= 7; i++) {
                final List<String> userdefinedList = getUserdefinedIds(i, cache);
                lists.add(userdefinedList);
            }
            int rowLength = 1;
            for (final List<String> list : lists) {
                if (list != null && !list.isEmpty()) {
                    rowLength = rowLength * list.size();
                }
            }

            for (int i = 0; i < rowLength; i++) {
                final DynamicObject newRow = new ORMImpl().newDynamicObject("eb_bgcontrolruledefineds");
                dimRows.add(newRow);
            }
            dimRows = getNewRows(dimRows, lists, 0);

        }
        // Column j's dimension id is the id at key j of getControlDimIdMap, so each user-defined
        // value is stored together with its dimension.
        final Map<Integer, Long> cacheDimIdMap = getControlDimIdMap();
        final DynamicObjectCollection childDimentions = mainRow.getDynamicObjectCollection("dimentions");
        for (int i = 0; i < dimRows.size(); i++) {
            final DynamicObject rowDimention = new ORMImpl().newDynamicObject("eb_bgcontrolrulemain.dimentions");
            for (int j = 1; j <= 7; j++) {
                if (dimRows.get(i).get("userdefined" + j) != null) {
                    rowDimention.set("userdefined" + j, dimRows.get(i).get("userdefined" + j));
                    rowDimention.set("userdefineddimid" + j, cacheDimIdMap.get(j));
                }
            }

            childDimentions.add(rowDimention);
        }
        // Checked before any delete or save, so a conflict leaves the stored rule untouched.
        final List<String> result = this.checkBeforeSave(mainRow, getOrgRangeIds(), false);
        if (!result.isEmpty()) {
            return result;
        }

        // 所有的都准备好，准备删除掉以前的科目和自定义维度数据

        DeleteServiceHelper.delete("eb_bgcontrolruleaccount",
                new QFilter[] { new QFilter("id", "=", mainId) });
        DeleteServiceHelper.delete("eb_bgcontrolruledefineds",
                new QFilter[] { new QFilter("id", "=", mainId) });

        // 保存
        SaveServiceHelper.save(new DynamicObject[] { mainRow });

        final QFilter qfGroup = new QFilter("id", "=", mainRow.get("group.id"));
        final DynamicObject groupRow = BusinessDataServiceHelper.loadSingle("eb_bgcontrolrulegroup",
                "id,groupname,groupseq",
                new QFilter[] { qfGroup });
        groupRow.set("groupname", this.getModel().getValue("groupname"));
        groupRow.set("groupseq", this.getModel().getValue("groupseq"));
        // 控制组表保存
        SaveServiceHelper.save(new DynamicObject[] { groupRow });

        // 增加操作日志
        final ILogService logService = ServiceFactory.getService(ILogService.class);

        // 记录是否允许超预算修改的日志
        final String isbeyond = String.valueOf(this.getModel().getValue("isbeyond"));
        // cacheIsBeyond is set by propertyChanged to the opposite of each new isbeyond value, so
        // after any edit of the checkbox it differs from the current value and the dedicated
        // allowed or not-allowed log is written; without such an edit a generic save log is added
        // instead.
        final String cacheIsBeyond = this.getPageCache().get("cacheIsBeyond");
        if (cacheIsBeyond != null && !isbeyond.equals(cacheIsBeyond)) {
            final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            final String modelCode = (String) customParams.get("modelCode");
            final List<String> accountNames = new ArrayList<String>(DEFAULT_SIZE);
            if (StringUtils.isNotBlank(cache.get("textfield0"))) {
                final String[] accountArr = cache.get("textfield0").split(",");
                for (final String name : accountArr) {
                    if (StringUtils.isNotBlank(name)) {
                        // Account names are the part after the first '-' of each "id-name" cache
                        // entry.
                        accountNames.add(name.substring(name.indexOf('-') + 1));
                    }
                }
            }
            final String accountName = accountNames.toString();
            if ("true".equals(isbeyond)) {
                this.writeLog(ResManager.loadKDString("修改", "ControlRuleGroupAddPlugin_2", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadResFormat("体系编码：%1,科目名称：%2允许超预算修改成功", "ControlRuleGroupAddPlugin_28",
                                "epm-eb-formplugin", new Object[] { modelCode, accountName }));
            } else if ("false".equals(isbeyond)) {
                this.writeLog(ResManager.loadKDString("修改", "ControlRuleGroupAddPlugin_2", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadResFormat("体系编码：%1,科目名称：%2不允许超预算修改成功", "ControlRuleGroupAddPlugin_29",
                                "epm-eb-formplugin", new Object[] { modelCode, accountName }));
            }
        } else {
            final AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
                    ResManager.loadKDString("修改", "ControlRuleGroupAddPlugin_2", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("保存成功", "ControlRuleGroupAddPlugin_3", "epm-eb-formplugin", new Object[0]),
                    AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), this.getBizEntityNumber());
            logService.addLog(logInfo);
        }
        return result;
    }

    /**
     * Returns a message for the first failed rule, or an empty string when all pass. The flexible
     * coefficient must lie in (0, 9.99]: 9.99 passes, while 10 and 0 fail. An empty right cache
     * means neither accounts nor user-defined members were moved.
     */
    private String checkData() {
        final IDataModel model = this.getModel();
        final BigDecimal coefficient = (BigDecimal) model.getValue("coefficient");
        if (coefficient.compareTo(new BigDecimal("9.99")) > 0 || coefficient.compareTo(new BigDecimal("0")) <= 0) {
            return ResManager.loadKDString("请按要求填写“柔性系数”。", "ControlRuleGroupAddPlugin_4", "epm-eb-formplugin", new Object[0]);
        }
        // 科目和自定义维度都为空的情况
        final Map<String, String> cacheRight = this.getCacheRight();
        if (cacheRight.isEmpty()) {
            return ResManager.loadKDString("请选择科目和自定义维度。", "ControlRuleGroupAddPlugin_5", "epm-eb-formplugin", new Object[0]);
        }

        return "";
    }

    /**
     * Returns the org ids that writebackOrg or backfillData2Page serialized, or a new empty list
     * when nothing is cached.
     */
    private List<String> getOrgRangeIds() {
        final String orgIdsStr = this.getPageCache().get("orgRangeIds");
        final List<String> orgRangeIds = orgIdsStr == null ? new ArrayList<>(DEFAULT_SIZE)
                : (List<String>) ObjectSerialUtil.deSerializedBytes(orgIdsStr);
        return orgRangeIds;
    }

    /**
     * 保存数据
     * 
     * @return
     */
    private List<String> saveData() {
        // 1、控制主表数据
        final DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        // Creates a new rule: the main entity with its account rows, one dimension row per
        // combination of chosen user-defined members, org allocation rows, then the group. Ids for
        // the main and its group are generated up front so the main can reference a group row that
        // is saved last.
        final Map<String, String> cache = this.getCacheRight();
        final List<String> accountIds = getChooseAccount(cache);

        for (int i = 0; i < accountIds.size(); i++) {
            final DynamicObjectCollection childAccounts = main.getDynamicObjectCollection("accounts");
            final DynamicObject rowAccount = new DynamicObject(childAccounts.getDynamicObjectType());
            // The account is stored as the id string parsed from the cache.
            rowAccount.set("account", accountIds.get(i));
            childAccounts.add(rowAccount);
        }
        // 添加冗余科目字段
        final DynamicObjectCollection accountNameList = QueryServiceHelper.query("epm_accountmembertree", "name",
                new QFilter("id", "in", IDUtils.toLongs(accountIds)).toArray());
        final String showAccount = accountNameList.stream().map(k -> k.getString("name"))
                .collect(Collectors.joining(","));
        if (StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600) {
            main.set("showaccount", showAccount);
        }

        // illustrate is read from the data entity before the MAIN_FIELDS copy and set again
        // afterwards, so it ends up as the data entity's value.
        final Object illustrate = this.getModel().getDataEntity().get("illustrate");
        // 模型上的数据set到动态对象里面
        setModelData2DynamicObject(main, MAIN_FIELDS.split(","));
        // 其他字段
        final Long mainId = DBServiceHelper.genGlobalLongId();
        main.set("id", mainId);
        main.set("model", this.getModelId());
        main.set(BUSSMODEL, this.getBussModelId());
        main.set("isdefault", 0);

        main.set("creater", UserUtils.getUserId());
        main.set("createdate", TimeServiceHelper.now());

        final long groupId = DBServiceHelper.genGlobalLongId();
        main.set("group", groupId);
        // 新加说明字段
        main.set("illustrate", illustrate);
        // 2、控制分录数据

        List<DynamicObject> dimRows = new ArrayList<>(DEFAULT_SIZE);

        final List<List<String>> lists = new ArrayList<>(7);

        // Same combination expansion as in editData: the row count is the product of the non-empty
        // column sizes, and getNewRows fills every combination.
        if (cache.size() >= 1) {
            for (int i = 1; i <= 7; i++) {
                final List<String> userdefinedList = getUserdefinedIds(i, cache);
                lists.add(userdefinedList);
            }
            int rowLength = 1;
            for (final List<String> list : lists) {
                if (list != null && !list.isEmpty()) {
                    rowLength = rowLength * list.size();
                }
            }

            for (int i = 0; i < rowLength; i++) {
                final DynamicObject newRow = new ORMImpl().newDynamicObject("eb_bgcontrolruledefineds");
                dimRows.add(newRow);
            }
            dimRows = getNewRows(dimRows, lists, 0);

        }
        final Map<Integer, Long> cacheDimIdMap = getControlDimIdMap();
        final DynamicObjectCollection childDimentions = main.getDynamicObjectCollection("dimentions");
        for (int i = 0; i < dimRows.size(); i++) {
            final DynamicObject rowDimention = new DynamicObject(childDimentions.getDynamicObjectType());
            for (int j = 1; j <= 7; j++) {
                if (dimRows.get(i).get("userdefined" + j) != null) {
                    rowDimention.set("userdefined" + j, dimRows.get(i).get("userdefined" + j));
                    rowDimention.set("userdefineddimid" + j, cacheDimIdMap.get(j));
                }
            }

            childDimentions.add(rowDimention);
        }

        // isAdd true: every existing allocation on the chosen orgs counts, since the new rule has
        // none yet. This return happens before any save.
        final List<String> result = this.checkBeforeSave(main, getOrgRangeIds(), true);
        if (!result.isEmpty()) {
            return result;
        }
        // 保存分录权限组织
        final List<String> checkedOrgIds = this.getOrgRangeIds();
        // One allocation row per chosen org id; getOrgId resolves a view-member id to its member,
        // and the resolved member ids feed the showorgrange name lookup below.
        final Set<Long> orgs = new HashSet<Long>(DEFAULT_SIZE);
        final DynamicObject[] allotRecord = new DynamicObject[checkedOrgIds.size()];
        for (int i = 0; i < checkedOrgIds.size(); i++) {
            final DynamicObject orgAllot = BusinessDataServiceHelper.newDynamicObject("eb_ocntrolrule_allotorg");

            orgAllot.set("controlrulemainid", mainId);
            orgAllot.set("allottime", TimeServiceHelper.now());

            orgs.add(this.getOrgId(orgAllot, IDUtils.toLong(checkedOrgIds.get(i))));
            allotRecord[i] = orgAllot;
        }
        SaveServiceHelper.save(allotRecord);

        // 添加冗余组织字段
        final DynamicObjectCollection entityNameList = QueryServiceHelper.query("epm_entitymembertree", "name",
                new QFilter("id", "in", orgs).toArray());
        final String showOrg = entityNameList.stream().map(k -> k.getString("name"))
                .collect(Collectors.joining(","));
        if (StringUtils.isNotEmpty(showOrg) && showOrg.length() < 600) {
            main.set("showorgrange", showOrg);
        }

        SaveServiceHelper.save(new DynamicObject[] { main });

        // 3、保存控制组信息
        final DynamicObject group = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulegroup");
        group.set("groupname", this.getModel().getValue("groupname"));
        // initGourpseq recomputes the sequence from the groups stored now; the new group is not
        // among them yet, so it gets the next number. The call also resets bussmodel on the form
        // from the pkid parameter.
        this.initGourpseq();
        group.set("groupseq", this.getModel().getValue("groupseq"));
        group.set("id", groupId);

        // 保存控制组表
        SaveServiceHelper.save(new DynamicObject[] { group });

        // 增加操作日志
        final ILogService logService = ServiceFactory.getService(ILogService.class);
        final AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
                ResManager.loadKDString("保存", "ControlRuleGroupAddPlugin_6", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("保存成功", "ControlRuleGroupAddPlugin_3", "epm-eb-formplugin", new Object[0]),
                AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), this.getBizEntityNumber());
        logService.addLog(logInfo);
        return result;
    }

    /**
     * If the id belongs to an eb_viewmember row, the allocation stores that row's member id as
     * allotedorg and the view-member id as allotedorgview, and the member id is returned;
     * otherwise the id itself is the allotted org and is returned unchanged.
     */
    private Long getOrgId(final DynamicObject orgAllot, final Long orgid) {
        final QFilter qFilter = new QFilter("id", "=", orgid);
        final Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_viewmember", qFilter.toArray());
        if (objectMap != null && objectMap.size() > 0) {
            final Long org = objectMap.values().toArray(new DynamicObject[0])[0].getLong("memberid");
            orgAllot.set("allotedorg", org);
            orgAllot.set("allotedorgview", String.valueOf(orgid));
            return org;
        } else {
            orgAllot.set("allotedorg", String.valueOf(orgid));
            return orgid;
        }
    }

    /**
     * Fills dataRows one column at a time, and then the call recurses to the next position. Each
     * value of the list at position index is repeated in blocks as long as the product of the
     * earlier non-empty list sizes, so the rows hold every combination. dataRows.size() is the
     * product of all non-empty list sizes, so it always divides evenly. Example: with lists a,b
     * and x,y there are 4 rows: (a,x),(b,x),(a,y),(b,y). An empty list leaves its column unset on
     * every row.
     */
    private List<DynamicObject> getNewRows(final List<DynamicObject> dataRows, final List<List<String>> lists, final int index) {
        if (index < lists.size()) {
            final List<String> userdefinedList = lists.get(index);
            final int bigSize = dataRows.size();
            final int smallSize = userdefinedList.size();
            if (smallSize > 0) {
                int stride = 1;
                for (int k = 0; k < index; k++) {
                    if (!lists.get(k).isEmpty()) {
                        stride *= lists.get(k).size();
                    }
                }
                for (int i = 0; i < bigSize / smallSize; i++) {
                    for (int j = 0; j < userdefinedList.size(); j++) {
                        // Example for index 1 with stride 2 and two values over four rows: i = 1,
                        // j = 1 gives 0 times 4 plus 1 times 2 plus 1 = 3, so row 3 gets the
                        // second value.
                        final int indexRow = (i / stride) * stride * smallSize + j * stride + (i % stride);
                        final DynamicObject newRow = dataRows.get(indexRow);
                        newRow.set("userdefined" + (index + 1), userdefinedList.get(j));
                        dataRows.set(indexRow, newRow);
                    }
                }
            }
            // The recursion advances one list per call, so its depth equals the number of lists,
            // seven for both callers.
            getNewRows(dataRows, lists, index + 1);
        }
        return dataRows;

    }

    /**
     * Parses cache entry textfieldN into the ids before each first '-'. Example:
     * "101-East,102-West" gives ["101", "102"]; a missing or blank entry gives an empty list,
     * which getNewRows leaves unset on every row.
     */
    private List<String> getUserdefinedIds(final int i, final Map<String, String> cache) {
        final List<String> list = new ArrayList<>(DEFAULT_SIZE);
        if (StringUtils.isNotBlank(cache.get("textfield" + i))) {
            final String[] idAndNamesArr = cache.get("textfield" + i).split(",");
            for (final String idAndName : idAndNamesArr) {
                if (StringUtils.isNotBlank(idAndName)) {
                    list.add(idAndName.substring(0, idAndName.indexOf('-')));
                }
            }
        }
        return list;
    }

    /**
     * Same parsing for textfield0, giving the selected account ids as strings.
     */
    private List<String> getChooseAccount(final Map<String, String> cache) {
        final List<String> accountIds = new ArrayList<>(DEFAULT_SIZE);
        if (StringUtils.isNotBlank(cache.get("textfield0"))) {
            final String[] accountArr = cache.get("textfield0").split(",");
            for (final String id : accountArr) {
                if (StringUtils.isNotBlank(id)) {
                    accountIds.add(id.substring(0, id.indexOf('-')));
                }
            }
        }
        return accountIds;
    }

    /**
     * 保存前校验与已分配组织的控制规则是否冲突
     * 
     * @param mainObj
     * @param choosedOrgIds
     * @param isAdd
     * @return
     */
    private List<String> checkBeforeSave(final DynamicObject mainObj, final List<String> choosedOrgIds, final boolean isAdd) {
        // Checks a rule against existing rules allocated to any of the chosen orgs, returning one
        // message per conflicting org allocation; an empty list means no conflict. With no orgs
        // chosen nothing is checked.
        final List<String> errorList = new ArrayList<>(DEFAULT_SIZE);
        if (choosedOrgIds.isEmpty()) {
            return errorList;
        }
        // 选择的组织及其成员，去删除掉已经使用过的控制组织
        final List<Long> longList = IDUtils.toLongs(choosedOrgIds);
        // Chosen ids may be view-member ids, so their underlying member ids are added; an existing
        // allocation then matches either by its org member or by its stored view-member id.
        final DynamicObjectCollection dyList = QueryServiceHelper.query("eb_viewmember",
                "memberid",
                QFBuilder.newQFilter().add("id", "in", longList).toArray());
        final List<Long> dimmemberid = dyList.stream().map(member -> member
                .getLong("memberid")).collect(Collectors.toList());
        dimmemberid.addAll(longList);

        final QFilter qfOrg = new QFilter("allotedorg.id", "in", dimmemberid);
        // 也有可能是记录的是[12343,134134],[134234,343]
        qfOrg.or("allotedorgview.id", "in", longList);

        final List<Map<String, String>> docs = ControlRuleHelper.getAllotorgList(new QFilter[] { qfOrg });
        // When editing, the rule's own allocations are filtered out so it is not compared with
        // itself.
        final Set<Long> ids = docs.stream().map(item -> IDUtils.toLong(item.get("controlrulemainid")))
                .filter(item -> isAdd || (!isAdd && !item.equals(mainObj.getLong("id")))).collect(Collectors.toSet());
        if (ids.size() == 0) {
            return errorList;
        }

        // Allocations grouped by rule id, used to name each conflicting org in the messages.
        final Map<Long, List<Map<String, String>>> docOrgMap = new HashMap<>();
        for (final Map<String, String> doc : docs) {
            final Long id = IDUtils.toLong(doc.get("controlrulemainid"));
            final List<Map<String, String>> maps = docOrgMap.computeIfAbsent(id, k -> new ArrayList<>());
            maps.add(doc);
        }
        // 预处理下

        final DynamicObjectCollection newAccounts = mainObj.getDynamicObjectCollection("accounts");// 科目，科目ids，科目列表取值
        final DynamicObjectCollection newDims = mainObj.getDynamicObjectCollection("dimentions");
        // temp为：accountId-dimentionIds====>Map<dateStr,date>
        final Map<String, Map<String, Date>> newDimStrMap = new HashMap<>(DEFAULT_SIZE);
        final Map<String, Map<String, DynamicObject>> newRuleMap = new HashMap<>(DEFAULT_SIZE);
        //存放新的生效和失效日期
        final Map<String, Date> newDateMap = Maps.newHashMapWithExpectedSize( 2 );
        newDateMap.put("effectiveDate", mainObj.getDate("effectivedate"));
        newDateMap.put("invaliddate", mainObj.getDate("invaliddate"));
        // newRuleMap maps each of the new rule's account ids to its dimension combination strings
        // from ControlRuleHelper.transToStr, each pointing at the new main entity whose dates are
        // compared.
        for (final DynamicObject newAccount : newAccounts) {
            // 科目
            final String temp = newAccount.getString("account.id") == null ? newAccount.getString("account") : newAccount.getString("account.id");          
            ControlRuleHelper.transToStr(temp + "-", newDims).forEach(p -> 
                    newDimStrMap.put(p, newDateMap)
            );
            newRuleMap.putIfAbsent(temp, new HashMap<>(DEFAULT_SIZE));
            final Map<String, DynamicObject> subNewRuleMap = newRuleMap.get(temp);
            ControlRuleHelper.transToStr("", mainObj.getDynamicObjectCollection("dimentions"))
                    .forEach(p -> subNewRuleMap.put(p, mainObj));

        }

        // 原始单据的选择的科目和自定义维度
        final DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        final DynamicObject[] oldMainObjs = BusinessDataServiceHelper.load(ids.toArray(),
                dy.getDataEntityType());
        final Map<String, Map<String, Date>> oldDimStrMap = new HashMap<>(DEFAULT_SIZE);
        for (final DynamicObject oldMainObj : oldMainObjs) {
            //存放老的生效和失效日期
            final Map<String, Date> dateMap = Maps.newHashMapWithExpectedSize( 2 );
            dateMap.put("effectiveDate", oldMainObj.getDate("effectivedate"));
            dateMap.put("invaliddate", oldMainObj.getDate("invaliddate"));
            final DynamicObjectCollection accounts = oldMainObj.getDynamicObjectCollection("accounts");
            for (final DynamicObject account : accounts) {
                // 科目
                final long temp = account.getString("account.id") == null ? account.getLong("account") : account.getLong("account.id");
                ControlRuleHelper.transToStr(temp + "-", oldMainObj.getDynamicObjectCollection("dimentions")).forEach(p -> 
                        oldDimStrMap.put(p, dateMap)
                );
            }
        }

        final Set<String> newStrDims = newDimStrMap.keySet();
        newStrDims.retainAll(oldDimStrMap.keySet());
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 自定义维度还要取成员id，名称
        for (final DynamicObject main : oldMainObjs) {

            // For each existing rule and each of its accounts that the new rule also has, every
            // old combination is compared with every new one; accounts the new rule lacks are
            // skipped.
            final List<Map<String, String>> oldDocs = docOrgMap.get(main.getLong("id"));
            // 科目,科目ids，科目列表取值
            final DynamicObjectCollection accounts = main.getDynamicObjectCollection("accounts");
            final List<String> dimensions = ControlRuleHelper.transToStr("", main.getDynamicObjectCollection("dimentions"));
            for (final DynamicObject account : accounts) {
                final String tempAccountId = account.getString("account.id") == null ? account.getString("account")
                        : account.getString("account.id");

                final Map<String, DynamicObject> subNewRuleMap = newRuleMap.get(tempAccountId);
                if (subNewRuleMap == null || subNewRuleMap.isEmpty()) {
                	continue;
                }
                // 同一科目下的自定义维度组合对比，注意，是同一科目下的
                for (final String dimension : dimensions) {
                    for (final Map.Entry<String, DynamicObject> entry : subNewRuleMap.entrySet()) {
                        boolean isOver = false;
                        // 1.维度组合相同，或两边都没有自定义维度，且时间段重叠
                        if (dimension.equals(entry.getKey()) || (!ControlRuleHelper.containUserdefined(dimension) && !ControlRuleHelper.containUserdefined(entry.getKey()))) {
                            if (ControlRuleHelper.dateOverlap(dimension, sdf, entry.getValue().getDate("effectiveDate"),
                                    entry.getValue().getDate("invaliddate"), 
                                    main.getDate("effectiveDate"), main.getDate("invaliddate"))) {
                                isOver = true;
                            }
                        }
                        // 2.两边都有自定义维度，但自定义维度不一样，且自定义维度的时间段又重叠了
                        else if (!dimension.equals(entry.getKey()) && ControlRuleHelper.containUserdefined(dimension)
                                && ControlRuleHelper.containUserdefined(entry.getKey())) {
                            // getUserdefinedDim extracts the user-defined part of each combination
                            // string; only when those parts differ and the dates overlap is this
                            // case a conflict.
                            final String userdefinedOld = ControlRuleHelper.getUserdefinedDim(dimension);
                            final String userdefinedNew = ControlRuleHelper.getUserdefinedDim(entry.getKey());

                            if (!userdefinedOld.equals(userdefinedNew)) {
                                if (ControlRuleHelper.dateOverlap(dimension, sdf,
                                		entry.getValue().getDate("effectiveDate"), 
                                		entry.getValue().getDate("invaliddate"),
                                        main.getDate("effectiveDate"), 
                                        main.getDate("invaliddate"))) {
                                    isOver = true;
                                }
                            }
                        }
                        // Each conflict yields one message per org allocation of the old rule. The
                        // text distinguishes an identical combination, an old combination with
                        // user-defined members, and one without any.
                        if (isOver) {
                            for (final Map<String, String> doc : oldDocs) {
                                if (dimension.equals(entry.getKey())) {
                                    errorList.add(ResManager.loadResFormat(
                                            "组织：%1，科目：%2,已分配相同科目和自定义维度的成员组合的控制方式，请检查。",
                                            "RuleControlListPlugin_68", "epm-eb-formplugin",
                                            new Object[] { doc.get("orgName"), account.getString("account.name") }));
                                } else if (ControlRuleHelper.containUserdefined(dimension)) {
                                    errorList.add(ResManager.loadResFormat(
                                            "组织：%1，科目：%2,已分配相同科目和不同自定义维度的成员组合的控制方式，请检查。",
                                            "RuleControlListPlugin_67", "epm-eb-formplugin",
                                            new Object[] { doc.get("orgName"), account.getString("account.name") }));
                                } else {
                                    errorList.add(ResManager.loadResFormat("组织：%1，科目：%2,已分配不带自定义维度成员的控制方式，请检查。",
                                            "RuleControlListPlugin_66", "epm-eb-formplugin",
                                            new Object[] { doc.get("orgName"), account.getString("account.name") }));
                                }
                            }
                        }
                    }
                }
            }
        }

        return errorList;
    }

    /**
     * Copies each listed field from the form model to the same-named property of the entity,
     * without conversion.
     */
    private void setModelData2DynamicObject(final DynamicObject dy, final String... keys) {
        final IDataModel model = this.getModel();
        for (final String key : keys) {
            dy.set(key, model.getValue(key));
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();

        switch (key) {
            case "orgrange": {
                if ("".equals(e.getChangeSet()[0].getNewValue())) {
                    this.getPageCache().put("orgRangeIds", null);
                }
                break;
            }
            case "periodclassify": {// 控制周期影响前置控制方式
                final String newVal = String.valueOf(e.getChangeSet()[0].getNewValue());
                this.setControlType(newVal, true);
                break;
            }
            case "select_dimension":
            case BUSSMODEL: {
                if (BUSSMODEL.equals(key)) {
                    // Clearing bussmodel is undone by restoring the old value, so a chosen
                    // business model cannot be emptied here.
                    if (e.getChangeSet() != null && e.getChangeSet().length > 0 && e.getChangeSet()[0].getNewValue() == null) {
                        this.getModel().setValue(BUSSMODEL, e.getChangeSet()[0].getOldValue());
                        return;
                    }
                    // A new business model invalidates everything built on the old one: org range,
                    // dimension list, right cache (reset to "{}", the text of an empty map), grid
                    // rows and the account tree.
                    this.getModel().setValue("orgrange", null);
                    this.initSelectDimension();
                    this.getPageCache().put(CACHE_RIGHT, String.valueOf(new HashMap<>(DEFAULT_SIZE)));
                    this.getModel().deleteEntryData(ENTRYENTITY);
                    this.initLeftTree("epm_accountmembertree");
                } else {
                    final String accountId = this.getPageCache().get("dimension_account_id");
                    final String dimensionId = (String) e.getChangeSet()[0].getDataEntity().get("select_dimension");
                    this.getPageCache().put(CUR_DIMENSION_ID, dimensionId);
                    // The account dimension uses the account tree and every other dimension the
                    // user-defined member entity; a blank id is compared as an empty string.
                    final String entity = (StringUtils.isEmpty(dimensionId) ? "" : dimensionId).equals(accountId)
                            ? "epm_accountmembertree" : "epm_userdefinedmembertree";
                    this.initLeftTree(entity);
                }

                break;
            }
            // 生效日期、失效日期
            case "effectivedate": {
                // Changing the effective date empties the invalid date, so it is checked again
                // against the new date when re-entered.
                this.updateValueForNull(Collections.singletonList("invaliddate"));
                break;
            }
            case "invaliddate":
                this.checkDate();
                break;
            // The opposite of the new value is stored; editData compares it with the current value
            // to choose the log text.
            case "isbeyond":
                final String isbeyond = String.valueOf(this.getModel().getValue("isbeyond"));
                if ("true".equals(isbeyond)) {
                    this.getPageCache().put("cacheIsBeyond", "false");
                } else {
                    this.getPageCache().put("cacheIsBeyond", "true");
                }

                break;

        }
    }

    /**
     * 校验失效日期
     */
    private void checkDate() {
        // An invalid date without an effective date, or earlier than it, is cleared with a tip.
        // The same day passes because before is strict.
        final Object effObj = this.getModel().getValue("effectivedate");
        if (effObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置生效日期。", "ControlVersionEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            this.updateValueForNull(Collections.singletonList("invaliddate"));
        } else {
            final Object invaobj = this.getModel().getValue("invaliddate");
            if (invaobj != null && ((Date) invaobj).before((Date) effObj)) {
                this.getView().showTipNotification(ResManager.loadKDString("失效日期必须大于生效日期。", "ControlVersionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                this.updateValueForNull(Collections.singletonList("invaliddate"));
            }
        }
    }

    /**
     * Clears each field inside a beginInit/endInit bracket of the model and refreshes it on the
     * view one by one.
     */
    private void updateValueForNull(final List<String> keys) {
        this.getModel().beginInit();
        for (final String key : keys) {
            this.getModel().setValue(key, null);
            this.getView().updateView(key);
        }
        this.getModel().endInit();
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        // The org form returns a map from org id to display text; a null or empty result leaves
        // the current selection unchanged.
        final String key = e.getActionId();
        switch (key) {
            case "orgrange": {
                final Map<String, String> chooseOrgIds = (Map<String, String>) e.getReturnData();
                if (chooseOrgIds != null && chooseOrgIds.size() > 0)
                    this.writebackOrg(chooseOrgIds);
                break;
            }
        }
    }

    /**
     * Display names are the second token of each text after splitting on newline characters;
     * StringUtils.split treats the separator string as a set of characters and merges adjacent
     * ones, so a text of X, two newlines and Y yields Y. The map keys are the chosen ids, cached
     * for saving and for preselection when the org form reopens.
     */
    private void writebackOrg(final Map<String, String> params) {
        final String rangeStr = params.values().stream().map(text -> StringUtils.split(text, "\n\n")[1])
                .collect(Collectors.joining(","));
        this.getModel().setValue("orgrange", rangeStr);

        final List<String> chooseOrgIds = params.keySet().stream().collect(Collectors.toList());
        this.getPageCache().put("orgRangeIds", ObjectSerialUtil.toByteSerialized(chooseOrgIds));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void click(final EventObject evt) {

        // Dispatches on the clicked control's key; keys not listed here are ignored.
        final String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            // 设置控制权限和控制方式
            case "orgrange": {
            	
            	// A BGMD model must have a business model before orgs can be chosen, because
            	// showOrgAllotForm passes that model's entity view.
            	if(CommonUtils.isBgmdModel(this.getModelId()) && IDUtils.isEmptyLong(this.getBussModelId())) {
            		throw new KDBizException(ResManager.loadKDString("请先选择业务模型",
                            "AddDimmaterule_10", "epm-eb-formplugin", new Object[0]));
            	}
                this.showOrgAllotForm(key, "Entity");
                break;
            }
            // 搜索框前、后查看相关内容
            case "searchbefore1": {
                // These two buttons step through the matches of the left tree search kept in the
                // page cache.
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam(TREE_LEFT, CACHE_LEFT_TREE,
                                TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            }
            case "searchnext1": {
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam(TREE_LEFT, CACHE_LEFT_TREE,
                                TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            }
            // 分录搜索结果的上一条、下一条
            case "searchbefore":
            // These two buttons step through the grid matches stored by searchIt.
            case "searchnext": {
                final String[] btn = new String[] { "searchbefore", "searchnext" };
                final EntryGrid grid = (EntryGrid) getControl(ENTRYENTITY);
                this.getUpOrDown(btn, key, grid);
                break;
            }
            // 全选
            case "allchoose": {
                this.allChoose();
                break;
            }
            // 全清
            case "allclear": {
                this.allClear();
                break;
            }
            // 展开全部
            case "allexpand": {
                this.spreadAll();
                break;
            }
            // 收缩全部
            case "allshrink": {
                this.collapseAll();
                break;
            }
            // 选择移动
            case "btngo": {
                this.btngo();
                break;
            }
            // 全部移动
            case "btnallgo": {
                this.btnallgo();
                break;
            }
            case "btnback": {
                this.btnback();
                break;
            }
            case "btnallback": {
                this.btnallback();
                break;
            }
            case "bar_save":
            case "bar_addnew": {
                this.saveRule(key);
                break;
            }

        }
    }

    /**
     * 保存数据
     */
    private void saveRule(final String key) {
        // Runs validation and the save inside one required transaction. Validation failures and
        // rule conflicts return early and leave the form open; conflicts are found before any
        // write, so nothing is saved. On success putCommonCache and putOldCache reset the
        // change-tracking caches so the close below does not prompt, bar_addnew returns "newAgain"
        // to the parent, and the view closes.
        try (TXHandle th = TX.required()) {
            try {
                final String msg = checkData();
                if (org.apache.commons.lang.StringUtils.isNotBlank(msg)) {
                    this.getView().showTipNotification(msg);
                    return;
                }

                List<String> result = new ArrayList<String>(DEFAULT_SIZE);
                // The page state comes from the opener through putCommonCache: "editGroup"
                // rewrites the existing rule, anything else creates a new one.
                if ("editGroup".equals(this.getPageCache().get("pageState"))) {
                    result = this.editData();
                } else {
                    result = this.saveData();
                }
                if (!result.isEmpty()) { // 关联的子组织已经关联了相同维度的科目将不进行新加或编辑
                    CommonServiceHelper.showErrorInfoForm(this.getView(), result, ResManager.loadKDString("规则冲突列表",
                            "ControlRuleGroupAddPlugin_10", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                this.putCommonCache();

                this.putOldCache();

                if ("bar_addnew".equals(key)) {
                    this.getView().returnDataToParent("newAgain");
                }
            } catch (final Exception e1) {
                // Any failure rolls the transaction back and is rethrown as a business exception
                // with the same message, so writes already made are undone.
                th.markRollback();
                log.error(e1.getMessage());
                throw new KDBizException(e1.getMessage());
            }
        }
        this.getView().close();
    }

    /**
     * 跳转到搜索行上移或下移
     * 
     * @param btn
     * @param key
     * @param grid
     */
    private void getUpOrDown(final String[] btn, final String key, final EntryGrid grid) {
        // Moves the cursor rowCount through the match list saved by searchIt and selects that grid
        // row. Example: matches [2, 5, 9] with rowCount 1: next sets rowCount 2 and selects row 9,
        // a further next only reports the last match, and previous at rowCount 0 reports the
        // first.
        final String rowcache = this.getPageCache().get("indexList");
        if (rowcache == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。","ControlRuleGroupAddPlugin_11", "epm-eb-formplugin", new Object[0]) );
            return;
        }
        final List<Integer> indexList = (List<Integer>) SerializationUtils.deSerializeFromBase64(rowcache);
        if (indexList == null || indexList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。","ControlRuleGroupAddPlugin_0", "epm-eb-formplugin", new Object[0]) );
            return;
        }
        String count = this.getPageCache().get("rowCount");
        if (StringUtils.isEmpty(count)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。","ControlRuleGroupAddPlugin_0", "epm-eb-formplugin", new Object[0]) );
            return;
        }
        int rowCount = Integer.parseInt(count);
        if (btn[0].equals(key)) {
            if (0 == rowCount) {
                this.getView().showTipNotification(ResManager.loadKDString("当前是第一条数据。","ControlRuleGroupAddPlugin_12", "epm-eb-formplugin", new Object[0]) );
                return;
            }
            rowCount--;
        } else {
            if (indexList.size() - 1 == rowCount) {
                this.getView().showTipNotification(ResManager.loadKDString("当前是最后一条数据。","ControlRuleGroupAddPlugin_13", "epm-eb-formplugin", new Object[0]) );
                return;
            }
            rowCount++;
        }

        this.getPageCache().put("rowCount", String.valueOf(rowCount));
        final Integer integer = indexList.get(rowCount);
        grid.selectRows(integer);
    }

    /**
     * 全部移除
     */
    private void btnallback() {
        // Removes the current dimension's whole column. Accounts may be removed only while the
        // cache holds no more than one entry; removing them deletes every row, while removing a
        // user-defined column blanks it in every row and hides it.
        final Map<String, Object> curDim = this.getChooseDimension();
        final StringBuilder curColumnCode = new StringBuilder();
        curColumnCode.append("textfield").append(curDim.get("index"));
        final boolean isAccount = this.judgeIsAccount(curDim);
        final Map<String, String> cache = this.getCacheRight();
        if (cache.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无已选节点。","ControlRuleGroupAddPlugin_26", "epm-eb-formplugin", new Object[0]) );
            return;
        }
        if (isAccount && cache.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请先移除自定义维度后再移除科目。","ControlRuleGroupAddPlugin_14", "epm-eb-formplugin", new Object[0]) );
        }
        cache.remove(curColumnCode.toString());
        this.getPageCache().put(CACHE_RIGHT, SerializationUtils.toJsonString(cache));
        final int length = getModel().getEntryRowCount(ENTRYENTITY);
        // Rows are walked from last to first so deleting a row does not shift the indexes still to
        // be visited.
        for (int i = length - 1; i >= 0; i--) {
            if (isAccount) {
                getModel().deleteEntryRow(ENTRYENTITY, i);
            } else {
                getModel().setValue(curColumnCode.toString(), "", i);
            }
            getView().updateView(ENTRYENTITY, i);
        }
        if (!isAccount) {
            getView().setVisible(false, curColumnCode.toString());
        }
    }

    /**
     * 移除按钮
     */
    private void btnback() {
        // Removes the selected row's account, or the whole current user-defined column. As in
        // btnallback, accounts may be removed only while no other column is cached, and a row must
        // be selected even for a column removal.
        final Map<String, String> cache = this.getCacheRight();
        if (this.judgeIsAccount(this.getChooseDimension()) && cache.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请先移除自定义维度后再移除科目。","ControlRuleGroupAddPlugin_14", "epm-eb-formplugin", new Object[0]) );
        }
        if (cache.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无已选节点。","ControlRuleGroupAddPlugin_26", "epm-eb-formplugin", new Object[0]) );
            return;
        }
        final int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        if (index == -1) {
            throw new KDBizException(ResManager.loadKDString("请选择要移除的行。","ControlRuleGroupAddPlugin_15", "epm-eb-formplugin", new Object[0]) );
        }

        final Map<String, Object> curDim = this.getChooseDimension();
        final StringBuilder curColumnCode = new StringBuilder();
        curColumnCode.append("textfield").append(curDim.get("index"));

        if (this.judgeIsAccount(curDim)) {
            // The cache entry is removed before the row, because removeAccountCache reads the
            // row's account name.
            this.removeAccountCache(index, curColumnCode.toString());
            this.getModel().deleteEntryRow(ENTRYENTITY, index);
        } else { // 自定义维度
            cache.remove(curColumnCode.toString());
            this.getPageCache().put(CACHE_RIGHT, SerializationUtils.toJsonString(cache));
            final int length = getModel().getEntryRowCount(ENTRYENTITY);
            for (int i = 0; i < length; i++) {
                getModel().setValue(curColumnCode.toString(), "", i);
            }
            this.getView().setVisible(false, curColumnCode.toString());
        }
    }

    /**
     * 移除科目时，关于缓存的处理，
     * 
     * @param index
     * @param curColumnCode
     */
    private void removeAccountCache(final int index, final String curColumnCode) {
        // Deletes the row's account from the right cache. It takes the first cache value
        // containing the row's cell text, picks the first comma-separated "id-name" piece
        // containing it, and cuts that piece with its adjoining comma. Example: "11-Cash,12-Bank"
        // with name "Bank" becomes "11-Cash"; a value left empty has its key removed.
        final DynamicObject deleteRow = this.getModel().getEntryRowEntity(ENTRYENTITY, index);
        final String name = deleteRow.getString(curColumnCode); // 可能对应多个科目
        // cache {key:"textfield","value":"123-01 查询,1234-01 查询"}
        final Map<String, String> cache = this.getCacheRight();
        String dealKey = "";
        String newValue = "";
        for (final Map.Entry<String, String> entry : cache.entrySet()) {
            final String value = entry.getValue();
            String deleteStr = "";
            if (value.indexOf(name) > -1) { // 处理前缀问题,比如说：查询0和查询01
                final String[] values = value.split(",");
                for (final String single : values) {
                    if (single.contains(name)) {
                        deleteStr = single;
                        break;
                    }
                }
            }
            if (!StringUtils.isNotBlank(deleteStr)) {
                continue;
            }
            dealKey = entry.getKey();
            // Trying "piece," first, then ",piece", then the bare piece keeps the remaining list
            // well formed whether the piece was first, last or alone.
            if (value.indexOf(deleteStr + ",") > -1) {
                newValue = value.replace(deleteStr + ",", "");
            } else if (value.indexOf("," + deleteStr) > -1) {
                newValue = value.replace("," + deleteStr, "");
            } else if (value.indexOf(deleteStr) > -1) {
                newValue = value.replace(deleteStr, "");
            }
            break;
        }
        if (StringUtils.isNotBlank(dealKey)) {
            if (StringUtils.isNotBlank(newValue)) {
                cache.put(dealKey, newValue);
            } else {
                cache.remove(dealKey);
            }
            this.getPageCache().put(CACHE_RIGHT, SerializationUtils.toJsonString(cache));
        }

    }

    /**
     * 全部移动按钮
     */
    private void btnallgo() {
        // Moves every node below the root, since getAllNodes leaves the root itself out; members
        // already on the right are skipped with a tip, and the rest are still moved.
        final TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无待选节点。","ControlRuleGroupAddPlugin_27", "epm-eb-formplugin", new Object[0]) );
            return;
        }
        final List<TreeNode> allNodes = new ArrayList<>(DEFAULT_SIZE);
        this.getAllNodes(allNodes, leftRoot);
        final boolean hasSkip = this.moveElements(allNodes);
        if (hasSkip) {
            this.getView().showTipNotification(ResManager.loadKDString("已经跳过已存在的成员。","ControlRuleGroupAddPlugin_16", "epm-eb-formplugin", new Object[0]) );
            return;
        }

    }

    /**
     * 获得所有的子孙节点
     * 
     * @param list
     * @param node
     */
    private List<TreeNode> getAllNodes(final List<TreeNode> list, final TreeNode node) {
        // Pre-order walk that appends each descendant of node, but not node itself, to list.
        final List<TreeNode> children = node.getChildren();
        if (children != null && !children.isEmpty()) {
            for (int i = 0; i < children.size(); i++) {
                list.add(children.get(i));
                this.getAllNodes(list, children.get(i));
            }
        }
        return list;
    }

    /**
     * 移动
     */
    private void btngo() {
        // Moves the nodes selected in the left tree. Ids are looked up in the cached tree; the id
        // "root" and any node with a blank parent id, as initLeftTree gives the root, are dropped.
        // The nodes are unchecked afterwards, and a tip reports skipped duplicates.
        final TreeView treeleft = (TreeView) getView().getControl(TREE_LEFT);
        final TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无待选节点。","ControlRuleGroupAddPlugin_27", "epm-eb-formplugin", new Object[0]) );
            return;
        }
        final List<String> selectIds = treeleft.getTreeState().getSelectedNodeId();
        if (selectIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择左树节点。","ControlRuleGroupAddPlugin_17", "epm-eb-formplugin", new Object[0]) );
        }
        selectIds.remove("root");

        final List<TreeNode> actNodes = new ArrayList<TreeNode>();
        for (final String id : selectIds) {
            final TreeNode selectNode = leftRoot.getTreeNode(id, 20);// 那当前选中节点
            if (StringUtils.isNotBlank(selectNode.getParentid())) {
                actNodes.add(selectNode);// 剔除掉root
            }
        }
        final boolean hasSkip = this.moveElements(actNodes);
        treeleft.uncheckNodes(selectIds);
        if (hasSkip) {
            this.getView().showTipNotification(ResManager.loadKDString("已经跳过已存在的成员。","ControlRuleGroupAddPlugin_16", "epm-eb-formplugin", new Object[0]) );
            return;
        }
    }

    /**
     * 移动元素的代码
     * 
     * @param actNodes
     */
    private boolean moveElements(final List<TreeNode> actNodes) {
        // Adds tree nodes to the grid for the current dimension and returns whether any node was
        // already on the right. Only leaf nodes are moved, and user-defined members need at least
        // one account row first. Accounts become one new row each; user-defined members are merged
        // into the current column of every existing row.
        final DynamicObject billObj = this.getModel().getDataEntity(true);
        final DynamicObjectCollection rows = billObj.getDynamicObjectCollection(ENTRYENTITY);
        final Map<String, Object> curDim = this.getChooseDimension();
        final boolean isAccount = this.judgeIsAccount(curDim);
        if (rows.size() == 0 && !isAccount) {

            throw new KDBizException(ResManager.loadKDString("请先选择科目成员。","ControlRuleGroupAddPlugin_24", "epm-eb-formplugin", new Object[0]) );
        } else {
            final String curColumnName = (String) curDim.get("name");
            final StringBuilder curColumnCode = new StringBuilder();
            curColumnCode.append("textfield").append(curDim.get("index"));
            this.getView().setVisible(true, curColumnCode.toString());
            final EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);
            grid.setColumnProperty(curColumnCode.toString(), "header", new LocaleString(curColumnName));
            // actNodeMap[{id,a,name:小a,number:0},{id:b,name:小b,number:0}]
            final boolean hasSkip = this.existSameElements(actNodes);
            // 右侧分录内数据
            final int rowLength = this.getModel().getEntryRowCount(ENTRYENTITY);

            if (isAccount) {
                for (final TreeNode actNode : actNodes) {
                    if (actNode.getChildren() != null) {
                        continue;
                    }
                    final Map<String, Object> actNodeMap = (Map<String, Object>) actNode.getData();
                    if (!this.dimIsExist(actNodeMap.get("id").toString())) {
                        final DynamicObject entity = new ORMImpl().newDynamicObject("eb_bgcontrolrulegroupadd.entryentity");
                        entity.set(curColumnCode.toString(), actNodeMap.get("name"));

                        // A new account row inherits the user-defined columns of the first row, so
                        // members already chosen apply to the added account as well.
                        if (rowLength > 0) {
                            final DynamicObject preRow = this.getModel().getEntryRowEntity(ENTRYENTITY, 0);
                            for (int i = 1; i <= 7; i++) {
                                final String tempStr = preRow.getString("textfield" + i);
                                if (StringUtils.isNotBlank(tempStr)) {
                                    entity.set("textfield" + i, tempStr);
                                }
                            }
                        }

                        // longcontent gets the number and name unless already contained, so
                        // searchIt can find the row by either.
                        if (actNodeMap.get("number") != null
                                && !entity.getString("longcontent").contains(actNodeMap.get("number").toString())) {
                            entity.set("longcontent", entity.getString("longcontent") + actNodeMap.get("number"));
                        }
                        if (actNodeMap.get("name") != null
                                && !entity.getString("longcontent").contains(actNodeMap.get("name").toString())) {
                            entity.set("longcontent", entity.getString("longcontent") + actNodeMap.get("name"));
                        }

                        this.getModel().createNewEntryRow(ENTRYENTITY, entity);
                        // The cache entry is added per created row, keeping the right cache in
                        // step with the grid.
                        this.putRightCache(curColumnCode.toString(), actNode);
                    }
                }

            } else {
                // 这个分录内每行
                for (int i = 0; i < rowLength; i++) {
                    final DynamicObject entity = this.getModel().getEntryRowEntity(ENTRYENTITY, i);
                    // 行原有值,采用逗号拼接的方式
                    final StringBuilder oldNames = new StringBuilder();
                    oldNames.append(entity.getString(curColumnCode.toString()));
                    final List<String> entitys = new ArrayList<String>(DEFAULT_SIZE);
                    if (StringUtils.isNotEmpty(entity.getString(curColumnCode.toString()))) {
                        entitys.add(entity.getString(curColumnCode.toString()));
                    }
                    final StringBuilder content = new StringBuilder(entity.getString("longcontent"));

                    // This node loop runs for every row, so putRightCache is called once per row
                    // for each node; repeats change nothing because it skips a value already
                    // present.
                    for (final TreeNode actNode : actNodes) {

                        if (actNode.getChildren() != null) {// 属于子树
                            continue;
                        }

                        final Map<String, String> dataMap = (Map<String, String>) actNode.getData();
                        // 如果包含，就不重复放
                        final String curName = dataMap.get("name").toString();
                        // A comma separates names only when the cell already holds text.
                        if (StringUtils.isNotBlank(oldNames) && !oldNames.toString().contains(curName)) {
                            entitys.add(curName);
                            oldNames.append(',').append(curName);
                        } else if (!oldNames.toString().contains(curName)) {
                            entitys.add(curName);
                            oldNames.append(curName);
                        }
                        if (dataMap.get("number") != null) {
                            content.append(dataMap.get("number").toString());
                        }
                        if (dataMap.get("name") != null) {
                            content.append(dataMap.get("name").toString());
                        }
                        // 去右侧cache
                        this.putRightCache(curColumnCode.toString(), actNode);

                    }

                    entity.set("longcontent", content.toString());
                    // 每个单元格放值
                    this.getModel().setValue(curColumnCode.toString(), oldNames, i);
                    // 每个单元格实际值
                    this.getModel().setValue(curColumnCode.toString(), StringUtils.join(entitys, ","), i);
                    this.getView().updateView(ENTRYENTITY, i);

                }
            }

            return hasSkip;

        }

    }

    /**
     * 判断右侧是否存在同样的元素
     * 
     * @param actNodes
     * @return
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean existSameElements(final List<TreeNode> actNodes) {
        // True when any node's id occurs as a substring of any cache value, across all columns.
        boolean exist = false;
        final Map<String, String> cacheIds = this.getCacheRight();
        for (final TreeNode actNode : actNodes) {
            final Map<String, String> actNodeMap = (Map<String, String>) actNode.getData();
            final String id = actNodeMap.get("id");
            for (final Map.Entry<String, String> entry : cacheIds.entrySet()) {
                if (entry.getValue().contains(id)) {
                    exist = true;
                    break;
                }
            }
        }
        return exist;
    }

    /**
     * Same substring test for a single id, used to skip accounts that are already in the grid.
     */
    private boolean dimIsExist(final String id) {
        final Map<String, String> cacheRight = this.getCacheRight();

        for (final String rows : cacheRight.values()) {
            if (rows.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否是科目维度
     */
    private boolean judgeIsAccount(final Map<String, Object> map) {
        // Compares the dimension's number with the literal "Account"; an empty map from
        // getChooseDimension counts as not an account.
        if ("Account".equals(map.get("number"))) {
            return true;
        }
        return false;
    }

    /**
     * 获得选中的维度
     */
    private Map<String, Object> getChooseDimension() {
        // Looks up the current dimension id in the dimensionList JSON written by
        // initSelectDimension and returns that entry (index, id, name, number), or an empty map
        // when none matches.
        Map<String, Object> curMap = new HashMap<>(DEFAULT_SIZE);
        final String dimensionId = this.getPageCache().get(CUR_DIMENSION_ID);
        final String str = this.getPageCache().get("dimensionList");
        final List<Object> list = JSONArray.parseArray(str);
        for (final Object object : list) {
            final Map<String, Object> map = (Map<String, Object>) object;
            if (dimensionId.equals(map.get("id"))) {
                curMap = map;
                break;
            }
        }
        return curMap;
    }

    /**
     * para1为textfield
     */
    private Map<String, String> getCacheRight() {

        // 右侧cache
        final Map<String, String> cacheRight = (Map<String, String>) SerializationUtils
                .fromJsonString(this.getPageCache().get(CACHE_RIGHT), Map.class);
        // putCommonCache seeds cache_right with "{}", so after initialization this parses to a map
        // that is empty when nothing is selected.
        return cacheRight;
    }

    /**
     * Adds the node's "id-name" to the column's value, comma-separated, unless that text is
     * already contained. Example: "11-Cash" plus node 12 named Bank gives "11-Cash,12-Bank"; a
     * blank existing value is replaced by the new pair alone.
     */
    private void putRightCache(final String key, final TreeNode actNode) {
        final Map<String, Object> map = (Map<String, Object>) actNode.getData();
        final String value = map.get("id") + "-" + map.get("name");

        final Map<String, String> cacheRight = this.getCacheRight();
        if (!cacheRight.containsKey(key)) {
            cacheRight.put(key, value);
        } else {
            String oldValues = cacheRight.get(key);
            oldValues = StringUtils.isBlank(oldValues) ? "" : (oldValues + ",");
            if (!oldValues.contains(value)) {
                cacheRight.put(key, oldValues + value);
            }
        }
        this.getPageCache().put(CACHE_RIGHT, SerializationUtils.toJsonString(cacheRight));

    }

    /**
     * 展示组织维度的预算权限分配
     * 
     * @param key
     * @param number
     */
    private void showOrgAllotForm(final String key, final String number) {
        // Opens eb_ruleallotorg modally with the model id, the business model's entity view when a
        // business model is set, and the orgs already chosen; closing it calls closedCallBack with
        // the clicked key, which hands the result to writebackOrg.
        final FormShowParameter para = new FormShowParameter();
        para.setFormId("eb_ruleallotorg");
        this.getPageCache().put("model", String.valueOf(getModelId()));
        para.setCustomParam("modelID", this.getPageCache().get("model"));
        final Long bussModelId = this.getBussModelId();// 业务模型id
        if (IDUtils.isNotEmptyLong(bussModelId)) {
            final Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bussModelId, false);
            para.setCustomParam("viewId", (Long) viewIds.get("Entity"));
        } 
        final List<String> orgRangeIds = this.getOrgRangeIds();
        para.setCustomParam("orgIds", orgRangeIds);
        para.getOpenStyle().setShowType(ShowType.Modal);
        final CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Deserializes a fresh copy of the cached tree on each call, so changes to the returned nodes
     * reach the control only when pushed to it, and never reach the cache.
     */
    private TreeNode getCacheLeftRoot() {
        if (this.getPageCache().get(CACHE_LEFT_TREE) == null) {
            return null;
        }
        final TreeNode leftRoot = SerializationUtils
                .fromJsonString(this.getPageCache().get(CACHE_LEFT_TREE), TreeNode.class);
        return leftRoot;

    }

    /**
     * 全部选择
     */
    private void allChoose() {
        // Checks the root and its whole subtree in one checkNodes call.
        final TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        final TreeView treeleft = (TreeView) getView().getControl(TREE_LEFT);
        final List<TreeNode> allChild = this.getChildren(leftRoot, new ArrayList<>(DEFAULT_SIZE));
        treeleft.checkNodes(allChild);
    }

    /**
     * Collects treeNode and the nodes below it into treeNodes, the list later passed to
     * checkNodes.
     */
    private List<TreeNode> getChildren(final TreeNode treeNode, final List<TreeNode> treeNodes) {
        treeNodes.add(treeNode);
        if ((treeNode.getChildren() != null) && treeNode.getChildren().size() > 0) {
            for (final TreeNode node : treeNode.getChildren()) {
                this.getChildren(node, treeNodes);
                if (node != null && node.getChildren() != null) {
                    treeNodes.addAll(node.getChildren());
                }
            }
        }
        return treeNodes;
    }

    // 全清按钮
    private void allClear() {
        final TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        TreeSearchUtil.allClear(leftRoot, (TreeView) getView().getControl(TREE_LEFT));
    }

    /**
     * 展开全部
     */
    private void spreadAll() {
        // Marks the root and every node with children as opened on the cached copy, then replaces
        // the control's nodes with that copy.
        final TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        final TreeView treeleft = (TreeView) getView().getControl(TREE_LEFT);
        if (leftRoot.getChildren() != null) {
            // 全展开要把當前节点也要展开。
            leftRoot.setIsOpened(true);
            this.spreadChild(leftRoot, treeleft);
        }
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    private void spreadChild(final TreeNode leftRoot, final TreeView treeleft) {
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(final TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(true);
                    ControlRuleGroupAddPlugin.this.spreadChild(t, treeleft);
                }
            }
        });

    }

    /**
     * 收缩全部
     */
    protected void collapseAll() {
        // Marks every descendant that has children as closed, leaves the root's own flag as
        // cached, then reloads the control from this copy.
        final TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        final TreeView treeleft = (TreeView) getView().getControl(TREE_LEFT);
        if (leftRoot.getChildren() != null) {
            this.collapseChild(leftRoot, treeleft);
        }
        treeleft.deleteAllNodes();
        // get root root当前节点
        treeleft.addNode(leftRoot);
    }

    /**
     * @param leftRoot
     * @param treeleft
     */
    protected void collapseChild(final TreeNode leftRoot, final TreeView treeleft) {
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(final TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(false);
                    ControlRuleGroupAddPlugin.this.collapseChild(t, treeleft);
                }
            }
        });

    }

    @Override
    public void onGetControl(final OnGetControlArgs e) {
        super.onGetControl(e);

    }

    @Override
    public void getEntityType(final GetEntityTypeEventArgs e) {
        // Gives the form a clone of its original main entity type instead of the original
        // instance; a clone failure is rethrown unchecked.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (final CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 前置控制方式联动
     */
    private void setControlType(final String periodclassify, final boolean needNull) {
        // Fills the control type combo for the period: "1" passes an empty list to
        // ControlRuleHelper.createControlTypeList, "2" types 1 and 4, "3" types 1, 4, 2 and 5.
        // needNull clears the current choice when the user changed the period, while loading keeps
        // it.
        final ComboEdit combo = (ComboEdit) this.getControl("controltype");
        List<ComboItem> items = null;
        switch (periodclassify) {
            case "1":
                items = ControlRuleHelper.createControlTypeList(new ArrayList<>(DEFAULT_SIZE));
                break;
            case "2":
                items = ControlRuleHelper.createControlTypeList(Arrays.asList("1", "4"));
                break;
            case "3":
                items = ControlRuleHelper.createControlTypeList(Arrays.asList("1", "4", "2", "5"));
                break;
        }
        combo.setComboItems(items);
        if (needNull) {
            this.getModel().setValue("controltype", null);
        }
    }

    /**
     * Copies the opener's model, pageState and userDefinedDimIds parameters into the page cache
     * and resets both right caches to an empty map. It runs at creation and after each save, so
     * the two caches start equal and checkDataChanged sees no change.
     */
    private void putCommonCache() {
        final IPageCache pageCache = this.getPageCache();
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        final String modelId = (String) customParams.get("model");
        final String pageState = (String) customParams.get("pageState");
        final String userDefinedDimIds = (String) customParams.get("userDefinedDimIds");
        pageCache.put(USER_DEFINED_DIM_IDS, userDefinedDimIds);
        pageCache.put("KEY_MODEL_ID", modelId);
        pageCache.put("pageState", pageState);
        this.getPageCache().put(CACHE_RIGHT, String.valueOf(new HashMap<>(DEFAULT_SIZE)));
        this.getPageCache().put("oldcache_right", SerializationUtils.toJsonString(new HashMap<>(DEFAULT_SIZE)));
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        final String isClose = this.getPageCache().get("isClose");
        if (isClose == null && this.checkDataChanged()) {
            this.getView().showConfirm(
                    ResManager.loadKDString("数据已改变且未保存，是否退出？", "ControlRuleGroupAddPlugin_21", "epm-eb-formplugin",
                            new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose"));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String actionKey = messageBoxClosedEvent.getCallBackId();
        final String okCancle = messageBoxClosedEvent.getResultValue();
        if (actionKey.equals("isClose") && okCancle.equals(MessageBoxResult.Yes.name())) {
            this.getPageCache().put("isClose", "true");
            this.getView().close();
        }
    }

    @SuppressWarnings("unchecked")
    private boolean checkDataChanged() {
        // Reports a change when the right cache differs from oldcache_right, when any snapshot
        // field differs from its String.valueOf text, or when the org id lists differ. Org lists
        // ignore order: equal sizes with every old id found in the new list count as unchanged, so
        // [1, 2] against [2, 1] is unchanged.
        final IPageCache pageCache = this.getPageCache();
        final Map<String, String> oldCacheRight = (Map<String, String>) SerializationUtils
                .fromJsonString(this.getPageCache().get("oldcache_right"), Map.class);
        final Map<String, String> newCacheRight = (Map<String, String>) SerializationUtils
                .fromJsonString(this.getPageCache().get(CACHE_RIGHT), Map.class);

        if (!oldCacheRight.equals(newCacheRight)) {
            return true;
        }
        // 对比下模型数据控制周期：periodclassify，前置控制方式：controltype，系数：coefficient，是否允许超预算修改：isbeyond,组名
        final String rule_entity_selectfiles = "periodclassify,controltype,coefficient,isbeyond,groupname";
        final String[] params = rule_entity_selectfiles.split(",");
        for (final String param : params) {
            final Object oldVal = pageCache.get("old" + param);
            final Object newVal = this.getModel().getValue(param);

            // One side null and the other not counts as a change; both null counts as equal.
            if (newVal != null && oldVal != null) {
                if (!String.valueOf(newVal).equals(String.valueOf(oldVal))) {
                    return true;
                }
            } else if ((newVal != null && oldVal == null) || (newVal == null && oldVal != null)) {
                return true;
            }
        }

        final Object oldVal = this.getPageCache().get("oldorgRangeIds");
        final List<String> oldOrgIds = oldVal == null ? new ArrayList<>(DEFAULT_SIZE)
                : (List<String>) ObjectSerialUtil.deSerializedBytes(String.valueOf(oldVal));
        final List<String> newOrgIds = this.getOrgRangeIds();
        if (oldOrgIds.size() != newOrgIds.size()) {
            return true;
        }
        oldOrgIds.removeAll(newOrgIds);
        if (oldOrgIds.size() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public void beforeSingleMemberF7Select(final BeforeF7SelectEvent arg0) {
        final FormShowParameter showParam = arg0.getFormShowParameter();
        showParam.setCustomParam("addNewShare", null);
        showParam.setCustomParam("showDimCombo", "false");
        showParam.setCaption(ResManager.loadKDString("成员选择", "ControlRuleGroupAddPlugin_22", "epm-eb-formplugin", new Object[0]));

    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        final String keySource = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if (!"currency".equals(keySource)) {
            if (BUSSMODEL.equals(keySource)) {
                final ListShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(BUSSMODEL)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(DEFAULT_SIZE);
                }
                // The condition is added to the list returned by getQFilters, or to a new list
                // when that is null.
                qFilterList.add(new QFilter("model", "=", this.getModelId()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }

            return;
        }
        if (!this.isEntityContainsModel()) {
            return;
        }
        final Object model = this.getModel().getValue(MODEL_KEY);// 被分配对象
        if (model == null) {

            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ControlRuleGroupAddPlugin_25", "epm-eb-formplugin", new Object[0]));
            beforeF7SelectEvent.setCancel(true);

            return;
        }
        if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
            final ListShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl(MODEL_KEY)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(DEFAULT_SIZE);
            }

            qFilterList.add(new QFilter("number", "not in", new Object[] { "PC", "Currency" }));
            qFilterList.add(new QFilter(MODEL_KEY, "=", Long.valueOf(((DynamicObject) model).getLong("id"))));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }

    }

    private boolean isEntityContainsModel() {
        return this.getModel().getDataEntity(true).getDataEntityType().getProperties().containsKey(MODEL_KEY);
    }

    /**
     * 字段控制：业务模型仅BGMD模型可见，EB模型的控制周期从体系中取
     */
    private void setDTAndATVisible() {
        // Shows bussmodel only for BGMD models. EB models take the period classification from the
        // model's detailed period and narrow the control types to it, keeping the current choice.
        // The period field is locked for every model type.
        final DynamicObject model = ModelUtils.getModel(this.getModelId());
        final String reportType = model.getString("reporttype");
        if (ApplicationTypeEnum.isBGMD(reportType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { BUSSMODEL });
        } else if (ApplicationTypeEnum.isEB(reportType)) {
            final String periodclassify = ModelUtils.getDetailedPeriod(model.getLong("id"));
            this.getModel().setValue("periodclassify", periodclassify);
            this.setControlType(periodclassify, false);

            this.getView().setVisible(Boolean.FALSE, new String[] { BUSSMODEL });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { BUSSMODEL });
        }
        this.getView().setEnable(false, new String[] { "periodclassify" });
    }

    /**
     * 获取动态对象类型的业务模型id
     * 
     * @return
     */
    private Long getBussModelId() {
        // Returns the bussmodel field's id, else for BGMD or BG models the opener's bussmodel
        // parameter, else 0. In the second case the parameter must be a numeric string, or
        // Long.valueOf throws.
        final Object bussmodel = this.getModel().getValue(BUSSMODEL);
        if (bussmodel != null) {
            return ((DynamicObject) bussmodel).getLong("id");
        }
        if (CommonUtils.isBgmdModel(this.getModelId()) || ModelUtil.isBGModel(this.getModelId())) {
            final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            return Long.valueOf((String) customParams.get(BUSSMODEL));
        }
        return 0l;

    }
    
    /** 维度序号和维度id的映射，回写分录的自定义维度id */
    private Map<Integer, Long> getControlDimIdMap() {
    	// Maps each position of getAllDimensions to that dimension's id, computed once and then
    	// read from the Base64 cache. Saving stores column j's members with the id at key j.
    	// Example: dimensions listed as Account, Region, Product give {0: Account id, 1: Region
    	// id, 2: Product id}, so userdefined1 values carry the Region id.
    	Map<Integer, Long> dimIdMap = new HashMap<>( DEFAULT_SIZE );
    	String controlDimList = this.getPageCache().get(CACHE_CONTROL_DIM_LIST);
    	if(StringUtils.isNotBlank( controlDimList )) {
    		dimIdMap = (Map<Integer, Long>) SerializationUtils.deSerializeFromBase64( controlDimList );
    	} else {
            final DynamicObjectCollection docs = getAllDimensions();
            if (!docs.isEmpty()) {
                for (int i = 0; i < docs.size(); i++) {
                    final DynamicObject doc = docs.get(i);
                    Long id = doc.getLong("id");
                    dimIdMap.put(i, id);
                }
            }
            
            this.getPageCache().put(CACHE_CONTROL_DIM_LIST, SerializationUtils.serializeToBase64(dimIdMap));
    	}
    	
    	return dimIdMap;
    }
}
