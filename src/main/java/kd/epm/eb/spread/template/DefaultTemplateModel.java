/*
 * Holds the settings of a dynamic template and answers which dimension members it refers to.
 * collectScopedMembers gathers, by dimension, every member named in the page, view-point and
 * hidden entries and in the row and column partitions, each with a scope. retrieveQuoteMembers
 * reduces these to distinct numbers. retrieveQuoteMembersWithChildren also resolves variables and
 * expands each member through the model cache. The model id comes from the base information when
 * none is set directly.
 */
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;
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
    /**
     * Maps a dimension number to a view id, used to pick the view when members are expanded; a
     * missing dimension gives a null view.
     */
    private Map<String, Long> dimemsionViews = new HashMap<>();
    /**
     * The entry lists start empty; collectScopedMembers iterates them without a null check, so
     * they must not be set to null.
     */
    private List<IPageDimensionEntry> pagemembentry = new ArrayList<>();
    private List<IPageDimensionEntry> pagemembpropentry = new ArrayList<>();
    private List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<>();
    private List<IViewPointDimensionEntry> hidedimentry = new ArrayList<>();
    /**
     * Read here only by getRowcolDims; member collection uses partitionSetting instead.
     */
    private IAreaRangeEntry areaRangeEntry = new DefaultAreaRangeEntry();
    /**
     * The source of the row and column entries in getRowColDimensionEntries; a null value yields
     * no entries.
     */
    private IPartitionSetting partitionSetting = new DefaultPartitionSetting();
    /**
     * Null by default and not used by the member collection below.
     */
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
        // An explicit model id wins; without one, the base information's model is used, and null
        // is returned when both are absent.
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
        // Returns a new empty list on each call, so getAreaRangeByArea returns null in this class;
        // a subclass that overrides getAreaRanges changes both methods.
        return new ArrayList<>();
    }

    @Override
    public IMultiAreaSetting getAreaRangeByArea(String areaRangeStart) {
        for (IMultiAreaSetting setting : getAreaRanges()) {
            // Area starts match ignoring case, and the first matching setting wins.
            if (setting.getAreaRangeStart().equalsIgnoreCase(areaRangeStart)) {
                return setting;
            }
        }
        return null;
    }

    @Override
    public List<String> getRowcolDims() {
        // Row dimension numbers come first, then column ones; a dimension used on both sides
        // appears twice, and a null areaRangeEntry gives an empty list.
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
        // Numbers for each dimension go into a LinkedHashSet, so a member named in several entries
        // appears once, in first-seen order; scopes are ignored here, and dimensions keep the
        // order of collectScopedMembers.
        Map<String, Collection<String>> quoteMembers = new LinkedHashMap<>();
        for (Map.Entry<String, Collection<Member>> entry : collectScopedMembers().entrySet()) {
            Collection<String> numbers = quoteMembers.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>());
            entry.getValue().forEach(member -> numbers.add(member.getNumber()));
        }
        return quoteMembers;
    }

    /**
     * Every member number the template takes in, by dimension: variables resolved with the
     * given values, and each member expanded by its scope in the model.
     */
    @Override
    public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(Long modelId, Map<String, Map<String, String>> varValues) {
        // Uses the cache of the modelId argument, not getModelId.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Collection<String>> quoteMembers = new LinkedHashMap<>();
        for (Map.Entry<String, Collection<Member>> entry : collectScopedMembers().entrySet()) {
            String dimNumber = entry.getKey();
            Collection<String> numbers = quoteMembers.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>());
            for (Member member : entry.getValue()) {
                // A variable member is first replaced by its real member using the supplied
                // values, and it is this resolved number that gets expanded or kept.
                String number = ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimNumber, varValues);
                // Asks the cache for the members that the member's scope covers, under the view
                // mapped for the dimension.
                List<kd.epm.eb.common.cache.impl.Member> members = modelCache.getMember(dimNumber, dimemsionViews == null ? null : dimemsionViews.get(dimNumber), number, member.getRange());
                // When the cache returns nothing, the resolved number itself is kept, so an
                // unknown member still appears in the result.
                if (members == null || members.isEmpty()) {
                    numbers.add(number);
                } else {
                    members.forEach(m -> numbers.add(m.getNumber()));
                }
            }
        }
        return quoteMembers;
    }

    /**
     * The members the template names, by dimension, each with its scope: page dimensions,
     * view-point and hidden dimensions (the member only) and the row/column partitions.
     */
    protected Map<String, Collection<Member>> collectScopedMembers() {
        // LinkedHashMap keeps dimensions in first-seen order, taking page dimensions first, then
        // view-point, hidden and partition dimensions. The lists are ArrayLists, so a member named
        // twice is listed twice.
        Map<String, Collection<Member>> members = new LinkedHashMap<>();
        for (IPageDimensionEntry entry : pagemembentry) {
            for (IDimensionMember member : entry.getMembers()) {
                addScopedMember(members, entry.getDimension(), member, member.getScope());
            }
        }
        for (IViewPointDimensionEntry entry : viewpointmembentry) {
            // View-point and hidden entries contribute their single member, always with the ONLY
            // scope.
            addScopedMember(members, entry.getDimension(), entry.getMember(), RangeEnum.ONLY.getIndex());
        }
        for (IViewPointDimensionEntry entry : hidedimentry) {
            addScopedMember(members, entry.getDimension(), entry.getMember(), RangeEnum.ONLY.getIndex());
        }
        // Partition members keep their own scope, as page members do.
        for (IRowColDimensionEntry entry : getRowColDimensionEntries()) {
            for (IDimensionMember member : entry.getMembers()) {
                addScopedMember(members, entry.getDimension(), member, member.getScope());
            }
        }
        return members;
    }

    protected List<IRowColDimensionEntry> getRowColDimensionEntries() {
        // Row partitions come before column partitions; a null partitionSetting gives an empty
        // list.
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

    private static void addScopedMember(Map<String, Collection<Member>> members, IDimension dimension, IDimensionMember dimMember, int range) {
        // Skips entries without a dimension, a member or a member number; dimension.getNumber()
        // itself is not checked, so a null dimension number becomes a null key.
        if (dimension == null || dimMember == null || dimMember.getNumber() == null) {
            return;
        }
        addScopedMember(members, dimension.getNumber(), dimMember.getNumber(), range);
    }

    /**
     * Open to subclasses; unlike the overload above, it checks nothing, so nulls are stored as
     * given.
     */
    protected static void addScopedMember(Map<String, Collection<Member>> members, String dimNumber, String number, int range) {
        Member member = new Member();
        member.setNumber(number);
        member.setRange(range);
        // Creates the list for the dimension on first use.
        members.computeIfAbsent(dimNumber, k -> new ArrayList<>()).add(member);
    }
}
