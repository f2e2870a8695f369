package kd.epm.eb.spread.template;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * A budget template: its base information, page dimensions, view-point and hidden dimensions, the
 * row/column layout (area range and partitions, or the areas of a fixed template), the dimension
 * views and the metric formats.
 */
public interface ITemplateModel extends Serializable {

    BgTemplate getTemplateBaseInfo();

    void setTemplateBaseInfo(BgTemplate templateBaseInfo);

    Long getModelId();

    void setModelId(Long modelId);

    Map<String, Long> getDimemsionViews();

    void setDimemsionViews(Map<String, Long> dimemsionViews);

    List<IPageDimensionEntry> getPagemembentry();

    void setPagemembentry(List<IPageDimensionEntry> pagemembentry);

    boolean addPagemembentry(IPageDimensionEntry entry);

    List<IPageDimensionEntry> getPagemembpropentry();

    void setPagemembpropentry(List<IPageDimensionEntry> pagemembpropentry);

    List<IViewPointDimensionEntry> getViewpointmembentry();

    void setViewpointmembentry(List<IViewPointDimensionEntry> viewpointmembentry);

    boolean addViewpointmembentry(IViewPointDimensionEntry entry);

    List<IViewPointDimensionEntry> getHidedimentry();

    void setHidedimentry(List<IViewPointDimensionEntry> hidedimentry);

    IAreaRangeEntry getAreaRangeEntry();

    void setAreaRangeEntry(IAreaRangeEntry areaRangeEntry);

    IPartitionSetting getPartitionSetting();

    void setPartitionSetting(IPartitionSetting partitionSetting);

    IPartitionSetting getHeadAreaSetting();

    void setHeadAreaSetting(IPartitionSetting headAreaSetting);

    List<MetricCellStyleInfo> getMetricCellStyleInfo();

    void setMetricCellStyleInfo(List<MetricCellStyleInfo> metricCellStyleInfo);

    boolean getIsHideMetric();

    void setIsHideMetric(boolean isHideMetric);

    List<IMultiAreaSetting> getAreaRanges();

    IMultiAreaSetting getAreaRangeByArea(String areaRangeStart);

    /**
     * The dimensions laid out on rows and columns.
     */
    List<String> getRowcolDims();

    /**
     * Every member number the template names, by dimension number.
     */
    Map<String, Collection<String>> retrieveQuoteMembers();

    /**
     * Every member number the template takes in, with variables resolved and scopes expanded.
     */
    Map<String, Collection<String>> retrieveQuoteMembersWithChildren(Long modelId, Map<String, Map<String, String>> varValues);
}
