/*
 * Base for actions driven by a custom-control event. It keeps the plugin and the event arguments,
 * and its getters hand subclasses the plugin's view, data model, page cache, custom control and
 * ids.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

public class RuleJsAction {

	private RuleManagePlugin3 plugin;
	/**
	 * Holds the JSON string the control sent with the event.
	 */
	protected CustomEventArgs args;

	public RuleJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
		this.plugin = plugin;
		this.args = args;
	}

	
	public RuleManagePlugin3 getPlugin() {
		return plugin;
	}

	
	/**
	 * 获取pageClient端传递到服务端的数据 eventArgs自定义json 转 ModelPojo对象
	 * 
	 * @return ModelPojo
	 */
	protected ModelPojo getModelPojo() {
		// Each call parses the event JSON again and returns a new ModelPojo, so callers read it
		// once and keep that instance while they change it.
		String eventArgsString = this.args.getEventArgs();
		return JsonUtils.readValue(eventArgsString, ModelPojo.class);
	}

	protected CustomControl getCustomControl() {
		return this.plugin.getCustomControl();
	}
	
	/**
	 * The flag goes to the plugin unchanged; the actions in this package pass false.
	 */
	protected String getCurentDimNumberId(boolean dimIdOrNumberBoolean) {
		return this.plugin.getCurentDimNumberId(dimIdOrNumberBoolean);
	}
	
	protected Long getBizCtrlRangeId() {
		return this.plugin.getBizCtrlRangeId();
	}
	
	protected Long getModelId() {
		return this.plugin.getModelId();
	}
	
	protected IDataModel getModel() {
		return this.getView().getModel();
	}

	protected IFormView getView() {
		return this.plugin.getView();
	}

	protected IModelCacheHelper getIModelCacheHelper() {
		return this.plugin.getIModelCacheHelper();
	}
	
	protected IPageCache getPageCache() {
		return this.plugin.getPageCache();
	}
}
