package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * Describes a cell marked with a red corner tag in the commands sent to the spread.
 */
public class RedPointCell implements Serializable {

    private static final long serialVersionUID = 1L;
}
