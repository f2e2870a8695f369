/*
 * Drives the analysis-report generator form, eb_analysereportgen, through HostRunner scripts and
 * checks what it logs and stores. A new report opens its template's document. Save asks the
 * document for its bookmarks, and the answer to that request stores the report. Publish is refused
 * until the report is saved; once saved, it opens a user lookup and records each user picked
 * there. Generation is refused while a dimension is unset. Otherwise it requests the bookmarks
 * tagged replaceVar, fills each bookmark bound to a template variable, stores the value and then
 * runs the save request.
 */
package kd.epm.eb.formplugin.analysereport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import kd.bos.data.HostData;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;
import kd.epm.eb.common.cache.ModelCacheTest;
import kd.epm.eb.formplugin.bgadjust.OverallBudgetAdjustTest;
import kd.epm.eb.formplugin.analysereport.webOffice.AnalyseRptGenWebOfficePlugin;

import org.junit.jupiter.api.Test;

/**
 * The report generator (AnalyseRptGenWebOfficePlugin on AnalyseTmpWebOfficeBase; its form id is not in the code: eb_analysereportgen here): a new report opens
 * its template's document; saving asks the document for its bookmarks, and the answer stores the
 * report and its document; publishing needs the saved report and marks it published for the chosen
 * users.
 */
public class AnalyseRptGenWebOfficeTest {

    /**
     * The base data is model 9001, enabled template 801 and user 2, who is the one picked when
     * publishing.
     */
    private static final String DATA = "data {\"epm_model\":[{\"id\":9001,\"number\":\"M1\"}],"
            + "\"eb_analysereporttemplate\":[{\"id\":801,\"number\":\"T01\",\"name\":\"Monthly\",\"model\":9001,\"status\":true}],"
            + "\"bos_user\":[{\"id\":2,\"number\":\"u2\",\"name\":\"Bob\"}]}";

    @Test
    public void saveStoresTheReportAndPublishMarksItForTheUsers() {
        // The first push comes before any save and must be refused. The save then sends a bookmark
        // request, and the scripted answer tagged saveRpt completes it, so the second push can
        // open the lookup, select user 2 and confirm.
        String out = HostRunner.run(Path.of("."), DATA, "user 1",
                "open eb_analysereportgen {\"tempid\": \"801\", \"rptnumber\": \"R001\", \"rptname\": \"Sales\", \"isnew\": true}",
                "item toolbarap btn_push", "item toolbarap btn_save", "bookmarks webofficeap saveRpt", "item toolbarap btn_push",
                "select billlistap 2", "ok");
        // The document opened is template 801's, under the report name given in the open
        // parameters.
        assertTrue(out.contains("webofficeap: open file 801 Sales") && out.contains("请先保存报告"), out);
        assertTrue(out.contains("webofficeap: get all bookmarks saveRpt"), out);
        // The stored document is named from the report number and name: R001 and Sales give
        // R001(Sales)_RPT.docx.
        assertTrue(out.contains("as R001(Sales)_RPT.docx") && out.contains("保存成功"), out);
        // publishing opens the share-user lookup; the users picked there get the report
        assertTrue(out.contains("show form bos_user Modal") && out.contains("发布成功"), out);
        // After publishing, the stored report keeps number R001 and template 801, and its status
        // is "1".
        String stored = HostData.dump("eb_analysereport");
        assertTrue(stored.contains("\"number\":\"R001\"") && stored.contains("\"rpttemp\":801") && stored.contains("\"status\":\"1\""), stored);
        assertTrue(HostData.dump("eb_analyserpt_user").contains("\"user\":2"), HostData.dump("eb_analyserpt_user"));
    }

    @Test
    public void generationFillsTheBookmarksOfTheTemplateVariablesAndSaves() {
        // The epm_model entry is dropped from DATA because ModelCacheTest.MODEL supplies model
        // 9001. The replace on "}]}" only matches at the end of DATA, which appends dimension
        // parameter 901 and binds it to bookmark bm_org of template 801.
        String out = HostRunner.run(Path.of("."), "data " + ModelCacheTest.MODEL, DATA.replace("\"epm_model\":[{\"id\":9001,\"number\":\"M1\"}],", "")
                        .replace("}]}", "}],\"eb_dimensionparameter\":[{\"id\":901,\"number\":\"P1\",\"name\":\"Org\",\"model\":9001,\"dimension\":11,\"offset\":0}],"
                        + "\"eb_analysevarsel\":[{\"id\":902,\"rpttemp\":801,\"vartype\":\"v_parameter\",\"var\":901,\"varkey\":\"bm_org\"}]}"),
                "open eb_analysereportgen {\"tempid\": \"801\", \"rptnumber\": \"R001\", \"rptname\": \"Sales\", \"isnew\": true}",
                "item toolbarap btn_gen", "set entity 101", "item toolbarap btn_gen");
        // The first generate runs with no entity set, so the entity field is shown and generation
        // is refused. The second runs after entity 101 is set and sends the replaceVar bookmark
        // request.
        assertTrue(out.contains("visible true [entity]") && out.contains("存在没有设置值的维度"), out);
        assertTrue(out.contains("get all bookmarks replaceVar"), out);
        FormView page = FormView.current();
        // The bookmark answer is passed straight to the first plugin of the current page, so the
        // test controls which bookmark names come back.
        AnalyseRptGenWebOfficePlugin plugin = (AnalyseRptGenWebOfficePlugin) page.plugins().get(0);
        FormView.takeLog();
        // The name "other" is bound to no variable of template 801, so it must not be modified.
        plugin.onGetAllBookmarks(new WebOfficeBookmarkEvent(page.getControl("webofficeap"), "replaceVar", Arrays.asList("bm_org", "other")));
        String log = String.join("\n", FormView.takeLog());
        // Only bm_org is filled, with East for entity 101. Filling then leads into the save
        // request tagged saveRpt.
        assertTrue(log.contains("modify marks [bm_org=East]") && log.contains("get all bookmarks saveRpt"), log);
        assertTrue(HostData.dump("eb_analysevardata").contains("East"), HostData.dump("eb_analysevardata"));
    }

    /**
     * Builds a dimension combination for model 9001, business model 70, account A1 and fixed
     * members. Only the budget period changes between the two combinations made below.
     */
    private static String combination(long id, String period) {
        return "{\"id\":" + id + ",\"number\":\"C" + id + "\",\"model\":9001,\"bizmodel\":70,\"bizscope\":60,\"appobject\":\"1\",\"amountunit\":\"1\","
                + "\"combinationjson\":\"{\\\"Entity\\\":\\\"!\\\",\\\"Account\\\":\\\"A1\\\",\\\"BudgetPeriod\\\":\\\"" + period
                + "\\\",\\\"DataType\\\":\\\"Budget\\\",\\\"ChangeType\\\":\\\"CurrentPeriod\\\",\\\"Version\\\":\\\"V1\\\","
                + "\\\"Currency\\\":\\\"CNY\\\",\\\"Metric\\\":\\\"Money\\\",\\\"AuditTrail\\\":\\\"ATNone\\\",\\\"Project\\\":\\\"P1\\\"}\"}";
    }

    /** A condition compares two member combinations read from the cube: the chosen period against Q2. */
    @Test
    public void aConditionShowsTheWordNumberAndGraphOfItsFirstGroupThatHolds() {
        // The cube holds a single cell: 250 for E2, A1 and FY2024Q1. Condition J1 compares
        // combination 911 with combination 912, which is fixed to FY2024Q2, in one group marked as
        // the end. The template binds J1 to bookmark bm_trend, and generation runs once for entity
        // 101 and once for entity 104.
        String out = HostRunner.run(Path.of("."), "data " + OverallBudgetAdjustTest.MODEL, OverallBudgetAdjustTest.CUBE,
                "cubedata M1 {\"dims\": [\"Entity\",\"Account\",\"BudgetPeriod\",\"DataType\",\"ChangeType\",\"Version\",\"Currency\",\"Metric\","
                        + "\"AuditTrail\",\"Project\"], \"cells\": [[\"E2\",\"A1\",\"FY2024Q1\",\"Budget\",\"CurrentPeriod\",\"V1\",\"CNY\",\"Money\",\"ATNone\",\"P1\",250]]}",
                "data {\"eb_analysereporttemplate\":[{\"id\":801,\"number\":\"T01\",\"model\":9001,\"bizmodel\":70,\"status\":true}],"
                        + "\"eb_dimensioncombination\":[" + combination(911, "!") + "," + combination(912, "FY2024Q2") + "],"
                        + "\"eb_judgecondition\":[{\"id\":921,\"number\":\"J1\",\"name\":\"Above Q2\",\"model\":9001,\"entryentity\":["
                        + "{\"source\":911,\"compare\":912,\"offsettype\":\"2\",\"comparesymbol\":\"1\",\"compareresult\":0,\"isend\":true,"
                        + "\"worddisplay\":\"up \",\"numberdisplay\":\"1\",\"warngraph\":\"1\"}]}],"
                        + "\"eb_analysevarsel\":[{\"id\":903,\"rpttemp\":801,\"vartype\":\"v_condition\",\"var\":921,\"varkey\":\"bm_trend\"}]}",
                "open eb_analysereportgen {\"tempid\": \"801\", \"rptnumber\": \"R002\", \"rptname\": \"Trend\", \"isnew\": true}",
                "set entity 101", "set budgetperiod 131", "item toolbarap btn_gen", "bookmarks webofficeap replaceVar bm_trend",
                "set entity 104", "item toolbarap btn_gen", "bookmarks webofficeap replaceVar bm_trend");
        // For entity 101 the group holds, so the bookmark text is the group's word display "up "
        // followed by the number and the graph mark. For entity 104 no group holds, so the
        // bookmark is emptied and an empty-value message for Above Q2 is logged.
        assertTrue(out.contains("modify marks [bm_trend=up 150.00%↑]"), out);
        // West has no Q2 budget: its difference is not above 0, so no group holds
        assertTrue(out.contains("modify marks [bm_trend=]") && out.contains("判断条件 的变量  Above Q2 赋值为空"), out);
    }
}
