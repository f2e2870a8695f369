package kd.epm.eb.business.examine.check;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.runner.HostRunner;
import kd.epm.eb.common.enums.TriggerEventEnum;

/**
 * Examine check started from the examine list: only enabled examines are checked, one bound to no
 * template needs no check, one bound to a template without report data says so, and each row of
 * cells that differs in any variable's cell is checked.
 */
public class ExamineCheckServiceHelperTest {

    @Test
    public void enabledExamineWithoutTemplateNeedsNoCheck() throws Exception {
        HostData.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        HostData.runSql("insert into t_eb_examine (fid, fmodelid, fnumber, fname, fstatus, fformula) values "
                + "(81, 1, 'EX1', 'Check 1', '1', '\"Entity|E1,Account|A1\">=\"Entity|E1,Account|A2\"')");
        HostData.runSql("insert into t_eb_examine_temp (fid, fbasedataid) values (81, 0)");
        HostData.runSql("insert into t_eb_examine (fid, fmodelid, fnumber, fname, fstatus) values (82, 1, 'EX2', 'Check 2', '0')");
        String unbound = ExamineCheckServiceHelper.getInstance().checkByExamine(1L, 1L, Collections.singleton(81L), TriggerEventEnum.EXAMINE_CHECK);
        assertTrue(unbound.contains("勾稽关系未绑定模板"), unbound);
        // the run is logged against the examine alone: its template joins no report
        assertTrue(HostData.dump("eb_examinecheck").matches("\\[\\{[^}]*\"report\":81[^}]*}]"), HostData.dump("eb_examinecheck"));
        String disabled = ExamineCheckServiceHelper.getInstance().checkByExamine(1L, 1L, Collections.singleton(82L), TriggerEventEnum.EXAMINE_CHECK);
        assertTrue(disabled.contains("未找到启用的勾稽关系"), disabled);
    }

    @Test
    public void boundExamineWithoutReportDataIsReported() throws Exception {
        HostData.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        // bound to template 5 as the check editor saves it (its multi-select ebtemplates)
        HostData.loadJsonText("{\"eb_examine\": [{\"id\": 81, \"model\": 1, \"number\": \"EX1\", \"name\": \"Check 1\", \"status\": \"1\","
                + " \"formula\": \"\\\"Entity|E1,Account|A1\\\">=\\\"Entity|E1,Account|A2\\\"\", \"ebtemplates\": [{\"fbasedataid\": 5}]}]}");
        String result = ExamineCheckServiceHelper.getInstance().checkByExamine(1L, 1L, Collections.singleton(81L), TriggerEventEnum.EXAMINE_CHECK);
        assertTrue(result.contains("未查询到该勾稽关系对应的报表数据") && result.contains("MGE(Entity@E1,Account@A1)>="), result);
    }

    @Test
    public void rowsSharingOnlyTheFirstValuedCellAreEachChecked() throws Exception {
        HostData.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        // the accounts' data lies in a dataset of Entity and Account
        HostData.loadJsonText("{\"eb_dataset\": [{\"id\": 31, \"number\": \"DS1\", \"name\": \"DS1\", \"model\": 1, \"entryentity\": [{\"datasetdim\": 11}, {\"datasetdim\": 12}]}],"
                + " \"epm_accountmembertree\": [{\"id\": 1201, \"model\": 1, \"dimension\": 12, \"number\": \"A1\", \"name\": \"Travel\", \"parent\": 1200, \"isleaf\": true, \"dataset\": 31},"
                + " {\"id\": 1202, \"model\": 1, \"dimension\": 12, \"number\": \"A2\", \"name\": \"Office\", \"parent\": 1200, \"isleaf\": true, \"dataset\": 31}]}");
        HostData.runSql("insert into t_eb_examine (fid, fmodelid, fnumber, fname, fstatus, ffailoverway, fcheckinfluence, fformula) values (81, 1, 'EX1', 'Check 1', '1', '1', '1', "
                + "'\"Entity|E1,Account|A1\"+\"Entity|E2,Account|A1\">=\"Account|A2\"'); insert into t_eb_examine_temp (fid, fbasedataid) values (81, 5)");
        OlapConnection.resetCubes();
        new HostRunner(Paths.get(".")).step("cubedata M1 {\"dims\": [\"Entity\", \"Account\"], \"cells\": [[\"E1\", \"A1\", 60], [\"E2\", \"A1\", 40], [\"E1\", \"A2\", 50], [\"E2\", \"A2\", 300]]}");
        // the rows of E1 and E2 share the first sum's cells, but E2's Office (300) breaks the rule
        String result = ExamineCheckServiceHelper.getInstance().checkByExamine(1L, 1L, Collections.singleton(81L), TriggerEventEnum.EXAMINE_CHECK);
        assertTrue(result.contains("\"right\":300") && result.contains("\"verify\":false"), result);
    }
}
