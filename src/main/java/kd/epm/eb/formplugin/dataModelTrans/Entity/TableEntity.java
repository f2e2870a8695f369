package kd.epm.eb.formplugin.dataModelTrans.Entity;

import java.util.List;
import java.util.Set;

import kd.bos.db.FieldInfo;

/**
 * A table of the transfer file: its name, its columns as the file holds them, the fields that are
 * written and its primary-key columns.
 */
public class TableEntity {

    private final String tableName;

    private final Set<String> columns;

    private final List<FieldInfo> fields;

    private final List<String> pkids;

    public TableEntity(String tableName, Set<String> columns, List<FieldInfo> fields, List<String> pkids) {
        this.tableName = tableName;
        this.columns = columns;
        this.fields = fields;
        this.pkids = pkids;
    }

    public String getTableName() {
        return tableName;
    }

    public Set<String> getColumns() {
        return columns;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public List<String> getPkids() {
        return pkids;
    }
}
