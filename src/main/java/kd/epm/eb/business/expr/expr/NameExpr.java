/*
 * Leaf holding a name; formula text and OLAP text are both the stored name unchanged, so a quoted
 * name prints without its quotes.
 */
package kd.epm.eb.business.expr.expr;

/**
 * 名称（变量）：公式中的标识符，文本即名称本身
 */
public class NameExpr extends AbstractExpr {

    private final String name;

    public NameExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String toOlap() {
        return name;
    }
}
