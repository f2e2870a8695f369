package kd.epm.eb.formplugin.dataModelTrans.Entity;

/**
 * A reference that an imported row makes to a base-data record: the row's number, the referenced
 * table and the referenced value as the file holds it.
 */
public class DataModelQuoteEntity {

    private final String tableName;

    private final String number;

    private final String quoteTable;

    private final String quoteValue;

    public DataModelQuoteEntity(String tableName, String number, String quoteTable, String quoteValue) {
        this.tableName = tableName;
        this.number = number;
        this.quoteTable = quoteTable;
        this.quoteValue = quoteValue;
    }

    public String getTableName() {
        return tableName;
    }

    public String getNumber() {
        return number;
    }

    public String getQuoteTable() {
        return quoteTable;
    }

    public String getQuoteValue() {
        return quoteValue;
    }
}
