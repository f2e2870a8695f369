package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.helper.DataSetHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin
        implements SearchEnterListener,
        TabSelectListener,
        BeforeF7SelectListener,
        AfterF7SelectListener,
        ClickListener,
        ItemClickListener,
        TreeNodeClickListener,
        IReportBySchemePlugin,
        EbMembPerm,
        IRptMutexSupport,
        FilterContainerInitListener,
        EntryGridBindDataListener {

    /**
     * Holds only the processes of the page currently rendered, not the whole filtered list.
     */
    private List<ReportProcess> reportProcessList = new ArrayList<>(16);
    /**
     * Entity成员id集合
     */
    private Set<Long> entityIdSet = new HashSet<>(16);

    private void searchTree(String keyword, String treeName, Map<String, TreeNode> treeNodesMap) {
        TreeView treeView = this.getControl(treeName);
        String rootNodeCache = this.getPageCache().get(treeName);
        Map<Long, Member> memberMap = this.buildOrgMemberMap();
        if (rootNodeCache != null) {
            TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
            List<TreeNode> hitNode = new ArrayList(16);
            // The search runs 999 levels deep against the root node serialized in the page cache
            // under the tree name. Without that cache entry, nothing happens.
            root.getTreeNodeListByText(hitNode, keyword, 999);
            SearchResult result = null;
            if (hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                // The first hit is focused. The whole result is stored below so searchNext can
                // step from it.
                TreeNode next = result.next(1);
                treeView.focusNode(next);
                if (StringUtils.equals("templatecatalogtree", treeName)) {
                    this.cacheTemplateEntityId(next.getId());
                }

                this.initPageData(false, false);
                this.expandSearchTreeNode(treeView, root, treeName, next, treeNodesMap, memberMap);
                // Export and batch import stay enabled and visible only while the org tab is
                // current.
                this.getView().setEnable(this.getCurrentTab().equals("orgtab"), new String[]{"btn_export_data", "btn_batch_import_data"});
                this.getView().setVisible(this.getCurrentTab().equals("orgtab"), new String[]{"btn_export_data", "btn_batch_import_data"});
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。", "TemplateUserPermPlugin_5", "epm-eb-formplugin", new Object[0]));
            }

            // When nothing is hit, null is stored, so a later searchNext shows the "search first"
            // tip.
            this.getPageCache().put(treeName + "search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }

    }
    private void expandSearchTreeNode(TreeView treeView, TreeNode rootNode, String treeName, TreeNode node, Map<String, TreeNode> treeNodesMap, Map<Long, Member> memberMap) {
        if (node != null && treeView != null && !StringUtils.isEmpty(node.getParentid())) {
            if (treeNodesMap == null) {
                return;
            }

            if (rootNode != null) {
                treeView.expand(rootNode.getId());
            }

            Object data = node.getData();
            String cacheKey = node.getParentid();
            if ("orgtree".equals(treeName)) {
                // Org tree nodes are cached under "data#parentId", so the same parent can appear
                // once per data prefix.
                cacheKey = data.toString() + "#" + cacheKey;
            }

            treeView.expand(node.getId());
            TreeNode parentNode = (TreeNode)treeNodesMap.get(cacheKey);
            if (parentNode != null) {
                treeView.expand(parentNode.getId());
                // Each recursion passes a null root, so the root is expanded only once. The walk
                // stops at a node with an empty parent id or when no cached parent is found.
                this.expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
            } else {
                if (!"orgtree".equals(treeName)) {
                    return;
                }

                String nodeId = node.getId();
                if (StringUtils.isBlank(nodeId)) {
                    return;
                }

                // Org node ids have the form "prefix#memberId". When no direct parent is cached,
                // the parent is looked up through the member hierarchy and then in the cache as
                // "prefix#parentMemberId".
                String[] split = nodeId.split("#");
                if (split.length < 2) {
                    return;
                }

                Member member = (Member)memberMap.get(IDUtils.toLong(split[1]));
                Member orgParentMember = this.getOrgParentMember(member, memberMap);
                if (orgParentMember != null) {
                    parentNode = (TreeNode)treeNodesMap.get(split[0] + "#" + orgParentMember.getId());
                    if (parentNode != null) {
                        treeView.expand(parentNode.getId());
                        this.expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
                    }
                }
            }

        }
    }

    /**
     * 删除所有分录数据，用于分页
     */
    private void deleteEntryData() {
        MyEntryGridControl entryGridControl = (MyEntryGridControl) this.getControl("billlist_entity");
        entryGridControl.deleteEntryData();
    }


    /**
     * 页面分录列表渲染
     */
    private void renderList() {
        this.deleteEntryData();
        MyEntryGridControl entryGridControl = (MyEntryGridControl) this.getControl("billlist_entity");
        // Rendering always restarts at page 1 and reads rows 0 to pageRow from the filtered-list
        // cache.
        entryGridControl.getEntryState().setCurrentPageIndex(1);
        //缓存中获取总行数
        int rowCount = DataSetHelper.getRowCount(getFilterListCacheId());
        //界面分页一页多少行
        int pageRow = entryGridControl.getPageRow();
        List<ReportProcess> reportProcesses = DataSetHelper.getListDataFromCache(getFilterListCacheId(), 0, pageRow);
        //分页list,用于分录渲染
        int pageSize = reportProcesses.size();
        // An empty page resets the paging info to zero rows and returns early. reportProcessList
        // then keeps the previous page.
        if (pageSize == 0) {
            entryGridControl.setEntryPageInfo(pageRow, 0, 0);
            this.getView().updateView("billlist_entity");
            return;
        }
        this.reportProcessList = reportProcesses;
        Set<Long> ids = new HashSet(16);
        Iterator reportProcessIterator = reportProcesses.iterator();

        while (reportProcessIterator.hasNext()) {
            ReportProcess reportProcess = (ReportProcess) reportProcessIterator.next();
            ids.add(reportProcess.getId());
        }

        Map<Object, DynamicObject> reportProcessDynamicMap = entryGridControl.getReportProcessDynamicList(ids);
        this.getModel().beginInit();
        // Rows are first created in one batch with page info for the page size only. The total
        // count is set later, after the rows are filled.
        entryGridControl.setEntryPageInfo(pageSize, 0, 0);
        int[] batchCreateNewEntryRow = this.getModel().batchCreateNewEntryRow("billlist_entity", pageSize);
        this.getModel().endInit();
        // A second init block fills the rows, so the per-row writes do not fire change events.
        this.getModel().beginInit();
        Map<String, Set<Integer>> map = new HashMap(16);
        int i = 0;

        String status;
        for(Iterator processIterator = this.reportProcessList.iterator(); processIterator.hasNext(); ++i) {
            ReportProcess reportProcess = (ReportProcess)processIterator.next();
            DynamicObject processObj = (DynamicObject) reportProcessDynamicMap.get(reportProcess.getId());
            entryGridControl.renderEntryByPage(processObj, batchCreateNewEntryRow[i]);
            status = processObj.getString("status");
            // getOrDefault hands back a fresh empty set for a status not seen yet, so an empty set
            // means first sighting and is stored then. Sets already in the map always hold at
            // least one row index.
            Set<Integer> statusSet = (Set) map.getOrDefault(status, new HashSet(16));
            if (statusSet.isEmpty()) {
                map.put(status, statusSet);
            }

            // Row indexes are 0-based positions within the current page, matching the rows created
            // above. setStateColor uses them as grid rows.
            statusSet.add(i);
        }

        entryGridControl.setEntryPageInfo(pageSize, rowCount, 0);
        this.getModel().endInit();
        this.getModel().updateCache();
        this.setStateColor(map);
        this.getView().updateView("billlist_entity");
        entryGridControl.selectRow(0);
    }

    private void setStateColor(Map<String, Set<Integer>> map) {
        if (map != null && !map.isEmpty()) {
            Set<Map.Entry<String, Set<Integer>>> entries = map.entrySet();
            List<CellStyle> styleList = new ArrayList(16);
            Iterator entryIterator = entries.iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<String, Set<Integer>> set = (Map.Entry)entryIterator.next();
                String key = (String)set.getKey();
                // This is a one-element array so the lambda below can capture the colour chosen
                // for this status.
                final String[] color = new String[]{""};

                // Unprepared rows get COLOR[0], completed rows get COLOR[1], and every other
                // status gets COLOR[2].
                if (BgTaskStateEnum.UNPREPARED.getNumber().equals(key)) {
                    color[0] = BgConstant.COLOR[0];
                } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(key)) {
                    color[0] = BgConstant.COLOR[1];
                } else {
                    color[0] = BgConstant.COLOR[2];
                }

                set.getValue().forEach((it) -> {
                    CellStyle style = new CellStyle();
                    style.setFieldKey("status");
                    style.setRow(it);
                    style.setForeColor(color[0]);
                    styleList.add(style);
                });
            }

            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billlist_entity");
            entryGrid.setCellStyle(styleList);
        }
    }

    /**
     * 根据组织成员排序顺序、和模板编码排序
     *
     */
    private void sortReportProcessesByTemplateNumber(List<ReportProcess> reportProcesses) {
        Map<Long, Integer> orgSeqMap = this.getOrgSeqOfDeep();
        Set<Long> ids = (Set)reportProcesses.stream().map(ReportProcess::getId).collect(Collectors.toSet());
        Map<Long, String> templateIdNumberMap = this.buildTemplateIdNumberMap(ids);
        reportProcesses.sort(new Comparator<ReportProcess>() {
            @Override
            public int compare(ReportProcess o1, ReportProcess o2) {
                // Processes of the same entity are ordered by template number, ignoring case.
                // Different entities are ordered by the entity's position in the org member sort.
                // When a number or position cannot be looked up, -1 is returned.
                int seq = -1;
                Long orgEntity1 = o1.getEntityId();
                Long orgEntity2 = o2.getEntityId();
                if (orgEntity1.compareTo(orgEntity2) == 0) {
                    String templateNumber1 = (String)templateIdNumberMap.get(o1.getTemplateId());
                    String templateNumber2 = (String)templateIdNumberMap.get(o2.getTemplateId());
                    if (templateNumber1 == null || templateNumber2 == null) {
                        return seq;
                    }

                    seq = templateNumber1.compareToIgnoreCase(templateNumber2);
                } else {
                    Integer orgSeq1 = (Integer)orgSeqMap.get(orgEntity1);
                    Integer orgSeq2 = (Integer)orgSeqMap.get(orgEntity2);
                    if (orgSeq1 == null || orgSeq2 == null) {
                        return seq;
                    }

                    // Positions are non-negative list indexes, so the subtraction cannot overflow.
                    // For example, 3 - 7 = -4 puts the first entity ahead.
                    seq = orgSeq1 - orgSeq2;
                }

                return seq;
            }
        });
    }

    private Map<Long, Integer> getOrgSeqOfDeep() {
        Map<Long, Integer> orgSeqMap = new HashMap(16);
        IModelCacheHelper iModelCacheHelper = this.getModelCacheHelper();
        if (iModelCacheHelper == null) {
            // With no model cache helper, an empty map is returned and every cross-entity
            // comparison falls back to -1.
            return orgSeqMap;
        } else {
            List<Member> memberSort = iModelCacheHelper.getMemberSort(SysDimensionEnum.Entity.getNumber(), (Long)this.getOrgViewId(), SysDimensionEnum.Entity.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
            if (CollectionUtils.isNotEmpty(memberSort)) {
                for(int i = 0; i < memberSort.size(); ++i) {
                    Member member = (Member)memberSort.get(i);
                    Long memberId = member.getId();
                    if (this.entityIdSet.contains(memberId)) {
                        // The position is the index in the full sorted member list, so the values
                        // have gaps. Entities found at indexes 3 and 7 map to 3 and 7, not 0 and
                        // 1. Members outside entityIdSet get no entry.
                        orgSeqMap.put(memberId, i);
                    }
                }
            }

            return orgSeqMap;
        }
    }

    /**
     * Keyed by template id, so processes sharing a template produce one entry. Empty input returns
     * an empty map without querying the grid.
     */
    private Map<Long, String> buildTemplateIdNumberMap(Set<Long> reportProcessIds) {
        Map<Long, String> templateIdNumberMap = new HashMap(16);
        if (CollectionUtils.isEmpty(reportProcessIds)) {
            return templateIdNumberMap;
        } else {
            MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
            Map<Object, DynamicObject> reportProcessDynamicMap = entryGridControl.getReportProcessDynamicList(reportProcessIds);
            reportProcessDynamicMap.forEach((key, value) -> {
                templateIdNumberMap.put(value.getLong("template.id"), value.getString("template.number"));
            });
            return templateIdNumberMap;
        }
    }

    private void getAllChildren(TreeNode rootNode, List<TreeNode> allChildren) {
        if (rootNode != null && !CollectionUtils.isEmpty(rootNode.getChildren())) {
            List<TreeNode> children = rootNode.getChildren();
            // Direct children are appended before descending into each child, so a level's
            // siblings precede their own descendants.
            allChildren.addAll(children);
            Iterator childIterator = children.iterator();

            while(childIterator.hasNext()) {
                TreeNode child = (TreeNode)childIterator.next();
                this.getAllChildren(child, allChildren);
            }

        }
    }

    private void searchNext(int i, String treeName) {
        // The node caches are rebuilt before the maps are read, so expansion uses the current
        // trees.
        this.rebuildOrgTreeCache();
        this.rebuildTemplateTreeNodeCache();
        this.rebuildTemplateCataLogTreeNodeCache();
        IPageCache pageCache = this.getPageCache();
        Map<Long, Member> memberMap = this.buildOrgMemberMap();
        Tab lefttab = this.getControl("lefttab");
        String currentTab = lefttab.getCurrentTab();
        Map<String, TreeNode> treeNodesMap = new HashMap(16);
        // With no tree name, the tree follows the current left tab. If that tab is neither org nor
        // template, treeName stays empty and the result key becomes just "search_result". A given
        // name always uses the catalog tree map.
        if (StringUtils.isEmpty(treeName)) {
            if ("orgtab".equals(currentTab)) {
                treeNodesMap = this.getOrgTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }

                treeName = "orgtree";
            } else if ("templatetab".equals(currentTab)) {
                treeNodesMap = this.getTemplateTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }

                treeName = "templatetree";
            }
        } else {
            treeNodesMap = this.getTemplateCataLogTreeNodeCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                return;
            }
        }

        String searchResultCache = pageCache.get(treeName + "search_result");
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            // A positive i steps forward and any other value steps back. A null result means the
            // cursor is already at the last or first hit.
            TreeNode next = result.next(i);
            TreeView tree = this.getControl(treeName);
            if (next == null) {
                if (i > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "TemplateUserPermPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "TemplateUserPermPlugin_7", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                tree.focusNode(next);
                String rootNodeCache = this.getPageCache().get(treeName);
                if (rootNodeCache != null) {
                    TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
                    this.expandSearchTreeNode(tree, root, treeName, next, treeNodesMap, memberMap);
                }

                if (StringUtils.equals("templatecatalogtree", treeName)) {
                    this.cacheTemplateEntityId(next.getId());
                }

                this.initPageData(false, false);
                // The result is stored again so the moved cursor position survives to the next
                // click.
                pageCache.put(treeName + "search_result", ObjectSerialUtil.toByteSerialized(result));
                tree.focusNode(next);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "TemplateUserPermPlugin_8", "epm-eb-formplugin", new Object[0]));
        }

    }

    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        List<QFilter> qFilterList = ((BasedataEdit)this.getControl("model")).getQFilters();
        // A null filter list is replaced with an empty one before building the list filter
        // parameter.
        if (qFilterList == null) {
            qFilterList = new ArrayList(16);
        }

        this.addSpecialParam(listShowParameter);
        // The current model is preselected, and the choice returns through the "modelclick" close
        // callback.
        listShowParameter.setSelectedRow(this.getModelId());
        listShowParameter.setListFilterParameter(new ListFilterParameter((List)qFilterList, (String)null));
        this.getView().showForm(listShowParameter);
    }

    private void refreshReportList() {
        // The cached list id and the selection are cleared before initPageData reloads the list.
        this.clearCacheId();
        this.clearSelectCache();
        this.initPageData(false, false);
    }

    private void clearSelectCache() {
        // Selection is cleared with an empty string, not by removing the key.
        this.getPageCache().put("totalSelect", "");
    }

    private String getCurrentTab() {
        // A tab stored in the page cache takes precedence over the tab control's current tab.
        String currentTab = this.getPageCache().get("currentTab");
        if (StringUtils.isNotBlank(currentTab)) {
            return currentTab;
        } else {
            Tab lefttab = this.getControl("lefttab");
            return lefttab.getCurrentTab();
        }
    }

    private String getFocusNodeId() {
        String currentTab = this.getCurrentTab();
        Map focusNode;
        if ("orgtab".equals(currentTab)) {
            TreeView orgTree = this.getControl("orgtree");
            focusNode = orgTree.getTreeState().getFocusNode();
            // Returns an empty string when nothing is focused or the current tab has no tree.
            return focusNode != null && focusNode.size() != 0 ? focusNode.get("id").toString() : "";
        } else if ("templatetab".equals(currentTab)) {
            TreeView templateTree = this.getControl("templatetree");
            focusNode = templateTree.getTreeState().getFocusNode();
            return focusNode != null && focusNode.size() != 0 ? focusNode.get("id").toString() : "";
        } else {
            return "";
        }
    }

    private void addAfterF7SelectListener(AfterF7SelectListener listener, String... keys) {
        IFormView iFormView = this.getView();
        // Does nothing without a view. Keys whose control is absent are skipped.
        if (iFormView != null) {
            String[] keyArray = keys;
            int keyCount = keys.length;

            for(int index = 0; index < keyCount; ++index) {
                String key = keyArray[index];
                BasedataEdit basedataEdit = (BasedataEdit)iFormView.getControl(key);
                if (basedataEdit != null) {
                    basedataEdit.addAfterF7SelectListener(listener);
                }
            }

        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"modelswitch", "btn_export_data", "treepanelswitchrpt", "btn_refresh", "btn_batchcommit", "btn_batchopen", "searchbefore", "searchnext", "tsearchbefore", "tsearchnext", "searchbefore1", "searchnext1"});
        this.addItemClickListeners(new String[]{"toolbarap", "toolbaraprpt","btn_export_data","floatmenuap"});
        this.addF7SelectListener(this, new String[]{"year", "datatype", "version", "schemecondition"});
        this.addAfterF7SelectListener(this, new String[]{"year", "datatype", "version", "schemecondition"});
        Tab lefttab = this.getControl("lefttab");
        lefttab.addTabSelectListener(this);
        Label label = (Label)this.getView().getControl("orgcommit");
        label.addClickListener(this);
        TreeView templateTreeView = this.getControl("templatetree");
        TreeView orgTreeView = this.getControl("orgtree");
        TreeView catalogView = this.getControl("templatecatalogtree");

        //树节点点击监听
        templateTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeClickListener(this);
        catalogView.addTreeNodeClickListener(this);

        Search search = this.getControl("searchap");
        search.addEnterListener(this);


        Search templateSearch = this.getControl("tsearchap");
        // The secondary search boxes and the report tab are registered only when present. The
        // controls above are used without a null check.
        if (templateSearch != null) {
            templateSearch.addEnterListener(this);
        }

        Search temSearch = this.getControl("searchap1");
        if (null != temSearch) {
            temSearch.addEnterListener(this);
        }

        Tab reporttab = (Tab)this.getControl("reporttab");
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::tabSelected);
        }

        for (String key : BgTaskConstant.getInstance().getF7Keys()) {
            BasedataEdit basedataEdit_eb = (BasedataEdit) getView().getControl(key);
            if (basedataEdit_eb != null) {
                basedataEdit_eb.addBeforeF7SelectListener(this);
            }
        }


    }

    @Override
    public void initialize() {
        super.initialize();
        // The report plugin is set up from the report type kept in the page cache.
        this.initReportPlugin(this.getPageCache().get("current_rpt_type"));
        this.getView().addCustomControls(new String[]{"billlist_entity"});

        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_reportprocess");
            fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
        }

        // The plugin's class name is kept in the page cache under thisPluginNameKey.
        this.getPageCache().put("thisPluginNameKey", this.getClass().getName());
    }
}
