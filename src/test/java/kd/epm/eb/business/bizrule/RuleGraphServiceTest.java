/*
 * Loads the control model and inserts enabled rules R1 (901) and R2 (902) in control range 70 of
 * model 1. Each RuleDto lists the cells it writes as left members and the cells it reads as right
 * members. One test updates the graph and reads fsuccessors back by SQL. The other builds the DAG
 * and validates it for cycles.
 */
package kd.epm.eb.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.data.HostData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Business-rule DAG: a rule reading the cells another rule writes becomes its successor, the
 * successors are written to t_eb_bizruleset, and a loop between two rules is reported as a cycle.
 */
public class RuleGraphServiceTest {

    @BeforeEach
    public void setUp() throws Exception {
        HostData.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        // Both rule rows exist in the table, so successors() can read fsuccessors back for each
        // id.
        HostData.runSql("insert into t_eb_bizruleset (fid, fmodel, fbizctrlrangeid, fnumber, fstatus) values (901, 1, 70, 'R1', '1')");
        HostData.runSql("insert into t_eb_bizruleset (fid, fmodel, fbizctrlrangeid, fnumber, fstatus) values (902, 1, 70, 'R2', '1')");
        ModelCacheContext.getOrCreate(1L, true);
    }

    /** R1: A2@E1 = A1; R2 writes A2 (or A1) at E2/E1 reading A2@E1. */
    private List<RuleDto> rules(String r2Account, String r2Entity) {
        // R1 writes A2 at E1 and reads A1 with no Entity limit, while R2 reads A2 at E1, the very
        // cell R1 writes.
        return Arrays.asList(rule(901L, "R1", members("A2", "E1"), members("A1", null)),
                rule(902L, "R2", members(r2Account, r2Entity), members("A2", "E1")));
    }

    /**
     * The read members go under a single reference key, ref1, and the rule is enabled in range 70.
     */
    private static RuleDto rule(long id, String number, Map<String, Set<String>> left, Map<String, Set<String>> right) {
        RuleDto rule = new RuleDto();
        rule.setId(id);
        rule.setModelId(1L);
        rule.setNumber(number);
        rule.setName(number);
        rule.setStatus(true);
        rule.setBizCtrlRangeId(70L);
        rule.setLeftMembers(left);
        Map<String, Map<String, Set<String>>> rights = new HashMap<>();
        rights.put("ref1", right);
        rule.setRightMembers(rights);
        return rule;
    }

    /**
     * A null entity leaves the Entity dimension out of the map.
     */
    private static Map<String, Set<String>> members(String account, String entity) {
        Map<String, Set<String>> members = new HashMap<>();
        members.put("Account", new HashSet<>(Collections.singletonList(account)));
        if (entity != null) {
            members.put("Entity", new HashSet<>(Collections.singletonList(entity)));
        }
        return members;
    }

    private static String successors(long ruleId) {
        // Reads the one row for the id; the try block closes the DataSet.
        try (DataSet rows = DB.queryDataSet("test", DBRoute.of("epm"), "select fsuccessors from t_eb_bizruleset where fid = ?", ruleId)) {
            return rows.next().getString("fsuccessors");
        }
    }

    @Test
    public void readerOfAWrittenCellBecomesSuccessor() {
        // R2 writes A2 at E2, which R1 does not read, so only R1 → R2 arises.
        RuleGraphService.getInstance().updateGraphByBizCtrlRange(70L, rules("A2", "E2"), null, 1L);
        assertEquals("902", successors(901L));
        // The trim lets either an empty or a blank value count as no successors.
        assertEquals("", successors(902L).trim());
    }

    @Test
    public void loopBetweenTwoRulesIsACycle() {
        // Here R2 writes A1 at E1, which R1 reads, while R2 reads R1's cell, so each rule feeds
        // the other.
        List<RuleDto> rules = rules("A1", "E1");
        // Each rule names the other as successor, closing the loop R1 → R2 → R1.
        rules.get(0).setSuccessors("902");
        rules.get(1).setSuccessors("901");
        RuleGraphService service = RuleGraphService.getInstance();
        KDBizException e = assertThrows(KDBizException.class, () -> service.validCycle(service.getDagGraphByBizmodel(rules)));
        // The cycle may be reported from either rule, so both orders pass.
        assertTrue(e.getMessage().contains("R1->R2->R1") || e.getMessage().contains("R2->R1->R2"), e.getMessage());
    }
}
