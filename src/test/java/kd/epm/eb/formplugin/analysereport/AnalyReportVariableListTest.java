/*
 * Opens the analysis-report variable list with AnalyReportVariableListPlugin for model 1 and
 * checks its type tree and its variable grid. Opening the form logs the three variable type nodes
 * and leaves the grid empty. A tree click on the condition type then fills the grid with the judge
 * conditions of the form's business model.
 */
package kd.epm.eb.formplugin.analysereport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;

import kd.bos.data.HostData;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;

import org.junit.jupiter.api.Test;

/**
 * The analysis-report variable list (AnalyReportVariableListPlugin): a new business model gets the
 * three variable types in its tree; clicking a type lists that type's variables of the business model.
 */
public class AnalyReportVariableListTest {

    @Test
    public void typeTreeAndTheVariablesOfAType() {
        HostData.reset();
        FormView.reset();
        // Model 1 has business model 70 and root manager user 1. Of its two judge conditions, J01
        // belongs to business model 70 and J02 to 71.
        HostRunner.run(Paths.get("."), "data {\"epm_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model one\"}],"
                + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 1, \"number\": \"BM1\", \"name\": \"Annual\"}],"
                + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}],"
                + " \"eb_judgecondition\": [{\"id\": 90, \"model\": 1, \"bizmodel\": 70, \"number\": \"J01\", \"name\": \"Over\"},"
                + " {\"id\": 91, \"model\": 1, \"bizmodel\": 71, \"number\": \"J02\", \"name\": \"Other model\"}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_analysevariablelist");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_analysevariablelist");
        // Only the controls declared here resolve for the plugin: the tree, the toolbar, the
        // business-model field and the grid with its seven entry fields.
        config.getControlTypes().put("treeview", "TreeView");
        config.getControlTypes().put("toolbarap", "Control");
        config.getControlTypes().put("bizmodel", "BasedataEdit");
        config.getControlTypes().put("entryentity", "EntryGrid");
        config.getEntryFields().put("entryentity", Arrays.asList("number", "name", "description", "modifier", "modifydate", "varid", "vartype"));
        parameter.setFormConfig(config);
        // The model is passed as a custom parameter, which is where the plugin reads it.
        parameter.setCustomParam("model", 1L);
        parameter.addCustPlugin(AnalyReportVariableListPlugin.class.getName());
        // Draining the log before show means the tree nodes checked below come from the opening
        // alone.
        FormView.takeLog();
        FormView page = FormView.show(parameter, null);
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("v_parameter") && log.contains("v_condition") && log.contains("v_combination"), log);
        // The grid stays empty until a type node is clicked.
        assertEquals(0, page.getModel().getEntryRowCount("entryentity"));

        ((TreeView) page.getControl("treeview")).treeNodeClick("root", "v_condition");
        // Only one row appears because J02 belongs to business model 71, so the grid holds only
        // J01.
        assertEquals(1, page.getModel().getEntryRowCount("entryentity"));
        assertEquals("J01", page.getModel().getValue("number", 0));
    }
}
