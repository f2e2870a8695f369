/*
 * Builds show parameters for member-selection popups and opens them on the caller's IFormView,
 * passing on the caller's CloseCallBack. The tree methods let MemberF7ServiceHelper resolve a
 * BaseDataInfo from the model and dimension number, then configure a list form keyed by its member
 * key. The range methods fill a FormShowParameter with custom parameters, some serialized to
 * Base64, and open it modally; every deprecated range overload ends in the fourteen-argument
 * version with fixed defaults. The openCustomF7 methods pick a single- or multi-select view-member
 * form, resolve the view for the ChangeType dimension and restrict the list to the model.
 */
package kd.epm.eb.business.utils;

import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.BaseDataInfo;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberF7.MemberF7ServiceHelper;

public class CustomF7utils {

	/**
	 * Custom-parameter key that each openCustomF7 overload sets to "1" on the list form it opens.
	 */
	@Deprecated
	private static final String BUTTON_OPEN = "isButtonOpen";


	/**
	 * 树结构成员多选弹框F7
	 *
	 * @param busModelId 业务模型id
	 * @param dimNumber 维度编号
	 * @param f7Parameter 弹框参数封装
	 * @param formView 源单据
	 * @param closeCallBack 返回回调插件
	 */
	public static void openLeftTreeF7(long busModelId, String dimNumber, LeftTreeF7Parameter f7Parameter, IFormView formView, CloseCallBack closeCallBack) {
		// A null parameter is replaced by a default instance, so the getters used below (echo ids,
		// multiple, filters) read defaults instead of failing.
		if (f7Parameter == null) {
			f7Parameter = new LeftTreeF7Parameter();
		}
		// The button flag is set before the parameter reaches getBaseDataInfoByBusModel and the
		// setup calls, so all of them see it.
		f7Parameter.setOpenByButto(Boolean.TRUE);
		MemberF7ServiceHelper memberF7Utils = MemberF7ServiceHelper.getInstance();
		// Resolves the dimension by business-model id; the ByModel methods below call
		// getBaseDataInfoByModel instead, which takes the dimension number first.
		BaseDataInfo baseInfo = memberF7Utils.getBaseDataInfoByBusModel(busModelId, dimNumber, f7Parameter);
		// The list form is built on the member entity the helper resolved, and its multi-select
		// mode comes from the parameter.
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(baseInfo.getMemberKey(), f7Parameter.isMultiple());
		memberF7Utils.setDisplayForTextButton(showParameter, f7Parameter.getEchoIds(), baseInfo);
		// Passing false leaves data-level filtering off; the openLeftTreeF7ByModel overload with
		// changeQFilter is the one that can turn it on.
		memberF7Utils.setListShowParameterByF7(showParameter, baseInfo, f7Parameter, false);
		memberF7Utils.setPlugin(baseInfo, showParameter);
		// The caller's filters are appended after the helper has configured the list, so they add
		// to whatever filters it set rather than replacing them.
		showParameter.getListFilterParameter().getQFilters().addAll(f7Parameter.getqFilters());
		showParameter.setCloseCallBack(closeCallBack);
		formView.showForm(showParameter);
	}


	/**
	 *
	 *打开成员选择树形单选弹框,使用该方法前请检查是否有同类方法
	 *
	 *
	 */
	public static void openSingleTreeF7ByModel(long modelId, String dimNumber, SingleTreeF7Parameter f7Parameter, IFormView formView, CloseCallBack closeCallBack) {
		// Same null handling as openLeftTreeF7, so a null parameter opens the popup with defaults.
		if (f7Parameter == null) {
			f7Parameter = new SingleTreeF7Parameter();
		}
		f7Parameter.setOpenByButto(Boolean.TRUE);
		MemberF7ServiceHelper memberF7Utils = MemberF7ServiceHelper.getInstance();
		BaseDataInfo baseInfo = memberF7Utils.getBaseDataInfoByModel(dimNumber, modelId, f7Parameter);
		// Selection is fixed to single here whatever the parameter says; unlike the left-tree
		// methods, no setPlugin call is made.
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(baseInfo.getMemberKey(), Boolean.FALSE);
		memberF7Utils.setDisplayForTextButton(showParameter, f7Parameter.getEchoIds(), baseInfo);
		memberF7Utils.setListShowParameterByF7(showParameter, baseInfo, f7Parameter, false);
		showParameter.getListFilterParameter().getQFilters().addAll(f7Parameter.getqFilters());
		showParameter.setCloseCallBack(closeCallBack);
		// Unlike the left-tree methods, this one turns the form title on.
		showParameter.setShowTitle(Boolean.TRUE);

		// The key is added only when the flag is true and its value just mirrors the key, so when
		// false the opened form finds no such parameter.
		if (f7Parameter.getIsNeedVar()) {
			showParameter.setCustomParam("isNeedVar", "isNeedVar" );
		}
		formView.showForm(showParameter);
	}

	/**
	 *  树结构成员多选弹框F7
	 * @param modelId  模型id
	 * @param dimNumber 维度编号
	 * @param f7Parameter 弹框参数封装
	 * @param formView 源单据
	 * @param closeCallBack 返回回调插件
	 * @param changeQFilter 是否启用按数据层级过滤功能
	 */
	public static void openLeftTreeF7ByModel(long modelId, String dimNumber, LeftTreeF7Parameter f7Parameter, IFormView formView, CloseCallBack closeCallBack, boolean changeQFilter) {
		if (f7Parameter == null) {
			f7Parameter = new LeftTreeF7Parameter();
		}
		f7Parameter.setOpenByButto(Boolean.TRUE);
		MemberF7ServiceHelper memberF7Utils = MemberF7ServiceHelper.getInstance();
		BaseDataInfo baseInfo = memberF7Utils.getBaseDataInfoByModel(dimNumber, modelId, f7Parameter);
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(baseInfo.getMemberKey(), f7Parameter.isMultiple());
		memberF7Utils.setDisplayForTextButton(showParameter, f7Parameter.getEchoIds(), baseInfo);
		// Passes changeQFilter through instead of false; unlike the five-argument overload, this
		// one sets neither isNeedVar nor onlySingle.
		memberF7Utils.setListShowParameterByF7(showParameter, baseInfo, f7Parameter, changeQFilter);
		memberF7Utils.setPlugin(baseInfo, showParameter);
		showParameter.getListFilterParameter().getQFilters().addAll(f7Parameter.getqFilters());
		showParameter.setCloseCallBack(closeCallBack);
		formView.showForm(showParameter);
	}

	/**
	 *  树结构成员多选弹框F7
	 * @param modelId  模型id
	 * @param dimNumber 维度编号
	 * @param f7Parameter 弹框参数封装
	 * @param formView 源单据
	 * @param closeCallBack 返回回调插件
	 */
	public static void openLeftTreeF7ByModel(long modelId, String dimNumber, LeftTreeF7Parameter f7Parameter, IFormView formView, CloseCallBack closeCallBack) {
		if (f7Parameter == null) {
			f7Parameter = new LeftTreeF7Parameter();
		}
		f7Parameter.setOpenByButto(Boolean.TRUE);
		MemberF7ServiceHelper memberF7Utils = MemberF7ServiceHelper.getInstance();
		BaseDataInfo baseInfo = memberF7Utils.getBaseDataInfoByModel(dimNumber, modelId, f7Parameter);
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(baseInfo.getMemberKey(), f7Parameter.isMultiple());
		memberF7Utils.setDisplayForTextButton(showParameter, f7Parameter.getEchoIds(), baseInfo);
		memberF7Utils.setListShowParameterByF7(showParameter, baseInfo, f7Parameter, false);
		memberF7Utils.setPlugin(baseInfo, showParameter);
		showParameter.getListFilterParameter().getQFilters().addAll(f7Parameter.getqFilters());
		showParameter.setCloseCallBack(closeCallBack);

		// The two flags are independent; each adds its key only when set, so both can be present
		// at once.
		if (f7Parameter.getIsNeedVar()) {
			showParameter.setCustomParam("isNeedVar", "isNeedVar" );
		}
		if (f7Parameter.isOnlySingle()) {
			showParameter.setCustomParam("onlySingle", "onlySingle" );
		}
		formView.showForm(showParameter);
	}


	public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, IFormView formView, RangeF7Param f7Param){
		// Opens the "eb_rangef7" form; all inputs reach it as custom parameters, the whole
		// RangeF7Param included.
		String formId = "eb_rangef7";
		String viewSource = null;
		// The view's source is looked up only for an id IDUtils treats as non-empty; if no view
		// record is found the source stays null and is still sent as "source".
		if(IDUtils.isNotEmptyLong(viewId)){
			DynamicObject source = DimensionServiceHelper.getDimViewById(viewId, "source");
			if(source != null) {
				viewSource = source.getString("source");
			}
		}
		// A show parameter carried in f7Param is reused, so custom parameters, callback and page
		// id already on it are kept unless set again below.
		FormShowParameter showParameter = f7Param.getShowParameter();
		if(showParameter == null){
			showParameter = new FormShowParameter();
		}
		// Multi-variable wins over single-variable: if both flags are true, "onlySingle" gets
		// "onlyMultiVar". If neither is set, the key is left as the supplied show parameter had
		// it.
		if(f7Param.isMultiVariable()){
			showParameter.setCustomParam("onlySingle", "onlyMultiVar");
		}else if(f7Param.isSingleVariable()){
			showParameter.setCustomParam("onlySingle", "onlySingle");
		}
		showParameter.setFormId(formId);
		showParameter.setCustomParam("dimensionNumber", dimNumber);
		showParameter.setCustomParam("model", modelId);
		showParameter.setCustomParam("viewId", viewId);
		showParameter.setCustomParam("source", viewSource);
		// Serializing the whole RangeF7Param lets settings that have no key of their own still
		// reach the opened form in this one string.
		showParameter.setCustomParam("parameter", SerializationUtils.serializeToBase64(f7Param));
		// The callback is set only when one is given, so a callback already on a reused show
		// parameter is not cleared by a null.
		if(null!=f7Param.getCloseCallBack()) {
			showParameter.setCloseCallBack(f7Param.getCloseCallBack());
		}
		// Forced to modal even when the caller supplied a show parameter with another style.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The caption comes from ResManager under the key CustomF7utils_0, the same key the other
		// range and openCustomF7 methods use.
		showParameter.setCaption(ResManager.loadKDString("成员选择", "CustomF7utils_0", "epm-eb-business", new Object[0]));
		// A page id is generated only when none is set, and a caller-supplied one is kept; a
		// 36-character UUID with four dashes becomes a 32-character hex string once the dashes are
		// removed.
		if (StringUtils.isBlank(showParameter.getPageId())) {
			showParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
			if (showParameter.getOpenStyle().getShowType() == ShowType.NewWindow ||
					showParameter.getOpenStyle().getShowType() == ShowType.IFrame) {
				showParameter.setPageId("root" + showParameter.getPageId());
				showParameter.setRootPageId(showParameter.getPageId());
			}
		}
		formView.showForm(showParameter);
	}

	/**
	 * 打开成员范围选择界面。
	 * @deprecated
	 */
	@Deprecated
	public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, boolean isSingleSelect,
										 List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
										 List<MemberCondition> con_list, String sign, String rangeType) {
		// Adds a null show parameter; like every deprecated range overload, the call chain ends in
		// the fourteen-argument version.
		openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect,
				qFilters, closeCallBack, formView, con_list, sign, rangeType, null);
	}

	@Deprecated
	public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, boolean isSingleSelect,
			List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
			List<MemberCondition> con_list, String sign, FormShowParameter showParameter) {
		// Fills rangeType with the number of F7RangeTypeEnum.ALL and keeps the caller's show
		// parameter.
		openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect,
				qFilters, closeCallBack, formView, con_list, sign, F7RangeTypeEnum.ALL.getNumber(), showParameter);
	}

	@Deprecated
	public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, boolean isSingleSelect,
										 List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
										 List<MemberCondition> con_list, String sign, FormShowParameter showParameter, boolean enableView) {
		// Same ALL default for rangeType, keeping the caller's enableView instead of defaulting
		// it.
		openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect,
				qFilters, closeCallBack, formView, con_list, sign, F7RangeTypeEnum.ALL.getNumber(), showParameter,enableView);
	}

	@Deprecated
	public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, boolean isSingleSelect,
			List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
			List<MemberCondition> con_list) {
		// No sign and no show parameter; rangeType defaults to ALL.
		openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect,
				qFilters, closeCallBack, formView, con_list, null, F7RangeTypeEnum.ALL.getNumber(), null);
	}
	
	@Deprecated
	public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, boolean isSingleSelect,
										 List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
										 List<MemberCondition> con_list, String sign) {
		// Keeps the sign; rangeType defaults to ALL and a new show parameter is created
		// downstream.
		openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect,
				qFilters, closeCallBack, formView, con_list, sign, F7RangeTypeEnum.ALL.getNumber(), null);
	}

	@Deprecated
	public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, boolean isSingleSelect,
										 List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
										 List<MemberCondition> con_list, String sign, String rangeType, FormShowParameter showParameter) {
		// enableView defaults to false here.
		openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect,
				qFilters, closeCallBack, formView, con_list, sign, rangeType, showParameter,false);
	}

	/**
	 * viewId is a primitive long here. The Long overloads pass 0L when their viewId is null, so
	 * no view is selected.
	 */
	@Deprecated
	public static void openCustomF7Range(Long modelId, String dimNumber, long viewId, boolean isSingleSelect,
			List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
			List<MemberCondition> con_list, String sign, String rangeType, FormShowParameter showParameter,boolean enableView,boolean isNeedPermCheck,Long bizModelId){
		// Opens the "eb_multimembf7range" form; all inputs are passed as custom parameters rather
		// than list filters.
		String formId = "eb_multimembf7range";
		String viewSource = null;
		// Same view-source lookup as in the RangeF7Param version: an id IDUtils treats as empty
		// skips it, and "source" is then sent as null.
		if(IDUtils.isNotEmptyLong(viewId)){
			DynamicObject source = DimensionServiceHelper.getDimViewById(viewId, "source");
			if (source != null)
				viewSource = source.getString("source");
		}
		if(showParameter == null){
			showParameter = new FormShowParameter();
		}
		showParameter.setFormId(formId);
		showParameter.setCustomParam("dimensionNumber", dimNumber);
		showParameter.setCustomParam("model", modelId);
		showParameter.setCustomParam("viewId", viewId);
		showParameter.setCustomParam("source", viewSource);
		showParameter.setCustomParam("rangeType", rangeType);
		// Booleans go across as "1"/"0"; bizmodel uses String.valueOf, so a null Long becomes
		// "null" and the deprecated callers' 0L becomes "0".
		showParameter.setCustomParam("isNeedPermCheck", isNeedPermCheck?"1":"0");
		showParameter.setCustomParam("bizmodel", String.valueOf(bizModelId));
		// singleSelect, qfilter, con_List, sign and enableview are set only when true or non-null,
		// so in the other case the opened form sees no key at all rather than "0" or an empty
		// value.
		if(isSingleSelect){
			showParameter.setCustomParam("singleSelect", "1");
		}
		if(qFilters != null){
			// Filters and member conditions travel as Base64 serialized strings, so the opened
			// form must deserialize them before use.
			showParameter.setCustomParam("qfilter", SerializationUtils.serializeToBase64(qFilters));
		}
		if(con_list != null){
			showParameter.setCustomParam("con_List", SerializationUtils.serializeToBase64(con_list));
		}
		if(sign != null){
			showParameter.setCustomParam("sign", sign);
		}
		if(enableView){
			showParameter.setCustomParam("enableview", "1");
		}

		// Set unconditionally, so a null callback replaces one already on a supplied show
		// parameter.
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("成员选择", "CustomF7utils_0", "epm-eb-business", new Object[0]));
		formView.showForm(showParameter);
	}

	/**
	 * 打开成员范围选择界面。
	 * @deprecated
	 */
	@Deprecated
	public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, boolean isSingleSelect,
										 List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
										 List<MemberCondition> con_list, String sign, String rangeType, FormShowParameter showParameter, boolean enableView) {
		// Besides converting a null viewId, this fixes permission checking off and bizModelId to
		// 0L.
		openCustomF7Range(modelId, dimNumber, viewId == null ? 0L : viewId, isSingleSelect, qFilters, closeCallBack, formView, con_list, sign, rangeType, showParameter, enableView, false, 0L);
	}

	/**
	 * Unboxes modelId when calling the long overload, so a null modelId raises
	 * NullPointerException; the show parameter passed on is null, so a fresh list form is created.
	 */
	public static void openCustomF7(Long modelId, String dimNumber, Long viewId, boolean isMultiSelect,
									List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
									List<Long> ids) {
		openCustomF7(modelId, dimNumber, viewId, isMultiSelect,
				qFilters, closeCallBack, formView, ids, null);
	}

	public static void openCustomF7(long modelId, String dimNumber, Long viewId, boolean isMultiSelect,
									List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
									List<Long> ids, ListShowParameter showParameter) {
		// The member tree entity comes from the dimension number, and a list form is built on it
		// only when no show parameter is supplied.
		String memberKey = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
		String formId = "eb_dimviewmembersinglef7";
		// Single-select form by default, multi-select form when isMultiSelect; a supplied show
		// parameter gets this form id too, overwriting its own.
		if (isMultiSelect) {
			formId = "eb_dimviewmembermultif7";
		}
		if(showParameter == null){
			showParameter = ShowFormHelper.createShowListForm(memberKey, isMultiSelect);
		}

		// For the ChangeType dimension the caller's viewId is ignored: the first preselected id
		// decides the view, or the model's base view for that dimension when ids is null or empty.
		if("ChangeType".equals(dimNumber)){
			DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();
			if(ids!=null && !ids.isEmpty()){
				viewId = instance.getChangeTypeViewId(ids.get(0));
			}else{
				viewId = instance.queryBaseViewIdByNumber(modelId, dimNumber);
			}
		}
		showParameter.setFormId(formId);
		showParameter.setCustomParam("dimensionNumber", dimNumber);
		showParameter.setCustomParam("model", modelId);
		// String.valueOf turns a null viewId into the text "null" for dimensions other than
		// ChangeType.
		showParameter.setCustomParam("viewId", String.valueOf(viewId));
		showParameter.setCustomParam(BUTTON_OPEN, "1");
		// Preselects the given ids in the list; an empty list preselects nothing.
		if(ids != null){
			showParameter.setSelectedRows(ids.toArray());
		}
		// The model filter goes first and the caller's filters after it, all appended to the
		// list's own filter list, so filters already on a supplied show parameter are kept.
		List<QFilter> qFilters1 = showParameter.getListFilterParameter().getQFilters();
		qFilters1.add(new QFilter("model", "=", modelId));
		if(qFilters != null){
			qFilters1.addAll(qFilters);
		}
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.setShowTitle(Boolean.TRUE);
		showParameter.setCaption(ResManager.loadKDString("成员选择", "CustomF7utils_0", "epm-eb-business", new Object[0]));
		formView.showForm(showParameter);
	}

	/**
	 * Same flow as above, but a new list form is always built; viewId is primitive, so the view id
	 * sent is never "null", and isOnlyLeaf is sent as "1" or "0".
	 */
	public static void openCustomF7(long modelId, String dimNumber, long viewId, boolean isMultiSelect,
			List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
			List<Long> ids, boolean isOnlyLeaf) {
		String memberKey = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
		String formId = "eb_dimviewmembersinglef7";
		if (isMultiSelect) {
			formId = "eb_dimviewmembermultif7";
		}
		if("ChangeType".equals(dimNumber)){
			DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();
			if(ids!=null && !ids.isEmpty()){
				viewId = instance.getChangeTypeViewId(ids.get(0));
			}else{
				viewId = instance.queryBaseViewIdByNumber(modelId, dimNumber);
			}
		}
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(memberKey, isMultiSelect);
		showParameter.setFormId(formId);
		showParameter.setCustomParam("dimensionNumber", dimNumber);
		showParameter.setCustomParam("model", modelId);
		showParameter.setCustomParam("viewId", String.valueOf(viewId));
		showParameter.setCustomParam(BUTTON_OPEN, "1");
		showParameter.setCustomParam("isOnlyLeaf", isOnlyLeaf? "1":"0");
		if(ids != null){
			showParameter.setSelectedRows(ids.toArray());
		}
		List<QFilter> qFilters1 = showParameter.getListFilterParameter().getQFilters();
		qFilters1.add(new QFilter("model", "=", modelId));
		if(qFilters != null){
			qFilters1.addAll(qFilters);
		}
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.setShowTitle(Boolean.TRUE);
		showParameter.setCaption(ResManager.loadKDString("成员选择", "CustomF7utils_0", "epm-eb-business", new Object[0]));
		formView.showForm(showParameter);

	}

	/**
	 * Same as the primitive-view isOnlyLeaf overload but with a Long viewId, plus the
	 * permission-check flag sent as "1" or "0".
	 */
	public static void openCustomF7(long modelId, String dimNumber, Long viewId, boolean isMultiSelect,
			List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
			List<Long> ids, boolean isOnlyLeaf, boolean isNeedPermCheck) {
		String memberKey = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
		String formId = "eb_dimviewmembersinglef7";
		if (isMultiSelect) {
			formId = "eb_dimviewmembermultif7";
		}
		if("ChangeType".equals(dimNumber)){
			DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();
			if(ids!=null && !ids.isEmpty()){
				viewId = instance.getChangeTypeViewId(ids.get(0));
			}else{
				viewId = instance.queryBaseViewIdByNumber(modelId, dimNumber);
			}
		}
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(memberKey, isMultiSelect);
		showParameter.setFormId(formId);
		showParameter.setCustomParam("dimensionNumber", dimNumber);
		showParameter.setCustomParam("model", modelId);
		showParameter.setCustomParam("viewId", String.valueOf(viewId));
		showParameter.setCustomParam(BUTTON_OPEN, "1");
		showParameter.setCustomParam("isOnlyLeaf", isOnlyLeaf? "1":"0");
		showParameter.setCustomParam("isNeedPermCheck", isNeedPermCheck? "1":"0"); //检查权限
		if(ids != null){
			showParameter.setSelectedRows(ids.toArray());
		}
		List<QFilter> qFilters1 = showParameter.getListFilterParameter().getQFilters();
		qFilters1.add(new QFilter("model", "=", modelId));
		if(qFilters != null){
			qFilters1.addAll(qFilters);
		}
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.setShowTitle(Boolean.TRUE);
		showParameter.setCaption(ResManager.loadKDString("成员选择", "CustomF7utils_0", "epm-eb-business", new Object[0]));
		formView.showForm(showParameter);
	}

	/**
	 * Same as the Long-view isOnlyLeaf overload except that num decides whether the title is
	 * shown.
	 */
	public static void openCustomF7(long modelId, String dimNumber, Long viewId, boolean isMultiSelect,
			List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView,
			List<Long> ids, boolean isOnlyLeaf, int num) {
		String memberKey = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
		String formId = "eb_dimviewmembersinglef7";
		if (isMultiSelect) {
			formId = "eb_dimviewmembermultif7";
		}
		if("ChangeType".equals(dimNumber)){
			DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();
			if(ids!=null && !ids.isEmpty()){
				viewId = instance.getChangeTypeViewId(ids.get(0));
			}else{
				viewId = instance.queryBaseViewIdByNumber(modelId, dimNumber);
			}
		}
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(memberKey, isMultiSelect);
		showParameter.setFormId(formId);
		showParameter.setCustomParam("dimensionNumber", dimNumber);
		showParameter.setCustomParam("model", modelId);
		showParameter.setCustomParam("viewId", String.valueOf(viewId));
		showParameter.setCustomParam(BUTTON_OPEN, "1");
		showParameter.setCustomParam("isOnlyLeaf", isOnlyLeaf? "1":"0");
		if(ids != null){
			showParameter.setSelectedRows(ids.toArray());
		}
		List<QFilter> qFilters1 = showParameter.getListFilterParameter().getQFilters();
		qFilters1.add(new QFilter("model", "=", modelId));
		if(qFilters != null){
			qFilters1.addAll(qFilters);
		}
		showParameter.setCloseCallBack(closeCallBack);
		// The title is hidden only when num is exactly 0: num 0 gives false, while 1 or -3 gives
		// true.
		showParameter.setShowTitle(num==0? Boolean.FALSE :Boolean.TRUE);
		showParameter.setCaption(ResManager.loadKDString("成员选择", "CustomF7utils_0", "epm-eb-business", new Object[0]));
		formView.showForm(showParameter);

	}


}
