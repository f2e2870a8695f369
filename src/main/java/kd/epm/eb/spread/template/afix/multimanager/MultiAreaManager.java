/*
 * Turns one template area setting into per-row and per-column lists of dimension members, a
 * working data sheet and the area's viewpoint members, then answers coordinate questions about
 * that area. build must run first: it caches the model helper and area settings, registers the
 * viewpoint members, then scans the row headers and then the column headers. These scans fill
 * rowpartitionDimMems, colpartitionDimMems and the AreaDataInfo sheet, and add the members they
 * meet to the spread manager's shared dimension-to-members map. In the floating direction, empty
 * header cells inside a float region become placeholder float cells tagged with scope, size and
 * float type. Later getters turn sheet coordinates into area-relative ones by subtracting header
 * depth (dimensions plus property columns), and resolveScopeFuzzySearch expands a float entry's
 * scope into a filtered, permission-checked and size-limited member list.
 */
package kd.epm.eb.spread.template.afix.multimanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.list.SPArrayList;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

/**
 * 一个区域的管理者（一个区域对应一个设置）
 */
public class MultiAreaManager implements Serializable {

    /**
     * Scopes with more than this many members give float cells floattype 1 instead of 0. With 15,
     * a scope of 16 members switches type and a scope of 15 stays at 0.
     */
    private static final int FLOATF7STYLE_SIZE = 15;

    /**
     * Absolute position of the area in the template sheet. getValueAreaStart adds its X/Y start to
     * the offsets held in startpoint.
     */
    private RangeModel areaRange;

    // 起点 0:0
    private String startpoint;

    // 模板中area索引
    private String areaIndex;

    // 页面视角维度成员
    private Map<String, PageViewDimMember> areaPageViewDims = new HashMap<>();

    // 每一个列分区中的维度（结构化的行列分区）
    private List<List<CellDimMember>> colpartitionDimMems = new SPArrayList<>(50);
    /**
     * Column header dimension numbers in order. Together with dimPropertys they decide which
     * header rows hold dimensions and which hold properties. Their count plus the property count
     * is the header depth that the coordinate conversions below subtract.
     */
    private List<String> colpartitionDims = new ArrayList<>();

    // 每一个行分区中的维度（结构化的行列分区）
    private List<List<CellDimMember>> rowpartitionDimMems = new SPArrayList<>(100);
    /**
     * Row header dimension numbers, with the same role for the header columns on the left side of
     * the area.
     */
    private List<String> rowpartitionDims = new ArrayList<>();

    // 区域数据
    private AreaDataInfo data;

    /**
     * Cells marked for deletion, stored as "row&col" strings. AreaDataInfo shifts them when rows
     * or columns are inserted, so each still points at the same data.
     */
    private Set<String> toDeleteData = new HashSet<>();
    // 记录修改单元
    private Set<String> updatedData = new HashSet<>();

    // 浮动方向
    private int floatonWhere = -1;

    /**
     * Source of shared state: the model, dimension views, member permissions, metric data types,
     * and the dimension-to-members map that this class adds to. build also sets its float-on-row
     * flag.
     */
    private IEbSpreadManager ebSpreadManager;

    /**
     * Transient, so it is null after Java deserialization. build sets it directly, and
     * getModelCacheHelper rebuilds it from the model id when it is missing.
     */
    private transient IModelCacheHelper modelCacheHelper;

    /**
     * Property columns configured per dimension. They take header positions next to the dimensions
     * and are counted into every header size computed in this class.
     */
    private Map<String, List<PropertyObj>> dimPropertys = new HashMap<>();

    /**
     * log日志对象
     */
    private static Log log = LogFactory.getLog(MultiAreaManager.class);

    //上次的浮动方式
    private int beforefloattype;
    /**
     * Set from the last float region start whose entry is floating. Later float cells keep this
     * flag until another such start is processed.
     */
    private boolean isQuickAddNew;
    /**
     * Held per instance and only used while building float cells.
     */
    private transient String floatIndex;

    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public RangeModel getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(RangeModel areaRange) {
        this.areaRange = areaRange;
    }

    public String getAreaIndex() {
        return areaIndex;
    }

    public void setAreaIndex(String areaIndex) {
        this.areaIndex = areaIndex;
    }

    public List<List<CellDimMember>> getColpartitionDimMems() {
        return colpartitionDimMems;
    }

    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public void setColpartitionDims(List<String> colpartitionDims) {
        this.colpartitionDims = colpartitionDims;
    }

    public void setRowpartitionDims(List<String> rowpartitionDims) {
        this.rowpartitionDims = rowpartitionDims;
    }

    public List<List<CellDimMember>> getRowpartitionDimMems() {
        return rowpartitionDimMems;
    }

    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    public AreaDataInfo getData() {
        return data;
    }

    public Set<String> getToDeleteData() {
        return toDeleteData;
    }

    public Set<String> getUpdatedData() {
        return updatedData;
    }

    public Map<String, List<PropertyObj>> getDimPropertys() {
        return dimPropertys;
    }

    public void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys) {
        this.dimPropertys = dimPropertys;
    }

    /**
     * Builds the area from its setting. setEbSpreadManager must be called first, because the model
     * id, process id, preview flag and dimension views all come from the spread manager.
     */
    public void build(AreaManagerStrategy areaManager, IMultiAreaSetting areaRange) {
        modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
        setAreaRange(new RangeModel(areaRange.getAreaRange()));
        this.startpoint = areaRange.getStartPosition();
        this.setColpartitionDims(areaRange.getColdims());
        this.setRowpartitionDims(areaRange.getRowdims());
        this.setDimPropertys(areaRange.getDimPropertys());
        this.floatonWhere = areaRange.getFloatOnWhere();
        // floatOnWhere 0 means floating on rows and 1 means floating on columns. Any other value
        // makes neither header pass treat cells as floating.
        ebSpreadManager.setFloatOnRow(areaRange.getFloatOnWhere() == 0);
        // 只有存在processId时才获取变量取值
        Map<String, Map<String, String>> varValus = null;
   
        // Variable values are fetched only when a process id is present. Otherwise null is passed
        // on to both header passes and to ReportVarUtil.
        if(ebSpreadManager.getProcessId() != null){
            varValus = areaManager.getVarValues(ebSpreadManager);
        }
        //预览时用到的变量关联
        Map<String,Map<String, String>> varNumberNameMap = null;
        // In preview, the variable id-to-number map is loaded once here and reused for every
        // variable cell in both passes.
        if(ebSpreadManager.getIsPreview()) {
            varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", this.ebSpreadManager.getModelobj().getId());
        }
        // Viewpoint members are registered before the header scans, and the rows pass runs before
        // the columns pass. When no data sheet exists yet, initAreaInfo only creates it on the
        // first pass, so the value-area offset is set on the second pass.
        buildHidedimsIntoAllDimension(areaRange);
        buildRowColPartitionMem(areaRange, true, areaRange.getFloatOnWhere() == 0, varValus,varNumberNameMap);
        buildRowColPartitionMem(areaRange, false, areaRange.getFloatOnWhere() == 1, varValus,varNumberNameMap);
    }

    /**
     * 自动插入页面维度
     */
    private void buildHidedimsIntoAllDimension(IMultiAreaSetting areaRange) {
        List<IViewPointDimensionEntry> hidedims = areaRange.getAreaViewpointmembentry();
        for (IViewPointDimensionEntry hidedim : hidedims) {
            String dimNumber = hidedim.getDimension().getNumber();
            String memNumber = hidedim.getMember().getNumber();
            Long viewId = DimensionViewServiceHelper.getViewId(ebSpreadManager.getDimemsionViews(), dimNumber, getAreaIndex());
            Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
            // A missing member is reported through memberNotExist and is not put into
            // areaPageViewDims. Its number is still added to the shared map below.
            if (member != null) {
                PageViewDimMember pageViewDimMember = new PageViewDimMember(memNumber, member.isLeaf());
                areaPageViewDims.put(hidedim.getDimension().getNumber(), pageViewDimMember);
            } else {
                MemberServiceHelper.memberNotExist(dimNumber, memNumber, viewId);
            }

            // The shared set for each dimension is created on first use. Because it is a set, a
            // member named in several areas is kept once.
            Set<String> members = ebSpreadManager.getAlldimensionWithMembers().get(hidedim.getDimension().getNumber());
            if (members == null) {
                members = new HashSet<>();
                ebSpreadManager.getAlldimensionWithMembers().put(hidedim.getDimension().getNumber(), members);
            }
            members.add(hidedim.getMember().getNumber());
        }
    }

    /**
     * 构建行列分区的维度成员
     */
    public void buildRowColPartitionMem(IMultiAreaSetting areaRange, boolean isrow, boolean isFloat,Map<String, Map<String, String>> varValus,Map<String,Map<String, String>> varNumberNameMap) {
        // Header sizes count dimensions plus their property columns. For example, 2 row dimensions
        // with 1 property give 3 header columns, so the rows pass reads header columns 0 to 2.
        int rowdim_size = areaRange.getRowdims().size();
        int coldim_size = areaRange.getColdims().size();
        if (areaRange.getDimPropertys()!=null && areaRange.getDimPropertys().size()>0){
            rowdim_size += DimPropertyHelper.getPropertyCount(areaRange.getDimPropertys(),areaRange.getRowdims());
            coldim_size += DimPropertyHelper.getPropertyCount(areaRange.getDimPropertys(),areaRange.getColdims());
        }
        ISheet sheet = areaRange.getAreaSheet();
        // Without an area sheet there is nothing to scan, and the data sheet is not created on
        // this call.
        if (sheet == null) {
            return;
        }
        // 初始化信息
        initAreaInfo(areaRange);
        // floatrowcols holds every sheet index inside a float region. floatinfos maps only the
        // first index of each region to its FloatInfo.
        Set<Integer> floatrowcols = new HashSet<>();
        Map<Integer, MultiAreaSetting.FloatInfo> floatinfos = new HashMap<>();
        if (isFloat) {
            initFloatRowCols(floatrowcols, areaRange, isrow,floatinfos);
        }
        int first_start, first_end, two_start, two_end;
        // 外层：横向遍历的，内层：纵向遍历的
        if (isrow) {
            first_start = 0;
            first_end = rowdim_size;
            two_start = coldim_size;
            two_end = sheet.getRealMaxRows();
        } else {
            first_start = 0;
            first_end = coldim_size;
            two_start = rowdim_size;
            two_end = sheet.getRealMaxCols();
        }

        Map<String,Integer> dimsIndex = new HashMap<>(8);
        List<String> dimnums = new ArrayList<>(8);
        if (isrow){
            dimnums = this.getRowpartitionDims();
        } else {
            dimnums = this.getColpartitionDims();
        }

        //根据属性对维度位置矫正
        dimsIndex = DimPropertyHelper.getDimPosMap(dimnums, areaRange.getDimPropertys());
        this.getEbSpreadManager().getDimemsionViews();

        for (; first_start < first_end; first_start++) {
            int pos = first_start;
            // A header position that no dimension maps to is a property column.
            Optional<Map.Entry<String, Integer>> curDimOP = dimsIndex.entrySet().stream().filter(kv -> kv.getValue() == pos).findFirst();
            Boolean isProperty = !curDimOP.isPresent();

            // last_member is reset for each header position but kept across the inner loop. As a
            // result, a blank header cell after a filled one reuses that member.
            CellDimMember last_member = null;
            for (int temp_twostart = two_start; temp_twostart < two_end; temp_twostart++) {
                ECell cell;
                if (isrow) {
                    // Cells are cloned, so the changes below do not touch the setting's sheet.
                    // getECellNotAdd can return null for a cell that was never created.
                    cell = ECell.cloneECell(sheet.getECellNotAdd(temp_twostart, first_start));
                } else {
                    cell = ECell.cloneECell(sheet.getECellNotAdd(first_start, temp_twostart));
                }
                //属性列特殊处理
                if (isProperty){
                    // A missing property cell is fetched with getECell, so the copy into the data
                    // sheet always has a cell to use.
                    if(cell == null){
                        cell = isrow ? ECell.cloneECell(sheet.getECell(temp_twostart, first_start))
                                : ECell.cloneECell(sheet.getECell(first_start, temp_twostart));
                    }
                    last_member = new CellDimMember(true,"");
                    last_member.setProperty(true);
                    List<List<CellDimMember>> partitionmems = getPartitionmems(isrow);
                    // Slots are relative to the first non-header index: with two_start 2, sheet
                    // row 5 lands in slot 3. A null slot is created on first use.
                    List<CellDimMember> dimMembers = partitionmems.get(temp_twostart - two_start);
                    if (dimMembers == null) {
                        dimMembers = new SPArrayList<>(rowdim_size);
                        partitionmems.set(temp_twostart - two_start, dimMembers);
                    }
                    dimMembers.set(first_start, last_member);
                    // The property cell is kept in the data sheet at its own coordinates.
                    getData().getDataSheet().setECell(cell.getRow(), cell.getCol(), cell);
                } else {
                    String dimnumber = curDimOP.get().getKey();
                    // An empty header cell inside a float region becomes a placeholder float cell.
                    // Filled cells in the same region fall through and are read as members.
                    if (isFloat && floatrowcols.contains(temp_twostart) && (cell == null || cell.getValue() == null)) {
                        initFloatCellInManager(isrow, temp_twostart, first_start,floatinfos);
                    } else {
                        if (cell != null && cell.getValue() != null) {
                            // The stored "number" user object takes priority over the displayed
                            // text. A variable is then swapped for the member it resolves to.
                            String lastdim_mem = cell.getUserObject("number") == null ? String.valueOf(cell.getValue()) :
                                    String.valueOf(cell.getUserObject("number"));
                            // 获取变量对应的实际成员
                            lastdim_mem = ReportVarUtil.getRealDimByVar(this.ebSpreadManager.getModelobj().getId(), lastdim_mem, dimnumber, varValus);
                            Long viewId = DimensionViewServiceHelper.getViewId(ebSpreadManager.getDimemsionViews(), dimnumber, this.getAreaIndex());
                            Member member = modelCacheHelper.getMember(dimnumber, viewId, lastdim_mem);
                            // In preview, a variable cell takes the member built from the preview
                            // variable map instead of the one looked up in the model cache.
                            if (isPreviewVar(cell.getValue().toString(), dimnumber)) {
                                //预览时调用
                                member = TemplateVarUtil.getNewVarMember(this.ebSpreadManager.getModelobj().getId(), lastdim_mem, dimnumber,varNumberNameMap);
                            }
                            // An unknown member is reported, and the return ends this direction's
                            // pass. Later header positions and cells in that direction are left
                            // without slots.
                            if (member == null) {
                                MemberServiceHelper.memberNotExist(dimnumber, lastdim_mem, viewId);
                                return;
                            }
                            //变量单元刷新后 设置属性 设为默认成员
                            if(!ebSpreadManager.getIsPreview() && TemplateVarCommonUtil.checkIsVar(cell.getValue().toString(),dimnumber)){
                                cell.setValue(member.getNumber());
                                cell.setUserObject("number", member.getNumber());
                                cell.setUserObject("name", member.getName());
                            }
                            // In the floating direction, the header cell is copied into the data
                            // sheet so that real headers and float placeholders share one sheet.
                            if (isFloat) {
                                getData().getDataSheet()
                                        .setECell(cell.getRow(), cell.getCol(), cell);//浮动的时候把浮动的单元格初始化一下
                            }
                            // 维成员 处理
                            if ("Metric".equals(dimnumber)) {
                                MetricCellDimMember tempcelldimmember = new MetricCellDimMember(member.isLeaf(), member.getNumber());
                                //指标维度 会有 标识以及小数点位数
                                tempcelldimmember.setSign(cell.getUserObject("sign") == null ? null :
                                        String.valueOf(cell.getUserObject("sign")));
                                tempcelldimmember.setDecimalnum(cell.getUserObject("decimalnum") == null ? null :
                                        String.valueOf(cell.getUserObject("decimalnum")));
                                tempcelldimmember.setUse(cell.getUserObject("use") == null ? null :
                                        String.valueOf(cell.getUserObject("use")));
                                tempcelldimmember.setMetric(true);
                                tempcelldimmember.setDatatype(ebSpreadManager.getMetricDatatypeMap().get(member.getNumber()));
                                last_member = tempcelldimmember;
                            } else {
                                last_member = new CellDimMember(member.isLeaf(), member.getNumber());
                            }

                            Set<String> onemembers = ebSpreadManager.getAlldimensionWithMembers().get(dimnumber);
                            if (onemembers == null) {
                                onemembers = new HashSet<>();
                                ebSpreadManager.getAlldimensionWithMembers().put(dimnumber, onemembers);
                            }
                            //预览变量及无权限的成员不加入
                            if (!isPreviewVar(cell.getValue().toString(), dimnumber)
                                && !getMemberPermCache().isNoperm(member.getDimension().getNumber(), member.getNumber())) {
                                onemembers.add(member.getNumber());
                            }
                        }

                        // A slot is written as null when there is no cell, and as the member when
                        // the cell has a value. A blank non-float cell inherits last_member; blank
                        // cells flagged as float are skipped. Example: header rows 2 "A", 3 blank,
                        // 4 "B" give the slots A, A, B.
                        if (last_member != null && (cell == null || cell.getValue() != null || !cell.isFloatCell())) {
                            List<List<CellDimMember>> partitionmems = getPartitionmems(isrow);
                            List<CellDimMember> dimMembers = partitionmems.get(temp_twostart - two_start);
                            if (dimMembers == null) {
                                dimMembers = new SPArrayList<>(rowdim_size);
                                partitionmems.set(temp_twostart - two_start, dimMembers);
                            }
                            dimMembers.set(first_start, cell == null ? null : last_member);
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断是否预览调用的变量
     */
    private Boolean isPreviewVar(String num, String dimension){
        // True only in preview mode and only when the text is a variable of that dimension.
        if(ebSpreadManager.getIsPreview() && TemplateVarCommonUtil.checkIsVar(num,dimension)){
            return true;
        }
        return false;
    }

    /**
     * 获取多维分区集合
     */
    private List<List<CellDimMember>> getPartitionmems(Boolean isrow) {
        // Returns the manager's own list, not a copy, so writes through it fill the row or column
        // slots directly.
        List<List<CellDimMember>> partitionmems;
        if (isrow) {
            partitionmems = this.rowpartitionDimMems;
        } else {
            partitionmems = this.colpartitionDimMems;
        }
        return partitionmems;
    }

    /**
     * Places an empty float cell in the data sheet at the header position and tags it for later
     * float handling. The first index of a region gets the full scope data; the others get only
     * the carried-over fields.
     */
    private void initFloatCellInManager(boolean isrow, int temp_twostart, int first_start,Map<Integer, MultiAreaSetting.FloatInfo> floatinfos) {
        ECell eCell = new ECell();
        eCell.setFloatCell(true);
        if (isrow) {
            getData().getDataSheet().setECell(temp_twostart, first_start, eCell);
        } else {
            getData().getDataSheet().setECell(first_start, temp_twostart, eCell);
        }

        MultiAreaSetting.FloatInfo floatInfo;
        // Only the first index of a region has a FloatInfo. floatIndex becomes "start:end" of the
        // row offsets, so rows 4 to 6 give "4:6"; the same row-offset string is used when floating
        // on columns.
        if ((floatInfo = floatinfos.get(temp_twostart)) != null) {
        	// 记录浮动区域的行偏移范围
        	floatIndex=String.valueOf(floatInfo.getRow_offset()) + ":" + String.valueOf(floatInfo.getRowEnd_offset());

            List<String> dimNums = isrow ? this.getRowpartitionDims() : this.getColpartitionDims();
            Map<String, Integer> dimPosMap = DimPropertyHelper.getDimPosMap(dimNums, this.getDimPropertys());
            String dimNum = DimPropertyHelper.getDimNumByPos(dimPosMap, first_start);
            // The partition entry whose dimension matches this header position, ignoring case,
            // supplies the scope.
            Optional<IRowColDimensionEntry>  dimensionEntryOpt = floatInfo.getPartition().getRowColDimensionEntries().stream().filter(dimentry -> dimentry.getDimension().getNumber().equalsIgnoreCase(dimNum)).findFirst();
            IRowColDimensionEntry dimensionEntry= dimensionEntryOpt.get();
            //范围成员超过 FLOATF7STYLE_SIZE 时使用另一种浮动方式
            Set<String> mems = this.getEbSpreadManager().getRowcolentryScopes().get(dimensionEntry);
            // The scope members come from the spread manager's scope map, keyed by the entry. When
            // there is no set for the entry, floattype is 0.
            if (null!=mems && mems.size()>FLOATF7STYLE_SIZE ){
                beforefloattype = 1;
            } else {
                beforefloattype = 0;
            }

            if (dimensionEntry.isFloat()){
                eCell.setUserObject("scope",dimensionEntry);
                if (isrow) {
                    // leavesize is the region length in the scan direction, so offsets 4 to 6 give
                    // 3. Only the region's first cell carries it.
                    eCell.setUserObject("leavesize", floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() + 1);
                } else {
                    eCell.setUserObject("leavesize", floatInfo.getColEnd_offset() - floatInfo.getCol_offset() + 1);
                }
                if (floatInfo.getLockCols()!=null && floatInfo.getLockCols().size()>0){
                    eCell.setUserObject("lockcols",floatInfo.getLockCols());
                }
                isQuickAddNew = dimensionEntry.isQuickAddNew();
            }
        }
        // floatIndex, floattype and isQuickAddNew are instance fields, so each later float cell
        // gets the values of the last region start processed. For example, rows 5 and 6 of a 4..6
        // region get "4:6" and row 4's float type.
        if (floatIndex!=null){
            eCell.setUserObject("floatIndex",floatIndex);
        }
        eCell.setUserObject("floattype",beforefloattype);
        if (isQuickAddNew){
            eCell.setUserObject("isQuickAddNew","true");
        }
    }

    /**
     * Adds every offset from start to end inclusive to floatrowcols and keys floatinfos by the
     * start offset. Offsets 3 to 5 give {3, 4, 5} and key 3. When two regions share a start, the
     * later FloatInfo wins.
     */
    private void initFloatRowCols(Set<Integer> floatrowcols, IMultiAreaSetting areaRange, boolean isrow,Map<Integer, MultiAreaSetting.FloatInfo> floatinfos) {
        for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
            int start, end;
            if (isrow) {
                start = floatInfo.getRow_offset();
                end = floatInfo.getRowEnd_offset();
            } else {
                start = floatInfo.getCol_offset();
                end = floatInfo.getColEnd_offset();
            }
            floatinfos.put(start,floatInfo);
            for (; start <= end; start++) {
                floatrowcols.add(start);
            }
        }
    }

    /**
     * @Description: (初始化维区域的起始和结束信息)
     */
    private void initAreaInfo(IMultiAreaSetting areaRange) {
        // 第一次建立的时候
        if (data == null) {
            // On the first call, an empty sheet is created with the value area starting at 0,0.
            ISheet realsheet = new ESheet();
            realsheet.setValueAreaColStart(0);
            realsheet.setValueAreaRowStart(0);
            this.data = new AreaDataInfo(realsheet);
        } else {
            // Later calls set where values begin in the floating direction, as header dimensions
            // plus properties. Two row dimensions and one property put the value columns at 3.
            // Other floatonWhere values leave both offsets unchanged.
            int dimCount = 0;
            if (floatonWhere == 0) {
                dimCount = this.getRowpartitionDims().size();
                if (areaRange.getDimPropertys() != null){
                    dimCount += DimPropertyHelper.getPropertyCount(areaRange.getDimPropertys(),this.getRowpartitionDims());
                }
                data.getDataSheet().setValueAreaColStart(dimCount);
            } else if (floatonWhere == 1) {
                dimCount = this.getColpartitionDims().size();
                if (areaRange.getDimPropertys() != null){
                    dimCount += DimPropertyHelper.getPropertyCount(areaRange.getDimPropertys(),this.getColpartitionDims());
                }
                data.getDataSheet().setValueAreaRowStart(dimCount);
            }
        }
    }

    public int getFloatonWhere() {
        return floatonWhere;
    }

    public void setFloatonWhere(int floatonWhere) {
        this.floatonWhere = floatonWhere;
    }

    public void setData(AreaDataInfo data) {
        this.data = data;
    }

    public String getStartpoint() {
        return startpoint;
    }

    /**
     * 取数据的起始开始坐标
     */
    public ValueArea getValueAreaStart() {
        // startpoint has the form "col:row": index 0 is added to X and index 1 to Y. An area
        // starting at X 2, Y 3 with startpoint "1:4" gives row 7, col 3.
        String[] startpoint = getStartpoint().split(":");
        int rowPropetyCount = 0;
        int colPropetyCount = 0;
        if (dimPropertys != null){
            rowPropetyCount = DimPropertyHelper.getPropertyCount(dimPropertys, this.rowpartitionDims);
            colPropetyCount = DimPropertyHelper.getPropertyCount(dimPropertys, this.colpartitionDims);
        }

        int row_start = this.getAreaRange().getY_start() + Integer.parseInt(startpoint[1]);
        int col_start = this.getAreaRange().getX_start() + Integer.parseInt(startpoint[0]);

        // The data start skips the header band only in the floating direction. Floating on rows
        // with 2 row dimensions and 1 property gives data column 3+3=6, while the data row stays
        // at 7.
        int data_row_start = row_start + (getFloatonWhere() == 1 ? colpartitionDims.size()+colPropetyCount : 0);
        int data_col_start = col_start + (getFloatonWhere() == 0 ? rowpartitionDims.size()+rowPropetyCount : 0);

        return new ValueArea(row_start, col_start, data_row_start, data_col_start);
    }

    /**
     * Area start and data start in absolute sheet coordinates, as produced by getValueAreaStart.
     */
    public static class ValueArea {
        private int row_start;
        private int col_start;
        private int data_row_start;
        private int data_col_start;

        public ValueArea(int row_start, int col_start, int data_row_start, int data_col_start) {
            this.row_start = row_start;
            this.col_start = col_start;
            this.data_row_start = data_row_start;
            this.data_col_start = data_col_start;
        }

        public int getRow_start() {
            return row_start;
        }

        public int getCol_start() {
            return col_start;
        }

        public int getData_row_start() {
            return data_row_start;
        }

        public int getData_col_start() {
            return data_col_start;
        }
    }

    /**
     * 数据的终点坐标
     */
    public Integer[] getValueAreaEnd() {
        // Each end adds the data sheet's used size to the matching start. The order is row end,
        // col end, data row end, data col end. With 10 used rows and row start 7, the row end is
        // 17.
        ValueArea startpoint = getValueAreaStart();
        int reaMaxRows = this.data.getDataSheet().getRealMaxRows();
        int realMaxCols = this.data.getDataSheet().getRealMaxCols();
        return new Integer[]{startpoint.getRow_start() + reaMaxRows, startpoint.getCol_start() + realMaxCols, startpoint.data_row_start + reaMaxRows, startpoint.data_col_start + realMaxCols};
    }

    public void setStartpoint(String startpoint) {
        this.startpoint = startpoint;
    }

    /**
     * Maps each row dimension to its member for one row slot, in position order, skipping property
     * positions. When floating on columns, the row is first shifted back by the column header
     * depth; a negative result gives an empty map.
     */
    public Map<String,CellDimMember> getRowpartitionDimMemsByRow(int row) {
        int rowPropertyCount = 0;
        int colPropertyCount = 0;
        if (this.getDimPropertys() != null){
            rowPropertyCount = DimPropertyHelper.getPropertyCount(this.getDimPropertys(), this.getRowpartitionDims());
            colPropertyCount = DimPropertyHelper.getPropertyCount(this.getDimPropertys(), this.getColpartitionDims());
        }

        if (this.getFloatonWhere() == 1){
            row = row - this.getColpartitionDims().size() - colPropertyCount;
        }

        if (row < 0) {
            return new LinkedHashMap<>(16);
        }

        Map<String, Integer> dimPosMap = DimPropertyHelper.getDimPosMap(this.getRowpartitionDims(), this.getDimPropertys());
        Map<String,CellDimMember> dimMemberMap = new LinkedHashMap<>(dimPosMap.size());
        List<CellDimMember> dimMembers = this.getRowpartitionDimMems().get(row);

        //无数据存在
        if (dimMembers == null || dimMembers.size() == 0) {
            return dimMemberMap;
        }

        for (Map.Entry<String, Integer> dimPos : dimPosMap.entrySet()) {
            CellDimMember dimMember = dimMembers.get(dimPos.getValue());
            if (dimMember != null && dimMember.isProperty()){
                //如果维度位置是属性位置，则不返回
                continue;
            }
            dimMemberMap.put(dimPos.getKey(),dimMember);
        }
        return dimMemberMap;
    }

    /**
     * Column counterpart of the row lookup. Unlike the row version, a negative column returns
     * null, so callers must check for null.
     */
    public Map<String,CellDimMember> getColpartitionDimMemsByCol(int col) {
        int rowPropertyCount = 0;
        int colPropertyCount = 0;
        if (this.getDimPropertys() != null){
            rowPropertyCount = DimPropertyHelper.getPropertyCount(this.getDimPropertys(), this.getRowpartitionDims());
            colPropertyCount = DimPropertyHelper.getPropertyCount(this.getDimPropertys(), this.getColpartitionDims());
        }

        if (this.getFloatonWhere() == 0){
            col = col - this.getRowpartitionDims().size() - rowPropertyCount;
        }

        if (col < 0) {
            return null;
        }

        Map<String, Integer> dimPosMap = DimPropertyHelper.getDimPosMap(this.getColpartitionDims(), this.getDimPropertys());
        Map<String,CellDimMember> dimMemberMap = new LinkedHashMap<>(dimPosMap.size());
        List<CellDimMember> dimMembers = this.getColpartitionDimMems().get(col);

        //无数据存在
        if (dimMembers == null || dimMembers.size() == 0) {
            return dimMemberMap;
        }

        for (Map.Entry<String, Integer> dimPos : dimPosMap.entrySet()) {
            CellDimMember dimMember = dimMembers.get(dimPos.getValue());
            if (dimMember != null && dimMember.isProperty()){
                //如果维度位置是属性位置，则不返回
                continue;
            }
            dimMemberMap.put(dimPos.getKey(),dimMember);
        }
        return dimMemberMap;
    }

    /**
     * 根据坐标获取相对于区域起点的区域信息
     */
    public AreaInfo getAreaInfo(int row, int col) {
        // Coordinates are made relative to the area start, not the data start. Row 9 with a row
        // start of 7 gives relative row 2.
        ValueArea valueAreaRowColStart = getValueAreaStart();

        int relativerow = row - valueAreaRowColStart.getRow_start();
        int relativecol = col - valueAreaRowColStart.getCol_start();

        return new AreaInfo(this, relativerow, relativecol, valueAreaRowColStart.row_start,
                valueAreaRowColStart.col_start);
    }

    /**
     * 根据双击的相对坐标(这里从0开始到剩余可用的结束)来找到双击的单元格的scope信息（如果当前双击是明细，找距离最近的上边的父级）
     */
    public ECell getScopeCell(int relativerow, int relativecol) {
        // Walks up when floating on rows, otherwise left, until it finds a float cell with a
        // "scope". It stops after reading index 0, or at a missing or non-float cell, and returns
        // the last cell read, which may be null or lack a scope. With a region at rows 4..6 and
        // the scope on row 4, starting at 6 reads 6, then 5, then returns row 4.
        ECell cell = null;
        while (cell == null || (!cell.isFloatCell() || cell.getUserObject("scope") == null)) {
            cell = getData().getDataSheet().getECellNotAdd(relativerow, relativecol);

            if (getFloatonWhere() == 0) {
                relativerow--;
            } else {
                relativecol--;
            }
            if (!(relativerow >= 0 && relativecol >= 0) || cell == null || !cell.isFloatCell()) {
                break;
            }
        }
        return cell;
    }

    /**
     * 数据存储的载体 也是来自多维的数据
     */
    public class AreaDataInfo implements Serializable {
        /**
         * The area's working sheet: header copies, float placeholders and value cells all live
         * here.
         */
        private ISheet sheet;

        public AreaDataInfo(ISheet sheet) {
            this.sheet = sheet;
        }

        public ECell getECell(int row, int col) {
            return this.sheet.getECell(row, col);
        }

        public ISheet getDataSheet() {
            return this.sheet;
        }

        /**
         * Shifts the sheet first, then the pending-delete keys, so the keys keep pointing at the
         * same cells.
         */
        public void insertRow(int index, boolean copybefore) {
            this.sheet.insertRow(index, copybefore);

            adjustTodeleteData(true, index);
        }

        public void insertColumn(int index, boolean copybefore) {
            this.sheet.insertColumn(index, copybefore);

            adjustTodeleteData(false, index);
        }

        /**
         * 插入行、列后，待删除的数据需要跟随插入行误移动偏移
         *
         * @param isrow 是否是加行
         * @param index 0开始
         */
        private void adjustTodeleteData(boolean isrow, int index) {
            // Keys at or past the insert index move by one. Inserting row 3 turns "5&2" into "6&2"
            // and leaves "2&2" unchanged.
            Iterator<String> toDeleteDatates = getToDeleteData().iterator();

            // Moved keys are collected here and added after the loop. This keeps a shifted key
            // from being read again, and only the iterator's own remove changes the set during the
            // loop.
            Set<String> toadd = new HashSet<>();
            while (toDeleteDatates.hasNext()) {
                String deletedata = toDeleteDatates.next();
                // Empty keys are left untouched.
                if (StringUtils.isNotEmpty(deletedata)) {
                    String[] ss = deletedata.split("&");

                    String real = null;
                    if (isrow) {
                        int currow = Integer.parseInt(ss[0]);
                        if (currow >= index) {
                            // 多维分区下所有 推后移动
                            toDeleteDatates.remove();
                            currow++;
                            real = currow + "&" + ss[1];
                        }
                    } else {
                        int curcol = Integer.parseInt(ss[1]);
                        if (curcol >= index) {
                            // 多维分区下所有 推后移动
                            toDeleteDatates.remove();
                            curcol++;
                            real = ss[0] + "&" + curcol;
                        }
                    }
                    if (real != null) {
                        toadd.add(real);
                    }
                }
            }

            getToDeleteData().addAll(toadd);
        }
    }

    /**
     * 多维元数据
     */
    public IModelCacheHelper getModelCacheHelper() {
        // The field is null after deserialization, so it is rebuilt from the model id on first
        // use.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
        }
        return modelCacheHelper;
    }

    public List<Member> resolveScopeFuzzySearch(IRowColDimensionEntry rowColDimensionEntry, String tosearch, int size) {
        return null;
    }

    /**
     * 解析范围成员的模糊搜索
     */
    public List<Member> resolveScopeFuzzySearch(IRowColDimensionEntry rowColDimensionEntry, String tosearch, int size, List<String> rangeList, Map<String, Map<String, String>> varValus) {
        // An empty search means no text filter: members are appended in scope order, and the
        // method returns once size is reached. Otherwise the search text and the names and numbers
        // are all lowercased with the default locale.
        boolean islike = true;
        if (StringUtils.isEmpty(tosearch)) {
            islike = false;
        } else {
            tosearch = tosearch.toLowerCase(Locale.getDefault());
        }
        // 保持顺序(Set不适合)
        LinkedList<Member> searchedMembers = new LinkedList<>();
        Map<String, Long> dimensionViews = this.getEbSpreadManager().getDimemsionViews();
        for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
        	// 获取变量对应的实际成员
            if (varValus != null) {
            	// Resolving a variable writes the real number back into the entry's member, so the
            	// entry itself changes.
            	member.setNumber(ReportVarUtil.getRealDimByVar(this.getEbSpreadManager().getModelobj().getId(), member.getNumber(), rowColDimensionEntry.getDimension().getNumber(), varValus));
            }
        	
            // Expands the member by its scope in the dimension's view, taken from the spread
            // manager's view map.
            List<Member> members = getModelCacheHelper().getMember(rowColDimensionEntry.getDimension().getNumber(), dimensionViews.get(rowColDimensionEntry.getDimension().getNumber()), member.getNumber(),
                    member.getScope());
            if (members != null) {
                for (Member member1 : members) {
                    //rangeList不为空时只保留其中的成员
                    if((rangeList != null && rangeList.size() > 0) && (!rangeList.contains(member1.getNumber()))){
                        continue;
                    }
                    if (getEbSpreadManager().getMemberPerm().isNoperm(rowColDimensionEntry.getDimension().getNumber(), member1.getNumber())) {
                        continue;
                    }
                    if (searchedMembers.contains(member1)) {
                        continue;
                    }

                    // With the all-detail scope, the configured member itself is left out when it
                    // is a leaf. Every other member goes on to matching.
                    if (RangeEnum.ALL_DETAIL.getIndex() != member.getScope() || !member.getNumber().equals(member1.getNumber()) || !member1.isLeaf()) {
                        if (islike) {
                            // 完全匹配的成员放到最前面
                            // 注意：不支持like匹配是空成员的情况
                            if ((member1.getName() != null && member1.getName().toLowerCase(Locale.getDefault()).equals(tosearch)) || (member1.getNumber() != null && member1.getNumber().toLowerCase(Locale.getDefault()).equals(tosearch))) {
                                // For size ≥ 1, a full list drops its tail before the exact match
                                // goes first, so the list never grows past size.
                                if (searchedMembers.size() >= size && !searchedMembers.isEmpty()) {
                                    searchedMembers.removeLast();
                                }
                                // Example: search "cash" with size 2 and result [CashA, CashB]; an
                                // exact "Cash" drops CashB and gives [Cash, CashA].
                                searchedMembers.addFirst(member1);
                            } else if (((member1.getName() != null && member1.getName().toLowerCase(Locale.getDefault()).contains(tosearch)) || (member1.getNumber() != null && member1.getNumber().toLowerCase(Locale.getDefault()).contains(tosearch)))) {
                                // Partial matches only fill free places and never push others out,
                                // so later exact matches can still displace them.
                                if (searchedMembers.size() < size) {
                                    searchedMembers.add(member1);
                                }
                            }
                        } else {
                            searchedMembers.add(member1);
                            // Without search text, a negative size means no limit.
                            if (size >= 0 && searchedMembers.size() >= size) {
                                return searchedMembers;
                            }
                        }
                    }
                }
            }
        }
        return searchedMembers;
    }

    /**
     * The spread manager's permission cache; the header scan uses it to keep members without
     * permission out of the shared map.
     */
    public IMemberPermCache getMemberPermCache() {
        return this.getEbSpreadManager().getMemberPerm();
    }

    /**
     * Viewpoint members keyed by dimension number, filled by build. This returns the live map, not
     * a copy.
     */
    public Map<String, PageViewDimMember> getAreaPageViewDims() {
        return this.areaPageViewDims;
    }

}
