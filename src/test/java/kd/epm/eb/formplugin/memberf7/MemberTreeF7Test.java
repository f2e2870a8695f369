/*
 * Shows the member tree page directly through FormView, using a hand-built form config and an F7
 * parameter for the Account dimension of model 1. It then checks the tree nodes written to the log
 * and the parameter read back from the page cache.
 */
package kd.epm.eb.formplugin.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;

import kd.bos.data.HostData;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.MemberTreeF7;

import org.junit.jupiter.api.Test;

/**
 * The member picker's tree page (MemberTreeF7): it reads the F7 parameter its opener passed and shows
 * the dimension's non-leaf members as a tree; the parameter stays in its page cache for later
 * requests.
 */
public class MemberTreeF7Test {

    @Test
    public void showsTheTreeOfTheDimensionItWasOpenedFor() throws Exception {
        HostData.reset();
        FormView.reset();
        // The account members, including node 1200 with number A0, come from the
        // control-model.json test resource.
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        ModelCacheContext.remove();
        MemberF7Parameter param = new MemberF7Parameter();
        param.setModelId(1L);
        param.setDimensionId(12L);
        param.setDimensionNumber("Account");
        param.setDimensionName("Account");
        param.setEntityNumber("epm_accountmembertree");
        param.setVerifyPermission(false);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_membertreef7");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_membertreef7");
        config.getControlTypes().put("lefttree", "TreeView");
        parameter.setFormConfig(config);
        parameter.setCustomParam("Member_F7_Param", JSON.toJSONString(param));
        parameter.addCustPlugin(MemberTreeF7.class.getName());
        // Drains earlier log lines so that the assertion sees only what showing the page writes.
        FormView.takeLog();
        FormView page = FormView.show(parameter, null);
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("lefttree: nodes 1200 A0"), log);
        // Parsing the cached JSON back into MemberF7Parameter shows that the dimension number set
        // above is still there.
        MemberF7Parameter cached = JSON.parseObject(page.getPageCache().get("Member_F7_Param"), MemberF7Parameter.class);
        assertEquals("Account", cached.getDimensionNumber());
    }
}
