package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.constant.EnterPageFromEnum;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报表编制列表插件
 */
public class ReportPreparationListPlugin extends AbstractListPlugin
        implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener,
        ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm, IRptMutexSupport,
        FilterContainerInitListener, EntryGridBindDataListener {

    private AbstractReportPlugin abstractReportPlugin = null;

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    // 当前维度与模板树选中列表
    private List<ReportProcess> reportProcessList = new ArrayList<>(16);
    // 实体ID集合(当前维度树元素)
    private Set<Long> entityIdSet = new HashSet<>(16);
    // 模版ID集合
    private Set<Long> templateIdSet = new HashSet<>(16);
    /**
     * 模板中引用的维度缓存
     */
    private Map<Long, Set<Long>> entityIdQuoteInTemplate = null;

    private ReportPreparationListHelper reportPreparationListHelper = null;


    /**
     * 组织树的节点与页面缓存的映射
     * <p>
     * key对应树的nodeId,用来方便click事件业务知道当前点的是什么节点
     * <p>
     * 值为具体的树节点，主要是知道当前节点是什么
     */
    private Map<String, TreeNode> orgTreeNodesCacheMap = new LinkedHashMap<>(16);

    @Override
    public void initReportPlugin(String reporttype) {
        // Only fixed and dynamic template types create a plugin. Any other type leaves the field
        // unchanged.
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
            abstractReportPlugin = new FixReportProcess(this);
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            abstractReportPlugin = new DynamicReportProcess(this);
        }
        if (abstractReportPlugin != null) {
            abstractReportPlugin.setView(this.getView());
            abstractReportPlugin.initialize();
            // Process ids come from the page cache. The current report and processid entries must
            // be cached before the plugin is initialised.
            abstractReportPlugin.setProcessId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
            abstractReportPlugin.setTaskProcessId(IDUtils.toLong(this.getPageCache().get("current_processid")));
            abstractReportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (StringUtils.equals(key, "billlist_entity")) {
            MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.addHyperClickListener(this);
            entryGrid.setSplitPage(true);

            entryGrid.setCacheId(this.getFilterListCacheId());
            entryGrid.setSchemeObj(getSchemeObj());

            entryGrid.addDataBindListener(this);
            entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
                @Override
                public void selectRowsChange(SelectRowsEvent evt) {
                    List<Integer> newRows = evt.getNewRows();
                    List<Integer> oldRows = evt.getOldRows();
                    // Old rows are cleared before new rows are added, so a row that is in both
                    // lists stays selected. Adding first and removing second would drop such rows
                    // from "totalSelect".
                    clearOldSelectIds(oldRows);
                    cacheSelectIds(newRows);
                }
            });
            // The event may not carry the existing grid, so the form tree is searched. Its columns
            // are copied onto the new control so the replacement keeps the same items.
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                oldGrid = findControl(key);
            }
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }
            e.setControl(entryGrid);
        } else if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name") || e.getKey().startsWith("cellf7")) {
            this.getReportProcessPlugin().onGetControl(e);
        }
    }

    /**
     * Removes the process ids of deselected rows from the serialized "totalSelect" set. If nothing
     * is cached yet there is nothing to remove. Rows with no entry entity are skipped.
     */
    private void clearOldSelectIds(List<Integer> oldRows) {
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        if (StringUtils.isNotEmpty(totalSelect)) {
            Set<Long> totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
            Set<Long> needRemoveIds = new HashSet<Long>(oldRows.size());
            for (Integer row : oldRows) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", row);
                if (entryRowEntity != null) {
                    needRemoveIds.add(entryRowEntity.getLong("process.id"));
                }
            }
            totalIds.removeAll(needRemoveIds);
            this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
        }
    }

    /**
     * Adds the process ids of newly selected rows to the cached "totalSelect" set, starting a new
     * set when the cache is empty.
     */
    private void cacheSelectIds(List<Integer> rows) {
        Set<Long> ids = new HashSet<Long>(rows.size());
        for (Integer row : rows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", row);
            if (entryRowEntity != null) {
                ids.add(entryRowEntity.getLong("process.id"));
            }
        }


        String totalSelect = this.getView().getPageCache().get("totalSelect");
        Set<Long> totalIds = new HashSet<Long>(16);
        if (StringUtils.isNotEmpty(totalSelect)) {
            totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
        }

        totalIds.addAll(ids);
        this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
    }

    private Control findControl(String key) {
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return this.findControl(key, root.getItems());
    }

    /**
     * 递归查找控件
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = this.findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null; // 没找到
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //体系
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object modeIdObj = customParams.get("model");
        //审批流id
        Object billProcessIdObj = customParams.get("BILL_PROCESSID");
        //组织id
        Object billOrgIdObj = customParams.get("BILL_ORGID");
        //方案id
        Object schemeId = customParams.get("source");

        Object status = customParams.get("status");
        if (status != null) {
            this.getPageCache().put("status", String.valueOf(status));
        }

        // The approval entry needs all four custom parameters. If any is missing, only a tip is
        // shown and the rest of initialisation is skipped.
        if (isApproveBill()) {// 从审批流中进入
            if (modeIdObj == null || billProcessIdObj == null || billOrgIdObj == null || schemeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("审批单据参数不正确。", "ReportPreparationListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // Approve-bill value "1" is the approval entry. Any other value is the message entry,
            // which also locks the filter fields and hides the toolbar and template tab.
            if ("1".equals(getApproveBill())) {
                this.cacheEnterPageFrom(EnterPageFromEnum.APPROVE);
            } else {
                this.cacheEnterPageFrom(EnterPageFromEnum.MSGAPPROVE);
                this.getView().setEnable(false, "year", "version", "datatype", "schemecondition");
                this.getView().setVisible(false, "toolbarap", "templatetab");
            }


            this.getView().setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen",
                    "flexpanelap_all11");

            this.getPageCache().put("modelid", modeIdObj.toString());
            this.getPageCache().put("source", schemeId.toString());
            this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());

            this.initModel();

            this.initSearchValueFromApprove();

            String curAuditNodeName = getCurAuditNodeName();
            if (kd.bos.util.StringUtils.isNotEmpty(curAuditNodeName)) {
                this.getPageCache().put("curAuditNodeName", curAuditNodeName);
            }
        } else if (isFromRelationGraph()) {// 从关联关系图中进入
            this.getView().setEnable(false, "year", "version", "datatype", "schemecondition");
            this.getView().setVisible(false, "toolbarap", "templatetab");
            this.getView().setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen",
                    "flexpanelap_all11");
            this.getPageCache().put("modelid", modeIdObj.toString());
            this.getPageCache().put("source", schemeId.toString());
            this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());

            this.initModel();

            this.initSearchValueFromApprove();
        } else {// 编制页面
            this.getView().setVisible(true, "modelswitch", "btn_batchcommit", "btn_batchopen",
                    "flexpanelap_all11");
            this.cacheEnterPageFrom(EnterPageFromEnum.NORMAL);
            this.initModel();
            this.initSearchValue();
        }

        upgradeTemplateQuote();

        this.initPageData(true, true);

        this.setVisible();
        // Only the approval entries focus an org node automatically, after initPageData has filled
        // orgTreeNodesCacheMap.
        if ("1".equals(getApproveBill()) || "2".equals(getApproveBill())) {
            setTreeNodeClick();
        }
    }

    /**
     * 升级调用模板的报表成员
     */
    private void upgradeTemplateQuote() {
        // Runs the template quote upgrade at most once per model, tracked by an "epm_upgrade_log"
        // record. Status "1" means done. A missing record or any other status triggers the
        // upgrade.
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epm_upgrade_log",
                    "id, upgradestatus",
                    new QFilter[]{new QFilter("model", "=", modelId)});
            if (dynamicObject == null) {
                QuoteTemplateUpgradeService quoteTemplateUpgradeService = new QuoteTemplateUpgradeService();
                quoteTemplateUpgradeService.saveTemplateMemberQuote(modelId);
                DynamicObject dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("epm_upgrade_log");
                dynamicObject1.set("id", DB.genGlobalLongId());
                dynamicObject1.set("upgradestatus", "1");
                dynamicObject1.set("model", modelId);
                dynamicObject1.set("creator", this.getUserId());
                dynamicObject1.set("createdate", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject1});
            } else {
                String upgradestatus = dynamicObject.getString("upgradestatus");
                if (!StringUtils.equals(upgradestatus, "1")) {
                    QuoteTemplateUpgradeService quoteTemplateUpgradeService = new QuoteTemplateUpgradeService();
                    quoteTemplateUpgradeService.saveTemplateMemberQuote(modelId);
                    dynamicObject.set("upgradestatus", "1");
                    SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                }
            }
        } catch (Exception exception) {
            log.error(exception);
            log.error(this.getClass().getName() + ":upgrade failed.");
            DynamicObject dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("epm_upgrade_log");
            dynamicObject1.set("id", DB.genGlobalLongId());
            dynamicObject1.set("upgradestatus", "0");
            dynamicObject1.set("model", modelId);
            dynamicObject1.set("creator", this.getUserId());
            dynamicObject1.set("createdate", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject1});
        }
    }

    private void setTreeNodeClick() {
        String source = this.getPageCache().get("source");
        String orgid = this.getPageCache().get("BILL_ORGID");
        if (StringUtils.isEmpty(orgid) && StringUtils.isEmpty(source)) {
            return;
        }
        // Tree node ids have the form scheme id, "#", org id; for example source "100" and org
        // "200" give "100#200". The click is only replayed when that node is in
        // orgTreeNodesCacheMap.
        String nodeid = source + "#" + orgid;
        TreeNode treeNode = orgTreeNodesCacheMap.get(nodeid);
        if (treeNode == null) {
            return;
        }
        TreeView orgTreeView = (TreeView) getControl("orgtree");

        orgTreeView.focusNode(treeNode);
        treeNodeClick(nodeid, "orgtree");
    }

    /**
     * 设置控件可见性
     */
    private void setVisible() {
        if (isApproveBill()) {
            this.getView().setVisible(true, "btn_batch_import_data");
        }


        // 隐藏方案控件
        this.getView().setVisible(false, "scheme");
    }


    @Override
    public Long getModelId() {
        // The cached "modelid" is used first. When it is absent, the model is resolved from the
        // view and cached. On failure a tip opens and 0L is returned rather than null, so callers
        // test the result with isEmptyLong.
        String modelidStr = this.getPageCache().get("modelid");
        if (StringUtils.isNotEmpty(modelidStr)) {
            Long modelId = IDUtils.toLong(modelidStr);
            if (IDUtils.isEmptyLong(modelId)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
                ExecuteAnalyseUtil.getInstance().openTipPage(
                        ResManager.loadKDString("请先选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[0]),
                        getView(), closeCallBack);
                return 0L;
            }
            return modelId;
        }
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isEmptyLong(modelId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
            ExecuteAnalyseUtil.getInstance().openTipPage(
                    ResManager.loadKDString("请先选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[0]),
                    getView(), closeCallBack);
            return 0L;
        }
        this.getPageCache().put("modelid", modelId + "");
        return modelId;
    }


    @Override
    public void clickRefresh() {
        workFlowStatusChanged();
    }


    @Override
    public void workFlowStatusChanged() {
        // After the list refresh, the open report panel is refreshed too by replaying the
        // "refresh" toolbar click.
        refreshReportList();
        if (reportPanelIsVisible()) {
            this.itemClick(new ItemClickEvent(this, "refresh", ""));
        }
    }


    @Override
    public QFilter setEntityFilter() {
        // Returns null unless both the current org and the current template are cached. Otherwise
        // entities are limited to the model. When the template has an org number range, they are
        // further limited to the current org or any org in that range.
        Long current_org = IDUtils.toLong(this.getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(this.getPageCache().get("current_rpt"));
        Long schemeAssignId = IDUtils.toLong(this.getPageCache().get("current_processid"));
        QFilter qFilter = null;
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
            qFilter = new QFilter("model", "=", getModelId());
            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(), templateId, schemeAssignId,
                    ProcessTypeEnum.REPORT);
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                QFilter qFilter2 = new QFilter("id", "=", current_org)
                        .or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(qFilter2);
            }
        }
        return qFilter;
    }

    /**
     * 获取固定表/动态表报表处理插件
     */
    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        // Rebuilds the plugin when none exists or the cached report type no longer matches its
        // class. It can still be null if no fixed or dynamic type has been cached.
        if (abstractReportPlugin == null || !this.matchPluginType(abstractReportPlugin)) {
            this.initReportPlugin(this.getPageCache().get("current_rpt_type"));
        }
        return abstractReportPlugin;
    }

    private boolean matchPluginType(AbstractReportPlugin plugin) {
        // Returns true, meaning no rebuild is needed, when there is no plugin, no cached type, or
        // a type other than fixed or dynamic.
        String rpt_type = null;
        if (plugin == null || (rpt_type = this.getPageCache().get("current_rpt_type")) == null) {
            return true;
        }
        if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)) {
            return (plugin instanceof DynamicReportProcess);
        } else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)) {
            return (plugin instanceof FixReportProcess);
        } else {
            return true;
        }
    }

    /**
     * 获取入口页面的具体情况
     */
    private String getEnterPageFrom() {
        return this.getPageCache().get("enterPageFrom");
    }

    /**
     * 缓存入口页面的具体情况
     */
    private void cacheEnterPageFrom(EnterPageFromEnum enterPageFromEnum) {
        this.getPageCache().put("enterPageFrom", enterPageFromEnum.getCode());
    }

    /**
     * 初始化页面维度树集合
     */
    public void initTreeData() {
        // On the normal page the trees come from the scheme assignment. If the precheck fails, the
        // sets and the cached count stay as they were.
        if (!isApproveBill() && !isFromRelationGraph()) {
            //预检查方案信息
            Boolean aBoolean = this.checkSchemeAssign();
            if (!aBoolean) {
                return;
            }
            ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();
            //获取体系ID
            Long modelId = getModelId();
            //获取方案ID
            Long schemeId = getSchemeId();
            //方案组织范围
            Long dataSetId = getSchemeBizRange();
            //组织维表视图
            Long entityViewId = getSchemeOrgViewId();
            //当前方案下的组织
            entityIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, schemeId, dataSetId, entityViewId);

            // The template lookup gets a copy of the entity ids, so changes it makes cannot reach
            // entityIdSet.
            Set<Long> temp = new HashSet<>(16);
            temp.addAll(entityIdSet);
            //缓存模板实体
            entityIdQuoteInTemplate = getTemplateQuote();
            //当前方案下的模板
            templateIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId, schemeId, entityViewId, temp,
                    entityIdQuoteInTemplate);

            cacheTemplateQuote(entityIdQuoteInTemplate);

            cacheTotalEntityCount();
            return;
        }
        // From approval or the relation graph, the entity and template sets are rebuilt only from
        // the report processes of that bill.
        reportProcessList = getReportProcessFromApprove();

        entityIdSet.clear();
        templateIdSet.clear();
        for (ReportProcess reportProcess : reportProcessList) {
            entityIdSet.add(reportProcess.getEntityId());
            templateIdSet.add(reportProcess.getTemplateId());
        }
        cacheTotalEntityCount();
    }

    /**
     * 缓存组织节点总数量
     */
    private void cacheTotalEntityCount() {
        // Stores the size as text; a blank entry is read back as 0.
        if (entityIdSet != null) {
            this.getPageCache().put("totalEntityCount", entityIdSet.size() + "");
        }
    }


    /**
     * 获取缓存的组织节点总数量
     */
    private Integer getTotalEntityCount() {
        String totalEntityCount = this.getPageCache().get("totalEntityCount");
        if (StringUtils.isBlank(totalEntityCount)) {
            return 0;
        }
        return Integer.valueOf(totalEntityCount);
    }

    /**
     * 清空页面缓存中的模板引用
     */
    private void clearTemplateQuote() {
        // Stores an empty string rather than removing the key. getTemplateQuote reads a blank
        // value as an empty map.
        this.getPageCache().put("templateEntityQuote", "");
    }

    /**
     * 将模板引用存入页面缓存并保存到字段
     */
    private void cacheTemplateQuote(Map<Long, Set<Long>> entityIdQuoteInTemplate) {
        // A null map is ignored, so the previous cache and field are kept. A non-null map updates
        // both the cache and the field.
        if (entityIdQuoteInTemplate != null) {
            this.getPageCache().put("templateEntityQuote", SerializationUtils.serializeToBase64(entityIdQuoteInTemplate));
            this.entityIdQuoteInTemplate = entityIdQuoteInTemplate;
        }

    }

    /**
     * 从字段或页面缓存中获取模板引用
     */
    private Map<Long, Set<Long>> getTemplateQuote() {
        // The field is used only when non-empty; an empty map falls through to the page cache. A
        // blank cache yields a new empty map, never null.
        if (entityIdQuoteInTemplate != null && entityIdQuoteInTemplate.size() > 0) {
            return entityIdQuoteInTemplate;
        }
        String templateEntityQuote = this.getPageCache().get("templateEntityQuote");

        if (StringUtils.isBlank(templateEntityQuote)) {
            return new HashMap<>(16);
        }
        return (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(templateEntityQuote);
    }

    /**
     * 根据当前页签构建左侧树
     */
    private void buildLeftTree() {
        // Any tab other than "orgtab" builds the template tree.
        if (StringUtils.equals("orgtab", getCurrentTab())) {
            buildOrgTree();
        } else {
            buildTemplateTree();
        }
    }



}
