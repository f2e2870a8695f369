package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * One member of a member range: the member, its long number and the range code (RangeEnum index)
 * taken from it. A property value is held as "property number!value number" in its long number.
 */
public class MemberCondition implements Serializable {

    private String id;
    private String number;
    private String name;
    private String longnumber;
    private String range;
    private boolean prop;
    private boolean variable;
    private Long viewIdLong;

    public MemberCondition() {
    }

    public MemberCondition(String number, String name, String longnumber, String range) {
        this.number = number;
        this.name = name;
        this.longnumber = longnumber;
        this.range = range;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public boolean isProp() {
        return prop;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }
}
