/*
 * Carries the context of one control run: the model, the budget org unit, the business date, a log
 * stats object and an optional process map. The org unit's parent ids are looked up in the org
 * structure on first request and cached on the instance. copy builds a context for another model
 * that shares every other reference.
 */
package kd.epm.eb.control.impl.model;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OrgUtils;

public class BgControlData {

	// 预算模型
	private BizModel bizModel;
	// 预算组织
	private BizOrgUnit bizOrgUnit;
	// 业务日期
	private Date bizTime;

	public BizModel getBizModel() {
		return bizModel;
	}

	public void setBizModel(BizModel bizModel) {
		this.bizModel = bizModel;
	}

	public BizOrgUnit getBizOrgUnit() {
		return bizOrgUnit;
	}

	public Date getBizTime() {
		return bizTime;
	}

	// 过程参数
	private Map<String, Object> process = null;

	public void setProcess(Map<String, Object> process) {
		this.process = process;
	}

	public Map<String, Object> getProcess() {
		return process;
	}

	private LogStats stats;

	public LogStats getStats() {
		return stats;
	}

	public BgControlData(BizModel bizModel, BizOrgUnit bizOrgUnit, Date bizTime, LogStats stats) {
		super();
		this.bizModel = bizModel;
		this.bizOrgUnit = bizOrgUnit;
		this.bizTime = bizTime;
		this.stats = stats;
	}

	private Set<Long> parentIds;

	public Set<Long> getParentIds() {
		// Returns null without a lookup when there is no org unit or its id is null or 0. The
		// lookup itself is keyed by getOrgId, not getId, and runs again on later calls only while
		// the cached set is still null.
		if (getBizOrgUnit() == null || getBizOrgUnit().getId() == null || getBizOrgUnit().getId() == 0) {
			return null;
		}
		if (parentIds == null) {
			parentIds = OrgUtils.getParentIds("bos_org_structure", getBizOrgUnit().getOrgId(), true,
					OrgViewTypeEnum.IS_ORGUNIT);
		}
		return parentIds;
	}

	/**
	 * Parent ids are not carried over, so the copy repeats the lookup on its first use.
	 */
	public BgControlData copy(BizModel bizModel) {
		BgControlData clone = new BgControlData(bizModel, getBizOrgUnit(), getBizTime(), getStats());
		clone.setProcess(getProcess());
		return clone;
	}
}
