/*
 * Builds a four-column entry config and reads the sheet headers that getTemplateData produces,
 * keyed "0", "1" and so on. A config whose only column has a formula must be rejected.
 */
package kd.epm.eb.business.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.applybill.util.BizEntityImAndExpUtil;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.utils.fileImport.entity.Header;

/**
 * Import template of an apply bill's business-entity links: visible columns without a formula
 * become headers in order, required ones starred.
 */
public class BizEntityImAndExpUtilTest {

    /**
     * Sets the column's key to its lower-cased title, plus its required and visible flags.
     */
    private static <T extends BaseColumn> T column(T column, String title, boolean mustInput, boolean visible) {
        column.setKey(title.toLowerCase());
        column.setTitle(title);
        column.setIsmustinput(mustInput);
        column.setFinalVisible(visible);
        return column;
    }

    @Test
    public void headersSkipHiddenAndFormulaColumns() {
        // This column is visible but has a formula, so it is still left out.
        NumberColumn formula = column(new NumberColumn(), "Total", false, true);
        formula.setFormula("a+b");
        EntryTemplateConfig config = new EntryTemplateConfig();
        config.setName("Travel apply");
        config.setEntryColumns(Arrays.asList(column(new TextColumn(), "Bill", true, true), formula,
                column(new TextColumn(), "Hidden", false, false), column(new NumberColumn(), "Amount", false, true)));
        Map<String, Header> headers = BizEntityImAndExpUtil.getInstance().getTemplateData(config).getSheetHeaderMap();
        // Of the four columns only Bill and Amount remain, and the header keys count from "0" in
        // kept order, so Amount is at "1" though it was fourth.
        assertEquals(2, headers.size());
        // The required column gets a leading star and a tip.
        assertEquals("*Bill", headers.get("0").getHeader());
        assertEquals("必填项", headers.get("0").getTips());
        assertEquals("Amount", headers.get("1").getHeader());

        config.setEntryColumns(Collections.singletonList(formula));
        // With no column left to export, the call throws KDBizException.
        assertThrows(KDBizException.class, () -> BizEntityImAndExpUtil.getInstance().getTemplateData(config));
    }
}
