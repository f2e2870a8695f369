/*
 * Backs the form for a shared-dimension record. The model arrives as a custom parameter, and the
 * user then picks a dimension restricted to that model. A modal member selector returns a member
 * range, which is expanded into entry rows and kept as JSON both in a tag field and in the page
 * cache. Picking a bill through a custom list resolves the bill's business app and cloud from form
 * metadata. The field picker then needs that bill. On save the number is checked against a rule,
 * and after a successful save the number is locked and "save and new" is enabled.
 */
package kd.epm.eb.formplugin.scheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

public class EbShareDimensionDataPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String SELECTDIMENSIONRANG = "selectdimensionrang";
    private static final String ENTRYENTITY = "entryentity";
    private static final String MODEL = "model";
    private static final String DIMENSION = "dimension";
    private static final String APP = "app";
    private static final String CLOUD = "cloud";
    private static final String BILL = "bill";
    private static final String FIELD = "field";
    /**
     * Tag field that stores, as JSON, the member selections last returned by the member selector.
     */
    private static final String DIMENSIONRANGE = "dimensionrangejson_tag";
    /**
     * List form opened in place of the standard bill F7; its close callback uses the BILL action
     * id.
     */
    public static final String EB_ADDINSIDEBILL = "eb_addinsidebill";

    public static final String FIELDNUMBER = "fieldnumber";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model is never user-editable. When the "model" custom parameter is absent, the field
        // stays empty and the dimension F7 will refuse to open.
        getView().setEnable(false, MODEL);
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam(MODEL);
        if (modelId != null) {
            this.getModel().setValue(MODEL, modelId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // When editing, the saved model and range are re-applied: the dimension F7 gets its model
        // filter again, and the stored JSON goes back into the page cache so the member selector
        // can see the existing range.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            addDimensionFilter(model);

            DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
            String jsonString = (String) this.getModel().getValue(DIMENSIONRANGE);
            setDimensionRangeCache(dimension, jsonString);
        } else if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            this.getView().setEnable(true, "number");
        }

        // "saveandnew" stays disabled until a save succeeds; afterDoOperation enables it then.
        this.getView().setEnable(false, "saveandnew");
        this.getView().setEnable(false, MODEL);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (SELECTDIMENSIONRANG.equals(key)) {
            showDimensionRangForm();
        } else if (FIELD.equals(key)) {
            showSelectFieldForm();
        }
    }

    private void showSelectFieldForm() {
        // A bill must be chosen first, because its number and name are what the field selector
        // receives.
        DynamicObject bill = (DynamicObject) this.getModel().getValue(BILL);
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("未选择单据", "EbShareDimensionDataPlugin_0", "epm-eb-formplugin", new Object[0]));
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_fieldselectform");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("billNumber", bill.getString("number"));
        formShowParameter.setCustomParam("billName", bill.getString("name"));

        // The result comes back in closedCallBack under the "selectField" action id.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectField"));
        this.getView().showForm(formShowParameter);
    }

    private void showDimensionRangForm() {
        // Without a dimension there is no dseq or member tree to build the selector's sign from,
        // so the user gets an error instead.
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("未选择维度", "EbShareDimensionDataPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        String number = dimension.getString("number");
        String desq = dimension.getString("dseq");
        String name = dimension.getString("name");
        HashMap<String, String> dimensionMemberTreeMap = getDimensionMemberTreeMap();
        // Numbers not found in the SysDimensionEnum map yield null here, which the empty check
        // below turns into the user-defined member tree.
        String memberTree = dimensionMemberTreeMap.get(number);
        if (StringUtils.isEmpty(memberTree)) {
            // 非系统维度使用自定义成员树
            memberTree = "epm_userdefinedmembertree";
        }

        // The sign is the member tree form id followed by the dimension's dseq. For example, tree
        // id "T" with dseq "3" gives "T3", which is the same shape of key setDimensionRangeCache
        // writes.
        String sign = memberTree + desq;

        FormShowParameter para = new FormShowParameter();
        para.setFormId("eb_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);

        final Map<String, Object> params = new HashMap<>(16);
        params.put("dimension", desq);
        params.put("sign", sign);
        para.setCustomParams(params);

        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        String id = model.getString("id");
        // Stores the model id in the page cache under KEY_MODEL_ID before the selector opens.
        this.getPageCache().put("KEY_MODEL_ID", id);

        // 标题: 成员选择 - 维度名称
        para.setCaption(ResManager.loadResFormat("成员选择 - %1", "EbShareDimensionDataPlugin_2", "epm-eb-formplugin", new Object[] {name}));

        CloseCallBack closeCallBack = new CloseCallBack(this, "dimrang");
        para.setCloseCallBack(closeCallBack);

        // 清空表单原有插件，只挂载成员选择插件
        final FormConfig config = FormMetadataCache.getFormConfig("eb_mulmemberf7base_tem");
        config.getPlugins().clear();
        para.setFormConfig(config);
        para.addCustPlugin("kd.epm.eb.formplugin.template.project.template.EbMultipleMemberF7TemPlugin");

        this.getView().showForm(para);
    }


    @Override
    public void registerListener(EventObject e) {
        // The same listener serves both F7 fields; beforeF7Select tells them apart by property
        // name.
        BasedataEdit dimension = (BasedataEdit) this.getControl(DIMENSION);
        dimension.addBeforeF7SelectListener(this);
        BasedataEdit bill = (BasedataEdit) this.getControl(BILL);
        bill.addBeforeF7SelectListener(this);

        // 注册按钮listener
        this.addClickListeners(SELECTDIMENSIONRANG, FIELD);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BaseShowParameter baseShowParameter = (BaseShowParameter) e.getSource();
        // Sets the "noNeedDefaultQFilter" custom parameter to null on the show parameter carried
        // by the event.
        baseShowParameter.setCustomParam("noNeedDefaultQFilter", null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Changing the model invalidates the dimension, range and entry rows, so they are cleared
        // before the dimension filter is rebuilt for the new model.
        if (MODEL.equals(name)) {
            clearData();
            DynamicObject model = (DynamicObject) e.getProperty().getValue(this.getModel().getDataEntity());
            addDimensionFilter(model);
        } else if (DIMENSION.equals(name)) {
            // Entry rows belong to the previously chosen dimension, so they are dropped.
            this.getModel().deleteEntryData(ENTRYENTITY);
        } else if (BILL.equals(name)) {
            // A new bill invalidates the chosen field and the derived app and cloud. The dirty
            // flag is reset so these cleanups alone do not mark the form as changed.
            this.getModel().setValue(FIELD, "");
            this.getModel().setValue(FIELDNUMBER, "");
            this.getModel().setValue(APP, null);
            this.getModel().setValue(CLOUD, null);
            this.getModel().setDataChanged(false);
            DynamicObject dynamicObject = (DynamicObject) e.getProperty().getValue(this.getModel().getDataEntity());
            if (dynamicObject != null) {
                dealWithBillCloseCallBack(dynamicObject.getString("id"));
            }
        }
    }

    private void addDimensionFilter(DynamicObject model) {
        // A null model leaves the dimension control's current filters untouched.
        if (model == null) {
            return;
        }
        BasedataEdit dimension = (BasedataEdit) this.getControl(DIMENSION);
        List<QFilter> qFilters = dimension.getQFilters();
        if (qFilters == null) {
            qFilters = new ArrayList<>(1);
        }
        // Clearing first ensures only one model filter remains, however many times the model
        // changes.
        qFilters.clear();
        qFilters.add(new QFilter(MODEL, "=", IDUtils.toLong(model.getPkValue())));
        dimension.setQFilters(qFilters);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (BILL.equals(name)) {
            // The standard bill F7 is redirected to the custom bill list. It opens modal at
            // 1200×680 in add-new status, and its selection returns through the BILL callback.
            ListShowParameter listShowParameter = beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setCloseCallBack(new CloseCallBack(this, BILL));
            listShowParameter.setFormId(EB_ADDINSIDEBILL);
            listShowParameter.setCaption(ResManager.loadKDString("单据选择列表", "EbShareDimensionDataPlugin_3", "epm-eb-formplugin", new Object[0]));
            listShowParameter.setStatus(OperationStatus.ADDNEW);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setHeight("680");
            css.setWidth("1200");
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            beforeF7SelectEvent.setFormShowParameter(listShowParameter);
        } else if (DIMENSION.equals(name)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            // The dimension list can only be filtered by model, so the F7 is cancelled with a tip
            // until a model is set.
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未选择体系", "EbShareDimensionDataPlugin_4", "epm-eb-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // The list shows only dimensions of the current model, excluding the process, scenario
            // and data type system dimensions.
            final List<QFilter> qFilters = beforeF7SelectEvent.getFormShowParameter().getListFilterParameter().getQFilters();
            qFilters.add(new QFilter(MODEL, "=", model.getLong("id")));

            // 过滤过程维度、情景维度、以及数据类型维度
            Set<String> hideEbDims = new HashSet<>();
            hideEbDims.add(SysDimensionEnum.Process.getNumber());
            hideEbDims.add(SysDimensionEnum.Scenario.getNumber());
            hideEbDims.add(SysDimensionEnum.DataType.getNumber());

            qFilters.add(new QFilter("number", "not in", hideEbDims));
        }
    }

    private HashMap<String, String> getDimensionMemberTreeMap() {
        // Maps each system dimension number to its member tree form. The map is built once per
        // page and stored base64-serialized in the page cache; later calls deserialize it instead
        // of walking the enum again.
        String memberTreeMapJson = this.getPageCache().get("memberTreeMap");
        HashMap<String, String> memberTreeMap = new HashMap<>(16);
        if (StringUtils.isEmpty(memberTreeMapJson)) {
            SysDimensionEnum[] values = SysDimensionEnum.values();
            for (SysDimensionEnum value : values) {
                memberTreeMap.put(value.getNumber(), value.getMemberTreemodel());
            }
            this.getPageCache().put("memberTreeMap", SerializationUtils.serializeToBase64(memberTreeMap));
        } else {
            memberTreeMap = (HashMap<String, String>) SerializationUtils.deSerializeFromBase64(memberTreeMapJson);
        }
        return memberTreeMap;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the child form closed without a result, and nothing changes.
        if (returnData == null) {
            return;
        }
        if ("dimrang".equals(actionId)) {
            this.getModel().deleteEntryData(ENTRYENTITY);
            dealReturnData((DynamicObjectCollection) returnData);
        } else if (BILL.equals(actionId)) {
            // Only the first selected row is used. Setting BILL fires propertyChanged, which
            // resets the field and looks up app and cloud.
            this.getModel().setValue(BILL, ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue());
        } else if ("selectField".equals(actionId)) {
            DynamicObject data = (DynamicObject) returnData;
            String number = data.getString("number");
            String name = data.getString("name");
            // The dirty flag is cleared after the field number is written, and the field name is
            // set only after that reset.
            this.getModel().setValue(FIELDNUMBER, number);
            this.getModel().setDataChanged(false);
            this.getModel().setValue(FIELD, name);
        }
    }

    /**
     * 保存成功后锁定编码并启用保存并新增
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only Save operations matter, and only a successful result locks the number.
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            // 操作结果
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().setEnable(false, "number");
                this.getView().setEnable(true, "saveandnew");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            String operation = ((FormOperate) args.getSource()).getOperateKey();
            // Only the "save" operate key is checked. A non-empty message from NumberCheckUtils is
            // the rule violation, and throwing it stops the save.
            if ("save".equals(operation)) {
                String number = (String) this.getModel().getValue("number");
                String checkNumber = NumberCheckUtils.checkNumberRule(number);
                if (StringUtils.isNotEmpty(checkNumber)) {
                    throw new KDBizException(checkNumber);
                }
            }
        }
    }

    private void dealReturnData(DynamicObjectCollection returnData) {
        this.getModel().deleteEntryData(ENTRYENTITY);

        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
        String dimNumber = dimension.getString("number");

        // 模型对象
        Model cacheModel = ModelCacheContext.getOrCreate(model.getLong("id")).getModelobj();

        List<HashMap<String, Object>> cacheDimensionData = new ArrayList<>(16);
        for (DynamicObject dynamicObject : returnData) {
            // Each selection is copied into a map under number, name, id, parent and scope. The
            // list of these maps becomes the JSON range, including selections that later expand to
            // no rows.
            HashMap<String, Object> data = new HashMap<>(4);
            String num = dynamicObject.getString("mnum1");
            String name = dynamicObject.getString("mname1");
            String id = dynamicObject.getString("mid1");
            int scope = dynamicObject.getInt("filltypevalue1");
            String pid = dynamicObject.getString("pid1");
            data.put("number", num);
            data.put("name", name);
            data.put("id", id);
            data.put("parent", pid);
            data.put("scope", scope);
            cacheDimensionData.add(data);
            // Scope 10 produces one row for the selected member itself. Any other scope is
            // expanded through the model cache. For example, a selection whose scope resolves to
            // three members creates three rows holding those members' numbers and names.
            if (scope == BigDecimal.TEN.intValue()) {
                int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, newEntryRow);
                entryRowEntity.set("dimensionnumber", num);
                entryRowEntity.set("dimensionname", name);
            } else {
                List<Member> members = ModelCacheServiceHelper.getMember(cacheModel, dimNumber, num, scope);
                // A scope that resolves to nothing adds no rows, but the selection is still
                // recorded in the JSON.
                if (members == null || members.isEmpty()) {
                    continue;
                }
                // Rows are created in one batch, and ints[i] gives the row index for the i-th
                // member.
                int[] ints = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, members.size());
                for (int i = 0; i < members.size(); i++) {
                    DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, ints[i]);
                    rowEntity.set("dimensionnumber", members.get(i).getNumber());
                    rowEntity.set("dimensionname", members.get(i).getName());
                }
            }
        }
        String jsonString = SerializationUtils.toJsonString(cacheDimensionData);
        // Writing inside beginInit/endInit keeps this assignment from firing propertyChanged. The
        // dirty flag is then cleared and the entry grid refreshed by hand.
        this.getModel().beginInit();
        this.getModel().setValue(DIMENSIONRANGE, jsonString);
        this.getModel().endInit();
        this.getModel().setDataChanged(false);
        this.getView().updateView(ENTRYENTITY);

        // Mirrors the new range into the page cache under the key matching the selector's sign.
        setDimensionRangeCache(dimension, jsonString);
    }

    private void dealWithBillCloseCallBack(String primaryKeyValue) {
        // The bill id is looked up in form metadata to get its business app id.
        QFilter[] qFilters = {new QFilter("id", "=", primaryKeyValue)};
        DynamicObject bill = QueryServiceHelper.queryOne("bos_formmeta", "bizappid", qFilters);
        String bizappid = bill.getString("bizappid");
        QFilter[] bizappFilters = {new QFilter("id", "=", bizappid)};
        // The cloud comes from the business app. If no app row is found, the cloud keeps the null
        // set in propertyChanged.
        DynamicObject bizapp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud", bizappFilters);
        if (bizapp != null) {
            String bizcloud = bizapp.getString("bizcloud");
            this.getModel().setValue(CLOUD, bizcloud);
        }

        // The app is set even when the cloud lookup found nothing, and the bill value is written
        // back afterwards.
        this.getModel().setValue(APP, bizappid);
        this.getModel().setValue(BILL, primaryKeyValue);
    }

    private void clearData() {
        // In init mode, clearing DIMENSION does not re-enter propertyChanged. That is why each
        // affected control is refreshed explicitly below.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRYENTITY);
        this.getModel().setValue(DIMENSION, null);
        this.getModel().setValue(DIMENSIONRANGE, null);
        this.getModel().endInit();
        this.getModel().setDataChanged(false);
        this.getView().updateView(ENTRYENTITY);
        this.getView().updateView(DIMENSION);
        this.getView().updateView(DIMENSIONRANGE);
    }


    private void setDimensionRangeCache(DynamicObject dimension, String jsonString) {
        // The cache key matches the member selector's sign: the dimension's member tree form, or
        // the user-defined tree when the enum has none, followed by its dseq.
        String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimension.getString("number"));
        if (StringUtils.isEmpty(memberTreemodelByNumber)) {
            memberTreemodelByNumber = "epm_userdefinedmembertree";
        }
        this.getPageCache().put(memberTreemodelByNumber + dimension.getString("dseq"), jsonString);
    }

}
