/*
 * Drives a popup picker for dimension members. It loads a MemberF7Parameter from the page cache
 * and uses it to configure two bill lists, "billlistap" for base members and "viewmembers" for
 * view members, plus the entry grid "entryentity" for variables. showMembers, showViewMember and
 * showVars each make one of these three controls visible and hide the other two; which one is
 * shown depends on the view flag and on whether the selected tree node is a variable type. Tree
 * clicks, search and the include-children checkbox read the cached node id and then either reload
 * the variable grid or refresh a list. A list refresh comes back through setFilter, which builds
 * the node, search, column and permission filters. Submit returns the cached selection to the
 * parent view.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.ComboListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractListF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IF7Base;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.formplugin.memberf7.newf7.face.ITreeCache;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 页面：集中式F7列表（维度成员）
 */
public class MemberListF7 extends AbstractListF7 implements IMemberF7Parameter, ITreeCache, ISelectedF7Cache, IF7Base {

    /**
     * Parameter object held by this plugin; getF7Parameter rebuilds it when the page cache holds a
     * different version.
     */
    private MemberF7Parameter f7Parameter = null;

    /**
     * The held parameter is dropped when the cached version string differs from its own version.
     * For example, a cached "5" against an object at version 4 forces a reload. A reloaded or
     * newly created parameter is then checked and has its data loaded before it is returned. A
     * null version in the cache keeps the current object.
     */
    public MemberF7Parameter getF7Parameter(){
        if(f7Parameter!=null){
            String version = getF7ParamVersion(getPageCache());
            if(version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion())!=0){
                f7Parameter = null;
            }
        }
        if(f7Parameter == null){
            f7Parameter = getF7FromCache(getPageCache());
            if(f7Parameter == null){
                f7Parameter = new MemberF7Parameter();
            }
            f7Parameter.check();
            f7Parameter.loadData();
        }
        return f7Parameter;
    }

    @Override
    public void initialize() {
        super.initialize();

        // Assigned directly from the cache without the version check in getF7Parameter; it may be
        // null, which is why every block below tests it.
        f7Parameter = loadF7Parameter(getView(),getPageCache());

        //初始化清单
        BillList _baseList = getControl("billlistap");
        if(_baseList!=null && f7Parameter!=null){
            _baseList.setEntityId(f7Parameter.baseEntityNumber());
            _baseList.setOrderBy(f7Parameter.orderBy());
        }
        BillList _viewList = getControl("viewmembers");
        if(_viewList!=null && f7Parameter!=null){
            _viewList.setOrderBy(f7Parameter.orderBy());
            if(f7Parameter.isView()) {
                // Only in view mode are the parameter's selected rows pushed into the view-member
                // list, so earlier choices show as selected.
                _viewList.putSelectedRows(f7Parameter.selectedListRows());
            }
        }

        Label caption = getControl("caption");
        if(caption!=null && f7Parameter!=null){
            caption.setText(ResManager.loadResFormat("%1维度成员", "MemberListF7_3", "epm-eb-formplugin", f7Parameter.getDimensionName()));
        }
    }

    @Override
    protected void initData() {

        MemberF7Parameter _f7Param = getF7Parameter();

        // The checkbox starts from the parameter's include-children flag, which setFilter and
        // refreshVars later read through isIncludeChildren.
        getModel().setValue("cbchildren", _f7Param.isIncludeChildren());

        BillList list = (BillList) getControl("billlistap");
        if (list != null) {
            list.setMulti(_f7Param.isMultiSelect());
            list.setEntityId(_f7Param.baseEntityNumber());
            // The parameter filter is applied only when the list has no filters yet. It goes only
            // to the list that matches the mode, so in view mode "billlistap" gets none here.
            if(list.getQueryFilterParameter().getQFilters().isEmpty() && !_f7Param.isView()) {
                list.setFilter(_f7Param.listFilter().toFilter());
            }
            list.setOrderBy(_f7Param.orderBy());
        }

        list = (BillList) getControl("viewmembers");
        if (list != null) {
            list.setMulti(_f7Param.isMultiSelect());
            if(list.getQueryFilterParameter().getQFilters().isEmpty() && _f7Param.isView()) {
                list.setFilter(_f7Param.listFilter().toFilter());
            }
            list.setOrderBy(_f7Param.orderBy());
        }

        // Passes the multi-select flag into the variable grid's metadata so it selects the same
        // way as the two lists.
        Map<String, Object> isMul = new HashMap<String, Object>();
        isMul.put("ismul",_f7Param.isMultiSelect());
        //变量是否多选
        getView().updateControlMetadata("entryentity", isMul);
    }

    @Override
    protected void initUI(EventObject e) {
    }

    @Override
    protected void showUI() {
        MemberF7Parameter _f7Param = getF7Parameter();

        //对界面UI中的控件进行初始化
        getView().setFormTitle(new LocaleString(ResManager.loadResFormat("%1维度成员列表", "MemberListF7_0", "epm-eb-formplugin", _f7Param.getDimensionName())));
        // Visibility and enablement follow the same flag, so the checkbox is never shown while
        // locked.
        getView().setVisible(_f7Param.isShowChildren(), "cbchildren");
        getView().setEnable(_f7Param.isShowChildren(), "cbchildren");
        if(_f7Param.isView()){
            showViewMember();
        }
        else{
            showMembers();
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        MemberF7Parameter _f7Param = getF7Parameter();

        // In view mode a hidden "memberid" column is added so that each row carries the member id
        // that beforePackageData copies into "id".
        if(_f7Param.isView()){
            IListColumn column = createListColumn("memberid", "memberid");
            column.setVisible(0);
            args.addListColumn(column);
        }
        if(_f7Param.showSimpleName()){
            IListColumn column = createListColumn("simplename", ResManager.loadResFormat("简称", "MemberListF7_2", "epm-eb-formplugin"));
            column.setColumnFilter(true);
            args.addListColumn(column);
        }
        // The debit/credit combo column is added only when the parameter asks for it and the
        // dimension is the account dimension.
        if(_f7Param.showDebitAndCredit() && SysDimensionEnum.Account.getNumber().equals(_f7Param.getDimensionNumber())){
            IListColumn column = createComboColumn("drcrdirect", ResManager.loadResFormat("借贷方向", "MemberListF7_1", "epm-eb-formplugin"));
            column.setColumnFilter(true);
            args.addListColumn(column);
        }
    }

    /**
     * Shorthand for a dynamic text column with the default width of 120px.
     */
    protected DynamicTextListColumn createDynamicColumn(String fieldKey,String caption){
        return createDynamicColumn(fieldKey,caption,"120px");

    }

    protected DynamicTextListColumn createDynamicColumn(@NotNull String fieldKey,@NotNull String caption,@NotNull String width){
        DynamicTextListColumn column =  new DynamicTextListColumn();
        // The field key doubles as the format expression, so the cell shows that field's value.
        column.setFormatExpression(fieldKey);
        setCommonColumn(column,fieldKey,caption,width);
        return column;
    }

    protected ComboListColumn createComboColumn(@NotNull String fieldKey,@NotNull String caption){
        ComboListColumn column =  new ComboListColumn();
        setCommonColumn(column,fieldKey,caption,"120px");
        return column;
    }

    protected ListColumn createListColumn(@NotNull String fieldKey, @NotNull String caption){
        ListColumn column =  new ListColumn();
        setCommonColumn(column,fieldKey,caption,"120px");
        return column;
    }

    /**
     * Key, field name and list field key all take the same fieldKey, which ties the column to the
     * entity field of that name. The caption and width are wrapped in LocaleString. Ordering and
     * filtering are switched off here; callers switch column filtering back on where they need it.
     */
    protected void setCommonColumn(@NotNull AbstractListColumn column,@NotNull String fieldKey,@NotNull String caption,@NotNull String width){
        column.setKey(fieldKey);
        column.setFieldName(fieldKey);
        column.setListFieldKey(fieldKey);
        column.setColumnOrderAndFilter(false);
        column.setCaption(new LocaleString(caption));
        column.setWidth(new LocaleString(width));
        column.setTextAlign("center");
        column.setVisible(11);
    }


    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);

        // Applies only to pages of the "eb_viewmember" entity. The presence of "memberid" is
        // checked on the first row alone, and every row is then rewritten.
        if(evt.getSource() instanceof  ListModel ) {
            ListModel listModel = (ListModel) evt.getSource();
            if ("eb_viewmember".equals(listModel.getEntityId())) {
                DynamicObjectCollection data = evt.getPageData();
                if (!data.isEmpty()) {
                    DynamicObject tmpObj = data.get(0);
                    if (tmpObj.getDataEntityType().getProperties().containsKey("memberid")) {
                        for (DynamicObject _member : data) {
                            // Overwrites each row's id with its member id, so ids read from the
                            // view list match the ids used by the base member list.
                            _member.set("id", _member.get("memberid"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 是否包含下级，1、存在变量，则切换为变量，2、切换节点为非变量
     * @param evt
     */
    @Override
    protected void propertyChanged_children(PropertyChangedArgs evt) {
        // The lists are refreshed only when the cached node is not a variable type. For a variable
        // node nothing is reloaded here.
        super.propertyChanged_children(evt);
        String nodeId = getCacheNodeId(getPageCache());
        //判断是否选择的为变量
        if(!hasVarType(IDUtils.toLong(nodeId))) {
            MemberF7Parameter _F7Param = getF7Parameter();
            if(_F7Param.isView()){
                //刷新清单
                refreshViewList();
            }else {
                //刷新清单
                refreshList();
            }
        }
    }

    /**
     * 确定按钮处理
     */
    @Override
    protected void click_submit(EventObject evt) {

        // With nothing selected in the cache, a tip is shown and the page stays open without
        // returning anything.
        MemberF7Parameter _F7Param = getF7Parameter();

        Map<String,List<String>> selectData = getSelectedIdsFromCache(getPageCache());
        if(selectData == null || selectData.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请选择数据。","MemberListF7_4", "epm-eb-formplugin"));
            return;
        }
        // The view id is written to the parent before the data is returned and the page is closed.
        cacheViewId(_F7Param);
        //设置并关闭此弹出页面
        getView().returnDataToParent(NewF7Utils.returnData(_F7Param,selectData));
        getView().close();
    }

    /**
     * 取消按钮处理
     */
    @Override
    protected void click_cancel(EventObject evt) {
        // Returning null tells the parent that nothing was chosen.
        getView().returnDataToParent(null);
        getView().close();
    }


    /**
     * Stores the view id in the parent page cache under sign + "viewId". The sign comes from the
     * "sign" custom parameter, falling back to the dimension number, so a sign "X" gives the key
     * "XviewId". A null view id is stored as null. The step is skipped when there is no parent
     * view or it has no page cache.
     */
    protected void cacheViewId(@NotNull MemberF7Parameter f7Param){
        String sign = (String) getView().getFormShowParameter().getCustomParam("sign");
        if(sign == null) {
            sign = f7Param.getDimensionNumber();
        }

        if (getView().getParentView() != null) {
            Object service = getView().getParentView().getService(IPageCache.class);
            if (service != null) {
                ((IPageCache) service).put(sign + "viewId", f7Param.getViewId() == null?null:String.valueOf(f7Param.getViewId()));
            }
        }
    }

    /**
     * 树节点点击事件处理
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        String nodeId = (String) evt.getNodeId();

        // The node id is cached before branching because setFilter, refreshVars, search and the
        // checkbox handler all read it later.
        cacheNodeId(getPageCache(),nodeId);
        // Variable-type nodes switch to the variable grid. Other nodes show the list for the
        // current mode and refresh it, which triggers setFilter.
        if(hasVarType(IDUtils.toLong(nodeId))) {
            showVars();
            refreshVars();
        }
        else {
            MemberF7Parameter f7Param = getF7Parameter();
            if(f7Param.isView()){
                showViewMember();
                refreshViewList();
            }else {
                //刷新清单
                showMembers();
                refreshList();
            }
        }
    }

    /**
     * Shows only the base member list and hides the view list and the variable grid.
     */
    protected void showMembers() {
        getView().setVisible(Boolean.TRUE, "billlistap");
        getView().setVisible(Boolean.FALSE, "viewmembers","entryentity");
    }

    /**
     * Shows only the view member list.
     */
    protected void showViewMember(){
        getView().setVisible(Boolean.TRUE, "viewmembers");
        getView().setVisible(Boolean.FALSE, "billlistap","entryentity");
    }

    /**
     * Shows only the variable grid.
     */
    protected void showVars() {
        getView().setVisible(Boolean.TRUE, "entryentity");
        getView().setVisible(Boolean.FALSE, "billlistap", "viewmembers");
    }

    /**
     * 切换变量显示
     */
    protected void refreshVars() {
        // Rebuilds the variable grid from scratch: the rows are cleared, "eb_periodvariable" is
        // queried with a filter built from model, dimension, the cached node and the search text,
        // and rows whose ids are in the cached selection are selected again.
        LogStats stats = new LogStats("member-log:");
        stats.addInfo("begin-refreshVars");
        getModel().deleteEntryData("entryentity");
        Map<String,List<String>> selected = getSelectedIdsFromCache(getPageCache());
        List<Integer> selRows = Lists.newLinkedList();
        MemberF7Parameter _f7Param = getF7Parameter();
        String nodeId = getPageCache().get("NODE_MEMBER_CACHE_SELECT");
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", _f7Param.getModelId());
        builder.add("dimension", "=", _f7Param.getDimensionId());
        // The multi-variable node restricts to group type "2". Without include-children, only
        // top-level variables (parentid "0") are kept.
        if(F7Constant.MULTI_VAR_ID.toString().equals(nodeId)){
            builder.add("grouptype", "=", "2");
            if(!isIncludeChildren()){
                builder.add("parentid", "=", "0");
            }
        }
        else if(F7Constant.SINGLE_VAR_ID.toString().equals(nodeId)){
            // The single-variable node takes every group type except "2", with the same top-level
            // rule.
            builder.add("grouptype", "!=", "2");
            if(!isIncludeChildren()){
                builder.add("parentid", "=", "0");
            }
        }
        else {
            //缓存树节点的几种情况判断
            if(StringUtils.isNotEmpty(nodeId)){
                // For any other non-empty node, variable type 1 excludes group type "2" and type 2
                // restricts to it. Any other type adds no group-type condition.
                if(f7Parameter.getVariableType() == 1) {
                    builder.add("grouptype", "!=", "2");
                }else if (f7Parameter.getVariableType() == 2) {
                    builder.add("grouptype", "=", "2");
                }
                if(isIncludeChildren()){
                    // Starts with the node itself, then adds every descendant found in the cached
                    // variable tree.
                    Set<String> parentIds = new HashSet<>(16);
                    parentIds.add(nodeId);
                    TreeNode varRoot = F7TreeUtils.getCacheTreeNodeData(getPageCache(), "CACHE_F7_TREE_VAR_NODE_DATA", stats);
                    if(varRoot != null){
                        TreeNode currNode = varRoot.getTreeNode(nodeId,10);
                        getChildIds(parentIds, currNode.getChildren());
                        //变量资产根节点的下级根节点parentid取"0"
                        if(F7Constant.VAR_TYPE_ID.toString().equals(nodeId)){
                            // For the variable-type root node, top-level variables have parentid
                            // "0" or " " instead of the root's id, so both values are added.
                            parentIds.add("0");
                            parentIds.add(" ");
                        }
                    }
                    // Matches any row whose parent is in the collected set, plus the node's own
                    // row. Long.valueOf here expects a numeric node id.
                    builder.add(new QFilter("parentid","in",parentIds).or("id","=",Long.valueOf(nodeId)));
                }
                else{
                    // Without include-children, only the node and its direct children match.
                    builder.add(new QFilter("parentid","=",nodeId).or("id","=",Long.valueOf(nodeId)));
                }
            }
        }
        //查询条件
        Search search = this.getControl("searchlist");
        if(search != null) {
            String _searchText = search.getSearchKey();
            if (StringUtils.isNotEmpty(_searchText)) {
                // The trimmed search text matches as a substring of either the number or the name.
                builder.add(new QFilter("number", "like", '%' + _searchText.trim() + '%').or(new QFilter("name", "like", '%' + _searchText.trim() + '%')));
            }
        }
        //查询变量集合
        Map<Object,DynamicObject> vars = BusinessDataServiceHelper.loadFromCache("eb_periodvariable","id,name,number",builder.toArray(),"number asc");
        // All rows are created in one batch of vars.size(). They are then filled in the map's
        // iteration order, with rowIndex tracking the row being written.
        if(vars != null && !vars.isEmpty()){
            int rowIndex = 0;
            getModel().batchCreateNewEntryRow("entryentity",vars.size());

            for (DynamicObject var : vars.values()){
                getModel().setValue("var_id", var.getLong("id"),rowIndex);
                getModel().setValue("var_name", var.getString("name"),rowIndex);
                getModel().setValue("var_number", var.getString("number"),rowIndex);

                // The selection cache is keyed by the id as a string. Matching row indexes are
                // collected so the rows can be reselected after the grid was cleared.
                if(selected.containsKey(var.getString("id"))){
                    selRows.add(rowIndex);
                }

                rowIndex++;
            }
        }
        EntryGrid grid = getControl("entryentity");
        //默认设置为第一页
        grid.setPageIndex(1);
        // selectRows takes an int array, so the collected indexes are copied into one.
        if(!selRows.isEmpty()){
            int _selRows[] = new int[selRows.size()];
            for (int i = 0,in = selRows.size(); i < in;i++){
                _selRows[i] = selRows.get(i).intValue();
            }
            if(grid != null) {
                grid.selectRows(_selRows,0);
            }
        }

        stats.addInfo("end-refreshVars");
        log.info(stats.toString());
    }

    /**
     * 获取节点的所有子节点ID
     * @param parentIds
     * @param children
     */
    private void getChildIds(Set<String> parentIds, List<TreeNode> children) {
        // Depth-first walk that adds the id of every descendant. A null or empty child list ends
        // that branch.
        if(CollectionUtils.isNotEmpty(children)){
            for (TreeNode child : children){
                parentIds.add(child.getId());
                getChildIds(parentIds, child.getChildren());
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        // Chooses which list this filter is for. The list that does not fit the current mode gets
        // its filters replaced by a single id = 0 condition and the method returns; the active
        // list gets node, search, list, column and permission filters.
        super.setFilter(evt);
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-setFilter.");
        MemberF7Parameter _f7Param = getF7Parameter();
        BillList billList = null;
        if(evt.getSource() instanceof BillList){
            billList = (BillList) evt.getSource();
        }
        if(_f7Param.isView()) {
            if(billList != null && "billlistap".equals(billList.getKey())) {
                evt.getQFilters().clear();
                evt.getQFilters().add(new QFilter("id", "=", 0L));
                return;
            }
        }else if(billList != null && "viewmembers".equals(billList.getKey())) {
            evt.getQFilters().clear();
            evt.getQFilters().add(new QFilter("id", "=", 0L));
            return;
        }
        String selectNodeId = getCacheNodeId(getPageCache());
        Long _selectNodeId;
        //根据节点信息获取当前节点ID，为空时以根为准
        if(StringUtils.isEmpty(selectNodeId)){
            // With no cached node, the dimension's root member is used as the current node.
            _selectNodeId = _f7Param.getRootMemberId();
        }
        else {
            _selectNodeId = IDUtils.toLong(selectNodeId);
        }
        //自定义查询清单的条件
        QFBuilder cusBuilder = new QFBuilder();
        //判断当前节点是什么类型，如果是账户，且账户设置了数据集，则使用数据集
        if(hasAccount() && hasDatasetId(_selectNodeId)){
            // For the account dimension, a node that is a dataset record filters members by
            // dataset instead of by hierarchy.
            cusBuilder.add("dataset", "=", _selectNodeId);
        }
        //如果不是，使用层级过滤明细
        else {
            DynamicObject currMember = null;
            // In view mode the tree node holds a member id, so the view-member row with that
            // memberid is looked up. The view id is added to the filter unless analyse members are
            // shown. When the row is found, its own row id replaces the node id in the filter;
            // otherwise the member id is kept.
            if(_f7Param.isView()){
                QFBuilder builder = new QFBuilder();
                builder.add("model", "=", _f7Param.getModelId());
                builder.add("dimension", "=", _f7Param.getDimensionId());
                if(!_f7Param.isShowAnalyseMember()){
                    builder.add("view", "=", _f7Param.getViewId());
                }
                builder.add("memberid", "=", _selectNodeId);
                currMember = BusinessDataServiceHelper.loadSingleFromCache(_f7Param.entityNumber(),"id,longnumber",builder.toArray());
                if(currMember!=null){
                    _selectNodeId = currMember.getLong("id");
                }
            }else {
                // In normal mode the node id is the member's own id.
                currMember = BusinessDataServiceHelper.loadSingleFromCache(_selectNodeId, _f7Param.entityNumber(),"id,longnumber");
            }
            // Including children matches the node plus every row whose longnumber starts with the
            // node's longnumber followed by "!". For example, "A!B" matches "A!B!C" and "A!B!C!D"
            // but not "A!BX". Without the member record, only the node itself matches.
            if(isIncludeChildren()){
                QFilter includeFilter = new QFilter("id", "=", _selectNodeId);
                if(currMember != null) {
                    //包含下级时按长编码匹配
                    includeFilter.or("longnumber","like",currMember.getString("longnumber")+"!%");
                }
                cusBuilder.add(includeFilter);
            }else {
                // Without children, the node and its direct children (parent = node) match.
                QFilter includeFilter = new QFilter("id", "=", _selectNodeId);
                includeFilter.or("parent", "=", _selectNodeId);
                cusBuilder.add(includeFilter);
            }
        }
        //查询条件
        Search search = this.getControl("searchlist");
        if(search != null) {
            String _searchText = search.getSearchKey();
            if (StringUtils.isNotEmpty(_searchText)) {
                cusBuilder.add(new QFilter("number", "like", '%' + _searchText.trim() + '%').or(new QFilter("name", "like", '%' + _searchText.trim() + '%')));
            }
        }
        //清单过滤
        evt.getQFilters().clear();
        // The parameter's list filter goes into the standard filters, while the node and search
        // conditions go into the custom filters.
        evt.getQFilters().addAll(_f7Param.listFilter().toList());
        evt.getCustomQFilters().addAll(cusBuilder.toList());
        //列过滤条件
        String columnQFilter = null;
        if(billList != null){
            // The grid state keeps column filters as a Base64-serialized QFilter collection, which
            // is decoded and appended to the custom filters.
            AbstractGrid.GridState state = billList.getEntryState();
            if(state.getColumnQFilter() != null) {
                columnQFilter = state.getColumnQFilter();
                evt.getCustomQFilters().addAll((Collection<QFilter>) SerializationUtils.deSerializeFromBase64(columnQFilter));
            }
        }
        //权限处理
        if(_f7Param.isVerifyPermission()){
            // A null permission set adds no permission filter. An empty set becomes pkField = 0
            // instead of an empty "in" list; otherwise the primary key must be in the permitted
            // ids.
            Set<Long> permissionIds = _f7Param.loadPermission(stats);
            if (permissionIds != null) {
                QFilter filter = null;
                if(permissionIds.isEmpty()) {
                    filter = new QFilter(_f7Param.pkField(), "=", 0L);
                }
                else{
                    filter = new QFilter(_f7Param.pkField(), "in", permissionIds);
                }
                evt.setDataPermQFilters(Collections.singletonList(filter));
            }
        }
        stats.add("begin-setFilter.");
        log.info(stats.toString());
    }

    @Override
    protected void beforeRefreshMemberData(BillList billList) {

    }

    /**
     * True only when the parameter's dimension number equals the account dimension's number.
     */
    protected boolean hasAccount(){
        return SysDimensionEnum.Account.getNumber().equals(getF7Parameter().getDimensionNumber());
    }

    /**
     * A null id gives false. Otherwise the result is true when an "eb_dataset" record with that id
     * exists.
     */
    protected boolean hasDatasetId(Long selectNodeId){
        if(selectNodeId == null){
            return false;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(selectNodeId, "eb_dataset", "id") != null;
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
    }

    @Override
    public void search(SearchEnterEvent evt){
        super.search(evt);

        // Search follows the same branching as the checkbox handler, but a variable node also
        // reloads the variable grid so the search text is applied there.
        String nodeId = getCacheNodeId(getPageCache());
        //判断是否选择的为变量
        if(hasVarType(IDUtils.toLong(nodeId))) {
            refreshVars();
        }
        else {
            MemberF7Parameter _F7Param = getF7Parameter();
            if(_F7Param.isView()){
                //刷新清单
                refreshViewList();
            }else {
                //刷新清单
                refreshList();
            }
        }
    }

}
