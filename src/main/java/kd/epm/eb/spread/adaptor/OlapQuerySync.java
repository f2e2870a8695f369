/*
 * Loads budget cell values from the OLAP service for a spreadsheet report and writes them into the
 * sheet model and, outside background mode, into the client spread. The eight-argument constructor
 * turns the dimension member map into one or more QueryRequest objects, split by partition, for a
 * fixed or a default (dynamic) template. getDataByQueryInfo runs those requests and turns the
 * returned BGCell list into a map keyed by MembersKey, with slots placed by getDimIndex. The inner
 * OlapDataProcess walks the visible rows, rebuilds the same MembersKey for each cell through
 * getDimNumbers, scales currency values by the template's data unit and writes changed cells. It
 * also sends attachment, remark and approval-bill tags. onlyQueryFloatMembers is a separate path
 * that asks the service which members fill the floating areas. Process id, process type,
 * organisation long number and business rules should be set before the query methods that read
 * them are called.
 */
package kd.epm.eb.spread.adaptor;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.bizrule.event.CalcButtonEvent;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

public class OlapQuerySync {
    /**
     * Its concrete type picks the request-building path: FixTemplateModel or DefaultTemplateModel.
     */
    private ITemplateModel templateModel;
    /**
     * Supplies the sheet, page dimensions, row and column member lists and area managers that
     * cells are matched against.
     */
    private IEbSpreadManager ebSpreadManager;
    /**
     * Receives the batched cell updates and the attachment and remark tags.
     */
    private ISpreadContainer spreadContainer;

    /**
     * Filled by initQueryInfo with one request per partition combination. An empty list makes
     * getDataByQueryInfo report -1 and skip the query.
     */
    private List<QueryRequest> queryRequests=new LinkedList<>();

    private int first_size= 8*1024; //cache 首次请求的大小，

    /**
     * Set only by the eight-argument constructor. Both refresh passes take their row bounds from
     * it.
     */
    private ViewArea viewArea;
    /**
     * Dimension number to the members shown on the sheet, each with its partition. Its key order
     * decides the slot numbers handed out by getDimIndex.
     */
    private Map<String, Set<CellDimMember>> alldimensionWithMembers;

    /**
     * Source of the model object and of member lookups, both for metric datatypes and for
     * expanding float members by scope.
     */
    private IModelCacheHelper modelCacheHelper=null;

    /**
     * Rows in this set are skipped by the refresh passes. The fixed-template pass also accepts
     * null here.
     */
    private Set<Integer> refreshedRows ;

    private Log log = LogFactory.getLog(OlapQuerySync.class);

    /**
     * When set, variable values are loaded for float member queries. It also selects approval-bill
     * cell keys unless the process type is the report type.
     */
    private Long processId; //多版本，多TAG协同需求

    private String processType; //单据类型


    private String currentOrgLongNumber;

    /**
     * Used as the query scope only when no template entity record exists for the template id.
     */
    private Set<Long> bizRules;


    /**
     * Replaces processId for approval-bill cell keys when the process type equals the report
     * process type.
     */
    private Long rptEntityId;

    private boolean isExport=false; //是否是导出调用

    private boolean isRuleExecution; //是否是规则计算调用

    /**
     * Set by runSync and never cleared, so every later refresh on this instance also runs in
     * background mode.
     */
    private boolean issync;

    /**
     * Page cache key used for the background cancel check and for the approval-bill flag. It is
     * null when the four-argument constructor is used.
     */
    private String pageid;

    /**
     * Becomes true only at the end of a completed refresh pass.
     */
    private boolean syncSuccessed;

    public OlapQuerySync(ITemplateModel templateModel,
                         IEbSpreadManager ebSpreadManager,
                         ISpreadContainer spreadContainer,
                         String pageid,
                         ViewArea viewArea,
                         Set<Integer> refreshedRows,
                         Map<String, Set<CellDimMember>> alldimensionWithMembers,
                         IModelCacheHelper modelCacheHelper){
        // Every field is assigned before initQueryInfo runs, because building the requests reads
        // modelCacheHelper, templateModel and alldimensionWithMembers.
        this.viewArea=viewArea;
        this.templateModel=templateModel;
        this.ebSpreadManager=ebSpreadManager;
        this.spreadContainer=spreadContainer;
        this.refreshedRows=refreshedRows;
        this.alldimensionWithMembers=alldimensionWithMembers;
        this.modelCacheHelper=modelCacheHelper;
        this.pageid=pageid;
        // Builds and checks the query requests at once, so a bad template fails here. The
        // four-argument constructor builds none.
        initQueryInfo();
    }

    /**
     * Leaves viewArea, the member map, refreshedRows and pageid null, and builds no query
     * requests. getAlldimensionWithMembers then derives members from the spread manager on each
     * call.
     */
    public OlapQuerySync(ITemplateModel templateModel,
                         IEbSpreadManager ebSpreadManager,
                         ISpreadContainer spreadContainer,
                         IModelCacheHelper modelCacheHelper){
        this.templateModel=templateModel;
        this.ebSpreadManager=ebSpreadManager;
        this.spreadContainer=spreadContainer;
        this.modelCacheHelper=modelCacheHelper;
    }

    public void setIsRuleExecution(boolean isRuleExecution){
        this.isRuleExecution=isRuleExecution;
    }

    public boolean getIsRuleExecution(){
        return isRuleExecution;
    }

    public Long getProcessId() {
        return processId;
    }

    /**
     * Read by onlyQueryFloatMembers and by both refresh passes, so it must be set before those are
     * called.
     */
    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getRptEntityId() {
        return rptEntityId;
    }

    public void setRptEntityId(Long rptEntityId) {
        this.rptEntityId = rptEntityId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getCurrentOrgLongNumber() {
        return currentOrgLongNumber;
    }

    /**
     * A dotted-style long number using "!" as separator. It limits float expansion of the entity
     * dimension to this organisation's subtree.
     */
    public void setCurrentOrgLongNumber(String currentOrgLongNumber) {
        this.currentOrgLongNumber = currentOrgLongNumber;
    }

    public Set<Long> getBizRules() {
        return bizRules;
    }

    public void setBizRules(Set<Long> bizRules) {
        this.bizRules = bizRules;
    }

    /**
     * Builds one FloatQueryRequest for each float info of each area with floatOnWhere 0. The fixed
     * part comes from area page members plus each column's members, and memberInfo merges sheet
     * page dimensions, area page dimensions, column members and the float partition's members.
     * Requests holding any empty dimension are dropped, and the rest go to the service in one call
     * together with the template's float calculation setting.
     */
    public List<FloatRows> onlyQueryFloatMembers(){
        // Returns null unless the template is fixed, the spread manager is fixed and the sheet has
        // floating areas.
        if(!getEbSpreadManager().isHasFloat() || !(templateModel instanceof FixTemplateModel) || !(ebSpreadManager instanceof FixSpreadManager)){
            return null;
        }
        List<FloatQueryRequest> requests = new LinkedList<>();
        FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
        FixSpreadManager fixSpreadManager = (FixSpreadManager) ebSpreadManager;
        Long modelId = fixTemplateModel.getModelId();
        Long datasetId = fixTemplateModel.getTemplateBaseInfo().getDatasetID();
        List<String> rowcolDims = templateModel.getRowcolDims();
        // Dimensions that are neither row nor column dimensions form the base member scope of
        // every float request. Each set is copied into a new HashSet.
        Map<String, Set<String>> pageViewDimMems = new HashMap<>(16);
        ebSpreadManager.getAlldimensionWithMembers().forEach((k,v)->{
            if(!rowcolDims.contains(k)){
                pageViewDimMems.put(k, new HashSet<>(v));
            }
        });
        //按变量强制取值
        Map<String, Map<String, String>> varValus = null;
        if(IDUtils.isNotNull(getProcessId())){
            varValus = ReportVarUtil.getVarValues(getProcessType(), templateModel.getModelId(), getProcessId(), templateModel.getTemplateBaseInfo().getVarBase());
        }
        List<MultiAreaManager> multiAreaManagers = fixSpreadManager.getMultiAreaManager();
        for(IMultiAreaSetting multiAreaSetting: fixTemplateModel.getAreaRanges()){
            // The area's start reference serves as the request number and as the key for finding
            // the matching area manager.
            String areaIndex = multiAreaSetting.getAreaRangeStart();
            // Only areas with floatOnWhere 0 are queried here.
            if(multiAreaSetting.getFloatOnWhere()!=0){
                continue;
            }
            MultiAreaManager multiAreaManager = multiAreaManagers.stream().filter(e -> e.getAreaIndex().equals(areaIndex)).findFirst().get();
            if(multiAreaManager == null){
                continue;
            }
            // Requests of the same area are numbered 0, 1, 2 in the order of its float infos.
            int partitionSeq = 0;
            for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {
                FloatQueryRequest request = new FloatQueryRequest();
                //modelId、dataSetId、areaRangeIndex
                request.setModelId(modelId);
                request.setDatasetId(datasetId);
                request.setNumber(areaIndex);
                //数据区域序号
                request.setSeq(partitionSeq++);
                //浮动范围类型
                request.setRangeType(floatInfo.getRangeType());
                //是否过滤头数据
                request.setFilterTopItems(floatInfo.isFilterTopItems());
                //浮动维度编码列表
                List<String> floatDims = new LinkedList<>();
                //固定维度数据
                FloatQueryRequest.FixedDim fixedDim = new FloatQueryRequest.FixedDim();
                fixedDim.setDimNumbers(new LinkedList<>());
                fixedDim.setMemberNumbers(new LinkedList<>());
                Map<String, PageViewDimMember> apv = multiAreaManager.getAreaPageViewDims();
                List<String> apvMems = new LinkedList<>();
                //添加数据区域页面
                if(apv!=null && apv.size()>0){
                    for(Map.Entry<String, PageViewDimMember> entry : apv.entrySet()){
                        if(entry.getKey() == null || entry.getValue() == null){
                            continue;
                        }
                        fixedDim.getDimNumbers().add(entry.getKey());
                        apvMems.add(entry.getValue().getNumber());
                    }
                }
                // Dimension numbers are area page dimensions first, then column dimensions. Each
                // member list below follows the same order. Example: page {Version:V1}, column
                // dimension Period, columns M1 and M2 give [Version, Period] and
                // [[V1,M1],[V1,M2]].
                fixedDim.getDimNumbers().addAll(multiAreaManager.getColpartitionDims());
                for(List<CellDimMember> cellDimMembers : multiAreaManager.getColpartitionDimMems()){
                    // Every column needs a complete header. A null member stops the whole float
                    // query with an error.
                    if(cellDimMembers==null || cellDimMembers.contains(null)){
                        //缺少必要信息，必须要有列维度
                        throw new KDBizException(ResManager.loadResFormat("报表模板在浮动数据区域%1中列维成员设置不完整，请检查模板设置并重新发布。", "OlapQuerySync_8", "epm-eb-spread", multiAreaManager.getAreaIndex()));
                    }
                    // Property entries are removed so that only real dimension members remain, in
                    // the order of the column dimensions.
                    List<String> mems = cellDimMembers.stream().filter(e -> !e.isProperty()).map(CellDimMember::getDimMemberNumber).collect(Collectors.toList());
                    if(apvMems.size()>0){
                        List<String> fixMems = new LinkedList<>(apvMems);
                        fixMems.addAll(mems);
                        fixedDim.getMemberNumbers().add(fixMems);
                    }else{
                        fixedDim.getMemberNumbers().add(mems);
                    }
                }
                // An area without columns has no fixed member sets and sends no request.
                if(fixedDim.getMemberNumbers().isEmpty()){
                    //查询条件集为空，不请求查询
                    continue;
                }
                request.setFixedDim(fixedDim);
                //浮动取数范围
                Map<String, Set<String>> memberInfo = new HashMap<>(pageViewDimMems);
                if(multiAreaManager.getAreaPageViewDims() != null && !multiAreaManager.getAreaPageViewDims().isEmpty()){
                    multiAreaManager.getAreaPageViewDims().forEach((k,v)->{
                        Set<String> set = memberInfo.put(k, Sets.newHashSet(v.getNumber()));
                    });
                }
                // Gives each column dimension its position inside a column's member list, which
                // can also hold property members, so realPos can differ from i.
                Map<String, Integer> colDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getColpartitionDims(), multiAreaManager.getDimPropertys());
                for(int i=0; i<multiAreaManager.getColpartitionDims().size(); i++){
                    String dimNumber = multiAreaManager.getColpartitionDims().get(i);
                    int realPos = colDimPosMap.get(dimNumber);
                    for(int j=0; j<multiAreaManager.getColpartitionDimMems().size(); j++){
                        Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
                        // Collects every column's member for each column dimension, taken by the
                        // dimension's index in the column list.
                        memNumbers.add(multiAreaManager.getColpartitionDimMems().get(j).get(realPos).getDimMemberNumber());
                    }
                }
                //添加浮动数据源
                for(IRowColDimensionEntry rowColDimensionEntry: floatInfo.getPartition().getRowColDimensionEntries()){
                    String dimNumber = rowColDimensionEntry.getDimension().getNumber();
                    List<IDimensionMember> dimMembers = rowColDimensionEntry.getMembers();
                    if(dimNumber == null || dimMembers == null || dimMembers.isEmpty()){
                        continue;
                    }
                    // The view id is looked up per dataset, dimension and area, so the same
                    // dimension can expand differently in different areas.
                    Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetId, dimNumber, areaIndex);
                    // Float dimensions are expanded through the member cache by each member's
                    // scope. Fixed dimensions use only their first member.
                    if(rowColDimensionEntry.isFloat()){
                        floatDims.add(dimNumber);
                        // When memberInfo already holds this dimension from the page scope, the
                        // expanded members are added to that set rather than replacing it.
                        Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
                        for(IDimensionMember dimMember: dimMembers){
                            //按变量设置强制取指定成员
                            String memNumber = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), dimMember.getNumber(), dimNumber, varValus);
                            List<Member> cacheMems = modelCacheHelper.getMember(dimNumber, dimensionViewId, memNumber, dimMember.getScope());
                            // If the cache finds no member, that template member adds nothing.
                            if(cacheMems != null){
                                List<String> collect = null;
                                // For the entity dimension only the current organisation and the
                                // members below it are kept, for example "A!B" keeps "A!B" and
                                // "A!B!C" but not "A!BC".
                                if(this.getCurrentOrgLongNumber() != null && SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
                                    collect = cacheMems.stream().filter(e-> e.getLongNumber() != null && (e.getLongNumber().equals(this.getCurrentOrgLongNumber()) || e.getLongNumber().startsWith(this.getCurrentOrgLongNumber() + "!")))
                                            .map(BaseCache::getNumber).collect(Collectors.toList());
                                }else {
                                    collect = cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                                }
                                memNumbers.addAll(collect);
                            }
                        }
                    }else{
                        //固定取值
                        //按变量设置强制取指定成员
                        String memNumber = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), dimMembers.get(0).getNumber(), dimNumber, varValus);
                        // A fixed entry narrows the dimension to one member, replacing whatever
                        // the page or column scope put there. The variable setting may swap in
                        // another member number.
                        memberInfo.put(dimNumber, Sets.newHashSet(memNumber));
                    }
                }
                // floatDims lists only the float entries in partition order, and a dimension
                // appears once for each float entry that names it.
                request.setFloatDims(floatDims);
                request.setMemberInfo(memberInfo);
                requests.add(request);
            }
        }
        //去除empty查询信息
        {
            Iterator<FloatQueryRequest> iterator = requests.iterator();
            while(iterator.hasNext()){
                FloatQueryRequest request = iterator.next();
                Map<String, Set<String>> memberInfo = request.getMemberInfo();
                memberInfo.forEach((k,v)->{
                    v.removeIf(StringUtils::isEmpty);
                });
                if(memberInfo.values().stream().anyMatch(CollectionUtils::isEmpty)){
                    iterator.remove();
                }
            }
        }
        try{
            // All remaining requests go in one call, together with the template id and its float
            // calculation setting. An empty list is still sent.
            return OlapReportService.getInstance().getFloatMember(templateModel.getTemplateBaseInfo().getId(),requests,templateModel.getTemplateBaseInfo().getFloatcalculate());
        }catch (Exception ex){
            log.error("budget-olap-log : ",ex);
            throw new KDBizException(ResManager.loadResFormat("olap查询浮动成员失败，%1","OlapQuerySync_5","epm-eb-spread",ThrowableHelper.getMessage(ex)));
        }
    }

    /**
     * Runs the prepared requests without touching the sheet. The counter receives the number of
     * result cells, or -1 when no request exists.
     */
    public Map<MembersKey, Object> onlyQueryData(Counter counter, boolean isOnlyDetail) {
       return this.getDataByQueryInfo(counter, isOnlyDetail);
    }

    public Map<MembersKey, Object> onlyQueryData(Counter counter, boolean isOnlyDetail, boolean isExport) {
        // The flag stays set on this instance for later calls.
        this.isExport=isExport;
        return this.getDataByQueryInfo(counter, isOnlyDetail);
    }

    /**
     * 获取所有维度（行列维固定、页面维固定 [含成员取值操作]）和成员的集合
     */
    public Map<String, Set<CellDimMember>> getAlldimensionWithMembers(){
        // With no member map and no view area given, the map is rebuilt from the spread manager on
        // each call. Such members carry no partition.
        if(alldimensionWithMembers ==null && viewArea == null){
            return getAlldimensionWithMembersFromSM();
        }else{
            return this.alldimensionWithMembers;
        }
    }

    /**
     * 取excel本身所有维度成员
     */
    private Map<String, Set<CellDimMember>> getAlldimensionWithMembersFromSM(){
        if(ebSpreadManager==null || ebSpreadManager.getAlldimensionWithMembers()==null){
            return null;
        }else{
            // Each member number becomes a CellDimMember with no partition, and dimensions whose
            // set is null are left out.
            Map<String, Set<CellDimMember>> result = new HashMap<>(ebSpreadManager.getAlldimensionWithMembers().size());

            for(Map.Entry<String,Set<String>> entry : ebSpreadManager.getAlldimensionWithMembers().entrySet()){
                if(entry.getValue()!=null){
                    result.computeIfAbsent(entry.getKey(), (f)->{
                        return toSetCellDimMember(entry.getValue());
                    });
                }
            }
            return result;
        }

    }

    /**
     * Returns null for null input, otherwise a new set with one CellDimMember per number.
     */
    private Set<CellDimMember> toSetCellDimMember(Set<String> origin){
        if(origin!=null){
            Set<CellDimMember> target = new HashSet<>(origin.size());
            origin.forEach((e)->{
                target.add(new CellDimMember(e));
            });
            return target;
        }else{
            return null;
        }
    }

    /**
     * Background mode: cell values change only in the sheet model, and the run ends early if the
     * page's current thread changes.
     */
    public void runSync(String pageid){
        issync=true;
        // The page id given here replaces the one from the constructor and is used for the cancel
        // check and the approval-bill flag.
        this.pageid = pageid;
        refreshCellData();
    }

    public void refreshCellData(){
        refreshCellData(false);
    }

    public void refreshCellData(boolean isOnlyDetail) {
        // The counter ends as -1 when no query exists, or as the number of result cells. That
        // number sizes the update list in OlapDataProcess.
        Counter counter = new Counter();
        Map<MembersKey, Object> datas = getDataByQueryInfo(counter, isOnlyDetail);
        // A size of -1 means no query was built, and then nothing is refreshed. A size of 0 still
        // refreshes, so cells in the view that held values are blanked.
        if(counter.getSize()>=0){
            if(issync){
                // In background mode the refresh only goes on while this thread's name starts with
                // the value stored under "currentThread" for the page. Otherwise it stops before
                // any cell is changed.
                if(!Thread.currentThread().getName().startsWith(new PageCache(pageid).get("currentThread"))){
                    log.info("动态报表后台刷数线程被提前取消"+ Thread.currentThread().getName());
                    return;
                }

            }
            // Always takes the dynamic-template pass. The fixed-template pass runs only through
            // refreshFixCellData.
            new OlapDataProcess(datas, counter.getSize()).refreshCellData();
        }
    }

    /**
     * Runs every prepared request in one report query and maps the result cells to MembersKey
     * entries. For rule execution it also posts all leaf cells. Returns null with counter -1 when
     * there is nothing to query.
     */
    public Map<MembersKey, Object> getDataByQueryInfo(Counter counter,boolean isOnlyDetail){

        if(queryRequests==null || queryRequests.isEmpty()){
            // -1 is the marker refreshCellData checks to skip the refresh. This is always the case
            // for an instance made with the four-argument constructor, which builds no requests.
            counter.setSize(-1);
            return null;
        }
        List<BGCell> bgCells=null;
        // If a template record exists, the query runs by template id; otherwise it runs by the
        // business rule ids.
        if(QueryServiceHelper.exists("eb_templateentity", templateModel.getTemplateBaseInfo().getId())){
            bgCells=OlapReportService.getInstance().reportQuery(templateModel.getTemplateBaseInfo().getId().longValue(),queryRequests);
        }else{
            bgCells=OlapReportService.getInstance().reportQuery(getBizRules(),queryRequests);
        }

        // Rule execution also reads every leaf cell for all dimensions and posts them in a
        // CalcButtonEvent. The report query result is returned as usual.
        if(isRuleExecution){
            Long modelId = this.modelCacheHelper.getModelobj().getId();
            Long datasetId = this.templateModel.getTemplateBaseInfo().getDatasetID();
            // Leaf cells are read across the spread manager's full member map, not the partitioned
            // requests, so the event covers every cell the sheet spans.
            Map<String, Set<String>> alldimensionWithMembers = this.ebSpreadManager.getAlldimensionWithMembers();
            List<BGCell> leafCells = OlapCommService.getInstance().queryLeafList(new QueryRequest(modelId, datasetId,
                    alldimensionWithMembers));
            log.info("查询所有明细数据:"+leafCells.size());
            EventBusUtil.post(new CalcButtonEvent(modelId,datasetId,leafCells));
        }
        // The dimension indexes come from the same member map that built the requests, so every
        // result dimension has a slot.
        return convertToMembersKeyMap(counter,bgCells,getDimIndex());
    }

    /**
     * Returns null when the service gave no list or no index map. Otherwise the counter grows by
     * one per result cell. Two cells with the same members count twice, but the later value
     * replaces the earlier one in the map.
     */
    private Map<MembersKey,Object> convertToMembersKeyMap(Counter counter, List<BGCell> bgCellList, Map<String, Integer> dimindexs){

        if(bgCellList!=null && dimindexs!=null){
            Map<MembersKey,Object> returnMap=Maps.newHashMapWithExpectedSize(bgCellList.size());
            for(BGCell bgCell:bgCellList){
                // The key array has one slot more than there are dimensions because getDimIndex
                // numbers dimensions from 1, so slot 0 is always null. With three dimensions the
                // array has length 4 and uses slots 1 to 3. getDimNumbers builds its arrays the
                // same way, and the two must match or MembersKey lookups miss.
                String[] keys=new String[dimindexs.size()+1];

                bgCell.getMemberMap().forEach((k,v)->{
                    // Every dimension in a result cell's member map needs an entry in dimindexs.
                    // Otherwise unboxing the null index throws.
                    keys[dimindexs.get(k)]=v;
                });
                returnMap.put(new MembersKey(keys),bgCell.getValue());
                counter.setSize(counter.getSize()+1);
            }
            return  returnMap;
        }
        return  null;
    }

    /**
     * Template models of any other type add no requests, so checkQueryInfo has nothing to check
     * and later queries report -1.
     */
    private void initQueryInfo(){

        if(templateModel instanceof FixTemplateModel){
            initQueryInfo_fix((FixTemplateModel) templateModel);
        }else if(templateModel instanceof DefaultTemplateModel){
            initQueryInfo_dy((DefaultTemplateModel) templateModel);
        }

        checkQueryInfo();
    }

    private void checkQueryInfo(){

        // Member sets are copied without empty numbers and then replace the originals. A dimension
        // left empty stops the query with an error.
        for(QueryRequest queryRequest: queryRequests){
            Map<String, Set<String>> memberInfo = queryRequest.getMemberInfo();
            Map<String, Set<String>> memberInfoCopy = Maps.newHashMapWithExpectedSize(memberInfo.size());
            for(Map.Entry<String, Set<String>> entry : memberInfo.entrySet()){
                Set<String> value = entry.getValue();
                Set<String> valueCopy = Sets.newHashSet(value);
                valueCopy.removeIf(StringUtils::isEmpty);

                if(CollectionUtils.isEmpty(valueCopy)) {
                   throw new KDBizException(ResManager.loadResFormat("编码为：%1的维度无有效成员，请联系管理员处理。", "OlapQuerySync_6", "epm-eb-spread", entry.getKey()));
                }
                memberInfoCopy.put(entry.getKey(), valueCopy);
            }
            // Replacing the map means the service receives the cleaned sets, never the caller's
            // original ones.
            queryRequest.setMemberInfo(memberInfoCopy);
        }
    }


    /**
     * Returns without requests for a null template or one without area ranges. With one area a
     * single request carries every member; with several, requests are split by partition.
     */
    private void initQueryInfo_fix(FixTemplateModel fixTemplateModel){

        if(fixTemplateModel==null || fixTemplateModel.getAreaRanges().isEmpty()){
            return;
        }
        Long modelId = this.modelCacheHelper.getModelobj().getId();
        Long datasetId = this.templateModel.getTemplateBaseInfo().getDatasetID();
        // Every request selects all dimensions of the member map, even when its memberInfo has
        // fewer entries.
        List<String> selectDims = new LinkedList<>(alldimensionWithMembers.keySet());
        Map<String,Long> dimensionViews=templateModel.getDimemsionViews();
        // With several area ranges, one request is built per partition. Row and column dimensions
        // are grouped by partition, and page dimensions are shared by all.
        if(fixTemplateModel.getAreaRanges().size()>1)
        {
            /*dim1_1 dim1_2, dim2_1 dim2_2 ,  metric_1 metric_2       view_1 view_2
             *m1 m2        m3 m4            tp1 tp2
             * 行维度 列维度 页面维度
              */
            Map<String,Map<String, Set<String>>> maps=new HashMap<>(16);//partions,维度成员
            List<String> rowColDims=fixTemplateModel.getRowcolDims();
            Map<String,IMultiAreaSetting> areaSettingMap=new HashMap<>(16);
            fixTemplateModel.getAreaRanges().forEach((e)->
                areaSettingMap.put(e.getAreaRangeStart(),e)
            );
            // Row and column members are grouped first by dimension and then by partition. The
            // second map turns this around to partition, then dimension.
            Map<String, Map<String,List<CellDimMember>>> partitionMap_byDimNum=new HashMap<>(16);//dim1_1 dim1_2, dim2_1 dim2_2 ,  metric_1 metric_2
            Map<String, Map<String,List<CellDimMember>>> partitionMap_byPartNum=new HashMap<>(16);//tp_1 ,dimNum member
            Map<String,String> pageViewDimMems=new HashMap<>(16);
            for(Map.Entry<String,Set<CellDimMember>> entry: alldimensionWithMembers.entrySet()){
                String dimNumber=entry.getKey();
                if(rowColDims.contains(dimNumber)){
                    // Collectors.groupingBy throws NullPointerException for a null classifier
                    // result, so every row and column member here needs a partition.
                    partitionMap_byDimNum.put(dimNumber,
                            entry.getValue().stream().collect(Collectors.groupingBy((e) -> {
                                return e.getPartition();
                            })));
                }else{
                    // Page dimensions use only the first member of their set. An empty set throws
                    // NoSuchElementException here.
                    pageViewDimMems.put(dimNumber, entry.getValue().iterator().next().getDimMemberNumber());
                }
            }
            // Example: {Account:{p1:[a1], p2:[a2]}, Period:{p1:[m1]}} becomes {p1:{Account:[a1],
            // Period:[m1]}, p2:{Account:[a2]}}.
            for(Map.Entry<String, Map<String,List<CellDimMember>>> entry : partitionMap_byDimNum.entrySet()){
                String dimNumber=entry.getKey();
                for(Map.Entry<String,List<CellDimMember>> partentry:entry.getValue().entrySet()){
                    String partNumber=partentry.getKey();
                    Map<String,List<CellDimMember>> allDimMemsInPartition=partitionMap_byPartNum.get(partNumber);
                    if(allDimMemsInPartition==null){
                        allDimMemsInPartition=new HashMap<>(16);
                        partitionMap_byPartNum.put(partNumber,allDimMemsInPartition);
                    }
                    allDimMemsInPartition.put(dimNumber,partentry.getValue());
                }
            }
            //分组完成，查询
            for(Map.Entry<String, Map<String,List<CellDimMember>>> entry :partitionMap_byPartNum.entrySet()){
                String partitionKey=entry.getKey();
                Map<String,List<CellDimMember>> colDimMems=entry.getValue();

                Map<String,Set<String>> memberInfo=new HashMap<>(16);
                colDimMems.forEach((k,v)->{
                    Set<String> set=memberInfo.put(k,v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
                });
                pageViewDimMems.forEach((k,v)->{
                   Set<String> set=memberInfo.put(k,Sets.newHashSet(v));
                });

                // Only one partition applies here, so the column partition argument is null and
                // only keys ending in "_" plus this partition are picked.
                queryRequests.add(new QueryRequest(modelId,datasetId,extractDimensionViewsByPartition(dimensionViews,partitionKey,null)
                        ,memberInfo,selectDims));
            }

        }else{
            Map<String,Set<String>> memberInfo=new HashMap<>(16);
            for(Map.Entry<String,Set<CellDimMember>> entry :alldimensionWithMembers.entrySet()){
                // With one area, a single request carries all members. Any dimension without
                // members is an error.
                if(entry.getValue()==null || entry.getValue().size()<=0){
                    throw new KDBizException(ResManager.loadResFormat("编码为：%1的维度无有效成员，请联系管理员处理。", "OlapQuerySync_6", "epm-eb-spread", entry.getKey()));
                }
                memberInfo.put(entry.getKey(),entry.getValue().stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
            }
            // The full dimension view map goes through unchanged, including any partition-suffixed
            // keys.
            queryRequests.add(new QueryRequest(modelId, datasetId, dimensionViews, memberInfo, selectDims));
        }


    }

    /**
     * Builds requests for a dynamic template. It splits by row and column partitions only when one
     * dimension is mapped to different view ids, and otherwise sends a single request.
     */
    private void initQueryInfo_dy(DefaultTemplateModel templateModel){
        if(templateModel==null){
            return;
        }
        Long modelId = this.modelCacheHelper.getModelobj().getId();
        Long datasetId = this.templateModel.getTemplateBaseInfo().getDatasetID();
        List<String> selectDims = new LinkedList<>(alldimensionWithMembers.keySet());
        Map<String,Long> dimensionViews=templateModel.getDimemsionViews();

        boolean isNeedPartition=false;
        //判断是否存在分区
        if(dimensionViews!=null && dimensionViews.keySet().stream().anyMatch(k->k.contains("_"))){
            Map<String,Long> checkMap=new HashMap<>(16);
            for(Map.Entry<String,Long> entry:dimensionViews.entrySet()){
                String dimNumber= entry.getKey().split("_")[0];
                if(!checkMap.containsKey(dimNumber)){
                    checkMap.put(dimNumber,entry.getValue());
                }else{
                    if(!IDUtils.equals(checkMap.get(dimNumber),entry.getValue())){
                        isNeedPartition=true;
                        break;
                    }
                }
            }

        }

        if(isNeedPartition){
            List<String> rowDimNums=templateModel.getAreaRangeEntry().getRowdimensions().stream().map(e->e.getNumber()).collect(Collectors.toList());
            List<String> colDimNums=templateModel.getAreaRangeEntry().getColdimensions().stream().map(e->e.getNumber()).collect(Collectors.toList());
            // When this is null the metric dimension matches neither branch below and is treated
            // as a page dimension.
            Boolean isMetricInRow=templateModel.getAreaRangeEntry().isMetricInRow();

            Map<String, Map<String,List<CellDimMember>>> rowPartitionMap_byDimNum=new HashMap<>(16);
            Map<String, Map<String,List<CellDimMember>>> rowPartitionMap_byPartNum=new HashMap<>(16);
            Map<String, Map<String,List<CellDimMember>>> colPartitionMap_byDimNum=new HashMap<>(16);
            Map<String, Map<String,List<CellDimMember>>> colPartitionMap_byPartNum=new HashMap<>(16);

            Map<String,String> pageViewDimMems=new HashMap<>(16);
            for(Map.Entry<String,Set<CellDimMember>> entry: alldimensionWithMembers.entrySet()){
                // The metric dimension goes to rows or columns by isMetricInRow, even when it is
                // not listed as a row or column dimension.
                if(rowDimNums.contains(entry.getKey()) || (SysDimensionEnum.Metric.getNumber().equals(entry.getKey()) && Boolean.TRUE.equals(isMetricInRow))){
                    rowPartitionMap_byDimNum.put(entry.getKey(),
                            entry.getValue().stream().collect(Collectors.groupingBy((e) -> {
                                return e.getPartition();
                            })));
                }else if(colDimNums.contains(entry.getKey()) || (SysDimensionEnum.Metric.getNumber().equals(entry.getKey()) && Boolean.FALSE.equals(isMetricInRow))){
                    colPartitionMap_byDimNum.put(entry.getKey(),
                            entry.getValue().stream().collect(Collectors.groupingBy((e) -> {
                                return e.getPartition();
                            })));
                }else{
                    if(entry.getValue()==null || entry.getValue().isEmpty()){
                        throw new KDBizException(ResManager.loadResFormat("编码为：%1的维度无有效成员，请联系管理员处理。", "OlapQuerySync_6", "epm-eb-spread", entry.getKey()));
                    }
                    // Page dimensions use only the first member.
                    pageViewDimMems.put(entry.getKey(), entry.getValue().iterator().next().getDimMemberNumber());
                }
            }

            for(Map.Entry<String, Map<String,List<CellDimMember>>> entry : rowPartitionMap_byDimNum.entrySet()){
                String dimNumber=entry.getKey();
                for(Map.Entry<String,List<CellDimMember>> partentry:entry.getValue().entrySet()){
                    String partNumber=partentry.getKey();
                    Map<String,List<CellDimMember>> allDimMemsInPartition=rowPartitionMap_byPartNum.get(partNumber);
                    if(allDimMemsInPartition==null){
                        allDimMemsInPartition=new HashMap<>(16);
                        rowPartitionMap_byPartNum.put(partNumber,allDimMemsInPartition);
                    }
                    allDimMemsInPartition.put(dimNumber,partentry.getValue());
                }
            }
            //按列维度，再分区
            for(Map.Entry<String, Map<String,List<CellDimMember>>> entry : colPartitionMap_byDimNum.entrySet()){
                String dimNumber=entry.getKey();
                for(Map.Entry<String,List<CellDimMember>> partentry:entry.getValue().entrySet()){
                    String partNumber=partentry.getKey();
                    Map<String,List<CellDimMember>> allDimMemsInPartition=colPartitionMap_byPartNum.get(partNumber);
                    if(allDimMemsInPartition==null){
                        allDimMemsInPartition=new HashMap<>(16);
                        colPartitionMap_byPartNum.put(partNumber,allDimMemsInPartition);
                    }
                    allDimMemsInPartition.put(dimNumber,partentry.getValue());
                }
            }

            // One request for every pair of row partition and column partition, so 2 row and 3
            // column partitions give 6 requests. If either side has no partitions, no request is
            // added.
            for(Map.Entry<String, Map<String,List<CellDimMember>>> rowentry : rowPartitionMap_byPartNum.entrySet()){
                String rowPartition=rowentry.getKey();
                Map<String,List<CellDimMember>> rowDimMems=rowentry.getValue();

                for(Map.Entry<String, Map<String,List<CellDimMember>>> colentry : colPartitionMap_byPartNum.entrySet()) {
                    String colPartition = colentry.getKey();
                    Map<String,List<CellDimMember>> colDimMems=colentry.getValue();

                    Map<String,Set<String>> memberInfo=new HashMap<>(16);
                    rowDimMems.forEach((k,v)->{
                        Set<String> set=memberInfo.put(k,v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
                    });
                    colDimMems.forEach((k,v)->{
                        Set<String> set=memberInfo.put(k,v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
                    });

                    // Page members are added last and would replace a row or column entry with the
                    // same dimension number.
                    pageViewDimMems.forEach((k,v)->{
                        Set<String> set=memberInfo.put(k, Sets.newHashSet(v));
                    });

                    // Both partitions are passed, so views keyed to either the row or the column
                    // partition are reduced to plain dimension numbers.
                    queryRequests.add(new QueryRequest(modelId,datasetId,extractDimensionViewsByPartition(dimensionViews,rowPartition,colPartition)
                            ,memberInfo,selectDims));
                }

            }
        }else{

            Map<String,Set<String>> memberInfo=new HashMap<>(16);
            for(Map.Entry<String,Set<CellDimMember>> entry :alldimensionWithMembers.entrySet()){
                if(entry.getValue()==null || entry.getValue().size()<=0){
                    throw new KDBizException(ResManager.loadResFormat("编码为：%1的维度无有效成员，请联系管理员处理。", "OlapQuerySync_6", "epm-eb-spread", entry.getKey()));
                }
                memberInfo.put(entry.getKey(),entry.getValue().stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
            }
            queryRequests.add(new QueryRequest(modelId, datasetId, dimensionViews, memberInfo, selectDims));
        }
    }

    /**
     * Keys ending in "_" plus the given partition are reduced to the part before the first "_".
     * Plain keys are added only if that dimension is not set yet, while a partition key always
     * overwrites. Example: {Entity_p1:5, Entity_p2:6, Account:7} with partition p1 gives
     * {Entity:5, Account:7}. A null partition only matches keys ending in "_null".
     */
    private Map<String,Long> extractDimensionViewsByPartition(Map<String,Long> dimensionViews,String rowPartition,String colPartition){
        // Returns null when no views are given, so the request then carries no dimension views.
        if(dimensionViews!=null){
            Map<String,Long> dimViewsByPart=new HashMap<>(16);
            dimensionViews.forEach((k,v)->{
                if(k.endsWith("_"+rowPartition) || k.endsWith("_"+colPartition)){
                    // Cuts at the first "_", so dimension numbers themselves must not contain "_".
                    dimViewsByPart.put(k.substring(0,k.indexOf("_")),v);
                }else if(!k.contains("_")&& !dimViewsByPart.containsKey(k)){
                    dimViewsByPart.put(k,v);
                }
            });
            return dimViewsByPart;
        }
        return null;
    }

    /**
     * Each update entry holds row, column and value under the keys the spread expects. The value
     * is read from the cell after it has been set.
     */
    private void packageCells(List<Map<String, Object>> parameters, ECell cell) {
        Map<String, Object> valMap = new HashMap<>(3);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
        parameters.add(valMap);
    }

    /**
     * Writes data fetched earlier with onlyQueryData using the fixed-template pass. The counter
     * only sizes the update list.
     */
    public void refreshFixCellData(Map<MembersKey, Object> datas, Counter counter){
        OlapDataProcess olapDataProcess=new OlapDataProcess(datas, counter.getSize());
        olapDataProcess.setIsfix(true);
        olapDataProcess.refreshCellData();
    }

    /**
     * Filled on first use and never reset, so the slot numbers stay fixed for this instance even
     * if the member map changes.
     */
    private Map<String, Integer> dimIndex = null;

    //缓存dim的index
    private Map<String, Integer> getDimIndex() {
        // Numbers start at 1 in the map's iteration order. For example, keys Entity, Account,
        // Period give 1, 2, 3, which leaves slot 0 of every key array unused.
        if (dimIndex == null) {
            Map<String, Set<CellDimMember>> alldimensionWithMembers = getAlldimensionWithMembers();
            int[] index = new int[]{1};
            dimIndex = new LinkedHashMap<>(16);
            alldimensionWithMembers.forEach((K, V) -> {
                dimIndex.put(K, index[0]++);
            });
        }
        return dimIndex;
    }

    /**
     * Writes one query result into the sheet. The dynamic pass walks sheet rows and columns, while
     * the fixed pass walks each area's own sheet. Both record attachment, remark and approval-bill
     * positions and send them after the cells.
     */
    class OlapDataProcess{

        private Map<MembersKey, Object> querydatas;
        private int allsize;
        private boolean isfix;

        public void setIsfix(boolean isfix) {
            this.isfix = isfix;
        }

        /**
         * allsize is only the starting capacity of the update list.
         */
        public OlapDataProcess(Map<MembersKey, Object> querydatas, int allsize) {
            this.querydatas=querydatas;
            this.allsize=allsize;
        }

        public void refreshCellData(){
            if(isfix){
                refreshCellDataWithOlapData_Fix();
            }else{
                refreshCellDataWithOlapData();
            }
        }

        /**
         * Every visible row is compared with every value column. Only cells whose value differs
         * from the query result are written, while tags are collected even for unchanged cells.
         */
        private void refreshCellDataWithOlapData() {
            BigDecimal unit = getDataUnit();
            Map<String, Integer> dimindexs = getDimIndex();
            // The dynamic layout holds all values on the workbook's first sheet.
            ISheet sheet = ebSpreadManager.getEbook().getSheet(0);

            List<Map<String, Object>> parameters = new ArrayList<>(allsize);
            // A single key object is reused for every cell, and its array is replaced before each
            // cell, so lookups never see the previous cell's members.
            MembersKey membersKey = new MembersKey();
            List<String> row_dimnums = ebSpreadManager.getRowpartitionDims();
            List<String> col_dimnums = ebSpreadManager.getColpartitionDims();

            //根据所有的排序获取cell附件标识
            dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);
            List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
            Map<MembersKey, String> membersKeyMap = AttachmentHelper.getTaskCellKeys(ebSpreadManager.getModelobj().getId(), allDimNums);
            Set<MembersKey> membersKeys = membersKeyMap.keySet();
            List<String> attachementRanges = new ArrayList<>(16);

            //单据附件
            List<MembersKey> membersKeyInApprovel = AttachmentHelper.getCellKeysInApprovelBill(getProcessType(), ProcessTypeEnum.REPORT.getNumber().equals(getProcessType()) ? rptEntityId : processId, allDimNums);
            List<String> rangesInApprovel = new ArrayList<>(16);
            boolean isApprovelBill = isApprovelBill();

            //备注
            Map<String, String> rangesRemarkMap = new HashMap<>(16);
            // Rows come from the view area. Rows already in refreshedRows are skipped.
            for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
                if(refreshedRows.contains(row)){
                    continue;
                }
                // Row members are looked up by the sheet row number itself. A row without a header
                // entry holds no data and is skipped.
                List<CellDimMember> row_dimMembers = ebSpreadManager.getRowpartitionDimMems().get(row);
                if (row_dimMembers == null || row_dimMembers.size() == 0) {
                    continue;
                }

                // Columns cover the whole value area, not only the columns of the view area.
                for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                    List<CellDimMember> col_dimMembers = ebSpreadManager.getColpartitionDimMems().get(col);
                    if (col_dimMembers == null || col_dimMembers.size() == 0) {
                        continue;
                    }
                    // When getDimNumbers returns early, this blank array stays in the key, so the
                    // lookups below use a key with no members set.
                    membersKey.setKeys(new String[dimindexs.size()+1]);
                    String metricType = getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums, row_dimMembers, col_dimMembers, null);
                    if(membersKeys.contains(membersKey)){
                        // xy2Pos takes the column first, then the row, to form the cell reference
                        // used for tags.
                        String posStr = ExcelUtils.xy2Pos(col, row);
                        attachementRanges.add(posStr);
                        //附件以外的标记也放在这个附件里
                        String cellTagDy = membersKeyMap.get(membersKey);
                        if(StringUtils.isNotEmpty(cellTagDy)){
                            //需要在setCellCommonByRange中处理
                            rangesRemarkMap.put(posStr,cellTagDy);
                        }
                    }

                    if(isApprovelBill && membersKeyInApprovel.contains(membersKey)){
                        String posStr = ExcelUtils.xy2Pos(col, row);
                        rangesInApprovel.add(posStr);
                    }

                    //cell可能为空，所以去取他的值
                    ECell cell = sheet.getECellNotAdd(row, col);
                    Object oldvalue = cell == null ? null : cell.getValue();
                    Object newvalue = querydatas.get(membersKey);
                    // Currency values are divided by the data unit before the comparison, so a
                    // cell already showing the scaled value counts as unchanged.
                    newvalue = getRealValueWithDataUnit(unit, metricType, newvalue);

                    // True when the new and old value are equal or both null. In that case the
                    // cell is not written or sent.
                    boolean isDiff =  (newvalue != null && newvalue.equals(oldvalue)) || (newvalue == null && oldvalue == null);

                    if (!isDiff) {
                        if (cell == null) {
                            cell = sheet.getECell(row, col);
                        }
                        // In this path a numeric zero is written as an empty cell. compareTo
                        // ignores scale, so 0.00 counts too.
                        if(newvalue instanceof BigDecimal && ((BigDecimal)newvalue).compareTo(BigDecimal.ZERO)==0){
                            cell.setValue(null);
                        }else {
                            cell.setValue(newvalue);
                        }
                        // In background mode only the sheet model changes, and nothing is sent to
                        // the client.
                        if(!issync) {
                            packageCells(parameters, cell);
                        }
                    }

                }
            }

            // All changed cells go to the client in one update, and only outside background mode.
            if (parameters.size() > 0 && !issync) {
                spreadContainer.updateCellValue(parameters);
            }
            if(attachementRanges.size()>0){
                AttachmentHelper.setTaskCellTagsByRange(attachementRanges, true, spreadContainer);
            }
            if(rangesRemarkMap.size() > 0){
                AttachmentHelper.setCellCommonByRange(rangesRemarkMap,true,spreadContainer);
            }

            if(isApprovelBill && rangesInApprovel.size() > 0){
                AttachmentHelper.setTaskCellTagsByRange(rangesInApprovel, true, spreadContainer, 0);
            }
            // Set only after the whole pass ends; an exception leaves it false.
            syncSuccessed=true;
        }

        /**
         * Walks each area's own sheet, whose positions start at the area origin. Visible rows are
         * converted to area rows, and only rows and columns with a complete header are filled.
         * Unlike the dynamic pass, a zero value is written as it is.
         */
        private void refreshCellDataWithOlapData_Fix(){
            BigDecimal unit = getDataUnit();
            Map<String, Integer> dimindexs = getDimIndex();
            List<Map<String, Object>> parameters = new ArrayList<>(allsize);
            MembersKey membersKey = null;
            dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);
            List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
            Map<MembersKey, String> membersKeyMap = AttachmentHelper.getTaskCellKeys(ebSpreadManager.getModelobj().getId(), allDimNums);
            Set<MembersKey> membersKeys = membersKeyMap.keySet();
            List<String> attachementRanges = new ArrayList<>(16);

            //备注
            Map<String, String> rangesRemarkMap = new HashMap<>(16);

            //单据附件
            List<MembersKey> membersKeyInApprovel = AttachmentHelper.getCellKeysInApprovelBill(getProcessType(), ProcessTypeEnum.REPORT.getNumber().equals(getProcessType()) ? rptEntityId : processId, allDimNums);
            List<String> rangesInApprovel = new ArrayList<>(16);
            boolean isApprovelBill = isApprovelBill();

            // Every area is checked against the same visible row range, and rows outside an area's
            // range are skipped by the bounds check below.
            for (MultiAreaManager multiAreaManager : ebSpreadManager.getMultiAreaManager()) {
                //区域的起始行
                MultiAreaManager.ValueArea valueRowColStart = multiAreaManager.getValueAreaStart();
                int row_start= valueRowColStart.getRow_start();
                int col_start=valueRowColStart.getCol_start();

                List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
                List<String> col_dimnums = multiAreaManager.getColpartitionDims();
                //表头所占的行列数，含维度属性
                int rowHeadDimsCount = row_dimnums.size();
                int colHeadDimsCount = col_dimnums.size();
                if (multiAreaManager.getDimPropertys() != null) {
                    rowHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), row_dimnums);
                    colHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), col_dimnums);
                }

                //sheet 的起始位置也是 row_start,col_start
                ISheet sheet = multiAreaManager.getData().getDataSheet();

                // Upper bound for area row indexes. A converted row past the last member row is
                // skipped.
                int rowSize = multiAreaManager.getRowpartitionDimMems().size();
                int startrow=0;
                for(int viewRow=viewArea.getStartrow(); viewRow<=viewArea.getEndrow(); viewRow++){
                    if(refreshedRows==null || !refreshedRows.contains(viewRow)) {
                        //viewRow是可视区域行号，不是sheet的行号，需要进行一次转换
                        startrow = multiAreaManager.getFloatonWhere() == 1 ? viewRow - row_start-colHeadDimsCount : viewRow - row_start;
                        if (startrow < 0 || startrow > rowSize - 1) {
                            continue;
                        }
                        List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(startrow);
                        if (row_dimMembers == null || row_dimMembers.size() == 0) {
                            continue;
                        }
                        // Only rows whose non-property members cover every row dimension are read.
                        // A row with a gap in its header is left untouched.
                        long rowDimCount = row_dimMembers.stream().filter(dimmem -> dimmem!=null && !dimmem.isProperty()).count();
                        if (row_dimnums.size() != rowDimCount) {
                            continue;
                        }
                        //合并后的存储位置行
                        int relativerow = multiAreaManager.getFloatonWhere() == 1 ? startrow+colHeadDimsCount : startrow;
                        for (int col = 0; col < multiAreaManager.getColpartitionDimMems().size(); col++) {
                            List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);
                            if (col_dimMembers == null || col_dimMembers.size() == 0) {
                                continue;
                            }
                            long colDimCount = col_dimMembers.stream().filter(dimmem -> dimmem!=null && !dimmem.isProperty()).count();
                            if (col_dimnums.size() != colDimCount) {
                                continue;
                            }

                            // A new key per cell, so a key left unset by an early return in
                            // getDimNumbers is never reused.
                            membersKey = new MembersKey();

                            String metricType = getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums, row_dimMembers, col_dimMembers, multiAreaManager);
                            // A null metric type means a header member is missing or no metric is
                            // known for the cell. The cell is skipped.
                            if(metricType == null){
                                continue;
                            }
                            //合并后的存储位置列
                            int relativecol = multiAreaManager.getFloatonWhere() == 0 ? col+rowHeadDimsCount : col;
                            ECell cell = sheet.getECellNotAdd(relativerow, relativecol);
                            Object oldvalue = cell == null ? null : cell.getValue();
                            Object newvalue = querydatas.get(membersKey);

                            // The cell is created before the tag checks, because tag positions are
                            // taken from its row and column.
                            if (cell == null) {
                                cell = sheet.getECell(relativerow, relativecol);
                            }
                            if(membersKeys.contains(membersKey)){
                                // Tags need absolute positions, so the area start is added to the
                                // area-relative cell position.
                                String posStr = ExcelUtils.xy2Pos(cell.getCol() + col_start, cell.getRow() + row_start);
                                attachementRanges.add(posStr);

                                //附件,备注，打包进附件
                                String cellTagDy = membersKeyMap.get(membersKey);
                                if(StringUtils.isNotEmpty(cellTagDy)){
                                    //设置,备注
                                    rangesRemarkMap.put(posStr,cellTagDy);
                                }
                            }

                            if(isApprovelBill && membersKeyInApprovel.contains(membersKey)){
                                String posStr = ExcelUtils.xy2Pos(cell.getCol() + col_start, cell.getRow() + row_start);
                                rangesInApprovel.add(posStr);
                            }

                            // Scaling happens after the tag checks and before the comparison, as
                            // in the dynamic pass.
                            newvalue = getRealValueWithDataUnit(unit, metricType, newvalue);


                            // True when the new and old value are equal or both null. Such cells
                            // are not written or sent.
                            boolean isDiff =  (newvalue != null && newvalue.equals(oldvalue)) || (newvalue == null && oldvalue == null);

                            if (isDiff) {
                                //值，为空或相等的情况，不作操作
                                continue;
                            }
                            cell.setValue(newvalue);

                            if(!issync) {
                                // The area sheet is addressed from the area origin. The position
                                // sent to the client is shifted to absolute sheet coordinates, for
                                // example row 2 of an area starting at row 5 becomes row 7. The
                                // cell's own position is restored afterwards.
                                cell.setRow(cell.getRow() + row_start);
                                cell.setCol(cell.getCol() + col_start);
                                packageCells(parameters, cell);
                                cell.setRow(cell.getRow() - row_start);
                                cell.setCol(cell.getCol() - col_start);
                            }

                        }
                    }
                }
            }

            if (parameters.size() > 0 && !issync) {
                spreadContainer.updateCellValue(parameters);
            }
            if(attachementRanges.size()>0){
                AttachmentHelper.setTaskCellTagsByRange(attachementRanges, true, spreadContainer);
            }

            if(rangesRemarkMap.size() > 0){
                AttachmentHelper.setCellCommonByRange(rangesRemarkMap,true,spreadContainer);
            }

            if(isApprovelBill && rangesInApprovel.size() > 0){
                AttachmentHelper.setTaskCellTagsByRange(rangesInApprovel, true, spreadContainer, 0);
            }
            // Set only after all areas are done, so an exception in any area leaves it false.
            syncSuccessed=true;
        }
    }

    /**
     * Uses the metric datatype returned by getDimNumbers to decide whether the value is a currency
     * amount.
     */
    private Object getRealValueWithDataUnit(BigDecimal unit, String metricdatedype, Object value){
        // Only currency metrics are scaled. Any other type, or a missing value or unit, passes
        // through unchanged.
        if (value == null || unit == null || !MetricDataTypeEnum.CURRENCY.getIndex().equals(metricdatedype)) {
            return value;
        }
        // Values are expected to be Long or BigDecimal. Dividing by a power of ten always
        // terminates, so divide without a scale does not throw. Example: unit 10^4 turns 1234500
        // into 123.45.
        if(value instanceof Long){
            value = BigDecimal.valueOf((Long)value).divide(unit);
        }else {
            value = ((BigDecimal)value).divide(unit);
        }
        return value;
    }

    private BigDecimal getDataUnit() {
        String dataunit = templateModel.getTemplateBaseInfo().getDataunit();
        BigDecimal unit = null;
        // An empty or "0" unit means no scaling. Otherwise the unit is 10 to that power, so "4"
        // gives 10000. A non-numeric value throws NumberFormatException, and a negative one makes
        // pow throw ArithmeticException.
        if (kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)) {
            unit = BigDecimal.TEN.pow(Integer.parseInt(dataunit));
        }
        return unit;
    }

    /**
     * Fills membersKey with the cell's members and returns the metric datatype as text. Sheet page
     * dimensions go in first, then area page dimensions, then row and column members, and a later
     * entry replaces an earlier one in the same slot. A row or column metric therefore overrides
     * the page metric's datatype.
     */
    private String getDimNumbers(MembersKey membersKey, Map<String, Integer> dimindexs, List<String> row_dimnums,
                                 List<String> col_dimnums, List<CellDimMember> row_dimMembers,
                                 List<CellDimMember> col_dimMembers, MultiAreaManager multiAreaManager) {
        // Same size as in convertToMembersKeyMap, so the keys built for cells equal the keys built
        // from query results. Slot 0 stays null.
        String[] dimensionmembers = new String[dimindexs.size()+1];

        String metricdatedype = null;
        //页面视图，浮动区域也加上
        for (Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry : ebSpreadManager.getPageViewDims().entrySet()) {
            if ("Metric".equals(pageViewDimMemberEntry.getKey())) {
                // For a page-level metric the datatype is read from the model cache by member
                // number, rather than from a cell member.
                metricdatedype = modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(), pageViewDimMemberEntry.getValue().getNumber()).getDatatype();
            }
            dimensionmembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = pageViewDimMemberEntry.getValue().getNumber();
        }
        if (multiAreaManager != null && multiAreaManager.getAreaPageViewDims() != null) {
            for (Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry : multiAreaManager.getAreaPageViewDims().entrySet()) {
                if ("Metric".equals(pageViewDimMemberEntry.getKey())) {
                    metricdatedype = modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(), pageViewDimMemberEntry.getValue().getNumber()).getDatatype();
                }
                dimensionmembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = pageViewDimMemberEntry.getValue().getNumber();
            }
        }

        Map<String, List<PropertyObj>> dimPropertys = multiAreaManager == null ? null : multiAreaManager.getDimPropertys();
        // The position map skips property entries, so realPos points at the dimension's own member
        // in a list that also holds properties.
        Map<String, Integer> rowDimPosMap = DimPropertyHelper.getDimPosMap(row_dimnums, dimPropertys);
        for (int i = 0, len = row_dimnums.size(); i < len; i++) {
            String dimKey = row_dimnums.get(i);
            //其实就是维度的下标
            int realPos = rowDimPosMap.get(dimKey);
            CellDimMember cellDimMember = row_dimMembers.get(realPos);

            // A missing header member returns null, and no key is set for this cell. The fixed
            // path skips such cells. A null is also returned when no metric appears in page, row
            // or column.
            if (cellDimMember == null) {
                return null;
            }
            if (cellDimMember instanceof MetricCellDimMember) {
                metricdatedype = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
            }
            dimensionmembers[dimindexs.get(dimKey)] = cellDimMember.getDimMemberNumber();
        }

        Map<String, Integer> colDimPosMap = DimPropertyHelper.getDimPosMap(col_dimnums, dimPropertys);
        for (int i = 0, len = col_dimnums.size(); i < len; i++) {
            String dimKey = col_dimnums.get(i);
            int realPos = colDimPosMap.get(dimKey);
            CellDimMember cellDimMember = col_dimMembers.get(realPos);

            if (cellDimMember == null) {
                return null;
            }
            if (cellDimMember instanceof MetricCellDimMember) {
                metricdatedype = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
            }
            dimensionmembers[dimindexs.get(dimKey)] = cellDimMember.getDimMemberNumber();
        }
        // The key is replaced only when every header member was present.
        membersKey.setKeys(dimensionmembers);
        return metricdatedype;
    }

    /**
     * Reads the page cache on each call. Both passes call it once and keep the result for the
     * whole pass.
     */
    private boolean isApprovelBill(){

        boolean flag = false;

        if(this.pageid == null){
            return flag;
        }
        PageCache pageCache =new PageCache(this.pageid);
        // Any non-empty "isApproveBill" value in the page cache marks an approval bill. Without a
        // page id this is always false.
        if(StringUtils.isNotEmpty(pageCache.get("isApproveBill"))){
            flag = true;
        }

        return flag;
    }

    //预览轮询
    public static class ViewArea implements Serializable {
        /**
         * Each constructor sets all four bounds, so these -1 defaults never remain.
         */
        private int startrow=-1;
        private int endrow=-1;
        private int startcol=-1;
        private int endcol=-1;

        /**
         * Clamps the requested range to the sheet's value area. Example: rows 0 to 100 on a value
         * area from row 3 to 50 give 3 to 50.
         */
        public ViewArea(int startrow, int endrow, int startcol, int endcol, ISheet sheet){
            // Example: a view from column 0 to 40 on a sheet whose value columns start at 2 and
            // reach 30 keeps columns 2 to 30.
            this.startrow=Math.max(startrow, sheet.getValueAreaRowStart());
            this.endrow = Math.min(endrow, sheet.getRealMaxRows());
            this.startcol = Math.max(startcol, sheet.getValueAreaColStart());
            this.endcol = Math.min(endcol, sheet.getRealMaxCols());
        }

        /**
         * Takes the bounds exactly as given, with no clamping.
         */
        public ViewArea(int startrow, int endrow, int startcol, int endcol){
            this.startrow=startrow;
            this.endrow = endrow;
            this.startcol = startcol;
            this.endcol = endcol;
        }

        /**
         * Clamps the requested range to the given range model in the same way.
         */
        public ViewArea(int startrow, int endrow, int startcol, int endcol, RangeModel rangeModel){
            // Here y is the row axis and x the column axis of the range model.
            this.startrow=Math.max(startrow, rangeModel.getY_start());
            this.endrow = Math.min(endrow, rangeModel.getY_end());
            this.startcol = Math.max(startcol, rangeModel.getX_start());
            this.endcol = Math.min(endcol, rangeModel.getX_end());
        }

        public int getStartrow() {
            return startrow;
        }

        public int getEndrow() {
            return endrow;
        }

        public int getStartcol() {
            return startcol;
        }

        public int getEndcol() {
            return endcol;
        }
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    /**
     * True once a refresh pass has finished. It stays false when no query existed or when a
     * background run was cancelled before writing.
     */
    public boolean isSyncSuccessed() {
        return syncSuccessed;
    }

    /**
     * The flag is only stored.
     */
    public void setExport(boolean export) {
        isExport = export;
    }
}
