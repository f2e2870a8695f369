/*
 * Before each test, loads MODEL into the host store, drops the model cache held by the context and
 * builds a fresh one for model 9001. The tests query that cache for members by number or id,
 * member ranges, ancestors, period offsets, view members and dataset mappings. MODEL is public, so
 * NewF7UtilsTest loads the same model.
 */
package kd.epm.eb.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.HostData;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The model cache on a small model: an entity tree Entity > (E1 > (E11, E12), E2), a view that
 * moves E1 under E2, budget periods FY2023..FY2025, and a dataset of Entity and Account whose
 * business model reads Entity through the view.
 */
public class ModelCacheTest {

    /** A small model in the store, for the tests of the model cache's callers. */
    public static final String MODEL = "{\"epm_model\":[{\"id\":9001,\"number\":\"M1\",\"name\":\"M1\",\"reporttype\":\"4\"}],"
            + "\"epm_dimension\":[{\"id\":11,\"number\":\"Entity\",\"name\":\"Entity\",\"membermodel\":\"epm_entitymembertree\",\"model\":9001,\"dseq\":1},"
            + "{\"id\":12,\"number\":\"Account\",\"name\":\"Account\",\"membermodel\":\"epm_accountmembertree\",\"model\":9001,\"dseq\":2},"
            + "{\"id\":13,\"number\":\"BudgetPeriod\",\"name\":\"BudgetPeriod\",\"membermodel\":\"epm_bperiodmembertree\",\"model\":9001,\"dseq\":3}],"
            + "\"epm_entitymembertree\":[{\"id\":100,\"number\":\"Entity\",\"name\":\"Entity\",\"model\":9001,\"dseq\":1},"
            + "{\"id\":101,\"number\":\"E1\",\"name\":\"East\",\"parent\":100,\"model\":9001,\"dseq\":1},"
            + "{\"id\":102,\"number\":\"E11\",\"name\":\"East 1\",\"parent\":101,\"model\":9001,\"dseq\":1},"
            + "{\"id\":103,\"number\":\"E12\",\"name\":\"East 2\",\"parent\":101,\"model\":9001,\"dseq\":2},"
            + "{\"id\":104,\"number\":\"E2\",\"name\":\"West\",\"parent\":100,\"model\":9001,\"dseq\":2}],"
            + "\"epm_accountmembertree\":[{\"id\":120,\"number\":\"Account\",\"name\":\"Account\",\"model\":9001}],"
            + "\"epm_bperiodmembertree\":[{\"id\":130,\"number\":\"BudgetPeriod\",\"model\":9001},"
            + "{\"id\":131,\"number\":\"FY2023\",\"parent\":130,\"model\":9001,\"dseq\":1},{\"id\":132,\"number\":\"FY2024\",\"parent\":130,\"model\":9001,\"dseq\":2},"
            + "{\"id\":133,\"number\":\"FY2025\",\"parent\":130,\"model\":9001,\"dseq\":3}],"
            + "\"eb_dimensionview\":[{\"id\":50,\"number\":\"V1\",\"name\":\"V1\",\"model\":9001,\"dimension\":11}],"
            + "\"eb_viewmember\":[{\"id\":501,\"number\":\"Entity\",\"memberid\":100,\"view\":50,\"dseq\":1},"
            + "{\"id\":502,\"number\":\"E2\",\"name\":\"West\",\"memberid\":104,\"parent\":501,\"view\":50,\"dseq\":1},"
            + "{\"id\":503,\"number\":\"E1\",\"name\":\"East\",\"memberid\":101,\"parent\":502,\"view\":50,\"dseq\":1}],"
            + "\"eb_businessmodel\":[{\"id\":70,\"number\":\"B1\",\"model\":9001,\"viewentry\":[{\"view\":50,\"dimension\":11}]}],"
            + "\"eb_dataset\":[{\"id\":60,\"number\":\"D1\",\"model\":9001,\"businessmodel\":70,"
            + "\"entryentity\":[{\"datasetdim\":11},{\"datasetdim\":12}]}]}";

    /**
     * Rebuilt in loadModel before each test.
     */
    private IModelCacheHelper cache;

    @BeforeEach
    public void loadModel() {
        HostData.reset();
        HostData.loadJsonText(MODEL);
        // Removing the cache first keeps getOrCreate from returning one built by an earlier test
        // on other rows.
        ModelCacheContext.remove();
        cache = ModelCacheContext.getOrCreate(9001L);
    }

    /**
     * Turns members into their numbers, in order, so expectations can be plain string lists.
     */
    private static List<String> numbers(List<Member> members) {
        return members.stream().map(Member::getNumber).collect(Collectors.toList());
    }

    @Test
    public void membersStandInTheirTree() {
        Member e11 = cache.getMember("Entity", "E11");
        assertEquals("E1", e11.getParentNumber());
        // The root Entity counts as level 1, so Entity is 1, E1 is 2 and E11 is 3.
        assertEquals(3, e11.getLevel());
        assertTrue(e11.isLeaf());
        assertFalse(cache.getMember("Entity", "E1").isLeaf());
        // The long number joins the member numbers with "!" from the root down to the member.
        assertEquals("Entity!E1!E11", e11.getLongNumber());
        // Lookup by id 103, which is E12, resolves to the same dimension.
        assertEquals("Entity", cache.getMember("Entity", 103L).getDimension().getNumber());
        // An unknown number gives null rather than an exception.
        assertNull(cache.getMember("Entity", "E9"));
    }

    @Test
    public void rangesAndAncestors() {
        // ALL_DETAIL on E1 gives only its leaf descendants, E11 and E12, without E1 itself.
        assertEquals(Arrays.asList("E11", "E12"), numbers(cache.getMember("Entity", "E1", RangeEnum.ALL_DETAIL.getIndex())));
        // DIRECTSUB_EXCLUDE on the root gives its direct children E1 and E2, without the root.
        assertEquals(Arrays.asList("E1", "E2"), numbers(cache.getMember("Entity", "Entity", RangeEnum.DIRECTSUB_EXCLUDE.getIndex())));
        // ALL puts E1 itself first, followed by its descendants.
        assertEquals(Arrays.asList("E1", "E11", "E12"), numbers(cache.getMember("Entity", "E1", RangeEnum.ALL.getIndex())));
        // SAMELEVEL_EXCLUDE on E11 gives the other level-3 member, E12, and leaves out E11.
        assertEquals(Arrays.asList("E12"), numbers(cache.getMember("Entity", "E11", RangeEnum.SAMELEVEL_EXCLUDE.getIndex())));
        // With true, the member itself is included and the list runs upward from E11 to the root;
        // the first argument is null.
        assertEquals(Arrays.asList("E11", "E1", "Entity"), numbers(cache.getParents(null, cache.getMember("Entity", "E11"), true)));
        // An offset of 1 from FY2024 gives FY2025. An offset of 2 would go past FY2025, the last
        // period, so the result is null.
        assertEquals("FY2025", cache.getMemberOffset("BudgetPeriod", "FY2024", 1).getNumber());
        assertNull(cache.getMemberOffset("BudgetPeriod", "FY2024", 2));
    }

    @Test
    public void viewsDatasetsAndBusinessModels() {
        // Through view 50, E1's parent is E2, not the root as in the plain tree.
        assertEquals("E2", cache.getMember("Entity", 50L, "E1").getParentNumber());
        // ALL_EXCLUDE on E2 in the view yields only E1, because the view has no rows for E11 or
        // E12.
        assertEquals(Arrays.asList("E1"), numbers(cache.getMember("Entity", 50L, "E2", RangeEnum.ALL_EXCLUDE.getIndex())));
        // Dataset 60 names business model 70.
        assertEquals(Long.valueOf(70L), cache.getBusModelByDataSet(60L));
        // The view map is keyed by dimension number; Entity maps to 50 through business model 70's
        // viewentry.
        assertEquals(Long.valueOf(50L), cache.getViewsByDataSet(60L).get("Entity"));
        // The dimension numbers follow the order of the dataset's entryentity rows, 11 and then
        // 12.
        assertEquals(Arrays.asList("Entity", "Account"), Arrays.asList(cache.getDimensionNums(60L)));
    }
}
