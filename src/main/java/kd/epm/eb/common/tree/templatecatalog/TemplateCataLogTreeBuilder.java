/*
 * Builds TemplateCataLogTree structures. getCommomTree links an already loaded list of rows, while
 * getDimSetCataTree and getReportCataTree query a model's dataset or report catalogs under a
 * synthetic root with id 0. addDimSetNodes, addExistDimSetNodes and addRptNodes then hang datasets
 * or a user's reports under those catalogs, so they must run after a catalog tree is built, since
 * they find catalogs by walking it by id. Items whose catalog is not in the tree go under the
 * root. Query results are ordered, catalogs by sequence then number and items by number, and
 * children keep that order.
 */
package kd.epm.eb.common.tree.templatecatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Builds catalog trees: of rows of a catalog entity (id, number, name, parent, sequence), of the
 * dataset catalogs of a model (eb_datasetcatalog) with their datasets, and of the report catalogs
 * of a model (eb_reportcatalog) with a user's reports (eb_reportquery). A catalog without a parent
 * in the rows hangs under the root.
 */
public class TemplateCataLogTreeBuilder {

    private static final Long ROOT_ID = 0L;

    private TemplateCataLogTreeBuilder() {
    }

    private static TemplateCataLogTree newNode(DynamicObject row) {
        // A missing or null sequence gives 0; otherwise its text is parsed as an int, so text such
        // as "1.0" throws NumberFormatException.
        Object seq = row.containsProperty("sequence") ? row.get("sequence") : null;
        return new TemplateCataLogTree(row.getLong("id"), row.getString("number"), row.getString("name"),
                seq == null ? 0 : Integer.parseInt(seq.toString()));
    }

    /** The tree of catalog rows; the root is the first row without a parent among them. */
    public static TemplateCataLogTree getCommomTree(List<DynamicObject> rows) {
        // Null or empty input gives null rather than an empty tree.
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Map<Long, TemplateCataLogTree> nodes = new LinkedHashMap<>();
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : rows) {
            TemplateCataLogTree node = newNode(row);
            nodes.put(node.getId(), node);
            parents.put(node.getId(), IDUtils.toLong(row.get("parent")));
        }
        TemplateCataLogTree root = null;
        for (TemplateCataLogTree node : nodes.values()) {
            // A node whose parent id is not among the rows, or that is its own parent, is a top
            // node; the first in row order becomes the root and later ones hang under it. Example:
            // rows A (no parent), B (parent A) and C (parent 99) give root A with children B and
            // C. If every node has a parent among the rows, null is returned.
            TemplateCataLogTree parent = nodes.get(parents.get(node.getId()));
            if (parent != null && parent != node) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            } else {
                root.addChild(node);
            }
        }
        return root;
    }

    private static TemplateCataLogTree catalogTree(String entity, Long modelId, String rootName) {
        // The root stands for no row; it carries the model id that addDimSetNodes reads.
        TemplateCataLogTree root = new TemplateCataLogTree(ROOT_ID, "root", rootName, 0);
        root.setModelId(modelId);
        QFilter[] filters = {new QFilter("model", "=", modelId)};
        // Nodes are all created before any linking, so a child row may come before its parent; a
        // parent id not among the rows puts the catalog under the root.
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(entity, "id,number,name,parent,sequence", filters, "sequence,number"));
        Map<Long, TemplateCataLogTree> nodes = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            nodes.put(row.getLong("id"), newNode(row));
        }
        for (DynamicObject row : rows) {
            TemplateCataLogTree parent = nodes.get(IDUtils.toLong(row.get("parent")));
            (parent == null ? root : parent).addChild(nodes.get(row.getLong("id")));
        }
        return root;
    }

    public static TemplateCataLogTree getDimSetCataTree(Long modelId, String caller) {
        // caller is not read; the tree depends only on the model.
        return catalogTree("eb_datasetcatalog", modelId,
                ResManager.loadKDString("数据集", "TemplateCataLogTreeBuilder_0", "epm-eb-common"));
    }

    /** Adds the datasets of the tree's model under their catalogs (the root when it has none). */
    public static void addDimSetNodes(TemplateCataLogTree root) {
        addDatasets(root, null);
    }

    /** Adds the given datasets under their catalogs. */
    public static void addExistDimSetNodes(TemplateCataLogTree root, List<Long> datasetIds) {
        addDatasets(root, datasetIds);
    }

    private static void addDatasets(TemplateCataLogTree root, List<Long> datasetIds) {
        // Only catalogs already in the tree can receive items; the root is indexed under id 0 as
        // well.
        Map<Long, TemplateCataLogTree> catalogs = index(root);
        // Without a list every dataset of the root's model is added, with a list only those ids,
        // whatever their model. The model id comes from the root, which only catalogTree sets.
        QFilter filter = datasetIds == null ? new QFilter("model", "=", root.getModelId()) : new QFilter("id", "in", datasetIds);
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,number,name,catalog", new QFilter[] {filter}, "number")) {
            Long catalogId = IDUtils.toLong(row.get("catalog"));
            TemplateCataLogTree node = new TemplateCataLogTree(row.getLong("id"), row.getString("number"), row.getString("name"), 0);
            HashMap<String, Object> data = new HashMap<>();
            // Dataset nodes keep their catalog id under "reportcatalog", while report nodes use
            // "catalog".
            data.put("reportcatalog", catalogId);
            node.setData(data);
            catalogs.getOrDefault(catalogId, root).addChild(node);
        }
    }

    /**
     * userId and caller are not read; every report catalog of the model is loaded, and the user
     * filter applies only in addRptNodes.
     */
    public static TemplateCataLogTree getReportCataTree(Long modelId, Long userId, String caller) {
        return catalogTree("eb_reportcatalog", modelId,
                ResManager.loadKDString("报表", "TemplateCataLogTreeBuilder_1", "epm-eb-common"));
    }

    /**
     * Adds the user's reports of the model under their catalogs (the root when it has none), each
     * with its number, template type and dataset.
     */
    public static void addRptNodes(TemplateCataLogTree root, Long userId, Long modelId) {
        Map<Long, TemplateCataLogTree> catalogs = index(root);
        // Only reports of the model created by the given user are added, in number order.
        for (DynamicObject row : QueryServiceHelper.query("eb_reportquery", "id,number,name,reportcatalog,templatetype,dataset",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("creator", "=", userId)}, "number")) {
            Long catalogId = IDUtils.toLong(row.get("reportcatalog"));
            TemplateCataLogTree node = new TemplateCataLogTree(row.getLong("id"), row.getString("number"), row.getString("name"), 0);
            HashMap<String, Object> data = new HashMap<>();
            data.put("catalog", catalogId);
            data.put("number", row.getString("number"));
            data.put("templatetype", row.getString("templatetype"));
            // The dataset id is stored as text, unlike the Long catalog id.
            data.put("dataset", String.valueOf(IDUtils.toLong(row.get("dataset"))));
            node.setData(data);
            catalogs.getOrDefault(catalogId, root).addChild(node);
        }
    }

    private static Map<Long, TemplateCataLogTree> index(TemplateCataLogTree root) {
        // Walks the tree depth first with an explicit stack; a repeated id keeps the node visited
        // last.
        Map<Long, TemplateCataLogTree> map = new HashMap<>();
        List<TemplateCataLogTree> stack = new ArrayList<>();
        stack.add(root);
        while (!stack.isEmpty()) {
            TemplateCataLogTree node = stack.remove(stack.size() - 1);
            map.put(node.getId(), node);
            stack.addAll(node.getChildren());
        }
        return map;
    }
}
