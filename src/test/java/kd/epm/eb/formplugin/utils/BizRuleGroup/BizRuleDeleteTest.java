/*
 * Loads three rules, two groups and their assignment, account, function and template rows. It then
 * calls deleteBizRule once with assignment-row ids and null rule ids, and once with null
 * assignment ids and rule ids, and lists the ids left in each entity. The first call removes
 * assignment 61, which takes rule 301 with its account row 71 and function row 81. That leaves
 * group 51 empty, so 51 and its template row 91 go as well. The second call removes rule 302 with
 * rows 62 and 72, but group 52 still holds row 63, so 52 and 92 stay.
 */
package kd.epm.eb.formplugin.utils.BizRuleGroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;

/**
 * Deleting business rules: their group assignments, account and function rows go with them; a
 * group left empty is deleted with its template assignments, a group still used stays.
 */
class BizRuleDeleteTest {

    @Test
    void deletesRulesAndTheGroupsTheyLeaveEmpty() {
        HostData.reset();
        HostData.loadJsonText("{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"eb_bizruleset\":[{\"id\":301,\"model\":1,\"number\":\"R1\",\"name\":\"R1\"},{\"id\":302,\"model\":1,\"number\":\"R2\",\"name\":\"R2\"},"
                + "{\"id\":303,\"model\":1,\"number\":\"R3\",\"name\":\"R3\"}],"
                + "\"eb_bizrulegroup\":[{\"id\":51,\"number\":\"G1\"},{\"id\":52,\"number\":\"G2\"}],"
                + "\"eb_bizrulegroupdis\":[{\"id\":61,\"rule\":301,\"group\":51},{\"id\":62,\"rule\":302,\"group\":52},{\"id\":63,\"rule\":303,\"group\":52}],"
                + "\"eb_bizrulesetacc\":[{\"id\":71,\"ruleid\":301},{\"id\":72,\"ruleid\":302},{\"id\":73,\"ruleid\":303}],"
                + "\"eb_rulefunctionsentity\":[{\"id\":81,\"ruleid\":301}],"
                + "\"eb_bizruletemplatedis\":[{\"id\":91,\"group\":51,\"template\":500},{\"id\":92,\"group\":52,\"template\":500}]}");
        // The lower-case class name is used as it stands.
        bizRuleDeleteAndUpdate delete = new bizRuleDeleteAndUpdate();
        // by assignment row: R1's group G1 is left empty
        delete.deleteBizRule(new HashSet<>(Collections.singletonList(61L)), null, 1L);
        // by rule id: G2 still holds R3
        delete.deleteBizRule(null, new HashSet<>(Arrays.asList(302L)), 1L);

        assertEquals("[303]", ids("eb_bizruleset"));
        assertEquals("[63]", ids("eb_bizrulegroupdis"));
        assertEquals("[73]", ids("eb_bizrulesetacc"));
        assertEquals("[]", ids("eb_rulefunctionsentity"));
        assertEquals("[52]", ids("eb_bizrulegroup"));
        assertEquals("[92]", ids("eb_bizruletemplatedis"));
        assertTrue(HostData.dump("eb_bizruleset").contains("R3"));
    }

    /**
     * Sorts the primary keys of an entity as strings and prints the list, so one row left gives
     * "[303]" and none gives "[]".
     */
    private static String ids(String entity) {
        return HostData.rows(entity).stream().map(r -> r.getPkValue().toString()).sorted().collect(java.util.stream.Collectors.toList()).toString();
    }
}
