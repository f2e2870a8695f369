/*
 * Hosts a relation graph drawn by a custom control and routes its interactions to
 * RelationGraphService. afterCreateNewData reads the graph model JSON from the show parameter. It
 * moves the model's custom parameter map and the analysis context into the page cache, then pushes
 * the rest of the model to the control. The reset toolbar item reads that cached map, so reset
 * only works after afterCreateNewData has run. Control events named after
 * RelationGraphInteractionTypeEnum constants go to one of three service methods, and a "btnok"
 * close callback hands a chosen dimension combination back to the service.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.formplugin.rulemanage.relationgraph.RelationGraphService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.RuleService;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 关系图窗体插件
 *
 */
public class RelationGraphPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(RelationGraphPlugin.class);

    /**
     * Key of the toolbar whose item clicks are listened for; btn_exit and reset are item keys
     * inside it.
     */
    public static final String toolbarap = "toolbarap";
    public static final String btn_exit = "btn_exit";
    public static final String reset = "reset";

    /**
     * Key under which the graph's custom control is registered; getCustomControl casts whatever
     * control is found there.
     */
    public static final String customcontrolap = "customcontrolap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only toolbar item clicks are registered, so itemClick is the single entry point for the
        // exit and reset items.
        this.addItemClickListeners(toolbarap);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionIdString = closedCallBackEvent.getActionId();
        switch (actionIdString) {
            // A btnok close returns a JSON string that deserializes to the chosen dimension
            // combination; return data that is not a String, such as null, is ignored.
            case "btnok": {
                Object returnDataObject = closedCallBackEvent.getReturnData();
                if (returnDataObject instanceof String) {
                    DynamicEntryEntityPojo dynamicEntryEntityPojo;
                    dynamicEntryEntityPojo = JsonUtils.readValue((String) returnDataObject,
                            DynamicEntryEntityPojo.class);
                    RelationGraphService.ruleSelectDimensionCombinationCallback(this, dynamicEntryEntityPojo);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();
        switch (itemKeyString) {
            case btn_exit:
                this.getView().close();
                break;
            case reset: {
                Map<String, String> customParamMap;
                customParamMap = CacheUtils.get(this.getPageCache(), "CUSTOM_PARAM_MAP",
                        new TypeReference<Map<String, String>>() {
                        });
                // Reset does nothing when the custom parameter map was never cached or is empty.
                if (MapUtils.isEmpty(customParamMap)) {
                    return;
                }
                RelationGraphDataTrackingPojo relationGraphDataTrackingPojo;
                // The tracking pojo is stored in the map under its own class name; if it is null
                // or its model id is null or zero, reset stops before any cache is touched.
                relationGraphDataTrackingPojo = JsonUtils.readValue(
                        customParamMap.get(RelationGraphDataTrackingPojo.class.getName()),
                        RelationGraphDataTrackingPojo.class);
                if (relationGraphDataTrackingPojo == null || !ObjUtils
                        .notNullOrZero(relationGraphDataTrackingPojo.getModelIdLong())) {
                    return;
                }
                // The model's report process list is cleared and then requested again at once,
                // before the model's rules are dropped from the rule cache.
                RelationGraphService.clearReportProcessPojoListFromCache(
                        relationGraphDataTrackingPojo.getModelIdLong());
                RelationGraphService.getReportProcessPojoListFromCache(
                        relationGraphDataTrackingPojo.getModelIdLong());
                RuleService.getInstance().deleteRuleFromCacheByModel(
                        relationGraphDataTrackingPojo.getModelIdLong());
                DynamicObject[] businessmodelDynamicObjectArray;
                // 清公式缓存
                businessmodelDynamicObjectArray = BusinessDataServiceHelper.load("eb_businessmodel", "id",
                        new QFilter("model", "=", relationGraphDataTrackingPojo.getModelIdLong()).toArray());
                if (ArrayUtils.isNotEmpty(businessmodelDynamicObjectArray)) {
                    for (DynamicObject businessmodelDynamicObject : businessmodelDynamicObjectArray) {
                        RuleCacheContext.clearCache(businessmodelDynamicObject.getLong("id"));
                    }
                }
                // 关系图生成
                Object relationGraphModelPojoJsonStringObject;
                // The graph is rebuilt from the original show parameter rather than from the
                // cached map, so the reopened view gets the same model JSON, custom parameter map
                // included; this view then closes, leaving only the new one.
                relationGraphModelPojoJsonStringObject = this.getView().getFormShowParameter()
                        .getCustomParam(RelationGraphModelPojo.class.getName());
                RelationGraphModelPojo relationGraphModelPojo;
                relationGraphModelPojo = JsonUtils.readValue(
                        (String) relationGraphModelPojoJsonStringObject, RelationGraphModelPojo.class);
                RelationGraphUtils.openRelationGraph(this.getView(), relationGraphModelPojo);
                this.getView().close();
                break;
            }
            default:
                break;
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // 仅测试用
        boolean debugBoolean;
        debugBoolean = Boolean.FALSE;
        if (debugBoolean) {
            RuleJsUtils.invokeCustom(this.getCustomControl(), "eval",
                    JsonUtils.getWithoutNullJsonString(RelationGraphUtils.testRelationGraphModelPojo(this)), null);
            return;
        }
        // 正式代码
        // 校验来自上一个界面的进入数据
        Object relationGraphModelPojoJsonStringObject;
        // A missing or non-string model parameter stops form creation with a business exception.
        relationGraphModelPojoJsonStringObject = this.getView().getFormShowParameter()
                .getCustomParam(RelationGraphModelPojo.class.getName());
        if (!(relationGraphModelPojoJsonStringObject instanceof String)) {
            throw new KDBizException(ResManager.loadKDString("请选择传入关系图模型对象。",
                    "RelationGraphPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        // 上一个界面传入的分析上下文
        Object analysisContext;
        // The analysis context may be absent; it is cached as an empty string in that case so
        // later reads of ANALYSIS_CONTEXT still find a value.
        analysisContext = this.getView().getFormShowParameter().getCustomParam("AnalysisContext");
        // 将上一个界面的参数自定义参数专门放到缓存中
        RelationGraphModelPojo relationGraphModelPojo;
        relationGraphModelPojo = JsonUtils.readValue((String) relationGraphModelPojoJsonStringObject, RelationGraphModelPojo.class);
        // The custom parameter map is detached from the model before it goes to the control, so
        // the control receives the model without it while the page cache keeps it for reset.
        Map<String, String> customParamMap = relationGraphModelPojo.getCustomParamMap();
        relationGraphModelPojo.setCustomParamMap(null);
        this.getPageCache().put("CUSTOM_PARAM_MAP", JsonUtils.getJsonString(customParamMap));
        this.getPageCache().put("ANALYSIS_CONTEXT", analysisContext == null ? "" : analysisContext.toString());
        // updateModelPojo is the function name invoked on the control, and fields that are null
        // are left out of the JSON it receives.
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo",
                JsonUtils.getWithoutNullJsonString(relationGraphModelPojo), null);
    }

    /**
     * 处理关系图的事件（包含业务规则编辑、取价差异追踪、数据追踪等界面）
     *
     * @param customEventArgs
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        super.customEvent(customEventArgs);
        String eventNameString;
        eventNameString = customEventArgs.getEventName();
        // Blank event names are ignored.
        if (StringUtils.isBlank(eventNameString)) {
            return;
        }
        RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum;
        /*
         * 枚举值的 number 种类要保持唯一
         * 正常应用 switch 的方式 只能是枚举纯字符串的情况
         * 才可能有这种方式 需要避免在枚举字符相同的情况下具有不同的功能
         */
        relationGraphInteractionTypeEnum = 
                EnumUtils.getEnum(RelationGraphInteractionTypeEnum.class, eventNameString);
        // A name that matches no enum constant exactly gives null from EnumUtils.getEnum instead
        // of an exception, and such events are ignored.
        if (relationGraphInteractionTypeEnum == null) {
            return;
        }
        // Node display actions, the jump to a business rule, and the data tracking actions (cell
        // click, report number jump, dimension combination) each go to their own service method;
        // any other constant falls through to default and does nothing.
        switch (relationGraphInteractionTypeEnum) {
            case NODE_PREVIOUS_EXPANDE:
            case NODE_LATER_EXPANDE:
            case NODE_REMOVE_CURRENT:
            case NODE_HIDE_NO_RELATED_NODES:
            case NODE_EXPAND_ALL_RELATED_NODES:
            case NODE_DELETE_CURRENT_NODE:
                RelationGraphService.actionMethod(this, customEventArgs, relationGraphInteractionTypeEnum);
                break;
            case NODE_JUMP_TO_BIZ_RULE:
                RelationGraphService.bizRuleActionMethod(this, customEventArgs, relationGraphInteractionTypeEnum);
                break;
            case CLICK_CELL:
            case DATA_TRACKING_JUMP_TO_REPORT_NUMBER:
            case RULE_SELECT_DIMENSION_COMBINATION:
                RelationGraphService.dataTrackingActionMethod(this, customEventArgs, relationGraphInteractionTypeEnum);
                break;
            default:
                break;
        }
    }


    /**
     * Both the graph data push and the parameter read-back paths reach the control through this
     * cast.
     */
    public CustomControl getCustomControl() {
        return (CustomControl) this.getView().getControl(customcontrolap);
    }

}
