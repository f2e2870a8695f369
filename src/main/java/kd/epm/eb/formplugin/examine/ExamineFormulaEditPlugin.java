/*
 * Lets a user pick a member for each dimension of a list of account formula entries that the
 * parent form passes in Base64, then returns the edited list to the parent form. The left grid
 * (ENTRYENTITY) holds one card per entry with its completion state. The right grid (ENTITY) holds
 * the dimension rows of the selected card. The working list lives only in the page cache under
 * "entityList", beside the selected card index "cardRow", the selected dimension row "entityRow",
 * the picked dimension number "dimNumber" and a map of each entry's original dimension ids. Before
 * a card switch or a save, the right grid is written back into the cached entry at "cardRow", so
 * that key must still name the card being edited when that write runs.
 */
package kd.epm.eb.formplugin.examine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;

/**
 * Listens for cell clicks on both grids and before F7 selection on the dimension field, so it can
 * keep the cached list in step and limit which dimensions can be picked.
 */
public class ExamineFormulaEditPlugin extends AbstractFormPlugin implements CellClickListener, BeforeF7SelectListener {

    /**
     * Fields of the left card grid: the account name, the completion state and the formatted
     * account number.
     */
    private static final String ACCTEXT = "acctext";
    private static final String STATETEXT = "statetext";
    /**
     * Header fields for the selected card; setBasic fills them and locks them.
     */
    private static final String ACCNUMBER = "accnumber";
    private static final String ACCNAME = "accname";
    private static final String MEANUMBER = "meanumber";
    private static final String MEANAME = "meaname";
    public static final String ACCOUNTNUMBER = "accountnumber";
    /**
     * Key of the custom show parameter that carries the Base64 list of entries.
     */
    private static final String FORMULA_DIM_EDIT = "formuladimedit";
    private static final String DIMENSION = "dimension";
    private static final String DIMENSION_MEMBER = "dimensionmember";
    private static final String ENTITY = "entity";

    /**
     * The left card grid; ENTITY is the right grid of dimension rows.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String BTN_ADD = "btn_add";
    private static final String BTN_REM = "btn_rem";
    private static final String BTN_SAVE = "btn_save";
    /**
     * Key of the custom show parameter holding the model id; getModelId unboxes it as a long.
     */
    private static final String MODEL_KEY = "model";
    /**
     * Hidden column of a dimension row holding the picked member as "memberId#memberNumber", which
     * setEntryValue splits apart again.
     */
    private static final String DIMENSIONID = "dimensionid";
    /**
     * Page cache key of a map from each entry's pkId to the ids of the dimensions it held on open.
     * Entries with no dimensions are not put in the map.
     */
    private static final String DIMENSION_IDS_CACHE = "account_ids_cache";


    /**
     * Fills the form once from the show parameter; when the parameter is absent or its list is
     * empty, the form stays blank. The id map is cached before the cards are built, and the first
     * card is selected and shown so that "cardRow" and the right grid agree from the start.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formulaParam = (String) getView().getFormShowParameter().getCustomParam(FORMULA_DIM_EDIT);
        if (StringUtils.isEmpty(formulaParam)) {
            return;
        }
        List<ExamineFormualEditEntity> entityLists = SerializationUtils.deSerializeFromBase64(formulaParam);
        if (entityLists.isEmpty()) {
            return;
        }
        getView().setVisible(false, "flexpanelap9");

        //缓存维度ID
        Map<String, List<Long>> accountDimsMap = new LinkedHashMap<>(entityLists.size());
        for (ExamineFormualEditEntity entity : entityLists) {
            if (entity.getDimensions().isEmpty()) {
                continue;
            }
            List<Long> dimIds = new LinkedList<>();
            for (ExamineFormualEditEntity.Dimension dim : entity.getDimensions()) {
                dimIds.add(dim.getId());
            }
            accountDimsMap.put(entity.getPkId(), dimIds);
        }
        getPageCache().put(DIMENSION_IDS_CACHE, SerializationUtils.serializeToBase64(accountDimsMap));

        ExamineFormualEditEntity editEntity = entityLists.get(0);
        buildAccountCards(entityLists);
        //选中左侧第一个
        EntryGrid control = getControl(ENTRYENTITY);
        control.selectRows(0);
        getPageCache().put("cardRow", "0");
        buildEntryEntity(editEntity);

    }

    /**
     * Adds one card row per entry in list order, so a card's row index equals its index in the
     * cached list; cellClick and getExamineFormualEditEntities rely on that match. The state text
     * comes from isFactorStatus, not from the entry's dimension rows.
     */
    private void buildAccountCards(List<ExamineFormualEditEntity> entityLists) {
        for (ExamineFormualEditEntity examineEntity : entityLists) {
            int rowIndex = getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue(ACCTEXT, examineEntity.getAccountName(), rowIndex);
            getModel().setValue(STATETEXT, examineEntity.isFactorStatus() ? ResManager.loadKDString("已完成", "ExamineFormulaEditPlugin_0", "epm-eb-formplugin") : ResManager.loadKDString("待补充", "ExamineFormulaEditPlugin_1", "epm-eb-formplugin"), rowIndex);
            getModel().setValue(ACCOUNTNUMBER, ResManager.loadResFormat("编码:%1", "ExamineFormulaEditPlugin_2", "epm-eb-formplugin", examineEntity.getAccountNumber()), rowIndex);
        }
        getPageCache().put("entityList", SerializationUtils.serializeToBase64(entityLists));

    }

    /**
     * Shows one entry on the right side. It resets "entityRow" to 0 because the rebuilt grid
     * starts over from row 0.
     */
    private void buildEntryEntity(ExamineFormualEditEntity entity) {
        getPageCache().put("entityRow", "0");
        setBasic(entity);
        List<ExamineFormualEditEntity.Dimension> dimensions = entity.getDimensions();
        buildEntry(dimensions);
    }

    /**
     * Clears the right grid before refilling it, so rows of the previous card never remain. A
     * dimension without a member leaves the member name and DIMENSIONID empty, which
     * afterStateText then counts as unfinished.
     */
    private void buildEntry(List<ExamineFormualEditEntity.Dimension> dimensions) {
        getModel().deleteEntryData(ENTITY);
        if (dimensions.isEmpty()) {
            return;
        }
        getModel().batchCreateNewEntryRow(ENTITY, dimensions.size());
        int rowNum = 0;
        for (ExamineFormualEditEntity.Dimension dimension : dimensions) {
            getModel().setValue(DIMENSION, dimension.getId(), rowNum);
            ExamineFormualEditEntity.Member member = dimension.getMember();
            if (member != null) {
                getModel().setValue(DIMENSION_MEMBER, member.getName(), rowNum);
                getModel().setValue(DIMENSIONID, member.getId() + "#" + member.getNumber(), rowNum);
            }
            rowNum++;
        }

    }

    /**
     * The header fields are locked, so only the dimension grid can be edited.
     */
    private void setBasic(ExamineFormualEditEntity examineEntity) {
        getView().setEnable(false, ACCNUMBER, ACCNAME, MEANUMBER, MEANAME);
        getModel().setValue(ACCNUMBER, examineEntity.getAccountNumber());
        getModel().setValue(ACCNAME, examineEntity.getAccountName());
        getModel().setValue(MEANUMBER, examineEntity.getMetricNumber());
        getModel().setValue(MEANAME, examineEntity.getMetricName());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_SAVE, DIMENSION_MEMBER, BTN_ADD, BTN_REM);
        BasedataEdit f7 = getControl(DIMENSION);
        f7.addBeforeF7SelectListener(this);
        EntryGrid entry = getControl(ENTITY);
        entry.addCellClickListener(this);
        EntryGrid entryentity = getControl(ENTRYENTITY);
        entryentity.addCellClickListener(this);


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        List<Long> noneDimension = getDimensionList();
        showF7Page(event, noneDimension);

    }

    /**
     * Builds the allowed list from the id map and the current card, then drops every id already on
     * a row, including the row being edited. For example, original dimensions [10, 20, 30] with
     * rows showing 10 and 30 leave [20]. A card with no entry in the map yields an empty list.
     */
    private List<Long> getDimensionList() {
        List<String> existDimension = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY);
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject dimensionObj = (DynamicObject) dynamicObject.get(DIMENSION);
            if (dimensionObj != null) {
                existDimension.add(dimensionObj.getString("id"));
            }
        }
        //获取缓存的科目全量维度集合
        String accountDimsMapStr = getPageCache().get(DIMENSION_IDS_CACHE);
        if (!StringUtils.isEmpty(accountDimsMapStr)) {
            List<ExamineFormualEditEntity> entityMap = SerializationUtils.deSerializeFromBase64(getPageCache().get("entityList"));
            ExamineFormualEditEntity editEntity = entityMap.get(Integer.parseInt(getPageCache().get("cardRow")));
            Map<String, List<Long>> accountDimsMap = SerializationUtils.deSerializeFromBase64(accountDimsMapStr);
            List<Long> dimensionIds = accountDimsMap.get(editEntity.getPkId());
            if (dimensionIds == null) {
                return new ArrayList<>(0);
            }
            //去掉分页中已选择的维度
            dimensionIds.removeIf(dimensionId -> existDimension.contains(dimensionId.toString()));
            return dimensionIds;
        }
        return new ArrayList<>(0);
    }

    /**
     * Only the DIMENSION field gets filters: ids limited to the allowed list, and the dimension
     * numbered "Metric" always excluded.
     */
    private void showF7Page(BeforeF7SelectEvent event, List<Long> noneDimension) {
        String key = event.getProperty().getName();
        ListShowParameter showP = event.getFormShowParameter();

        if (DIMENSION.equals(key)) {
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("id", "in", noneDimension));
            qFilters.add(new QFilter("number", "!=", "Metric"));

            showP.setListFilterParameter(new ListFilterParameter(qFilters, null));

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();
        String entityRow = getPageCache().get("entityRow");
        String label = getPageCache().get("label");
        switch (propKey) {
            case DIMENSION:
                afterDimensionTextCgange(e, entityRow, label);
                break;
            case DIMENSION_MEMBER:
                afterStateText();
                break;
        }
    }

    /**
     * Marks the current card done only when every dimension row has both a dimension and a member
     * name. For example, 3 rows with 2 filled give a count of 2 against a size of 3, so the card
     * shows pending. An empty grid gives 0 == 0, so it shows done. The view is refreshed and the
     * card is selected again by its cached index.
     */
    private void afterStateText() {

        String cardRow = getPageCache().get("cardRow");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY);
        int index = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject dimension = (DynamicObject) dynamicObject.get(DIMENSION);
            String memberName = (String) dynamicObject.get(DIMENSION_MEMBER);
            if (dimension != null && StringUtils.isNotEmpty(memberName)) {
                index++;
            }
        }
        DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY, Integer.parseInt(cardRow));
        if (index == entryEntity.size()) {
            rowEntity.set(STATETEXT, ResManager.loadKDString("已完成", "ExamineFormulaEditPlugin_0", "epm-eb-formplugin"));
        } else {
            rowEntity.set(STATETEXT, ResManager.loadKDString("待补充", "ExamineFormulaEditPlugin_1", "epm-eb-formplugin"));
        }
        getView().updateView(ENTRYENTITY);
        EntryGrid control = getControl(ENTRYENTITY);
        control.selectRows(Integer.parseInt(cardRow));
    }

    private void afterDimensionTextCgange(PropertyChangedArgs e, String entityRow, String label) {
        // Clearing or changing the dimension clears the member name and DIMENSIONID of that row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Only the first entry of the change set is read.
        if (e.getChangeSet()[0].getNewValue() == null || !e.getChangeSet()[0].getNewValue().equals(e.getChangeSet()[0].getOldValue())) {
            getModel().setValue(DIMENSION_MEMBER, "", rowIndex);
            getModel().setValue(DIMENSIONID, "", rowIndex);
        }
        // "label" is "1" only while closedCallBack writes a member.
        if ("1".equals(label)) {
            getModel().setValue(DIMENSION_MEMBER, "", Integer.parseInt(entityRow));
            getModel().setValue(DIMENSIONID, "", Integer.parseInt(entityRow));
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case DIMENSION_MEMBER:
                openDimensionMember();
                break;
            case BTN_ADD:
                addEntityRow();
                break;
            case BTN_REM:
                removeEntityRow();
                break;
            case BTN_SAVE:
                saveEntity();
                break;
        }
    }

    /**
     * Writes the right grid into the current entry first, so that edits on the open card reach the
     * parent. The parent receives the whole list in Base64.
     */
    private void saveEntity() {
        List<ExamineFormualEditEntity> entityMap = getExamineFormualEditEntities();

        getView().returnDataToParent(SerializationUtils.serializeToBase64(entityMap));
        getView().close();
    }

    /**
     * Rebuilds the entry at "cardRow" from the right grid and returns the whole deserialized list,
     * with the other entries as they were last cached. Its dimensions are replaced only when the
     * cached entry already lists at least one. An empty grid sets them to an empty list.
     */
    private List<ExamineFormualEditEntity> getExamineFormualEditEntities() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY);
        List<ExamineFormualEditEntity> entityMap = SerializationUtils.deSerializeFromBase64(getPageCache().get("entityList"));
        String cardRow = getPageCache().get("cardRow");
        ExamineFormualEditEntity editEntity = entityMap.get(Integer.parseInt(cardRow));
        if (entryEntity.size() > 0) {
            DynamicObjectCollection entryEntityNew = getDynamicObjectsNew(entryEntity);
            if (editEntity.getDimensions() != null && !editEntity.getDimensions().isEmpty()) {
                List<ExamineFormualEditEntity.Dimension> dimensions = new LinkedList<>();
                setEntryValue(entryEntityNew, dimensions);
                editEntity.setDimensions(dimensions);
            }
        } else {
            editEntity.setDimensions(new LinkedList<>());
        }
        return entityMap;
    }

    /**
     * Turns each kept row into a Dimension holding a Member. The Member is attached even when no
     * member was picked. A member name makes DIMENSIONID required: "1001#M01" becomes id 1001 and
     * number "M01", so its first part must parse as a long.
     */
    private void setEntryValue(DynamicObjectCollection entryEntityNew, List<ExamineFormualEditEntity.Dimension> dimensions) {
        for (DynamicObject dynamicObject : entryEntityNew) {
            ExamineFormualEditEntity.Dimension dimension = new ExamineFormualEditEntity.Dimension();
            ExamineFormualEditEntity.Member member = new ExamineFormualEditEntity.Member();
            DynamicObject objectDimension = (DynamicObject) dynamicObject.get(DIMENSION);
            if (objectDimension != null) {
                dimension.setId(objectDimension.getLong("id"));
                dimension.setName(objectDimension.getString("name"));
                dimension.setNumber(objectDimension.getString("number"));
            }
            // 维度成员
            String dimensionid = dynamicObject.getString(DIMENSIONID);
            if (StringUtils.isNotEmpty(dynamicObject.getString(DIMENSION_MEMBER))) {
                String[] members = dimensionid.split("#");
                member.setId(Long.parseLong(members[0]));
                member.setNumber(members[1]);
                member.setName(dynamicObject.getString(DIMENSION_MEMBER));
            }
            dimension.setMember(member);
            dimensions.add(dimension);
        }
    }

    /**
     * Keeps a row when it has a dimension, or when it has no dimension but both a member name and
     * a member key. Rows with only part of a member and no dimension are dropped.
     */
    private DynamicObjectCollection getDynamicObjectsNew(DynamicObjectCollection entryEntity) {
        DynamicObjectCollection entryEntityNew = new DynamicObjectCollection();
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject dimension = (DynamicObject) dynamicObject.get(DIMENSION);
            String memberName = dynamicObject.getString(DIMENSION_MEMBER);
            String memberId = dynamicObject.getString(DIMENSIONID);
            if (dimension != null) {
                entryEntityNew.add(dynamicObject);
            } else if (StringUtils.isNotEmpty(memberName) && StringUtils.isNotEmpty(memberId)) {
                entryEntityNew.add(dynamicObject);
            }
        }
        return entryEntityNew;
    }

    /**
     * Deletes only the first selected row, then selects the row above it; row 0 stays at 0. For
     * example, removing row 3 selects row 2. The selection is stored as "entityRow" and the card
     * state is recomputed.
     */
    private void removeEntityRow() {
        EntryGrid control = getControl(ENTITY);
        int[] selectRows = control.getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选中一行", "ExamineFormulaEditPlugin_3", "epm-eb-formplugin"));
            return;
        }
        getModel().deleteEntryRow(ENTITY, selectRows[0]);
        getView().updateView(ENTITY);
        int entityRow = selectRows[0] == 0 ? 0 : selectRows[0] - 1;
        control.selectRows(entityRow);
        getPageCache().put("entityRow", String.valueOf(entityRow));
        afterStateText();

    }

    /**
     * A new row has no dimension yet, so afterStateText marks the card pending.
     */
    private void addEntityRow() {
        getModel().createNewEntryRow(ENTITY);
        afterStateText();
    }

    /**
     * Opens a single-select member picker for the dimension on the selected row. Without a
     * selected row it returns silently; without a dimension it shows a tip. "entityRow" and
     * "dimNumber" are cached here because closedCallBack reads them after the picker closes.
     */
    private void openDimensionMember() {
        EntryGrid control = getControl(ENTITY);
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int selectRow = selectRows[0];
        getPageCache().put("entityRow", String.valueOf(selectRow));
        DynamicObject value = (DynamicObject) getModel().getValue(DIMENSION, selectRow);
        if (value == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "ExamineFormulaEditPlugin_4", "epm-eb-formplugin"));
            return;
        }
        String number = value.getString("number");
        getPageCache().put("dimNumber", number);

        Collections.singletonList(new QFilter("model", "=", getModelId()));
        // The action id DIMENSION_MEMBER routes the picker's result to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, DIMENSION_MEMBER);


        List<ExamineFormualEditEntity> entityMap = SerializationUtils.deSerializeFromBase64(getPageCache().get("entityList"));
        int index = Integer.parseInt(getPageCache().get("cardRow"));
        // The picker opens only when "cardRow" indexes an entry in the cached list. A dimension
        // view for the entry's dataset is applied only when one is found.
        if (index < entityMap.size()) {
            ExamineFormualEditEntity entity = entityMap.get(index);
            if (entity != null) {
                long modelId = getModelId();
                long dataSetId = entity.getDatasetId();
                long dimId = value.getLong("id");
                long viewId = ReportQueryHelper.getDimViewId(dataSetId, dimId);
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, number), ListSelectedRow.class.getName());
                if (IDUtils.isNotNull(viewId)) {
                    f7Param.setViewId(viewId);
                }
                //openF7
                NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
            }
        }
    }

    /**
     * Requires the form to be opened with MODEL_KEY holding a Long; the cast unboxes it, so a
     * missing value throws.
     */
    private long getModelId() {
        return (long) getView().getFormShowParameter().getCustomParam(MODEL_KEY);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (DIMENSION_MEMBER.equals(actionId)) {
            ListSelectedRowCollection selectedRow = (ListSelectedRowCollection) e.getReturnData();
            if (selectedRow != null && !selectedRow.isEmpty()) {
                ListSelectedRow primaryKeyValue = selectedRow.get(0);
                String selectRows = getPageCache().get("entityRow");
                getPageCache().put("label", "1");
                String dimNumber = getPageCache().get("dimNumber");

                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.EXAMINE.getIndex()), getModelId());
                    if (TemplateVarCommonUtil.checkIsVar(primaryKeyValue.getNumber(), dimNumber)) {
                        Object examineNumber = getView().getParentView().getModel().getValue("number");
                        String msg = ResManager.loadResFormat("勾稽关系%s中存在未被赋值的变量，请在勾稽列表中进行赋值", "ExamineFormulaEditPlugin_5", "epm-eb-formplugin", examineNumber);
                        ReportVarUtil.getRealDimByVar(getModelId(), primaryKeyValue.getNumber(), dimNumber, varValues, msg);
                    }
                }
                getModel().setValue(DIMENSION_MEMBER, primaryKeyValue.getName(), Integer.parseInt(selectRows));
                getModel().setValue(DIMENSIONID, primaryKeyValue.getPrimaryKeyValue() + "#" + primaryKeyValue.getNumber(), Integer.parseInt(selectRows));
                getPageCache().remove("label");
            }

            getView().updateView(ENTITY);
        }
    }

    /**
     * On a click in either grid, the right grid is first written back into the cached entry at the
     * old "cardRow", and the list is stored again. Only after that does a card click move
     * "cardRow" and rebuild the right grid. Swapping this order would save one card's rows into
     * another card. Clicking the card already selected does not rebuild the right grid.
     */
    public void cellClick(CellClickEvent cellClickEvent) {

        EntryGrid source = (EntryGrid) cellClickEvent.getSource();

        String key = source.getKey();
        String selectRow = getPageCache().get("cardRow");
        List<ExamineFormualEditEntity> editEntities = getExamineFormualEditEntities();
        getPageCache().put("entityList", SerializationUtils.serializeToBase64(editEntities));
        if (ENTRYENTITY.equals(key)) {
            int row = cellClickEvent.getRow();
            if (Integer.parseInt(selectRow) != row) {
                getPageCache().put("cardRow", String.valueOf(row));
                ExamineFormualEditEntity entitys = editEntities.get(row);
                buildEntryEntity(entitys);
            }

        }
        // A click in the dimension grid records the row for later member picking.
        if (ENTITY.equals(key)) {
            getPageCache().put("entityRow", String.valueOf(cellClickEvent.getRow()));
        }
    }

    /**
     * Double clicks take no action; the method is part of CellClickListener.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
