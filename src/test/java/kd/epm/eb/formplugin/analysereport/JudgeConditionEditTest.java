/*
 * Drives the judge-condition form in process through FormView, without the step runner. open()
 * seeds a model, a business model, a root manager and an existing condition J01, then shows the
 * form with the plugin and two prefilled rows. Each test sets a number, clears the shared FormView
 * log and invokes save, so the joined log it asserts on holds only that save's output.
 */
package kd.epm.eb.formplugin.analysereport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;

import kd.bos.data.HostData;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * The judge-condition variable (JudgeConditionEditPlugin): unticking "end" on a row makes the next
 * row join it with connector "|"; saving checks the number and returns the condition; a number
 * the business model already has is refused.
 */
public class JudgeConditionEditTest {

    /**
     * Both static stores are reset first so each test starts from the same seeded rows whatever
     * order the tests run in.
     */
    private static FormView open() {
        HostData.reset();
        FormView.reset();
        // Condition 90 is seeded with number J01 under business model 70, the same business model
        // the form is given below, so reusing J01 in a test hits an existing number.
        HostRunner.run(Paths.get("."), "data {\"epm_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model one\"}],"
                + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 1, \"number\": \"BM1\", \"name\": \"Annual\"}],"
                + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}],"
                + " \"eb_judgecondition\": [{\"id\": 90, \"model\": 1, \"bizmodel\": 70, \"number\": \"J01\", \"name\": \"Over\"}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_judgecondition");
        // The form config is built here: the control keys get their control kinds, and the entry
        // grid declares the seven columns the tests and the plugin read and write.
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_judgecondition");
        config.getControlTypes().put("advcontoolbarap", "Control");
        config.getControlTypes().put("source", "BasedataEdit");
        config.getControlTypes().put("compare", "BasedataEdit");
        config.getControlTypes().put("entryentity", "EntryGrid");
        config.getEntryFields().put("entryentity", Arrays.asList("connector", "source", "compare", "isend", "worddisplay",
                "warngraph", "numberdisplay"));
        parameter.setFormConfig(config);
        // The model and business model reach the plugin as loaded objects in custom params, and
        // their ids 1 and 70 match the seeded rows.
        parameter.setCustomParam("model", BusinessDataServiceHelper.loadSingle(1L, "epm_model"));
        parameter.setCustomParam("bizmodel", BusinessDataServiceHelper.loadSingle(70L, "eb_businessmodel"));
        parameter.addCustPlugin(JudgeConditionEditPlugin.class.getName());
        FormView page = FormView.show(parameter, null);
        // Two entry rows get sources 501 and 502, only row 1 is ticked as end, and the name is
        // filled so each test has only the number left to set.
        page.getModel().batchCreateNewEntryRow("entryentity", 2);
        page.getModel().setValue("source", 501L, 0);
        page.getModel().setValue("source", 502L, 1);
        page.getModel().setValue("isend", true, 1);
        page.getModel().setValue("name", "Below");
        return page;
    }

    @Test
    public void untickingEndJoinsTheNextRowAndSaveReturnsTheCondition() {
        FormView page = open();
        // Unticking end on row 0 is the change that must give row 1 the connector "|".
        page.getModel().setValue("isend", false, 0);
        assertEquals("|", page.getModel().getValue("connector", 1));
        page.getModel().setValue("number", "J02");
        // This call discards the log of opening and editing the form, so the assertion below sees
        // only what the save produced.
        FormView.takeLog();
        page.invokeOperation("save");
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("return data"), log);
        // saved, the page edits the saved condition: a second save does not refuse its own number
        page.invokeOperation("save");
        // Taking the log again reads only the second save's output.
        log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("return data"), log);
    }

    @Test
    public void refusesANumberTheBusinessModelHas() {
        FormView page = open();
        // J01 is the number of the seeded condition of the same business model.
        page.getModel().setValue("number", "J01");
        FormView.takeLog();
        page.invokeOperation("save");
        String log = String.join("\n", FormView.takeLog());
        // Both halves are checked, so a save that shows the message but still returns data to the
        // opener also fails.
        assertTrue(log.contains("该编码已经存在。") && !log.contains("return data"), log);
    }
}
