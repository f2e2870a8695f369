package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * Helpers of the report query pages.
 */
public class ReportQueryHelper {

    private ReportQueryHelper() {
    }

    /** The view the dataset's business model uses for the dimension; 0 when it uses none. */
    public static long getDimViewId(long dataSetId, long dimId) {
        Long busModelId = DatasetServiceHelper.getBusModelIdByDataset(dataSetId);
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "number", new QFilter[] {new QFilter("id", "=", dimId)});
        if (busModelId == null || dimension == null) {
            return 0L;
        }
        Long viewId = BusinessModelServiceHelper.getViewIds(busModelId).get(dimension.getString("number"));
        return viewId == null ? 0L : viewId;
    }

    /** The views the dataset's business model uses, by dimension number. */
    public static Map<String, Long> getDimensionViews(Long dataSetId) {
        Long busModelId = DatasetServiceHelper.getBusModelIdByDataset(dataSetId);
        return busModelId == null ? new HashMap<>(16) : new HashMap<>(BusinessModelServiceHelper.getViewIds(busModelId));
    }

    /** The view of the dimension, given by number (or by id when byNumber is false), in the dataset's business model; 0 for none. */
    public static long getDimViewId(long dataSetId, String dimNumber, boolean byNumber) {
        if (!byNumber) {
            return getDimViewId(dataSetId, Long.parseLong(dimNumber));
        }
        Long viewId = getDimensionViews(dataSetId).get(dimNumber);
        return viewId == null ? 0L : viewId;
    }

    public static Long getUserId() {
        return UserUtils.getUserId();
    }

    public static List<Long> getLongList(List<String> ids) {
        List<Long> list = new ArrayList<>(ids.size());
        for (String id : ids) {
            list.add(Long.parseLong(id));
        }
        return list;
    }

    /** The models the model picker of the page shows by default: those of the page's application. */
    public static List<QFilter> getDefModelFilter(IFormView view) {
        return ModelUtil.getModelFilter(view);
    }

    /** Clears the report shown before: its cached template model and the data operation panel. */
    public static void initReportContent(IFormView view) {
        view.getPageCache().remove("TemplateModel");
        view.setVisible(false, "eb_dopanel");
    }

    /** Opens every node of the tree. */
    public static void spreadAll(TreeView tree, TreeNode root) {
        if (root == null) {
            return;
        }
        EpmTreeUtils.spreadAllNode(root);
        showTree(tree, root);
    }

    /** Closes every node under the root. */
    public static void collapseAll(TreeView tree, TreeNode root) {
        if (root == null) {
            return;
        }
        setOpened(root, false);
        root.setIsOpened(true);
        showTree(tree, root);
    }

    /** Opens the focused node and every node under it. */
    public static void expandCurrentNode(TreeView tree, TreeNode root, IFormView view) {
        TreeNode node = getFocusNode(tree, root);
        if (node != null) {
            EpmTreeUtils.spreadAllNode(node);
            showTree(tree, root);
        }
    }

    /** Closes the nodes under the focused node. */
    public static void shrinkCurrentNode(TreeView tree, TreeNode root, IFormView view) {
        TreeNode node = getFocusNode(tree, root);
        if (node != null) {
            setOpened(node, false);
            showTree(tree, root);
        }
    }

    private static TreeNode getFocusNode(TreeView tree, TreeNode root) {
        String focusId = tree.getTreeState().getFocusNodeId();
        return root == null || focusId == null ? null : root.getTreeNode(focusId, 100);
    }

    private static void setOpened(TreeNode node, boolean opened) {
        node.setIsOpened(opened);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                setOpened(child, opened);
            }
        }
    }

    private static void showTree(TreeView tree, TreeNode root) {
        tree.deleteAllNodes();
        tree.addNode(root);
    }

    /** Whether the control is one of the dimension controls that the page adds, "ebf7_..." */
    public static boolean checkControlKey(String ctrlKey) {
        return ctrlKey != null && ctrlKey.startsWith("ebf7_");
    }

    /** "ebf7_account_row" gives "ebf7_account". */
    public static String getCtrlKeyPrefix(String ctrlKey) {
        int pos = ctrlKey.lastIndexOf('_');
        return pos > 0 ? ctrlKey.substring(0, pos) : ctrlKey;
    }

    /** "ebf7_account_row" gives "row". */
    public static String getCtrlKeySuffix(String ctrlKey) {
        return ctrlKey.substring(ctrlKey.lastIndexOf('_') + 1);
    }

    /** The dimension control a row, column or page control belongs to. */
    public static String getF7BaseKey(String ctrlKey) {
        String suffix = getCtrlKeySuffix(ctrlKey);
        return "row".equals(suffix) || "col".equals(suffix) || "page".equals(suffix) ? getCtrlKeyPrefix(ctrlKey) : ctrlKey;
    }

    /** Adds the ids of every catalog under the catalog parentId, from the rows (id, parent) of the catalogs. */
    public static void getDataDimChilds(String parentId, DynamicObjectCollection docs, List<String> childIds) {
        for (DynamicObject doc : docs) {
            String id = doc.getString("id");
            if (parentId.equals(doc.getString("parent")) && !childIds.contains(id)) {
                childIds.add(id);
                getDataDimChilds(id, docs, childIds);
            }
        }
    }

    /** Saves the template model as a template and returns its id. */
    public static Long saveTemplate(ITemplateModel templateModel, String templateJson) {
        BgTemplate base = templateModel.getTemplateBaseInfo();
        Long id = base == null ? null : base.getId();
        DynamicObject template = id == null || id == 0L ? null : BusinessDataServiceHelper.loadSingle("eb_templateentity", new QFilter[] {new QFilter("id", "=", id)});
        if (template == null) {
            template = BusinessDataServiceHelper.newDynamicObject("eb_templateentity");
            id = id == null || id == 0L ? GlobalIdUtil.genGlobalLongId() : id;
            template.set("id", id);
        }
        if (base != null) {
            template.set("number", base.getNumber());
            template.set("name", base.getName());
            template.set("model", base.getModelID());
            template.set("dataset", base.getDatasetID());
            template.set("templatetype", base.getTemplatetype());
            template.set("dataunit", base.getDataunit());
        }
        template.set("data", templateJson);
        SaveServiceHelper.save(new DynamicObject[] {template});
        return id;
    }

    /** Keeps the user's last query (the template model) of the report query node. */
    public static void SaveUserQueryScheme(Long userId, Long modelId, long nodeId, ITemplateModel templateModel) {
        QFilter[] filters = userQuerySchemeFilters(userId, modelId, nodeId);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("eb_userqueryscheme", filters);
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject("eb_userqueryscheme");
            scheme.set("id", GlobalIdUtil.genGlobalLongId());
            scheme.set("user", userId);
            scheme.set("model", modelId);
            scheme.set("reportquery", nodeId);
        }
        scheme.set("data", TemplateModelJSONUtil.toJSONString(templateModel));
        scheme.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {scheme});
    }

    /** Deletes the user's query of the report query node, or every user's when allUsers is set. */
    public static void deleleUserQuerySchemeDy(Long userId, Long modelId, Long nodeId, boolean allUsers) {
        QFilter[] filters = userQuerySchemeFilters(allUsers ? null : userId, modelId, nodeId);
        DeleteServiceHelper.delete("eb_userqueryscheme", filters);
    }

    private static QFilter[] userQuerySchemeFilters(Long userId, Long modelId, long nodeId) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("reportquery", "=", nodeId));
        if (userId != null) {
            filters.add(new QFilter("user", "=", userId));
        }
        return filters.toArray(new QFilter[0]);
    }
}
