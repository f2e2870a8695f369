/*
 * Runs CommitCommandEB's "commitall" command on a query page and checks the FormView log it
 * produces. The page is built from the eb_reportqueryprocess form configuration with its plug-in
 * list cleared. commit resets host data and views and seeds one model and one entity. It then
 * fills the page's header fields and page cache with a single selected template whose reportstatus
 * is the argument, and runs the command through an anonymous plug-in bound to the page. The two
 * tests differ only in that status.
 */
package kd.epm.eb.formplugin.approveBill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.data.HostData;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.junit.jupiter.api.Test;

/**
 * Submitting reports from the budget template list (key "commitall"): a report already submitted
 * is refused with its name; otherwise the dimension range of the submission is asked for.
 */
public class CommitCommandEBTest {

    /**
     * The status is spliced unescaped into the selectTemplates JSON, so it must not contain a
     * quote; the resets come first so data and log lines from an earlier test cannot leak in.
     */
    private static String commit(String status) {
        HostData.reset();
        FormView.reset();
        HostData.loadJsonText("{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"epm_entitymembertree\":[{\"id\":101,\"number\":\"E1\",\"name\":\"Org 1\",\"model\":1}]}");
        Map<String, Object> params = new HashMap<>();
        params.put("formId", "eb_reportqueryprocess");
        FormShowParameter host = FormShowParameter.createFormShowParameter(params);
        // the query page's spread without its own plug-in
        host.setFormConfig(FormMetadataCache.getFormConfig("eb_reportqueryprocess"));
        host.getFormConfig().getPlugins().clear();
        FormView page = FormView.show(host, null);
        // Each of the five header fields gets the same loaded entity member 101, so none of them
        // is empty when the command reads the page.
        for (String field : new String[]{"year", "period", "scenario", "currency", "version"}) {
            page.getModel().setValue(field, BusinessDataServiceHelper.loadSingle(101L, "epm_entitymembertree"));
        }
        // "1" matches the id of the single seeded epm_model row.
        page.getPageCache().put("KEY_MODEL_ID", "1");
        page.getPageCache().put("selectTemplates", "[{\"template.id\":900,\"template.name\":\"Sales plan\",\"report.id\":7,"
                + "\"entity.id\":101,\"reportstatus\":\"" + status + "\"}]");
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(page);
        // Drains the log so the returned text holds only what the command and the flush produce.
        FormView.takeLog();
        new CommitCommandEB("commitall", plugin).execute(plugin);
        // Flushing before the log is taken brings the view's output from the command into the
        // returned text.
        FormView.flush();
        return String.join("\n", FormView.takeLog());
    }

    @Test
    public void submittedReportIsRefused() {
        // With status "3" the log must name the template "Sales plan" and must not show the
        // dimension-range form eb_dimrangeselect.
        String log = commit("3");
        assertTrue(log.contains("Sales plan") && !log.contains("eb_dimrangeselect"), log);
    }

    @Test
    public void unsubmittedReportAsksForTheDimensionRange() {
        // With status "7" the command goes on to open eb_dimrangeselect.
        String log = commit("7");
        assertTrue(log.contains("eb_dimrangeselect"), log);
    }
}
