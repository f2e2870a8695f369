package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What an import does to a table's statements before they run.
 */
public class DMSpecialFeildImportBeforeSave {

    private static final DMSpecialFeildImportBeforeSave INSTANCE = new DMSpecialFeildImportBeforeSave();

    public static DMSpecialFeildImportBeforeSave getInstance() {
        return INSTANCE;
    }

    private DMSpecialFeildImportBeforeSave() {
    }

    /** A statement that has no rows to write is dropped. */
    public void beforeSave(String table, Map<String, String> sqlStrs, Map<String, List<Object[]>> sqlValues) {
        Iterator<Map.Entry<String, List<Object[]>>> entries = sqlValues.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, List<Object[]>> entry = entries.next();
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                sqlStrs.remove(entry.getKey());
                entries.remove();
            }
        }
    }
}
