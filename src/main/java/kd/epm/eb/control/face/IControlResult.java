/*
 * Declares the outcome of a control call: a result enum, a cause list that grows one cause or a
 * collection at a time, a warning-detail map, and a Boolean object for the over-budget message
 * that can be null.
 */
package kd.epm.eb.control.face;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.eums.ControlResultEnum;

public interface IControlResult {

    public ControlResultEnum getResult();

    public void setResult(ControlResultEnum resultType);

    public List<IResultCause> getCause();

    public void addCause(IResultCause cause);

    public void addCauses(Collection<IResultCause> cause);

    public Map<String, Object> getWarningResult();

    public void setWarningResult(Map<String, Object> warningResult);

    public Boolean getShowBeyondMessage();

    public void setShowBeyondMessage(Boolean showBeyondMessage);
}
