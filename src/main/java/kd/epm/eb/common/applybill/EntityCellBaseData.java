/*
 * An immutable pair of a member's id and number, which ApplyBillEntityData stores per cell.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/** The base data (member) a bill cell holds. */
public class EntityCellBaseData implements Serializable {

    private final Long id;
    private final String number;

    /**
     * Both values are stored as given, without null checks.
     */
    public EntityCellBaseData(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
