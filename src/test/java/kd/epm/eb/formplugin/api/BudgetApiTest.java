/*
 * Calls the budget web APIs through the runner's webapi step against one budget cell written
 * straight into the cube. setUp rebuilds the model, scheme and cube for each test, so each test
 * starts from the full 1000 budget. Each api() call returns only the output of that call, because
 * setUp drains the setup output first.
 */
package kd.epm.eb.formplugin.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.runner.HostRunner;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * The budget web APIs on the control model of kd/epm/eb/control (a budget of 1000 for E1 / A1 in
 * FY2026 M03): occupy, execute, balance, close and return, through the runner's webapi step.
 */
class BudgetApiTest {

    /**
     * The order must match the member order of the cell written in setUp.
     */
    private static final String[] DIMS = {"Entity", "Account", "Year", "Period", "Currency", "Version", "DataType", "AuditTrail",
            "ChangeType", "Metric"};

    private HostRunner runner;

    @BeforeEach
    void setUp() throws URISyntaxException {
        Path base = Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()).getParent();
        HostData.reset();
        OlapConnection.resetCubes();
        runner = new HostRunner(base);
        runner.step("data control-model.json");
        runner.step("sql control-scheme.sql");
        // The model cache is built after the model data and scheme are loaded, and before the cube
        // is written.
        ModelCacheContext.getOrCreate(1L, true);
        OlapConnection conn = new OlapConnection("M1");
        conn.Open();
        // The budget goes in through an OLAP save command on M1 rather than a runner step: one
        // fmoney cell of 1000 for E1, A1, FY2026, M03, V1.
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(DIMS);
        save.setMeasures(new String[] {"fmoney"});
        CellSet budget = new CellSet(DIMS, new String[] {"fmoney"});
        budget.set(new String[] {"E1", "A1", "FY2026", "M03", "CNY", "V1", "Budget", "EntityInput", "CurrentPeriod", "Money"}, "fmoney",
                new BigDecimal(1000));
        new OlapCommand(conn, save).executeSave(budget);
        conn.Close();
        // Discards the setup output, so the first API call's output is read alone.
        runner.takeOutput();
    }

    /** A bill of the expense entity as the APIs take it, in the JSON of the "data" parameter. */
    private static String data(String id, int amount) {
        // The "data" parameter is a string holding a JSON array, so every quote inside it is
        // escaped twice. All bills share org E1, account A1 and a March 2026 bizdate, which puts
        // them on the seeded cell.
        return "{\"data\":\"[{\\\"id\\\":\\\"" + id + "\\\",\\\"billno\\\":\\\"B" + id + "\\\",\\\"bostype\\\":\\\"bill_expense\\\","
                + "\\\"org.number\\\":\\\"E1\\\",\\\"bizdate\\\":\\\"2026-03-10 00:00:00\\\",\\\"account\\\":\\\"A1\\\","
                + "\\\"currency\\\":\\\"CNY\\\",\\\"amount\\\":" + amount + "}]\"}";
    }

    private String api(String name, String params) {
        runner.step("webapi kd.epm.eb.formplugin.api." + name + " " + params);
        return runner.takeOutput();
    }

    @Test
    void occupiesThenClosesAndReturns() {
        // Occupying 200 leaves a balance of 1000 - 200 = 800. Bill 2002, with amount 0, is used
        // only to query the balance.
        assertTrue(api("BudgetOccupyApi", data("2001", 200)).contains("pass"));
        String balance = api("BudgetBalanceApi", data("2002", 0));
        assertTrue(balance.contains("800"), balance);
        // Closing bill 2001 releases its 200, so the balance is back to 1000.
        String closed = api("BudgetCloseApi", data("2001", 200));
        assertTrue(closed.contains("success"), closed);
        assertTrue(api("BudgetBalanceApi", data("2002", 0)).contains("1000"));
        // Executing 300 and then returning the same bill also leaves the balance at 1000.
        assertTrue(api("BudgetExcuteApi", data("2003", 300)).contains("pass"));
        String returned = api("BudgetReturnApi", data("2003", 300));
        assertTrue(returned.contains("success"), returned);
        assertTrue(api("BudgetBalanceApi", data("2002", 0)).contains("1000"));
        // beyond the budget: refused
        String beyond = api("BudgetOccupyApi", data("2004", 1200));
        assertTrue(beyond.contains("success=false"), beyond);
    }

    @Test
    void refusesEmptyAndUnreadableData() {
        // An empty data string is refused before any budget call.
        String empty = api("BudgetReturnApi", "{\"data\":\"\"}");
        assertTrue(empty.contains("字段为空"), empty);
        // an unreadable list: the return API answers its bare failure alias
        String unreadable = api("BudgetReturnApi", "{\"data\":\"{not json\"}");
        assertTrue(unreadable.contains("success=false") && unreadable.contains("fail:"), unreadable);
    }
}
