package kd.epm.eb.formplugin.utils.BizRuleGroup;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Wraps BusinessDataServiceHelper.loadFromCache, choosing the overload with or without a field
 * list depending on whether selectFields is null, and returns the resulting map unchanged.
 */
public class bizRuleQueryUtil {
	private final static bizRuleQueryUtil instance = new bizRuleQueryUtil();

	public static bizRuleQueryUtil getInstance() {
		return instance;
	}

	public Map<Object, DynamicObject> loadFromCache(String formid, String selectFields, QFilter[] qf) {
		Map<Object, DynamicObject> memb = null;
		if (selectFields == null)
			memb = BusinessDataServiceHelper.loadFromCache(formid, qf);
		else
			memb = BusinessDataServiceHelper.loadFromCache(formid, selectFields, qf);

		return memb;
	}
	
}
