package kd.epm.eb.formplugin.executeanalyse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * Report plugin that builds the query panel and the columns of entryentity1 at runtime from the
 * current scheme's row, column and page dimensions. Because a later request may run on a new
 * plugin instance, the key maps and scheme dimension are read back from cache.
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {
    private SchemeDimension schemeDimension = null;
    private Map<String, Map<String, String>> dimKeyMap = null;
    /**
     * Filled lazily by getSchemeColSettings and reused afterwards; an empty list means "not loaded
     * yet".
     */
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

    /**
     * 缓存方案的维度信息
     *
     * @param schemeDimension 方案的维度信息
     */
    public void cacheSchemeDimension(SchemeDimension schemeDimension) {
        this.schemeDimension = schemeDimension;
        // The field only serves this instance; the Base64 copy in the page cache is what lets a
        // later request restore the scheme dimension.
        getPageCache().put("schemeDimension", SerializationUtils.serializeToBase64(schemeDimension));
    }

    private List<SchemeColSetting> getSchemeColSettings(FormShowParameter formShowParameter) {
        // Loads only while the list is empty, so a scheme with no settings is queried again on
        // every call.
        if (schemeColSettings.size() == 0) {
            DynamicObject curScheme = getCurScheme(formShowParameter);
            // With no current scheme, id 0 is passed to the lookup.
            long schemeId = 0L;
            if (curScheme != null) {
                schemeId = curScheme.getLong("id");
            }
            schemeColSettings.addAll(ExecuteAnalyseUtil.getInstance().getSchemeColSettingsById(schemeId));
        }
        return schemeColSettings;
    }

    public Long getModelId(FormShowParameter formShowParameter) {
        // Null means "this view"; callers acting on another view pass that view's show parameter.
        if (formShowParameter == null) {
            formShowParameter = this.getView().getFormShowParameter();
        }
        return ConvertUtils.toLong(formShowParameter.getCustomParam("model"));
    }

    @Override
    public Long getModelId() {
        return getModelId(null);
    }

    /**
     * 获取到控件
     *
     * @param e 事件参数
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        // Prefix tests run before the "_path" suffix test, so a key such as "panel_x_path" goes to
        // the panel branch, not the label branch.
        if (controlKey.equals("entryentity1")) {
            initEntityControl(e);
        } else if (controlKey.startsWith("panel_")) {
            initPanelItemControl(e);
        } else if (controlKey.equals("querypanel")) {
            initPanelControl(e);
        } else if (controlKey.startsWith("entryentity_")) {
            initEntityItemControl(e);
        } else if (controlKey.endsWith("_path")) {
            // 创建可点击的标签控件
            Label label = new Label();
            label.setKey(controlKey);
            label.setView(getView());
            label.setModel(getModel());
            // Clicks on the label are delivered to this plugin.
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    /**
     * 初始化单据体列
     *
     * @param e 事件参数
     */
    private void initEntityItemControl(OnGetControlArgs e) {
        String controlKey = e.getKey();
        EntryGrid grid = getControl("entryentity1");
        // "_text" keys are the extra text columns added beside basedata columns, so they need no
        // dimension lookup.
        if (controlKey.endsWith("_text")) {
            ApplyTemplateUtils.initControl(e,
                    controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            return;
        }
        // colKey maps control key to dimension number; a key missing from it cannot be typed and
        // aborts with an error.
        Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
        Map<String, String> colKeys = dimKeyMap.get("colKey");
        String dimNumber = colKeys.get(controlKey);
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("单据体列初始化失败", "ExecuteAnalyseReportPlugin_16", "epm-eb-formplugin", new Object[0]));
        }
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(null);
        // 判断行维度
        boolean isContainRowDim = containDimension(schemeDimension.getRowDimensions(), dimNumber);
        // Row-dimension columns show member text, rate columns show formatted text, and every
        // other column is numeric.
        if (isContainRowDim) {
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
        } else {
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(dimNumber);
            // The formula rate check only runs when the number is not a predefined column type.
            if (AnalysePreColType.BUD_ACT_RATE == preColType
                    || (null == preColType &&
                    ExecuteAnalyseUtil.getInstance().isRateFormula(dimNumber, getSchemeColSettingMap()))) {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            } else {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.NumberField);
            }
        }

    }

    /**
     * 初始化查询面板
     *
     * @param e 事件参数
     */
    private void initPanelControl(OnGetControlArgs e) {
        Control entryControl = e.getControl();
        if (entryControl != null) {
            Container entryGrid = (Container) entryControl;
            Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
            // Built only while the panel is empty, so repeated control requests do not add the
            // fields twice.
            if (entryGrid.getItems().isEmpty()) {
                FlexPanelAp flexPanelAp = ExecuteAnalyseUtil.getInstance().getFlexPanelAp(dimKeyMap, getSchemeDimension());
                List<Control> fieldEdits = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
                ExecuteAnalyseUtil.getInstance().addThisViewToContainer(entryGrid, fieldEdits, getView());
            }
        }
    }

    /**
     * 初始化查询面板中的控件
     *
     * @param e 事件参数
     */
    private void initPanelItemControl(OnGetControlArgs e) {
        String controlKey = e.getKey();
        Container container = getControl("querypanel");
        // Reads the show parameter of the view that raised the event rather than getView(), so the
        // key map and scheme come from that view.
        IFormView view = (IFormView) e.getSource();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(formShowParameter);
        Map<String, String> queryParam = dimKeyMap.get("queryParam");
        String dimNumber = queryParam.get(controlKey);
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("查询面板初始化失败", "ExecuteAnalyseReportPlugin_17", "epm-eb-formplugin", new Object[0]));
        }
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(formShowParameter);
        // 行数据包含维度或者列包含维度维度
        boolean isContainRowDim = containDimension(schemeDimension.getRowDimensions(), dimNumber);
        // Row and column dimensions get multi-select F7s and page dimensions get single-select
        // F7s. This must match the properties registered in registerContainerDynamicProps.
        if (isContainRowDim || containDimension(schemeDimension.getColDimensions(), dimNumber)) {
            initContainerPanel(e, controlKey, container, FieldTypeEnum.MulBaseDataField);
        } else {
            boolean isPageDim = containDimension(schemeDimension.getPageDimensions(), dimNumber);
            if (isPageDim) {
                initContainerPanel(e, controlKey, container, FieldTypeEnum.BaseDataField);
            } else {
                throw new KDBizException(ResManager.loadKDString("未知的控件类型", "ExecuteAnalyseReportPlugin_18", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Exact match on the dimension number; an empty list gives false. dimNumber must not be null.
     */
    private boolean containDimension(List<Dimension> dimensions, String dimNumber) {
        boolean isContain = false;
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if (dimNumber.equals(number)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * The field key equals the control key, so the edit binds to the property registered under the
     * same key. The edit is added to the container and also returned through the event.
     */
    private void initContainerPanel(OnGetControlArgs e, String controlKey, Container container, FieldTypeEnum fieldType) {
        // 多F7
        if (FieldTypeEnum.MulBaseDataField == fieldType) {
            MulBasedataEdit bsEdit = new MulBasedataEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            bsEdit.setDisplayProp("name");
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        } else {
            BasedataEdit bsEdit = new BasedataEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            bsEdit.setDisplayProp("name");
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        }
    }

    /**
     * 初始化entity
     *
     * @param e 事件参数
     */
    private void initEntityControl(OnGetControlArgs e) {
        Control entryControl = e.getControl();
        if (entryControl != null) {
            EntryGrid entryGrid = (EntryGrid) entryControl;
            Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
            // 10000 rows per page, the same value used when columns are laid out by dimColOrder.
            entryGrid.setPageRow(10000);
            if (entryGrid.getItems().isEmpty()) {
                EntryAp entryAp = getEntryAp(dimKeyMap, getSchemeDimension(), getSchemeColSettings(null), null);
                List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                ExecuteAnalyseUtil.getInstance().addThisViewToEntryGrid(entryGrid, fieldEdits, getView());
            }
        }
    }

    /**
     * Dynamic properties are added to a clone, so the original entity type is never changed.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        // register dynamic properties
        registerDynamicProps(newMainType);
        // set MainEntityType to control
        e.setNewEntityType(newMainType);
    }

    private void registerDynamicProps(MainEntityType newMainType) {
        // Container properties are registered before entry properties.
        registerContainerDynamicProps(newMainType);
        registerEntryDynamicProps(newMainType);
    }

    /**
     * 注册Container动态属性
     *
     * @param newMainType
     */
    private void registerContainerDynamicProps(MainEntityType newMainType) {
        SchemeDimension schemeDimension = getSchemeDimension();
        // A fresh map that getFlexPanelAp fills; queryParam is read from it only after that call.
        Map<String, Map<String, String>> dimKeyMap = new HashMap<>(16);
        FlexPanelAp flexPanelAp = ExecuteAnalyseUtil.getInstance().getFlexPanelAp(dimKeyMap, getSchemeDimension());
        Map<String, String> queryParam = dimKeyMap.get("queryParam");
        // 行维度
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        //列维度
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        // 页面维度
        List<Dimension> softDimensions = schemeDimension.getPageDimensions();
        // Column and row dimensions are multi-select and page dimensions are single-select,
        // matching initPanelItemControl.
        registerDimDynamicProps(colDimensions, newMainType, queryParam, FieldTypeEnum.MulBaseDataField);
        registerDimDynamicProps(rowDimensions, newMainType, queryParam, FieldTypeEnum.MulBaseDataField);
        registerDimDynamicProps(softDimensions, newMainType, queryParam, FieldTypeEnum.BaseDataField);
        // Sends the newly built query panel metadata to the view.
        this.getView().updateControlMetadata("querypanel", flexPanelAp.createControl());
    }

    private void registerDimDynamicProps(List<Dimension> dimensions, MainEntityType newMainType, Map<String, String> queryParam, FieldTypeEnum type) {
        for (Dimension dimension : dimensions) {
            String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(dimension.getNumber(), queryParam);
            // Dimensions with no query control key get no property.
            if (controlKey == null) {
                continue;
            }
            if (FieldTypeEnum.BaseDataField == type) {
                BasedataProp baseDataProp = ApplyTemplateUtils.createBaseDataProp(controlKey, dimension.getMemberModel());
                newMainType.addProperty(baseDataProp);
                // A single-select F7 needs both the basedata property and its id property.
                newMainType.addProperty((LongProp) baseDataProp.getRefIdProp());
            } else {
                // 多F7
                addMultiBaseDataF7ToMainEntity(getControl("querypanel"), newMainType, controlKey, dimension.getMemberModel());
            }
        }
    }

    /**
     * 向主实体添加多选基础资料属性
     *
     * @param f7key 多F7的key
     */
    public static void addMultiBaseDataF7ToMainEntity(Container targContainer, MainEntityType targetEntity, final String f7key, final String baseDataEntity) {
        // The dynamic type is named after the F7 key and takes the base entity's alias. Without an
        // alias it is DB-ignored and its route key is empty.
        DynamicObjectType originalType = EntityMetadataCache.getDataEntityType(baseDataEntity);
        DynamicObjectType multiSelcType = new DynamicObjectType(f7key);
        multiSelcType.setAlias(originalType.getAlias());

        multiSelcType.setDbIgnore(kd.bos.dataentity.utils.StringUtils.isBlank(originalType.getAlias()));
        multiSelcType.setDBRouteKey(kd.bos.dataentity.utils.StringUtils.isNotBlank(originalType.getAlias()) ? originalType.getDBRouteKey() : "");
        multiSelcType.setExtendName(baseDataEntity);
        DataEntityUtils.registerProperties(multiSelcType, baseDataEntity);

        MulBasedataProp basedataProp = new MulBasedataProp(f7key, multiSelcType);
        basedataProp.setName(f7key);
        basedataProp.setBaseEntityId(baseDataEntity);
        basedataProp.setDisplayProp("name");
        DataEntityUtils.makeUnmodifiable(targetEntity);
        if (targetEntity.getParent() != null) {
            DataEntityUtils.makeUnmodifiable(targetEntity.getParent());
        }
        targetEntity.addProperty(basedataProp);
        //处理增加不是mainEntryType的属性
        DataEntityUtils.removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);

        // For an entry grid, the property is also added to the item type of the entry property
        // keyed by the container key.
        if ((Object) targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(basedataProp);
        } else {
            targetEntity.addProperty(basedataProp);
        }
    }

    /**
     * 注册Entry动态属性
     *
     * @param newMainType
     */
    private void registerEntryDynamicProps(MainEntityType newMainType) {
        // entryentity1 must exist in the entity type as an entry.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity1");
        entryType.createPropIndexs();

        SchemeDimension schemeDimension = getSchemeDimension();
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
        Map<String, String> colKeys = new HashMap<>(16);
        List<String> dimColOrders = schemeDimension.getDimColOrder();
        EntryAp entryAp;
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        // With no column order, all row-dimension columns come first, followed by the setting
        // columns of the first column dimension. Otherwise columns follow dimColOrder.
        if (dimColOrders == null) {
            // 行数据
            List<BaseColumn> dimCols = convertDimToCols(schemeDimension.getRowDimensions(), colKeys);
            // 对于基础资料需要增加一条文本列
            addTextFieldForBaseDataField(dimCols);
            ApplyTemplateUtils.registEntryDynamicProps(entryType, dimCols);
            // Only the first column dimension is used here, so at least one is required.
            Dimension dimension = schemeDimension.getColDimensions().get(0);
            List<BaseColumn> settingCols = instance.convertSettingToCols(schemeColSettings, dimension, colKeys, getView(), getModelId(), false);
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                // The "amountrange" cumulative column is added when there is no view, when isFirst
                // has never been set, or when needTotal is set.
                if (getView() == null || getView().getPageCache().get("isFirst") == null || getView().getPageCache().get("needTotal") != null) {
                    // 列维度为预算期间时加上一列累计数
                    instance.addColumn(colKeys, schemeColSettings, settingCols, "amountrange", null, ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin", new Object[0]));
                    // Only the presence of isFirst is checked, never its value; once set, rebuilds
                    // skip the cumulative column unless needTotal is present.
                    getView().getPageCache().put("isFirst", "false");
                }
            }
            // colKeys was filled by the conversions above; initEntityItemControl looks up column
            // types through it.
            dimKeyMap.put("colKey", colKeys);
            ApplyTemplateUtils.registEntryDynamicProps(entryType, settingCols);
            entryAp = getEntryAp(dimCols, settingCols);
        } else {
            // 列按照顺序摆放
            entryAp = new EntryAp();
            entryAp.setKey("entryentity1");
            entryAp.setPageRow(10000);
            List<BaseColumn> cols = new ArrayList<>(16);
            for (String dimColOrder : dimColOrders) {
                // 行字段
                Dimension dimension = instance.getDimension(schemeDimension.getRowDimensions(), dimColOrder);
                // Each order entry is matched against row dimensions first, then column
                // dimensions; entries matching neither add no column.
                if (dimension != null) {
                    BaseColumn column = convertDimToCol(dimension, colKeys);
                    List<BaseColumn> columns = addTextFieldForBaseDataField(column);
                    ApplyTemplateUtils.addFieldAps(entryAp, null, columns, true, null);
                    cols.addAll(columns);
                } else {
                    // 列字段
                    Dimension colDimension = instance.getDimension(schemeDimension.getColDimensions(), dimColOrder);
                    if (colDimension != null) {
                        List<BaseColumn> settingCols = instance.convertSettingToCols(schemeColSettings, colDimension, colKeys, getView(), getModelId(), false);
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(colDimension.getNumber())) {
                            if (getView() == null || getView().getPageCache().get("isFirst") == null || getView().getPageCache().get("needTotal") != null) {
                                // 列维度为预算期间时加上一列累计数
                                instance.addColumn(colKeys, schemeColSettings, settingCols, "amountrange", null, ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin", new Object[0]));
                                getView().getPageCache().put("isFirst", "fasle");
                            }
                        }
                        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), settingCols, true, null);
                        dimKeyMap.put("colKey", colKeys);
                        cols.addAll(settingCols);
                    }
                }
            }
            ApplyTemplateUtils.registEntryDynamicProps(entryType, cols);
        }
        // 缓存维度和控件Key的映射关系
        cacheDimKeyToMap(null, dimKeyMap);
        instance.updateGridColumns(entryAp, getView(), "entryentity1");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // F7 returns for panel and range fields. An empty selection clears the value, a
        // multi-select edit receives every primary key, and a single edit receives the first row's
        // key.
        if (actionId.startsWith("panel_") || actionId.startsWith("range_")) {
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                if (selectedRows.size() == 0) {
                    getModel().setValue(actionId, null);
                    return;
                }
                Object source = this.getControl(actionId);
                if (source instanceof MulBasedataEdit) {
                    List<Object> selectIds = new ArrayList<>(16);
                    selectedRows.forEach(e -> selectIds.add(e.getPrimaryKeyValue()));
                    getModel().setValue(actionId, selectIds.toArray());
                } else {
                    getModel().setValue(actionId, selectedRows.get(0).getPrimaryKeyValue());
                }
            }
        } else if ("share".equals(actionId)) {
            shareRecord(event);
        } else {
            // Apart from the actions above, only closeTip has an effect: it closes the view.
            if ("closeTip".equals(actionId)) {
                this.getView().close();
            }
        }
    }

    private void setShowEmpty(boolean showEmpty) {
        getPageCache().put("showEmpty", String.valueOf(showEmpty));
    }

    private boolean isShowEmpty() {
        String showEmptyJson = getPageCache().get("showEmpty");
        // A missing flag counts as false.
        if (showEmptyJson == null) {
            return false;
        }
        return Convert.toBool(showEmptyJson);
    }

    private void setShowType(String type) {
        getPageCache().put("showType", type);
    }

    private MemberShowType getShowType() {
        return ExecuteAnalyseUtil.getInstance().getShowType(this.getView());
    }

    private void setUnit(String unit) {
        getPageCache().put("unit", unit);
    }

    private int getUnit() {
        String unit = getPageCache().get("unit");
        // A missing unit counts as 0; a stored value must parse as an int.
        if (unit == null) {
            return 0;
        }
        return Integer.parseInt(unit);
    }
}
