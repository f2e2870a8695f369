/*
 * Runs budget control for bill_expense through BgControlCallerImpl on a host set up from
 * control-model.json, control-scheme.sql and three stored bills. Before each test, a budget of
 * 1000 is written to model M1's cube. Occupation and execution are read back through queryBalance,
 * usually on another bill that draws on the same budget cell. Control calls come from the caller
 * directly, from a host runner acting as another application, and from the BudgetOccupyApi web
 * API.
 */
package kd.epm.eb.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.HostData;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;

/**
 * Budget control of an expense bill (bill_expense) on model M1: a monthly, rigid default rule and a
 * budget of 1000 for Sales dept / Travel in FY2026 M03. Submitting occupies, auditing executes.
 */
public class BgControlCallerImplTest {

    /**
     * The cube's dimension order; the budget cell and the member map in
     * memberBalanceAndUncontrolledOperation list their members in this order.
     */
    private static final String[] DIMS = {"Entity", "Account", "Year", "Period", "Currency", "Version", "DataType", "AuditTrail",
            "ChangeType", "Metric"};

    private HostRunner runner;
    private final BgControlCallerImpl caller = new BgControlCallerImpl();

    @BeforeEach
    public void setUp() throws URISyntaxException {
        // The runner resolves data and SQL files relative to the folder that holds
        // control-model.json.
        Path base = Paths.get(getClass().getResource("control-model.json").toURI()).getParent();
        HostData.reset();
        OlapConnection.resetCubes();
        runner = new HostRunner(base);
        // Bills 1001 and 1002 both charge account A1 on the same budget cell, for 300 and 800.
        // Bill 1003 charges A9 for 10.
        run("data control-model.json", "sql control-scheme.sql",
                "data {\"bill_expense\":[" + bill(1001, "A1", 300) + "," + bill(1002, "A1", 800) + "," + bill(1003, "A9", 10) + "]}");
        // Model 1's cache is built after its rows are loaded and before any control call.
        ModelCacheContext.getOrCreate(1L, true);
        OlapConnection conn = new OlapConnection("M1");
        conn.Open();
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(DIMS);
        save.setMeasures(new String[] {"fmoney"});
        CellSet budget = new CellSet(DIMS, new String[] {"fmoney"});
        // Writes 1000 to the single budget cell that every A1 bill draws on.
        budget.set(new String[] {"E1", "A1", "FY2026", "M03", "CNY", "V1", "Budget", "EntityInput", "CurrentPeriod", "Money"}, "fmoney",
                new BigDecimal(1000));
        new OlapCommand(conn, save).executeSave(budget);
        conn.Close();
    }

    /**
     * Builds a stored bill row that refers to org 902 and carries account, currency and amount.
     */
    private static String bill(long id, String account, int amount) {
        return "{\"id\":" + id + ",\"billno\":\"B" + id + "\",\"org\":{\"$ref\":\"bos_org\",\"id\":902},\"bizdate\":1773576000000,"
                + "\"account\":\"" + account + "\",\"currency\":\"CNY\",\"amount\":" + amount + "}";
    }

    private String run(String... steps) {
        for (String step : steps) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        // Any error line in the runner's output fails the step at once, with the output as the
        // message.
        assertTrue(!out.contains("error:"), out);
        return out;
    }

    private BigDecimal balance(String bizId) {
        Collection<IBudgetBalance> balances = caller.queryBalance("bill_expense", bizId);
        // A bill must map to exactly one budget balance; trailing zeros are stripped so failure
        // messages read cleanly.
        assertEquals(1, balances.size());
        return balances.iterator().next().getBalance().stripTrailingZeros();
    }

    @Test
    public void occupyBeyondAndExecute() {
        assertEquals(ControlResultEnum.PASS, caller.requestBudget("bill_expense", "1001", "submit").getResult());
        // Submitting 1001 occupies 300, so the cell, read through 1002, shows 1000 − 300 = 700.
        assertEquals(0, new BigDecimal(700).compareTo(balance("1002")));
        // 1002 needs 800 but only 700 remains, so the rigid rule refuses it with code EB090001 and
        // a message naming Travel.
        KDBizException beyond = assertThrows(KDBizException.class, () -> caller.requestBudget("bill_expense", "1002", "submit"));
        assertEquals("EB090001", beyond.getErrorCode().getCode());
        assertTrue(beyond.getMessage().contains("Travel"), beyond.getMessage());
        // executing the occupied bill moves its 300 from occupation to execution
        assertEquals(ControlResultEnum.PASS, caller.requestBudget("bill_expense", "1001", "audit").getResult());
        IBudgetBalance after = caller.queryBalance("bill_expense", "1002").iterator().next();
        // After audit the 300 counts as actual, and nothing stays occupied.
        assertEquals(0, new BigDecimal(300).compareTo(after.getActual()));
        assertEquals(0, BigDecimal.ZERO.compareTo(after.getOccupation()));
    }

    @Test
    public void beyondCheckRunsOnceForABill() {
        // isBeyond on 1002 passes (800 ≤ 1000). By the checks below, it both records the bill and
        // occupies its amount.
        IControlResult pass = caller.isBeyond(BusinessDataServiceHelper.loadSingle(1002L, "bill_expense"), "submit");
        assertEquals(ControlResultEnum.PASS, pass.getResult());
        assertEquals(1, BgControlRecordUtils.query(Collections.singleton("1002")).size());
        // The remaining 200 is 1000 − 800.
        assertEquals(0, new BigDecimal(200).compareTo(balance("1001")));
        // as another application calls it, with its stored bill
        String beyond = run("call kd.epm.eb.control.BgControlCallerImpl isBeyond {\"$ref\": \"bill_expense\", \"id\": 1001}, \"submit\"");
        // 1001 needs 300 but only 200 remains.
        assertTrue(beyond.contains("\"result\":\"BEYOND\""), beyond);
        // Splitting with limit −1 keeps trailing parts, so parts minus one counts occurrences of
        // the BYOND cause; it must appear exactly once.
        assertEquals(1, beyond.split("\"cause\":\"BYOND\"", -1).length - 1, beyond);
    }

    @Test
    public void occupyByWebApiThenCloseAndReturn() {
        String out = run("webapi kd.epm.eb.formplugin.api.BudgetOccupyApi {\"data\":\"[{\\\"id\\\":\\\"2001\\\",\\\"billno\\\":\\\"B2001\\\","
                + "\\\"bostype\\\":\\\"bill_expense\\\",\\\"org.number\\\":\\\"E1\\\",\\\"bizdate\\\":\\\"2026-03-10 00:00:00\\\","
                + "\\\"account\\\":\\\"A1\\\",\\\"currency\\\":\\\"CNY\\\",\\\"amount\\\":200}]\"}");
        // Bill 2001, sent through the web API, occupies 200, which leaves 800.
        assertTrue(out.contains("pass"), out);
        assertEquals(0, new BigDecimal(800).compareTo(balance("1002")));
        // Closing 2001 releases its 200. Auditing 1001 then executes 300, leaving 700, and
        // unauditing returns it, back to 1000.
        caller.closeBudget("bill_expense", "2001", "close");
        assertEquals(0, new BigDecimal(1000).compareTo(balance("1002")));
        caller.requestBudget("bill_expense", "1001", "audit");
        assertEquals(0, new BigDecimal(700).compareTo(balance("1002")));
        caller.returnBudget("bill_expense", "1001", "unaudit");
        assertEquals(0, new BigDecimal(1000).compareTo(balance("1002")));
    }

    @Test
    public void concurrentClosesReleaseTheOccupationOnce() throws InterruptedException {
        run("webapi kd.epm.eb.formplugin.api.BudgetOccupyApi {\"data\":\"[{\\\"id\\\":\\\"2001\\\",\\\"billno\\\":\\\"B2001\\\","
                + "\\\"bostype\\\":\\\"bill_expense\\\",\\\"org.number\\\":\\\"E1\\\",\\\"bizdate\\\":\\\"2026-03-10 00:00:00\\\","
                + "\\\"account\\\":\\\"A1\\\",\\\"currency\\\":\\\"CNY\\\",\\\"amount\\\":200}]\"}");
        // another user holds the control lock of model M1 while two closes of the bill wait for it
        RequestContext.set(RequestContext.get().copy());
        RequestContext.get().setUserId("9");
        DataMutex mutex = MutexFactory.createDataMutex();
        // require must return true, so user 9 holds the lock before either close starts.
        assertTrue(mutex.require("budget/control!1", "1", "eb_lock", "lock", true));
        Thread[] closes = new Thread[2];
        for (int i = 0; i < closes.length; i++) {
            String user = String.valueOf(i + 2);
            // Each thread runs as its own user, 2 or 3, and closes the same bill.
            closes[i] = new Thread(() -> {
                RequestContext.set(RequestContext.get().copy());
                RequestContext.get().setUserId(user);
                caller.closeBudget("bill_expense", "2001", "close");
            });
            closes[i].start();
        }
        for (Thread close : closes) {
            // Waits until each thread is either in a timed wait or has ended, so both closes have
            // started against the held lock before it is released.
            while (close.isAlive() && close.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(10L);
            }
        }
        mutex.release("budget/control!1", "eb_lock", "lock");
        // The main thread's context is cleared only after the lock is released.
        RequestContext.set(null);
        for (Thread close : closes) {
            close.join();
        }
        // Both closes finish, yet the 200 is released only once: the balance is back at exactly
        // 1000 and not above.
        assertEquals(0, new BigDecimal(1000).compareTo(balance("1002")));
    }

    @Test
    public void memberBalanceAndUncontrolledOperation() {
        Map<String, String> members = new HashMap<>();
        String[] numbers = {"E1", "A1", "FY2026", "M03", "CNY", "V1", "Budget", "EntityInput"};
        // Only the first eight dimensions get members; ChangeType and Metric are left out of the
        // map.
        for (int i = 0; i < numbers.length; i++) {
            members.put(DIMS[i], numbers[i]);
        }
        // queryBalance, by model id and member map, reads the full 1000, since no bill has been
        // controlled yet.
        Collection<IBudgetBalance> balances = caller.queryBalance(1L, Collections.singletonList(members), null);
        assertEquals(0, new BigDecimal(1000).compareTo(balances.iterator().next().getBalance()));
        // an operation without a control process is not controlled
        assertEquals(ControlResultEnum.DONTCONTROL, caller.requestBudget("bill_expense", "1002", "save").getResult());
    }

    @Test
    public void unknownAccountIsRefused() {
        // An account not found in the model gets the bill refused with a message naming A9; an
        // empty bill id is refused too.
        KDBizException error = assertThrows(KDBizException.class, () -> caller.requestBudget("bill_expense", "1003", "submit"));
        assertTrue(error.getMessage().contains("A9"), error.getMessage());
        assertThrows(KDBizException.class, () -> caller.requestBudget("bill_expense", "", "submit"));
    }

    @Test
    public void recordsOfABillAreReadBackThroughTheIndex() {
        // One submit writes one control record for 1001, holding its bill number, account and
        // amount. 1002, never controlled, has no record.
        caller.requestBudget("bill_expense", "1001", "submit");
        List<BgControlRecord> records = BgControlRecordUtils.query(Collections.singleton("1001"));
        assertEquals(1, records.size());
        BgControlRecord record = records.get(0);
        assertEquals("B1001", record.getBizNumber());
        assertEquals("A1", record.getReqAccountNumber());
        assertEquals(0, new BigDecimal(300).compareTo(record.getAmount()));
        assertTrue(BgControlRecordUtils.query(Collections.singleton("1002")).isEmpty());
    }
}
