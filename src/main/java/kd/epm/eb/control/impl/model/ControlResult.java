/*
 * Collects the outcome of a budget control check: an overall result that stays BEYOND until set
 * otherwise, the causes behind it, a warning map, and whether a beyond message is shown.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IResultCause;

/**
 * 控制结果
 */
public class ControlResult implements IControlResult, Serializable {
	private static final long serialVersionUID = -7896971536789530201L;
	private ControlResultEnum result = ControlResultEnum.BEYOND;

	@Override
	public ControlResultEnum getResult() {
		return result;
	}

	@Override
	public void setResult(ControlResultEnum result) {
		this.result = result;
	}

	private List<IResultCause> causes = new ArrayList<>();

	/**
	 * Callers get a read-only view, so new causes must go through addCause or addCauses.
	 */
	@Override
	public List<IResultCause> getCause() {
		return Collections.unmodifiableList(causes);
	}

	@Override
	public void addCause(IResultCause cause) {
		if (cause != null) {
			causes.add(cause);
		}
	}

	/**
	 * A null or empty collection is ignored, but null elements inside a non-empty one are added.
	 */
	@Override
	public void addCauses(Collection<IResultCause> cause) {
		if (cause == null || cause.isEmpty()) {
			return;
		}
		causes.addAll(cause);
	}

	private Map<String, Object> warningResult = new HashMap<>();

	/**
	 * The map itself is returned, so callers may fill it in place.
	 */
	@Override
	public Map<String, Object> getWarningResult() {
		return this.warningResult;
	}

	@Override
	public void setWarningResult(Map<String, Object> warningResult) {
		this.warningResult = warningResult;
	}

	private Boolean showBeyondMessage = false;

	@Override
	public Boolean getShowBeyondMessage() {
		return this.showBeyondMessage;
	}

	@Override
	public void setShowBeyondMessage(Boolean showBeyondMessage) {
		this.showBeyondMessage = showBeyondMessage;
	}
}
