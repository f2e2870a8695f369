package kd.epm.eb.formplugin.reportscheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.HostRunner;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Report preparation (bgm_rptpreparation) on a model whose scheme is assigned to the year, version
 * and data type: the org tree holds the scheme's orgs and the list the focused org's reports;
 * clicking another org lists its reports; a report opens in a tab with its org as page member;
 * saving marks it underway and submitting passes the examine check to the approval dialog. A
 * template without members is refused when its report opens.
 */
public class ReportPreparationListPluginTest {

    public static final String DATA = "{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"Model 1\",\"reporttype\":\"1\"}],\"epm_modelmanager\":[{\"id\":1,\"model\":1,\"user\":7,\"isroot\":true}],\"epm_dimension\":[{\"id\":11,\"number\":\"Entity\",\"name\":\"Entity\",\"model\":1,\"dseq\":1,\"membermodel\":\"epm_entitymembertree\"},{\"id\":12,\"number\":\"Account\",\"name\":\"Account\",\"model\":1,\"dseq\":2,\"membermodel\":\"epm_accountmembertree\"},{\"id\":13,\"number\":\"BudgetPeriod\",\"name\":\"BudgetPeriod\",\"model\":1,\"dseq\":3,\"membermodel\":\"epm_bperiodmembertree\"},{\"id\":14,\"number\":\"Version\",\"name\":\"Version\",\"model\":1,\"dseq\":4,\"membermodel\":\"epm_versionmembertree\"},{\"id\":15,\"number\":\"DataType\",\"name\":\"DataType\",\"model\":1,\"dseq\":5,\"membermodel\":\"epm_datatypemembertree\"},{\"id\":16,\"number\":\"Metric\",\"name\":\"Metric\",\"model\":1,\"dseq\":6,\"membermodel\":\"epm_metricmembertree\"}],\"epm_entitymembertree\":[{\"id\":100,\"number\":\"Entity\",\"name\":\"Entity\",\"model\":1},{\"id\":101,\"number\":\"E1\",\"name\":\"Org 1\",\"model\":1,\"parent\":100},{\"id\":102,\"number\":\"E2\",\"name\":\"Org 2\",\"model\":1,\"parent\":100}],\"epm_accountmembertree\":[{\"id\":201,\"number\":\"A1\",\"name\":\"Sales\",\"model\":1}],\"epm_bperiodmembertree\":[{\"id\":301,\"number\":\"FY2026\",\"name\":\"FY2026\",\"model\":1}],\"epm_versionmembertree\":[{\"id\":401,\"number\":\"V1\",\"name\":\"V1\",\"model\":1}],\"epm_datatypemembertree\":[{\"id\":501,\"number\":\"Budget\",\"name\":\"Budget\",\"model\":1}],\"epm_metricmembertree\":[{\"id\":601,\"number\":\"Money\",\"name\":\"Money\",\"model\":1,\"datatype\":\"1\"}],\"eb_rptscheme\":[{\"id\":700,\"number\":\"S1\",\"name\":\"Scheme 1\",\"model\":1,\"orgview\":0,\"bizrange\":70}],\"eb_schemeassign\":[{\"id\":710,\"scheme\":700,\"year\":301,\"version\":401,\"datatype\":501,\"model\":1,\"isdefault\":true}],\"eb_templateentity\":[{\"id\":900,\"number\":\"T1\",\"name\":\"Sales plan\",\"model\":1,\"templatetype\":\"1\",\"dataunit\":\"1\",\"templatecatalog\":800,\"dataset\":1250}],\"eb_dataset\":[{\"id\":1250,\"number\":\"DS1\",\"name\":\"Sales data\",\"model\":1,\"businessmodel\":70}],\"eb_reportprocess\":[{\"id\":1000,\"model\":1,\"entity\":100,\"template\":900,\"period\":301,\"version\":401,\"datatype\":501,\"status\":\"1\"},{\"id\":1001,\"model\":1,\"entity\":101,\"template\":900,\"period\":301,\"version\":401,\"datatype\":501,\"status\":\"1\"},{\"id\":1002,\"model\":1,\"entity\":102,\"template\":900,\"period\":301,\"version\":401,\"datatype\":501,\"status\":\"1\"}],\"eb_businessmodel\":[{\"id\":70,\"number\":\"BM1\",\"name\":\"BM1\",\"model\":1}],\"eb_templatecatalog\":[{\"id\":800,\"number\":\"root\",\"name\":\"All\",\"model\":1}],\"epm_upgrade_log\":[{\"id\":5,\"model\":1,\"upgradestatus\":\"1\"}]}";

    public static final String SQL = "insert into t_eb_templateorg (fid, ftemplateid, forgid, forgrange, fschemeid) values (1, 900, 100, 50, 700); insert into t_eb_memberquote (fid, fmodelid, fdimensionid, fmemberid, ftype) values (1, 1, 11, 100, '1'); insert into t_eb_memberquoteentry (fid, fquoteid, fsourceid, fsourcetype, frange) values (1, 1, 900, '13', '50');";

    private static String run(String templateData, String... steps) {
        return run(JSONObject.parseObject(DATA, Feature.OrderedField), templateData, steps);
    }

    private static String run(JSONObject data, String templateData, String... steps) {
        if (templateData != null) {
            data.getJSONArray("eb_templateentity").getJSONObject(0).put("data", templateData);
        }
        String[] all = new String[steps.length + 6];
        String[] start = {"data " + data.toJSONString(), "sql " + SQL, "user 7", "open bgm_rptpreparation {\"model\": 1}",
            "tree orgtree 700#101 700#100", "link billlist_entity reportname 0"};
        System.arraycopy(start, 0, all, 0, start.length);
        System.arraycopy(steps, 0, all, start.length, steps.length);
        return HostRunner.run(Path.of("."), all);
    }

    private static String part(String out, String from, String to) {
        return out.substring(out.indexOf(from), to == null ? out.length() : out.indexOf(to, out.indexOf(from) + 1));
    }

    /** Sales (A1) by the money metric, for the page's org, in the budget of FY2026, version V1. */
    public static String template() {
        DefaultTemplateModel model = new DefaultTemplateModel();
        model.setModelId(1L);
        for (String[] viewPoint : new String[][]{{"BudgetPeriod", "FY2026"}, {"Version", "V1"}, {"DataType", "Budget"}}) {
            DefaultViewPointDimensionEntry entry = new DefaultViewPointDimensionEntry();
            entry.setDimension(dimension(viewPoint[0]));
            entry.setMember(new DefaultDimMember(null, viewPoint[1], viewPoint[1], RangeEnum.ONLY.getIndex()));
            model.addViewpointmembentry(entry);
        }
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(dimension("Entity"));
        page.addOneMember(new DefaultDimMember(null, "Entity", "Entity", RangeEnum.ALL.getIndex()));
        model.addPagemembentry(page);
        DefaultAreaRangeEntry area = new DefaultAreaRangeEntry();
        area.addRowdimension(dimension("Account"));
        area.addColdimension(dimension("Metric"));
        model.setAreaRangeEntry(area);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.getRowPartition().add(partition("Account", "A1"));
        partitions.getColPartition().add(partition("Metric", "Money"));
        partitions.getPartitionInfo().setStartposition("A1");
        model.setPartitionSetting(partitions);
        return TemplateModelJSONUtil.toJSONString(model);
    }

    private static DefaultDimension dimension(String number) {
        DefaultDimension dimension = new DefaultDimension();
        dimension.setNumber(number);
        return dimension;
    }

    private static RowColPartition partition(String dim, String member) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(dimension(dim));
        entry.addOneMember(new DefaultDimMember(null, member, member, RangeEnum.ONLY.getIndex()));
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    @Test
    public void listsAnOrgsReportsOpensOneSavesAndSubmitsIt() {
        // a save with nothing entered keeps the report's spread for the next request; 50 typed on the
        // sheet shown in tens is stored as 500, and a later save in thousands does not send it again
        String out = run(template(), "item toolbarap save", "spread report updateCellValue {\"values\": [{\"r\": 1, \"c\": 1, \"v\": 50}]}",
                "item toolbarap save", "item toolbarap btn_unit3", "item toolbarap save", "dump eb_reportprocess", "cube M1", "item toolbarap commit");
        String open = part(out, "> open", "> tree");
        String tree = part(out, "> tree", "> link");
        assertTrue(open.contains("orgtree: nodes 100 Entity [700#100 Entity [700#101 Org 1, 700#102 Org 2]]")
                && open.contains("process[0] = eb_reportprocess{id=1000,") && !open.contains("id=1001,"), out);
        assertTrue(tree.contains("process[0] = eb_reportprocess{id=1001,") && !tree.contains("id=1000,"), out);
        assertTrue(part(out, "> link", "> item").contains("ebf7_entity = 101")
                && part(out, "> link", "> item").contains("report.addContextMenuItems[showAttchement"), out);
        assertTrue(part(out, "> dump", "> item").contains("\"id\":1001,\"model\":1,\"entity\":101,\"template\":900,\"period\":301,\"version\":401,\"datatype\":501,\"status\":\"2\"}")
                && part(out, "> dump", "> item").contains("\"id\":1002,\"model\":1,\"entity\":102,\"template\":900,\"period\":301,\"version\":401,\"datatype\":501,\"status\":\"1\"}"), out);
        assertTrue(part(out, "> cube", "> item").contains("Entity=E1, Metric=Money, Version=V1 : fmoney=500\n"), out);
        String commit = part(out, "> item toolbarap commit", null);
        assertTrue(commit.contains("勾稽检查通过") && commit.contains("show form bgm_dimrangeselect Modal"), out);
    }

    /** After one org's report is open, another org's report opens by its link: the row the list focused after the reload is no ticked row. */
    @Test
    public void aSecondOrgsReportOpensByItsLink() {
        String out = run(template(), "tree orgtree 700#102 700#100", "link billlist_entity reportname 0",
                "tree orgtree 700#101 700#100", "link billlist_entity reportname 0");
        String last = out.substring(out.lastIndexOf("> link"));
        assertTrue(last.contains("ebf7_entity = 101") && !last.contains("ebf7_entity = 102"), out);
    }

    /** With a report open, the org search's next and previous buttons focus each hit with its org's reports; the tree panel switch shows the left tree again and reloads the list. */
    @Test
    public void orgSearchStepsThroughItsHitsAndTheLeftTreeComesBack() {
        String out = run(template(), "search searchap Org", "click searchnext", "click searchbefore", "click treepanelswitchrpt");
        String next = part(out, "> click searchnext", "> click searchbefore");
        assertTrue(next.contains("orgtree: focus 700#102") && next.contains("process[0] = eb_reportprocess{id=1002,"), out);
        String before = part(out, "> click searchbefore", "> click treepanelswitchrpt");
        assertTrue(before.contains("orgtree: focus 700#101") && before.contains("process[0] = eb_reportprocess{id=1001,"), out);
        String back = part(out, "> click treepanelswitchrpt", null);
        assertTrue(back.contains("visible true [splitpanelap2, lefttreepanel, flexpanelap]") && back.contains("update billlist_entity: 1 row(s)"), out);
    }

    /** A data unit item shows the report's values in that unit (the template's is tens), and a refresh keeps it. */
    @Test
    public void dataUnitItemShowsTheValuesInThatUnit() {
        String out = run(template(), "cubedata M1 {\"dims\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"Metric\"],"
                + "\"cells\":[[\"E1\",\"A1\",\"FY2026\",\"V1\",\"Budget\",\"Money\",12000]]}", "item toolbarap refresh",
                "item toolbarap btn_unit3", "item toolbarap refresh");
        assertTrue(part(out, "> item toolbarap refresh", "> item toolbarap btn_unit3").contains("{r=1, v=1200, c=1}"), out);
        assertTrue(part(out, "> item toolbarap btn_unit3", "> item toolbarap refresh").contains("{r=1, v=12, c=1}")
                && out.substring(out.lastIndexOf("> item toolbarap refresh")).contains("{r=1, v=12, c=1}"), out);
    }

    /** Ticked reports of the org and its subordinates are submitted together after their examine check. */
    @Test
    public void tickedReportsAreSubmittedTogether() {
        String out = run(template(), "tree orgtree 700#100", "set orgallchilden true", "select billlist_entity 1 2", "item toolbarap btn_batchcommit");
        String commit = part(out, "> item toolbarap btn_batchcommit", null);
        assertTrue(commit.contains("勾稽检查通过") && commit.contains("show form bgm_dimrangeselect Modal"), out);
    }

    /** A ticked org is submitted with its subordinates after a confirm; without a ticked org the page asks for one. */
    @Test
    public void aTickedOrgIsSubmittedAfterAConfirm() {
        // the model sets no control parameters: each has its default
        String out = run(template(), "click orgcommit", "select orgtree 700#101", "click orgcommit", "confirm Yes");
        assertTrue(part(out, "> click orgcommit", "> select").contains("请选择一个组织"), out);
        String commit = out.substring(out.lastIndexOf("> click orgcommit"));
        assertTrue(commit.contains("确定批量提交组织“Org 1”") && commit.contains("show form bgm_dimrangeselect Modal"), out);
    }

    /** A forbidding examine rule that the open report breaks refuses the examine check; kept, it passes. */
    @Test
    public void examineCheckRefusesABrokenRule() {
        JSONObject data = JSONObject.parseObject(DATA, Feature.OrderedField);
        // the examine check queries each account's data in the account's dataset
        data.getJSONArray("epm_accountmembertree").getJSONObject(0).put("dataset", 1250);
        String cube = "cubedata M1 {\"dims\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"Metric\"],"
                + "\"cells\":[[\"E1\",\"A1\",\"FY2026\",\"V1\",\"Budget\",\"Money\",%s]]}";
        String out = run(data, template(), "sql insert into t_eb_examine (fid, fmodelid, fnumber, fname, fstatus, fcheckinfluence, fformula) values "
                + "(81, 1, 'EX1', 'Sales over 1000', '1', '2', '\"Account|A1\">=1000'); insert into t_eb_examine_temp (fid, fbasedataid) values (81, 900);",
                String.format(cube, 500), "item toolbarap examine_check", String.format(cube, 1500), "item toolbarap examine_check");
        assertTrue(part(out, "> item toolbarap examine_check", "> cubedata").contains("勾稽检查不通过"), out);
        assertTrue(out.substring(out.lastIndexOf("> item toolbarap examine_check")).contains("勾稽检查通过"), out);
    }

    /** The model switch lists the user's models; the chosen one rebuilds the page with its org tree. */
    @Test
    public void modelSwitchRebuildsThePageForTheChosenModel() {
        String out = run(template(), "data {\"epm_model\":[{\"id\":2,\"number\":\"M2\",\"name\":\"Model 2\",\"reporttype\":\"1\"}],"
                + "\"epm_modelmanager\":[{\"id\":2,\"model\":2,\"user\":7,\"isroot\":true}],\"epm_dimension\":[{\"id\":21,\"number\":\"Entity\","
                + "\"name\":\"Entity\",\"model\":2,\"dseq\":1,\"membermodel\":\"epm_entitymembertree\"}],"
                + "\"epm_entitymembertree\":[{\"id\":2100,\"number\":\"Entity\",\"name\":\"Group 2\",\"model\":2}]}",
                "click modelswitch", "select billlistap 2", "ok");
        String chosen = part(out, "> ok", null);
        assertTrue(chosen.contains("model = 2") && chosen.contains("modellabel: text Model 2") && chosen.contains("orgtree: nodes 2100 Group 2"), out);
    }

    /** A year and a version picked in the member picker (the version root's leaves listed as it opens; neither the root, no leaf, nor a version outside it is listed): the page's reports are queried again for them. */
    @Test
    public void yearAndVersionPickedReQueryTheReports() {
        String out = run(template(), "data {\"epm_bperiodmembertree\":[{\"id\":302,\"number\":\"FY2027\",\"name\":\"FY2027\",\"model\":1}],"
                + "\"epm_versionmembertree\":[{\"id\":400,\"number\":\"Version\",\"name\":\"Version\",\"model\":1,\"isleaf\":false},{\"id\":402,\"number\":\"V2\",\"name\":\"V2\",\"model\":1,\"parent\":400,\"isleaf\":true}],"
                + "\"eb_schemeassign\":[{\"id\":711,\"scheme\":700,\"year\":302,\"version\":402,\"datatype\":501,\"model\":1}],"
                + "\"eb_reportprocess\":[{\"id\":1020,\"model\":1,\"entity\":100,\"template\":900,\"period\":302,\"version\":402,\"datatype\":501,\"status\":\"1\"}]}",
                "f7 year", "select billlistap 302", "click btn_sure", "f7 version", "select billlistap 400", "select billlistap 401", "select billlistap 402", "click btn_sure");
        String year = part(out, "> f7 year", "> f7 version");
        assertTrue(year.contains("year = 302") && year.contains("update billlist_entity: 0 row(s)") && !year.contains("error"), out);
        String version = part(out, "> f7 version", null);
        // the root 400 is no leaf; 401 lies outside the root
        assertTrue(version.contains("refused: billlistap shows no row 400") && version.contains("refused: billlistap shows no row 401") && version.contains("version = 402")
                && version.contains("process[0] = eb_reportprocess{id=1020"), out);
    }

    /** The export list of the open report names its org and version and a file after its template and org, and exports it. */
    @Test
    public void exportListOfTheOpenReport() {
        String out = part(run(template(), "item toolbarap exportdata", "item toolbarap btn_export"), "> item", null);
        String list = part(out, "> item toolbarap exportdata", "> item toolbarap btn_export");
        assertTrue(list.contains("show form bgm_exportreportlist") && list.contains("defaultDimMemberMap={\"Entity\":\"E1\"}")
                && list.contains("entityname = Org 1") && list.contains("filename = Sales plan_Org 1"), out);
        // the export runs to the spreadsheet library's licence
        String export = part(out, "> item toolbarap btn_export", null);
        assertTrue(export.contains("ExceptionInInitializerError") || export.contains("Could not initialize class kd.epm.eb.ebSpread.util.SpreadUtils"), out);
    }

    /** The export page lists the open report and, on a click on its row, the report's page member. */
    @Test
    public void exportPageListsTheReportWithItsPageMember() {
        // the user ticks the report to export (the row the list focuses is not ticked)
        String out = run(template(), "select billlist_entity 0", "item toolbarap btn_export_data", "cell reportprocess_entity reportname 0",
                "item toolbarap btn_export", "set isexportdata true");
        assertTrue(part(out, "> item", "> cell").contains("entityname[0] = Org 1")
                && part(out, "> cell", "> item").contains("pagedimmembernumber[0] = E1"), out);
        // the export stops at the spreadsheet library's licence: that step fails, the script goes on
        String export = part(out, "> item toolbarap btn_export\n", "> set");
        assertTrue(export.contains("error: java.lang.ExceptionInInitializerError") || export.contains("Could not initialize class kd.epm.eb.ebSpread.util.SpreadUtils"), out);
        assertTrue(part(out, "> set", null).contains("isexportdata = true"), out);
    }

    /** A workbook laid out as the export writes it (marker, template number, page member, values in the template's unit, tens) is saved to the cube; one without the marker is refused. */
    @Test
    public void importedWorkbookIsSavedAndAForeignOneRefused() throws Exception {
        String good = workbook("Kingdee", 123);
        String foreign = workbook("Other", 456);
        String out = run(template(), "item toolbarap btn_import_data", "upload attachmentpanelap " + good, "click btnok", "cube M1",
                "item toolbarap btn_import_data", "upload attachmentpanelap " + foreign, "click btnok");
        assertTrue(part(out, "> click btnok", "> cube").contains("success: 导入成功。")
                && part(out, "> cube", "> item").contains("Entity=E1, Metric=Money, Version=V1 : fmoney=1230\n"), out);
        assertTrue(out.substring(out.lastIndexOf("> click btnok")).contains("error: 非法的导入模板"), out);
    }

    private static String workbook(String marker, double value) throws Exception {
        XSSFWorkbook book = new XSSFWorkbook();
        XSSFSheet sheet = book.createSheet("Sales plan");
        String[][] rows = {{marker, "T1", "Sales plan"}, {null, "Entity", "E1", "Org 1"}, {null, null, "Money"}, {null, "A1"}};
        for (int r = 0; r < rows.length; r++) {
            XSSFRow row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                if (rows[r][c] != null) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
        }
        sheet.getRow(3).createCell(2).setCellValue(value);
        Path file = Files.createTempFile("import", ".xlsx");
        try (OutputStream stream = Files.newOutputStream(file)) {
            book.write(stream);
        }
        return file.toAbsolutePath().toString();
    }

    @Test
    public void aTemplateWithoutMembersIsRefusedWhenItsReportOpens() {
        String link = part(run(null), "> link", null);
        assertTrue(link.contains("维度：Entity没有查询成员") && link.contains("visible false [flexpanelap9, flexpanelap10]"), link);
    }

    @Test
    public void aSubmittedReportsBillIsTakenBack() {
        JSONObject data = JSONObject.parseObject(DATA, Feature.OrderedField);
        data.put("eb_approvebill", JSONObject.parseArray("[{\"id\":50,\"billno\":\"AB-1\",\"billstatus\":\"B\",\"modelid\":1,\"eborgid\":101,"
                + "\"dim_version\":401,\"dim_datatype\":501,\"dim_period\":301,\"entryentity\":[{\"id\":51,\"tempid\":900,\"rptprocessid\":1001}]}]"));
        JSONObject process = data.getJSONArray("eb_reportprocess").getJSONObject(1);
        process.put("status", "2");
        process.put("approvebill", 50);
        String out = run(data, template(), "item toolbarap cancelcommit", "dump eb_approvebill");
        assertTrue(part(out, "> item", "> dump").contains("success: 撤销成功")
                && part(out, "> dump", null).contains("\"billstatus\":\"A\""), out);
    }
}
