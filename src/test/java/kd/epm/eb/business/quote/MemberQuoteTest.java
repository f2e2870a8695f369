/*
 * Registers member quotes and checks whether members are reported as quoted. setUp loads model 1,
 * adds examine 81 (EX1) and a control version row whose fversion is 1601, and saves one quote by
 * examine 81 on member 1201 of dimension 12. The tests cover a quoted member and its parent,
 * deleting the examine's quotes, a table row that refers to a member, and examine formulas
 * registered through createMemberReference. Each test starts from a freshly reset store and cache.
 */
package kd.epm.eb.business.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * Member quotes: an examine quoting account A1 blocks deleting A1 (and its parent A0 through its
 * children) until the examine's quotes are deleted; a control version refers to V1 by its column;
 * an examine formula's members are registered as its quotes.
 */
public class MemberQuoteTest {

    @BeforeEach
    public void setUp() throws Exception {
        HostData.reset();
        OlapConnection.resetCubes();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        // The examine number EX1 is what the check message below is expected to contain.
        HostData.loadJsonText("{\"eb_examine\":[{\"id\":81,\"number\":\"EX1\",\"name\":\"Check 1\",\"model\":1}]}");
        // The control version row refers to member 1601 only through its fversion column;
        // registeredTableReferenceBlocks relies on this row.
        HostData.runSql("insert into t_eb_controlversion (fid, fmodelid, fversion) values (500, 1, 1601)");
        ModelCacheContext.getOrCreate(1L, true);
        // One quote by examine 81 on member 1201 of dimension 12; the checks below query the same
        // model and dimension.
        MemberQuote.get().save(Collections.singletonList(
                new MemberQuoteDao(1L, 0L, 12L, 1201L, MemberQuoteResourceEnum.Examine, 81L)));
    }

    @Test
    public void quotedMemberAndItsParentAreBlocked() {
        // The check is for member 1201 itself, the member that setUp quoted.
        CheckQuote a1 = QuoteBuilder.build(1L, 12L, new HashSet<>(Arrays.asList(1201L)), MemberTypeEnum.MEMBER);
        QuoteCheckResult result = MemberQuote.get().checkQuoteResult(a1);
        assertTrue(result.isHasQuote());
        assertTrue(result.getMsg().contains("EX1"), result.getMsg());
        // Checking the parent 1200 returns the quoted child 1201, not 1200, so a parent is blocked
        // through its quoted descendant and the result names the member that holds the quote.
        assertEquals(Collections.singleton(1201L), MemberQuote.get().checkQuote(QuoteBuilder.build(1L, 12L, new HashSet<>(Arrays.asList(1200L)), MemberTypeEnum.MEMBER)));
        // Member 1202 has no quote from setUp, so its check reports none.
        assertFalse(MemberQuote.get().checkQuoteResult(QuoteBuilder.build(1L, 12L, new HashSet<>(Arrays.asList(1202L)), MemberTypeEnum.MEMBER)).isHasQuote());
        // delete takes the resource type and the examine ids; after it, the same check on 1201
        // finds nothing.
        assertTrue(MemberQuote.get().delete(MemberQuoteResourceEnum.Examine.getType(), Collections.singleton(81L)));
        assertFalse(MemberQuote.get().checkQuoteResult(a1).isHasQuote());
    }

    @Test
    public void registeredTableReferenceBlocks() {
        // Of 1601 and 1602, only 1601 appears in the control version row, so it is the only id
        // returned.
        Set<Long> ids = MemberQuote.get().checkQuote(QuoteBuilder.build(1L, 16L, new HashSet<>(Arrays.asList(1601L, 1602L)), MemberTypeEnum.MEMBER));
        assertEquals(Collections.singleton(1601L), ids);
    }

    @Test
    public void examineFormulaMembersAreRegisteredAsQuotes() throws Exception {
        // The formula compares cell E1/A2 with cell E2/A1, each written as a quoted list of
        // dimension|member pairs.
        HostData.runSql("insert into t_eb_examine (fid, fmodelid, fnumber, fname, fstatus, fformula) values "
                + "(83, 1, 'EX3', 'Check 3', '1', '\"Entity|E1,Account|A2\">=\"Entity|E2,Account|A1\"')");
        // After createMemberReference for model 1, members from EX3's formula are expected to be
        // quoted: 1202 in dimension 12 and 1102 in dimension 11 are checked below.
        ExamineServiceHelper.createMemberReference(1L);
        QuoteCheckResult result = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(1L, 12L, new HashSet<>(Arrays.asList(1202L)), MemberTypeEnum.MEMBER));
        assertTrue(result.isHasQuote());
        assertTrue(result.getMsg().contains("EX3"), result.getMsg());
        // Dimension 11 is checked as well, so members on both dimensions named in the formula are
        // registered.
        assertTrue(MemberQuote.get().checkQuoteResult(QuoteBuilder.build(1L, 11L, new HashSet<>(Arrays.asList(1102L)), MemberTypeEnum.MEMBER)).isHasQuote());
    }
}
