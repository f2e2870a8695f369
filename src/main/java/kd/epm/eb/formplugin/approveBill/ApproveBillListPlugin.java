/*
 * Drives the budget approval bill list: it narrows rows by the chosen model and by a "my tasks /
 * all tasks" choice, then fills in computed columns on each fetched page. setFilter turns the
 * userperm choice into creator, current-approver and approved-by-me conditions, and moves "ftlike"
 * quick-search conditions into the page cache. The custom data provider in
 * beforeCreateListDataProvider reads those cached conditions back and filters each page in memory
 * after the next-approver and source-name columns are filled. The model id is shared through the
 * page cache key "modelId", written by filterContainerSearchClick and read by getModelId.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.epm.eb.business.approveBill.ApproveUpdata;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ApproveBillListPlugin extends filterContainerModelListPlugin implements ClickListener, BeforeF7SelectListener, CommonMethod {
	
	private static Log log = LogFactory.getLog(ApproveBillListPlugin.class);
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public boolean isCheckModel(){
		return true;
	}

	@Override
	public Long getModelId() {
		// Resolves the model in three steps: the id cached by the last search, else the model of
		// the row under the cursor, else 0L. 0L makes getBillsByModel return every approval bill.
		String modelCache = getPageCache().get("modelId");
		if(StringUtils.isEmpty(modelCache)){
			//优先选择查询条件上的体系，没有则取当前页面选中行对应的模型
			BillList billlist = (BillList) this.getControl("billlistap");
			ListSelectedRow row =  billlist.getCurrentSelectedRowInfo();
			if(row!=null){
				DynamicObject load = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),BusinessDataServiceHelper.newDynamicObject("eb_approvebill").getDataEntityType());
				return load.getLong("modelid.id");
			}else {
				return  0L;
			}
		}else {
			return Long.valueOf(modelCache);
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// With no model chosen, the "id = 0" condition makes the query return no rows. The
		// setFilterCount flag shows the tip only once until a model is picked, which clears the
		// flag.
		if(e.getMainOrgQFilter() == null){
			QFilter qFilter = new QFilter("id","=",0L);//未选择体系时不返回任何数据
			e.getQFilters().add(qFilter);
			if(StringUtils.isEmpty(getPageCache().get("setFilterCount"))){
				getPageCache().put("setFilterCount","1");
				this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "DecomposeSchemeListPlugin_27", "epm-eb-formplugin", new Object[0]));	
			}
		}else {
			getPageCache().remove("setFilterCount");
		}
		List<QFilter> qFilters = e.getQFilters();
		String userPerm = null;
		// The loop stops right after removing the userperm pseudo-condition, so the for-each
		// iterator never moves on over the changed list. The condition is not a real field filter
		// and is only read here.
		for (QFilter qFilter : qFilters) {
			if("userperm".equals(qFilter.getProperty())){
				userPerm = (String)qFilter.getValue();
				e.getQFilters().remove(qFilter);
				break;
			}
		}
		QFilter mainOrgQFilter = e.getMainOrgQFilter();
		// "2" (all tasks) is kept only when a model is chosen, its id is non-zero and the user
		// manages that model; any other case falls back to "1". For example, choosing "2" with a
		// model the user does not manage still shows only the user's own rows.
		if("2".equals(userPerm)){
			if (mainOrgQFilter!= null) {
				List<Long> modelIds = getSelectedMainOrgIds();
				Long modelId = modelIds.get(0);
				if(modelId == null || modelId == 0L){
					userPerm = "1";
				}else {
					boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
					if(!modelManage){
						userPerm = "1";
					}
				}
			}else {
				userPerm = "1";
			}
		}
		// "1" keeps a bill if the user created it, is an approver on its current workflow node, or
		// has approved it before. The three conditions are joined with OR. Either extra part is
		// skipped when its lookup finds no bills.
		if("1".equals(userPerm)){
			QFilter filter = new QFilter("createrid.id","=",getUserId());
			QFilter qf1 = getCurUserQf();
			if(qf1!=null)
				filter.or(qf1);
			List<Long> approvedBills = getCurUserApprovedBill();
			if(approvedBills!=null && approvedBills.size()>0)
				filter.or(new QFilter("id","in",approvedBills));
			e.getQFilters().add(filter);
		}

		//将ftlike快速过滤条件移出，取数后在内存中过滤
		List<QFilter> qFiltersOld = e.getQFilters();
		// Conditions using the "ftlike" compare are pulled out of the database query and kept in
		// the page cache. filterDataByFastQFilter matches them in memory against each fetched
		// page. This matters for source.name, which only exists as the computed sourcename value.
		Iterator<QFilter> iterator = qFiltersOld.iterator();
		List<QFilter> fastQFilter = new ArrayList<>(qFiltersOld.size());
		while(iterator.hasNext()){
			QFilter next = iterator.next();
			String cp = next.getCP();
			if("ftlike".equals(cp)){
				fastQFilter.add(next);
				iterator.remove();
			}
		}
		e.setQFilters(qFiltersOld);
		getPageCache().put("fastQFilter", SerializationUtils.serializeToBase64(fastQFilter));

	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// These toolbar actions work on the selected rows, so an empty selection is stopped here
		// with a business error before the base handler runs.
		if(Arrays.asList(new String[]{"btn_delete", "btn_submit", "btn_cancel", "btn_viewflow", "btn_unaudit"}).
				contains(evt.getItemKey())){
			final BillList billlist = (BillList) this.getControl("billlistap");
			final ListSelectedRowCollection listSelectedRows =billlist.getSelectedRows();
			if(CollectionUtils.isEmpty(listSelectedRows)){
				throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "ApproveBillListPlugin_13", "epm-eb-formplugin", new Object[0]));
			}
			checkApproveBillStatus(listSelectedRows);
		}
		super.beforeItemClick(evt);
	}

	private void checkApproveBillStatus(ListSelectedRowCollection selectedRows){
		if(selectedRows != null && selectedRows.size() != 0){
			return;
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Wraps the standard provider so that each page is post-processed after it is fetched.
		// setSourceName must run before filterDataByFastQFilter, because source.name matching
		// reads the sourcename value it sets.
		args.setListDataProvider(new ListDataProvider(){   
            @Override   
            public DynamicObjectCollection getData(int startRow, int pageSize){  
            	long t1 = System.currentTimeMillis();
				DynamicObjectCollection collection = super.getData(startRow, pageSize);
				List<String> pkId = new ArrayList<>(16);
				collection.forEach(v -> pkId.add(String.valueOf(v.getPkValue())));
				if(pkId.size() > 0){
					// A failure while reading workflow state is only logged, so the page still
					// loads without the next-approver column.
					try {
						setNextAuditor(collection, pkId);
					}catch (Exception e) {
						log.info("ErWorkFlowFlexListForOtherPlugin >>>>> 设置审批人时出现异常");
					}
					setSourceName(collection);
					// Rows are dropped after paging, so a page can hold fewer than pageSize rows.
					filterDataByFastQFilter(collection);
				}
				long t2 = System.currentTimeMillis();
				log.info("审核人数据加载B 用时： " + (t2 - t1) + "ms");
				return collection;   
            }
        });
	}

	private void filterDataByFastQFilter(DynamicObjectCollection collection) {
		String fastQFilterStr = getPageCache().get("fastQFilter");
		if(StringUtils.isNotEmpty( fastQFilterStr)){
			// Each cached value has the form "fields#text". For example, "billno,source.name#AB"
			// keeps a row whose bill number or source name contains "AB".
			List<QFilter> fastQFilterList = (List<QFilter>) SerializationUtils.deSerializeFromBase64( fastQFilterStr);
			if(CollectionUtils.isNotEmpty(fastQFilterList)){
				Iterator<DynamicObject> iterator = collection.iterator();
				while (iterator.hasNext()){
					// A row is removed unless some key of some condition matches. Once needRemove
					// is false, later conditions cannot set it back to true.
					boolean needRemove = true;
					DynamicObject dynamicObject = iterator.next();
					for(QFilter qFilter:fastQFilterList){
						Object value = qFilter.getValue();
						String keyAndValue = (String) value;
						//值的格式为 字段1,字段2#查询值
						String[] keyandValueArray = keyAndValue.split("#");
						// A value that does not split into exactly two parts ends the scan of
						// conditions for this row and leaves needRemove as it stood.
						if(keyandValueArray.length != 2){
							break;
						}
						String keyStr = keyandValueArray[0];
						String queryValue = keyandValueArray[1];
						String[] keys = keyStr.split(",");
						String tem = "";
						for(String key:keys){
							if("billno".equals(key)){
								tem = dynamicObject.getString("billno");
								if(tem.contains(queryValue)){
									needRemove = false;
									break;
								}
							}
							if("entryentity.tempid.name".equals(key)){
								// Matches only the template name of whatever getDynamicObject
								// returns for "entryentity.tempid" on the row.
								tem = dynamicObject.getDynamicObject("entryentity.tempid").getString("name");
								if(tem.contains(queryValue)){
									needRemove = false;
									break;
								}
							}
							if("source.name".equals(key)){
								tem = dynamicObject.getString("sourcename");
								if(tem.contains(queryValue)){
									needRemove = false;
									break;
								}
							}
						}
					}
					if(needRemove){
						iterator.remove();
					}
				}

			}
		}
	}
	/**
	 * Fills the handlertext column from the workflow lookup. Rows in status "A" keep their stored
	 * text. A missing column raises an error that is caught and logged for each row.
	 */
	private void setNextAuditor(DynamicObjectCollection collection, List<String> pkId) {
		Map<String, String> auditorsNameMap = getNextAuditor(pkId);
		for (DynamicObject doc : collection) {
			String pkIdTemp = String.valueOf(doc.getPkValue());
			try {
				String handlerText = auditorsNameMap.get(pkIdTemp);
				if(handlerText!=null && !"A".equals(doc.getString("billstatus")))
					doc.set("handlertext",handlerText);
			}catch (Exception e) {
				log.info("下一步审批人字段在列表中不存在");
			}
		}
	}

	/**
	 * 返回 nodeMap : key: pkId;   value: 下一步节点审批人名称
	 * @param pkIds
	 * @return
	 */
	private Map<String, String> getNextAuditor(List<String> pkIds) {
		// A bill can have several in-process entries. Each one with status "1" overwrites the map
		// value, so the last one in the returned list wins. The value is the node name, followed
		// by " / participant" when a participant name is present.
		Map<String, String> nodeMap = new HashMap<>(); //返回的map
		String[] ids = new String[pkIds.size()];
		pkIds.toArray(ids);
		Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
		for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
			String pkid = entry.getKey();
			List<BizProcessStatus> node = entry.getValue();
			node.forEach(e->{
				if(e.getProcessStatus().equals("1")){
					String nodeStr = e.getCurrentNodeName();
					String auditor = e.getParticipantName();
					if(auditor!=null && !"".equals(auditor.trim()))
						nodeStr += " / " + auditor;
					nodeMap.put(pkid,nodeStr);
				}
			});
		}
		return nodeMap;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
	}

	@Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
		List<Long> selectMainOrgIds = args.getSearchClickEvent().getSelectMainOrgIds();
		// The first selected model is cached for getModelId and for the userperm options in
		// filterContainerInit. It is cached as null when nothing is selected.
		this.getPageCache().put("modelId",selectMainOrgIds.size() > 0 ?  selectMainOrgIds.get(0).toString():null);
		//切换模型后保存用户选择的模型
		if (selectMainOrgIds.size() == 1) {//只选择了一个体系才保存
			UserSelectUtil.saveUserSelectWhenModelChange(getView(), selectMainOrgIds.get(0));
		}
    }

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		//应该获取的是右上角的体系过滤FilterColumn
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		// The "modelid.name" column is the model filter and the "userperm" column is the
		// task-scope combo. Without the userperm column there is nothing to configure.
		List<FilterColumn> filterCol = commonFilterColumns.stream().filter(e->e.getFieldName().equals("modelid.name")).collect(Collectors.toList());
		List<FilterColumn> userPermfcol = commonFilterColumns.stream().filter(e->e.getFieldName().equals("userperm")).collect(Collectors.toList());
		if (filterCol==null || userPermfcol == null || userPermfcol.isEmpty()) {
			return;
		}
		CommonFilterColumn userPermfc = (CommonFilterColumn) userPermfcol.get(0);
		CommonFilterColumn cfc = (CommonFilterColumn) filterCol.get(0);
		//选择模型体系作为列表默认体系
		ControlFilters filters = cfc.getContext().getControlFilters();
		//进行审核任务列表的数据筛选(我的审核任务:审核完的或者审核中的   所有审核任务:所有审核单据)
		List<ComboItem> comboItems = new ArrayList<>(16);
		comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("我的审核任务", "ApproveBillListPlugin_10", "epm-eb-formplugin", new Object[0])),"1"));
		// "All tasks" is offered only when a model is known, either from the control's preset
		// "modelid.id" filter or from the cached model id, and the user manages that model.
		if(filters!=null && (filters.getFilter("modelid.id") != null && filters.getFilter("modelid.id").size()>0) || StringUtils.isNotEmpty(this.getPageCache().get("modelId"))){
			String selectModelFilterId="";
			if( filters!=null && (filters.getFilter("modelid.id") != null && filters.getFilter("modelid.id").size()>0)){
				selectModelFilterId = filters.getFilter("modelid.id").get(0).toString();
			}else {
				selectModelFilterId = this.getPageCache().get("modelId");
			}
			if(!"".equals(selectModelFilterId)){
				boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(Long.parseLong(selectModelFilterId));
				if(modelManage)
					comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有审核任务", "ApproveBillListPlugin_11", "epm-eb-formplugin", new Object[0])),"2"));
			}
		}
		userPermfc.setComboItems(comboItems);
		//只有一个选项时将其设为默认值
		if(comboItems.size() == 1){
			userPermfc.setDefaultValue(comboItems.get(0).getValue());
		}
		// The model default comes from the user's saved selection. A null or zero result leaves
		// the column's default unchanged.
		Long model = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model",false);
		if (model !=null && model != 0L) {
			cfc.setDefaultValue(String.valueOf(model));
		}
	}


	private List<String> getBillsByModel(Long modelId) {
		List<String> list = new ArrayList<>(16);
		// A null model id yields an empty list. A zero id queries every approval bill with no
		// model condition.
		if(modelId == null){
			return list;
		}
		DynamicObjectCollection bills;
		if(modelId == 0L){
			bills = QueryServiceHelper.query("eb_approvebill",
					"id", null);
		}else {
			bills = QueryServiceHelper.query("eb_approvebill",
					"id", new QFilter[]{new QFilter("modelid","=",modelId)});
		}
		if (bills!=null && bills.size()>0) {
			for (DynamicObject bill : bills) {
				list.add(bill.getString("id"));
			}
		}
		return list;
	}
	/**
	 * 当前节点审核人可见的单据
	 * @return
	 */
	private QFilter getCurUserQf(){
		Long modelId = getModelId();
		List<String> billIds = getBillsByModel(modelId);
		if(billIds==null || billIds.size()==0)return null;	//若为空，返回空
		Long userId = getUserId();
		Map<String , List<Long>> keyMap = WorkflowServiceHelper.getApproversMapByBusinessKeys(billIds.toArray(new String[billIds.size()]));
		if (keyMap ==null || keyMap.size() == 0) return null;
		// For each bill with workflow approvers, the bill id is kept if the current user is among
		// them. The set is cleared for every entry and only used for the contains check.
		List<Long> auditList = Lists.newArrayListWithExpectedSize(keyMap.size());
		Set<Long> userIdsMap = Sets.newLinkedHashSet();
		Iterator<Map.Entry<String, List<Long>>> keyEntryIt = keyMap.entrySet().iterator();
		while(keyEntryIt.hasNext()) {
			Map.Entry<String, List<Long>> entry = keyEntryIt.next();
			userIdsMap.clear();
			userIdsMap.addAll(entry.getValue());
			if (!userIdsMap.contains(userId)) {
				continue;
			}
			auditList.add(IDUtils.toLong(entry.getKey()));
		}
		// The filter can be "id in" an empty list when the user approves none of the bills.
		// Callers OR it into the creator condition.
		return new QFilter("id","in",auditList);
	}
	/**
	 * 当前用户审批通过的单据
	 * @return
	 */
	private List<Long> getCurUserApprovedBill(){
		Long modelId = getModelId();
		List<String> billIds = getBillsByModel(modelId);
		if(billIds==null || billIds.size()==0)return null;	//若为空，返回空
		List<Long> list = new ArrayList<>(16);
		Long curUserId = UserUtils.getUserId();
		// Reads workflow history comments that record an "approve" decision by the current user on
		// this model's bills. The business key is the bill id.
		QFilter qf1 = new QFilter("decisiontype","=","approve");
		QFilter qf2 = new QFilter("businesskey","in",billIds);
		QFilter qf3 = new QFilter("userid","in",curUserId);
		DynamicObjectCollection querys = QueryServiceHelper.query("wf_hicomment", "businesskey", new QFilter[] {qf1,qf2,qf3});
		if (querys!=null && querys.size()>0) {
			for (DynamicObject query : querys) {
				list.add(query.getLong("businesskey"));
			}
		}
		return list;
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		if (args.getFieldName().equals("modelid.id")||args.getFieldName().equals("modelid.name")) {
			// Fills the inherited modelIdSet with the models the user has permission on and limits
			// the model selector to them.
			if(modelIdSet == null || modelIdSet.size() == 0){
				DynamicObject[] modelList = queryHasPremModel();
				modelIdSet = getPermModelIdSet(modelList);
				args.getQfilters().add(new QFilter("id", "in", modelIdSet));
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate op = (FormOperate)args.getSource();
		String operation = op.getType();
		// Refreshes the list after a submit done from the list, so status and approver columns
		// reflect the new workflow state.
		if ("submit".equals(operation)) {
			BillList billList = (BillList) this.getControl("billlistap");
			billList.refresh();
		}
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		// Registers the "submit" callback, so closedCallBack can react when a bill form opened
		// from the list is closed.
		e.getParameter().setCloseCallBack(new CloseCallBack(this, "submit"));
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case "submit":
			// The bill form reports success by returning the text "success". Any other return
			// value leaves the list as it is.
			if(StringUtils.equals("success",String.valueOf(closedCallBackEvent.getReturnData()))){
				//提交成功
				this.getView().showSuccessNotification( ResManager.loadKDString("提交成功","BgApplySplitBillPlugin_6", "epm-eb-formplugin", new Object[0]));
				//刷新列表
				this.getBillListControl().refresh();
			}
			break;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Item clicks are registered on the "_toolbar_" container, which routes the "updata"
		// button to itemClick.
		this.addItemClickListeners(new String[]{"_toolbar_"});
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if(StringUtils.equals(itemKey, "updata")){
			// Runs the data upgrade and reports only its boolean result. False covers both "no old
			// data" and a failure that was logged.
			boolean updata = ApproveUpdata.getInstance().updata();
			if(updata)
				getView().showSuccessNotification( ResManager.loadKDString("升级成功","ApproveBillListPlugin_14", "epm-eb-formplugin", new Object[0]));
			else
				getView().showTipNotification(ResManager.loadKDString("升级失败,无旧数据或查看日志","ApproveBillListPlugin_15", "epm-eb-formplugin", new Object[0]));
		}
	}


	private void setSourceName(DynamicObjectCollection collection){
		for (DynamicObject dynamicObject : collection) {
			Object source_id = dynamicObject.get("source_id");
			QFilter qFilter = new QFilter("id", "=", source_id);
			// Each row's source id is looked up first as a report scheme and then as a task list.
			// The name of the first match becomes sourcename. This costs up to two queries for
			// each row on the page.
			DynamicObject[] source = BusinessDataServiceHelper.load("eb_rptscheme", "name", qFilter.toArray());
			if(source == null || source.length == 0){
				source = BusinessDataServiceHelper.load("eb_tasklist", "name", qFilter.toArray());
			}
			if(source != null && source.length > 0){
				dynamicObject.set("sourcename", source[0].getString("name"));
			}
		}
	}
	
}
