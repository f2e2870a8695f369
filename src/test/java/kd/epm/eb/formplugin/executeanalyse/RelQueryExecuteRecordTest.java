package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import kd.bos.data.HostData;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.runner.HostRunner;
import kd.epm.eb.formplugin.bgadjust.OverallBudgetAdjustTest;

import org.junit.jupiter.api.Test;

/**
 * The drill-through of execution records (RelQueryExecuteRecordPlugin, eb_relexecuterecord): a
 * search over the filter members gives one row per member combination with its budget, the
 * occupied and executed amounts read from the actual cells, and the balance; a row click lists the
 * control records of that combination; a filter left empty is refused; of a record's several
 * related bills the one chosen in the select page (eb_customselect) opens, two chosen are refused.
 */
public class RelQueryExecuteRecordTest {

    /** The bill model's custom dimension "Project" (a system dimension name) renamed, mapped to the records' first custom column. */
    private static final String MODEL = OverallBudgetAdjustTest.MODEL.replace("\"number\": \"Project\", \"name\": \"Projects\"",
            "\"number\": \"Channel\", \"name\": \"Channel\", \"fieldmapped\": \"dim1\"").replace("\"number\": \"Project\"", "\"number\": \"Channel\"");

    private static final String CELLS = "cubedata M1 {\"dims\": [\"Entity\",\"Account\",\"BudgetPeriod\",\"DataType\",\"ChangeType\",\"Version\",\"Currency\","
            + "\"Metric\",\"AuditTrail\",\"Channel\"], \"cells\": [[\"E2\",\"A1\",\"FY2024Q1\",\"Budget\",\"CurrentPeriod\",\"V1\",\"CNY\",\"Money\",\"ATNone\",\"P1\",250],"
            + "[\"E2\",\"A1\",\"FY2024Q1\",\"Actual\",\"Execute\",\"ACTUAL\",\"CNY\",\"Money\",\"EntityInput\",\"P1\",80]]}";

    private static final String RECORDS = "sql create table t_eb_cr70 (fid bigint primary key, fmodelid bigint, fbizid varchar(100), frefbizid varchar(100),"
            + " fentitynumber varchar(100), fbiznumber varchar(100), foperation varchar(100), freqorgunitid bigint, forgunitid bigint, freqaccountid bigint,"
            + " faccountid bigint, fbgperiodid bigint, foccperiodid bigint, fcurrencyid bigint, fversionid bigint, fatid bigint, fctid bigint, fdtid bigint,"
            + " fmetricid bigint, fentryid bigint, fcreatorid bigint, fcreatetime timestamp, fuserdefinedid1 bigint, famount decimal(23,10));"
            + " insert into t_eb_cr70 values (1, 9001, '5001', ' ', 'er_dailyreimbursebill', 'BX-001', 'audit', 104, 104, 121, 121, 131, 131, 171, 162,"
            + " 192, 153, 142, 181, 0, 1, '2024-02-01 10:00:00', 212, 80)";

    @Test
    public void searchGivesBudgetExecutionAndBalanceAndARowItsRecords() {
        String out = HostRunner.run(Path.of("."), "data " + MODEL, CELLS, RECORDS, "user 1", "open eb_relexecuterecord {\"model\": 9001, \"dataset\": 60}",
                "set entity [104]", "set account [121]", "set budgetperiod [131]", "set datatype [141]", "set changetype [151]", "set version [161]",
                "set currency [171]", "set metric [181]", "set audittrail [191]", "set custom0 [212]", "item toolbarap refresh",
                "select entryentity1 0", "cell entryentity1 e_entity 0", "set account []", "item toolbarap refresh");
        assertTrue(out.contains("e_entity=West, e_account=Travel") && out.contains("e_budget=250, e_execute=80, e_balance=170"), out);
        assertTrue(out.contains("f_biznumber=BX-001") && out.contains("f_changetypememnumber=Execute") && out.contains("f_execute=80"), out);
        assertTrue(out.contains("tip: 请将维度筛选条件填写完整！"), out);
    }

    @Test
    public void aRecordWithSeveralRelatedBillsOpensTheOneChosen() {
        HostData.reset();
        OlapConnection.resetCubes();
        HostRunner runner = new HostRunner(Path.of("."));
        for (String step : new String[]{"data " + MODEL, CELLS, RECORDS + ", (2, 9001, '5002', '5001', 'er_dailyreimbursebill', 'PAY-1', 'audit',"
                + " 104, 104, 121, 121, 131, 131, 171, 162, 192, 153, 142, 181, 0, 1, '2024-02-02 10:00:00', 212, -30), (3, 9001, '5003', '5001',"
                + " 'er_dailyreimbursebill', 'PAY-2', 'audit', 104, 104, 121, 121, 131, 131, 171, 162, 192, 153, 142, 181, 0, 1, '2024-02-03 10:00:00', 212, -20)",
                "data {\"er_dailyreimbursebill\": [{\"id\": 5002, \"billno\": \"PAY-1\"}, {\"id\": 5003, \"billno\": \"PAY-2\"}]}", "user 1",
                "open mainpage"}) {
            runner.step(step);
        }
        // the drill-through page opens under a page of a main page, where the bills it links to open
        runner.step("open menupage {\"parentPageId\": \"" + FormView.current().getPageId() + "\"}");
        runner.step("open eb_relexecuterecord {\"model\": 9001, \"dataset\": 60, \"parentPageId\": \"" + FormView.current().getPageId() + "\"}");
        for (String step : new String[]{"set entity [104]", "set account [121]", "set budgetperiod [131]", "set datatype [141]", "set changetype [151]",
                "set version [161]", "set currency [171]", "set metric [181]", "set audittrail [191]", "set custom0 [212]", "item toolbarap refresh",
                "select entryentity1 0", "cell entryentity1 e_entity 0", "link entryentity2 f_refbiznumber 0", "select entryentity 0 1", "click btnok",
                "view eb_relexecuterecord", "link entryentity2 f_refbiznumber 0", "select entryentity 1", "click btnok"}) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        assertTrue(out.contains("return data {selectBill=[PAY-1, PAY-2]}") && out.contains("tip: 只可选择一条单据"), out);
        assertTrue(out.contains("return data {selectBill=[PAY-2]}") && out.contains("show form er_dailyreimbursebill"), out);
    }
}
