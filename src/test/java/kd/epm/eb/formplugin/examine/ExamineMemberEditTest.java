/*
 * Drives the member dialog in two ways. The first test opens it through FormView with a hand-built
 * FormConfig, to inspect the fields it adds at run time. The second runs a HostRunner command
 * script that opens it in edit mode, clears the account field and presses OK. Dimensions always
 * reach the plugin as a Base64 serialized DynamicInfoCollection under dimInfos. The edited factor
 * also passes its members under dimMembInfo.
 */
package kd.epm.eb.formplugin.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.data.HostData;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;
import kd.epm.eb.common.model.DynamicInfoCollection;

import org.junit.jupiter.api.Test;

/**
 * The check-member dialog (ExamineMemberEditPlugin) builds its member fields at run time: a new factor
 * gets the account and metric fields only, each an F7 limited to its dimension's members, as items
 * of the flex panel; an edited factor whose account is emptied is not returned.
 */
public class ExamineMemberEditTest {

    @Test
    public void aNewFactorGetsAccountAndMetricFields() {
        HostData.reset();
        FormView.reset();
        HostData.loadJsonText("{\"epm_model\": [{\"id\": 1, \"number\": \"M1\"}],"
                + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}]}");
        // Columns are id, name, number, lowNumber and membermodel. Entity, Account and Metric are
        // all given, yet only the account and metric keys are expected as fields, so Entity gets
        // no field for a new factor.
        DynamicInfoCollection dims = new DynamicInfoCollection("dims", "id", "name", "number", "lowNumber", "membermodel");
        dims.addInfo("11", "Entity", "Entity", "entity", "epm_entitymembertree");
        dims.addInfo("12", "Account", "Account", "account", "epm_accountmembertree");
        dims.addInfo("20", "Metric", "Metric", "metric", "epm_metricmembertree");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_examinememberedit");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_examinememberedit");
        // The flex panel is declared as a Container so the fields added at run time can be read
        // back as its items.
        config.getControlTypes().put("flexpanelap", "Container");
        config.getControlTypes().put("toolbarap", "Control");
        parameter.setFormConfig(config);
        parameter.setCustomParam("model", 1L);
        parameter.setCustomParam("dimInfos", SerializationUtils.serializeToBase64(dims));
        parameter.addCustPlugin(ExamineMemberEditPlugin.class.getName());
        FormView page = FormView.show(parameter, null);

        List<String> items = ((Container) page.getControl("flexpanelap")).getItems().stream().map(Control::getKey)
                .collect(Collectors.toList());
        // The expected order, account then metric, matches the row order of the collection,
        // Account before Metric.
        assertEquals("[account, metric]", items.toString());
        BasedataEdit account = page.getControl("account");
        // The field's reference is the membermodel column of the Account row,
        // epm_accountmembertree.
        assertEquals("epm_accountmembertree", page.getModel().getDataEntity().getDynamicObjectType().getReference("account"));
        // The filter text must contain 12, the Account dimension id, which is what limits the F7
        // to that dimension's members.
        assertTrue(account.getQFilter().toString().contains("12"), account.getQFilter().toString());
    }

    @Test
    public void anEditedFactorWithoutItsAccountIsRefused() {
        // Nothing is reset or loaded into HostData here; the script's data command supplies the
        // rows the dialog reads.
        DynamicInfoCollection dims = new DynamicInfoCollection("dims", "id", "name", "number", "lowNumber", "membermodel");
        dims.addInfo("11", "Entity", "Entity", "entity", "epm_entitymembertree");
        dims.addInfo("12", "Account", "Account", "account", "epm_accountmembertree");
        dims.addInfo("20", "Metric", "Metric", "metric", "epm_metricmembertree");
        // the factor Travel of the Store, as the check editor hands it to the dialog
        DynamicInfoCollection factor = new DynamicInfoCollection("factor", "id", "number", "name", "dimNum");
        factor.addInfo(121L, "A1", "Travel", "Account");
        factor.addInfo(111L, "E1", "Store", "Entity");
        // The commands run in order: log in as user 1, load the data, open the dialog with Status
        // EDIT, clear the account field, then press the toolbar's barok item.
        String out = HostRunner.run(Paths.get("."), "user 1", "data {\"epm_model\": [{\"id\": 1, \"number\": \"M1\"}],"
                        + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}],"
                        + " \"epm_dimension\": [{\"id\": 11, \"number\": \"Entity\", \"model\": 1}, {\"id\": 12, \"number\": \"Account\", \"model\": 1},"
                        + " {\"id\": 20, \"number\": \"Metric\", \"model\": 1}], \"eb_dataset\": [{\"id\": 60, \"number\": \"DS\", \"model\": 1}],"
                        + " \"epm_entitymembertree\": [{\"id\": 111, \"number\": \"E1\", \"name\": \"Store\", \"model\": 1, \"dimension\": 11}],"
                        + " \"epm_accountmembertree\": [{\"id\": 121, \"number\": \"A1\", \"name\": \"Travel\", \"model\": 1, \"dimension\": 12, \"dataset\": 60}]}",
                "open eb_examinememberedit {\"Status\": \"EDIT\", \"model\": 1, \"dimInfos\": \"" + SerializationUtils.serializeToBase64(dims)
                        + "\", \"dimMembInfo\": \"" + SerializationUtils.serializeToBase64(factor) + "\"}",
                "set account null", "item toolbarap barok");
        // Only the output from the barok command onward is checked, so text written while the
        // dialog opened cannot satisfy or spoil the asserts.
        String ok = out.substring(out.indexOf("> item toolbarap barok"));
        // Pressing OK with no account must show the tip, return no data and raise no error.
        assertTrue(ok.contains("tip: 请先选择科目") && !ok.contains("return data") && !ok.contains("error"), out);
    }
}
