package kd.epm.eb.formplugin.dataModelTrans.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Constant.DataModelConstant;

/**
 * What the entity metadata says of the transferred tables: which of their fields refer to the
 * records of another transferred table.
 */
public class DataModelMetaDataFields {

    private static final DataModelMetaDataFields INSTANCE = new DataModelMetaDataFields();

    public static DataModelMetaDataFields getInstance() {
        return INSTANCE;
    }

    private DataModelMetaDataFields() {
    }

    /**
     * Per table of the form that owns this table (its main table and its entry tables, lower
     * case): each reference field (column, upper case) or multi-reference table (upper case) and the
     * transferred table that it refers to. Empty for a table of no transferred form.
     */
    public Map<String, Map<String, String>> getFieldAndTypeMap(String tableName) {
        Map<String, Map<String, String>> result = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        String formId = DataModelTransEnum.getFormIDByTableName(tableName);
        if (formId == null) {
            return result;
        }
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject(formId).getDynamicObjectType();
        putFields(result, type.getAlias(), type);
        return result;
    }

    private void putFields(Map<String, Map<String, String>> result, String tableName, DynamicObjectType type) {
        Map<String, String> fields = result.computeIfAbsent(tableName.toLowerCase(Locale.ROOT),
                key -> new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE));
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getItemType();
                if (itemType != null && itemType.getAlias() != null) {
                    putFields(result, itemType.getAlias(), itemType);
                }
                continue;
            }
            Map<String, String> info = getFieldInfoMap(property, property instanceof MulBasedataProp);
            if (!info.isEmpty()) {
                fields.put(info.get("fielddbname").toUpperCase(Locale.ROOT), info.get("tablename"));
            }
        }
    }

    /**
     * For a reference to a transferred form: "fieldtype" the referenced form, "tablename" its table
     * and "fielddbname" the column holding the reference (for a multi-reference, its table). Empty
     * otherwise.
     */
    public Map<String, String> getFieldInfoMap(IDataEntityProperty property, Boolean isMultBaseField) {
        Map<String, String> info = new HashMap<>(4);
        String baseEntityId;
        String fieldDbName;
        if (Boolean.TRUE.equals(isMultBaseField) && property instanceof MulBasedataProp) {
            MulBasedataProp prop = (MulBasedataProp) property;
            baseEntityId = prop.getBaseEntityId();
            fieldDbName = prop.getItemType() == null ? null : prop.getItemType().getAlias();
        } else if (property instanceof BasedataProp) {
            baseEntityId = ((BasedataProp) property).getBaseEntityId();
            fieldDbName = property.getAlias();
        } else {
            return info;
        }
        String table = baseEntityId == null ? null : DataModelTransEnum.getTableNameByFormID(baseEntityId);
        if (table == null || fieldDbName == null || fieldDbName.isEmpty()) {
            return info;
        }
        info.put("fieldtype", baseEntityId);
        info.put("tablename", table.toLowerCase(Locale.ROOT));
        info.put("fielddbname", fieldDbName);
        return info;
    }
}
