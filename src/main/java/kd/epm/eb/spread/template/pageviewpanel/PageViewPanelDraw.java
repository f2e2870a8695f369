/*
 * Picks one member for each viewpoint and page dimension of a template model and records it in the
 * spread manager. When a form view is present, it also shows, enables or locks the matching F7
 * selector, sets its value and restricts its query. Configuration setters must run before build.
 * build hides every F7, handles viewpoint dimensions first and then page dimensions, sharing one
 * counter for user-defined F7 keys, and finally caches the F7-key-to-dimension map in the page
 * cache. Page dimension defaults are narrowed by dimension relations against members already
 * written to the spread manager's page-view map, so that map grows as each dimension is processed.
 */
package kd.epm.eb.spread.template.pageviewpanel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateSetBaseVarUtil;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Each instance holds the per-draw state (F7 mapping, locked dimensions, view flag) built up by
 * build, so it is meant for one build of one template.
 */
public class PageViewPanelDraw {

    private IFormView view;
    private ITemplateModel templateModel;
    private IEbSpreadManager spreadManager;

    private boolean needlockpage;//锁定所有维度

    private boolean needCheckPerm;//是否需要校验权限

    public static final String all_f7_key_prefix = "ebf7_";
    public static final String userdefined_F7_Key_prefix = "customize";//自定义维度

    public static final String F7_MAPPING_CACHE = "f7_mapping_cache";  // 维度->F7key映射缓存
    public static final String F7_BASEMAPPING_CACHE = "f7_basemapping_cache";

    private boolean showHideDim=true;//展示无页面维度
    /**
     * Keyed by dimension number; a value is used only when it is among the candidate members
     * computed for that page dimension.
     */
    private Map<String, Long> defaultDimMember;//默认情况下的维度成员设置
    /**
     * The dimension named here is skipped by setValueIntoSpread, so nothing is written to the
     * spread context for it.
     */
    private String drillthrough_key;  //报表穿透：要穿透的维度

    //挂的额外的过滤条件
    private   Map<String, QFilter> extraQfilter = new HashMap<>();

    /**
     * Despite the name, the key is the F7 control key and the value is the dimension number; this
     * is the map serialized into the page cache.
     */
    private Map<String,String> dim_f7Key=new HashMap<>();
    /**
     * Filled in initPageDims when template control rules replace the chosen member;
     * setValueIntoView disables the F7 of every dimension listed here.
     */
    private Set<String> needlockDims=new HashSet<>();
    /**
     * Gates every call on the view; build sets it false when there is no view, and
     * buildWithOutView sets it false beforehand.
     */
    private boolean needUpdateView=true;

    private IModelCacheHelper modelCacheHelper;

    /**
     * The model cache helper is resolved once per instance from the template's model id and used
     * for all member lookups.
     */
    public PageViewPanelDraw(IFormView view,ITemplateModel templateModel,IEbSpreadManager spreadManager){
        this.view=view;
        this.templateModel=templateModel;
        this.spreadManager=spreadManager;
        modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
    }

    /**
     * Leaves view null, so build treats this as a headless draw and touches no controls.
     */
    public PageViewPanelDraw(ITemplateModel templateModel,IEbSpreadManager spreadManager){
        this.templateModel=templateModel;
        this.spreadManager=spreadManager;

        modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
    }


    public boolean isShowHideDim() {
        return showHideDim;
    }

    public void setShowHideDim(boolean showHideDim) {
        this.showHideDim = showHideDim;
    }

    public IFormView getView() {
        return view;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public boolean isNeedlockpage() {
        return needlockpage;
    }

    public void setNeedlockpage(boolean needlockpage) {
        this.needlockpage = needlockpage;
    }

    public boolean isNeedCheckPerm() {
        return needCheckPerm;
    }

    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    /**
     * Order matters: viewpoint dimensions must be written to the spread manager before page
     * dimensions, because page defaults read the page-view map for relation filtering.
     */
    public void build(){
        if(view==null) {
            // 无界面初始化
            needUpdateView = false;
        }
        else {
            // 有界面初始化,先隐藏掉所有维度F7
            hideAllF7Items();
        }

        // Numbering starts at 1 and is shared by both passes. Example: one user-defined viewpoint
        // dimension and two user-defined page dimensions get ebf7_customize1, ebf7_customize2 and
        // ebf7_customize3 in that order.
        AtomicInteger userdefined_index=new AtomicInteger(1);
        initViewDims(userdefined_index);
        initPageDims(userdefined_index);

        if(view!=null) {
            cacheF7MappingKey();
        }
    }

    /**
     * With a non-null view this still calls build, but hideAllF7Items and cacheF7MappingKey become
     * no-ops because needUpdateView is already false.
     */
    public void buildWithOutView(){
        needUpdateView = false;
        build();
    }

    private void cacheF7MappingKey(){
        if(needUpdateView) { //有界面时，缓存维度 -> f7key映射
            // 在缓存中存放f7key到[维度]的映射
            IPageCache pageCache = getView().getService(IPageCache.class);

            // An empty mapping is stored as null instead of a serialized empty map.
            pageCache.put(F7_MAPPING_CACHE, (dim_f7Key == null || dim_f7Key.size() == 0) ? null : ObjectSerialUtil.toByteSerialized(dim_f7Key));
        }
    }

    /**
     * For every page dimension, computes candidate members from the permission boundary and
     * relations, picks a default, applies template control rules, then writes the result to the
     * spread and the view; a dimension with no boundary members gets a disabled F7.
     */
    private void initPageDims(AtomicInteger userdefined_index) {
        //设置是否校验权限
        spreadManager.setNeedCheckPerm(isNeedCheckPerm());
        //从模板上获取边界维度的取数范围
        Map<String, Set<Member>> pagedim_boundary = spreadManager.resolvePageMemberScope(templateModel);

         Map<String, Set<String>> viewDimMemMap=new HashMap<>();

        for (IViewPointDimensionEntry viewmem : templateModel.getViewpointmembentry()) {
            String dimnumber = viewmem.getDimension().getNumber();
            if(!viewDimMemMap.containsKey(dimnumber)){
                viewDimMemMap.put(viewmem.getDimension().getNumber(), new HashSet<>());
            }
            viewDimMemMap.get(viewmem.getDimension().getNumber()).add(viewmem.getMember().getNumber());

        }

        IFormView viewTP = this.getView();
        // 参数：（报告类型：报送执行）执行id
        Long reportProcessId = spreadManager.getReportProcessId();

        Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(viewTP, reportProcessId);
        Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap = ReportHelper.getDimMemRelationMap(viewTP, reportProcessId);

        // The clicked-dimension marker is removed right after reading, so it affects only this one
        // build. The page dimension whose F7 key matches it skips relation filtering.
        String clickdimkey="";
        if(this.view!=null){
            IPageCache pageCache = this.view.getPageCache();
            if(pageCache!=null){
                clickdimkey = pageCache.get("clickdimkey");
                pageCache.remove("clickdimkey");
            }
        }


        for(IPageDimensionEntry pagemem : templateModel.getPagemembentry()){
            String dimnumber = pagemem.getDimension().getNumber();
            //初始化每个维度F7显示
            String f7key = initDimensinMapping(pagemem,userdefined_index);
            //查看是否有对应的维度权限范围
            Set<Member> members = pagedim_boundary.get(dimnumber);
            // A null or empty boundary means the user may see no member of this dimension, so the
            // else branch only disables the F7.
            if (members!=null && members.size() > 0) { //有对应权限维度范围，则设置对应的默认值和查询条件范围 F7
                List<Long> filterids = new ArrayList<>();
                List<String> filterNumbers = new ArrayList<>();
                members.forEach(mem->{
                    filterids.add(mem.getId());
                    filterNumbers.add(mem.getNumber());
                });

                //设置维度默认值
                Long finalmemberId=0L;
                Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
                // This becomes true only when the current dimension takes part in a relation and
                // some member already in the page-view map is a non-leaf; in that case a leaf
                // default is rejected further down.
                boolean hasNotLeaf = false;
                for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
                    String dim = entry.getKey();
                    if(dimRelationMap.containsKey(dimnumber)){
                        String number = entry.getValue().getNumber();
                        Member member = modelCacheHelper.getMember(dim, number);
                        if(member!=null && !member.isLeaf()){
                            hasNotLeaf = true;
                        }
                    }
                }
                // 当前维度筛选后的成员结果
                Set<Member> mergeRelationMembers =new HashSet<>(16);
                // 防止过滤后的数据为空
                List<Long> mergeRelationFilterids;

                // The dimension the user just clicked keeps its whole boundary, so relation
                // filtering cannot hide the member they are choosing.
                if(StringUtils.equals(f7key,clickdimkey)){

                    mergeRelationFilterids = filterids;
                }else{
                    mergeRelationMembers = mergeRelation(dimnumber, members, dimRelationMap, relationMemberMap);
                    if (!mergeRelationMembers.isEmpty()) {
                        mergeRelationFilterids = mergeRelationMembers.stream().map(BaseCache::getId).collect(Collectors.toList());
                    } else {
                        // If relation filtering leaves nothing, the candidates fall back to the
                        // non-leaf boundary members. mergeRelationMembers stays empty here and in
                        // the clicked case, so getDefaultMemberId then returns 0.
                        mergeRelationFilterids = members.stream().filter(e -> !e.isLeaf()).map(BaseCache::getId).collect(Collectors.toList());
                    }
                }

                // A configured default wins only if it survived filtering. Example: default 1001
                // with candidates [1001, 1002] gives 1001; with candidates [1002] the default is
                // ignored.
                if (defaultDimMember != null && defaultDimMember.containsKey(dimnumber) && mergeRelationFilterids.contains(defaultDimMember.get(dimnumber))) {
                    // 如果包含多维度默认值，则设置成默认值
                    finalmemberId = defaultDimMember.get(dimnumber);
                }
                else if(!(SysDimensionEnum.DataType.getNumber().equals(dimnumber) || SysDimensionEnum.Version.getNumber().equals(dimnumber))){
                    // 否则默认 如果数据类型\版本维度 定死,不需要设置默认
                    finalmemberId=getDefaultMemberId(mergeRelationMembers);

                }
                // 如果存在非叶子节点,默认成员不能选到叶子,否则清空默认成员
                if(hasNotLeaf && dimRelationMap.containsKey(dimnumber) && !StringUtils.equals(f7key,clickdimkey)){
                    Member member = modelCacheHelper.getMember(dimnumber, finalmemberId);
                    if(member!=null && member.isLeaf()){
                        finalmemberId=0L;
                    }
                }
                // The fallback takes the first non-leaf in the boundary set's iteration order,
                // which is unsorted, and otherwise the first boundary id. filterids cannot be
                // empty because members was checked to be non-empty.
                if(finalmemberId == 0L){
                    for (Member member : members) {
                        if(!member.isLeaf()){
                            finalmemberId = member.getId();
                            break;
                        }
                    }
                    if(finalmemberId == 0L){
                        finalmemberId = filterids.get(0);
                    }
                }

                // The template's page-dimension control may substitute another id. When it does,
                // the dimension is added to the locked set and the substituted id is used.
                Long newMemberID = TemplateSetBaseVarUtil.doPageDimControlInValid(templateModel,dimnumber,finalmemberId,filterids);

                boolean bolIsValiad = finalmemberId.equals(newMemberID);
                if(!bolIsValiad ) {
                    getNeedlockDims().add(dimnumber);
                }
                finalmemberId=  bolIsValiad? finalmemberId:newMemberID;

                //设置初始化数据
                finalmemberId = setValueIntoSpread(finalmemberId, dimnumber);

                //显示控制
                setValueIntoView(finalmemberId, dimnumber, f7key, filterNumbers);
            }
            else{//无对应权限维度范围，则禁用
                if(needUpdateView) {
                    getView().setEnable(false, new String[]{f7key});
                }
            }
        }

    }

    // 根据维度关系确定是否需要过滤掉成员
    public Set<Member> mergeRelation(String dimNumber,Set<Member> members,Map<String, List<String>> dimRelationMap,Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap){

        Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
        if(!dimRelationMap.isEmpty() && !relationMemberMap.isEmpty() && dimRelationMap.containsKey(dimNumber)){
            // 是否找到按照视图维度通过映射关系找到目标维度[]
            List<String> relationDimList = DimensionRelationUtils.getRelationDimListByDimInDimNumberList(dimNumber, pageViewDims.keySet(), dimRelationMap);

            if (!relationDimList.isEmpty()) {
                // 循环所有找到的目标维度
                for(String dim : relationDimList) {
                    // 视图维度对应的成员
                    String tarMember = pageViewDims.get(dim).getNumber();
                    // 获取 f7 维度对应映射关系值的集合
                    Set<RelationMember> memberSetByRelationDim = DimensionRelationUtils.getMemberSetByRelationDim(templateModel.getModelId(), dimNumber, dim, tarMember, relationMemberMap);
                    Set<String> memberNumberSet = memberSetByRelationDim.stream().map(RelationMember::getMemberNumber).collect(Collectors.toSet());
                    // 过滤掉不在memberNumberSet的成员
                    members = members.stream().filter(e -> memberNumberSet.contains(e.getNumber())).collect(Collectors.toSet());
                }
            } else {//是否找到按照目标维度通过映射关系找到视图维度[]
                Map<RelationMember, Set<RelationMember>> relationMemberSetMap = relationMemberMap.get(dimNumber);
                Set<String> memberNumberSet = relationMemberSetMap.keySet().stream().map(RelationMember::getMemberNumber).collect(Collectors.toSet());

                members = members.stream().filter(e -> memberNumberSet.contains(e.getNumber())||!e.isLeaf()).collect(Collectors.toSet());
            }
        }
        return  members;
    }


    //按编码排序，优先取第一个叶子成员，否则取第一个成员
    public Long getDefaultMemberId(Set<Member> members) {
        List<Member> list = members.stream().sorted(Comparator.comparing(BaseCache::getNumber)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(list)) {
            return 0L;
        }
        for (Member member : list) {
            if (member.isLeaf()) {
                return member.getId();
            }
        }
        return list.get(0).getId();
    }


    // 成员在缓存中找不到时从DB查询，仍找不到时取视图下第一个成员
    private Long setValueIntoSpread(Long finalMemberId, String dimNumber) {
        // 填充页面维度成员进spread上下文
        if (spreadManager != null && !dimNumber.equals(this.getDrillthrough_key())) {
            Long viewId = spreadManager.getDimemsionViews().get(dimNumber);

            Member finalmember = null;
            Dimension dimension = modelCacheHelper.getModelobj().getDimension(dimNumber);

            finalmember = modelCacheHelper.getMember(dimNumber, viewId, finalMemberId);
            if (finalmember == null) {
                finalmember = getMemberFromDb(dimension,finalMemberId);
            }
            // The empty branch is intentional control flow: it only prevents the first-member
            // fallback for these two system dimensions.
            if ((finalmember == null) && (SysDimensionEnum.Version.getNumber().equals(dimNumber) || SysDimensionEnum.DataType.getNumber().equals(dimNumber)) && IDUtils.isNotNull(getSpreadManager().getProcessId())) {

            }else if (finalmember == null)  {
                List<Member> members = modelCacheHelper.getMembers(viewId, dimNumber);
                if (members != null && members.size() > 0) {
                    finalmember = members.get(0);
                    finalMemberId = finalmember.getId();
                }
            }

            if (finalmember == null) {  // 加友好提示
                throw new KDBizException(ResManager.loadResFormat("编码为：%1的维度无有效成员，请联系管理员处理。", "OlapQuerySync_6", "epm-eb-spread",
                        new Object[]{dimNumber}));
            }

            //自动设置 viewDims 数据
            spreadManager.getAlldimensionWithMembers().put(dimNumber, Sets.newHashSet(finalmember.getNumber()));
            // Later page dimensions read this entry in mergeRelation and in the non-leaf check,
            // which is why the processing order of dimensions affects their defaults.
            PageViewDimMember pageViewDimMember = new PageViewDimMember(finalmember.getNumber(), finalmember.isLeaf());
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber) && StringUtils.isNotEmpty(finalmember.getUse())) {
                pageViewDimMember.setUse(finalmember.getUse());
            }
            spreadManager.getPageViewDims().put(dimNumber, pageViewDimMember);
        }
        return finalMemberId;
    }

    /**
     * Builds a minimal Member from the dimension's member tree entity using name, number and the
     * leaf flag. It returns null when no row matches, and if several rows matched the last one
     * would win. The data set is closed in finally even if reading a row fails.
     */
    private Member getMemberFromDb(Dimension dimension, Long finalmemberId) {
        String dimnumber = dimension.getNumber();
        String membermodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);

        Member member=null;

        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),membermodel,"name, number, isleaf",new QFilter[] {new QFilter("id","=",finalmemberId)},null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                member=new Member();
                member.setId(finalmemberId);
                member.setName(row.getString("name"));
                member.setNumber(row.getString("number"));

                // For a non-leaf row, a placeholder child carrying the member's own id and parent
                // id is attached, so the built member has a child.
                if(!row.getBoolean("isleaf")){
                    Member mem=new Member();
                    mem.setId(finalmemberId);
                    mem.setParentId(finalmemberId);
                    member.addChild(mem);
                }
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        return member;
    }

    /**
     * Sets the F7 value without firing change events and then replaces the control's filter list
     * with one filter. That filter is built from the whole boundary's numbers, not the
     * relation-narrowed set, so the user can still pick any permitted member.
     */
    private void setValueIntoView(Long finalmemberId, String dimnumber, String f7key, List<String> filterNumbers) {
        if(needUpdateView) {

            if (needlockDims.contains(dimnumber)) {
                getView().setEnable(false, new String[]{f7key});
            }
            EntityUtils.setDataWithOutPropertychanged(getView().getModel(), f7key, finalmemberId);
            getView().updateView(f7key);

            QFilter qFilter = new QFilter("number", "in", filterNumbers);
            if ("Entity".equals(dimnumber)) {
                // Entity members flagged as exchange-rate entities are excluded; this costs a
                // database query each time an Entity page dimension is drawn.
                qFilter.and("number", "not in", getEntityExchangeRateNumbers(templateModel.getModelId())); //实体过滤掉汇率实体
            }
            if(getExtraQfilter() != null && getExtraQfilter().containsKey(dimnumber)) {
                qFilter.and(getExtraQfilter().get(dimnumber)); //叠加额外的过滤条件
            }
            BasedataEdit basedataEdit = getView().getControl(f7key);
            if(basedataEdit!=null) {
                basedataEdit.setQFilters(Lists.newArrayList(qFilter));
            }
        }
    }

    /**
     * Derives the F7 key: system dimensions use the lower-cased number, for example Entity becomes
     * ebf7_entity, and user-defined or company tree dimensions take the next numbered customize
     * key. It records the mapping, and with a view shows the control, enables it unless all
     * dimensions are locked, and sets the caption for user-defined ones.
     */
    private String initDimensinMapping(IPageDimensionEntry pagemem, AtomicInteger userdefined_index) {
        String dimnumber = pagemem.getDimension().getNumber();
        String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
        boolean isuserdefined = false;
        if ("epm_userdefinedmembertree".equals(memberTreemodel)||"bcm_mycompanymembertree".equals(memberTreemodel)) {
            isuserdefined = true;
        }
        String f7key = all_f7_key_prefix + dimnumber.toLowerCase();
        if (isuserdefined) {
            f7key = all_f7_key_prefix + userdefined_F7_Key_prefix + userdefined_index.get();
            userdefined_index.incrementAndGet();
        }

        dim_f7Key.put(f7key, dimnumber);
        if(needUpdateView) {// 需要更新view，去掉所有维度F7,展示参与切分页面维度
            getView().setVisible(true, new String[]{f7key});

            if (this.isNeedlockpage()) {//表示锁定所有维度
                getView().setEnable(false, new String[]{f7key});
            }else{
                getView().setEnable(true, new String[]{f7key});
            }

            BasedataEdit basedataEdit=getView().getControl(f7key);
            if(basedataEdit!=null && isuserdefined) {
                String dimName = pagemem.getDimension().getName();
                if(dimName==null){
                    // Falls back to the cached dimension name when the template entry carries no
                    // name.
                    dimName=modelCacheHelper.getDimension(pagemem.getDimension().getNumber()).getName();
                }
                basedataEdit.setCaption(new LocaleString(dimName));
            }
        }
        return f7key;
    }

    /**
     * Viewpoint members are fixed by the template. Each is resolved, resolving variables first for
     * reports that have a process id, and written to the spread, and its F7 is filled but never
     * left enabled.
     */
    private void initViewDims(AtomicInteger userdefined_index) {
        //视图维度设置
        Map<String, Map<String,String>> varValus = null;
        if (TemplateVarUtil.isReport(templateModel) && spreadManager.getProcessId() != null) {
            varValus = ReportVarUtil.getVarValues(spreadManager.getProcessType(), templateModel.getModelId(),
                    IDUtils.toLong(spreadManager.getProcessId()), templateModel.getTemplateBaseInfo().getVarBase());
        }

        for (IViewPointDimensionEntry viewmem : templateModel.getViewpointmembentry()) {
            String dimnumber = viewmem.getDimension().getNumber();
            Long viewId = spreadManager.getDimemsionViews().get(dimnumber);
            String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
            boolean isuserdefined = false;
            if ("epm_userdefinedmembertree".equals(memberTreemodel)||"bcm_mycompanymembertree".equals(memberTreemodel)) {
                isuserdefined = true;
            }
            String f7key = all_f7_key_prefix + dimnumber.toLowerCase();
            if (isuserdefined) {
                f7key = all_f7_key_prefix + userdefined_F7_Key_prefix + userdefined_index.get();
                userdefined_index.incrementAndGet();
            }
            dim_f7Key.put(f7key,dimnumber);
            Long finalid = viewmem.getMember().getId();//判断成员是否是变量
            // A variable member's stored id is discarded, so the id is looked up again from the
            // resolved number below.
            if (TemplateVarCommonUtil.checkIsVar(viewmem.getMember().getNumber(), dimnumber)) {
                finalid = null;
            }
            // This writes the resolved number back into the template model's entry, so later
            // readers of the template see the concrete member instead of the variable.
            viewmem.getMember().setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(),viewmem.getMember().getNumber(), dimnumber, varValus));   //如果是变量需要替换为具体成员
            if (finalid == null || finalid.longValue() == 0l) {
                Member member = modelCacheHelper.getMember(dimnumber, viewId, viewmem.getMember().getNumber());
                if (member != null) {
                    finalid = member.getId();
                }
            }
            Long finalmemberid = setValueIntoSpread(finalid, dimnumber);


            if (needUpdateView) {
                // When showHideDim is false, viewpoint F7s stay hidden from hideAllF7Items but
                // still receive their value below.
                if(showHideDim) {
                    getView().setVisible(true, new String[]{f7key});
                    getView().setEnable(false, new String[]{f7key});
                }
                if (isuserdefined) {
                    BasedataEdit basedataEdit=getView().getControl(f7key);
                    // A missing control skips the value assignment for this dimension; the spread
                    // context was already written above.
                    if(basedataEdit==null) continue;
                    String dimName = viewmem.getDimension().getName();
                    if(dimName==null){
                        dimName=modelCacheHelper.getDimension(viewmem.getDimension().getNumber()).getName();
                    }
                    basedataEdit.setCaption(new LocaleString(dimName));
                }

                EntityUtils.setDataWithOutPropertychanged(getView().getModel(), f7key, finalmemberid);
                getView().updateView(f7key);
            }

        }
    }

    //隐藏所有维度F7
    private void hideAllF7Items() {
        if(needUpdateView) {
            getView().setVisible(false, BgTaskConstant.getInstance().getF7Keys());
        }
    }

    /**
     * Returns the numbers of entity members in the model flagged as exchange-rate entities, or an
     * empty set when there are none.
     */
    private Set<String> getEntityExchangeRateNumbers(Long modelid) {
       QFilter model_qfilter= new QFilter("model","=",modelid);
       QFilter exchange_qFilter= new QFilter("isexchangerate","=",true);
        DynamicObjectCollection collection = QueryServiceHelper.query("epm_entitymembertree","id,number",new QFilter[]{model_qfilter,exchange_qFilter});
        Set<String> numbers = new HashSet<>();
        if(collection!=null && collection.size()>0){
            collection.forEach(obj->{
                numbers.add(obj.getString("number"));
            });
        }
        return numbers;
    }


    public Map<String, Long> getDefaultDimMember() {
        return defaultDimMember;
    }

    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember;
    }

    public String getDrillthrough_key() {
        return drillthrough_key;
    }

    public void setDrillthrough_key(String drillthrough_key) {
        this.drillthrough_key = drillthrough_key;
    }

    public Map<String, QFilter> getExtraQfilter() {
        return extraQfilter;
    }

    /**
     * A null map is tolerated; setValueIntoView checks for null before reading it.
     */
    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter;
    }

    public IEbSpreadManager getSpreadManager() {
        return spreadManager;
    }

    /**
     * Returns the live set, so entries added by callers also make setValueIntoView disable those
     * dimensions.
     */
    public Set<String> getNeedlockDims() {
        return needlockDims;
    }
}
