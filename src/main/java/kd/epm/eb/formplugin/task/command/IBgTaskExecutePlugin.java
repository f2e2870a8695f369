package kd.epm.eb.formplugin.task.command;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 *
 * 任务执行插件需要实现的接口
 *
 */

public interface IBgTaskExecutePlugin extends IFormPlugin, ItemClickListener {

	/**
	 ***************************************************************************
	 * description: 获取当前视图
	 **************************************************************************
	 * @return IFormView
	 */
	IFormView getView();
	
	
	/**
	 ***************************************************************************
	 * description: 刷新
	 **************************************************************************
	 * 
	 */
	void clickRefresh();
	
	
	/**
	 ***************************************************************************
	 * description: 获取模型ID
	 **************************************************************************
	 * @return Long
	 */
	Long getModelId();
	
	
	/**
	 ***************************************************************************
	 * description: 工作流状态变更处理
	 **************************************************************************
	 * 
	 */
	void workFlowStatusChanged();
	
	
	/**
	 ***************************************************************************
	 * description: 触发当前树节点点击
	 **************************************************************************
	 *
	 */
	void fireCurrTreeNodeClick();
	
	
	/**
	 ***************************************************************************
	 * description: 设置组织过滤条件
	 **************************************************************************
	 * @return QFilter
	 */
	QFilter setEntityFilter();
	
	/**
	 ***************************************************************************
	 * description: 获取 AbstractReportPlugin
	 **************************************************************************
	 * @return AbstractReportPlugin
	 */
	AbstractReportPlugin getReportProcessPlugin();
	
	
	/**
	 ***************************************************************************
	 * description: 初始化报表插件
	 **************************************************************************
	 * @param profileKey 标识
	 */
	void initReportPlugin(String profileKey);
	
	/**
	 ***************************************************************************
	 * description: 按当前用户设置过滤条件
	 **************************************************************************
	 * @param filterBuilder QFBuilder
	 */
	void filterCurrentUser(QFBuilder filterBuilder);


	/**
	 ***************************************************************************
	 * description: whether showLeft or not
	 **************************************************************************
	 * @param show boolean
	 */
	void switchShowLeftPanel(boolean show);
}
