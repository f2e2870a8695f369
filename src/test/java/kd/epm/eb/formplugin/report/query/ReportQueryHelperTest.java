/*
 * Checks two static helpers of ReportQueryHelper against in-memory host data. Each test starts
 * from HostData.reset, so rows from one test never reach the other. The first walks a flat list of
 * catalog rows by parent id. The second saves and deletes per-user query schemes and counts what
 * eb_userqueryscheme holds afterwards.
 */
package kd.epm.eb.formplugin.report.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.spread.template.TemplateFactory;

/**
 * The rules the report query page rests on: the data sets of a catalog node are those of every
 * catalog under it, and the last query of a report is kept per user and dropped when the user
 * unfollows it.
 */
public class ReportQueryHelperTest {

    @Test
    public void catalogsUnderANodeAreCollectedAtEveryDepthButNotItsSiblings() {
        HostData.reset();
        // Catalogs 1, 2 and 3 form a chain, and 4 is a second root; starting from "1" the helper
        // must reach 3 through 2 and must not touch 4.
        HostData.loadJsonText("{\"eb_datasetcatalog\":[{\"id\":1,\"parent\":0,\"model\":9},{\"id\":2,\"parent\":1,\"model\":9},"
                + "{\"id\":3,\"parent\":2,\"model\":9},{\"id\":4,\"parent\":0,\"model\":9}]}");
        DynamicObjectCollection docs = QueryServiceHelper.query("eb_datasetcatalog", "id,parent", new QFilter[] {new QFilter("model", "=", 9L)});
        List<String> children = new ArrayList<>();
        ReportQueryHelper.getDataDimChilds("1", docs, children);
        // The ids come back as strings, and the list equality also fixes the order: the child 2
        // comes before the grandchild 3.
        assertEquals(List.of("2", "3"), children);
    }

    @Test
    public void lastQueryIsKeptOncePerUserAndUnfollowDropsOnlyTheUsers() {
        HostData.reset();
        ReportQueryHelper.SaveUserQueryScheme(1L, 9L, 5L, TemplateFactory.buildTemplateModel("2"));
        ReportQueryHelper.SaveUserQueryScheme(1L, 9L, 5L, TemplateFactory.buildTemplateModel("2"));
        ReportQueryHelper.SaveUserQueryScheme(2L, 9L, 5L, TemplateFactory.buildTemplateModel("2"));
        // Three saves with two of them identical leave two rows, so saving the same user, model
        // and report again does not add a second row.
        assertEquals(2, QueryServiceHelper.query("eb_userqueryscheme", "id", null).size());

        // With false, only user 1's row goes and user 2's stays.
        ReportQueryHelper.deleleUserQuerySchemeDy(1L, 9L, 5L, false);
        DynamicObjectCollection left = QueryServiceHelper.query("eb_userqueryscheme", "user", null);
        assertEquals(1, left.size());
        assertEquals(2L, left.get(0).getLong("user"));

        // With true, user 2's remaining row is removed too, although the call passes user 1.
        ReportQueryHelper.deleleUserQuerySchemeDy(1L, 9L, 5L, true);
        assertEquals(0, QueryServiceHelper.query("eb_userqueryscheme", "id", null).size());
    }
}
