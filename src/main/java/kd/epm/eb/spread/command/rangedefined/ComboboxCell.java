package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * Describes a cell edited with a drop-down list in the commands sent to the spread.
 */
public class ComboboxCell implements Serializable {

    private static final long serialVersionUID = 1L;
}
