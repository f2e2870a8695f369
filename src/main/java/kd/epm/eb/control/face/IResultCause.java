/*
 * Ties one control parameter to the cause of its result, and renders that cause as warning text.
 */
package kd.epm.eb.control.face;

import kd.epm.eb.control.eums.ControlCauseEnum;

/**
 * 控制结果原因
 */
public interface IResultCause {

    public void setControlParam(IControlParam controlParam);

    public IControlParam getControlParam();

    public void setCause(ControlCauseEnum cause);

    public ControlCauseEnum getCause();

    public String toWarnString();
}
