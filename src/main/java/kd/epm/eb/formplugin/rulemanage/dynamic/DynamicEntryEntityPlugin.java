/*
 * Shows a read-only grid whose columns and rows are given at runtime by a DynamicEntryEntityPojo,
 * stored as JSON in the custom parameters under its class name. getEntityType registers a
 * non-persisted text property for each header key on a clone of the form's entity type.
 * loadCustomControlMetas adds the grid columns to the client metadata. afterCreateNewData attaches
 * the column controls and fills the rows, and afterBindData restores the rows chosen by the
 * caller. Clicking OK returns the pojo as JSON with at most one selected row index. The entry key
 * must name an entry of the form, and the row maps are expected to use the header keys.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.common.utils.base.DynamicUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.DynamicEntryEntityPojo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 动态分录组件插件
 */
public class DynamicEntryEntityPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(DynamicEntryEntityPlugin.class);

    /**
     * Form id of the dynamic grid form that this plugin drives.
     */
    public static final String eb_dynamic_entry_entity = "eb_dynamic_entry_entity";

    /**
     * btnok and btncancel are shown by default; btnclose replaces them when the pojo asks for a
     * close button only.
     */
    public static final String btnok = "btnok";
    public static final String btncancel = "btncancel";
    public static final String btnclose = "btnclose";


    /**
     * 注册确定按钮的点击监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a listener, so click acts on no other key.
        addClickListeners(btnok);
    }

    /**
     * 点击确定时，把选中的行返回给调用方
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String keyString = control.getKey();
        switch (keyString) {
            case btnok:

                Object contentString = this.getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
                DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString,DynamicEntryEntityPojo.class);
                EntryGrid entryGrid = this.getControl(dynamicEntryEntityPojo.getEntryentityKeyString());
                int[] outputSelectRowIndexIntArray = entryGrid.getSelectRows();
                // With no row selected, the output list is null. With more than one selected, a
                // tip is shown and the form stays open without returning anything. With exactly
                // one, the list holds that row's index.
                if(ArrayUtils.isNotEmpty(outputSelectRowIndexIntArray)){
                    if(outputSelectRowIndexIntArray.length > 1){
                        this.getView().showTipNotification(ResManager.loadKDString("最多只允许选择一条记录", "DimensionCombinationPlugin_2", "epm-eb-formplugin"));
                        return;
                    }
                    List<Integer> outputSelectRowIndexIntegerList = new ArrayList<>(16);
                    for(int outputSelectRowIndexInt:outputSelectRowIndexIntArray){
                        outputSelectRowIndexIntegerList.add(outputSelectRowIndexInt);
                    }
                    dynamicEntryEntityPojo.setOutputSelectRowIndexIntegerList(outputSelectRowIndexIntegerList);
                }else {
                    dynamicEntryEntityPojo.setOutputSelectRowIndexIntegerList(null);
                }

                // 返回data数据，给调用方
                this.getView().returnDataToParent(JsonUtils.getJsonString(dynamicEntryEntityPojo));
                this.getView().close();

                break;
            default:
                break;
        }
    }

    /**
     * 数据绑定后，恢复传入的选中行
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object contentString = this.getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
        DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString,DynamicEntryEntityPojo.class);
        List<Integer> inputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getInputSelectRowIndexIntegerList();
        // A null or empty input list leaves the grid with no selection.
        if(CollectionUtils.isEmpty(inputSelectRowIndexIntegerList)){
            return;
        }
        EntryGrid entryGrid = this.getControl(dynamicEntryEntityPojo.getEntryentityKeyString());
        // The Integer list is copied into an int array because selectRows takes a primitive array.
        int[] inputSelectRowIndexIntArray = new int[inputSelectRowIndexIntegerList.size()];
        for(int i=0;i<inputSelectRowIndexIntegerList.size();i++){
            inputSelectRowIndexIntArray[i] = inputSelectRowIndexIntegerList.get(i);
        }
        entryGrid.selectRows(inputSelectRowIndexIntArray,0);
    }


    /**
     * 新建数据后，初始化动态分录的列和行数据
     */
    @Override
    public void afterCreateNewData(EventObject evt) {

        Object contentString = this.getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
        DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString,DynamicEntryEntityPojo.class);
        // Existing rows are cleared first, so the grid holds only the rows from the pojo.
        this.getModel().deleteEntryData(dynamicEntryEntityPojo.getEntryentityKeyString());

        // 对动态分录进行初始化
        EntryGrid entryGrid = this.getControl(dynamicEntryEntityPojo.getEntryentityKeyString());
        // The column controls are built from the same header-map entry metadata that
        // loadCustomControlMetas sends to the client. Attaching them to this view and adding them
        // to the grid gives the server-side grid the same columns.
        EntryAp entryAp = DynamicUtils.getEntryAp(dynamicEntryEntityPojo.getEntryentityKeyString(),dynamicEntryEntityPojo.getHeaderMap());
        List<Control> controlList = ((Container) entryAp.buildRuntimeControl()).getItems();
        for(Control control : controlList){
            control.setView(getView());
            entryGrid.getItems().add(control);
        }
        // 让其不能编辑
        this.getView().setEnable(false,dynamicEntryEntityPojo.getEntryentityKeyString());

        // Boolean.TRUE.equals treats a null flag as false, so a missing flag keeps OK and cancel
        // and hides close.
        if(Boolean.TRUE.equals(dynamicEntryEntityPojo.getOnlyCloseButtonBoolean())){
            this.getView().setVisible(false, btnok,btncancel);
        }else{
            this.getView().setVisible(false, btnclose);
        }

        List<Map<String,String>> rowMapList = dynamicEntryEntityPojo.getRowMapList();
        // The returned row indexes are used directly as positions in rowMapList; clearing the
        // entry above keeps them aligned. For example, three maps give rows 0, 1 and 2, each
        // filled from the map at the same position. Each map key is used as a field name, so it
        // should be a header key registered in getEntityType.
        int[] batchCreateNewEntryRowIntArray = this.getModel().batchCreateNewEntryRow(dynamicEntryEntityPojo.getEntryentityKeyString(),rowMapList.size());
        for(int rowIndexInt:batchCreateNewEntryRowIntArray) {
            rowMapList.get(rowIndexInt).forEach((keyString, valueString) -> {
                this.getModel().setValue(keyString, valueString, rowIndexInt);
            });
        }

        // 刷新单据体数据
        this.getView().updateView(dynamicEntryEntityPojo.getEntryentityKeyString());
    }

    /**
     * preOpenForm 具体： 打开个性化控件编辑表单之前的事件，即当编辑一个指定的自定义控件属性时触发
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object contentString = e.getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
        e.getFormShowParameter().setCustomParam(DynamicEntryEntityPojo.class.getName(),contentString);
    }

    /**
     * 将单据体放到卡片上（可选，在动态创建自定义控件时才需要实现）
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is the form's show parameter, so the pojo is read from there rather
        // than from a view.
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        Object contentString = formShowParameter.getCustomParam(DynamicEntryEntityPojo.class.getName());
        DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString,DynamicEntryEntityPojo.class);
        List<Map<String, Object>> mapList = e.getItems();
        EntryAp entryAp = DynamicUtils.getEntryAp(dynamicEntryEntityPojo.getEntryentityKeyString(),dynamicEntryEntityPojo.getHeaderMap());
        Map<String,Object> mapEntry = new HashMap<>(16);
        mapList.add(mapEntry);
        // The entry is added to the metadata items with the entry key as its id and the generated
        // columns, which is how the client learns the runtime header columns.
        mapEntry.put("id", entryAp.getKey());
        mapEntry.put("columns", entryAp.createControl().get("columns"));
    }

    /**
     * 克隆原实体类型，并为分录注册表头对应的文本属性
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // The properties are registered on a clone, which is then handed back through
            // setNewEntityType. A failed clone is rethrown as a KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }

        Object contentString = this.getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
        DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString,DynamicEntryEntityPojo.class);
        // The entry key must name an entry in the form's entity type; otherwise the lookup yields
        // no entry and the loop below has nothing to register on.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(dynamicEntryEntityPojo.getEntryentityKeyString());
        dynamicEntryEntityPojo.getHeaderMap().forEach((keyString,valueString)->{

            // Each header key becomes a text property named by the key and labelled by the header
            // value. setDbIgnore(true) keeps it out of the database, and these are the fields that
            // afterCreateNewData writes row values into.
            entryType.registerSimpleProperty(LambdaUtils.<DynamicSimpleProperty>get(()->{
                TextProp textProp = new TextProp();
                textProp.setName(keyString);
                textProp.setDisplayName(new LocaleString(valueString));
                textProp.setDbIgnore(true);
                textProp.setAlias("");
                return textProp;
            }));
        });
        e.setNewEntityType(newMainType);
    }

}
