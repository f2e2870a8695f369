package kd.epm.eb.formplugin.analysereport.webOffice;

import java.io.Serializable;

/**
 * A variable chosen for an analysis-report template (a row of "eb_analysevarsel"): the variable's id,
 * number and name, its type (parameter, condition or combination) and the bookmark key it fills.
 */
public class AnalyseWebOfficeVarEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String varType;
    private String varKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public String getVarType() {
        return varType;
    }

    public void setVarType(String varType) {
        this.varType = varType;
    }

    public String getVarKey() {
        return varKey;
    }

    public void setVarKey(String varKey) {
        this.varKey = varKey;
    }
}
