package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.util.ArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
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

    /**
     * Once the import is done: when it wrote templates, the target model's template member quotes
     * are built again from the members the templates use.
     */
    public void doQuoteAfterModelImport(DataModelImportResult result, DataModelImportParam importParam) {
        if (result == null) {
            return;
        }
        if (result.getAddMap().containsKey("t_eb_template") || result.getUpdateMap().containsKey("t_eb_template")) {
            DataModelUtil.doLog("quote_after_import:" + importParam.getToModelID(), log);
            new QuoteTemplateUpgradeService().saveTemplateMemberQuote(importParam.getToModelID());
        }
    }
}
