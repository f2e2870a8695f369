/*
 * Loads a small entity tree and four distribution rows for model 9, then checks the organisation
 * set that getDistributionDetailsByTemplate returns for each template. The tree is Entity (1) with
 * children E1 (2) and E2 (5), and E1 has leaves E11 (3) and E12 (4). Each distribution row ties
 * one template to one entity and one range code, and the expected sets show how each code expands
 * over that tree.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.data.HostData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 23: the organizations a template is distributed to follow each distribution row's member
 * and range; a range code that names no range adds nothing.
 */
public class DistributionDetailsSpreadLogicTest {

    @BeforeEach
    public void tree() {
        // Clearing the host data first keeps rows loaded by other tests out of the tree and the
        // distribution table.
        HostData.reset();
        HostData.loadJsonText("{\"epm_entitymembertree\":["
                + "{\"id\":1,\"number\":\"Entity\",\"model\":9,\"parent\":0,\"dseq\":1,\"isleaf\":false,\"isexchangerate\":false},"
                + "{\"id\":2,\"number\":\"E1\",\"model\":9,\"parent\":1,\"dseq\":2,\"isleaf\":false,\"isexchangerate\":false},"
                + "{\"id\":3,\"number\":\"E11\",\"model\":9,\"parent\":2,\"dseq\":3,\"isleaf\":true,\"isexchangerate\":false},"
                + "{\"id\":4,\"number\":\"E12\",\"model\":9,\"parent\":2,\"dseq\":4,\"isleaf\":true,\"isexchangerate\":false},"
                + "{\"id\":5,\"number\":\"E2\",\"model\":9,\"parent\":1,\"dseq\":5,\"isleaf\":true,\"isexchangerate\":false}],"
                + "\"eb_distributionentity\":["
                + "{\"id\":11,\"model\":9,\"template\":100,\"entity\":2,\"memrangdecombo\":50},"
                + "{\"id\":12,\"model\":9,\"template\":200,\"entity\":3,\"memrangdecombo\":70},"
                + "{\"id\":13,\"model\":9,\"template\":300,\"entity\":1,\"memrangdecombo\":90},"
                + "{\"id\":14,\"model\":9,\"template\":400,\"entity\":5,\"memrangdecombo\":0}]}");
    }

    @Test
    public void templatesGetTheOrganizationsOfTheirRanges() {
        // All four templates go in one call, so a single result map has to keep each template's
        // set apart.
        Map<Long, Set<Long>> result = new DistributionDetailsSpreadLogic()
                .getDistributionDetailsByTemplate(Arrays.asList(100L, 200L, 300L, 400L), 9L, false);

        // Template 100 sits on E1 with range 50, and the expected set is E1 together with both its
        // leaves.
        assertEquals(new HashSet<>(Arrays.asList(2L, 3L, 4L)), result.get(100L));
        // Template 200 sits on leaf E11 with range 70, and the expected set adds its sibling E12
        // but not the parent E1.
        assertEquals(new HashSet<>(Arrays.asList(3L, 4L)), result.get(200L));
        // Template 300 sits on the root with range 90, and the expected set is the three leaves
        // only, without the root or E1.
        assertEquals(new HashSet<>(Arrays.asList(3L, 4L, 5L)), result.get(300L));
        // Template 400 has range 0, and its key must still map to an empty set; a missing key
        // would make get return null and this line would throw.
        assertTrue(result.get(400L).isEmpty());
    }
}
