package kd.epm.eb.common.bgmddatalock;

import java.util.Map;

/**
 * The data locks (bgmd_datalock) of one model and business model. A member array holds one member
 * number per control dimension, in the slots of BgmdDataLockUtils.getControlDimNumberMap().
 */
public interface IBgmdDataLockCache {

    /** Whether the combination is locked; false when a slot is empty. */
    boolean isDataLock(String[] members);

    /** Whether the members of the control dimensions (dimension number to member number) are locked. */
    boolean isDataLock(Map<String, String> memberMap);

    /**
     * The entities locked for the combination without its entity slot: entity number to the
     * period bits locked in the period's year, or null when none is.
     */
    Map<String, Integer> getEntityPeriodDataLock(String[] members);
}
