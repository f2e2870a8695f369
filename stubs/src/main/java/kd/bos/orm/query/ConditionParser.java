// Stand-in for the host platform's API: parses the text of a condition for QFilter.of.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ConditionParser {
    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int paramIndex;

    ConditionParser(String text, Object[] params) {
        this.params = params == null ? new Object[0] : params;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < text.length()) {
                    if (text.charAt(i) == '\'') {
                        if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(text.charAt(i++));
                }
                i++;
                tokens.add(sb.toString());
            } else if ("()?,".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if ("=<>!".indexOf(c) >= 0) {
                int j = i + 1;
                while (j < text.length() && "=<>".indexOf(text.charAt(j)) >= 0) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            } else {
                int j = i;
                while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "()?,'=<>!".indexOf(text.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            }
        }
    }

    QFilter parse() {
        QFilter f = parseOr();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + tokens.get(pos) + "' in condition");
        }
        return f;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String word) {
        if (word.equalsIgnoreCase(peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("condition ends too early");
        }
        return tokens.get(pos++);
    }

    private QFilter parseOr() {
        QFilter f = parseAnd();
        while (accept("or")) {
            f.or(parseAnd());
        }
        return f;
    }

    private QFilter parseAnd() {
        QFilter f = parseTerm();
        while (accept("and")) {
            f.and(parseTerm());
        }
        return f;
    }

    private QFilter parseTerm() {
        if (accept("(")) {
            QFilter f = parseOr();
            if (!accept(")")) {
                throw new IllegalArgumentException("missing ')' in condition");
            }
            return f;
        }
        String property = next();
        String op = next().toLowerCase(Locale.ROOT);
        if ("is".equals(op)) {
            boolean not = accept("not");
            if (!accept("null")) {
                throw new IllegalArgumentException("expected null after is");
            }
            return new QFilter(property, not ? QCP.is_notnull : QCP.is_null, null);
        }
        if ("not".equals(op)) {
            op = "not " + next().toLowerCase(Locale.ROOT);
        }
        if (op.endsWith("in")) {
            if (!accept("(")) {
                throw new IllegalArgumentException("expected '(' after in");
            }
            List<Object> list = new ArrayList<>();
            while (!accept(")")) {
                if (!accept(",")) {
                    list.add(value());
                }
            }
            return new QFilter(property, op, list);
        }
        return new QFilter(property, op, value());
    }

    private Object value() {
        String t = next();
        if ("?".equals(t)) {
            return params[paramIndex++];
        }
        if (t.startsWith("'")) {
            return t.substring(1);
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        try {
            BigDecimal n = new BigDecimal(t);
            return n.scale() <= 0 ? (Object) n.longValueExact() : n;
        } catch (NumberFormatException | ArithmeticException e) {
            return t;
        }
    }
}
