/*
 * Exercises the analysis-way dialog and the relevance-analysis page through HostRunner text steps,
 * asserting on the output the runner prints. choose() replays the dialog in a fresh run for one
 * account. controlled() builds a single runner on the budget-control model, with three bills
 * requested against the budget. The later tests feed that runner open steps built by analysis()
 * and read each batch's output through steps(). The runner keeps its pages between steps, so the
 * order of steps in a test is the order in which the user moves between pages.
 */
package kd.epm.eb.formplugin.analyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.data.HostData;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * The dimension choice of the relevance analysis (dc = 1): the boxes act as one choice, and a
 * hierarchy analysis of a detail account is refused on confirm, while one of its parent returns
 * the choice to the opener.
 */
public class AnalyzeWayPluginTest {

    /**
     * The account id goes into dimenMap under "account", as a row whose fbasedataid_id is that id,
     * serialized to Base64 the way an opener passes it. The seed holds one custom dimension,
     * Channel (17), and two accounts: A0 (200, not a leaf) and its child A1 (201, a leaf).
     */
    private static String choose(long account, String... steps) {
        HashMap<String, DynamicObject> dimenMap = new HashMap<>();
        DynamicObject row = new DynamicObject();
        row.set("fbasedataid_id", account);
        dimenMap.put("account", row);
        // The array has two slots more than the caller's steps: slot 0 is the seed, slot 1 is the
        // open step, and the steps are copied in from index 2.
        String[] all = new String[steps.length + 2];
        all[0] = "data {\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],\"epm_dimension\":[{\"id\":17,\"number\":\"Channel\","
                + "\"name\":\"Channel\",\"model\":1,\"issysdimension\":false}],\"epm_accountmembertree\":[{\"id\":200,\"number\":\"A0\","
                + "\"name\":\"Income\",\"model\":1,\"isleaf\":false},{\"id\":201,\"number\":\"A1\",\"name\":\"Sales\",\"model\":1,\"parent\":200,\"isleaf\":true}]}";
        all[1] = "open eb_analyzeway {\"dc\": \"1\", \"modelId\": \"1\", \"dimenMap\": \"" + SerializationUtils.serializeToBase64(dimenMap) + "\"}";
        System.arraycopy(steps, 0, all, 2, steps.length);
        return HostRunner.run(Path.of("."), all);
    }

    @Test
    public void hierarchyOfADetailAccountIsRefusedAndOfItsParentReturned() {
        // Ticking execustomdim1 prints account being set false right after it, and the box's
        // caption comes from the Channel dimension. Ticking account afterwards wins, so confirming
        // on parent A0 returns a choice with dimen=account and analyze=exehierarchy.
        String parent = choose(200L, "set execustomdim1 true", "set account true", "click bnt_conform");
        assertTrue(parent.contains("execustomdim1: caption Channel") && parent.contains("execustomdim1 = true\n  [eb_analyzeway] account = false")
                && parent.contains("return data {") && parent.contains("dimen=account") && parent.contains("analyze=exehierarchy"), parent);
        // Account 201 is a leaf, so confirm stops with the message and nothing is returned.
        String leaf = choose(201L, "click bnt_conform");
        assertTrue(leaf.contains("当前维度是明细节点,无法按层级分析。") && !leaf.contains("return data"), leaf);
    }

    @Test
    public void orgsByHierarchyDrillDownToTheLowerLevelAndBack() throws URISyntaxException {
        HostRunner runner = controlled();
        // This analyses entity by hierarchy on the occupy field for account 1201 (A1) and org 1099
        // (ET). The single Company row traces to the setup: occupy 350 is B1001's 300 plus B1003's
        // 50, balance 650 is 1000 minus 350, and execute is 0 because B1002 was executed on A2.
        String first = steps(runner, "open eb_relevanceanalyze " + analysis("entity", "exehierarchy", "occupy", 1201L, "A1", 1099L, "ET"));
        assertTrue(first.contains("name=ET}") && first.contains("1 row(s)\n      {account=Travel, budget=1000, occupy=350, execute=0, budgetcount=350, "
                + "balance=650, decimalfield=0.00%, entity=Company, period=M03}"), first);
        // Following the entity link of row 0 drills into Company. The same amounts now sit on
        // Sales dept, and a breadcrumb label labelap1 named Company is added.
        String lower = steps(runner, "link entryentity entity 0");
        assertTrue(lower.contains("1 row(s)\n      {account=Travel, budget=1000, occupy=350") && lower.contains("entity=Sales dept")
                && lower.contains("key=labelap1, name=Company"), lower);
        // Drilling again from Sales dept is refused, because the entity tree seeded in
        // controlled() has nothing below it.
        assertTrue(steps(runner, "link entryentity entity 0").contains("该维度没有下级,无法下钻分析。"));
        // Clicking the first breadcrumb label goes back to the Company level and drops labelap1.
        String back = steps(runner, "click labelap0");
        assertTrue(back.contains("entity=Company") && !back.contains("labelap1"), back);
    }

    @Test
    public void billsBehindAnAmountShowTheirMappingOpenAndExport() throws Exception {
        HostRunner runner = controlled();
        // This seeds the bill structure 510, the control default that ties bill_expense to it, and
        // member mapping MAP1, which shows Travel as Trips.
        steps(runner, "data {\"eb_structofbill\":[{\"id\":510,\"number\":\"bill_expense\",\"name\":\"Expense bill\"}],\"eb_bgcontroldefault\":[{\"id\":611,"
                + "\"fieldtable\":\"bill_expense\",\"bill\":510,\"periodfield\":602}],\"eb_dimmembermapping\":[{\"id\":660,\"model\":1,\"number\":\"MAP1\","
                + "\"entryentity\":[{\"showdimmember\":\"Travel\",\"showbizmemberext\":\"Trips\"}]}]}");
        // the expense bill's account field maps through MAP1 from 2026 on
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(520L, "eb_dimmaterule");
        // Rule 520 must already exist in the control model's data. An entry 521 with sub-entry 531
        // is added to bind bill 510's account field 603 to mapping 660, and the rule is saved
        // before any page reads it.
        DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
        entry.set("id", 521L);
        DynamicObject bill = entry.getDynamicObjectCollection("subentryentity").addNew();
        bill.set("id", 531L);
        bill.set("bill", 510L);
        bill.set("accountfield", 603L);
        bill.set("accountdimsionmap", 660L);
        bill.set("effectivetime", java.sql.Date.valueOf("2026-01-01"));
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // opened from a bill, which was opened from its list
        String list = steps(runner, "list bill_expense").replaceAll("(?s).* open (\\S+).*", "$1");
        // The bill page is opened with the list as its parent, and its own page id is captured the
        // same way.
        String opener = steps(runner, "open bill_expense {\"pkId\": 1001, \"parentPageId\": \"" + list + "\"}").replaceAll("(?s).* open (\\S+).*", "$1");
        // Base64 has no braces, so replace("{", ...) only touches the opening brace of the open
        // step's JSON and inserts parentPageId as its first key. The analysis runs on parent
        // account A0 (1200). Its row 1 is Travel, and following that row's occupy amount lists the
        // two bills that make up 350: B1001 with 300 and B1003 with 50.
        String bills = steps(runner, "open eb_relevanceanalyze " + analysis("account", "exehierarchy", "budget", 1200L, "A0", 1101L, "E1")
                .replace("{", "{\"parentPageId\": \"" + opener + "\", "), "link entryentity occupy 1");
        // Row 0 of the analysis is Office, with budget 500 and execute 120. The bill rows carry
        // the mapped columns, where Travel maps to Trips through MAP1.
        assertTrue(bills.contains("{account=Office, budget=500, occupy=0E-10, execute=120") && bills.contains("2 row(s)\n      {occupy=300.0000000000, account=Travel, "
                + "entity=Sales dept, period=M03, accountmap1=Account, auxaccountmap11=Trips, accountmap2=Travel, entitytpye=Expense bill, entitynumber=B1001")
                && bills.contains("entitynumber=B1003") && bills.contains("name=关联单据"), bills);
        // The first item shows the mapping column group, and the second hides the mapping columns
        // again.
        String map = steps(runner, "item toolbarap btn_baritemap", "item toolbarap btn_closemap");
        assertTrue(map.contains("visible true [entryfieldgroupap, accountmap1, accountmap2, auxaccountmap11]")
                && map.contains("visible false [accountmap1, accountmap2, entitymap1"), map);
        // Export with no rows selected is refused with a prompt instead of producing a file.
        assertTrue(steps(runner, "item toolbarap btn_export").contains("请选择要导出的数据"));
        // Both bill rows are selected before exporting. The regex then picks the temp-file key
        // that follows "download" in the output.
        String export = steps(runner, "select entryentity 0 1", "item toolbarap btn_export");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(export.replaceAll("(?s).*download (\\S+).*", "$1"));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            XSSFSheet sheet = book.getSheet("关联单据");
            // Row 0 of the sheet is the header row, so the bill-number header sits in column 4.
            assertEquals("单据编号", sheet.getRow(0).getCell(4).getStringCellValue());
            // Row 2 is the second selected bill, B1003, and its amount of 50 is exported with four
            // decimals.
            assertEquals("B1003", sheet.getRow(2).getCell(4).getStringCellValue());
            assertEquals("50.0000", sheet.getRow(2).getCell(6).getStringCellValue());
        }
        // Following the bill number of row 0 opens that expense bill in a new main tab in view
        // mode.
        String source = steps(runner, "link entryentity entitynumber 0");
        assertTrue(source.contains("show form bill_expense MainNewTabPage") && source.contains("VIEW {checkRightAppId="), source);
    }

    /** Model M1 of the budget-control test: Travel 1000 and Office 500 budgeted in Sales dept for M03; B1001 (300) and B1003 (50) occupy Travel, B1002 (120) is executed on Office. */
    private static HostRunner controlled() throws URISyntaxException {
        // Host data and OLAP cubes are static, so they are reset before every build of this
        // runner.
        HostData.reset();
        OlapConnection.resetCubes();
        // The runner's base is the folder of control-model.json, which is where the relative file
        // names in the "data" and "sql" steps below are looked up.
        HostRunner runner = new HostRunner(Paths.get(AnalyzeWayPluginTest.class.getResource("/kd/epm/eb/control/control-model.json").toURI()).getParent());
        StringBuilder bills = new StringBuilder();
        String[][] rows = {{"1001", "A1", "300"}, {"1002", "A2", "120"}, {"1003", "A1", "50"}};
        for (String[] bill : rows) {
            // A comma goes before every bill but the first, so three bills join into one JSON
            // array. All three have org 902 and the same bizdate, and each line gives the id,
            // account and amount.
            bills.append(bills.length() == 0 ? "" : ",").append("{\"id\":").append(bill[0]).append(",\"billno\":\"B").append(bill[0])
                    .append("\",\"org\":{\"$ref\":\"bos_org\",\"id\":902},\"bizdate\":1773576000000,\"account\":\"").append(bill[1])
                    .append("\",\"currency\":\"CNY\",\"amount\":").append(bill[2]).append('}');
        }
        // The steps run in this order: model, scheme SQL, bills, then the entity tree ET > Company
        // (E0), then cube budget cells of 1000 for A1 and 500 for A2 in E1, FY2026, M03.
        for (String step : new String[] {"data control-model.json", "sql control-scheme.sql", "data {\"bill_expense\":[" + bills + "]}",
                "data {\"epm_entitymembertree\":[{\"id\":1099,\"model\":1,\"number\":\"ET\",\"name\":\"Group\",\"isleaf\":false},{\"id\":1100,"
                        + "\"model\":1,\"number\":\"E0\",\"name\":\"Company\",\"parent\":1099,\"isleaf\":false,\"longnumber\":\"E0\"}]}",
                "cubedata M1 {\"dims\":[\"Entity\",\"Account\",\"Year\",\"Period\",\"Currency\",\"Version\",\"DataType\",\"AuditTrail\",\"ChangeType\",\"Metric\"],"
                        + "\"cells\":[[\"E1\",\"A1\",\"FY2026\",\"M03\",\"CNY\",\"V1\",\"Budget\",\"EntityInput\",\"CurrentPeriod\",\"Money\",1000],"
                        + "[\"E1\",\"A2\",\"FY2026\",\"M03\",\"CNY\",\"V1\",\"Budget\",\"EntityInput\",\"CurrentPeriod\",\"Money\",500]]}"}) {
            runner.step(step);
        }
        // The model cache is built only after all model data has been loaded.
        ModelCacheContext.getOrCreate(1L, true);
        // Bills 1001 and 1003 are only submitted, while 1002 is submitted and then audited. Each
        // request runs in the order given.
        for (String op : new String[] {"\"1001\",\"submit\"", "\"1002\",\"submit\"", "\"1002\",\"audit\"", "\"1003\",\"submit\""}) {
            runner.step("call kd.epm.eb.control.BgControlCallerImpl requestBudget \"bill_expense\"," + op);
        }
        runner.step("user 1");
        // Setup fails at once if any step printed an error, rather than later inside a test's
        // assertion.
        assertTrue(!runner.takeOutput().contains("error:"));
        return runner;
    }

    /** The open step of the analysis view for a choice of the dialog, as its opener passes it (the bill's rows, Base64). */
    private static String analysis(String dimen, String way, String field, long account, String accountNumber, long org, String orgNumber) {
        // Currency, year, version and period rows carry only a member number. The account row
        // carries the member object plus its id and number, and the entity row carries id, number
        // and name.
        HashMap<String, DynamicObject> rows = new HashMap<>();
        String[][] plain = {{"currency", "CNY"}, {"year", "FY2026"}, {"version", "V1"}, {"period", "M03"}};
        for (String[] p : plain) {
            DynamicObject row = new DynamicObject();
            row.set("number", p[1]);
            rows.put(p[0], row);
        }
        DynamicObject member = new DynamicObject();
        member.set("id", account);
        member.set("number", accountNumber);
        member.set("name", accountNumber);
        DynamicObject accountRow = new DynamicObject();
        accountRow.set("fbasedataid", member);
        accountRow.set("fbasedataid_id", account);
        accountRow.set("number", accountNumber);
        rows.put("account", accountRow);
        DynamicObject orgRow = new DynamicObject();
        orgRow.set("id", org);
        orgRow.set("number", orgNumber);
        orgRow.set("name", orgNumber);
        rows.put("entity", orgRow);
        // The dialog's choice is the dimension, the analysis way and an empty custom-dimension
        // map, each Base64-serialized like the rows.
        HashMap<String, String> choice = new HashMap<>();
        choice.put("dimen", dimen);
        choice.put("analyze", way);
        choice.put("customdimMap", SerializationUtils.serializeToBase64(new HashMap<String, Object>()));
        return "{\"modelId\": \"1\", \"fieldName\": \"" + field + "\", \"retureMap\": \"" + SerializationUtils.serializeToBase64(choice)
                + "\", \"dimenMap\": \"" + SerializationUtils.serializeToBase64(rows) + "\"}";
    }

    /**
     * Runs the steps in order on the shared runner, then returns the output the runner holds once
     * they are done.
     */
    private static String steps(HostRunner runner, String... steps) {
        for (String step : steps) {
            runner.step(step);
        }
        return runner.takeOutput();
    }
}
