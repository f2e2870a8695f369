/*
 * Builds a JSON export of a data model's records by reading database tables directly and nesting
 * related rows under each form, and in a second mode collects the ids of base data referenced by
 * filtered records. For each main-table form of the export type, dimDataToJson queries the form's
 * table, then LoopFormFields walks the form's entity properties and calls getJsonByTable for
 * multi-language, multi-select base data, entry, sub-entry and secondary tables, using the ids
 * found in the parent rows. Every non-empty array from getJsonByTable starts with a header object
 * that names the parent table and link column, and id collection skips that header. In the filter
 * mode (isRedim) no JSON is kept: base data properties recurse through doRedimFilter into the
 * referenced forms, and their ids gather in baseDataMap. dmParam, baseDataMap and specialMap are
 * instance state shared by every call of one export, so calls on one instance must not overlap.
 */
package kd.epm.eb.formplugin.dataModelTrans.Export.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFieldExport;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubExportJsonService;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelMetaDataFields;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Subclasses can override the protected hooks isNeedAllTransForm, isNoNeedQuery, getSpecialFilter
 * and getTableFilter to change which forms, properties and rows are exported.
 */
public class DataModelExportJsonService {

    /**
     * Set by getJsonObject and reDimFilter before any query runs; getSpecialFilter and the
     * row-skip check in resultSetToJsonArry read it.
     */
    protected DataModelExportParam dmParam = null;
    /**
     * Maps a form id to the ids of its records reached during filtering; reDimFilter replaces it
     * with a new map, while doExportJson keeps a map already filled by an earlier reDimFilter
     * call.
     */
    protected Map<String, java.util.Set<Long>> baseDataMap;

    /**
     * A list holding one map that DMSpecialFieldExport fills and reads row by row; it is rebuilt
     * only in doExportJson, so it spans every table queried in one export.
     */
    private List<Map<String, Object>> specialMap = null;
    private static Log log = LogFactory.getLog(DataModelExportJsonService.class);

    /**
     * Full export entry point: passes false for isRedim, so rows are written to the JSON rather
     * than only collected as ids.
     */
    public JSONObject getModelJson(DataModelExportParam dmParam) {
        return getJsonObject(dmParam, Boolean.FALSE);
    }

    public JSONObject getJsonObject(DataModelExportParam dmParam, Boolean isRedim) {

        this.dmParam = dmParam;
        // A LinkedHashMap keeps the form ids in the order getAllMainTableFormID returns them, so
        // the output lists forms in that order.
        JSONObject jsonData = new JSONObject(new LinkedHashMap(3 * DataModelConstant.ARRAYDEFAULTSIZE));
        doExportJson(jsonData, isRedim);
        return jsonData;
    }

    /**
     * 维度过滤
     */
    public Map<String, java.util.Set<Long>> reDimFilter(DataModelExportParam dmParam) {
        // Runs only the id-collecting pass: each dimDataToJson call is made with isRedim true, its
        // JSON result is dropped, and the ids reach baseDataMap through LoopFormFields.
        this.dmParam = dmParam;
        List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(dmParam.getExportType().getCode());
        Map<String, java.util.Set<Long>> filterMap = dmParam.getFilterMaps();
        baseDataMap = new HashMap<>(16);//对于主表过滤部分的关联的基础资料

        for (String formid : dimFromId) {
            // With no filter map at all, every form is skipped and an empty baseDataMap is
            // returned.
            if (filterMap == null || filterMap.size() == 0) {
                continue;
            }
            String fieldName = DataModelTransEnum.getModelFilterNameByFormId(formid);
            dimDataToJson(formid, fieldName, filterMap.get(formid), Boolean.TRUE);
        }

        return baseDataMap;
    }

    /**
     * Starts each export with a fresh single-map list, so special-field state from a previous
     * export does not carry over.
     */
    private void iniSpecialMap() {
        specialMap = new ArrayList<Map<String, Object>>(16);
        Map<String, Object> maps = new HashMap<>(16);
        specialMap.add(maps);
    }

    protected void doExportJson(JSONObject jsonData, Boolean isRedim) {
        List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(dmParam.getExportType().getCode());
        // A map left by reDimFilter is kept here, so its ids stay available during the export that
        // follows.
        if (baseDataMap == null) {
            baseDataMap = new HashMap<>(16);//对于主表过滤部分的关联的基础资料
        }
        iniSpecialMap();
        for (String formid : dimFromId) {
            boolean partialFilter = dmParam.getExportType().isPartial();
            // In a partial export without any filters, a form is left out unless
            // isNeedAllTransForm asks for all of its rows.
            if (partialFilter && (dmParam.getFilterMaps() == null || dmParam.getFilterMaps().size() == 0) && !isNeedAllTransForm(formid)) {
                continue;
            }
            String fieldName = DataModelTransEnum.getModelFilterNameByFormId(formid);

            // A full export passes a null filter, so dimDataToJson reads every row of the model; a
            // null result is still stored under the form id.
            JSONObject strJson = dimDataToJson(formid, fieldName, partialFilter ? dmParam.getFilterMaps().get(formid) : null, isRedim);
            jsonData.put(formid, strJson);
        }
    }

    /**
     * 对于不存在业务模型id，而且没有在机制化模板中配置的模型即使是部分迁移，也全量迁移
     */
    protected boolean isNeedAllTransForm(String formid) {
        // Returning false here means a partial export never exports a form in full; subclasses
        // return true for forms that must be.
        return false;
    }

    /**
     * Reads one column from each row object of an array built by resultSetToJsonArry and returns
     * the distinct values; rows hold string values, which getLong converts.
     */
    protected java.util.Set<Long> getFilterSetByJson(String fieldName, JSONArray jsonArr) {
        Set<Long> ids = new HashSet<>(16);
        jsonArr.stream().forEach(obj -> {
            JSONObject js = (JSONObject) obj;
            // The header object added by putJsonHead is the only element carrying "fathertable",
            // so it is left out of the ids.
            if (!js.containsKey("fathertable")) {
                Long value = js.getLong(fieldName);
                ids.add(value);
            }
        });
        return ids;
    }

    protected JSONObject dimDataToJson(String formid, String fieldName, Set<Long> filterSet, boolean isRedim) {
        // Both early returns below mean that, unless isNeedAllTransForm is true, a filtered run
        // with no ids for the form produces nothing.
        boolean filterIsEmpty = filterSet == null || filterSet.size() == 0;
        boolean isReturn = isRedim && filterIsEmpty && !isNeedAllTransForm(formid);
        if (isReturn) {
            return null;
        }
        if (dmParam.getExportType().isPartial() && filterIsEmpty && !isNeedAllTransForm(formid)) {
            return null;
        }
        log.info("export_form:_1_" + (formid == null ? "" : formid));
        // A new empty DynamicObject is made only to read the form's entity type, whose alias is
        // the database table name.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formid);
        log.info("export_form:_2_" + (formid == null ? "" : formid));
        String tableName = dynamicObject.getDataEntityType().getAlias();
        // In filter mode only main tables are read here; other tables are reached through the
        // property walk instead.
        if (null != tableName && (!isRedim || DataModelUtil.isMainTable(tableName))) {
            // The cache key joins the column and the filter ids, e.g. field "fx" with ids {5, 7}
            // gives "fx_5-7" (order as the set iterates), and no filter gives "fx" alone, so one
            // table read with different filters is cached separately.
            String fieldCacheKey = filterSet != null ? String.join("_", fieldName, String.join("-", IDUtils.toStringCollection(filterSet))) : fieldName;
            JSONArray jsonArr = DataModelGlobalVar.getJsonArray(tableName, fieldCacheKey);
            if (jsonArr == null) {
                // For a main table the parent and the child table are the same, and the only link
                // value passed is the model id.
                jsonArr = getJsonByTable(formid, tableName, fieldName, tableName, fieldName, Collections.singleton(dmParam.getModelid()), filterSet, isRedim);
                DataModelGlobalVar.setJsonArray(tableName, fieldCacheKey, jsonArr);
            }
            // getJsonByTable returns an empty array only when the query found no rows; if rows
            // were found but all were skipped, the array still holds its header and the form
            // yields an object with no data rows.
            if (jsonArr.size() <= 0) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(new LinkedHashMap(DataModelConstant.ARRAYDEFAULTSIZE));
            // The table's own id column supplies the ids used to fetch every child table of these
            // rows.
            String FID = DataModelTransEnum.getFIDName(tableName);
            java.util.Set<Long> valueSet = LoopFormFields(jsonObject, dynamicObject, jsonArr, FID, formid, tableName, isRedim);
            if (valueSet != null && !valueSet.isEmpty()) {
                this.putSecondTableRecord(tableName, valueSet, jsonObject, isRedim);
            }
            return jsonObject;

        }
        return null;
    }


    /**
     * Collects the ids in column fieldName of jsonArr, then uses them to pull each related table
     * of the form's properties into jsonObject, or in filter mode to follow base data references;
     * the returned ids drive putSecondTableRecord.
     */
    protected java.util.Set<Long> LoopFormFields(JSONObject jsonObject, DynamicObject dynamicObject, JSONArray jsonArr, String fieldName, String formid, String tableName, Boolean isRedim) {
        java.util.Set<Long> valueSet = getFilterSetByJson(fieldName, jsonArr);
        // In filter mode the ids are merged into baseDataMap and the rows themselves are not kept.
        if (isRedim) {
            this.putBaseDataMap(formid, valueSet);
        } else {
            //主表
            jsonObject.put(tableName.toLowerCase(), jsonArr);
        }
        // With no ids there are no child rows to fetch, so the property walk is skipped.
        if (valueSet.isEmpty()) {
            return valueSet;
        }

        DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObject.getDataEntityType().getProperties();
        // 获取到该对象中所有的字段信息
        for (IDataEntityProperty iDataEntityProperty : dataEntityPropertyCollection) {
            //跳过一些特殊情况
            if (isNoNeedQuery(tableName, iDataEntityProperty.getName())) {
                continue;
            }
            // Multi-language values sit in a separate table that putMultiLangeField reads by the
            // parent's FID; filter mode has no use for texts.
            if (!isRedim && (iDataEntityProperty instanceof DynamicLocaleProperty)) {
                this.putMultiLangeField(formid, tableName, iDataEntityProperty, valueSet, jsonObject, isRedim);
                //多语言
            }
            // 如果是多选基础资料
            if (iDataEntityProperty instanceof MulBasedataProp) {
                // Multi-select base data is copied as its link-table rows in an export, but
                // followed to the referenced records in filter mode.
                if (!isRedim) {
                    this.putMultiBaseField(formid, tableName, iDataEntityProperty, valueSet, jsonObject, isRedim);
                }
                if (isRedim) {
                    doRedimFilter(iDataEntityProperty, jsonArr, Boolean.TRUE);
                }
            }
            // 如果是下级分录
            if (iDataEntityProperty instanceof EntryProp) {
                // Called in both modes: in an export it adds entry rows, and in filter mode it
                // follows base data held in entries and sub-entries.
                this.putSubEntryField(formid, tableName, iDataEntityProperty, valueSet, jsonObject, isRedim);
            }

            // Single base data references are followed only in filter mode; in an export their ids
            // are already in the rows.
            if (isRedim && iDataEntityProperty instanceof BasedataProp) {
                doRedimFilter(iDataEntityProperty, jsonArr, Boolean.FALSE);
            }
        }
        return valueSet;
    }

    /**
     * Takes the base data ids referenced by the rows of jsonArr and runs dimDataToJson on the
     * referenced form, so those records and what they reference in turn are added to baseDataMap;
     * the table, column and form come from the "tablename", "fielddbname" and "fieldtype" entries
     * of the field info map.
     */
    private void doRedimFilter(IDataEntityProperty iDataEntityProperty, JSONArray jsonArr, Boolean isMultBaseField) {
        Map<String, String> fieldInfoMap = DataModelMetaDataFields.getInstance().getFieldInfoMap(iDataEntityProperty, isMultBaseField);

        if (fieldInfoMap == null || fieldInfoMap.size() == 0) {
            return;
        }
        String filterFieldName = DataModelTransEnum.getFIDName(fieldInfoMap.get("tablename"));
        // For a multi-select field the rows are matched by the id column of the referenced table;
        // for a single field by the column that holds the reference.
        String contactFieldName = isMultBaseField ? filterFieldName : fieldInfoMap.get("fielddbname");

        java.util.Set<Long> valueSet = getFilterSetByJson(contactFieldName, jsonArr);
        if (CollectionUtils.isEmpty(valueSet)) {
            return;
        }
        // A single id of null or 0 means the field was never set, e.g. {0}, so nothing is
        // followed.
        if (valueSet.size() == 1) {
            Long next = valueSet.iterator().next();
            if (next == null || "0".equals(next.toString())) {
                return;
            }
        }
        if (isMultBaseField) {
            /**查询多选基础资料的Id*/
            SqlBuilder sqlWhere = new SqlBuilder();
            // For multi-select fields "fielddbname" names the link table, and its FBASEDATAID
            // values replace the parent ids as the records to follow.
            sqlWhere.append(" select FBASEDATAID from ").append(fieldInfoMap.get("fielddbname")).append(" where ")
                    .appendIn(filterFieldName, IDUtils.toLongs(valueSet).toArray());
            // The set is cleared before the query fills it, so after this point it holds only
            // referenced ids.
            valueSet.clear();
            DataSet result = DB.queryDataSet(DMMainSubExportJsonService.class.getName(), BgFormConstant.DBROUTE, sqlWhere);
            try {
                while (result.hasNext()) {
                    Row rowData = result.next();
                    valueSet.add(rowData.getLong("FBASEDATAID"));
                }
            } finally {
                result.close();
            }
        }
        // Recursing with isRedim true makes the referenced form go through the same filter-mode
        // walk as a main table.
        dimDataToJson(fieldInfoMap.get("fieldtype"), filterFieldName, valueSet, Boolean.TRUE);
    }

    /**
     * The first set for a form is stored as given, and sets from later calls are added into it, so
     * ids found along different paths are merged.
     */
    private void putBaseDataMap(String formid, java.util.Set<Long> value) {
        java.util.Set<Long> entrySet = this.baseDataMap.get(formid);
        if (entrySet != null) {
            entrySet.addAll(value);
        } else {
            this.baseDataMap.put(formid, value);
        }
    }

    /**
     * Adds the rows of every secondary table tied to tableName, matched through each table's
     * relation column against the parent ids; the list of secondary tables comes from
     * DataModelTransEnum.
     */
    protected void putSecondTableRecord(String tableName, java.util.Set<Long> ids, JSONObject jsonObject, boolean isRedim) {
        java.util.Set<String> secondTableSet = DataModelTransEnum.getSecendTableByMainTable(tableName);
        if (secondTableSet == null || secondTableSet.size() == 0) {
            return;
        }
        for (String secondTable : secondTableSet) {
            String ralationField = DataModelTransEnum.getRelationFieldByTableName(secondTable);
            String formid = DataModelTransEnum.getFormIDByTableName(secondTable);
            // In filter mode the secondary form is treated as its own form filtered by the parent
            // ids, adding its ids to baseDataMap.
            if (isRedim) {
                dimDataToJson(formid, ralationField, ids, Boolean.TRUE);
            } else {
                // The header records tableName and FID, so the rows can later be tied back to the
                // parent's FID.
                JSONArray jsonArrmulti = getJsonByTable(formid, tableName, "FID", secondTable, ralationField, ids, null, isRedim);
                if (jsonArrmulti.size() > 0) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formid);
                    // Passing "FID" as the id column lets the secondary table's own child tables
                    // be fetched by its rows' FID values.
                    LoopFormFields(jsonObject, dynamicObject, jsonArrmulti, "FID", formid, secondTable, isRedim);
                }
            }
        }

    }


    /**
     * Reads the rows of a child table whose FID is in ids and stores them under the table's
     * lowercase name, even when the array is empty.
     */
    private void putJsonObject(String formid, String fatherTableName, String tableLias, java.util.Set<Long> ids, JSONObject jsonObject, boolean isRedim) {
        JSONArray jsonArrmulti = getJsonByTable(formid, fatherTableName, "FID", tableLias, "FID", ids, null, isRedim);
        jsonObject.put(tableLias.toLowerCase(), jsonArrmulti);
    }

    /**
     * The item type of a multi-language property maps to its language table, whose rows share the
     * parent's FID.
     */
    private void putMultiLangeField(String formid, String fatherTableName, IDataEntityProperty iDataEntityProperty, java.util.Set<Long> ids, JSONObject jsonObject, boolean isRedim) {
        String multialias = ((DynamicLocaleProperty) iDataEntityProperty).getItemType().getAlias();
        this.putJsonObject(formid, fatherTableName, multialias, ids, jsonObject, isRedim);
    }

    /**
     * A multi-select property with no table alias is skipped.
     */
    private void putMultiBaseField(String formid, String fatherTableName, IDataEntityProperty iDataEntityProperty, java.util.Set<Long> ids, JSONObject jsonObject, boolean isRedim) {
        String multialias = ((MulBasedataProp) iDataEntityProperty).getItemType().getAlias();
        if (multialias != null) {
            this.putJsonObject(formid, fatherTableName, multialias, ids, jsonObject, isRedim);
        }
    }

    /**
     * 处理单据中分录中的数据  分录有些有单条数据
     */
    private void putSubEntryField(String formid, String fatherTableName, IDataEntityProperty iDataEntityProperty, java.util.Set<Long> ids, JSONObject jsonObject, Boolean isRedim) {
        // Puts the entry table rows whose FID is among the parent ids, then fetches the entry's
        // language and sub-entry tables by entry id and, in filter mode, follows base data in
        // entries and sub-entries.
        String alias = ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType().getAlias();
        if (StringUtils.isEmpty(alias)) {
            return;
        }
        // Stays empty if the entry table has neither FENTRYID nor FENTITYID, and then no child
        // rows of the entry match.
        java.util.Set<Long> fentryids = new HashSet<>(ids.size());
        JSONArray jsonArrentry = getJsonByTable(formid, fatherTableName, "FID", alias, "FID", ids, null, isRedim);
        if (jsonArrentry.size() <= 0) {
            return;
        }
        String fentryIdName = null;
        List<String> columnNames = DB.getColumnNames(BgFormConstant.DBROUTE, alias);
        // Both spellings are checked because the returned column names may be upper or lower case;
        // if both columns exist, FENTITYID, tested second, is used.
        if (columnNames.contains("FENTRYID") || columnNames.contains("fentryid")) {
            fentryIdName = "FENTRYID";
            fentryids = getFilterSetByJson("FENTRYID", jsonArrentry);
        }
        if (columnNames.contains("FENTITYID") || columnNames.contains("fentityid")) {
            fentryIdName = "FENTITYID";
            fentryids = getFilterSetByJson("FENTITYID", jsonArrentry);
        }
        // In filter mode the entry rows are only read for their ids and references, not stored.
        if (!isRedim) {
            jsonObject.put(alias.toLowerCase(), jsonArrentry);
        }
        DataEntityPropertyCollection entryCollection = ((EntryProp) iDataEntityProperty).getItemType().getProperties();
        for (IDataEntityProperty entry : entryCollection) {
            if (!isRedim && (entry instanceof DynamicLocaleProperty)) {
                String entitymultialias = ((DynamicLocaleProperty) entry).getItemType().getAlias();
                if (StringUtils.isNotEmpty(entitymultialias)) {
                    // Entry language rows are linked by the entry's id column, not by FID, so the
                    // header names the entry table and that column.
                    JSONArray jsonArrentrymulti = getJsonByTable(formid, alias.toLowerCase(), fentryIdName, entitymultialias, fentryIdName, fentryids, null, isRedim);
                    jsonObject.put(entitymultialias.toLowerCase(), jsonArrentrymulti);
                }
            }
            if (entry instanceof SubEntryProp) {
                java.util.Set<Long> fdetailids = new HashSet<>(fentryids.size());
                String subentryAlias = ((SubEntryProp) entry).getItemType().getAlias();
                // Sub-entry rows are selected by FENTRYID within the ids of their parent entries,
                // and FDETAILID is collected from them to reach their own language tables.
                JSONArray jsonArrentrySub = getJsonByTable(formid, alias.toLowerCase(), fentryIdName, subentryAlias, "FENTRYID", fentryids, null, isRedim);
                jsonArrentrySub.stream().forEach(obj -> {
                    JSONObject js = (JSONObject) obj;
                    if (!js.containsKey("fathertable")) {
                        fdetailids.add(js.getLong("FDETAILID"));
                    }
                });
                // Unlike the other tables, the sub-entry array is stored under its alias as
                // returned, not lowercased.
                jsonObject.put(subentryAlias, jsonArrentrySub);
                DataEntityPropertyCollection subCols = ((SubEntryProp) entry).getItemType().getProperties();

                //子单据体数据转换
                for (IDataEntityProperty col : subCols) {
                    // Sub-entry language rows are fetched only when sub-entry rows with detail ids
                    // were found.
                    if (!isRedim && !fdetailids.isEmpty() && (col instanceof DynamicLocaleProperty)) {
                        String submultialias = ((DynamicLocaleProperty) col).getItemType().getAlias();
                        JSONArray jsonArrentrySubmulti = getJsonByTable(formid, alias.toLowerCase(), fentryIdName, submultialias, "FDETAILID", fdetailids, null, isRedim);
                        jsonObject.put(submultialias.toLowerCase(), jsonArrentrySubmulti);
                    }
                    //单据界面上的基础资料数据维度提取处理
                    if (isRedim && col instanceof BasedataProp) {
                        doRedimFilter(col, jsonArrentrySub, Boolean.FALSE);
                    }
                }
            }
            //单据界面上的基础资料数据维度提取处理
            if (isRedim && entry instanceof BasedataProp) {
                doRedimFilter(entry, jsonArrentry, Boolean.FALSE);
            }
        }
    }

    /**
     * Builds the header that opens every non-empty array, naming the parent table in lower case
     * and the link column in upper case.
     */
    private void putJsonHead(JSONArray array, String fatherTableName, String fatherRelationField) {
        JSONObject jsonObjHead = new JSONObject(new LinkedHashMap(2));
        jsonObjHead.put("fathertable", fatherTableName.toLowerCase());
        jsonObjHead.put("fatherrelationfield", fatherRelationField.toUpperCase());
        array.add(jsonObjHead);
    }

    /**
     * Turns the result into an array: the header first, then one object per kept row with column
     * names in upper case and every value as a string.
     */
    private JSONArray resultSetToJsonArry(String fatherTableName, String fatherRelationField, String table, DataSet result) {
        JSONArray array = new JSONArray();
        putJsonHead(array, fatherTableName, fatherRelationField);
        while (result.hasNext()) {
            // 声明对象
            JSONObject jsonObj = new JSONObject(new LinkedHashMap());
            Row rowData = result.next();

            RowMeta row = result.getRowMeta();
            //检查数据是否有效，无效时抛出异常
            String checkInfo = DMSpecialFieldExport.getInstance().checkDataIsValid(table, rowData);
            // A failed check throws KDBizException, which stops the whole export rather than only
            // this table.
            if (!StringUtils.isEmpty(checkInfo)) {
                throw new KDBizException(checkInfo);
            }
            // 处理特殊字段
            DMSpecialFieldExport.getInstance().prepareSpecialMap(table, rowData, specialMap);
            // 处理是否忽略该行数据
            if (DMSpecialFieldExport.getInstance().isSkipLine(table, rowData, specialMap, dmParam)) {
                // prepareSpecialMap runs before this check, so a skipped row still updates the
                // special-field state seen by later rows.
                continue;
            }

            int columnCount = row.getFieldCount();
            int rowDataCount = rowData.size();
            // A row is added only when its value count equals the column count; otherwise it is
            // left out without notice.
            if (columnCount == rowDataCount) {
                for (int i = 0; i < columnCount; i++) {
                    String field = row.getFieldName(i).toUpperCase();
                    String value = rowData.getString(i);
                    // Null column values become "", so no object holds a JSON null.
                    if (value == null) {
                        value = "";
                    }
                    jsonObj.put(field, value);
                }
                array.add(jsonObj);
            }
        }
        return array;
    }

    /**
     * Selects every column of table, filtered by getWhereCondition and the special filter, and
     * returns the rows as an array headed by the parent table and link column, or an empty array
     * when no rows match.
     */
    protected JSONArray getJsonByTable(String formId, String fatherTableName, String fatherRelationField,
                                       String table, String whereField, java.util.Set<Long> filterParams, java.util.Set<Long> filterSet, boolean isRedim) {
        JSONArray jsonArr = new JSONArray();
        // step1: 根据数据库的表明获取到表中的所有的字段的拼接
        List<String> columnNames = DB.getColumnNames(BgFormConstant.DBROUTE, table);
        String selectFields = String.join(",", columnNames).toUpperCase();
        //step2 根据过滤规则切换传来的参数获取出过滤条件的语句 select [selectFields] from [table] [whereCondition]

        SqlBuilder sqlWhere = getWhereCondition(formId, selectFields, table, whereField, filterParams, filterSet, isRedim);

        // The special filter is appended with " and ", which works because every where clause
        // built here starts with "where 1 = 1"; getSpecialFilter must therefore not return null.
        String whereStringSpecial = getSpecialFilter(table);
        if (!whereStringSpecial.isEmpty())
            sqlWhere.append(" and " + whereStringSpecial);

        SqlBuilder sqlB = new SqlBuilder();
        sqlB.append("select ").append(selectFields).append(" from ").append(table).appendSqlBuilder(sqlWhere);
        // When the table has a FLEVEL column, rows come out in level order.
        if (columnNames.contains("FLEVEL")) {
            sqlB.append(" order by flevel ");
        }
        DataSet result = DB.queryDataSet(DataModelExportJsonService.class.getName(), BgFormConstant.DBROUTE, sqlB);
        try {
            // Only a non-empty result gets a header, which dimDataToJson relies on when it treats
            // an empty array as no data.
            if (result.hasNext()) {
                jsonArr = resultSetToJsonArry(fatherTableName, fatherRelationField, table, result);
            }
        } finally {
            result.close();
        }
        return jsonArr;
    }

    /**
     * Adds the filter on filterField only when the filter set has values; isRedim does not change
     * what it does.
     */
    private void doRedimFilter(String formId, String filterField, java.util.Set<Long> filterSet, SqlBuilder sqlWhere, boolean isRedim) {
        if (filterSet == null || filterSet.size() == 0) {
            return;
        }

        addWhere2SqlWhere(formId, filterField, filterSet, sqlWhere);
    }

    /**
     * Builds the where clause: main tables are limited by their id filter and by the model column,
     * other tables by the parent link values; both get the table's own condition, and in filter
     * mode child tables are also limited to the selected ids.
     */
    private SqlBuilder getWhereCondition(String formId, String selectFields, String tableName, String fieldName, java.util.Set<Long> filterParams
            , java.util.Set<Long> filterSet, boolean isRedim) {
        SqlBuilder sqlWhere = new SqlBuilder();
        // "1 = 1" lets every later condition be appended with " and " whatever came before it.
        sqlWhere.append(" where 1 = 1 ");
        String fidName = fieldName;
        // A main table with no column to match is read in full, with no filter or table condition.
        if (StringUtils.isEmpty(fieldName) && DataModelUtil.isMainTable(tableName)) {
            return sqlWhere;
        }
        // 如果是主表的情况
        if (DataModelUtil.isMainTable(tableName)) {
            /**处理过滤数据*/
            fidName = DataModelTransEnum.getFIDName(tableName);
            // A filter of one 0 or null id counts as none, so the table is then limited only by
            // the model.
            boolean isEmpty = checkIsEmpty(formId, filterSet);
            if (!isEmpty) {
                doRedimFilter(formId, fidName, filterSet, sqlWhere, isRedim);
            }
            getTableFilter(tableName, sqlWhere);
            String modelFilterName = DataModelTransEnum.getModelFilterNameByTableName(tableName);
            // Example: model id 100 and ids {11, 12} on the model column give " where 1 = 1 " plus
            // an IN on the table's id column for 11 and 12 and " and <model column> = 100"; a
            // field other than the model column is compared with the first link value only when
            // there is no id filter.
            if (isEmpty || modelFilterName.equalsIgnoreCase(fieldName)) {
                sqlWhere.append(" and " + fieldName + " = " + filterParams.iterator().next());
            }
            return sqlWhere;
        }

        //如果有多个过滤值
        if (filterParams != null && filterParams.size() > 1) {
            // This is a substring test on the comma-joined column list, so a column whose name
            // contains fieldName also counts; without a match, fentityid is used as the link
            // column.
            if (selectFields.contains(fieldName.toUpperCase())) {
                addWhere2SqlWhere(formId, fieldName, filterParams, sqlWhere);
                doRedimFilter(formId, fieldName, filterSet, sqlWhere, isRedim);
            } else {
                addWhere2SqlWhere(formId, "fentityid", filterParams, sqlWhere);
                doRedimFilter(formId, "fentityid", filterSet, sqlWhere, isRedim);
            }
        } else if (filterParams != null && filterParams.size() == 1) {
            if (selectFields.contains(fieldName.toUpperCase())) {
                addWhere2SqlWhere(formId, fieldName, filterParams, sqlWhere);
                doRedimFilter(formId, fieldName, filterSet, sqlWhere, isRedim);
            } else {
                addWhere2SqlWhere(formId, "fentityid", filterParams, sqlWhere);
                doRedimFilter(formId, "fentityid", filterSet, sqlWhere, isRedim);
            }

        }
        // Tables listed in DataModelTransEnum add their fixed condition after the link filters.
        getTableFilter(tableName, sqlWhere);
        // In filter mode child tables are also limited to the filter ids on their own id column.
        if (isRedim) {
            getSelectedScopeFilter(formId, tableName, sqlWhere, filterSet);
        }

        return sqlWhere;
    }

    /**
     * Returns true for a null or empty set and for a single id of null or 0, e.g. {0} is empty but
     * {0, 5} is not.
     */
    private boolean checkIsEmpty(String formId, java.util.Set<Long> filterSet) {
        boolean empty = CollectionUtils.isEmpty(filterSet);
        if (empty) {
            return empty;
        }
        // A single 0 or null comes from rows where the column was never set.
        if (filterSet.size() == 1) {
            Long next = filterSet.iterator().next();
            if (next == null || "0".equals(next.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds nothing when the set is null, empty or starts with null, so a missing link value leaves
     * the table unfiltered by that column.
     */
    private void addWhere2SqlWhere(String formId, String fieldName, java.util.Set<Long> filterValue, SqlBuilder sqlWhere) {
        if (filterValue == null || filterValue.size() == 0 || filterValue.iterator().next() == null) {
            return;
        }
        if (filterValue.size() > 1) {
            sqlWhere.append(" and ").appendIn(fieldName, filterValue.toArray());
        } else {
            // A single value is compared as a quoted literal, e.g. fid = '42', while several use
            // SqlBuilder's IN.
            sqlWhere.append(" and ").append(fieldName + " = '" + filterValue.iterator().next() + "'");
        }
    }

    /**
     * Limits the table to the selected ids on its own id column, looked up by the lowercase table
     * name.
     */
    private void getSelectedScopeFilter(String formId, String tableName, SqlBuilder sqlWhere, java.util.Set<Long> filterSet) {
        if (filterSet == null || filterSet.size() == 0) {
            return;
        }

        if (filterSet == null || filterSet.size() == 0) {
            return;
        }

        String fid = DataModelTransEnum.getFIDName(tableName.toLowerCase());
        sqlWhere.append(" and ").appendIn(fid, filterSet.toArray());
    }

    /**
     * 获取过滤条件
     */
    protected void getTableFilter(String tableName, SqlBuilder sqlWhere) {
        // 增加特殊表进行数据过滤处理
        String filterCondition = DataModelTransEnum.getFilterConditionByTableName(tableName);

        // An empty condition from DataModelTransEnum adds nothing.
        if (filterCondition != null && filterCondition.length() != 0) {
            sqlWhere.append(" and " + filterCondition);
        }
    }

    //子类实现这个方法制定过滤规则
    protected String getSpecialFilter(String table) {
        // 进行特殊字段处理
        return DMSpecialFieldExport.getInstance().getSpeicalFilterStr(table, dmParam);

    }

    /**
     * 子类实现这个方法可以实现过滤某些数据不进行收集
     */
    protected boolean isNoNeedQuery(String table, String ormFieldName) {
        // Returning false keeps every property; subclasses return true to skip a property of a
        // table during the walk in LoopFormFields.
        return false;
    }
}
