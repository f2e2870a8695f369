package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.utils.IDUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * The dependency tree of the business-rule list ("bizrulecatalogdepend"): the rules of the chosen
 * business model, each with the rules that follow it (its stored successors) below it. The root is
 * kept in the page cache under "treelistdepend", where the tree search reads it.
 */
public class BizRuleGroupListTree2 {

    public static final String DEPEND_TREE_CACHE = "treelistdepend";

    private final BizRuleGroupList2 plugin;
    private final IDataModel dataModel;

    private BizRuleGroupListTree2(BizRuleGroupList2 plugin, IDataModel dataModel) {
        this.plugin = plugin;
        this.dataModel = dataModel;
    }

    public static BizRuleGroupListTree2 getInstance(BizRuleGroupList2 plugin, IDataModel dataModel) {
        return new BizRuleGroupListTree2(plugin, dataModel);
    }

    /** Forgets the built tree and empties the tree control; the next load rebuilds it. */
    public void clearTreeCache() {
        plugin.getPageCache().remove(DEPEND_TREE_CACHE);
        TreeView tree = plugin.getControl(plugin.getControlNameString("bizrulecatalog", "depend"));
        if (tree != null) {
            tree.deleteAllNodes();
        }
    }

    /** Builds the tree when it is not cached and shows it. */
    public void loadTree() {
        TreeView tree = plugin.getControl(plugin.getControlNameString("bizrulecatalog", "depend"));
        Long bizModelId = BizRuleGroupListCommon2.getBizModelId(dataModel);
        if (tree == null || IDUtils.isEmptyLong(bizModelId) || plugin.getPageCache().get(DEPEND_TREE_CACHE) != null) {
            return;
        }
        TreeNode root = new TreeNode("", "root", String.valueOf(dataModel.getValue("bizmodel.name")));
        DynamicObjectCollection rules = QueryServiceHelper.query("eb_bizruleset", "id, number, name, successors",
                new QFilter("bizctrlrange", "=", bizModelId).and("ruletype", "!=", "1").toArray(), "number");
        Map<String, DynamicObject> byId = new HashMap<>(rules.size());
        rules.forEach(rule -> byId.put(rule.getString("id"), rule));
        for (DynamicObject rule : rules) {
            TreeNode node = new TreeNode("root", rule.getString("id"), rule.getString("number") + " " + rule.getString("name"));
            for (String successor : StringUtils.split(StringUtils.defaultString(rule.getString("successors")), ',')) {
                DynamicObject next = byId.get(successor.trim());
                if (next != null) {
                    node.addChild(new TreeNode(node.getId(), node.getId() + "_" + next.getString("id"), next.getString("number") + " " + next.getString("name")));
                }
            }
            root.addChild(node);
        }
        plugin.getPageCache().put(DEPEND_TREE_CACHE, SerializationUtils.toJsonString(root));
        tree.addNode(root);
    }
}
