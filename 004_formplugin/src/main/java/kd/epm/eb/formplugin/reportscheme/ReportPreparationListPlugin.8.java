package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements
	SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener,
	ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin,
	EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener {
    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
    private List<ReportProcess> reportProcessList = new ArrayList<>(16);
    private Set<Long> entityIdSet = new HashSet<>(16);

    /**
     * Walks children before checking them, so a catalog is marked hasTemplate "1" once any
     * descendant carries that flag. Children whose flag is not "1" are only collected into
     * needToDeleteNodes, never removed here, which keeps this loop off a list it is still
     * iterating. Children with no data are neither marked nor collected, and catalogNode itself is
     * never collected.
     */
    private void templateCatalogNodeHasTemp(TreeNode catalogNode, List<TreeNode> needToDeleteNodes) {
	if (catalogNode == null) {
	    return;
	}
	if (CollectionUtils.isEmpty(catalogNode.getChildren())) {
	    return;
	}
	List<TreeNode> children = catalogNode.getChildren();
	for (TreeNode child : children) {
	    templateCatalogNodeHasTemp(child, needToDeleteNodes);
	    Map<String, String> data = (Map) child.getData();
	    if (data == null) {
		continue;
	    }
	    String hasTemplate = data.get("hasTemplate");
	    if (StringUtils.equals("1", hasTemplate)) {
		Map<String, String> data1 = (Map) catalogNode.getData();
		data1.put("hasTemplate", "1");
	    } else {
		needToDeleteNodes.add(child);
	    }
	}
    }

    /**
     * Clears both the control and the cached copy before rebuilding. The node map and the
     * serialized root are then cached so rebuildOrgTreeCache can restore the map on later
     * requests.
     */
    private void buildOrgTree() {
	TreeView orgTreeView = (TreeView) getControl("orgtree");
	orgTreeView.deleteAllNodes();
	deleteAllNodeInCache("orgtab");
	TreeNode node = buildOrgNodes();
	orgTreeView.updateNode(node);
	orgTreeView.addNode(node);
	orgTreeView.expand(node.getId());
	Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
	cacheAllNode(node, treeNodesCache);
	setOrgTreeNodesCacheMap(treeNodesCache);
	getPageCache().put("orgtree", SerializationUtils.toJsonString(node));
	List<TreeNode> children = node.getChildren();
	// Export and import are enabled only when at least one entity node exists. Otherwise the root
	// takes focus.
	if (CollectionUtils.isNotEmpty(children)) {
	    TreeNode treeNode = children.get(0);
	    orgTreeView.focusNode(treeNode);
	    orgTreeView.expand(treeNode.getId());

	    getView().setEnable(true, "btn_export_data", "btn_batch_import_data");
	    getView().setVisible(true, "btn_export_data", "btn_batch_import_data");
	} else {
	    orgTreeView.focusNode(node);
	    getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
	    getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
	}
    }

    /**
     * Does nothing when buildOrgTree has not cached a root.
     */
    private void rebuildOrgTreeCache() {
	String orgTreeRootNodeStr = getPageCache().get("orgtree");
	if (StringUtils.isEmpty(orgTreeRootNodeStr)) {
	    return;
	}
	TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(orgTreeRootNodeStr,
		TreeNode.class);
	Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
	cacheAllNode(rootNode, treeNodesCache);
	setOrgTreeNodesCacheMap(treeNodesCache);
    }

    /**
     * Leaves are put in the map by their parent's loop, so only a root with no children is left
     * out. Keys are node ids.
     */
    private void cacheAllNode(TreeNode node, Map<String, TreeNode> treeNodesCache) {
	if (node == null) {
	    return;
	}
	if (CollectionUtils.isEmpty(node.getChildren())) {
	    return;
	}
	treeNodesCache.put(node.getId(), node);
	List<TreeNode> children = node.getChildren();
	for (TreeNode child : children) {
	    treeNodesCache.put(child.getId(), child);
	    cacheAllNode(child, treeNodesCache);
	}
    }

    /**
     * Tab names map to page-cache keys. Any other name removes nothing.
     */
    private void deleteAllNodeInCache(String tabName) {
	if ("orgtab".equals(tabName)) {
	    getPageCache().remove("orgtree");
	} else if ("templatetab".equals(tabName)) {
	    getPageCache().remove("templatetree");
	} else if ("templatecatalogtree".equals(tabName)) {
	    getPageCache().remove("templatecatalogtree");
	}
    }

    /**
     * Builds the entity tree in two passes. The first pass creates a node for every entity found
     * in the scheme's org view. The second pass links them, so a child can find its parent
     * whatever order entityIdSet iterates in. With no model cache or an empty entityIdSet, the
     * bare root is returned unsorted.
     */
    private TreeNode buildOrgNodes() {
	IModelCacheHelper modelCacheHelper = getModelCacheHelper();
	TreeNode rootNode =
		getReportPreparationListHelper().getEntityRootNode(getModelCacheHelper());
	if (modelCacheHelper == null) {
	    return rootNode;
	}
	Long schemeId = getSchemeId();
	if (CollectionUtils.isEmpty(entityIdSet)) {
	    return rootNode;
	}
	Map<Long, TreeNode> treeNodeMap = new HashMap<>(16);
	// 查询报告归属实体视图
	Long schemeOrgViewId = getSchemeOrgViewId();
	// 会计主体与父节点的映射关系
	for (Long entityId : entityIdSet) {
	    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
		    schemeOrgViewId, entityId);
	    if (member == null) {
		continue;
	    }
	    Long parentId = member.getParentId();
	    TreeNode treeNode =
		    buildOrgTreeNode(parentId, schemeId + "", entityId, member.getName());
	    treeNodeMap.put(entityId, treeNode);
	}
	for (Long entityId : entityIdSet) {
	    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
		    schemeOrgViewId, entityId);
	    if (member == null) {
		continue;
	    }
	    Long parentId = member.getParentId();
	    TreeNode parentNode = treeNodeMap.get(parentId);
	    TreeNode node = treeNodeMap.get(entityId);
	    // The direct parent is not in the set. The entity hangs under the first member from
	    // getParents that is in entityIdSet, or under the root if there is none or that member had
	    // no node built.
	    if (parentNode == null) {
		Member orgParentMember = null;
		List<Member> parents = modelCacheHelper.getParents(schemeOrgViewId, member,
			false);
		for (Member parent : parents) {
		    if (entityIdSet.contains(parent.getId())) {
			orgParentMember = parent;
			break;
		    }
		}
		if (orgParentMember == null) {
		    rootNode.addChild(node);
		    continue;
		}
		TreeNode node1 = treeNodeMap.get(orgParentMember.getId());
		if (node1 == null) {
		    rootNode.addChild(node);
		    continue;
		}
		node1.addChild(node);
	    } else {
		parentNode.addChild(node);
	    }
	}
	// Sorting runs only after all links exist, so every level is ordered.
	sortOrgNodeByDimManger(rootNode, getOrgSeqOfDeep());
	return rootNode;
    }

    /**
     * Orders children bottom-up by the sequence in entityViewMemberSeq. The part after "#" in a
     * node id is the entity id written by buildOrgTreeNode.
     */
    private void sortOrgNodeByDimManger(TreeNode node, Map<Long, Integer> entityViewMemberSeq) {
	if (node == null) {
	    return;
	}
	if (CollectionUtils.isEmpty(node.getChildren())) {
	    return;
	}
	List<TreeNode> children = node.getChildren();
	for (TreeNode child : children) {
	    sortOrgNodeByDimManger(child, entityViewMemberSeq);
	}
	// 组织树按照维度管理顺寻
	children.sort(new Comparator<TreeNode>() {
	    @Override
	    public int compare(TreeNode o1, TreeNode o2) {
		String[] split1 = o1.getId().split("#");
		String[] split2 = o2.getId().split("#");
		if (split1.length > 1 && split2.length > 1) {
		    Integer seq1 = entityViewMemberSeq.get(IDUtils.toLong(split1[1]));
		    Integer seq2 = entityViewMemberSeq.get(IDUtils.toLong(split2[1]));
		    if (seq1 != null && seq2 != null && 0 != seq1.compareTo(seq2)) {
			return seq1.compareTo(seq2);
		    }
		    return -1;
		}
		return -1;
	    }
	});
    }

    /**
     * Returns 0 when no scheme is selected. getSchemeOrgViewId and getSchemeBizRange follow the
     * same rule.
     */
    private Long getSchemeId() {
	Object schemecondition = getModel().getValue("schemecondition");
	if (schemecondition == null) {
	    return 0L;
	}
	return ((DynamicObject) schemecondition).getLong("id");
    }

    private DynamicObject getSchemeObj() {
	Object schemecondition = getModel().getValue("schemecondition");
	if (schemecondition == null) {
	    return null;
	}
	return (DynamicObject) schemecondition;
    }

    private Long getSchemeOrgViewId() {
	Object schemecondition = getModel().getValue("schemecondition");
	if (schemecondition == null) {
	    return 0L;
	}
	return ((DynamicObject) schemecondition).getLong("orgview.id");
    }

    private Long getSchemeBizRange() {
	Object schemecondition = getModel().getValue("schemecondition");
	if (schemecondition == null) {
	    return 0L;
	}
	return ((DynamicObject) schemecondition).getLong("bizrange.id");
    }

    private Map<Long, Member> buildOrgMemberMap() {
	Map<Long, Member> orgMemberMap = new HashMap<>(16);
	IModelCacheHelper modelCacheHelper = getModelCacheHelper();
	if (modelCacheHelper == null) {
	    return orgMemberMap;
	}
	for (Long entityId : entityIdSet) {
	    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
		    getSchemeOrgViewId(), entityId);
	    orgMemberMap.put(entityId, member);
	}
	return orgMemberMap;
    }

    /**
     * The id is "schemeId#orgId", for example scheme 12 and org 345 give "12#345". The comparator
     * in sortOrgNodeByDimManger splits on "#" to get 345 back. The node data holds only the scheme
     * id string.
     */
    private TreeNode buildOrgTreeNode(Long parentId, String schemeId, Long orgId, String nodeName) {
	TreeNode treeNode = new TreeNode();
	treeNode.setId(schemeId + "#" + orgId.toString());
	treeNode.setData(schemeId);
	treeNode.setText(nodeName);
	treeNode.setParentid(parentId.toString());
	return treeNode;
    }

    /**
     * Looks among the mapped members, skipping entity itself and anything at the same or a deeper
     * level. It keeps those whose subtree contains entity and returns the deepest one. If
     * ancestors at levels 1 and 3 are present, the level-3 one is returned. Returns null when none
     * qualifies.
     */
    private Member getOrgParentMember(Member entity, Map<Long, Member> orgMemberMap) {
	if (orgMemberMap == null || entity == null) {
	    return null;
	}
	List<Member> allParentMembers = new ArrayList<>(16);
	for (Member value : orgMemberMap.values()) {
	    if (value.getId().equals(entity.getId()) || value.getLevel() >= entity.getLevel()) {
		continue;
	    }
	    Member member = compareAllChildIsParent(value, entity);
	    if (member == null) {
		continue;
	    }
	    allParentMembers.add(value);
	}
	return allParentMembers.stream().max(Comparator.comparing(Member::getLevel)).orElse(null);
    }

    /**
     * A non-null result means entity lies under parent. The member returned is entity's immediate
     * parent inside that subtree, or parent itself when parent is a leaf with entity's id.
     */
    private Member compareAllChildIsParent(Member parent, Member entity) {
	if (parent == null || entity == null) {
	    return null;
	}
	List<Member> children = parent.getChildren();
	if (CollectionUtils.isEmpty(children)) {
	    if (parent.getId().equals(entity.getId())) {
		return parent;
	    }
	    return null;
	}
	for (Member child : children) {
	    if (child.getId().equals(entity.getId())) {
		return parent;
	    }
	    Member member = compareAllChildIsParent(child, entity);
	    if (member != null) {
		return member;
	    }
	}
	return null;
    }

    private void setSearchValue(Long yearId, Long versionId, Long datatypeId, Long schemeId) {
	getModel().setValue("year", yearId);
	getModel().setValue("version", versionId);
	getModel().setValue("datatype", datatypeId);
	getModel().setValue("schemecondition", schemeId);
    }

    /**
     * Clears all four search fields when neither a default nor a newest assignment exists.
     */
    private void initSearchValue() {
	ReportPreparationSchemeAssignFilter listFilter = getListSchemeAssignFilter();
	if (listFilter == null) {
	    setSearchValue(null, null, null, null);
	    return;
	}
	setSearchValue(listFilter.getPeriodId(), listFilter.getVersionId(),
		listFilter.getDataTypeId(), listFilter.getSchemeId());
    }

    private ReportPreparationSchemeAssignFilter getListSchemeAssignFilter() {
	DynamicObject dynamicObject = getSchemeAssignRecord();
	if (dynamicObject == null) {
	    return null;
	}
	// Constructor argument order is scheme, year, datatype, version.
	return new ReportPreparationSchemeAssignFilter(dynamicObject.getLong("scheme.id"),
		dynamicObject.getLong("year.id"), dynamicObject.getLong("datatype.id"),
		dynamicObject.getLong("version.id"));
    }

    /**
     * Returns the id of the assignment matching scheme, version, data type and year all at once,
     * or 0 when there is no scheme or no match.
     */
    private Long getSchemeAssignInHyperLink() {
	DynamicObject schemecondition = (DynamicObject) getModel().getValue("schemecondition");
	if (schemecondition == null) {
	    return 0L;
	}
	Long rptSchemeId = schemecondition.getLong("id");
	long versionId = getVersionId();
	long datatypeId = getDataTypeId();
	long periodId = getPeriodId();
	QFilter qFilter = new QFilter("scheme", "=", rptSchemeId);
	qFilter.and("version", "=", versionId);
	qFilter.and("datatype", "=", datatypeId);
	qFilter.and("year", "=", periodId);
	DynamicObject dynamicObject =
		QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
	if (dynamicObject != null) {
	    return dynamicObject.getLong("id");
	}
	return 0L;
    }

    /**
     * The model's default assignment wins, then the newest one. Any exception is logged and
     * treated as no record.
     */
    private DynamicObject getSchemeAssignRecord() {
	QFilter filter = new QFilter("model", "=", getModelId());
	filter.and("defaultassign", "=", "1");
	try {
	    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_schemeassign",
		    "id, scheme, year, datatype, version", filter.toArray());
	    if (dynamicObject != null) {
		return dynamicObject;
	    }
	    DynamicObject newestSchemeAssign = getNewestSchemeAssign();
	    if (newestSchemeAssign != null) {
		dynamicObject = newestSchemeAssign;
                return dynamicObject;
	    }
	    return null;
	} catch (Exception exception) {
	    log.error("getListFilter error:");
	    log.error(exception);
	    return null;
	}
    }

    /**
     * Only the first process supplies period, data type and version. The scheme id comes from the
     * "source" page-cache entry instead.
     */
    private void initSearchValueFromApprove() {
	List<Long> rptProcessIdListFromApprove = getRptProcessIdListFromApprove();
	if (CollectionUtils.isEmpty(rptProcessIdListFromApprove)) {
	    return;
	}
	List<ReportProcess> reportProcessList =
		ReportProcessServiceImpl.getInstance().getReportProcessList(new HashSet<>(rptProcessIdListFromApprove));
	if (CollectionUtils.isEmpty(reportProcessList)) {
	    return;
	}
	ReportProcess reportProcess = reportProcessList.get(0);
	getModel().setValue("year", reportProcess.getPeriodId());
	getModel().setValue("datatype", reportProcess.getDataTypeId());
	getModel().setValue("version", reportProcess.getVersionId());
	getModel().setValue("schemecondition", getSchemeIdFromApprove());
    }

    private Long getSchemeIdFromApprove() {
	String s = getPageCache().get("source");
	return IDUtils.toLong(s);
    }

    /**
     * Fills the four filter caches only when all of them are blank and processes are loaded, so
     * existing caches are never overwritten. The lists keep one entry per process in list order,
     * duplicates included.
     */
    private void filterCache() {
	String templateIdStr = getPageCache().get("templateIds");
	String entityIdStr = getPageCache().get("entityIds");
	String submitUserIdStr = getPageCache().get("submitUserIds");
	String modifierIdStr = getPageCache().get("modifierIds");
	if (StringUtils.isAllBlank(templateIdStr, entityIdStr, submitUserIdStr, modifierIdStr)
		&& CollectionUtils.isNotEmpty(reportProcessList)) {
	    List<Long> templateIds = new ArrayList<>(reportProcessList.size());
	    List<Long> entityIds = new ArrayList<>(reportProcessList.size());
	    List<Long> submitUserIds = new ArrayList<>(reportProcessList.size());
	    List<Long> modifierIds = new ArrayList<>(reportProcessList.size());
	    reportProcessList.forEach(reportProcess -> {
		templateIds.add(reportProcess.getTemplateId());
		entityIds.add(reportProcess.getEntityId());
		submitUserIds.add(reportProcess.getSubmitUser());
		modifierIds.add(reportProcess.getModifier());
	    });
	    if (CollectionUtils.isNotEmpty(templateIds)) {
		String s = SerializationUtils.serializeToBase64(templateIds);
		getPageCache().put("templateIds", s);
	    }
	    if (CollectionUtils.isNotEmpty(entityIds)) {
		String entity = SerializationUtils.serializeToBase64(entityIds);
		getPageCache().put("entityIds", entity);
	    }
	    if (CollectionUtils.isNotEmpty(submitUserIds)) {
		String s = SerializationUtils.serializeToBase64(submitUserIds);
		getPageCache().put("submitUserIds", s);
	    }
	    if (CollectionUtils.isNotEmpty(modifierIds)) {
		String s = SerializationUtils.serializeToBase64(modifierIds);
		getPageCache().put("modifierIds", s);
	    }
	}
    }

    /**
     * Updates the given processes in place. A name stays unset when its entity, user or template
     * is not found.
     */
    private void fillFilterInfo(List<ReportProcess> reportProcessList) {
	IModelCacheHelper modelCacheHelper = getModelCacheHelper();
	if (modelCacheHelper == null) {
	    return;
	}
	Dimension entity = modelCacheHelper.getDimension("Entity");
	Map<Long, String> userMap = getUserNameMap(reportProcessList);
	Map<Long, Map<String, String>> templateMap = getTemplateNumberMap(reportProcessList);
	for (ReportProcess reportProcess : reportProcessList) {
	    Long entityId = reportProcess.getEntityId();
	    Member member = entity.getMember(entityId);
	    if (member != null) {
		reportProcess.setEntityName(member.getName());
	    }
	    Long submitUserId = reportProcess.getSubmitUser();
	    reportProcess.setSubmitUserName(userMap.get(submitUserId));
	    Long modifierId = reportProcess.getModifier();
	    reportProcess.setModifierName(userMap.get(modifierId));
	    Long templateId = reportProcess.getTemplateId();
	    Map<String, String> map = templateMap.get(templateId);
	    if (map != null) {
		reportProcess.setTemplateName(map.get("name"));
		reportProcess.setTemplateNumber(map.get("number"));
	    }
	}
    }

    /**
     * Issues one IN query over distinct template ids. An empty list returns an empty map without
     * querying.
     */
    private Map<Long, Map<String, String>> getTemplateNumberMap(List<ReportProcess> reportProcessList) {
	Map<Long, Map<String, String>> templateMap = new HashMap<>(16);
	if (CollectionUtils.isEmpty(reportProcessList)) {
	    return templateMap;
	}
	SqlBuilder sqlBuilder = new SqlBuilder();
	sqlBuilder.append("select fid, fname,fnumber from t_eb_template where ");
	sqlBuilder.appendIn(" fid", reportProcessList.stream().map(ReportProcess::getTemplateId)
		.distinct().toArray());
	try (DataSet dataSet =
		DB.queryDataSet("getTemplateId", DBRoute.of("epm"), sqlBuilder)) {
	    while (dataSet.hasNext()) {
		Row next = dataSet.next();
		Long id = next.getLong("fid");
		String name = next.getString("fname");
		String number = next.getString("fnumber");
		Map<String, String> map = new HashMap<>(2);
		map.put("name", name);
		map.put("number", number);
		templateMap.put(id, map);
	    }
	}
	return templateMap;
    }

    private Map<Long, String> getUserNameMap(List<ReportProcess> reportProcessList) {
	Map<Long, String> userMap = new HashMap<>(16);
	// A user who both submitted and modified appears once in the query.
	Set<Long> userIdSet = new HashSet<>(16);
	if (CollectionUtils.isEmpty(reportProcessList)) {
	    return userMap;
	}
	for (ReportProcess reportProcess : reportProcessList) {
	    userIdSet.add(reportProcess.getSubmitUser());
	    userIdSet.add(reportProcess.getModifier());
	}
	SqlBuilder sqlBuilder = new SqlBuilder();
	sqlBuilder.append("select fid, ftruename from t_sec_user where ");
	sqlBuilder.appendIn(" fid", userIdSet.toArray());
	try (DataSet dataSet =
		DB.queryDataSet("getUserName", DBRoute.of("sys"), sqlBuilder)) {
	    while (dataSet.hasNext()) {
		Row next = dataSet.next();
		Long id = next.getLong("fid");
		String name = next.getString("ftruename");
		userMap.put(id, name);
	    }
	}
	return userMap;
    }
}
