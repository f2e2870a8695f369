package kd.epm.eb.formplugin.report.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.runner.HostRunner;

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
}
