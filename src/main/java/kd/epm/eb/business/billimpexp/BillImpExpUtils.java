/*
 * Builds the column layout of a bill export from entity metadata and writes the sheet head for it.
 * getColConfig walks the entity's properties recursively into a group tree, with one column per
 * field and one child group per entry. updateColIndex must run next with a counter, because
 * writeHead places every cell at a column's stored index. buildXFileWithHead then creates the
 * workbook, writes the title row, and writes the head rows for the group and every entry group
 * below it.
 */
package kd.epm.eb.business.billimpexp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The column layout of a bill export and its sheet head: row 0 the bill's title, row 1 the group
 * (bill or entry key) over its first column, row 2 the field keys, row 3 the field titles; the data
 * starts on row 4.
 */
public class BillImpExpUtils {

    private BillImpExpUtils() {
    }

    /** The columns of the entity's fields, the primary key left out; with includeEntries, its entries as child groups. */
    public static BillColGroup getColConfig(String entityKey, MainEntityType entityType, boolean includeEntries) {
        BillColGroup group = new BillColGroup(entityKey, entityType.getName());
        addCols(group, entityType, includeEntries);
        return group;
    }

    /**
     * Each property becomes either a column or, for a collection (entry) property, a nested group
     * filled by recursing into the entry's item type. The id and seq properties are skipped at
     * every level, so entry groups get no key or sequence column either.
     */
    private static void addCols(BillColGroup group, DynamicObjectType type, boolean includeEntries) {
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || "seq".equals(name)) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                if (includeEntries) {
                    // The entry group uses its property name as both key and title.
                    BillColGroup entry = new BillColGroup(name, name);
                    addCols(entry, ((DynamicCollectionProperty) property).getItemType(), true);
                    group.getChildEntrys().put(name, entry);
                }
                // Without includeEntries an entry property is dropped entirely; it is never turned
                // into a plain column.
                continue;
            }
            // The title falls back to the property name when the property is not a DynamicProperty
            // or has no display name.
            String title = property instanceof DynamicProperty && ((DynamicProperty) property).getDisplayName() != null
                    ? ((DynamicProperty) property).getDisplayName().toString() : name;
            // A BasedataProp marks the column as base data, which gives it a span of 2 in
            // updateColIndex and two head cells in writeHead.
            group.getBaseCols().put(name, new ExcelCol(name, title, property instanceof BasedataProp));
        }
    }

    /** Numbers the columns from the counter on, the group's fields first, then each entry's. */
    public static void updateColIndex(BillColGroup group, Count count) {
        // Example: with the counter at 0, a text field, a base-data field and a text field (in map
        // order) get indexes 0, 1 and 3, and the counter ends at 4.
        for (ExcelCol col : group.getBaseCols().values()) {
            col.setColIndex(count.getCount());
            count.setCount(count.getCount() + col.getColSpan());
        }
        // Entries are numbered depth-first after all of the parent's columns, continuing from the
        // same counter.
        for (BillColGroup entry : group.getChildEntrys().values()) {
            updateColIndex(entry, count);
        }
    }

    public static Workbook buildXFileWithHead(BillColGroup group) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(group.getTitle());
        // Row 0 holds only the title, in column 0.
        WriteExcelUtil.getOrCreateRow(0, sheet).createCell(0).setCellValue(group.getTitle());
        writeHead(group, sheet);
        return workbook;
    }

    private static void writeHead(BillColGroup group, Sheet sheet) {
        Row groups = WriteExcelUtil.getOrCreateRow(1, sheet);
        Row keys = WriteExcelUtil.getOrCreateRow(2, sheet);
        Row titles = WriteExcelUtil.getOrCreateRow(3, sheet);
        boolean first = true;
        for (ExcelCol col : group.getBaseCols().values()) {
            if (first) {
                // The group key is written once, above the group's first column in iteration
                // order; a group with no base columns gets no label in row 1.
                groups.createCell(col.getColIndex()).setCellValue(group.getGroupKey());
                first = false;
            }
            if (col.isBaseData()) {
                // A base-data field gets key.number at its index and key.name at the next index,
                // matching its span of 2; both title cells repeat the field title.
                keys.createCell(col.getColIndex()).setCellValue(col.getKey() + ".number");
                keys.createCell(col.getColIndex() + 1).setCellValue(col.getKey() + ".name");
                titles.createCell(col.getColIndex()).setCellValue(col.getTitle());
                titles.createCell(col.getColIndex() + 1).setCellValue(col.getTitle());
            } else {
                keys.createCell(col.getColIndex()).setCellValue(col.getKey());
                titles.createCell(col.getColIndex()).setCellValue(col.getTitle());
            }
        }
        // Entry groups write into the same rows 1 to 3 and rely on distinct indexes from
        // updateColIndex. Without that call every index stays 0, and each createCell replaces the
        // cell written before it.
        for (BillColGroup entry : group.getChildEntrys().values()) {
            writeHead(entry, sheet);
        }
    }
}
