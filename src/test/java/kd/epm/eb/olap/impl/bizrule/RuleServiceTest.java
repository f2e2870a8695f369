/*
 * Each test starts from the olap-model.json resource plus two period variables. @BaseY is set to
 * M01 for rules, and @NextY is one period after it. The tests then call the RuleService singleton
 * to load rules by id or by template, or to read the rules of business model 200 through its
 * caches. Because the singleton keeps its cache between tests, the cache for model 200 is cleared
 * before each test.
 */
package kd.epm.eb.olap.impl.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/** Loading rules of model M1 (olap-model.json): scopes, right members, variables and the cache. */
class RuleServiceTest {

	@BeforeEach
	void load() throws IOException {
		HostData.reset();
		// A missing resource makes getResourceAsStream return null, and readAllBytes then throws
		// NullPointerException. The stream is closed once the text has been read.
		try (InputStream in = getClass().getResourceAsStream("/kd/epm/eb/olap/olap-model.json")) {
			HostData.loadJsonText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// period variables: @BaseY is set to M01 for rules; @NextY lies one period after it
		HostData.loadJsonText("{\"eb_periodvariable\":[{\"id\":601,\"model\":1,\"dimension\":13,\"number\":\"@BaseY\",\"name\":\"Base\",\"offset\":0},"
				+ "{\"id\":602,\"model\":1,\"dimension\":13,\"number\":\"@NextY\",\"name\":\"Next\",\"offset\":1}],"
				+ "\"eb_rule_varible\":[{\"id\":603,\"model\":1,\"type\":\"1\",\"entryentity\":[{\"dimension\":13,\"variablenumber\":601,"
				+ "\"variablejson\":\"[{\\\"number\\\":\\\"M01\\\"}]\"}]}]}");
		// Created after both loads, so the model cache is built from the full data.
		ModelCacheContext.getOrCreate(1L, true);
		// The cache test fills this entry and changes rule 302, so it is dropped here to keep the
		// tests independent.
		RuleService.getInstance().deleteRuleFromCache(200L);
	}

	/**
	 * HashSet comparison ignores order, so only the members themselves matter.
	 */
	private static Set<String> set(String... members) {
		return new HashSet<>(Arrays.asList(members));
	}

	@Test
	void loadsScopesAndRightMembersOfTheTemplateRules() {
		// Template 500 directly holds rules 301 and 302 in olap-model.json.
		assertEquals(new HashSet<>(Arrays.asList(301L, 302L)), RuleService.getInstance().getDirectRuleByTempId(500L));
		List<RuleDto> rules = RuleService.getInstance().listRule(null, true, Arrays.asList(301L, 302L));
		// Indexing by id lets each rule be checked whatever order listRule returns.
		Map<Long, RuleDto> byId = new TreeMap<>();
		rules.forEach(rule -> byId.put(rule.getId(), rule));
		RuleDto r1 = byId.get(301L);
		assertEquals(set("A3"), r1.getLeftMembers().get("Account"));
		assertEquals(set("E1", "E2"), r1.getLeftMembers().get("Entity"));
		assertEquals(set("M01", "M02"), r1.getLeftMembers().get("BudgetPeriod"));
		assertEquals(Long.valueOf(100L), r1.getDataSetId());
		// Right members are keyed first by member key and then by dimension. The union page merges
		// every right item, so Account holds A1 and A2.
		assertEquals(set("A1"), r1.getRightMembers().get("k2").get("Account"));
		assertEquals(set("A1", "A2"), r1.getUnionPageRightMembers().get("Account"));
		assertEquals(kd.epm.eb.olap.service.LeafFeature.NOTLEAF, byId.get(302L).getNewLeafFeature());
		// a leaf rule keeps the leaf members of its scope; no range and no ids: nothing is read
		assertTrue(RuleService.getInstance().listRule(null, true, Collections.emptyList()).isEmpty());
	}

	@Test
	void resolvesRuleVariablesInTheScope() {
		// Rule 303 has an empty execute range and a use scope for BudgetPeriod with @NextY and for
		// Metric with Money. Its only left row, k6, fixes Account A1. @BaseY resolves to M01 and
		// @NextY is offset by 1, so the scope becomes M02.
		HostData.loadJsonText("{\"eb_bizruleset\":[{\"id\":303,\"model\":1,\"number\":\"R3\",\"name\":\"R3\",\"status\":true,\"ruletype\":\"0\","
				+ "\"executerange\":\"\",\"formulastring\":\"MBR:[k6]=MBR:[k7]\",\"bizctrlrange\":200,\"maindimension\":12,"
				+ "\"usescope\":\"[{\\\"dimensionNumber\\\":\\\"BudgetPeriod\\\",\\\"memberList\\\":[{\\\"number\\\":\\\"@NextY\\\",\\\"range\\\":\\\"10\\\"}]},"
				+ "{\\\"dimensionNumber\\\":\\\"Metric\\\",\\\"memberList\\\":[{\\\"number\\\":\\\"Money\\\",\\\"range\\\":\\\"10\\\"}]}]\"}],"
				+ "\"eb_bizrulesetacc\":[{\"id\":406,\"ruleid\":303,\"isleft\":true,\"memberkey\":\"k6\","
				+ "\"dimenstionjsonfix\":\"[{\\\"dimNumber\\\":\\\"Account\\\",\\\"number\\\":\\\"A1\\\"}]\"}]}");
		// A single id gives a one-element list.
		RuleDto rule = RuleService.getInstance().listRule(null, true, Collections.singletonList(303L)).get(0);
		assertEquals(set("M02"), rule.getLeftMembers().get("BudgetPeriod"));
	}

	@Test
	void rejectsARuleWithoutLeftMember() {
		// Adds a left row to rule 301 that fixes only Entity E1. Loading 301 then throws, and the
		// message names the rule R1.
		HostData.loadJsonText("{\"eb_bizrulesetacc\":[{\"id\":401,\"ruleid\":301,\"isleft\":true,\"memberkey\":\"k1\","
				+ "\"dimenstionjsonfix\":\"[{\\\"dimNumber\\\":\\\"Entity\\\",\\\"number\\\":\\\"E1\\\"}]\"}]}");
		KDBizException e = assertThrows(KDBizException.class,
				() -> RuleService.getInstance().listRule(null, true, Collections.singletonList(301L)));
		assertTrue(e.getMessage().contains("R1"));
		// a left row without fixed members
		HostData.loadJsonText("{\"eb_bizrulesetacc\":[{\"id\":404,\"ruleid\":302,\"isleft\":true,\"memberkey\":\"k4\",\"dimenstionjsonfix\":\"\"}]}");
		// A left row with an empty dimenstionjsonfix is refused in the same way, and the message
		// names R2.
		e = assertThrows(KDBizException.class, () -> RuleService.getInstance().listRule(null, true, Collections.singletonList(302L)));
		assertTrue(e.getMessage().contains("R2"));
	}

	@Test
	void cachesTheRulesOfABusinessModelUntilDeleted() {
		// The first read loads the two rules of business model 200 and caches them.
		List<RuleDto> first = RuleService.getInstance().listRuleFromCache(200L);
		assertEquals(2, first.size());
		// Disabling 302 in the store does not change the cached list, which still holds two rules
		// until its entry is deleted. The reload after that lists only the one rule still enabled.
		HostData.loadJsonText("{\"eb_bizruleset\":[{\"id\":302,\"model\":1,\"number\":\"R2\",\"status\":false,\"ruletype\":\"0\",\"bizctrlrange\":200}]}");
		assertEquals(2, RuleService.getInstance().listRuleFromCache(200L).size());
		RuleService.getInstance().deleteRuleFromCache(200L);
		assertEquals(1, RuleService.getInstance().listRuleFromCache(200L).size());
		// Repeated calls to listRuleFromCache2 return the very same list instance.
		List<RuleDto> byContext = RuleService.getInstance().listRuleFromCache2(200L);
		assertSame(byContext, RuleService.getInstance().listRuleFromCache2(200L));
	}
}
