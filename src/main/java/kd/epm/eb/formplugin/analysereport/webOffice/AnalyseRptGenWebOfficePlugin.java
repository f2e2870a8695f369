/*
 * Runs the report-generation form, which edits a report in an embedded Word control and drives it
 * from a toolbar and a dimension panel. The report context (template, number, name, file id) is
 * built from the form's custom parameters on first use and kept Base64-serialized in the page
 * cache under "rptWebOfficeCache". Binding shows the dimension controls, fills their values from
 * cached or passed JSON, loads share users, then opens the document and applies the read-only and
 * disabled-template states. Generating and saving both fetch the document's bookmarks:
 * "replaceVar" fills variables and then saves, while "saveRpt" is passed to the base class.
 * Publishing picks share users through an F7, then updates user relations and report status in one
 * transaction.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.formplugin.analysereport.entity.AnalyseReportTemplate;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService;
import kd.epm.eb.spread.utils.AttachmentHelper;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description 生成报告界面
 */
public class AnalyseRptGenWebOfficePlugin extends AnalyseTmpWebOfficeBase implements BeforeF7SelectListener {

	/**
	 * Page-cache key holding Base64-serialized attachment rows; SaveRptAttachFile only reads it
	 * and does nothing when it is absent.
	 */
	private static final String CACHE_ATTACH_POPUP = "attachPopupCache";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin for every dimension control key, so beforeF7Select can open a
		// member picker for each dimension.
		this.addF7SelectListener(this, AnalyseDimShowForDimBaseCtrl.ALL_DIM_KEYS.toArray(new String[0]));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Only warns here; setTempUnenable disables the editing buttons for the same condition
		// after binding.
		if(!this.getTemplateData().getRptTemp().isEnable()){
			this.getView().showTipNotification(ResManager.loadKDString("当前报告的模板已被禁用，您将不能对该报告进行修改。", "AnalyseRptGenWebOfficePlugin_6",
					"epm-eb-formplugin", new Object[0]));
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		// setDimCtrlVisible writes the "modelid" and "showdim" page-cache entries before the
		// dimension values and share users are loaded.
		super.beforeBindData(e);
		//设置维度控件可见
		this.setDimCtrlVisible();
		//加载维度
		this.loadDimValues();
		//加载共享人
		this.loadShareUsers();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 打开word文档
		this.openWebOfficeFile();
		// These run after the document is opened, so the read-only and disabled states apply to an
		// already loaded form.
		this.setReadOnly();
		this.setTempUnenable();
	}

	@Override
	protected Long getOpenFileId() {
		AnalyseRptEntity rptTemp = getTemplateData();
		if (rptTemp == null) {
			return null;
		}
		// 新增打开打开模板
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// A new report has only a freshly generated file id, so the template's file is opened
		// instead; the "isnew" parameter must be present, because unboxing a missing value throws.
		if ((Boolean) customParams.get("isnew")) {
			return rptTemp.getRptTemp().getId();
		}
		return rptTemp.getFileId();
	}

	@Override
	protected String getCaption() {
		AnalyseRptEntity rptTemp = getTemplateData();
		if (rptTemp == null) {
			return null;
		}
		return rptTemp.getRptName();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// btn_gen sets the "oprationtype" flag to "genrpt" before requesting bookmarks, and
		// btn_save removes it, so later save steps can tell the two paths apart.
		switch (key) {
		case "btn_gen":
			this.getPageCache().put("oprationtype", "genrpt");
			this.replaceVar();
			break;
		case "btn_save":
			this.getPageCache().remove("oprationtype");
			this.prepareSave();
			break;
		case "btn_note":
			this.showMsgForm();
			break;
		case "btn_refresh":
			this.loadDimValues();
			break;
		case "btn_push":
			this.publish();
			break;
		case "btn_attache":
			this.attachePopup(key);
			break;
		case "btn_baseinfo":
			this.setBaseInfo(key);
			break;
		default:
			break;
		}
	}

	/**
	 * 描述： 打开消息提醒界面
	 *
	 */
	private void showMsgForm() {
		// Reminders are allowed only once the report record exists and its status is true, which
		// publishRpt sets.
		DynamicObject rpt = QueryServiceHelper.queryOne("eb_analysereport", "status",
				new QFilter[] { new QFilter("id", "=", getTemplateData().getFileId()) });
		if (rpt == null || !rpt.getBoolean("status")) {
			this.getView().showTipNotification(ResManager.loadKDString("请先发布报告。", "AnalyseRptGenWebOfficePlugin_5",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		Object shareusers = this.getModel().getValue("shareusers");
		String executorid = "";
		if (shareusers != null) {
			// Collects distinct share-user ids into a set; with no users, executorid stays an
			// empty string rather than a serialized empty set.
			Set<String> collect = ((DynamicObjectCollection) shareusers).stream().map(m -> m.getString("fbasedataid.id")).collect(Collectors.toSet());
			if (collect.size() > 0) {
				executorid = SerializationUtils.serializeToBase64(collect);
			}
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("executorid", executorid);
		formShowParameter.setCustomParam("showaddnew", "1");
		formShowParameter.setShowTitle(true);
		formShowParameter.setFormId("eb_taskmessageremin");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

	private void replaceVar() {
		// Generation is refused while any visible dimension has no value, because variables are
		// filled from those values.
		if (!new AnalyseDimShowForDimBaseCtrl().checkDimHasValue(this.getModel(),this)) {
			this.getView().showTipNotification(ResManager.loadKDString("存在没有设置值的维度，不能生成报告。", "AnalyseRptGenWebOfficePlugin_3",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		WebOffice webOffice = this.getControl("webofficeap");
		// 获取所有书签并处理变量赋值
		webOffice.getAllBookmarks("replaceVar");
	}

	private void loadDimValues() {
		String dimJson = this.getJson();
		if (StringUtils.isEmpty(dimJson)) {
			return;
		}
		// The JSON maps each dimension key to its selected value.
		Map<String, String> dimValues = (Map<String, String>) SerializationUtils.fromJsonString(dimJson, Map.class);
		new AnalyseDimShowForDimBaseCtrl().loadDimValues(this,this.getModel(), dimValues);
	}

	private String getJson() {
		// The page-cache "json" written by getSaveData takes priority over the "json" opening
		// parameter, so a refresh shows the values last saved; null when neither exists.
		String dimJson = this.getPageCache().get("json");
		if (dimJson == null) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			if (customParams.get("json") == null) {
				return null;
			}
			dimJson = customParams.get("json").toString();
		}
		return dimJson;
	}

	private void prepareSave() {
		if (!new AnalyseDimShowForDimBaseCtrl().checkDimHasValue(this.getModel(),this)) {
			this.getView().showTipNotification(ResManager.loadKDString("存在没有设置值的维度，不能保存。", "AnalyseRptGenWebOfficePlugin_1",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		AnalyseRptEntity rptTemp = this.getTemplateData();
		this.save(rptTemp);
	}

	@Override
	protected String getFileName(AnalyseRptEntity rptTemp) {
		// For example, number "R001" and name "Sales" give "R001(Sales)_RPT.docx".
		return StringUtils.join(new String[] { rptTemp.getRptNumber(), "(", rptTemp.getRptName(), ")", "_RPT", ".docx" });
	}

	@Override
	protected List<Collection<DynamicObject>> getSaveData(WebOfficeBookmarkEvent webOfficeEvent,
			AnalyseRptEntity rptTemp) {
		// Only the "saveRpt" bookmark request yields data; any other id returns null.
		if (!Objects.equals("saveRpt", webOfficeEvent.getId())) {
			return null;
		}
		List<Collection<DynamicObject>> needSaveRpts = new ArrayList(16);
		String dimJson = this.getDimJson();
		// Caches the dimension JSON being saved, so later getJson calls and btn_refresh reload
		// these values.
		this.getPageCache().put("json", dimJson);
		needSaveRpts.add(AnalyseRptGenUtil.getInstance().getSaveDataTmpBase(rptTemp, dimJson));
		return needSaveRpts;
	}

	private String getDimJson() {
		return new AnalyseDimShowForDimBaseCtrl().getDimJson(this,this.getModel());
	}

	private void setDimCtrlVisible() {
		AnalyseRptEntity rptTemp = this.getTemplateData();
		if (rptTemp == null) {
			return;
		}
		String dimJson = this.getJson();
		// Defaults to the dimensions used by the template's variables; if dimension JSON exists,
		// its keys replace that set.
		Set<String> showDims = AnalyseRptGenUtil.getInstance().getVarDims(rptTemp,this);
		if (!StringUtils.isEmpty(dimJson)) {
			showDims = this.getShowDimsFromJson(dimJson);
		}
		// The shared dimension-control helper reads the model id and the visible dimension list
		// from these page-cache entries.
		this.getPageCache().put("modelid", rptTemp.getRptTemp().getModelid().toString());
		this.getPageCache().put("showdim", SerializationUtils.toJsonString(showDims));
		new AnalyseDimShowForDimBaseCtrl().setDimCtrlVisible(this);
	}

	private Set<String> getShowDimsFromJson(String dimJson) {
		if (StringUtils.isEmpty(dimJson)) {
			return null;
		}
		Map<String, String> dimValues = (Map<String, String>) SerializationUtils.fromJsonString(dimJson, Map.class);
		return dimValues.keySet();
	}

	/**
	 * For the share-users field, it only attaches a "btn_push" close callback, so the selection
	 * flows to publishRpt. For any other field, it opens a single-select member F7 for that
	 * control's dimension within the template's model and business model.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		//共享人多选
		if("shareusers".equals(evt.getProperty().getName())){
			ListShowParameter parameter = evt.getFormShowParameter();
			parameter.setCloseCallBack(new CloseCallBack(this, "btn_push"));
		} else {
			AnalyseRptEntity rptTemp = this.getTemplateData();
			String dimNumber = this.getCurrentDimNumber(evt.getProperty().getName());
			Long modelid = rptTemp.getRptTemp().getModelid();
			MemberF7Parameter f7Param =  NewF7Utils.singleF7(modelid, NewF7Utils.getDimension(modelid, dimNumber),
					ListSelectedRow.class.getName());
			// These five dimensions allow only leaf members to be picked.
			if("Metric".equals(dimNumber)|| "Currency".equals(dimNumber) || "Version".equals(dimNumber)
				|| "DataType".equals(dimNumber) || "ChangeType".equals(dimNumber)){
				f7Param.setOnlySelLeaf(true);
			}
			f7Param.setBusModelId(rptTemp.getRptTemp().getBizModelid());
			// Excludes the member whose number equals the dimension number itself.
			f7Param.addCustomFilter(new QFilter("number", "!=", dimNumber));
			NewF7Utils.openF7(evt, f7Param);
		}
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		return new AnalyseDimShowForDimBaseCtrl().getCurrentDimNumber(this,controlKey);
	}

	private void publish() {
		// Publishing needs a saved report record under the current file id.
		if (!QueryServiceHelper.exists("eb_analysereport",this.getTemplateData().getFileId())) {
			this.getView().showTipNotification(ResManager.loadKDString("请先保存报告。", "AnalyseRptGenWebOfficePlugin_4",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		MulBasedataEdit shareusers = this.getControl("shareusers");
		// The share-users control is not covered by registerListener, so the listener is added
		// here before the picker is opened programmatically.
		shareusers.addBeforeF7SelectListener(this);
		shareusers.click();
	}

	private void attachePopup(String key) {
		AnalyseRptEntity templateData = this.getTemplateData();
		Map<String, Object> openParameter = new HashMap(4);
		openParameter.put("formId", "eb_attachpopup");
		FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
		// The popup receives the report file id as a string, and its close callback carries the
		// button key as action id.
		formShowParameter.setCustomParam("fileid",String.valueOf(templateData.getFileId()));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// In read-only mode only the caption changes; the popup itself is opened the same way.
		if(isReadOnly()){
			formShowParameter.setCaption(ResManager.loadKDString("附件查看", "AnalyseRptGenWebOfficePlugin_7",
					"epm-eb-formplugin", new Object[0]));
		}
		this.getView().showForm(formShowParameter);
	}

	private void loadShareUsers() {
		if(this.getTemplateData()==null){
			return;
		}
		//获取共享人
		Set<Long> userids = AnalyseRptTemplateService.
				queryShareUserIdsFromTemp(this.getTemplateData().getRptTemp().getId());
		// Share users come from the template id, not the report, so a report starts with its
		// template's share list.
		this.getModel().setValue("shareusers",userids.toArray());
	}

	@Override
	protected void SaveRptAttachFile(Long reportId) {
		// requiresNew gives the attachment replacement its own transaction: old attachment rows
		// for this report are deleted and the cached list is saved. Any exception rolls both back
		// and is rethrown as KDBizException.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				String cache = this.getPageCache().get(CACHE_ATTACH_POPUP);
				if (cache != null) {
					QFilter fInterID = new QFilter("fInterID", "=", reportId.toString());
					fInterID.and("fBillType", "=","eb_analysereport");
					AttachmentHelper.deleteAttachmentData(fInterID);
					List<Map<String, Object>> datas = (List<Map<String, Object>>) kd.bos.dataentity.serialization.
							SerializationUtils.deSerializeFromBase64(cache);
					AttachmentHelper.saveAttachmentData(datas, reportId,"eb_analysereport");
				}
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Null return data, as from a cancelled popup, leaves everything unchanged.
		if(returnData==null){
			return;
		}
		if("btn_push".equals(actionId)){
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			publishRpt(rows);
		} else if("btn_baseinfo".equals(actionId)){
			// getTemplateData returns a fresh deserialized copy each time, so the new name and
			// number persist only because the entity is written back to the cache.
			Map<String, String> data = (Map<String, String>)returnData;
			AnalyseRptEntity templateData = getTemplateData();
			templateData.setRptName(data.get("rptname"));
			templateData.setRptNumber(data.get("rptnumber"));
			this.getPageCache().put("rptWebOfficeCache", SerializationUtils.serializeToBase64(templateData));
		}
	}

	private void publishRpt(ListSelectedRowCollection rows) {

		// Primary keys are cast to Long, and duplicate rows collapse in the set.
		Set<Long> collect = rows.stream().map(r->(Long)r.getPrimaryKeyValue()).collect(Collectors.toSet());
		this.getModel().setValue("shareusers",collect.toArray());
		AnalyseRptEntity templateData = this.getTemplateData();
		// The relation update and the status change commit or roll back together; the success
		// notice is shown only after the block completes without throwing.
		try (TXHandle tx = TX.required()) {
			try {
				//更新分析报告和共享人关系
				AnalyseRptCommonService.updateUserAndRptRelation(new HashSet<>(collect),
						templateData.getFileId(),templateData.getRptTemp().getModelid());
				// 发布 修改状态
				DynamicObject ob = BusinessDataServiceHelper.loadSingle("eb_analysereport", "status",
						new QFilter[] { new QFilter("id", "=", templateData.getFileId()) });
				if (ob == null) {
					throw new KDBizException(ResManager.loadKDString("发布失败，未找到报告。",
							"AnalyseRptGenWebOfficePlugin_2", "epm-eb-formplugin", new Object[0]));
				}
				// Status is set to the character '1', which showMsgForm reads back as published.
				ob.set("status", '1');
				SaveServiceHelper.save(new DynamicObject[] { ob });
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
		this.getView()
				.showSuccessNotification(ResManager.loadKDString("发布成功。", "AnalyseRptGenWebOfficePlugin_0",
						"epm-eb-formplugin", new Object[0]));

	}

	private AnalyseRptEntity getTemplateData() {
		// Builds the context once from the opening parameters and caches it, so a new report's
		// generated file id stays the same across calls. Later calls deserialize a new copy, so
		// changes to that copy must be re-cached to persist.
		String cache = this.getPageCache().get("rptWebOfficeCache");
		if (cache == null) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// Without opening parameters there is nothing to build the context from.
			if(customParams == null || customParams.size()==0){//获取不到打开界面的参数，抛出异常
				throw new  KDBizException("not find report information.");
			}
			AnalyseReportTemplate reportData = AnalyseRptTemplateService
					.getTempData(Long.parseLong(customParams.get("tempid").toString()));
			AnalyseRptEntity obj = new AnalyseRptEntity();
			obj.setRptTemp(reportData);
			obj.setRptNumber(customParams.get("rptnumber").toString());
			obj.setRptName(customParams.get("rptname").toString());
			if ((Boolean) customParams.get("isnew")) {
				obj.setFileId(GlobalIdUtil.genGlobalLongId());
			} else {
				obj.setFileId(Long.valueOf(customParams.get("id").toString()));
			}
			this.getPageCache().put("rptWebOfficeCache", SerializationUtils.serializeToBase64(obj));
			return obj;
		}
		return (AnalyseRptEntity) SerializationUtils.deSerializeFromBase64(cache);
	}

	private void setReadOnly() {
		if(isReadOnly()){
			// Read-only mode hides the generate, save, publish and reminder buttons and collapses
			// the left panel; attachments and base info stay reachable.
			this.getView().setVisible(false, new String[] { "btn_gen", "btn_save", "btn_push", "btn_note" });
			//隐藏左侧面板
			SplitContainer splitcontainerap = this.getControl("splitcontainerap");
			splitcontainerap.hidePanel(SplitDirection.left,true);
		}
	}

	private void doReplaceVar(List<String> bookmarks) {
		// errInfo lists variables that ended up empty; it is only shown, and the caller still
		// saves afterwards.
		List<String> errInfo = AnalyseRptGenUtil.getInstance()
				.replaceVar(bookmarks, this.getTemplateData(),this,this.getModel());

		if (errInfo != null && errInfo.size() > 0) {
			CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(), errInfo,
					ResManager.loadKDString("变量赋值情况", "AnalyseRptGenWebOfficePlugin_8", "epm-eb-formplugin",
							new Object[0]),
					ResManager.loadKDString("赋值为空的变量：", "AnalyseRptGenWebOfficePlugin_9", "epm-eb-formplugin",
							new Object[0]));
		}
	}

	@Override
	public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
		// On "replaceVar", it fills the template's variable bookmarks and then saves, and
		// prepareSave re-checks the dimensions. On "saveRpt", it hands the event to the base
		// class.
		if(Objects.equals("replaceVar", e.getId())){
			// 替换书签
			List<String> collection = removeBookMark(e);
			doReplaceVar(collection);
			this.prepareSave();
		}
		if(Objects.equals("saveRpt", e.getId())){
			super.onGetAllBookmarks(e);
		}
	}

	@NotNull
	private List<String> removeBookMark(WebOfficeBookmarkEvent e) {
		// Keeps only bookmarks that are configured variable keys of this template, in the order of
		// the configured keys. For example, keys [a, b, c] and bookmarks [b, c, x] give [b, c].
		List<String> removes = new ArrayList<>(16);
		List<String> bookmarks = e.getBookmarks();
		AnalyseRptEntity templateData = this.getTemplateData();
		Long templateid = templateData.getRptTemp().getId();
		DynamicObjectCollection query = QueryServiceHelper.query("eb_analysevarsel", "rpttemp,varkey", new QFilter[]{
				new QFilter("rpttemp", "=", templateid)
		});
		query.forEach(p -> removes.add(p.getString("varkey")));
		List<String> bookmarkBusiness = (List<String>) CollectionUtils.retainAll(removes,bookmarks);
		return bookmarkBusiness;
	}

	@Override
	public void getBookMark() {
		// The base class calls this to start a save; the list returns through onGetAllBookmarks
		// under "saveRpt".
		WebOffice webOffice = this.getControl("webofficeap");
		webOffice.getAllBookmarks("saveRpt");
	}

	/**
	 * 描述： 设置基础信息
	 */
	private void setBaseInfo(String key) {
		Map<String, Object> openParameter = new HashMap<>(4);
		openParameter.put("formId", "eb_analysereport");
		FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
		AnalyseRptEntity templateData = getTemplateData();
		formShowParameter.setCustomParam("tempid", String.valueOf(templateData.getRptTemp().getId()));
		formShowParameter.setCustomParam("rptnumber", templateData.getRptNumber());
		formShowParameter.setCustomParam("rptname", templateData.getRptName());
		// Read-only state is passed on as the same "1"/"0" string convention isReadOnly reads.
		formShowParameter.setCustomParam("isReadOnly", isReadOnly()?"1":"0");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
		formShowParameter.setCaption(ResManager.loadKDString("分析报告", "AnalyseReportListPlugin_16", "epm-eb-formplugin", new Object[0]));
		this.getView().showForm(formShowParameter);
	}

	private void setTempUnenable(){
		// A disabled template disables generate, publish and save, but attachments and base info
		// stay usable.
		if(!getTemplateData().getRptTemp().isEnable()){
			this.getView().setEnable(false,new String[]{"btn_gen","btn_push","btn_save"});
		}
	}

	private boolean isReadOnly(){
		// True only when the parameter is exactly the string "1"; when it is absent, the form is
		// editable.
		return "1".equals(this.getView().getFormShowParameter().getCustomParam("isReadOnly"));
	}
}
