/*
 * A template column subtype holding a formula string, stored and returned exactly as set.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class NumberColumn extends BaseColumn {

    private String formula;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
