/*
 * Checks the run list in two ways. The first test loads one run directly and reads the grid. It
 * then presses delete twice: first with no row selected, then with row 0 selected and the confirm
 * box answered OK, and checks the grid and the stored rows. The second test runs a HostRunner
 * script that opens the list from the bgmd application's eb_examine list. It opens the model
 * lookup, picks model 2 and checks the output for the lookup rows and the reloaded grid.
 */
package kd.epm.eb.formplugin.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import kd.bos.data.HostData;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;

import org.junit.jupiter.api.Test;

/**
 * The list of check runs (ExamineReportListPlugin): one row per run of the model, with its report's
 * template, result and source; deleting the selected run, once confirmed, removes its checks and
 * result; deleting with nothing selected only tells so.
 */
public class ExamineReportListTest {

    @Test
    public void listsTheRunsAndDeletesTheSelectedOne() {
        HostData.reset();
        FormView.reset();
        // Run 400 points to result 300 and to creator 1. The result is stored as a JSON string,
        // and the examineName of its first results entry is what the list shows as the check
        // source.
        HostData.loadJsonText("{\"epm_model\": [{\"id\": 1, \"number\": \"M1\"}],"
                + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}],"
                + " \"bos_user\": [{\"id\": 1, \"name\": \"Ann\"}],"
                + " \"eb_examineresult\": [{\"id\": 300, \"result\": \"{\\\"source\\\":\\\"3\\\",\\\"verify\\\":false,"
                + "\\\"results\\\":[{\\\"examineName\\\":\\\"Balance check\\\"}]}\"}],"
                + " \"eb_examinecheck\": [{\"id\": 400, \"model\": 1, \"result\": 300, \"report\": \"500\", \"creater\": 1,"
                + " \"createdate\": \"2026-03-10 08:00:00\"}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_examinereportlist");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_examinereportlist");
        config.getControlTypes().put("toolbarap", "Control");
        config.getControlTypes().put("entryentity", "EntryGrid");
        config.getEntryFields().put("entryentity", Arrays.asList("resultid", "code", "createdate", "creatername", "result",
                "triggerevent", "checksource", "checksourcecode", "reportid"));
        parameter.setFormConfig(config);
        parameter.setCustomParam("modelId", 1L);
        parameter.addCustPlugin(ExamineReportListPlugin.class.getName());
        FormView page = FormView.show(parameter, null);
        assertEquals(1, page.getModel().getEntryRowCount("entryentity"));
        assertEquals("Balance check", page.getModel().getValue("checksource", 0));
        // The creator name comes from the bos_user row whose id matches the run's creater value 1.
        assertEquals("Ann", page.getModel().getValue("creatername", 0));
        // the check-source link opens the report process by this id
        assertEquals("500", page.getModel().getValue("reportid", 0));

        FormView.takeLog();
        // With no row selected, delete only shows the tip and opens no confirm box.
        page.getControl("toolbarap").itemClick("btn_delete", "btn_delete");
        assertTrue(String.join("\n", FormView.takeLog()).contains("请选中要删除的记录。"));

        ((EntryGrid) page.getControl("entryentity")).userSelectRows(new int[] {0});
        // With row 0 selected, delete asks for confirmation first, and the removal below follows
        // the OK answer.
        page.getControl("toolbarap").itemClick("btn_delete", "btn_delete");
        // the OK button of the OK/Cancel box
        page.answerConfirm(MessageBoxResult.OK);
        // Confirming removes both run 400 and its result 300, and the grid empties as well.
        assertEquals("[]", HostData.dump("eb_examinecheck"));
        assertEquals("[]", HostData.dump("eb_examineresult"));
        assertEquals(0, page.getModel().getEntryRowCount("entryentity"));
    }

    /**
     * Opened from a page of the application bgmd, the model field's lookup lists that application's models
     * alone; the model picked there lists its own runs.
     */
    @Test
    public void theModelLookupListsTheApplicationsModelsAndReloadsTheList() {
        // Models 1 and 2 have reporttype 4 and model manager rows, while model 3 has reporttype 1.
        // The only run belongs to model 2, but the list opens on modelId 1, so that run shows only
        // after the model is changed.
        String out = HostRunner.run(Path.of("."), "data {\"epm_model\": [{\"id\": 1, \"number\": \"M1\", \"reporttype\": \"4\"},"
                + " {\"id\": 2, \"number\": \"M2\", \"reporttype\": \"4\"}, {\"id\": 3, \"number\": \"M3\", \"reporttype\": \"1\"}],"
                + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}, {\"id\": 6, \"model\": 2, \"user\": 1, \"isroot\": true}],"
                + " \"eb_examineresult\": [{\"id\": 300, \"result\": \"{\\\"source\\\":\\\"3\\\",\\\"verify\\\":false,"
                + "\\\"results\\\":[{\\\"examineName\\\":\\\"Balance check\\\"}]}\"}],"
                + " \"eb_examinecheck\": [{\"id\": 400, \"model\": 2, \"result\": 300, \"report\": \"500\", \"creater\": 1,"
                + " \"createdate\": \"2026-03-10 08:00:00\"}]}",
                "list eb_examine {\"appId\": \"bgmd\"}", "open eb_examinereportlist {\"appId\": \"bgmd\", \"parentPageId\": \"page1\", \"modelId\": \"1\"}",
                "f7 model", "select billlistap 2", "ok");
        // The lookup's output lies between the f7 command and the select command; it must list two
        // rows, M1 and M2, leaving M3 out.
        String lookup = out.substring(out.indexOf("> f7 model"), out.indexOf("> select"));
        assertTrue(lookup.contains("billlistap: 2 row(s)") && lookup.contains("number=M1") && lookup.contains("number=M2"), out);
        // After OK, the model field must read 2, and the grid is reloaded with the one run of
        // model 2, whose result is 300.
        String picked = out.substring(out.indexOf("> ok"));
        assertTrue(picked.contains("[eb_examinereportlist] model = 2\n") && picked.contains("update entryentity: 1 row(s)")
                && picked.contains("resultid=300,") && picked.contains("checksource=Balance check"), out);
    }
}
