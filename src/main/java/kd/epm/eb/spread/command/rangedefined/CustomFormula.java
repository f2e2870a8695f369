package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * Describes a custom function registered on the spread in the commands sent to the spread.
 */
public class CustomFormula implements Serializable {

    private static final long serialVersionUID = 1L;
}
