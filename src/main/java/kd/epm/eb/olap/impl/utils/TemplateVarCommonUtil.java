package kd.epm.eb.olap.impl.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Recognises dimension variables in templates and rules and moves budget periods by an offset.
 */
public class TemplateVarCommonUtil {

	/** The key asking whether variables are resolved at all. */
	private static final String NEED_VAR = "isNeedVar";

	/** Variable numbers begin with this sign, e.g. "@BaseY", "@LastY.LE1001" or "@CurY+1". */
	public static final String VAR_PREFIX = "@";

	private TemplateVarCommonUtil() {
	}

	/**
	 * Whether the number is a variable of the dimension rather than a member. Called with
	 * "isNeedVar" it tells whether variables are resolved: they are.
	 */
	public static boolean checkIsVar(String number, String dimNumber) {
		if (number == null) {
			return false;
		}
		if (NEED_VAR.equals(number)) {
			return true;
		}
		return number.trim().startsWith(VAR_PREFIX);
	}

	/**
	 * The budget period member that lies offset places from the given one (negative: before), or
	 * "error" when that falls outside the dimension.
	 */
	public static String getOff(String number, int offset, Long modelId) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Member member = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), number, offset);
		return member == null ? "error" : member.getNumber();
	}

	/**
	 * The model's variables, per dimension number: variable number to variable name. Empty when
	 * the flag does not ask for variables.
	 */
	public static Map<String, Map<String, String>> getVarIDNumberMap(String flag, Long modelId) {
		Map<String, Map<String, String>> result = new HashMap<>(8);
		if (!checkIsVar(flag, "")) {
			return result;
		}
		for (DynamicObject var : QueryServiceHelper.query("eb_periodvariable", "number,name,dimension.number",
				new QFilter("model", "=", modelId).toArray())) {
			result.computeIfAbsent(var.getString("dimension.number"), d -> new HashMap<>(16)).put(var.getString("number"), var.getString("name"));
		}
		return result;
	}
}
