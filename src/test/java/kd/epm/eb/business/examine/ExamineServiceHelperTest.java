/*
 * Parses examine formulas without any host data. ExamineServiceHelper turns quoted
 * "Dim|Member,..." blocks into a BinaryExpr tree, and a bracketed range string into expression
 * lists keyed by dimension. ScriptParseUtils.prase parses script text into a list of statements
 * and throws ParseException on malformed input.
 */
package kd.epm.eb.business.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * Examine formulas: quoted member blocks become member groups of the comparison; ranges become
 * member-scope functions.
 */
public class ExamineServiceHelperTest {

    @Test
    public void formulaOfMemberBlocks() {
        // ">=" is the root, with the subtraction on its left, so left.getLeft() is the first
        // block; member index 1 of that block is Account A1.
        BinaryExpr expr = ExamineServiceHelper.switchFormulaStr2Express(
                "\"Entity|E1,Account|A1\"-\"Entity|E1,Account|A2\">=\"Entity|E1,Account|A3\"");
        assertEquals(">=", expr.getOperType().toString());
        BinaryExpr left = (BinaryExpr) expr.getLeft();
        MemberGroupExpr first = (MemberGroupExpr) left.getLeft();
        assertEquals("A1", first.getMembers().get(1).getNumber());
        // A member group prints as MGE(Dim@Member,...), keeping the order of its block.
        assertEquals("MGE(Entity@E1,Account@A3)", expr.getRight().toString());
    }

    @Test
    public void rangeBecomesScopeFunctions() {
        // Each bracket group starts with its dimension; E1!20 yields an expression printed from
        // "@Children(", and Account's A0!90 yields a Leafs function.
        Map<String, List<IExpress>> ranges = ExamineServiceHelper.switchDimRange2Express("(Entity|E1!20,E2!10)(Account|A0!90)");
        assertEquals("@Children(", ranges.get("Entity").get(0).toString().substring(0, 10));
        assertEquals("Leafs", ((FunctionExpr) ranges.get("Account").get(0)).getFunctionName());
    }

    @Test
    public void parserPrecedenceConditionsAndErrors() {
        ScriptParseUtils parse = new ScriptParseUtils();
        // The round trip keeps B*2 grouped under the addition and keeps the explicit parentheses
        // around D-E.
        assertEquals("A+B*2>=C-(D-E)", parse.prase("A+B*2>=C-(D-E)").get(0).toString());
        assertTrue(parse.prase("IF [A>B] {C=1} ELSE {C=2}").get(0) instanceof ConditionExpr);
        // A semicolon splits the text into two statements.
        assertEquals(2, parse.prase("A=1;B=2").size());
        assertThrows(ParseException.class, () -> parse.prase("A+"));
        // MGE with a bare dimension and no member is rejected.
        assertThrows(ParseException.class, () -> parse.prase("MGE(Account)"));
        // A quoted block without "|" still parses as an operand of the comparison, while the same
        // text with an unclosed quote fails.
        assertEquals(">=", ((BinaryExpr) parse.prase("\"AccountA1\">=\"AccountA2\"").get(0)).getOperType().toString());
        assertThrows(ParseException.class, () -> parse.prase("\"AccountA1>=A2"));
    }
}
