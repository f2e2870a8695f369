/*
 * Opens the picker's selected-members page directly through FormView, using a hand-built form
 * config and an F7 parameter that names two chosen accounts. It then calls the page's remove
 * handler itself and reads the page cache.
 */
package kd.epm.eb.formplugin.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;

import com.alibaba.fastjson.JSON;

import kd.bos.data.HostData;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7;

import org.junit.jupiter.api.Test;

/**
 * The picker's "selected" side (MemberSelectedF7): the members its opener had chosen are listed;
 * removing one keeps the others chosen.
 */
public class MemberSelectedF7Test {

    @Test
    public void listsTheChosenMembersAndRemovesOne() throws Exception {
        HostData.reset();
        FormView.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        ModelCacheContext.remove();
        MemberF7Parameter param = new MemberF7Parameter();
        param.setModelId(1L);
        param.setDimensionId(12L);
        param.setDimensionNumber("Account");
        param.setEntityNumber("epm_accountmembertree");
        param.setMultiSelect(true);
        // The LinkedHashSet keeps 1201 before 1202, the order the log line below expects.
        param.setSelectIds(new LinkedHashSet<>(Arrays.asList(1201L, 1202L)));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_memberselectedf7");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_memberselectedf7");
        // Registering the control types lets the page build rightselect as a selected list and
        // billlistap as a bill list.
        config.getControlTypes().put("rightselect", "F7SelectedList");
        config.getControlTypes().put("billlistap", "BillList");
        parameter.setFormConfig(config);
        parameter.setCustomParam("Member_F7_Param", JSON.toJSONString(param));
        parameter.addCustPlugin(MemberSelectedF7.class.getName());
        // Drains earlier log lines so that only what showing the page writes is joined below.
        FormView.takeLog();
        FormView page = FormView.show(parameter, null);
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("rightselect: add items 1201 1202"), log);

        ((MemberSelectedF7) page.plugins().get(0)).RemoveClick(new F7SelectedListRemoveEvent(page.getControl("rightselect"), "1201"));
        String selected = page.getPageCache().get("f7_selected_members");
        assertTrue(selected.contains("1202") && !selected.contains("1201"), selected);
        // The cache holds a JSON object; of the two members one is left, so it has exactly one
        // key.
        assertEquals(1, JSON.parseObject(selected).size());
    }
}
