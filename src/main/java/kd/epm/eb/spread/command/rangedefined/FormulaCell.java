package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * Describes a cell that holds a formula in the commands sent to the spread.
 */
public class FormulaCell implements Serializable {

    private static final long serialVersionUID = 1L;
}
