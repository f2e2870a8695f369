/*
 * Parses rule formulas into BinaryExpr trees with Parse2RPN, then runs each use of the tree
 * against a small rule. Member keys k2 and k3 are the right items, k1 is the left side, and k4 is
 * added in one test. The tree is rendered to MDX, to another text form, to plain text and to
 * panels. Right-side ranges are analysed with an Evaluator, enlarged dimensions are found with a
 * RuleEnlargeEvaluator, and dependencies and syntax errors are collected with a CheckEnvironment.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/** The rule formula tree: rendering, range analysis, enlargement and the syntax check. */
class BinaryExprTest {

	/**
	 * The whole formula, an assignment, becomes the root BinaryExpr. getRight() returns its right
	 * side.
	 */
	private static BinaryExpr parse(String formula) {
		Parse2RPN parse = new Parse2RPN(formula);
		parse.parse();
		return (BinaryExpr) parse.getExpr();
	}

	/**
	 * Ordered sets, though Set equality ignores order, so the assertions do not depend on it.
	 */
	private static Set<String> set(String... members) {
		return new LinkedHashSet<>(Arrays.asList(members));
	}

	/** k2 is account A1 and k3 account A2; the left side covers entities E1 and E2. */
	private static RuleDto rule() {
		// Left members cover Entity E1 and E2 and Account A3.
		RuleDto rule = new RuleDto();
		List<RuleRightItemDto> items = new ArrayList<>();
		items.add(new RuleRightItemDto("k2", null, Collections.singletonMap("Account", set("A1"))));
		items.add(new RuleRightItemDto("k3", null, Collections.singletonMap("Account", set("A2"))));
		rule.setRuleRightItemDto(items);
		Map<String, Set<String>> left = new HashMap<>();
		left.put("Entity", set("E1", "E2"));
		left.put("Account", set("A3"));
		rule.setLeftMembers(left);
		return rule;
	}

	/**
	 * k1 is the left key and not a right item, so the environment is given its Account A3
	 * reference directly.
	 */
	private static Environment env() {
		Environment env = new Environment(rule());
		env.putMemberRefs("k1", Collections.singletonMap("Account", set("A3")));
		return env;
	}

	@Test
	void rendersMdxAndShrekText() {
		// Each member key becomes a tuple, so k1 becomes ([Account].[A3]), and the formula's
		// parentheses and operators are kept in order.
		assertEquals("([Account].[A3]) = (([Account].[A1]) + ([Account].[A2])) * 2",
				parse("MBR:[k1]=(MBR:[k2]+MBR:[k3])*2").toMdx(env()));
		// a member inside an IF condition is read as 0 when empty
		assertEquals("([Account].[A3]) = IIF(CoalesceEmpty(([Account].[A1]),0) > 0, ([Account].[A1]), 0)",
				parse("MBR:[k1]=IF(MBR:[k2]>0,MBR:[k2],0)").toMdx(env()));
		// In this text form a division is written as div(left , right , null), and the members are
		// written as m(Dimension:Member).
		assertEquals("m(Account:A3) = div(m(Account:A1) , m(Account:A2) + 1 , null )",
				parse("MBR:[k1]=MBR:[k2]/(MBR:[k3]+1)").toShrekString(env()));
		// toString gives back the formula with its spaces removed.
		assertEquals("MBR:[k1]=MBR:[k2]-(MBR:[k3]-1)", parse("MBR:[k1] = MBR:[k2] - (MBR:[k3] - 1)").toString());
		// without an environment the members come from the rule, also inside nested calls
		DimMemberPojo a1 = new DimMemberPojo(1L, "A1", "A1", "A1", "Account", "A", null);
		// In this case k2 resolves through the FormulaPojo member map. k1 is not in that map and
		// prints as the bare [k1].
		FormulaMemberPojo k2 = new FormulaMemberPojo();
		k2.setRefDimMembers(Collections.singletonList(a1));
		BinaryExpr nested = parse("MBR:[k1]=ABS(ABS(IF(MBR:[k2]>0,MBR:[k2],0)))");
		nested.setPojo(new FormulaPojo("R1", null, null, null, Collections.singletonMap("k2", k2), null, null));
		assertEquals("[k1] = ABS(ABS(IIF(CoalesceEmpty(([Account].[A1]),0) > 0, ([Account].[A1]), 0)))", nested.toMdx());
		// Joining the panels in order gives back the original formula text.
		List<ExprPanel> panels = parse("MBR:[k1]=IF(AND(MBR:[k2]>1,MBR:[k3]<2),1,0)").toPanel(new PanelEnvironment());
		assertEquals("MBR:[k1]=IF(AND(MBR:[k2]>1,MBR:[k3]<2),1,0)",
				panels.stream().map(ExprPanel::toString).collect(Collectors.joining()));
	}

	@Test
	void analysesRangeByUnionOrIntersection() {
		// The evaluator works over Entity and Account, and its cell lookup returns null for every
		// cell.
		Evaluator evaluator = new Evaluator(null, rule(), Arrays.asList("Entity", "Account"), cell -> null);
		Map<String, Set<String>> target = new HashMap<>();
		target.put("Entity", set("E1"));
		target.put("Account", set("A3"));
		// A sum joins its operands, so Account is {A1} ∪ {A2}. Entity, which neither item names,
		// keeps the target's E1.
		Map<String, Set<String>> sum = parse("MBR:[k1]=MBR:[k2]+MBR:[k3]").getRight().analyzeRange(target, evaluator);
		assertEquals(set("A1", "A2"), sum.get("Account"));
		assertEquals(set("E1"), sum.get("Entity"));
		// A product intersects its operands, and {A1} ∩ {A2} is empty.
		Map<String, Set<String>> product = parse("MBR:[k1]=MBR:[k2]*MBR:[k3]").getRight().analyzeRange(target, evaluator);
		assertTrue(product.get("Account").isEmpty());
		// a number reads no cell and does not narrow the other side
		assertEquals(set("A1"), parse("MBR:[k1]=MBR:[k2]*3").getRight().analyzeRange(target, evaluator).get("Account"));
	}

	@Test
	void findsEnlargedDimensions() {
		RuleDto rule = rule();
		rule.getRuleRightItemDto().add(new RuleRightItemDto("k4", null, Collections.singletonMap("Entity", set("E1"))));
		// k4 reads Entity E1, while the left side covers E1 and E2, and the evaluator watches
		// Entity and Account.
		RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(rule, new HashSet<>(Arrays.asList("Entity", "Account")), null);
		assertEquals(set("Entity"), parse("MBR:[k1]=MBR:[k2]+MBR:[k4]").getRight().checkRuleEnlarge(evaluator));
		// Null, not an empty set, when the right side adds only a number to k2.
		assertNull(parse("MBR:[k1]=MBR:[k2]+1").getRight().checkRuleEnlarge(evaluator));
	}

	/**
	 * Runs the syntax check with a fresh environment and a dependency set that is thrown away.
	 */
	private static void check(String formula) {
		IExpress expr = parse(formula);
		CheckEnvironment env = new CheckEnvironment();
		env.setNeedDependCalcMember(new HashSet<>());
		expr.doCheck(env);
	}

	@Test
	void checksSyntax() {
		CheckEnvironment env = new CheckEnvironment();
		Set<String> depends = new HashSet<>();
		env.setNeedDependCalcMember(depends);
		// The check records every member key read on the right side, here k2 and k3.
		parse("MBR:[k1]=IF(OR(MBR:[k2]>=1,MBR:[k3]<>2),MBR:[k2]-MBR:[k3],0)").doCheck(env);
		assertEquals(set("k2", "k3"), depends);
		// an AND inside an OR, then a comparison
		check("MBR:[k1]=IF(OR(AND(MBR:[k2]>1,MBR:[k3]<2),MBR:[k2]<0),1,0)");

		// Refused in turn: a formula with no assignment, the % operator, an IF whose condition is
		// a sum, and an AND holding a sum. Each exception message is matched.
		assertTrue(assertThrows(ParseException.class, () -> check("MBR:[k2]+MBR:[k3]")).getMessage().contains("非赋值表达式"));
		assertTrue(assertThrows(ParseException.class, () -> check("MBR:[k1]=MBR:[k2]%2")).getMessage().contains("不支持的符号:%"));
		assertTrue(assertThrows(ParseException.class, () -> check("MBR:[k1]=IF(MBR:[k2]+1,1,0)")).getMessage().contains("不是逻辑比较符"));
		assertTrue(assertThrows(ParseException.class, () -> check("MBR:[k1]=IF(AND(MBR:[k2]+1,MBR:[k3]>1),1,0)")).getMessage()
				.contains("内部含有非二元表达式"));
		// An unbalanced parenthesis fails already in parse(), before any check can run.
		assertThrows(ParseException.class, () -> new Parse2RPN("MBR:[k1]=(MBR:[k2]").parse());
	}
}
