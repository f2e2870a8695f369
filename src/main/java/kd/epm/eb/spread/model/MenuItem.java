package kd.epm.eb.spread.model;

import java.io.Serializable;

/**
 * Describes an item of the spread's context menu in the commands sent to the spread.
 */
public class MenuItem implements Serializable {

    private static final long serialVersionUID = 1L;
}
