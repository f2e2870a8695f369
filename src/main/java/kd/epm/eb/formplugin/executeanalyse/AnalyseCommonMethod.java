/*
 * Builds the tree shown by an execution-analysis view. The root is the "all" node, with a
 * multi-dimension node and an execute node under it. Unless the view is the new app, each of those
 * two nodes gets business-model branches read from eb_dataset. A branch holds only the datasets
 * whose ids the implementing class returns for that node. Node ids are chained with "_" from the
 * parent id, so every level's id contains its ancestors' ids.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dataSet.BusinessModel;
import kd.epm.eb.common.execanalyse.AnalyseType;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.formplugin.executeanalyse.entity.BizModel;

public interface AnalyseCommonMethod {

    /**
     * The loop below walks only the two analyse nodes added just before it. addNodeToChild appends
     * to each analyse node's own children list, not to the list being iterated, so the forEach is
     * never modified while it runs.
     */
    default TreeNode getRootNode(Long modelId, IFormView view) {
        TreeNode root = new TreeNode();
        root.setId(AnalyseType.ALL.getValue());
        root.setParentid("");
        root.setText(AnalyseType.ALL.getDesc());

        List<TreeNode> children = new ArrayList<>(16);
        root.setChildren(children);
        addAnalyseNodes(children);
        // 新版占用执行之后 不添加业务模型节点
        if (NewEbAppUtil.isNewEbApp(view)) {
            return root;
        }
        // Passing null for the id list skips the business-model filter, so every dataset of
        // modelId is read.
        List<BizModel> bizModels = getBizModels(null, modelId);
        // 业务模型添加到父节点下
        children.forEach(e -> {
            bizModels.forEach(k -> {
                List<BusinessModel> busModels = getExistDataBusModels(k.getBusModels(), e.getId());
                // 有业务数据时，展示业务模型和业务数据
                if (busModels.size() != 0) {
                    // A business model with no matching datasets under this analyse node gets no
                    // branch at all.
                    this.addNodeToChild(e, k, busModels);
                }
            });
        });

        return root;
    }

    /**
     * For parent id "p", business model 5 and dataset 9, this adds node "p_5" under "p" and node
     * "p_5_9" under "p_5".
     */
    default void addNodeToChild(TreeNode node, BizModel bizModel, List<BusinessModel> busModels) {
        // 获取子节点
        String parentId = node.getId();
        List<TreeNode> children = node.getChildren();
        // The list is created on first use and kept on the node, so later business models for the
        // same parent append beside earlier ones.
        if (children == null) {
            children = new ArrayList<>(16);
            node.setChildren(children);
        }
        // 子节点为业务模型
        TreeNode bizModelNode = new TreeNode();
        String bizModelNodeId = parentId + "_" + bizModel.getId();
        bizModelNode.setId(bizModelNodeId);
        bizModelNode.setParentid(parentId);
        bizModelNode.setText(bizModel.getName());
        children.add(bizModelNode);
        List<TreeNode> bizChildren = new ArrayList<>(16);
        bizModelNode.setChildren(bizChildren);
        // 业务数据模型添加到业务模型节点下
        busModels.forEach(e -> {
            TreeNode busModelNode = new TreeNode();
            busModelNode.setId(bizModelNodeId + "_" + e.getId());
            busModelNode.setParentid(bizModelNodeId);
            busModelNode.setText(e.getName());
            bizChildren.add(busModelNode);
        });
    }

    default List<BusinessModel> getExistDataBusModels(List<BusinessModel> busModels, String nodeId) {
        // The work is done on a copy, so the caller's list, which is the BizModel's own, is left
        // unchanged.
        List<BusinessModel> existBusModels = new ArrayList<>(busModels);
        List<Long> busModelIds = new ArrayList<>(16);
        AnalyseType analyseType = AnalyseType.getEnumByValue(nodeId);
        // Any nodeId other than these two leaves busModelIds empty, which removes every dataset
        // and returns an empty list.
        if (AnalyseType.MULTI_DIM == analyseType) {
            busModelIds.addAll(getBusModelIdsByMultiDim());
        } else if (AnalyseType.EXECUTE == analyseType) {
            busModelIds.addAll(getBusModelIdsByExecute());
        }
        busModels.forEach(e -> {
            long id = e.getId();
            // For datasets 1, 2 and 3 with ids [2], datasets 1 and 3 are dropped and [2] is
            // returned.
            if (!busModelIds.contains(id)) {
                existBusModels.remove(e);
            }
        });

        return existBusModels;
    }

    List<Long> getBusModelIdsByExecute();

    List<Long> getBusModelIdsByMultiDim();

    /**
     * Multi-dimension is added before execute, which fixes their display order, and both are
     * parented to the "all" node's value.
     */
    default void addAnalyseNodes(List<TreeNode> children) {
        TreeNode multiNode = new TreeNode();
        multiNode.setId(AnalyseType.MULTI_DIM.getValue());
        multiNode.setParentid(AnalyseType.ALL.getValue());
        multiNode.setText(AnalyseType.MULTI_DIM.getDesc());
        children.add(multiNode);

        TreeNode executeNode = new TreeNode();
        executeNode.setId(AnalyseType.EXECUTE.getValue());
        executeNode.setParentid(AnalyseType.ALL.getValue());
        executeNode.setText(AnalyseType.EXECUTE.getDesc());
        children.add(executeNode);
    }

    default List<BizModel> getBizModels(List<Long> bizModelIds, Long modelId) {
        List<BizModel> bizModels = new ArrayList<>(16);

        // 业务模型对应的业务数据模型
        QFilter qFilter = new QFilter("model", "=", modelId);
        if (bizModelIds != null) {
            qFilter.and("businessmodel", "in", bizModelIds);
        }
        // Each row is one dataset, carrying the id, name and number of its business model.
        DynamicObjectCollection query = QueryServiceHelper
                .query("eb_dataset", "id, name, number, businessmodel.id, businessmodel.name, businessmodel.number",
                        new QFilter[] {qFilter});
        // 同一个业务模型下的业务数据模型数据放到同一个BizModel对象中
        if (query == null || query.size() == 0) {
            return bizModels;
        }
        // Rows are grouped by business model id. The groups keep the order in which each business
        // model first appears, and datasets are added to their group in row order.
        query.forEach(e -> {
            Long bizModelId = e.getLong("businessmodel.id");
            BizModel bizModel = getBizModel(bizModels, bizModelId);
            if (bizModel == null) {
                bizModel = new BizModel();
                bizModel.setId(bizModelId);
                bizModel.setName(e.getString("businessmodel.name"));
                bizModel.setNumber(e.getString("businessmodel.number"));
                bizModels.add(bizModel);
            }

            BusinessModel businessModel = new BusinessModel();
            businessModel.setId(e.getLong("id"));
            businessModel.setName(e.getString("name"));
            businessModel.setNumber(e.getString("number"));
            bizModel.addBusModel(businessModel);
        });

        return bizModels;
    }

    /**
     * This is a linear search that returns null when there is no match. bizModelId must be
     * non-null, because equals is called on it.
     */
    default BizModel getBizModel(List<BizModel> bizModels, Long bizModelId) {
        BizModel bizModel = null;
        for (BizModel bizModelIter : bizModels) {
            Long id = bizModelIter.getId();
            if (bizModelId.equals(id)) {
                bizModel = bizModelIter;
                break;
            }
        }
        return bizModel;
    }
}
