package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Shared helpers of the forms: data set rows as maps, a row by one field, tree search in the page
 * cache, error lists and confirm boxes.
 */
public class CommonServiceHelper {

    private static final String SEARCH_HITS = "_searchHits";
    private static final String SEARCH_INDEX = "_searchIndex";

    private CommonServiceHelper() {
    }

    /** The rows of a data set, each a map of field name to value. */
    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        RowMeta meta = ds.getRowMeta();
        String[] names = meta.getFieldNames();
        while (ds.hasNext()) {
            Row row = ds.next();
            Map<String, Object> map = new LinkedHashMap<>(names.length);
            for (String name : names) {
                map.put(name, row.get(name));
            }
            rows.add(map);
        }
        return rows;
    }

    /** The first row of an entity whose field has the value, with the fields asked for. */
    public static DynamicObject getDynamicObject(String entity, String field, Object value, String selectFields) {
        return QueryServiceHelper.queryOne(entity, selectFields, new QFilter[] {new QFilter(field, "=", value)});
    }

    public static String getStackTraceStr(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Searches the tree cached (as JSON) under the key for nodes whose text holds the search text,
     * and focuses the first. Returns 1 for an empty text, 2 when nothing matches, 0 otherwise.
     */
    public static int searchTreeNode(IPageCache pageCache, TreeView treeView, String treeNodeKey, String searchText) {
        pageCache.remove(treeNodeKey + SEARCH_HITS);
        pageCache.remove(treeNodeKey + SEARCH_INDEX);
        if (StringUtils.isBlank(searchText)) {
            return 1;
        }
        String json = pageCache.get(treeNodeKey);
        if (StringUtils.isEmpty(json)) {
            return 2;
        }
        TreeNode root = SerializationUtils.fromJsonString(json, TreeNode.class);
        List<TreeNode> hits = new ArrayList<>();
        root.getTreeNodeListByText(hits, searchText.trim(), Integer.MAX_VALUE);
        if (hits.isEmpty()) {
            return 2;
        }
        List<String> ids = new ArrayList<>(hits.size());
        for (TreeNode hit : hits) {
            ids.add(hit.getId());
        }
        pageCache.put(treeNodeKey + SEARCH_HITS, String.join(",", ids));
        pageCache.put(treeNodeKey + SEARCH_INDEX, "0");
        focus(treeView, root, ids.get(0));
        return 0;
    }

    /**
     * Moves to the next (or, when before, the previous) match of the last search. Returns 1 when
     * there was no search, 2 at the last (first) match, 0 otherwise.
     */
    public static int nextOrBeforeMatchNode(IPageCache pageCache, TreeView treeView, String treeNodeKey, boolean before) {
        String hits = pageCache.get(treeNodeKey + SEARCH_HITS);
        if (StringUtils.isEmpty(hits)) {
            return 1;
        }
        String[] ids = hits.split(",");
        int index = Integer.parseInt(pageCache.get(treeNodeKey + SEARCH_INDEX)) + (before ? -1 : 1);
        if (index < 0 || index >= ids.length) {
            return 2;
        }
        pageCache.put(treeNodeKey + SEARCH_INDEX, String.valueOf(index));
        TreeNode root = SerializationUtils.fromJsonString(pageCache.get(treeNodeKey), TreeNode.class);
        focus(treeView, root, ids[index]);
        return 0;
    }

    private static void focus(TreeView treeView, TreeNode root, String nodeId) {
        TreeNode node = root.getTreeNode(nodeId, Integer.MAX_VALUE);
        if (node != null) {
            if (node.getParentid() != null) {
                treeView.expand(node.getParentid());
            }
            treeView.focusNode(node);
        }
    }

    public static void showErrorInfoForm(IFormView view, List<String> errors, String title) {
        view.showMessage(title, String.join("\n", errors), MessageTypes.Default);
    }

    public static void showErrorInfoFormWithTitle(IFormView view, List<String> errors, String title, String subTitle) {
        view.showMessage(title, subTitle + "\n" + String.join("\n", errors), MessageTypes.Default);
    }

    /** Shows an OK/Cancel box; the answer comes back to the plug-in under the callback id. */
    public static void showConfirmForm(String message, AbstractFormPlugin plugin, Map<String, Object> params, String callbackId) {
        plugin.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callbackId, plugin));
    }
}
