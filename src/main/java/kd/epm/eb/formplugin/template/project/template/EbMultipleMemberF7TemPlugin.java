/*
 * Lets the user pick several members of one dimension, each with a range, and returns them to the
 * caller. afterCreateNewData fills the range combo from RangeEnum, defaults it to ONLY, and builds
 * the member tree by recursion in toNode. getDimension works out the dimension again on every
 * call, from the parent view's page cache, an epm_dimension query and the model cache. Each btnadd
 * click appends rows for the checked members and does not check for members already added. btnok
 * requires at least one row before it returns the entry rows.
 */
package kd.epm.eb.formplugin.template.project.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * The multiple-member picker of one dimension (form eb_mulmemberf7base_tem). Its caller names the
 * dimension by its dseq (custom param "dimension") and keeps the model in its own page cache
 * (KEY_MODEL_ID). The dimension's members stand in the tree "treeviewap"; "btnadd" adds the checked
 * members with the range chosen in "filltype" to the rows of "entryentity" and unchecks them; "btnok" returns those
 * rows (mnum1, mname1, mid1, pid1, filltypevalue1) and closes.
 */
public class EbMultipleMemberF7TemPlugin extends AbstractFormPlugin {

    private static final String TREE = "treeviewap";
    private static final String FILLTYPE = "filltype";
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering both buttons here is what routes their clicks to click.
        addClickListeners("btnadd", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each combo item takes a RangeEnum name as its caption and its index, as a string, as its
        // value. The items must be set before the default ONLY can be selected.
        List<ComboItem> items = new ArrayList<>(RangeEnum.values().length);
        for (RangeEnum range : RangeEnum.values()) {
            items.add(new ComboItem(new LocaleString(range.getName()), String.valueOf(range.getIndex())));
        }
        ((ComboEdit) getControl(FILLTYPE)).setComboItems(items);
        getModel().setValue(FILLTYPE, String.valueOf(RangeEnum.ONLY.getIndex()));
        Dimension dimension = getDimension();
        // If the dimension cannot be resolved, the combo is still filled but the tree is left
        // untouched.
        if (dimension == null) {
            return;
        }
        // The root node's id is the dimension id and its parent id is empty. The top members take
        // the dimension id as their parent, and each node id is a member id, which
        // addCheckedMembers reads back. The root's id is numeric too, so if it is checked it is
        // looked up as a member and skipped only when none has that id.
        TreeNode root = new TreeNode("", String.valueOf(dimension.getId()), dimension.getName());
        for (Member member : dimension.getTree().getRoots()) {
            root.addChild(toNode(String.valueOf(dimension.getId()), member));
        }
        TreeView tree = getControl(TREE);
        // Removing all nodes first means a later run does not leave two copies of the tree.
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.expand(root.getId());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnadd".equals(key)) {
            addCheckedMembers();
        } else if ("btnok".equals(key)) {
            // With no rows, a tip is shown and the picker stays open.
            if (getModel().getEntryRowCount(ENTRY) == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择成员。", "EbMultipleMemberF7TemPlugin_0", "epm-eb-formplugin"));
                return;
            }
            // Every entry row goes back to the caller at once, and then the picker closes.
            getView().returnDataToParent(getModel().getEntryEntity(ENTRY));
            getView().close();
        }
    }

    private void addCheckedMembers() {
        Dimension dimension = getDimension();
        TreeView tree = getControl(TREE);
        // The checked ids are copied once. The copy drives both the new rows and the unchecking of
        // those same nodes at the end.
        List<String> checked = new ArrayList<>(tree.getTreeState().getSelectedNodeId());
        if (dimension == null || checked.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择成员。", "EbMultipleMemberF7TemPlugin_0", "epm-eb-formplugin"));
            return;
        }
        String fillType = (String) getModel().getValue(FILLTYPE);
        // A blank combo value falls back to ONLY; otherwise the value is parsed as the RangeEnum
        // index the combo offers. Every row added in one click gets the same range. For example,
        // choosing the item whose value is "2" stores 2 in filltypevalue1 for each checked member.
        int range = StringUtils.isBlank(fillType) ? RangeEnum.ONLY.getIndex() : Integer.parseInt(fillType);
        for (String id : checked) {
            // Non-numeric ids, and ids the dimension has no member for, are skipped without a
            // message.
            Member member = StringUtils.isNumeric(id) ? dimension.getMember(Long.valueOf(id)) : null;
            if (member == null) {
                continue;
            }
            int row = getModel().createNewEntryRow(ENTRY);
            DynamicObject entryRow = getModel().getEntryRowEntity(ENTRY, row);
            entryRow.set("mnum1", member.getNumber());
            entryRow.set("mname1", member.getName());
            // Member and parent ids are stored as strings, not as numbers.
            entryRow.set("mid1", String.valueOf(member.getId()));
            entryRow.set("pid1", String.valueOf(member.getParentId()));
            entryRow.set("filltypevalue1", range);
        }
        // Unchecking the added nodes means the next btnadd click does not add them again unless
        // the user checks them again.
        tree.uncheckNodes(checked);
        getView().updateView(ENTRY);
    }

    private static TreeNode toNode(String parentId, Member member) {
        // Each child node takes its parent node's id as parent, so the tree follows the member
        // hierarchy to its full depth.
        TreeNode node = new TreeNode(parentId, String.valueOf(member.getId()), member.getName());
        for (Member child : member.getChildren()) {
            node.addChild(toNode(node.getId(), child));
        }
        return node;
    }

    /** The dimension with the caller's dseq in the caller's model. */
    private Dimension getDimension() {
        // No parent view, a blank model id or a non-numeric dseq gives null. For example, dseq "3"
        // with model id "100" queries epm_dimension for model 100 and dseq 3. It then takes the
        // dimension with that row's number from the model cache.
        String modelId = getView().getParentView() == null ? null : getView().getParentView().getPageCache().get("KEY_MODEL_ID");
        Object dseq = getView().getFormShowParameter().getCustomParam("dimension");
        if (StringUtils.isBlank(modelId) || !StringUtils.isNumeric(String.valueOf(dseq))) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("epm_dimension", "number",
                new QFilter("model", "=", Long.valueOf(modelId)).and("dseq", "=", Integer.valueOf(dseq.toString())).toArray());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.valueOf(modelId));
        return row == null ? null : modelCache.getDimension(row.getString("number"));
    }
}
