/*
 * Default methods that serve an Excel client's requests to open, refresh and work with a budgeting
 * report through a report plugin that an implementation supplies. A first refresh or refresh loads
 * the template record, builds a template model from its stored JSON or from the template type, and
 * caches request context in the plugin's page cache. Unless the request is a refresh, it also
 * collects page-dimension filters, page defaults and area ranges into the spread container's
 * operate map. Every entry method returns that map, and the first refresh also takes the report
 * mutex lock through IRptMutexSupport. Later calls such as cell update, item click and cell info
 * reuse the plugin from getReportPlugin without reloading the report.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.util.SpreadUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.ExcelFormView;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Excel接口基础业务处理类
 *
 */
public interface IExcelOpenReportBaseService extends IRptMutexSupport {

    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * logger.
     */
    Log logger = LogFactory.getLog(IExcelOpenReportBaseService.class);

    /**
     * With this default, loadReport and every plugin* entry method return null unless an
     * implementation overrides it.
     */
    default AbstractReportPlugin getReportPlugin(){
        return null;
    }

    /**
     * 缓存页面互斥锁需要的参数
     *
     * @param openReportParams 入参
     * @param plugin           报表插件
     */
    default void cacheMutexKey(ExcelOpenReportParams openReportParams, AbstractReportPlugin plugin) {
        // A null request skips caching entirely, but a non-null one must carry base info and a
        // dimension-filter map, or the dereferences below throw.
        if (openReportParams != null) {
            // The key joins org id, template id and the Version, DataType and BudgetPeriod filter
            // values with commas, e.g. org 100, template 200, values 3, 4, 5 give "100,200,3,4,5";
            // a missing dimension key appears as "null".
            String mutexKey =
                String.format("%s,%s,%s,%s,%s", openReportParams.getBaseInfo().getOrgId(),
                    openReportParams.getBaseInfo().getTemplateId(),
                    openReportParams.getDimFilterParams().get("Version"),
                    openReportParams.getDimFilterParams().get("DataType"),
                    openReportParams.getDimFilterParams().get("BudgetPeriod"));
            // Cached under "mutexKey" in the plugin's page cache, before
            // pluginExcelFirstRefreshData calls processMutex.
            plugin.getPageCache().put("mutexKey", mutexKey);
            ExcelApiCommon.doLog("Excel_mutexKey", logger);
        }
    }


    /**
     * 互斥锁会调用，这里无操作
     */
    @Override
    default void setEnable(boolean enable){
        
    }

    /**
     * 页面销毁时，释放互斥锁
     *
     * @param plugin 报表插件
     */
    default void pageRelease(AbstractReportPlugin plugin) {
        // The lock is released only when isNeedMutexLock reports one is needed, using the key held
        // under "eb_rpt_mutexkey" in the plugin's page cache.
        if (isNeedMutexLock()) {
            getAppCacheMutexRequestService().releaseMutexLock(
                plugin.getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    /**
     * 加载报表
     *
     * @param openReportParams 入参
     * @return 报表插件
     */
    default AbstractReportPlugin loadReport(ExcelOpenReportParams openReportParams) {
        AbstractReportPlugin plugin = getReportPlugin();
        // 初始化插件
        if (plugin == null) {
            // No plugin means nothing can be loaded, and callers pass the null on as their own
            // result.
            return null;
        }
        // 注册license
        SpreadUtils.SetLicenseKey(true);
        //缓存基础参数
        cacheContextParam(openReportParams, plugin);
        //构建模板结构
        ITemplateModel templateModel = buildTemplateModel(queryTemplateDynamicObj(openReportParams.getBaseInfo().getTemplateId()), plugin.getPageCache());
        if (templateModel == null) {
            // The plugin comes back without a template model, and page dimensions and area ranges
            // are not collected.
            return plugin;
        }
        // The model id from the request replaces the one read from the template record.
        templateModel.setModelId(openReportParams.getBaseInfo().getModelId());
        //设置币种信息
        if (openReportParams.getDataUnit() != null) {
            // A data unit sent by the request is turned into a string and replaces the template's
            // stored dataunit.
            templateModel.getTemplateBaseInfo().setDataunit(openReportParams.getDataUnit() + "");
        }
        //excel填报校验
        if (!ExcelReportCheck.checkVailad(templateModel, openReportParams, getSpreadContainer(plugin))) {
            // If validation fails, the plugin is returned before iniReportPlugin, so no template
            // model is set on it.
            return plugin;
        }
        //初始化插件
        iniReportPlugin(plugin, openReportParams, templateModel);
        //获取PageFilter，PageDefault，AreaInfos，包涵维度信息的更新需要走此步骤
        if (!openReportParams.isRefresh()) {
            getPageDims(templateModel, plugin);
            getAreaInfos(plugin);
        }
        return plugin;
    }

    /**
     * 缓存入参
     *
     * @param openReportParams 入参
     * @param plugin           报表插件
     */
    default void cacheContextParam(ExcelOpenReportParams openReportParams, AbstractReportPlugin plugin) {
        // Ids are cached as strings by concatenation, so a null id is stored as "null"; the
        // process type is stored as it comes.
        plugin.getPageCache().put("current_org", openReportParams.getBaseInfo().getOrgId() + "");
        plugin.getPageCache().put("current_rpt", openReportParams.getBaseInfo().getTemplateId() + "");
        plugin.getPageCache().put("current_rpt_type", openReportParams.getBaseInfo().getProcessType());
        plugin.getPageCache().put("current_processid", openReportParams.getBaseInfo().getTaskProcessId() + "");
        plugin.getPageCache().put("current_report_id", openReportParams.getBaseInfo().getProcessId() + "");
    }

    /**
     * 获取SpreadSelector的构建参数
     *
     * @param openReportParams 入参
     * @return SpreadSelector
     */
    default SpreadSelector getSpreadSelector(ExcelOpenReportParams openReportParams) {
        // Start row and column fill both corners, so the selector covers one cell and the end row
        // and column are ignored.
        return new SpreadSelector(openReportParams.getStartrow(),
                openReportParams.getStartcol(),
                openReportParams.getStartrow(),
                openReportParams.getStartcol());
    }

    /**
     * 构建FormView
     *
     * @param openReportParams 入参
     * @return IFormView
     */
    default IFormView iniFormView(ExcelOpenReportParams openReportParams) {
        // The view uses the request's page cache id, so it shares page-cache state with earlier
        // requests on the same page.
        FormShowParameter params = new FormShowParameter();
        params.setPageId(openReportParams.getPageCacheId());
        params.setAppId("bgm");
        FormConfig cfg = new FormConfig();
        cfg.setEntityTypeId("eb_executetask");
        params.setFormConfig(cfg);
        IFormView fv = new ExcelFormView(getSpreadContainer(getReportPlugin()));
        // The PageCache is keyed by the same id as the show parameters, so values cached by the
        // plugin under that id are visible through this view.
        fv.addService(IPageCache.class, new PageCache(openReportParams.getPageCacheId()));
        fv.initialize(params);
        return fv;
    }

    /**
     * 初始化报表插件
     *
     * @param plugin           报表插件
     * @param openReportParams 入参
     * @param templateModel    模板模型
     */
    default void iniReportPlugin(AbstractReportPlugin plugin, ExcelOpenReportParams openReportParams, ITemplateModel templateModel) {
        // Order matters: the template model is set before setTemplatePageEntity reads it, and the
        // default members and extra filters are set before they are serialized below.
        plugin.setProcessId(openReportParams.getBaseInfo().getProcessId());
        plugin.setTaskProcessId(openReportParams.getBaseInfo().getTaskProcessId());
        plugin.setProcessType(openReportParams.getBaseInfo().getProcessType());
        plugin.setCurrentEntityViewId(openReportParams.getBaseInfo().getOrgViewId() + "");
        plugin.setTemplateModel(templateModel);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openReportParams.getBaseInfo().getModelId());
        // The org id must match a member of the Entity dimension in the model cache, because its
        // number is read without a null check.
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), openReportParams.getBaseInfo().getOrgId());
        plugin.setCurrentEntityNumber(orgMember.getNumber());
        plugin.setTemplatePageEntity(templateModel);
        // The base info is stored byte-serialized and the whole model is stored as JSON, so later
        // requests can rebuild them from the page cache.
        plugin.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        plugin.getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
        // 获取默认维度
        plugin.setDefaultDimMember(getDefaultDimMember(openReportParams));
        // 获取单位及对象的过滤条件。并进行缓存
        plugin.setExtraQfilter(getExtraQfilter(templateModel, openReportParams));
        plugin.getPageCache().put("excelDefaultDimMember", ObjectSerialUtil.toByteSerialized(plugin.getDefaultDimMember()));
        plugin.getPageCache().put("extraQfilter", ObjectSerialUtil.toByteSerialized(plugin.getExtraQfilter()));
        // Runs last so the plugin sees every value set and cached above.
        plugin.afterCreateNewData(null);
    }

    /**
     * 获取维度默认值。维度名称
     *
     * @param openReportParams 入参
     * @return 默认值
     */
    default Map<String, Long> getDefaultDimMember(ExcelOpenReportParams openReportParams) {
        // Returns the request's own dimension-filter map, not a copy; implementations may override
        // it to supply other defaults.
        return openReportParams.getDimFilterParams();
    }

    /**
     * 获取额外的过滤条件。维度名称对应过滤条件
     *
     * @param templateModel    模板模型
     * @param openReportParams 入参
     * @return 额外的过滤条件
     */
    default Map<String, QFilter> getExtraQfilter(ITemplateModel templateModel, ExcelOpenReportParams openReportParams) {
        // Holds exactly two entries: the Entity filter, which may be null, and an Account filter
        // on the template's dataset id.
        Map<String, QFilter> extraFilters = new HashMap<>(16);
        extraFilters.put(SysDimensionEnum.Entity.getNumber(), getEntityFilter(openReportParams));
        extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=", templateModel.getTemplateBaseInfo().getDatasetID()));
        return extraFilters;
    }

    /**
     * 获取组织的过滤条件。默认值属于过滤范围
     *
     * @param openReportParams 入参
     * @return QFilter
     */
    default QFilter getEntityFilter(ExcelOpenReportParams openReportParams) {
        // Returns null unless IDUtils accepts both the org id and the template id; otherwise the
        // result always restricts to the model.
        Long current_org = openReportParams.getBaseInfo().getOrgId();
        Long templateId = openReportParams.getBaseInfo().getTemplateId();
        Long processId = openReportParams.getBaseInfo().getTaskProcessId();
        Long modelId = openReportParams.getBaseInfo().getModelId();
        QFilter qFilter = null;
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
            qFilter = new QFilter("model", "=", modelId);
            // 存取条件限制
            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(modelId, templateId, processId, ProcessTypeEnum.TASK);
            // With a non-empty range the result becomes model = m AND (id = current org OR number
            // in range); e.g. org 100 with range {A01, A02} admits org 100 plus A01 and A02. An
            // empty range leaves only the model condition.
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                QFilter qFilter2 = new QFilter("id", "=", current_org).or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(qFilter2);
            }
        }
        return qFilter;
    }

    /**
     * 获取AreaInfos，插入缓存
     *
     * @param plugin 报表插件
     */
    default void getAreaInfos(AbstractReportPlugin plugin) {
        IEbSpreadManager ebSpreadManager = plugin.getSpreadManager();
        // No spread manager or area managers means no area list is written to the operate map.
        if (ebSpreadManager == null || ebSpreadManager.getMultiAreaManager() == null) {
            return;
        }
        List<String> areaInfos = new ArrayList<>(ebSpreadManager.getMultiAreaManager().size());
        for (MultiAreaManager area : ebSpreadManager.getMultiAreaManager()) {
            // Each area contributes its range string, in the order the manager returns them.
            areaInfos.add(area.getAreaRange().toString());
        }
        getSpreadContainer(plugin).getOperateMaps().put(ExcelApiCommon.KEY_AREAINFOS, areaInfos);
    }

    /**
     * 获取页面维度信息
     *
     * @param templateModel 模板模型
     * @param plugin        报表插件
     */
    default void getPageDims(ITemplateModel templateModel, AbstractReportPlugin plugin) {
        getPageFilter(templateModel, plugin);
        getPageDefault(plugin);
    }

    /**
     * 获取PageFilter
     *
     * @param templateModel 模板模型
     * @param plugin        报表插件
     */
    default void getPageFilter(ITemplateModel templateModel, AbstractReportPlugin plugin) {
        // Permission checking is switched on before the scope is resolved, so the page member
        // scope is resolved with it enabled.
        plugin.getSpreadManager().setNeedCheckPerm(true);
        Map<String, Set<Member>> pagedim_boundary = plugin.getSpreadManager().resolvePageMemberScope(templateModel);
        if (pagedim_boundary == null) {
            return;
        }
        // Maps dimension number to the numbers of its allowed members, in template page-entry
        // order for each dimension.
        Map<String, List<String>> pageFilters = new HashMap<>(pagedim_boundary.size());
        for (IPageDimensionEntry pagemem : templateModel.getPagemembentry()) {
            String dimnumber = pagemem.getDimension().getNumber();
            Set<Member> members = pagedim_boundary.get(dimnumber);
            // Page dimensions with no resolved members are left out of the map rather than sent
            // with an empty list.
            if (members != null && members.size() > 0) {
                List<Long> filterids = new ArrayList<>();
                List<String> filterNumbers = new ArrayList<>();
                members.forEach(mem -> {
                    filterids.add(mem.getId());
                    filterNumbers.add(mem.getNumber());
                });
                pageFilters.put(dimnumber, filterNumbers);
            }
        }
        getSpreadContainer(plugin).getOperateMaps().put(ExcelApiCommon.KEY_PAGEDIMFILTERS, pageFilters);
    }

    /**
     * 获取PageDefault
     *
     * @param plugin 报表插件
     */
    default void getPageDefault(AbstractReportPlugin plugin) {
        // The spread manager's current page-view dimensions are passed to the client as they are.
        getSpreadContainer(plugin).getOperateMaps().put(ExcelApiCommon.KEY_PAGEDIMDEFAULTS, plugin.getSpreadManager().getPageViewDims());
    }

    /**
     * 查询数据库对象
     *
     * @param templateId 模板id
     * @return 模板对象
     */
    default DynamicObject queryTemplateDynamicObj(Long templateId) {
        // Only these fields are loaded; buildTemplateModel reads nothing outside them.
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,isreadonly,isrelation,dimrelationinfo,dimrelationinfo2,data,varbaseforeb";
        return BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields,
                new QFilter("id", "=", templateId).toArray());
    }

    /**
     * 构建报表模板
     *
     * @param dyna      模板对象
     * @param pageCache 页面缓存
     * @return 模板模型实例
     */
    default ITemplateModel buildTemplateModel(DynamicObject dyna,IPageCache pageCache) {
        // A null record, e.g. an unknown template id, yields a null model and stops loadReport
        // early.
        if (dyna == null) {
            return null;
        }
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));

        templateBaseInfo.setModelID(dyna.getLong("model.id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset.id"));

        // The relation flag is stored as "1" for true and "0" for false.
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        final DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        // Relation ids come from each dimrelationinfo2 row's fbasedataid_id, in row order.
        List<Long> dimRelations = dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        // The variable base is also kept in the page cache so later requests can read it without
        // the model.
        pageCache.put("varbaseforeb", dyna.getString("varbaseforeb"));
        Long busModelId = dyna.getLong("dataset.businessmodel.id");
        templateBaseInfo.setBizModel(busModelId);
        ITemplateModel templateModel = null;
        String data = dyna.getString("data");
        // Stored JSON takes priority; without it the factory builds a model from the template type
        // as a string, e.g. type 1 becomes "1".
        if (!StringUtils.isEmpty(data)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }
        // The base info built from the record replaces whatever base info the parsed JSON carried.
        if (templateModel != null) {
            templateModel.setTemplateBaseInfo(templateBaseInfo);
        }
        return templateModel;
    }

    /**
     * 获取容器实例
     */
    default ExcelSpreadContainer getSpreadContainer(AbstractReportPlugin plugin) {
        // The container is cast without a check, so a plugin with any other container type throws
        // ClassCastException.
        return (ExcelSpreadContainer) plugin.getspreadContainer();
    }

    /**
     * A first refresh loads the report and then takes the mutex lock, returning the operate map
     * with the lock state under "excellock".
     */
    default LinkedHashMap<String, Object> pluginExcelFirstRefreshData(ExcelOpenReportParams openReportParams) {
        reSetExcelOpenReportParams(openReportParams);
        //加载报表插件
        AbstractReportPlugin plugin = loadReport(openReportParams);
        if (plugin == null) {
            return null;
        }
        // The mutex key must be cached before processMutex runs below, since it depends on the
        // request's org, template and dimension values.
        cacheMutexKey(openReportParams, plugin);
        //清空互斥锁标记
        getView().getPageCache().remove("excellock");
        //调用互斥锁方法
        processMutex();
        //缓存互斥锁到容器
        getSpreadContainer(plugin).getOperateMaps().put("excellock",
                getView().getPageCache().get("excellock"));
        return getSpreadContainer(plugin).getOperateMaps();
    }

    /**
     * A refresh reloads the template without touching the mutex lock, and skips page dimensions
     * when the request is flagged as a refresh.
     */
    default LinkedHashMap<String, Object> pluginExcelRefresh(ExcelOpenReportParams openReportParams) {
        reSetExcelOpenReportParams(openReportParams);
        //加载报表插件
        AbstractReportPlugin plugin = loadReport(openReportParams);
        if (plugin == null) {
            return null;
        }
        return getSpreadContainer(plugin).getOperateMaps();
    }

    /**
     * Uses the plugin already loaded for this page and passes it the requested row and column
     * range.
     */
    default LinkedHashMap<String, Object> pluginExcelVirtualModelCallBack(ExcelOpenReportParams openReportParams) {
        reSetExcelOpenReportParams(openReportParams);
        AbstractReportPlugin plugin = getReportPlugin();
        if (plugin == null) {
            return null;
        }
        plugin.virtualModelCallBack(getVirtualParams(openReportParams));
        return getSpreadContainer(plugin).getOperateMaps();
    }

    /**
     * Parameters are not reset here; the edit is applied by ExcelSpreadJsAction to the already
     * loaded plugin.
     */
    default LinkedHashMap<String, Object> pluginCellValueUpdate(ExcelOpenReportParams openReportParams) {
        AbstractReportPlugin plugin = getReportPlugin();
        if (plugin == null) {
            return null;
        }
        ExcelSpreadJsAction jsAction = new ExcelSpreadJsAction(plugin, plugin.getSpreadKey());
        jsAction.cellValueUpdate(openReportParams);
        getSpreadContainer(plugin).getOperateMaps()
                .put("isValueUpdate", plugin.getPageCache().get("isValueUpdate"));
        return getSpreadContainer(plugin).getOperateMaps();
    }

    default LinkedHashMap<String, Object> pluginItemClick(ExcelOpenReportParams openReportParams) {
        AbstractReportPlugin plugin = getReportPlugin();
        if (plugin == null) {
            return null;
        }
        // The flag is set before itemClick so handlers can tell this click came through the Excel
        // path.
        plugin.getPageCache().put("isFromItemClickSave", "true");
        //清除原有的回调方法
        plugin.getPageCache().put(ExcelApiCommon.CACHE_CALLBACKMETHOD, null);
        //创建点击事件
        ItemClickEvent event = new ItemClickEvent(plugin, openReportParams.getValue().toString(), "");
        //执行点击事件
        plugin.itemClick(event);
        //进行后置处理
        afterItemClick(event, plugin);
        //进行子后置处理
        subAfterItemClick(event);
        return getSpreadContainer(plugin).getOperateMaps();
    }

    /**
     * 子点击事件
     */
    default void subAfterItemClick(ItemClickEvent event) {
    }


    /**
     * 点击事件之后的处理
     *
     * @param event  点击事件
     * @param plugin 报表插件
     */
    default void afterItemClick(ItemClickEvent event, AbstractReportPlugin plugin) {
        // Only "btn_close" has a post-step, releasing the mutex lock; other keys fall through with
        // no action.
        switch (event.getItemKey()) {
            case "btn_close":
                pageRelease(plugin);
                break;
            default:
        }
    }

    /**
     * 处理Excel入参，默认实现不做修改
     *
     * @param openReportParams 入参
     */
    default void reSetExcelOpenReportParams(ExcelOpenReportParams openReportParams) {
        // The default reads the map and discards it, leaving the request unchanged;
        // implementations override this to adjust parameters before loading.
        openReportParams.getDimFilterParams();
    }

    /**
     * 虚拟模型回调参数
     *
     * @param openReportParams 虚拟模型回调参数
     * @return 虚拟模型回调参数
     */

    default Map<String, Map<String, Integer>> getVirtualParams(ExcelOpenReportParams openReportParams) {
        // E.g. rows 2 to 10 and columns 1 to 5 give {"data": {topRow 2, bottomRow 10, leftCol 1,
        // rightCol 5}}.
        Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>(16);
        Map<String, Integer> dataMap = new LinkedHashMap<>();
        dataMap.put("topRow", openReportParams.getStartrow());
        dataMap.put("bottomRow", openReportParams.getEndrow());
        dataMap.put("leftCol", openReportParams.getStartcol());
        dataMap.put("rightCol", openReportParams.getEndcol());
        dataInfo.put("data", dataMap);
        return dataInfo;
    }


    /**
     * 获取单元格的主体，维度，维度成员信息
     *
     * @param openReportParams 入参
     * @return 操作结果
     */

    default LinkedHashMap<String, Object> pluginGetCellDimInfo(ExcelOpenReportParams openReportParams) {
        AbstractReportPlugin plugin = getReportPlugin();
        if (plugin == null) {
            return null;
        }
        // The click is simulated on the single cell at the request's start row and column, and the
        // plugin's handling writes the result into the operate map.
        plugin.cellClick(getSpreadSelector(openReportParams));
        return getSpreadContainer(plugin).getOperateMaps();
    }
}
