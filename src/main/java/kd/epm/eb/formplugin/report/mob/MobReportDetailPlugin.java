/*
 * Builds the mobile summary view of one budget report template and fills a two-column mobile table
 * with values queried from the OLAP service. On creation it reads the template model and the
 * compressed mobile display config. It binds the first two page dimensions to "ebf7_" title
 * selectors and prepares the member ranges and defaults for a floating "more" form that handles
 * the remaining dimensions. Each load merges viewpoint, title, "more" and sheet members into a
 * query request, then stores the returned cells in the page cache as a map keyed by MembersKey.
 * The inner data handler reads that map back when the table packages its rows and formats each
 * cell by the metric's data type. Most state lives under string keys in the page cache, while the
 * lazily filled instance fields only spare repeated lookups within one plugin instance.
 */
package kd.epm.eb.formplugin.report.mob;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

public class MobReportDetailPlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener, IBeforeCreateMobTableColumnsListener {

    /**
     * Shared logger, used by the table handler to trace query keys and formatted cell values.
     */
    private static final Log log = LogFactory.getLog(MobReportDetailPlugin.class);

    /**
     * Page-cache keys: TEMPLATE_MODEL holds the raw template JSON and BGTEMPLATE_INFO the
     * serialized template header; FIRST_LOAD marks the load done during creation.
     */
    private static String TEMPLATE_MODEL = "TemplateModel";
    private static String BGTEMPLATE_INFO = "bgtemplate_info";
    private static String FIRST_LOAD = "firstLoad";
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * ORG_CACHE and PERIOD_CACHE keep the permitted entity and period ids; MORE_CAHCE holds the
     * JSON handed to the "more" form; PAGE_SELECT holds that form's returned choices.
     */
    private static String ORG_CACHE = "orgIdCache";
    private static String PERIOD_CACHE = "peiodCache";
    private static String MORE_CAHCE = "morecache";
    private static String PAGE_SELECT = "pageSelect";
    /**
     * TITLE_DIMMEMBERS maps a title control key to its allowed member ids; TITLE_DIM_MAP maps a
     * dimension number to the title control that shows it.
     */
    private static String TITLE_DIMMEMBERS = "titleDimmembers";
    private static String TITLE_DIM_MAP = "titleDimNumberMap";
    /**
     * The 22 selector controls form eleven pairs: the plain key serves the first title slot and
     * the key ending in "1" serves the second. All of them are hidden by initMoreItems until a
     * page dimension claims one.
     */
    private List<String> EBF7_KEY_LIST = Lists.newArrayList("ebf7_org", "ebf7_org1", "ebf7_period", "ebf7_period1", "ebf7_account", "ebf7_account1", "ebf7_changetype", "ebf7_changetype1"
            , "ebf7_version", "ebf7_version1", "ebf7_audittrail", "ebf7_audittrail1", "ebf7_internalcompany", "ebf7_internalcompany1"
            , "ebf7_currency", "ebf7_currency1", "ebf7_datatype", "ebf7_datatype1", "ebf7_metric", "ebf7_metric1", "ebf7_customize", "ebf7_customize1");

    /**
     * Maps a dimension number to the plain key of its selector control; the static block fills its
     * eleven entries, and "customize" covers any dimension without a dedicated control.
     */
    private static Map<String, String> EBF7_KEY_MAP = new HashMap(11);

    /**
     * Attaches the column-caption listener and the row-packaging handler to the mobile table. The
     * handler is given the OLAP map as getOlapDatas returns it at this moment, from the field or
     * from the "olapDatas" page-cache entry, and it keeps that reference rather than re-reading
     * it.
     */
    @Override
    public void initialize() {
        super.initialize();
        MobTable mobtable = getControl("mobtableap");
        if (mobtable != null) {
            mobtable.addBeforeCreateMobTableColumnsListener(this);
            mobtable.addMobTablePackageDataHandlerListener(
                    event -> event.setMobTablePackageDataHandler(
                            new MobTableDataHandler(getOlapDatas())));
        }
    }

    /**
     * Makes this plugin the F7 listener of every key in EBF7_KEY_LIST, so beforeF7Select can
     * narrow each selector to the permitted members, and listens for taps on the "more" flex
     * panel.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        for (String key : EBF7_KEY_LIST) {
            BasedataEdit basedataEdit = this.getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }

        addClickListeners("f7_flex_more");
    }

    /**
     * Work happens only when the template has a mobile display config. FIRST_LOAD is set before
     * the first load so loadReportData stores the data without calling updateView, since the table
     * is being built for the first time anyway.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getMobReportDisplayConfig() != null) {
            initMoreItems();
            getPageCache().put(FIRST_LOAD, "1");
            loadReportData();
        }
    }

    /**
     * 数据改变时触发
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // TITLE_DIMMEMBERS is keyed by control key, and the changed property's name is used as
        // that key. After the JSON round trip the id sets may come back as lists, which is why
        // both HashSet and ArrayList are accepted below.
        String pageMemberStr = getPageCache().get(TITLE_DIMMEMBERS);
        Map<String, Set<Long>> dimMembers = null;
        if (StringUtils.isNotEmpty(pageMemberStr)) {
            dimMembers = SerializationUtils.fromJsonString(pageMemberStr, Map.class);
        }
        String name = e.getProperty().getName();
        //清空
        if (e.getChangeSet()[0].getNewValue() == null && e.getChangeSet()[0].getOldValue() != null) {
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            this.getModel().setValue(name, oldValue.getLong("id"));
        } else if (e.getChangeSet()[0].getNewValue() != null) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();

            //防止成员被重新设置了权限
            if (dimMembers != null && dimMembers.size() > 0) {
                Object longs = dimMembers.get(name);
                Set<Long> idSet = new HashSet<>(16);
                if (longs instanceof HashSet) {
                    idSet = (HashSet<Long>) longs;
                } else if (longs instanceof ArrayList) {
                    idSet = new HashSet<>((ArrayList<Long>) longs);
                }

                // An empty allowed set rejects every choice. On rejection the old value is
                // restored when there was one and the report is not reloaded.
                if (CollectionUtils.isEmpty(idSet) || !idSet.contains(newValue.getLong("id"))) {
                    this.getView().showErrorNotification(ResManager.loadResFormat("无维度成员%1的成员权限或该成员不在模板设置范围内,请重新选择", "MobRptDetailMorePlugin_6", "epm-eb-formplugin"
                            , newValue.getString("name")));
                    DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    if (oldValue != null) {
                        this.getModel().setValue(name, oldValue.getLong("id"));
                    }
                    return;
                }
                // Only an accepted member triggers a new query and refreshes the table.
                loadReportData();
            } else {
                this.getView().showErrorNotification(ResManager.loadResFormat("无维度成员%1的成员权限或该成员不在模板设置范围内,请重新选择", "MobRptDetailMorePlugin_6", "epm-eb-formplugin"
                        , newValue.getString("name")));
                DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                if (oldValue != null) {
                    this.getModel().setValue(name, oldValue.getLong("id"));
                }
                return;
            }
        }

    }

    /**
     * 进入到报表页面之前的初始化
     */
    private void initMoreItems() {
        // Shows one or two title rows depending on how many page dimensions the template has. For
        // example, with three page dimensions both rows become visible, the first two dimensions
        // get title selectors, and the third goes to the "more" form.
        ITemplateModel templateModel = getTemplateModel();

        if (templateModel.getPagemembentry() != null && templateModel.getPagemembentry().size() >= 2) {
            this.getView().setVisible(true, "f7_flex_01", "f7_flex_02");
        } else if (templateModel.getPagemembentry() != null && templateModel.getPagemembentry().size() == 1) {
            this.getView().setVisible(false, "f7_flex_02");
            this.getView().setVisible(true, "f7_flex_01");
        } else {
            this.getView().setVisible(false, "f7_flex_01", "f7_flex_02");
        }

        // All 22 selectors are hidden first, and only those claimed by the first two page
        // dimensions are shown again.
        this.getView().setVisible(false, EBF7_KEY_LIST.toArray(new String[EBF7_KEY_LIST.size()]));
        List<String> morePageDimNumber = new ArrayList<>(16);
        Map<String, String> titleDimMap = new HashMap<>(2);
        Map<String, Set<Long>> titleDimMember = new HashMap<>(2);

        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (int i = 0; i < pagemembentry.size(); i++) {
            IPageDimensionEntry entry = pagemembentry.get(i);
            // Dimensions without a dedicated selector use the "customize" pair. Their dimension
            // number is stored in the page cache under the control key (see below) so
            // beforeF7Select can recover which dimension to filter.
            String controlStr = EBF7_KEY_MAP.get(entry.getDimension().getNumber());
            if (StringUtils.isEmpty(controlStr)) {
                controlStr = "ebf7_customize";
            }
            String dimNumber = entry.getDimension().getNumber();
            if (i == 0) {
                this.getView().setVisible(true, controlStr);
                titleDimMap.put(entry.getDimension().getNumber(), controlStr);

                // Entity and budget period get their ranges and default values from
                // entityOrPeriodInPageView, so they skip both otherDimInPage and the page-cache
                // record here.
                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) ||
                        SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    continue;
                }
                otherDimInPage(titleDimMember, entry, controlStr, dimNumber);
                getPageCache().put(controlStr, dimNumber);
            } else if (i == 1) {
                this.getView().setVisible(true, controlStr + "1");
                titleDimMap.put(entry.getDimension().getNumber(), controlStr + "1");

                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) ||
                        SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    continue;
                }
                otherDimInPage(titleDimMember, entry, controlStr + "1", dimNumber);
                getPageCache().put(controlStr + "1", dimNumber);
            } else {
                // Page dimensions after the first two are offered only through the "more" form.
                morePageDimNumber.add(dimNumber);
            }
        }
        // Runs after the loop because it needs titleDimMap to know which selector, if any, shows
        // the entity or the period.
        entityOrPeriodInPageView(templateModel, titleDimMap, titleDimMember);

        // Both maps are cached only when non-empty; propertyChanged treats a missing
        // TITLE_DIMMEMBERS entry as "reject every selection".
        if (titleDimMember.size() > 0) {
            getPageCache().put(TITLE_DIMMEMBERS, SerializationUtils.toJsonString(titleDimMember));
        }
        if (titleDimMap.size() > 0) {
            getPageCache().put(TITLE_DIM_MAP, SerializationUtils.toJsonString(titleDimMap));
        }

        //更多缓存
        if (templateModel != null && getMobReportDisplayConfig() != null) {
            MobMoreItemEntry mobMoreItemEntry = new MobMoreItemEntry();
            mobMoreItemEntry.setColNames(getMobReportDisplayConfig().getColNames());
            templateModel.getPagemembentry();
            String dataUnitStr = null;
            // Turns the unit index returned by getDataUnit into the enum's number by matching it
            // against each DataUnitEnum index.
            for (DataUnitEnum value : DataUnitEnum.values()) {
                if (String.valueOf(value.getIndex()).equals(getDataUnit())) {
                    dataUnitStr = value.getNumber();
                }
            }

            if (StringUtils.isNotEmpty(dataUnitStr)) {
                mobMoreItemEntry.setDefaultUnit(dataUnitStr);
            }
            mobMoreItemEntry.setModelId(getModelId());
            List<String> pageDimNumbers = new ArrayList<>(16);
            Map<String, String> pageDimMemberTreeModelMap = new HashMap<>(16);
            Map<String, Set<Long>> pageDimMembers = new HashMap<>(16);
            Map<String, Long> defaultMemberMap = new HashMap<>(16);

            for (IPageDimensionEntry pageDimensionEntry : templateModel.getPagemembentry()) {
                String dimNumber = pageDimensionEntry.getDimension().getNumber();
                // Only dimensions beyond the first two are handled here, and any that already has
                // a title selector is skipped as well.
                if (!morePageDimNumber.contains(dimNumber)) {
                    continue;
                }
                String titleDim = titleDimMap.get(dimNumber);
                if (StringUtils.isNotEmpty(titleDim)) {
                    continue;
                }
                pageDimNumbers.add(dimNumber);
                // Data type and version are listed for the "more" form but get no member range or
                // tree model, because their members are fixed by the form's custom parameters.
                if ((dimNumber.equals(SysDimensionEnum.DataType.getNumber())) ||
                        (dimNumber.equals(SysDimensionEnum.Version.getNumber()))) {
                    continue;
                }

                pageDimMemberTreeModelMap.put(dimNumber, pageDimensionEntry.getDimension().getMemberModel());

                // Entity and period reuse the permitted id sets already cached by
                // entityOrPeriodInPageView, when present, instead of expanding the template
                // members again.
                if (dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                    String entityStr = getPageCache().get(ORG_CACHE);
                    if (StringUtils.isNotEmpty(entityStr)) {
                        Set<Long> hashSet = SerializationUtils.fromJsonString(entityStr, HashSet.class);
                        pageDimMembers.put(dimNumber, hashSet);
                        continue;
                    }
                }
                if (dimNumber.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    String period = getPageCache().get(PERIOD_CACHE);
                    if (StringUtils.isNotEmpty(period)) {
                        Set<Long> hashSet = SerializationUtils.fromJsonString(period, HashSet.class);
                        pageDimMembers.put(dimNumber, hashSet);
                        continue;
                    }
                }

                // Expands each template member by its scope through the model cache; the
                // LinkedHashSet keeps template order and drops ids produced twice.
                Set<Long> memberIds = new LinkedHashSet<>(16);
                for (IDimensionMember member : pageDimensionEntry.getMembers()) {
                    List<Member> tempMember = getModelCacheHelper().getMember(dimNumber, member.getNumber(), member.getScope());

                    for (Member member1 : tempMember) {
                        memberIds.add(member1.getId());
                    }
                }

                // Users who are not model managers are limited to members they can read. An empty
                // permission set leaves the range unrestricted, because retainAll is skipped in
                // that case.
                if (!ModelServiceHelper.isModelManager(getModelId())) {
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimNumber, this.getModelId(), this.getBusinessmodel(), DimMembPermType.READ, true);
                    if (CollectionUtils.isNotEmpty(permMembIds)) {
                        memberIds.retainAll(permMembIds);
                    }
                }

                pageDimMembers.put(dimNumber, memberIds);
                // The default is the first id in template order; a dimension whose range is empty
                // gets no default.
                if (memberIds.size() > 0) {
                    defaultMemberMap.put(dimNumber, memberIds.iterator().next());
                }
            }

            mobMoreItemEntry.setDefaultMemberMap(defaultMemberMap);
            mobMoreItemEntry.setPageDimMembers(pageDimMembers);
            mobMoreItemEntry.setPageDimMemberTreeModelMap(pageDimMemberTreeModelMap);
            mobMoreItemEntry.setPageDimNumbers(pageDimNumbers);
            mobMoreItemEntry.setDataSetId(this.getDatasetId());
            mobMoreItemEntry.setOrgId(this.getApproveOrgId());
            mobMoreItemEntry.setOrgViewId(this.getOrgViewId());
            mobMoreItemEntry.setPeriodId(this.getPeriodId());
            mobMoreItemEntry.setVersionId(this.getVersioinId());
            mobMoreItemEntry.setDataTypeId(this.getDataTypeId());
            // Stored as JSON and later passed unchanged to the "more" form as its "entityJson"
            // parameter when the panel is tapped.
            getPageCache().put(MORE_CAHCE, SerializationUtils.toJsonString(mobMoreItemEntry));
        }
    }

    /**
     * Sets a title selector's value and records its allowed ids under the control key. Data type
     * and version are pinned to the ids from the form's custom parameters and disabled. Other
     * dimensions collect every member expanded from the template, and the selector is set to the
     * first collected id. The same set is stored on each pass through the loop, so the map ends up
     * holding the full accumulated range.
     */
    private void otherDimInPage(Map<String, Set<Long>> titleDimMember, IPageDimensionEntry entry, String key, String dimNumber) {
        Set<Long> memberIds = new LinkedHashSet<>(16);
        for (IDimensionMember member : entry.getMembers()) {
            if (dimNumber.equals(SysDimensionEnum.DataType.getNumber())) {
                this.getModel().setValue(key, getDataTypeId());
                this.getView().setEnable(false, key);
                memberIds.add(getDataTypeId());
            } else if (dimNumber.equals(SysDimensionEnum.Version.getNumber())) {
                this.getModel().setValue(key, getVersioinId());
                this.getView().setEnable(false, key);
                memberIds.add(getVersioinId());
            } else {
                List<Member> tempMember = getModelCacheHelper().getMember(dimNumber, member.getNumber(), member.getScope());
                for (Member member1 : tempMember) {
                    memberIds.add(member1.getId());
                }
                this.getModel().setValue(key, memberIds.iterator().next());
            }

            titleDimMember.put(key, memberIds);
        }
    }

    /**
     * 实体和期间是否在主页面中关于实体和期间的设置
     *
     * @param templateModel
     * @param titleMap
     * @param titleDimMember
     */
    private void entityOrPeriodInPageView(ITemplateModel templateModel, Map<String, String> titleMap, Map<String, Set<Long>> titleDimMember) {
        // Works only on dimensions that have a title selector (key non-empty). The entity selector
        // gets the organisations of the task or scheme, narrowed by member permission for
        // non-managers. The period selector gets the template's period members plus the period
        // passed in.
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            String key = titleMap.get(entry.getDimension().getNumber());
            String dimNumber = entry.getDimension().getNumber();

            if (StringUtils.isNotEmpty(key) && dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                // Collects the organisations from the task process rows and the template's
                // organisation range for the current source and template.
                Set<Long> taskOrSchemeOrgMembers = getTaskOrSchemeOrgMembers(SysDimensionEnum.Entity.getNumber());
                if (CollectionUtils.isNotEmpty(taskOrSchemeOrgMembers)) {
                    Set<Long> hasPremMembers = new HashSet<>(taskOrSchemeOrgMembers.size());
                    IMemberPermCache build = MemberPermCacheServiceHelper.build(UserUtils.getUserId(), getModelId(),
                            getBusinessmodel(), new String[]{SysDimensionEnum.Entity.getNumber()});

                    // For non-managers an organisation is kept only when it and the entity
                    // dimension both resolve in the model cache and the permission cache does not
                    // report it as no-permission.
                    if (!ModelServiceHelper.isModelManager(getModelId())) {
                        for (Long taskOrSchemeOrgMember : taskOrSchemeOrgMembers) {
                            Member member = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), taskOrSchemeOrgMember);
                            Dimension dimension = getModelCacheHelper().getDimension(entry.getDimension().getNumber());
                            if (member != null && dimension != null) {
                                if (!build.isNoperm(dimension.getId(), member.getNumber())) {
                                    hasPremMembers.add(taskOrSchemeOrgMember);
                                }
                            }
                        }
                    } else {
                        hasPremMembers = taskOrSchemeOrgMembers;
                    }

                    // The passed-in approval organisation is preselected when it is within the
                    // permitted set; otherwise the first permitted id is used. Nothing is cached
                    // or set when the set is empty.
                    if (hasPremMembers.size() > 0) {
                        getPageCache().put(ORG_CACHE, SerializationUtils.toJsonString(hasPremMembers));
                        titleDimMember.put(key, hasPremMembers);
                        if (StringUtils.isNotEmpty(key)) {
                            if (hasPremMembers.contains(getApproveOrgId())) {
                                this.getModel().setValue(key, getApproveOrgId());
                            } else {
                                this.getModel().setValue(key, hasPremMembers.iterator().next());
                            }
                            this.getView().setEnable(true, key);
                        }
                    }
                }

            }
            // The period range is the template's period members expanded by scope, plus the period
            // passed in, so the default set below is always in range. If the page entry has no
            // members the set stays empty and the selector is left untouched.
            if (StringUtils.isNotEmpty(key) && dimNumber.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                Set<Long> budgetPeriodSet = new HashSet<>(16);

                for (IDimensionMember member : entry.getMembers()) {
                    List<Member> tempMember = getModelCacheHelper().getMember(SysDimensionEnum.BudgetPeriod.getNumber(), member.getNumber(), member.getScope());
                    budgetPeriodSet.addAll(tempMember.stream().map(x -> x.getId()).collect(Collectors.toSet()));
                    budgetPeriodSet.add(getPeriodId());
                }

                if (budgetPeriodSet.size() > 0) {
                    getPageCache().put(PERIOD_CACHE, SerializationUtils.toJsonString(budgetPeriodSet));
                    titleDimMember.put(key, budgetPeriodSet);
                    if (StringUtils.isNotEmpty(key)) {
                        this.getModel().setValue(key, getPeriodId());
                        this.getView().setEnable(true, key);
                    }
                }
            }
        }
    }


    /**
     * Returns the union of two sources: organisations found in t_eb_taskprocess for the task list
     * whose id is the source id and for this template, and the eb_templateorg ranges for the
     * scheme and template, each expanded by its orgrange scope. Note that getTemplateId runs a
     * database query on each call, so it runs twice here.
     */
    private Set<Long> getTaskOrSchemeOrgMembers(String dimension) {
        Set<Long> orgIds = new HashSet<>(16);
        String sqlStr = "select tet .forgid from  t_eb_taskprocess tet left join t_eb_task tet2 on tet.ftaskid  = tet2.fid  \n" +
                "left join t_eb_tasklist tet3  on tet2.ftasklistid  = tet3.fid where tet3.fid  = ? and tet.ftemplateid  = ?";
        DataSet dataSet = DB.queryDataSet("approveorg", DBRoute.of("epm"), sqlStr, new Object[]{getSourceId(), getTemplateId()});
        try {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                orgIds.add(next.getLong("forgid"));
            }
        } finally {
            dataSet.close();
        }

        // Filters the template organisation ranges by scheme = source id and template id.
        QFilter qFilter = new QFilter("scheme", "=", getSourceId());
        qFilter.and(new QFilter("template", "=", getTemplateId()));

        DynamicObject[] orgRange = BusinessDataServiceHelper.load("eb_templateorg", "orgrange,org.number", qFilter.toArray());

        for (DynamicObject dynamicObject : orgRange) {
            List<Member> orgrange = getModelCacheHelper().getMember(dimension, dynamicObject.getString("org.number"), dynamicObject.getInt("orgrange"));
            orgIds.addAll(orgrange.stream().map(x -> x.getId()).collect(Collectors.toSet()));
        }

        return orgIds;
    }


    /**
     * 获取当前页面中维度对应的成员
     *
     * @return key-> dimNumber  value->memberNumber
     */
    private Map<String, String> getCurrentPageDimMembers() {
        // Returns the member number to use for each page dimension. Without a PAGE_SELECT entry,
        // data type and version come from the form's ids. If the "more" cache has a non-empty
        // default map, a dimension takes its default there, or is left out when it has none.
        // Otherwise the first template member is used. With PAGE_SELECT present, the user's
        // choices from the "more" form are copied as they are. In both cases the title selectors'
        // current values override last.
        Map<String, String> members = new HashMap<>(16);
        String pageSelectStr = getPageCache().get(PAGE_SELECT);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

        if (StringUtils.isEmpty(pageSelectStr)) {
            //默认是模板里面的维度成员
            String pageMemberStr = getPageCache().get(MORE_CAHCE);
            MobMoreItemEntry mobMoreItemEntry = new MobMoreItemEntry();
            if (StringUtils.isNotEmpty(pageMemberStr)) {
                mobMoreItemEntry = SerializationUtils.fromJsonString(pageMemberStr, MobMoreItemEntry.class);
            } else {
                mobMoreItemEntry = null;
            }

            for (IPageDimensionEntry pageDimensionEntry : getTemplateModel().getPagemembentry()) {
                // A dimension that appears twice among the page entries keeps its first value.
                if (members.containsKey(pageDimensionEntry.getDimension().getNumber())) {
                    continue;
                }
                // Page dimensions without members contribute nothing.
                if (pageDimensionEntry.getMembers().size() <= 0) {
                    continue;
                }
                if (SysDimensionEnum.DataType.getNumber().equals(pageDimensionEntry.getDimension().getNumber())) {
                    Member member = orCreate.getMember(pageDimensionEntry.getDimension().getNumber(), getDataTypeId());
                    members.put(pageDimensionEntry.getDimension().getNumber(), member.getNumber());
                    continue;
                }
                if (SysDimensionEnum.Version.getNumber().equals(pageDimensionEntry.getDimension().getNumber())) {
                    Member member = orCreate.getMember(pageDimensionEntry.getDimension().getNumber(), getVersioinId());
                    members.put(pageDimensionEntry.getDimension().getNumber(), member.getNumber());
                    continue;
                }

                // Once a default map exists, a dimension missing from it is skipped rather than
                // falling back to the first template member. For example, with defaults {Metric:
                // 101}, Metric gets member 101's number and Currency gets no entry.
                if (mobMoreItemEntry != null && mobMoreItemEntry.getDefaultMemberMap().size() > 0) {
                    Long memberId = mobMoreItemEntry.getDefaultMemberMap().get(pageDimensionEntry.getDimension().getNumber());
                    if (memberId != null && memberId != 0L) {
                        Member defaultMember = orCreate.getMember(pageDimensionEntry.getDimension().getNumber(), memberId);
                        if (defaultMember != null) {
                            members.put(pageDimensionEntry.getDimension().getNumber(), defaultMember.getNumber());
                            continue;
                        }
                    }
                    continue;
                }

                //默认就是成员列表里面的第一个成员
                members.put(pageDimensionEntry.getDimension().getNumber(), pageDimensionEntry.getMembers().get(0).getNumber());
            }
        } else {
            //修改过成员
            MobMoreSelectEntry mobMoreSelectEntry = SerializationUtils.fromJsonString(pageSelectStr, MobMoreSelectEntry.class);
            Map<String, String> dimMemberMap = mobMoreSelectEntry.getDimMemberMap();
            for (Map.Entry<String, String> stringStringEntry : dimMemberMap.entrySet()) {
                members.put(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }

        // Title selectors always win over the defaults and the "more" choices, using the number of
        // the base-data row currently selected in each control.
        String titleMapStr = getPageCache().get(TITLE_DIM_MAP);
        if (StringUtils.isNotEmpty(titleMapStr)) {
            HashMap<String, String> titleMap = SerializationUtils.fromJsonString(titleMapStr, HashMap.class);
            for (Map.Entry<String, String> entry : titleMap.entrySet()) {
                DynamicObject orgDyn = (DynamicObject) this.getModel().getValue(entry.getValue());
                if (orgDyn != null) {
                    members.put(entry.getKey(), orgDyn.getString("number"));
                }
            }
        }

        return members;
    }

    /**
     * The dataset's dimension numbers in a fixed order, which also fixes the position of each
     * member in a MembersKey.
     */
    private String[] dimensionNums = null;

    private String[] getDimensionNums() {
        if (dimensionNums == null) {
            // 确定维度菜单范围
            dimensionNums = getModelCacheHelper().getDimensionNums(getDatasetId());
        }
        return dimensionNums;
    }

    /**
     * Builds a MembersKey of length n+1 for the n dataset dimensions; slot 0 is left empty and
     * dimension i goes to slot i+1. Maps are applied in order, so a later map overrides an earlier
     * one. For example, with dimensions [Entity, Account] and the maps {Entity:E1} then
     * {Entity:E2, Account:A1}, the key is [null, E2, A1]. A dimension absent from every map stays
     * null.
     */
    private MembersKey getMembersKeyFromMap(Map<String, String>... maps) {
        if (maps != null) {
            dimensionNums = getDimensionNums();
            // MembersKey第一个元素记录number
            int memsKeysSize = dimensionNums.length + 1;
            String[] memsKey = new String[memsKeysSize];
            for (int i = 0; i < dimensionNums.length; i++) {
                for (Map<String, String> map : maps) {
                    String memNumber;
                    if ((memNumber = map.get(dimensionNums[i])) != null) {
                        // map第0个为number占位
                        memsKey[i + 1] = memNumber;
                    }
                }
            }
            return new MembersKey(memsKey);
        }
        return null;
    }

    /**
     * Turns the query cells into a lookup from member key to value; cells that produce the same
     * key keep the last value.
     */
    private Map<MembersKey, Object> toMembersKey(List<BGCell> bgCells) {
        if (bgCells != null) {
            Map<MembersKey, Object> map = new HashMap<>(bgCells.size());
            bgCells.forEach(bgCell -> map.put(getMembersKeyFromMap(bgCell.getMemberMap()), bgCell.getValue()));
            return map;
        }
        return null;
    }

    /**
     * Per-instance cache of viewpoint members merged with the current page selection. It is
     * computed once and reused by loadReportData and by every table cell.
     */
    private Map<String, String> pageViewDimMembers = null;

    /**
     * Starts from the template's viewpoint members. When the period parameter is non-zero, period,
     * version, data type and entity are replaced by the members whose ids came in as custom
     * parameters.
     */
    private Map<String, String> getPageViewDimMembers() {
        if (pageViewDimMembers == null) {

            ITemplateModel templateModel = getTemplateModel();
            pageViewDimMembers = new HashMap<>(16);

            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {

                String number = entry.getDimension().getNumber();
                if (number.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    if (getPeriodId() != 0L) {
                        String number1 = orCreate.getMember(number, getPeriodId()).getNumber();
                        pageViewDimMembers.put(number, number1);
                    } else {
                        pageViewDimMembers.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
                    }
                }
                if (number.equals(SysDimensionEnum.Version.getNumber())) {
                    if (getPeriodId() != 0L) {
                        String number1 = orCreate.getMember(number, getVersioinId()).getNumber();
                        pageViewDimMembers.put(number, number1);
                    } else {
                        pageViewDimMembers.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
                    }
                }
                if (number.equals(SysDimensionEnum.DataType.getNumber())) {
                    if (getPeriodId() != 0L) {
                        String number1 = orCreate.getMember(number, getDataTypeId()).getNumber();
                        pageViewDimMembers.put(number, number1);
                    } else {
                        pageViewDimMembers.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
                    }
                }
                if (number.equals(SysDimensionEnum.Entity.getNumber())) {
                    if (getPeriodId() != 0L) {
                        String number1 = orCreate.getMember(number, getApproveOrgId()).getNumber();
                        pageViewDimMembers.put(number, number1);
                    } else {
                        pageViewDimMembers.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
                    }
                }
                // Any other viewpoint dimension keeps the template's member.
                pageViewDimMembers.putIfAbsent(entry.getDimension().getNumber(), entry.getMember().getNumber());
            }
            // 页面的成员置换成用户选择(标题及更多)的
            for (Map.Entry<String, String> entry : getCurrentPageDimMembers().entrySet()) {
                pageViewDimMembers.put(entry.getKey(), entry.getValue());
            }
        }
        return pageViewDimMembers;
    }

    /**
     * 移动端报表简报加载事件
     */
    private void loadReportData() {
        // Does nothing without a mobile display config. Otherwise it queries the OLAP service for
        // the current selection, stores the result in both the field and the page cache, and
        // redraws the table unless this is the first load during creation.
        if (getMobReportDisplayConfig() == null) {
            return;
        }
        Map<String, Set<String>> allDimMembers = new HashMap<>(16);

        // 1.先从页面放入
        Map<String, String> pageViewDimMems = getPageViewDimMembers();
        // Page and viewpoint dimensions each contribute a single member number.
        pageViewDimMems.forEach((k, v) -> {
            Set<String> set = allDimMembers.put(k, Collections.singleton(v));
        });
        // 2.后从sheet里面放入
        getMobReportDisplayConfig().retrieveQuoteMembers().forEach((k, v) -> {
            Set<String> set = allDimMembers.put(k, new HashSet<>(v));
        });

        // 未贴到维度就用未知
        checkAllDimensions(allDimMembers);

        // 3.调用OlapService查数
        setOlapDatas(
                toMembersKey(
                        OlapReportService.getInstance().reportQuery(getTemplateId(),
                                Collections.singletonList(new QueryRequest(
                                        getModelId(),
                                        getDatasetId(),
                                        allDimMembers)))));
        if (StringUtils.isNotEmpty(getPageCache().get(FIRST_LOAD))) {
            getPageCache().remove(FIRST_LOAD);
        } else {
            refreshMobTable();
        }
    }

    /**
     * Gives every dataset dimension that has no members yet its dimension's "none" member, so the
     * query covers all dimensions. The loop is skipped when the map already has at least as many
     * entries as the dataset has dimensions.
     */
    private void checkAllDimensions(Map<String, Set<String>> allDimMembers) {
        // 未贴到维度就用未知
        dimensionNums = getDimensionNums();
        if (dimensionNums != null && allDimMembers != null && dimensionNums.length > allDimMembers.size()) {
            for (String dimNumber : dimensionNums) {
                if (!allDimMembers.containsKey(dimNumber)) {
                    allDimMembers.put(dimNumber, Collections.singleton(getModelCacheHelper().getDimension(dimNumber).getNoneNumber()));
                }
            }
        }
    }

    /**
     * 判断是否为变量模板
     *
     * @return
     */
    private boolean isVarTemplate() {
        // A template counts as a variable template only when its varbaseforeb value is "1".
        return "1".equals(getTemplateBaseInfo().getVarBase());
    }

    private Map<String, Map<String, String>> varValues = null;

    /**
     * Variable values are computed once per page and cached as JSON under "varValues". The report
     * process type reads them from the report scheme, and any other type reads them from the task
     * list for this template. Non-variable templates leave the result null.
     */
    private Map<String, Map<String, String>> getVarValues() {
        if (varValues == null) {
            String varValuesStr = getPageCache().get("varValues");
            if (StringUtils.isNotEmpty(varValuesStr)) {
                varValues = SerializationUtils.fromJsonString(varValuesStr, Map.class);
            } else {
                if (isVarTemplate()) {
                    varValues = ProcessTypeEnum.REPORT.getNumber().equals(getRptProcessType()) ?
                            ReportVarUtil.getVarValueFromRptScheme(getModelId(), getSourceId()) :
                            ReportVarUtil.getVarValueByTaskList(getModelId(), getSourceId(), getTemplateId());
                    getPageCache().put("varValues", varValues == null ? null : SerializationUtils.toJsonString(varValues));
                }
            }
        }

        return varValues;
    }

    private Map<MembersKey, Object> olapDatas = null;

    /**
     * Reads the query result back from the page cache, where setOlapDatas stores it as Base64
     * object serialization; returns null when nothing has been stored yet.
     */
    private Map<MembersKey, Object> getOlapDatas() {
        if (olapDatas == null) {
            String olapDatasStr = getPageCache().get("olapDatas");

            if (StringUtils.isNotEmpty(olapDatasStr)) {
                olapDatas = (Map<MembersKey, Object>) SerializationUtils.deSerializeFromBase64(olapDatasStr);
            }
        }
        return olapDatas;
    }

    /**
     * Keeps the field and the page-cache entry in step; a null map removes the content by storing
     * null.
     */
    private void setOlapDatas(Map<MembersKey, Object> datas) {
        this.olapDatas = datas;
        getPageCache().put("olapDatas", datas == null ? null : SerializationUtils.serializeToBase64(datas));
    }

    /**
     * 刷新模组
     */
    private void refreshMobTable() {
        this.getView().updateView("mobtableap");
    }

    /**
     * Parsed mobile layout: row names, column names, dimension numbers and the member numbers per
     * sheet cell.
     */
    MobReportDisplayConfig mobReportDisplayConfig = null;

    /**
     * Loads the template's eb_mobreportconfig row and decodes mobconfig as Base64, then GZIP, then
     * JSON. Variables are resolved only for variable templates, and only then is the result
     * written to the page cache. For other templates each new plugin instance loads the row again.
     * Returns null when the template has no config.
     */
    private MobReportDisplayConfig getMobReportDisplayConfig() {
        if (mobReportDisplayConfig == null) {
            String mobReportDisplayConfigStr_cached = getPageCache().get("mobReportDisplayConfig");
            if (StringUtils.isNotEmpty(mobReportDisplayConfigStr_cached)) {
                mobReportDisplayConfig = SerializationUtils.fromJsonString(mobReportDisplayConfigStr_cached, MobReportDisplayConfig.class);
            } else {
                DynamicObject dyna =
                        BusinessDataServiceHelper.loadSingle("eb_mobreportconfig", "mobconfig",
                                new QFilter("template", "=", getTemplateId()).toArray());
                if (dyna != null) {
                    if (StringUtils.isNotEmpty(dyna.getString("mobconfig"))) {
                        String mobReportDisplayConfigStr =
                                new String(GZIPUtils.uncompress(Base64.getDecoder().decode(dyna.getString("mobconfig"))));
                        mobReportDisplayConfig = SerializationUtils.fromJsonString(
                                mobReportDisplayConfigStr,
                                MobReportDisplayConfig.class);
                        if (isVarTemplate()) {
                            MobReportHelper.resolveVar(getModelId(), mobReportDisplayConfig, getVarValues());
                            getPageCache().put("mobReportDisplayConfig",
                                    SerializationUtils.toJsonString(mobReportDisplayConfig));
                        }
                    }
                }
            }
        }
        return mobReportDisplayConfig;
    }

    /**
     * Last computed data unit index; getDataUnit overwrites it on every call.
     */
    private String dataUnit = null;

    /**
     * Uses the unit chosen in the "more" form when its name maps to a DataUnitEnum index, and the
     * template's data unit otherwise. The result is an exponent of ten as text, for example "4"
     * for a divisor of 10000.
     */
    private String getDataUnit() {
        String pageSelectStr = getPageCache().get(PAGE_SELECT);
        if (StringUtils.isNotEmpty(pageSelectStr)) {
            MobMoreSelectEntry selectEntry = SerializationUtils.fromJsonString(pageSelectStr, MobMoreSelectEntry.class);
            String indexByNumber = DataUnitEnum.getIndexByNumber(selectEntry.getUnitName());
            if (StringUtils.isNotEmpty(indexByNumber)) {
                dataUnit = indexByNumber;
            } else {
                dataUnit = getTemplateBaseInfo().getDataunit();
            }
        } else {
            dataUnit = getTemplateBaseInfo().getDataunit();
        }
        return dataUnit;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (!key.startsWith("ebf7_")) {
            return;
        }
        MobileListShowParameter showParameter = (MobileListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        qFilterList.add(new QFilter("model", "=", getModelId()));

        String dimNumber = null;
        // The control key is matched by prefix, so "ebf7_org1" resolves to the same dimension as
        // "ebf7_org"; none of the eleven plain keys is a prefix of another, so at most one entry
        // matches.
        for (Map.Entry<String, String> entry : EBF7_KEY_MAP.entrySet()) {
            if (key.startsWith(entry.getValue())) {
                dimNumber = entry.getKey();
                break;
            }
        }
        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }
        // Custom-dimension selectors take their real dimension number from the page cache, where
        // initMoreItems stored it under the control key.
        if ("customize".equals(dimNumber)) {
            dimNumber = getPageCache().get(key);
        }

        String idSetStr = getPageCache().get(TITLE_DIMMEMBERS);
        if (StringUtils.isNotEmpty(idSetStr) && StringUtils.isNotEmpty(dimNumber)) {
            // Ids are looked up by control key; after JSON deserialization the value may be a
            // list, hence the two accepted shapes.
            HashMap<String, HashSet<Long>> idSet = (HashMap<String, HashSet<Long>>) SerializationUtils.fromJsonString(idSetStr, Map.class);
            Object longs = idSet.get(key);
            HashSet<Long> result = new HashSet<>(16);
            if (longs instanceof HashSet) {
                result = (HashSet<Long>) longs;
            } else if (longs instanceof ArrayList) {
                result = new HashSet<>((ArrayList<Long>) longs);
            }

            qFilterList.add(new QFilter("id", "in", MobReportHelper.buildAllTree(this.getModelCacheHelper(), result, dimNumber)));
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * Per-instance parsed template, including variable substitution.
     */
    private ITemplateModel templateModel = null;

    /**
     * Takes the raw template JSON from the page cache or, on first use, from eb_templateentity. In
     * the database case it also builds the template header and caches it under BGTEMPLATE_INFO.
     * Substitution runs on each parse because the page cache holds the template before variables
     * are replaced. Returns null if the template row is missing.
     */
    public ITemplateModel getTemplateModel() {
        if (templateModel != null) {
            return templateModel;
        }

        String template = getPageCache().get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            final String selectFields = "id,name,number,templatetype,dataunit,dataset,data,varbaseforeb";
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields,
                    new QFilter("id", "=", getTemplateId()).toArray());
            if (dyna != null) {
                template = dyna.getString("data");

                //初始化模板信息
                templateBaseInfo = new BgTemplate();
                templateBaseInfo.setModelID(getModelId());
                templateBaseInfo.setDatasetID(getDatasetId());
                templateBaseInfo.setNumber(dyna.getString("number"));
                templateBaseInfo.setName(dyna.getString("name"));
                templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));

                templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
                //数据单位
                templateBaseInfo.setDataunit(dyna.getString("dataunit"));
                //缓存起来
                getPageCache().put(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(templateBaseInfo));
            }
        }
        if (StringUtils.isNotEmpty(template)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(template);

            // 缓存模板数据
            getPageCache().put(TEMPLATE_MODEL, template);
        }

        // 变量处理
        if (templateModel != null && isVarTemplate()) {
            // 获取变量值
            varValues = getVarValues();
            // 变量处理：变量转换成具体维度成员
            if (varValues != null && varValues.size() > 0) {
                // 视图
                for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
                    String dimNumber = entry.getDimension().getNumber();
                    if (varValues.containsKey(dimNumber) && entry.getMember() != null) {
                        entry.getMember().setNumber(
                                ReportVarUtil.getRealDimByVar(getModelId(), entry.getMember().getNumber(), dimNumber, varValues));
                    }
                }
                // 页
                for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
                    String dimNumber = entry.getDimension().getNumber();
                    if (varValues.containsKey(dimNumber) && entry.getMembers() != null) {
                        for (IDimensionMember member : entry.getMembers()) {
                            member.setNumber(
                                    ReportVarUtil.getRealDimByVar(getModelId(), member.getNumber(), dimNumber, varValues));
                        }
                    }
                }
            }
        }

        return templateModel;
    }

    /**
     * Template header (name, type, data unit, variable flag), cached in the page cache in
     * serialized form.
     */
    private BgTemplate templateBaseInfo = null;

    /**
     * Reads the header from the page cache or loads the same fields from eb_templateentity, except
     * the template JSON and the dataset; returns null if no row exists.
     */
    private BgTemplate getTemplateBaseInfo() {
        if (templateBaseInfo == null) {
            String templateinfo = getPageCache().get(BGTEMPLATE_INFO);

            if (StringUtils.isNotEmpty(templateinfo)) {
                templateBaseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
            } else {
                final String selectFields = "id,name,number,templatetype,dataunit,varbaseforeb";
                DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields,
                        new QFilter("id", "=", getTemplateId()).toArray());
                if (dyna != null) {
                    //初始化模板信息
                    templateBaseInfo = new BgTemplate();
                    templateBaseInfo.setModelID(getModelId());
                    templateBaseInfo.setDatasetID(getDatasetId());
                    templateBaseInfo.setNumber(dyna.getString("number"));
                    templateBaseInfo.setName(dyna.getString("name"));
                    templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
                    templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
                    //数据单位
                    templateBaseInfo.setDataunit(dyna.getString("dataunit"));
                    //缓存起来
                    getPageCache().put(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(templateBaseInfo));
                }
            }
        }
        return templateBaseInfo;
    }

    /**
     * 监听关闭回调事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the "more" form's callback is handled. A non-null result is stored as PAGE_SELECT,
        // which then drives getCurrentPageDimMembers, getDataUnit and getSelectedColNames, and the
        // report is reloaded. Cancelling with no data leaves everything as it was.
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("moreCloseCallBack")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                MobMoreSelectEntry mobMoreSelectEntry = (MobMoreSelectEntry) returnData;
                getPageCache().put(PAGE_SELECT, SerializationUtils.toJsonString(mobMoreSelectEntry));
                loadReportData();
            }
        }
    }

    /**
     * 通过页面自定义参数传入
     *
     * @return
     */
    private Long getModelId() {
        // The ids below are read from the form's custom parameters and converted with
        // IDUtils.toLong.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    private Long getBusinessmodel() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("businessmodel"));
    }

    private Long getApproveOrgId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("approveOrgId"));
    }

    private Long getPeriodId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("period"));
    }

    private Long getOrgViewId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("orgViewId"));
    }

    /**
     * Maps the rptProcessType parameter to a process type number: the REPORT index gives REPORT,
     * and any other value gives TASK.
     */
    private String getRptProcessType() {
        String rptProcessType = (String) this.getView().getFormShowParameter().getCustomParam("rptProcessType");
        if (rptProcessType.equals(ProcessTypeEnum.REPORT.getIndex() + "")) {
            return ProcessTypeEnum.REPORT.getNumber();
        }
        return ProcessTypeEnum.TASK.getNumber();
    }

    /**
     * 获取当前数据集id
     *
     * @return
     */
    private Long getDatasetId() {
        // The dataset whose dimensions define the MembersKey layout and the query scope.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("dataset"));
    }

    private Long getDataTypeId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("datatype"));
    }

    private Long getVersioinId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("version"));
    }

    private Long getTemplateId() {
        // The pkid parameter is an approval bill entry id, and the template id is looked up from
        // it on every call. Returns 0 when no entry row exists.
        final Long pkid = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("pkid"));

        String sql = "select ftempid from t_eb_approvebillentry where fentryid = ?";
        DataSet dataSet = DB.queryDataSet("tempid", DBRoute.of("epm"), sql, new Object[]{pkid});
        Long ftempid = 0L;
        try {
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                ftempid = next.getLong("ftempid");
            }
        } finally {
            dataSet.close();
        }
        return ftempid;
    }

    private Long getSourceId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("sourceid"));
    }

    /**
     * Model cache helper created on first use for the model from the custom parameters.
     */
    IModelCacheHelper modelCacheHelper = null;

    static {
        // One entry per system dimension with a dedicated selector, plus "customize" for all
        // others.
        EBF7_KEY_MAP.put(SysDimensionEnum.Entity.getNumber(), "ebf7_org");
        EBF7_KEY_MAP.put(SysDimensionEnum.BudgetPeriod.getNumber(), "ebf7_period");
        EBF7_KEY_MAP.put(SysDimensionEnum.Account.getNumber(), "ebf7_account");
        EBF7_KEY_MAP.put(SysDimensionEnum.ChangeType.getNumber(), "ebf7_changetype");
        EBF7_KEY_MAP.put(SysDimensionEnum.Version.getNumber(), "ebf7_version");
        EBF7_KEY_MAP.put(SysDimensionEnum.AuditTrail.getNumber(), "ebf7_audittrail");
        EBF7_KEY_MAP.put(SysDimensionEnum.InternalCompany.getNumber(), "ebf7_internalcompany");
        EBF7_KEY_MAP.put(SysDimensionEnum.Currency.getNumber(), "ebf7_currency");
        EBF7_KEY_MAP.put(SysDimensionEnum.DataType.getNumber(), "ebf7_datatype");
        EBF7_KEY_MAP.put(SysDimensionEnum.Metric.getNumber(), "ebf7_metric");
        EBF7_KEY_MAP.put("customize", "ebf7_customize");
    }

    private IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        return modelCacheHelper;
    }

    /**
     * Captions keyed by the mobile table's column keys. The first column is fixed, and colitem1
     * and colitem2 take the up to two selected sheet columns, with empty captions filling any slot
     * that has no selection.
     */
    private Map<String, LocaleString> getTableColumnNames() {
        Map<String, LocaleString> columnNames = Maps.newHashMapWithExpectedSize(3);
        List<String> colNames = getSelectedColNames();
        columnNames.put("rowitem", ResManager.getLocaleString("主要指标", "TestMobRptDetailPlugin_0", "epm-eb-formplugin"));

        if (colNames.size() > 1) {
            columnNames.put("colitem1", new LocaleString(colNames.get(0)));
            columnNames.put("colitem2", new LocaleString(colNames.get(1)));
        } else if (colNames.size() > 0) {
            columnNames.put("colitem1", new LocaleString(colNames.get(0)));
            columnNames.put("colitem2", new LocaleString(""));
        } else {
            columnNames.put("colitem1", new LocaleString(""));
            columnNames.put("colitem2", new LocaleString(""));
        }
        return columnNames;
    }

    /**
     * With a PAGE_SELECT entry, the chosen column indexes are strings pointing into the config's
     * column names; for example ["2","0"] yields the third name, then the first. Otherwise the
     * first two configured names are used, or fewer if the config has fewer. Returns an empty list
     * without a config.
     */
    private List<String> getSelectedColNames() {
        String pageSelectStr = getPageCache().get(PAGE_SELECT);
        List<String> colNames = new ArrayList<>(2);

        if (getMobReportDisplayConfig() == null || getMobReportDisplayConfig().getColNames() == null) {
            return colNames;
        }

        if (StringUtils.isNotEmpty(pageSelectStr)) {
            MobMoreSelectEntry mobMoreSelectEntry = SerializationUtils.fromJsonString(pageSelectStr, MobMoreSelectEntry.class);
            List<String> config = mobMoreSelectEntry.getColItem();
            for (String s : config) {
                colNames.add(getMobReportDisplayConfig().getColNames().get(Integer.parseInt(s)));
            }
        } else {
            List<String> config = getMobReportDisplayConfig().getColNames();
            if (config.size() >= 2) {
                colNames.add(getMobReportDisplayConfig().getColNames().get(0));
                colNames.add(getMobReportDisplayConfig().getColNames().get(1));
            } else if (config.size() == 1) {
                colNames.add(getMobReportDisplayConfig().getColNames().get(0));
            }
        }
        return colNames;
    }

    /**
     * Sets each table column's caption from getTableColumnNames; a column key not in that map gets
     * a null caption. These captions are what createMobTableRowDatas later matches against the
     * config's column names.
     */
    @Override
    public void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {
        List<MobTableColumn> tableColumns = event.getMobTableColumns();
        Map<String, LocaleString> columnNames = getTableColumnNames();
        for (MobTableColumn tableColumn : tableColumns) {
            tableColumn.setCaption(columnNames.get(tableColumn.getKey()));
        }
    }

    /**
     * Produces the table rows when the mobile table packages its data, from the OLAP map captured
     * in initialize.
     */
    private class MobTableDataHandler extends MobTablePackageDataHandler {
        private Map<MembersKey, Object> olapDatas;

        public MobTableDataHandler(Map<MembersKey, Object> olapDatas) {
            this.olapDatas = olapDatas;
        }

        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            mobTableHandleResult.setMobTableRowDataList(
                    createMobTableRowDatas(getMobReportDisplayConfig(), args.getMobTableColumns(), olapDatas));
            return mobTableHandleResult;
        }

        /**
         * Creates one row per configured row name. Each table column is linked to a sheet column
         * by matching its caption's default text to the config's column names, taking the first
         * match. A cell's key combines the page view members with the members configured for that
         * sheet cell, and the value found is formatted by getCellValue. With no OLAP data, the
         * rows carry only their row names.
         */
        private List<MobTableRowData> createMobTableRowDatas(MobReportDisplayConfig config,
                                                             List<MobTableColumn> mobTableColumns, Map<MembersKey, Object> olapDatas) {
            log.info("olapDatas：{}", olapDatas);
            List<MobTableRowData> mobTableRowDataList = new LinkedList<>();
            if (config == null) {
                return mobTableRowDataList;
            }

            // 选择的列
            List<Integer> sheetColIndexes = new LinkedList<>();

            List<String> fieldKeys = new LinkedList<>();

            List<String> rowNames = config.getRowNames();
            List<String> colNames = config.getColNames();
            String[] dimNumbers = config.getDimensions().toArray(new String[0]);
            List<List<String[]>> memNumbers = config.getMembers();
            for (MobTableColumn mobTableColumn : mobTableColumns) {
                for (int i = 0; i < colNames.size(); i++) {
                    if (colNames.get(i).equals(mobTableColumn.getCaption().getDefaultItem())) {
                        sheetColIndexes.add(i);
                        fieldKeys.add(mobTableColumn.getFieldKey());
                        break;
                    }
                }
            }

            // Loads the data type of every metric member in the model, so each cell can be
            // formatted by its metric.
            QFilter qFilter = new QFilter("model", "=", getModelId());
            DynamicObject[] metricList = BusinessDataServiceHelper.load(
                    SysDimensionEnum.Metric.getMemberTreemodel(),
                    "number,datatype", qFilter.toArray());

            Map<String, String> metricDatypeMap = new HashMap<>(metricList.length);
            for (DynamicObject dynamicObject : metricList) {
                metricDatypeMap.put(dynamicObject.getString("number"), dynamicObject.getString("datatype"));
            }

            // The unit divisor is ten raised to the data unit, for example "4" gives 10000; an
            // empty unit or "0" means no division.
            String dataunit = getDataUnit();
            BigDecimal unit = null;
            if (kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)) {
                unit = BigDecimal.TEN.pow(Integer.parseInt(dataunit));
            }

            List<MetricCellStyleInfo> metricCellStyleInfo = getTemplateModel().getMetricCellStyleInfo();

            // 构建全量视图
            for (int i = 0; i < rowNames.size(); i++) {
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(i - 1, mobTableColumns);
                mobTableRowDataList.add(mobTableRowData);
                mobTableRowData.setValue("rowitem", rowNames.get(i));
                if (olapDatas != null && olapDatas.size() > 0) {
                    for (int j = 0; j < sheetColIndexes.size(); j++) {
                        // 取OLAP数据的行列成员
                        String[] numbers = memNumbers.get(i).get(sheetColIndexes.get(j));
                        if (numbers != null) {
                            MembersKey membersKey = getMembersKeyFromMap(getPageViewDimMembers(),
                                    MobReportHelper.toMap(dimNumbers, numbers));
                            Object value = olapDatas.get(membersKey);
                            log.info("membersKey:{} , value:{}", membersKey, value);
                            value = getCellValue(value, membersKey, metricDatypeMap, unit, metricCellStyleInfo, dataunit);
                            log.info("value:{}", value);
                            mobTableRowData.setValue(fieldKeys.get(j), value);
                        }
                    }
                }
            }
            return mobTableRowDataList;
        }

        private Object getCellValue(Object value, MembersKey membersKey,
                                    Map<String, String> metricDatypeMap, BigDecimal unit,
                                    List<MetricCellStyleInfo> metricCellStyleInfo, String dataunit) {

            // Null values stay null so empty cells are shown blank.
            if (value == null) {
                return value;
            }
            String number = null;
            String datatype = null;
            // The key holds each dimension's member one place after the dimension's index.
            String metric = membersKey.getKeys()[Lists.newArrayList(getDimensionNums()).indexOf(SysDimensionEnum.Metric.getNumber()) + 1];
            for (Map.Entry<String, String> entry : metricDatypeMap.entrySet()) {
                // The metric's own number decides the data type.
                if (entry.getKey().equals(metric)) {
                    datatype = entry.getValue();
                    number = entry.getKey();
                    break;
                }
            }
            // Currency and non-monetary metrics get number formatting with the unit applied, rates
            // become percentages, and dates become yyyy-MM-dd text. Every other case, including a
            // metric with no known data type, returns the raw value.
            if (datatype != null) {
                if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype)
                        || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)) {
                    return getSpecialCellStyleInfoByMetric(number, metricCellStyleInfo, value, unit, dataunit);
                } else if (MetricDataTypeEnum.RATE.getIndex().equals(datatype)) {
                    return getSpecialCellStye_percent(value);
                } else if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
                    return getSpecialCellStye_date(value);
                } else if (MetricDataTypeEnum.TEXT.getIndex().equals(datatype) || MetricDataTypeEnum.ENUM.getIndex().equals(datatype)) {
                    return value;
                } else {
                    return value;
                }
            }
            return value;
        }

        /**
         * The shared static SimpleDateFormat is not thread-safe, so access to it is synchronized.
         */
        private Object getSpecialCellStye_date(Object value) {
            synchronized (simpleDateFormat) {
                return simpleDateFormat.format(ConvertUtils.from(value.toString()));
            }
        }

        /**
         * Multiplies by 100 and keeps two decimals with grouping, for example 0.1234 becomes
         * "12.34%". The value's text must parse as a BigDecimal.
         */
        private Object getSpecialCellStye_percent(Object value) {
            BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
            BigDecimal temp = bigDecimal.multiply(new BigDecimal(100));

            DecimalFormat df1 = new DecimalFormat("#,##0.00");
            String cellvalue = df1.format(temp);
            return cellvalue + "%";
        }


        /**
         * The template's cell style for this metric supplies the pattern when one has a non-null
         * format. Otherwise "Amount" uses a whole-number pattern and other metrics use two
         * decimals. The value is divided by the unit with half-up rounding to two places before
         * formatting, for example 1234567 with unit 10000 gives 123.46, shown as "123.46", or as
         * "123" under the whole-number pattern.
         */
        private Object getSpecialCellStyleInfoByMetric(String number, List<MetricCellStyleInfo> metricCellStyleInfos, Object value, BigDecimal unit, String dataunit) {
            String fm = null;
            if (StringUtils.isNotEmpty(number) && CollectionUtils.isNotEmpty(metricCellStyleInfos)) {
                for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfos) {
                    if (number.equals(metricCellStyleInfo.getMetricNumber())) {
                        if (metricCellStyleInfo.getFm() != null) {
                            fm = metricCellStyleInfo.getFm();
                            break;
                        }
                    }
                }
            }
            if (fm == null) {
                //如果是"Amount"指标则是整数
                if ("Amount".equals(number)) {
                    fm = "#,##0";
                } else {
                    fm = "#,##0.00";
                }
            }
            if (!"0".equals(dataunit) && unit != null) {
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
                value = bigDecimal.divide(unit, 2, BigDecimal.ROUND_HALF_UP);
            }

            DecimalFormat df1 = new DecimalFormat(fm);
            String cellvalue = df1.format(value);

            log.info("getSpecialCellStyleInfoByMetric value:{}", cellvalue);
            return cellvalue;
        }

    }

    /**
     * Looks up the report process id for the period, data type, version, model, approval
     * organisation and template from the custom parameters; returns null when none matches.
     */
    private Long getReportProcessId() {
        QFBuilder qfBuilder = new QFBuilder("period", "=", getPeriodId());
        qfBuilder.add(new QFilter("datatype", "=", getDataTypeId()));
        qfBuilder.add(new QFilter("version", "=", getVersioinId()));
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        qfBuilder.add(new QFilter("entity", "in", getApproveOrgId()));
        qfBuilder.add(new QFilter("template", "in", getTemplateId()));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "id", qfBuilder.toArrays());
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "f7_flex_more": {
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("eb_mobreportdetail_more");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                showParameter.setCloseCallBack(new CloseCallBack(this, "moreCloseCallBack"));

                showParameter.setCustomParam("entityJson", getPageCache().get(MORE_CAHCE));
                showParameter.setCustomParam("select", getPageCache().get(PAGE_SELECT));
                this.getView().showForm(showParameter);
                break;
            }
        }
    }
}
