/*
 * Loads the control model plus GL accounts, balances, member maps, a collect scheme and an
 * execution scheme into the host, then runs the data gather service for execution scheme 95 of
 * model 1. The results are read back through runner commands: "dump eb_datagatherdata" for the
 * middle table and "cube M1" for the cube. Each test starts from a reset host store and cube store
 * and a model cache built after the load, so no test sees another's writes. The tests cover a
 * successful gather, a balance row whose null ass_id makes the run throw, and a scheme id that
 * does not exist.
 */
package kd.epm.eb.business.dataGather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.runner.HostRunner;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.service.DataGatherRunService;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * A GL data gather into model M1: the balances of the scheme's orgs in GL period 301 (FY2026 M03)
 * are mapped (account 6601 to A1, org E1 to E1), kept in the middle table, and their debit minus
 * credit is written to the cube; a row whose org has no mapping is kept but not written.
 */
public class DataGatherRunServiceTest {

    private HostRunner runner;

    @BeforeEach
    public void setUp() throws Exception {
        // The directory holding control-model.json becomes the runner's base, so the bare file
        // name in the first data step resolves against it.
        Path base = Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()).getParent();
        // Both stores are cleared before loading, because balances written to the cube by an
        // earlier test would otherwise still be there.
        HostData.reset();
        OlapConnection.resetCubes();
        runner = new HostRunner(base);
        // The control model goes in first, since the gather records refer to model 1 and its
        // dimensions.
        runner.step("data control-model.json");
        // Balance 1 (org 902, account 6601) gives 500 - 120 = 380, the value the first test looks
        // for in the cube; balance 3 points at account id 1000000000099, which has no
        // bd_accountview record here.
        runner.step("data {\"bd_accountview\":[{\"id\":1000000000071,\"accounttable\":1,\"number\":\"6601\",\"dc\":\"1\",\"isleaf\":\"1\"}],"
                + "\"gl_balance\":[{\"id\":1,\"org\":902,\"period\":301,\"account\":1000000000071,\"debitfor\":500,\"creditfor\":120,\"ass_id\":0},"
                + "{\"id\":2,\"org\":903,\"period\":301,\"account\":1000000000071,\"debitfor\":80,\"creditfor\":0,\"ass_id\":0},"
                + "{\"id\":3,\"org\":902,\"period\":301,\"account\":1000000000099,\"debitfor\":7,\"creditfor\":0,\"ass_id\":0}],"
                + "\"eb_ebdimmembermap\":[{\"id\":81,\"number\":\"ACC\",\"model\":1,\"businessbasedata\":\"bd_accountview\",\"dimnumber\":\"Account\",\"enable\":true,"
                + "\"entryentity\":[{\"biznumber\":\"6601\",\"dimmemnumber\":\"A1\",\"range\":10}]},"
                + "{\"id\":82,\"number\":\"ORG\",\"model\":1,\"businessbasedata\":\"gl_org\",\"dimnumber\":\"Entity\",\"enable\":true,"
                + "\"entryentity\":[{\"biznumber\":\"E1\",\"dimmemnumber\":\"E1\",\"range\":10}]}],"
                + "\"eb_datagathercollect\":[{\"id\":91,\"number\":\"C1\",\"name\":\"GL\",\"accounttable\":1,\"orgentry\":[{\"org\":902},{\"org\":903}],"
                + "\"periodentry\":[{\"glperiod\":301,\"ebperiod\":\"Year:FY2026,Period:M03\"}],\"mappingentry\":[{\"membermap\":81},{\"membermap\":82}],"
                + "\"dimentry\":[{\"dimnumber\":\"Currency\",\"membernumber\":\"CNY\"},{\"dimnumber\":\"Version\",\"membernumber\":\"V1\"},"
                + "{\"dimnumber\":\"DataType\",\"membernumber\":\"Actual\"},{\"dimnumber\":\"AuditTrail\",\"membernumber\":\"EntityInput\"},"
                + "{\"dimnumber\":\"ChangeType\",\"membernumber\":\"CurrentPeriod\"},{\"dimnumber\":\"Metric\",\"membernumber\":\"Money\"}]}],"
                + "\"eb_datagatherexecscheme\":[{\"id\":95,\"number\":\"X1\",\"name\":\"Run\",\"model\":1,\"startdate\":1577836800000,"
                + "\"enddate\":4102358400000,\"entryentity\":[{\"collectscheme\":91}]}]}");
        // Drains the output of the loading steps, so each later takeOutput returns only what its
        // own dump or cube step printed.
        runner.takeOutput();
        // Built after both data steps, so the cache for model 1 reflects the loaded members.
        ModelCacheContext.getOrCreate(1L, true);
    }

    /**
     * App number "eb" and a SQL batch of 100; the three seeded balances fit in a single batch.
     */
    private static DataGatherHandCallParam param() {
        DataGatherHandCallParam param = new DataGatherHandCallParam();
        param.setAppNum("eb");
        param.setSqlBatch(100);
        return param;
    }

    @Test
    public void mappedBalancesReachTheCube() {
        DataGatherRunService.getInstance().doDataGatherRun(1L, Collections.singletonList(95L), param());
        runner.step("dump eb_datagatherdata");
        String middle = runner.takeOutput();
        runner.step("cube M1");
        String cube = runner.takeOutput();
        // The middle-table dump is put into the failure message together with the cube, so a
        // missing value can be traced to either stage.
        assertTrue(cube.contains("E1") && cube.contains("A1") && cube.contains("380"), middle + cube);
        assertTrue(!cube.contains("E2"), cube);
        // The check accepts either dump format, JSON or key=value.
        assertTrue(middle.contains("\"issuc\":\"0\"") || middle.contains("issuc=0"), middle);
    }

    @Test
    public void aFailedLoadingTaskFailsTheRun() {
        // Balance 4 differs from the seeded rows only in its null ass_id, and the run is expected
        // to end in a NullPointerException.
        runner.step("data {\"gl_balance\":[{\"id\":4,\"org\":903,\"period\":301,\"account\":1000000000071,\"debitfor\":5,\"creditfor\":0,\"ass_id\":null}]}");
        assertThrows(NullPointerException.class, () -> DataGatherRunService.getInstance().doDataGatherRun(1L, Collections.singletonList(95L), param()));
    }

    @Test
    public void unknownSchemeIsRefused() {
        // Only execution scheme 95 is loaded, so id 96 has no record.
        assertThrows(KDBizException.class, () -> DataGatherRunService.getInstance().doDataGatherRun(1L, Collections.singletonList(96L), param()));
    }
}
