/*
 * Edits the floating blocks of one area of a fixed budget template in a dialog. Each entry-grid
 * row is one block, holding its sheet range, row count, range type, a top-item filter flag and one
 * text column per dimension on the floating side. On new data, the area's float infos are expanded
 * into a BatchMembEntity with one member array per grid row, indexed like the dimN columns, and
 * kept Base64-serialized under the page-cache key "entitymodel". The add, delete, move and
 * member-pick handlers each change that entity in step with the grid and cache it again. Member
 * picks go out through a range F7 dialog and come back in closedCallBack. On confirm, validate
 * checks ranges and members, then sync rebuilds the float infos and sheet cells and returns them
 * to the parent view.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.BatchMembEntity;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Also handles entry-grid cell clicks, so a click on a floatrange or dimN cell reaches cellClick.
 * The instance fields below only hold values for the current call; the state that must outlast a
 * call lives in the page caches.
 */
public class BgFloatSettingPlugin extends AbstractFormPlugin implements CellClickListener {
    private static final String BGTEMPLATE_INFO = "bgtemplate_info";
    private static final String TEMPLATE_MODEL = "TemplateModel";
    private static final String AREASETTING = "areaSetting";
    private static final String ENTRYENTITY = "entryentity";
    private static final String FLOATSIZE = "floatsize";
    private static final String FLOATRANGE = "floatrange";
    private static final String RANGETYPE = "rangetype";
    private static final String FILTERTOPITEMS = "filtertopitems";
    /**
     * Filled lazily by getTemplateModel from the parent page cache or the show parameters.
     */
    private ITemplateModel templateModel;
    /**
     * Filled lazily by getAreaSetting; sync and the dimension setup read it rather than the grid's
     * own copy.
     */
    private IMultiAreaSetting areaSetting;
    /**
     * Result of the dimension query in getRankDim, kept so the query runs at most once per
     * instance.
     */
    private DynamicObjectCollection rowColDimObjs = null;
    /**
     * In-memory copy of the page-cache "entitymodel" entry; handlers that change it must call
     * cacheBatMembEntityModel so the cached copy matches.
     */
    private BatchMembEntity entityModel = null;
    /**
     * Maps a dimension number to the key of its grid text field ("dim0", "dim1", ...), as built in
     * initRCMembEntry.
     */
    private Map<String, String> fieldKeys = null;
    /**
     * Grows as getMembersProperties queries members, so a member's custom properties are fetched
     * from the service only once.
     */
    private Map<String, List<PropertyObj>> memberProperties = new LinkedHashMap<String, List<PropertyObj>>(16);
    /**
     * Page-cache key under which beforeItemClick stores the clicked toolbar item for the following
     * afterAddRow.
     */
    private static final String ITEM_KEY = "itemKey";
    /**
     * Toolbar item key that gives a new row range type "0" (detail and summary); any other item
     * gives "1" (summary only).
     */
    private static final String ADDFLOATPARTITION = "addfloatpartition";

    /**
     * 先注册监听事件
     *
     * @param e
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbaraprowpartion");
        this.addClickListeners("btn_confirm", "btn_cancel");
        // The grid forwards cell clicks only to registered listeners, so without this cellClick
        // never runs for floatrange or dimN cells.
        EntryGrid cg = this.getControl("entryentity");
        cg.addCellClickListener(this);
    }

    /**
     * 新增数据时
     *
     * @param e
     */
    public void afterCreateNewData(EventObject e) {
        // The model id has to go into the page cache before anything else, because getModelId
        // reads only that cache and returns 0 while the entry is missing.
        String area = (String) this.getView().getFormShowParameter().getCustomParam("area");
        // modelId 初始化
        this.getPageCache().put("modelId", String.valueOf(this.getTemplateModel().getModelId()));
        // initRCMembEntry runs first because loadEntry reads the entity model and field keys that
        // it caches. Without an area parameter, the grid stays empty and no entity model is
        // cached.
        if (StringUtils.isNotEmpty(area)) {
            // 初始化成员数据实体
            this.initRCMembEntry();

            // 新增时，要从模型重新复制一个
            IMultiAreaSetting areaSetting = getTemplateModel().getAreaRangeByArea(area);
            // Keeps a Base64 copy of this area's setting in the dialog's own page cache.
            getPageCache().put(AREASETTING, SerializationUtils.serializeToBase64(areaSetting));
            List<FloatInfo> floatInfos = areaSetting.getFloatInfos();
            this.loadEntry(floatInfos);
        }
    }

    /**
     * load数据
     */
    private void loadEntry(List<FloatInfo> floatInfos) {
        // A missing or empty float list leaves the grid empty. The entity model cached by
        // initRCMembEntry then has dimensions but no member rows.
        if (floatInfos == null || floatInfos.isEmpty()) {
            return;
        }
        // 加载浮动区域卡片
        IDataModel dataModel = this.getModel();
        // All rows are created in one batch, so grid row i, floatInfos[i] and memberRows[i] share
        // the same index in the loop below.
        dataModel.batchCreateNewEntryRow(ENTRYENTITY, floatInfos.size());

        int floatSize = 0;

        // 初始化成员数据实体
        BatchMembEntity batchMembEntity = this.sync(this.getAreaSetting(), this.getBatMembEntityModel());
        // sync appends one member array per float info, in float-info order, so memberRows.get(i)
        // belongs to grid row i.
        List<RowColDimMember[]> memberRows = batchMembEntity.getMemberRows();
        List<IDimension> dimensions = batchMembEntity.getDimensions();
        fieldKeys = this.getFieldKeys();

        for (int i = 0; i < floatInfos.size(); i++) {
            FloatInfo floatInfo = floatInfos.get(i);
            // Rows are counted inclusively: row_offset 2 and rowEnd_offset 4 give a size of 3.
            floatSize = floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() + 1;
            RowColDimMember[] members = memberRows.get(i);

            // 浮动大小
            dataModel.setValue(FLOATSIZE, floatSize, i);
            // 浮动区域
            dataModel.setValue(FLOATRANGE, getFloatRange(this.getAreaSetting(), floatInfo), i);

            // 范围类型
            dataModel.setValue(RANGETYPE, floatInfo.getRangeType(), i);
            // 筛选上级项
            if (floatInfo.getRangeType() != 1) {
                // Filtering top items only applies to range type 1 (summary only); for any other
                // type the flag is forced off and its cell is locked.
                dataModel.setValue(FILTERTOPITEMS, false, i);
                this.getView().setEnable(false, i, FILTERTOPITEMS);
            } else {
                dataModel.setValue(FILTERTOPITEMS, floatInfo.isFilterTopItems(), i);
                this.getView().setEnable(true, i, FILTERTOPITEMS);
            }

            // A null slot means the partition has no entry for that dimension, so its text field
            // stays blank.
            for (int j = 0; j < members.length; j++) {
                if (members[j] == null) {
                    continue;
                }
                // fieldKeys turns the dimension number into its dimN field. A null backKey makes
                // getMembShowInfo list member names and scopes directly.
                dataModel.setValue(fieldKeys.get(dimensions.get(j).getNumber()),
                    getMembShowInfo(members[j], null, i), i);
            }
        }
    }

    /**
     * 获取悬浮区域
     *
     * @param areaSetting
     * @param floatInfo
     * @return
     */
    private String getFloatRange(IMultiAreaSetting areaSetting, FloatInfo floatInfo) {
        // Returns null when an input is missing or the area has no start position; loadEntry then
        // leaves the range cell empty.
        if (areaSetting == null || floatInfo == null) {
            return null;
        }

        String range = areaSetting.getAreaRange();

        // The start position is "x:y", and the float offsets are added to it before the result is
        // mapped to absolute sheet cells through the area range.
        String startPosition = areaSetting.getStartPosition();
        int xStart = -1;
        int xEnd = -1;
        int yStart = -1;
        int yEnd = -1;

        if (StringUtils.isNotEmpty(startPosition)) {
            String[] startPositionSplit = startPosition.split(":");
            // Any value other than 1 is handled as floating on rows; 1 means floating on columns.
            if (areaSetting.getFloatOnWhere() != 1) {
                // 浮动维度在行上
                int rowdims = areaSetting.getRowdims().size();
                // Property columns sit beside their dimension columns, so they widen the block.
                // With 2 row dimensions and 1 property, rowdims is 3, and a start x of 0 gives
                // xStart 0 and xEnd 2.
                if (areaSetting.getDimPropertys() != null) {
                    rowdims += DimPropertyHelper.getPropertyCount(areaSetting.getDimPropertys(),
                        areaSetting.getRowdims());
                }

                // xStart=area.xstart
                xStart = Integer.parseInt(startPositionSplit[0]);
                // xEnd=area.xStart+rowDim.size()-1
                xEnd = Integer.parseInt(startPositionSplit[0]) + rowdims - 1;
                // yStart=area.yStart+floatInfo.rowoffset
                yStart = Integer.parseInt(startPositionSplit[1]) + floatInfo.getRow_offset();
                // yEnd=area.yStart+floatInfo.rowendoffset
                yEnd = Integer.parseInt(startPositionSplit[1]) + floatInfo.getRowEnd_offset();

                // The two corners are relative to the area. getAbsolutePosPoint converts them to
                // sheet coordinates, and xy2Pos turns them into cell names joined with ":".
                Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(range, xStart + ":" + yStart);
                Point endPoint = FixTemplateProcessHelper.getAbsolutePosPoint(range, xEnd + ":" + yEnd);
                return ExcelUtils.xy2Pos(startPoint.x, startPoint.y) + ":"
                    + ExcelUtils.xy2Pos(endPoint.x, endPoint.y);
            } else {
                // In the column case the block's height comes from the column dimensions plus
                // their property rows, and its x span from the column offsets.
                int coldims = areaSetting.getColdims().size();
                if (areaSetting.getDimPropertys() != null) {
                    coldims += DimPropertyHelper.getPropertyCount(areaSetting.getDimPropertys(),
                        areaSetting.getColdims());
                }

                // yStart=area.yStart
                yStart = Integer.parseInt(startPositionSplit[1]);
                // yEnd=area.yStart+coldim.size()-1
                yEnd = Integer.parseInt(startPositionSplit[1]) + coldims - 1;
                // xStart=area.xStart+floatInfo.coloffset
                xStart = Integer.parseInt(startPositionSplit[0]) + floatInfo.getCol_offset();
                // xEnd=area.xStart+floatInfo.colendoffset-1
                xEnd = Integer.parseInt(startPositionSplit[0]) + floatInfo.getColEnd_offset() - 1;

                // For example, a start x of 0 with col_offset 2 and colEnd_offset 5 gives xStart 2
                // and xEnd 4, because the end offset is reduced by one here.
                Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(range, xStart + ":" + yStart);
                Point endPoint = FixTemplateProcessHelper.getAbsolutePosPoint(range, xEnd + ":" + yEnd);
                return ExcelUtils.xy2Pos(startPoint.x, startPoint.y) + ":"
                    + ExcelUtils.xy2Pos(endPoint.x, endPoint.y);
            }

        }
        return null;
    }

    /**
     * 把浮动信息同步到缓存模型
     *
     * @param areaSetting
     * @param batchMembEntity
     * @return
     */
    private BatchMembEntity sync(IMultiAreaSetting areaSetting, BatchMembEntity batchMembEntity) {
        // Fills the empty member-row list of a freshly built entity from the partitions of the
        // area's float infos. Returns null when the entity has no dimensions, and appends rows, so
        // it expects memberRows to start empty.
        if (areaSetting == null || batchMembEntity == null || batchMembEntity.getDimensions().isEmpty()) {
            return null;
        }
        // 维度顺序
        Map<String, Integer> dimIndex = new HashMap<>(16);
        // dimIndex maps each dimension number to its column position, so a member lands in its
        // dimension's slot whatever order the partition lists entries in.
        for (int i = 0; i < batchMembEntity.getDimensions().size(); i++) {
            dimIndex.put(batchMembEntity.getDimensions().get(i).getNumber(), i);
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        List<FloatInfo> floatInfos = areaSetting.getFloatInfos();
        Member cacheMem = null;

        // 获取数据集视图ID
        Map<String, Long> dimensionViews = ReportQueryHelper.getDimensionViews(this.getTemplateModel().getTemplateBaseInfo().getDatasetID());
        Map<String, Map<String, String>> varNumberNameMap = null;
        // The variable map lets accomplishMemberInfo resolve template variables as well as
        // ordinary member numbers.
        varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", this.getTemplateModel().getModelId());

        for (int i = 0; i < floatInfos.size(); i++) {
            FloatInfo floatInfo = floatInfos.get(i);

            List<IRowColDimensionEntry> rowColDimensionEntries = floatInfo.getPartition().getRowColDimensionEntries();
            // The array is sized to every dimension of the entity. Dimensions missing from the
            // partition stay null, show as blank and fail validation.
            RowColDimMember[] rowColDimMemberRow = new RowColDimMember[batchMembEntity.getDimensions().size()];
            for (int j = 0; j < rowColDimensionEntries.size(); j++) {
                IRowColDimensionEntry rowColDimensionEntry = rowColDimensionEntries.get(j);
                IDimension dimension = rowColDimensionEntry.getDimension();
                RowColDimMember member = new RowColDimMember();
                member.setFloat(rowColDimensionEntry.isFloat());
                member.setQuickAddNew(rowColDimensionEntry.isQuickAddNew());

                // 补全id&&name信息
                member.setMembers(this.accomplishMemberInfo(modelCacheHelper, dimension.getNumber(),
                        rowColDimensionEntry.getMembers(), varNumberNameMap));

                // A default parent is restored only for quick-add entries that name one. It is
                // resolved in the dataset's view of that dimension, with scope 10 passed to
                // DefaultDimMember.
                if (member.isQuickAddNew() && rowColDimensionEntry.getDefaultParentNum() != null && modelCacheHelper != null) {
                    // 默认父成员
                    cacheMem = modelCacheHelper.getMember(dimension.getNumber(),
                            dimensionViews.get(dimension.getNumber()), rowColDimensionEntry.getDefaultParentNum());
                    DefaultDimMember defaultDimMember = new DefaultDimMember(cacheMem.getId(), cacheMem.getName(),
                            cacheMem.getNumber(), 10);
                    member.setDefaultParent(defaultDimMember);
                }
                // Every dimension in a partition must be one of the entity's dimensions, since its
                // slot index comes from dimIndex.
                rowColDimMemberRow[dimIndex.get(rowColDimensionEntry.getDimension().getNumber())] = member;

            }
            // Row i of the entity matches floatInfos[i], which is the order loadEntry relies on
            // when it fills grid rows.
            batchMembEntity.getMemberRows().add(rowColDimMemberRow);
        }

        // 缓存
        this.cacheBatMembEntityModel(batchMembEntity);
        return batchMembEntity;
    }

    private int getfloatPosEnd(List<String> dimNums, Map<String, List<PropertyObj>> propertyMap, int posEnd) {

        int floatPosEnd = 0;
        int propertyCount = 0;
        for (int i = 0; i < dimNums.size(); i++) {
            String dimNum = dimNums.get(i);
            if (propertyMap.get(dimNum) != null) {
                propertyCount += propertyMap.get(dimNum).size();
            }
            floatPosEnd = i + propertyCount;
            if (floatPosEnd >= posEnd) {
                break;
            }
        }
        return floatPosEnd;
    }

    /**
     * Runs on confirm and rebuilds the area's float infos from the grid rows and entity member
     * rows. It writes member numbers and float flags into the area's sheet and adds each property
     * cell it touches to the caller's propertyCells list. The area setting is changed in place and
     * returned, and returned unchanged when an input is missing.
     */
    private IMultiAreaSetting sync(BatchMembEntity batchMembEntity, IMultiAreaSetting areaSetting,
        List<ECell> propertyCells) {
        if (areaSetting == null || batchMembEntity == null || batchMembEntity.getDimensions().isEmpty()) {
            return areaSetting;
        }

        // 其实随便取一个属性Map，都代表的是行列上的属性信息
        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        // Grid rows are read by the same index as memberRows; the add, delete and move handlers
        // keep both lists in the same order.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        // 起始坐标Y
        int startpos_y = Integer.parseInt(areaSetting.getStartPosition().split(":")[1]);

        List<RowColDimMember[]> memberRows = batchMembEntity.getMemberRows();
        // A new list replaces the old float infos entirely, so blocks deleted in the grid
        // disappear from the setting.
        List<FloatInfo> floatInfos = new ArrayList<>(16);

        List<IDimension> dimensions = batchMembEntity.getDimensions();

        List<String> dimNums = dimensions.stream().map(dimension -> dimension.getNumber()).collect(Collectors.toList());

        // 获取模板对应sheet
        ISheet sheet = areaSetting.getAreaSheet();

        // Float infos and sheet cells are rebuilt here only when floating is on rows.
        if (areaSetting.getFloatOnWhere() != 1) {
            // 浮动维度在行上

            for (int i = 0; i < memberRows.size(); i++) {
                DynamicObject dynamicObject = dynamicObjects.get(i);
                // floatrange holds an absolute range such as "B3:D5". Anything that does not split
                // into two parts yields a FloatInfo with default offsets and no partition.
                String[] floatRangeSplit = dynamicObject.getString(FLOATRANGE).split(":");

                FloatInfo floatInfo = new FloatInfo();
                if (floatRangeSplit.length == 2) {

                    // 浮动区域 相对于行列区域的位置
                    String floatPosStart = FixTemplateProcessHelper.getXYRelatedToAreaRange(areaSetting.getAreaRange(), floatRangeSplit[0]);
                    String floatPosEnd = FixTemplateProcessHelper.getXYRelatedToAreaRange(areaSetting.getAreaRange(), floatRangeSplit[1]);

                    // A corner outside the area still adds an empty FloatInfo, so the list keeps
                    // one entry per grid row.
                    if (floatPosStart == null || floatPosEnd == null) {
                        floatInfos.add(floatInfo);
                        continue;
                    }

                    // 浮动区域起始行，结束行
                    int float_start_y = Integer.parseInt(floatPosStart.split(":")[1]);
                    int float_end_y = Integer.parseInt(floatPosEnd.split(":")[1]);

                    // Offsets are taken from the area's start y. For example, start y 1 with
                    // relative rows 3 to 5 gives row_offset 2 and rowEnd_offset 4.
                    floatInfo.setRow_offset(float_start_y - startpos_y);
                    floatInfo.setRowEnd_offset(float_end_y - startpos_y);

                    floatInfo.setCol_offset(0);
                    // Zero-based, inclusive end across the row-dimension and property columns: 2
                    // row dimensions plus 1 property give a colEnd_offset of 2.
                    int rowCount = areaSetting.getRowdims().size() - 1
                        + DimPropertyHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
                    floatInfo.setColEnd_offset(rowCount);

                    RowColPartition partition = new RowColPartition();

                    RowColDimMember[] rowMembs = memberRows.get(i);
                    RowColDimMember memb = null;
                    int propertyCount = 0;

                    // 根据模型行过滤类型获取，模型前端行数有可能小于所示行数
                    DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
                    // The type defaults to "0" when the grid has fewer rows than the entity.
                    String rangeType = "0";
                    if (entryentity.size() >= memberRows.size()) {
                        DynamicObject temp = entryentity.get(i);
                        rangeType = dynamicObject.getString(RANGETYPE);
                    }
                    // 0: 明细和汇总 1：仅汇总
                    floatInfo.setRangeType("0".equals(rangeType) ? 0 : 1);

                    // The filter flag is copied straight from the grid row; loadEntry and
                    // afterAddRow force it off for rows of type 0.
                    floatInfo.setFilterTopItems(dynamicObject.getBoolean(FILTERTOPITEMS));

                    // One partition entry is made per dimension column, in entity order, so each
                    // partition lists every dimension.
                    for (int j = 0; j < rowMembs.length; j++) {
                        IDimension dimension = dimensions.get(j);

                        IRowColDimensionEntry dimensionEntry = new DefaultRowColDimensionEntry();
                        dimensionEntry.setDimension(dimension);
                        partition.addOneRowColDimensionEntry(dimensionEntry);
                        memb = rowMembs[j];
                        // Every dimension needs a member definition before saving; a null slot
                        // stops the save with a message that fixed members cannot be empty.
                        if (memb == null) {
                            throw new KDBizException(
                                ResManager.loadKDString("固定成员不能为空。", "BgFloatSettingPlugin_0", "epm-eb-formplugin"));
                        }
                        boolean isFloatMember = memb.isFloat();
                        IDimensionMember fixmemb = null;
                        // A floating dimension keeps its quick-add flag. A fixed one writes only
                        // its first member into the cells, while the full list still goes to the
                        // partition entry.
                        if (isFloatMember) {
                            // 浮动成员
                            dimensionEntry.setFloat(true);
                            dimensionEntry.setQuickAddNew(memb.isQuickAddNew());
                        } else if (memb.getMembers() != null && !memb.getMembers().isEmpty()) {
                            // 非浮动成员
                            fixmemb = memb.getMembers().get(0);
                        }

                        // Each row of the block is written. Column j + propertyCount moves a
                        // dimension right past the property columns of earlier dimensions: with
                        // dimension A having 2 properties, dimension B at j=1 lands in column 3.
                        for (int r = floatInfo.getRow_offset(); r <= floatInfo.getRowEnd_offset(); r++) {

                            ECell cell = sheet.getECell(r, j + propertyCount);
                            List<ECell> curPropertyCells = new ArrayList<>(16);
                            if (isFloatMember) {
                                // Floating cells lose their value and user objects and their
                                // property cells are blanked, because the members are filled in
                                // per data row later.
                                cell.setValue(null);
                                cell.setFloatCell(true);
                                // 对于"浮动"的格子，清除所有元素相关的user object
                                cell.clearAllUserObject();
                                // Property cells start in the column just right of the dimension
                                // cell and run rightwards, one per property.
                                curPropertyCells =
                                    setPropertyCells(dimension.getNumber(), "", r, j + propertyCount + 1, true,
                                        propertyMap, sheet);
                            } else {
                                if (fixmemb == null) {
                                    throw new KDBizException(ResManager.loadKDString("固定成员不能为空。", "BgFloatSettingPlugin_0",
                                        "epm-eb-formplugin"));
                                }
                                // Fixed cells carry the member number as value plus dimension,
                                // name and number user objects; their property cells get that
                                // member's property values.
                                cell.setValue(fixmemb.getNumber());
                                cell.setUserObject("dimnumber", dimension.getNumber());
                                cell.setUserObject("name", fixmemb.getName());
                                cell.setUserObject("number", fixmemb.getNumber());
                                String memNum = fixmemb == null ? "" : fixmemb.getNumber();
                                curPropertyCells =
                                    setPropertyCells(dimension.getNumber(), memNum, r, j + propertyCount + 1, true,
                                        propertyMap, sheet);
                            }
                            propertyCells.addAll(curPropertyCells);
                        }

                        // The whole member list is stored even for fixed dimensions, so the
                        // partition keeps every member picked in the F7 dialog.
                        dimensionEntry.setMembers(memb.getMembers());

                        if (dimensionEntry.isQuickAddNew() && memb.getDefaultParent() != null) {
                            dimensionEntry.setDefaultParentNum(memb.getDefaultParent().getNumber());
                        }

                        // The count grows only after this dimension is placed, so its properties
                        // shift just the dimensions that follow it.
                        if (propertyMap.get(dimension.getNumber()) != null) {
                            propertyCount += propertyMap.get(dimension.getNumber()).size();
                        }

                    }
                    floatInfo.setPartition(partition);
                }
                floatInfos.add(floatInfo);
            }

            // A non-empty list marks the area as floating on rows (0). An empty one sets -1 and
            // clears the float infos.
            if (floatInfos.size() > 0) {
                areaSetting.setFloatOnWhere(0);
                areaSetting.setFloatInfos(floatInfos);
            } else {
                areaSetting.setFloatOnWhere(-1);
                areaSetting.setFloatInfos(null);
            }

            // 保存时，对sheet上的元素做一下处理
            updateSheetAfterFloatInfoChanged(areaSetting);
        }

        return areaSetting;
    }

    /**
     * 设置属性格子
     *
     * @param dimNum   维度编码
     * @param startRow
     * @param startCol
     * @param isRow
     * @param sheet
     */
    private List<ECell> setPropertyCells(String dimNum, String curMemNum, int startRow, int startCol, Boolean isRow,
        Map<String, List<PropertyObj>> propertyMap, ISheet sheet) {
        // A dimension with no configured properties gets no property cells.
        List<ECell> result = new ArrayList<>(6);
        if (propertyMap.get(dimNum) == null) {
            return result;
        }
        List<String> propertyNums =
            propertyMap.get(dimNum).stream().map(parm -> parm.getNumber()).collect(Collectors.toList());
        Map<String, List<PropertyObj>> memPropertyMap = new HashMap<>(8);
        Map<String, PropertyObj> curMap = new HashMap<>(8);
        // An empty member number, as for floating cells, skips the property lookup. Each property
        // cell then stays blank and is labelled only with the property number.
        if (!StringUtils.isEmpty(curMemNum)) {
            // getMembersProperties returns an entry for every requested number, so the get below
            // finds a list. Collectors.toMap throws if two properties share a number.
            memPropertyMap = getMembersProperties(Collections.singletonList(curMemNum), dimNum);
            curMap = memPropertyMap.get(curMemNum).stream().collect(Collectors.toMap(key -> key.getNumber(), value -> value));
        }
        int pos = 0;
        // One cell per property, in the dimension's property order; pos steps along the row when
        // isRow is true, otherwise down the column.
        for (String propertyNum : propertyNums) {
            if (isRow) {
                // 行属性
                ECell propertyCell = sheet.getECell(startRow, startCol + pos);
                // 用户对象
                String typeNum = propertyNum;
                String typeName = "";
                String curPropertyNum = "";
                // The cell is cleared first, so a member without a value for this property leaves
                // it blank rather than keeping an old value.
                propertyCell.setValue(null);
                PropertyObj curPropertyObj = curMap.get(propertyNum);
                if (curPropertyObj != null) {
                    if (curPropertyObj.getPropertyValueEntries() != null && curPropertyObj.getPropertyValueEntries().size() > 0) {
                        // Only the name of the first value entry is shown in the cell.
                        propertyCell.setValue(curPropertyObj.getPropertyValueEntries().get(0).getName());
                    }
                    // 编号直接用属性编号
                    typeNum = curPropertyObj.getNumber();
                    // When the member has the property, its own number and name label the cell;
                    // curPropertyNum stays empty in both branches.
                    typeName = curPropertyObj.getName();
                }
                // 设置user object
                DimPropertyHelper.setPropertyCellUserObject(propertyCell, dimNum, curMemNum, typeNum, typeName,
                    curPropertyNum);
                result.add(propertyCell);
            } else {
                // 列属性
                ECell propertyCell = sheet.getECell(startRow + pos, startCol);
                // 用户对象
                String typeNum = propertyNum;
                String typeName = "";
                String curPropertyNum = "";
                // Column layout mirrors the row branch, with properties stacked below startRow
                // instead of to the right.
                propertyCell.setValue(null);
                PropertyObj curPropertyObj = curMap.get(propertyNum);
                if (curPropertyObj != null) {
                    if (curPropertyObj.getPropertyValueEntries() != null && curPropertyObj.getPropertyValueEntries().size() > 0) {
                        propertyCell.setValue(curPropertyObj.getPropertyValueEntries().get(0).getName());
                    }
                    // 编号直接用属性编号
                    typeNum = curPropertyObj.getNumber();
                    typeName = curPropertyObj.getName();
                }
                // 设置user object
                DimPropertyHelper.setPropertyCellUserObject(propertyCell, dimNum, curMemNum, typeNum, typeName,
                    curPropertyNum);
                result.add(propertyCell);
            }

            pos += 1;
        }
        return result;
    }

    private void updateSheetAfterFloatInfoChanged(IMultiAreaSetting areaSetting) {
        if (areaSetting == null) {
            return;
        }
        ISheet sheet = areaSetting.getAreaSheet();
        // Every cell on the sheet loses its float flag first, so afterwards only cells of current
        // floating dimensions carry it.
        sheet.iteratorECells(e -> e.setFloatCell(false));

        // 属性
        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();

        List<String> rowDims = areaSetting.getRowdims();

        // 维度顺序
        Map<String, Integer> rowDimIndex = new HashMap<>(16);
        // getDimPosMap gives each row dimension its sheet column after counting earlier property
        // columns; the empty map made just above is replaced.
        rowDimIndex = DimPropertyHelper.getDimPosMap(rowDims, propertyMap);

        List<FloatInfo> floatInfos = areaSetting.getFloatInfos();
        if (areaSetting.getFloatOnWhere() != 1 && floatInfos != null) {
            // 浮动维度在行上
            for (FloatInfo floatInfo : floatInfos) {
                RowColPartition partition = floatInfo.getPartition();
                List<IRowColDimensionEntry> rowColDimensionEntries = partition.getRowColDimensionEntries();
                // Float infos without dimension entries are skipped, so no cells are marked for
                // them.
                if (rowColDimensionEntries == null) {
                    continue;
                }
                for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {
                    // 只有浮动维度的格子才需要清除背景色啥的
                    if (rowColDimensionEntry.isFloat()) {
                        // Only floating dimensions are touched. Each of their cells from
                        // row_offset to rowEnd_offset in the dimension's column is flagged and
                        // stripped of user objects.
                        int c = rowDimIndex.get(rowColDimensionEntry.getDimension().getNumber());
                        if (rowColDimensionEntry.isFloat()) {
                            for (int r = floatInfo.getRow_offset(); r <= floatInfo.getRowEnd_offset(); r++) {
                                ECell cell = sheet.getECell(r, c);
                                cell.setFloatCell(true);
                                // 对于"浮动"的格子，清除所有元素相关的user object
                                cell.clearAllUserObject();
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * 补全成员
     *
     * @param modelCacheHelper
     * @param dimension
     * @param dimensionMembers
     * @return
     */
    private List<IDimensionMember> accomplishMemberInfo(IModelCacheHelper modelCacheHelper, String dimension,
            List<IDimensionMember> dimensionMembers, Map<String, Map<String, String>> varNumberNameMap) {
        // Returns null or empty input unchanged. Otherwise it fills in ids and names for members
        // that lack them and removes members whose number cannot be resolved, changing the
        // caller's list in place.
        if (dimensionMembers == null || dimensionMembers.isEmpty()) {
            return dimensionMembers;
        }

        // When every member already has both id and name, nothing is looked up.
        boolean needAccomplish = dimensionMembers.stream().filter(e -> e.getId() == null || e.getName() == null).findAny().isPresent();

        if (!needAccomplish)
            return dimensionMembers;

        if (modelCacheHelper == null) {
            // sync passes a helper; this fallback builds one from the cached model id.
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        List<String> numbers = new ArrayList<>(16);
        dimensionMembers.forEach(e -> numbers.add(e.getNumber()));

        // Numbers go through getMemberVar with the variable map, so template variables resolve
        // alongside ordinary members.
        List<Member> members = TemplateVarUtil.getMemberVar(modelCacheHelper, numbers, dimension, varNumberNameMap);
        if (members != null) {
            Map<String, Member> numberMems = new HashMap<>(16);
            // Keyed by number; when two results share a number, the later one wins.
            members.stream().forEach(m -> {
                Member member1 = numberMems.put(m.getNumber(), m);
            });
            // The explicit iterator allows members to be removed while iterating; each element is
            // cast to DefaultDimMember.
            for (Iterator<IDimensionMember> it = dimensionMembers.iterator(); it.hasNext();) {
                DefaultDimMember member = (DefaultDimMember) it.next();
                if (member.getId() != null && member.getName() != null) {
                    continue;
                }
                if (numberMems.get(member.getNumber()) != null) {
                    member.setId(numberMems.get(member.getNumber()).getId());
                    member.setName(numberMems.get(member.getNumber()).getName());
                } else {
                    // An unresolved member leaves the list, so a partition entry can end up with
                    // fewer members than it stored.
                    it.remove();
                }
            }
        }
        return dimensionMembers;
    }

    /**
     * get batch members model from cache
     *
     * @return
     */
    private BatchMembEntity getBatMembEntityModel() {
        // Reads the page cache once per instance. A missing "entitymodel" entry, meaning
        // initRCMembEntry never ran for this page, raises a KDBizException.
        if (this.entityModel == null) {
            String cacheStr = this.getPageCache().get("entitymodel");
            if (cacheStr == null) {
                throw new KDBizException("get batch members entity model failed");
            }
            entityModel = (BatchMembEntity) SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        return entityModel;
    }

    /**
     * 新增浮动格子卡片
     *
     * @param e
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Adding a member row keeps one member array per grid row, so the row indexes used by
        // cellClick, closedCallBack and sync stay aligned.
        BatchMembEntity membsModel = this.getBatMembEntityModel();
        membsModel.addRow();
        this.cacheBatMembEntityModel(membsModel);

        // 重新绘制一下浮动的范围
        this.getPageCache().put("needRepaint", "true");

        // Set by beforeItemClick. It is empty when the row was not added through a toolbar item,
        // and then the defaults below are skipped.
        String itemKey = this.getPageCache().get(ITEM_KEY);
        boolean isDetail = ADDFLOATPARTITION.equals(itemKey);

        RowDataEntity[] rowDataEntities = e.getRowDataEntities();

        if (rowDataEntities.length > 0 && StringUtils.isNotEmpty(itemKey)) {
            RowDataEntity rowDataEntity = rowDataEntities[0];
            // The detail item gives range type "0" and the other item gives "1". Floatsize is
            // locked because it follows the range through propertyChanged.
            this.getModel().setValue(RANGETYPE, isDetail ? "0" : "1", rowDataEntity.getRowIndex());

            // 设置浮动大小不可编辑
            this.getView().setEnable(false, rowDataEntity.getRowIndex(), FLOATSIZE);
            // 筛选上级项
            if (isDetail) {
                // Rows of type 0 cannot filter top items, so the flag is forced off and locked.
                this.getModel().setValue(FILTERTOPITEMS, false, rowDataEntity.getRowIndex());
                this.getView().setEnable(false, rowDataEntity.getRowIndex(), FILTERTOPITEMS);
            }

            // 非首行，需要根据前一个浮动区域来确定当前的
            if (rowDataEntity.getRowIndex() > 0) {
                // A new row gets a one-row range just below the previous one. For example,
                // previous "B3:D5" gives letters B and D and end row 5, so the new range is
                // "B6:D6".
                Object value = this.getModel().getValue(FLOATRANGE, rowDataEntity.getRowIndex() - 1);
                String rangeType = (String) this.getModel().getValue(RANGETYPE, rowDataEntity.getRowIndex() - 1);
                if (value != null) {
                    String rangeStr = (String) value;
                    String[] split = rangeStr.split(":");
                    if (split.length > 1) {
                        String startChar = split[0].replaceAll("[^a-zA-Z]", "");
                        String endChar = split[1].replaceAll("[^a-zA-Z]", "");
                        String endNumber = split[1].replaceAll("[^0-9]", "");
                        // If the previous range is missing or malformed, the new row's range stays
                        // empty.
                        if (StringUtils.isNotEmpty(startChar) && StringUtils.isNotEmpty(endChar) && StringUtils.isNotEmpty(endNumber)) {
                            int endIndex = Integer.parseInt(endNumber);
                            StringBuilder sb = new StringBuilder(startChar);
                            sb.append(endIndex + 1).append(":").append(endChar).append(endIndex + 1);
                            this.getModel().setValue(FLOATRANGE, sb.toString(), rowDataEntity.getRowIndex());
                        }
                    }
                }

            }
        }
        // Removing the key means a later add that does not come from a toolbar item will not reuse
        // this choice.
        this.getPageCache().remove(ITEM_KEY);
    }

    /**
     * 删除浮动格子卡片
     *
     * @param e
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        BatchMembEntity membsModel = this.getBatMembEntityModel();
        // The same indexes are removed from the entity as from the grid, keeping the rows aligned.
        membsModel.delRows(e.getRowIndexs());
        this.cacheBatMembEntityModel(membsModel);

        // 重新绘制一下浮动的范围
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        // Writes this page id and a null row into the parent view's page cache, the same keys
        // cellClick and afterDoOperation fill with a row number.
        pageCache.put("pageid", this.getView().getPageId());
        pageCache.put("row", null);
        this.getPageCache().put("needRepaint", "true");
    }

    /**
     * 上移
     *
     * @param e
     */
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        String entryProperty = e.getEntryProp().getName();
        BatchMembEntity membsModel = this.getBatMembEntityModel();
        // moveRow with true moves the given entity rows up, matching the grid move.
        membsModel.moveRow(e.getRowIndexs(), true);
        this.cacheBatMembEntityModel(membsModel);
    }

    /**
     * 下移
     *
     * @param e
     */
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        BatchMembEntity membsModel = this.getBatMembEntityModel();
        // moveRow with false moves the given entity rows down, matching the grid move.
        membsModel.moveRow(e.getRowIndexs(), false);
        this.cacheBatMembEntityModel(membsModel);
    }

    private List<DynamicObject> getRankDim() {
        if (this.rowColDimObjs == null) {
            // Returns null when the template lists no row or column dimensions; initRCMembEntry
            // then builds nothing.
            if (this.getTemplateModel().getRowcolDims() == null || this.getTemplateModel().getRowcolDims().isEmpty()) {
                return null;
            }
            String selectFields = "id,number,name,membermodel,dseq";
            QFilter fmodelid = new QFilter("model", "=", this.getModelId());
            QFilter fmodelid2 =
                new QFilter("number", "in", this.getTemplateModel().getRowcolDims());
            QFilter[] filters = {fmodelid, fmodelid2};
            // Fetches the dimensions of this model whose numbers appear in the template's
            // row/column dimension list, sorted by number. Id, name, member model and dseq feed
            // addDimension.
            rowColDimObjs = QueryServiceHelper.query("DimMetaUtil", "epm_dimension", selectFields, filters, "number");
        }
        return rowColDimObjs;
    }

    // 缓存实体模型
    private void cacheBatMembEntityModel(BatchMembEntity entityModel) {
        // Each change to the entity must be written back here, because getBatMembEntityModel reads
        // this cache entry whenever the in-memory field is empty.
        this.getPageCache().put("entitymodel", SerializationUtils.serializeToBase64(entityModel));
    }

    private void initRCMembEntry() {
        List<DynamicObject> rowColDimObjs = this.getRankDim();
        if (rowColDimObjs != null) {
            Map<String, DynamicObject> dimObjsMap = new HashMap<>(16);
            // Maps rows by dimension number, so initRCMembEntry can look them up in the area's own
            // dimension order.
            rowColDimObjs.forEach(dimObj -> {
                dimObjsMap.put(dimObj.getString("number"), dimObj);
            });
            initRCMembEntry(dimObjsMap);
        }
    }

    private void initRCMembEntry(Map<String, DynamicObject> dimObjs) {
        BatchMembEntity membsEntity = new BatchMembEntity();

        IMultiAreaSetting as = this.getAreaSetting();
        List<String> dims = null;
        // The dimensions come from the floating side: row dimensions unless floatOnWhere is 1.
        if (as.getFloatOnWhere() != 1) {
            // 浮动维度在行上
            dims = as.getRowdims();
        } else {
            // 浮动维度在列上
            dims = as.getColdims();
        }

        if (dims != null) {
            dims.forEach(d -> {
                DynamicObject obj = dimObjs.get(d);
                // Dimensions the query did not return are skipped, so the entity can hold fewer
                // dimensions than the area lists.
                if (obj != null) {
                    membsEntity.addDimension(obj.getLong("id"), obj.getString("number"),
                        obj.getString("name"), obj.getInt("dseq"), obj.getString("membermodel"));
                }

            });

            Map<String, String> fieldKeys = new HashMap<>(16);
            if (!membsEntity.getDimensions().isEmpty()) {
                // The n-th entity dimension is bound to field "dim" + n, captioned with its name
                // and made visible. cellClick and closedCallBack rely on this to parse the index
                // back from the field key, and it needs as many dimN fields on the form as
                // dimensions.
                int seq = 0;
                for (IDimension dim : membsEntity.getDimensions()) {
                    TextEdit textEdit = this.getControl("dim" + (seq++));
                    textEdit.setCaption(new LocaleString(dim.getName()));
                    textEdit.setVisible(null, true);
                    fieldKeys.put(dim.getNumber(), textEdit.getKey());
                }
            }
            this.cacheFieldKeys(fieldKeys);
        }
        // The entity is cached even when no dimensions were found, so getBatMembEntityModel does
        // not fail later.
        this.cacheBatMembEntityModel(membsEntity);
    }

    private void cacheFieldKeys(Map<String, String> fieldKeys) {
        // Stored as JSON so getFieldKeys can restore it on a later call when the field is empty.
        this.getPageCache().put("fieldKeys", SerializationUtils.toJsonString(fieldKeys));
    }

    private Map<String, String> getFieldKeys() {
        // The field is used when it is set; otherwise the page cache is read. Returns null when
        // neither exists.
        if (fieldKeys != null)
            return fieldKeys;

        String str_fieldKeys = this.getPageCache().get("fieldKeys");
        if (StringUtils.isNotEmpty(str_fieldKeys)) {
            return (Map<String, String>) SerializationUtils.fromJsonString(str_fieldKeys, Map.class);
        }
        return null;
    }

    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // Clicking a range cell tells the parent view, through its page cache, which page and grid
        // row is being edited.
        if ("floatrange".equals(fieldKey)) {
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            pageCache.put("pageid", this.getView().getPageId());
            pageCache.put("row", String.valueOf(cellClickEvent.getRow()));
        }
        // Only dimN member columns go on to open a member picker; every other column stops here.
        if (!fieldKey.contains("dim")) {
            return;
        }

        // 展示参数
        RangeF7Param param = new RangeF7Param();
        int rowIndex = cellClickEvent.getRow();
        // The index follows the "dim" prefix: "dim2" gives 2, the same position as in the entity's
        // dimension list.
        int dimIndex = Integer.parseInt(fieldKey.substring(3, fieldKey.length()));

        BatchMembEntity batchMembEntity = this.getBatMembEntityModel();
        // Clicks on rows or columns with no matching entity slot are ignored.
        if (batchMembEntity == null || batchMembEntity.getDimensions() == null || dimIndex < 0 || dimIndex >= batchMembEntity.getDimensions().size() || rowIndex < 0 || rowIndex >= batchMembEntity.getMemberRows().size()) {
            return;
        }

        IDimension dimsion = batchMembEntity.getDimensions().get(dimIndex);
        RowColDimMember[] rowMembs = batchMembEntity.getMemberRows().get(rowIndex);
        RowColDimMember member = rowMembs[dimIndex];

        // 浮动成员
        param.setCheckFloat(true);
        // The picker starts in floating mode unless the slot already holds a fixed member. An
        // empty slot therefore defaults to floating.
        if (member != null && !member.isFloat()) {
            param.setCheckFloat(false);
        }
        if (member != null) {
            // The current definition is passed serialized, so the picker opens with it selected.
            param.setMemberInfo(SerializationUtils.serializeToBase64(member));
        }

        if (SysDimensionEnum.Account.getNumber().equals(dimsion.getNumber())) {
            Long dataSet = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
            // For the account dimension with a dataset set, only members of that dataset or of
            // dataset 0 can be picked.
            if (dataSet != null && dataSet != 0) {
                List<QFilter> qFilters = new ArrayList<>(16);
                QFilter qFilter = new QFilter("dataset", "=", dataSet).or(new QFilter("dataset", "=", 0));
                qFilters.add(qFilter);
                param.setqFilters(qFilters);
            }
        }

        // 增加过滤
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimsion.getNumber())) {
            List<QFilter> qFilters = new ArrayList<>(16);
            // The audit-trail dimension hides the member numbered "BudgetOccupation" and turns on
            // query decompose.
            qFilters.add(new QFilter("number", "!=", "BudgetOccupation"));
            param.setqFilters(qFilters);
            param.setQueryDecompose(true);
        }

        // 视图
        Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(),
                this.getTemplateModel().getTemplateBaseInfo().getDatasetID(), dimsion.getNumber(),
                this.getAreaSetting().getAreaRangeStart());

        // 获取当前行的范围类型
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        String rangeType = "0";
        // The row's range type decides which scopes the picker allows; it stays "0" when the grid
        // is shorter than the row index.
        if (entryentity.size() >= rowIndex) {
            DynamicObject dynamicObject = entryentity.get(rowIndex);
            rangeType = dynamicObject.getString(RANGETYPE);
        }

        // 选中成员缓存
        this.getPageCache().put("currentEntityField", fieldKey);
        // 当前弹窗对应的行
        this.getPageCache().put("currentIndexRow", String.valueOf(rowIndex));
        // 不允许选择多视图
        param.setEnableView(false);

        // 明细
        if ("0".equals(rangeType)) {
            // Detail rows (type "0") may only pick the member itself or all its detail members;
            // summary rows get no scope restriction.
            List<String> useRange = new ArrayList<>();
            useRange.add(RangeEnum.ONLY.getIndex() + "");
            useRange.add(RangeEnum.ALL_DETAIL.getIndex() + "");
            this.showMuliteF7View(param, dimsion, viewId, useRange);
        } else {
            this.showMuliteF7View(param, dimsion, viewId, null);
        }
    }

    private void showMuliteF7View(RangeF7Param param, IDimension dimsion, Long viewId, List<String> useRange) {
        // The action id tells closedCallBack how to handle the result. The entity dimension uses
        // its own id and enables property selection, so picked property values can be expanded
        // into members.
        String actionId = "memberselect";
        // 实体维度开启属性
        if (SysDimensionEnum.Entity.getNumber().equals(dimsion.getNumber())) {
            param.setOpenProperty(true);
            actionId = "floatEntitySelect";
        }
        param.setPattern(F7PatternEnum.FLOAT);
        // 支持变量
        param.setIsNeedVar("isNeedVar");
        // Results return to closedCallBack through this plugin under the chosen action id.
        param.setCloseCallBack(new CloseCallBack(this, actionId));
        if (useRange != null) {
            param.setUserRange(useRange);
        }
        CustomF7utils.openCustomF7Range(this.getModelId(), dimsion.getNumber(), viewId, this.getView(), param);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String backKey = closedCallBackEvent.getActionId();
        // Only the two member-picker callbacks are handled; the dialog returns a RowColDimMember,
        // or null when nothing was confirmed.
        if (backKey.equals("memberselect") || "floatEntitySelect".equals(backKey)) {
            RowColDimMember backMemb = (RowColDimMember) closedCallBackEvent.getReturnData();
            if (backMemb == null) {
                return;
            }
            // An empty selection is treated as clearing the slot.
            if (backMemb.getMembers().isEmpty()) {
                backMemb = null;
            }

            String fieldKey = this.getPageCache().get("currentEntityField");
            IDataModel dataModel = this.getModel();
            // The row recorded by cellClick wins over the grid's current row, since the picker may
            // have changed the focus.
            String cuurrentIndexRow = this.getPageCache().get("currentIndexRow");
            int rowIndex = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
            if (StringUtils.isNotEmpty(cuurrentIndexRow)) {
                rowIndex = Integer.valueOf(cuurrentIndexRow);
            }

            // The display text is built from the raw selection. For entity picks, getMembShowInfo
            // does its own property expansion, so it runs before transData.
            dataModel.setValue(fieldKey, getMembShowInfo(backMemb, backKey, rowIndex), rowIndex);

            BatchMembEntity membersModel = this.getBatMembEntityModel();
            // The field key "dim3" gives slot 3 of the row's member array.
            int fieldIndex = Integer.parseInt(fieldKey.substring(3));
            RowColDimMember oldMemb = membersModel.getMemberRows().get(rowIndex)[fieldIndex];

            // A repaint is flagged when a slot is filled or cleared, or when it switches between
            // floating and fixed.
            if (oldMemb == null || backMemb == null || backMemb.isFloat() != oldMemb.isFloat()) {
                // 重新绘制一下
                this.getPageCache().put("needRepaint", "true");
            }

            if ("floatEntitySelect".equals(backKey)) {
                // Property values picked on the entity dimension are replaced by the members that
                // carry them before being stored.
                backMemb = transData(backMemb, rowIndex);
            }

            membersModel.getMemberRows().get(rowIndex)[fieldIndex] = backMemb;
            // Stores the new member, then lets checkFloatInfo trim fixed slots on a floating row,
            // and caches the entity only after both steps.
            checkFloatInfo(rowIndex);
            this.cacheBatMembEntityModel(membersModel);

            // Clearing the row key means the next callback without a fresh click falls back to the
            // grid's current row.
            this.getPageCache().remove("currentIndexRow");
        }
    }

    private RowColDimMember transData(RowColDimMember backMemb, int rowIndex) {
        // Returns the input unchanged when it is null or has no members. Otherwise non-property
        // members are kept and each property value is expanded into the entity members that have
        // it.
        if (backMemb != null && CollectionUtils.isNotEmpty(backMemb.getMembers())) {
            List<IDimensionMember> members = backMemb.getMembers();
            List<IDimensionMember> transMembers = new ArrayList<>(10);
            Set<String> valueSet = new HashSet<>(16);

            List<IDimensionMember> collect = members.stream().filter(member3 -> !RangeF7PropertyCataEnum.Property.getIndex().equals(((DefaultDimMember) member3).getType())).collect(Collectors.toList());
            transMembers.addAll(collect);
            // Keys are "number_scope", so the same member with the same scope is added only once.
            valueSet.addAll(collect.stream().map(member3 -> member3.getNumber() + "_" + member3.getScope()).collect(Collectors.toList()));

            // 取实体视图ID
            Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(),
                    this.getTemplateModel().getTemplateBaseInfo().getDatasetID(), SysDimensionEnum.Entity.getNumber(),
                    this.getAreaSetting().getAreaRangeStart());
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
            Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());
            // Members are looked up for every selected entry, but the result is used only when the
            // entry's type is Property.
            for (IDimensionMember member : members) {
                long relationId = member.getId();
                int scope = member.getScope();

                // 获取属性下的成员
                List<Member> dimMembers = memberPropCache.getMembersByPropValues(dimension.getId(), relationId);

                String type = ((DefaultDimMember) member).getType();

                if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
                    String rangeType = (String) this.getModel().getValue(RANGETYPE, rowIndex);

                    for (Member member1 : dimMembers) {
                        // Non-leaf members are skipped unless the row's range type is empty or
                        // "1". Type "0" rows therefore receive only leaf members.
                        if (!member1.isLeaf() && StringUtils.isNotEmpty(rangeType) && !"1".equals(rangeType)) {
                            continue;
                        }
                        // 当前视图下的
                        Member member2 = dimension.getMember(viewId, member1.getNumber());
                        if (member2 == null) {
                            continue;
                        }
                        // add returns false for a member and scope already present, for example
                        // when that member was also picked directly.
                        boolean add = valueSet.add(member2.getNumber() + "_" + scope);
                        if (add) {
                            DefaultDimMember defaultDimMember = new DefaultDimMember();
                            // Expanded members take the scope of the property entry that produced
                            // them.
                            defaultDimMember.setScope(member.getScope());
                            defaultDimMember.setNumber(member2.getNumber());
                            defaultDimMember.setName(member2.getName());
                            defaultDimMember.setId(member2.getId());
                            transMembers.add(defaultDimMember);
                        }
                    }
                }
            }
            // The original member list is replaced by the kept and expanded members, in that
            // order.
            backMemb.setMembers(transMembers);
        }

        return backMemb;
    }

    /**
     * 在选择浮动成员后检测一次，判断浮动信息是否有变化
     *
     * @param rowIndex
     */
    private void checkFloatInfo(int rowIndex) {
        BatchMembEntity membersModel = this.getBatMembEntityModel();

        boolean hasFloat = false;
        boolean rowHasFloat = false;
        int index = 0;
        // Scans rows in order and stops at the first floating member of the target row, using the
        // labelled break to leave both loops.
        top: for (RowColDimMember[] rowMembs : membersModel.getMemberRows()) {
            for (RowColDimMember memb : rowMembs) {
                if (memb == null) {
                    continue;
                }
                if (memb.isFloat()) {
                    hasFloat = true;
                    if (index == rowIndex) {
                        rowHasFloat = true;
                        break top;
                    }
                }
            }
            index++;
        }

        // When the edited row now has a floating dimension, fixed dimensions holding more than one
        // member are cleared.
        if (rowHasFloat) {
            // 清除已选中的所有固定成员
            clearFixMembsAfterSelFloat(membersModel.getMemberRows().get(rowIndex), rowIndex);
        }
    }

    private void clearFixMembsAfterSelFloat(RowColDimMember[] membs, int rowIndex) {
        for (int i = 0; i < membs.length; i++) {
            // Fixed slots with more than one member are emptied in the entity and in field "dim" +
            // i. Single-member fixed slots and floating slots are kept.
            if (membs[i] != null && !membs[i].isFloat() && membs[i].getMembers() != null
                && membs[i].getMembers().size() > 1) {
                // The array is the entity's own row, so this change is saved when closedCallBack
                // caches the entity.
                membs[i].setMembers(null);
                this.getModel().setValue("dim" + i, null, rowIndex);
            }
        }
    }

    /**
     * 给格子设置成员名,结合dim单元格
     *
     * @param member
     * @return
     */
    private String getMembShowInfo(RowColDimMember member, String backKey, int rowIndex) {
        // A null member gives an empty string. Otherwise the text starts with a floating or fixed
        // prefix and then lists the selected members.
        StringBuilder sb = new StringBuilder();
        if (member != null) {
            // 浮动成员
            if (member.isFloat()) {
                sb.append(ResManager.loadKDString("浮动成员：", "BgFloatSettingPlugin_1", "epm-eb-formplugin"));
            } else {
                sb.append(ResManager.loadKDString("固定成员：", "BgFloatSettingPlugin_2", "epm-eb-formplugin"));
            }

            // Entity picks are expanded here because their property values stand for whole member
            // sets; the dimension comes from the field key cached by cellClick.
            if ("floatEntitySelect".equals(backKey)) {

                String fieldKey = this.getPageCache().get("currentEntityField");
                int dimIndex = Integer.parseInt(fieldKey.substring(3));

                BatchMembEntity batchMembEntity = this.getBatMembEntityModel();
                IDimension dimsion = batchMembEntity.getDimensions().get(dimIndex);
                // 实体视图ID
                Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(),
                        this.getTemplateModel().getTemplateBaseInfo().getDatasetID(), dimsion.getNumber(),
                        this.getAreaSetting().getAreaRangeStart());
                if (!member.getMembers().isEmpty()) {
                    MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
                    IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
                    Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());
                    // LinkedHashMap keeps the picking order, and "number_scope" keys drop
                    // duplicates in the text.
                    Map<String, Integer> valueMap = new LinkedHashMap<>(16);

                    String rangeType = (String) this.getModel().getValue(RANGETYPE, rowIndex);

                    member.getMembers().forEach(memb -> {
                        // Property values on the entity dimension expand with the same leaf rule
                        // as transData; every other member goes in as its own number and scope.
                        if (SysDimensionEnum.Entity.getNumber().equals(dimsion.getNumber()) && RangeF7PropertyCataEnum.Property.getIndex().equals(((DefaultDimMember) memb).getType())) {
                            long relationId = memb.getId();
                            List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(), relationId);

                            for (Member member1 : members) {
                                if (!member1.isLeaf() && StringUtils.isNotEmpty(rangeType) && !"1".equals(rangeType)) {
                                    continue;
                                }

                                // 取当前视图下的
                                Member member2 = dimension.getMember(viewId, member1.getNumber());
                                if (member2 == null || valueMap.containsKey(member2.getNumber() + "_" + memb.getScope())) {
                                    continue;
                                }
                                valueMap.put(member2.getNumber() + "_" + memb.getScope(), memb.getScope());
                            }
                        } else {
                            // 取汇总范围和名称
                            valueMap.put(memb.getNumber() + "_" + memb.getScope(), memb.getScope());
                        }
                    });

                    // An empty expansion shows a tip and returns "", so the grid cell is cleared
                    // while the picked value still goes on to be stored.
                    if (valueMap.size() <= 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选成员范围解析结果为空，请重新选择", "BgTemplateListPlugin_47", "epm-eb-formplugin"));
                        return "";
                    }

                    Iterator<Map.Entry<String, Integer>> it = valueMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Integer> next = it.next();
                        String key = next.getKey();
                        // A number that itself contains "_" splits into more than two parts and is
                        // left out of the text.
                        String[] s = key.split("_");
                        if (s.length != 2) {
                            continue;
                        }
                        Integer value = next.getValue();

                        // The name comes from the entity view. A member missing there adds only
                        // its scope suffix and comma.
                        Member dimensionMember = dimension.getMember(viewId, s[0]);
                        if (dimensionMember != null) {
                            sb.append(dimensionMember.getName());
                        }

                        RangeEnum rangeEnum = RangeEnum.getRangeByVal(value);
                        // Scope ONLY adds no suffix; any other scope appends its range name.
                        if (rangeEnum != RangeEnum.ONLY) {
                            sb.append(rangeEnum.getName());
                        }
                        sb.append(",");
                    }
                    // Drops the trailing comma: "A,B," becomes "A,B".
                    if (sb.lastIndexOf(",") == sb.length() - 1) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                }
            } else {
                // For non-entity picks, an empty member list shows the same tip and returns "".
                if (member.getMembers().isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选成员范围解析结果为空，请重新选择", "BgTemplateListPlugin_47", "epm-eb-formplugin"));
                    return "";
                }

                member.getMembers().forEach(memb -> {
                    // Each member contributes its name plus a range suffix unless the scope is
                    // ONLY. For example, A with ONLY and B with another scope give "A,B" followed
                    // by that scope's name.
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(memb.getScope());
                    sb.append(memb.getName());
                    if (rangeEnum != RangeEnum.ONLY) {
                        sb.append(rangeEnum.getName());
                    }
                    sb.append(",");
                });
                if (sb.lastIndexOf(",") == sb.length() - 1) {
                    sb.deleteCharAt(sb.length() - 1);
                }
            }

        }

        return sb.toString();
    }

    /**
     * 双击不做处理
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * Property names whose change events propertyChanged skips. They are set just before the
     * handler writes the paired field, so the two fields do not keep updating each other.
     */
    private Set<String> ignoreChangeProperties = null;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propKey = e.getProperty().getName();

        if (ignoreChangeProperties != null && ignoreChangeProperties.contains(propKey)) {
            return;
        }

        /**
         * 1、改动浮动范围 ===》 浮动大小
         * 2、改动浮动大小 ===》 浮动范围
         */
        if (propKey.equals(FLOATRANGE)) {
            // Only the first change of the set is read. An empty range stops here without a
            // repaint.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            DynamicObject dynamicObject = e.getChangeSet()[0].getDataEntity();
            if (newValue == null || !StringUtils.isNotEmpty(newValue)) {
                return;
            }

            String[] floatrangeSplit = newValue.split(":");
            if (floatrangeSplit.length == 2) {
                Point startPoint = ExcelUtils.pos2Point(floatrangeSplit[0]);
                Point endPoint = ExcelUtils.pos2Point(floatrangeSplit[1]);

                // seq is 1-based, so subtracting 1 gives the grid row index.
                int rowIndex = dynamicObject.getInt("seq") - 1;
                // 浮动大小
                ignoreChangeProperties = Collections.singleton(FLOATSIZE);
                // The size is the inclusive row count of the range: "B3:D5" gives 3.
                this.getModel().setValue(FLOATSIZE, String.valueOf(endPoint.y - startPoint.y + 1), rowIndex);
            }

            this.getPageCache().put("needRepaint", "true");
        } else if (propKey.equals(FLOATSIZE)) {
            // The new size is read as an Integer. With no range set yet, there is nothing to
            // resize.
            Integer newValue = (Integer) e.getChangeSet()[0].getNewValue();
            DynamicObject dynamicObject = e.getChangeSet()[0].getDataEntity();
            if (newValue == null) {
                return;
            }
            String floatrange = dynamicObject.getString(FLOATRANGE);
            if (!StringUtils.isNotEmpty(floatrange)) {
                return;
            }

            String[] floatrangeSplit = floatrange.split(":");
            if (floatrangeSplit.length == 2) {
                Point startPoint = ExcelUtils.pos2Point(floatrangeSplit[0]);
                Point endPoint = ExcelUtils.pos2Point(floatrangeSplit[1]);
                ignoreChangeProperties = Collections.singleton(FLOATRANGE);
                // The start cell and end column are kept and the end row is moved: "B3:D5" with
                // size 2 becomes "B3:D4".
                this.getModel().setValue(FLOATRANGE, floatrangeSplit[0] + ":"
                    + ExcelUtils.xy2Pos(endPoint.x, startPoint.y + (newValue - 1)), dynamicObject.getInt("seq") - 1);
            }

            this.getPageCache().put("needRepaint", "true");
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        // validate runs only for the confirm button, and a failed check keeps the dialog open with
        // its tip.
        if (clickKey.equals("btn_confirm") && validate()) {
            IMultiAreaSetting areaSetting = this.getAreaSetting();
            // The old range is read before sync, because sync changes the area setting in place.
            String oldAreaRange = areaSetting.getAreaRange();
            Map<String, Object> backData = new HashMap<>(16);
            List<ECell> propertyCells = new ArrayList<>(16);
            // propertyCells is filled by sync as it writes property cells and is returned to the
            // parent with the new setting.
            IMultiAreaSetting newArea = sync(this.getBatMembEntityModel(), areaSetting, propertyCells);

            backData.put("newAreaSet", newArea);
            // 老区域
            backData.put("oldAreaRange", oldAreaRange);
            // 属性格子
            backData.put("propertyCells", propertyCells);

            // needRepaint is null when no handler flagged a change.
            backData.put("needRepaint", this.getPageCache().get("needRepaint"));
            // The parent receives one Base64 map holding the new setting, the old range, the
            // property cells and the repaint flag.
            this.getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
            this.getView().close();
        }
    }

    /**
     * Checks, in order, the grid ranges, their overlaps and each row's members. It stops at the
     * first failure, shows a tip and returns false.
     */
    private boolean validate() {
        // 判断浮动范围是否有重合,得到所有的浮动范围
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        List<String> floatRanges = new ArrayList<>(16);
        IMultiAreaSetting areaRange = this.getAreaSetting();
        Map<String, List<PropertyObj>> propertysMap = areaRange.getDimPropertys();
        // The allowed rectangle depends on the area and its property columns; every range must lie
        // inside it.
        String validFloatRange = FixTemplateProcessHelper.getValidFloatRange(areaRange, propertysMap);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        if (dynamicObjects != null && dynamicObjects.size() > 0) {

            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject dynamicObject = dynamicObjects.get(i);
                String floatRange = dynamicObject.getString(FLOATRANGE);
                // A range must parse and sit inside the valid area; the first bad row stops
                // validation.
                if (!FixTemplateProcessHelper.validateArea(floatRange) || !SpreadAreaUtil.isInArea(floatRange, validFloatRange)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("请输入%1内的有效区域", "BgFloatSettingPlugin_3",
                        "epm-eb-formplugin", validFloatRange));
                    return false;
                }
                floatRanges.add(floatRange);
            }
            // Every pair of ranges is compared once; any overlap fails.
            if (floatRanges.size() > 1) {
                for (int i = 0; i < floatRanges.size(); i++) {
                    for (int j = i + 1; j < floatRanges.size(); j++) {
                        if (ExcelUtils.isOverlap(floatRanges.get(i), floatRanges.get(j))) {
                            this.getView()
                                .showTipNotification(ResManager.loadResFormat("浮动区域%1与%2存在重叠的区域。",
                                    "BgFloatSettingPlugin_5", "epm-eb-formplugin", floatRanges.get(i), floatRanges.get(j)));
                            return false;
                        }
                    }
                }
            }
        }

        // 如果没有选维度
        BatchMembEntity batchMembEntity = this.getBatMembEntityModel();
        if (batchMembEntity != null) {
            List<RowColDimMember[]> rowColDimMembers = batchMembEntity.getMemberRows();
            // Having no member rows counts as valid.
            if (rowColDimMembers == null || rowColDimMembers.size() <= 0) {
                return true;
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            for (int i = 0; i < rowColDimMembers.size(); i++) {
                boolean isEmpty = false;
                DynamicObject dynamicObject1 = entryentity.get(i);
                String rangetype = dynamicObject1.getString(RANGETYPE);
                // Summary-only rows need every dimension filled, valid members and at least one
                // floating dimension, and must not be a pure leaf combination.
                if ("1".equals(rangetype)) {
                    // 处理仅汇总的逻辑
                    RowColDimMember[] rowColDimMember = rowColDimMembers.get(i);
                    boolean hasFloat = false;
                    boolean isError = false;
                    int errorColIndex = 0;
                    List<Boolean> leafColFlag = new ArrayList<>(rowColDimMember.length);
                    for (int colIndex = 0; colIndex < rowColDimMember.length; colIndex++) {
                        RowColDimMember colDimMember = rowColDimMember[colIndex];

                        // A dimension with no members marks the row as unset and ends the column
                        // loop.
                        if (colDimMember == null || colDimMember.getMembers() == null || colDimMember.getMembers().size() == 0) {
                            isEmpty = true;
                            break;
                        } else {
                            if (colDimMember != null && colDimMember.isFloat()) {
                                hasFloat = true;
                            }

                            // 维度，视图
                            IDimension dimsion = batchMembEntity.getDimensions().get(colIndex);
                            Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(),
                                this.getTemplateModel().getTemplateBaseInfo().getDatasetID(), dimsion.getNumber(),
                                this.getAreaSetting().getAreaRangeStart());

                            List<IDimensionMember> members = colDimMember.getMembers();
                            boolean oneDimHasLeaf = false;
                            for (IDimensionMember member : members) {
                                if (member == null) {
                                    isEmpty = true;
                                    break;
                                }
                                // Members are expanded in their dimension view with their scope. A
                                // null result for a number not starting with "@" marks the column
                                // as having no valid members.
                                List<Member> member2 = modelCache.getMember(dimsion.getNumber(), viewId, member.getNumber(), member.getScope());
                                if (member2 == null || member2.size() <= 0) {
                                    if (member2 == null && !member.getNumber().startsWith("@")) {
                                        isError = true;
                                        errorColIndex = colIndex;
                                    }
                                    continue;
                                }
                                // A dimension counts as reaching detail when any of its members
                                // expands to at least one leaf.
                                Member result = member2.stream().filter(x -> x.isLeaf()).findAny().orElse(null);
                                if (result != null) {
                                    oneDimHasLeaf = true;
                                    break;
                                }
                            }
                            if (isEmpty || isError) {
                                break;
                            }
                            leafColFlag.add(oneDimHasLeaf);
                        }
                    }
                    if (isEmpty) {
                        this.getView().showTipNotification(ResManager.loadResFormat("第%1行:未设置浮动成员。",
                            "BgFloatSettingPlugin_8", "epm-eb-formplugin", i + 1));
                        return false;
                    }
                    if (isError) {
                        this.getView().showTipNotification(ResManager.loadResFormat(
                            "第%1行汇总区域，第%2列所选范围无有效成员，请修改设置", "BgFloatSettingPlugin_12",
                            "epm-eb-formplugin", i + 1,errorColIndex + 1));
                        return false;
                    }
                    // findAny over the false flags gives false when some dimension has no leaf;
                    // otherwise orElse gives true. For example, [true, true] fails as a detail
                    // combination, while [true, false] passes.
                    if (leafColFlag.size() > 0 && (boolean)leafColFlag.stream().filter(x -> !x).findAny().orElse(true)) {
                        this.getView().showTipNotification(ResManager.loadResFormat(
                            "第%1行汇总区域包含明细维度组合，请修改设置", "BgFloatSettingPlugin_11",
                            "epm-eb-formplugin", i + 1));
                        return false;
                    }
                    // A summary row with no floating dimension is rejected with the same
                    // unset-member message.
                    if (!hasFloat) {
                        this.getView().showTipNotification(ResManager.loadResFormat("第%1行:未设置浮动成员。",
                            "BgFloatSettingPlugin_8", "epm-eb-formplugin", i + 1));
                        return false;
                    }
                } else {
                    // 处理明细和汇总的逻辑
                    RowColDimMember[] rowColDimMember = rowColDimMembers.get(i);
                    boolean hasFloat = false;
                    // Detail rows need every slot set with at least one member, plus at least one
                    // floating slot.
                    for (RowColDimMember m : rowColDimMember) {
                        if (m != null && (m.getMembers() == null || m.getMembers().size() == 0)) {
                            this.getView()
                                    .showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整",
                                            "BgFloatSettingPlugin_14", "epm-eb-formplugin", i + 1));
                            return false;
                        } else if (m != null && m.isFloat()) {
                            hasFloat = true;
                        } else if (m == null) {
                            this.getView()
                                    .showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整",
                                            "BgFloatSettingPlugin_14", "epm-eb-formplugin", i + 1));
                            return false;
                        }
                    }
                    if (!hasFloat) {
                        this.getView()
                                .showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整",
                                        "BgFloatSettingPlugin_14", "epm-eb-formplugin", i + 1));
                        return false;
                    }
                }

            }
        }

        return true;
    }

    private ITemplateModel getTemplateModel() {
        // Loaded once per instance, from the parent view's page cache or, failing that, from the
        // show parameter.
        if (templateModel != null) {
            return templateModel;
        }

        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String template = pageCache.get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            template = (String) this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }

        if (StringUtils.isEmpty(template)) {
            // Without a serialized model, an empty FixTemplateModel is used, so the getters below
            // work on default values.
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }

        // Base info from the show parameters replaces whatever the model carried.
        String baseinfo = (String) this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        if (StringUtils.isNotEmpty(baseinfo)) {
            templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(baseinfo));
        }
        return templateModel;
    }

    private IMultiAreaSetting getAreaSetting() {
        // Loaded once per instance, from the parent view's page cache or else by matching the area
        // parameter against the template's areas.
        if (areaSetting != null) {
            return areaSetting;
        }
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String as = pageCache.get(AREASETTING);
        if (StringUtils.isEmpty(as)) {
            String area = (String) this.getView().getFormShowParameter().getCustomParam("area");
            areaSetting = this.getTemplateModel().getAreaRangeByArea(area);
            // When no area matches exactly, the first area whose range start begins the parameter
            // and whose end column letters begin its end is used. For example, range "B2:F10"
            // matches area "B2:F12".
            if (areaSetting == null) {
                List<IMultiAreaSetting> areaRanges = this.getTemplateModel().getAreaRanges();
                for(IMultiAreaSetting areaRange:areaRanges){
                    String areaRange1 = areaRange.getAreaRange();
                    String[] split = areaRange1.split(":");
                    if(StringUtils.isNotEmpty(area) && area.startsWith(split[0])){
                        String endChar = split[1].replaceAll("[^a-zA-Z]", "");
                        String[] split1 = area.split(":");
                        if(split1.length > 1 && split1[1].startsWith(endChar)){
                            areaSetting = areaRange;
                            break;
                        }
                    }
                }
            }
        } else {
            areaSetting = (IMultiAreaSetting) ObjectSerialUtil.deSerializedBytes(as);
        }
        return areaSetting;
    }

    public Long getModelId() {
        // Returns 0 until afterCreateNewData has cached the model id.
        String cacheStr = this.getPageCache().get("modelId");
        if (cacheStr == null) {
            return 0L;
        }
        return Long.valueOf(cacheStr);
    }

    private Map<String, List<PropertyObj>> getAllMemberProperties() {
        return this.memberProperties;
    }

    private Map<String, List<PropertyObj>> getMembersProperties(List<String> memNums, String dimNum) {
        // Only numbers not yet in memberProperties are queried, and the results are merged in for
        // later calls.
        Map<String, List<PropertyObj>> allPropertys = getAllMemberProperties();
        Set<String> allKeys = allPropertys.keySet();
        Set<String> copyMemNums = new HashSet<>(memNums);
        copyMemNums.removeAll(allKeys);
        if (copyMemNums.size() > 0) {
            Map<String, List<PropertyObj>> memEntitys = DimensionPropertyServiceHelper.getInstance()
                .queryMembersCustomProperties(new ArrayList(copyMemNums), this.getModelId(), dimNum);
            allPropertys.putAll(memEntitys);
        }
        Map<String, List<PropertyObj>> result = new HashMap<>(16);
        // Every requested number gets an entry, with an empty list when the service returned none.
        for (String memNum : memNums) {
            if (allPropertys.containsKey(memNum)) {
                result.put(memNum, allPropertys.get(memNum));
            } else {
                // 所有成员都应该有属性信息，这里来的好像不应该发生
                result.put(memNum, new ArrayList<>(1));
            }
        }
        return result;
    }

    /**
     * 表格添加空行
     *
     * @param evt
     */
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // After a new-entry operation, the parent page cache is told to focus the last grid row
        // (count - 1).
        if ("newentry".equals(evt.getOperateKey())) {
            int cnt = this.getModel().getEntryRowCount(ENTRYENTITY);
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            pageCache.put("pageid", this.getView().getPageId());
            pageCache.put("row", String.valueOf(cnt - 1));
        }
    }

    /**
     * 用户可自选是否按照汇总明细添加新节点，规则是paraCahche保存，并且ItemKey值，key为addfloatpartition为按照明细汇总，另一个为按照汇总
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Saves the clicked item key so afterAddRow can pick the new row's range type; afterAddRow
        // removes it again.
        this.getPageCache().put(ITEM_KEY, itemKey);
    }

}
