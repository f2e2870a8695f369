/*
 * Static helpers for the task execute page: approval state of a report process, open task lookup,
 * remembering the last F7 selection per dimension in the page cache, classifying F7 control keys,
 * permission checks for the current user, tree expansion and map inversion. The F7 caching methods
 * share page cache keys built from the prefix lastselect_ and, for the Entity dimension, the value
 * cached under current_org, so writers and readers must build keys the same way.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecuteHelper {

	/**
	 * 是否存在审批单
	 *
	 * @param reportProcessId 报表流程ID
	 * @return 流程状态3返回1，状态5返回2，审批单状态为C返回3，其他返回0
	 */
	public static int isExistApproveBill(long reportProcessId) {
		// Process status 3 maps to 1 and 5 to 2; any other status falls back to the approve bill,
		// where status "C" gives 3 and anything else, including no bill, gives 0.
		int status = new ApproveBillQuery().getProcessStatus(reportProcessId);
		switch (status) {
			case 3:
				return 1;
			case 5:
				return 2;
			default:
				if ("C".equals(getBillStatus(reportProcessId))) {
					return 3;
				}
				return 0;
		}
	}

	public static String getBillStatus(long reportProcessId) {
		QFilter reportProcessQFilter = new QFilter("id", "=", reportProcessId);
		// Reads the report process's version, data type, period, entity and template, then looks
		// for the approve bill matching all five; an empty string comes back when either record is
		// missing.
		DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "version,datatype,period,entity,template", reportProcessQFilter.toArray());
		if (reportProcess == null) {
			return "";
		}
		QFilter approveBillQFilter = new QFilter("entryentity.tempid", "=", reportProcess.getLong("template"));
		approveBillQFilter.and("eborgid", "=", reportProcess.getLong("entity"));
		approveBillQFilter.and("dim_version", "=", reportProcess.getLong("version"));
		approveBillQFilter.and("dim_datatype", "=", reportProcess.getLong("datatype"));
		approveBillQFilter.and("dim_period", "=", reportProcess.getLong("period"));
		DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", approveBillQFilter.toArray());
		if (approveBill == null) {
			return "";
		}
		return approveBill.getString("billstatus");
	}

	public static boolean isTaskClosed(Long taskid) {
		if (taskid != null) {
			// Returns true only when a task with this id exists and its isclosed flag is false; a
			// null id gives false.
			return QueryServiceHelper.exists("eb_task", new QFilter[]{new QFilter("id", "=", taskid), new QFilter("isclosed", "=", false)});
		}
		return false;
	}

	/**
	 * 查询未关闭任务的名称
	 *
	 * @param subTaskIds 任务ID
	 * @return 以逗号拼接的任务名称
	 */
	public static String isTaskClosed(Set<Long> subTaskIds) {
		String closeTaskNameStr = "";
		if (CollectionUtils.isEmpty(subTaskIds)) {
			return closeTaskNameStr;
		}

		Set<String> closeTaskNameSet = new HashSet(16);
		// Collects names of the given tasks whose isclosed flag is false; null or empty input
		// returns an empty string without querying.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "name", new QFilter[]{new QFilter("id", "in", subTaskIds), new QFilter("isclosed", "=", false)});
		if (query != null && query.size() > 0) {
			for (DynamicObject object : query) {
				closeTaskNameSet.add(object.getString("name"));
			}
		}
		if (closeTaskNameSet.size() > 0) {
			// Names are joined with a full-width comma; being held in a HashSet, duplicate names
			// appear once and their order is not fixed.
			closeTaskNameStr = String.join("，", closeTaskNameSet);
		}

		return closeTaskNameStr;
	}


	public static void cacheUserSelectF7(IFormView formView, String key, String value) {
		if (formView == null || StringUtils.isEmpty(key)) {
			return;
		}
		String dimNumber = getDimNumberFromF7Key(formView, key);
		cacheDimF7(formView, dimNumber, value);
	}

	public static void cacheDimF7(IFormView formView, String dimNumber, String value) {

		if (formView == null || StringUtils.isEmpty(dimNumber)) {
			return;
		}
		IPageCache pageCache = formView.getService(IPageCache.class);

		// Entity selections are kept per organization: with current_org cached as 100, the key
		// becomes 100lastselect_ followed by the Entity dimension number. Other dimensions share
		// one key per page.
		if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
			pageCache.put(pageCache.get("current_org") + "lastselect_" + dimNumber, value);
		} else {
			pageCache.put("lastselect_" + dimNumber, value);
		}
	}

	public static String getUserSelectF7FromCache(IFormView formView, String dimNumber) {
		IPageCache pageCache = formView.getService(IPageCache.class);
		String f7Value = null;

		if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
			f7Value = pageCache.get(pageCache.get("current_org") + "lastselect_" + dimNumber);
			// With no selection cached for the current organization, the organization itself is
			// returned as the Entity value.
			if (StringUtils.isEmpty(f7Value)) {
				f7Value = pageCache.get("current_org");
			}
		} else {
			f7Value = pageCache.get("lastselect_" + dimNumber);
		}

		return f7Value;
	}

	public static Map<String, Long> getUserSelectF7FromCache(IFormView formView) {
		IPageCache pageCache = formView.getService(IPageCache.class);
		String dimNumber = null;
		Map<String, Long> f7KeyValues = new HashMap(16);
		for (Map.Entry<String, String> e : pageCache.getAll().entrySet()) {
			// Only keys beginning with lastselect_ are collected, so Entity entries stored behind
			// a non-empty org prefix are skipped; each value must parse as a long or Long.valueOf
			// throws NumberFormatException.
			if (e.getKey().startsWith("lastselect_") && e.getValue() != null) {
				dimNumber = e.getKey().substring("lastselect_".length());
				f7KeyValues.put(dimNumber, Long.valueOf(e.getValue()));
			}
		}
		return f7KeyValues;
	}

	public static String getDimNumberFromF7Key(IFormView formView, String f7Key) {
		String dimNumber = f7Key;
		if (formView == null || StringUtils.isEmpty(f7Key)) {
			return dimNumber;
		}
		IPageCache pageCache = formView.getService(IPageCache.class);

		// Only ebf7_ keys are translated, through the map serialized under f7_mapping_cache; other
		// keys, or any key while that cache is empty, come back unchanged, and an ebf7_ key absent
		// from the map gives null.
		if (f7Key.startsWith("ebf7_")) {
			String f7serial = pageCache.get("f7_mapping_cache");
			if (StringUtils.isNotEmpty(f7serial)) {
				Map<String, String> dim_f7Key = (Map) ObjectSerialUtil.deSerializedBytes(f7serial);
				//f7对应的dim
				dimNumber = dim_f7Key.get(f7Key);
			}
		}

		return dimNumber;
	}


	/**
	 * description: 判断是否是bcm的维度控件
	 *
	 * @param ctrlKey: 控件标识
	 * @return boolean
	 */
	public static boolean isBcmF7Key(String ctrlKey) {

		// For example, eb_membertree1 and bcm_membertree pass, while ebf7_org does not and is
		// covered by isEbF7Key instead.
		return ctrlKey != null && (ctrlKey.startsWith("bcm_") || ctrlKey.startsWith("eb_")) && ctrlKey.contains("membertree");

	}


	public static boolean isEbF7Key(String ctrlKey) {
		return ctrlKey != null && ctrlKey.startsWith("ebf7_");
	}

	/**
	 * description: 判断是否是维度控件
	 *
	 * @param ctrlKey: 控件标识
	 * @return boolean
	 */
	public static boolean isF7Key(String ctrlKey) {
		return isBcmF7Key(ctrlKey) || isEbF7Key(ctrlKey);
	}


	public static boolean isNopermOrg(Long modelId, Long busModelId, String orgNumber) {
		// A missing or zero model id or an empty org number counts as permitted.
		if (modelId == null || modelId.longValue() == 0 || StringUtils.isEmpty(orgNumber)) {
			return false;
		}
		boolean isHasRootPerm = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), modelId);
		if (isHasRootPerm) {
			return false;
		}
		// Users with root permission on the model skip the member check; otherwise the org is
		// unpermitted only if it appears in the Entity no-permission set built for this model and
		// business model.
		IMemberPermCache memberPermCache = MemberPermCacheServiceHelper.build(null, modelId, busModelId, new String[]{SysDimensionEnum.Entity.getNumber()});
		Set<String> noPermOrgs = memberPermCache.getNopermMems(SysDimensionEnum.Entity.getNumber());
		if (noPermOrgs != null && noPermOrgs.contains(orgNumber)) {
			return true;
		}
		return false;
	}


	/**
	 * Each call opens the given node and recurses into its children with level minus one while
	 * level is positive, so level 0 opens only this node and level 1 also opens its direct
	 * children.
	 */
	public static void spreadTreeNodes(TreeNode treenode, int level) {
		if (treenode != null) {
			treenode.setIsOpened(true);
			if (treenode.getChildren() != null && level > 0) {
				List<TreeNode> nodes = treenode.getChildren();
				Iterator iterator = nodes.iterator();

				while (iterator.hasNext()) {
					TreeNode t = (TreeNode) iterator.next();
					spreadTreeNodes(t, level - 1);
				}
			}
		}
	}

	public static void hideExamineBtn(IFormView view, long modelId) {
		Set<Long> modelIds = new HashSet(16);
		// 汇总当前用户有权限的模型
		modelIds.addAll(MemberPermHelper.getLimitedModelListByUser());
		modelIds.addAll(FunPermissionHelper.getEffectiveByPermModel(view.getEntityId(), ModelUtil.queryApp(view)));
		modelIds.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(),"epm_model", ModelUtil.queryApp(view),view.getEntityId(),"47150e89000000ac"));
		// The model id is checked against the union of models from member permissions, effective
		// function permissions and role models; the four examine buttons and the examine_perm page
		// cache flag, 1 or 0, follow the result.
		if (modelIds.contains(modelId)) {
			view.setVisible(true, new String[]{"exam_check", "exam_report", "examine_check", "examine_report"});
			view.getPageCache().put("examine_perm", "1");
		} else {
			view.setVisible(false, new String[]{"exam_check", "exam_report", "examine_check", "examine_report"});
			view.getPageCache().put("examine_perm", "0");
		}

	}


	/**
	 * description: 键值互换
	 *
	 * @param map 原映射
	 * @return java.util.Map<java.lang.String, java.lang.String>
	 */
	public static Map<String, String> convertKVMap(Map<String, String> map) {
		// Keys and values swap in the source map's iteration order; when values repeat, the last
		// key wins, so {a=x, b=x} becomes {x=b}. Null or empty input gives an empty map.
		Map<String, String> result = new LinkedHashMap(16);
		if (map == null || map.size() == 0) {
			return result;
		}
		for (Map.Entry<String, String> entry : map.entrySet()) {
			result.put(entry.getValue(), entry.getKey());
		}
		return result;
	}

}
