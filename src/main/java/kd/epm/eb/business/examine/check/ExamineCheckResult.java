/*
 * Carries the outcome of one examine run. It holds context ids and a source, a verify flag, a flag
 * for whether any examine applied, a cause map, and the list of per-examine ExamineResult objects.
 * toJSON turns the whole object into fastjson text that includes class names.
 */
package kd.epm.eb.business.examine.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExamineCheckResult implements Serializable {

	private static final long serialVersionUID = 1091948470328507072L;

	// start:上下文信息.
	private Long modelId = null;

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getModelId() {
		return modelId;
	}

	private Long executorId = null;

	public void setExecutorId(Long executorId) {
		this.executorId = executorId;
	}

	public Long getExecutorId() {
		return executorId;
	}

	private String source = null;

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	// end

	private boolean verify = false;

	public void setVerify(boolean verify) {
		this.verify = verify;
	}

	public boolean isVerify() {
		return verify;
	}

	/**
	 * Starts as true, so a result reports that examines apply unless a caller clears it.
	 */
	private boolean hasExamine = true;

	public void setHasExamine(boolean hasExamine) {
		this.hasExamine = hasExamine;
	}

	public boolean isHasExamine() {
		return hasExamine;
	}

	private Map<String, Object> cause = null;

	public Map<String, Object> getCause() {
		return cause;
	}

	public void setCause(Map<String, Object> cause) {
		this.cause = cause;
	}

	/**
	 * The getter returns this same list, so callers add results to it directly.
	 */
	private List<ExamineResult> results = new ArrayList<ExamineResult>(16);

	public List<ExamineResult> getResults() {
		return results;
	}

	/**
	 * Transient keeps the cached text out of Java serialization.
	 */
	private transient String json = null;

	/**
	 * The string is built on the first call and then returned as is, so changes made afterwards do
	 * not appear in it.
	 */
	public String toJSON() {
		if (json == null) {
			// WriteClassName adds type names to the JSON so it can be read back into the same
			// classes.
			json = JSON.toJSONString(this, new SerializerFeature[] { SerializerFeature.WriteClassName });
		}
		return json;
	}

}
