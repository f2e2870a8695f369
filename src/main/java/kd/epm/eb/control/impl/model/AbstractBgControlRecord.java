/*
 * Stores a budget control record as an ordered string-keyed map. Scalar fields sit under fixed
 * keys, and each dimension member is flattened into three keys: the dimension number followed by
 * ".id", ".number" and ".name". Setters write those keys, and getters rebuild Member objects from
 * them. Most getters return null when the id key is absent, but getMember(Dimension) falls back to
 * a none member for user-defined dimensions and otherwise throws. The occurrence period,
 * requesting org unit and requesting account use the same three-key layout under fixed prefixes.
 * The business model is held in a field outside the map, and clone sets it again on the copy.
 */
package kd.epm.eb.control.impl.model;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 预算控制记录对象
 */
public class AbstractBgControlRecord extends LinkedHashMap<String, Object> {

	/**
	 * Keys for the scalar fields in the map. Several of these strings are also used as property
	 * names when BgControlRecord fills its entity object. For occperiod, reqorgunit and reqaccount
	 * that object receives only the id, while this map keeps their id, number and name under
	 * prefixed keys.
	 */
	public static final String FIELD_ID = "id";
	public static final String FIELD_MODELID = "modelid";
	public static final String FIELD_CREATOR = "creator";
	public static final String FIELD_CREATETIME = "createtime";
	public static final String FIELD_ENTITYNUMBER = "entitynumber";
	public static final String FIELD_BIZID = "bizid";
	public static final String FIELD_BIZNUMBER = "biznumber";
	public static final String FIELD_OPERATION = "operation";
	public static final String FIELD_AMOUNT = "amount";
	public static final String FIELD_SETRULE = "settingid";
	public static final String FIELD_REF_BIZID = "frefbizid";
	public static final String FIELD_REQORGUNIT = "reqorgunit";
	public static final String FIELD_REQACCOUNT = "reqaccount";
	public static final String FIELD_ENTRY = "entryid";
	public static final String FIELD_OCCPERIOD = "occperiod";

	/**
	 * The model is kept in a field, not in the map, so iterating or copying the map entries does
	 * not carry it.
	 */
	public void setBizModel(BizModel bizModel) {
		this.bizModel = bizModel;
	}

	public BizModel getBizModel() {
		return this.bizModel;
	}

	// 预算模型
	private BizModel bizModel = null;

	public void setId(Long id) {
		put(FIELD_ID, id);
	}

	public Long getId() {
		return (Long) get(FIELD_ID);
	}

	public void setModelId(Long id) {
		put(FIELD_MODELID, id);
	}

	/**
	 * When a model is attached, its id takes precedence over anything stored by setModelId, so the
	 * map entry is read only for records without a model.
	 */
	public Long getModelId() {
		if (getBizModel() != null) {
			return getBizModel().getId();
		}
		return (Long) get(FIELD_MODELID);
	}

	public void setCreator(Long creator) {
		put(FIELD_CREATOR, creator);
	}

	public Long getCreator() {
		return (Long) get(FIELD_CREATOR);
	}

	public void setCreateTime(Date date) {
		put(FIELD_CREATETIME, date);
	}

	public Date getCreateTime() {
		return (Date) get(FIELD_CREATETIME);
	}

	/**
	 * 设置业务实体标识
	 */
	public void setEntityNumber(String entityNumber) {
		put(FIELD_ENTITYNUMBER, entityNumber);
	}

	public String getEntityNumber() {
		return (String) get(FIELD_ENTITYNUMBER);
	}

	/**
	 * 业务Id
	 */
	public void setBizId(String bizId) {
		put(FIELD_BIZID, bizId);
	}

	public String getBizId() {
		return (String) get(FIELD_BIZID);
	}

	/**
	 * 业务关联Id
	 */
	public void setRefBizId(String refBizId) {
		put(FIELD_REF_BIZID, refBizId);
	}

	public String getRefBizId() {
		return (String) get(FIELD_REF_BIZID);
	}

	/**
	 * 业务编号
	 */
	public void setBizNumber(String bizNumber) {
		put(FIELD_BIZNUMBER, bizNumber);
	}

	public String getBizNumber() {
		return (String) get(FIELD_BIZNUMBER);
	}

	/**
	 * 操作方式
	 */
	public void setOperation(String operation) {
		put(FIELD_OPERATION, operation);
	}

	public String getOperation() {
		return (String) get(FIELD_OPERATION);
	}

	/**
	 * 单据分录ID
	 */
	public void setEntryId(Long entryId) {
		// An id that IDUtils treats as null leaves the key untouched and does not clear an earlier
		// value; getEntryId then reports 0 rather than null.
		if (IDUtils.isNull(entryId)) {
			return;
		}
		put(FIELD_ENTRY, entryId);
	}

	public Long getEntryId() {
		Long entryId = (Long) get(FIELD_ENTRY);
		return entryId != null ? entryId : 0L;
	}

	/**
	 * 发生期间 Long id; String number; String name;
	 */
	public Long getOccPeriodId() {
		// The period parts are read from prefixed keys written by setOccPeriod, and the cast
		// assumes a Long id was stored.
		return (Long) get("occperiod.id");
	}

	public String getOccPeriodNumber() {
		return (String) get("occperiod.number");
	}

	public String getOccPeriodName() {
		return (String) get("occperiod.name");
	}

	/**
	 * 设置发生期间
	 */
	public void setOccPeriod(Member occPeriod) {
		// A null period is ignored, so any period keys written earlier stay in place.
		if (occPeriod == null) {
			return;
		}
		put("occperiod.id", occPeriod.getId());
		put("occperiod.number", occPeriod.getNumber());
		put("occperiod.name", occPeriod.getName());
	}

	/**
	 * 获取发生期间
	 */
	public Member getOccPeriod() {
		Long occPeriodId = getOccPeriodId();
		// Ids of zero or below count as no period, so a stored id of 0 returns null rather than a
		// Member with id 0.
		if (occPeriodId != null && occPeriodId > 0) {
			Member occPeriod = new Member(occPeriodId);
			occPeriod.setNumber(getOccPeriodNumber());
			occPeriod.setName(getOccPeriodName());
			return occPeriod;
		}
		return null;
	}

	public void setReqOrgUnit(Member reqOrgUnit) {
		if (reqOrgUnit == null) {
			return;
		}
		put("reqorgunit.id", reqOrgUnit.getId());
		put("reqorgunit.number", reqOrgUnit.getNumber());
		put("reqorgunit.name", reqOrgUnit.getName());
	}

	/**
	 * The map form copies the id, number and name entries as given. The id must be a Long, or the
	 * cast in getReqOrgUnitId fails on read.
	 */
	public void setReqOrgUnit(Map<String, Object> reqOrgUnit) {
		if (reqOrgUnit == null) {
			return;
		}
		put("reqorgunit.id", reqOrgUnit.get("id"));
		put("reqorgunit.number", reqOrgUnit.get("number"));
		put("reqorgunit.name", reqOrgUnit.get("name"));
	}

	public Member getReqOrgUnit() {
		Long reqOrgUnitId = getReqOrgUnitId();
		// Unlike getOccPeriod, any non-null id, including 0, yields a Member here.
		if (reqOrgUnitId != null) {
			Member reqOrgUnit = new Member(reqOrgUnitId);
			reqOrgUnit.setNumber(getReqOrgUnitNumber());
			reqOrgUnit.setName(getReqOrgUnitName());
			return reqOrgUnit;
		}
		return null;
	}

	public Long getReqOrgUnitId() {
		return (Long) get("reqorgunit.id");
	}

	public String getReqOrgUnitNumber() {
		return (String) get("reqorgunit.number");
	}

	public String getReqOrgUnitName() {
		return (String) get("reqorgunit.name");
	}

	public void setReqAccount(Member reqAccount) {
		if (reqAccount == null) {
			return;
		}
		put("reqaccount.id", reqAccount.getId());
		put("reqaccount.number", reqAccount.getNumber());
		put("reqaccount.name", reqAccount.getName());
	}

	/**
	 * Same map-based copy as the org unit form; a Long id is needed for getReqAccountId's cast.
	 */
	public void setReqAccount(Map<String, Object> reqAccount) {
		if (reqAccount == null) {
			return;
		}
		put("reqaccount.id", reqAccount.get("id"));
		put("reqaccount.number", reqAccount.get("number"));
		put("reqaccount.name", reqAccount.get("name"));
	}

	public Member getReqAccount() {
		Long reqAccountId = getReqAccountId();
		if (reqAccountId != null) {
			Member reqAccount = new Member(reqAccountId);
			reqAccount.setNumber(getReqAccountNumber());
			reqAccount.setName(getReqAccountName());
			return reqAccount;
		}
		return null;
	}

	public Long getReqAccountId() {
		return (Long) get("reqaccount.id");
	}

	public String getReqAccountNumber() {
		return (String) get("reqaccount.number");
	}

	public String getReqAccountName() {
		return (String) get("reqaccount.name");
	}

	/**
	 * 设置维度成员
	 */
	public void setMember(Member member) {
		// The member's dimension number becomes the key prefix. For a dimension numbered D and a
		// member with id 5, this writes D.id=5 plus D.number and D.name, replacing any earlier
		// member of D.
		if (member == null || member.getDimension() == null || StringUtils.isEmpty(member.getDimension().getNumber())) {
			throw new KDBizException(
					ResManager.loadKDString("预算控制记录设置成员错误，维度成员为空或者维度成员的维度信息为空",
							"AbstractBgControlRecord_3", "epm-eb-business", new Object[0]));
		}
		put(member.getDimension().getNumber() + ".id", member.getId());
		put(member.getDimension().getNumber() + ".number", member.getNumber());
		put(member.getDimension().getNumber() + ".name", member.getName());
	}

	/**
	 * 设置维度成员
	 */
	public void setMember(Dimension dimension, Map<String, Object> member) {
		// Every entry of the given map is stored under the dimension prefix, including keys other
		// than id, number and name. getMember reads only those three keys, and no keys are removed
		// before the copy.
		if (dimension == null || member == null) {
			throw new KDBizException(
					ResManager.loadKDString("预算控制记录设置成员错误，维度成员为空或者维度成员的维度信息为空",
							"AbstractBgControlRecord_3", "epm-eb-business", new Object[0]));
		}
		Map.Entry<String, Object> entry = null;
		Iterator<Map.Entry<String, Object>> iter = member.entrySet().iterator();
		while (iter.hasNext()) {
			entry = iter.next();
			put(dimension.getNumber() + "." + entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 设置金额
	 */
	public void setAmount(BigDecimal amount) {
		put(FIELD_AMOUNT, amount);
	}

	/**
	 * 获取金额
	 */
	public BigDecimal getAmount() {
		return (BigDecimal) get(FIELD_AMOUNT);
	}

	/**
	 * 设置规则
	 */
	public void setSetting(Long ruleId) {
		put(FIELD_SETRULE, ruleId);
	}

	/**
	 * 得到规则
	 */
	public Long getSetting() {
		return (Long) get(FIELD_SETRULE);
	}

	/**
	 * 获取成员
	 */
	public Member getMember(Dimension dimension) {
		// Resolution order is the stored member for the dimension number first, then the none
		// member when the dimension is user-defined, otherwise an exception naming the dimension.
		// The dimension is attached to the returned member because the flattened keys do not hold
		// it.
		if (dimension == null || StringUtils.isEmpty(dimension.getNumber())) {
			throw new KDBizException(ResManager.loadKDString("预算控制记录返回维度成员失败，维度不能为空",
					"AbstractBgControlRecord_0", "epm-eb-business", new Object[0]));
		}
		Member member = getMember(dimension.getNumber());
		if (member == null) {
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				member = BgDimensionServiceHelper.getNoneMember(dimension);
			}
		}
		if (member == null) {

			throw new KDBizException(ResManager.loadResFormat("预算控制记录返回(%1)维度的维度成员失败，维度成员不能为空",
					"AbstractBgControlRecord_4", "epm-eb-business", new Object[] { dimension.getNumber() }));

		}
		member.setDimension(dimension);
		return member;
	}

	/**
	 * 获取成员
	 */
	public Member getMember(String dimensionNumber) {
		if (StringUtils.isEmpty(dimensionNumber)) {
			throw new KDBizException(ResManager.loadKDString("预算控制记录返回维度成员失败，维度不能为空",
					"AbstractBgControlRecord_0", "epm-eb-business", new Object[0]));
		}
		// Only the presence of the .id key decides whether a member exists; the number and name
		// may come back null.
		Long memberId = (Long) get(dimensionNumber + ".id");
		if (memberId != null) {
			Member member = new Member(memberId);
			member.setNumber((String) get(dimensionNumber + ".number"));
			member.setName((String) get(dimensionNumber + ".name"));
			return member;
		}
		return null;
	}

	/**
	 * 获取成员编码
	 *
	 * @param dimensionNumber 维度编码
	 * @return 成员编码
	 */
	public String getMemberNumber(String dimensionNumber) {
		if (StringUtils.isEmpty(dimensionNumber)) {
			throw new KDBizException(ResManager.loadKDString("预算控制记录返回维度成员失败，维度不能为空",
					"AbstractBgControlRecord_0", "epm-eb-business", new Object[0]));
		}
		return (String) get(dimensionNumber + ".number");
	}

	/**
	 * 获取成员ID
	 *
	 * @param dimensionNumber 维度编码
	 * @return 成员ID
	 */
	public Long getMemberId(String dimensionNumber) {
		if (StringUtils.isEmpty(dimensionNumber)) {
			throw new KDBizException(ResManager.loadKDString("预算控制记录返回维度成员失败，维度不能为空",
					"AbstractBgControlRecord_0", "epm-eb-business", new Object[0]));
		}
		return (Long) get(dimensionNumber + ".id");
	}

	/**
	 * 获取成员
	 */
	public Map<String, String> getMembers(Collection<Dimension> dimensions) {
		// Null or empty input gives an empty map. Otherwise each dimension goes through
		// getMember(Dimension), so a missing member throws instead of producing a null value, and
		// dimensions sharing a number collapse into one entry.
		if (dimensions == null || dimensions.isEmpty()) {
			return new HashMap<String, String>();
		}
		Map<String, String> members = Maps.newHashMapWithExpectedSize(dimensions.size());
		for (Dimension dimension : dimensions) {
			members.put(dimension.getNumber(), getMember(dimension).getNumber());
		}
		return members;
	}

	/**
	 * 删除维度成员下包括的所有属性
	 */
	public void removeMember(String dimensionNumber) {
		if (StringUtils.isEmpty(dimensionNumber)) {
			throw new KDBizException(ResManager.loadKDString("预算控制记录删除维度成员失败，维度不能为空",
					"AbstractBgControlRecord_2", "epm-eb-business", new Object[0]));
		}
		// Only the three standard keys are removed; extra keys written by setMember(Dimension,
		// Map) remain.
		remove(dimensionNumber + ".id");
		remove(dimensionNumber + ".name");
		remove(dimensionNumber + ".number");
	}

	@Override
	public Object clone() {
		// The map copy is shallow, so mapped values are shared with the source. The copy is also
		// given this record's model object.
		Object obj = super.clone();
		if (obj instanceof AbstractBgControlRecord) {
			((AbstractBgControlRecord) obj).setBizModel(getBizModel());
		}
		return obj;
	}
}
