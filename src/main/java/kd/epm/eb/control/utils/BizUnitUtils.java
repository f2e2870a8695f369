/*
 * Selects the budget models that apply to a business record and loads budget item data, bound to
 * one IControlParameter held per instance. queryModel finds the models valid at a business time
 * and records each model's start version in the parameter's data manager, so a parameter must be
 * set first. filterModel then narrows those models to ones whose control version covers the
 * record's organization or one of its parents. The remaining helpers map an entity number to its
 * item entity and bill-number field, and load items by id.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;

/*
 * 业务组织单位工具类
 */
public class BizUnitUtils {

	private final static Log log = LogFactory.getLog(BizUnitUtils.class);

	/**
	 * Supplies the data manager that queryModel writes scenario versions into; subclasses may
	 * replace it through setParameter.
	 */
	private IControlParameter parameter;

	public BizUnitUtils(IControlParameter parameter) {
		this.parameter = parameter;
	}

	protected IControlParameter getParameter() {
		return parameter;
	}

	protected void setParameter(IControlParameter parameter) {
		this.parameter = parameter;
	}

	public Collection<BizModel> queryModel(Date bizTime) {
		return queryModel(bizTime, false);
	}

	/*
	 * 根据业务时间，获取对应的预算版本
	 */
	public Collection<BizModel> queryModel(Date bizTime, boolean isCheckControlVersion) {
		// Returns null when either input is missing, but throws when the cache holds no model for
		// the time.
		if (getParameter() == null || bizTime == null) {
			return null;
		}
		Collection<BizModel> models = CacheServiceHelper.queryCacheByScenVer(bizTime);
		if (models == null || models.isEmpty()) {
			throw new KDBizException(ResourceUtils.notControlVersion());
		}

		BgControlUtils.queryControlDimension(models);

		BgControlUtils.checkBusinessModel(models);

		// A model without an id aborts with an error, while start versions already stored for
		// earlier models stay in the scenario-version map.
		for (BizModel bizModel : models) {
			if (bizModel != null && bizModel.getId() != null) {
				getParameter().getDataManager().getScenVersion().put(BgControlUtils.getSVKey(bizModel),
						bizModel.getStartVersion());
			} else {
				throw new KDBizException(
						ResManager.loadKDString("预算体系id为空或者不存在，请检查", "BizUnitUtils_0", "epm-eb-business", new Object[0]));
			}
		}

		return models;
	}

	public Collection<BizModel> filterModel(Collection<BizModel> bizModels, BgControlData controlData) {
		if (bizModels == null || bizModels.isEmpty() || controlData == null 
				|| controlData.getBizOrgUnit() == null) {
			return bizModels;
		}

		// The first model is taken in the collection's iteration order. The shortcut applies only
		// when it is the sole model, is controlled by model, and has control manager id 0.
		BizModel bizModel = (BizModel) bizModels.toArray()[0];

		if (bizModels.size() == 1 && bizModel.isEBByModel() && bizModel.getControlManagerId() == 0) {
			/*
			 * 只有一个按模型控制且没有控制版本的体系时，不做过滤
			 */
			return bizModels;
		}

		SqlBuilder sql = new SqlBuilder();
		sql.append("select distinct fcontrolversionid from t_eb_controlversionorg where ");
		sql.appendIn("fcontrolversionid",
				bizModels.stream().map(BizModel::getControlManagerId).collect(Collectors.toList()));
		sql.append(" and ");
		// Org ranges are matched against all parent ids when the control data carries them,
		// otherwise against the org id alone. A model is kept when any row links its control
		// version to one of these orgs.
		Set<Long> parentIds = controlData.getParentIds();
		if(parentIds !=null&& !parentIds.isEmpty()) {
		sql.appendIn("forgrange", new ArrayList<Long>(parentIds));
		}else {
		sql.append("forgrange = ?", controlData.getBizOrgUnit().getOrgId());
		}
		 
		Set<Long> ctrlManagerIds = Sets.newHashSetWithExpectedSize(bizModels.size());

		try (DataSet ds = DB.queryDataSet("queryControlOrgRange", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					ctrlManagerIds.add(row.getLong("fcontrolversionid"));
				}
			}
		}

		List<BizModel> filters = Lists.newArrayListWithCapacity(bizModels.size());
		// Builds a new list: models without a matching range are dropped and logged by number, and
		// the list is empty when none match.
		for (BizModel model : bizModels) {
			if (ctrlManagerIds.contains(model.getControlManagerId())) {
				filters.add(model);
			}else {
				log.info("budget-control-log : filter-model:"+model.getNumber());
			}
		}
		return filters;
	}

	public String getBizItemType(String entityNumber) {

		if (StringUtils.isEmpty(entityNumber)) {
			return null;
		}

		String bizItemType = null;
		// Only entity numbers starting with er_ map to an item entity; all others give null.
		if (entityNumber.startsWith("er_")) {
			bizItemType = "er_expenseitemedit";
		}

		return bizItemType;

	}

	public String getBillNumberField(String entityNumber) {
		String field = "billno";
		if (entityNumber == null) {
			return field;
		}

		if (entityNumber.startsWith("er_")) {
			field = "billno";
		}

		return field;
	}

	public Map<Object, DynamicObject> queryBizItem(String entityNumber, Set<Long> ids) {
		Map<Object, DynamicObject> objectMap = new HashMap<>();
		// Returns an empty map for missing input; otherwise the map from loadFromCache, keyed by
		// primary key and holding id, name, number and longnumber.
		if (StringUtils.isEmpty(entityNumber) || ids == null || ids.isEmpty()) {
			return objectMap;
		}

		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("id", "in", ids));
		objectMap = BusinessDataServiceHelper.loadFromCache(entityNumber,
				"id, name, number, longnumber",
				builder.toArrays());

		return objectMap;
	}
}
