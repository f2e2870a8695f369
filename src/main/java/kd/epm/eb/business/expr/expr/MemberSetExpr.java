/*
 * Keeps member numbers unique in first-added order; callers add through the live set that
 * getMembers returns.
 */
package kd.epm.eb.business.expr.expr;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 成员编码集合
 */
public class MemberSetExpr extends AbstractExpr {

    private final Set<String> members = new LinkedHashSet<>();

    public Set<String> getMembers() {
        return members;
    }
}
