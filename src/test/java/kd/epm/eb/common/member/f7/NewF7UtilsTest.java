/*
 * Drives the member F7 end to end on ModelCacheTest's model. A page carrying EntityPickerPlugin is
 * shown, and clicking its "allotedorg" field reaches beforeF7Select, which calls switchDimNewF7.
 * That opens eb_memberf7 as a list view with the F7 parameter as JSON. Selecting row 102 and
 * returning it puts that member into the field. A second test calls NewF7Utils.returnData directly
 * on chosen row data and checks the Member objects and the ListSelectedRow data it builds.
 */
package kd.epm.eb.common.member.f7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheTest;
import kd.epm.eb.common.model.Member;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A plug-in's member F7 field opens the member picker (eb_memberf7) through NewF7Utils, and the
 * member chosen there comes back into the field.
 */
public class NewF7UtilsTest {

    /** A form plug-in whose "allotedorg" field picks Entity members of model 9001, as EbMembPerm does it. */
    public static class EntityPickerPlugin extends AbstractFormPlugin implements EbMembPerm, BeforeF7SelectListener {
        @Override
        public void registerListener(EventObject e) {
            // Registering this plug-in on the field is what routes the F7 click to beforeF7Select.
            BasedataEdit field = getView().getControl("allotedorg");
            field.addBeforeF7SelectListener(this);
        }

        @Override
        public void beforeF7Select(BeforeF7SelectEvent evt) {
            // switchDimNewF7 comes from EbMembPerm; the dimension Entity returned below shows up
            // in the picker's parameter JSON.
            switchDimNewF7(evt);
        }

        @Override
        public String getCurrentDimNumber(String controlKey) {
            // Every control key maps to Entity here.
            return "Entity";
        }

        @Override
        public Long getModelId() {
            // 9001 is the model id in ModelCacheTest.MODEL.
            return 9001L;
        }
    }

    @BeforeEach
    public void loadModel() {
        HostData.reset();
        FormView.reset();
        HostData.loadJsonText(ModelCacheTest.MODEL);
        // The cached model is dropped so that a cache from an earlier test on other rows is not
        // reused.
        ModelCacheContext.remove();
    }

    @Test
    public void f7FieldOpensThePickerAndTakesTheChosenMember() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_ocntrolrule_allotorg");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_ocntrolrule_allotorg");
        // The control type map makes the view create allotedorg as a BasedataEdit, which the cast
        // below relies on.
        config.getControlTypes().put("allotedorg", "BasedataEdit");
        parameter.setFormConfig(config);
        parameter.addCustPlugin(EntityPickerPlugin.class.getName());
        FormView page = FormView.show(parameter, null);

        ((BasedataEdit) page.getControl("allotedorg")).f7Click(-1);
        // Flushing opens the picker queued by the click, so current() then returns it.
        FormView.flush();

        ListView picker = (ListView) FormView.current();
        assertEquals("eb_memberf7", picker.getFormShowParameter().getFormId());
        // The F7 parameter travels as a JSON string under the custom parameter Member_F7_Param.
        String f7Json = (String) picker.getFormShowParameter().getCustomParam("Member_F7_Param");
        assertTrue(f7Json.contains("\"dimensionNumber\":\"Entity\""), f7Json);
        // 102 is E11's id in MODEL.
        picker.getBillList().selectRowsByPk(102L);
        picker.returnSelection();
        FormView.flush();
        Object chosen = page.getModel().getValue("allotedorg");
        // The field value may be a DynamicObject or the raw id; either way its id must be 102.
        assertEquals(102L, chosen instanceof DynamicObject ? ((DynamicObject) chosen).getLong("id") : chosen);
    }

    @Test
    public void returnDataMakesMembersOfTheChosenRows() {
        // The parameter is for model 9001 and dimension 11, which is Entity.
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(9001L, 11L);
        // Rows are keyed by id, and each list holds id, number, name and a range code, here 90, as
        // the asserts below read them back.
        Map<String, List<String>> chosen = Collections.singletonMap("102", Arrays.asList("102", "E11", "East 1", "90"));
        @SuppressWarnings("unchecked")
        List<Member> members = (List<Member>) NewF7Utils.returnData(f7Param, chosen);
        assertEquals("E11", members.get(0).getNumber());
        assertEquals(90, members.get(0).getRange());
        assertEquals(Long.valueOf(102L), members.get(0).getId());

        MemberF7Parameter rowParam = NewF7Utils.singleF7(9001L, 11L);
        // Naming ListSelectedRow as the return class makes returnData build a
        // ListSelectedRowCollection instead.
        rowParam.setReturnClassName(ListSelectedRow.class.getName());
        ListSelectedRowCollection rows = (ListSelectedRowCollection) NewF7Utils.returnData(rowParam, chosen);
        Map<String, Object> data = rows.get(0).getDataMap();
        // pid 101 is E1, the parent of E11; pid, longnumber and isleaf do not appear in the chosen
        // row, so they come from the loaded model.
        assertEquals(101L, data.get("pid"));
        assertEquals("Entity!E1!E11", data.get("longnumber"));
        assertEquals(true, data.get("isleaf"));
    }
}
