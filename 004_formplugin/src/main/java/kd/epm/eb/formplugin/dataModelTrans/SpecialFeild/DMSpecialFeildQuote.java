package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelQuoteEntity;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

/**
 * The references that imported rows make to other records.
 */
public class DMSpecialFeildQuote {

    private static final Log log = LogFactory.getLog(DMSpecialFeildQuote.class);

    private static final DMSpecialFeildQuote INSTANCE = new DMSpecialFeildQuote();

    public static DMSpecialFeildQuote getInstance() {
        return INSTANCE;
    }

    private DMSpecialFeildQuote() {
    }

    /**
     * Records that the current row (by number) refers to value in quoteTable, once per row, table
     * and value; isNew marks a reference to a record that the import creates.
     */
    public void addQuote(String number, String quoteTable, String value, boolean isNew,
                         DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        if (quoteTable == null || value == null || value.isEmpty() || "0".equals(value)) {
            return;
        }
        String tableName = innerParam.getCurrentLine().getTableName();
        if (globlaParams.getQuoteLineSet() != null
                && !globlaParams.getQuoteLineSet().add(String.join("|", tableName, number, quoteTable, value))) {
            return;
        }
        globlaParams.getQuotes().computeIfAbsent(quoteTable, key -> new ArrayList<>(16))
                .add(new DataModelQuoteEntity(tableName, number, quoteTable, value));
    }

    /** Logs, once the import is done, how many rows of each table it added and updated. */
    public void doQuoteAfterModelImport(DataModelImportResult result, DataModelImportParam importParam) {
        if (result == null) {
            return;
        }
        StringBuilder info = new StringBuilder("quote_after_import:").append(importParam.getToModelID());
        for (Map.Entry<String, Integer> entry : result.getAddMap().entrySet()) {
            info.append(' ').append(entry.getKey()).append("+").append(entry.getValue());
        }
        for (Map.Entry<String, Integer> entry : result.getUpdateMap().entrySet()) {
            info.append(' ').append(entry.getKey()).append("~").append(entry.getValue());
        }
        DataModelUtil.doLog(info.toString(), log);
    }
}
