/*
 * Runs a dialog where the user picks dimension members for an examine formula and returns them to
 * the parent form. getDimInfo and filterDim choose the dimensions from the base64 custom
 * parameters dimInfos, dimSetInfos and dimMembInfo. initDimList or addDimToPage then build one F7
 * field per dimension into the flex panel and store that Page with setPage. initialize and
 * onGetControl read the stored Page back so each field gets its dimension filter, and
 * beforeF7Select narrows each picker further. On the OK button, itemClick collects the chosen
 * members into a DynamicInfoCollection and returns it base64-serialized under the key "formula".
 */
package kd.epm.eb.formplugin.examine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.page.model.Area;
import kd.epm.eb.business.page.model.BaseEditElement;
import kd.epm.eb.business.page.model.Element;
import kd.epm.eb.business.page.model.Page;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as the form plugin, as the owner of the dynamic page, and as the F7 listener that is
 * registered on every dynamic field in onGetControl.
 */
public class ExamineMemberEditPlugin extends AbstractBasePlugin implements DynamicPage, BeforeF7SelectListener {

	//模型key
	private static final String MODEL_KEY = "model";
	//业务模型key
	private static final String BUSINESS_MODEL_KEY = "businessmodel";
	//数据集key
	private static final String DATASET_KEY = "dataset";
	//平面布局key
	private static final String FLEXPANEL_KEY = "flexpanelap";
	//科目key
	private static final String ACCOUNT_KEY = "account";
	//系统公共维度
	private static Set<String> publicDimNumbers = new HashSet<>();

	static {
		// queryDatasetDims uses this static set to exclude dimensions from its query. That method
		// also adds Metric to the set, so after its first call the set holds Metric for every
		// instance.
		publicDimNumbers.add(SysDimensionEnum.Entity.getNumber());
		publicDimNumbers.add(SysDimensionEnum.BudgetPeriod.getNumber());
		publicDimNumbers.add(SysDimensionEnum.Version.getNumber());
		publicDimNumbers.add(SysDimensionEnum.Currency.getNumber());
		publicDimNumbers.add(SysDimensionEnum.DataType.getNumber());
		publicDimNumbers.add(SysDimensionEnum.ChangeType.getNumber());
		publicDimNumbers.add(SysDimensionEnum.AuditTrail.getNumber());
	}

	/**
	 * When an earlier event has stored a page for this view, its control mapping is bound again so
	 * the dynamically added fields resolve to controls.
	 */
	@Override
	public void initialize() {
		super.initialize();
		if (getPage(getView()) != null)
			getPage(getView()).bindCtrlMapping(getView());
	}

	/**
	 * Only clicks on the toolbarap toolbar reach itemClick, where just the barok item is handled.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}

	/**
	 * The OK button builds the formula member list and hands it back to the caller; any other item
	 * does nothing here.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (itemKey.equals("barok")) {
			Container flex = this.getControl(FLEXPANEL_KEY);
			// 去重
			List<String> lowerKeys = flex.getItems().stream().map(Control::getKey).distinct().collect(Collectors.toList());
			Set<String> keys = new HashSet<>(16);
			Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL_KEY);
			// Asks which panel keys are real dimensions of the model, matching on lower(fnumber),
			// so the result carries each number in its stored case, for example panel key entity
			// finds Entity.
			StringBuilder sql = new StringBuilder("select fnumber from t_eb_dimension where fmodelid=").append(modelId).append(" and lower(fnumber) in (");
			for (String lowerKey : lowerKeys) {
				//数据集不是维度
				if (DATASET_KEY.equalsIgnoreCase(lowerKey)){
					continue;
				}
				sql.append('\'').append(lowerKey).append("',");
			}
			// The fixed prefix contains no comma, so a comma exists only when at least one key was
			// appended, and then the last character is that key's trailing comma.
			if (sql.indexOf(",") > -1) {
				sql.deleteCharAt(sql.length() - 1);
			}
			sql.append(')');
			try (DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sql.toString(), null)) {
				// keys now holds only dimension numbers that exist in the model; panel keys
				// without a matching row are dropped.
				while (ds != null && ds.hasNext()) {
					Row row = ds.next();
					keys.add(row.getString("fnumber"));
				}
			}
			IDataModel dataModel = this.getModel();
			// Each result row is id, number, name and dimNum, in that column order.
			DynamicInfoCollection formulaInfo = new DynamicInfoCollection(ResManager.loadKDString("勾稽成员信息", "ExamineMemberEditPlugin_0", "epm-eb-formplugin"), new String[]{"id", "number", "name", "dimNum"});
			//所有现有维度信息
			DynamicInfoCollection dimInfos = getDimInfo();
			//过滤维度
			dimInfos = this.filterDim(dimInfos);
			// Maps lowercase number to stored number for the filtered dimensions; when two entries
			// share a lowNumber, the later one wins.
			Map<String, String> numbersMap = new HashMap<>(16);
			dimInfos.getValues().forEach(p -> {
				String s = numbersMap.put(p.getValueByPropName("lowNumber"), (String) p.getValueByPropName("number"));
			});
			// dimMembInfo is present only when the caller passes existing members to edit.
			String memberInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("dimMembInfo");
			DynamicInfoCollection membersInfos = null;
			if (memberInfoStr != null) {
				membersInfos = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(memberInfoStr);
			}
			for (String dimNumber : keys) {
				if (DATASET_KEY.equalsIgnoreCase(dimNumber)) {
					continue;
				}
				// Dimensions other than Account and Metric were hidden by fillBackDimMember, so
				// their member is taken from the passed-in info, and only the first entry for that
				// dimension is used.
				if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)&& !SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
					if (membersInfos != null) {
						List<DynamicInfoCollection.InfoObject> membersInfo = membersInfos.getAllInfoByOneProp("dimNum", dimNumber);
						if (membersInfo != null && membersInfo.size() > 0) {
							String infoKey = numbersMap.get(dimNumber.toLowerCase());
							// When the dimension is absent from the filtered list, the enum lookup
							// supplies the number instead.
							infoKey = StringUtils.isBlank(infoKey) ? SysDimensionEnum.getNumberByLowerCaseNumber(dimNumber) : infoKey;
							Object id = membersInfo.get(0).getValueByPropName("id");
							Object number = membersInfo.get(0).getValueByPropName("number");
							Object name = membersInfo.get(0).getValueByPropName("name");
							formulaInfo.addInfo(new Object[]{id, number, name, infoKey});
							// Account and dataset must be filled before the factor is returned.
							if (this.getModel().getValue(ACCOUNT_KEY) == null || this.getModel().getValue(DATASET_KEY) == null) {
								this.getView().showTipNotification(ResManager.loadKDString("请先选择科目", "ExamineMemberEditPlugin_2", "epm-eb-formplugin"));
								return;
							}
							// Account and dataset ids are set again for every dimension, but
							// always from the same two form fields.
							formulaInfo.setAccountId(((DynamicObject) this.getModel().getValue(ACCOUNT_KEY)).getLong("id"));
							formulaInfo.setDatasetId(((DynamicObject) this.getModel().getValue(DATASET_KEY)).getLong("id"));
						}
					}
					continue;
				}
				//科目和指标
				DynamicObject member = (DynamicObject) dataModel.getValue(dimNumber);
				if (member != null) {
					String infoKey = numbersMap.get(dimNumber);
					// A blank mapping falls back to the enum lookup, as for the other dimensions.
					infoKey = StringUtils.isBlank(infoKey) ? SysDimensionEnum.getNumberByLowerCaseNumber(dimNumber) : infoKey;
					formulaInfo.addInfo(new Object[]{member.getString("id"), member.getString("number"), member.getString("name"), infoKey});
					formulaInfo.setAccountId(((DynamicObject) this.getModel().getValue(ACCOUNT_KEY)).getLong("id"));
					formulaInfo.setDatasetId(((DynamicObject) this.getModel().getValue(DATASET_KEY)).getLong("id"));
				}
			}
			// The parent receives a one-entry map under the key formula, serialized to base64, and
			// the view is then closed.
			Map<String, Object> map = new HashMap<>(2);
			map.put("formula", formulaInfo);
			this.getView().returnDataToParent(SerializationUtils.serializeToBase64(map));
			this.getView().close();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Order matters: fields must exist before fillBackDimMember sets and hides them, and
		// account must be filled back before the dataset is derived from it.
		super.afterCreateNewData(e);
		// 动态添加维度到页面
		this.initDimList();
		// 判断是否带过来有选中的维度成员,如果带过来,回填,并隐藏
		this.fillBackDimMember();
		//设置数据集
		DynamicObject account = (DynamicObject) this.getModel().getValue(ACCOUNT_KEY);
		// A new form has no account yet, so the dataset stays empty until propertyChanged sets it.
		if (account!=null){
			this.getModel().setValue(DATASET_KEY,account.get("dataset.id"));
		}
	}

	//初始化
	private void initDimList() {
		//所有现有维度信息
		DynamicInfoCollection dimInfos = getDimInfo();
		//过滤维度
		dimInfos = this.filterDim(dimInfos);
		// Builds one page with a single area bound to the flex panel.
		Page page = new Page();
		Area area = new Area(FLEXPANEL_KEY);
		Style sl = new Style();
		Margin mg = new Margin();
		// One margin style object is shared by every field in the area.
		mg.setTop("20px");
		mg.setBottom("0");
		mg.setRight("20px");
		mg.setLeft("0px");
		sl.setMargin(mg);
		for (DynamicInfoCollection.InfoObject info : dimInfos.getValues()) {
			String number = info.getValueByPropName("number");
			String name = info.getValueByPropName("name");
			String id = info.getValueByPropName("id");
			String membermodel = info.getValueByPropName("membermodel");
			// The field key is the lowercase dimension number; fillBackDimMember, itemClick and
			// propertyChanged depend on that casing.
			BaseEditElement f7 = new BaseEditElement(name, number.toLowerCase(), membermodel);
			// The dimension id stored here becomes the F7 filter in onGetControl.
			f7.addUserObject("id", id);
			f7.setLabelDirection("v");
			// Only Account and Metric are mandatory.
			f7.setMustInput(SysDimensionEnum.Account.getNumber().equalsIgnoreCase(number)|| SysDimensionEnum.Metric.getNumber().equalsIgnoreCase(number));
			f7.setWidth(new LocaleString("215px"));
			f7.setStyle(sl);
			f7.setQuickAddNew(false);
			area.addElement(f7);
		}
		page.addArea(area);
		// The page is stored before updatePage, so later requests can rebind it in initialize and
		// onGetControl.
		setPage(getView(), page);
		page.updatePage(this.getView());
	}

	// 过滤维度
	private DynamicInfoCollection filterDim(DynamicInfoCollection dimInfos) {
		//是否新增
		if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
			// 过滤科目和指标，其他的全不用
			dimInfos.getValues().removeIf(p -> !SysDimensionEnum.Account.getNumber().equals(p.getValueByPropName("number"))&& !SysDimensionEnum.Metric.getNumber().equals(p.getValueByPropName("number")));
		} else {
			// When not adding new data, only dimensions named in dimMembInfo survive, compared in
			// lowercase. For example, dimNum values Entity and Account keep the entity and account
			// rows.
			String memberInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("dimMembInfo");
			if (memberInfoStr != null) {
				DynamicInfoCollection membersInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(memberInfoStr);
				List<Object> dimsNum =  membersInfo.getAllValOfOneProp("dimNum").stream().map(p->p.toString().toLowerCase()).collect(Collectors.toList());
				dimInfos.getValues().removeIf(p -> !dimsNum.contains(p.getValueByPropName("lowNumber").toString().toLowerCase()));
			}
		}
		// In add-new mode only Account and Metric remain; in edit mode without dimMembInfo nothing
		// is removed. Both branches change the given collection in place.
		return dimInfos;
	}

	// 添加维度到页面
	private void addDimToPage(Object accountId) {
		// 根据所选科目查询所属数据集的维度信息
		DynamicObjectCollection dims = this.queryDatasetDims(accountId);
		// Rebuilds the whole page when the account changes, replacing the one stored by
		// initDimList.
		Page page = new Page();
		Area area = new Area(FLEXPANEL_KEY);
		Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("20px");
		mg.setBottom("0");
		mg.setRight("20px");
		mg.setLeft("0px");
		sl.setMargin(mg);

		// Account and Metric fields come from enum metadata and carry no id user object, unlike
		// the dataset dimensions below.
		BaseEditElement accountF7 = new BaseEditElement(SysDimensionEnum.Account.getChineseName(), SysDimensionEnum.Account.getNumber().toLowerCase(), SysDimensionEnum.Account.getMemberTreemodel());
		accountF7.setLabelDirection("v");
		accountF7.setMustInput(true);
		accountF7.setWidth(new LocaleString("215px"));
		accountF7.setStyle(sl);
		accountF7.setQuickAddNew(false);
		area.addElement(accountF7);

		BaseEditElement metricF7 = new BaseEditElement(SysDimensionEnum.Metric.getChineseName(), SysDimensionEnum.Metric.getNumber().toLowerCase(), SysDimensionEnum.Metric.getMemberTreemodel());
		metricF7.setLabelDirection("v");
		metricF7.setMustInput(true);
		metricF7.setWidth(new LocaleString("215px"));
		metricF7.setStyle(sl);
		metricF7.setQuickAddNew(false);
		area.addElement(metricF7);

		// Each remaining dimension of the account's dataset gets its own field carrying the
		// dimension id.
		for (DynamicObject dim : dims) {
			String number = dim.getString("number");
			String name = dim.getString("name");
			String id = dim.getString("id");
			String membermodel = dim.getString("membermodel");
			BaseEditElement f7 = new BaseEditElement(name, number.toLowerCase(), membermodel);
			f7.addUserObject("id", id);
			f7.setLabelDirection("v");
			f7.setMustInput(SysDimensionEnum.Account.getNumber().equalsIgnoreCase(number)|| SysDimensionEnum.Metric.getNumber().equalsIgnoreCase(number));
			f7.setWidth(new LocaleString("215px"));
			f7.setStyle(sl);
			f7.setQuickAddNew(false);
			area.addElement(f7);
		}
		page.addArea(area);
		setPage(getView(), page);
		// After the page is pushed to the view, every dataset dimension field is hidden, so only
		// Account and Metric stay visible.
		page.updatePage(this.getView());
		//隐藏数据集的其他维度
		this.getView().setVisible(false, dims.stream().map(p -> p.getString("number").toLowerCase()).collect(Collectors.toList()).toArray(new String[0]));
	}

	// 查询数据集维度
	private DynamicObjectCollection queryDatasetDims(Object accountId) {
		// 根据科目id查询科目所属架构下数据集的维度
		StringBuilder sql = new StringBuilder().append("select t3.fid,t3.fnumber,t3.fmembermodel,t4.fname ").append("from T_EB_STRUCTOFACCOUNT t0 ").append("left join t_eb_dataset t1 on t0.fdataset=t1.fid ")
				.append("left join t_eb_datasetdim t2 on t1.fid=t2.fid ").append("left join t_eb_dimension t3 on t2.fdatasetdim=t3.fid ")
				.append("left join t_eb_dimension_l t4 on t3.fid=t4.fid and t4.flocaleid=? ").append("where t0.fid=").append(accountId);
		// 排除公共维度和指标
		sql.append(" and t3.fnumber not in(");
		// Metric is added to the exclusion list here; the public dimensions were added in the
		// static block.
		publicDimNumbers.add(SysDimensionEnum.Metric.getNumber());
		for (String number : publicDimNumbers) {
			sql.append('\'').append(number).append("',");
		}
		// The set is never empty, so a trailing comma always exists to delete before the closing
		// parenthesis.
		sql.deleteCharAt(sql.length() - 1).append(')');
		DynamicObjectCollection dims = new DynamicObjectCollection();
		// The only placeholder is the locale of the localized name join, bound to the simplified
		// Chinese locale name.
		try (DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sql.toString(), new Object[]{LanguageUtils.getLang(Lang.zh_CN).name()})) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				// Each row is wrapped as an epm_dimension object with id, member model, number and
				// name. The name may be null when no localized row matches, because of the left
				// join.
				DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
				dim.set("id", row.getLong("fid"));
				dim.set("membermodel", row.getString("fmembermodel"));
				dim.set("number", row.getString("fnumber"));
				dim.set("name", row.getString("fname"));
				dims.add(dim);
			}
		}
		return dims;
	}

	// 回填维度成员
	private void fillBackDimMember() {
		// 判断是不是编辑 是则回填,否则直接返回
		String memberInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("dimMembInfo");
		// A missing dimMembInfo means new data, so there is nothing to fill back.
		if (memberInfoStr == null)
			return;
		// 回填维度数据
		DynamicInfoCollection dimInfo = getDimInfo();
		DynamicInfoCollection membersInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(memberInfoStr);
		// lowNumber values are compared with the lowercased dimNum of each passed member.
		List<Object> allDimsNum = dimInfo.getAllValOfOneProp("lowNumber");
		IDataModel dataModel = this.getModel();
		for (DynamicInfoCollection.InfoObject member : membersInfo.getValues()) {
			//小写
			String dimNum = member.getValueByPropName("dimNum").toString().toLowerCase();
			if (allDimsNum.contains(dimNum)) {
				// The member is set by id into the field whose key is the lowercase dimension
				// number.
				dataModel.setValue(dimNum, member.getValueByPropName("id"));
				if (!SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimNum) && !SysDimensionEnum.Metric.getNumber().equalsIgnoreCase(dimNum)) {
					// Fixed dimensions are hidden once filled; only Account and Metric stay
					// editable.
					this.getView().setVisible(false, dimNum);
				}
			}
		}
	}

	// 获取当前模型的所有维度信息
	private DynamicInfoCollection getDimInfo() {
		// dimInfos is required: a blank value leaves the collection null and raises the business
		// exception below.
		DynamicInfoCollection dimInfos = null;
		String dimStr = (String) this.getView().getFormShowParameter().getCustomParam("dimInfos");
		String dimSetInfos = (String) this.getView().getFormShowParameter().getCustomParam("dimSetInfos");
		if (StringUtils.isNotBlank(dimStr)) {
			dimInfos = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(dimStr);
			// dimSetInfos is a serialized set of dimension ids to drop. For example, {"101"}
			// removes the entry whose id is "101".
			if (StringUtils.isNotBlank(dimSetInfos)) {
				Set<String> dimSets = (Set<String>) SerializationUtils.deSerializeFromBase64(dimSetInfos);
				for (String dimId : dimSets) {
					dimInfos.removeInfoByOneProp("id", dimId);
				}
			}
		}
		if (dimInfos == null) {
			throw new KDBizException(ResManager.loadKDString("没有可选维度", "ExamineMemberEditPlugin_1", "epm-eb-formplugin"));
		}
		return dimInfos;
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		// Only keys of elements on the stored dynamic page are handled; all other controls keep
		// their default.
		if (getPage(getView()) != null) {
			Element c = getPage(getView()).findElementBySign(e.getKey());
			if (c != null) {
				BasedataEdit nus = (BasedataEdit) c.getControl(this.getView());
				// Limits the F7 to members of the element's dimension and registers this plugin so
				// beforeF7Select runs.
				nus.setQFilter(new QFilter("dimension", "=", c.getUserObject("id")));
				nus.addBeforeF7SelectListener(this);
				e.setControl(nus);
			}
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Gives the model a clone of the original entity type as its new type, not the original
		// instance; a clone failure is rethrown unchecked.
		try {
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg0) {
		ListShowParameter showParameter = arg0.getFormShowParameter();
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL_KEY);
		DynamicInfoCollection dimInfo = this.getDimInfo();
		// The property name is the lowercase field key, resolved to the stored dimension number
		// through lowNumber.
		String lowNumber = arg0.getProperty().getName();
		Object dimNum = dimInfo.getValOfOnePropByAnotherProp("number", "lowNumber", lowNumber);
		// When the dimension is not in dimInfos, the control key is used as the dimension number
		// instead.
		if (dimNum == null) {
			BasedataEdit edit = (BasedataEdit) arg0.getSource();
			if (edit != null) {
				dimNum = edit.getKey();
			}
		}
		// With no dimension number at all, the picker is cancelled with a tip.
		if (dimNum == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "ExamineMemberEditPlugin_5", "epm-eb-formplugin"));
			arg0.setCancel(true);
			return;
		}
		// Opens a single-select member F7 for this dimension of the model, scoped to the business
		// model id.
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNum.toString()), ListSelectedRow.class.getName());
		f7Param.setBusModelId(IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY)));
		if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
			// 当前模型下科目
			QFilter qf = new QFilter("model", "=", modelId).and("isleaf", "=", "0");
			DynamicObject doc = QueryServiceHelper.queryOne("epm_accountmembertree", "id", qf.toArray());
			if (doc == null) {
				String bizAppId = getBizAppId();
				if(ApplicationTypeEnum.BG.getAppnum().equals(bizAppId)) {
					this.getView().showTipNotification(ResManager.loadKDString("没有明细科目，请先新增科目。", "ExamineMemberEditPlugin_6", "epm-eb-formplugin"));
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("当前业务模型没有明细科目，请先新增科目。", "ExamineMemberEditPlugin_3", "epm-eb-formplugin"));
				}
				arg0.setCancel(true);
			}
			// Account choices are limited to the datasets of the business model, and the root
			// cannot be picked.
			f7Param.setDatasetIds(new ArrayList<>(this.getDataSetIdsByBusinessModel()));
			// 不能选择科目根节点
			f7Param.setCanSelectRoot(false);
		} else if (SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
			// 指标
			List<Long> ids = this.getMatchMetricIds();
			if (ids == null || ids.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择科目", "ExamineMemberEditPlugin_2", "epm-eb-formplugin"));
				arg0.setCancel(true);
			}
			f7Param.addCustomFilter(Collections.singletonList(new QFilter("id", "in", ids)));
		}
		NewF7Utils.openF7(arg0, f7Param);
	}

	private Set<Long> getDataSetIdsByBusinessModel() {
		// LinkedHashSet keeps query order and drops duplicate ids.
		String sql = "select fid from t_eb_dataset where fbizmodelid = ?";
		Set<Long> datasetIds = new LinkedHashSet<>();
		try (DataSet ds = DB.queryDataSet("", BgBaseConstant.epm, sql,
				new Object[] { IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY)) })) {
			if (ds != null) {
				for (Row row : ds) {
					datasetIds.add(row.getLong("fid"));
				}
			}
		}
		return datasetIds;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propKey = e.getProperty().getName();
		// Only a change of the lowercase account field triggers the metric reset and the page
		// rebuild.
		if (propKey.equals(SysDimensionEnum.Account.getNumber().toLowerCase(Locale.getDefault()))) {
			// 科目改变 重新设置指标
			List<Long> metricIds = this.getMatchMetricIds();
			Long newMetriId = null;
			if (metricIds != null && !metricIds.isEmpty()) {
				// With one metric it is chosen automatically. With several, preMetricId is kept
				// only if listed: [5,7] with preMetricId 7 gives 7, and with 9 gives null.
				if (metricIds.size() == 1) {
					//指标只有1个默认选中
					newMetriId = metricIds.get(0);
				} else {
					//多个，则换成科目前的指标（如果有）
					Long preMetricId = (Long) this.getView().getFormShowParameter().getCustomParam("preMetricId");
					if (preMetricId != null && metricIds.contains(preMetricId)) {
						newMetriId = preMetricId;
					}
				}
			}
			// The metric is set before the null check, so clearing the account also clears the
			// metric.
			this.getModel().setValue(SysDimensionEnum.Metric.getNumber().toLowerCase(), newMetriId);
			// 使用选中的科目
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newValue == null) {
				// 删除科目
				return;
			}
			// A dataset id of 0 means the account has no dataset, so the dataset field and the
			// page stay as they are.
			if (newValue.getLong("dataset.id") != 0L) {
				// 把科目所在数据集id带出来
				this.getModel().setValue(DATASET_KEY, newValue.getLong("dataset.id"));
				// 添加科目所在数据集的维度
				this.addDimToPage(newValue.get("id"));

			}
		}
	}

	//科目对应的所有指标取出来
	private List<Long> getMatchMetricIds() {
		// Returns null when no account is chosen, and an empty list when the account has no
		// entryentity rows; callers treat both as nothing to choose.
		List<Long> ids = new ArrayList<>(16);
		DynamicObject account = (DynamicObject) this.getModel().getValue(SysDimensionEnum.Account.getNumber().toLowerCase());
		if (account == null) {
			return null;
		}
		DynamicObjectCollection metrics = account.getDynamicObjectCollection("entryentity");
		metrics.forEach(m -> ids.add(m.getLong("metric.id")));
		return ids;
	}
	
	@Override
	public Long getModelId() {
		// A missing model parameter yields 0 instead of null.
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL_KEY);
		if(modelId==null)return 0L;
		return modelId;
	}
}
