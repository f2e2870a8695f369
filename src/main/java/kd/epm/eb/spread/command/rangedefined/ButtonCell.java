package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * Describes a cell shown as a button in the commands sent to the spread.
 */
public class ButtonCell implements Serializable {

    private static final long serialVersionUID = 1L;
}
