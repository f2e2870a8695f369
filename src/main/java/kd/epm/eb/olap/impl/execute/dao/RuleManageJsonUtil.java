package kd.epm.eb.olap.impl.execute.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.model.DynamicInfoCollection;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes the JSON columns of business rules: the use scope (a list of dimension
 * conditions, or in the older format a map of condition groups) and the member lists of the
 * formula's member references.
 */
public class RuleManageJsonUtil {

	private RuleManageJsonUtil() {
	}

	/** The use scope as a list of conditions; blank text gives an empty list. */
	public static List<FormulaCondition> getConditions2(String useScope) {
		if (StringUtils.isBlank(useScope)) {
			return new ArrayList<>(0);
		}
		return JSON.parseArray(useScope, FormulaCondition.class);
	}

	/** The older use scope format: condition groups ("condition0", "condition1") by name. */
	public static Map<String, List<FormulaCondition>> getConditions(String useScope) {
		return JSON.parseObject(useScope, new TypeReference<Map<String, List<FormulaCondition>>>() {
		});
	}

	/** The members of one formula member reference, stored as a JSON list. */
	public static FormulaMemberPojo getRefDimMembers(String json) {
		FormulaMemberPojo pojo = new FormulaMemberPojo();
		List<DimMemberPojo> members = StringUtils.isBlank(json) ? new ArrayList<>(0) : JSON.parseArray(json, DimMemberPojo.class);
		pojo.setRefDimMembers(members);
		return pojo;
	}

	public static DynamicInfoCollection getDyInfoCollection(String json) {
		return JSON.parseObject(json, DynamicInfoCollection.class);
	}

	/** A member reference is written back as the list of its members, the form getRefDimMembers reads. */
	public static String writeInfoAsString(Object info) {
		if (info instanceof FormulaMemberPojo) {
			return JSON.toJSONString(((FormulaMemberPojo) info).getRefDimMembers());
		}
		return JSON.toJSONString(info);
	}

	public static String writeValueAsString(Object value) {
		return JSON.toJSONString(value);
	}
}
