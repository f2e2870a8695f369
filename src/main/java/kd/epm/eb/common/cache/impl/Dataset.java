/*
 * Builds a dataset from an eb_dataset row through of(), which reads id, number, name and the
 * business model reference. The dimension numbers start empty and are appended by the loader
 * through the live list that getDimensionNumbers returns.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dataset (eb_dataset) of a model: the dimensions it holds and its business model.
 */
public class Dataset extends BaseCache {

    private static final long serialVersionUID = 1L;

    private Long businessModelId;
    /**
     * Filled after construction, in the order the entry rows arrive; the list is never replaced.
     */
    private final List<String> dimensionNumbers = new ArrayList<>();

    public Dataset(Long id, String number) {
        setId(id);
        setNumber(number);
    }

    /** A dataset of an eb_dataset row; null for none. */
    public static Dataset of(DynamicObject datasetObj) {
        if (datasetObj == null) {
            return null;
        }
        Dataset dataset = new Dataset(datasetObj.getLong("id"), datasetObj.getString("number"));
        dataset.setName(datasetObj.getString("name"));
        // The businessmodel field may come back as a referenced object or as a plain id value;
        // both give the id, so "42" gives 42, and a missing field leaves the id null.
        Object busModel = datasetObj.get("businessmodel");
        if (busModel instanceof DynamicObject) {
            dataset.businessModelId = ((DynamicObject) busModel).getLong("id");
        } else if (busModel != null) {
            dataset.businessModelId = Long.valueOf(busModel.toString());
        }
        return dataset;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    public void setBusinessModelId(Long businessModelId) {
        this.businessModelId = businessModelId;
    }

    public List<String> getDimensionNumbers() {
        return dimensionNumbers;
    }
}
