package kd.epm.eb.common.utils.fileImport;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Reading cells of import files, and drop-down lists in import templates.
 */
public class FileImportUtils {

    private static final FileImportUtils INSTANCE = new FileImportUtils();
    private static final int MAX_ROW = 65535;

    public static FileImportUtils getInstance() {
        return INSTANCE;
    }

    /** The text a cell shows (a formula by its result); "" for none. */
    public String getCellValue(XSSFFormulaEvaluator evaluator, XSSFCell cell) {
        return cell == null ? "" : new DataFormatter().formatCellValue(cell, evaluator).trim();
    }

    /** The text of a cell (numbers as they show); "" for none. */
    public String getCellStringValue(XSSFCell cell) {
        if (cell == null) {
            return "";
        }
        return cell.getCellType() == CellType.STRING ? cell.getStringCellValue().trim() : new DataFormatter().formatCellValue(cell).trim();
    }

    /** Makes the cells of a column, below its title, a drop-down list of the values. */
    public void setColumnFormatAsCombo(XSSFSheet sheet, int column, String[] values) {
        XSSFDataValidationHelper helper = new XSSFDataValidationHelper(sheet);
        CellRangeAddressList range = new CellRangeAddressList(1, MAX_ROW, column, column);
        sheet.addValidationData(helper.createValidation(helper.createExplicitListConstraint(values), range));
    }
}
