package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * The frozen rows and columns of a sheet: how many at the top (left), and how many trailing ones
 * at the bottom (right); null leaves a side unchanged.
 */
public class SheetFrozenInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer frozenRowCount;

    private Integer frozenTrailingRowCount;

    private Integer frozenColumnCount;

    private Integer frozenTrailingColumnCount;

    public SheetFrozenInfo(Integer frozenRowCount, Integer frozenTrailingRowCount, Integer frozenColumnCount, Integer frozenTrailingColumnCount) {
        this.frozenRowCount = frozenRowCount;
        this.frozenTrailingRowCount = frozenTrailingRowCount;
        this.frozenColumnCount = frozenColumnCount;
        this.frozenTrailingColumnCount = frozenTrailingColumnCount;
    }

    public Integer getFrozenRowCount() {
        return frozenRowCount;
    }

    public Integer getFrozenTrailingRowCount() {
        return frozenTrailingRowCount;
    }

    public Integer getFrozenColumnCount() {
        return frozenColumnCount;
    }

    public Integer getFrozenTrailingColumnCount() {
        return frozenTrailingColumnCount;
    }
}
