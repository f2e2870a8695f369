package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * A list whose filter container names the model as its main org ("modelid"): the models the user
 * may pick, the ones picked on the last search, and the list narrowed to them.
 */
public abstract class filterContainerModelListPlugin extends AbstractListPlugin {

    private static final String SELECTED_MODELS = "selectedMainOrgIds";

    /** The models the user may pick, once loaded. */
    protected Set<Long> modelIdSet;

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        getPageCache().put(SELECTED_MODELS, SerializationUtils.toJsonString(args.getSearchClickEvent().getSelectMainOrgIds()));
    }

    /** The list keeps to the models picked on the last search. */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<Long> selected = getSelectedMainOrgIds();
        if (!selected.isEmpty()) {
            e.setMainOrgQFilter(new QFilter("modelid", "in", selected));
        }
    }

    /** The models picked in the filter container, in order; empty before any search. */
    public List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        String cached = getPageCache().get(SELECTED_MODELS);
        if (cached != null) {
            for (Object id : SerializationUtils.fromJsonString(cached, List.class)) {
                ids.add(IDUtils.toLong(id));
            }
        }
        return ids;
    }

    /** The models of the page's app the user manages. */
    public DynamicObject[] queryHasPremModel() {
        Set<Long> managed = MemberPermHelper.getLimitedModelListByUser();
        return BusinessDataServiceHelper.load("epm_model", "id, number, name",
                new QFilter[]{ModelUtil.getModelQfilterByApp(getView()), new QFilter("id", "in", managed)});
    }

    public Set<Long> getPermModelIdSet(DynamicObject[] models) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject model : models) {
            ids.add(model.getLong("id"));
        }
        return ids;
    }
}
