package kd.epm.eb.common.rule.ruleFunction;

import java.util.Set;

/**
 * The members of one dimension a function refers to; skip: the dimension is not looped over for
 * the function, loop: it is; filterMembers narrow the members when given; refProp: a property the
 * function reads.
 */
public class FunctionRefMember {

    private String dimNumber;
    private Set<String> members;
    private Set<String> filterMembers;
    private boolean skip;
    private boolean loop;
    private String refProp;

    public FunctionRefMember(String dimNumber, Set<String> members, Set<String> filterMembers, boolean skip,
                             boolean loop, String refProp) {
        this.dimNumber = dimNumber;
        this.members = members;
        this.filterMembers = filterMembers;
        this.skip = skip;
        this.loop = loop;
        this.refProp = refProp;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Set<String> getMembers() {
        return members;
    }

    public Set<String> getFilterMembers() {
        return filterMembers;
    }

    public boolean isSkip() {
        return skip;
    }

    public boolean isLoop() {
        return loop;
    }

    public String getRefProp() {
        return refProp;
    }
}
