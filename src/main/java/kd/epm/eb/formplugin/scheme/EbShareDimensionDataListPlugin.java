/*
 * List plugin for shared dimension data records, scoped to one model that the user picks in the
 * "model" field. The chosen model is restored when the list is created and remembered whenever it
 * changes. It filters the listed rows through setFilter and restricts the model picker to the
 * models that ModelUtil allows. Adding a new record is blocked until a model is chosen, and the
 * model id is then passed to the new form. The enable and disable buttons load the selected rows,
 * flip their status and save them.
 */
package kd.epm.eb.formplugin.scheme;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 共享维度数据列表插件
 *
 */
public class EbShareDimensionDataListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 模型
		BasedataEdit modelEdit = (BasedataEdit) this.getControl("model");
		// Registering here is what routes the model field's picker opening into beforeF7Select
		// below.
		modelEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The remembered model is applied only when the helper returns an id that passes
		// IDUtils.isNotNull, so the field can stay empty.
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
		if (IDUtils.isNotNull(modelId)) {
			this.getModel().setValue("model", modelId);
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		if (key.equals("model")) {
			ListShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			// The list from getQFilters is changed in place, so adding the model filters narrows
			// the options the picker shows.
			List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
			qFilters.addAll(ModelUtil.getModelFilter(getView()));
			// 标准控件重复选中
			NewF7Utils.dealSelectRows(parameter, beforeF7SelectEvent);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// With no model chosen, getModelId returns 0, so the list filters on model = 0.
		QFilter qModelAndBuilder = new QFilter("model", "=", this.getModelId());
		e.addCustomQFilter(qModelAndBuilder);// 添加自定义过滤条件
	}
	
	/**
	 * 获取模型ID
	 */
	@Override
	public Long getModelId() {
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		// 0 marks that no model is selected, and beforeShowBill relies on this to block adding.
		Long modelId = 0L;
		if (model != null) {
			modelId = model.getLong("id");
		}
		return modelId;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if (key.equals("model")) {
			Object obj = getModel().getValue("model");
			if (obj instanceof DynamicObject) {
				Long modelId = ((DynamicObject) obj).getLong("id");
				// The selection is saved only when the field holds an object, but the list below
				// is refreshed even when the field was cleared.
				UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
			}
			BillList billList = this.getControl("billlistap");
			billList.refresh();
		}
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter showParameter = e.getParameter();
		// Only new records need a model; opening existing records skips this check.
		if (showParameter.getStatus().equals(OperationStatus.ADDNEW)) {
			long modelId = this.getModelId();
			if (modelId == 0) {
				getView().showTipNotification(ResManager.loadKDString("请先选择体系", "EbShareDimensionDataListPlugin_0", "epm-eb-formplugin", new Object[] {}));
				e.setCancel(true);
			} else {
				// The model id goes to the new form as a string custom parameter named "model".
				showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
			}
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "btnenable":
			itemClick_enable();
			break;
		case "btndisable":
			itemClick_disable();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 启用
	 */
	public void itemClick_enable() {
		// queryData returns null when no row is selected, after showing a tip, or when the list
		// control is missing; enableAndDisable then returns at once.
		DynamicObject[] shareDims = this.queryData(true);
		this.enableAndDisable(shareDims, true);
	}
	
	/**
	 * 禁用
	 */
	public void itemClick_disable() {
		DynamicObject[] shareDims = this.queryData(false);
		this.enableAndDisable(shareDims, false);
	}
	
	/**
	 * 查询选中的记录
	 * 
	 * @param isEnable
	 */
	private DynamicObject[] queryData(boolean isEnable) {
		DynamicObject[] objs = null;
		BillList list = this.getControl("billlistap");
		if (null != list) {
			ListSelectedRowCollection rows = list.getSelectedRows();
			if (!rows.isEmpty()) {
				QFBuilder builder = new QFBuilder();
				builder.add("id", "in", rows.getPrimaryKeyValues());
				// Only id and status are loaded, which is all the status change and update need.
				objs = BusinessDataServiceHelper.load("eb_sharedimensiondata", "id, status", builder.toArray());
			} else {
				if (isEnable) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择启用的记录。", "EbShareDimensionDataListPlugin_3", "epm-eb-formplugin", new Object[] {}));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请选择禁用的记录。", "EbShareDimensionDataListPlugin_31", "epm-eb-formplugin", new Object[] {}));
				}
			}
		}
		return objs;
	}
	
	/**
	 * 启用与禁用
	 * 
	 * @param shareDims
	 * @param isEnable
	 */
	private void enableAndDisable(DynamicObject[] shareDims, boolean isEnable) {
		if (shareDims == null || shareDims.length == 0) {
			return;
		}
		// If any record is already in the target state, the tip is shown and nothing is saved. For
		// example, if three rows are selected and the second is already enabled, the first row's
		// status is set in memory, the loop returns at the second row, and update is never
		// reached.
		for (DynamicObject obj : shareDims) {
			boolean status = obj.getBoolean("status");
			if (isEnable) {
				if (status) {
					getView().showTipNotification(ResManager.loadKDString("存在已经启用的数据记录，不能再启用。", "EbShareDimensionDataListPlugin_1", "epm-eb-formplugin", new Object[] {}));
					return;
				}
			} else {
				if (!status) {
					getView().showTipNotification(ResManager.loadKDString("存在已经禁用的数据记录，不能再禁用。", "EbShareDimensionDataListPlugin_2", "epm-eb-formplugin", new Object[] {}));
					return;
				}
			}
			obj.set("status", isEnable);
		}
		// The save happens only after every record has passed the check above.
		SaveServiceHelper.update(shareDims);
		BillList list = (BillList) getControl("billlistap");
		if (null != list) {
			// The list is reloaded so that it shows the saved statuses.
			list.refreshData();
		}
	}
	
}
