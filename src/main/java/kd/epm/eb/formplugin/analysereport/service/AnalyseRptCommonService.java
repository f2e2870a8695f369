/*
 * Static helpers for the analysis-report form plugins. They check entered numbers and names, show
 * any failure as a tip on the given view, and return false. They also load the report variable
 * types, creating them on first use, and build a business-model tree of reports or templates. The
 * rows in eb_analyserpt_user link a user, a report and a model with an isread flag of '0' or '1'.
 * updateUserAndRptRelation creates and deletes these rows, queryReadReportIds and getReportCount
 * read them, and updateReportRead flips the flag.
 */
package kd.epm.eb.formplugin.analysereport.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.analysereport.entity.FilterEnum;
import kd.epm.eb.formplugin.analysereport.entity.VariableTypeEnum;

/**
 * 分析报告公共服务
 */
public class AnalyseRptCommonService {

	/**
	 * Fields that copyAdd leaves out, so the copied record keeps its own id, number, name and
	 * audit fields instead of taking the source's.
	 */
	private static final Set<String> copyIngoreKeys = new HashSet<>(Arrays.asList("id", "number", "name", "creater", "modifier", "createdate", "modifydate"));

	/**
	 * 编码格式校验
	 * @param number
	 * @return true:success,false:fail
	 */
	public static boolean numberFormatCheck(String number, IFormView formView) {
		// On failure the tip is already shown, so the caller only needs to stop on false.
		if (!CheckStringsUtil.checkNumber(number)) {
			formView.showTipNotification(ResManager.loadKDString("编码只能存在字母、数字和小数点，且不能存在连续的两个小数点以及以小数点开头和结尾。", "AnalyseRptCommonService_0", "epm-eb-formplugin", new Object[]{}));
			return false;
		}
		return true;
	}

	/**
	 * 名称校验
	 * @param name
	 * @return true:success,false:fail
	 */
	public static boolean nameFormatCheck(String name, IFormView formView) {
		// A name of only blanks, such as "  ", trims to length zero and is rejected like an empty
		// one.
		if (StringUtils.isEmpty(name) || name.trim().length() == 0) {
			formView.showTipNotification(ResManager.loadKDString("名称不能为空", "AnalyseRptCommonService_3", "epm-eb-formplugin", new Object[]{}));
			return false;
		}
		return true;
	}

	/**
	*@Description: 校验编码在模型下是否已存在
	*@Param: [number, modelid, metaDataKey, formView]
	*@return: boolean
	*/
	public static boolean numberOnlyCheck(String number, long modelid, String metaDataKey, IFormView formView) {
		// Uniqueness is scoped to one model, so the same number under another model passes.
		// metaDataKey names the entity queried, which must have model and number fields.
		QFBuilder qf = new QFBuilder("model", QCP.equals, modelid);
		qf.add("number", QCP.equals, number);
		if (QueryServiceHelper.exists(metaDataKey, qf.toArrays())) {
			formView.showTipNotification(ResManager.loadKDString("该编码已经存在。", "AnalyseRptCommonService_1", "epm-eb-formplugin", new Object[]{}));
			return false;
		}
		return true;
	}

	/**
	 * 判断分析报告类型编码是否存在
	 * @param number
	 * @param modelid
	 * @param bizmodelid 业务模型
	 */
	public static boolean numberOnlyCheck(String number, long modelid, long bizmodelid, String metaDataKey, IFormView formView) {
		// Adds the business model to the scope, so a number used under another business model of
		// the same model still passes.
		QFBuilder qf = new QFBuilder("model", QCP.equals, modelid);
		qf.add("bizmodel", QCP.equals, bizmodelid);
		qf.add("number", QCP.equals, number);
		if (QueryServiceHelper.exists(metaDataKey, qf.toArrays())) {
			formView.showTipNotification(ResManager.loadKDString("该编码已经存在。", "AnalyseRptCommonService_1", "epm-eb-formplugin", new Object[]{}));
			return false;
		}
		return true;
	}


	/**
	 * Returns the stored types sorted by number, descending, loading only number and name. When
	 * none exist for this model and business model pair, the freshly built types are returned
	 * instead, in enum order.
	 */
	public static DynamicObject[] queryVariableType(long modelid, long bizmodelid) {
		QFBuilder qf = new QFBuilder("model", QCP.equals, modelid);
		qf.add("bizmodel", QCP.equals, bizmodelid);
		DynamicObject[] load = BusinessDataServiceHelper.load("eb_reportvariabletype", "number,name", qf.toArrays(), "number desc");
		if (load == null || load.length == 0) {
			//数据库中暂无基础数据,生成数据
			load = buildAnalyseReportVariableType(modelid, bizmodelid);
		}

		return load;
	}

	/**
	 * 若数据库中尚未有分析报告变量类型和参数的数据时，生成数据
	 * @param modelid
	 * @param bizmodelid
	 * @return
	 */
	private static DynamicObject[] buildAnalyseReportVariableType(long modelid, long bizmodelid) {
		//分析报告中的变量类型
		List<DynamicObject> objects = new ArrayList<>(10);
		// One variable type per enum constant.
		for (VariableTypeEnum value : VariableTypeEnum.values()) {
			objects.add(createVariableType(modelid, bizmodelid, value));
		}

		// 缓存中的维度
		List<DynamicObject> parameters = new ArrayList<>(20);
		// One dimension parameter per dimension of the business model, read from the model cache.
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelid);
		List<Dimension> dimensionList = orCreate.getDimensionListByBusModel(bizmodelid);
		for (Dimension dimension : dimensionList) {
			parameters.add(createParameter(modelid, bizmodelid, dimension));
		}

		DynamicObject[] res = objects.toArray(new DynamicObject[0]);

		//save && cache
		try (TXHandle tx = TX.requiresNew("saveVariableType")) {

			try {
				SaveServiceHelper.save(res);
				SaveServiceHelper.save(parameters.toArray(new DynamicObject[0]));
			} catch (Exception e) {
				tx.markRollback();
			} finally {
				//清除模型缓存
				ModelCacheContext.remove();
			}
		}

		// Only the variable types are returned; the parameters are saved but not handed back.
		return res;
	}

	/**
	 * Fills row roeIndex of the entry grid from the record. A null typeNumber leaves the row's
	 * type cell unchanged.
	 */
	public static void fillEntryEntityRow(DynamicObject object, IDataModel iDataModel, int roeIndex, String typeNumber){
		iDataModel.setValue("id", object.getString("id"), roeIndex);
		iDataModel.setValue("number", object.get("number"), roeIndex);
		iDataModel.setValue("name", object.get("name"), roeIndex);
		iDataModel.setValue("modifier", object.get("modifier"), roeIndex);
		iDataModel.setValue("modifydate", object.get("modifydate"), roeIndex);
		iDataModel.setValue("description", object.get("description"), roeIndex);
		if(typeNumber != null){
			iDataModel.setValue("type", typeNumber, roeIndex);
		}
	}

	/**
	 * 搭建分析报告的树目录结构
	 * @param root
	 * @param map 查询结果
	 * @param prefix 查询字段前缀
	 */
	public static void buildAnalyseRptListTree(TreeNode root, Map<Object, DynamicObject> map, String prefix) {
		// Groups records by business model id, read through the prefix. For example, prefix
		// "template." reads "template.bizmodel.id", "template.id" and "template.name".
		Map<String, List<DynamicObject>> collect = map.values().stream().collect(Collectors.groupingBy(c -> c.getString(prefix + "bizmodel.id")));
		TreeNode bizModelNode = null;
		for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
			for (DynamicObject ob : entry.getValue()) {
				// Each group's node is created on its first record. The long number "bizmodel"
				// marks it as a grouping node, which getTempIdFromTree relies on to tell it apart
				// from leaves.
				if (bizModelNode == null) {
					bizModelNode = new TreeNode(root.getId(), entry.getKey(), ob.getString(prefix + "bizmodel.name"));
					bizModelNode.setLongNumber("bizmodel");
					root.addChild(bizModelNode);
				}
				// A record whose id is already found under this node, searching 20 levels, is
				// skipped, so each id appears once per business model.
				if (bizModelNode.getTreeNode(ob.getString(prefix + "id"), 20) == null){
					bizModelNode.addChild(new TreeNode(entry.getKey(), ob.getString(prefix + "id"), ob.getString(prefix + "name")));
				}
			}
			// Reset so the next group creates its own business-model node.
			bizModelNode = null;
		}
	}

	/**
	 * 差异更新用户的分析报告
	 * @param userids
	 * @param reportId
	 * @param modelid
	 */
	public static void updateUserAndRptRelation(Set<Long> userids, Long reportId, Long modelid) {
		// key为id,value为user.id
		Map<Long, Long> shareUsers = queryUseridsByReportid(reportId, modelid);
		// Difference against the stored shares. With rows {10→u1, 11→u2} and userids {u2, u3}, row
		// 10 is deleted and u3 is added, while u2's row and its read state stay.
		Set<Long> deleteIds = shareUsers.entrySet().stream().filter(s -> !userids.contains(s.getValue())).map(s -> s.getKey()).collect(Collectors.toSet());
		Set<Long> addUserIds = userids.stream().filter(u -> !shareUsers.values().contains(u)).collect(Collectors.toSet());

		List<DynamicObject> objects = new ArrayList<>(addUserIds.size());
		for (Long userid : addUserIds) {
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_analyserpt_user");
			object.set("user", userid);
			object.set("report", reportId);
			object.set("model", modelid);
			// New shares start unread.
			object.set("isread", '0');
			objects.add(object);
		}

		// Empty sets skip the delete and save calls entirely.
		if (deleteIds.size() > 0){
			DeleteServiceHelper.delete("eb_analyserpt_user",new QFilter[]{new QFilter("id", QCP.in, deleteIds)});
		}

		if (objects.size() > 0) {
			SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 根据reportid查询分享的用户集合
	 * @param reportId
	 * @param modelid
	 * @return
	 */
	private static Map<Long,Long> queryUseridsByReportid(Long reportId, Long modelid) {
		QFBuilder qf = new QFBuilder("report", "=", reportId);
		qf.add("model", QCP.equals, modelid);
		// key为eb_analyserpt_user表id,value为user.id
		Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("eb_analyserpt_user", "id,user.id", qf.toArrays());
		// Keys are the share-row ids and values the user ids. The cast needs the cache map to be
		// keyed by Long.
		Map<Long, Long> collect = maps.entrySet().stream().collect(Collectors.toMap(e -> (Long) e.getKey(), e -> e.getValue().getLong("user.id")));
		return collect;
	}


	private static DynamicObject createVariableType(long modelid, long bizmodelid, VariableTypeEnum value) {
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_reportvariabletype");
		// The id is set before saving, so the object carries its final id at once.
		object.set("id", DBServiceHelper.genGlobalLongId());
		object.set("number", value.getNumber());
		object.set("name", value.getName());
		object.set("varmetadatakey", value.getMetadata());
		object.set("model", modelid);
		object.set("bizmodel", bizmodelid);
		// Creator and modifier are both the current user, with a single timestamp for both dates.
		final long userId = UserUtils.getUserId();
		object.set("creater", userId);
		object.set("modifier", userId);
		final Date now = TimeServiceHelper.now();
		object.set("createdate", now);
		object.set("modifydate", now);
		return object;
	}

	/**
	 * Mirrors one dimension as a parameter, copying its number and name and linking its id.
	 */
	private static DynamicObject createParameter(long modelid, long bizmodelid, Dimension dimension) {
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_dimensionparameter");
		object.set("id", DBServiceHelper.genGlobalLongId());
		object.set("number", dimension.getNumber());
		object.set("name", dimension.getName());
		object.set("model", modelid);
		object.set("bizmodel", bizmodelid);
		object.set("dimension", dimension.getId());
		final long userId = UserUtils.getUserId();
		object.set("creater", userId);
		object.set("modifier", userId);
		final Date now = TimeServiceHelper.now();
		object.set("createdate", now);
		object.set("modifydate", now);
		return object;
	}

	/**
	 * 获取指定的模板附件
	 * @param fileids
	 * @return
	 */
	public static DynamicObject[] getFileObj(List<String> fileids){

		String selectFields = "ffileid";
		// Matches attachments whose interid is in fileids and whose bill type is the report
		// template, loading only ffileid.
		QFilter qf = new QFilter("finterid", QCP.in, fileids);
		QFilter qf1 = new QFilter("fBillType",QCP.equals,"eb_analysereporttemplate");
		return BusinessDataServiceHelper.load("bos_attachment", selectFields, new QFilter[]{qf,qf1});

	}

	/**
	 * 获取树中的模板id集合
	 * @param node
	 * @param tempids
	 * @return
	 */
	public static Set<Long> getTempIdFromTree(TreeNode node, Set<Long> tempids) {
		// A null set starts a new one. Recursive calls pass the same set, so ids from every level
		// add up in it.
		if (tempids == null) {
			tempids = new HashSet<>(16);
		}
		List<TreeNode> children = node.getChildren();
		if (children != null) {
			for (TreeNode child : children) {
				String longNumber = child.getLongNumber();
				// Nodes marked "bizmodel" are descended into. Every other child is taken as a
				// template, so its id must parse as a long, and its own children are not visited.
				if (StringUtils.isNotEmpty(longNumber) && "bizmodel".equals(longNumber)) {
					getTempIdFromTree(child, tempids);
				} else {
					tempids.add(Long.parseLong(child.getId()));
				}
			}
		}

		return tempids;
	}

	/**
	 * 根据条件过滤用户查询分析报告
	 * @param modelid
	 * @param filterStatus 已读/未读过滤状态,为空时按未读处理
	 * @return
	 */
	public static Set<Long> queryReadReportIds(Long modelid, String filterStatus) {
		// A model id of 0 gives an empty set without querying.
		if (modelid == 0) {
			return new HashSet<>();
		}

		QFBuilder qf = new QFBuilder("model", "=", modelid);
		// Null is treated as unread. A value matching neither read nor unread adds no isread
		// condition, so both kinds are returned.
		if (filterStatus == null) {
			filterStatus = FilterEnum.unRead.getIndex();
		}

		if (filterStatus.equals(FilterEnum.read.getIndex())) {
			qf.add("isread", "=", '1');
		} else if (filterStatus.equals(FilterEnum.unRead.getIndex())) {
			qf.add("isread", "=", '0');
		}

		// Restricted to shares of the current user.
		qf.add("user", "=", UserUtils.getUserId());
		Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("eb_analyserpt_user", "id,report.id", qf.toArrays());

		return datas.values().stream().map(d -> d.getLong("report.id")).collect(Collectors.toSet());
	}

	/**
	 * 当前人分析报告数量
	 * @param isRead true:已读，false：未读
	 * @return
	 */
	public static String getReportCount(boolean isRead,Long modelid) {
		// Counts rows directly in the table on the EPM route. isRead is sent as '1' or '0' to
		// match the stored flag.
		String sql = "select count(*) as c from t_eb_analysereport_user where fuserid = ? and fisread = ? and fmodelid = ?";
		DataSet rows = DB.queryDataSet("getReportCount", DBRoute.of("EPM"), sql, new Object[]{UserUtils.getUserId(), isRead? '1' : '0',modelid});
		try {
			if (rows == null || rows.isEmpty()) {
				return  "0";
			}

			// The count is returned as text, "0" when no row comes back. The dataset is closed in
			// finally either way.
			return rows.next().getLong("c") + "";
		} finally {
			if (rows != null) {
				rows.close();
			}
		}
	}

	/**
	 * 查阅分析报告,更新是否已读状态
	 * @param pkid
	 */
	public static void updateReportRead(Long pkid) {
		// Looks up the current user's share of the report by report and user only, without the
		// model.
		QFBuilder qf = new QFBuilder("report", "=", pkid);
		qf.add("user", "=", UserUtils.getUserId());
		DynamicObject load = BusinessDataServiceHelper.loadSingleFromCache("eb_analyserpt_user", "isread", qf.toArrays());
		// Saves only when a share row exists and is still unread. A missing row or an already read
		// one does nothing.
		if (load != null && !load.getBoolean("isread")){
			load.set("isread", '1');
			SaveServiceHelper.save(new DynamicObject[]{load});
		}
	}

	/**
	 * 复制新增
	 * @param View
	 * @param model
	 */
	public static void copyAdd(IFormView View, IDataModel model) {
		Object copyId = View.getFormShowParameter().getCustomParam("copyId");
		// Without a copyId, or with 0, the form opens as a plain new record. The cast expects the
		// parameter to hold a Long.
		if (copyId == null || 0L == (long)copyId){
			return;
		}

		DynamicObject ob = BusinessDataServiceHelper.loadSingle(copyId, model.getDataEntityType());
		if (ob == null){
			return;
		}

		// Copies every field of the source except copyIngoreKeys into the form's current data
		// entity.
		DynamicObjectUtils.copy(ob, model.getDataEntity(), copyIngoreKeys);
	}


	/**
	 * 模板是否启用,模板不存在时抛出异常
	 */
	public static boolean tempIsEnable(Long tempId) {
		// Loads only the status field. A missing template throws a business exception; otherwise
		// the status is returned as a boolean.
		DynamicObject status = BusinessDataServiceHelper.loadSingle(tempId, "eb_analysereporttemplate", "status");
		if (status == null) {
			throw new KDBizException(ResManager.loadKDString("当前模板可能已被删除，请刷新后重试。", "AnalyseRptCommonService_2", "epm-eb-formplugin", new Object[]{}));
		}
		return status.getBoolean("status");
	}

}
