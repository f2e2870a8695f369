package kd.epm.eb.business.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;

/**
 * Execution analysis of M1 by account (rows) and period (columns), the other dimensions on the
 * page: the budget column reads the budget cell, the execute column the actual execution of the
 * same account and period; an account without data gives no row.
 */
public class AnalyseBudgetQueryServiceTest {

    private static final String[] DIMS = {"Entity", "Account", "Year", "Period", "Currency", "Version", "DataType", "AuditTrail",
            "ChangeType", "Metric"};

    private static void cell(CellSet cells, String version, String dataType, String changeType, BigDecimal value) {
        cells.set(new String[] {"E1", "A1", "FY2026", "M03", "CNY", version, dataType, "EntityInput", changeType, "Money"}, "fmoney", value);
    }

    /** The rows of A1 and A2 in M03 with the given budget of A1 and an execution of 300, with the given preset columns besides. */
    private static List<Map<String, Object>> analyse(BigDecimal budget, String... preCols) throws Exception {
        HostData.reset();
        OlapConnection.resetCubes();
        HostData.loadJson(Paths.get(AnalyseBudgetQueryServiceTest.class.getResource("/kd/epm/eb/control/control-model.json").toURI()));
        ModelCacheContext.getOrCreate(1L, true);
        OlapConnection conn = new OlapConnection("M1");
        conn.Open();
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(DIMS);
        save.setMeasures(new String[] {"fmoney"});
        CellSet cells = new CellSet(DIMS, new String[] {"fmoney"});
        cell(cells, "V1", "Budget", "CurrentPeriod", budget);
        cell(cells, "ACTUAL", "Actual", "Execute", new BigDecimal(300));
        new OlapCommand(conn, save).executeSave(cells);
        conn.Close();

        Map<String, List<String>> queryInfo = new LinkedHashMap<>();
        String[] members = {"E1", null, "FY2026", "M03", "CNY", "V1", "Budget", "EntityInput", "CurrentPeriod", "Money"};
        for (int i = 0; i < DIMS.length; i++) {
            queryInfo.put(DIMS[i], members[i] == null ? Arrays.asList("A1", "A2") : Collections.singletonList(members[i]));
        }
        List<Dimension> pages = new ArrayList<>();
        for (String dim : DIMS) {
            if (!"Account".equals(dim) && !"Period".equals(dim)) {
                pages.add(new Dimension(0L, dim, dim));
            }
        }
        SchemeDimension scheme = new SchemeDimension(Collections.singletonList(new Dimension(12L, "Account", "Account")),
                Collections.singletonList(new Dimension(14L, "Period", "Period")), pages, null);
        Map<String, String> colKeys = new HashMap<>();
        colKeys.put("entryentity_account", "Account");
        colKeys.put("m03", "M03");
        colKeys.put("entryentity_m03_budget", "budget");
        colKeys.put("entryentity_m03_execute", "execute");
        for (String preCol : preCols) {
            colKeys.put("entryentity_m03_" + preCol, preCol);
        }
        return AnalyseBudgetQueryService.getInstance().getAnalyseData(queryInfo, scheme, Collections.singleton("M03"), colKeys, 1L, 0L, 0L, 0);
    }

    @Test
    public void budgetAndExecuteColumnsPerAccount() throws Exception {
        List<Map<String, Object>> rows = analyse(new BigDecimal(1000));
        assertEquals(1, rows.size(), rows.toString());
        assertEquals("A1", rows.get(0).get("entryentity_account"));
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) rows.get(0).get("entryentity_m03_budget")));
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) rows.get(0).get("entryentity_m03_execute")));
    }

    /** A budget of zero kept with two decimals gives no rate, and the analysis still returns its row. */
    @Test
    public void zeroBudgetWithDecimalsGivesNoRate() throws Exception {
        List<Map<String, Object>> rows = analyse(new BigDecimal("0.00"), "bud_act_rate");
        assertEquals(1, rows.size(), rows.toString());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) rows.get(0).get("entryentity_m03_bud_act_rate")), rows.toString());
    }

    /** Five dimensions of 128 members each make 2^35 cells, past the int range: halving the largest dimension brings the query under 100000 cells. */
    @Test
    public void queryPastTheIntRangeIsReduced() {
        SelectCommandInfo query = new SelectCommandInfo();
        query.addDims(new String[] {"Entity", "Account", "Period", "Currency", "Metric"});
        for (String dim : query.getDimensions()) {
            query.addFilter(dim, IntStream.range(0, 128).mapToObj(i -> dim + i).toArray(String[]::new));
        }
        Map<String, List<String>> removed = AnalyseBudgetQueryService.getInstance().limitQuerySum(query);
        long cells = query.getFilter().stream().mapToLong(filter -> filter.getValues().size()).reduce(1, (a, b) -> a * b);
        assertEquals(65536, cells, removed.toString());
    }
}
