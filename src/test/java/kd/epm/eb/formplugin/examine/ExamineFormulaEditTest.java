/*
 * Opens the factor editor with two serialized factors, then checks the card grid and the dimension
 * grid. It saves, decodes the returned factors and checks the member chosen in the grid. The
 * form's control types and grid columns are built by hand in a FormConfig. The model id and the
 * factors are passed as custom parameters, and the plugin is attached by class name. After the
 * save, the same page is changed again, so the final asserts run on the state the save left
 * behind.
 */
package kd.epm.eb.formplugin.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bos.data.HostData;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

import org.junit.jupiter.api.Test;

/**
 * The check-formula factor editor (ExamineFormulaEditPlugin): one card per factor, the first card's
 * dimensions in the grid; saving returns the factors with the members chosen in the grid.
 */
public class ExamineFormulaEditTest {

    @Test
    public void cardsAndTheChosenMemberComeBack() {
        // Both resets clear shared host data and form state, so rows or log lines from an earlier
        // test cannot leak in; the JSON is loaded only after them.
        HostData.reset();
        FormView.reset();
        HostData.loadJsonText("{\"epm_model\": [{\"id\": 1, \"number\": \"M1\"}],"
                + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}],"
                + " \"epm_dimension\": [{\"id\": 11, \"model\": 1, \"number\": \"Entity\", \"name\": \"Entity\"},"
                + " {\"id\": 12, \"model\": 1, \"number\": \"Project\", \"name\": \"Project\"}]}");
        // Travel carries one dimension, Entity with id 11, with no member set on it; as the first
        // card, its dimensions are the ones that fill the grid.
        ExamineFormualEditEntity.Dimension entity = new ExamineFormualEditEntity.Dimension();
        entity.setId(11L);
        entity.setNumber("Entity");
        entity.setName("Entity");
        List<ExamineFormualEditEntity.Dimension> dims = new LinkedList<>(Arrays.asList(entity));
        ExamineFormualEditEntity travel = new ExamineFormualEditEntity("A", 1201L, 1L, 70L, 60L, dims, false);
        travel.setAccountName("Travel");
        travel.setAccountNumber("A1");
        // Fees has no dimensions and true as its last argument, where Travel has one dimension and
        // false; the state texts asserted below differ between the two rows.
        ExamineFormualEditEntity fees = new ExamineFormualEditEntity("B", 1202L, 1L, 70L, 60L, new LinkedList<>(), true);
        fees.setAccountName("Fees");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_examineformulaedit");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_examineformulaedit");
        // Each key the plugin uses gets a control type here, and the entry-field lists below name
        // the columns each entry grid holds.
        for (String key : new String[]{"btn_save", "dimensionmember", "btn_add", "btn_rem"}) {
            config.getControlTypes().put(key, "Button");
        }
        config.getControlTypes().put("dimension", "BasedataEdit");
        config.getControlTypes().put("entity", "EntryGrid");
        config.getControlTypes().put("entryentity", "EntryGrid");
        config.getEntryFields().put("entryentity", Arrays.asList("acctext", "statetext", "accountnumber"));
        config.getEntryFields().put("entity", Arrays.asList("dimension", "dimensionmember", "dimensionid"));
        parameter.setFormConfig(config);
        parameter.setCustomParam("model", 1L);
        // The factors go in as one Base64 string of a serialized LinkedList, the same encoding the
        // return data is decoded from after the save.
        parameter.setCustomParam("formuladimedit", SerializationUtils.serializeToBase64(new LinkedList<>(Arrays.asList(travel, fees))));
        parameter.addCustPlugin(ExamineFormulaEditPlugin.class.getName());
        FormView page = FormView.show(parameter, null);
        assertEquals(2, page.getModel().getEntryRowCount("entryentity"));
        // Row 0 is Travel and row 1 is Fees, in the order of the list passed in.
        assertEquals("待补充", page.getModel().getValue("statetext", 0));
        assertEquals("已完成", page.getModel().getValue("statetext", 1));
        // Only the first card's single dimension, Entity, appears in the dimension grid.
        assertEquals(1, page.getModel().getEntryRowCount("entity"));

        page.getModel().setValue("dimensionmember", "East 1", 0);
        // The id field packs the member id and number as id#number: 102#E11 is read back below as
        // id 102 and number E11.
        page.getModel().setValue("dimensionid", "102#E11", 0);
        // Drains the log, so the text read after the click holds only what the save wrote.
        FormView.takeLog();
        ((Control) page.getControl("btn_save")).click();
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("return data") && log.contains("close"), log);
        // The return data is again a Base64 serialized list; index 0 is Travel, and its first
        // dimension is Entity.
        List<ExamineFormualEditEntity> returned = SerializationUtils.deSerializeFromBase64(page.getReturnData().toString());
        ExamineFormualEditEntity.Member member = returned.get(0).getDimensions().get(0).getMember();
        assertEquals("E11", member.getNumber());
        assertEquals(102L, member.getId());

        // another dimension for the row drops the member chosen for the old one
        page.getModel().setValue("dimension", 12L, 0);
        // Changing the row's dimension to 12 clears both member fields to empty strings, not null.
        assertEquals("", page.getModel().getValue("dimensionmember", 0));
        assertEquals("", page.getModel().getValue("dimensionid", 0));
    }
}
