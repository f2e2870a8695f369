/*
 * Builds budget control records from a control parameter or from an earlier record, and converts a
 * record into an eb_bgcontrolrecord entity object. A record built from a control parameter takes
 * the model, business ids, amount, setting id and entry id from that parameter. It also takes one
 * member per passed dimension, the requesting org unit and account, and the metric member when
 * present. getObject walks every dimension of the model and writes each member id into the column
 * mapped for that dimension. Member keys are computed on first request and cached per record.
 */
package kd.epm.eb.control.impl.model;

import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 预算控制记录对象
 */
public class BgControlRecord extends AbstractBgControlRecord {

	private static final long serialVersionUID = -3965131344663949608L;

	/**
	 * 不设置发生期间
	 */
	public static BgControlRecord createFromControlParam(IControlParam controlParam, String entityNumber,
			Collection<Dimension> dimensions, Date createTime, String operation) {
		return createFromControlParam(controlParam, entityNumber, dimensions, createTime, operation, null);
	}

	/**
	 * 根据IControlParam创建
	 */
	public static BgControlRecord createFromControlParam(IControlParam controlParam, String entityNumber,
			Collection<Dimension> dimensions, Date createTime, String operation, Member occPeriod) {
		// Null or empty input returns null instead of a record, so callers must check the result.
		if (controlParam == null || StringUtils.isEmpty(entityNumber) || dimensions == null || dimensions.isEmpty()) {
			return null;
		}
		BgControlRecord record = new BgControlRecord();

		record.setEntityNumber(entityNumber);
		record.setCreateTime(createTime);
		record.setBizModel(controlParam.getBizModel());
		record.setEntityNumber(entityNumber);
		record.setBizId(controlParam.getBizId());
		record.setBizNumber(controlParam.getBizNumber());
		record.setOperation(operation);
		record.setAmount(controlParam.getAmount());
		record.setSetting(controlParam.getSetting().getId());
		record.setRefBizId(controlParam.getRefBizId());
		record.setEntryId(controlParam.getEntryId());
		record.setOccPeriod(occPeriod); // 设置发生期间

		// 单据的维度值存储到单据记录里
		for (Dimension dimension : dimensions) {
			// If the parameter yields no member for a dimension, setMember throws KDBizException.
			// The metric below is checked for null first, so a missing metric is simply skipped.
			record.setMember(controlParam.getMember(false, dimension.getNumber()));
		}

		record.setReqOrgUnit(controlParam.getReqMember(SysDimensionEnum.Entity.getNumber()));

		record.setReqAccount(controlParam.getReqMember(SysDimensionEnum.Account.getNumber()));
		Member metric = controlParam.getMember(false, SysDimensionEnum.Metric.getNumber());
		if (metric != null) {
			record.setMember(metric);
		}
		return record;
	}

	public static BgControlRecord createFromControlParam(BgControlRecord bgControlRecord, Date createTime, String operation) {
		if (bgControlRecord == null) {
			return null;
		}
		// The clone copies all map entries, the model and the cached member keys, so only the
		// creation time and operation differ from the source.
		BgControlRecord record = (BgControlRecord) bgControlRecord.clone();
		record.setCreateTime(createTime);
		record.setOperation(operation);
		return record;
	}

	/**
	 * 获取预算控制记录动态实体对象
	 */
	public DynamicObject getObject() {
		DynamicObject obj = new DynamicObject(
				MetadataServiceHelper.getDataEntityType("eb_bgcontrolrecord"));
		// Each call draws a new global id, so the map's id entry is not used and two calls produce
		// objects with different ids.
		obj.set(FIELD_ID, DBServiceHelper.genGlobalLongId());
		obj.set(FIELD_ENTITYNUMBER, getEntityNumber());
		obj.set(FIELD_BIZID, getBizId());
		obj.set(FIELD_BIZNUMBER, getBizNumber());
		obj.set(FIELD_AMOUNT, getAmount());
		obj.set(FIELD_CREATOR, getCreator());
		obj.set(FIELD_CREATETIME, getCreateTime());
		obj.set(FIELD_OPERATION, getOperation());
		obj.set(FIELD_SETRULE, getSetting() != null ? getSetting() : 0L);
		// A missing setting or period is written as 0 rather than null.
		obj.set(FIELD_OCCPERIOD, getOccPeriod() != null ? getOccPeriodId() : 0L);
		obj.set("model", getBizModel().getId());
		obj.set(FIELD_REQORGUNIT, getReqOrgUnitId());
		obj.set(FIELD_REQACCOUNT, getReqAccountId());
		// 设置预算控制记录的维度
		for (Dimension dimension : getBizModel().getDimensions()) {
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				String userDefined = BgControlUtils.getEBUserDefined(dimension);
				if (userDefined != null) {
					obj.set(userDefined, getMember(dimension).getId());
				}
			} else {
				obj.set((String) BgControlRecordUtils.getRecordProps().get(dimension.getNumber()),
						getMember(dimension).getId());
			}

		}
		obj.set("refbizid", getRefBizId());
		obj.set(FIELD_ENTRY, getEntryId());
		return obj;
	}

	/**
	 * 维度组合键缓存
	 */
	private String memberKey = null;

	private String memberKeyIgnPeriod = null;

	/**
	 * The key is built by BgControlUtils from the model's dimensions, and the two variants are
	 * cached separately. The caches are never reset, so members changed after the first call do
	 * not change the returned key.
	 */
	public String getMemberKey(boolean ignPeriod) {
		if (getBizModel() == null || getBizModel().getDimensions() == null || getBizModel().getDimensions().isEmpty()) {
			throw new KDBizException(ResourceUtils.errorBizModel());
		}
		if (ignPeriod) {
			memberKeyIgnPeriod = memberKeyIgnPeriod != null ? memberKeyIgnPeriod
					: BgControlUtils.getMemberKey(this, false, true, getBizModel().getDimensions());
			return memberKeyIgnPeriod;
		}

		memberKey = memberKey != null ? memberKey
				: BgControlUtils.getMemberKey(this, false, false, getBizModel().getDimensions());
		return memberKey;
	}

	public String getMemberKey() {
		return this.getMemberKey(false);
	}

	/**
	 * 维度组合键缓存（忽略变动类型）
	 */
	private String dataKey = null;

	public String getMemberKeyByIgnChangeType() {
		if (getBizModel() == null || getBizModel().getDimensions() == null || getBizModel().getDimensions().isEmpty()) {
			throw new KDBizException(ResourceUtils.errorBizModel());
		}
		// Cached the same way as getMemberKey, but built with both flags set to true.
		dataKey = dataKey != null ? dataKey
				: BgControlUtils.getMemberKey(this, true, true, getBizModel().getDimensions());
		return dataKey;
	}

}
