package kd.epm.eb.formplugin.analysereport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

import org.junit.jupiter.api.Test;

/**
 * The analysis-report template dialog (AnalyseReportTemplateEditPlugin): OK returns the template to
 * the opener and closes, also with its name (a text field reads "") or its business model left
 * empty; a number in a wrong form, or one the model already has, is refused.
 */
public class AnalyseReportTemplateEditTest {

    private static String confirm(String number, Long bizModel) {
        HostData.reset();
        FormView.reset();
        HostRunner.run(Paths.get("."), "data {\"epm_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model one\"}],"
                + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 1, \"number\": \"BM1\", \"name\": \"Annual\"}],"
                + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}],"
                + " \"eb_analysereporttemplate\": [{\"id\": 90, \"model\": 1, \"number\": \"T01\", \"name\": \"Monthly\"}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_analysereporttemplate");
        parameter.setCustomParam("model", 1L);
        // the dialog as the form metadata gives it; the name is left empty
        FormView page = FormView.show(parameter, null);
        page.getModel().setValue("number", number);
        page.getModel().setValue("description", "by quarter");
        page.getModel().setValue("status", true);
        page.getModel().setValue("bizmodel", bizModel);
        FormView.takeLog();
        page.getControl("toolbarap").itemClick("btn_ok", "btn_ok");
        return String.join("\n", FormView.takeLog());
    }

    @Test
    public void okReturnsTheTemplateAndCloses() {
        String log = confirm("T02", 70L);
        assertTrue(log.contains("return data") && log.contains("close"), log);
    }

    @Test
    public void okReturnsTheTemplateWithoutABusinessModel() {
        String log = confirm("T03", null);
        assertTrue(log.contains("return data") && log.contains("close"), log);
    }

    @Test
    public void refusesABadOrTakenNumber() {
        String bad = confirm("T..2", 70L);
        assertTrue(bad.contains("编码只能存在字母、数字和小数点"), bad);
        String taken = confirm("T01", 70L);
        assertTrue(taken.contains("编码在该体系下已经存在") && !taken.contains("close"), taken);
    }
}
