package kd.epm.eb.common.dao.formula;

/**
 * A member of a member range handed to the range picker: the scope member of a rule
 * (kd.epm.eb.common.f7.MemberCondition) that may also be a variable, built from its number, name,
 * long number and range code, with its id given as text.
 */
public class MemberCondition extends kd.epm.eb.common.f7.MemberCondition {

    private boolean variable;

    public MemberCondition() {
    }

    public MemberCondition(String number, String name, String longnumber, String range) {
        setNumber(number);
        setName(name);
        setLongnumber(longnumber);
        setRange(range);
    }

    /** The id as text; a blank text leaves no id. */
    public void setId(String id) {
        setId(id == null || id.trim().isEmpty() ? null : Long.valueOf(id.trim()));
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
