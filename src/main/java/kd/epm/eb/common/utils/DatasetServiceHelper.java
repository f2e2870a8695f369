/*
 * Looks up datasets (eb_dataset) and what hangs off them: the business model a dataset belongs to,
 * the datasets of a model, business model, dimension or account, and a dataset's dimensions, each
 * tagged with the view its business model uses for it. Static methods and the instance methods
 * reached through the shared instance read the store on every call and keep no state. Where a
 * lookup finds no row, several methods return 0, null or an empty list instead of failing.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.model.Dimension;

/**
 * Datasets (eb_dataset): their business model, dimensions and the views their dimensions use.
 */
public class DatasetServiceHelper {

    /**
     * One shared instance is enough because the instance methods hold no fields.
     */
    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    public static Long getBusModelIdByDataset(Long datasetId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_dataset", "businessmodel", new QFilter[] {new QFilter("id", "=", datasetId)});
        // An unknown dataset gives 0, not null, and IDUtils.toLong also turns a null businessmodel
        // into 0.
        return row == null ? 0L : IDUtils.toLong(row.get("businessmodel"));
    }

    public static DynamicObject getBusModelObjByDataset(Long datasetId) {
        Long busModelId = getBusModelIdByDataset(datasetId);
        // The dataset is looked up first, and the business model is loaded only for a non-zero id,
        // so a missing dataset or one with no business model gives null.
        return IDUtils.isEmptyLong(busModelId) ? null : BusinessDataServiceHelper.loadSingle(busModelId, "eb_businessmodel");
    }

    public static DynamicObject loadDatasets(Long datasetId) {
        return BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
    }

    public static List<Dataset> getAllDatasets(Long modelId) {
        List<Dataset> list = new ArrayList<>();
        // The datasets of one model, ordered by number.
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,number,name,businessmodel",
                new QFilter[] {new QFilter("model", "=", modelId)}, "number")) {
            list.add(Dataset.of(row));
        }
        return list;
    }

    /** The view a dimension uses in a business model; 0 for none. */
    public static Long getViewIdByBusModelIdOfDim(Long busModelId, String dimNumber) {
        // A dimension with no view entry gives 0 rather than null.
        Long viewId = BusinessModelServiceHelper.getViewIds(busModelId).get(dimNumber);
        return viewId == null ? 0L : viewId;
    }

    public Long getViewId(Long busModelId, String dimNumber, Long modelId) {
        return getViewIdByBusModelIdOfDim(busModelId, dimNumber);
    }

    public Dataset getDataSet(Long datasetId) {
        return Dataset.of(BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset"));
    }

    /** The datasets of a business model. */
    public List<Long> getDataSetIdByBizModelId(Long busModelId) {
        List<Long> ids = new ArrayList<>();
        // Only the id column is read, one id per dataset row of the business model.
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id", new QFilter[] {new QFilter("businessmodel", "=", busModelId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The datasets that hold a dimension. */
    public Set<Long> queryDataSetsByDimId(Long dimensionId) {
        // The filter on an entry field can match a dataset through more than one entry row, and
        // the set keeps each dataset id once, in first-seen order.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id", new QFilter[] {new QFilter("entryentity.datasetdim", "=", dimensionId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The dataset of an account; null when the account names none. */
    public Dataset queryDataSetByAccountId(Long accountId) {
        // An account with no row or no dataset gives id 0, and then null is returned without
        // loading anything.
        DynamicObject account = QueryServiceHelper.queryOne("epm_accountmembertree", "dataset", new QFilter[] {new QFilter("id", "=", accountId)});
        Long datasetId = account == null ? 0L : IDUtils.toLong(account.get("dataset"));
        return datasetId == 0L ? null : Dataset.of(BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset"));
    }

    /** The dimensions of a dataset (entryentity.datasetdim), in sequence order. */
    public List<Dimension> listDimensionByDatasetId(Long datasetId) {
        List<Dimension> list = new ArrayList<>();
        // The views are loaded lazily, once, from the first row that has a dimension, because
        // every row carries the same businessmodel.
        Map<String, Long> views = null;
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset",
                "businessmodel, entryentity.datasetdim.id as id, entryentity.datasetdim.name as name, entryentity.datasetdim.number as number,"
                        + " entryentity.datasetdim.dseq as dseq",
                new QFilter[] {new QFilter("id", "=", datasetId)}, "dseq")) {
            // A dataset with no dimension entries still returns one row with a null id, which is
            // skipped, so the result is empty.
            if (row.get("id") != null) {
                if (views == null) {
                    views = BusinessModelServiceHelper.getViewIds(IDUtils.toLong(row.get("businessmodel")), false);
                }
                Dimension dimension = new Dimension(row.getLong("id"), row.getString("name"), row.getString("number"));
                // the dimension's view in the dataset's business model, 0 when it has none
                dimension.setViewId(views.getOrDefault(dimension.getNumber(), 0L));
                list.add(dimension);
            }
        }
        return list;
    }

    /** The dimensions of the dataset of an account member. */
    public List<Dimension> listDimensionByAccountId(Long accountId, Long modelId) {
        // The account must belong to the given model, and otherwise an empty list comes back.
        DynamicObject row = QueryServiceHelper.queryOne("epm_accountmembertree", "dataset",
                new QFilter[] {new QFilter("id", "=", accountId), new QFilter("model", "=", modelId)});
        return row == null ? new ArrayList<>() : listDimensionByDatasetId(IDUtils.toLong(row.get("dataset")));
    }
}
