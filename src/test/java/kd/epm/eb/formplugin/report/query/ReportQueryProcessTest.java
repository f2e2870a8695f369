package kd.epm.eb.formplugin.report.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.data.HostData;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.runner.HostRunner;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPluginTest;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * The report query page (eb_reportqueryprocess) opened on a model: the data-set tab lists a
 * catalog's data sets; on the my-interest tab the root catalog may not be deleted, and a deleted
 * catalog's reports move to its parent.
 */
public class ReportQueryProcessTest {

    @Test
    public void deletedCatalogsReportsMoveToItsParent() {
        String out = HostRunner.run(Path.of("."),
                "data {\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"Model 1\"}],"
                        + "\"eb_datasetcatalog\":[{\"id\":1100,\"number\":\"C1\",\"name\":\"Sets\",\"model\":1,\"parent\":0}],"
                        + "\"eb_dataset\":[{\"id\":1200,\"number\":\"DS1\",\"name\":\"Sales data\",\"model\":1,\"catalog\":1100}],"
                        + "\"eb_reportcatalog\":[{\"id\":1300,\"number\":\"RC1\",\"name\":\"Mine\",\"model\":1,\"parent\":0},"
                        + "{\"id\":1301,\"number\":\"RC2\",\"name\":\"Sub\",\"model\":1,\"parent\":1300}],"
                        + "\"eb_reportquery\":[{\"id\":1401,\"number\":\"Q2\",\"name\":\"Cost query\",\"model\":1,\"creator\":7,\"reportcatalog\":1301}]}",
                "user 7", "open eb_reportqueryprocess {\"modelid\": 1}", "tab tabap tab_dimset", "tree treeviewap 1100",
                "tab tabap tab_myinterest", "tree treeviewap 0", "click btn_delete", "tree treeviewap 1301", "click btn_delete",
                "confirm Yes", "dump eb_reportquery");
        assertTrue(out.contains("billlistap4: 1 row(s)\n      {id=1200, number=DS1, name=Sales data}") && out.contains("tip: 根节点不能删除。"), out);
        assertTrue(out.contains("nodes 0 报表 (open) [1300 Mine [1401 Cost query]]") && out.contains("\"reportcatalog\":1300}]"), out);
    }

    /** A report in the catalog tree opens in its tab with the designer, and its query setting opens on it. */
    @Test
    public void reportOfTheCatalogTreeOpens() {
        String out = HostRunner.run(Path.of("."),
                "data {\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"Model 1\"}],"
                        + "\"eb_reportcatalog\":[{\"id\":1300,\"number\":\"RC1\",\"name\":\"Mine\",\"model\":1,\"parent\":0}],"
                        + "\"eb_reportquery\":[{\"id\":1401,\"number\":\"Q1\",\"name\":\"Revenue query\",\"model\":1,\"creator\":7,"
                        + "\"reportcatalog\":1300,\"templatetype\":\"1\",\"data\":" + JSON.toJSONString(ReportPreparationListPluginTest.template()) + "}]}",
                "user 7", "open eb_reportqueryprocess {\"modelid\": 1}", "tab tabap tab_myinterest", "tree treeviewap 1401",
                "view eb_reportqueryprocess", "item tbmain btn_querysetting");
        assertTrue(out.contains("reporttab: active tab 1401") && out.contains("show form eb_rptquerydesigner"), out);
        assertTrue(out.substring(out.indexOf("> item")).contains("show form eb_querysetting"), out);
    }

    /**
     * The report the designer refreshes is queried in yuan when no data unit is chosen, else in the one
     * chosen before its first refresh; a data unit item shows its values in that unit, kept for the next refresh; a display item
     * shows the members by number and name.
     */
    @Test
    public void dataUnitOfTheQueriedReport() {
        HostData.reset();
        OlapConnection.resetCubes();
        HostRunner runner = new HostRunner(Path.of("."));
        ITemplateModel template = TemplateModelJSONUtil.parseITemplateModel(ReportPreparationListPluginTest.template());
        BgTemplate baseInfo = new BgTemplate();
        baseInfo.setId(1401L);
        baseInfo.setModelID(1L);
        baseInfo.setDatasetID(1250L);
        baseInfo.setDataunit("1");
        template.setTemplateBaseInfo(baseInfo);
        for (String step : new String[]{"data " + ReportPreparationListPluginTest.DATA, "sql " + ReportPreparationListPluginTest.SQL,
                "data {\"eb_reportcatalog\":[{\"id\":1300,\"number\":\"RC1\",\"name\":\"Mine\",\"model\":1,\"parent\":0}],"
                        + "\"eb_reportquery\":[{\"id\":1401,\"number\":\"Q1\",\"name\":\"Sales query\",\"model\":1,\"creator\":7,\"reportcatalog\":1300,\"templatetype\":\"1\",\"dataset\":1250,"
                        + "\"data\":" + JSON.toJSONString(ReportPreparationListPluginTest.template()) + "}]}",
                "cubedata M1 {\"dims\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"Metric\"],"
                        + "\"cells\":[[\"E1\",\"A1\",\"FY2026\",\"V1\",\"Budget\",\"Money\",12000]]}",
                "user 7", "open eb_reportqueryprocess {\"modelid\": 1}", "tab tabap tab_myinterest", "tree treeviewap 1401", "view eb_reportqueryprocess"}) {
            runner.step(step);
        }
        runner.takeOutput();
        String refreshed = refreshFromTheDesigner(TemplateModelJSONUtil.toJSONString(template));
        // nothing chosen: shown in the page's unit, yuan, not the template's tens
        assertTrue(lastValues(refreshed).startsWith("[[{r=1, v=12000, c=1}]]"), refreshed);
        // the page opened again, thousands and empty rows hidden chosen before the designer's first refresh
        for (String step : new String[]{"close", "open eb_reportqueryprocess {\"modelid\": 1}", "tab tabap tab_myinterest", "tree treeviewap 1401",
                "view eb_reportqueryprocess", "item tbmain btn_unit3", "item tbmain btn_hideemptyrow"}) {
            runner.step(step);
        }
        String chosen = runner.takeOutput();
        assertTrue(!chosen.contains("error:"), chosen);
        refreshed = refreshFromTheDesigner(TemplateModelJSONUtil.toJSONString(template));
        // shown in the unit chosen, not the template's tens
        assertTrue(lastValues(refreshed).startsWith("[[{r=1, v=12, c=1}]]"), refreshed);
        runner.step("item tbmain btn_unit0");
        String unit = runner.takeOutput();
        assertTrue(unit.contains("report.updateCellValue[[{r=1, v=12000, c=1}]]"), unit);
        refreshed = refreshFromTheDesigner(TemplateModelJSONUtil.toJSONString(template));
        assertTrue(lastValues(refreshed).startsWith("[[{r=1, v=12000, c=1}]]"), refreshed);
        // members shown by number and name
        runner.step("item tbmain show_dimnamenumber");
        String numbers = runner.takeOutput();
        assertTrue(numbers.contains("report.updateCellValue2[[[0,1]=Money:Money, [1,0]=Sales:A1]]"), numbers);
    }

    /** What the designer (not in the project) does on its refresh: it sends the report's template back to the page. */
    private static String refreshFromTheDesigner(String template) {
        for (IFormPlugin plugin : FormView.find("eb_reportqueryprocess").plugins()) {
            if (plugin instanceof MainPage) {
                ((MainPage) plugin).dealMsg(new CommandParam("eb_rptquerydesigner", "eb_reportqueryprocess", "dimdesigner",
                        new Object[]{"1401", "refreshReport", template}));
            }
        }
        FormView.flush();
        return String.join("\n", FormView.takeLog());
    }

    private static String lastValues(String log) {
        return log.substring(log.lastIndexOf("report.updateCellValue[") + "report.updateCellValue".length());
    }
}
