/*
 * Drives the form for adding or editing a budget control rule: it lays out the rule's
 * custom-dimension member fields, loads an existing rule when editing, and writes the rule with
 * its allotted organizations when saved. afterCreateNewData reads the caller's custom parameters
 * and maps each non-system dimension of the model to a userdefinedN field. It caches the resulting
 * lookups, the selected organizations and a snapshot of the starting values in the page cache,
 * which every later event reads back. Saving runs checkBeforeSave against rules already allotted
 * to overlapping organizations, then replaces or creates the main record and its allotment rows
 * inside one transaction. On close, the cached snapshot is compared with the current values to
 * decide whether to ask before discarding changes.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.ebBusiness.util.OperationLogUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SingleF7TypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.SingleMemberF7Util;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 控制规则新增、编辑界面
 */
public class RuleControlAddNewPlugin extends AbstractFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener {

    /**
     * Key of the model field and of the custom parameter that carries the model id as a string.
     */
    private static final String MODEL_KEY = "model";
    /**
     * Dimension number to control key map, filled lazily by getCustomDimKeyNum from the
     * "userdefinedMap" page-cache entry; stays null while nothing has been cached.
     */
    private Map<String, String> customDimKeyNums;

    /**
     * Initial capacity for the maps and lists built in this plugin.
     */
    private static final int DEFAULT_SIZE = 16;
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,RuleControlAddNewPlugin.class);
    /**
     * Main-record fields copied from the rule into the form when editing, copied from the form
     * into the record when saving, and compared against their "old" snapshot by checkDataChanged;
     * cacheOldData writes one "old" entry for each of them.
     */
    private static final String MAIN_FIELDS = "controltype,periodclassify,coefficient,isbeyond,effectivedate,invaliddate";

    /**
     * 暂存用户自定义维度的ids
     */
    private static final String USER_DEFINED_DIM_IDS = "userDefinedDimIds";

    @Override
    public void initialize() {
        super.initialize();
        // The custom userdefined controls are only known through the page cache, so they are
        // registered again on every request before listeners and controls are resolved.
        this.initDefineF7();
    }

    @Override
    public void registerListener(EventObject e) {

        // The model F7 gets the same listener as the member fields; beforeF7Select tells the
        // fields apart by control key.
        BasedataEdit basedataEditModel = this.getControl(MODEL_KEY);
        if(basedataEditModel != null){
            basedataEditModel.addBeforeF7SelectListener(this);
        }

        // "orgrange" is handled as a click that opens the organization allotment form, not as an
        // F7.
        this.addClickListeners("bar_save", "bar_addnew","orgrange" );
        //添加科目f7监听
        BasedataEdit dataEdit = this.getControl("mulquota");
        if(dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit basedataEditBuss = this.getControl("bussmodel");
        if(basedataEditBuss != null){
            basedataEditBuss.addBeforeF7SelectListener(this);
        }
        // Covers the statically declared userdefined1..7 fields; custom controls created in
        // onGetControl get the listener there instead.
        for (int i = 1; i <= 7; i++) {
            BasedataEdit basedataEdit = this.getControl("userdefined"+i);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The model id arrives as a string parameter and is required; Long.valueOf fails when it
        // is missing.
        Long modelId = Long.valueOf((String)customParams.get(MODEL_KEY));
        String pageState = (String)customParams.get("pageState");

        // Kept as the raw serialized string; backfillData2Page decodes it with SerializationUtils
        // from Base64, unlike the other cached maps, which use ObjectSerialUtil.
        String userDefinedDimIds = (String) customParams.get(USER_DEFINED_DIM_IDS);
        this.getModel().setValue(MODEL_KEY,modelId);
        // getModelId prefers this cached value over the model field.
        this.getPageCache().put("KEY_MODEL_ID",modelId.toString());
        this.getPageCache().put("pageState", pageState);
        this.getPageCache().put(USER_DEFINED_DIM_IDS, userDefinedDimIds);
        Map<String,String> defineDim2F7key = new HashMap<>(DEFAULT_SIZE);
        Map<String,String> difineDimKey2Names = new HashMap<>(DEFAULT_SIZE);
        Map<String,Long> difineDimKey2Ids = new HashMap<>(DEFAULT_SIZE);

        // Ordered by dseq so the userdefinedN numbering follows the dimension sequence of the
        // model.
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id,number,name", new QFBuilder()
                        .add("model", "=", modelId)
                        .add("issysdimension", "=", '0')
                        .toArray(), "dseq");

        // getBusinessModel filters by the bussmodel value current at this point; setDefVisable
        // below recomputes the layout after bussmodel has been set.
        List<Long> businessModel = getBusinessModel(modelId);
        boolean bgmdModel = CommonUtils.isBgmdModel(modelId);
        //BGMD、BG体系只显示业务模型下的自定义维度
        int i = 1;
        // For BGMD and BG models only dimensions listed for the business model get a field; for
        // other models every non-system dimension does. Example: non-BG dimensions A, B, C map to
        // userdefined1, userdefined2, userdefined3; in a BG model whose business model lists only
        // B, B maps to userdefined1.
        for (DynamicObject defineDim : dims) {
            Long id = defineDim.getLong("id");
            if (businessModel.contains(id) || (!bgmdModel && !ModelUtil.isBGModel(modelId))){
                String name = defineDim.getString("name");
                String number = defineDim.getString("number");
                String f7key = "userdefined" + (i++);
                difineDimKey2Names.put(f7key,name);
                defineDim2F7key.put(number,f7key);
                difineDimKey2Ids.put(f7key,id);

                // Each mapped field takes the dimension name as its caption and is made visible.
                BasedataEdit control = (BasedataEdit)this.getControl(f7key);
                control.setCaption(new LocaleString(name));
                this.getView().setVisible(true, f7key);
            }
        }
        // Three lookups are cached: dimension number to field key (used to resolve F7 dimensions
        // and rebuild controls), field key to name, and field key to dimension id (stored with the
        // rule by setModelData2DynamicObject).
        this.getPageCache().put("userdefinedMap", ObjectSerialUtil.toByteSerialized(defineDim2F7key));
        this.getPageCache().put("difineDimNames", ObjectSerialUtil.toByteSerialized(difineDimKey2Names));
        this.getPageCache().put("difineDimIds", ObjectSerialUtil.toByteSerialized(difineDimKey2Ids));

        // pageState must be present; anything other than "edit" or "add" leaves the bussmodel
        // value untouched.
        if(pageState.equals("edit")){

            // pkid is cached so editData can update the same main record later.
            Long pkid = IDUtils.toLong(customParams.get("pkid"));
            this.getPageCache().put("pkid", pkid.toString());//将主表的id存到到缓存
            this.backfillData2Page(pkid);
            // Organization range and control period cannot be changed on an existing rule.
            this.getView().setEnable(false,"orgrange","periodclassify");

            // 存在方案的控制，业务模型不允许修改
            boolean isExit = BgControlUtils.hasBgControlRecord(getModelId(), getBussModelId());
            if(isExit){
                this.getView().setEnable(false,"bussmodel");
            }

        } else if("add".equalsIgnoreCase(pageState)) {
            // In add mode the caller must pass the business model id as a string.
            Long bussModelId = Long.valueOf((String) customParams.get("bussmodel"));
            this.getModel().setValue("bussmodel",bussModelId);
        }
        //设置默认隐藏的字段
        setDefVisable(modelId,false);
        // The snapshot is taken after backfilling so checkDataChanged reports only edits made by
        // the user.
        this.cacheOldData();
        // Registers the mapped field keys from the first pass as single-member leaf F7 controls.
        this.initSingleMemberF7(new ArrayList<>(difineDimKey2Names.keySet()), SingleF7TypeEnum.LEAF);
        this.setDTAndATVisible();
    }

    /**
     * Rebuilds the custom-dimension layout for the model and re-caches the three lookups; with
     * needfresh true it also clears the account selection and every userdefined value, because a
     * different business model may expose different dimensions.
     */
    private void setDefVisable(Long modelId,Boolean needfresh) {
        Map<String,String> difineDimKey2Names = new HashMap<>(DEFAULT_SIZE);
        Map<String,Long> difineDimKey2Ids = new HashMap<>(DEFAULT_SIZE);
        Map<String,String> defineDim2F7key = new HashMap<>(DEFAULT_SIZE);
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id,number,name", new QFBuilder()
                .add("model", "=", modelId)
                .add("issysdimension", "=", "0")
                .toArray(), "dseq");
        List<Long> businessModel = getBusinessModel(modelId);
        boolean bgmdModel = CommonUtils.isBgmdModel(modelId);
        List<DynamicObject> defDimension = getDefDimension(dims, businessModel, bgmdModel);
        // Hides userdefined1 through userdefined10 before re-showing the ones that are mapped;
        // with needfresh each index also clears its value and refreshes the view.
        Stream.iterate(1, count -> count + 1).limit(10).forEach(index -> {
            String f7key1 = "userdefined" + index;
            this.getView().setVisible(false, f7key1);
            if(needfresh){
                //如果需要刷新
                getModel().setValue("mulquota",null);
                this.getModel().setValue(f7key1,null);
                this.getView().updateView();
            }
        });
        // With no matching dimension every field stays hidden and the cached maps are written
        // empty.
        if (defDimension.size() !=0){
            //BGMD、BG体系只显示业务模型下的自定义维度
            int i =1;
            for (DynamicObject defineDim : defDimension) {
                Long id = defineDim.getLong("id");
                if (businessModel.contains(defineDim.getLong("id")) || (!bgmdModel && !ModelUtil.isBGModel(modelId))) {
                    String name = defineDim.getString("name");
                    String number = defineDim.getString("number");
                    String f7key = "userdefined" + (i++);
                    difineDimKey2Names.put(f7key, name);
                    defineDim2F7key.put(number, f7key);
                    difineDimKey2Ids.put(f7key, id);
                    BasedataEdit control = (BasedataEdit) this.getControl(f7key);
                    control.setCaption(new LocaleString(name));
                    this.getView().setVisible(true, f7key);
                }
            }
        }
        this.getPageCache().put("userdefinedMap", ObjectSerialUtil.toByteSerialized(defineDim2F7key));
        this.getPageCache().put("difineDimNames", ObjectSerialUtil.toByteSerialized(difineDimKey2Names));
        this.getPageCache().put("difineDimIds", ObjectSerialUtil.toByteSerialized(difineDimKey2Ids));
    }

    /**
     * Returns only the dimensions whose id is listed for the business model when the model is BGMD
     * or BG, otherwise every queried dimension. Example: dims with ids 1, 2, 3 and a business
     * model list of [2] give [dim 2] in a BG model and all three otherwise.
     */
    private List<DynamicObject> getDefDimension(DynamicObjectCollection dims,List<Long> businessModel,Boolean isBgmd){
        if(isBgmd  || ModelUtil.isBGModel(getModelId())){
            List<DynamicObject> list = new ArrayList<>(businessModel.size());
            for (DynamicObject dynamicObject : dims) {
                if(businessModel.contains(dynamicObject.getLong("id"))){
                    list.add(dynamicObject);
                }
            }
            return  list;
        }else {
            return  dims.stream().collect(Collectors.toList());
        }
    }


    /**
     * 方案维度的单成员f7
     * @param dimkeys
     */
    private void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type){
        // A null key list counts as empty; every key gets the same F7 type, and a repeated key is
        // stored once.
        Map<String,SingleF7TypeEnum> f7map = new HashMap<>(DEFAULT_SIZE);
        if(dimkeys == null) {
            dimkeys = new ArrayList<>(DEFAULT_SIZE);
        }
        dimkeys.forEach(dimkey -> {
            f7map.put(dimkey, f7type);
        });
        // The keys are registered as custom controls, and the key-to-type map is cached under
        // "dimKeyMap2Type".
        this.getView().addCustomControls(f7map.keySet().toArray(new String[0]));
        this.getPageCache().put("dimKeyMap2Type", ObjectSerialUtil.toByteSerialized(f7map));

    }

    /**
     * Only BGMD and BG models query eb_bgmcontroldimension, one dimension id per entry row,
     * filtered by model and the current business model (0 when none is chosen); any other model
     * type returns an empty list.
     */
    private List<Long> getBusinessModel(Long modelid) {
        DynamicObject model = ModelUtils.getModel(modelid);
        List<Long> dimId = new ArrayList<>(DEFAULT_SIZE);
        // 如果是新的预算概念
        if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype"))||
                ApplicationTypeEnum.BG.getIndex().equals(model.get("reporttype"))){
            DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid",
                    new QFilter[]{
                            new  QFilter("model", "=" , model.getLong("id"))
                            .and("businessmodel", "=",getBussModelId())});
            for (DynamicObject dynamicObject : query) {
                dimId.add(dynamicObject.getLong("entryentity.dimensionid"));
            }
        }
        return  dimId;
    }

    /**
     * 编辑态：清空界面数据并将新的数据反填
     */
    private  void backfillData2Page(Long mainid){
        IDataModel model = this.getModel();
        // The query returns one row per account of the rule, so the main fields are read from the
        // first row; the rule must exist or get(0) fails.
        DynamicObjectCollection mainRows=QueryServiceHelper.query("eb_bgcontrolrulemain",ControlRuleHelper.MAIN_SELECTFIELDS,new QFilter[]{
                new QFilter("id","=",mainid)
        });
        for(String param : MAIN_FIELDS.split(",")){
            model.setValue(param,mainRows.get(0).get(param));
        }
        // Called with false so the controltype value just set is kept while the combo items are
        // narrowed to the stored period.
        this.setControlType(mainRows.get(0).getString("periodclassify"),false);
        this.getModel().setValue("bussmodel",mainRows.get(0).getString("bussmodel"));
        List<Long> accountIds = new ArrayList<>(DEFAULT_SIZE);
        // Every row contributes its account id, and the collected ids are set as the multi-select
        // account value.
        for (DynamicObject row : mainRows) {
            accountIds.add((Long) row.get("accounts.account.id"));
        }
        model.setValue("mulquota",accountIds.toArray());

        // Control key to dimension id map passed by the caller; when it is blank no userdefined
        // values are restored.
        String serialized = this.getPageCache().get(USER_DEFINED_DIM_IDS);
        Map<String, Long> userDefinedDimIds = new HashMap<>(10);
        if (StringUtils.isNotBlank(serialized)) {
            userDefinedDimIds = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(serialized);
        }
        //填充自定义控件值
        //根据自定义id匹配动态属性值。遍历模型下的7个自定义维度 id
        for(int i = 1; i<=7;i++){
            Long userDefinedDimId = userDefinedDimIds.get("userdefined" + i);
            //遍历动态属性的7个自定义id
            for(int j = 1; j<= 7; j++){
                Long userDefinedDimIdByData = (Long) mainRows.get(0).getLong("dimentions.userdefineddimid" + j);
                if(userDefinedDimIdByData ==null ||  userDefinedDimIdByData.longValue() ==0L){
                    continue;
                }
                //如果动态属性等于自定义控件id
                if(userDefinedDimIdByData.equals(userDefinedDimId)){
                    //匹配动态属性的属性值
                    model.setValue("userdefined" + i, mainRows.get(0).getString("dimentions.userdefined" + j + ".id"));
                    break;
                }
            }

        }

        // The organization names are shown joined by commas, and the ids are cached as
        // orgRangeIds, the list that editData and the allotment form read.
        List<Map<String, String>> records=ControlRuleHelper.getAllotorgList(new QFilter[]{new QFilter("controlrulemainid", "=", mainid)});
        String orgrange = records.stream().map(r ->r.get("orgName")).collect(Collectors.joining(","));
        List<String> selectedOrgId = records.stream().map(r ->r.get("orgId")).collect(Collectors.toList());
        this.getPageCache().put("orgRangeIds",ObjectSerialUtil.toByteSerialized(selectedOrgId));
        this.getModel().setValue("orgrange",orgrange);
        // The description is loaded separately from the main record by id.
        DynamicObject illustrateObj = BusinessDataServiceHelper.loadSingle(mainid, "eb_bgcontrolrulemain", "id,illustrate");
        Object illustrate = illustrateObj.get("illustrate");
        this.getModel().setValue("illustrate", illustrate);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }


    /**
     * Accepts a flexibility coefficient only in the range (0, 9.99]: 0 and 10 are rejected, 0.01
     * and 9.99 pass.
     */
    private boolean checkData(){
        IDataModel model = this.getModel();
        BigDecimal coefficient = (BigDecimal) model.getValue("coefficient");
        if(coefficient.compareTo(new BigDecimal("9.99")) <= 0 && coefficient.compareTo(new BigDecimal("0")) > 0){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent arg0) {
        // Adjusts the member-selection popup: the account field hides exchange rates, and every
        // field hides added shared members and the dimension combo.
        String propName = arg0.getProperty().getName();
        FormShowParameter showParam = arg0.getFormShowParameter();
        if(propName.equals("mulquota")){
            showParam.setCustomParam("isShowExchangeRate","false");
        }
        //单选成员不要带add成员
        showParam.setCustomParam("addNewShare", null);
        //隐藏显示所有维度
        showParam.setCustomParam("showDimCombo","false");
        showParam.setCaption(ResManager.loadKDString("成员选择", "RuleControlAddNewPlugin_0",
                "epm-eb-formplugin", new Object[0]));
    }


    /**
     * 编辑修改的数据
     * @return
     */
    private List<String> editData(){
        // pkid was cached by afterCreateNewData in edit mode.
        Long pkid = IDUtils.toLong(this.getPageCache().get("pkid"));
        //更新主表
        DynamicObject toUpdateMain = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        DynamicObject oldMain = BusinessDataServiceHelper.loadSingle(pkid,"eb_bgcontrolrulemain");
        this.setModelData2DynamicObject(toUpdateMain,MAIN_FIELDS.split(","));
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object illustrate = dataEntity.get("illustrate");
        toUpdateMain.set("id",pkid.toString());
        toUpdateMain.set("creater",oldMain.get("creater"));
        toUpdateMain.set("createdate",oldMain.get("createdate"));
        toUpdateMain.set("group",oldMain.get("group"));
        toUpdateMain.set("model",oldMain.get("model"));
        toUpdateMain.set("illustrate",illustrate);
        // bussmodel is set only when both the stored and the current value exist: the new id when
        // it differs, otherwise the stored object.
        if(oldMain.get("bussmodel") != null && this.getModel().getValue("bussmodel") != null){
            if(!((DynamicObject)oldMain.get("bussmodel")).getString("id").equals(((DynamicObject) this.getModel().getValue("bussmodel")).getString("id"))){
                toUpdateMain.set("bussmodel",((DynamicObject) this.getModel().getValue("bussmodel")).getString("id"));
            } else {
                toUpdateMain.set("bussmodel",oldMain.get("bussmodel"));
            }
        }
        toUpdateMain.set("modifier", UserUtils.getUserId());
        toUpdateMain.set("modifydate", TimeServiceHelper.now());

        // Each row of the multi-select account value carries the account id in fbasedataid_id.
        DynamicObjectCollection accounts = (DynamicObjectCollection) this.getModel().getValue("mulquota");
        List<String> accountIds = new ArrayList<>(DEFAULT_SIZE);
        accounts.forEach(account ->{
            String id = account.getString("fbasedataid_id");
            accountIds.add(id);
        });
        DynamicObjectCollection accountNameList = QueryServiceHelper.query("epm_accountmembertree", "name",
                new QFilter("id", "in", IDUtils.toLongs(accountIds)).toArray());
        String showAccount = accountNameList.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
        // The account-name summary is stored only when it is non-empty and shorter than 600
        // characters; otherwise the field is left unset.
        if(StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600){
            toUpdateMain.set("showaccount", showAccount);
        }
        // One accounts entry row per selected account, each with a newly generated id.
        for(int i = 0;i<accountIds.size();i++){
            DynamicObjectCollection childAccounts = toUpdateMain.getDynamicObjectCollection("accounts");
            DynamicObject rowAccount = new DynamicObject(childAccounts.getDynamicObjectType());
            rowAccount.set("id", DBServiceHelper.genGlobalLongId());
            rowAccount.set("account",accountIds.get(i));
            childAccounts.add(rowAccount);
        }

        //更新动态属性部分数据
        DynamicObjectCollection childDefineds = toUpdateMain.getDynamicObjectCollection("dimentions");
        DynamicObject rowAccount = new DynamicObject(childDefineds.getDynamicObjectType());
        this.setModelData2DynamicObject(rowAccount,"userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7".split(","));
        childDefineds.add(rowAccount);


        //获取选择的组织
        List<String> checkedOrgIds = this.getOrgRangeIds();
        List<Long> longList = IDUtils.toLongs(checkedOrgIds);
        // Selected ids that are view members are mapped to their underlying member ids, and the
        // raw ids are appended. Example: selected id 10 is a view member of member 20, so
        // dimmemberid is [20, 10] and longList is [10].
        DynamicObjectCollection dyList = QueryServiceHelper.query("eb_viewmember", "memberid", QFBuilder.newQFilter().add("id","in", longList).toArray());
        List<Long> dimmemberid = dyList.stream().map(member -> member.getLong("memberid")).collect(Collectors.toList());
        dimmemberid.addAll(longList);
        //获取除自身主表id以外的并在选择的组织下重合的规则
        QFilter qf = new QFilter("controlrulemainid", "!=",pkid);
        QFilter orQf =new QFilter("allotedorg.id","in",dimmemberid).or("allotedorgview.id","in",longList);
        qf.and(orQf);
        //对日期、科目、自定义维度进行比较
        List<String> result =this.checkBeforeSave(toUpdateMain, qf.toArray());
        if(!result.isEmpty()){
            return result;
        }
        //==================分配组织
        Set<Long> orgs = new HashSet<>(DEFAULT_SIZE);
        DynamicObject[] allotRecord = new DynamicObject[checkedOrgIds.size()];
        for(int i = 0; i<checkedOrgIds.size(); i++){
            DynamicObject orgAllot = BusinessDataServiceHelper.newDynamicObject("eb_ocntrolrule_allotorg");
            orgAllot.set("controlrulemainid",pkid);
            orgAllot.set("allottime",TimeServiceHelper.now());
            orgs.add(getOrgId( orgAllot, IDUtils.toLong(checkedOrgIds.get(i))));
            allotRecord[i] = orgAllot;
        }
        
        //更新组织
        DeleteServiceHelper.delete("eb_ocntrolrule_allotorg", new QFilter("controlrulemainid", "=", pkid).toArray());
        SaveServiceHelper.save(allotRecord);

        DynamicObjectCollection entityNameList = QueryServiceHelper.query("epm_entitymembertree", "name", new QFilter("id", "in", orgs).toArray());
        String showOrg = entityNameList.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
        if(StringUtils.isNotEmpty(showOrg) && showOrg.length() < 600){
            toUpdateMain.set("showorgrange", showOrg);
        }
        // The main record is deleted and the rebuilt one saved under the same id.
        DeleteServiceHelper.delete("eb_bgcontrolrulemain", new QFilter("id", "=", pkid).toArray());
        SaveServiceHelper.save(new DynamicObject[]{toUpdateMain});
        //把editEnd页面缓存 表示已经编辑完成可以关闭了
        this.getPageCache().put("editEnd", "true");

        String isbeyond = String.valueOf(this.getModel().getValue("isbeyond"));
        String cacheIsBeyond = this.getPageCache().get("cacheIsBeyond");
        // propertyChanged stores the opposite of each new isbeyond value, so the cache differs
        // from the current value whenever isbeyond was changed at all, even back again: toggling
        // false to true to false leaves cache "true" and value "false", so the specific log is
        // still written.
        if(cacheIsBeyond != null && !isbeyond.equals(cacheIsBeyond)){
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            String modelCode = model.getString("showNumber");
            DynamicObjectCollection mulquota = (DynamicObjectCollection)this.getModel().getValue("mulquota");
            List<String> accountNames = new ArrayList<>(mulquota.size());
            for (DynamicObject dynamicObject : mulquota) {
                DynamicObject fbasedataid = (DynamicObject) dynamicObject.get("fbasedataid");
                accountNames.add(String.valueOf(fbasedataid.get("name")));
            }
            // The list's toString gives a bracketed, comma-separated list of the account names for
            // the log text.
            String accountName = accountNames.toString();
            if("true".equals(isbeyond)){
                writeLog(ResManager.loadKDString("修改", "RuleControlAddNewPlugin_1",
                        "epm-eb-formplugin", new Object[0]),
                        ResManager.loadResFormat("体系编码：%1,科目名称：%2允许超预算修改成功",
                                "RuleControlAddNewPlugin_13",
                                "epm-eb-formplugin", new Object[]{modelCode,accountName}));
            }else if("false".equals(isbeyond)){
                writeLog(ResManager.loadKDString("修改", "RuleControlAddNewPlugin_1",
                        "epm-eb-formplugin", new Object[0]),
                        ResManager.loadResFormat("体系编码：%1,科目名称：%2不允许超预算修改成功",
                                "RuleControlAddNewPlugin_14",
                                "epm-eb-formplugin", new Object[]{modelCode,accountName}));
            }
        } else {
            // When isbeyond was not touched, a general modification entry naming the rule id is
            // logged.
            ILogService logService = ServiceFactory.getService(ILogService.class);
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
                    ResManager.loadKDString("修改", "RuleControlAddNewPlugin_1",
                            "epm-eb-formplugin", new Object[0])
                    , ResManager.loadResFormat("编号%1修改成功", "RuleControlAddNewPlugin_3",
                            "epm-eb-formplugin",new Object[]{pkid})
                    , AppMetadataCache.getAppInfo(getBizAppId()).getId()
                    , getBizEntityNumber());
            logService.addLog(logInfo);
        }

        return result;
    }

    /**
     * If the id is a view member, allotedorg gets its underlying member and allotedorgview the
     * view id, and the member id is returned; otherwise the id is used directly as allotedorg and
     * returned. Only the first loaded object is read.
     */
    private Long getOrgId(DynamicObject orgAllot, Long orgid){
        QFilter qFilter = new QFilter("id", "=", orgid);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_viewmember", qFilter.toArray());
        if(objectMap != null && objectMap.size() > 0){
            Long org = objectMap.values().toArray(new DynamicObject[0])[0].getLong("memberid");
            orgAllot.set("allotedorg",org);
            orgAllot.set("allotedorgview",String.valueOf(orgid));
            return org;
        }
        orgAllot.set("allotedorg",String.valueOf(orgid));
        return orgid;
    }

    public List<String> getOrgRangeIds(){
        String orgIdsStr = this.getPageCache().get("orgRangeIds");
        // A missing cache entry yields a new empty list.
        List<String> orgRangeIds = orgIdsStr == null? new ArrayList<>(DEFAULT_SIZE): (List<String>)ObjectSerialUtil.deSerializedBytes(orgIdsStr);
        return orgRangeIds;
    }


    /**
     * Creates a new rule with the same steps as editData, minus the deletes: a new main id,
     * conflict check, allotment rows, then the main record and a save log entry.
     */
    private List<String> saveData(){
        //保存主表
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        this.setModelData2DynamicObject(main,MAIN_FIELDS.split(","));

        Long mainId = DBServiceHelper.genGlobalLongId();
        main.set("id",mainId);
        main.set("model",getModelId());
        main.set( "creater", UserUtils.getUserId());
        main.set( "createdate", TimeServiceHelper.now());
        main.set( "modifier", UserUtils.getUserId());
        main.set( "modifydate", TimeServiceHelper.now());
        main.set("bussmodel",getBussModelId());

        DynamicObjectCollection accounts = (DynamicObjectCollection) this.getModel().getValue("mulquota");
        List<String> accountIds = new ArrayList<>(DEFAULT_SIZE);
        accounts.forEach(account ->{
            String id = account.getString("fbasedataid_id");
            accountIds.add(id);
        });
        DynamicObjectCollection accountNameList = QueryServiceHelper.query("epm_accountmembertree", "name",
                new QFilter("id", "in", IDUtils.toLongs(accountIds)).toArray());
        String showAccount = accountNameList.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
        if(StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600){
            main.set("showaccount", showAccount);
        }

        int accountSize = accountIds.size();
        for(int i = 0;i<accountSize;i++){
            DynamicObjectCollection childAccounts = main.getDynamicObjectCollection("accounts");
            DynamicObject rowAccount = new DynamicObject(childAccounts.getDynamicObjectType());
            rowAccount.set("id", DBServiceHelper.genGlobalLongId());
            rowAccount.set("account",accountIds.get(i));
            childAccounts.add(rowAccount);
        }

        DynamicObjectCollection childDefineds = main.getDynamicObjectCollection("dimentions");
        DynamicObject rowAccount = new DynamicObject(childDefineds.getDynamicObjectType());
        this.setModelData2DynamicObject(rowAccount,"userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7".split(","));
        childDefineds.add(rowAccount);


        List<String> checkedOrgIds = this.getOrgRangeIds();
        List<Long> longList = IDUtils.toLongs(checkedOrgIds);
        DynamicObjectCollection dyList = QueryServiceHelper.query("eb_viewmember", "memberid", QFBuilder.newQFilter().add("id","in", longList).toArray());
        List<Long> dimmemberid = dyList.stream().map(member -> member.getLong("memberid")).collect(Collectors.toList());
        dimmemberid.addAll(longList);
        // Unlike editData there is no self-exclusion, since the new rule has no allotment rows
        // yet.
        QFilter qFilter = new QFilter("allotedorg.id","in",dimmemberid);
        qFilter.or("allotedorgview.id","in",longList);
        List<String> result = this.checkBeforeSave(main, qFilter.toArray());
        if(!result.isEmpty()){
            return result;
        }

        //==================分配组织
        Set<Long> orgs = new HashSet<>(DEFAULT_SIZE);
        DynamicObject[] allotRecord = new DynamicObject[checkedOrgIds.size()];
        for(int i = 0; i<checkedOrgIds.size(); i++){
            DynamicObject orgAllot = BusinessDataServiceHelper.newDynamicObject("eb_ocntrolrule_allotorg");
            orgAllot.set("controlrulemainid",mainId);
            orgAllot.set("allottime",TimeServiceHelper.now());
            orgs.add(getOrgId(orgAllot, IDUtils.toLong(checkedOrgIds.get(i))));
            allotRecord[i] = orgAllot;
        }
        // Allotment rows are saved before the main record, both within the caller's transaction.
        SaveServiceHelper.save(allotRecord);

        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object illustrate = dataEntity.get("illustrate");
        main.set("illustrate",illustrate);

        DynamicObjectCollection entityNameList = QueryServiceHelper.query("epm_entitymembertree", "name", new QFilter("id", "in", orgs).toArray());
        String showOrg = entityNameList.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
        if(StringUtils.isNotEmpty(showOrg) && showOrg.length() < 600){
            main.set("showorgrange", showOrg);
        }
        SaveServiceHelper.save(new DynamicObject[]{main});

        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
                ResManager.loadKDString("保存", "RuleControlAddNewPlugin_4",
                        "epm-eb-formplugin", new Object[0])
                , ResManager.loadKDString("保存成功", "RuleControlAddNewPlugin_5",
                        "epm-eb-formplugin", new Object[0])
                ,AppMetadataCache.getAppInfo(getBizAppId()).getId()
                ,getBizEntityNumber());
        logService.addLog(logInfo);
        return result;
    }

    /**
     * Collects a conflict message for each organization allotted to an existing rule that shares
     * an account with the new rule and has a clashing dimension combination and validity range; an
     * empty list means no conflict.
     */
    private List<String> checkBeforeSave(DynamicObject mainObj, QFilter[] qfilters){
        List<String> errorList = new ArrayList<>(DEFAULT_SIZE);
        List<Map<String,String>> docs = ControlRuleHelper.getAllotorgList(qfilters);
        // No existing allotments for the selected organizations means nothing to compare.
        if(docs.size()== 0){
            return errorList;
        }
        // Allotment docs are grouped by rule id so each conflict can be reported once per
        // organization of the conflicting rule.
        Map<Long,List<Map<String,String>>> docOrgMap = new HashMap<>();
        for(Map<String,String> doc : docs){
            Long id = IDUtils.toLong(doc.get("controlrulemainid"));
            List<Map<String, String>> ids = docOrgMap.computeIfAbsent(id,k -> new ArrayList<>());
            ids.add(doc);
        }
        Set<Long> ids = docs.stream().map(item -> IDUtils.toLong(item.get("controlrulemainid"))).collect(Collectors.toSet());

        DynamicObjectCollection newAccounts = mainObj.getDynamicObjectCollection("accounts");
        DynamicObjectCollection newDims =mainObj.getDynamicObjectCollection("dimentions");
        Map<String,Date> newDateMap = Maps.newHashMapWithExpectedSize(2);
        newDateMap.put("effectiveDate", mainObj.getDate("effectivedate"));
        newDateMap.put("invaliddate", mainObj.getDate("invaliddate"));

        Map<String, Map<String,Date>> newDimStrMap =new HashMap<>(DEFAULT_SIZE);
        Map<String, Map<String ,DynamicObject>> newRuleMap =new HashMap<>(DEFAULT_SIZE);
        // The account id is read from account.id when present, otherwise from the raw account
        // value.
        for(DynamicObject newAccount : newAccounts){
            String temp = newAccount.getString("account.id")==null?
                    (newAccount.getString("account")):(newAccount.getString("account.id"));
            ControlRuleHelper.transToStr(temp+"-",newDims).forEach(p -> newDimStrMap.put(p,newDateMap));

            // newRuleMap holds, per account id, each dimension string of the new rule (without the
            // account prefix) pointing to the new main object, which supplies the dates compared
            // later.
            newRuleMap.putIfAbsent(temp,new HashMap<>(DEFAULT_SIZE));
            Map<String,DynamicObject> subNewRuleMap =newRuleMap.get(temp);
            ControlRuleHelper.transToStr("",mainObj.getDynamicObjectCollection("dimentions")).forEach(p -> subNewRuleMap.put(p,mainObj));
        }

        Map<String ,Map<String,Date>> oldDimStrMap =new HashMap<>(DEFAULT_SIZE);
        DynamicObject mainTemplate = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        // Loads the full existing rules for every rule id found among the allotments.
        DynamicObject[] oldMainObjs = BusinessDataServiceHelper.load(ids.toArray(), mainTemplate.getDataEntityType());
        //收集已有规则的科目维度组合
        for( DynamicObject oldMainObj : oldMainObjs){
            Map<String, Date> dateMap = Maps.newHashMapWithExpectedSize(2);
            dateMap.put("effectiveDate", oldMainObj.getDate("effectivedate"));
            dateMap.put("invaliddate", oldMainObj.getDate("invaliddate"));
            DynamicObjectCollection accounts = oldMainObj.getDynamicObjectCollection("accounts");
            for(DynamicObject account : accounts){
                long temp = account.getString("account.id")==null?
                        (account.getLong("account")):(account.getLong("account.id"));
                ControlRuleHelper.transToStr(temp+"-",oldMainObj.getDynamicObjectCollection("dimentions")).forEach(p -> oldDimStrMap.put(p,dateMap));
            }
        }

        Set<String> newStrDims = newDimStrMap.keySet();
        newStrDims.retainAll(oldDimStrMap.keySet());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // For each existing rule and each of its accounts, only accounts that the new rule also
        // contains are compared.
        for(DynamicObject main : oldMainObjs){
            List<Map<String, String>> oldDocs =docOrgMap.get(main.getLong("id"));
            DynamicObjectCollection accounts = main.getDynamicObjectCollection("accounts");
            List<String> dimensions = ControlRuleHelper.transToStr("", main.getDynamicObjectCollection("dimentions"));

            for(DynamicObject account : accounts){
                String tempAccountId = account.getString("account.id")==null?
                        (account.getString("account")):(account.getString("account.id"));
                Map<String ,DynamicObject> subNewRuleMap  =newRuleMap.get(tempAccountId);
                if(subNewRuleMap == null || subNewRuleMap.isEmpty()){
                    continue;
                }
                //校验维度组合及有效期是否冲突
                for(String dimension : dimensions){
                    // Each existing dimension string is compared with each new one; a pair is a
                    // candidate when the strings are equal, when neither holds a userdefined
                    // member, or when both hold different userdefined members from different
                    // dimensions. A pair where only one side holds a userdefined member is never
                    // flagged.
                    for(Map.Entry<String ,DynamicObject > entry : subNewRuleMap.entrySet()){
                        boolean isOver= false;
                        if ((dimension.equals(entry.getKey()) || (!ControlRuleHelper.containUserdefined(dimension) && !ControlRuleHelper.containUserdefined(entry.getKey())))
                            || ((!dimension.equals(entry.getKey())) && (ControlRuleHelper.containUserdefined(dimension)) && (ControlRuleHelper.containUserdefined(entry.getKey())) && !ControlRuleHelper.getUserdefinedDim(dimension).equals(ControlRuleHelper.getUserdefinedDim(entry.getKey())))) {
                            // A candidate becomes a conflict only when
                            // ControlRuleHelper.dateOverlap reports true for the two rules'
                            // validity dates.
                            if (ControlRuleHelper.dateOverlap(dimension, sdf, entry.getValue().getDate("effectiveDate"), entry.getValue().getDate("invaliddate"), main.getDate("effectiveDate"), main.getDate("invaliddate"))) {
                                isOver = true;
                            }
                        }
                        if(isOver){
                            // One message per organization of the existing rule; the text is
                            // chosen by whether the strings are equal, whether the existing one
                            // holds userdefined members, or neither.
                            for (Map<String, String> doc : oldDocs) {
                                if(dimension.equals(entry.getKey())){
                                    errorList.add(ResManager.loadResFormat( "组织：%1，科目：%2,已分配相同科目和自定义维度的成员组合的控制方式，请检查。", "RuleControlListPlugin_68",
                                            "epm-eb-formplugin", new Object[]{doc.get("orgName"),account.getString("account.name")}));
                                } else if(ControlRuleHelper.containUserdefined(dimension)){
                                    errorList.add(ResManager.loadResFormat( "组织：%1，科目：%2,已分配相同科目和不同自定义维度的成员组合的控制方式，请检查。", "RuleControlListPlugin_67",
                                            "epm-eb-formplugin", new Object[]{doc.get("orgName"),account.getString("account.name")}));
                                } else {
                                    errorList.add(ResManager.loadResFormat( "组织：%1，科目：%2,已分配不带自定义维度成员的控制方式，请检查。", "RuleControlListPlugin_66",
                                            "epm-eb-formplugin", new Object[]{doc.get("orgName"),account.getString("account.name")}));
                                }
                            }
                        }
                    }
                }
            }
        }

        return errorList;

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Clearing the organization text to an empty string also drops the cached selected ids.
        if(key.equals("orgrange")){
            if("".equals(e.getChangeSet()[0].getNewValue())){
                getPageCache().put("orgRangeIds",null);
            }
        } else if(key.equals("periodclassify")){
            String newVal =String.valueOf(e.getChangeSet()[0].getNewValue());
            // Changing the control period rebuilds the control-type items and clears the chosen
            // control type.
            this.setControlType(newVal,true);
        } else if("effectivedate".equals(key)){
            // Any change of the effective date clears the invalid date.
            this.updateValueForNull(Collections.singletonList("invaliddate"));
        } else if("invaliddate".equals(key)){
            this.checkDate();
        } else if("bussmodel".equals(key)){
            //切换业务模型，清空组织范围
            this.getModel().setValue("orgrange",null);
            //获取维度
            this.setDefVisable(getModelId(),true);
        } else if("isbeyond".equals(key)){
            String isbeyond = String.valueOf(this.getModel().getValue("isbeyond"));
            // Stores the opposite of the new value; editData compares against it to tell whether
            // isbeyond was changed.
            if("true".equals(isbeyond)){
                this.getPageCache().put("cacheIsBeyond", "false");
            } else {
                this.getPageCache().put("cacheIsBeyond", "true");
            }
        }
    }

    /**
     * An invalid date without an effective date is rejected, as is an invalid date earlier than
     * the effective date; in both cases a tip is shown and the invalid date is cleared. Equal
     * dates pass.
     */
    private void checkDate() {
        Object effObj = this.getModel().getValue("effectivedate");
        Object invObj = this.getModel().getValue("invaliddate");
        if(invObj!=null && effObj ==null){
            this.getView().showTipNotification(ResManager.loadKDString("请设置生效日期。", "ControlVersionEditPlugin_5",
                    "epm-eb-formplugin", new Object[0]));
            this.updateValueForNull(Collections.singletonList("invaliddate"));
        } else {
            Object invaobj = this.getModel().getValue("invaliddate");
            if(invaobj!=null && ((Date)invaobj).before((Date)effObj)){
                this.getView().showTipNotification(ResManager.loadKDString("失效日期必须大于生效日期。","ControlVersionEditPlugin_6",
                        "epm-eb-formplugin", new Object[0]));
                this.updateValueForNull(Collections.singletonList("invaliddate"));
            }
        }
    }

    /**
     * Clears each field inside the model's beginInit/endInit bracket and refreshes each one's view
     * explicitly.
     */
    private void updateValueForNull(List<String> keys) {
        this.getModel().beginInit();
        for (String key : keys) {
            this.getModel().setValue(key, null);
            this.getView().updateView(key);
        }
        this.getModel().endInit();
    }

    /**
     * Copies each form value into the object; for a userdefinedN key it also writes
     * userdefineddimidN with the dimension id mapped to that field, or 0 when none is mapped.
     * Example: userdefined2 mapped to dimension 700 gives userdefineddimid2 = 700; an unmapped
     * userdefined5 gives 0, which backfillData2Page skips.
     */
    private void setModelData2DynamicObject(DynamicObject dataObj,String ... keys){
        String serialized = this.getPageCache().get("difineDimIds");
        Map<String, Long> difineDimIds = new HashMap<>(10);
        if (StringUtils.isNotBlank(serialized)) {
            difineDimIds = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serialized);
        }

        IDataModel model =this.getModel();
        for(String key : keys){
            dataObj.set(key,model.getValue(key));
            if(key.startsWith("userdefined")) {
                Long id = IDUtils.toLong(difineDimIds.get(key));
                if (id == null) {
                    id = 0L;
                }
                String replace = key.replace("userdefined", "userdefineddimid");
                dataObj.set(replace, id);//用户自定义控件ID
            }
        }

    }



    /**
     * 初始化自定义维度 对照关系
     */
    public void initDefineF7(){
        // On the first request nothing is cached yet, so no controls are registered until
        // afterCreateNewData has run.
        String userdefinedStr = this.getPageCache().get("userdefinedMap");
        if(!StringUtils.isEmpty(userdefinedStr)){
            Map<String,String> userdefinedMap=(Map<String,String>)  ObjectSerialUtil.deSerializedBytes(userdefinedStr);
            List<String> difineF7 = Lists.newArrayList(userdefinedMap.values());
            this.initSingleMemberF7(difineF7,SingleF7TypeEnum.LEAF);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String key = e.getActionId();
        switch (key){
            // Returned accounts are reloaded and only leaf accounts are kept, so a selected parent
            // account is dropped from the value.
            case "mulquota":
                Map<String, Object> resultMap = (Map)e.getReturnData();
                if(resultMap != null && resultMap.size() > 0){
                    DynamicObject[] dynamicObjects = (DynamicObject[])resultMap.get("selectRows");
                    // A result without selectRows leaves the account value unchanged.
                    if(dynamicObjects == null) {
                        break;
                    }
                    List<Long> accountIds = new ArrayList<>(dynamicObjects.length);
                    for (DynamicObject account: dynamicObjects) {
                        accountIds.add(account.getLong("id"));
                    }
                    QFilter qIds = new QFilter("id", "in", accountIds);
                    String selectField = "id,isleaf,parent";
                    DynamicObject[] docs = BusinessDataServiceHelper.load("epm_accountmembertree",selectField, new QFilter[]{qIds});
                    List<DynamicObject> accounts = new ArrayList<>(DEFAULT_SIZE);
                    for(DynamicObject doc : docs){
                        boolean isleaf = doc.getBoolean("isleaf");
                        if(isleaf){
                            accounts.add(doc);
                        }

                    }
                    DynamicObject[] arr = accounts.toArray(new DynamicObject[accounts.size()]);
                    List<Object> collect = Stream.of(arr).map(v -> v.getPkValue()).collect(Collectors.toList());
                    this.getModel().setValue(key, collect.toArray());
                }
                break;
            // The organization allotment form returns a map of id to display text; null means it
            // was closed without a result.
            case "orgrange":
                Map<String, String> chooseOrgIds = (Map<String, String>)e.getReturnData();
                if(chooseOrgIds != null){
                    writebackOrg(chooseOrgIds);
                }
                break;
        }
    }

    private void writebackOrg(final Map<String, String> params){
        // Each display text is split on newline characters and its second part is taken as the
        // name; the names are shown joined by commas and the map keys are cached as the selected
        // ids.
        String rangeStr = params.values().stream().map(text -> StringUtils.split(text, "\n\n")[1]).collect(Collectors.joining(","));
        this.getModel().setValue("orgrange",rangeStr);
        List<String> chooseOrgIds = params.keySet().stream().collect(Collectors.toList());
        this.getPageCache().put("orgRangeIds", ObjectSerialUtil.toByteSerialized(chooseOrgIds));
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            // Save and "save and new" share one path and differ only in the message returned to
            // the parent.
            case "bar_save":
            case "bar_addnew":
                saveOrEdit( key);
                break;
            case "orgrange":
                // For BGMD and BG models the organization form opens only once a business model is
                // chosen; otherwise an error is raised.
                if(!(CommonUtils.isBgmdModel(getModelId())  || ModelUtil.isBGModel(getModelId())) || !IDUtils.isEmptyLong(getBussModelId())) {
                    showOrgAllotForm(key, "Entity");
                }else {
                    throw new KDBizException(ResManager.loadKDString("请先选择业务模型",
                            "AddDimmaterule_10", "epm-eb-formplugin", new Object[0]));
                }
                break;
        }

    }

    /**
     * Validates the coefficient, then creates or updates the rule in one transaction; a conflict
     * list is shown and the form stays open, any exception rolls back and is rethrown, and success
     * refreshes the snapshot, returns a message to the parent and closes.
     */
    private void saveOrEdit( String key) {
        if(!this.checkData()){
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“柔性系数”。", "RuleControlAddNewPlugin_9",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Edit mode returns editSuccess, add mode addSuccess, and "save and new" overrides either
        // with newAgain.
        String retMsg = "edit".equals(this.getPageCache().get("pageState"))?"editSuccess":"addSuccess";
        retMsg = "bar_addnew".equals(key)?"newAgain":retMsg;
        try(TXHandle th = TX.required()){
            try {
                if("edit".equals(this.getPageCache().get("pageState"))){
                    List<String> result = this.editData();
                    if (!result.isEmpty()) {
                        CommonServiceHelper.showErrorInfoForm(this.getView(), result, ResManager.loadKDString("规则冲突列表", "RuleControlAddNewPlugin_10",
                                "epm-eb-formplugin", new Object[0]));
                        // Returning here skips the close below; no write has happened because the
                        // conflict check runs first.
                        return;
                    }
                } else {
                    //数据保存
                    List<String> result = this.saveData();
                    if(!result.isEmpty()){
                        CommonServiceHelper.showErrorInfoForm(this.getView(), result, ResManager.loadKDString("规则冲突列表", "RuleControlAddNewPlugin_10",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                }
                // Refreshing the snapshot makes checkDataChanged report no change, so the close
                // below is not held up in add mode, where editEnd is never set.
                this.cacheOldData();
                this.getView().returnDataToParent(retMsg);
            }catch(Exception e){
                th.markRollback();
                log.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The business model list is filtered to the current model on top of any filters already
        // on the control.
        if ("bussmodel".equals(((BasedataEdit) event.getSource()).getKey())) {
            ListShowParameter showParameter = event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("bussmodel")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(DEFAULT_SIZE);
            }
            qFilterList.add(new QFilter("model","=",getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else {
            Long modelId = getModelId();
            Long busModelId = getBussModelId();
            BasedataEdit basedataEdit = (BasedataEdit) event.getSource();
            String currentDimNumber = getCurrentDimNumber(basedataEdit.getKey());
            // Other fields open a single-dimension member F7 for the dimension resolved from the
            // control key.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, currentDimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(busModelId);
            // The account field is limited to the business model's datasets, is multi-select and
            // cannot select the root.
            if (SysDimensionEnum.Account.getNumber().equals(currentDimNumber)) {
                f7Param.setDatasetIds(BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId()));
                f7Param.setCanSelectRoot(false);
                f7Param.setMultiSelect(true);
            }
            // BGMD and BG models require a business model and restrict the F7 to that business
            // model's view of the dimension.
            if(CommonUtils.isBgmdModel(getModelId()) || ModelUtil.isBGModel(getModelId())) {
                //业务模型不为空
                if (busModelId == 0){
                    throw new KDBizException(ResManager.loadKDString("请先选择业务模型", "RuleControlAddNewPlugin_12",
                            "epm-eb-formplugin", new Object[0]));
                }
                Long viewId = BusinessModelServiceHelper.getInstance().getViewId(busModelId,currentDimNumber,getModelId());
                f7Param.setViewId(viewId);
            }
            NewF7Utils.openF7(event, f7Param);
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {

        // Reverse lookup in the number-to-key map: the dimension whose mapped key equals the
        // control key is returned.
        Map<String, String> customDimKeyNum = getCustomDimKeyNum();
        if(customDimKeyNum != null && customDimKeyNum.containsValue(controlKey)){
            for (Map.Entry<String, String> keyNum : customDimKeyNum.entrySet()) {
                //自定义维度key和控件的key是相同的
                if(keyNum.getValue().equals(controlKey)){
                    return keyNum.getKey();
                }
            }
        }
        // The account field resolves to the Account system dimension; any other unmapped key gives
        // null.
        if ("mulquota".equals(controlKey)) {
            return SysDimensionEnum.Account.getNumber();
        }
        return null;
    }

    /**
     * Decoded once per plugin instance from "userdefinedMap"; null while that entry is absent.
     */
    public Map<String, String> getCustomDimKeyNum(){
        if(customDimKeyNums == null){
            String userdefinedStr = this.getPageCache().get("userdefinedMap");
            if(userdefinedStr != null){
                customDimKeyNums =(Map<String,String>)ObjectSerialUtil.deSerializedBytes(userdefinedStr);
            }
        }
        return customDimKeyNums;
    }

    /**
     * 解决自定义维度F7 不走 beforeF7Select 问题
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Custom userdefined keys get a freshly built BasedataEdit with this plugin as F7
        // listener, so their F7 opens through beforeF7Select.
        super.onGetControl(e);
        String f7Key = e.getKey();
        String userdefinedStr = this.getPageCache().get("userdefinedMap");
        if(!StringUtils.isEmpty(userdefinedStr)){
            Map<String,String> userdefinedMap=(Map<String,String>)  ObjectSerialUtil.deSerializedBytes(userdefinedStr);
            List<String> difineF7 = Lists.newArrayList(userdefinedMap.values());
            if(difineF7.contains(f7Key)) {
                BasedataEdit basedataEdit = newBaseDataEdit(this.getView(), f7Key);
                basedataEdit.addBeforeF7SelectListener(this);
                e.setControl(basedataEdit);
            }
        }
    }

    /**
     * Builds a base-data control shown by name and registers it in the view's control index.
     */
    private BasedataEdit newBaseDataEdit(IFormView view, String key) {
        BasedataEdit basedataEdit = new BasedataEdit();
        basedataEdit.setKey(key);
        basedataEdit.setView(view);
        basedataEdit.setDisplayProp("name");
        view.createControlIndex(Lists.newArrayList(basedataEdit));
        return basedataEdit;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The form works on a clone of the original entity type; a failed clone is rethrown
            // unchecked.
            e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 显示组织分配界面
     * @param key
     * @param number
     */
    private void showOrgAllotForm(final String key, final String number) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("eb_ruleallotorg");
        // The model id is re-cached before being passed, so the popup always gets the current
        // value.
        this.getPageCache().put("KEY_MODEL_ID",String.valueOf(getModelId()));
        para.setCustomParam("modelID", this.getPageCache().get("KEY_MODEL_ID"));
        Long bussModelId = getBussModelId();
        // With a business model chosen, the popup is limited to that business model's Entity view.
        if(IDUtils.isNotEmptyLong(bussModelId)) {
            Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bussModelId, false);
            para.setCustomParam("viewId", viewIds.get("Entity"));
        }

        List<String> orgRangeIds = this.getOrgRangeIds();
        // The current selection is passed so the popup opens with it checked; the callback action
        // id is the clicked key, handled in closedCallBack.
        para.setCustomParam("orgIds",orgRangeIds);
        para.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * 根据控制周期（年、季、月）设置对应的控制类型
     */
    public void setControlType(String periodclassify , boolean needNull){
        ComboEdit combo = this.getControl("controltype");
        List<ComboItem> items = null;
        // Each period code yields its own list of allowed control types; any other code leaves
        // items null.
        switch (periodclassify){
            case "1":
                items = ControlRuleHelper.createControlTypeList(new ArrayList<>(DEFAULT_SIZE));
                break;
            case "2":
                items = ControlRuleHelper.createControlTypeList(Arrays.asList("1","4"));
                break;
            case "3":
                items = ControlRuleHelper.createControlTypeList(Arrays.asList("1","4","2","5"));
                break;
        }
        combo.setComboItems(items);
        // True when the user changed the period, so a control type from the old list cannot
        // remain.
        if(needNull){
            this.getModel().setValue("controltype",null);
        }
    }

    /**
     * 缓存原有数据用于判断离开页面是否修改过数据
     */
    public void cacheOldData(){
        IDataModel model =this.getModel();
        IPageCache pageCache = this.getPageCache();
        pageCache.put("oldperiodclassify", String.valueOf(model.getValue("periodclassify")));
        pageCache.put("oldcontroltype",String.valueOf(model.getValue("controltype")));
        pageCache.put("oldcoefficient",String.valueOf(model.getValue("coefficient")));
        pageCache.put("oldisbeyond",String.valueOf(model.getValue("isbeyond")));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Dates are cached as yyyy-MM-dd strings, the form checkDataChanged compares them in; an
        // empty date writes no entry.
        if(model.getValue("effectivedate")!=null){
            pageCache.put("oldeffectivedate", sdf.format(model.getValue("effectivedate")));
        }
        if(model.getValue("invaliddate")!=null) {
            pageCache.put("oldinvaliddate", sdf.format(model.getValue("invaliddate")));
        }

        // Member ids of userdefined1..7 are cached as "olduserdefinedN"; empty fields write no
        // entry.
        for(int i = 1; i< 8;i++){
            String param = "userdefined"+i;
            Object value = model.getValue(param);
            if(value != null){
                pageCache.put("old"+param,((DynamicObject)value).getString("id"));
            }
        }

        DynamicObjectCollection accounts = (DynamicObjectCollection) model.getValue("mulquota");
        List<String> accountIds = new ArrayList<>(DEFAULT_SIZE);
        for(DynamicObject account : accounts){
            String id = account.getString("fbasedataid_id");
            accountIds.add(id);
        }
        pageCache.put("oldAccountIds",ObjectSerialUtil.toByteSerialized(accountIds));
        this.getPageCache().put("oldorgRangeIds",ObjectSerialUtil.toByteSerialized(getOrgRangeIds()));
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String isClose = this.getPageCache().get("isClose");
        // The prompt is skipped after a completed edit or after the user has already confirmed
        // closing.
        if(!"true".equals(this.getPageCache().get("editEnd")) && isClose ==null ){
            if(this.checkDataChanged()){
                this.getView().showConfirm(ResManager.loadKDString("数据已改变且未保存，是否退出？", "RuleControlAddNewPlugin_11",
                        "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("isClose"));
                // Closing is cancelled here; confirmCallBack closes the form again once the user
                // agrees.
                e.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionKey = messageBoxClosedEvent.getCallBackId();
        String okCancle = messageBoxClosedEvent.getResultValue();
        // Setting isClose first lets the following close pass through beforeClosed.
        if(actionKey.equals("isClose") && okCancle.equals(MessageBoxResult.Yes.name())){
            this.getPageCache().put("isClose","true");
            this.getView().close();
        }

    }

    public boolean checkDataChanged(){
        IPageCache pageCache = this.getPageCache();
        IDataModel model =this.getModel();
        Object oldVal = pageCache.get("oldAccountIds");
        // Accounts are compared by count and then by membership. Example: old [1, 2] and new [2,
        // 3] have equal size, but removing the new ids from the old leaves [1], so the data counts
        // as changed.
        List<String> oldAccountIds = oldVal==null?new ArrayList<>(DEFAULT_SIZE):(List<String>) ObjectSerialUtil.deSerializedBytes(String.valueOf(oldVal));
        Object newVal = model.getValue("mulquota");
        DynamicObjectCollection accounts = newVal == null ? new DynamicObjectCollection() : (DynamicObjectCollection) newVal;
        List<String> newAccountIds = new ArrayList<>(DEFAULT_SIZE);
        for(DynamicObject account : accounts){
            String id = account.getString("fbasedataid_id");
            newAccountIds.add(id);
        }
        if(oldAccountIds.size() != newAccountIds.size()){
            return true;
        } else {
            oldAccountIds.removeAll(newAccountIds);
            if(oldAccountIds.size()!=0){
                return true;
            }
        }
        String[] params = MAIN_FIELDS.split(",");
        for(String param : params){
            oldVal = pageCache.get("old"+param);
            newVal = model.getValue(param);
            // When both values exist and differ as strings, a date counts as changed only if its
            // yyyy-MM-dd form differs from the cached string; a value present on one side only
            // counts as changed.
            if (newVal != null && oldVal != null) {
                if (!String.valueOf(newVal).equals(String.valueOf(oldVal))) {
                    if((newVal) instanceof Date){
                        if(!String.valueOf(oldVal).equals(new SimpleDateFormat("yyyy-MM-dd").format(newVal))){
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            } else if ((newVal != null && oldVal == null) || (newVal == null && oldVal != null)) {
                return true;
            }
        }

        // Custom member fields are compared by member id with the same presence rules.
        for(int i=1; i<=7;i++){
            oldVal = pageCache.get("olduserdefined"+i);
            newVal = model.getValue("userdefined"+i);
            if(newVal != null){
                newVal = ((DynamicObject)newVal).getString("id");
            }
            if (newVal != null && oldVal != null) {
                if (!String.valueOf(newVal).equals(String.valueOf(oldVal))) {
                    return true;
                }
            } else if ((newVal != null && oldVal == null) || (newVal == null && oldVal != null)) {
                return true;
            }
        }

        // The organization selection is compared like the accounts, by count and then membership.
        oldVal = pageCache.get("oldorgRangeIds");
        List<String> oldOrgIds = oldVal==null? new ArrayList<>(DEFAULT_SIZE) : (List<String>) ObjectSerialUtil.deSerializedBytes(String.valueOf(oldVal));
        List<String> newOrgIds = this.getOrgRangeIds();
        if(oldOrgIds.size() != newOrgIds.size()){
            return true;
        } else {
            oldOrgIds.removeAll(newOrgIds);
            if(oldOrgIds.size()!=0){
                return true;
            }
        }
        return false;
    }

    @Override
    public Long getModelId() {
        // Uses the cached model id first, then the model field, and 0 when neither is set.
        Long modelId = 0L;
        String _modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (_modelId != null){
            modelId = Long.valueOf(_modelId);
        }
        else {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL_KEY);
            if(model != null){
                modelId = model.getLong("id");
            }
        }
        return modelId;
    }

    /**
     * 设置业务模型的可见性
     */
    private void setDTAndATVisible(){

        DynamicObject modelObj = (DynamicObject) this.getModel().getValue("model");
        if(modelObj == null){
            return;
        }
        Long modelid = modelObj.getLong("id");
        DynamicObject model = ModelUtils.getModel(modelid);
        // 按体系类型区分显示
        String reportType = model.getString("reporttype");
        // BGMD models show the business model field; EB models take the control period from the
        // model's detailed period, narrow the control types to it and hide the business model
        // field, as do all other types.
        if (ApplicationTypeEnum.isBGMD(reportType)) {
            this.getView().setVisible(Boolean.TRUE, "bussmodel");
        } else  if (ApplicationTypeEnum.isEB(reportType)) {
            String periodclassify = ModelUtils.getDetailedPeriod(modelid);
            this.getModel().setValue("periodclassify",periodclassify);
            this.setControlType(periodclassify,false);
            this.getView().setVisible(Boolean.FALSE, "bussmodel");
        } else {
            this.getView().setVisible(Boolean.FALSE, "bussmodel");
        }
        // 控制周期不能修改
        this.getView().setEnable(false, "periodclassify");


    }

    /**
     * Returns 0 when no business model is chosen; callers treat 0 as "not chosen".
     */
    private Long getBussModelId(){
        Object bussmodel = this.getModel().getValue("bussmodel");
        if(bussmodel != null){
            return ((DynamicObject)bussmodel).getLong("id");
        }
        return 0L;
    }

    public String getBizCtrlRangeKey() {
        return "bussmodel";
    }

}
