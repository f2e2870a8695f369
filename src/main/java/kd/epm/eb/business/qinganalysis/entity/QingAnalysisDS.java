/*
 * Holds a light-analysis data source's settings as immutable values: the owning model's ID, the
 * data model describing its text and value fields, and the flag for filtering rows with empty
 * values.
 */
package kd.epm.eb.business.qinganalysis.entity;

import kd.epm.eb.business.qinganalysis.model.DsDataModel;

/**
 * 轻分析数据源：所属模型、数据模型，以及是否过滤有空值的行
 */
public class QingAnalysisDS {

    private final long modelId;
    private final DsDataModel dataModel;
    private final boolean filterEmpty;

    public QingAnalysisDS(long modelId, DsDataModel dataModel, boolean filterEmpty) {
        this.modelId = modelId;
        this.dataModel = dataModel;
        this.filterEmpty = filterEmpty;
    }

    public long getModelId() {
        return modelId;
    }

    public DsDataModel getDataModel() {
        return dataModel;
    }

    public boolean getFilterEmpty() {
        return filterEmpty;
    }
}
