/*
 * Parses a script by hand, one statement at a time. split cuts the text at top-level separators;
 * each non-blank statement goes first to ConditionExprProxy and, when that returns null, to a
 * recursive-descent parser. parseExpression resets the shared text and pos cursor that every read
 * method advances, so an instance parses one statement at a time and must not be shared between
 * threads.
 */
package kd.epm.eb.business.expr.parse;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConditionExprProxy;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExprProxy;
import kd.epm.eb.business.expr.expr.NameExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 脚本解析：语句以分号或换行分隔（括号内的不算），每条语句解析为一个表达式。
 * 支持条件语句 IF [...] {...} ELSE {...}、数字、名称（含双引号括起的名称）、维度@成员、成员组 MGE(维度@成员,...)、
 * 函数 @名称(参数,...)、括号，以及按优先级结合的二元运算（比较、AND/OR、加减乘除、赋值）。
 */
public class ScriptParseUtils {

    private String text;
    private int pos;

    /**
     * 解析脚本；空文本返回空列表，不能解析时抛出 ParseException
     */
    public List<IExpress> prase(String script) {
        List<IExpress> exprs = new ArrayList<>();
        // A null script yields an empty list; a blank one does too, since every blank statement is
        // skipped.
        if (script == null) {
            return exprs;
        }
        for (String statement : split(script)) {
            if (statement.trim().isEmpty()) {
                continue;
            }
            IExpress condition = ConditionExprProxy.get(statement);
            exprs.add(condition != null ? condition : parseExpression(statement));
        }
        return exprs;
    }

    private static List<String> split(String script) {
        List<String> statements = new ArrayList<>();
        int depth = 0;
        StringBuilder current = new StringBuilder();
        // All three bracket kinds share one depth counter, so a separator inside (), [] or {}
        // stays in its statement; an extra closing bracket makes depth negative and stops all
        // later splitting.
        for (char ch : script.toCharArray()) {
            if (ch == '(' || ch == '[' || ch == '{') {
                depth++;
            } else if (ch == ')' || ch == ']' || ch == '}') {
                depth--;
            }
            // The separator itself is dropped; a \r\n pair leaves an empty statement between its
            // two characters, which prase skips.
            if (depth == 0 && (ch == ';' || ch == '\n' || ch == '\r')) {
                statements.add(current.toString());
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }
        statements.add(current.toString());
        return statements;
    }

    private IExpress parseExpression(String statement) {
        this.text = statement;
        this.pos = 0;
        IExpress expr = parseBinary(-1);
        skipSpaces();
        if (pos < text.length()) {
            throw new ParseException("unexpected text at " + pos + ": " + text.substring(pos));
        }
        return expr;
    }

    /**
     * 优先级爬升：只结合优先级高于 minPriority 的运算符；赋值右结合，其余左结合
     */
    private IExpress parseBinary(int minPriority) {
        IExpress left = parseUnary();
        while (true) {
            skipSpaces();
            int start = pos;
            AbstractOper oper = readOperator();
            if (oper == null || oper.getPriority() <= minPriority) {
                pos = start;
                return left;
            }
            // Example: for a-b-c the inner call's minimum equals the priority of -, so it stops
            // before the second - and the loop builds (a-b)-c; for a=b=c priority minus one lets
            // it take the second = and build a=(b=c).
            int nextMin = oper.getSID() == OperationType.ASSIGN ? oper.getPriority() - 1 : oper.getPriority();
            BinaryExpr binary = new BinaryExpr(oper);
            binary.setLeft(left);
            binary.setRight(parseBinary(nextMin));
            left = binary;
        }
    }

    private IExpress parseUnary() {
        skipSpaces();
        if (peek() == '-') {
            pos++;
            skipSpaces();
            // A minus followed by a number is folded into a negative literal, so -5 and - 5 both
            // give NumberExpr -5.
            if (Character.isDigit(peek()) || peek() == '.') {
                return new NumberExpr("-" + readNumber());
            }
            // Any other operand becomes 0 - operand; since only the next unary is taken, -a*b
            // parses as (0-a)*b.
            BinaryExpr negate = new BinaryExpr(OperationType.getOperByStr("-"));
            negate.setLeft(new NumberExpr("0"));
            negate.setRight(parseUnary());
            return negate;
        }
        return parsePrimary();
    }

    private IExpress parsePrimary() {
        skipSpaces();
        char ch = peek();
        if (ch == 0) {
            throw new ParseException("expression expected: " + text);
        }
        if (ch == '(') {
            pos++;
            // Parentheses leave no node of their own; the grouping lives only in the tree shape,
            // and the minimum -1 lets any operator inside.
            IExpress inner = parseBinary(-1);
            expect(')');
            return inner;
        }
        // A leading dot also starts a number, so .5 is read; a run like 1.2.3 is taken whole and
        // then throws NumberFormatException in the BigDecimal constructor.
        if (Character.isDigit(ch) || ch == '.') {
            return new NumberExpr(readNumber());
        }
        if (ch == '"') {
            // No escape is read: the name ends at the next double quote, and the quotes are not
            // kept.
            int end = text.indexOf('"', pos + 1);
            if (end < 0) {
                throw new ParseException("unclosed quote at " + pos + ": " + text);
            }
            String quoted = text.substring(pos + 1, end);
            pos = end + 1;
            return new NameExpr(quoted);
        }
        if (ch == '@') {
            pos++;
            FunctionExpr function = new FunctionExpr();
            function.setFunctionName(readName());
            expect('(');
            skipSpaces();
            if (peek() != ')') {
                // The loop test consumes each comma, since ++pos is always positive; an immediate
                // ) gives a function with no parameters.
                do {
                    function.getParams().add(parseBinary(-1));
                    skipSpaces();
                } while (peek() == ',' && ++pos > 0);
            }
            expect(')');
            return function;
        }
        String name = readName();
        if (name.isEmpty()) {
            throw new ParseException("unexpected character '" + ch + "' at " + pos + ": " + text);
        }
        skipSpaces();
        // The member-group tag must be followed by an opening parenthesis, spaces allowed;
        // otherwise it falls through as an ordinary name.
        if (MemberGroupExprProxy.TAG.equals(name) && peek() == '(') {
            pos++;
            MemberGroupExpr group = new MemberGroupExpr();
            skipSpaces();
            while (peek() != ')') {
                // An entry without @, or an empty one when readName stops at an odd character,
                // fails in toMember, so the loop never spins in place; end of text fails the check
                // below.
                group.addMember(toMember(readName()));
                skipSpaces();
                if (peek() == ',') {
                    pos++;
                    skipSpaces();
                } else if (peek() != ')') {
                    throw new ParseException("error member group: " + text);
                }
            }
            pos++;
            return group;
        }
        if (name.indexOf('@') > 0) {
            return toMember(name);
        }
        return new NameExpr(name);
    }

    private static MemberExpr toMember(String text) {
        int at = text.indexOf('@');
        // Example: Account@ fails because @ is last, @A fails because it is first, and D@a@b
        // splits at the first @ into dimension D and member a@b.
        if (at <= 0 || at == text.length() - 1) {
            throw new ParseException("error member, dimension@member expected: " + text);
        }
        MemberExpr member = new MemberExpr();
        member.setDimNumber(text.substring(0, at));
        member.setNumber(text.substring(at + 1));
        return member;
    }

    /**
     * 名称：字母、数字、下划线、点、@（维度@成员）及非 ASCII 字符
     */
    private String readName() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '@' || c > 127) {
                pos++;
            } else {
                break;
            }
        }
        return text.substring(start, pos);
    }

    private String readNumber() {
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        return text.substring(start, pos);
    }

    /**
     * 最长匹配的运算符（AND、OR 不区分大小写）；不是运算符时为 null，位置不变
     */
    private AbstractOper readOperator() {
        // Three- and two-character candidates are tried before one-character ones, so the longest
        // operator wins.
        for (int len = 3; len >= 1; len--) {
            if (pos + len > text.length()) {
                continue;
            }
            String candidate = text.substring(pos, pos + len);
            // A word candidate must end at a word boundary: in ORDER, OR is followed by D and is
            // skipped, so no operator is read.
            if (Character.isLetter(candidate.charAt(0))) {
                int end = pos + len;
                if (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
                    continue;
                }
            }
            AbstractOper oper = OperationType.getOperByStr(candidate);
            if (oper != null) {
                pos += len;
                return oper;
            }
        }
        return null;
    }

    private void expect(char ch) {
        skipSpaces();
        if (peek() != ch) {
            throw new ParseException("'" + ch + "' expected at " + pos + ": " + text);
        }
        pos++;
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
