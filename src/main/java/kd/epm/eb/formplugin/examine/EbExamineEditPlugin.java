/*
 * Drives the edit form for a check rule. The rule has three parts: a formula whose factors are
 * sets of dimension members, an applicable-range list of dimensions with chosen members, and fixed
 * dimensions shown as dynamically built member fields. Working state lives in the page cache
 * between requests: the factor map keyed by show key, the range collection, the pending toolbar
 * operation and selected-member lists. Saving is two-phase. A toolbar click asks the custom
 * formula control for its text; the control's "getNewText" event validates the text and turns it
 * into stored strings, then clicks a hidden button that runs the real operation. Loading parses
 * the stored strings back into the cache and rebuilds the text and fields. After a save, every
 * referenced member is recorded as a quote.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.page.model.Area;
import kd.epm.eb.business.page.model.BaseEditElement;
import kd.epm.eb.business.page.model.Element;
import kd.epm.eb.business.page.model.Page;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.spread.formula.ExcelFormulaPaserHelper;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.DynamicInfoCollection.InfoObject;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.CodeRuleUtil;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Form plugin for the check-rule bill; it is also its own F7 listener for the template, range,
 * fixed-dimension and dynamic member fields. All state shared between requests goes through
 * getPageCache(), because the plugin instance does not keep fields across requests.
 */
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin {

	//控件的cache和任务的cache
	private static final String dimrange_cache = "dimrange_cache";
	/**
	 * Page cache key for the Base64-serialized LinkedHashMap from factor show key (formult…) to
	 * that factor's member collection; getFormulaInfo and updataFormulaInfoCache are its only
	 * reader and writer.
	 */
	private static final String formulaInfo_cache = "formulaInfo_cache";
	/**
	 * Page cache key for the formula text captured just before the range dimension list is edited;
	 * dealFormlaWhenDimListChange reads it after the list changes.
	 */
	private static final String formulaStr_cache = "formulaStr_cache";

	//规则公式中各成员标识因子
	private static final String markStr = "$$pp$$";

	//自定义控件标识
	private static final String customControlKey = "examineformultext";

	// 公式成员显示文本的起止标记
	private static final String preTag = "{\"";
	private static final String endTag = "\"}";

	//成员信息标识、控件标识前缀
	private final static String formultKeyPre = "formult";
	/**
	 * Prefix of the range display fields: dimtext0, dimtext1 … one per range dimension, by
	 * position. updateDimRangeShow hides indices up to 19, so positions 0–19 are the slots it
	 * manages.
	 */
	private final static String dimShowKeyPre = "dimtext";
	// 拆分表单控件标识
	private static final String FORMULA_DIM_EDIT = "formuladimedit";//勾稽关系中因子中的成员
	private static final String DIM_SET_EDIT = "dimsetedit";//固定维度编辑按钮
	private static final String RANGET_DIM_EDIT = "bardimedit";//适用范围修改维度按钮
	private static final String DIMENSION_LIST_KEY = "dimensionlist";//适用范围，维度成员字段
	private static final String DIMSET_KEY = "dimsetlist";//固定维度字段
	private static final String BUSINESS_MODEL_KEY = "businessmodel";
	private static final String BIZ_MODEL_DIMS = "bizmodelDims";
	private static final String MODEL_KEY = "model";
	private static final String FLEXPANEL_DIMSET = "flexpaneldimset";
	private static final String DIMSET_INFO = "dimsetinfo";

	/**
	 * Range dimensions offered when no dimension is common to the factors' datasets, and the
	 * defaults a new rule starts with (see initDimensionList).
	 */
	private static Set<String> publicDimNumbers = new HashSet<>();

	static {
		publicDimNumbers.add(SysDimensionEnum.Entity.getNumber());
		publicDimNumbers.add(SysDimensionEnum.BudgetPeriod.getNumber());
		publicDimNumbers.add(SysDimensionEnum.Version.getNumber());
		publicDimNumbers.add(SysDimensionEnum.Currency.getNumber());
		publicDimNumbers.add(SysDimensionEnum.DataType.getNumber());
		publicDimNumbers.add(SysDimensionEnum.ChangeType.getNumber());
		publicDimNumbers.add(SysDimensionEnum.AuditTrail.getNumber());
	}

	@Override
	public void initialize() {
		super.initialize();
		// The dynamic fixed-dimension page is re-bound on each request so its generated controls
		// map to the metadata registered when it was built.
		if(getPage(getView())!=null) getPage(getView()).bindCtrlMapping(getView());
		OperationStatus status = getView().getFormShowParameter().getStatus();
		// A new rule has no fixed dimensions yet, so their advanced panel starts hidden;
		// initDimSet hides it again on load when dimsetinfo is empty.
		if (OperationStatus.ADDNEW.equals(status))
			getView().setVisible(false,"advconap1");

	}


	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Permission is checked against the parent view, and "baraddnew" is checked under the
		// "baradd" item key; every other item uses its own key as the permission item.
		checkPermission(getView().getParentView(), "baraddnew".equals(evt.getItemKey()) ? "baradd" : evt.getItemKey());
	}

	@Override
	public void registerListener(EventObject e) {
		// Listeners are registered on each request, so the dynamic dimtextN click listeners are
		// derived again from the cached range collection by addDimClickListener.
		super.registerListener(e);
		BasedataEdit edit = (BasedataEdit) this.getControl("ebtemplates");
		edit.addBeforeF7SelectListener(this);
		this.addItemClickListeners("toolbarap");//工具条
		this.addItemClickListeners("advcontoolbarap","advcontoolbarap2");
		this.addClickListeners(FORMULA_DIM_EDIT);//补充公式中因子缺少的维度
		// Only as many dimtextN keys as the cached range has entries get click listeners; fields
		// without a dimension get none.
		addDimClickListener();
	}





	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// The property name decides which filter applies below; the dynamic fixed-dimension fields
		// use the lowercase dimension number as their name.
		String f7Key = event.getProperty().getName();
		ListShowParameter showP = event.getFormShowParameter();
		List<QFilter> qs = showP.getListFilterParameter().getQFilters();
		// Every F7 opened through this listener is first limited to the current model, whatever
		// its key.
		qs.add(new QFilter("model", "=", getModelId()));


		// Replaces the F7 caption with the dataset dimension name cached by cacheUserdefinedDims,
		// looked up by the lowercase property name, so dynamic dimension fields show the business
		// model's own dimension name.
		String str = getPageCache().get(BIZ_MODEL_DIMS);
		if(StringUtils.isNotBlank(str)) {
			Map<String, String> numberNameMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(str);
			// 替换F7维度名称
			if(StringUtils.isNotBlank(numberNameMap.get(f7Key.toLowerCase())))
				showP.setCaption(numberNameMap.get(f7Key.toLowerCase()));
		}

		// Keys not listed here keep only the model filter and caption set above.
		switch (f7Key) {
			case DIMSET_KEY:
				// Candidate fixed dimensions are those not shared by all factor datasets; with
				// fewer than two datasets the array is empty and the filter matches nothing.
				final Long[] pkids = queryDimSetIds();
				qs.add(new QFilter("id", "in", pkids));

				// When there are candidates, all of them are also written into the field, which in
				// turn fires propertyChanged and rebuilds the fixed-dimension panel.
				if (pkids.length > 0) {
					getModel().setValue(DIMSET_KEY, pkids);
				}
				break;
			case DIMENSION_LIST_KEY:
				addDimensionFilter(showP, qs);
				break;
			case "createorg":
				// 只查找业务模型视图中包含了组织维的组织数据
				StringBuilder tempSql = new StringBuilder();
				// The organisation F7 lists only entity-structure rows of the "Entity" dimension
				// that appears in a view entry of the business model passed in by the caller.
				Object businessModelId = getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY);
				tempSql.append("select t1.fid ")
						.append("from T_EB_STRUCTOFENT t1 ")
						.append("left join t_eb_dimension t2 on t1.fdimensionid=t2.fid ")
						.append("left join t_eb_viewentry t3 on t2.fid=t3.fdimensionid ")
						.append("left join T_EB_BUSINESSMODEL t4 on t3.fid=t4.fid ")
						.append("where t2.fnumber='Entity' and t4.fid=").append(businessModelId);

				Set<Long> ids = new HashSet<>(16);
				// The DataSet is closed in finally so the connection is released even if reading a
				// row fails.
				DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), tempSql.toString(), null);
				try {
					while (ds != null && ds.hasNext()) {
						Row row = ds.next();
						ids.add(row.getLong("fid"));
					}
				} finally {
					if (ds != null) {
						ds.close();
					}
				}
				// The id set may be empty, in which case the "in" filter selects no rows.
				qs.add(new QFilter("id", "in", ids));
				break;
			case "ebtemplates":
				// The template F7 gets the model id as a custom parameter in addition to the
				// template filter.
				event.getFormShowParameter().setCustomParam("analysis.modelId", getModelId());
				addTemplateFilter(qs);
				break;
		}
	}


	/**
	 * 增加业务模型下模板的过滤器
	 *
	 * @param qs
	 */
	private void addTemplateFilter(List<QFilter> qs) {
		// 只查找业务模型下数据集对应的模板
		StringBuilder tempSql = new StringBuilder();
		// Template ids are gathered through the datasets whose business model matches the caller's
		// businessmodel parameter, so the template list is limited to that business model.
		Object businessModelId = getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY);
		tempSql.append("select t2.fid ")
				.append("from t_eb_dataset t1 ")
				.append("left join t_eb_template t2 on t1.fid=t2.fdatasetid ")
				.append("where t1.fbizmodelid=").append(businessModelId);

		Set<Long> ids = new HashSet<>(16);
		DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), tempSql.toString(), null);
		try {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				ids.add(row.getLong("fid"));
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

		qs.add(new QFilter("id", "in", ids));
	}

	/**
	 * Range dimensions are picked in the list F7 "eb_listf7"; its result returns under the
	 * "dimensionSelect" callback, which closedCallBack writes into the dimensionlist field.
	 */
	private void addDimensionFilter(ListShowParameter showP, List<QFilter> qs) {
		showP.setFormId("eb_listf7");
		showP.setCloseCallBack(new CloseCallBack(this, "dimensionSelect"));

		// When the formula has no factors yet, or none share a dimension, the public dimensions
		// are offered instead of an empty list.
		Set<Long> ids = queryDimensionListIds();

		if (ids.isEmpty()) {
			qs.add(new QFilter("number", "in", publicDimNumbers));
		} else {
			qs.add(new QFilter("id", "in", ids));
		}
	}

	/**
	 * 查询数据集中维度结构相同的维度
	 *
	 * @return
	 */
	private Set<Long> queryDimensionListIds() {
		// Returns dimensions other than Metric and Account that occur in every dataset used by the
		// formula's factors. It returns empty when there are no factors.
		Set<Long> ids = new HashSet<>(16);
		List<Long> datasetIds = getDatasetIdsFromCache(null);
		List<Long> accountIds = getAccountIdsFromCache(null);
		// Both lists come from the same factor map; an empty factor cache means nothing can be
		// shared.
		if (datasetIds.isEmpty() || accountIds.isEmpty()) {
			return ids;
		}

		// With one dataset every non-Metric, non-Account dimension of that dataset qualifies, so
		// no counting is needed.
		if (datasetIds.size() == 1) {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT t3.fid ")
					.append("from t_eb_dataset t1 ")
					.append("LEFT JOIN t_eb_datasetdim t2 ON t1.fid = t2.fid ")
					.append("LEFT JOIN t_eb_dimension t3 ON t2.fdatasetdim = t3.fid ")
					.append("WHERE t3.fnumber != 'Metric' AND t3.fnumber != 'Account' and t1.fid=").append(datasetIds.get(0));

			DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sql.toString(), null);
			try {
				while (ds != null && ds.hasNext()) {
					Row row = ds.next();
					ids.add(row.getLong("fid"));
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		} else {
			// For several datasets a dimension is kept only when its row count equals the number
			// of datasets. Example: datasets 11, 12 and 13; a dimension linked to all three has
			// count 3 and is kept, one linked to two has count 2 and is dropped.
			StringBuilder tempSql = new StringBuilder();
			tempSql.append("select t3.fid, count(t3.fid) as counts ")
					.append("from t_eb_dataset t1 ")
					.append("left join t_eb_datasetdim t2 on t1.fid=t2.fid ")
					.append("left join t_eb_dimension t3 on t2.fdatasetdim=t3.fid ")
					.append("where t3.fnumber!='Metric' and t3.fnumber!='Account' and t1.fid in (");

			// Each id is quoted and followed by a comma, e.g. '11','12',; the trailing comma is
			// removed before the closing parenthesis is added.
			for (long datasetId : datasetIds) {
				tempSql.append('\'')
						.append(datasetId)
						.append("',");
			}

			// 只返回在所有数据集均出现过的维度
			tempSql.deleteCharAt(tempSql.length() - 1)
					.append(") group by t3.fid ")
					.append("having count(t3.fid)=").append(datasetIds.size());


			DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), tempSql.toString(), null);
			try {
				while (ds != null && ds.hasNext()) {
					Row row = ds.next();
					ids.add(row.getLong("fid"));
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}
		return ids;
	}

	/**
	 * 根据固定维度列表重建固定维度面板
	 **/
	private void updateDimSetList() {

		// The property count is taken before the rebuild because the page rebuild appends
		// properties for the new dynamic fields; only those beyond this count are adjusted
		// afterwards.
		int beforeUpdatePageSize = getView().getModel().getDataEntityType().getProperties().size();
		// Rebuilds the fixed-dimension panel from the current dimsetlist value, then restores
		// saved member values from dimsetinfo.
		Page page = new Page();

		Area area = new Area(FLEXPANEL_DIMSET);
		Style sl = new Style();
		Margin mg = new Margin();
		mg.setBottom("20px");
		mg.setLeft("20px");
		mg.setRight("50px");
		sl.setMargin(mg);
		// Each chosen dimension becomes a required member F7 keyed by its lowercase number and
		// bound to its member entity (membermodel); the dimension id is kept as a user object so
		// onGetControl can filter members by it.
		DynamicObjectCollection dims = (DynamicObjectCollection) getModel().getValue(DIMSET_KEY);
		if (dims != null && !dims.isEmpty()) {
			for (DynamicObject dim : dims) {

				DynamicObject info = dim.getDynamicObject("fbasedataid");
				String number = info.getString("number");
				String name = info.getString("name");
				String id = info.getString("id");
				String membermodel = info.getString("membermodel");

				BaseEditElement f7 = new BaseEditElement(name, number.toLowerCase(),
						membermodel);
				f7.addUserObject("id", id);
				f7.setLabelDirection("v");
				f7.setMustInput(true);
				f7.setStyle(sl);
				f7.setQuickAddNew(false);
				area.addElement(f7);
			}
		}

		page.addArea(area);
		setPage(this.getView(), page);
		page.updatePage(this.getView());

		// dimsetinfo holds "Number:memberId" pairs separated by commas, e.g.
		// "Entity:1001,Version:2002"; each pair sets the field named by the number to that member
		// id.
		Object dimsetinfo = getModel().getValue("dimsetinfo");
		String[] dimArr = dimsetinfo.toString().split(",");
		if (dimArr != null && dimArr.length > 0) {
			for (String arr : dimArr) {
				if (StringUtils.isBlank(arr)) continue;
				getModel().setValue(arr.split(":")[0], arr.split(":")[1]);
			}
		}

        // 新增的基础资料属性不参与数据库存取
        int afterUpdatePageSize = getView().getModel().getDataEntityType().getProperties().size();
		// The added member fields exist only on the form; their reference id properties are set to
		// be ignored by the database and not primary keys, so they are not stored as columns of
		// the rule.
		if(afterUpdatePageSize>beforeUpdatePageSize){
			DataEntityPropertyCollection props = this.getView().getModel().getDataEntityType().getProperties();
			for(int i=beforeUpdatePageSize; i<afterUpdatePageSize; i++){
				if(props.get(i) instanceof BasedataProp){
					BasedataProp prop = (BasedataProp)props.get(i);
					if(prop.getRefIdProp() instanceof LongProp){
						LongProp idProp = prop.getRefIdProp();
						idProp.setDbIgnore(true);
						idProp.setPrimaryKey(false);
					}
				}
			}
		}

	}


	/******************************** 维度编辑相关代码 *******************************************/
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		if(getPage(getView())!=null) {
			// Only controls generated by the dynamic page are found here; ordinary controls keep
			// the default lookup.
			Element c = getPage(getView()).findElementBySign(e.getKey());
			if (c != null) {
				BasedataEdit nus = (BasedataEdit) c.getControl(getView());
				// A generated member F7 is limited to members of the dimension whose id was stored
				// on the element, and this plugin also handles its F7 opening.
				nus.setQFilter(new QFilter("dimension", "=", IDUtils.toLong(c.getUserObject("id"))));
				nus.addBeforeF7SelectListener(this);
				e.setControl(nus);
			}
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// The form works on a clone of the entity type, so fields added at runtime by the
			// dynamic panels go onto this copy and not onto the original type object.
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}


	/******************************** 拆分表单中的控件点击 *******************************************/

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		// Range edit, save and save-and-new do not act directly: they set an operation name, and
		// the work continues in customEvent once the control returns its text.
		String itemKey = evt.getItemKey();
		String operation = null;

		// Toolbar keys not listed here only run the base class handling.
		switch (itemKey) {
			case RANGET_DIM_EDIT:
				operation = "beforeShowDimList";
				break;
			// The fixed-dimension button opens the dimsetlist F7 programmatically, registering
			// this plugin first so beforeF7Select applies its filter.
			case DIM_SET_EDIT://打开固定维度选择
				MulBasedataEdit dimControl = (MulBasedataEdit) this.getControl("dimsetlist");
				dimControl.addBeforeF7SelectListener(this);
				dimControl.click();
				break;
			// Save and save-and-new reject a blank number or name before the formula text is
			// requested.
			case "barsave":
				Object number = this.getModel().getValue("number");
				if (number == null || StringUtils.isBlank(number.toString()))
					throw new KDBizException(ResManager.loadResFormat("编码不能为空", "EbExamineEditPlugin_40", "epm-eb-formplugin"));
				Object name = this.getView().getModel().getValue("name");
				if (name == null || StringUtils.isBlank(name.toString()))
					throw new KDBizException(ResManager.loadResFormat("名称不能为空", "EbExamineEditPlugin_41", "epm-eb-formplugin"));
				operation = "beforeSave";
				break;
			case "baraddnew":
				Object number1 = this.getModel().getValue("number");
				if (number1 == null || StringUtils.isBlank(number1.toString()))
					throw new KDBizException(ResManager.loadResFormat("编码不能为空", "EbExamineEditPlugin_40", "epm-eb-formplugin"));
				Object name1 = this.getView().getModel().getValue("name");
				if (name1 == null || StringUtils.isBlank(name1.toString()))
					throw new KDBizException(ResManager.loadResFormat("名称不能为空", "EbExamineEditPlugin_41", "epm-eb-formplugin"));
				operation = "beforeAddNew";
				break;
			default:
		}

		// The pending operation is kept in the page cache so dealNewTextCommand knows what to do
		// when the "getNewText" event comes back; the payload carries a fresh timestamp each time.
		if (operation != null) {
			CustomControl custom = (CustomControl) getView().getControl(customControlKey);
			getPageCache().put("currentOperation", operation);
			JSONObject data = new JSONObject();
			data.put("operate", "getNewText");
			data.put("data", TimeServiceHelper.getTimeStamp());
			custom.setData(data);
		}

	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		switch (callBackId) {
			case "confirmDimSetChoose":
				if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
				}

				break;
		}
	}

	/**
	 * 检查公式因子的维度成员是否完整
	 *
	 * @return
	 */
	private String checkFactorStatus() {
		// Builds a message naming each account that lacks a member for a dimension that is neither
		// fixed nor in the range. The text is empty when every factor is complete.
		StringBuilder errorInfo = new StringBuilder();
		Map<String, DynamicInfoCollection> formulaInfos = getFormulaInfo();
		List<Long> accountIds = getAccountIdsFromCache(formulaInfos);
		// Both parameters are the locale name for the two name-table joins (account names and
		// dimension names) in getAccountOtherDimsSql.
		DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), getAccountOtherDimsSql(accountIds),
				new Object[]{LanguageUtils.getLang(Lang.zh_CN).name(), LanguageUtils.getLang(Lang.zh_CN).name()});
		// 需要依次检查每个科目和对应的维度
		try {
			if (ds != null) {
				while (ds.hasNext()) {
					Row row = ds.next();
					// Each row is one (account, dimension) pair, so every factor using that
					// account must contain a member of that dimension. Example: account 1001 needs
					// Product and Channel, and a factor for 1001 has only Product; the Channel row
					// adds the account name.
					for (DynamicInfoCollection formula : formulaInfos.values()) {
						// 检查所选科目的维度成员是否完整
						if (formula.getAccountId() == row.getLong("accountId")) {
							if (!formula.getAllValOfOneProp("dimNum").stream().anyMatch(p -> p.toString().equalsIgnoreCase(row.getString("dimNumber")))) {
								// 不包含在所选科目的维度中
								// 由于科目可能在公式中多次出现，需要判断是否已经保存到信息中，不然会产生重复的提示
								if (errorInfo.indexOf(row.getString("accountName")) == -1) {
									// An account used by several factors is added only once: the
									// name is skipped when it already appears in the message.
									errorInfo.append(row.getString("accountName"))
											.append(ResManager.loadKDString("有维度成员待补充，", "EbExamineEditPlugin_19", "epm-eb-formplugin"));
								}
							}
						}
					}

				}

			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

		// The closing phrase is appended only when at least one account was reported, so an empty
		// result means the factors are complete.
		errorInfo.append(errorInfo.length() > 0 ?
				ResManager.loadKDString("请核对。", "EbExamineEditPlugin_20", "epm-eb-formplugin") : "");
		return errorInfo.toString();
	}

	// 新建时初始化数据
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Group and model come from the caller's parameters first and fall back to values cached
		// earlier on this page, e.g. by a previous save-and-new.
		String groupId = (String) getView().getFormShowParameter().getCustomParam("group");
		// 未传入分组时从缓存中获取
		if (groupId == null)
			groupId = getPageCache().get("groupId");

		// The model id is cached under KEY_MODEL_ID and set on the new record only when one was
		// found.
		Object modelId = PluginUtils.getCustomParams(getView(), "model");
		if (modelId == null) {
			modelId = getPageCache().get("KEY_MODEL_ID");
		}

		if (modelId != null) {
			getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
			getModel().setValue("model", modelId);
		}

		// Both caches are cleared first so no factors or range members from a previous record on
		// the same page carry over into the new one.
		updataFormulaInfoCache(null);
		updateDimRangeCache(null);
		CustomControl customControl = (CustomControl) getControl(customControlKey);
		JSONObject data = new JSONObject();
		data.put("operate", "rebuildText");
		data.put("data", "");
		customControl.setData(data);
		// The public dimensions not used by any factor are set as the default range before
		// updateDimRangeShow builds their display fields.
		initDimensionList(modelId);
		updateDimRangeShow();
		// A new rule gets its number from the code rule of eb_examine.
		String number = CodeRuleUtil.getCodeRuleNumber("eb_examine", "createdate");
		getView().setVisible(true, "ebtemplates");
		getModel().setValue("group", groupId);
		getModel().setValue("number", number);
		cacheUserdefinedDims();
		// Copy mode fills the new record from a copy of the source rule, then runs the same
		// initialisation as afterLoadData so caches, range fields and fixed dimensions match the
		// copied values.
		if(isCopy()){
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Object id = formShowParameter.getCustomParam("id");
			DynamicObject copyScheme = getCopyScheme(id);
			DataEntityPropertyCollection properties = copyScheme.getDynamicObjectType().getProperties();
			DynamicObjectType dynamicObjectType = this.getModel().getDataEntity().getDynamicObjectType();
			// Only properties that also exist on this form's entity type are copied; others are
			// skipped.
			for (IDataEntityProperty property : properties) {
				String name = property.getName();
				DynamicProperty property_curPage = dynamicObjectType.getProperty(name);
				if(property_curPage==null) continue;
				getModel().setValue(name, copyScheme.get(name));
			}
			// Group and model are cached again because they now come from the copied record.
			String gropId = getModel().getDataEntity().getString("group.id");
			getPageCache().put("groupId", gropId);
			getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
			initDBStrToInfoModel();
			initPublicDimensionList();
			updateDimRangeShow();
			initDimSet(ConvertUtils.toLong(modelId));
			getView().getFormShowParameter().getStatus();
			// The copied values are marked as unchanged so the copy does not prompt about unsaved
			// data until the user edits it.
			getModel().setDataChanged(false);
			cacheUserdefinedDims();
			//容差方式
			updateFailoverVal(getModel().getValue("failoverway"));
		}

	}
	private DynamicObject getCopyScheme(Object id){
		// Loads the source rule, fails with a message when it no longer exists, and returns an
		// unsaved copy with a new id and a suffixed number and name.
		Long pkId = ConvertUtils.toLong(id);
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pkId, "eb_examine");
		if (scheme == null) {
			throw new KDBizException(
					ResManager.loadKDString("获取勾稽关系信息失败", "ExamineListPlugin_35", "epm-eb-formplugin"));
		}
		DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject("eb_examine");
		Set<String> ignoreKeys = new HashSet<>(16);
		ignoreKeys.add("number");
		ignoreKeys.add("name");
		// Number and name are left out of the copy and set below with the copy suffix.
		DynamicObjectUtils.copy(scheme, scheme_copy,ignoreKeys);
		long schemeId = DB.genGlobalLongId();
		String number = scheme.getString("number");
		// The suffix is derived from the source number within this model by getCopyIndex and is
		// added to both number and name.
		String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number, "eb_examine",getModelId());
		String number_copy = number + indexStr;
		// Number and name are cut to 50 characters; e.g. a 49-character number plus a
		// three-character suffix keeps only the first 50 characters.
		if(number_copy.length() > 50){
			number_copy = number_copy.substring(0,50);
		}
		String name_copy = scheme.getString("name") + indexStr;
		if(name_copy.length() > 50){
			name_copy = name_copy.substring(0,50);
		}
		scheme_copy.set("number", number_copy);
		scheme_copy.set("name", name_copy);
		scheme_copy.set("id",schemeId);
		return scheme_copy;
	}
	/**
	 * 缓存业务模型与用户自定义维度的信息
	 */
	private void cacheUserdefinedDims() {
		// Maps lowercase dataset dimension numbers of the caller's business model to their names,
		// for the F7 captions set in beforeF7Select.
		Map<String, String> numberNameMap = new HashMap<>(16);
		QFilter qf = new QFilter("businessmodel","=", getView().getFormShowParameter().getCustomParam("businessmodel"));
		DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset",
				"entryentity.datasetdim.number,entryentity.datasetdim.name", qf.toArray());
		if (datasets != null) {
			for (DynamicObject dataset : datasets) {
				String num = dataset.getString("entryentity.datasetdim.number");
				// Rows without a dimension number are skipped; when a number repeats across
				// datasets, the name from the last such row wins.
				if (StringUtils.isNotBlank(num)) numberNameMap.put(num.toLowerCase(), dataset.getString("entryentity.datasetdim.name"));
			}
		}
		// Stored Base64-serialized because the page cache holds strings only.
		getPageCache().put(BIZ_MODEL_DIMS, SerializationUtils.serializeToBase64(numberNameMap));
	}


	private void initDimSet(long modelId) {
		// Rebuilds the fixed-dimension fields from the saved dimsetinfo string, using the model
		// cache for names, numbers and member entities, then fills members and the dimsetlist
		// field.
		int beforeUpdatePageSize = getView().getModel().getDataEntityType().getProperties().size();
		Object dimsetinfo = getModel().getValue("dimsetinfo");
		// With no saved fixed dimensions the advanced panel is hidden and no fields are built.
		if (dimsetinfo == null || StringUtils.isBlank(dimsetinfo.toString())) {
			this.getView().setVisible(false, "advconap1");
			return;
		}
		// Dimensions are resolved from the model cache by the number before each colon.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

		Area area = new Area(FLEXPANEL_DIMSET);
		Style style = new Style();
		Margin margin = new Margin();
		margin.setBottom("20px");
		margin.setLeft("20px");
		margin.setRight("50px");
		style.setMargin(margin);

		Page page = new Page();
		String[] dimArr = dimsetinfo.toString().split(",");

		Dimension dimension;
		BaseEditElement f7;
		Long[] dimSetIds = new Long[dimArr.length];
		int index = 0;
		// Builds one required F7 per saved pair and collects the dimension ids in the same order
		// for the dimsetlist field.
		for (String dim : dimArr) {
			dimension = modelCache.getDimension(dim.split(":")[0]);
			f7 = new BaseEditElement(dimension.getName(), dimension.getNumber().toLowerCase(), dimension.getMemberModel());
			dimSetIds[index] = dimension.getId();
			f7.addUserObject("id", dimSetIds[index]);
			index++;
			f7.setLabelDirection("v");
			f7.setMustInput(true);
			f7.setStyle(style);
			f7.setQuickAddNew(false);

			area.addElement(f7);
		}

		page.addArea(area);

		setPage(this.getView(), page);
		page.updatePage(this.getView());

		// 将维度成员放入控件中
		for (String dim : dimArr) {
			// Values are set only after updatePage has created the fields; setting them earlier
			// would target properties that do not exist yet.
			if (StringUtils.isBlank(dim)) continue;
			dimension = modelCache.getDimension(dim.split(":")[0]);
			getModel().setValue(dimension.getNumber(), dim.split(":")[1]);
		}

		// 设置固定维度列表
		getModel().setValue("dimsetlist", dimSetIds);

		// 新增的基础资料属性不参与数据库存取
		int afterUpdatePageSize = getView().getModel().getDataEntityType().getProperties().size();
		// As in updateDimSetList, the id properties of the generated fields are set to be ignored
		// by the database so they are not treated as stored columns.
		if(afterUpdatePageSize>beforeUpdatePageSize){
			DataEntityPropertyCollection props = this.getView().getModel().getDataEntityType().getProperties();
			for(int i=beforeUpdatePageSize; i<afterUpdatePageSize; i++){
				if(props.get(i) instanceof BasedataProp){
					BasedataProp prop = (BasedataProp)props.get(i);
					if(prop.getRefIdProp() instanceof LongProp){
						LongProp idProp = prop.getRefIdProp();
						idProp.setDbIgnore(true);
						idProp.setPrimaryKey(false);
					}
				}
			}
		}
	}

	/**
	 * 查询可作为固定维度的维度
	 **/
	private Long[] queryDimSetIds() {
		// Returns dimensions other than Metric that occur in some but not all factor datasets;
		// these are the only candidates for fixed dimensions.
		List<Long> datasetIds = getDatasetIdsFromCache(null);
		// With zero or one dataset no dimension can be partial, so the result is empty.
		if (datasetIds.size() <= 1) return new Long[0];

		StringBuilder tempSql = new StringBuilder();
		// Example: datasets 11 and 12; a dimension only in 11 has count 1, which is less than 2,
		// so it is returned; one in both has count 2 and is not.
		tempSql.append("select t3.fid, count(t3.fid) as counts ")
				.append("from t_eb_dataset t1 ")
				.append("left join t_eb_datasetdim t2 on t1.fid=t2.fid ")
				.append("left join t_eb_dimension t3 on t2.fdatasetdim=t3.fid ")
				.append("left join t_eb_dimension_l t4 on t3.fid=t4.fid and t4.flocaleid=? ")
				.append("where t3.fnumber!='Metric' and t1.fid in (");

		// Same quoted id list as in queryDimensionListIds; the trailing comma is removed below.
		for (long datasetId : datasetIds) {
			tempSql.append('\'')
					.append(datasetId)
					.append("',");
		}

		// 只返回未在所有数据集中出现的维度
		tempSql.deleteCharAt(tempSql.length() - 1)
				.append(") ")
				.append("group by t3.fid ")
				.append("having count(t3.fid)<").append(datasetIds.size());

		Set<Long> ids = new HashSet<>(16);
		// The single parameter fills the locale placeholder of the name-table join.
		DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), tempSql.toString(), new Object[]{LanguageUtils.getLang(Lang.zh_CN).name()});
		try {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				ids.add(row.getLong("fid"));
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

		return ids.toArray(new Long[0]);
	}

	/**
	 * 初始化适用范围维度列表
	 */
	private void initDimensionList(Object modelId) {
		// Collects the dimension numbers already used in any factor so they are not also put in
		// the range.
		Set<Object> hadDimNums = new HashSet<>(16);
		getFormulaInfo().values().forEach(p -> hadDimNums.addAll(p.getAllValOfOneProp("dimNum")));
		// Selects the model's public dimensions, minus those used by factors, and writes their ids
		// into the range list.
		QFilter qf = new QFilter("number", "in", publicDimNumbers)
				.and("model", "=", modelId);
		qf.and("number", "not in", hadDimNums);
		DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id", qf.toArray());
		if (dims != null) {
			Object[] dimIds = new Object[dims.size()];
			for (int i = 0; i < dims.size(); i++) {
				dimIds[i] = dims.get(i).getLong("id");
			}
			getModel().setValue(DIMENSION_LIST_KEY, dimIds);
		}
	}

	/**
	 * 初始化适用范围的维度，即基础数据中的公共维度
	 */
	private void initPublicDimensionList() {
		// Reads the saved range dimensions of this rule from the multi-select table by the form's
		// primary key.
		Long examineId = ConvertUtils.toLong(((BaseShowParameter) getView().getFormShowParameter()).getPkId());
		String sql = "select fbasedataid from t_eb_examine_dimgrop where fid=" + examineId;
		DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sql, null);
		try {
			List<Object> dimsIds = new ArrayList<>(16);
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				dimsIds.add(row.getLong("fbasedataid"));
			}

			// The field is left untouched when nothing is stored.
			if (!dimsIds.isEmpty()) {
				getModel().setValue(DIMENSION_LIST_KEY, dimsIds.toArray(new Object[0]));
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
	}

	/**
	 * 维度变化数据联动
	 **/
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change set entry is read; the handlers below act on single-row fields.
		String propKey = e.getProperty().getName();
		Object newVal = e.getChangeSet()[0].getNewValue();
		switch (propKey) {
			// The panel is rebuilt only when old and new values are different objects.
			case DIMSET_KEY:
				Object oldVal = e.getChangeSet()[0].getOldValue();
				if (oldVal != newVal) updateDimSetList();//设置勾稽关系，固定维度成员后触发
				break;
			// Changing the range rebuilds its display fields, then removes members of the range
			// dimensions from every formula factor.
			case DIMENSION_LIST_KEY:// 适用范围中维度单据体
				updateDimRangeShow();
				dealFormlaWhenDimListChange();
				break;
			// A new tolerance mode clears the tolerance value and reconfigures its allowed range.
			case "failoverway":
				getModel().setValue("failoverval", null);
				updateFailoverVal(newVal);
				break;
			default:
		}

		// 适用范围显示控件被清空时，同步清空缓存中的成员
		if (propKey.startsWith(dimShowKeyPre) && (newVal == null || newVal.equals(""))) {
			// Clearing a dimtextN field empties that dimension's cached members.
			DynamicInfoCollection dimRangeInfo = getDimRangeInfo();
			DynamicInfoCollection.InfoObject dim = dimRangeInfo.getInfoByOneProp("showCtrlKey", propKey);
			if(dim != null){
				List<Object> values = dim.getValues();
				// The cached row for an Entity dimension also clears the orgSelectData cache
				// entry; the number is the second value of a six-value row.
				if(CollectionUtils.isNotEmpty(values) && values.size() == 6){
					Object s = values.get(1);
					if(SysDimensionEnum.Entity.getNumber().equals(s)){
						getPageCache().put("orgSelectData","");
					}
				}
				dim.setValueByPropName("members", new DynamicInfoCollection(ResManager.loadKDString("范围维度成员", "EbExamineEditPlugin_1", "epm-eb-formplugin"),
						new String[]{"id", "number", "name", "pid", "scope"}));
				updateDimRangeCache(dimRangeInfo);
			}

		}


	}

	/**
	 * Replaces the failoverval control with a required decimal of six decimal places whose range
	 * depends on the mode: "A" allows 0 to 9999, any other mode 0 to 1.
	 */
	private void updateFailoverVal(Object newVal) {
		FieldAp fieldAp = new FieldAp();
		fieldAp.setKey("failoverval");
		fieldAp.setName(new LocaleString(ResManager.loadKDString("容差值", "EbExamineEditPlugin_0", "epm-eb-formplugin")));

		DecimalField field = new DecimalField();
		field.setKey("failoverval");
		fieldAp.setField(field);
		field.setMustInput(true);
		field.setScale(6);
		field.setZeroShow(true);

		// Example: mode "A" with value 150 passes the range check; any other mode with 150 is
		// outside [0,1].
		if (newVal.equals("A"))
			field.setDataScope("[0,9999]");
		else field.setDataScope("[0,1]");
		// The control metadata is replaced at runtime, so the new scope applies without reopening
		// the form.
		this.getView().updateControlMetadata(fieldAp.getKey(), fieldAp.createControl());


	}

	//当适用范围维度变化时，需要相应的删除因子中该维度所设置的成员
	private void dealFormlaWhenDimListChange() {
		// Uses the formula text cached by checkFormulaB4DimSelect before the range list was
		// opened.
		String newFormulaText = getPageCache().get(formulaStr_cache);
		StringBuilder newTextBuff = new StringBuilder(newFormulaText);
		DynamicInfoCollection dimRangeInfo = getDimRangeInfo();
		Map<String, DynamicInfoCollection> formulaInfo = getFormulaInfo();
		List<Object> dimNums = dimRangeInfo.getAllValOfOneProp("number");
		// Nothing is rewritten when there are no factors or no range dimensions.
		if(formulaInfo.isEmpty() || dimNums.isEmpty()){
			return;
		}
		// Factors whose show key no longer appears in the text are dropped from the map rather
		// than rewritten.
		Iterator<Entry<String, DynamicInfoCollection>> iterator = formulaInfo.entrySet().iterator();
		Entry<String, DynamicInfoCollection> formMember = null;
		String showKey = null;
		Object dimNum = null;
		DynamicInfoCollection.InfoObject info;
		DynamicInfoCollection memberInfo = null;
		StringBuilder showVal;
		Iterator<InfoObject> it;
		int position = 0;
		while(iterator.hasNext()){
			formMember = iterator.next();
			showKey = formMember.getKey();
			// position is where the key starts inside the text; the new display names are inserted
			// relative to it.
			position = newTextBuff.indexOf(showKey);
			if(position == -1){//删除
				iterator.remove();
				continue;
			}
			showVal = new StringBuilder();
			memberInfo = formMember.getValue();
			it = memberInfo.getValues().iterator();
			while(it.hasNext()){
				info = it.next();
				dimNum = info.getValueByPropName("dimNum");
				// A member whose dimension is now in the range is removed from the factor; the
				// others form the new display text, joined with "|".
				if(dimNums.contains(dimNum)){
					it.remove();
				}else{
					showVal.append((String)info.getValueByPropName("name"));
					showVal.append('|');
				}
			}
			// Inserts `,"names"` one character after the key. Example: in `{"k1"}` the key k1
			// starts at 2 with length 2, so the insert goes at 5 and the text becomes
			// `{"k1","Acc|Amt"}`.
			newTextBuff.insert(position + showKey.length() + 1, "," + '"' + showVal.substring(0, showVal.length() - 1) + '"');
			showVal.setLength(0);
		}

		// The rewritten text is sent back with "rebuildText", and the trimmed factor map replaces
		// the cache.
		CustomControl control = (CustomControl) getControl(customControlKey);
		JSONObject data = new JSONObject();
		data.put("operate", "rebuildText");
		data.put("data", newTextBuff.toString());
		control.setData(data);
		updataFormulaInfoCache(formulaInfo);
	}


	/**
	 * 刷新适用范围维度的显示控件
	 **/
	private void updateDimRangeShow() {
		// Rebuilds one text field per dimension in the range list and a new range cache that keeps
		// each dimension's members from the old cache, matched by number.
		DynamicObjectCollection dims = (DynamicObjectCollection) getModel().getValue("dimensionlist");
		DynamicInfoCollection oldDimInfo = getDimRangeInfo();
		DynamicInfoCollection newDimInfo = new DynamicInfoCollection(ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin"),
				new String[]{"id", "number", "lowNumber", "name", "showCtrlKey", "members"});

		DynamicInfoCollection memberInfo = null;
		DynamicObject entity = getModel().getDataEntity();
		String showKey = null;

		// The fields go into a flex panel whose metadata replaces flexpanelap5.
		FlexPanelAp flexap = new FlexPanelAp();
		flexap.setKey("flexpanelap5");
		FieldAp fieldAp = null;
		TextField textField = null;

		Style style = new Style();
		Margin margin = new Margin();
		margin.setBottom("20px");
		margin.setLeft("20px");
		margin.setRight("50px");
		style.setMargin(margin);
		int count = 0;
		// Field keys follow list order, so dimtext0 is the first listed dimension; click and
		// callback handling relies on this mapping through showCtrlKey.
		int dimCount = dims.size();

		String[] showKeys = new String[dimCount];

		for (DynamicObject dim : dims) {
			String name = dim.getString("fbasedataid.name");
			String number = dim.getString("fbasedataid.number");
			String id = dim.getString("fbasedataid.id");
			// Each dimension gets an edit-style text field that fires update events, so clearing
			// it reaches propertyChanged.
			showKey = dimShowKeyPre + count;
			showKeys[count] = showKey;
			// 生成字段
			fieldAp = new FieldAp();
			fieldAp.setKey(showKey);
			fieldAp.setName(new LocaleString(name));
			fieldAp.setStyle(style);
			fieldAp.setFireUpdEvt(true);
			textField = new TextField();
			textField.setKey(showKey);
			textField.setEditStyle(1);
			fieldAp.setField(textField);

			flexap.getItems().add(fieldAp);
			// Members already picked for a dimension with the same number keep their display text
			// after the rebuild.
			if (oldDimInfo != null) {
				memberInfo = (DynamicInfoCollection) oldDimInfo.getValOfOnePropByAnotherProp("members", "number",
						number);

				entity.set(showKey, buildDimShowStr(memberInfo));
			}
			newDimInfo.addInfo(id, number, number, name, showKey, memberInfo);
			count++;
		}
		// The panel metadata is replaced so the generated fields appear on the form.
		this.getView().updateView("flexpanelap5");
		this.getView().updateControlMetadata(flexap.getKey(), flexap.createControl());

		oldDimInfo = null;//帮助GC

		// Slots from the dimension count to 19 are hidden and the used ones shown. Example: 3
		// dimensions hide dimtext3 to dimtext19.
		String[] hideKeys = new String[20 - dimCount];
		for (int i = dimCount; i < 20; i++) {
			hideKeys[i - dimCount] = dimShowKeyPre + i;
		}
		this.getView().setVisible(false, hideKeys);
		this.getView().setVisible(true, showKeys);
		// The new collection replaces the cache, now with the showCtrlKey column used by click,
		// propertyChanged and callbacks.
		updateDimRangeCache(newDimInfo);

	}

	/**
	 * 保存后记录勾稽关系的成员引用
	 **/
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// 保存后事件
		String opType = ((FormOperate) args.getSource()).getType();
		// After a successful save, records which dimension members the rule references, from the
		// range string, the fixed dimensions and the formula factors.
		if ("save".equals(opType)) {
			getNumberViewMap();
			// Dimensions are resolved through the model cache by number.
			Long modelId = getModelId();
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
			List<MemberQuoteDao> quotes = Lists.newLinkedList();
			MemberQuoteDao dao = null;

			// 添加勾稽关系适用范围维度成员引用
			Long resourceId = (Long) getModel().getValue("id");
			// rangediminfo uses the format written by reduceDimRange2DBStr.
			String rangeStrs = (String) getModel().getValue("rangediminfo");

			Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(String.valueOf(ProcessTypeEnum.EXAMINE.getIndex()), modelId, null);
			// Parsing example: "(Entity|E01!10,E02!10)(Version|V1!10)" has its outer parentheses
			// removed and is split at ")(" into "Entity|E01!10,E02!10" and "Version|V1!10"; each
			// member is the part before "!".
			if (StringUtils.isNotBlank(rangeStrs)) {
				rangeStrs = rangeStrs.trim().substring(1, rangeStrs.length() - 1);
				// Each piece is "dimension|members"; the part after "|" is blank when the range
				// has no members.
				String[] rangeArr = rangeStrs.split("\\)\\(");
				int length = rangeArr.length;
				for (int i = 0; i < length; i++) {
					String dimensionNumber = rangeArr[i].split("\\|")[0];
					String memberRange = rangeArr[i].split("\\|")[1];
					Dimension dimension = dimensionMap.get(dimensionNumber);
					if (StringUtils.isNotBlank(memberRange)) {
						// Members are split by commas; the scope after "!" does not affect the
						// reference.
						String[] arrs = memberRange.split(",");
						for (String arr : arrs) {
							String memberNumber = arr.split("!")[0];
							//如果是变量则直接添加@BaseY变量的引用
							if(TemplateVarCommonUtil.checkIsVar(memberNumber,dimension.getNumber())){
								ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimension.getNumber(), varValues);
								DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId).and("number", "=", "@BaseY").toArray());
								if(dynamicObject != null){
									quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), dynamicObject.getLong("id"), MemberQuoteResourceEnum.Examine, resourceId));
								}
							}else {
								Member member = dimension.getMember(memberNumber);
								if (member != null){
									quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(), MemberQuoteResourceEnum.Examine, resourceId));
								}
							}
						}

					}

				}

			}

			// 添加勾稽关系固定维度成员引用
			DynamicObjectCollection dimSetObjs = (DynamicObjectCollection) getModel().getValue("dimsetlist");
			// Each fixed dimension's member is read from the generated field named by the
			// lowercase dimension number.
			for (DynamicObject dimSetObj : dimSetObjs) {
				String dimensionNumber = ((DynamicObject) dimSetObj.get("fbasedataid")).getString("number");
				// Only members that resolve in the dimension are recorded.
				String memberNumber = ((DynamicObject) getModel().getValue(dimensionNumber.toLowerCase())).getString("number");
				Dimension dimension = dimensionMap.get(dimensionNumber);
				Member member = dimension.getMember(memberNumber);
				if(member != null) quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(), MemberQuoteResourceEnum.Examine, resourceId));
			}

			// 添加勾稽关系因子中的维度成员
			for (DynamicInfoCollection temps : getFormulaInfo().values()) {
				// Each factor member has its dimension number and member number; variables again
				// point to the @BaseY variable, tagged as a variable-type reference here.
				for (InfoObject tempList : temps.getValues()) {
					String dimensionNumber = (String) tempList.getValueByPropName("dimNum");
					String memberNumber = (String) tempList.getValueByPropName("number");
					Dimension dimension = dimensionMap.get(dimensionNumber);
					// The dimension is resolved by the member's dimNum before checking for a
					// variable.
					if(TemplateVarCommonUtil.checkIsVar(memberNumber,dimension.getNumber())){
						ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimension.getNumber(), varValues);
						DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId).and("number", "=", "@BaseY").toArray());
						if(dynamicObject != null){
							quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), dynamicObject.getLong("id"), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine, resourceId));
						}
					}else {
						Member member = dimension.getMember(memberNumber);
						if (member != null) quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(), MemberQuoteResourceEnum.Examine, resourceId));
					}
				}
			}

			// 保存
			if (!quotes.isEmpty()) {
				// All references are saved in one call to the eb MemberQuoteService, and only when
				// at least one was found.
				DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
			}
		}
	}

	private Map<String, Long> getNumberViewMap() {
		// Maps each dimension number of the caller's business model to the view id set in its view
		// entry.
		Map<String, Long> numberViewMap = new HashMap<>(16);
		String sql = "select t2.fnumber,t1.fviewid  " +
				"from t_eb_viewentry t1  " +
				"left join t_eb_dimension t2 on t1.fdimensionid=t2.fid  " +
				"where t1.fid="+getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY);
		DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sql);
		try {
			if (ds != null) {
				while (ds.hasNext()) {
					Row row = ds.next();
					numberViewMap.put(row.getString("fnumber"),row.getLong("fviewid"));
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return numberViewMap;
	}


	/**
	 * Description：保存前事件校验
	 *
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Runs only for the Save operation.
		if (args.getSource() instanceof Save) {
			// 获取模型id
			Long modelId = getModelId();

			// 适用范围变量校验
			// 根据模型获取维度对应所有变量
			String rangeStrs = (String) getModel().getValue("rangediminfo");
			// Range members that are variables are checked against the variable values of check
			// rules; the message names this rule's number for the case where a variable has no
			// value.
			Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule
					(String.valueOf(ProcessTypeEnum.EXAMINE.getIndex()), modelId);
			if (StringUtils.isNotBlank(rangeStrs)) {
				rangeStrs = rangeStrs.trim().substring(1, rangeStrs.length() - 1);
				String[] rangeArr = rangeStrs.split("\\)\\(");
				int length = rangeArr.length;
				for (int i = 0; i < length; i++) {
					String dimensionNumber = rangeArr[i].split("\\|")[0];
					String memberRange = rangeArr[i].split("\\|")[1];
					if (StringUtils.isNotBlank(memberRange)) {
						String[] arrs = memberRange.split(",");
						for (String arr : arrs) {
							String memberNumber = arr.split("!")[0];
							//如果是变量则校验变量是否已被赋值
							if (TemplateVarCommonUtil.checkIsVar(memberNumber, dimensionNumber)) {
								// The message is built per variable member, with the rule's number
								// filled in.
								String msg = ResManager.loadResFormat("勾稽关系%s中存在未被赋值的变量，请在勾稽关系列表中进行赋值",
										"RuleRangeJsAction_17", "epm-eb-formplugin"
										, getModel().getValue("number"));

								ReportVarUtil.getRealDimByVar(getModelId(),
										memberNumber, dimensionNumber, varValues,msg);
							}
						}
					}
				}
			}
			// 固定维度对应的基础资料id属性不参与数据库存取
			Object dimsetinfo = getModel().getValue("dimsetinfo");
			// With no fixed dimensions nothing more is needed before saving.
			if (dimsetinfo == null || dimsetinfo.equals("")) return;
			String[] dimArr = dimsetinfo.toString().split(",");
			Set<String> dimentityKeys = new HashSet<>(16);
			for (String dimInfo : dimArr) {
				// Each "Number:memberId" pair gives the id property name of its generated field,
				// e.g. "Entity:1001" becomes "entity_id".
				dimentityKeys.add(dimInfo.split(":")[0].toLowerCase() + "_id");
			}
			// The id properties of the generated member fields are set to be ignored by the
			// database and not primary keys, so the save does not try to store them as columns.
			DataEntityPropertyCollection props = this.getView().getModel().getDataEntityType().getProperties();
			for (IDataEntityProperty property : props) {
				if (property instanceof BasedataProp) {
					BasedataProp prop = (BasedataProp) property;
					if (prop.getRefIdProp() instanceof LongProp) {
						LongProp idProp = prop.getRefIdProp();
						if (dimentityKeys.contains(idProp.getName())) {
							idProp.setDbIgnore(true);
							idProp.setPrimaryKey(false);
						}
					}
				}
			}
		}


	}

	/**
	 * Turns the control text into the stored formula, range and fixed-dimension strings after
	 * validating format and factor completeness; any failure throws and leaves the model
	 * unchanged.
	 */
	private void changeObject2StrB4Save(String formulaStr) {
		Map<String, DynamicInfoCollection> formulaMembInfo = getFormulaInfo();

		// 勾稽关系更改时，将不再存在的成分从formulaMembInfo中清除
		Iterator<Entry<String, DynamicInfoCollection>> ite = formulaMembInfo.entrySet().iterator();

		// Factors deleted from the text are removed from the map first.
		while (ite.hasNext()) {
			Entry<String, DynamicInfoCollection> next = ite.next();
			if (!formulaStr.contains(next.getKey()))
				ite.remove();

		}

		List<DynamicInfoCollection> formulaMembs = new ArrayList<>(16);
		// dealFormulaStr replaces each factor with a marker and lists the factor collections in
		// order of appearance; it already throws on letters or other invalid characters.
		formulaStr = dealFormulaStr(formulaStr, formulaMembInfo, formulaMembs);

		// After this replacement "A" stands for exactly one factor, since dealFormulaStr has
		// rejected every other letter; reduceFormulaModel2DBStr relies on this.
		formulaStr = formulaStr.replaceAll("\\$\\$pp\\$\\$", "A"); // 带入计算公式

		// 删除被移除的key对应的value
		Set<String> memberShowKeys = formulaMembInfo.keySet();
		Iterator<String> iterator = memberShowKeys.iterator();
		String key;
		List<Integer> errorIndex = new ArrayList<>(16);
		int i = 0;
		while (iterator.hasNext()) {
			key = iterator.next();
			if (!formulaMembInfo.containsKey(key)) {
				errorIndex.add(i);
				iterator.remove();
			}
			i++;
		}

		// 移除公式中的标识符
		if (!errorIndex.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			char[] chars = formulaStr.toCharArray();
			i = 0;
			for (int j = 0; j < formulaStr.length(); j++) {
				if (!(chars[j] == 'A' && errorIndex.contains(i++))) {
					sb.append(chars[j]);
				}
			}
			formulaStr = sb.toString();
		}

		// The format is checked on the A-form text, e.g. "A+A=A".
		String errorInfo = checkFormulaFormat(formulaStr);//对函数公式校验
		if (StringUtils.isNotBlank(errorInfo)) {
			throw new KDBizException(errorInfo);
		}

		// The completeness check throws if any factor lacks a member for a required dimension.
		errorInfo = checkFactorStatus();
		if (StringUtils.isNotBlank(errorInfo)) {
			throw new KDBizException(errorInfo);
		}

		IDataModel dataModel = getModel();
		// rangediminfo and formula are written only after both checks pass.
		dataModel.setValue("rangediminfo", reduceDimRange2DBStr());
		// The formula is stored with each A expanded into that factor's dimension|member list.
		dataModel.setValue("formula", reduceFormulaModel2DBStr(formulaStr, formulaMembs));

		DynamicObjectCollection dimsetlists = (DynamicObjectCollection) getModel().getValue("dimsetlist");
		if (dimsetlists == null) return;
		// dimsetinfo is rebuilt as "Number:memberId" pairs from the fixed-dimension fields, e.g.
		// "Entity:1001,Version:2002".
		StringBuilder dimsetinfoStr = new StringBuilder();
		for (DynamicObject dim : dimsetlists) {
			if (dim.get("fbasedataid") == null) continue;
			String dimsetKey = ((DynamicObject) dim.get("fbasedataid")).getString("number");

			if (getModel().getValue(dimsetKey) == null) continue;
			String memId = ((DynamicObject) getModel().getValue(dimsetKey)).getString("id");
			// Dimensions with no row entry or no selected member are skipped, so they are left out
			// of dimsetinfo.
			dimsetinfoStr.append(dimsetKey).append(':').append(memId).append(',');
		}
		// The trailing comma is removed; an empty list stores an empty value.
		if (dimsetinfoStr.length() > 0) dimsetinfoStr.deleteCharAt(dimsetinfoStr.length() - 1);
		dataModel.setValue("dimsetinfo", dimsetinfoStr);

	}

	/**
	 * Replaces each A, left to right, with the next factor in formulaMembs as a quoted
	 * "dim|member,…" list. Example: "A=A" with factors [Account|1001,Metric|Amt] and
	 * [Account|2001,Metric|Amt] gives "\"Account|1001,Metric|Amt\"=\"Account|2001,Metric|Amt\"".
	 */
	private String reduceFormulaModel2DBStr(String formulaStr, List<DynamicInfoCollection> formulaMembs) {
		// 将公式中的A依次替换为 "维度|成员,维度|成员"
		int count = 0;
		StringBuilder sb = new StringBuilder();
		char[] chars = formulaStr.toCharArray();
		DynamicInfoCollection memberInfo;
		String membNum = null;
		String dimNum = null;
		// Characters other than A are copied unchanged.
		for (int j = 0; j < formulaStr.length(); j++) {
			// count moves through formulaMembs in step with the A's, so the list must be in order
			// of appearance.
			if (chars[j] == 'A') {
				memberInfo = formulaMembs.get(count++);
				sb.append('"');
				for (InfoObject dimMemb : memberInfo.getValues()) {
					membNum = (String) dimMemb.getValueByPropName("number");
					dimNum = (String) dimMemb.getValueByPropName("dimNum");

					sb.append(dimNum);
					sb.append('|');
					sb.append(membNum);
					sb.append(',');
				}
                // 将最后的逗号替换为双引号
				sb.setCharAt(sb.length() - 1, '"');
			} else {
				sb.append(chars[j]);
			}
		}

		return sb.toString();

	}

	/**
	 * 将适用范围转成按照维度分割的，维度和维度成员之间使用，分割。维度以)分割
	 * 格式 (维度1|成员1!范围,成员2!范围)(维度2|成员1,成员2)...
	 *
	 * @return
	 */
	private String reduceDimRange2DBStr() {
		// Writes each range dimension as "(Number|m1!scope,m2!scope)"; a dimension without members
		// becomes "(Number| )".
		DynamicInfoCollection dimInfo = getDimRangeInfo();
		String dimNum;
		DynamicInfoCollection dimMembInfos = null;
		String membNum, scope;
		StringBuilder dimInfoStr = new StringBuilder();
		// Dimensions follow the cached order, i.e. the order of the dimensionlist field.
		for (InfoObject dim : dimInfo.getValues()) {
			dimNum = (String) dim.getValueByPropName("number");
			dimInfoStr.append('(');
			dimInfoStr.append(dimNum);
			dimInfoStr.append('|');
			dimMembInfos = (DynamicInfoCollection) dim.getValueByPropName("members");
			// The " ," placeholder keeps the member part non-empty; its comma is then turned into
			// the closing parenthesis.
			if (dimMembInfos == null || dimMembInfos.isEmpty()) {
                dimInfoStr.append(" ,");
            } else {
                for (InfoObject memb : dimMembInfos.getValues()) {
                    membNum = memb.getValueByPropName("number").toString();
                    scope = memb.getValueByPropName("scope").toString();
                    dimInfoStr.append(membNum);
                    dimInfoStr.append('!');
                    dimInfoStr.append(scope);
                    dimInfoStr.append(',');
                }
            }
            // The last comma of each group becomes ")", e.g. "(Entity|E01!10,E02!10,)" turns into
            // "(Entity|E01!10,E02!10)".
            dimInfoStr.setCharAt(dimInfoStr.length() - 1, ')');
		}

		return dimInfoStr.toString();

	}

	//判断函数公式中符号是否正确
	private String checkFormulaFormat(String formulaStr) {
		// Returns null when the A-form formula is accepted and a localized message otherwise.
		String errorInfo = null;
		char[] chars = formulaStr.toCharArray();
		final int length = formulaStr.length();
		StringBuilder sb = new StringBuilder();

		// The formula may not start with "+" or "--"; a single leading "-" is allowed.
		if (chars[0] == '+' || ((chars[0] == '-') && length > 1 && chars[1] == '-'))
			return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin");

		// Counts comparison operators; ">=", "<=" and "<>" count once because the index skips
		// their second character.
		int operatorCount = 0;
		// Each character is also copied into sb, which is what the Excel parser checks at the end.
		for (int j = 0; j < length; j++) {
			switch (chars[j]) {
				case '*':
				case '+':
				case '-':
				case '/':
					// 解决运算符连续出现
					if (j + 1 < length && chars[j + 1] == '+' || (j + 1 < length && chars[j + 1] == '-' && j + 2 < length && chars[j + 2] == '-')) {
						// An arithmetic operator may not be followed by "+" or by "--"; e.g.
						// "A*+A" and "A---A" fail.
						return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin");
					}
					break;
				// A factor may not be directly followed by another factor or a digit, e.g. "AA" or
				// "A2" fail.
				case 'A':
					// Only the next character is checked; "A(" or "A)" pass this test.
					if (j + 1 < length && (chars[j + 1] == 'A' || (chars[j + 1] <= '9' && chars[j + 1] >= '0')))
						return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin");

					break;
				// "=" may not be followed by an operator or comparison, so "==", "=<" and "=-"
				// fail.
				case '=':
					List<Character> tempChars = Arrays.asList('+', '-', '*', '/', '>', '<', '=');
					if (j + 1 < length && tempChars.contains(chars[j + 1]))
						return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin");
					operatorCount++;
					break;
				// ">=" is consumed as one operator: ">" is copied and the index jumps to "=",
				// which the loop tail copies.
				case '>':
					operatorCount++;
					// Example: "A>=A" counts 1 here and passes; "A>=A=A" counts 2 and fails below.
					if (j + 1 < length && chars[j + 1] == '=') {
						sb.append(chars[j]);
						j += 1;
					}
					break;
				// "<>" and "<=" are consumed like ">=".
				case '<':
					operatorCount++;
					if (j + 1 < length && (chars[j + 1] == '>' || chars[j + 1] == '=')) {
						sb.append(chars[j]);
						j += 1;
					}
					break;
				default:
					break;
			}
			sb.append(chars[j]);
		}
		// 要求只能包含一个逻辑运算符
		if (operatorCount != 1) {
			// Exactly one comparison is required; "A+A" with none fails as well as "A=A=A".
			return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin");
		}
		try {
			// The Excel formula parser is the last check; any parse exception turns into the
			// format message.
			ExcelFormulaPaserHelper.parse(sb.toString());
		} catch (Exception e) {
			errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin");
		}
		return errorInfo;
	}


	//保存或新增时，同一模型内的名称、编码不能重复
	private String verifyNameAndNumber() {
		// Returns the number-rule error alone if there is one; otherwise a message listing whether
		// name and/or number are already used in this model.
		IDataModel dataModel = getModel();
		String name = (String) dataModel.getValue("name");
		String number = (String) dataModel.getValue("number");
		StringBuilder errorInfo = new StringBuilder();
		// errorInfo starts with the rule result, which must be empty when the method gets past the
		// check below.
		String numRuleError = NumberCheckUtils.checkNumberRule(number);
		errorInfo.append(numRuleError);
		// A number-rule violation returns at once, before any duplicate query.
		if (numRuleError != null && !numRuleError.trim().equals(""))
			return numRuleError;

		// Duplicates are searched among rules whose group belongs to the same model.
		final long modelId = getModelId();
		QFilter qModel = new QFilter("group.model", "=", modelId);
		QFilter qName = new QFilter("name", "=", name);
		QFilter qNumber = new QFilter("number", "=", number);

		//当为修改时，把自身排除在外
		Object id = dataModel.getValue("id");
		// When editing, the record itself is excluded so saving unchanged values does not count as
		// a duplicate.
		if (id != null)
			qModel.and("id", "!=", id);

		// Name and number are checked separately; when both clash the message names both, then
		// adds "already exists".
		if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qName}))
			errorInfo.append(ResManager.loadKDString("“名称” ", "EbExamineEditPlugin_10", "epm-eb-formplugin"));

		if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qNumber}))
			errorInfo.append(ResManager.loadKDString("“编码” ", "EbExamineEditPlugin_11", "epm-eb-formplugin"));

		// The closing phrase is added only when a duplicate was found.
		if (errorInfo.length() != 0)
			errorInfo.append(ResManager.loadKDString("已存在。", "EbExamineEditPlugin_12", "epm-eb-formplugin"));

		return errorInfo.toString();
	}


	/**
	 * 将公式文本中的成员标识替换为占位符，并按出现顺序收集公式成员信息，
	 * 返回处理后的文本
	 *
	 * @param formulaStr      完整公式文本
	 * @param formulaMembInfo 公式成员信息（以DynamicInfoCollection封装）
	 * @param formulaMembs    按公式中出现顺序排列的成员信息列表
	 * @return
	 */
	private String dealFormulaStr(String formulaStr,
								  Map<String, DynamicInfoCollection> formulaMembInfo,
								  List<DynamicInfoCollection> formulaMembs) {
		// Scans the text for `{"…"}` groups. A closed group becomes the $$pp$$ marker; an unclosed
		// group is copied back unchanged.
		char[] formulaChar = formulaStr.toCharArray();
		final char openBrace = '{';
		final char openQuote = '"';
		final char closeQuote = '"';
		final char closeBrace = '}';
		boolean matched;
		StringBuilder newStr = new StringBuilder();
		StringBuilder memberKeyChar = new StringBuilder();
		final int strLength = formulaStr.length();
		// Example: `{"k1"}+1={"k2"}` with both keys cached gives `$$pp$$+1=$$pp$$`, and
		// formulaMembs gets the collections for k1 then k2.
		for (int i = 0; i < strLength; i++) {
			// A group starts only at `{` followed directly by `"`; a lone brace is copied as text.
			if (formulaChar[i] == openBrace && i + 1 < strLength && formulaChar[i + 1] == openQuote) {
				matched = false;
				// The inner scan collects the characters after `{"` until the closing `"}` or
				// until a new `{"`.
				for (int j = i + 2; j < strLength; j++) {
					// On `"}` the outer index jumps to the brace, so the loop continues after the
					// group.
					if (formulaChar[j] == closeQuote && j + 1 < strLength && formulaChar[j + 1] == closeBrace) {
						i = j + 1;
						matched = true;
					} else if (formulaChar[j] == openBrace && j + 1 < strLength && formulaChar[j + 1] == openQuote) {
						// A new `{"` before a close ends this group unmatched; i is set back one
						// so the outer loop revisits that brace and starts a new group there.
						i = j - 1;
					} else {
						memberKeyChar.append(formulaChar[j]);
						continue;
					}
					break;
				}

				// 判断成员是否存在,添加移除不存在的成员后，缓存内存在，但是公式中不存在的情况
				if (formulaMembInfo.get(memberKeyChar.toString()) != null) {
					// The whole text between the delimiters is used as the factor key; text with
					// no cached factor adds nothing to formulaMembs.
					formulaMembs.add(formulaMembInfo.get(memberKeyChar.toString()));
				}
				// An unmatched group is copied back with its opening characters and then fails the
				// invalid-character check below.
				if (matched){
					newStr.append(markStr);
				}else{
					newStr.append(openBrace);
					newStr.append(openQuote);
					newStr.append(memberKeyChar);
				}
				memberKeyChar.setLength(0);
			} else {
				newStr.append(formulaChar[i]);
			}
		}
		// A text that is empty or only whitespace is rejected before any further check.
		if(StringUtils.isBlank(newStr.toString())){
			throw new KDBizException(ResManager.loadKDString("请先编辑公式", "EbExamineEditPlugin_3", "epm-eb-formplugin"));
		}
		//公式中除了函数外，应该都是因子，数字和如“+、-”等运算符，
		//如果全替换成空，应该为空
		String finalStr = newStr.toString().replaceAll("\\$\\$pp\\$\\$", "").
				replaceAll("[\\+\\-\\*\\/\\(\\)\\.=><0-9]", "").trim();

		// After removing markers, digits, arithmetic and comparison operators, parentheses and
		// dots, anything left is reported as invalid characters, e.g. "$$pp$$+x" leaves "x".
		if (!finalStr.equals("")) {
			// 提示异常因子
			throw new KDBizException(ResManager.loadResFormat("公式存在无效字符：%1", "EbExamineEditPlugin_4", "epm-eb-formplugin", finalStr));
		}

		return newStr.toString();
	}


	/**
	 * 取得适用范围信息
	 *
	 * @return
	 */
	private DynamicInfoCollection getDimRangeInfo() {
		// Returns the cached range collection, or a new empty one, so callers never get null.
		DynamicInfoCollection dimInfo = null;
		String dimCacheStr = getPageCache().get(dimrange_cache);
		if (dimCacheStr != null) {
			dimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(dimCacheStr);
		}

		// The empty fallback has no showCtrlKey column; that column is added by updateDimRangeShow
		// and initDBStrToInfoModel.
		if (dimInfo == null) {
			dimInfo = new DynamicInfoCollection(ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin"),
					new String[]{"id", "number", "lowNumber", "name", "members"});
		}

		return dimInfo;
	}

	/**
	 * 更新适用维度缓存
	 *
	 * @param dimInfo
	 */
	private void updateDimRangeCache(DynamicInfoCollection dimInfo) {
		// Passing null removes the entry, which getDimRangeInfo then reads as an empty range.
		if (dimInfo != null) {
			getPageCache().put(dimrange_cache, SerializationUtils.serializeToBase64(dimInfo));
		} else {
			getPageCache().remove(dimrange_cache);
		}

	}


	//将维度成员生成显示字符串，多个以，分割
	private String buildDimShowStr(DynamicInfoCollection memberInfos) {
		// Returns "" for no members; otherwise names joined by commas, where a member whose scope
		// is not ONLY also gets the localized connecting word and its range name.
		if (memberInfos == null || memberInfos.isEmpty()) {
            return "";
        } else {
            StringBuilder memberStr = new StringBuilder();
            memberInfos.getValues().forEach(member -> {
				String name = (String) member.getValueByPropName("name");
				// scope is stored as text or a number depending on the source, so it is converted
				// through its string form.
				int scope = Integer.parseInt(member.getValueByPropName("scope").toString());
				if (RangeEnum.getRangeByVal(scope) == RangeEnum.ONLY) {
					memberStr.append(name).append(',');
				} else {
					memberStr.append(name).append(ResManager.loadKDString("的", "EbExamineEditPlugin_13", "epm-eb-formplugin"))
							.append(RangeEnum.getRangeByVal(scope).getName()).append(',');
				}
			});
            // The trailing comma is cut off the joined text.
            return memberStr.substring(0, memberStr.length() - 1);
        }
	}


	/**
	 * 为适用维度单据体中的“成员维度”添加单击事件
	 */
	private void addDimClickListener() {
		// Registers click listeners for dimtext0 to dimtextN-1, one per cached range dimension.
		DynamicInfoCollection dimInfo = getDimRangeInfo();
		if (dimInfo != null && !dimInfo.isEmpty()) {
			int dimCount = dimInfo.getValues().size();
			String[] dimKeys = new String[dimCount];
			for (int i = 0; i < dimCount; i++) {
				dimKeys[i] = dimShowKeyPre + i;
			}
			// The keys are derived from positions, so they match the fields updateDimRangeShow
			// built from the same list.
			this.addClickListeners(dimKeys);
		}
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Range fields and the formula dimension button are handled here; other controls only get
		// the base class handling.
		String key = ((Control) evt.getSource()).getKey();
		// A click on a dimtextN field opens member selection for the dimension cached under that
		// showCtrlKey.
		if (key.startsWith(dimShowKeyPre)) {
			DynamicInfoCollection dimInfo = getDimRangeInfo();
			// The dimension number is found through the clicked key in the range cache.
			Object number = dimInfo.getValOfOnePropByAnotherProp("number", "showCtrlKey", key);
			// A root id of 0 is passed to the member F7.
			long rootid = 0;
			// 缓存已选值
			addSelectedMemberInfoCache(key);
			// 判断编辑的参照是公司还是成员
			if (SysDimensionEnum.Entity.getNumber().equals(number)) {
				// Entity uses the organisation range F7; every other dimension uses the generic
				// multi-member F7.
				openOrgSelect(key);
			} else {
				showMulTiF7(key, String.valueOf(number), rootid); // 维度F7
			}
		} else if (key.equalsIgnoreCase(FORMULA_DIM_EDIT)) {
			// The formula dimension button asks the control for its text with "refreshCache",
			// which then opens the factor editing form.
			CustomControl custom = (CustomControl) this.getView().getControl(customControlKey);
			JSONObject data = new JSONObject();
			data.put("operate", "refreshCache");
			data.put("data", TimeServiceHelper.getTimeStamp());
			custom.setData(data);
		}
	}

	/**
	 * 打开公司选择F7
	 *
	 * @param key
	 */
	private void openOrgSelect(String key) {
		// The business model id must be a long custom parameter of the form; the cast fails
		// otherwise.
		long bizModelId = (long) getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY);
		RangeF7Param param = new RangeF7Param();
		param.setEnableView(false);
		// The callback id "dimtextN_orgSelect" is matched in closedCallBack by "orgSelect" and
		// split at "_" to find the field.
		CloseCallBack closeCallBack = new CloseCallBack(this, key + "_orgSelect");
		param.setCloseCallBack(closeCallBack);
		param.setNeedPermCheck(true);
		param.setBizModelId(bizModelId);
		// Members already chosen are read from the page cache entry under the clicked key, written
		// just before by addSelectedMemberInfoCache, and passed as preselected conditions.
		param.setOpenProperty(true);
		// 读取已选择数据
		List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils
				.fromJsonString(getPageCache().get(key), List.class);
		// Each cached map yields a condition with number, name, empty third value and scope.
		List<MemberCondition> membersRange = new ArrayList<>(membColl.size());
		for (Map<String, String> map : membColl) {
			membersRange.add(new MemberCondition(map.get("number"), map.get("name"), "", map.get("scope")));
		}
		param.setCon_list(membersRange);
		// 根据业务模型获取视图
		DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
		// The Entity view is taken from the business model's first view entry whose dimension is
		// Entity.
		List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream()
				.filter(p -> SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(p.getDynamicObject("dimension").getString("number")))
				.map(p -> p.getLong("view_id")).collect(Collectors.toList());
		// When no such entry exists, view id 0 is passed.
		Long viewid = 0L;
		if (views.size() > 0) {
			viewid = views.get(0);
		}
		// The F7 opens for the Entity dimension of the current model with the parameters built
		// above.
		CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Entity.getNumber(), viewid, getView(), param);
	}


	/******************************** 打开模型修改表单及缓存相关设置 *******************************************/

	/**
	 * 打开规则因子修改表单
	 **/
	private void showFormulaDimSetEdit() {
		FormShowParameter showP = new FormShowParameter();
		// The list is empty when the formula has no factors; buildFormulaEntitys has then already
		// shown a tip.
		List<ExamineFormualEditEntity> entityLists = buildFormulaEntitys(showP);
		// In that case no form is opened.
		if (entityLists.isEmpty()) return;
		showP.setFormId("eb_examineformulaedit");
		showP.getOpenStyle().setShowType(ShowType.Modal);
		// The modal edits every factor at once; its result returns under FORMULA_DIM_EDIT and is
		// written back by writeNewFormaulaToPage.
		showP.setCloseCallBack(new CloseCallBack(this, FORMULA_DIM_EDIT));
		// 将因子信息及模型id传到表单中
		showP.setCustomParam(FORMULA_DIM_EDIT, SerializationUtils.serializeToBase64(entityLists));
		showP.setCustomParam("model", getModelId());
		showP.setCustomParam("businessmodel", getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY));
		this.getView().showForm(showP);
	}

	private List<ExamineFormualEditEntity> buildFormulaEntitys(FormShowParameter showP) {
		// Builds one edit entity per factor, listing the dimensions its account needs apart from
		// fixed and range dimensions, with the member the factor already has for each.
		List<ExamineFormualEditEntity> entitys = new LinkedList<>();
		Map<String, DynamicInfoCollection> formulaInfoMap = getFormulaInfo();
		List<Long> accountIds = getAccountIdsFromCache(formulaInfoMap);
		// Without factors or accounts a tip is shown and an empty list is returned.
		if (formulaInfoMap == null || formulaInfoMap.isEmpty() || accountIds.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请先设置勾稽关系公式。", "EbExamineEditPlugin_23",
					"epm-eb-formplugin"));
			return entitys;
		}
		List<Map<String, Object>> tempRows = new LinkedList<>();

		// The query returns one row per (account, other dimension), ordered by account and
		// dimension sequence.
		DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), getAccountOtherDimsSql(accountIds),
				new Object[]{LanguageUtils.getLang(Lang.zh_CN).name(), LanguageUtils.getLang(Lang.zh_CN).name()});
		try {
			if (ds != null) {
				// Rows are copied into maps with uppercase column names so lookups below do not
				// depend on the case the database returns.
				Field[] fields = ds.getRowMeta().getFields();
				Map<String, Object> tempRow;
				while (ds.hasNext()) {
					Row row = ds.next();
					tempRow = new HashMap<>(fields.length);
					for (Field field : fields) {
						tempRow.put(field.getName().toUpperCase(), row.get(field.getName()));
					}

					tempRows.add(tempRow);
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

		// The business model id must be a long custom parameter, as in openOrgSelect.
		long modelId = getModelId();
		long businessModelId = (long) getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY);
		ExamineFormualEditEntity entity = null;
		// Entities follow the factor map's insertion order, keyed by the factor's show key.
		for (Entry<String, DynamicInfoCollection> entry : formulaInfoMap.entrySet()) {
			DynamicInfoCollection formula = entry.getValue();
			long accountId = formula.getAccountId();
			entity = new ExamineFormualEditEntity(entry.getKey(), accountId, modelId,
					businessModelId, formula.getDatasetId(), new LinkedList<>(), true);
			for (Map<String, Object> dsRow : tempRows) {
				// Only rows for this factor's account are used.
				if ((long) dsRow.get("ACCOUNTID") != accountId) {
					continue;
				}
				if (dsRow.get("ACCOUNTNAME") != null) {
					entity.setAccountName(dsRow.get("ACCOUNTNAME").toString());
				}
				if (dsRow.get("ACCOUNTNUMBER") != null) {
					entity.setAccountNumber(dsRow.get("ACCOUNTNUMBER").toString());
				}
				String dimNumber = dsRow.get("DIMNUMBER").toString();
				// The Metric row fills the entity's metric from the factor's Metric member instead
				// of adding a dimension.
				if ("Metric".equals(dimNumber)) {
					entity.setMetricId(Long.parseLong(formula.getValOfOnePropByAnotherProp("id", "dimNum", "Metric").toString()));
					entity.setMetricName((String) formula.getValOfOnePropByAnotherProp("name", "dimNum", "Metric"));
					entity.setMetricNumber((String) formula.getValOfOnePropByAnotherProp("number", "dimNum", "Metric"));
				} else {
					// Every other row adds a dimension; it carries the factor's member when the
					// factor has one for that number.
					ExamineFormualEditEntity.Dimension dimension = new ExamineFormualEditEntity.Dimension();
					dimension.setNumber(dimNumber);
					dimension.setId((long) dsRow.get("DIMID"));
					dimension.setName(dsRow.get("DIMNAME").toString());
					entity.getDimensions().add(dimension);

					if (formula.getValOfOnePropByAnotherProp("id", "dimNum", dimNumber) != null) {
						long id = Long.parseLong(formula.getValOfOnePropByAnotherProp("id", "dimNum", dimNumber).toString());
						String name = (String) formula.getValOfOnePropByAnotherProp("name", "dimNum", dimNumber);
						String number = (String) formula.getValOfOnePropByAnotherProp("number", "dimNum", dimNumber);
						dimension.setMember(new ExamineFormualEditEntity.Member(id, name, number));
					} else {
						// A missing member marks the factor incomplete, so the edit form can flag
						// it.
						entity.setFactorStatus(false);
					}
				}
			}
			entitys.add(entity);
		}

		return entitys;
	}


	//通过科目得到每个科目除固定维度及适用范围维度外的其他维度
	private String getAccountOtherDimsSql(List<Long> accountIds) {
		// Builds a query for each account's dataset dimensions, excluding fixed and range
		// dimensions. Example: accounts 1001 and 1002 with fixed dimension 7 give "… where t1.fid
		// in ('1001','1002') and t4.fid not in('7') order by t1.fid,t4.fdseq".
		Set<Long> notInDimIds = getDimSetAndRangeDims();
		// The two locale placeholders are for the account name and dimension name joins; callers
		// pass both.
		StringBuilder sql = new StringBuilder()
				.append("select t1.fid as accountId, t1.fdataset as datasetId, t1.fnumber as accountNumber, ")
				.append("t2.fname as accountName, t4.fid as dimId,t4.fnumber as dimNumber,t5.fname as dimName ")
				.append("from t_eb_structofaccount t1 ")
				.append("left join t_eb_structofaccount_l t2 on t1.fid=t2.fid and t2.flocaleid=? ")
				.append("left join t_eb_datasetdim t3 on t1.fdataset=t3.fid ")
				.append("left join t_eb_dimension t4 on t3.fdatasetdim=t4.fid ")
				.append("left join t_eb_dimension_l t5 on t4.fid=t5.fid and t5.flocaleid=? ")
				.append("where t1.fid in (");

		// The account list must not be empty; the comma removal below expects at least one entry.
		for (long accountId : accountIds) {
			sql.append('\'')
					.append(accountId)
					.append("',");
		}

		sql.deleteCharAt(sql.length() - 1).append(')');

		// The exclusion clause is added only when there are fixed or range dimensions.
		if (notInDimIds.size() > 0) {
			sql.append(" and t4.fid not in(");
			for (long notInDimId : notInDimIds) {
				sql.append('\'')
						.append(notInDimId)
						.append("',");
			}

			sql.deleteCharAt(sql.length() - 1)
					.append(')');
		}

		// Ordering by account then dimension sequence keeps each account's dimensions together in
		// dataset order.
		sql.append(" order by t1.fid,t4.fdseq ");
		return sql.toString();
	}

	// 获取固定维度和适用范围维度
	private Set<Long> getDimSetAndRangeDims() {

		//固定维度
		Set<Long> notInDimIds = new HashSet<>(16);
		// Collects the dimension ids of the fixed-dimension and range fields into one set for
		// exclusion.
		DynamicObjectCollection dims = (DynamicObjectCollection) getModel().getValue(DIMSET_KEY);
		if (dims != null) {
			// The fixed dimensions' set is replaced by a stream result, and the range ids are
			// added to it below.
			notInDimIds = dims.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
		}

		//适用范围
		dims = (DynamicObjectCollection) getModel().getValue(DIMENSION_LIST_KEY);
		// Range dimension ids are added to the same set, so a dimension in both lists appears
		// once.
		if (dims != null) {
			notInDimIds.addAll(dims.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet()));
		}
		return notInDimIds;
	}


	/**
	 * 因子维度单据体的成员修改表单
	 **/
	private void showMemberEditForm(String memberShowKey, String preMemberShowKey) {
		// Opens the modal member editor for one factor: a new factor when the key is blank,
		// otherwise the existing one.
		FormShowParameter showP = new FormShowParameter();
		showP.setFormId("eb_examinememberedit");
		showP.getOpenStyle().setShowType(ShowType.Modal);
		// A blank key opens the form as a new entry, any other key as an edit.
		showP.setStatus(StringUtils.isBlank(memberShowKey) ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		DynamicInfoCollection otherDimInfos = getFormulaDimInfo();
		DynamicInfoCollection preMemb;
		String metricId;

		// When a previous factor key is given, its Metric member id is passed as preMetricId.
		if (StringUtils.isNotEmpty(preMemberShowKey)) {
			preMemb = getFormulaInfo().get(preMemberShowKey);
			if (preMemb != null) {
				// The Metric id is read from the previous factor; the check below reads it again
				// when it is blank.
				metricId = preMemb.getValOfOnePropByAnotherProp("id", "dimNum", SysDimensionEnum.Metric.getNumber()).toString();
				metricId = StringUtils.isBlank(metricId) ?
						preMemb.getValOfOnePropByAnotherProp("id", "dimNum", SysDimensionEnum.Metric.getNumber()).toString() :
						metricId;
				showP.setCustomParam("preMetricId", Long.valueOf(metricId));
			}
		}


		// The dimension list and the fixed dimension ids are passed only when there are dimensions
		// to choose from.
		if (otherDimInfos != null && !otherDimInfos.isEmpty()) {
			showP.setCustomParam("dimInfos", SerializationUtils.serializeToBase64(otherDimInfos));
			Object obj = getModel().getValue(DIMSET_KEY);
			if (obj != null) {
				DynamicObjectCollection dims = (DynamicObjectCollection) obj;
				if (!dims.isEmpty()) {
					// Fixed dimension ids are passed as a serialized set of strings.
					Set<String> ids = dims.stream().map(e -> e.getString("fbasedataid_id")).collect(Collectors.toSet());
					showP.setCustomParam("dimSetInfos", SerializationUtils.serializeToBase64(ids));
				}
			}
		}

		// The callbacks "formulaNew" and "formulaEdit" both start with "formula" and are handled
		// by dealFormulaMembBackInfo; FORMULA_DIM_EDIT is checked before them in closedCallBack
		// because it also starts with "formula".
		if (StringUtils.isEmpty(memberShowKey)) {
			showP.setCloseCallBack(new CloseCallBack(this, "formulaNew"));
		} else {
			// 赋值自带自身信息
			DynamicInfoCollection formulaMembInfo = getFormulaInfo().get(memberShowKey);
			// When editing, the factor's current members are passed so the editor opens with them.
			if (formulaMembInfo != null) {
				showP.setCustomParam("dimMembInfo", SerializationUtils.serializeToBase64(formulaMembInfo));
			}
			// For an edit, the key being edited is read back later from the currentmemberkey page
			// cache entry.
			showP.setCloseCallBack(new CloseCallBack(this, "formulaEdit"));
		}

		showP.setCustomParam("model", getModelId());
		showP.setCustomParam("businessmodel", getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY));
		this.getView().showForm(showP);
	}

	/**
	 * 获取维度信息，用于定义勾稽因子时选择
	 *
	 * @return
	 */
	private DynamicInfoCollection getFormulaDimInfo() {
		// Lists the model's dimensions available for factors: all except range dimensions, Process
		// and Scenario.
		QFilter qf = new QFilter("model", "=", getModelId());
		DynamicInfoCollection dimInfo = getDimRangeInfo();
		List<Object> out_dimNums = dimInfo.getAllValOfOneProp("number");
		// The range numbers list is extended in place with Process and Scenario before filtering.
		out_dimNums.add(SysDimensionEnum.Process.getNumber());
		out_dimNums.add(SysDimensionEnum.Scenario.getNumber());
		qf.and("number", "not in", out_dimNums);
		DynamicObjectCollection otherDims = QueryServiceHelper.query("epm_dimension",
				"id,number,name,membermodel", qf.toArray());
		DynamicInfoCollection otherDimInfos = new DynamicInfoCollection(ResManager.loadKDString("勾稽成员维度信息", "EbExamineEditPlugin_14",
				"epm-eb-formplugin"), new String[]{"id", "name", "number", "lowNumber", "membermodel"});

		// Account is added first, Metric second and the rest after, so the editor always lists
		// them in that order.
		if (!otherDims.isEmpty()) {
			// Each entry stores id, name, number, lowercase number and member model.
			otherDims.stream().filter(p -> "Account".equalsIgnoreCase(p.getString("number")))
					.forEach(dim -> otherDimInfos.addInfo(dim.getString("id"), dim.getString("name"), dim.getString("number"),
							dim.getString("number").toLowerCase(), dim.getString("memberModel")));
			otherDims.stream().filter(p -> "Metric".equalsIgnoreCase(p.getString("number")))
					.forEach(dim -> otherDimInfos.addInfo(dim.getString("id"), dim.getString("name"), dim.getString("number"),
							dim.getString("number").toLowerCase(), dim.getString("memberModel")));
			otherDims.stream().filter(p -> !"Metric".equalsIgnoreCase(p.getString("number")) &&
							!"Account".equalsIgnoreCase(p.getString("number")))
					.forEach(dim -> otherDimInfos.addInfo(dim.getString("id"), dim.getString("name"), dim.getString("number"),
							dim.getString("number").toLowerCase(), dim.getString("memberModel")));
		}
		return otherDimInfos;
	}

	/******************************** 缓存数据获取与F7管理选择相关方法 *******************************************/

	/**
	 * 使用自定义的多选F7
	 *
	 * @param key
	 * @param number
	 * @param rootid 根节点id
	 */
	private void showMulTiF7(String key, String number, long rootid) {
		// Opens the range member F7 for a non-Entity dimension, with the earlier selection
		// preselected and variables marked.
		final long modelId = getModelId();
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		List<QFilter> qFilters =
				Collections.singletonList(new QFilter("model", "=", modelId));
		// The business model is loaded to find the view for this dimension.
		long bizModelId = (long) getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY);
		DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");

		// 内部往来维度使用组织维的视图
		String tempNumber = SysDimensionEnum.InternalCompany.getNumber().equalsIgnoreCase(number)
				? SysDimensionEnum.Entity.getNumber() : number;
		// InternalCompany uses the Entity view; every other dimension uses its own view entry, the
		// first one found.
		List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream()
				.filter(p -> tempNumber.equalsIgnoreCase(p.getDynamicObject("dimension").getString("number")))
				.map(p -> p.getLong("view_id")).collect(Collectors.toList());
		// The intercompany dimension reads its preselection under the dimension number, matching
		// how addSelectedMemberInfoCache stored it; other dimensions use the field key.
		String cacheKey = number.equals(DimTypesEnum.INTERCOMPANY.getNumber()) ? number : key;
		// The cache entry must hold a JSON list, which addSelectedMemberInfoCache writes just
		// before this runs.
		List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(cacheKey),
				List.class);
		List<MemberCondition> membersRange = new ArrayList<>(membColl.size());
		for (Map<String, String> map : membColl) {
			MemberCondition memberCondition = new MemberCondition(map.get("number"), map.get("name"), "",
					map.get("scope"));
			//判断成员是不是变量
			if (TemplateVarCommonUtil.checkIsVar(map.get("number"), number)) {
				// Members that are variables for this dimension are marked so the F7 treats them
				// as variables.
				memberCondition.setVariable(true);
			}
			membersRange.add(memberCondition);
		}
		// With no view entry, view id 0 is used.
		Long viewid = 0L;
		if (views != null && views.size() > 0) {
			viewid = views.get(0);
		}
		// The dimension number is cached so dealRangeDimMembSelectInfo can check variables when
		// the F7 returns, since the callback carries only the field key.
		getPageCache().put("dimNumber", number);
		// The callback id is the clicked field key, so closedCallBack reaches its final branch for
		// this result.
		CustomF7utils.openCustomF7Range(modelId, number, viewid, false,
				qFilters, closeCallBack, getView(), membersRange, number);
	}


	private boolean isViewStatus() {
		// Returns true and switches the form to view mode when the saved rule's status is true;
		// the save and edit buttons are then hidden.
		BaseShowParameter formShow = (BaseShowParameter) getView().getFormShowParameter();
		// The check queries the database by primary key, so it reflects the stored status, not
		// unsaved edits.
		QFilter qf = new QFilter("status", "=", true).and("id", "=",
				ConvertUtils.toLong(formShow.getPkId()));
		boolean forbiddenStatus = QueryServiceHelper.exists("eb_examine",
				qf.toArray());
		// In view mode the formula is later shown as a read-only label instead of the editable
		// control.
		if (forbiddenStatus) {
			formShow.setStatus(OperationStatus.VIEW);
			getView().setVisible(false, "barsave", "baraddnew", FORMULA_DIM_EDIT, RANGET_DIM_EDIT);
			return true;
		}
		return false;
	}

	private boolean isCopy(){
		// Copy mode is signalled only by the presence of a "copy" custom parameter; its value is
		// not read.
		BaseShowParameter formShow = (BaseShowParameter) getView().getFormShowParameter();
		Object copy = formShow.getCustomParam("copy");
		return copy != null;
	}

	/**
	 * Rebuilds page state for an existing rule: caches group and model, parses the stored strings,
	 * fills range and fixed-dimension fields, then clears the changed flag.
	 */
	public void afterLoadData(EventObject e) {
		// 初始化缓存数据

		final String gropId = getModel().getDataEntity().getString("group.id");
		// Group and model ids are cached so save-and-new and F7s can use them later.
		getPageCache().put("groupId", gropId);
		long modelId = getModelId();
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
		// The range and formula caches must be built before updateDimRangeShow, which copies
		// members from the range cache by dimension number.
		initDBStrToInfoModel();
		initPublicDimensionList();

		// Builds dimtextN fields in dimensionlist order and reassigns each cached dimension's
		// showCtrlKey.
		updateDimRangeShow();

		// Fixed dimensions are rebuilt from dimsetinfo after the range fields.
		initDimSet(modelId);
		this.getView().getFormShowParameter().getStatus();

		// Values set while loading are marked unchanged so closing without edits does not prompt.
		getModel().setDataChanged(false);
		cacheUserdefinedDims();
		//容差方式
		updateFailoverVal(getModel().getValue("failoverway"));
	}

	/**
	 * 将模型保存在数据库中的信息形式转为infos（DynamicInfoCollection）
	 */
	private void initDBStrToInfoModel() {
		// Turns the stored rangediminfo and formula strings into the page cache collections,
		// filling member names and ids.
		IDataModel dataModel = getModel();
		String dimRangeStr = (String) dataModel.getValue("rangediminfo");
		String formulaStr = (String) dataModel.getValue("formula");
		// The range part is parsed only when a range string is stored; the formula is parsed in
		// every case.
		if (!StringUtils.isBlank(dimRangeStr)) {
			DynamicInfoCollection dimInfo = new DynamicInfoCollection(ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin"),
					new String[]{"id", "number", "lowNumber", "name", "showCtrlKey", "members"});
			// The parser returns, per dimension number, pairs of member number and scope.
			Map<String, List<Pair<String, String>>> dimMembNumMap = ExamineServiceHelper.parseDimRangeStr2Map(dimRangeStr);
			DynamicInfoCollection dimMembInfos = null;
			String dimNum;
			int count = 0;
			List<Pair<String, String>> membList = null;
			Map<String, Set<String>> dimMapMembNums = new HashMap<>(dimMembNumMap.size());
			Set<String> membNums = null;
			// Show keys here follow the map's iteration order; updateDimRangeShow later reassigns
			// them in list order.
			for (Entry<String, List<Pair<String, String>>> entry : dimMembNumMap.entrySet()) {
				dimNum = entry.getKey();
				membList = entry.getValue();
				dimMembInfos = new DynamicInfoCollection(ResManager.loadKDString("维度成员信息", "EbExamineEditPlugin_16",
						"epm-eb-formplugin"), new String[]{"id", "number", "name", "pid", "scope"});
				// The counter gives dimtext0, dimtext1 … in map order.
				String showKey = dimShowKeyPre + (count++);
				membNums = new HashSet<>(membList.size());
				for (Pair<String, String> memb : membList) {
					// Members start with number and scope only; id and name are filled after the
					// lookup below.
					dimMembInfos.addInfo(null, memb.getKey(), null, "", memb.getValue());
					membNums.add(memb.getKey());
				}
				dimMapMembNums.put(dimNum, membNums);
				dimInfo.addInfo(null, dimNum, dimNum.toLowerCase(), null, showKey, dimMembInfos);
			}

			// Member details for all range dimensions are fetched in one lookup, by dimension
			// number and member numbers.
			Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums, getModelId());

			DynamicInfoCollection membFullInfo;
			DynamicInfoCollection membersInfo;
			InfoObject fullMemb = null;
			// Each member is completed with name and id, from the period variable for variables
			// and from the lookup otherwise.
			for (InfoObject dim : dimInfo.getValues()) {
				dimNum = (String) dim.getValueByPropName("number");
				membFullInfo = dimMembFullInfo.get(dimNum);
				membersInfo = (DynamicInfoCollection) dim.getValueByPropName("members");
				for (InfoObject memb : membersInfo.getValues()) {
					String membNum = (String) memb.getValueByPropName("number");
					//本页面不考虑动态成员，如果是变量判断返回变量ID，变量名称,并且直接返回
					if (TemplateVarCommonUtil.checkIsVar(membNum, dimNum)) {
						// Variables are read from eb_periodvariable by model and number.
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_periodvariable", "id,name",
								new QFilter("model", "=", getModelId()).and("number", "=", membNum).toArray());
						memb.setValueByPropName("name", dynamicObject.getString("name"));
						memb.setValueByPropName("id", dynamicObject.getString("id"));
					} else {
						// A regular member is matched by number in its dimension's looked-up info.
						fullMemb = membFullInfo.getInfoByOneProp("number", membNum);
						memb.setValueByPropName("name", fullMemb.getValueByPropName("name"));
						memb.setValueByPropName("id", fullMemb.getValueByPropName("id"));
					}

				}
			}


			// The completed range collection replaces the cache.
			updateDimRangeCache(dimInfo);
		}
		// The formula is parsed even when no range is stored.
		changeFormulaStr2Map(formulaStr);
	}

	/**
	 * 将formulaStr转为infos
	 *
	 * @param formulaStr
	 */
	private void changeFormulaStr2Map(String formulaStr) {
		// Extracts the member groups from the stored formula, replacing each with A, then fills in
		// names and ids and either shows a read-only label or rebuilds the editable text with
		// fresh show keys.
		List<String> membInfoStrList = new ArrayList<>(10);
		// The returned text has one A per factor, in the same order as membInfoStrList.
		formulaStr = ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);

		List<DynamicInfoCollection> formulaMembInfos = new ArrayList<>(10);
		// Factor collections are built in order, and the member numbers needed per dimension are
		// grouped for one lookup.
		Map<String, Set<String>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(formulaMembInfos, membInfoStrList);
		Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums, getModelId());

		// A rule whose stored status is true is shown as a label built from the formula, and the
		// cache is not filled.
		if (isViewStatus()) {
			// The panel is a stretched row at full width holding the formula label.
			FlexPanelAp formulaDiv = buildFlexPanelAp("flexpanelap3", new String[]{"row", "default", "stretch"},
					new String[]{"100%", ""});
			String formula = ExamineServiceHelper.changeFormulaShow(String.valueOf(getModel().getValue("formula")), dimMembFullInfo);
			LabelAp formulaLabel = buildLabelAp("formulaLabel", formula);
			formulaDiv.getItems().add(formulaLabel);
			// 更新公式显示
			getView().updateControlMetadata("flexpanelap3", formulaDiv.createControl());
		} else {
			// Each A gets a new show key and is replaced by `{"key","names"}`; other characters
			// are copied.
			char[] newChars = formulaStr.toCharArray();
			int count = 0;
			String showKey = null;
			DynamicInfoCollection formMember = null;
			Map<String, DynamicInfoCollection> memberMap = new LinkedHashMap<>();
			StringBuilder showVal = new StringBuilder();
			InfoObject dimMembInfo = null;
			String id, name;
			StringBuilder sb = new StringBuilder();
			// count runs through formulaMembInfos in step with the A's.
			for (int i = 0; i < formulaStr.length(); i++) {
				// Every "A" in the text counts as a factor, as in reduceFormulaModel2DBStr.
				if (newChars[i] == 'A') {
					formMember = formulaMembInfos.get(count++);
					// Keys are "formult" + current milliseconds + counter, incremented before use;
					// e.g. at time t the first two factors become formult<t>1 and formult<t>2.
					showKey = formultKeyPre + System.currentTimeMillis() + count;
					memberMap.put(showKey, formMember);
					for (InfoObject memb : formMember.getValues()) {
						String dimN = (String) memb.getValueByPropName("dimNum");
                        // Dataset entries are skipped; they have no member details and no display
                        // name.
                        if ("dataset".equalsIgnoreCase(dimN)) continue;
						String membN = (String) memb.getValueByPropName("number");
						// Name and id come from the looked-up member info of that dimension.
						dimMembInfo = dimMembFullInfo.get(dimN).getInfoByOneProp("number", membN);
						name = (String) dimMembInfo.getValueByPropName("name");
						id = (String) dimMembInfo.getValueByPropName("id");
						memb.setValueByPropName("name", name);
						memb.setValueByPropName("id", id);
						showVal.append(name);
						showVal.append('|');
					}
					// Builds `{"key","name1|name2"}` from the collected names, then clears the
					// buffer for the next factor.
					sb.append("{\"").append(showKey).append("\",\"")
							.append(showVal.substring(0, showVal.length() - 1))
							.append("\"}");
					showVal.setLength(0);
				} else {
					sb.append(newChars[i]);
				}
			}

			//获取科目维度成员的id
			QFilter qf = new QFilter("id", "in", Convert.toLongArray(dimMembFullInfo.get("Account").getAllValOfOneProp("id")));
			// Account members are loaded once to learn each account's dataset.
			DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "id,dataset.id", qf.toArray());
			//设置科目id和数据集id
			for (DynamicInfoCollection val : memberMap.values()) {
				// Each factor's Account member is matched to a loaded account to set its account
				// id and dataset id, which the dataset and account lists of later queries depend
				// on.
				for (DynamicObject account : accounts) {
					long accountId = account.getLong("id");
					// The account id comes from the factor's Account member.
					if (accountId == Long.parseLong(val.getValOfOnePropByAnotherProp("id", "dimNum", "Account").toString())) {
						val.setAccountId(accountId);
						val.setDatasetId(account.getLong("dataset.id"));
						break;
					}
				}
			}

			// The factor map is cached with the new keys before the control gets the text that
			// uses them.
			updataFormulaInfoCache(memberMap);
			// 将整个显示字符串传给前台重建公式文本

			CustomControl control = (CustomControl) getControl(customControlKey);
			JSONObject data = new JSONObject();
			data.put("operate", "rebuildText");
			data.put("data", sb.toString());
			control.setData(data);
		}

	}

	//生成面板
	private FlexPanelAp buildFlexPanelAp(String key, String[] layouts, String[] widthHeightArr) {
		// Builds a wrapping flex panel; layouts holds direction, justify and align, and
		// widthHeightArr width then height.
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey(key);
		flexPanelAp.setWrap(true);
		flexPanelAp.setAlignContent("center");
		// layouts must have at least three entries.
		setLayout(flexPanelAp, layouts);
		if (widthHeightArr != null) {
			flexPanelAp.setWidth(new LocaleString(widthHeightArr[0]));
			flexPanelAp.setHeight(new LocaleString(widthHeightArr[1]));
		}
		return flexPanelAp;
	}

	private void setLayout(FlexPanelAp ap, String[] layouts) {
		// Index 0 is direction, 1 is justify-content and 2 is align-items.
		ap.setDirection(layouts[0]);
		ap.setJustifyContent(layouts[1]);
		ap.setAlignItems(layouts[2]);
	}

	//生成Label控件
	private LabelAp buildLabelAp(String key, String name) {
		// Builds a wrapping label with 14-point text, top and left margins of 20px.
		LabelAp labelAp = new LabelAp();
		labelAp.setKey(key);
		labelAp.setName(new LocaleString(name));
		// The foreground colour is set twice; the last call leaves it at "#666".
		labelAp.setForeColor("#000000");
		labelAp.setAutoTextWrap(true);
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("20px");
		margin.setLeft("20px");
		style.setMargin(margin);
		labelAp.setStyle(style);
		labelAp.setFontSize(14);
		labelAp.setForeColor("#666");
		return labelAp;
	}

	/**
	 * 将选择的维度成员的信息加入缓存
	 *
	 * @param dimControlKey
	 */
	private void addSelectedMemberInfoCache(String dimControlKey) {
		// Writes the dimension's cached members as a JSON list of id/scope/number/name/pid maps,
		// for the F7 that is opened next.
		DynamicInfoCollection dimInfos = getDimRangeInfo();
		InfoObject dim = dimInfos.getInfoByOneProp("showCtrlKey", dimControlKey);
		DynamicInfoCollection members = (DynamicInfoCollection) dim.getValueByPropName("members");
		String dimNum = (String) dim.getValueByPropName("number");
		// An empty list is written when the dimension has no members, so the F7 reader always
		// finds a list.
		List<Map<String, String>> list = new ArrayList<>();
		if (members != null) {
			for (InfoObject member : members.getValues()) {
				Map<String, String> map = new HashMap<>();
				map.put("id", member.getValueByPropName("id").toString());
				map.put("scope", member.getValueByPropName("scope").toString());
				map.put("number", member.getValueByPropName("number").toString());
				map.put("name", member.getValueByPropName("name").toString());
				map.put("pid", member.getValueByPropName("pid").toString());
				list.add(map);
			}
		}
		//内部往来维度以维度编码作为缓存key
		if (dimNum.equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
			// The intercompany dimension uses its dimension number as the cache key, matching
			// showMulTiF7.
			dimControlKey = dimNum;
		}
		// Each map entry is converted with toString, so every member must have all five values
		// set.
		getPageCache().put(dimControlKey, SerializationUtils.toJsonString(list));

	}

	/**
	 * 处理自定义控件触发的事件
	 *
	 * @param e
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		// Events come from the formula custom control; unknown names are ignored.
		String actionName = e.getEventName();
		switch (actionName) {
			case "f(x)":

				break;
			// "membEdit" carries the edited and the previous factor keys; the edited key is cached
			// for the "formulaEdit" callback.
			case "membEdit":
				JSONObject param = JSONObject.parseObject(e.getEventArgs());
				String preMemberKey = param.getString("preKey");
				String currentMemberKey = param.getString("currentKey");
				// An empty currentKey opens the editor for a new factor.
				getPageCache().put("currentmemberkey", currentMemberKey);
				showMemberEditForm(currentMemberKey, preMemberKey);
				break;
			//响应前台返回的控件text
			case "getNewText":
				// "getNewText" returns the text requested by itemClick; newlines, control
				// characters and spaces are removed before processing.
				String newFormulaStr = String.valueOf(e.getEventArgs());
				// Example: `{"k1"} + 1\n= {"k2"}` becomes `{"k1"}+1={"k2"}`.
				newFormulaStr = newFormulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
				dealNewTextCommand(newFormulaStr);
				break;
			//刷新缓存公式信息,重新打开表单
			case "refreshCache":
				// "refreshCache" returns the current text for the factor dimension editor.
				String formulaStr = String.valueOf(e.getEventArgs());
				formulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
				// The cache is pruned to the factors still in the text before the editor is built
				// from it.
				updateFormulaCacheFromHtml(formulaStr);
				// The editor opens with the pruned factors.
				showFormulaDimSetEdit();
				break;
		}
	}

	/**
	 * 1、当成员删除时，将formulastr中的成员文本删除，并刷新
	 *
	 * @param newFormulaStr
	 */
	private Map<String, DynamicInfoCollection> updateFormulaCacheFromHtml(String newFormulaStr) {
		// Removes cached factors whose show key is no longer in the text, stores the result and
		// returns it.
		Map<String, DynamicInfoCollection> formulaInfo = getFormulaInfo();
		Iterator<Entry<String, DynamicInfoCollection>> it = formulaInfo.entrySet().iterator();
		String showKey = null;
		while (it.hasNext()) {
			showKey = it.next().getKey();
			// A key counts as present if it occurs anywhere in the text.
			if (newFormulaStr.indexOf(showKey) == -1) {
				it.remove();
			}
		}
		// The pruned map replaces the cache even when nothing was removed.
		updataFormulaInfoCache(formulaInfo);
		return formulaInfo;
	}

	private void dealNewTextCommand(String newFormulaStr) {
		// The operation saved by itemClick decides what to do with the returned text.
		String operation = getPageCache().get("currentOperation");
		switch (operation) {
			case "beforeSave":
			case "beforeAddNew":
				// Duplicate or rule errors are shown as a tip and stop here without an exception.
				String errorInfo = verifyNameAndNumber();
				if (StringUtils.isNotEmpty(errorInfo)) {
					getView().showTipNotification(errorInfo);
				} else {
					// Converts and validates the formula; on failure the exception stops the flow
					// before the hidden button is clicked.
					changeObject2StrB4Save(newFormulaStr);
					// Maps the operation to its hidden button: "beforeSave" becomes "btnsave" and
					// "beforeAddNew" becomes "btnaddnew".
					String controlKey = operation.toLowerCase().replaceAll("before", "btn");
					Button btnSave = (Button) getControl(controlKey);
					// Clicking the hidden button starts the real save or save-and-new, which then
					// passes through beforeDoOperation and afterDoOperation.
					btnSave.click();
				}
				break;
			// Before the range list is edited, the formula must exist and the user confirms the
			// effect on factors.
			case "beforeShowDimList":
				checkFormulaB4DimSelect(newFormulaStr);
				break;

		}
	}

	private void checkFormulaB4DimSelect(String newFormulaStr) {
		// Prunes the factor cache to the current text, asks for confirmation and caches the text
		// for dealFormlaWhenDimListChange.
		Map<String, DynamicInfoCollection> formulaInfo = getFormulaInfo();
		Iterator<Entry<String, DynamicInfoCollection>> it = formulaInfo.entrySet().iterator();
		String showKey = null;
		while (it.hasNext()) {
			showKey = it.next().getKey();
			if (newFormulaStr.indexOf(showKey) == -1) {
				it.remove();
			}
		}
		updataFormulaInfoCache(formulaInfo);

		// Without factors a tip is shown and the range list is not opened.
		if (formulaInfo == null || formulaInfo.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请先设置勾稽关系公式。", "EbExamineEditPlugin_23",
					"epm-eb-formplugin"));
			return;
		}
		if(!formulaInfo.isEmpty()){
			// Confirmation returns under "confirmShowDimList", whose callback opens the range
			// dimension F7.
			CommonServiceHelper.showConfirmForm(ResManager.loadKDString("增加适用范围维度，将自动删除勾稽公式中的对应维度及成员设置；删除适用范围维度，勾稽关系公式中需要对各表达式成员补充指定维度成员，请确认",
					"EbExamineEditPlugin_24", "epm-eb-formplugin"), this, null, "confirmShowDimList");
		}else {
			MulBasedataEdit dimControl = (MulBasedataEdit) this.getControl(DIMENSION_LIST_KEY);
			dimControl.addBeforeF7SelectListener(this);
			dimControl.click();
		}

		// The text is cached for use after the range list changes.
		getPageCache().put(formulaStr_cache, newFormulaStr);
	}

	/**
	 * 更新公式成员缓存
	 *
	 * @param info
	 */
	private void updataFormulaInfoCache(Map<String, DynamicInfoCollection> info) {
		// Passing null removes the entry, which getFormulaInfo then reads as an empty map.
		if (info == null) {
			getPageCache().remove(formulaInfo_cache);
		} else {
			getPageCache().put(formulaInfo_cache,
					SerializationUtils.serializeToBase64(info));

		}

	}

	/**
	 * 获取公式成员缓存
	 *
	 * @return
	 */
	private Map<String, DynamicInfoCollection> getFormulaInfo() {
		Map<String, DynamicInfoCollection> fromulaInfo = null;
		// Returns the cached factor map, or a new empty LinkedHashMap, so callers never get null.
		String infoStr = getPageCache().get(formulaInfo_cache);
		if (infoStr != null) {
			fromulaInfo = (Map<String, DynamicInfoCollection>) SerializationUtils
					.deSerializeFromBase64(infoStr);
		}

		// A LinkedHashMap keeps factors in insertion order, which the built entities and text
		// follow.
		if (fromulaInfo == null) {
			fromulaInfo = new LinkedHashMap<>();
		}

		return fromulaInfo;
	}

	/**
	 * F7选择返回处理事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Dispatches by callback id; the order of the checks matters because several ids share
		// prefixes.
		super.closedCallBack(closedCallBackEvent);
		// The id is either a fixed callback name or a dimtextN key, possibly with "_orgSelect".
		String key = closedCallBackEvent.getActionId();

		// Results from the factor dimension editor are written back to the factors and the text.
		if (FORMULA_DIM_EDIT.equals(key)
				&& closedCallBackEvent.getReturnData() != null) {
			List<ExamineFormualEditEntity> entityLists = (List<ExamineFormualEditEntity>) SerializationUtils
					.deSerializeFromBase64(closedCallBackEvent.getReturnData()
					.toString());
			// The factor map and control text are updated from the returned entities.
			writeNewFormaulaToPage(entityLists);
			// Collects every dimension id that the editor listed for any factor.
			Set<Long> choosedFormulaIds = new HashSet<>();
			entityLists.forEach(p -> {
				p.getDimensions().forEach(dim -> choosedFormulaIds.add(dim.getId()));
			});
			// Fixed-dimension candidates are recomputed, and those listed in the factor editor are
			// removed before the rest are set.
			Long[] dbDimSetIds = queryDimSetIds();
			if (dbDimSetIds.length > 0) {

				// Example: candidates 5, 6, 7 and the editor listed 6; the fixed dimension field
				// becomes 5 and 7.
				List<Long> ids = Arrays.stream(dbDimSetIds).collect(Collectors.toList());
				ids.removeAll(choosedFormulaIds);
				getModel().setValue(DIMSET_KEY, ids.toArray(new Long[0]));
			}

		} else if (key.startsWith("formula")) {
			// "formulaNew" and "formulaEdit" return a serialized map whose "formula" entry is the
			// factor's member collection.
			String backDatas = (String) closedCallBackEvent.getReturnData();
			if (backDatas != null) {
				// Nothing happens when the member editor is closed without data.
				Map<String, Object> backDatasMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(backDatas);
				DynamicInfoCollection formulaMemberInfo = (DynamicInfoCollection) backDatasMap
						.get("formula");
				dealFormulaMembBackInfo(formulaMemberInfo, key);
			}
		} else if (key.equals("confirmShowDimList") && closedCallBackEvent.getReturnData() != null) {
			// After confirmation, the range dimension F7 opens with this plugin's filter.
			MulBasedataEdit dimControl = (MulBasedataEdit) this.getControl(DIMENSION_LIST_KEY);
			dimControl.addBeforeF7SelectListener(this);
			dimControl.click();
		} else if ("dimensionSelect".equals(key)) {
			// The list F7 returns selected rows; their primary keys become the new range, which
			// fires propertyChanged.
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (rows != null) {
				Object[] newValIds = new Object[rows.size()];
				for (int i = 0; i < newValIds.length; i++) {
					newValIds[i] = rows.get(i).getPrimaryKeyValue();
				}

				getModel().setValue(DIMENSION_LIST_KEY, newValIds);
			}
		} else if (key.equals("confirmDimSetChoose") && closedCallBackEvent.getReturnData() != null) {
		} else if (key.contains("orgSelect")) {// 打开公司的树

			// Organisation results are routed by the "orgSelect" part of the callback id.
			fillDataToOrgEntry(closedCallBackEvent, key);

		} else {
			// Remaining ids are dimtextN keys from the member F7; a null result means cancel and
			// leaves the selection unchanged.
			DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();// 打开成员维度的树

			if (doc != null) {
				dealRangeDimMembSelectInfo(doc, key);
			}
		}
	}

	/**
	 * 组装选择中之后的数据
	 *
	 * @param evt
	 * @param key
	 */
	private void fillDataToOrgEntry(ClosedCallBackEvent evt, String key) {
		// Turns the organisation F7 result into range members of the Entity dimension, updates the
		// display field and the range cache.
		DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
		if (returnData == null || returnData.size() <= 0) {
			return;
		}
		// The Entity view is looked up as in openOrgSelect, with 0 when none exists.
		long bizModelId = (long) getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY);
		// 获取业务模型,通过业务模型获取视图
		DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
		// The first Entity view entry is used.
		List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream()
				.filter(p -> SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(p.getDynamicObject("dimension").getString("number")))
				.map(p -> p.getLong("view_id")).collect(Collectors.toList());
		Long viewid = 0L;
		if (views.size() > 0) {
			viewid = views.get(0);
		}
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
		Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());
		// Entries are "memberId_scope" strings in a LinkedHashSet, which drops duplicates and
		// keeps first-seen order.
		Set<String> valueSet = new LinkedHashSet<>(16);
		for (DynamicObject returnDatum : returnData) {
			String scope = returnDatum.getString("scope");
			// A property-type row expands to every Entity member with that property value, each
			// resolved in the chosen view and given the row's scope.
			if (RangeF7PropertyCataEnum.Property.getIndex().equals(returnDatum.getString("type"))) {
				MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
				long relationId = returnDatum.getLong("mid");
				// The relation id "mid" selects the property value whose members are wanted.
				List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(), relationId);
				if (CollectionUtils.isNotEmpty(members)) {
					for (Member member : members) {
						// Members not found in the view are skipped.
						Member dimensionMember = dimension.getMember(viewid, member.getNumber());
						if (dimensionMember == null) {
							continue;
						}
						// Example: members 1001 and 1002 with scope 10 give "1001_10" and
						// "1002_10".
						valueSet.add(dimensionMember.getId() + "_" + scope);
					}
				}

			} else {
				// Other rows contribute their member id with the row's scope.
				valueSet.add(returnDatum.getString("memberid") + "_" + scope);
			}
		}

		DynamicInfoCollection memberInfo = new DynamicInfoCollection(ResManager.loadKDString("范围维度成员", "EbExamineEditPlugin_1",
				"epm-eb-formplugin"), new String[]{"id", "number", "name", "pid", "scope"});
		// sb collects the display text, formatted as in buildDimShowStr.
		StringBuilder sb = new StringBuilder();
		for (String s : valueSet) {
			// Only entries that split into exactly two parts are used.
			String[] split = s.split("_");
			if (split.length == 2) {
				String id = split[0];
				int scope = Integer.parseInt(split[1]);
				String pid = "";
				// Number and name come from the Entity dimension in the model cache by member id.
				Member member = dimension.getMember(Long.valueOf(Long.parseLong(id)));
				String number = member.getNumber();
				String name = member.getName();
				memberInfo.addInfo(id, number, name, pid, scope);
				if (RangeEnum.ONLY.getIndex() == scope) {
					sb.append(name).append(',');
				} else {
					sb.append(name).append(ResManager.loadKDString("的", "EbExamineEditPlugin_13", "epm-eb-formplugin"))
							.append(RangeEnum.getRangeByVal(scope).getName()).append(',');
				}
			}
		}
		// The trailing comma is removed.
		if (sb.length() > 0) sb.setLength(sb.length() - 1);
		// The field key is the part of the callback id before "_", e.g. "dimtext2_orgSelect" gives
		// "dimtext2".
		getModel().setValue(key.split("_")[0], sb.toString());
		DynamicInfoCollection dimInfo = getDimRangeInfo();
		// The dimension is found in the range cache by that field key.
		InfoObject dim = dimInfo.getInfoByOneProp("showCtrlKey", key.split("_")[0]);
		if (dim != null) {

			// An empty selection is stored as null members, which buildDimShowStr and
			// reduceDimRange2DBStr treat as no members.
			if (memberInfo.isEmpty()) {
                memberInfo = null;
            }
			dim.setValueByPropName("members", memberInfo);

			updateDimRangeCache(dimInfo);
		}
	}


	/**
	 * 对公式中的成员信息进行修改后，将修改的结果返回到页面中
	 *
	 * @param entityLists
	 */
	private void writeNewFormaulaToPage(List<ExamineFormualEditEntity> entityLists) {
		// Rebuilds each factor from the editor entities, keeping the old keys and order, then
		// sends all display texts in one "updateText" and replaces the cache.
		Map<String, DynamicInfoCollection> oldInfo = getFormulaInfo();
		Map<String, DynamicInfoCollection> newInfo = new LinkedHashMap<>(
				oldInfo.size());
		String showKey;
		DynamicInfoCollection newValue;

		// Every old key gets a fresh empty collection first, so factors without a matching entity
		// end up empty.
		for (String infoKey : oldInfo.keySet()) {
			showKey = infoKey;
			newInfo.put(
					showKey,
					new DynamicInfoCollection(ResManager.loadKDString("勾稽成员信息", "EbExamineEditPlugin_25",
							"epm-eb-formplugin"), new String[]{"id",
					"number", "name", "dimNum"}));
		}

		// Each factor is matched to the entity with the same pkId, i.e. its show key.
		for (Entry<String, DynamicInfoCollection> entry : oldInfo.entrySet()) {
			newValue = newInfo.get(entry.getKey());

			for (ExamineFormualEditEntity entity : entityLists) {
				// The first matching entity is used.
				if (entry.getKey().equals(entity.getPkId())) {
					newValue.setAccountId(entity.getAccountId());
					newValue.setDatasetId(entity.getDatasetId());
					// Members go in as Account, then Metric, then the other dimensions, so display
					// names follow that order.
					newValue.addInfo(entity.getAccountId(),
							entity.getAccountNumber(),
							entity.getAccountName(),
							"Account");

					newValue.addInfo(entity.getMetricId(),
							entity.getMetricNumber(),
							entity.getMetricName(),
							"Metric");

					List<ExamineFormualEditEntity.Dimension> dims = entity.getDimensions();
					ExamineFormualEditEntity.Member mem;
					// Dimensions are added in the editor's order.
					for (ExamineFormualEditEntity.Dimension dim : dims) {
						mem = dim.getMember();
						// Dimensions without a member, or with member id 0, are not added.
						if(mem == null || mem.getId()==0L) continue;//判断成员非法
						newValue.addInfo(mem.getId(), mem.getNumber(),
								mem.getName(), dim.getNumber());
					}
					break;
				}
			}
		}

		CustomControl customControl = (CustomControl) getControl(customControlKey);
		JSONObject data = new JSONObject();
		StringBuilder showVal = new StringBuilder();
		// A factor left without members stops the update with an error before the control changes.
		for (Entry<String, DynamicInfoCollection> entry : newInfo.entrySet()) {
			if (entry.getValue().getValues() == null
					|| entry.getValue().getValues().isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("成员信息返回出错",
						"EbExamineEditPlugin_18", "epm-eb-formplugin"));
			}
			// Payload example: `{"k1","1001|Amt|East"},{"k2","2001|Amt|West"}`, each entry closed
			// by "}," with the final comma removed.
			showVal.append("{\"").append(entry.getKey()).append("\",\"");
			for (InfoObject info : entry.getValue().getValues()) {
				showVal.append((String) info
						.getValueByPropName("name"));
				showVal.append('|');
			}
			// Removes the last "|" of the names.
			showVal.deleteCharAt(showVal.length() - 1);
			showVal.append("\"},");
		}
		// Removes the comma after the last entry.
		showVal.deleteCharAt(showVal.length() - 1);
		data.put("operate", "updateText");
		data.put("data", showVal.toString());
		customControl.setData(data);
		// The cache is replaced after the text is sent, with the same keys.
		updataFormulaInfoCache(newInfo);

	}

	private List<Long> getDatasetIdsFromCache(Map<String, DynamicInfoCollection> formulaInfo) {
		// A null argument reads the factor map from the cache.
		if (formulaInfo == null) {
			formulaInfo = getFormulaInfo();
		}
		// Returns each dataset once, in factor order.
		return formulaInfo.values().stream().map(p -> p.getDatasetId()).distinct().collect(Collectors.toList());
	}

	private List<Long> getAccountIdsFromCache(Map<String, DynamicInfoCollection> formulaInfo) {
		if (formulaInfo == null) {
			formulaInfo = getFormulaInfo();
		}
		// Returns one account id per factor, repeats included, in factor order.
		return formulaInfo.values().stream().map(p -> p.getAccountId()).collect(Collectors.toList());
	}


	/**
	 * 返回因子中的成员信息，将信息整理组合
	 *
	 * @param formulaMemberInfo
	 * @param backKey
	 */
	private void dealFormulaMembBackInfo(DynamicInfoCollection formulaMemberInfo, String backKey) {
		// Builds the display text of a returned factor and either adds it under a new key or
		// updates the edited key in the control and the cache.
		StringBuilder showVal = new StringBuilder();
		for (InfoObject info : formulaMemberInfo.getValues()) {
			showVal.append((String) info
					.getValueByPropName("name"));
			showVal.append('|');
		}
		// An empty member list stops with an error before anything changes.
		if (showVal.length() == 0) {
			throw new KDBizException(ResManager.loadKDString("成员信息返回出错",
					"EbExamineEditPlugin_18", "epm-eb-formplugin"));
		}

		CustomControl customControl = (CustomControl) getControl(customControlKey);
		// A new factor's key is "formult" + current milliseconds.
		String memberKey = formultKeyPre + System.currentTimeMillis();
		Map<String, DynamicInfoCollection> formultInfo = getFormulaInfo();
		String newShowVal = showVal.substring(0, showVal.length() - 1);

		// For an edit, the key is taken from the currentmemberkey cache entry set by "membEdit",
		// so the factor keeps its place in the text.
		if (backKey.equals("formulaEdit")) {
			// Edits send "updateText" for that key; new factors send "addText".
			memberKey = getPageCache().get("currentmemberkey");
			JSONObject data = new JSONObject();
			data.put("operate", "updateText");
			StringBuilder sb = new StringBuilder();
			sb.append("{\"");
			sb.append(memberKey);
			sb.append("\",\"");
			sb.append(newShowVal);
			sb.append("\"}");
			data.put("data", sb.toString());
			customControl.setData(data);
		} else {
			// New factors use the addText payload built by packAddText.
			customControl.setData(packAddText(memberKey, newShowVal));

		}

		// The collection is stored under the key, replacing the old one on edit.
		formultInfo.put(memberKey, formulaMemberInfo);
		updataFormulaInfoCache(formultInfo);
	}

	private Object packAddText(String key, String text) {
		// Builds `{"key","text"}` as an "addText" command for the custom control.
		StringBuilder sb = new StringBuilder();
		sb.append("{\"");
		sb.append(key);
		sb.append("\",\"");
		sb.append(text);
		sb.append("\"}");
		JSONObject data = new JSONObject();
		// The operate value tells the control to add the text as a new factor.
		data.put("operate", "addText");
		data.put("data", sb.toString());
		return data;
	}

	// 适用范围处理成员选择事件
	private void dealRangeDimMembSelectInfo(DynamicObjectCollection selectedInfo, String showCtrlKey) {
		// Turns a member F7 result into range members for the dimension behind showCtrlKey, checks
		// variables, and updates the display field and range cache.
		DynamicInfoCollection memberInfo = new DynamicInfoCollection(ResManager.loadKDString("范围维度成员", "EbExamineEditPlugin_1",
				"epm-eb-formplugin"), new String[]{"id", "number",
				"name", "pid", "scope"});

		StringBuilder sb = new StringBuilder();
		// 对选择的维度成员进行校验
		Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.EXAMINE.getIndex()), getModelId());
		// Each row supplies id, scope, number, name and pid.
		for (int i = 0; i < selectedInfo.size(); i++) {
			String id = selectedInfo.get(i).getString("id");
			int scope = selectedInfo.get(i).getInt("scope");
			String number = selectedInfo.get(i).getString("number");
			String name = selectedInfo.get(i).getString("name");
			String pid = selectedInfo.get(i).getString("pid");
			// The dimension number comes from the cache entry set by showMulTiF7 when the F7 was
			// opened.
			String dimNumber = getPageCache().get("dimNumber");

			//如果为变量则检查变量是否已经被赋值 否则提示变量需要赋值
			if(TemplateVarCommonUtil.checkIsVar(number,dimNumber)){
				// For a variable the rule number is put into the message used when the variable
				// has no value.
				Object examineNumber = getModel().getValue("number");
				String msg = ResManager.loadResFormat("勾稽关系%s中存在未被赋值的变量，请在勾稽列表中进行赋值",
						"EbExamineEditPlugin_31",
						"epm-eb-formplugin", examineNumber);
				// The variable is looked up in the check-rule variable values read once before the
				// loop.
				ReportVarUtil.getRealDimByVar(getModelId(), number, dimNumber,varValues,msg);
			}

			// The display text uses the same name and range format as buildDimShowStr.
			if (RangeEnum.getRangeByVal(scope) == RangeEnum.ONLY) {
				sb.append(name).append(',');
			} else {
				sb.append(name).append(ResManager.loadKDString("的", "EbExamineEditPlugin_13", "epm-eb-formplugin")).append(RangeEnum
								.getRangeByVal(scope).getName()).append(',');
			}

			memberInfo.addInfo(id, number, name, pid, scope);
		}

		// The trailing comma is removed.
		if (sb.length() > 0) sb.setLength(sb.length() - 1);
		// The display field is set directly, so the text shows without rebuilding the panel.
		getModel().setValue(showCtrlKey, sb.toString());

		DynamicInfoCollection dimInfo = getDimRangeInfo();
		InfoObject dim = dimInfo.getInfoByOneProp("showCtrlKey", showCtrlKey);

		// The cache is updated only if the field is still mapped to a range dimension.
		if (dim != null) {
			// An empty result is stored as null members.
			if (memberInfo.isEmpty()) memberInfo = null;

			dim.setValueByPropName("members", memberInfo);
			updateDimRangeCache(dimInfo);
		}
	}


	@Override
	public Long getModelId() {
		// The model is read from the rule's group; without a group the result is 0.
		Long modelId = 0L;
		DynamicObject group = (DynamicObject) getModel().getValue("group");
		if (group != null) {
			// Every model-scoped query and F7 filter in this plugin takes its model id from here.
			modelId = group.getLong("model.id");
		}
		return modelId;
	}

}
