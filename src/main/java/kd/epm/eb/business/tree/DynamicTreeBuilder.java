/*
 * Builds the member tree for a picker from database rows, loading either every non-leaf level at
 * once or only the first levels, with each parent's children queried later when step loading is
 * on. buildTree collects optional variable nodes from queryVariableData and member nodes from
 * queryInitData. transNode turns each row into a TreeNode, rows failing the permission check are
 * dropped, and children are linked to parents through an id-keyed map. Several top-level nodes are
 * placed under a hidden root. In view mode node ids become the rows' memberid values.
 * transTreeNodes stores the first root's id in the shared MemberF7Parameter, and only transNode
 * calls made after that can use it to reparent view members.
 */
package kd.epm.eb.business.tree;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Overrides BaseTreeBuilder's root, child-loading, caching and permission hooks. All query details
 * (entity, fields, filters, flags) come from the MemberF7Parameter given at construction.
 */
public class DynamicTreeBuilder extends BaseTreeBuilder {

    /**
     * Keys read from each query row map; the row maps themselves become the node data.
     */
    protected static final String DEFAULT_ID_FIELD = "id";
    protected static final String DEFAULT_MEMBER_ID_FIELD = "memberid";

    /**
     * queryVariableData writes this same literal key into variable rows, so variable and member
     * rows share one parent key.
     */
    protected static final String DEFAULT_PARENT_FIELD = "parent.id";
    protected static final String DEFAULT_LEAF_FIELD = "isleaf";
    protected static final String DEFAULT_SOURCE_FIELD = "membersource";

    /**
     * Rows carrying this key keep their data after checkChildNode runs; every variable row gets it
     * with the value "v", and member rows from the query normally lack it.
     */
    protected static final String DATA_TYPE = "dt";
    protected static final String DATA_TYPE_VAR = "v";

    public static DynamicTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
        return new DynamicTreeBuilder(f7Parameter);
    }

    /**
     * Same as the one-argument factory, but attaches the stats object that records the query begin
     * and end markers.
     */
    public static DynamicTreeBuilder get(@NotNull MemberF7Parameter f7Parameter, @NotNull LogStats stats) {
        DynamicTreeBuilder builder = get(f7Parameter);
        builder.setStats(stats);
        return builder;
    }

    private final MemberF7Parameter f7Parameter;

    protected DynamicTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    protected MemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }

    /**
     * Filters for the first load. The parameter's list is copied into a new list, so appended
     * filters stay out of it, but a filter with a matching property is changed in place by
     * replaceFilter.
     */
    protected QFilter[] getInitFilters() {
        List<QFilter> _filters = new ArrayList<>(getF7Parameter().filters(true).getFilters());
        if(getF7Parameter().isStepLoad()) {  //限制树起始加载节点的根节点及指定层级
            // With the default stopLevel of 3, only rows with level <= 3 are loaded at first;
            // deeper parents are fetched by getChildrenNode.
            replaceFilter(_filters, new QFilter("level", "<=", getStopLevel()));
        }
        replaceFilter(_filters, new QFilter(DEFAULT_LEAF_FIELD, "=", "0"));  //非叶子节点
        return _filters.toArray(new QFilter[0]);
    }

    /**
     * The level-first order makes the first root met in transTreeNodes the shallowest row. Because
     * the node maps keep insertion order, dseq and number fix the order of siblings.
     */
    protected String getInitOrder() {
        return "level, dseq, number";
    }

    /**
     * Children of one parent: the parameter's filters() without the true flag, plus parent = the
     * clicked node's id, limited to non-leaf rows like the first load.
     */
    protected QFilter[] getStepFilters(TreeNode parent) {
        List<QFilter> _filters = new ArrayList<>(getF7Parameter().filters().getFilters());
        replaceFilter(_filters, new QFilter("parent", "=", IDUtils.toLong(parent.getId())));
        replaceFilter(_filters, new QFilter(DEFAULT_LEAF_FIELD, "=", "0"));   //非叶子节点
        return _filters.toArray(new QFilter[0]);
    }

    /**
     * Only the first filter on the same property is overwritten, taking both operator and value;
     * otherwise the filter is appended. For example, an existing "level >= 1" becomes "level <=
     * 3", and the original bound is lost. A null list or filter does nothing.
     */
    protected void replaceFilter(List<QFilter> filters, QFilter filter) {
        if(filters == null || filter == null) return;
        QFilter _exitFilter = null;
        for (QFilter _filter : filters) {
            if(_filter.getProperty().equals(filter.getProperty())) {
                _exitFilter = _filter;
                break;
            }
        }
        if(_exitFilter != null) {
            _exitFilter.__setCP(filter.getCP());
            _exitFilter.__setValue(filter.getValue());
        } else {
            filters.add(filter);
        }
    }

    /**
     * Used only when step loading is on; set it before the first build for it to take effect.
     */
    private int stopLevel = 3;   //节点起始层级(起始加载)

    public void setStopLevel(int stopLevel) {
        this.stopLevel = stopLevel;
    }

    public int getStopLevel() {
        return stopLevel;
    }

    @Override
    protected TreeNode getRoot(@NotNull IPageCache pageCache) {
        return buildTree(pageCache);
    }

    /**
     * Variable nodes are added before member nodes, so they come first among the top-level nodes.
     */
    protected TreeNode buildTree(@NotNull IPageCache pageCache) {
        MemberF7Parameter _f7Param = getF7Parameter();
        List<TreeNode> nodes = new ArrayList<>(16);
        if(_f7Param.isShowVariable()) {
            List<Map<String, Object>> varTreeData = queryVariableData();
            if(CollectionUtils.isNotEmpty(varTreeData)) {
                nodes.addAll(transVarTreeNodes(varTreeData));   //根节点合并
            }
        }
        List<Map<String, Object>> memberTreeData = queryInitData();
        nodes.addAll(transTreeNodes(memberTreeData, pageCache));
        // Runs on the combined list before the root is chosen, so data cleanup covers variable and
        // member nodes alike.
        afterTransTreeNodes(nodes);

        TreeNode root;
        // A single top-level node becomes the visible root itself, with its parent id cleared.
        if(nodes.size() == 1){
            root = nodes.get(0);
            root.setParentid("");
            return root;
        }
        if(nodes.isEmpty()) {
            // With no rows at all, the tree is one placeholder node named after the dimension.
            root = createRoot();
        } else  {
            // 对树形根节点不做展示
            setShowRoot(false);
            root = super.getRoot(pageCache);
            for (TreeNode _child : nodes) {
                _child.setParentid(root.getId());
                root.addChild(_child);
            }
        }
        return root;
    }

    /**
     * Same conversion and permission pass as for members, but the only node returned is the one
     * with VAR_TYPE_ID. The map is keyed by id, so the list holds at most one node; all other
     * variable nodes are reachable only as its descendants.
     */
    private List<TreeNode> transVarTreeNodes(List<Map<String, Object>> varTreeData) {
        TreeNode root = null;
        boolean hasView = getF7Parameter().isView();
        Map<String, TreeNode> _tmpNodeMap = Maps.newLinkedHashMapWithExpectedSize(varTreeData.size());
        Set<String> noPermission = Sets.newLinkedHashSet();
        for (Map<String, Object> _data : varTreeData) {
            TreeNode node = transNode(_data);
            Long nodeId = hasView ? getNodeMemberId(_data) : getNodeId(_data);
            // A row is dropped only when it requires a check and the check fails. Root rows are
            // kept even then.
            if (hasVerifyPermission(_data) && !verifyPermission(nodeId)) {
                if(!isRootNode(node)) {
                    noPermission.add(nodeId.toString());
                }
            }
            _tmpNodeMap.put(node.getId(), node);
        }
        // Removal happens after every row is converted, so children of a removed node remain and
        // are handled below as nodes without a parent.
        if(!noPermission.isEmpty()) {
            for (String _nodeId : noPermission) {
                _tmpNodeMap.remove(_nodeId);
            }
        }
        List<TreeNode> nodes = Lists.newLinkedList();

        for (TreeNode _node : _tmpNodeMap.values()) {
            // 变量根节点
            if(F7Constant.VAR_TYPE_ID.toString().equals(_node.getId())) {
                if(root == null) {
                    root = _node;
                }
                nodes.add(_node);
                continue;
            }
            // Nodes are linked by parent id after the whole map is filled, so row order does not
            // affect linking.
            TreeNode parent = _tmpNodeMap.get(_node.getParentid());
            if(parent != null) {
                parent.addChild(_node);
            } else {
                Map data = (Map) _node.getData();
                //群组不处理
                if ("2".equals(data.get("grouptype"))) {
                    continue;
                }
                // 单个变量放到期间变量组下
                _node.setParentid(F7Constant.SINGLE_VAR_ID.toString());
                parent = _tmpNodeMap.get(_node.getParentid());
                if(parent != null) {
                    parent.addChild(_node);
                }
            }
        }

        return nodes;
    }

    @Override
    protected void cacheNode(@NotNull IPageCache pageCache, TreeNode root) {
        super.cacheNode(pageCache, root);
        if(getF7Parameter().isShowVariable()) {
            TreeNode varRoot;
            varRoot = root.getTreeNode(F7Constant.VAR_TYPE_ID.toString());
            if(varRoot != null) {
                F7TreeUtils.cacheTreeNodeData(pageCache, "CACHE_F7_TREE_VAR_NODE_DATA", varRoot, getStats());
            }
        }
    }

    /**
     * Empty parent id, the dimension id as node id and the dimension name as text.
     */
    protected TreeNode createRoot() {
        return new TreeNode("", getF7Parameter().getDimensionId().toString(), getF7Parameter().getDimensionName());
    }

    /**
     * Builds the member forest from the first-load rows and returns the top-level nodes. Nodes
     * whose parent was not loaded are attached under the first root, or become top-level nodes
     * when no root exists.
     */
    protected List<TreeNode> transTreeNodes(@NotNull List<Map<String, Object>> memberTreeData, IPageCache pageCache) {
        TreeNode root = null;
        boolean hasView = getF7Parameter().isView();
        Map<String, TreeNode> _tmpNodeMap = Maps.newLinkedHashMapWithExpectedSize(memberTreeData.size());
        Set<String> noPermission = Sets.newLinkedHashSet();   //无权限
        for (Map<String, Object> _data : memberTreeData) {
            TreeNode node = transNode(_data);
            // In view mode permissions are checked by memberid, which is also the id the node gets
            // from transNodeId, so the removal below matches the map keys.
            Long nodeId = hasView ? getNodeMemberId(_data) : getNodeId(_data);
            if (hasVerifyPermission(_data) && !verifyPermission(nodeId)) {
                if(!isRootNode(node)) {
                    noPermission.add(nodeId.toString());
                }
            }
            _tmpNodeMap.put(node.getId(), node);
        }
        // Runs before the permission removal, so the keys being removed are already the final ids.
        _tmpNodeMap = transNodeId(_tmpNodeMap);
        if(!noPermission.isEmpty()) {
            for (String _nodeId : noPermission) {
                _tmpNodeMap.remove(_nodeId);
            }
        }

        // The node count after permission removal, stored as a string.
        if(pageCache != null) pageCache.put("CACHE_TREE_ALL", String.valueOf(_tmpNodeMap.size()));
        List<TreeNode> nodes = Lists.newLinkedList();
        List<TreeNode> noParent = Lists.newLinkedList();

        for (TreeNode _node : _tmpNodeMap.values()) {
            // Every root goes into the returned list, but only the first one (the shallowest, by
            // the query order) receives orphans and gets sorted.
            if(isRootNode(_node)) {
                if(root == null) {
                    root = _node;
                    // The picker's list shows this root's members until a tree node is clicked.
                    getF7Parameter().setRootMemberId(IDUtils.toLong(root.getId()));
                }
                nodes.add(_node);
                continue;
            }
            TreeNode parent = _tmpNodeMap.get(_node.getParentid());
            if(parent != null) {
                parent.addChild(_node);
            } else {
                noParent.add(_node);
            }
        }

        // An orphan's parent may have been removed for permission or filtered out of the query.
        // For example, a node whose parent row was removed for permission ends up directly under
        // the first root.
        if(!noParent.isEmpty()) {
            if(root != null) {
                for (TreeNode _node : noParent) {
                    _node.setParentid(root.getId());
                    root.addChild(_node);
                }
            } else {
                for (TreeNode _node : noParent) {
                    _node.setParentid("");
                    nodes.add(_node);
                }
            }
        }

        // Sorting by member source needs a root, so a forest without one stays in query order.
        if(getF7Parameter().isShowAnalyseMember() && root != null) {
            TreeUtils.sortNodes(root, TreeUtils.getSortByMemberSource(getF7Parameter().isView()));
        }

        return nodes;
    }

    /**
     * Hook called by buildTree on the combined top-level nodes.
     */
    protected void afterTransTreeNodes(List<TreeNode> nodes) {
        // 去除多余的数据
        checkNode(nodes);
    }

    /**
     * 判断树结构当前构造的节点是否是根节点
     */
    protected boolean isRootNode(TreeNode node){
        // A parent id that is empty or "0" marks a root; the synthetic variable root row has
        // parent 0L for this purpose.
        return StringUtils.isEmpty(node.getParentid()) || "0".equals(node.getParentid());
    }

    protected Map<String, TreeNode> transNodeId(Map<String, TreeNode> nodeMap) {
        // Outside view mode the same map is returned unchanged. In view mode the node ids and
        // parent ids are rebuilt from each row's memberid.
        if(!getF7Parameter().isView()) return nodeMap;
        // The returned map is a LinkedHashMap, so later iteration keeps the query order.
        Map<String, TreeNode> _tmpNodeMap = Maps.newLinkedHashMapWithExpectedSize(nodeMap.size());
        for (TreeNode _node : nodeMap.values()) {
            Map<String, Object> _data = (Map<String, Object>) _node.getData();
            Long _memberId = (Long) _data.get("memberid");
            _node.setId(_memberId.toString());
            // The parent is found in the old map by the node's old parent id, and its memberid is
            // read from its data, since its id may already be changed. Example: row 101 (memberid
            // 7) under row 100 (memberid 5) becomes node "7" with parent "5". A parent that is not
            // in the map leaves the parent id unchanged.
            TreeNode _parent = nodeMap.get(_node.getParentid());
            if(_parent != null) {
                Long _pMemberId = (Long) getTreeNodeProperty(_parent, "memberid");
                _node.setParentid(_pMemberId.toString());
            }
            // Two rows with the same memberid collapse into one entry; the later row wins.
            _tmpNodeMap.put(_node.getId(), _node);
        }
        return _tmpNodeMap;
    }
    
    /**
     * 非懒加载时清理节点中多余的数据
     */
    protected void checkNode(List<TreeNode> nodes) {
        // Skipped on step load, so nodes then keep their row data and empty child lists.
        if(getF7Parameter().isStepLoad()) return;
        nodes.forEach(this::checkChildNode);
    }

    /**
     * 去除不必要的数据-验证子成员
     */
    private void checkChildNode(TreeNode node) {
        // Recursive. Nodes without the "dt" key lose their data, and an empty child list is set to
        // null, so a non-leaf node whose children were never loaded ends with no list.
        if(node == null) return;
        if(node.getData() instanceof Map) {
            Map<String, Object> nodeData = (Map<String, Object>) node.getData();
            if(hasClearNodeData(nodeData)) {
                node.setData(null);
            }
        }
        List<TreeNode> _children = node.getChildren();
        if(_children != null) {
            if(_children.isEmpty()) {
                node.setChildren(null);
            } else {
                for (TreeNode _child : _children) {
                    checkChildNode(_child);
                }
            }
        }
    }

    /**
     * True for missing data or for rows without the data-type key, which covers every member row
     * that lacks it.
     */
    protected boolean hasClearNodeData(Map<String, Object> nodeData) {
        return nodeData == null || !nodeData.containsKey(DATA_TYPE);
    }

    /**
     * Returns null for a null node, a null name or non-map data.
     */
    protected Object getTreeNodeProperty(TreeNode node, String propertyName) {
        if(node == null || propertyName == null) return null;
        if(node.getData() instanceof Map) {
            return ((Map<String, Object>)node.getData()).get(propertyName);
        }
        return null;
    }

    /**
     * Converts one parent's queried children. Unlike the first load, rows failing the permission
     * check are skipped with no root exception. There is no orphan handling: each node is given
     * the clicked node as parent.
     */
    protected List<TreeNode> transTreeNodes(@NotNull TreeNode parent, TreeNode root, @NotNull List<Map<String, Object>> treeData) {
        List<TreeNode> children = Lists.newLinkedList();
        Long nodeId;
        for (Map<String, Object> _data : treeData) {
            nodeId = getF7Parameter().isView() ? getNodeMemberId(_data) : getNodeId(_data);
            if (hasVerifyPermission(_data) && !verifyPermission(nodeId)) {
                continue;
            }
            TreeNode node = transNode(_data);
            node.setId(nodeId.toString());
            // Overrides any parent set in transNode, including the view-member reparenting.
            node.setParentid(parent.getId());
            children.add(node);
        }
        return children;
    }

    /**
     * Query rows are copied into maps inside try-with-resources, so the DataSet is closed before
     * the rows are used; the stats markers bracket the query.
     */
    protected List<Map<String, Object>> queryInitData() {
        MemberF7Parameter _f7Param = getF7Parameter();
        getStats().addInfo("begin-query-initData.");
        List<Map<String, Object>> membreTreeDate;
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData",
                _f7Param.entityNumber(),
                _f7Param.fields(),
                getInitFilters(),
                getInitOrder())) {
            membreTreeDate = CommonServiceHelper.transDataSet(ds);
        }
        getStats().add("end-query-initData.");
        return membreTreeDate;
    }

    /**
     * Loads period variables for the model and dimension and adds synthetic grouping rows.
     * Variable type 1 excludes group-type "2" rows, type 2 keeps only them, and any other value
     * keeps all.
     */
    protected List<Map<String, Object>> queryVariableData() {
        MemberF7Parameter _f7Param = getF7Parameter();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", _f7Param.getModelId());
        builder.add("dimension", "=", _f7Param.getDimensionId());
        if(_f7Param.getVariableType() == 1) {
            builder.add("grouptype", "!=", "2");
        } else if (_f7Param.getVariableType() == 2) {
            builder.add("grouptype", "=", "2");
        }
        List<Map<String, Object>> _varTypeData;
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryVariable", "eb_periodvariable", "id,number,name,grouptype,parentid", builder.toArray(), "number")) {
            _varTypeData = CommonServiceHelper.transDataSet(ds);
        }

        // Synthetic variable root; parent 0L makes isRootNode treat it as a root.
        Map<String, Object> varRoot = new HashMap<>();
        varRoot.put("id", F7Constant.VAR_TYPE_ID);
        varRoot.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Variable");
        varRoot.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("变量", "DynamicTreeBuilder_0", "epm-eb-business", new Object[0]));
        varRoot.put(DEFAULT_PARENT_FIELD, 0L);
        varRoot.put("cp", null);
        varRoot.put(DATA_TYPE, DATA_TYPE_VAR);
        // The synthetic rows are added only when the query found variables, so an empty result
        // adds no variable nodes at all.
        if(!_varTypeData.isEmpty()) {
            for (Map<String, Object> _varType : _varTypeData) {
                // A row whose parentid is null, "0" or empty is top-level. In the budget period
                // dimension, group-type "2" rows go under the year group and other rows under the
                // period group; in other dimensions they go directly under the variable root.
                if(Objects.isNull(_varType.get("parentid")) || "0".equals(_varType.get("parentid")) || StringUtils.isEmpty(_varType.get("parentid").toString())) {
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(_f7Param.getDimensionNumber())) {
                        if ("2".equals(_varType.get("grouptype"))) {
                            _varType.put("parent.id", F7Constant.MULTI_VAR_ID);
                        } else {
                            _varType.put("parent.id", F7Constant.SINGLE_VAR_ID);
                        }
                    } else {
                        _varType.put("parent.id", F7Constant.VAR_TYPE_ID);
                    }

                } else {
                    _varType.put("parent.id", _varType.get("parentid"));
                }
                _varType.put(DATA_TYPE, DATA_TYPE_VAR);
                _varType.put("cp", null);
            }
            _varTypeData.add(varRoot);
            // The year group exists only when group-type "2" rows may be present, that is when the
            // variable type is not 1; the period group below mirrors this for type 2.
            if(_f7Param.getVariableType() != 1 && SysDimensionEnum.BudgetPeriod.getNumber().equals(_f7Param.getDimensionNumber())) {
                Map<String, Object> multiVar = new HashMap<>();
                multiVar.put("id", F7Constant.MULTI_VAR_ID);
                multiVar.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Year variables");
                multiVar.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("年变量", "DynamicTreeBuilder_1", "epm-eb-business", new Object[0]));
                multiVar.put("parent.id", F7Constant.VAR_TYPE_ID);
                multiVar.put("cp", null);
                multiVar.put(DATA_TYPE, DATA_TYPE_VAR);
                _varTypeData.add(multiVar);
            }
            if(_f7Param.getVariableType() != 2 && SysDimensionEnum.BudgetPeriod.getNumber().equals(_f7Param.getDimensionNumber())) {
                Map<String, Object> singleVar = new HashMap<>();
                singleVar.put("id", F7Constant.SINGLE_VAR_ID);
                singleVar.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Period variables");
                singleVar.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("期间变量", "DynamicTreeBuilder_1", "epm-eb-business", new Object[0]));
                singleVar.put("parent.id", F7Constant.VAR_TYPE_ID);
                singleVar.put("cp", null);
                singleVar.put(DATA_TYPE, DATA_TYPE_VAR);
                _varTypeData.add(singleVar);
            }
        }
        return _varTypeData;
    }

    /**
     * The node takes id, parent, text and an expandable marker from the row, and keeps the whole
     * row map as its data.
     */
    protected TreeNode transNode(Map<String, Object> nodeData) {
        TreeNode node = new TreeNode();
        node.setId(IDUtils.toString(nodeData.get(DEFAULT_ID_FIELD)));
        node.setParentid(IDUtils.toString(nodeData.get(DEFAULT_PARENT_FIELD)));
        node.setText(F7TreeUtils.nodeShowType(nodeData, getF7Parameter().getShowType()));
        Object isLeaf = nodeData.get(DEFAULT_LEAF_FIELD);
        Object source = nodeData.get(DEFAULT_SOURCE_FIELD);
        //判断是否是视图成员
        boolean isViewMember;
        if (getF7Parameter().isView()) {
            // In view mode a view member is one whose source is the preset index; otherwise it is
            // one whose source is the analyze-view index.
            isViewMember = StringUtils.equals(MemberSourceEnum.PRESET.getIndex(), (String)source);
        } else {
            isViewMember = StringUtils.equals(MemberSourceEnum.ANALYZE_VIEW.getIndex(), (String)source);
        }
        // Only a Boolean false adds an empty child list, marking the node as expandable. A missing
        // value or a non-Boolean value leaves the node without one.
        if(isLeaf instanceof Boolean) {
            boolean _isLeaf = (Boolean) isLeaf;
            if(!_isLeaf) {
                node.addChildren(new ArrayList<>());
            }
        }
        // Reparenting needs a root member id that was already recorded. During the first build
        // that id is set only after every row has been converted.
        if(getF7Parameter().dealViewMember()&&isViewMember){
             if(getF7Parameter().getRootMemberId()!=null){
                 node.setParentid(getF7Parameter().getRootMemberId().toString());
             }
        }
        node.setData(nodeData);
        return node;
    }

    /**
     * Both id getters cast directly, so the row values must be Long or null.
     */
    protected Long getNodeId(@NotNull Map<String, Object> nodeData) {
        return (Long) nodeData.get(DEFAULT_ID_FIELD);
    }

    protected Long getNodeMemberId(@NotNull Map<String, Object> nodeData) {
        return (Long) nodeData.get(DEFAULT_MEMBER_ID_FIELD);
    }

    @Override
    protected List<TreeNode> getChildrenNode(TreeNode parent, TreeNode root) {
        // A null parent returns null. Children are ordered by the parameter's orderBy rather than
        // the first-load order.
        if(parent == null) return null;
        MemberF7Parameter _f7Param = getF7Parameter();
        getStats().addInfo("begin-query-stepData.");
        List<Map<String, Object>> treeData;
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData",
                _f7Param.entityNumber(),
                _f7Param.fields(),
                getStepFilters(parent),
                _f7Param.orderBy())) {
            treeData = CommonServiceHelper.transDataSet(ds);
        }
        getStats().add("end-query-stepData.");
        return transTreeNodes(parent, root, treeData);
    }

    @Override
    protected boolean isVerifyPermission() {
        return getF7Parameter().isVerifyPermission();
    }

    @Override
    protected Set<Long> loadPermission() {
        return getF7Parameter().loadPermission(getStats());
    }
}
