package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * Base of the business-rule list (billlistap over eb_bizruleset): the model (custom param "MODELID"
 * or the user's last model, kept in the page cache "KEY_MODEL_ID"), the chosen business model
 * (field "bizmodel", page cache "bizModelId"; on opening, the user's last choice where it is one of
 * the model's, else the model's first), the list filtered by both, and the dependency tree.
 * The business-model label and the previous/next buttons of the tree searches are clicks of the
 * list; the search box "searchdepend" finds the dependency tree's nodes that they move through.
 */
public abstract class BizRuleGroupList2 extends AbstractListPlugin {

    protected static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    protected static final String KEY_BIZMODEL_ID = "bizModelId";

    protected AbstractListPlugin formPlugin;
    protected IDataModel dataModel;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("bizmodelselect", "searchbeforedepend", "searchnextdepend", "searchbeforedata", "searchnextdata");
        Search search = getControl("searchdepend");
        if (search != null) {
            search.addEnterListener(event -> TreeSearchUtil.searchMember(event.getText(), getView(), getPageCache(),
                    new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog", "depend"), BizRuleGroupListTree2.DEPEND_TREE_CACHE)));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object modelId = getView().getFormShowParameter().getCustomParam("MODELID");
        Long model = modelId == null ? UserSelectUtils.getUserSelectModelId(getView()) : IDUtils.toLong(modelId);
        getPageCache().put(KEY_MODEL_ID, String.valueOf(model == null ? 0L : model));
        Object bizModelId = getView().getFormShowParameter().getCustomParam("bizModelId");
        if (IDUtils.isEmptyLong(IDUtils.toLong(bizModelId))) {
            DynamicObject select = UserSelectUtil.getUserSelect(getView());
            QFilter ofModel = new QFilter("model", "=", getModelId());
            DynamicObject first = select == null ? null : QueryServiceHelper.queryOne("eb_businessmodel", "id",
                    new QFilter[] {ofModel, new QFilter("id", "=", IDUtils.toLong(select.get("businessmodel")))});
            if (first == null) {
                first = QueryServiceHelper.queryOne("eb_businessmodel", "id", ofModel.toArray());
            }
            bizModelId = first == null ? null : first.getLong("id");
        }
        if (bizModelId != null) {
            getModel().setValue("bizmodel", IDUtils.toLong(bizModelId));
            setBizModelCache(bizModelId.toString());
        }
        updateBizModelLabels();
        refreshAll();
    }

    @Override
    public Long getModelId() {
        String modelId = getPageCache().get(KEY_MODEL_ID);
        return modelId == null ? 0L : Long.valueOf(modelId);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.addCustomQFilter(new QFilter("model", "=", getModelId()));
        Long bizModelId = BizRuleGroupListCommon2.getBizModelId(getModel());
        if (!IDUtils.isEmptyLong(bizModelId)) {
            e.addCustomQFilter(new QFilter("bizctrlrange", "=", bizModelId));
        }
    }

    /** The key of a control that comes in several tabs: the control name followed by the tab's suffix. */
    public String getControlNameString(String name, String suffix) {
        return name + suffix;
    }

    protected void setBizModelCache(String bizModelId) {
        getPageCache().put(KEY_BIZMODEL_ID, bizModelId);
    }

    /** Shows the chosen business model's name on the "bizmodelselect" label. */
    protected void updateBizModelLabels() {
        Label label = getControl("bizmodelselect");
        DynamicObject bizModel = (DynamicObject) getModel().getValue("bizmodel");
        if (label != null && bizModel != null) {
            label.setText(bizModel.getString("name"));
        }
    }

    /** The selected rules that still exist: id -> name (empty when another user removed them meanwhile). */
    protected Map<Long, String> getSelectRuleIdAndName(BillList billList) {
        Set<Long> ids = new HashSet<>(16);
        billList.getSelectedRows().forEach(row -> ids.add((Long) row.getPrimaryKeyValue()));
        Map<Long, String> rules = new LinkedHashMap<>(ids.size());
        if (!ids.isEmpty()) {
            for (DynamicObject rule : QueryServiceHelper.query("eb_bizruleset", "id, name", new QFilter("id", "in", ids).toArray())) {
                rules.put(rule.getLong("id"), rule.getString("name"));
            }
        }
        return rules;
    }

    protected void clearTreeCache() {
        BizRuleGroupListTree2.getInstance(this, dataModel == null ? getModel() : dataModel).clearTreeCache();
    }

    protected void refreshBillList() {
        BillList billList = getControl("billlistap");
        if (billList != null) {
            billList.refresh();
        }
    }

    /** Rebuilds the dependency tree and reloads the list. */
    protected void refreshAll() {
        clearTreeCache();
        BizRuleGroupListTree2.getInstance(this, dataModel == null ? getModel() : dataModel).loadTree();
        refreshBillList();
    }
}
