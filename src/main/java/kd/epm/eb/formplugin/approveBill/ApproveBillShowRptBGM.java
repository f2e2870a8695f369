/*
 * Opens the report view for an approval bill "eb_approvebill". showTplReport reloads the bill, and
 * setDimId copies its system, period, version, data type, organization, organization view, source
 * and template ids into instance fields. getReportProcess and getSelectedTplInfo then use those
 * fields as query filters, so setDimId must succeed first. Bills whose process type is not REPORT
 * open "eb_executetask" with organization nodes ("one") and template nodes ("two") in the custom
 * parameters. Other bills open a preparation form with the matching "eb_reportprocess" ids.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.BgTaskProcessHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.ApproveBill.ApproveTempPojo;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Holds the dimension ids read from one approval bill. setDimId must succeed before the other
 * methods read these fields. temp_id is never cleared, so template ids from earlier calls on the
 * same instance stay in it.
 */
public class ApproveBillShowRptBGM {
    protected static final String CON_CTL_DIMORG = "dim_entity";
    /**
     * Name of the form field holding a Base64-serialized map from dimension key to ApproveTempPojo
     * lists; only its "dim_entity" list is read, in getTreeNodeFromBillHead.
     */
    protected static final String CON_CTL_DIMENSTIONJSON = "dimensionjson";

    private long model_id;//体系ID
    private long dimPeriod_id;//期间
    private long dimVersion_id;//版本
    private long dimDatatype_id;//数据类型
    private long org_id;//组织,用于查询其子组织的模板
    private long orgview_id;//组织视图
    /**
     * setDimId rejects a bill whose source id is 0, so after a successful call this is non-zero.
     */
    private long source_id;//所属任务ID
    /**
     * Collects template ids from every setDimId call on this instance and is used as the "template
     * in" filter in getReportProcess.
     */
    private Set<Long> temp_id = new HashSet<>(16);

    /**
     * Reloads the bill by the id on the view's data entity and returns without opening anything if
     * its dimensions are incomplete.
     */
    public void showTplReport(IFormView view, List<Long> auditors, String curNodeName, String billstatus) {
        // The id comes from the view's data entity, but the bill is reloaded from storage, so
        // unsaved edits on the form are not seen here.
        IDataModel model = view.getModel();
        //获取单据Id
        DynamicObject bill = BusinessDataServiceHelper.loadSingle((Long) model.getDataEntity().getLong("id"), "eb_approvebill");

        //获取相关参数
        if (!setDimId(bill))
            return;

        //组织构造自定义参数
        boolean isFromTask = ProcessTypeEnum.REPORT.getIndex() != bill.getInt("rptProcessType");
        // Only when isFromTask is true does buildCustomParamsMap add the "one", "two",
        // "taskProcessIds" and "orgid" entries; "modelid", "tabkey", "approveBill" and "model" are
        // always added.
        Map<String, Object> paramsMap = buildCustomParamsMap(view, bill, isFromTask);
        // auditors is added only when non-empty, so receivers see no key rather than an empty
        // list.
        if (auditors != null && auditors.size()!=0){
            paramsMap.put("auditors", SerializationUtils.toJsonString(auditors));
        }

        // Node name and status are stored as given, so a null argument puts a null value under the
        // key.
        paramsMap.put("CurrentAuditNode", curNodeName);
        paramsMap.put("billstatus", billstatus);

        //构造跳转参数
        FormShowParameter formShowParameter = new FormShowParameter();
        // The form opens inside the container whose key is "reportlist", matching the InContainer
        // show type set below.
        formShowParameter.getOpenStyle().setTargetKey("reportlist");
        formShowParameter.setCustomParams(paramsMap);

        //任务编辑页面
        if (isFromTask) {
            formShowParameter.setFormId("eb_executetask");
        } else {
            // Only this branch needs the entries; setDimId has already returned false for an empty
            // collection, so this is non-null here.
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            if (entryentity != null) {
                // Budget-model systems open the nbg preparation form; others open
                // bgm_rptpreparation.
                if (ModelUtil.isBGModel(model_id)) {
                    formShowParameter.setFormId("eb_rptpreparation_nbg");
                } else {
                    formShowParameter.setFormId("bgm_rptpreparation");
                }

                Set<Long> processIds = new HashSet<>(16);
                List<String> process = new ArrayList<>(16);
                // Runs one query for report processes that match the period, version, data type,
                // system, templates and organization scope read by setDimId.
                getReportProcess(view, process);
                // String ids become Longs in a set, so repeats collapse before serialization.
                process.forEach(e -> processIds.add(Long.parseLong(e)));
                // The preparation form receives the bill's organization as a raw long, unlike
                // "orgid" in the task branch, which is a string.
                paramsMap.put("BILL_ORGID", org_id);
                paramsMap.put("BILL_PROCESSID", SerializationUtils.toJsonString(processIds));
                if (source_id != 0) {
                    paramsMap.put("source", source_id);
                }

            }
        }
        formShowParameter.setCaption(ResManager.loadKDString("审核任务", "ApproveBillEditPlugin_12", "epm-eb-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);

        view.showForm(formShowParameter);
    }

    /**
     * 类中用到的参数作为类变量
     *
     * @param bill
     * @return
     */
    public boolean setDimId(DynamicObject bill) {
        // All reads happen before any check, but instance fields change only after every check
        // below passes, apart from temp_id.
        DynamicObject modelid = bill.getDynamicObject("modelid");//体系
        DynamicObject dimPeriod = bill.getDynamicObject("dim_period");
        DynamicObject dimVersion = bill.getDynamicObject("dim_version");
        DynamicObject dimDatatype = bill.getDynamicObject("dim_datatype");
        DynamicObject eborgid = bill.getDynamicObject("eborgid");//组织
        DynamicObject orgviewid = bill.getDynamicObject("orgviewid");//组织视图
        Long source = bill.getLong("source_id");
        //获取报表模板
        DynamicObjectCollection entryentity = (DynamicObjectCollection) bill.get("entryentity");
        // Returning false here leaves every field as set by an earlier call on the same instance.
        if (entryentity == null || entryentity.size() == 0) {
            return false;
        }
        // An entry without a template returns false, but ids added before it stay in temp_id; with
        // entries [A, null] only A is added and the result is false.
        for (DynamicObject object : entryentity) {
            DynamicObject tempid = (DynamicObject) object.get("tempid");
            if (tempid == null) {
                return false;
            }
            temp_id.add(tempid.getLong("id"));
        }
        // These checks run after the template loop, so temp_id can grow even when the method
        // returns false.
        if (eborgid == null || modelid == null || dimPeriod == null ||
                dimVersion == null || dimDatatype == null || source == 0) {
            return false;
        }
        model_id = modelid.getLong("id");
        dimPeriod_id = dimPeriod.getLong("id");
        dimVersion_id = dimVersion.getLong("id");
        dimDatatype_id = dimDatatype.getLong("id");
        org_id = eborgid.getLong("id");
        // A zero organization view tells getReportProcess to use the organization's children from
        // the model cache instead of a view-based range.
        if (orgviewid != null) {
            orgview_id = orgviewid.getLong("id");
        }else {
            orgview_id = 0L;
        }
        source_id = source;

        return true;
    }


    /**
     * 构造自定义参数Map
     *
     * @param view
     * @param bill
     * @return
     */
    public Map<String, Object> buildCustomParamsMap(IFormView view, DynamicObject bill, boolean isFromTask) {
        Map<String, Object> paramsMap = new HashMap<>(16);
        // An empty or missing value leaves dimensionMap null, which makes getTreeNodeFromBillHead
        // fall back to the children of the bill's organization.
        String dimensionjson = (String) view.getModel().getValue(CON_CTL_DIMENSTIONJSON);
        Map<String, List<ApproveTempPojo>> dimensionMap = null;
        if (StringUtils.isNotEmpty(dimensionjson)) {
            dimensionMap = (Map<String, List<ApproveTempPojo>>) SerializationUtils.deSerializeFromBase64(dimensionjson);
        }
        // Filled by getSelectedTplInfo with task process ids as strings, then serialized to JSON
        // under "taskProcessIds".
        List<String> taskProcessIds = new ArrayList<>(16);
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        //自定义参数：获取需要查出的节点信息：组织根节点，报表模板
        DynamicObject billDy = view.getModel().getDataEntity();
        // "modelid" comes from the bill through a dotted property path, while "model" is added
        // later from the page cache or form field by getModelId.
        paramsMap.put("modelid", bill.getString("modelid.id"));//体系
        paramsMap.put("tabkey", "tab_myreport");
        //获取节点信息
        if (isFromTask) {
            //报表节点信息
            Map<Object, String[]> tplInfo = getSelectedTplInfo(view, entryentity, taskProcessIds, paramsMap);
            List<DynamicObject> oneLevelNodeList;
            // Both branches pass the same value, since the else branch runs only when dimensionMap
            // is null.
            if (dimensionMap != null) {
                oneLevelNodeList = getOrgTreeDy(view, billDy.getLong("orgviewid.id"), tplInfo, dimensionMap);
            } else {
                oneLevelNodeList = getOrgTreeDy(view, billDy.getLong("orgviewid.id"), tplInfo, null);
            }

            // One template node per organization and template pair; two organizations and three
            // templates give six nodes.
            List<Map<String, Object>> twoLevelNodeList = gettemptreedy(view, oneLevelNodeList, tplInfo);
            //多组织，按组织分组
            paramsMap.put("one", oneLevelNodeList);
            paramsMap.put("two", twoLevelNodeList);
            paramsMap.put("taskProcessIds", SerializationUtils.toJsonString(taskProcessIds));
            paramsMap.put("orgid", String.valueOf(org_id));
        }

        paramsMap.put("approveBill", "2"); //审批单单据参数

        //体系id
        long modelId = getModelId(view);
        // Throws KDBizException when the model id is 0, so the form is never opened for a bill
        // without a system.
        return getParamsMap(paramsMap, billDy, modelId);
    }

    /**
     * A model id of 0 means the bill has no system and stops the form from opening.
     */
    public Map<String, Object> getParamsMap(Map<String, Object> paramsMap, DynamicObject billDy, long modelId) {
        if (modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("单据体系为空", "ApproveBillEditPlugin_13", "epm-eb-formplugin", new Object[0]));
        }
        paramsMap.put("model", String.valueOf(modelId)); //当前体系id
        return paramsMap;
    }

    /**
     * The page cache stores the id as a string. The form field "modelId" is read only when the
     * cache has no entry.
     */
    public static Long getModelId(IFormView view) {
        // The page cache holds strings only, so the cached id is parsed; a non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        String modelId = view.getPageCache().get("modelid");//体系id
        if (modelId == null) {
            DynamicObject model = (DynamicObject) view.getModel().getValue("modelId");
            return model.getLong("id");
        }
        return Long.valueOf(modelId);
    }

    /**
     * 根据任务参数查询报表过程ID，放入taskProcessIds
     */
    public void getReportProcess(IFormView view, List<String> taskProcessIds) {
        //任务参数：作为查询条件，组织通过组织视图进行获取
        Set<Long> entityIdSetByView = null;
        // The system id for the cache comes from the view, while the query below filters on
        // model_id from the bill.
        Long modelId = getModelId(view);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        // Example: with no view and org_id 100, the entity set is the ids of the members that
        // getChildren returns for member 100.
        if (orgview_id == 0) {
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), org_id);
            List<Member> children = orCreate.getChildren(member, true);
            entityIdSetByView = children.stream().map(BaseCache::getId).collect(Collectors.toSet());
        } else {
            // With a view, the organization set is resolved through that view using the range
            // value of RangeEnum.VALUE_50.
            entityIdSetByView = MemberHelper.getEntityIdSetByView(orCreate, orgview_id,
                    org_id, RangeEnum.VALUE_50.getValue());
        }

        //查出任务节点
        QFBuilder qfBuilder = new QFBuilder("period", "=", dimPeriod_id);
        qfBuilder.add(new QFilter("datatype", "=", dimDatatype_id));
        qfBuilder.add(new QFilter("version", "=", dimVersion_id));
        qfBuilder.add(new QFilter("model", "=", model_id));
        qfBuilder.add(new QFilter("entity", "in", entityIdSetByView));
        qfBuilder.add(new QFilter("template", "in", temp_id));
        // Only "id" and "template" are loaded; the ids are appended as strings, so the caller's
        // list is extended, not replaced.
        DynamicObject[] fromCache = BusinessDataServiceHelper.load("eb_reportprocess", "id,template", qfBuilder.toArrays());
        //收集报表过程ID
        for (DynamicObject dynamicObject : fromCache) {
            taskProcessIds.add(String.valueOf(dynamicObject.getLong("id")));
        }
    }

    /**
     * 获取具体的模板信息
     *
     * @param view
     * @param entity
     * @param taskProcessIds
     * @return
     */
    public Map<Object, String[]> getSelectedTplInfo(IFormView view, DynamicObjectCollection entity, List<String> taskProcessIds, Map<String, Object> paramsMap) {
        // Keyed by template primary key, so two entries with the same template leave only the last
        // entry's array.
        Map<Object, String[]> tplInfoMap = new HashMap<>(16);
        Map<String, Long> rptProcess = null;
        for (DynamicObject dynamicObject : entity) {
            DynamicObject template = (DynamicObject) dynamicObject.get("tempid");
            //判断模板是否存在，取出模板
            if (template == null || template.getPkValue() == null) {
                throw new KDBizException(ResManager.loadKDString("单据的报表不存在或已经被删除，无法打开", "ApproveBillListPlugin_3", "epm-eb-formplugin", new Object[0]));
            }
            Object templateId = template.getPkValue();

            String tempType = template.getString("templatetype");   //模板类型
            String tempNumber = template.getString("number");   //编码
            String tempname = template.getString("name");   //名称
            //计算自定义参数
            String pageDimJson = dynamicObject.getString("pagedimjson");
            // memberOrg is needed in both paths: it supplies the default Entity member and the
            // "orgId#templateId" lookup key below.
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId(view));
            Member memberOrg = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), org_id);
            // If an entry has no page dimension json, a default is built from the bill's entity,
            // version, data type and budget period. Each dimension maps to a single-element list
            // of the member number.
            if (StringUtils.isEmpty(pageDimJson)) {
                Map<String, List<String>> memberMap = new HashMap<>(3);
                Member memberVer = orCreate.getMember(SysDimensionEnum.Version.getNumber(), dimVersion_id);
                Member memberData = orCreate.getMember(SysDimensionEnum.DataType.getNumber(), dimDatatype_id);
                Member memberPeriod = orCreate.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), dimPeriod_id);

                memberMap.put(SysDimensionEnum.Entity.getNumber(), Collections.singletonList(memberOrg.getNumber()));
                memberMap.put(SysDimensionEnum.Version.getNumber(), Collections.singletonList(memberVer.getNumber()));
                memberMap.put(SysDimensionEnum.DataType.getNumber(), Collections.singletonList(memberData.getNumber()));
                memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), Collections.singletonList(memberPeriod.getNumber()));
                pageDimJson = SerializationUtils.toJsonString(memberMap);
            }
            // Read from the template's "dataset" reference and stored later as a string;
            // String.valueOf turns a null into the text "null".
            Long dataset = template.getLong("dataset.id");
            //取出任务节点
            List<String> taskProcess = new ArrayList<>(16);
            // The query inputs do not depend on the current entry, so every iteration gets the
            // same process set and map.
            getReportProcess(view, taskProcess);
            Set<Long> source = new HashSet<>(16);
            source.add(source_id);
            Set<Long> reportProcessIdSet = new HashSet<>(16);
            taskProcess.forEach(p -> reportProcessIdSet.add(Long.parseLong(p)));
            // Maps composite key strings to task process ids for the bill's single source task.
            rptProcess = BgTaskProcessHelper.getTaskProcessIdSetFromRptProcess(source, reportProcessIdSet, getModelId(view));
            // Runs once per entry, so with two entries and three mapped processes taskProcessIds
            // holds six strings, each value twice.
            rptProcess.forEach((key, value) -> {
                taskProcessIds.add(String.valueOf(value));
            });

            // key 结构："orgId#templateId" 或 "orgId#templateId#taskListId"
            rptProcess.forEach((key, value) -> {
                String[] split = key.split("#");
                if (split.length == 3) {
                    String orgid = split[0];
                    String tasklistid = split[2];
                    if (StringUtils.equals(orgid, String.valueOf(org_id))) {
                        paramsMap.put("taskListId", tasklistid);
                    }
                }
            });
            // The lookup uses the two-part "orgId#templateId" key. If no entry matches,
            // String.valueOf yields the text "null".
            String taskProId = String.valueOf(rptProcess.get(memberOrg.getId() + "#" + template.getLong("id")));

            // Array layout read by index in gettemptreedy: 0 type, 1 number, 2 name, 3 page
            // dimension json, 4 dataset id, 5 task process id.
            tplInfoMap.put(templateId, new String[]{tempType, tempNumber, tempname, pageDimJson, String.valueOf(dataset), taskProId});
        }
        return tplInfoMap;
    }

    /**
     * 获取组织树结构
     *
     * @param view
     * @return
     */
    public List<DynamicObject> getOrgTreeDy(IFormView view, Long orgviewid, Map<Object, String[]> tplInfoMap, Map<String, List<ApproveTempPojo>> dimensionMap) {
        // Passes the parameters through in a different order; the view-id argument comes from the
        // bill's "orgviewid.id".
        return this.getTreeNodeFromBillHead(view, orgviewid, dimensionMap, tplInfoMap);
    }


    /**
     * 模板节点dy
     *
     * @param view
     * @return
     */
    public static List<Map<String, Object>> gettemptreedy(IFormView view, List<DynamicObject> oneLevelNodeList, Map<Object, String[]> tplInfoMap) {
        List<Map<String, Object>> twoLevelNodeList = new ArrayList<>();
        // An empty organization list gives an empty result without reading tplInfoMap.
        if (oneLevelNodeList.size() > 0) {
            for (DynamicObject orgNode : oneLevelNodeList) {
                for (Map.Entry<Object, String[]> entry : tplInfoMap.entrySet()) {
                    Object tplId = entry.getKey();
                    HashMap<String, Object> nodeMap = new HashMap<>(16);
                    String[] values = entry.getValue();
                    // Read from the page cache and stored as a string, or null when the cache has
                    // no "modelid".
                    nodeMap.put("modelid", view.getPageCache().get("modelid")); //体系id
                    nodeMap.put("id", tplId);
                    nodeMap.put("number", values[1]);
                    nodeMap.put("name", values[2]);
                    nodeMap.put("templatetype", values[0]);
                    // Links the template node to its parent organization node by the
                    // organization's id.
                    nodeMap.put("catalog", orgNode.getString("id"));
                    nodeMap.put("customdimfielter", values[3]);
                    nodeMap.put("dataset", values[4]);
                    // Same array as values, so this is values[5], the task process id or the text
                    // "null".
                    nodeMap.put("taskproid", tplInfoMap.get(tplId)[5]);
                    twoLevelNodeList.add(nodeMap);
                }

            }
        }
        return twoLevelNodeList;
    }

    /**
     * 从单据中获取组织树
     *
     * @param view
     * @param orgviewid    视图id
     * @param dimensionMap
     * @param tplInfoMap
     * @return
     */
    public List<DynamicObject> getTreeNodeFromBillHead(IFormView view, Long orgviewid, Map<String, List<ApproveTempPojo>> dimensionMap, Map<Object, String[]> tplInfoMap) {
        List<DynamicObject> oneLevelNodeList = new ArrayList<>(16);
        List<ApproveTempPojo> orgList = null;
        // A non-null map without "dim_entity" entries returns an empty list; the fallback to
        // organization children applies only when the whole map is null.
        if (dimensionMap != null) {
            orgList = dimensionMap.get("dim_entity");
            if (orgList != null && orgList.size() > 0) {
                List<Member> orgDimMembers = ApproveCommon.getListMember(orgList, orgviewid, getModelId(view));
                //多组织，按组织分组
                filterOrgByTask(orgDimMembers, tplInfoMap);
                for (Member org : orgDimMembers) {
                    // Each node uses the "eb_templatecatalog" entity type and is marked as a root
                    // through parent "0" and sequence "0".
                    DynamicObject orgTreeNode = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_templatecatalog"));
                    orgTreeNode.set("id", org.getId());
                    orgTreeNode.set("number", org.getNumber());
                    orgTreeNode.set("name", org.getName());
                    orgTreeNode.set("parent", "0");//父节点为0表示是根
                    orgTreeNode.set("sequence", "0");
                    oneLevelNodeList.add(orgTreeNode);
                }
            }
            return oneLevelNodeList;
        } else {
            // Ignores orgviewid and builds nodes from getChildren on the bill's organization
            // member.
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId(view));
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), org_id);
            List<Member> children = orCreate.getChildren(member, true);
            for (Member child : children) {
                DynamicObject orgTreeNode = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_templatecatalog"));
                orgTreeNode.set("id", child.getId());
                orgTreeNode.set("number", child.getNumber());
                orgTreeNode.set("name", child.getName());
                orgTreeNode.set("parent", "0");//父节点为0表示是根
                orgTreeNode.set("sequence", "0");
                oneLevelNodeList.add(orgTreeNode);
            }
            return oneLevelNodeList;
        }
    }

    /**
     * 根据选中的模板，获取有效的组织范围
     *
     * @param orgDimMembers
     * @param tplInfoMap
     */
    public void filterOrgByTask(List<Member> orgDimMembers, Map<Object, String[]> tplInfoMap) {
        // All organizations are checked against the same template id set, taken from the keys of
        // tplInfoMap.
        Set<Object> tplIds = tplInfoMap.keySet();
        Iterator<Member> orgIterator = orgDimMembers.iterator();//迭代遍历组织集合
        while (orgIterator.hasNext()) {
            QFilter filter1 = new QFilter("template", "in", tplIds);
            QFilter filter2 = new QFilter("org", "=", orgIterator.next().getId());
            // Issues one exists query per organization, so the number of queries grows with the
            // number of organizations.
            boolean exists = QueryServiceHelper.exists("eb_taskprocess", new QFilter[]{filter1, filter2});
            if (!exists) {
                // Removing through the iterator avoids ConcurrentModificationException while the
                // list is being walked.
                orgIterator.remove();//无效组织手动删除
            }
        }

    }
}
