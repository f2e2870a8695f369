/*
 * Builds an eb_analyzereport view in memory with two entries. varsetentity holds the variables to
 * choose from, and varselentity holds the chosen ones with the key of their mark. One variable row
 * is made current, and the utility calls act through a WebOffice control bound to that view. After
 * a flush, the view's action log shows what reached the document.
 */
package kd.epm.eb.business.analyzeReport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.WebOffice;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.analyzeReport.service.AnalyzeRptWebOfficeUtil;

/**
 * Analyze-report variable bookmarks: a chosen variable is listed first among the selected ones and
 * marked in the document as 【name】 under a fresh key; the selected row locates and deletes its
 * mark, and locating with nothing selected does nothing.
 */
public class AnalyzeRptWebOfficeUtilTest {

    @Test
    public void selectLocateAndDeleteAVariableMark() {
        HostData.reset();
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_analyzereport");
        // The entry fields are declared on the config before the view is shown, and the selected
        // entry adds varselkey to hold the mark's key.
        config.getEntryFields().put("varsetentity", Arrays.asList("varid", "varname", "varnumber", "vartypenumber", "vartype"));
        config.getEntryFields().put("varselentity", Arrays.asList("varidsel", "varnamesel", "varnumbersel", "vartypenumbersel", "vartypesel", "varselkey"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_analyzereport");
        parameter.setFormConfig(config);
        FormView view = FormView.show(parameter, null);
        view.getModel().batchCreateNewEntryRow("varsetentity", 1);
        view.getModel().setValue("varid", 5L, 0);
        view.getModel().setValue("varname", "Sales", 0);
        view.getModel().setValue("varnumber", "V_SALES", 0);
        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex("varsetentity", 0);
        WebOffice office = new WebOffice();
        office.setKey("weboffice");
        office.setView(view);
        // Drops what showing the view logged, so only the calls below are counted.
        FormView.takeLog();

        // Locate and delete first run with no selected row; the single counts checked at the end
        // prove that these calls logged nothing.
        AnalyzeRptWebOfficeUtil.locationField(view, office);
        AnalyzeRptWebOfficeUtil.delectField(view, office);
        AnalyzeRptWebOfficeUtil.selectField(view, office);
        // selectField has filled row 0 of varselentity, including the generated key read here.
        String key = (String) view.getModel().getValue("varselkey", 0);
        assertEquals("Sales", view.getModel().getValue("varnamesel", 0));
        assertTrue(key.startsWith("eb_"), key);
        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex("varselentity", 0);
        AnalyzeRptWebOfficeUtil.locationField(view, office);
        AnalyzeRptWebOfficeUtil.delectField(view, office);
        // The actions are only read from the log after this flush.
        FormView.flush();
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("【Sales】") && log.contains("locate mark " + key) && log.contains("delete marks [" + key + "]"), log);
        // Exactly one locate and one delete are logged, both from this second round.
        assertEquals(1, log.split("locate mark").length - 1, log);
        assertEquals(1, log.split("delete marks").length - 1, log);
        // Deleting the mark also removes the selected row, leaving the entry empty.
        assertEquals(0, view.getModel().getEntryRowCount("varselentity"));
    }
}
