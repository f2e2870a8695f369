/*
 * Exercises shared helpers on the model from ModelCacheTest.MODEL, which is reloaded, with the
 * model cache dropped, before every test. ExcelUtils and RangeModel handle sheet addresses,
 * DimMembers builds member combinations, DimMembPermHelper resolves member permissions, and
 * DimensionRelationUtils checks relations between Entity and Account members.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.HostData;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheTest;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.permission.enums.DimMembPermType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Rules the jobs rest on: sheet positions and ranges, member combinations, member permissions and
 * dimension relations.
 */
public class CommonRulesTest {

    @BeforeEach
    public void loadModel() {
        HostData.reset();
        HostData.loadJsonText(ModelCacheTest.MODEL);
        ModelCacheContext.remove();
    }

    @Test
    public void sheetPositionsAndRanges() {
        // Column and row are zero-based: column 26 is AA and row index 9 is row 10.
        assertEquals("AA10", ExcelUtils.xy2Pos(26, 9));
        Point point = ExcelUtils.pos2Point("AB3");
        // AB3 parses back to column 27 and row 2, the same zero-based pair.
        assertEquals(27, point.x);
        assertEquals(2, point.y);
        RangeModel range = new RangeModel("C2:B5");
        // For C2:B5 the start column is B, index 1, so the start is the smaller column even when
        // it is written second; row 5 ends at index 4.
        assertEquals(1, range.getX_start());
        assertEquals(4, range.getY_end());
        // Ranges sharing the single cell C3 count as overlapping; a range entirely in column D
        // does not touch A1:C3.
        assertTrue(ExcelUtils.isOverlap("A1:C3", "C3:D4"));
        assertFalse(ExcelUtils.isOverlap("A1:C3", "D1:D9"));
        // isInArea asks whether the first range lies within the second; B2:D3 runs past column C.
        assertTrue(SpreadAreaUtil.isInArea("B2:C3", "A1:C3"));
        assertFalse(SpreadAreaUtil.isInArea("B2:D3", "A1:C3"));
    }

    @Test
    public void memberCombinations() {
        DimMembers members = new DimMembers();
        members.addMembers(Arrays.asList("E1", "E2"));
        members.addMembers(Arrays.asList("A1", "A2", "A3"));
        List<String> seen = new ArrayList<>();
        // Combinations run with the first list outermost, so lists of 2 and 3 give six joined
        // entries.
        while (members.hasNext()) {
            seen.add(String.join(",", members.next()));
        }
        assertEquals(Arrays.asList("E1,A1", "E1,A2", "E1,A3", "E2,A1", "E2,A2", "E2,A3"), seen);
        DimMembers none = new DimMembers();
        none.addMembers(Arrays.asList("E1"));
        none.addMembers(new ArrayList<>());
        // An empty member list leaves no combination, even when another list has members.
        assertFalse(none.hasNext());
    }

    @Test
    public void memberPermissionsCoverTheMembersBelow() {
        RequestContext caller = RequestContext.get().copy();
        caller.setUserId("7");
        // Permissions are looked up for user 7 through the request context, which the finally
        // block clears so later tests do not run as that user.
        RequestContext.set(caller);
        try {
            checkMemberPermissions();
        } finally {
            RequestContext.set(null);
        }
    }

    private void checkMemberPermissions() {
        HostData.loadJsonText("{\"eb_dimmembperm\":[{\"id\":900,\"model\":9001,\"dimension\":\"Entity\",\"member\":101,\"user\":7,\"permtype\":1}]}");
        // A READ grant on member 101 returns 101 together with 102 and 103 from the loaded model.
        // With no WRITE grant, the WRITE lookup gives an empty set.
        Set<Long> read = DimMembPermHelper.getPermMembIds("Entity", 9001L, 0L, DimMembPermType.READ, true);
        assertEquals(new java.util.HashSet<>(Arrays.asList(101L, 102L, 103L)), read);
        assertTrue(DimMembPermHelper.getPermMembIds("Entity", 9001L, 0L, DimMembPermType.WRITE, true).isEmpty());
        HostData.loadJsonText("{\"epm_modelmanager\":[{\"id\":901,\"model\":9001,\"user\":7}]}");
        // Once user 7 manages model 9001, the WRITE lookup returns null rather than a set.
        assertNull(DimMembPermHelper.getPermMembIds("Entity", 9001L, 0L, DimMembPermType.WRITE, true));
    }

    @Test
    public void dimensionRelationsAllowOnlyPairedLeaves() {
        // One relation row, from Entity to Account, pairs E11 with the Account member.
        HostData.loadJsonText("{\"epm_dimmemberrelation\":[{\"id\":950,\"model\":9001,\"srcdimension\":\"Entity\",\"tardimension\":\"Account\","
                + "\"entryentity\":[{\"srcmember\":\"E11\",\"tarmember\":\"Account\"}]}]}");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(9001L);
        Map<String, List<String>> relations = DimensionRelationUtils.getRelationMap(9001L, 0L, null);
        Map<String, Map<RelationMember, Set<RelationMember>>> pairs = DimensionRelationUtils.getRelationMemberMap(9001L, null, 0L, 0L);
        Map<String, String> chosen = new HashMap<>();
        chosen.put("Entity", "E11");
        chosen.put("Account", "Account");
        // By these expectations, isInvalidMemberMap returns true for E11 and for E1 with Account,
        // and false for E12.
        assertTrue(DimensionRelationUtils.isInvalidMemberMap(cache, chosen, relations, pairs));
        chosen.put("Entity", "E12");
        assertFalse(DimensionRelationUtils.isInvalidMemberMap(cache, chosen, relations, pairs));
        chosen.put("Entity", "E1");
        assertTrue(DimensionRelationUtils.isInvalidMemberMap(cache, chosen, relations, pairs));
        // For Entity, with the current choices, the related members are E11 alone.
        assertArrayEquals(new Object[] {"E11"}, DimensionRelationUtils.getDimRelationMems(cache, "Entity", chosen, relations, pairs).toArray());
    }
}
