/*
 * Replays one seeded difference-analysis run, the ANALYSIS steps, with a single extra step
 * appended per test, so every test reads the output of a fresh run. YEAR ties the budget-period
 * members and cube cells to the current year, so this year's and next year's columns find data.
 * Expected cell values trace to the cube: A1 has 100 (V1) and 1000 (V2) this year and 300 next
 * year, and A2 has 5 this year.
 */
package kd.epm.eb.formplugin.analyze;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.runner.HostRunner;

/**
 * The difference analysis page's dialogs (ShowFormCommand): saving as a scheme refuses an unnamed
 * analysis column and otherwise opens the scheme dialog with the columns; the column editor opens
 * on the selected column's expression. The refresh item builds the analysis (the accounts of the
 * scheme's range on the rows, this year's and the next budget periods on the columns), which the
 * spread's client then collapses or turns onto another dimension.
 */
public class DiffAnalyzePluginTest {

    /**
     * Read from the clock on each run, so the member numbers FY<YEAR> and FY<YEAR+1> move with the
     * calendar.
     */
    private static final int YEAR = LocalDate.now().getYear();

    /**
     * User 7 is root manager of M1. Account A0 has children A1 to A3, and scheme S-1's config puts
     * A0 at the top. The steps end with the refresh that builds the analysis.
     */
    private static final String[] ANALYSIS = {"data {\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
            + "\"epm_modelmanager\":[{\"id\":1,\"model\":1,\"user\":7,\"isroot\":true}],\"epm_dimension\":["
            + "{\"id\":11,\"number\":\"Entity\",\"name\":\"Entity\",\"model\":1,\"dseq\":1,\"membermodel\":\"epm_entitymembertree\"},"
            + "{\"id\":12,\"number\":\"Account\",\"name\":\"Account\",\"model\":1,\"dseq\":2,\"membermodel\":\"epm_accountmembertree\"},"
            + "{\"id\":13,\"number\":\"BudgetPeriod\",\"name\":\"BudgetPeriod\",\"model\":1,\"dseq\":3,\"membermodel\":\"epm_bperiodmembertree\"},"
            + "{\"id\":14,\"number\":\"Version\",\"name\":\"Version\",\"model\":1,\"dseq\":4,\"membermodel\":\"epm_versionmembertree\"}],"
            + "\"epm_entitymembertree\":[{\"id\":100,\"number\":\"Entity\",\"name\":\"Entity\",\"model\":1}],"
            + "\"epm_accountmembertree\":[{\"id\":201,\"number\":\"A0\",\"name\":\"Income\",\"model\":1},"
            + "{\"id\":202,\"number\":\"A1\",\"name\":\"Sales\",\"model\":1,\"parent\":201},{\"id\":203,\"number\":\"A2\",\"name\":\"Fees\",\"model\":1,\"parent\":201},"
            + "{\"id\":204,\"number\":\"A3\",\"name\":\"Other\",\"model\":1,\"parent\":201}],"
            + "\"epm_bperiodmembertree\":[{\"id\":300,\"number\":\"BudgetPeriod\",\"name\":\"BP\",\"model\":1},"
            + "{\"id\":301,\"number\":\"FY" + YEAR + "\",\"name\":\"FY\",\"model\":1,\"parent\":300},"
            + "{\"id\":302,\"number\":\"FY" + (YEAR + 1) + "\",\"name\":\"FY\",\"model\":1,\"parent\":300}],"
            + "\"epm_versionmembertree\":[{\"id\":400,\"number\":\"Version\",\"name\":\"Version\",\"model\":1},"
            + "{\"id\":401,\"number\":\"V1\",\"name\":\"Plan\",\"model\":1,\"parent\":400},{\"id\":402,\"number\":\"V2\",\"name\":\"Forecast\",\"model\":1,\"parent\":400}],"
            + "\"eb_dataset\":[{\"id\":1250,\"number\":\"DS1\",\"name\":\"Sales data\",\"model\":1}],"
            + "\"eb_diffanalyzescheme\":[{\"id\":1300,\"number\":\"S-1\",\"model\":1,\"configjson\":\"{\\\"TOP_ITEMS\\\":\\\"A0\\\"}\"}]}",
            "cubedata M1 {\"dims\": [\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\"], \"measure\": \"fmoney\", \"cells\": ["
                    + "[\"Entity\",\"A1\",\"FY" + YEAR + "\",\"V1\",100],[\"Entity\",\"A2\",\"FY" + YEAR + "\",\"V1\",5],"
                    + "[\"Entity\",\"A1\",\"FY" + (YEAR + 1) + "\",\"V1\",300],[\"Entity\",\"A1\",\"FY" + YEAR + "\",\"V2\",1000]]}",
            "user 7", "open eb_diffanalyze", "set model 1", "set dataset 1250", "set analyzescheme 1300", "item toolbarap btn_refresh"};

    private static String runAnalysis(String step) {
        // The copy is one slot longer than ANALYSIS, and only that last slot is filled with the
        // test's step.
        String[] steps = Arrays.copyOf(ANALYSIS, ANALYSIS.length + 1);
        steps[ANALYSIS.length] = step;
        return HostRunner.run(Path.of("."), steps);
    }

    @Test
    public void builtAnalysisCollapsesARowsChildren() {
        String out = runAnalysis("spread spreadap invokePluginMethod {\"invokeParams\":{\"invokemethod\":\"collapseChild\",\"row\":2}}");
        // Rows 2 to 5 are A0 to A3, and columns 1 and 2 are this year and next year. Both versions
        // are counted: A1 is 100 + 1000 = 1100, A0 is 1100 + 5 = 1105, and A3 has no cells, so it
        // shows null.
        assertTrue(out.contains("updateCellValue2[[[2,1]=1105, [2,2]=300, [3,1]=1100, [3,2]=300, [4,1]=5, [4,2]=null, [5,1]=null, [5,2]=null]]"), out);
        // Collapsing row 2 deletes its child rows, listed from the bottom up as 5, 4, 3.
        assertTrue(out.contains("spreadap.deleteRowCol[[5, 4, 3], null]"), out);
    }

    @Test
    public void pageDimensionSwitchedOntoTheColumnsIsQueriedAgain() {
        String out = runAnalysis("spread spreadap invokePluginMethod {\"invokeParams\":{\"invokemethod\":\"switchColDimension\",\"dimNumber\":\"Version\",\"memNumber\":\"Version\",\"range\":20}}");
        // Switching Version onto the columns pins the page budget period to 301 (this year) and
        // puts V1 and V2 on the columns. A0 is then 100 + 5 = 105 under V1 and 1000 under V2.
        assertTrue(out.contains("page_budgetperiod = 301") && out.contains("multi_version = [multi_version{fbasedataid=401}, multi_version{fbasedataid=402}]"), out);
        assertTrue(out.contains("updateCellValue2[[[2,1]=105, [2,2]=1000, [3,1]=100, [3,2]=1000, [4,1]=5, [4,2]=null, [5,1]=null, [5,2]=null]]"), out);
    }

    @Test
    public void columnWithoutPermittedMembersGoesToThePageAsItsDimensionMember() {
        String[] steps = Arrays.copyOf(ANALYSIS, ANALYSIS.length + 1);
        // The root manager is swapped for member permissions of user 7 on Entity 100, Account 201
        // and Version 400. No budget-period member is granted, and the page then gets that
        // dimension's root, 300, without an error.
        steps[0] = steps[0].replace("\"epm_modelmanager\":[{\"id\":1,\"model\":1,\"user\":7,\"isroot\":true}]", "\"eb_dimmembperm\":["
                + "{\"id\":1,\"model\":1,\"dimension\":\"Entity\",\"member\":100,\"user\":7,\"permtype\":2},"
                + "{\"id\":2,\"model\":1,\"dimension\":\"Account\",\"member\":201,\"user\":7,\"permtype\":2},"
                + "{\"id\":3,\"model\":1,\"dimension\":\"Version\",\"member\":400,\"user\":7,\"permtype\":2}]");
        steps[ANALYSIS.length] = "spread spreadap invokePluginMethod {\"invokeParams\":{\"invokemethod\":\"switchColDimension\",\"dimNumber\":\"Version\",\"memNumber\":\"Version\",\"range\":20}}";
        String out = HostRunner.run(Path.of("."), steps);
        assertTrue(out.contains("page_budgetperiod = 300") && !out.contains("error:"), out);
    }

    @Test
    public void schemeSaveNeedsNamedColumnsAndTheEditorTakesTheSelectedColumn() {
        // The first save-as has an analysis column of type 2 with no name and must fail. The
        // column is then named and given an expression, selected, and saved again, and the editor
        // is opened from the view.
        String out = HostRunner.run(Path.of("."), "data {\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                        + "\"eb_dataset\":[{\"id\":1250,\"number\":\"DS1\",\"name\":\"Sales data\",\"model\":1}]}",
                "user 7", "open eb_diffanalyze", "set model 1", "set dataset 1250", "op newentry", "set col_type \"2\" 0",
                "item toolbarap btn_saveschemeas", "set col_name \"Diff\" 0", "set col_expr \"A1-A1\" 0", "select entryentity 0",
                "item toolbarap btn_saveschemeas", "view eb_diffanalyze", "click editcol");
        assertTrue(out.contains("error: kd.bos.exception.KDBizException: 分析列名称不能为空。"), out);
        // The scheme dialog opens modally, and the column editor receives the selected column's
        // expression A1-A1.
        assertTrue(out.contains("show form eb_diffanalyzescheme '方案另存为' Modal") && out.contains("expr=A1-A1, colIndexNameMap={\""), out);
    }

    @Test
    public void rowsWithoutValuesAreHidden() {
        String out = runAnalysis("item toolbarap btn_hideemptyrows");
        // Only row 5, A3, has no values, so it alone is hidden while rows 2 to 4 are shown.
        assertTrue(out.contains("setRowsVisible[[5], false]") && out.contains("setRowsVisible[[2, 3, 4], true]"), out);
    }
}
