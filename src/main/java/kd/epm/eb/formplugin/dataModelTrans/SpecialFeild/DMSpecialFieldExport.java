package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.IDMSpeicalFieldExportInterFace;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

/**
 * The special fields of an export: rows that are invalid or already written, extra filters, and
 * the members that templates and business rules refer to.
 */
public class DMSpecialFieldExport implements IDMSpeicalFieldExportInterFace {

    private static final DMSpecialFieldExport INSTANCE = new DMSpecialFieldExport();

    public static DMSpecialFieldExport getInstance() {
        return INSTANCE;
    }

    private DMSpecialFieldExport() {
    }

    /** A row read twice for one table (an entry under two parents) is written once. */
    @Override
    public boolean isSkipLine(String tableName, Row r, List<Map<String, Object>> mutLang, DataModelExportParam exportParam) {
        if (mutLang == null || mutLang.isEmpty()) {
            return false;
        }
        Object count = mutLang.get(0).get(getLineKey(tableName, r));
        return count instanceof Integer && (Integer) count > 1;
    }

    /** A row of a main table needs its id; a main table with a number column needs a number. */
    @Override
    public String checkDataIsValid(String key, Row r) {
        if (!DataModelUtil.isMainTable(key)) {
            return null;
        }
        String fid = r.getString(DataModelTransEnum.getFIDName(key));
        if (fid == null || fid.trim().isEmpty() || "0".equals(fid.trim())) {
            return String.format(ResManager.loadKDString("表 %1$s 中有一行没有ID。", "DMSpecialFieldExport_0", "epm-eb-formplugin", new Object[0]), key);
        }
        String numberField = DataModelTransEnum.getFnumberName(key);
        if (numberField != null && !numberField.isEmpty() && r.getRowMeta().getFieldIndex(numberField, false) >= 0) {
            String number = r.getString(numberField);
            if (number == null || number.trim().isEmpty()) {
                return String.format(ResManager.loadKDString("表 %1$s 中ID为 %2$s 的行没有编码。", "DMSpecialFieldExport_1", "epm-eb-formplugin", new Object[0]), key, fid);
            }
        }
        return null;
    }

    /** No table of an export takes a filter beyond its model and ids. */
    @Override
    public String getSpeicalFilterStr(String idkey, DataModelExportParam exportParam) {
        return "";
    }

    /** The members that a template or a business rule refers to, per dimension number. */
    @Override
    public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelid, String name, String key, DynamicObject dymObject) {
        if ("eb_templateentity".equals(key)) {
            return DMSpecialFeildTemplate.getInstance().getSpeicalFieldString_Export(modelid, name, key, dymObject);
        } else if ("eb_bizruleset".equals(key)) {
            return DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString_Export(modelid, name, key, dymObject);
        }
        return null;
    }

    /** Counts the rows read per table and key (a collection without a map counts nothing). */
    @Override
    public void prepareSpecialMap(String tableName, Row r, List<Map<String, Object>> mutLang) {
        if (mutLang == null || mutLang.isEmpty()) {
            return;
        }
        mutLang.get(0).merge(getLineKey(tableName, r), 1, (a, b) -> (Integer) a + (Integer) b);
    }

    private String getLineKey(String tableName, Row r) {
        StringBuilder key = new StringBuilder(tableName.toLowerCase());
        for (String field : new String[] {"FPKID", "FDETAILID", "FENTRYID", "FID"}) {
            if (r.getRowMeta().getFieldIndex(field, false) >= 0) {
                key.append('|').append(r.getString(field));
            }
        }
        return key.toString();
    }
}
