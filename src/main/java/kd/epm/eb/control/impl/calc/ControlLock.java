/*
 * Base lock handler for budget control: holds the caller's control parameter, returns this from
 * setParameter for chaining, and uses lock type budget/control with a fixed default key of 9009
 * that subclasses override.
 */
package kd.epm.eb.control.impl.calc;

import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.control.face.IControlParameter;

public abstract class ControlLock extends LockHandler {

    private IControlParameter parameter = null;

    public ControlLock setParameter(IControlParameter parameter) {
        this.parameter = parameter;
        return this;
    }

    public IControlParameter getParameter() {
        return this.parameter;
    }

    public String getLockType() {
        return "budget/control";
    }

    public Long getLockKey() {
        return 9009L;
    }
}
