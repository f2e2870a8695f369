package kd.epm.eb.formplugin.sonmodel;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Control of the data that a main model hands on to its sub models (the models under it in the model
 * tree, epm_model.parent). A sub model's row that came from a main model's row holds that row's id in
 * "mainid", and in "subsign" the sign of how it stands to it.
 */
public class BgmdMainSubControlHelper {

    private static final String SUB_SIGN = "subsign";
    private static final String MAIN_ID = "mainid";

    private static final BgmdMainSubControlHelper INSTANCE = new BgmdMainSubControlHelper();

    public static BgmdMainSubControlHelper getInstance() {
        return INSTANCE;
    }

    /** A copied row is new data of its own model: the sign it took over from the original is cleared. */
    public void setDefaultValueWhenCopy(DynamicObject copy) {
        if (copy != null && copy.getDynamicObjectType().getProperties().containsKey(SUB_SIGN)) {
            copy.set(SUB_SIGN, null);
        }
    }

    /** The ids of all models below the model in the model tree; empty for a model without sub models. */
    public Set<Long> getAllSubIds(Long modelId) {
        Set<Long> subIds = new LinkedHashSet<>(16);
        Set<Long> parents = new HashSet<>(16);
        parents.add(modelId);
        while (!parents.isEmpty()) {
            DynamicObjectCollection rows = QueryServiceHelper.query("epm_model", "id", new QFilter[] {new QFilter("parent", "in", parents)});
            parents = new HashSet<>(16);
            for (DynamicObject row : rows) {
                if (subIds.add(row.getLong("id"))) {
                    parents.add(row.getLong("id"));
                }
            }
        }
        return subIds;
    }

    /** The ids of the sub models' rows of the entity that came from the given main-model rows. */
    public Set<Long> getDataIdsByIds(String entity, Set<Long> ids, Set<Long> subModelIds) {
        Set<Long> dataIds = new LinkedHashSet<>(16);
        QFilter[] filters = {new QFilter("model", "in", subModelIds), new QFilter(MAIN_ID, "in", ids)};
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            dataIds.add(row.getLong("id"));
        }
        return dataIds;
    }

    /** Gives the rows of the entity the sign (e.g. "2": changed in the main model). */
    public void updateSubSign(String entity, String sign, Set<Long> dataIds) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id," + SUB_SIGN, new QFilter[] {new QFilter("id", "in", dataIds)});
        for (DynamicObject row : rows) {
            row.set(SUB_SIGN, sign);
        }
        SaveServiceHelper.save(rows);
    }
}
