/*
 * Drives a member picker form with a left tree, a view selector, a search box and a right-hand
 * selected list. Every handler reads one MemberF7Parameter, which is loaded lazily from the page
 * cache. Whenever the view, the show type or the tree root changes, it is given a fresh global id
 * as its version and cached again, together with that version. Tree building and lazy node loading
 * go through MemberTreeBuilder. Search walks matching members in longnumber order and then period
 * variables in number order, keeps the last hit in the page cache so the next up or down click
 * continues from it, and then expands the hit's ancestors.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractTreeF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IF7Base;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.formplugin.memberf7.newf7.face.ITreeCache;

import org.jetbrains.annotations.NotNull;

/**
 * @description 树型F7
 */
public class MemberTreeF7 extends AbstractTreeF7 implements IMemberF7Parameter, ITreeCache, IF7Base, ISelectedF7Cache {

    /**
     * Parameter copy for the current request; it stays null until getF7Parameter or initialize
     * fills it.
     */
    private MemberF7Parameter f7Parameter = null;

    /**
     * Resolves the parameter from the field first, then from the page cache, and finally falls
     * back to an empty MemberF7Parameter, so callers never get null; that fallback is not written
     * back to the cache.
     */
    protected MemberF7Parameter getF7Parameter() {
        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());
            if (f7Parameter == null) {
                f7Parameter = new MemberF7Parameter();
            }
        }
        return this.f7Parameter;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Replaces whatever the field held with a freshly loaded parameter before the step-load
        // check, so the check reads current settings.
        this.f7Parameter = loadF7Parameter(this.getView(), this.getPageCache());
        if (this.f7Parameter.isStepLoad()) {
            TreeView tv = this.getControl("lefttree");
            if (tv != null) {
                // The query listener is registered only in step-load mode, so child nodes are
                // fetched when a node is expanded rather than during the initial build.
                MemberTreeBuilder.registerQueryListener(tv, this);
            }
        }
    }

    @Override
    protected void init_view() {
        MemberF7Parameter f7Param = this.getF7Parameter();
        // The view field is preset only when the parameter carries a view id; otherwise it stays
        // empty.
        if (IDUtils.isNotNull(f7Param.getViewId())) {
            this.getModel().setValue("view", f7Param.getViewId());
        }
    }

    @Override
    protected void init_leftTree() {
        MemberF7Parameter f7Param = this.getF7Parameter();
        TreeView tv = this.getControl("lefttree");
        // The builder is chosen from the parameter, so tree content follows its dimension, view
        // and show type.
        MemberTreeBuilder.get(f7Param).buildTree(tv, this.getPageCache());
        // The tree has set the root member: the list plug-in loads the parameter again by its new version.
        f7Param.setVersion(DBServiceHelper.genGlobalLongId());
        cacheF7Parameter(this.getPageCache(), f7Param);
        cacheF7ParamVersion(this.getPageCache(), f7Param.getVersion().toString());
    }

    @Override
    protected void initUI() {
        MemberF7Parameter f7Param = this.getF7Parameter();
        //是否显示视图（部分维度不显示视图）
        this.getView().setVisible(!View.NoViewDimNums.contains(f7Param.getDimensionNumber()), "view");
        //是否显示停用
        this.getView().setVisible(f7Param.isShowDisable(), "cbshowdisable");
        //视图是否可选（部分场景需要禁用视图）
        this.getView().setEnable(f7Param.isEnableView(), "view");
        //树型是否带停用
        this.getView().setEnable(f7Param.isShowDisable(), "cbshowdisable");
    }

    @Override
    protected void beforeF7Select_view(BeforeF7SelectEvent evt) {
        MemberF7Parameter f7Param = this.getF7Parameter();
        ListShowParameter showParameter = evt.getFormShowParameter();
        // Appends to the edit's own filters when it has any, so existing restrictions are kept and
        // the view list is narrowed to the current model and dimension.
        List<QFilter> filters = ((BasedataEdit) evt.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(new QFilter("model", "=", f7Param.getModelId()));
        filters.add(new QFilter("dimension", "=", f7Param.getDimensionId()));
        // When an edit view is set and no change type is present, only that view and the views
        // whose parent is that view can be picked.
        if (IDUtils.isNotNull(f7Param.getEditViewId()) && !f7Param.hasChangeType()) {
            filters.add(new QFilter("id", "=", f7Param.getEditViewId())
                    .or("parent", "=", f7Param.getEditViewId()));
        }
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }

    @Override
    protected void propertyChanged_view(PropertyChangedArgs evt) {
        // An event with no change set is ignored.
        if (evt.getChangeSet() == null || evt.getChangeSet().length == 0) {
            return;
        }
        MemberF7Parameter f7Param = this.getF7Parameter();
        if (evt.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
            DynamicObject view = (DynamicObject) evt.getChangeSet()[0].getNewValue();
            // The rebuild happens only when the chosen view differs from the current one; picking
            // the same id again leaves the tree and the selection untouched.
            if (IDUtils.isNull(f7Param.getViewId())
                    || !f7Param.getViewId().equals(view.getLong("id"))) {
                f7Param.setViewId(view.getLong("id"));
                f7Param.setView(view);
                // The new version and the parameter are cached before the rebuild, so anything
                // that reads the cache during or after the rebuild sees the new view.
                f7Param.setVersion(DBServiceHelper.genGlobalLongId());
                cacheF7Parameter(this.getPageCache(), f7Param);
                cacheF7ParamVersion(this.getPageCache(), f7Param.getVersion().toString());
                TreeView treeView = this.getControl("lefttree");
                if (treeView != null) {
                    TreeNode root = MemberTreeBuilder.get(f7Param).buildTree(treeView, this.getPageCache());
                    // Clicks the freshly built root so the tree starts focused on it.
                    treeView.treeNodeClick("root", root.getId());
                }
                // Selections made under the old view are dropped: the cached selection is cleared
                // and the right list is emptied.
                cacheSelectMember(this.getPageCache(), null);
                F7SelectedList selectedList = this.getControl("rightselect");
                if (selectedList != null) {
                    selectedList.removeAllItems();
                }
            }

        }
    }

    @Override
    protected void propertyChanged_includeChildren(PropertyChangedArgs evt) {
        // Re-clicks the focused node so its dependent content is refreshed under the new
        // include-children setting.
        sendTreeNodeClick();
    }

    @Override
    protected void propertyChanged_showDisable(PropertyChangedArgs evt) {
        sendTreeNodeClick();
    }

    @Override
    protected void propertyChanged_comboShowType(PropertyChangedArgs evt) {
        ChangeData[] changeData = evt.getChangeSet();
        if (changeData == null || changeData.length == 0) {
            return;
        }
        MemberF7Parameter f7Param = this.getF7Parameter();
        // The combo's string value is mapped to a ShowTypeEnum. As with a view change, the version
        // is bumped and both values are cached before the tree is rebuilt.
        f7Param.setShowType(ShowTypeEnum.getShowTypeByValue((String) changeData[0].getNewValue()));
        f7Param.setVersion(DBServiceHelper.genGlobalLongId());
        cacheF7Parameter(this.getPageCache(), f7Param);
        cacheF7ParamVersion(this.getPageCache(), f7Param.getVersion().toString());
        // The rebuild is timed, and the timing is written to the log.
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-showType.");
        MemberTreeBuilder.get(f7Param).buildTree(
                (TreeView) this.getControl("lefttree"),
                this.getPageCache()
        );
        stats.addInfo("end-showType.");
        log.info(stats.toString());
    }

    @Override
    protected void click_TreeSearchUp(EventObject evt) {
        // The up button searches for the previous match of the text currently in the search box.
        Search search = this.getControl("treesearch");
        if (search != null) {
            searchTree(search.getSearchKey(), false);
        }
    }

    @Override
    protected void click_TreeSearchDown(EventObject evt) {
        // The down button searches for the next match of the current search text.
        Search search = this.getControl("treesearch");
        if (search != null) {
            searchTree(search.getSearchKey(), true);
        }
    }

    /**
     * 发送树节点单击
     */
    protected void sendTreeNodeClick() {
        // Re-fires a click on the focused node of the left tree; if no node has focus, nothing
        // happens.
        TreeView treeView = (TreeView) this.getControl("lefttree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (focusNodeId == null) {
            return;
        }
        treeView.treeNodeClick(null, focusNodeId);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        // Stores the clicked node as the search cursor, so the next up or down search starts from
        // it. The id is looked up first in the dimension entity and then in eb_periodvariable,
        // where the number also serves as longnumber. If neither lookup finds it, null is cached.
        String nodeId = (String) evt.getNodeId();
        if (StringUtils.isNotEmpty(nodeId)) {
            Member curr = null;
            DynamicObject dataObj = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(nodeId),
                    getF7Parameter().entityNumber(), "id, name, number, longnumber");
            if (dataObj != null) {
                curr = new Member(dataObj.getLong("id"), dataObj.getString("name"), dataObj.getString("number"));
                curr.setLongNumber(dataObj.getString("longnumber"));
            } else {
                DynamicObject pv = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(nodeId),
                        "eb_periodvariable", "id, name, number");
                if (pv != null) {
                    curr = new Member(pv.getLong("id"), pv.getString("name"), pv.getString("number"));
                    curr.setLongNumber(pv.getString("number"));
                }
            }
            cacheSearchTree(this.getPageCache(), curr);
        }
    }

    @Override
    protected void treeNode_stepLoad(TreeNodeEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        String nodeId = (String) evt.getNodeId();
        try {
            // A null node id is skipped. Load failures are shown as an error notification instead
            // of being thrown.
            if (nodeId != null) {
                MemberTreeBuilder.get(this.getF7Parameter()).stepLoadTree(
                        treeView, Collections.singletonList(nodeId), null, this.getPageCache()
                );
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }


    /**
     * 树型节点勾选
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        super.treeNodeCheck(evt);
        // The checked count lives in the page cache as a string, with a missing value read as 0.
        // It goes up by one on check and down by one on uncheck. For example, a cached 2 with
        // CACHE_TREE_ALL at 10 becomes 3, and the label shows it with the total through the
        // "(%1/%2)" format.
        String cacheSelected = this.getPageCache().get("CACHE_TREE_SELECTED");
        int selected = StringUtils.isNotEmpty(cacheSelected) ? Integer.parseInt(cacheSelected) : 0;
        selected = evt.getChecked() ? selected + 1 : selected - 1;
        this.getPageCache().put("CACHE_TREE_SELECTED", String.valueOf(selected));
        String cacheAllSize = this.getPageCache().get("CACHE_TREE_ALL");
        int allSize = StringUtils.isNotEmpty(cacheAllSize) ? Integer.parseInt(cacheAllSize) : 0;
        Label labSelected = this.getControl("selected");
        if (labSelected != null) {
            labSelected.setText(ResManager.loadResFormat("(%1/%2)",
                    "", "epm-eb-formplugin", selected, allSize));
        }
    }

    @Override
    protected void searchTree(Search search, String searchText) {
        // Searching from the search box itself always moves downward.
        searchTree(searchText, true);
    }

    /**
     * Shared up/down search. Failures are logged and shown to the user, and the timing log is
     * written in every case.
     */
    private void searchTree(String searchText, boolean hasDown) {
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-searchTree");
        MemberF7Parameter f7Param = this.getF7Parameter();
        try {
            MemberTreeF7.SearchQuery query = getSearchFilter(searchText, hasDown, f7Param, stats);
            stats.addInfo(query.toString());
            Member currMember = query.currMember;
            Member next;
            // If the cursor is a period variable, the variables after it are tried first. When
            // moving up past the first variable, the search restarts in members with no direction;
            // the order is then still longnumber desc, so it returns the last matching member.
            if (currMember != null && hasVarType(currMember.getId())) {
                next = searchVar(f7Param, query);
                if (next == null && !hasDown) {
                    query.currMember = null;
                    query.direction = null;
                    next = searchMember(f7Param, query);
                }
            } else {
                // If the cursor is a member or there is none, members are tried first. Moving down
                // past the last member continues with the first matching variable, because a null
                // cursor makes searchVar start from the lowest number.
                next = searchMember(f7Param, query);
                if (next == null && hasDown) {
                    query.currMember = null;
                    query.direction = null;
                    next = searchVar(f7Param, query);
                }
            }
            // Wrap-around applies only when moving down. For example, going down from the last
            // variable finds no variable, so the search restarts from the first matching member,
            // or from the first variable if no member matches. Moving up never wraps.
            if (next == null && hasDown) {
                query.currMember = null;
                query.direction = null;
                next = searchMember(f7Param, query);
                if (next == null) {
                    next = searchVar(f7Param, query);
                }
            }
            // Shows a one-second tip and leaves the cursor unchanged.
            if (next == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("未找到匹配项",
                                "MemberSingleTreeF7_2",
                                "epm-eb-formplugin"), 1000
                );
                return;
            }

            // The hit is cached as the new cursor before the tree is expanded, so the next click
            // continues from it.
            cacheSearchTree(this.getPageCache(), next);
            stats.addInfo(JSON.toJSONString(next));

            // The longnumber is split on '!', and every segment except the last is treated as an
            // ancestor number. For example, "A!B!C" gives [A, B]. A period variable's longnumber
            // is just its number, so its list is empty.
            String[] parents = next.getLongNumber().split("!");
            List<String> parentList = new ArrayList<>(parents.length);
            int in = parents.length - 1;
            for (int i = 0; i < in; i++) {
                parentList.add(parents[i]);
            }

            List<String> expandIds = Lists.newArrayListWithExpectedSize(parentList.size());
            if (hasVarType(next.getId())) {
                //期间变量，没有父节点，只需要将自己ID设为需要展开的节点即可。
                expandIds.add(next.getId().toString());
            } else {
                // Ancestor numbers are turned into ids under the same base filters, ordered by
                // longnumber. For views, query.fields aliases memberid as id, so the ids read here
                // are member ids.
                QFBuilder builder = new QFBuilder();
                builder.add(f7Param.filters().toList());
                builder.add("number", "in", parentList);
                try (DataSet ds = QueryServiceHelper.queryDataSet("searchTree",
                        f7Param.entityNumber(), query.fields, builder.toArray(), "longnumber")) {
                    if (ds != null) {
                        for (Row row : ds) {
                            expandIds.add(row.getString("id"));
                        }
                    }
                }
            }

            TreeView treeView = this.getControl("lefttree");
            // Loads and expands the ancestor ids step by step and focuses the hit.
            MemberTreeBuilder.get(f7Param, stats).stepLoadTree(
                    treeView, expandIds, next.getId().toString(), this.getPageCache()
            );
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
        } finally {
            stats.addInfo("end-searchTree");
            log.info(stats.toString());
        }
    }

    /**
     * 查询下一个树节点
     *
     * @param f7Param 树型参数
     * @param query   搜索表达式
     */
    protected Member searchMember(@NotNull MemberF7Parameter f7Param, @NotNull MemberTreeF7.SearchQuery query) {
        // Copies the base filters so that adding the direction never changes query.filters, which
        // the wrap-around searches reuse. At most one row is fetched, using the query's order, and
        // null is returned when nothing matches.
        Member next = null;
        List<QFilter> filters = new ArrayList<>(query.filters);
        if (query.direction != null) {
            filters.add(query.direction);
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("searchTree",
                f7Param.entityNumber(), query.fields, filters.toArray(new QFilter[0]),
                query.orderBy, 1)) {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                next = new Member(row.getLong("id"),
                        row.getString("name"), row.getString("number"));
                next.setLongNumber(row.getString("longnumber"));
            }
        }
        return next;
    }

    /**
     * Searches period variables of the same model and dimension, comparing by number instead of
     * longnumber. It returns at most one row, or null, and copies the number into longnumber.
     */
    protected Member searchVar(@NotNull MemberF7Parameter f7Param, @NotNull MemberTreeF7.SearchQuery query) {
        Member next = null;
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", f7Param.getModelId());
        builder.add("dimension", "=", f7Param.getDimensionId());
        builder.add("dimension", "=", f7Param.getDimensionId());
        // The search text is placed as-is between % wildcards, so it matches as a substring of
        // either the number or the name.
        builder.add(new QFilter("number", "like", "%" + query.searchText + "%")
                .or("name", "like", "%" + query.searchText + "%"));
        String order = "number";
        // A cursor continues the search strictly after its number (ascending) when moving down, or
        // strictly before it (descending) when moving up. Without a cursor, the search starts at
        // the lowest number.
        if (query.currMember != null && StringUtils.isNotEmpty(query.currMember.getNumber())) {
            if (query.hasDown) {
                builder.add("number", ">", query.currMember.getNumber());
            } else {
                builder.add("number", "<", query.currMember.getNumber());
                order = "number desc";
            }
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("searchTree",
                "eb_periodvariable", "id,number,name",
                builder.toArray(), order, 1)) {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                next = new Member(row.getLong("id"),
                        row.getString("name"), row.getString("number"));
                next.setLongNumber(row.getString("number"));
            }
        }
        return next;
    }

    protected MemberTreeF7.SearchQuery getSearchFilter(String searchText, boolean hasDown, MemberF7Parameter f7Param,
                                                       LogStats stats) {

        // For views, the member id is read from memberid and aliased to id, so every caller reads
        // the id column the same way.
        String fields = "id,name,number,longnumber";
        if (f7Param.isView()) {
            fields = "memberid as id,name,number,longnumber";
        }

        QFBuilder builder = new QFBuilder();
        builder.add(f7Param.filters().toList());
        // Permissions are applied only when verification is on. A null set adds no restriction. An
        // empty set adds an equality on 0L instead of an empty in-list, and the column is memberid
        // for views or id otherwise.
        if (f7Param.isVerifyPermission()) {
            Set<Long> permissionIds = f7Param.loadPermission(stats);
            if (permissionIds != null) {
                if (f7Param.isView()) {
                    if (permissionIds.isEmpty()) {
                        builder.add("memberid", "=", 0L);
                    } else {
                        builder.add("memberid", "in", permissionIds);
                    }
                } else {
                    if (permissionIds.isEmpty()) {
                        builder.add("id", "=", 0L);
                    } else {
                        builder.add("id", "in", permissionIds);
                    }
                }
            }
        }

        builder.add(new QFilter("number", "like", "%" + searchText + "%")
                .or("name", "like", "%" + searchText + "%"));
        // Only rows whose isleaf equals "0" are searched.
        builder.add("isleaf", "=", "0");
        // hasDown : true down, false up
        QFilter direction = null;
        Member cachedMember = getSearchTreeByCache(this.getPageCache());
        String orderBy = "longnumber";
        // The direction is a strict string comparison against the cached longnumber. For example,
        // going down from "A!B" takes rows with longnumber > "A!B" in ascending order, so "A!B!C"
        // comes before "A!C". Without a usable cursor, there is no direction and the order is
        // ascending.
        if (cachedMember != null && StringUtils.isNotEmpty(cachedMember.getLongNumber())) {
            if (hasDown) {
                direction = new QFilter("longnumber", ">", cachedMember.getLongNumber());
            } else {
                direction = new QFilter("longnumber", "<", cachedMember.getLongNumber());
                orderBy = "longnumber desc";
            }
        }
        return new MemberTreeF7.SearchQuery(cachedMember, fields, builder.toList(), direction, orderBy, searchText, hasDown);
    }


    /**
     * Mutable search state. searchTree clears currMember and direction to restart from the first
     * match, while filters, fields and orderBy stay as built by getSearchFilter.
     */
    private static class SearchQuery {

        public Member currMember;
        public String fields;
        public List<QFilter> filters;
        public QFilter direction;
        public String orderBy;
        public String searchText;

        public boolean hasDown;

        public SearchQuery(Member currMember, String fields, List<QFilter> filters, QFilter direction, String orderBy, String searchText, boolean hasDown) {
            this.currMember = currMember;
            this.fields = fields;
            this.filters = filters;
            this.direction = direction;
            this.orderBy = orderBy;
            this.searchText = searchText;
            this.hasDown = hasDown;
        }
    }

}
