/*
 * Lays out a dynamic report on sheet 0 from a template model and keeps, for each sheet row and
 * column, the members it stands for. buildReportManager reads the model ids and dimension views,
 * merges the template's quoted members and loads metric data types. It then expands every row and
 * column partition into lines, each line one combination of the partition's dimension members,
 * resolved through the model cache by member and scope. The lines are written beside and above the
 * value area and stored by sheet index, so getRowpartitionDimMemsByRow and
 * getColpartitionDimMemsByCol map a sheet position back to its members.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.list.SPArrayList;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * The spread manager of a dynamic report. The row dimensions take the first columns of sheet 0
 * and the column dimensions the first rows; every row (column) of the value area stands for one
 * combination of the members of a row (column) partition.
 */
public class EbSpreadManager implements IEbSpreadManager {

    private static final long serialVersionUID = 1L;

    /**
     * Returned by getDeleteSepar for callers that join or split on it.
     */
    private static final String DELETE_SEPAR = "&";

    private IEBook ebook;
    private Long modelid;
    private Long busModelid;
    private Long datasetid;
    /**
     * Transient, so it is null after deserialization; getModelCacheHelper rebuilds it from modelid
     * on first use.
     */
    private transient IModelCacheHelper modelCacheHelper;
    /**
     * Transient like the cache helper; getMemberPerm rebuilds it from modelid and busModelid when
     * it is null.
     */
    private transient IMemberPermCache memberPerm;
    private Map<String, Long> dimemsionViews = new HashMap<>();
    private Map<String, PageViewDimMember> pageViewDims = new LinkedHashMap<>();
    /**
     * Members by dimension number: the template's quoted members first, then each member a row or
     * column entry resolves to through the model cache, each set keeping first-seen order.
     */
    private Map<String, Set<String>> alldimensionWithMembers = new LinkedHashMap<>();
    private List<String> rowpartitionDims = new ArrayList<>();
    private List<String> colpartitionDims = new ArrayList<>();
    /**
     * Indexed by sheet row: a value-area row holds one member per row dimension in the order of
     * rowpartitionDims, with null where the row's partition lacks that dimension.
     */
    private List<List<CellDimMember>> rowpartitionDimMems = new SPArrayList<>();
    /**
     * Indexed by sheet column, like rowpartitionDimMems, with one member per column dimension in
     * the order of colpartitionDims.
     */
    private List<List<CellDimMember>> colpartitionDimMems = new SPArrayList<>();
    /**
     * For each row or column entry, the member numbers its picks resolved to, or the picked number
     * itself when nothing resolved.
     */
    private Map<IRowColDimensionEntry, Set<String>> rowcolentryScopes = new HashMap<>();
    /**
     * Metric number to data type, filled by fillMetricDatatypes; a metric with an empty data type
     * has no entry.
     */
    private Map<String, Integer> metricDatatypeMap = new HashMap<>();
    private Map<String, Set<String>> floatMembers = new HashMap<>();
    private Map<String, String> formulaMap = new HashMap<>();
    private Map<Integer, Boolean> indentParents = new HashMap<>();
    private Map<Integer, List<ECell>> indentcells = new HashMap<>();
    private boolean floatOnRow;
    private Integer metricRowIndex;
    private Integer metricColIndex;
    private Long processId;
    private String processType;
    private Long reportProcessId;
    private boolean isPreview;
    private boolean needCheckPerm;
    private String varFlagStr;

    @Override
    public IEBook getEbook() {
        return ebook;
    }

    @Override
    public void setEbook(IEBook ebook) {
        this.ebook = ebook;
    }

    @Override
    public void buildReportManager(ITemplateModel templateModel) {
        // baseInfo may be null; then the business model and dataset ids stay unset and a new
        // book's sheet is named Sheet1.
        BgTemplate baseInfo = templateModel.getTemplateBaseInfo();
        this.modelid = templateModel.getModelId();
        if (baseInfo != null) {
            this.busModelid = baseInfo.getBizModel();
            this.datasetid = baseInfo.getDatasetID();
        }
        if (templateModel.getDimemsionViews() != null) {
            dimemsionViews.putAll(templateModel.getDimemsionViews());
        }
        // Appends into any set already held for the dimension, so calling this twice merges rather
        // than replaces.
        for (Map.Entry<String, Collection<String>> entry : templateModel.retrieveQuoteMembers().entrySet()) {
            alldimensionWithMembers.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>()).addAll(entry.getValue());
        }
        fillMetricDatatypes();
        // A book set before this call is kept and laid out in place; only when none is set is a
        // one-sheet book created, named after the template number.
        if (ebook == null) {
            ebook = new EBook(new String[]{baseInfo == null || baseInfo.getNumber() == null ? "Sheet1" : baseInfo.getNumber()});
        }
        // Without an area range or a partition setting, only the ids, views, quoted members and
        // data types are loaded; no dimension or member reaches the sheet.
        if (templateModel.getAreaRangeEntry() == null || templateModel.getPartitionSetting() == null) {
            return;
        }
        // The order of the area range's dimensions fixes the header column (or row) each dimension
        // takes and its position inside every line.
        for (IDimension dimension : templateModel.getAreaRangeEntry().getRowdimensions()) {
            rowpartitionDims.add(dimension.getNumber());
        }
        for (IDimension dimension : templateModel.getAreaRangeEntry().getColdimensions()) {
            colpartitionDims.add(dimension.getNumber());
        }
        ISheet sheet = ebook.getSheet(0);
        sheet.setStyleCell(true);
        // Row headers take one column per row dimension and column headers one row per column
        // dimension; with two row dimensions and one column dimension the value area starts at row
        // 1, column 2.
        sheet.setValueAreaRowStart(colpartitionDims.size());
        sheet.setValueAreaColStart(rowpartitionDims.size());
        sheet.setDimRowStart(0);
        sheet.setDimColStart(0);
        // The side prefix and partition index become the partition code of each member, r_0, r_1
        // for rows and c_0 for the first column partition.
        List<List<CellDimMember>> rows = expandPartitions(templateModel.getPartitionSetting().getRowPartition(), rowpartitionDims, "r");
        List<List<CellDimMember>> cols = expandPartitions(templateModel.getPartitionSetting().getColPartition(), colpartitionDims, "c");
        // Line i goes to sheet row valueAreaRowStart + i, and its member of dimension d is written
        // in column d.
        for (int i = 0; i < rows.size(); i++) {
            int row = sheet.getValueAreaRowStart() + i;
            rowpartitionDimMems.set(row, rows.get(i));
            for (int d = 0; d < rows.get(i).size(); d++) {
                writeMemberCell(sheet.getECell(row, d), rowpartitionDims.get(d), rows.get(i).get(d));
            }
        }
        // Columns are the transpose: line i goes to sheet column valueAreaColStart + i and its
        // member of dimension d is written in row d.
        for (int i = 0; i < cols.size(); i++) {
            int col = sheet.getValueAreaColStart() + i;
            colpartitionDimMems.set(col, cols.get(i));
            for (int d = 0; d < cols.get(i).size(); d++) {
                writeMemberCell(sheet.getECell(d, col), colpartitionDims.get(d), cols.get(i).get(d));
            }
        }
        // Skipped when either side has no lines, where the corner index would fall before the
        // value area.
        if (!rows.isEmpty() && !cols.isEmpty()) {
            sheet.getECell(sheet.getValueAreaRowStart() + rows.size() - 1, sheet.getValueAreaColStart() + cols.size() - 1);
        }
    }

    /**
     * The data type of every metric of the model, by metric number.
     */
    private void fillMetricDatatypes() {
        // Skipped without a model or when the model has no metric dimension, leaving the map empty
        // so metric members get a null data type.
        if (modelid == null || getModelCacheHelper().getDimension(SysDimensionEnum.Metric.getNumber()) == null) {
            return;
        }
        for (Member metric : getModelCacheHelper().getMembers(null, SysDimensionEnum.Metric.getNumber())) {
            // A non-empty data type is parsed with Integer.valueOf, which throws
            // NumberFormatException for text that is not an integer.
            if (StringUtils.isNotEmpty(metric.getDatatype())) {
                metricDatatypeMap.put(metric.getNumber(), Integer.valueOf(metric.getDatatype()));
            }
        }
    }

    /**
     * Writes one header cell: the member number as its value and as user object number, the
     * dimension number as user object dimnumber, and a name when one is found.
     */
    private void writeMemberCell(ECell cell, String dimNumber, CellDimMember member) {
        // A null member means the line's partition does not hold this dimension; the cell is left
        // as it is.
        if (member == null) {
            return;
        }
        cell.setValue(member.getDimMemberNumber());
        cell.setUserObject("dimnumber", dimNumber);
        cell.setUserObject("number", member.getDimMemberNumber());
        // the name that the member display (by name, or name and number) shows
        Member dimMember = modelid == null ? null : getModelCacheHelper().getMember(dimNumber, dimemsionViews.get(dimNumber), member.getDimMemberNumber());
        if (dimMember != null) {
            cell.setUserObject("name", dimMember.getName());
        }
    }

    /**
     * Each partition gives the cross product of its dimensions' members, ordered as the dimensions
     * of the area range; a dimension the partition does not hold has no member there.
     */
    private List<List<CellDimMember>> expandPartitions(List<RowColPartition> partitions, List<String> dims, String side) {
        List<List<CellDimMember>> lines = new ArrayList<>();
        for (int p = 0; p < partitions.size(); p++) {
            List<List<CellDimMember>> partLines = new ArrayList<>();
            // Each partition starts from one empty line, so a partition whose entries all fall
            // outside dims still yields a single line with no members.
            partLines.add(new SPArrayList<>());
            for (IRowColDimensionEntry entry : partitions.get(p).getRowColDimensionEntries()) {
                // An entry whose dimension is not among the area's dimensions adds nothing and is
                // skipped.
                int index = dims.indexOf(entry.getDimension().getNumber());
                if (index < 0) {
                    continue;
                }
                List<CellDimMember> members = resolveEntryMembers(entry, side + "_" + p);
                // Each existing line is copied once per member with the member at the dimension's
                // position: picks a1, a2 then b1, b2, b3 give six lines a1b1, a1b2, a1b3, a2b1,
                // a2b2, a2b3. An entry resolving to no members leaves next empty, so the whole
                // partition yields no lines.
                List<List<CellDimMember>> next = new ArrayList<>();
                for (List<CellDimMember> line : partLines) {
                    for (CellDimMember member : members) {
                        List<CellDimMember> copy = new SPArrayList<>();
                        copy.addAll(line);
                        // If two entries of one partition name the same dimension, the later
                        // member overwrites the earlier at this index while the line count still
                        // multiplies.
                        copy.set(index, member);
                        next.add(copy);
                    }
                }
                partLines = next;
            }
            // Partitions follow one another, so the lines of partition 1 come right after all
            // lines of partition 0.
            lines.addAll(partLines);
        }
        return lines;
    }

    /**
     * Turns one entry's picks into cell members tagged with the partition code, expanding each
     * pick by its scope through the model cache under the dimension's view.
     */
    protected List<CellDimMember> resolveEntryMembers(IRowColDimensionEntry entry, String partition) {
        String dimNumber = entry.getDimension().getNumber();
        // One scope set per entry, kept across calls, so laying out again adds to the same set.
        Set<String> scope = rowcolentryScopes.computeIfAbsent(entry, k -> new LinkedHashSet<>());
        List<CellDimMember> result = new ArrayList<>();
        for (IDimensionMember dimMember : entry.getMembers()) {
            List<Member> members = modelid == null ? null
                    : getModelCacheHelper().getMember(dimNumber, dimemsionViews.get(dimNumber), dimMember.getNumber(), dimMember.getScope());
            // With no model, or when a pick resolves to nothing, the pick is kept as it is with
            // its own leaf flag; its number goes into the entry's scope but not into
            // alldimensionWithMembers.
            if (members == null || members.isEmpty()) {
                CellDimMember cellDimMember = new CellDimMember(dimMember.getIsLeaf(), dimMember.getNumber());
                cellDimMember.setPartition(partition);
                result.add(cellDimMember);
                scope.add(dimMember.getNumber());
                continue;
            }
            // Picks whose scopes overlap give the same member twice in the result, and so
            // duplicate lines, while the sets keep it once.
            for (Member member : members) {
                CellDimMember cellDimMember = newCellDimMember(dimNumber, member);
                cellDimMember.setPartition(partition);
                result.add(cellDimMember);
                scope.add(member.getNumber());
                alldimensionWithMembers.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>()).add(member.getNumber());
            }
        }
        return result;
    }

    /**
     * A metric member carries its data type and use, which the metric styles read.
     */
    private CellDimMember newCellDimMember(String dimNumber, Member member) {
        if (!SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            return new CellDimMember(member.isLeaf(), member.getNumber());
        }
        MetricCellDimMember metric = new MetricCellDimMember(member.isLeaf(), member.getNumber());
        // Null when the metric had no data type or no model was loaded.
        metric.setDatatype(metricDatatypeMap.get(member.getNumber()));
        metric.setUse(member.getUse());
        return metric;
    }

    @Override
    public Model getModelobj() {
        // Goes through getModelCacheHelper, so it builds the helper from modelid if none is held
        // yet.
        return getModelCacheHelper().getModelobj();
    }

    @Override
    public Long getModelid() {
        return modelid;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        // Built from modelid on first use; a helper given to setModelCacheHelper is used instead.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelid);
        }
        return modelCacheHelper;
    }

    @Override
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    @Override
    public IMemberPermCache getMemberPerm() {
        if (memberPerm == null) {
            // Built with the model and business model ids; busModelid is set only from the
            // template base info in buildReportManager, so before that it is null.
            memberPerm = MemberPermCacheServiceHelper.build(null, modelid, busModelid, null);
        }
        return memberPerm;
    }

    @Override
    public void setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
    }

    @Override
    public Long getBusModelid() {
        return busModelid;
    }

    @Override
    public Long getDatasetid() {
        return datasetid;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    @Override
    public Map<String, PageViewDimMember> getPageViewDims() {
        return pageViewDims;
    }

    @Override
    public Map<String, Set<String>> getAlldimensionWithMembers() {
        return alldimensionWithMembers;
    }

    @Override
    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    @Override
    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    @Override
    public List<List<CellDimMember>> getRowpartitionDimMems() {
        return rowpartitionDimMems;
    }

    @Override
    public List<List<CellDimMember>> getColpartitionDimMems() {
        return colpartitionDimMems;
    }

    @Override
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
        // row is a sheet row index; only value-area rows were filled by buildReportManager.
        return byDimension(rowpartitionDims, rowpartitionDimMems.get(row));
    }

    @Override
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        return byDimension(colpartitionDims, colpartitionDimMems.get(col));
    }

    /**
     * Pairs dimension numbers with the members at the same position, stopping at the shorter list
     * and leaving out nulls, so a dimension the line's partition lacks is absent from the map; a
     * null list gives an empty map.
     */
    private static Map<String, CellDimMember> byDimension(List<String> dims, List<CellDimMember> members) {
        Map<String, CellDimMember> result = new LinkedHashMap<>();
        if (members != null) {
            for (int i = 0; i < dims.size() && i < members.size(); i++) {
                if (members.get(i) != null) {
                    result.put(dims.get(i), members.get(i));
                }
            }
        }
        return result;
    }

    /**
     * For each page dimension of the template, the members its entries take in with their
     * scopes, without those the user may not see when permissions are checked.
     */
    @Override
    public Map<String, Set<Member>> resolvePageMemberScope(ITemplateModel templateModel) {
        Map<String, Set<Member>> result = new LinkedHashMap<>();
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            // Entries of the same dimension add into one shared set, in the order the entries and
            // picks come.
            Set<Member> members = result.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>());
            for (IDimensionMember dimMember : entry.getMembers()) {
                // Unlike resolveEntryMembers, this does not check modelid first, so
                // getModelCacheHelper is called even without a model.
                List<Member> scopeMembers = getModelCacheHelper().getMember(dimNumber, dimemsionViews.get(dimNumber), dimMember.getNumber(), dimMember.getScope());
                // A pick that resolves to null is skipped; no fallback to the picked number is
                // made here.
                if (scopeMembers == null) {
                    continue;
                }
                for (Member member : scopeMembers) {
                    // Permissions are checked only when needCheckPerm is set; otherwise every
                    // resolved member is kept.
                    if (!needCheckPerm || !getMemberPerm().isNoperm(dimNumber, member.getNumber())) {
                        members.add(member);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Map<IRowColDimensionEntry, Set<String>> getRowcolentryScopes() {
        return rowcolentryScopes;
    }

    @Override
    public Map<String, Integer> getMetricDatatypeMap() {
        return metricDatatypeMap;
    }

    @Override
    public Map<String, Set<String>> getFloatMembers() {
        return floatMembers;
    }

    @Override
    public Map<String, String> getFormulaMap() {
        return formulaMap;
    }

    @Override
    public Map<Integer, Boolean> getIndentParents() {
        return indentParents;
    }

    @Override
    public Map<Integer, List<ECell>> getIndentcells() {
        return indentcells;
    }

    /**
     * A dynamic report has no areas.
     */
    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        // A new empty list on each call, so getAreaInfoByRowCol finds nothing and always returns
        // null here.
        return new ArrayList<>();
    }

    @Override
    public AreaInfo getAreaInfoByRowCol(int row, int col) {
        for (MultiAreaManager manager : getMultiAreaManager()) {
            AreaInfo areaInfo = manager.getAreaInfo(row, col);
            if (areaInfo != null) {
                return areaInfo;
            }
        }
        return null;
    }

    @Override
    public String getDeleteSepar() {
        return DELETE_SEPAR;
    }

    @Override
    public boolean isHasFloat() {
        // Always false for this class, whatever setFloatOnRow stores.
        return false;
    }

    @Override
    public void setFloatOnRow(boolean floatOnRow) {
        this.floatOnRow = floatOnRow;
    }

    @Override
    public boolean isFloatOnRow() {
        return floatOnRow;
    }

    @Override
    public Integer getMetricRowIndex() {
        return metricRowIndex;
    }

    @Override
    public void setMetricRowIndex(Integer metricRowIndex) {
        this.metricRowIndex = metricRowIndex;
    }

    @Override
    public Integer getMetricColIndex() {
        return metricColIndex;
    }

    @Override
    public void setMetricColIndex(Integer metricColIndex) {
        this.metricColIndex = metricColIndex;
    }

    @Override
    public Long getProcessId() {
        return processId;
    }

    @Override
    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    @Override
    public String getProcessType() {
        return processType;
    }

    @Override
    public void setProcessType(String processType) {
        this.processType = processType;
    }

    @Override
    public Long getReportProcessId() {
        return reportProcessId;
    }

    @Override
    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    @Override
    public boolean getIsPreview() {
        return isPreview;
    }

    @Override
    public void setIsPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    @Override
    public boolean isNeedCheckPerm() {
        return needCheckPerm;
    }

    @Override
    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    @Override
    public String getVarFlagStr() {
        return varFlagStr;
    }

    @Override
    public void setVarFlagStr(String varFlagStr) {
        this.varFlagStr = varFlagStr;
    }
}
