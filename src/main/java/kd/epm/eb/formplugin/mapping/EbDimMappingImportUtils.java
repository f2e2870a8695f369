/*
 * Reads the first sheet of an uploaded workbook, checks its header against the import template and
 * collects the rows by business number. If no row failed, it writes them into the loaded member
 * mapping and saves it. The steps run in a fixed order: find the mapping, validate and gather
 * every row, and change the entries only if this call appended no error. A single bad row
 * therefore leaves the mapping as it was. Each error goes to the caller's errorMsg as its own
 * line, and the boolean result says whether the save happened.
 */
package kd.epm.eb.formplugin.mapping;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.dataAcquisition.memberMap.EbDimMappingImportPlugin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Imports the rows of a base-data mapping workbook (first sheet; header row as
 * EbDimMappingImportPlugin.getHeadInfo, then one row a mapping: business data name and number,
 * dimension member name and number) into the entries of the member mapping (eb_dimmembermapping)
 * whose id the import message map holds under "id". A row of a business number already mapped
 * replaces that entry.
 */
public class EbDimMappingImportUtils {

    private static final Log log = LogFactory.getLog(EbDimMappingImportUtils.class);
    /**
     * The class keeps no per-call state, so the one instance that get returns serves every import.
     */
    private static final EbDimMappingImportUtils INSTANCE = new EbDimMappingImportUtils();
    private static final String MAPPING = "eb_dimmembermapping";

    public static EbDimMappingImportUtils get() {
        return INSTANCE;
    }

    /** true when every row was imported and saved; otherwise the reasons are appended to errorMsg and nothing is saved. */
    public boolean importByStream(IFormView view, IDataModel model, TempFileCacheDownloadable.Content content,
                                  Map<String, String> importMessageMap, StringBuilder errorMsg) {
        // A missing map or a missing id key gives the same not-found message as an id with no
        // mapping behind it.
        Object id = importMessageMap == null ? null : importMessageMap.get("id");
        DynamicObject mapping = id == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), MAPPING);
        if (mapping == null) {
            errorMsg.append(ResManager.loadKDString("映射方案不存在。", "EbDimMappingImportUtils_0", "epm-eb-formplugin")).append('\n');
            return false;
        }
        Map<String, String[]> rows = new LinkedHashMap<>();
        // Remembers how long errorMsg already was, so that only the row errors appended by this
        // call decide below whether to save.
        int before = errorMsg.length();
        // try-with-resources closes both the stream and the workbook, on success and on every
        // early return inside the block.
        try (InputStream in = content.getInputStream(); Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            String[] head = EbDimMappingImportPlugin.getHeadInfo();
            Row headRow = sheet.getRow(0);
            // Each template column must match the trimmed cell text at the same position, and a
            // missing header row fails at the first column. Columns to the right of the template
            // are not checked.
            for (int i = 0; i < head.length; i++) {
                if (headRow == null || !head[i].equals(text(formatter, headRow.getCell(i)))) {
                    errorMsg.append(String.format(ResManager.loadKDString("%s：模板表头不正确。", "EbDimMappingImportUtils_1", "epm-eb-formplugin"), content.getFileName())).append('\n');
                    return false;
                }
            }
            // getLastRowNum is zero-based and inclusive, and row 0 is the header. Rows the sheet
            // never created come back null and are skipped.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                String[] values = new String[head.length];
                boolean blank = true;
                for (int i = 0; i < head.length; i++) {
                    values[i] = text(formatter, row.getCell(i));
                    // blank stays true only if every template column is empty, so a row with just
                    // a name filled in is still checked below.
                    blank &= values[i].isEmpty();
                }
                if (blank) {
                    continue;
                }
                // Only the second column (business number) and the fourth (member number) are
                // required, so the header must have at least four names. Messages number rows from
                // 1 as the sheet shows them, so r = 1 is reported as row 2.
                if (values[1].isEmpty() || values[3].isEmpty()) {
                    errorMsg.append(String.format(ResManager.loadKDString("第%d行：业务基础资料编码和维度成员编码必填。", "EbDimMappingImportUtils_2", "epm-eb-formplugin"), r + 1)).append('\n');
                } else if (rows.containsKey(values[1])) {
                    errorMsg.append(String.format(ResManager.loadKDString("第%1$d行：业务基础资料编码“%2$s”重复。", "EbDimMappingImportUtils_3", "epm-eb-formplugin"), r + 1, values[1])).append('\n');
                } else {
                    rows.put(values[1], values);
                }
            }
        } catch (Exception e) {
            log.error(e);
            errorMsg.append(e.getMessage()).append('\n');
            return false;
        }
        // Row errors are gathered over the whole sheet before this check, so the user sees all of
        // them at once.
        if (errorMsg.length() > before) {
            return false;
        }
        DynamicObjectCollection entries = mapping.getDynamicObjectCollection("entryentity");
        // Entries whose business number appears in the file are dropped and then added again at
        // the end; this is how a re-imported number replaces its old entry. All other entries
        // stay.
        entries.removeIf(entry -> rows.containsKey(entry.getString("showbizmember")));
        for (String[] values : rows.values()) {
            DynamicObject entry = entries.addNew();
            entry.set("showbizmember", values[1]);
            entry.set("dimmemnumber", values[3]);
        }
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        return true;
    }

    private static String text(DataFormatter formatter, Cell cell) {
        // DataFormatter gives the text as the cell displays it, so a numeric code 1001 reads
        // "1001". An absent cell counts as empty.
        return cell == null ? "" : formatter.formatCellValue(cell).trim();
    }
}
