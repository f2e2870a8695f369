/*
 * Runs the adjustment bill bgm_adjustbill through HostRunner scripts over shared fixtures. MODEL
 * seeds the dimensions, members, business model 70 and dataset 60. BILL is a saved bill of entity
 * E1, account A1, metric Money and project P1 over quarters FY2024Q1 and FY2024Q2. CUBE puts
 * budget cells of 1000 and 400 on those quarters. run always loads these three in that order,
 * opens bill 7001 for edit and then appends the test's own steps. The tests read the output log
 * and dumps to check budgets taken from the cube, final figures, import, rule choice, balance
 * display and save refusals.
 */
package kd.epm.eb.formplugin.bgadjust;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * The overall adjustment bill (OverallBudgetAdjustPlugin on BaseEbAdjustBillEditPlugin), opened on
 * a saved bill of one member combination and two quarters: the budget comes from the cube, the
 * final figure is budget plus adjustment, and saving writes one detail row a period.
 */
public class OverallBudgetAdjustTest {

    /**
     * Public so AdjustRuleEditTest can reuse it; of the ten dimensions only Project (id 21) has
     * issysdimension false and uses epm_userdefinedmembertree, and its member P1 (212) is what
     * BILL stores in customdim1; dataset 60 of business model 70 lists all ten dimensions, and
     * accounts A1 and A2 belong to it.
     */
    public static final String MODEL = "{\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"4\"}], \"epm_dimension\": [{\"id\": 11, \"n"
            + "umber\": \"Entity\", \"name\": \"Entity\", \"shortnumber\": \"E\", \"membermodel\": \"epm_entitymembertree\", \"model\": 9001, "
            + "\"dseq\": 1}, {\"id\": 12, \"number\": \"Account\", \"name\": \"Account\", \"shortnumber\": \"A\", \"membermodel\": \"epm_account"
            + "membertree\", \"model\": 9001, \"dseq\": 2}, {\"id\": 13, \"number\": \"BudgetPeriod\", \"name\": \"BudgetPeriod\", \"shortnum"
            + "ber\": \"BP\", \"membermodel\": \"epm_bperiodmembertree\", \"model\": 9001, \"dseq\": 3}, {\"id\": 14, \"number\": \"DataType\""
            + ", \"name\": \"DataType\", \"shortnumber\": \"DT\", \"membermodel\": \"epm_datatypemembertree\", \"model\": 9001, \"dseq\": 4},"
            + " {\"id\": 15, \"number\": \"ChangeType\", \"name\": \"ChangeType\", \"shortnumber\": \"CT\", \"membermodel\": \"epm_changetypem"
            + "embertree\", \"model\": 9001, \"dseq\": 5}, {\"id\": 16, \"number\": \"Version\", \"name\": \"Version\", \"shortnumber\": \"V\", "
            + "\"membermodel\": \"epm_versionmembertree\", \"model\": 9001, \"dseq\": 6}, {\"id\": 17, \"number\": \"Currency\", \"name\": \"C"
            + "urrency\", \"shortnumber\": \"C\", \"membermodel\": \"epm_currencymembertree\", \"model\": 9001, \"dseq\": 7}, {\"id\": 18, \""
            + "number\": \"Metric\", \"name\": \"Metric\", \"shortnumber\": \"MT\", \"membermodel\": \"epm_metricmembertree\", \"model\": 9001"
            + ", \"dseq\": 8}, {\"id\": 19, \"number\": \"AuditTrail\", \"name\": \"AuditTrail\", \"shortnumber\": \"AT\", \"membermodel\": \"ep"
            + "m_audittrialmembertree\", \"model\": 9001, \"dseq\": 9}, {\"id\": 21, \"number\": \"Project\", \"name\": \"Projects\", \"short"
            + "number\": \"PJ\", \"issysdimension\": false, \"membermodel\": \"epm_userdefinedmembertree\", \"model\": 9001, \"dseq\": 10}"
            + "], \"epm_entitymembertree\": [{\"id\": 100, \"number\": \"Entity\", \"name\": \"Entity\", \"model\": 9001, \"dseq\": 1}, {\"id\""
            + ": 101, \"number\": \"E1\", \"name\": \"East\", \"parent\": 100, \"model\": 9001, \"dseq\": 1}, {\"id\": 104, \"number\": \"E2\", \""
            + "name\": \"West\", \"parent\": 100, \"model\": 9001, \"dseq\": 2}], \"epm_accountmembertree\": [{\"id\": 120, \"number\": \"Acc"
            + "ount\", \"name\": \"Account\", \"model\": 9001}, {\"id\": 121, \"number\": \"A1\", \"name\": \"Travel\", \"parent\": 120, \"model\""
            + ": 9001, \"dataset\": 60, \"dseq\": 1}, {\"id\": 122, \"number\": \"A2\", \"name\": \"Office\", \"parent\": 120, \"model\": 9001,"
            + " \"dataset\": 60, \"dseq\": 2}], \"epm_bperiodmembertree\": [{\"id\": 130, \"number\": \"BudgetPeriod\", \"model\": 9001}, {"
            + "\"id\": 131, \"number\": \"FY2024Q1\", \"parent\": 130, \"model\": 9001, \"dseq\": 1, \"effmonth\": \"1\", \"effday\": \"1\", \"exp"
            + "month\": \"3\", \"expday\": \"31\"}, {\"id\": 132, \"number\": \"FY2024Q2\", \"parent\": 130, \"model\": 9001, \"dseq\": 2, \"effm"
            + "onth\": \"4\", \"effday\": \"1\", \"expmonth\": \"6\", \"expday\": \"30\"}], \"epm_datatypemembertree\": [{\"id\": 140, \"number\":"
            + " \"DataType\", \"model\": 9001}, {\"id\": 141, \"number\": \"Budget\", \"name\": \"Budget\", \"parent\": 140, \"model\": 9001, \""
            + "dseq\": 1}, {\"id\": 142, \"number\": \"Actual\", \"name\": \"Actual\", \"parent\": 140, \"model\": 9001, \"dseq\": 2}], \"epm_c"
            + "hangetypemembertree\": [{\"id\": 150, \"number\": \"ChangeType\", \"model\": 9001}, {\"id\": 151, \"number\": \"CurrentPerio"
            + "d\", \"name\": \"Current\", \"parent\": 150, \"model\": 9001, \"dseq\": 1}, {\"id\": 152, \"number\": \"Occupation\", \"name\": \""
            + "Occupation\", \"parent\": 150, \"model\": 9001, \"dseq\": 2}, {\"id\": 153, \"number\": \"Execute\", \"name\": \"Execute\", \"pa"
            + "rent\": 150, \"model\": 9001, \"dseq\": 3}, {\"id\": 154, \"number\": \"ActualChanges\", \"name\": \"ActualChanges\", \"parent"
            + "\": 150, \"model\": 9001, \"dseq\": 4}], \"epm_versionmembertree\": [{\"id\": 160, \"number\": \"Version\", \"model\": 9001},"
            + " {\"id\": 161, \"number\": \"V1\", \"name\": \"Plan\", \"parent\": 160, \"model\": 9001, \"dseq\": 1}, {\"id\": 162, \"number\": \""
            + "ACTUAL\", \"name\": \"Actual\", \"parent\": 160, \"model\": 9001, \"dseq\": 2}], \"epm_currencymembertree\": [{\"id\": 170, \""
            + "number\": \"Currency\", \"model\": 9001}, {\"id\": 171, \"number\": \"CNY\", \"name\": \"Yuan\", \"parent\": 170, \"model\": 9001"
            + ", \"dseq\": 1}], \"epm_metricmembertree\": [{\"id\": 180, \"number\": \"Metric\", \"model\": 9001}, {\"id\": 181, \"number\": "
            + "\"Money\", \"name\": \"Money\", \"parent\": 180, \"model\": 9001, \"dseq\": 1}], \"epm_audittrialmembertree\": [{\"id\": 190, "
            + "\"number\": \"AuditTrail\", \"model\": 9001}, {\"id\": 191, \"number\": \"ATNone\", \"parent\": 190, \"model\": 9001, \"dseq\": "
            + "1}, {\"id\": 192, \"number\": \"EntityInput\", \"parent\": 190, \"model\": 9001, \"dseq\": 2}], \"epm_userdefinedmembertree"
            + "\": [{\"id\": 210, \"number\": \"Project\", \"model\": 9001, \"dimension\": 21}, {\"id\": 211, \"number\": \"PJNone\", \"name\": "
            + "\"None\", \"parent\": 210, \"model\": 9001, \"dimension\": 21, \"dseq\": 1}, {\"id\": 212, \"number\": \"P1\", \"name\": \"Bridge"
            + "\", \"parent\": 210, \"model\": 9001, \"dimension\": 21, \"dseq\": 2}], \"eb_businessmodel\": [{\"id\": 70, \"number\": \"B1\","
            + " \"name\": \"Annual\", \"model\": 9001}], \"eb_dataset\": [{\"id\": 60, \"number\": \"D1\", \"model\": 9001, \"businessmodel\": "
            + "70, \"entryentity\": [{\"datasetdim\": 11}, {\"datasetdim\": 12}, {\"datasetdim\": 13}, {\"datasetdim\": 14}, {\"datasetd"
            + "im\": 15}, {\"datasetdim\": 16}, {\"datasetdim\": 17}, {\"datasetdim\": 18}, {\"datasetdim\": 19}, {\"datasetdim\": 21}]}"
            + "], \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}]}";

    /**
     * Two detail rows of one member combination, one for each quarter in budgetperiods; budgetdata
     * is stored as 0 so a budget shown after opening must have come from the cube, and the first
     * quarter's adjustment of 50 is stored with final 50; the tests swap billtype "1" for "2" and
     * adjustdata 50 for 0 by plain text replacement.
     */
    static final String BILL = "{\"bgm_adjustbill\":[{\"id\":7001,\"billno\":\"ADJ001\",\"billstatus\":\"A\",\"billtype\":\"1\",\"model\":9001,\"bizmodel\":70,\"da"
            + "tatype\":141,\"changetype\":151,\"version\":161,\"currency\":171,\"budgetperiods\":[131,132],\"adjdetailentity\":[{\"entit"
            + "y\":101,\"account\":121,\"metric\":181,\"customdim1\":212,\"budgetperiod\":131,\"budgetdata\":0,\"adjustdata\":50,\"finaldat"
            + "a\":50},{\"entity\":101,\"account\":121,\"metric\":181,\"customdim1\":212,\"budgetperiod\":132,\"budgetdata\":0,\"adjustdata"
            + "\":0,\"finaldata\":0}]}]}";

    /**
     * Each cell lists members in the order of dims followed by the value; the two cells differ
     * only in BudgetPeriod, giving 1000 for FY2024Q1 and 400 for FY2024Q2 on version V1 (161),
     * currency CNY (171) and project P1, the same members the bill uses.
     */
    public static final String CUBE = "cubedata M1 {\"dims\": [\"Entity\",\"Account\",\"BudgetPeriod\",\"DataType\",\"ChangeType\",\"Version\",\"Currency\",\"Metric\","
            + "\"AuditTrail\",\"Project\"], \"cells\": [[\"E1\",\"A1\",\"FY2024Q1\",\"Budget\",\"CurrentPeriod\",\"V1\",\"CNY\",\"Money\",\"ATNone\","
            + "\"P1\",1000],[\"E1\",\"A1\",\"FY2024Q2\",\"Budget\",\"CurrentPeriod\",\"V1\",\"CNY\",\"Money\",\"ATNone\",\"P1\",400]]}";

    /**
     * The cube is loaded before the open step, because the budget columns are read from it when
     * the bill opens.
     */
    private static String run(String bill, String... steps) {
        String[] all = new String[4 + steps.length];
        all[0] = "data " + MODEL;
        all[1] = "data " + bill;
        all[2] = CUBE;
        all[3] = "open bgm_adjustbill {\"pkId\": 7001, \"Status\": \"EDIT\"}";
        // Copies the caller's steps in after the four fixed ones, so they act on the bill already
        // open; the array length 4 + steps.length leaves room for exactly them.
        System.arraycopy(steps, 0, all, 4, steps.length);
        return HostRunner.run(Path.of("."), all);
    }

    @Test
    public void openReadsTheBudgetAndSaveWritesOneDetailRowAPeriod() {
        // "set adjadjustdata2 -30 0" sets the second period's adjustment on row 0 to -30, so the
        // second final figure is 400 + (-30) = 370; the first is 1000 + 50 = 1050; the saved row
        // for period 132 carries budgetdata 400 from the cube instead of the stored 0.
        String out = run(BILL, "set adjadjustdata2 -30 0", "op save", "dump bgm_adjustbill");
        assertTrue(out.contains("adjbudgetdata1[0] = 1000") && out.contains("adjfinaldata1[0] = 1050"), out);
        assertTrue(out.contains("adjfinaldata2[0] = 370") && out.contains("operation save: success"), out);
        assertTrue(out.contains("\"budgetperiod\":132,\"budgetdata\":400,\"adjustdata\":-30,\"finaldata\":370"), out);
    }

    @Test
    public void importedRowsGetTheirBudgetForEachHeadPeriod() {
        // The second open starts a new bill; its head fields are set, projectimport shows
        // bgm_adjustproject, and close returns to the bill without passing any rows back.
        String out = run(BILL, "open bgm_adjustbill {\"model\": 9001, \"bizmodel\": 70, \"billtype\": \"1\"}",
                "set version 161", "set currency 171", "set budgetperiods [131,132]", "click projectimport", "close");
        assertTrue(out.contains("show form bgm_adjustproject"), out);
        // Clears the log so the assertions below see only what the callback does.
        FormView.takeLog();
        // One imported row with the same entity, account, metric and project members as BILL, in a
        // collection of its own ad hoc type.
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("rows"), null);
        DynamicObject row = rows.addNew();
        row.set("adjentity", BusinessDataServiceHelper.loadSingle(101L, "epm_entitymembertree"));
        row.set("adjaccount", BusinessDataServiceHelper.loadSingle(121L, "epm_accountmembertree"));
        row.set("adjmetric", BusinessDataServiceHelper.loadSingle(181L, "epm_metricmembertree"));
        row.set("adjcustomdim1", BusinessDataServiceHelper.loadSingle(212L, "epm_userdefinedmembertree"));
        FormView page = FormView.current();
        // The callback goes straight to the first plug-in of the current (new) bill with the
        // action id "projectimport"; each head period must then get its cube budget, 1000 in
        // column 1 and 400 in column 2, and column 2 gets period 132.
        page.plugins().get(0).closedCallBack(new ClosedCallBackEvent(page, "projectimport", rows));
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("adjbudgetdata1[0] = 1000") && log.contains("adjbudgetdata2[0] = 400"), log);
        assertTrue(log.contains("adjbudgetperiod2[0] = 132"), log);
    }

    @Test
    public void aRuleChosenOnABillWithoutRowsSetsItsHeadFieldsWithoutAsking() {
        // Both rules are enabled (rulestate "1") for business model 70 and differ in changetype
        // (151 or 152) and modify date; rule 502, the older one, is chosen, so the expected
        // changetype 152 can only come from the chosen rule, and with no detail rows no
        // confirmation may appear.
        String out = HostRunner.run(Path.of("."), "data " + MODEL, "data {\"bgm_adjustrule\":[{\"id\":501,\"model\":9001,\"bizmodel\":70,"
                + "\"rulestate\":\"1\",\"billtype\":\"0\",\"assigntype\":\"0\",\"changetype\":151,\"modifydate\":\"2025-02-01 00:00:00\"},"
                + "{\"id\":502,\"model\":9001,\"bizmodel\":70,\"rulestate\":\"1\",\"billtype\":\"0\",\"assigntype\":\"0\",\"changetype\":152,"
                + "\"modifydate\":\"2025-01-01 00:00:00\"}]}", "open bgm_adjustbill {\"model\": 9001, \"bizmodel\": 70, \"billtype\": \"1\"}",
                "set adjustrule 502");
        // Only the output after the rule is chosen is checked, so lines from opening the bill
        // cannot satisfy or break the assertions.
        out = out.substring(out.indexOf("> set adjustrule"));
        assertTrue(out.contains("changetype = epm_changetypemembertree{id=152") && !out.contains("confirm"), out);
    }

    @Test
    public void theBalanceIsShownWhenTheControlParametersAskForIt() {
        // paramjson is JSON text nested in JSON nested in a Java string, hence the triple
        // escaping; the bill is opened a second time after this data step so it reads the setting,
        // and the balances expected equal the cube budgets 1000 and 400.
        String out = run(BILL, "data {\"eb_controlparamssetting\":[{\"id\":1,\"model\":9001,\"paramtype\":\"1\","
                + "\"paramjson\":\"{\\\"isShowBudgetBalance\\\":true}\"}]}", "open bgm_adjustbill {\"pkId\": 7001, \"Status\": \"EDIT\"}");
        assertTrue(out.contains("adjbudgetbalance1[0] = 1000") && out.contains("adjbudgetbalance2[0] = 400"), out);
    }

    @Test
    public void saveIsRefusedWithoutAdjustmentOrWhenATransferDoesNotBalance() {
        // With the first adjustment set to 0 and the second already 0, every adjustment is zero
        // and save must be cancelled with the no-adjustment message.
        String zero = BILL.replace("\"adjustdata\":50", "\"adjustdata\":0");
        String out = run(zero, "op save");
        assertTrue(out.contains("调整数不能全部为0") && out.contains("operation save cancelled"), out);
        // With billtype "2" the adjustments 50 and 0 sum to 50, which the cancel message must
        // carry; setting the second to -50 makes the sum 0 and save is no longer cancelled.
        String transfer = BILL.replace("\"billtype\":\"1\"", "\"billtype\":\"2\"");
        out = run(transfer, "op save");
        assertTrue(out.contains("差额为50") && out.contains("operation save cancelled"), out);
        out = run(transfer, "set adjadjustdata2 -50 0", "op save");
        assertFalse(out.contains("cancelled"), out);
    }
}
