/*
 * Drives the centralised control form through a scripted host runner and checks its text output
 * and table dumps. Each scenario resets the shared in-memory host data and loads the DATA fixture.
 * The two save scenarios go through saveAs, which opens setting 55 as a child of the list view, so
 * each save starts from the same fixture. The separator check skips the form and calls the
 * service's get and save directly.
 */
package kd.epm.eb.formplugin.centralized;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;
import kd.epm.eb.common.central.CentralizedServiceImpl;
import kd.epm.eb.common.central.ContralVO;
import kd.epm.eb.common.model.Member;

/** A centralised control setting opened from its list: saved again under a new number; a copy under a number in use is refused; a member named with the separator "@" is read back. */
class CentralControlAddVersion2Test {

    /**
     * Model 9001 has an Entity dimension with members 101 and 102 under root 100, and an Account
     * member 121. Setting 55, numbered C01, has one org row that ties entity 101 to West (102).
     * The account and the range are JSON stored inside JSON strings, so their inner quotes are
     * escaped twice.
     */
    private static final String DATA = "{\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"1\"}],"
            + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}],"
            + " \"epm_dimension\": [{\"id\": 11, \"number\": \"Entity\", \"name\": \"Entity\", \"membermodel\": \"epm_entitymembertree\", \"model\": 9001, \"dseq\": 1},"
            + " {\"id\": 12, \"number\": \"Account\", \"name\": \"Account\", \"membermodel\": \"epm_accountmembertree\", \"model\": 9001, \"dseq\": 2}],"
            + " \"epm_entitymembertree\": [{\"id\": 100, \"number\": \"Entity\", \"name\": \"Entity\", \"model\": 9001, \"dimension\": 11},"
            + " {\"id\": 101, \"number\": \"E1\", \"name\": \"East\", \"parent\": 100, \"model\": 9001, \"dimension\": 11},"
            + " {\"id\": 102, \"number\": \"E2\", \"name\": \"West\", \"parent\": 100, \"model\": 9001, \"dimension\": 11}],"
            + " \"epm_accountmembertree\": [{\"id\": 121, \"number\": \"A1\", \"name\": \"Cash\", \"model\": 9001, \"dimension\": 12}],"
            + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 9001, \"number\": \"BM\", \"name\": \"Business\"}],"
            + " \"eb_centralized_entity\": [{\"id\": 55, \"number\": \"C01\", \"model\": 9001, \"bussmodel\": 70, \"dimension\": 11, \"enable\": true,"
            + " \"account\": \"{\\\"id\\\":121,\\\"name\\\":\\\"Cash\\\",\\\"number\\\":\\\"A1\\\"}\","
            + " \"orgrange\": [{\"entity\": 101, \"dimensionrange\": \"{\\\"id\\\":102,\\\"name\\\":\\\"West\\\",\\\"number\\\":\\\"E2\\\"}\", \"entityrange\": \"\"}]}]}";

    /**
     * Resets HostData first because each call loads DATA again; without the reset, a second call
     * would start from the first call's saved rows. The list view is shown first and passed as
     * parent, and the first test expects the save message on eb_centrallist. The iscopy parameter
     * is added only when copy is true.
     */
    private static String saveAs(String number, boolean copy) {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        runner.step("user 1");
        runner.step("data " + DATA);
        Map<String, Object> params = new HashMap<>();
        params.put("formId", "eb_centrallist");
        FormView parent = FormView.show(FormShowParameter.createFormShowParameter(params), null);
        params.put("formId", "eb_centralcontrol");
        params.put("model", 9001L);
        params.put("id", 55L);
        if (copy) {
            params.put("iscopy", "true");
        }
        FormView.show(FormShowParameter.createFormShowParameter(params), parent);
        // Order matters here: the form must be the current view before set and click act on it,
        // and the dump comes last so it shows the table after the save.
        for (String step : new String[] {"view eb_centralcontrol", "set number " + number, "click btn_save", "dump eb_centralized_entity"}) {
            runner.step(step);
        }
        return runner.takeOutput();
    }

    @Test
    void savesTheSettingAndRefusesANumberInUse() {
        String saved = saveAs("C02", false);
        assertTrue(saved.contains("[eb_centrallist] success: 保存成功。") && saved.contains("[eb_centralcontrol] close"), saved);
        // Only the text after the last dump is searched, so an earlier echo of C02 cannot satisfy
        // the match. C02 must appear with id 55, which shows the save kept the row's id.
        String dump = saved.substring(saved.lastIndexOf("> dump"));
        assertTrue(dump.contains("\"id\":55") && dump.contains("\"number\":\"C02\"") && dump.contains("\"entity\":101") && dump.contains("West"), dump);

        // A copy given the number C01, already held by setting 55, must be refused. No "},{" in
        // the final dump means the table still holds a single row.
        String copied = saveAs("C01", true);
        assertTrue(copied.contains("tip: 编码C01已存在。"), copied);
        assertTrue(!copied.substring(copied.lastIndexOf("> dump")).contains("},{"), copied);
    }

    @Test
    void aMemberNamedWithTheSeparatorIsReadBack() {
        HostData.reset();
        HostRunner.run(Paths.get("."), "data " + DATA);
        CentralizedServiceImpl service = CentralizedServiceImpl.getInstance();
        ContralVO setting = service.getContral(55L);
        // The name West@2 contains the separator, and reading it back unchanged shows that saving
        // and loading keep the whole name.
        setting.getCells().get(0).setMembers(Collections.singletonList(new Member(102L, "West@2", "E2")));
        service.saveContral(setting);
        assertEquals("West@2", service.getContral(55L).getCells().get(0).getMembers().get(0).getName());
    }
}
