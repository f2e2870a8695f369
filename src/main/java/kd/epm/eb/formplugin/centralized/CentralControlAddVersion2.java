/*
 * Drives the form for adding, editing or copying a centralized control rule. A rule is a control
 * dimension, a set of account members, an optional business model, and grid rows that each hold a
 * target entity, a control range and an optional org range. Row contents are kept in the page
 * cache under "controlentity" as a Base64-serialized map from dimension number to row index to
 * ContralCell. This lets rows for one dimension come back after switching dimensions. The clicked
 * row index is stored under "orgRow" and read back by getCurrentRow, so every picker callback and
 * change handler writes to the row last clicked. saveCentral reads the cells for the chosen
 * dimension from that cache and passes them to the shared centralized service.
 */
package kd.epm.eb.formplugin.centralized;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.control.BgControlCache;
import kd.epm.eb.common.central.CentralizedServiceImpl;
import kd.epm.eb.common.central.ContralCell;
import kd.epm.eb.common.central.ContralVO;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class CentralControlAddVersion2 extends AbstractBasePlugin implements BeforeF7SelectListener {

	private static final String ENTRYENTITY = "entryentity";
	private static final String TARGETENTITY = "targetentity";
	private static final String SOURCERANGE = "sourcerange";
	private static final String CONTROLPARAM = "controlparam";
	/**
	 * Shared singleton service used both to load an existing rule in rebuildModel and to persist
	 * it in saveCentral.
	 */
	private static CentralizedServiceImpl centralizedService = CentralizedServiceImpl.getInstance();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on the range cells, the save button and the row buttons are routed to click or
		// beforeClick; the four basedata fields get this class as their F7 interceptor.
		addClickListeners(SOURCERANGE, "btn_save", "orgrange", "btn_addrow", "btn_delrow");
		BasedataEdit accounts = this.getView().getControl("accounts");
		accounts.addBeforeF7SelectListener(this);
		BasedataEdit dimension = this.getView().getControl("dimension");
		dimension.addBeforeF7SelectListener(this);
		BasedataEdit bussmodel = this.getView().getControl("bussmodel");
		bussmodel.addBeforeF7SelectListener(this);
		BasedataEdit targetentity = this.getView().getControl("targetentity");
		targetentity.addBeforeF7SelectListener(this);
		EntryGrid orgRange = this.getControl(ENTRYENTITY);
		// Records the clicked row index in the page cache; getCurrentRow relies on this to know
		// which cached ContralCell a picker result or change belongs to.
		orgRange.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowClick(RowClickEvent evt) {
				int row = evt.getRow();
				CentralControlAddVersion2.this.getPageCache().put("orgRow", Integer.toString(row));
			}
		});

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		final Long modelId = (Long) customParams.get("model");

		// In BGMD models the model field is hidden, and the business model field is locked once
		// control records exist for this model and business model pair.
		if (ModelServiceHelper.isBGMDModel(modelId)) {
			boolean isExit = BgControlUtils.hasBgControlRecord(this.getModelId(), this.getBussModelId());
			if (isExit) {
				this.getView().setEnable(false, "bussmodel");
			}
			getView().setVisible(false, new String[] { "model" });
		}

		// An id of null or 0 means a fresh rule, so nothing is loaded; any non-null "iscopy"
		// parameter marks a copy, which keeps pkId unset so that saving creates a new record.
		final Long id = (Long) customParams.get("id");
		this.getModel().setValue("model", modelId);
		orgRangVisable();
		setDTAndATVisible();
		if (id == null || id == 0L) {
			return;
		}
		Object copy = customParams.get("iscopy");
		boolean iscopy = false;
		if (copy != null) {
			iscopy = true;
		}
		if (!iscopy) {
			this.getModel().setValue("pkId", id);
		}
		this.rebuildModel(modelId, id, iscopy);
		// Checked again because rebuildModel has now filled bussmodel from the stored rule, so the
		// lookup uses the real business model id.
		if (ModelServiceHelper.isBGMDModel(modelId) && BgControlUtils.hasBgControlRecord(this.getModelId(), this.getBussModelId())) {
			this.getView().setEnable(false, "bussmodel");
		}
		// 刷新执行组织范围的显示
		orgRangVisable();

	}

	/**
	 * 如果管控维度是实体，则不需要显示执行组织范围
	 */
	private void orgRangVisable() {

		// The org range column is hidden when no dimension is chosen, when the value is not a
		// DynamicObject, or when the dimension number is "Entity"; it is shown only for other
		// dimensions.
		Object dimension = this.getModel().getValue("dimension");
		if (dimension == null) {
			this.getView().setVisible(false, "orgrange");
		} else if (dimension instanceof DynamicObject) {
			if (((DynamicObject) dimension).getString("number").equals("Entity")) {
				this.getView().setVisible(false, "orgrange");
			} else {
				this.getView().setVisible(true, "orgrange");
			}
		} else {
			this.getView().setVisible(false, "orgrange");
		}

		this.getView().updateView();
	}

	/**
	 * 重新构建模型
	 *
	 * @param modelId
	 * @param id
	 */
	private void rebuildModel(Long modelId, Long id, boolean iscopy) {

		// Loads the saved rule and copies its header, accounts and rows into the form; for a copy
		// the number is left blank so a new one must be entered.
		ContralVO contral = centralizedService.getContral(id);
		DynamicObject dataEntity = this.getModel().getDataEntity();
		if (!iscopy) {
			dataEntity.set("number", contral.getNumber());
		}
		dataEntity.set("description", contral.getDescription());
		dataEntity.set("enable", contral.isEnable());
		// bussmodel is set before dimension and accounts, so if its change event runs
		// setValueNull, it cannot wipe the values loaded after it.
		this.getModel().setValue("bussmodel", contral.getBussinessModelId());
		Long dimId = contral.getControlDimension().getId();
		String dimNumber = contral.getControlDimension().getNumber();
		dataEntity.set("dimension",
				BusinessDataServiceHelper.loadSingle(dimId, "epm_dimension"));
		// 科目
		List<Member> accountMembers = contral.getAccountMembers();
		// Account members are reloaded as full member-tree objects by id and wrapped in a
		// collection typed like a new Account member object, so the multi-select field accepts
		// them.
		Object[] pkIds = accountMembers.stream().map(Member::getId).toArray();
		DynamicObject dddy = BusinessDataServiceHelper
				.newDynamicObject(SysDimensionEnum.Account.getMemberTreemodel());
		DynamicObject[] load = BusinessDataServiceHelper.load(pkIds, dddy.getDynamicObjectType());
		List<DynamicObject> dynamicObjects1 = Arrays.asList(load);
		DynamicObjectCollection dynamicObjects = new DynamicObjectCollection(dddy.getDynamicObjectType(), null, dynamicObjects1);
		this.getModel().setValue("accounts", dynamicObjects);
		List<ContralCell> cells = contral.getCells();
		if (!cells.isEmpty()) {
			// One grid row is created per stored cell, and cell i is cached under the stored
			// dimension number at index i, matching the row-index keys used everywhere else.
			this.getModel().batchCreateNewEntryRow(ENTRYENTITY, cells.size());
			Map<String, Map<Integer, ContralCell>> entityFromCache = getEntityFromCache();
			Map<Integer, ContralCell> integerContralCellMap = entityFromCache.computeIfAbsent(dimNumber, e -> new HashMap<>(16));
			for (int i = 0; i < cells.size(); i++) {
				ContralCell cell = cells.get(i);
				DynamicObject entity = this.getModel().getEntryRowEntity(ENTRYENTITY, i);
				// The stored target entity id is reloaded as an Entity member-tree object so the
				// grid shows it as basedata.
				entity.set(TARGETENTITY, BusinessDataServiceHelper.loadSingle(cell.getTargetEntity(), SysDimensionEnum.Entity.getMemberTreemodel()));
				List<Member> members = cell.getMembers();
				entity.set(SOURCERANGE, toStringMembers(members));
				List<Member> orgMembers = cell.getOrgMembers();
				if (null != orgMembers && !orgMembers.isEmpty()) {
					entity.set("orgrange", toStringMembers(orgMembers));
				}
				integerContralCellMap.put(i, cell);

			}
			this.cacheEntity(entityFromCache);
		}
		this.getView().updateView();
	}

	@Override
	public Long getModelId() {
		return (Long) this.getView().getFormShowParameter().getCustomParam("model");
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		// Maps an F7 control key to the dimension it selects from; only "accounts" and the target
		// entity column are mapped, and any other key gives null.
		switch (controlKey) {
			case "accounts":
				return SysDimensionEnum.Account.getNumber();
			case TARGETENTITY:
				return SysDimensionEnum.Entity.getNumber();
		}
		return null;
	}

	public String getCurrentDimNumber() {
		// Reads the control dimension chosen on the form; null when none is chosen. This number is
		// the outer key of the cached cell map.
		DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
		if (dimension == null) {
			return null;
		}
		return dimension.getString("number");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();

		switch (key) {
			case "dimension":// 管控维度
				this.addDimensionQfilter(evt);
				break;
			case "accounts":
				this.openAccountF7(evt);
				break;
			case "bussmodel":
				this.addBussmodelQfilter(evt);
				break;
			case TARGETENTITY:
				this.openEntityF7(evt);
				break;
			default:
				break;
		}
	}

	/**
	 * 业务模型查询范围过滤
	 *
	 * @param event
	 */
	private void addBussmodelQfilter(BeforeF7SelectEvent event) {
		ListShowParameter showParameter = event.getFormShowParameter();
		// The field's existing filters are kept, and one more limits the list to business models
		// of the current model.
		List<QFilter> qFilterList = ((BasedataEdit) this.getControl("bussmodel")).getQFilters();
		if (qFilterList == null) {
			qFilterList = new ArrayList<>(16);
		}
		qFilterList.add(new QFilter("model", "=", this.getModelId()));
		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
	}

	/**
	 * 科目搜索范围过滤
	 *
	 * @param evt
	 */
	private void openAccountF7(BeforeF7SelectEvent evt) {
		Long modelId = this.getModelId();
		Long busModelId = this.getBussModelId();
		//校验：必填校验预算、预测报表
		if (CommonUtils.isBgmdModel(this.getModelId()) || ModelUtil.isBGModel(this.getModelId())) {
			if (busModelId == 0L) {
				throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "CentralControlAddVersion3_3", "epm-eb-formplugin"));
			}
		}
		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Account.getNumber()),
				ListSelectedRow.class.getName());
		f7Param.setBusModelId(busModelId);
		Set<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId());
		f7Param.setDatasetIds(datasetIds);
		// Multi-select over the Account dimension, limited to the datasets of the selected
		// business model; roots cannot be picked.
		f7Param.setCanSelectRoot(false);
		NewF7Utils.openF7(evt, f7Param);
	}

	/**
	 * 实体维度的F7搜索范围过滤
	 *
	 * @param evt
	 */
	private void openEntityF7(BeforeF7SelectEvent evt) {
		Long modelId = this.getModelId();
		// The per-row target entity is a single leaf member of the Entity dimension.
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()),
				ListSelectedRow.class.getName());
		f7Param.setBusModelId(this.getBussModelId());
		f7Param.setOnlySelLeaf(true);
		NewF7Utils.openF7(evt, f7Param);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only the first change in the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (key) {
			case "dimension":
				// A new dimension clears the grid, renames the range column, hides or shows the
				// org range, and refills rows cached for that dimension.
				this.dimensionChange((DynamicObject) newValue);
				this.orgRangVisable();
				this.getView().updateView(ENTRYENTITY);
				break;
			case TARGETENTITY:
				this.targetEntityChange((DynamicObject) newValue);
				this.getView().updateView(ENTRYENTITY);
				break;
			case SOURCERANGE:
				// Clearing a range cell by hand passes null, which toMembers turns into an empty
				// list, so the cached cell's list is emptied too.
				if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
					this.dealSelectReturnData(null, SOURCERANGE);
				}
				break;
			case "orgrange":
				if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
					this.dealSelectReturnData(null, "orgrange");
				}
				break;
			case "bussmodel":
				// A different business model invalidates the accounts, the dimension and all grid
				// rows, because all of them are scoped by it.
				this.setValueNull();
				break;
			default:
				break;
		}

	}

	private void setValueNull() {
		this.getModel().setValue("accounts", null);
		this.getModel().setValue("dimension",null);
		this.getModel().deleteEntryData(ENTRYENTITY);
	}

	/**
	 * 管控维度改变的时候，更新 分录
	 *
	 * @param newValue
	 */
	private void dimensionChange(DynamicObject newValue) {
		// Rows are always cleared first, so a null or cache-less dimension leaves an empty grid;
		// cached cells for other dimensions stay in the page cache.
		this.getModel().deleteEntryData(ENTRYENTITY);
		if (newValue == null) {
			return;
		}
		String dimNumber = newValue.getString("number");
		String dimName = newValue.getString("name");
		EntryGrid grid = this.getControl(ENTRYENTITY);
		grid.setColumnProperty(SOURCERANGE, "header",
				new LocaleString(ResManager.loadResFormat("管控范围：%1", "CentralControlAddVersion2_0", "epm-eb-formplugin", dimName)));
		Map<String, Map<Integer, ContralCell>> entityFromCache = this.getEntityFromCache();
		Map<Integer, ContralCell> integerContralCellMap = entityFromCache.get(dimNumber);
		if (MapUtils.isEmpty(integerContralCellMap)) {

			return;
		}
		// Row count is the highest cached index plus one, so gaps become blank rows. Example:
		// cells at 0 and 2 give 3 rows, and row 1 stays empty.
		int max = 0;
		for (Integer integer : integerContralCellMap.keySet()) {
			max = Math.max(integer, max);
		}

		int rowcount = max + 1;
		this.getModel().batchCreateNewEntryRow(ENTRYENTITY, rowcount);
		for (int i = 0; i < rowcount; i++) {
			ContralCell contralCell = integerContralCellMap.get(i);
			if (contralCell != null) {
				DynamicObject entity = this.getModel().getEntryRowEntity(ENTRYENTITY, i);

				Long targetEntity = contralCell.getTargetEntity();
				// A target id of 0 marks a cleared target (see targetEntityChange), so it is not
				// loaded.
				if (targetEntity != null && targetEntity != 0L) {
					entity.set(TARGETENTITY, BusinessDataServiceHelper.loadSingle(targetEntity, SysDimensionEnum.Entity.getMemberTreemodel()));
				}
				entity.set(SOURCERANGE, toStringMembers(contralCell.getMembers()));
				List<Member> orgMembers = contralCell.getOrgMembers();
				if (null != orgMembers && !orgMembers.isEmpty()) {
					entity.set("orgrange", toStringMembers(contralCell.getOrgMembers()));
				}
			}
		}
	}

	/**
	 * 管控目标改变的时候 ，将管控目标保存
	 *
	 * @param newValue
	 */
	private void targetEntityChange(DynamicObject newValue) {
		// Clearing the target stores 0 instead of null, so the cell stays in the cache with its
		// range lists kept.
		long targetId = 0L;
		if (newValue != null) {
			targetId = newValue.getLong("id");
		}
		Map<String, Map<Integer, ContralCell>> entityFromCache = this.getEntityFromCache();
		String dimNumber = getCurrentDimNumber();
		// Cells are keyed by the current dimension number and the current row, so targets for
		// different dimensions never mix.
		Map<Integer, ContralCell> integerContralCellMap = entityFromCache.computeIfAbsent(dimNumber, e -> new HashMap<>(16));
		int currentRow = getCurrentRow();
		ContralCell contralCell = integerContralCellMap.computeIfAbsent(currentRow, e -> new ContralCell());
		contralCell.setTargetEntity(targetId);
		this.cacheEntity(entityFromCache);

	}

	/**
	 * 添加管控维度的过滤条件
	 *
	 * @param evt
	 */
	private void addDimensionQfilter(BeforeF7SelectEvent evt) {
		FormShowParameter formShowParameter = evt.getFormShowParameter();
		ListShowParameter showParameter = (ListShowParameter) formShowParameter;
		ListFilterParameter filterParameter = showParameter.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();

		Long modelId = this.getModelId();
		Long bussmodelId = this.getBussModelId();

		// Lists only this model's dimensions that are either Entity or user-defined. With a
		// business model, they are further limited to that business model's configured control
		// dimensions.
		QFilter qfNumber = new QFilter("model", "=", modelId);
		QFilter qfEntity = new QFilter("number", "=", SysDimensionEnum.Entity.getNumber());
		QFilter qfUserDefined = new QFilter("issysdimension", "=", false);
		qfEntity.or(qfUserDefined);

		if (CommonUtils.hasBusinessModel(modelId)) {
			// The tip does not stop the filter from being built; the id list is then queried with
			// business model id 0.
			if (IDUtils.isEmptyLong(bussmodelId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型", "CentralControlAddVersion2_4", "epm-eb-formplugin"));
			}
			Set<Long> longs = getbussmodelDimension(this.getModelId(), bussmodelId);
			QFilter bussNumber = new QFilter("id", "in", longs);
			qFilters.add(qfNumber.and(qfEntity).and(bussNumber));
		} else {
			qFilters.add(qfNumber.and(qfEntity));
		}
	}

	/**
	 * 业务模型获取管控维度
	 *
	 * @param modelId
	 * @param bussmodelId
	 * @return
	 */
	public Set<Long> getbussmodelDimension(Long modelId, Long bussmodelId) {
		QFBuilder builder = new QFBuilder();
		//管控维度id集合
		Set<Long> dimensionIdSet = new HashSet<>();
		// Each result row is one entry line of the control-dimension setting, so the set collects
		// one dimension id per line and duplicates collapse; models without business models get an
		// empty set.
		if (CommonUtils.hasBusinessModel(modelId)) {
			builder.add(new QFilter("model", "=", modelId));
			builder.add(new QFilter("businessmodel.id", "=", bussmodelId));
			String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
			DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", fields, builder.toArrays());
			for (DynamicObject ctrlDim : ctrlDims) {
				// 添加管控维度
				dimensionIdSet.add(ctrlDim.getLong("entryentity.dimensionid"));

			}
		}
		return dimensionIdSet;

	}

	@Override
	public void click(EventObject evt) {
		// Row deletion is handled in beforeClick, not here, so the cache can be renumbered while
		// the row about to go is still the current row.
		Control source = (Control) evt.getSource();
		switch (source.getKey()) {
			case "btn_save":
				this.saveCentral();
				break;
			case "btn_addrow":
				this.addRow();
				break;
			case SOURCERANGE:
				this.openSourceF7();
				break;
			case "orgrange":
				this.openEntityF7();
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control source = (Control) evt.getSource();
		switch (source.getKey()) {
			case "btn_delrow":
				this.delRow();
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a ContralVO from the form and the cached cells of the chosen dimension. It stops with
	 * a tip when no dimension is chosen or that dimension has no cached cells.
	 */
	private void saveCentral() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		ContralVO contralVO = new ContralVO();
		contralVO.setId(dataEntity.getLong("pkid"));
		contralVO.setNumber(dataEntity.getString("number"));
		contralVO.setDescription(dataEntity.getLocaleString("description"));
		contralVO.setModelId(this.getModelId());
		contralVO.setBussinessModelId(this.getBussModelId());
		DynamicObject dimension = dataEntity.getDynamicObject("dimension");
		if (dimension == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择归口管理范围。", "CentralControlAddVersion2_3", "epm-eb-formplugin"));
			return;
		}
		contralVO.setControlDimension(new Dimension(dimension.getLong("id"), dimension.getString("name"), dimension.getString("number")));
		DynamicObjectCollection accounts = dataEntity.getDynamicObjectCollection("accounts");
		List<Member> lists = new ArrayList<>(accounts.size());
		for (DynamicObject account : accounts) {
			// Each multi-basedata row holds the referenced account object at property index 1, and
			// its id, name and number become the Member.
			DynamicObject dynamicObject = (DynamicObject) account.get(1);
			lists.add(new Member(dynamicObject.getLong("id"), dynamicObject.getString("name"), dynamicObject.getString("number")));
		}
		contralVO.setAccountMembers(lists);
		Map<String, Map<Integer, ContralCell>> entityFromCache = this.getEntityFromCache();
		Map<Integer, ContralCell> cellMap = entityFromCache.get(contralVO.getControlDimension().getNumber());
		if (cellMap == null || cellMap.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("归口管控范围不能为空。", "CentralControlAddVersion2_1", "epm-eb-formplugin"));
			return;
		}

		// Only the cells of the selected dimension are saved; cells cached for other dimensions
		// are dropped. Their order follows the inner HashMap's iteration, not the row index.
		contralVO.setCells(new ArrayList<>(cellMap.values()));
		contralVO.setEnable(dataEntity.getBoolean("enable"));
		// 清理管控检查缓存
		BgControlCache.clearCentralized(this.getModelId());
		try {
			centralizedService.saveContral(contralVO);
			this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CentralControlAddVersion2_2", "epm-eb-formplugin"));
			this.getView().close();
		} catch (KDBizException e) {
			this.getView().showTipNotification(e.getMessage());
		}

	}

	private void addRow() {
		// Rows can only be added after a dimension is chosen, because row contents are cached
		// under that dimension's number.
		String dimNumber = getCurrentDimNumber();
		if (StringUtils.isEmpty(dimNumber)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择归口管理范围。", "CentralControlAddVersion2_3", "epm-eb-formplugin"));
			return;
		}
		this.getModel().createNewEntryRow(ENTRYENTITY);
	}

	private void delRow() {
		// Removes the current row's cell and shifts every later index down by one so cache keys
		// keep matching the grid rows. Example: keys 0,1,2 and row 1 deleted: 1 is removed, 2
		// moves to 1, and 2 is removed, leaving 0,1.
		Map<String, Map<Integer, ContralCell>> entityCache = this.getEntityFromCache();
		Map<Integer, ContralCell> currentMap = entityCache.computeIfAbsent(this.getCurrentDimNumber(), e -> new HashMap<>(16));
		int currentRow = getCurrentRow();
		currentMap.remove(currentRow);
		int maxRow = 0;
		for (Integer integer : currentMap.keySet()) {
			maxRow = Math.max(integer, maxRow);
		}
		if (maxRow > currentRow) {
			for (int i = currentRow + 1; i <= maxRow; i++) {
				ContralCell contralCell = currentMap.get(i);
				if (contralCell != null) {
					currentMap.put(i - 1, contralCell);
				} else {
					// A gap at index i carries down as a gap at i-1, so a stale cell is not left
					// at i-1.
					currentMap.remove(i - 1);
				}
			}
			currentMap.remove(maxRow);
		}
		this.cacheEntity(entityCache);
	}

	private void openSourceF7() {
		CloseCallBack closeCallBack = new CloseCallBack(this, "sourcerangeselect");
		String dimNumber = getCurrentDimNumber();
		if (StringUtils.isEmpty(dimNumber)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择归口管理范围。", "CentralControlAddVersion2_3", "epm-eb-formplugin"));
			return;
		}
		Map<String, Map<Integer, ContralCell>> entityFromCache = this.getEntityFromCache();
		// The current row's existing members are passed as preselected ids, so the picker opens
		// with the current selection.
		Map<Integer, ContralCell> map = entityFromCache.getOrDefault(dimNumber, new HashMap<>(16));
		int currentRow = getCurrentRow();
		ContralCell contralCell = map.get(currentRow);
		Set<Long> ids = new LinkedHashSet<>();
		if (contralCell != null) {
			List<Member> members = contralCell.getMembers();
			if (members != null && !members.isEmpty()) {
				ids = members.stream().map(e -> e.getId()).collect(Collectors.toSet());
			}
		}
		Long modelId = this.getModelId();
		// Members are picked from whichever dimension is the control dimension, scoped by the
		// business model; the result comes back through closedCallBack as "sourcerangeselect".
		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
		f7Param.setSelectIds(ids);
		f7Param.setBusModelId(this.getBussModelId());
		NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
	}

	/**
	 * 打开执行组织范围F7
	 */
	private void openEntityF7() {
		// Opens a multi-select Entity picker for the current row's org range, preselecting its
		// saved org members; the result returns as "entity".
		CloseCallBack closeCallBack = new CloseCallBack(this, "entity");
		Map<String, Map<Integer, ContralCell>> entityFromCache = this.getEntityFromCache();
		Map<Integer, ContralCell> map = entityFromCache.getOrDefault(getCurrentDimNumber(), new HashMap<>(16));
		int currentRow = getCurrentRow();
		ContralCell contralCell = map.get(currentRow);
		Set<Long> ids = new LinkedHashSet<>();
		if (contralCell != null) {
			List<Member> members = contralCell.getOrgMembers();
			if (members != null && !members.isEmpty()) {
				ids = members.stream().map(e -> e.getId()).collect(Collectors.toSet());
			}

		}
		Long modelId = this.getModelId();
		Long busModelId = this.getBussModelId();

		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()),
				ListSelectedRow.class.getName());
		f7Param.setBusModelId(busModelId);
		f7Param.setSelectIds(ids);
		NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// A null return data means the picker was cancelled, and the cached cells stay unchanged.
		switch (event.getActionId()) {
			case "sourcerangeselect":
				ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
				// 如果有selected 调用专门的方法
				if (returnData != null) {
					this.dealSelectReturnData(returnData, SOURCERANGE);
				}
				break;
			case "entity":
				ListSelectedRowCollection returnData2 = (ListSelectedRowCollection) event.getReturnData();
				// 如果有selected 调用专门的方法
				if (returnData2 != null) {
					this.dealSelectReturnData(returnData2, "orgrange");
				}
				break;
			default:
				break;

		}
	}

	private void dealSelectReturnData(ListSelectedRowCollection returnData, String tag) {
		// toMembers never returns null; null or empty input gives an empty list, which clears that
		// range on the current row.
		List<Member> members = toMembers(returnData);
		if (members == null) {
			return;
		}
		Map<String, Map<Integer, ContralCell>> entityCache = this.getEntityFromCache();
		Map<Integer, ContralCell> currentMap = null;
		currentMap = entityCache.computeIfAbsent(this.getCurrentDimNumber(), e -> new HashMap<>(16));
		int currentRow = getCurrentRow();
		// Range results go to the current row's cell under the current dimension, creating the
		// cell if needed. The grid cell then shows the names as text while the members live only
		// in the cache.
		ContralCell contralCell = currentMap.computeIfAbsent(currentRow, e -> new ContralCell());
		if (SOURCERANGE.equals(tag)) {
			contralCell.setMembers(members);
		} else {
			contralCell.setOrgMembers(members);
		}
		this.getModel().setValue(tag, toStringMembers(members), currentRow);

		this.cacheEntity(entityCache);
		this.getView().updateView(ENTRYENTITY);
	}

	private String toStringMembers(List<Member> members) {

		// Joins member names with commas and trims the trailing one; for example A and B give
		// "A,B", and an empty or null list gives "".
		StringBuilder sb = new StringBuilder();
		if (CollectionUtils.isNotEmpty(members)) {
			members.forEach(member -> sb.append(member.getName()).append(","));
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	private List<Member> toMembers(ListSelectedRowCollection returnData) {
		if (returnData == null || returnData.isEmpty()) {
			return Collections.emptyList();
		}
		List<Member> members = new ArrayList<>(16);
		for (ListSelectedRow returnDatum : returnData) {
			Map<String, Object> dataMap = returnDatum.getDataMap();
			// Each picked row's data map must hold "memberid", which is parsed into a Long; name
			// and number go through String.valueOf, so a missing value becomes "null".
			Member member = new Member(Long.valueOf(dataMap.get("memberid").toString()));
			member.setName(String.valueOf(dataMap.get("name")));
			member.setNumber(String.valueOf(dataMap.get("number")));
			members.add(member);
		}

		return members;
	}

	private int getCurrentRow() {
		// Returns -1 when the grid has no rows. Otherwise it returns the clicked row, or the last
		// row when no click was recorded or the recorded index is past the end. Example: stored 5
		// with 3 rows gives 2.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
		int size = entryEntity.size();
		if (size > 0) {
			String row = this.getPageCache().get("orgRow");
			if (row == null || Integer.parseInt(row) > size - 1) {
				row = Integer.toString(size - 1);
			}
			return Integer.parseInt(row);
		}
		return -1;
	}

	private void cacheEntity(Map<String, Map<Integer, ContralCell>> cells) {
		// An empty map clears the cache entry, so getEntityFromCache hands back a new empty map
		// next time.
		if (cells == null || cells.isEmpty()) {
			this.getPageCache().put("controlentity", null);
			return;
		}

		this.getPageCache().put("controlentity", SerializationUtils.serializeToBase64(cells));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Map<Integer, ContralCell>> getEntityFromCache() {
		// Each call deserializes a new copy, so changes to the returned map only last after
		// cacheEntity writes it back.
		String controlentity = this.getPageCache().get("controlentity");
		if (StringUtils.isEmpty(controlentity)) {
			return new HashMap<>(16);
		}

		return (Map<String, Map<Integer, ContralCell>>) SerializationUtils.deSerializeFromBase64(controlentity);
	}

	/**
	 * 判断是否预算模型，控制业务模型的显示
	 */
	private void setDTAndATVisible() {
		// The business model field is shown only when the model's report type matches the BGMD
		// application type index.
		DynamicObject model = ModelUtils.getModel(getModelId());
		String reportType = model.getString("reporttype");
		if (ApplicationTypeEnum.BGMD.getIndex().equals(reportType)) {
			this.getView().setVisible(Boolean.TRUE, "bussmodel");
		} else {
			this.getView().setVisible(Boolean.FALSE, "bussmodel");
		}
	}

	private Long getBussModelId(){
		// Returns 0 when no business model is chosen; callers treat 0 as "not selected".
		Object bussmodel = this.getModel().getValue("bussmodel");
		if (bussmodel != null){
			return ((DynamicObject) bussmodel).getLong("id");
		}
		return 0L;
	}

	public String getBizCtrlRangeKey() {
		return "bussmodel";
	}
}
