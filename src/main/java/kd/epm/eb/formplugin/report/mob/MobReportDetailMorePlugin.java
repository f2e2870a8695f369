/*
 * Runs a mobile pop-up form where the user picks column options, an amount unit and one member per
 * page dimension, then hands the choice back to the opening view. The opener passes a serialized
 * MobMoreItemEntry as the custom parameter entityJson and, optionally, an earlier
 * MobMoreSelectEntry as select. getEntityType registers dynamic properties, loadCustomControlMetas
 * and beforeBindData add field layouts, and onGetControl supplies runtime edit controls.
 * afterCreateNewData seeds values, propertyChanged checks them and caches each chosen member
 * number under the lowercase dimension number, and click reads that page cache to build the
 * result.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Also acts as the F7 selection listener for every dimension BasedataEdit that onGetControl
 * creates.
 */
public class MobReportDetailMorePlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener {

    /**
     * These keys name the dynamic property, the field layout and the runtime control of the same
     * field, so registDynamicProps, createDynamicPanel and onGetControl must all use them
     * unchanged.
     */
    private static String COL_AP = "colap";
    private static String UNIT_AP = "unitap";
    private static String BTN_OK = "btn_ok";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button gets a click listener, so click handles the check-and-return step for
        // that button alone.
        this.addClickListeners(new String[]{BTN_OK});
    }


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is cast to MobileFormShowParameter, so this plugin expects to be opened
        // as a mobile form.
        MobileFormShowParameter baseShowParameter = (MobileFormShowParameter) e.getSource();
        if (baseShowParameter.getCustomParam("entityJson") != null) {
            // 缓存参数
            cacheMobMoreItemEntry((String) baseShowParameter.getCustomParam("entityJson"));
            if(baseShowParameter.getCustomParam("select") != null){
                cacheMobMoreSelectEntry((String) baseShowParameter.getCustomParam("select"));
            }
            MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
            if (mobMoreItemEntry != null) {
               // Only the items of the built layout are attached, under the existing container id
               // flexpanelap: column option, amount unit, then one field per page dimension found
               // in the model cache.
               FlexPanelAp dynamicPanel = createDynamicPanel(mobMoreItemEntry);
                Map<String, Object> mapEntry = new HashMap<>();
                mapEntry.put("id", "flexpanelap");
                mapEntry.put("items", dynamicPanel.createControl().get("items"));
                e.getItems().add(mapEntry);
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both fields are mandatory, and the method stops with an error before resolving any
        // dimension if either is null.
        Object colValue = this.getModel().getValue(COL_AP);
        if(colValue == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("列选项不能为空", "MobRptDetailMorePlugin_2", "epm-eb-formplugin"));
            return;
        }
        Object unitValue = this.getModel().getValue(UNIT_AP);
        if(unitValue == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("金额单位不能为空", "MobRptDetailMorePlugin_3", "epm-eb-formplugin"));
            return;
        }
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        // The model cache resolves each page dimension number to its display name for the error
        // text and to its canonical number, which becomes the map key.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(mobMoreItemEntry.getModelId());
        Map<String /*维度编码*/,String /*维度成员编码*/> dimMemberMap = new HashMap<>(16);
        for (String pageDimNumber : mobMoreItemEntry.getPageDimNumbers()) {
            Dimension dimension = orCreate.getDimension(pageDimNumber);
            // The member number comes from the page cache, not from the model. Only
            // afterCreateNewData and propertyChanged write it, so a dimension whose value was
            // never accepted there blocks the return.
            String s = this.getPageCache().get(pageDimNumber.toLowerCase());
            if(StringUtils.isEmpty(s)){
              this.getView().showErrorNotification(ResManager.loadResFormat("维度%1不能为空","MobRptDetailMorePlugin_4", "epm-eb-formplugin",new Object[]{dimension.getName()}));
              return;
            }
            dimMemberMap.put(dimension.getNumber(),s);
        }
        MobMoreSelectEntry mobMoreSelectEntry = new MobMoreSelectEntry();
        // The value is a comma-separated list of column indexes; afterCreateNewData writes it with
        // a leading comma, e.g. ",0,1", so the empty first piece is skipped, giving [0, 1].
        String[] split = colValue.toString().split(",");
        List<String> colItem = new ArrayList<>(split.length);
        for (String s : split) {
            if(StringUtils.isNotEmpty(s))
                colItem.add(s);
        }
        mobMoreSelectEntry.setColItem(colItem);
        mobMoreSelectEntry.setUnitName(String.valueOf(unitValue));
        mobMoreSelectEntry.setDimMemberMap(dimMemberMap);
        // The parent view receives the selection object before this view is closed.
        this.getView().returnDataToParent(mobMoreSelectEntry);
        this.getView().close();

    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        if(mobMoreItemEntry != null){
            // The same layout is built again because the runtime view needs control instances:
            // buildRuntimeControl creates them, they are appended to the flexpanelap container,
            // and createControlIndex registers them so later lookups by key find them.
            FlexPanelAp dynamicPanel = createDynamicPanel(mobMoreItemEntry);
            Container myFldPanel = (Container)this.getView().getControl("flexpanelap");
            myFldPanel.getItems().addAll(dynamicPanel.buildRuntimeControl().getItems());
            getView().createControlIndex(myFldPanel.getItems());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The earlier selection is read first; the values it sets near the end of this method
        // overwrite the defaults set before it.
        MobMoreSelectEntry selectEntry = getSelectEntry();
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        if(mobMoreItemEntry != null) {
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(mobMoreItemEntry.getModelId());
            for (String pageDimNumber :  mobMoreItemEntry.getPageDimNumbers()) {
                // Data type and version take their ids from the item entry and are disabled so the
                // user cannot change them, while budget period and entity are preset but stay
                // editable.
                if(pageDimNumber.equals(SysDimensionEnum.DataType.getNumber())) {
                    this.getModel().setValue(pageDimNumber.toLowerCase(), mobMoreItemEntry.getDataTypeId());
                    this.getView().setEnable(false,new String[]{pageDimNumber.toLowerCase()});
                    this.getView().updateView(pageDimNumber.toLowerCase());
                    // After setValue the base data property holds the loaded member, and its
                    // number is cached so click can return it even if the user never touches this
                    // field.
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                    getPageCache().put(pageDimNumber.toLowerCase(),dyn.getString("number"));
                }else if(pageDimNumber.equals(SysDimensionEnum.Version.getNumber())) {
                    this.getModel().setValue(pageDimNumber.toLowerCase(), mobMoreItemEntry.getVersionId());
                    this.getView().setEnable(false,new String[]{pageDimNumber.toLowerCase()});
                    this.getView().updateView(pageDimNumber.toLowerCase());
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                    getPageCache().put(pageDimNumber.toLowerCase(),dyn.getString("number"));
                }else if(pageDimNumber.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    this.getModel().setValue(pageDimNumber.toLowerCase(),mobMoreItemEntry.getPeriodId());
                    this.getView().updateView(pageDimNumber.toLowerCase());
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                    getPageCache().put(pageDimNumber.toLowerCase(),dyn.getString("number"));
                }else if(pageDimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                    this.getModel().setValue(pageDimNumber.toLowerCase(),mobMoreItemEntry.getOrgId());
                    this.getView().updateView(pageDimNumber.toLowerCase());
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                    getPageCache().put(pageDimNumber.toLowerCase(),dyn.getString("number"));
                }else {
                    // Other dimensions are preset only when the default member map holds a
                    // non-zero id. Otherwise the field stays empty and nothing is cached, so click
                    // refuses until the user picks a member.
                    Long defaultMemberid = mobMoreItemEntry.getDefaultMemberMap().get(pageDimNumber);
                    if(defaultMemberid != null && defaultMemberid != 0 ){
                        this.getModel().setValue(pageDimNumber.toLowerCase(), defaultMemberid);
                        DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                        getPageCache().put(pageDimNumber.toLowerCase(),dyn.getString("number"));
                    }
                }
            }
            if(StringUtils.isNotEmpty(mobMoreItemEntry.getDefaultUnit())){
                this.getModel().setValue(UNIT_AP,mobMoreItemEntry.getDefaultUnit());
                this.getView().updateView(UNIT_AP);
            }
            //默认设置列选项的前两个
            if(mobMoreItemEntry.getColNames() != null && mobMoreItemEntry.getColNames().size() > 0) {
                int size = mobMoreItemEntry.getColNames().size();
                if(size > 2){
                    size = 2;
                }
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < size ; i++) {
                    stringBuilder.append(",").append(i);
                }
                this.getModel().setValue(COL_AP,stringBuilder.toString());
                this.getView().updateView(COL_AP);
            }
            if(selectEntry != null) {
                // Keys are dimension numbers and values member numbers; getMember turns each back
                // into the id the base data field stores, and the code expects that member to
                // exist in the model cache.
                for (Map.Entry<String, String> stringStringEntry : selectEntry.getDimMemberMap().entrySet()) {
                    Member member = orCreate.getMember(stringStringEntry.getKey(),stringStringEntry.getValue());
                    this.getModel().setValue(stringStringEntry.getKey().toLowerCase(),member.getId());
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(stringStringEntry.getKey());
                    getPageCache().put(stringStringEntry.getKey().toLowerCase(),dyn.getString("number"));
                    // After restoring, data type and version are disabled again, the same as when
                    // they are preset from the item entry.
                    if(stringStringEntry.getKey().equals(SysDimensionEnum.DataType.getNumber()) || stringStringEntry.getKey().equals(SysDimensionEnum.Version.getNumber())){
                        this.getView().setEnable(false,new String[]{stringStringEntry.getKey().toLowerCase()});
                        this.getView().updateView(stringStringEntry.getKey().toLowerCase());
                    }
                }
                if(selectEntry.getColItem() != null){
                    // The restored list is joined without a leading comma, e.g. "0,2"; click
                    // splits both forms the same way.
                    this.getModel().setValue(COL_AP, String.join(",",selectEntry.getColItem()));
                    this.getView().updateView(COL_AP);
                }
                if(StringUtils.isNotEmpty(selectEntry.getUnitName())){
                    this.getModel().setValue(UNIT_AP,selectEntry.getUnitName());
                    this.getView().updateView(UNIT_AP);
                }
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Called for each control key; the key is compared with the lowercase page dimension
        // numbers, the same form used for the cache keys.
        String key = e.getKey();
        // 对每个字段处理
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        if(mobMoreItemEntry != null) {
            String dinNumber = null;
            // 匹配指定的页面维度编码
            for (int i = 0; i < mobMoreItemEntry.getPageDimNumbers().size(); i++) {
                if(mobMoreItemEntry.getPageDimNumbers().get(i).toLowerCase(Locale.getDefault()).equals(key)) {
                    dinNumber = mobMoreItemEntry.getPageDimNumbers().get(i);
                    break;
                }
            }
            // 匹配维度成员映射
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(mobMoreItemEntry.getModelId());
            // A key that matches a page dimension known to the model cache gets a BasedataEdit
            // showing member names, and its F7 query is limited to members of that dimension.
            if(orCreate != null && StringUtils.isNotEmpty(dinNumber)){
                Dimension dimension = orCreate.getDimension(dinNumber);
                if(dimension == null)
                    return;
                BasedataEdit bsEdit = new BasedataEdit();
                bsEdit.addBeforeF7SelectListener(this);
                bsEdit.setKey(key);
                bsEdit.setModel(this.getModel());
                bsEdit.setView(this.getView());
                bsEdit.setDisplayProp("name");
                QFilter dimFilter = new QFilter("dimension", "=", dimension.getId());
                // 如果是科目，过滤下类型
                if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                    Long dataSet = mobMoreItemEntry.getDataSetId();
                    if(dataSet != null && dataSet != 0){
                        dimFilter.and(new QFilter("dataset", "=", dataSet).or(new QFilter("dataset","=",0)));
                    }
                }else {
                    Map<String /*维度*/, Set<Long> /*维度成员*/> pageDimMembers = mobMoreItemEntry.getPageDimMembers();
                    Set<Long> longs = pageDimMembers.get(dinNumber);
                    // For other dimensions, the id set that MobReportHelper.buildAllTree builds
                    // from the allowed ids narrows the query. A null or empty result leaves only
                    // the dimension filter.
                    Set<Long> allTree = MobReportHelper.buildAllTree(orCreate, longs, dinNumber);
                    if(allTree != null && allTree.size() > 0){
                        dimFilter.and(new QFilter("id", "in", allTree));
                    }
                }
                bsEdit.setQFilter(dimFilter);
                e.setControl(bsEdit);
                return;
            }
            // Each column item's value is its index as a string, e.g. the second name gets "1",
            // and these must match the layout items from createDynamicPanel.
            if(key.equals(COL_AP)) {
                MulComboEdit mulComboEdit = new MulComboEdit();
                mulComboEdit.setKey(key);
                List<ComboItem> comboItems  = new ArrayList<>(16);
                for (int i = 0; i < mobMoreItemEntry.getColNames().size(); i++) {
                    comboItems.add(new ComboItem(new LocaleString(mobMoreItemEntry.getColNames().get(i)), String.valueOf(i)));
                }
                mulComboEdit.setModel(this.getModel());
                mulComboEdit.setView(this.getView());
                mulComboEdit.setComboItems(comboItems);
                e.setControl(mulComboEdit);
                return ;
            }
            if(key.equals(UNIT_AP)) {
                ComboEdit comboField = new ComboEdit();
                comboField.setKey(key);
                comboField.setModel(this.getModel());
                comboField.setView(this.getView());
                // gitUnitItem2 supplies the same unit values as the layout items from gitUnitItem,
                // so a stored unit number shows as the same choice.
                comboField.setComboItems(gitUnitItem2());
                e.setControl(comboField);
                return ;
            }
        }
    }

    /**
     * The original entity type is cloned so that the dynamic properties go onto a copy and not
     * onto the type the platform passed in. A clone failure is rethrown as a KDException.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // 注册动态实体：Entity, 通过这种方式,在 beforeCreateNewData会拿到新的model
            // 不注册,则在beforeCreateNewData拿不到this.getModel()不会预期绑定的控件
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        // 给模型实体类增加属性
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }


    /**
     *给模型实体类增加属性
     * @param newMainType
     */
    private void registDynamicProps(MainEntityType newMainType) {
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        if(mobMoreItemEntry != null) {
            ComboProp comboProp = new ComboProp();
            comboProp.setName(UNIT_AP);
            comboProp.setDbIgnore(true);
            comboProp.setAlias("");
            comboProp.setDisplayName(ResManager.getLocaleString("金额单位", "MobRptDetailMorePlugin_0", "epm-eb-formplugin"));
            newMainType.registerSimpleProperty(comboProp);
            // 列选项属性
            MulComboProp mulComboProp = new MulComboProp();
            mulComboProp.setName(COL_AP);
            mulComboProp.setName(COL_AP);
            mulComboProp.setDbIgnore(true);
            mulComboProp.setAlias("");
            mulComboProp.setDisplayName(ResManager.getLocaleString("列选项", "MobRptDetailMorePlugin_1", "epm-eb-formplugin"));
            newMainType.registerSimpleProperty(mulComboProp);
            // With no model cache or no page dimensions, only the two combo properties are
            // registered.
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(mobMoreItemEntry.getModelId());
            if(orCreate != null && mobMoreItemEntry.getPageDimNumbers().size() > 0) {
                for (int i = 0; i < mobMoreItemEntry.getPageDimNumbers().size(); i++) {
                    Dimension dimension = orCreate.getDimension(mobMoreItemEntry.getPageDimNumbers().get(i));
                    if(dimension != null) {
                        BasedataProp bdpackPrp = new BasedataProp();
                        bdpackPrp.setDbIgnore(true);
                        // The property is named by the dimension number and points at the
                        // dimension's member entity. Its complex type is that entity's data type,
                        // so the value loads as a DynamicObject with the id, number and name
                        // fields that other methods read.
                        bdpackPrp.setName(dimension.getNumber());
                        bdpackPrp.setDisplayName(new LocaleString(dimension.getName()));
                        bdpackPrp.setAlias("");
                        bdpackPrp.setBaseEntityId(dimension.getMemberModel());
                        EntityType dataEntityType = EntityMetadataCache.getDataEntityType(dimension.getMemberModel());
                        bdpackPrp.setComplexType(dataEntityType);
                        newMainType.registerComplexProperty(bdpackPrp);
                    }
                }
            }
        }
    }

    /**
     * Builds design-time layout metadata: column option first, amount unit second, then one
     * mandatory base data field per page dimension, in list order. Both combo fields are mandatory
     * as well.
     */
    private FlexPanelAp createDynamicPanel( MobMoreItemEntry entry){
        FlexPanelAp flexPanelAp = new FlexPanelAp(); // 创建一个扁平布局容器
        flexPanelAp.setKey("flexpanelap");
        // 列选项属性
        FieldAp colAp = new FieldAp();
        colAp.setId(COL_AP);
        colAp.setKey(COL_AP);
        colAp.setForeColor("#000000");
        colAp.setName(ResManager.getLocaleString("列选项", "MobRptDetailMorePlugin_1", "epm-eb-formplugin"));
        colAp.setFireUpdEvt(true);
        colAp.setWidth(new LocaleString("100%"));
        MulComboField comboField = new MulComboField();
        comboField.setId(COL_AP);
        comboField.setMustInput(true);
        comboField.setKey(COL_AP);
        // The metadata ComboItem takes a sequence, a caption and a value; here the sequence and
        // the value are both the column's index.
        List<kd.bos.metadata.entity.commonfield.ComboItem> mulComboItems  = new ArrayList<>(16);
        List<String> colNames = entry.getColNames();
        for (int i = 0; i < colNames.size(); i++) {
            mulComboItems.add(new kd.bos.metadata.entity.commonfield.ComboItem(i,new LocaleString(colNames.get(i)),String.valueOf(i)));
        }
        comboField.setItems(mulComboItems);
        colAp.setField(comboField);
        flexPanelAp.getItems().add(colAp);
        // 金额单位属性
        FieldAp unitAp = new FieldAp();
        unitAp.setId(UNIT_AP);
        unitAp.setKey(UNIT_AP);
        unitAp.setForeColor("#000000");
        unitAp.setWidth(new LocaleString("100%"));
        unitAp.setName(ResManager.getLocaleString("金额单位", "MobRptDetailMorePlugin_0", "epm-eb-formplugin"));
        unitAp.setFireUpdEvt(true);
        ComboField unitComb = new ComboField();
        unitComb.setMustInput(true);
        unitComb.setId(UNIT_AP);
        List<kd.bos.metadata.entity.commonfield.ComboItem> comboItems  = gitUnitItem();
        unitComb.setItems(comboItems);
        unitComb.setKey(UNIT_AP);
        unitAp.setField(unitComb);
        flexPanelAp.getItems().add(unitAp);
        // The model id must resolve to a cache here, since it is used without a null check;
        // dimensions it does not know get no field.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(entry.getModelId());
        for (int i = 0; i < entry.getPageDimNumbers().size(); i++) {
            Dimension dimension = orCreate.getDimension(entry.getPageDimNumbers().get(i));
            if(dimension != null) {
                FieldAp fieldAp = new FieldAp();
                fieldAp.setId(dimension.getNumber());
                fieldAp.setKey(dimension.getNumber());
                fieldAp.setName(new LocaleString(dimension.getName()));
                fieldAp.setWidth(new LocaleString("100%"));
                fieldAp.setForeColor("#000000");
                fieldAp.setFireUpdEvt(true);
                BasedataField ba = new BasedataField();
                ba.setId(dimension.getNumber());
                ba.setKey(dimension.getNumber());
                ba.setMustInput(true);
                ba.setBaseEntityNumber(dimension.getMemberModel());
                fieldAp.setField(ba);
                flexPanelAp.getItems().add(fieldAp);
            }
        }
        return flexPanelAp;
    }

    @NotNull
    private List<kd.bos.metadata.entity.commonfield.ComboItem> gitUnitItem() {
        List<kd.bos.metadata.entity.commonfield.ComboItem> comboItems =new ArrayList<>(16);
        comboItems.add(new kd.bos.metadata.entity.commonfield.ComboItem(0,new LocaleString(DataUnitEnum.YUAN.getName()), DataUnitEnum.YUAN.getNumber()));
        comboItems.add(new kd.bos.metadata.entity.commonfield.ComboItem(1,new LocaleString(DataUnitEnum.THOUSAND.getName()), DataUnitEnum.THOUSAND.getNumber()));
        comboItems.add(new kd.bos.metadata.entity.commonfield.ComboItem(2,new LocaleString(DataUnitEnum.TENTHOUSAND.getName()), DataUnitEnum.TENTHOUSAND.getNumber()));
        comboItems.add(new kd.bos.metadata.entity.commonfield.ComboItem(3,new LocaleString(DataUnitEnum.MILLIONS.getName()), DataUnitEnum.MILLIONS.getNumber()));
        comboItems.add(new kd.bos.metadata.entity.commonfield.ComboItem(4,new LocaleString(DataUnitEnum.BILLIONS.getName()), DataUnitEnum.BILLIONS.getNumber()));
        return comboItems;
    }


    @NotNull
    private List<ComboItem> gitUnitItem2() {
        List<ComboItem> comboItems =new ArrayList<>(16);
        comboItems.add(new ComboItem(new LocaleString(DataUnitEnum.YUAN.getName()), DataUnitEnum.YUAN.getNumber()));
        comboItems.add(new ComboItem(new LocaleString(DataUnitEnum.THOUSAND.getName()), DataUnitEnum.THOUSAND.getNumber()));
        comboItems.add(new ComboItem(new LocaleString(DataUnitEnum.TENTHOUSAND.getName()), DataUnitEnum.TENTHOUSAND.getNumber()));
        comboItems.add(new ComboItem(new LocaleString(DataUnitEnum.MILLIONS.getName()), DataUnitEnum.MILLIONS.getNumber()));
        comboItems.add(new ComboItem(new LocaleString(DataUnitEnum.BILLIONS.getName()), DataUnitEnum.BILLIONS.getNumber()));
        return comboItems;
    }

    /**
     * Filled lazily from the entityJson parameter, or directly by loadCustomControlMetas. It stays
     * null when the parameter is empty, which makes the form-building methods skip their work.
     */
    MobMoreItemEntry mobMoreItemEntry = null;
    private MobMoreItemEntry getMobMoreItemEntry() {
        if(mobMoreItemEntry == null){
            String entityJson = (String) this.getView().getFormShowParameter().getCustomParam("entityJson");
            if (StringUtils.isNotEmpty(entityJson)) {
                mobMoreItemEntry = SerializationUtils.fromJsonString(entityJson, MobMoreItemEntry.class);
            }
        }
        return mobMoreItemEntry;
    }

    private void cacheMobMoreItemEntry(String str){
        mobMoreItemEntry = SerializationUtils.fromJsonString(str, MobMoreItemEntry.class);
    }
    /**
     * Filled lazily from the select parameter, or directly by loadCustomControlMetas. It stays
     * null when no earlier selection was passed, so afterCreateNewData keeps its defaults.
     */
    MobMoreSelectEntry selectEntry = null;
    private MobMoreSelectEntry getSelectEntry() {
        if(selectEntry == null){
            String selectStr = (String) this.getView().getFormShowParameter().getCustomParam("select");
            if(StringUtils.isNotEmpty(selectStr)) {
                selectEntry = SerializationUtils.fromJsonString(selectStr, MobMoreSelectEntry.class);
            }
        }
        return selectEntry;
    }

    private void cacheMobMoreSelectEntry(String str){
        selectEntry = SerializationUtils.fromJsonString(str, MobMoreSelectEntry.class);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        getPageCache().put(actionId,"tst");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * Reads only the first change row. A non-null value is written back under the lowercase key
     * and the view is refreshed; a null value drops that key from the page cache, so click then
     * reports the field as empty.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 处理前端值变化事件
        if(e.getChangeSet()[0].getNewValue() != null){
            String key = e.getProperty().getName().toLowerCase();
            this.getModel().setValue(key,e.getChangeSet()[0].getNewValue());
            this.getView().updateView(key);
            // 列选项处理
            if(COL_AP.equals(key)) {
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                if(StringUtils.isNotEmpty(newValue)){
                   String[] split = newValue.split(",");
                   // In the leading-comma form, ",0,1,2" splits into four pieces, meaning three
                   // columns are chosen. The value is cut back to split[1] and split[2], here
                   // "0,1", and a tip is shown. Two choices, ",0,1", give three pieces and are
                   // kept.
                   if(split.length > 3){
                       this.getView().showTipNotification(ResManager.loadResFormat("列选项将按用户选择顺序显示前两项","MobRptDetailMorePlugin_5", "epm-eb-formplugin", new Object[]{}));
                       this.getModel().setValue(COL_AP,String.join(",",Arrays.asList(split[1],split[2])));
                   }
                }
                return;
            }
            // 金额单位处理
            if(UNIT_AP.equals(key)) {
                return;
            }
            // Any other key is a page dimension field, so the new value is the member
            // DynamicObject loaded through the base data property.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if(newValue != null){
                // 过滤页面维度值
                // 手动检查下选择的维度成员是否有权限
                Set<Long> ids = new HashSet<>(16);
                DynamicObject dynamicObject = (DynamicObject) newValue;
                // The allowed id set is found by comparing lowercase dimension numbers with the
                // key. If no entry matches, ids stays empty and every member is rejected.
                for (Map.Entry<String, Set<Long>> entry : mobMoreItemEntry.getPageDimMembers().entrySet()) {
                    if(entry.getKey().toLowerCase(Locale.getDefault()).equals(key)) {
                         ids = entry.getValue();
                         break;
                    }
                }
                // An accepted member's number is cached for click. A rejected member is cleared,
                // reported by name and removed from the cache, so click blocks until a valid
                // member is chosen.
                if(!CollectionUtils.isEmpty(ids) && ids.contains(dynamicObject.getLong("id"))){
                    // 记录下
                    getPageCache().put(key,dynamicObject.getString("number"));
                    return;
                }else {
                    this.getModel().setValue(key,null);
                    this.getView().updateView(key);
                    String name = dynamicObject.getString("name");
                    this.getView().showErrorNotification(ResManager.loadResFormat("无维度成员%1的成员权限或该成员不在模板设置范围内,请重新选择","MobRptDetailMorePlugin_6", "epm-eb-formplugin", new Object[]{name}));
                    getPageCache().remove(key);
                }
            }
        }else {
            getPageCache().remove(e.getProperty().getName().toLowerCase());
        }


    }
}
