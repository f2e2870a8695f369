/*
 * Tests OlapReportService end to end on the M1 model. reportSave takes a RuleTemplateInfo, runs
 * that template's leaf rules and stores their results. reportQuery and export read cells and
 * compute rules as well: leaf results are stored, non-leaf results are only returned. Each test
 * starts from reset host data and empty cubes, makes user 7 a manager of model 1 and rebuilds the
 * model cache. Tests that add rules or members load them after that setup, and one test rebuilds
 * the cache again after editing a rule row. OlapCommService.queryList reads without rules, which
 * is how the tests see what was stored.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * Report save, report query with rules (leaf rule R1: A3 = A1 + A2, computed and stored; non-leaf
 * rule R2: A0 = A1 * 2 on Price, computed only), float members and export, on model M1
 * (olap-model.json), template 500.
 */
class OlapReportServiceTest {

	/**
	 * Model, dataset and template ids that the fixture rows and the rule rows refer to.
	 */
	private static final long MODEL = 1L;
	private static final long DATASET = 100L;
	private static final long TEMPLATE = 500L;

	@BeforeEach
	void load() throws IOException {
		HostData.reset();
		// Cubes are reset on their own, apart from host data, so that cells saved in one test do
		// not show up in the next.
		OlapConnection.resetCubes();
		try (InputStream in = getClass().getResourceAsStream("/kd/epm/eb/olap/olap-model.json")) {
			HostData.loadJsonText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Records user 7 as a manager of model 1 and makes that user current. Switching to user 8
		// later is what removes read rights.
		HostData.loadJsonText("{\"epm_modelmanager\":[{\"id\":9,\"model\":1,\"user\":7}]}");
		RequestContext.getOrCreate().setUserId("7");
		// Rebuilt after all rows, including the manager row, are loaded.
		ModelCacheContext.getOrCreate(MODEL, true);
	}

	@SafeVarargs
	private static <T> Set<T> set(T... members) {
		// Keeps the given order and drops duplicates.
		return new LinkedHashSet<>(Arrays.asList(members));
	}

	/**
	 * A query scope with one entity, one metric, period M01 and the given accounts. Tests replace
	 * entries to widen or narrow it.
	 */
	private static Map<String, Set<String>> scope(String entity, String metric, String... accounts) {
		Map<String, Set<String>> scope = new HashMap<>();
		scope.put("Entity", set(entity));
		scope.put("Account", set(accounts));
		scope.put("BudgetPeriod", set("M01"));
		scope.put("Metric", set(metric));
		return scope;
	}

	/**
	 * Uses the same fixed period M01 as scope, so every saved cell falls inside the scopes built
	 * here.
	 */
	private static BGCell cell(String entity, String account, String metric, Object value) {
		Map<String, String> members = new HashMap<>();
		members.put("Entity", entity);
		members.put("Account", account);
		members.put("BudgetPeriod", "M01");
		members.put("Metric", metric);
		return new BGCell(members, value);
	}

	private static List<BGCell> save(BGCell... cells) {
		RuleTemplateInfo info = new RuleTemplateInfo(MODEL, TEMPLATE, 1102L, Collections.emptyMap());
		// Saves through template 500, whose rules run on save. It returns the changed cells the
		// service reports, so an unchanged value gives an empty list.
		return OlapReportService.getInstance().reportSave(info, new SaveRequest(MODEL, DATASET, Arrays.asList(cells)));
	}

	/** Saved through a template without rules: nothing is computed. */
	private static void store(BGCell... cells) {
		OlapReportService.getInstance().reportSave(new RuleTemplateInfo(MODEL, 999L, 1102L, Collections.emptyMap()),
				new SaveRequest(MODEL, DATASET, Arrays.asList(cells)));
	}

	/** Account to value, of the cells of the entity. */
	private static Map<String, String> byAccount(List<BGCell> cells, String entity) {
		Map<String, String> values = new TreeMap<>();
		for (BGCell cell : cells) {
			if (entity.equals(cell.getMemberMap().get("Entity"))) {
				// The TreeMap orders the map by account, so results compare regardless of cell
				// order. BigDecimal normalises the values, so 15.00 and 15 both read "15" and 2.50
				// reads "2.5".
				values.put(cell.getMemberMap().get("Account"), new BigDecimal(cell.getValue().toString()).stripTrailingZeros().toPlainString());
			}
		}
		return values;
	}

	private static Map<String, String> values(String... pairs) {
		Map<String, String> values = new TreeMap<>();
		// Arguments alternate account and value, so the count must be even.
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return values;
	}

	@Test
	void savesThenQueriesWithLeafRuleStored() {
		// The two input cells give two entries in the result; the computed A3 does not add a
		// third.
		assertEquals(2, save(cell("E1", "A1", "Money", 10), cell("E1", "A2", "Money", 5)).size());
		// the save ran the template's leaf rule: a plain read sees A3 at once
		assertEquals(values("A3", "15"), byAccount(OlapCommService.getInstance().queryList(
				new QueryRequest(MODEL, DATASET, scope("E1", "Money", "A3"))), "E1"));
		// saving the same value again changes nothing
		assertEquals(0, save(cell("E1", "A1", "Money", 10)).size());
		// E2 is saved with 1 and 2, so R1 should give it A3 = 3.
		save(cell("E2", "A1", "Money", 1), cell("E2", "A2", "Money", 2));

		// Querying by template runs its rules over the scope: A3 = 10 + 5 = 15.
		List<BGCell> e1 = OlapReportService.getInstance().reportQuery(TEMPLATE,
				Collections.singletonList(new QueryRequest(MODEL, DATASET, scope("E1", "Money", "A1", "A2", "A3"))));
		assertEquals(values("A1", "10", "A2", "5", "A3", "15"), byAccount(e1, "E1"));
		// by the rule ids, as a report without a stored template asks
		List<BGCell> e2 = OlapReportService.getInstance().reportQuery(set(301L, 302L),
				Collections.singletonList(new QueryRequest(MODEL, DATASET, scope("E2", "Money", "A1", "A2", "A3"))));
		// Passing rule ids instead of a template computes A3 = 1 + 2 = 3 for E2.
		assertEquals(values("A1", "1", "A2", "2", "A3", "3"), byAccount(e2, "E2"));
		// the leaf result was stored: a plain read sees it
		List<BGCell> stored = OlapCommService.getInstance().queryList(new QueryRequest(MODEL, DATASET, scope("E1", "Money", "A3")));
		assertEquals(values("A3", "15"), byAccount(stored, "E1"));
	}

	@Test
	void readsTextMetricsWithoutRules() {
		// Saves a text value for the Note metric next to a money value.
		save(cell("E1", "A1", "Money", 10), cell("E1", "A1", "Note", "checked"));
		Map<String, Set<String>> scope = scope("E1", "Money", "A1", "A2", "A3");
		// Widens Metric so both kinds of cell come back in one request.
		scope.put("Metric", set("Money", "Note"));
		List<BGCell> cells = OlapReportService.getInstance().reportQuery(TEMPLATE,
				Collections.singletonList(new QueryRequest(MODEL, DATASET, scope)));
		// The Note cell comes back with its text unchanged.
		assertEquals(Collections.singletonList("checked"), cells.stream().filter(c -> "Note".equals(c.getMemberMap().get("Metric")))
				.map(BGCell::getValue).collect(Collectors.toList()));
		// A2 was never saved, so no A2 cell is returned, yet R1 still gives A3 = 10. A missing
		// operand therefore adds as zero.
		assertEquals(values("A1", "10", "A3", "10"), byAccount(cells.stream().filter(c -> "Money".equals(c.getMemberMap().get("Metric")))
				.collect(Collectors.toList()), "E1"));
	}

	@Test
	void runsLeafRulesInTheOrderOfTheirSuccessors() {
		// R4: A2 = A1 + 1, to run before R1 (A3 = A1 + A2), which therefore reads the new A2
		HostData.loadJsonText("{\"eb_bizruleset\":[{\"id\":304,\"model\":1,\"number\":\"R4\",\"name\":\"R4\",\"status\":true,"
				+ "\"ruletype\":\"0\",\"executerange\":\"LEAF\",\"formulastring\":\"MBR:[k8]=MBR:[k9]+1\",\"successors\":\"301\","
				+ "\"bizctrlrange\":200,\"maindimension\":12,\"usescope\":\"[{\\\"dimensionNumber\\\":\\\"Metric\\\",\\\"memberList\\\":"
				+ "[{\\\"number\\\":\\\"Money\\\",\\\"range\\\":\\\"10\\\"}]}]\"}],"
				+ "\"eb_bizrulesetacc\":[{\"id\":407,\"ruleid\":304,\"isleft\":true,\"memberkey\":\"k8\","
				+ "\"dimenstionjsonfix\":\"[{\\\"dimNumber\\\":\\\"Account\\\",\\\"number\\\":\\\"A2\\\"}]\"},"
				+ "{\"id\":408,\"ruleid\":304,\"isleft\":false,\"memberkey\":\"k9\","
				+ "\"dimenstionjsonfix\":\"[{\\\"dimNumber\\\":\\\"Account\\\",\\\"number\\\":\\\"A1\\\"}]\"}],"
				+ "\"eb_leafbizruletemplatedis\":[{\"id\":503,\"template\":500,\"bizrule\":304}]}");
		// On save R4 runs first, A2 = 10 + 1 = 11, replacing the saved 5. R1 then reads the new
		// value: A3 = 10 + 11 = 21.
		save(cell("E1", "A1", "Money", 10), cell("E1", "A2", "Money", 5));
		// the save ran them in that order too
		assertEquals(values("A2", "11", "A3", "21"), byAccount(OlapCommService.getInstance().queryList(
				new QueryRequest(MODEL, DATASET, scope("E1", "Money", "A2", "A3"))), "E1"));
		List<BGCell> cells = OlapReportService.getInstance().reportQuery(TEMPLATE,
				Collections.singletonList(new QueryRequest(MODEL, DATASET, scope("E1", "Money", "A1", "A2", "A3"))));
		// The query keeps the same order and returns A2 = 11, not the saved 5.
		assertEquals(values("A1", "10", "A2", "11", "A3", "21"), byAccount(cells, "E1"));
	}

	@Test
	void followsTheTemplateRulesWithTheRulesAfterThem() {
		// R5: A4 = A3 * 2, after R1 in the rule graph, on no template
		HostData.loadJsonText("{\"epm_accountmembertree\":[{\"id\":1205,\"model\":1,\"dimension\":12,\"number\":\"A4\",\"name\":\"A4\","
				+ "\"parent\":1201,\"isleaf\":true,\"level\":2,\"longnumber\":\"A0!A4\",\"dseq\":1205,\"dataset\":100}],"
				+ "\"eb_bizruleset\":[{\"id\":305,\"model\":1,\"number\":\"R5\",\"name\":\"R5\",\"status\":true,\"ruletype\":\"0\","
				+ "\"executerange\":\"LEAF\",\"formulastring\":\"MBR:[k8]=MBR:[k9]*2\",\"bizctrlrange\":200,\"maindimension\":12,"
				+ "\"usescope\":\"[{\\\"dimensionNumber\\\":\\\"Metric\\\",\\\"memberList\\\":[{\\\"number\\\":\\\"Money\\\",\\\"range\\\":\\\"10\\\"}]}]\"}],"
				+ "\"eb_bizrulesetacc\":[{\"id\":407,\"ruleid\":305,\"isleft\":true,\"memberkey\":\"k8\","
				+ "\"dimenstionjsonfix\":\"[{\\\"dimNumber\\\":\\\"Account\\\",\\\"number\\\":\\\"A4\\\"}]\"},"
				+ "{\"id\":408,\"ruleid\":305,\"isleft\":false,\"memberkey\":\"k9\","
				+ "\"dimenstionjsonfix\":\"[{\\\"dimNumber\\\":\\\"Account\\\",\\\"number\\\":\\\"A3\\\"}]\"}]}");
		// Edits the stored R1 row so that its successor is R5.
		DynamicObject r1 = HostData.find("eb_bizruleset", 301L);
		r1.set("successors", "305");
		HostData.put("eb_bizruleset", r1);
		// The cache is rebuilt from the edited rule row.
		ModelCacheContext.getOrCreate(MODEL, true);
		// store runs no rules, so only A1 and A2 exist afterwards, as the next assertion confirms.
		store(cell("E1", "A1", "Money", 10), cell("E1", "A2", "Money", 5));
		Map<String, Set<String>> scope = scope("E1", "Money", "A1", "A2", "A3", "A4");
		assertEquals(values("A1", "10", "A2", "5"), byAccount(OlapCommService.getInstance().queryList(new QueryRequest(MODEL, DATASET, scope)), "E1"));
		// opened: R1 computes A3 and R5 follows it
		OlapReportService.getInstance().reportQuery(TEMPLATE, Collections.singletonList(new QueryRequest(MODEL, DATASET, scope("E1", "Money", "A1", "A2", "A3"))));
		assertEquals(values("A1", "10", "A2", "5", "A3", "15", "A4", "30"),
				byAccount(OlapCommService.getInstance().queryList(new QueryRequest(MODEL, DATASET, scope)), "E1"));
		// saved: R1 and then R5 run, on E1 only
		save(cell("E1", "A1", "Money", 20));
		assertEquals(values("A1", "20", "A2", "5", "A3", "25", "A4", "50"),
				byAccount(OlapCommService.getInstance().queryList(new QueryRequest(MODEL, DATASET, scope)), "E1"));
		scope.put("Entity", set("E2"));
		// Nothing was saved for E2, and neither rule wrote to it.
		assertTrue(OlapCommService.getInstance().queryList(new QueryRequest(MODEL, DATASET, scope)).isEmpty());
	}

	@Test
	void storesALeafRuleThatDividesMembers() {
		// R6: A3 = A1 / A2; a division by 0 gives no value
		HostData.loadJsonText("{\"eb_bizruleset\":[{\"id\":306,\"model\":1,\"number\":\"R6\",\"name\":\"R6\",\"status\":true,"
				+ "\"ruletype\":\"0\",\"executerange\":\"LEAF\",\"formulastring\":\"MBR:[k8]=MBR:[k9]/MBR:[k7]\",\"bizctrlrange\":200,"
				+ "\"maindimension\":12,\"usescope\":\"[{\\\"dimensionNumber\\\":\\\"Metric\\\",\\\"memberList\\\":"
				+ "[{\\\"number\\\":\\\"Money\\\",\\\"range\\\":\\\"10\\\"}]}]\"}],"
				+ "\"eb_bizrulesetacc\":[{\"id\":407,\"ruleid\":306,\"isleft\":true,\"memberkey\":\"k8\","
				+ "\"dimenstionjsonfix\":\"[{\\\"dimNumber\\\":\\\"Account\\\",\\\"number\\\":\\\"A3\\\"}]\"},"
				+ "{\"id\":408,\"ruleid\":306,\"isleft\":false,\"memberkey\":\"k9\","
				+ "\"dimenstionjsonfix\":\"[{\\\"dimNumber\\\":\\\"Account\\\",\\\"number\\\":\\\"A1\\\"}]\"},"
				+ "{\"id\":409,\"ruleid\":306,\"isleft\":false,\"memberkey\":\"k7\","
				+ "\"dimenstionjsonfix\":\"[{\\\"dimNumber\\\":\\\"Account\\\",\\\"number\\\":\\\"A2\\\"}]\"}]}");
		// E2 gets a divisor of 0 and an A3 of 9 already stored, to see what a division by zero
		// leaves behind.
		store(cell("E1", "A1", "Money", 10), cell("E1", "A2", "Money", 4), cell("E2", "A1", "Money", 3), cell("E2", "A2", "Money", 0),
				cell("E2", "A3", "Money", 9));
		Map<String, Set<String>> scope = scope("E1", "Money", "A1", "A2", "A3");
		scope.put("Entity", set("E1", "E2"));
		// Runs R6 alone over both entities, so E1 gets A3 = 10 / 4 = 2.5.
		OlapReportService.getInstance().reportQuery(set(306L), Collections.singletonList(new QueryRequest(MODEL, DATASET, scope)));
		scope.put("Account", set("A3"));
		List<BGCell> stored = OlapCommService.getInstance().queryList(new QueryRequest(MODEL, DATASET, scope));
		assertEquals(values("A3", "2.5"), byAccount(stored, "E1"));
		// The 9 stored for E2 no longer reads: a zero divisor gives no value and the earlier value
		// is gone.
		assertTrue(byAccount(stored, "E2").isEmpty());
	}

	@Test
	void computesNonLeafRuleWithoutStoringIt() {
		// Price is the metric that R2 applies to.
		save(cell("E1", "A1", "Price", 7));
		List<BGCell> cells = OlapReportService.getInstance().reportQuery(TEMPLATE,
				Collections.singletonList(new QueryRequest(MODEL, DATASET, scope("E1", "Price", "A0", "A1"))));
		// R2 gives A0 = 7 * 2 = 14 in the query result.
		assertEquals(values("A0", "14", "A1", "7"), byAccount(cells, "E1"));
		// not stored: a plain read of A0 does not see the computed value
		assertFalse(byAccount(OlapCommService.getInstance().queryList(new QueryRequest(MODEL, DATASET, scope("E1", "Price", "A0"))), "E1")
				.containsValue("14"));
		// export applies the same rules and also returns the computed A0.
		List<BGCell> exported = OlapReportService.getInstance().export(TEMPLATE,
				Collections.singletonList(new QueryRequest(MODEL, DATASET, scope("E1", "Price", "A0", "A1"))));
		assertEquals(values("A0", "14", "A1", "7"), byAccount(exported, "E1"));
	}

	@Test
	void readsNothingWithoutReadPermission() {
		save(cell("E1", "A1", "Money", 10));
		// User 8 has no manager row, so the query returns no cells instead of throwing.
		RequestContext.getOrCreate().setUserId("8");
		assertTrue(OlapReportService.getInstance().reportQuery(TEMPLATE,
				Collections.singletonList(new QueryRequest(MODEL, DATASET, scope("E1", "Money", "A1", "A2", "A3")))).isEmpty());
	}

	@Test
	void listsFloatMembersThatHoldValues() {
		// A2 holds 0 to show that a zero does not count as a held value.
		store(cell("E1", "A1", "Money", 10), cell("E1", "A2", "Money", 0), cell("E2", "A3", "Money", 4));
		FloatQueryRequest request = new FloatQueryRequest();
		request.setModelId(MODEL);
		request.setDatasetId(DATASET);
		request.setNumber("B3");
		request.setRangeType(1);
		// Account is the floating dimension. Period and metric are fixed, with one member list per
		// set of fixed dimension numbers.
		request.setFloatDims(Collections.singletonList("Account"));
		FloatQueryRequest.FixedDim fixedDim = new FloatQueryRequest.FixedDim();
		fixedDim.setDimNumbers(Arrays.asList("BudgetPeriod", "Metric"));
		fixedDim.setMemberNumbers(Collections.singletonList(Arrays.asList("M01", "Money")));
		request.setFixedDim(fixedDim);
		Map<String, Set<String>> memberInfo = scope("E1", "Money", "A1", "A2", "A3");
		memberInfo.put("Entity", set("E1", "E2"));
		request.setMemberInfo(memberInfo);

		// A1 and A3 hold nonzero values in E1 and E2; A2, with only 0, is left out.
		assertEquals(set("A1", "A3"), floatAccounts(request));
		memberInfo.put("Entity", set("E2"));
		// The memberInfo map is changed in place between calls, and the next result covers E2
		// alone.
		assertEquals(set("A3"), floatAccounts(request));
		// without root permission on the model, only the topmost float members are read
		request.setFilterTopItems(true);
		memberInfo.put("Entity", set("E1", "E2"));
		memberInfo.put("Account", set("A0", "A1", "A3"));
		// Of A0, A1 and A3 only A0 comes back, as the topmost of them.
		assertEquals(set("A0"), floatAccounts(request));
		// a dimension of the dataset without members is refused
		memberInfo.remove("Metric");
		// The refusal is a KDBizException whose message contains the dimension number.
		assertTrue(assertThrows(KDBizException.class, () -> floatAccounts(request)).getMessage().contains("Metric"));
	}

	private static Set<String> floatAccounts(FloatQueryRequest request) {
		// Expects one FloatRows for the one request. Account is the only float dimension, so the
		// first column item of each row is an account number.
		List<FloatRows> rows = OlapReportService.getInstance().getFloatMember(TEMPLATE, Collections.singletonList(request), "0");
		assertEquals(1, rows.size());
		return rows.get(0).getFloatRows().stream().map(r -> r.getColItems().get(0)).collect(Collectors.toCollection(LinkedHashSet::new));
	}
}
