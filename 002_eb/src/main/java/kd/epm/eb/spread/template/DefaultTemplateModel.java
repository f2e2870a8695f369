package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The model of a dynamic template: rows and columns come from the area range entry and the
 * row/column partitions.
 */
public class DefaultTemplateModel implements ITemplateModel {

    private static final long serialVersionUID = 1L;

    private BgTemplate templateBaseInfo;
    private Long modelId;
    private Map<String, Long> dimemsionViews = new HashMap<>();
    private List<IPageDimensionEntry> pagemembentry = new ArrayList<>();
    private List<IPageDimensionEntry> pagemembpropentry = new ArrayList<>();
    private List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<>();
    private List<IViewPointDimensionEntry> hidedimentry = new ArrayList<>();
    private IAreaRangeEntry areaRangeEntry = new DefaultAreaRangeEntry();
    private IPartitionSetting partitionSetting = new DefaultPartitionSetting();
    private IPartitionSetting headAreaSetting;
    private List<MetricCellStyleInfo> metricCellStyleInfo = new ArrayList<>();
    private boolean isHideMetric;

    @Override
    public BgTemplate getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    @Override
    public void setTemplateBaseInfo(BgTemplate templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }

    /**
     * The model set on this template, else the model of its base information.
     */
    @Override
    public Long getModelId() {
        if (modelId == null && templateBaseInfo != null) {
            return templateBaseInfo.getModelID();
        }
        return modelId;
    }

    @Override
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    @Override
    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }

    @Override
    public List<IPageDimensionEntry> getPagemembentry() {
        return pagemembentry;
    }

    @Override
    public void setPagemembentry(List<IPageDimensionEntry> pagemembentry) {
        this.pagemembentry = pagemembentry;
    }

    @Override
    public boolean addPagemembentry(IPageDimensionEntry entry) {
        return pagemembentry.add(entry);
    }

    @Override
    public List<IPageDimensionEntry> getPagemembpropentry() {
        return pagemembpropentry;
    }

    @Override
    public void setPagemembpropentry(List<IPageDimensionEntry> pagemembpropentry) {
        this.pagemembpropentry = pagemembpropentry;
    }

    @Override
    public List<IViewPointDimensionEntry> getViewpointmembentry() {
        return viewpointmembentry;
    }

    @Override
    public void setViewpointmembentry(List<IViewPointDimensionEntry> viewpointmembentry) {
        this.viewpointmembentry = viewpointmembentry;
    }

    @Override
    public boolean addViewpointmembentry(IViewPointDimensionEntry entry) {
        return viewpointmembentry.add(entry);
    }

    @Override
    public List<IViewPointDimensionEntry> getHidedimentry() {
        return hidedimentry;
    }

    @Override
    public void setHidedimentry(List<IViewPointDimensionEntry> hidedimentry) {
        this.hidedimentry = hidedimentry;
    }

    @Override
    public IAreaRangeEntry getAreaRangeEntry() {
        return areaRangeEntry;
    }

    @Override
    public void setAreaRangeEntry(IAreaRangeEntry areaRangeEntry) {
        this.areaRangeEntry = areaRangeEntry;
    }

    @Override
    public IPartitionSetting getPartitionSetting() {
        return partitionSetting;
    }

    @Override
    public void setPartitionSetting(IPartitionSetting partitionSetting) {
        this.partitionSetting = partitionSetting;
    }

    @Override
    public IPartitionSetting getHeadAreaSetting() {
        return headAreaSetting;
    }

    @Override
    public void setHeadAreaSetting(IPartitionSetting headAreaSetting) {
        this.headAreaSetting = headAreaSetting;
    }

    @Override
    public List<MetricCellStyleInfo> getMetricCellStyleInfo() {
        return metricCellStyleInfo;
    }

    @Override
    public void setMetricCellStyleInfo(List<MetricCellStyleInfo> metricCellStyleInfo) {
        this.metricCellStyleInfo = metricCellStyleInfo;
    }

    @Override
    public boolean getIsHideMetric() {
        return isHideMetric;
    }

    @Override
    public void setIsHideMetric(boolean isHideMetric) {
        this.isHideMetric = isHideMetric;
    }

    /**
     * A dynamic template has no separate areas.
     */
    @Override
    public List<IMultiAreaSetting> getAreaRanges() {
        return new ArrayList<>();
    }

    @Override
    public IMultiAreaSetting getAreaRangeByArea(String areaRangeStart) {
        for (IMultiAreaSetting setting : getAreaRanges()) {
            if (setting.getAreaRangeStart().equalsIgnoreCase(areaRangeStart)) {
                return setting;
            }
        }
        return null;
    }

    @Override
    public List<String> getRowcolDims() {
        List<String> dims = new ArrayList<>();
        if (areaRangeEntry != null) {
            for (IDimension dimension : areaRangeEntry.getRowdimensions()) {
                dims.add(dimension.getNumber());
            }
            for (IDimension dimension : areaRangeEntry.getColdimensions()) {
                dims.add(dimension.getNumber());
            }
        }
        return dims;
    }

    @Override
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        Map<String, Collection<String>> quoteMembers = new LinkedHashMap<>();
        for (IPageDimensionEntry entry : pagemembentry) {
            for (IDimensionMember member : entry.getMembers()) {
                addQuoteMember(quoteMembers, entry.getDimension(), member);
            }
        }
        for (IViewPointDimensionEntry entry : viewpointmembentry) {
            addQuoteMember(quoteMembers, entry.getDimension(), entry.getMember());
        }
        for (IViewPointDimensionEntry entry : hidedimentry) {
            addQuoteMember(quoteMembers, entry.getDimension(), entry.getMember());
        }
        for (IRowColDimensionEntry entry : getRowColDimensionEntries()) {
            for (IDimensionMember member : entry.getMembers()) {
                addQuoteMember(quoteMembers, entry.getDimension(), member);
            }
        }
        return quoteMembers;
    }

    protected List<IRowColDimensionEntry> getRowColDimensionEntries() {
        List<IRowColDimensionEntry> entries = new ArrayList<>();
        if (partitionSetting != null) {
            for (RowColPartition partition : partitionSetting.getRowPartition()) {
                entries.addAll(partition.getRowColDimensionEntries());
            }
            for (RowColPartition partition : partitionSetting.getColPartition()) {
                entries.addAll(partition.getRowColDimensionEntries());
            }
        }
        return entries;
    }

    protected static void addQuoteMember(Map<String, Collection<String>> quoteMembers, IDimension dimension, IDimensionMember member) {
        if (dimension == null || member == null || member.getNumber() == null) {
            return;
        }
        quoteMembers.computeIfAbsent(dimension.getNumber(), k -> new LinkedHashSet<>()).add(member.getNumber());
    }
}
