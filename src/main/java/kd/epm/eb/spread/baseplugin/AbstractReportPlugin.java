package kd.epm.eb.spread.baseplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.MutexRequest.AppCacheMutexRequestService;
import kd.epm.eb.ebBusiness.util.OperationLogUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.IQuickAnalyzeSupport;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.Shortcut;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 报表查询基础类
 *
 */
public abstract class AbstractReportPlugin extends AbstractSpreadPlugin implements ISpreadRightClickSupport, IQuickAnalyzeSupport {

	/**
	 * Shared static logger. writeLog logs any Throwable from operation logging here at info level,
	 * so a logging failure never reaches the caller.
	 */
	private static Log log = LogFactory.getLog(AbstractReportPlugin.class);
	/**
	 * 父插件
	 */
	protected IFormPlugin parentPlugin;

	/**
	 * Key of the container that hosts the rule display form: viewComputeProcess opens
	 * eb_bizruleshowforreport in it and shows it, while refreshSpread (through setPanelVisible)
	 * and a successful save hide it again.
	 */
	private static final String showbizrulepanel = "showbizrulepanel";
	/**
	 * Suffix of the page-cache key that stores the outline column's collapsed state, joined after
	 * the process id, e.g. process 123 gives "123CacheKey_indent". getOutlineColumnNodeCallBack
	 * writes it and invokeSpreadJson reads it back.
	 */
	private static final String CACHEKEY_INDENT = "CacheKey_indent";

	// 缓存键，记录当前页面的报表实例Id
	private static final String CURRENT_REPORT_ID = "current_report_id";
	// 缓存键，记录当前实体的编码、长编码和视图Id
	private static final String CURRENT_ENTITY_NUMBER = "current_entity_number";
	private static final String CURRENT_ENTITY_LONGNUMBER = "current_entity_longnumber";
	private static final String CURRENT_ENTITY_VIEW_ID = "current_entity_view_id";
	// 默认实体Id
	protected final static String DEFAULT_ENTITY_ID = "defaultEntityId";
	// 规则事件Id
	private Set<Long> bizRules;

	/**
	 * When true, afterCreateNewData returns right after the framework call and the sheet is not
	 * rebuilt, so the create-new-data event can be raised without a full refresh.
	 */
	private boolean isMockCreateNewData = false;

	/**
	 * Report process id. setCacheVar hands it to the spread manager as the report process id, and
	 * it also keys the outline cache, the lock context, the approval-bill lookup, and attachment
	 * deletion for non-cell types.
	 */
	private Long processId;

	/**
	 * Process id passed to the spread manager by setCacheVar. When it is null, setCacheVar falls
	 * back to the page-cache value current_processid, or to 0 when that is absent.
	 */
	private Long taskProcessId;

	/**
	 * Compared with the REPORT process type to decide two things: whether the process id comes
	 * from the page cache key current_report_id, and whether notes link through rptentity or
	 * taskprocess.
	 */
	private String processType;

	/**
	 * Fallback value for isRuleExecution(), used when the page cache holds no one-shot flag.
	 */
	private boolean isRuleExecution = false;

	/**
	 * 允许非末级成员调整的维度集合
	 */
	protected static final List<String> ALLOW_ADJUST_DIMEN_FOR_NOT_LEAF = Arrays.asList(
			SysDimensionEnum.Entity.getMemberTreemodel(),
			SysDimensionEnum.Account.getMemberTreemodel(),
			SysDimensionEnum.BudgetPeriod.getMemberTreemodel(),
			SysDimensionEnum.AuditTrail.getMemberTreemodel(),
			"epm_userdefinedmembertree");
	/**
	 * 维度成员缓存
	 */
	protected Map<String, Map<String, String>> cacheDimenData = new HashMap<>();

	/**
	 * 维度索引，检查结果的缓存key
	 */
	protected String indexName = "";
	/**
	 * 不允许非末级成员的维度名集合
	 */
	protected Set<String> leafDimenNames = new HashSet<>();

	protected Map<String, String> trailCache = new HashMap<>();
	/**
	 * 检查结果 key: indexName
	 */
	protected Map<String, String> checkMap = new LinkedHashMap<>();

	/**
	 * 维度名对应的实体名
	 */
	protected Map<String, String> dimenEntityName = new HashMap<>();

	/**
	 * 维度名对应的中文名
	 */
	protected Map<String, String> dimenCnName = new HashMap<>();

	/**
	 * 加锁的key值
	 */
	protected List<String> dLockList = new ArrayList<>();

	/**
	 * 调整试算
	 */
	protected static final String ADJUST_FORM_ID = "eb_adjust_trial";

	/**
	 * 调整记录
	 */
	protected static final String ADJUST_RECORD_FORM_ID = "eb_adjust_record";

	/**
	 * 回调id
	 */
	public static final String CALL_BACK_ID = "adjustAndDecomposeConfirm";

	protected static final String DATA_DETAILS_ID = "eb_datadetails";

	/**
	 * 数据集成成员编码
	 */
	protected static final String DATA_INTEGRATION_KEY = "DataIntegration";
	/**
	 * 数据明细右键菜单key
	 */
	protected static final String DATA_DETAILS_ITEM_KEY = "dataDetailsItem";
	/**
	 * 数据更新菜单key
	 */
	protected static final String DATA_UPDATE_KEY = "data_update";
	/**
	 * 数据更新 页面
	 */
	protected static final String DATA_UPDATE_FORM_ID = "bgm_collectionexecutedata";

	private boolean isDivideCell = false;

	public boolean getIsDivideCell() {
		return isDivideCell;
	}

	public void setIsDivideCell(boolean isDivideCell) {
		this.isDivideCell = isDivideCell;
	}

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public Long getTaskProcessId() {
		return taskProcessId;
	}

	public void setTaskProcessId(Long taskProcessId) {
		this.taskProcessId = taskProcessId;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public Set<Long> getBizRules() {
		return bizRules;
	}

	public void setBizRules(Set<Long> bizRules) {
		this.bizRules = bizRules;
	}

	/**
	 * The page-cache flag wins over the field and is consumed on read. The first call after
	 * "isRuleExecution" is put removes it and returns its parsed value, falling back to the field
	 * if Convert cannot read it; later calls return the field. For example, with "true" cached the
	 * first call returns true and the next call returns the field.
	 */
	public boolean isRuleExecution() {
		String isRuleExecution = getPageCache().get("isRuleExecution");
		if (StringUtils.isNotEmpty(isRuleExecution)) {
			getPageCache().remove("isRuleExecution");
			return Convert.toBool(isRuleExecution, this.isRuleExecution);
		}
		return this.isRuleExecution;
	}

	public void setRuleExecution(boolean ruleExecution) {
		isRuleExecution = ruleExecution;
	}

	/**
	 * Marks a preview page. setCacheVar copies it into the spread manager, and it makes
	 * needSetTemplatePageEntity true regardless of the form id.
	 */
	private boolean isPreview = false;

	/**
	 * The next four fields hold the results of the last setCellStyles run: the rows and columns to
	 * autofit, the fixed widths and the fixed heights. invokeSpreadJson applies them after the
	 * sheet JSON is sent. They stay null when beforeResolveStyles returned early, and for the row
	 * list RowColsWidth.getWidth carries the height.
	 */
	private List<Integer> autofitrows;
	private List<Integer> autofircols;
	private List<SpreadStyleControlContext.RowColsWidth> colswidth;
	private List<SpreadStyleControlContext.RowColsWidth> rowsheigth;

	public void setIsPreview(boolean isPreview) {
		this.isPreview = isPreview;
	}

	public boolean getIsPreview() {
		return isPreview;
	}

	/**
	 * 当前实体关联的模型视图Id
	 *
	 * @return
	 */
	public String getCurrentEntityViewId() {
		// Kept in the page cache rather than a field, so every request of this page sees the same
		// value. It is null until the setter runs, and setTemplatePageEntity then uses view id 0.
		return getPageCache().get(CURRENT_ENTITY_VIEW_ID);
	}

	/**
	 * 当前实体关联的模型视图Id
	 */
	public void setCurrentEntityViewId(String currentEntityViewId) {
		getPageCache().put(CURRENT_ENTITY_VIEW_ID, currentEntityViewId);
	}

	/**
	 * 当前实体编码
	 *
	 * @return
	 */
	public String getCurrentEntityNumber() {
		return getPageCache().get(CURRENT_ENTITY_NUMBER);
	}

	/**
	 * 当前实体编码
	 */
	public void setCurrentEntityNumber(String currentEntityNumber) {
		getPageCache().put(CURRENT_ENTITY_NUMBER, currentEntityNumber);
	}

	/**
	 * 当前实体长编码
	 *
	 * @return
	 */
	public String getCurrentEntityLongNumber() {
		return getPageCache().get(CURRENT_ENTITY_LONGNUMBER);
	}

	/**
	 * 当前实体长编码
	 */
	public void setCurrentEntityLongNumber(String currentEntityLongNumber) {
		getPageCache().put(CURRENT_ENTITY_LONGNUMBER, currentEntityLongNumber);
	}

	/**
	 * Framework event, also called directly with a null event by refreshWhenPageDimChanged to
	 * rebuild the sheet after a page dimension changes.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if (isMockCreateNewData()) {
			return;
		}
		refreshSpread();
	}

	@Override
	public void initialize() {
		super.initialize();
		iniControl();
	}

	/**
	 * The rule-panel label and close button exist only on some forms, so each control is
	 * null-checked before this plugin registers as its click listener; the shortcut keys are
	 * registered on every form.
	 */
	protected void iniControl() {
		// 注册规则面板相关按钮的点击事件
		Label control = getControl("rulenumbertap");
		if (control != null) {
			control.addClickListener(this);
		}
		Button button = getControl("btn_closeruleshow");
		if (button != null) {
			button.addClickListener(this);
		}

		regShortcutKey();

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

	}

	/**
	 * 刷新表格
	 */
	public void refreshSpread() {
		// Order matters. Dimension alignment may add None view-point entries to the template
		// before the manager and the views are built from it. Locks, colours and styles are
		// applied to the built sheet before its JSON is sent. Data is loaded only after the JSON
		// is on the client, afterResolveStyles runs after that data, and cacheSpreadManager runs
		// after every change in this sequence.
		beforeSetSpreadJson();
		initSpreadManager();
		rebuildPageView();
		rebuildSpreadReportView();

		// getDataUnit is parsed with Integer.parseInt, so a subclass must return a numeric string;
		// anything else throws NumberFormatException here.
		refreshBtnUnitStyle();

		// 模板转换之前执行
		beforeResolveStyles();
		invokeSpreadJson();
		invokeWorkOperations();
		// 首次刷新数据
		firstRefreshData();
		// 需要在刷新数据之后执行
		afterResolveStyles();
		cacheSpreadManager();
		// 隐藏规则面板
		setPanelVisible();
	}

	/**
	 * Hides the rule panel that viewComputeProcess may have opened. It is called at the end of
	 * every refresh so a stale rule view does not outlive the data it described.
	 */
	protected void setPanelVisible() {
		getView().setVisible(false, showbizrulepanel);
	}

	@Override
	public IEbSpreadManager getSpreadManager() {
		return super.getSpreadManager();
	}

	/**
	 * 设置标题维度
	 */
	protected void setTitleDimName(Map<String, List<PropertyObj>> propertyMap) {
		// Fills the header row of the row-dimension columns, from the first dimension column up to
		// the first value column. Each column is classified by the cell on the value-start row. A
		// cell carrying dimnumber is a dimension column, whose header shows the dimension name.
		// Any other column is a property column of the last dimension seen, whose header shows the
		// property name matched by typenum in propertyMap, or "". Property columns must therefore
		// follow their dimension column.
		ISheet sheet = getSpreadManager().getEbook().getSheet(0);
		// 值的起始列
		int startcol = getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();
		int rows = getSpreadManager().getColpartitionDims().size();
		// 维度区域的起始列，行
		int dimStartcol = ebSpreadManager.getEbook().getSheet(0).getDimColStart();
		int dimStartrow = ebSpreadManager.getEbook().getSheet(0).getDimRowStart();
		int valStartrow = ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart();
		//维度模型Id
		IModelCacheHelper helper = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
		String dimNum = "";

		for (int col = dimStartcol; col < startcol; col++) {
			StyleCell styleCell = (StyleCell) sheet.getECell(dimStartrow, col);
			Object dimNumber = ((StyleCell) sheet.getECell(valStartrow, col)).getUserObject().get("dimnumber");
			if (dimNumber != null) {
				dimNum = dimNumber.toString();
				styleCell.setValue(helper.getDimension(dimNum).getName());
				styleCell.setChangeVal(true);
				styleCell.setUserObject("dimnumber", dimNumber);
				styleCell.setUserObject("number", dimNumber);
				// The header spans as many rows as there are column-partition dimensions. With two
				// column dimensions, for example, it covers two rows and one column, reaching the
				// value area's first row.
				styleCell.setSpanInfo(new ESpanInfo(rows, 1));
			} else {
				UserObject userObject = ((StyleCell) sheet.getECell(valStartrow, col)).getUserObject();
				String typename = "";
				if (propertyMap != null && propertyMap.containsKey(dimNum)) {
					Object typeNumObj = userObject.get("typenum");
					if (typeNumObj != null) {
						String typenum = typeNumObj.toString();
						PropertyObj propertyObj = propertyMap.get(dimNum).stream().filter(temProperty -> temProperty.getNumber().equals(typenum)).findFirst().orElse(null);
						if (propertyObj != null) {
							typename = propertyObj.getName();
							DimPropertyHelper.setPropertyCellUserObject(styleCell, dimNum, "", typenum, typename, "");
						}
					}
				}
				styleCell.setValue(typename);
				styleCell.setChangeVal(true);
				styleCell.setSpanInfo(new ESpanInfo(rows, 1));
			}
		}

	}

	/**
	 * 设置虚拟模式
	 * @param isopen
	 */
	protected void setVirtualMode(boolean isopen) {
		// Uses a default delay of 100 for the virtual-mode callback.
		setVirtualMode(isopen, 100);
	}

	protected void setVirtualMode(boolean isopen, Integer delay) {
		// "virtualModelCallBack" names the method of this plugin that the client calls in virtual
		// mode; the base implementation of that method does nothing. The page cache then records
		// "isVirtualMode" as "1".
		getspreadContainer().setVirtualMode("virtualModelCallBack", isopen, delay );
		getPageCache().put("isVirtualMode", "1");
	}

	/**
	 * Hook called once per refresh, after the sheet JSON has been sent and before
	 * afterResolveStyles. The base class loads no data.
	 */
	protected void firstRefreshData() {

	}

	/**
	 * Runs after invokeSpreadJson, so the toolbar, context menu and workbook options are applied
	 * to the sheet that has just been sent.
	 */
	protected void invokeWorkOperations() {
		hideToolbarAndContextMenuItems();
		setWorkbookOptions();
	}

	protected void rebuildPageView() {
		// setCacheVar first tags the template as a report spread and pushes the process ids into
		// the manager, so the panel is drawn with them in place. The panel is drawn without page
		// locking and without hidden dimensions. Its default members, extra filters and
		// drill-through key come from overridable hooks, which here return empty maps or null.
		ITemplateModel templateModel = getTemplateModel();
		this.setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
		PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), templateModel, getSpreadManager());
		pageViewPanelDraw.setNeedlockpage(false);
		pageViewPanelDraw.setShowHideDim(false);
		pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
		pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
		pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
		pageViewPanelDraw.build();

	}

	public String getDrillthrough_key() {
		return null;
	}

	/**
	 * Returns a new empty map on each call, so the page panel applies no default members unless a
	 * subclass overrides it.
	 */
	public Map<String, Long> getDefaultDimMember() {
		return new HashMap<>(16);
	}

	public Map<String, QFilter> getExtraQfilter() {
		return new HashMap<>(16);
	}

	protected void invokeSpreadJson() {
		ISpreadContainer spreadContainer = getspreadContainer();
		IEBook ieBook = getSpreadManager().getEbook();
		// The sheet is sent only when the value area starts below row 0. Its JSON is
		// gzip-compressed, Base64-encoded and sent with a "base64" prefix. Setting spreadjson and
		// bb to null drops the references to the large payload as soon as it has been handed over.
		if(ieBook.getSheet(0).getValueAreaRowStart() > 0) {
			byte[] bb = null;
			try {
				String spreadjson = ieBook.toJsonWithRealRowCol();
				bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
				spreadjson = null;
			} catch (IOException e) {
				// A compression IOException becomes a KDBizException that keeps only the message
				// text.
				throw new KDBizException(e.getMessage());
			}
			spreadContainer.rebuildSpread("base64" + new String(bb));
			bb = null;
		}
		// 处理设置缩进
		if(cellIndetCol >= 0) {
			String strIndentParents = null;
			Map<Integer, Boolean> indentParents = null;
			if (IDUtils.isNotNull(processId) && 
					(strIndentParents = getPageCache().get(processId + CACHEKEY_INDENT)) != null) {
				indentParents = SerializationUtils.fromJsonString(strIndentParents, Map.class);
			} else {
				indentParents = getSpreadManager().getIndentParents();
			}
			getspreadContainer().setOutlineColumn(cellIndetCol, false, 20, indentParents);
		}

		int startcol = getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();
		int startrow = getSpreadManager().getEbook().getSheet(0).getValueAreaRowStart();
		// 固定行列位置
		getspreadContainer().frozenSheet(new SheetFrozenInfo(startrow, null, startcol, null));
		// Only the report query process form selects the first value cell, and only when the sheet
		// has an indent column.
		if(isReportQueryProcess()) {
			// 存在缩进列时选中值区域的第一个单元格
			if(cellIndetCol >= 0) {
				getspreadContainer().setSelections(new CellArea(startrow, startcol, 1 , 1));
			}
		}

		// Applies the sizing collected by setCellStyles. Each list is skipped when it is null
		// (styles were never resolved) or empty.
		if (autofircols!=null && autofircols.size()>0) {
			getspreadContainer().setColsAutoFit(autofircols);
		}

		if (autofitrows!=null && autofitrows.size()>0) {
			getspreadContainer().setRowsAutoFit(autofitrows);
		}

		// Each entry sets one width for all the columns it lists.
		if (colswidth!=null && colswidth.size()>0) {
			colswidth.forEach(e1->{
				getspreadContainer().setColumnsWidth(e1.getRowcols(),e1.getWidth());
			});
		}

		// For row entries, getWidth returns the height to set.
		if(rowsheigth!=null && rowsheigth.size()>0) {
			rowsheigth.forEach(e1->{
				getspreadContainer().setRowsHeight(e1.getRowcols(), e1.getWidth());
			});
		}
		// Runs last, so metric visibility and autofit override the sizes set above.
		handleMetricDimRowVisiable();
	}

	/**
	 * With the metric dimension in rows, metric labels sit in the columns given by
	 * getHideMetricColIndex; with it in columns, they sit in the rows given by
	 * getHideMetricRowIndex. If isMetricInRow is null, neither branch runs. When metrics are shown
	 * and a stored size entry for exactly those indices has size 0, they are autofitted first. For
	 * example, metric in rows, columns [2], and a width entry [2] with width 0 give autofit of
	 * column 2, then column 2 visible.
	 */
	private void handleMetricDimRowVisiable() {
		List<Integer> metricColIndex = getHideMetricColIndex();
		List<Integer> metricRowIndex = getHideMetricRowIndex();

		boolean isHideMetric = getTemplateModel().getIsHideMetric();
		Boolean metricInRow = getTemplateModel().getAreaRangeEntry().isMetricInRow();

		if(CollectionUtils.isNotEmpty(metricColIndex) && Boolean.TRUE.equals(metricInRow)){
			if(!isHideMetric) {
				// The entry must list the same indices in the same order, because the lists are
				// compared with equals.
				Optional<SpreadStyleControlContext.RowColsWidth> first = colswidth.stream().filter(x -> x.getRowcols().equals(metricColIndex)).findFirst();
				SpreadStyleControlContext.RowColsWidth rowColsWidth = first.isPresent() ? first.get() : null;
				if(rowColsWidth!=null && rowColsWidth.getWidth() == 0) {
					getspreadContainer().setColsAutoFit(metricColIndex);
				}
			}
			getspreadContainer().setColumnsVisible(metricColIndex, !isHideMetric);
		}

		if(CollectionUtils.isNotEmpty(metricRowIndex) && Boolean.FALSE.equals(metricInRow)){
			if(!isHideMetric) {
				Optional<SpreadStyleControlContext.RowColsWidth> first = rowsheigth.stream().filter(x -> x.getRowcols().equals(metricRowIndex)).findFirst();
				SpreadStyleControlContext.RowColsWidth rowColsWidth = first.isPresent() ? first.get() : null;
				//如果未设置过高度，显示指标时需要自适应高度
				if(rowColsWidth!=null && rowColsWidth.getWidth() == 0) {
					getspreadContainer().setRowsAutoFit(metricRowIndex);
				}
			}
			getspreadContainer().setRowsVisible(metricRowIndex, !isHideMetric);
		}
	}

	protected void beforeResolveStyles() {
		ISheet sheet = getSpreadManager().getEbook().getSheet(0);
		// A negative value-area start means the sheet has no value area, so locking and styling
		// are skipped entirely and the sizing fields keep their previous values.
		if (sheet.getValueAreaRowStart() < 0 || sheet.getValueAreaColStart() < 0) {
			return;
		}
		// Locks run first and header colouring second, so the style controllers in setCellStyles
		// see both already applied.
		this.resolveSpreadLock();
		this.rowColDimensionSpecialColor();
		this.setCellStyles();
	}

	protected void afterResolveStyles() {

	}

	/**
	 * 设置工作薄选项
	 */
	protected void setWorkbookOptions() {
		WorkbookOptions workbookOptions = new WorkbookOptions();
		// Sets the gray area behind the sheet to white.
		workbookOptions.setGrayAreaBackColor("#ffffff");
		workbookOptions.setClipBoardOptions(1);
		getspreadContainer().setWorkbookOptions(workbookOptions);
	}

	/**
	 * 隐藏工具条item和右键item
	 */
	private void hideToolbarAndContextMenuItems() {
		List<ToolBarItemsEnum> lockToolBarItems = getHideToolBarItems();
		List<ContextMenuItemsEnum> hideContextItems = getHideContextMenuItems();
		if (lockToolBarItems != null && lockToolBarItems.size() > 0) {
			// EXPORTFILE is added to the list the subclass returned, so getHideToolBarItems must
			// return a modifiable list. Export is locked only when that list is non-empty and the
			// form is neither eb_reportquery_new nor eb_reportqueryprocess.
			String formId = this.getView().getFormShowParameter().getFormId();
			// 非报表查询时锁定导出按钮
			if (!StringUtils.equals(formId, "eb_reportquery_new") && !StringUtils.equals(formId, "eb_reportqueryprocess")) {
				lockToolBarItems.add(ToolBarItemsEnum.EXPORTFILE);
			}
			getspreadContainer().lockToolbarItems(lockToolBarItems, new ArrayList<ToolBarItemsEnum>());
		}

		if (hideContextItems != null && hideContextItems.size() > 0) {
			getspreadContainer().hideContextMenuItems(hideContextItems, new ArrayList<ContextMenuItemsEnum>());
		}
	}

	/**
	 * Context menu items this page hides; hiding is skipped when the list is null or empty.
	 */
	protected abstract List<ContextMenuItemsEnum> getHideContextMenuItems();

	/**
	 * Toolbar items this page locks. The list must be modifiable, because
	 * hideToolbarAndContextMenuItems may append EXPORTFILE to it.
	 */
	protected abstract List<ToolBarItemsEnum> getHideToolBarItems();

	/**
	 * Columns that hold metric labels. They are used only when the metric dimension is in rows, to
	 * show or hide those columns.
	 */
	protected abstract List<Integer> getHideMetricColIndex();

	/**
	 * Rows that hold metric labels. They are used only when the metric dimension is in columns, to
	 * show or hide those rows.
	 */
	protected abstract List<Integer> getHideMetricRowIndex();

	/**
	 * 刷新表格数据
	 */
	protected abstract void refreshCellData(boolean needPageLock, OlapQuerySync.ViewArea viewArea, boolean querylastdata);

	/**
	 * 刷新表格数据之前的操作
	 */
	protected void beforeRefreshCellData(boolean needPageLock, Map<String, Set<String>> alldimensionWithMembers) {

	}

	/**
	 * 初始化SpreadManager
	 */
	protected abstract void initSpreadManager();

	/**
	 * 重新构建页面视图
	 */
	protected abstract void rebuildSpreadReportView();

	/**
	 * 收集锁定控制器并锁定单元格
	 */
	protected void resolveSpreadLock() {
		// Collects the subclass's lock controllers into a new list, then runs them in order
		// against one shared lock context.
		List<ISpreadLockControl> spreadStyleControls = new ArrayList<ISpreadLockControl>();
		this.resolveSpreadLockController(spreadStyleControls);
		this.lockCells(spreadStyleControls);
	}

	/**
	 * 收集锁定控制器
	 *
	 * @param spreadLockControls
	 */
	protected abstract void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls);

	/**
	 * 准备控制上下文
	 */
	protected abstract SpreadLockContext getSpreadContext();

	/**
	 * 根据样式进行渲染
	 */
	public void setCellStyles() {

		// Style controllers run in the order the subclass listed them, all against one shared
		// context. Afterwards the context's autofit and size lists are copied to fields for
		// invokeSpreadJson.
		List<ISpreadStyleControl> spreadStyleControls = new ArrayList<ISpreadStyleControl>();
		this.resolveSpreadStyleController(spreadStyleControls);
		// The context is created once per plugin instance and then reused. It keeps the manager
		// and template it was created with and carries its collected sizes over to the next
		// refresh.
		spreadStyleControlContext = getSpreadStyleControlContext();
		for (ISpreadStyleControl style : spreadStyleControls) {
			style.control(spreadStyleControlContext);
		}
		autofitrows = spreadStyleControlContext.getAutofitrows();
		autofircols = spreadStyleControlContext.getAutofitcols();
		colswidth = spreadStyleControlContext.getColsWidths();
		rowsheigth = spreadStyleControlContext.getRowsheigths();
	}

	protected SpreadStyleControlContext getSpreadStyleControlContext() {
		if (spreadStyleControlContext == null) {
			spreadStyleControlContext = new SpreadStyleControlContext(this.getSpreadManager());
			spreadStyleControlContext.setTemplateModel(this.getTemplateModel());
		}
		return spreadStyleControlContext;
	}

	private SpreadStyleControlContext spreadStyleControlContext = null;

	/**
	 * 收集样式控制器
	 */
	protected abstract void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls);

	/**
	 * 按锁定控制器依次锁定单元格，控制器要求停止时中断
	 */
	private void lockCells(List<ISpreadLockControl> systemLockControllers) {
		// Nothing is locked when there are no controllers, or when the subclass gives no context
		// or a context without a spread manager.
		if (systemLockControllers == null || systemLockControllers.size() == 0) {
			return;
		}
		SpreadLockContext controlContext = getSpreadContext();
		if (controlContext == null || controlContext.getEbSpreadManager() == null) {
			return;
		}
		// The process id and type are copied into the context before any controller runs, so lock
		// rules can depend on them.
		controlContext.setProcessId(getProcessId());
		controlContext.setProcessType(getProcessType());

		for (ISpreadLockControl style : systemLockControllers) {
			style.control(controlContext);
			// A controller can set the stop flag to keep later controllers from running.
			if (controlContext.isStopcommand()) {
				break;
			}
		}
	}

	public boolean isMockCreateNewData() {
		return isMockCreateNewData;
	}

	public void setMockCreateNewData(boolean mockCreateNewData) {
		isMockCreateNewData = mockCreateNewData;
	}

	/**
	 * 执行表格JsonStr之前，主要是模板数据维度对齐
	 */
	protected void beforeSetSpreadJson() {
		// checkDimensionisAll changes the template in place by adding None view-point entries. The
		// template is cached only when entries were added, through a hook that does nothing in
		// this class.
		boolean isall = this.checkDimensionisAll(getTemplateModel());
		if (!isall) {
			// 维度对齐后缓存模板
			cacheTemplateModel();
		}
	}

	/**
	 * 当前表格选中单元格查看计算过程
	 *
	 * @param args
	 */
	@Override
	public void viewComputeProcess(Object args) {
		// The rule view is opened for the selection's start cell. Every dimension must resolve to
		// a member the user may read, and the first missing member or permission stops with a tip.
		// In this class getAllDimMembNumByCell returns null, so a subclass must override it or the
		// tip is always shown.
		String pointStr = getSpreadSelector().getStartPosition();
		if (pointStr != null) {
			Point point = ExcelUtils.pos2Point(pointStr);
			Map<String, String> allDimNum = getAllDimMembNumByCell(point);
			if (allDimNum == null || allDimNum.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
				return;
			} else {
				for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
					String dimNumber = entry.getKey();
					String memNumber = entry.getValue();
					if (memNumber == null) {
						this.getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
						return;
					}
					if (!checkPerm(dimNumber, memNumber)) {
						this.getView().showTipNotification(ResManager.loadResFormat("当前用户没有(%1)维度的(%2)成员读取权限。", "AbstractReportPlugin_31", "epm-eb-spread", new Object[]{dimNumber, memNumber}));
						return;
					}
				}
			}
			String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
			List<MetricCellStyleInfo> metricCellStyleInfo = getTemplateModel().getMetricCellStyleInfo();
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setCustomParam("dataunit", dataunit);
			if (metricCellStyleInfo != null && !metricCellStyleInfo.isEmpty()) {
				formShowParameter.setCustomParam("metricCellStyleInfo", JsonUtils.getJsonString(metricCellStyleInfo));
			}
			formShowParameter.setCustomParam("allDimNum", allDimNum);
			formShowParameter.setCustomParam("modelId", getTemplateModel().getModelId());
			formShowParameter.setCustomParam("templateId", getTemplateModel().getTemplateBaseInfo().getId());
			formShowParameter.setCustomParam("dataSetId", getTemplateModel().getTemplateBaseInfo().getDatasetID());

			formShowParameter.setCustomParam("dimViewMap", SerializationUtils.toJsonString(getTemplateModel().getDimemsionViews()));
			// A non-zero current_report_id means the page is bound to a report instance, so its
			// id, template name and process type are passed on. Without one, the type is taken
			// from the processType parameter of the form that embeds this page.
			Long reportProcessIdLong = ObjUtils.getLong(getPageCache().get(CURRENT_REPORT_ID));
			if (ObjUtils.notNullOrZero(reportProcessIdLong)) {
				ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
				reportOrTaskPojo.setReportProcessIdLong(reportProcessIdLong);
				reportOrTaskPojo.setTitleString(getTemplateModel().getTemplateBaseInfo().getName());
				reportOrTaskPojo.setTypeString(getProcessType());
				formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), JsonUtils.getJsonString(reportOrTaskPojo));
			} else { // 集成到表单页面获取
				FormShowParameter currentViewFormShowParameter = getView().getFormShowParameter();
				String processTypeString = ObjUtils.getString(currentViewFormShowParameter.getCustomParam("processType"));
				if (org.apache.commons.lang3.StringUtils.isNotBlank(processTypeString)) {
					ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
					reportOrTaskPojo.setTypeString(processTypeString);
					formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), JsonUtils.getJsonString(reportOrTaskPojo));
				}
			}
			formShowParameter.setFormId("eb_bizruleshowforreport");
			formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			formShowParameter.getOpenStyle().setTargetKey(showbizrulepanel);
			this.getView().showForm(formShowParameter);
			this.getView().setVisible(true, showbizrulepanel);
		}
	}

	/**
	 * A null permission set from DimMembPermHelper means the dimension is not restricted, so
	 * reading is allowed. An empty set allows no member.
	 */
	private boolean checkPerm(String dimNumber, String memNumber) {
		IModelCacheHelper modelCache = getModelCacheHelper();
		Long bizModelId = getTemplateModel().getTemplateBaseInfo().getBizModel();
		Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelCache.getModelobj().getId(), bizModelId, DimMembPermType.READ, true);
		if (permMemberNumbers == null) {
			return true;
		}
		return permMemberNumbers.contains(memNumber);
	}

	/**
	 * 清除单元格内容，支持多选情况清除
	 *
	 * @param param
	 */
	@Override
	public void clearSelectArea(Object param) {
		// 先获取所有被锁定的单元格
		spreadContainer.getLockedCells(false, "0", "getLockedCells");
	}

	/**
	 * 根据单元格参数，锁定的集合，清空单元格内容
	 *
	 * @param set
	 */
	private void doClear(Set<String> set) {
		// This is the second half of clearSelectArea: the client sent its locked cells to
		// getLockedCells, which passes them here. Every cell in the inclusive selection rectangle
		// that is not locked is set to null. For example, rows 2 to 3 of column 4 with locked
		// {"2&4"} clear only cell (3,4).
		SpreadSelector selector = getSpreadSelector();
		LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
		List<LinkedHashMap<String, Object>> linkedHashMaps = new ArrayList<>();
		List<ECell> eCells = new ArrayList<>(16);

		int startRow = selector.getStartRow();
		int endRow = selector.getEndRow();
		int startCol = selector.getStartCol();
		int endCol = selector.getEndCol();
		for (int i = startRow; i <= endRow; i++) {
			for (int j = startCol; j <= endCol; j++) {
				boolean bol = cellLockAndMemberValidate(i, j, set);
				if (!bol) {
					ECell tempECell = new ECell(i, j, null);
					eCells.add(tempECell);
					LinkedHashMap<String, Object> clearCellMap = new LinkedHashMap<>();
					clearCellMap.put("r", i);
					clearCellMap.put("c", j);
					clearCellMap.put("v", null);
					linkedHashMaps.add(clearCellMap);
				}
			}
		}

		// The same cleared cells are sent twice: as ECells through the spread container, and as an
		// r/c/v list to the "report" Spread control.
		spreadContainer.updateCellValue2(eCells);
		linkedHashMap.put("values", linkedHashMaps);
		Spread spread = this.getView().getControl("report");
		spread.updateValue(linkedHashMap);
	}

	/**
	 * Returns true, meaning skip, only for a locked cell. Keys use the "row&col" form, e.g. "3&5",
	 * built the same way as in getLockedCells. A null set means nothing is locked.
	 */
	private boolean cellLockAndMemberValidate(int row, int col, Set<String> set) {
		if (set != null) {
			String rowAndCol = StringUtils.join(Arrays.asList(String.valueOf(row), String.valueOf(col)), "&");
			return set.contains(rowAndCol);
		}
		return false;
	}

	/**
	 * 获取被锁定的单元格集合，保留的是不能录入数据的单元格
	 *
	 * @param params
	 */
	public void getLockedCells(Object params) {
		// Expects the client reply as a map whose "data" is a list of {r, c} maps. Any other
		// shape, and entries missing r or c, add nothing, which leaves every selected cell
		// clearable.
		Set<String> rowAndColSet = new HashSet<>(16);
		if (params instanceof LinkedHashMap) {

			LinkedHashMap map = (LinkedHashMap) params;
			Object data = map.get("data");
			if (data instanceof ArrayList) {
				ArrayList list = (ArrayList) data;
				for (Object m : list) {
					if (m instanceof LinkedHashMap) {
						LinkedHashMap m1 = (LinkedHashMap) m;
						Object r = m1.get("r");
						Object c = m1.get("c");
						if (r != null && c != null) {
							String join = StringUtils.join(Arrays.asList(r.toString(), c.toString()), "&");
							rowAndColSet.add(join);
						}
					}
				}
			}
		}
		// doClear runs for every reply. An empty set means no cell in the selection is locked.
		this.doClear(rowAndColSet);
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
	}

	/**
	 * 点击事件
	 * 
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void doubleClickLockedCell(int row, int col) {
		// The cell's members come from getMemberMapByCell, which returns an empty map in this
		// class, so nothing happens unless a subclass overrides it. When the model's data-lock
		// cache reports those members as locked, the lock tip is shown for 5000 ms.
		Map<String, String> memberMapByCell = getMemberMapByCell(row, col);
		if (MapUtils.isEmpty(memberMapByCell)) {
			return;
		}
		ITemplateModel templateModel = this.getTemplateModel();
		Long bizModel = templateModel.getTemplateBaseInfo().getBizModel();
		IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(templateModel.getModelId(), bizModel);
		if (dataLockCache.isDataLock(memberMapByCell)) {
			this.getView().showTipNotification(BgmdDataLockUtils.getTips(templateModel.getModelId(), memberMapByCell), 5000);
		}

	}

	/**
	 * 获取指定单元格涉及到的维度成员，有可能是普通维度，指标维度，切片信息。
	 *
	 * @param point
	 * @return
	 */
	public Map<String, String> getAllDimMembNumByCell(Point point) {
		// Returns null here; viewComputeProcess treats null or empty as an incomplete member
		// selection.
		return null;
	}

	public Map<String, Set<CellDimMember>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
		return null;
	}

	@Override
	public ITemplateModel getTemplateModel() {
		// Returns null here, yet many methods of this class dereference the result without a
		// check, so every concrete subclass must return its template.
		return null;
	}

	public void setTemplateModel(ITemplateModel templateModel) {

	}


	/**
	 * Only these forms, plus preview pages, restrict the Entity page dimension's members in
	 * setTemplatePageEntity.
	 */
	protected boolean needSetTemplatePageEntity() {
		String formId = this.getView().getFormShowParameter().getFormId();
		// 对接的表单需要设置
		return "eb_executetask".equals(formId) ||
				"bgm_rptpreparation".equals(formId) ||
				"eb_rptpreparation_nbg".equals(formId) ||
				"eb_reportbyscheme".equals(formId) ||
				"eb_reportquery_new".equals(formId) ||
				this.getIsPreview();
	}

	/**
	 *  设置模板数据
	 * @param templateModel 模板模型
	 */
	public void setTemplatePageEntity(ITemplateModel templateModel) {
		// Replaces the member list of the template's Entity page dimension. The members are those
		// the model cache returns for the current entity number in the cached view (0 when none is
		// cached), with range ALL. They are then limited to ids the user may read, and a null or
		// empty permission set keeps them all. Templates without an Entity page entry are left
		// unchanged.
		if(needSetTemplatePageEntity()) {
			if (templateModel != null && CollectionUtils.isNotEmpty(templateModel.getPagemembentry())) {
				Optional<IPageDimensionEntry> optional =  templateModel.getPagemembentry().stream().filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())).findFirst();
				if(optional.isPresent()) {
					Long viewId = StringUtils.isNotEmpty(getCurrentEntityViewId()) ? Long.parseLong(getCurrentEntityViewId()) : 0L;
					List<Member> entityList = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, getCurrentEntityNumber(), RangeEnum.ALL.getIndex());
					Set<Long> permEntityIds = new HashSet<>(16);
					Long modelId = templateModel.getTemplateBaseInfo().getModelID();
					Long bizModelId = templateModel.getTemplateBaseInfo().getBizModel();
					if(modelId != null && bizModelId != null) {
						Set<Long> permIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, DataPermTypeEnum.READ, true);
						if(CollectionUtils.isNotEmpty(permIds)) {
							permEntityIds.addAll(permIds);
						}
					}
					// An empty permission set is read as unrestricted here, so every member is
					// kept.
					List<IDimensionMember> dmList = entityList.stream().filter(member->CollectionUtils.isEmpty(permEntityIds) || permEntityIds.contains(member.getId())).map( member -> {
						IDimensionMember dimensionMember = new DefaultDimMember();
						dimensionMember.setId(member.getId());
						dimensionMember.setNumber(member.getNumber());
						return dimensionMember;
					}).collect(Collectors.toList());
					optional.get().setMembers(dmList);
				}

			}
		}
	}



	/**
	 * Hook called when checkDimensionisAll added view-point entries, so a subclass can store the
	 * aligned template. It does nothing in this class.
	 */
	protected void cacheTemplateModel() {
	}

	/**
	 * Locks and colours two bands. The first is the column-header band: rows from the dimension
	 * start up to the value start, across all columns from the dimension column start. The second
	 * is the row-header band: all rows from the dimension start, in the columns before the value
	 * start. The top-left corner falls in both bands. For example, dimension start (0,0), value
	 * start (2,3) and a 10x8 sheet give rows 0-1 × cols 0-7, then rows 0-9 × cols 0-2.
	 */
	protected void rowColDimensionSpecialColor() {
		ISheet sheet = getSpreadManager().getEbook().getSheet(0);
		CellStyleInfo cellStyleInfo = getRowColDimensionAreaColor();
		int maxcol = getSpreadManager().getEbook().getSheet(0).getRealMaxCols();
		int maxrow = getSpreadManager().getEbook().getSheet(0).getRealMaxRows();
		int startcol = getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();
		int startrow = getSpreadManager().getEbook().getSheet(0).getValueAreaRowStart();
		int dimStartcol = ebSpreadManager.getEbook().getSheet(0).getDimColStart();
		int dimStartrow = ebSpreadManager.getEbook().getSheet(0).getDimRowStart();

		for (int row = dimStartrow; row < startrow; row++) {
			for (int col = dimStartcol; col < maxcol; col++) {
				StyleCell styleCell = (StyleCell) sheet.getECell(row, col);
				styleCell.setLocked(true);
				styleCell.setForeColor("#000000");// 前景色，字体颜色
				styleCell.setBackColor(cellStyleInfo.getBkc());// 背景色
			}
		}

		for (int row = dimStartrow; row < maxrow; row++) {
			for (int col = dimStartcol; col < startcol; col++) {
				StyleCell styleCell = (StyleCell) sheet.getECell(row, col);
				styleCell.setLocked(true);
				styleCell.setForeColor("#000000");// 前景色，字体颜色
				styleCell.setBackColor(cellStyleInfo.getBkc());// 背景色
			}
		}

	}

	/**
	 * rowColDimensionSpecialColor reads only the background colour from this; a subclass can
	 * override it to recolour the header bands.
	 */
	protected CellStyleInfo getRowColDimensionAreaColor() {
		CellStyleInfo cellStyleInfo = new CellStyleInfo();
		cellStyleInfo.setBkc("#F3F3F5");// 背景色
		cellStyleInfo.setF("10pt Microsoft YaHei");// 样式，字体，字体大小
		return cellStyleInfo;
	}

	/**
	 * The data-unit button's style is derived from the integer data unit.
	 */
	protected void refreshBtnUnitStyle() {
		ReportHelper.refreshBtnUnitStyle(Integer.parseInt(getDataUnit()), this.getView(), "btn_dataunit");
	}

	protected abstract String getDataUnit();

	/**
	 * Column that holds indented member text, or -1 when there is none. invokeSpreadJson builds
	 * the outline only when it is 0 or more.
	 */
	protected int cellIndetCol = -1;
	/**
	 * indentcells maps an indent level to the cells at that level, and each cell gets that level
	 * as its text indent. The outline column is taken from the first cell of the first non-empty
	 * group in map order, on the basis that all indented cells share one column. The one-element
	 * array lets the lambda assign it.
	 */
	protected void dealCellsIndent(IEbSpreadManager ebSpreadManager) {
		Map<Integer, List<ECell>> indentcells = ebSpreadManager.getIndentcells();
		if(indentcells != null && indentcells.size() > 0) {
			final Integer[] col = new Integer[1];
			indentcells.entrySet().forEach(entry -> {
				List<ECell> cells = entry.getValue();
				int ti = entry.getKey();
				if(cells != null && cells.size() > 0) {
					
					if(col[0] == null) {
						col[0] = cells.get(0).getCol();
					}
					cells.forEach(cell -> {
						if(cell != null) {
							((StyleCell)cell).setTextIndent(ti);
						}
					});
				}
			});
			cellIndetCol = col[0];
		}
	}

	  /**
     * 修改成员显示名
     *
     * @param isshowdimnumber 显示编号或名称
     */
	protected void buildSpreadRowColDimension(boolean isshowdimnumber) {
		// Shows member numbers when the flag is true and member names when it is false.
		buildSpreadRowColDimension(isshowdimnumber, null);
	}

	protected void buildSpreadRowColDimension(boolean isshowdimnumber, Map<String, List<PropertyObj>> propertyMap) {
		buildSpreadRowColDimension(isshowdimnumber ?
				MemberDisplayTypeEnum.NUMBER.getIndex() : MemberDisplayTypeEnum.NAME.getIndex(), propertyMap);
	}

    /**
     * 修改成员显示名
     *
     * @param memberDisplayType 显示类型
     */
	public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {
		// Rewrites header text for the chosen display type in two passes. The first covers the
		// column-header rows (above the value area) across the whole width, and the second covers
		// the row-header columns (left of the value area) down the whole height, so corner cells
		// are rewritten and queued twice. Property cells use their memname object. Other non-empty
		// cells use the "name" object, or their current text when it has none. All changed cells
		// go to the client in one update.
		IEbSpreadManager ebSpreadManager = getSpreadManager();
		ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
		int maxcol = ebSpreadManager.getEbook().getSheet(0).getRealMaxCols();
		int maxrow = ebSpreadManager.getEbook().getSheet(0).getRealMaxRows();
		int startcol = ebSpreadManager.getEbook().getSheet(0).getValueAreaColStart();
		int startrow = ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart();

		List<ECell> cells = new LinkedList<ECell>();
		for (int row = 0; row < startrow; row++) {
			for (int col = 0; col < maxcol; col++) {
				ECell cell = sheet.getECellNotAdd(row, col);
				if (DimPropertyHelper.checkPropertyCell(cell) && cell.getValue() != null
						&& cell.getUserObject("memname") != null) {
					String memName = cell.getUserObject("memname").toString();
					setCellValueByDisplayType(memberDisplayType, cell, memName);
					cells.add(cell);
				} else if (cell != null && cell.getValue() != null && StringUtils.isNotEmpty(String.valueOf(cell.getValue()))) {
					String memName = Objects.isNull(cell.getUserObject("name"))
							? String.valueOf(cell.getValue())
							: String.valueOf(cell.getUserObject("name"));
					setCellValueByDisplayType(memberDisplayType, cell, memName);
					cells.add(cell);
				}
			}
		}

		for (int row = 0; row < maxrow; row++) {
			for (int col = 0; col < startcol; col++) {
				ECell cell = sheet.getECellNotAdd(row, col);
				if (DimPropertyHelper.checkPropertyCell(cell) && cell.getValue() != null
						&& cell.getUserObject("memname") != null) {
					String memName = cell.getUserObject("memname").toString();
					setCellValueByDisplayType(memberDisplayType, cell, memName);
					cells.add(cell);
				} else if (cell != null && cell.getValue() != null && StringUtils.isNotEmpty(String.valueOf(cell.getValue()))) {
					String memName = Objects.isNull(cell.getUserObject("name"))
							? String.valueOf(cell.getValue())
							: String.valueOf(cell.getUserObject("name"));
					setCellValueByDisplayType(memberDisplayType, cell, memName);
					cells.add(cell);
				}
			}
		}
		getspreadContainer().updateCellValue2(cells);
	}

	/**
	 * 判断模型与模板维度是否一致
	 *
	 * @param templateModel
	 * @return
	 */
	protected boolean checkDimensionisAll(ITemplateModel templateModel) {
		// Returns true, changing nothing, when there is no template or its id is 0. Every dataset
		// dimension not used anywhere in the template is added as a view-point entry fixed to the
		// member "<shortNumber>None". For example, a dimension with short number X not in the
		// template gets member "XNone", and the method returns false. A dimension without such a
		// member is logged and skipped, so it does not make the result false.
		if (templateModel == null
				|| templateModel.getTemplateBaseInfo() == null
				|| templateModel.getTemplateBaseInfo().getId() == 0) {
			return true;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
		Set<String> datasetDims = BgDimensionServiceHelper.getDataSetDims(getTemplateModel().getTemplateBaseInfo().getDatasetID());
		Set<String> templatemodelNumbers = new HashSet<>(16);

		// 收集模板中隐藏维、视图维、页面维和行列维
		for (IViewPointDimensionEntry iViewPointDimensionEntry : templateModel.getHidedimentry()) {
			templatemodelNumbers.add(iViewPointDimensionEntry.getDimension().getNumber());
		}
		for (IViewPointDimensionEntry iViewPointDimensionEntry : templateModel.getViewpointmembentry()) {
			templatemodelNumbers.add(iViewPointDimensionEntry.getDimension().getNumber());
		}
		for (IPageDimensionEntry iPageDimensionEntry : templateModel.getPagemembentry()) {
			templatemodelNumbers.add(iPageDimensionEntry.getDimension().getNumber());
		}
		if (templateModel.getAreaRangeEntry() != null) {
			for (IDimension rowdimension : templateModel.getAreaRangeEntry().getRowdimensions()) {
				templatemodelNumbers.add(rowdimension.getNumber());
			}
			for (IDimension coldimension : templateModel.getAreaRangeEntry().getColdimensions()) {
				templatemodelNumbers.add(coldimension.getNumber());
			}
		}
		if (templateModel.getRowcolDims() != null) {
			templatemodelNumbers.addAll(templateModel.getRowcolDims());
		}

		boolean isall = true;
		// 对数据集的维度进行遍历，缺失的维度以None成员补为视图维
		for (String dimNumber : datasetDims) {
			if (!templatemodelNumbers.contains(dimNumber)) {
				Dimension dimension = modelCacheHelper.getDimension(dimNumber);
				String membernumber = dimension.getShortNumber() + "None";
				Member none_member = modelCacheHelper.getMember(dimension.getNumber(), membernumber);
				if (none_member == null) {
					log.info("Dimension: " + dimension.getNumber() + " not search which number = ：" + membernumber);
					continue;
				}
				IViewPointDimensionEntry viewdimension = new DefaultViewPointDimensionEntry();
				IDimension dimension1 = new DefaultDimension();
				dimension1.setId(dimension.getId());
				dimension1.setName(dimension.getName());
				dimension1.setNumber(dimension.getNumber());
				dimension1.setDSeq(dimension.getSeq());
				viewdimension.setDimension(dimension1);
				IDimensionMember dimensionmember = new DefaultDimMember();
				dimensionmember.setNumber(none_member.getNumber());
				dimensionmember.setId(none_member.getId());
				viewdimension.setMember(dimensionmember);
				templateModel.addViewpointmembentry(viewdimension);
				isall = false;
			}
		}
		return isall;
	}

	/**
	 * Each shortcut name matches a public method of this class with one Object parameter
	 * (pageCacheQuery, enableLogCache, tempateDataSave, forceReleaseMutexCurrentUser,
	 * forceReleaseMutex). The keys are P, E, D, R and M with the same four flags.
	 */
	protected void regShortcutKey() {
		getspreadContainer().setShortcutKey(new Shortcut("pageCacheQuery", "P", true, true, true, false));
		getspreadContainer().setShortcutKey(new Shortcut("enableLogCache", "E", true, true, true, false));
		getspreadContainer().setShortcutKey(new Shortcut("tempateDataSave", "D", true, true, true, false));

		getspreadContainer().setShortcutKey(new Shortcut("forceReleaseMutexCurrentUser", "R", true, true, true, false));
		getspreadContainer().setShortcutKey(new Shortcut("forceReleaseMutex", "M", true, true, true, false));
	}
	/**
	 * Opens the template data save form as a modal, passing this form's templateid parameter. Any
	 * failure is rethrown as a KDBizException that keeps the message.
	 */
	public void tempateDataSave(Object o) {
		try {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("eb_templatedatasave");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("templateid", getView().getFormShowParameter().getCustomParam("templateid"));
			getView().showForm(formShowParameter);
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Passing true clears the report mutex "eb_rpt_mutexkey" for all holders, as the success
	 * message states; forceReleaseMutexCurrentUser passes false to clear only the current user's
	 * locks.
	 */
	public void forceReleaseMutex(Object o) {
		AppCacheMutexRequestService mutexRequestService = new AppCacheMutexRequestService(getView(), "eb_rpt_mutexkey");
		mutexRequestService.forceReleaseMutex(true);
		getView().showSuccessNotification(ResManager.loadKDString("强制清空报表互斥锁成功。", "AbstractReportPlugin_29", "epm-eb-spread", new Object[0]));
	}

	public void forceReleaseMutexCurrentUser(Object o) {
		AppCacheMutexRequestService mutexRequestService = new AppCacheMutexRequestService(getView(), "eb_rpt_mutexkey");
		mutexRequestService.forceReleaseMutex(false);
		getView().showSuccessNotification(ResManager.loadKDString("强制清空当前用户所持有的报表互斥锁成功。", "AbstractReportPlugin_30", "epm-eb-spread", new Object[0]));
	}

	/**
	 * Dumps every page-cache entry as "key=value;" text into a modal eb_crossdiminfo form. Any
	 * failure becomes a KDBizException.
	 */
	public void pageCacheQuery(Object o) {
		try {
			IPageCache pageCache = getView().getService(IPageCache.class);
			if (pageCache != null) {
				Map<String, String> map = pageCache.getAll();
				StringBuilder sb = new StringBuilder();
				char char_eq = '=';
				char char_semicolon = ';';
				map.entrySet().forEach(e -> {
							sb.append(e.getKey()).append(char_eq).append(e.getValue()).append(char_semicolon);
						}
				);

				FormShowParameter formparam = new FormShowParameter();
				formparam.setFormId("eb_crossdiminfo");
				formparam.setParentPageId(getView().getPageId());
				formparam.getOpenStyle().setShowType(ShowType.Modal);
				formparam.setCaption("Message");
				formparam.setCustomParam("showMessage", sb.toString());
				getView().showForm(formparam);
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Toggles the page-cache flag between "true" and "false". logCacheEnabled treats only the
	 * exact text "true" as on, so an absent flag counts as off.
	 */
	public void enableLogCache(Object o) {
		if (logCacheEnabled()) {
			getPageCache().put("enableLogCache", "false");
			this.getView().showTipNotification("Disable LogCache.");
		} else {
			getPageCache().put("enableLogCache", "true");
			this.getView().showTipNotification("Enable LogCache.");
		}
	}

	public boolean logCacheEnabled() {
		return "true".equals(getPageCache().get("enableLogCache"));
	}

	/**
	 * 解决插件扩展自定义控件问题
	 */
	public void addF7IntoCustoms() {
		// Registers "cellf7" as a custom control of the view.
		getView().addCustomControls(new String[]{"cellf7"});
	}

	/**
	 * 记录日志
	 */
	public void writeLog(String opName, String opDescription) {
		// Builds the operation log entry from the form's app id and the model's entity name. Any
		// Throwable is logged and swallowed, so the calling operation goes on.
		try {
			AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, AppMetadataCache.getAppInfo(this.getBizAppId()).getId(),
					this.getBizEntityNumber());
			LogServiceHelper.addLog(logInfo);
		} catch (Throwable e) {
			log.info("", e);
		}
	}

	public String getBizAppId() {
		return getView().getFormShowParameter().getAppId();
	}

	public String getBizEntityNumber() {
		return getModel().getDataEntityType().getName();
	}

	/**
	 * Returns false here; a subclass overrides it to report unsaved changes.
	 */
	public boolean isModified() {
		return false;
	}

	public void setModified(boolean modified) {

	}

	/**
	 * 保存报表数据
	 */
	public void saveReportData() {
		// afterSaveReoprt is always called. It receives false when beforeSaveReport refused, so
		// the after-save work runs only on a real success.
		boolean canSave = beforeSaveReport();
		boolean saveSuss = false;
		if (canSave) {
			saveSuss = beginSaveReportData();
		}
		afterSaveReoprt(saveSuss);
	}

	/**
	 * 设置默认维度成员
	 * 
	 * @param defaultDimMember
	 */
	public void setDefaultDimMember(Map<String, Long> defaultDimMember) {

	}

	public void setExtraQfilter(Map<String, QFilter> extraQfilter) {

	}

	/**
	 * 基础资料选择打开前事件
	 * 
	 * @param b
	 */
	public void beforeF7Select(BeforeF7SelectEvent b) {

	}

	/**
	 * 字段变化事件
	 * 
	 * @param e
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		// Only F7 controls whose key starts with "ebf7_" are handled. Outside the report query
		// process, clearing a control is undone by writing the old member id back, and nothing is
		// refreshed. Report query changes on "_page", "_row" or "_col" controls stop before
		// refreshing. Otherwise the clicked key is cached, the report-process id is updated, and
		// the sheet is rebuilt.
		String key = e.getProperty().getName();
		if (key != null && key.startsWith("ebf7_")) {
			String curFormId = getView().getFormShowParameter().getFormId();
			Boolean isReportQueryPro = "eb_reportqueryprocess".equals(curFormId);
			// 非报表查询，维度基础资料置为空时 还原维度
			if (!isReportQueryPro) {
				DynamicObject oldValueObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
				if (e.getChangeSet()[0].getNewValue() == null) {
					getModel().setValue(key, (Long)(oldValueObj.getLong("id")));
					return;
				}
			}
			// 原值新值相同无需处理
			if (e.getChangeSet()[0].getNewValue() == e.getChangeSet()[0].getOldValue()) {
				return;
			}
			Boolean isFire = isFireChanged(key);
			// 报表查询，维度变化且无变更切换时 不处理
			if (isReportQueryPro && !isFire) {
				return;
			}
			// 将单击基础资料控件的key放入缓存
			getView().getPageCache().put("clickdimkey", key);
			//1.更新当前页面对应的报表实例缓存
			this.updatePageCache(e);
			//2.普通的刷新事件
			refreshWhenPageDimChanged(e);
		}
	}


	/**
	 * Acts only on the version, period, data type and entity controls. The changed control
	 * supplies its own id. Missing ids come from the task list named by current_taskp, or from the
	 * CURRENT_* page-cache keys when no task list is found. The entity always comes from the
	 * entity control, or is 0 when that is empty.
	 */
	private void updatePageCache(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		Set<String> set = new HashSet<>(16);
		set.add("ebf7_version");
		set.add("ebf7_budgetperiod");
		set.add("ebf7_datatype");
		set.add("ebf7_entity");
		if (!set.contains(key)) {
			return;
		}
		if (null == getTemplateModel() || null == getTemplateModel().getTemplateBaseInfo()) {
			return;
		}
		Long templateId = getTemplateModel().getTemplateBaseInfo().getId();
		Long orgId = 0l;
		// The id written to the entity filter is always read from the entity control.
		if (null != getModel().getValue("ebf7_entity")) {
			orgId = ((DynamicObject) getModel().getValue("ebf7_entity")).getLong("id");
		}
		Long versionId = 0l, periodId = 0l, typeId = 0l;
		DynamicObject object = (DynamicObject) (e.getChangeSet()[0].getNewValue());
		if (object != null) {
			if ("ebf7_version".equals(key)) {
				versionId = object.getLong("id");
			}
			if ("ebf7_budgetperiod".equals(key)) {
				periodId = object.getLong("id");
			}
			if ("ebf7_datatype".equals(key)) {
				typeId = object.getLong("id");
			}
		}

		String taskListId = getPageCache().get("current_taskp");
		DynamicObject taskList = null;
		if (!StringUtils.isEmpty(taskListId)) {
			taskList = QueryServiceHelper.queryOne("eb_tasklist",
					"year.id yearid,datatype.id datatypeid,version.id versionid , year.number yearnumber,"
							+
							" datatype.number datatypenumber, version.number versionnumber ",
					new QFilter[] { new QFilter("id", "=", IDUtils.toLong(taskListId)) });
			if (taskList != null) {
				if (0L == typeId) {
					typeId = taskList.getLong("datatypeid");
				}
				if (0L == versionId) {
					versionId = taskList.getLong("versionid");
				}
				if (0L == periodId) {
					periodId = taskList.getLong("yearid");
				}
			}
		}
		if (taskList == null) {
			if (0L == typeId) {
				typeId = IDUtils.toLong(getPageCache().get("CURRENT_DATATYPE"));
			}
			if (0L == versionId) {
				versionId = IDUtils.toLong(getPageCache().get("CURRENT_VERSION"));
			}
			if (0L == periodId) {
				periodId = IDUtils.toLong(getPageCache().get("CURRENT_PERIOD"));
			}

		}

		// Any missing id among template, version, period or data type leaves curPageProcessId
		// untouched. A zero entity does not stop the lookup.
		if (templateId == 0L || versionId == 0L || periodId == 0L || typeId == 0L) {
			return;
		}

		QFilter qFilter = new QFilter("datatype", "=", typeId);
		qFilter.and("template", "=", templateId);
		qFilter.and("entity", "=", orgId);
		qFilter.and("version", "=", versionId);
		qFilter.and("period", "=", periodId);

		// For example, version 501 picked, with period 301 and data type 401 taken from the task
		// list, finds the eb_reportprocess of this template and entity with those ids. Its id is
		// cached as curPageProcessId, and the key is removed when no row matches.
		DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "id", qFilter.toArray());
		if (reportProcess != null) {
			getPageCache().put("curPageProcessId", Long.toString(reportProcess.getLong("id")));
		} else {
			getPageCache().remove("curPageProcessId");
		}

	}

	/**
	 * Returns false for keys ending in "_page", "_row" or "_col", which propertyChanged then
	 * ignores on the report query process form.
	 */
	private Boolean isFireChanged(String controlKey) {
		Boolean result = true;

		String suffix = getCtrlKeySuffix(controlKey);
		if ("page".equals(suffix) || "row".equals(suffix) || "col".equals(suffix)) {
			result = false;
		}
		return result;
	}

	/**
	 * Returns the text after the last underscore, e.g. "ebf7_entity_page" gives "page". A key
	 * without an underscore is returned whole.
	 */
	public String getCtrlKeySuffix(String ctrlKey) {
		int pos = ctrlKey.lastIndexOf("_");
		String suffix = ctrlKey.substring(pos + 1);
		return suffix;
	}

	/**
	 * 从缓存获取最新的维度映射
	 * 
	 * @return
	 */
	public Map<String, String> getDimMapping() {
		// The report query process form reads the mapping from cache_f7key_dim_map, and other
		// forms read it from f7_mapping_cache. When the cache holds nothing, the f7_mapping_key
		// form parameter is used. The value is deserialised with ObjectSerialUtil into an F7
		// control key → dimension number map, and is an empty map when no value is found.
		String f7serial = "";
		if ("eb_reportqueryprocess".equals(getView().getFormShowParameter().getFormId())) {
			log.info("report_getDimMapping :cache_f7key_dim_map");
			f7serial = getPageCache().get("cache_f7key_dim_map");
		} else {
			f7serial = getPageCache().get("f7_mapping_cache");
			log.info("report_getDimMapping :f7_mapping_key");
		}
		if (f7serial == null) {
			f7serial = (String) getView().getFormShowParameter().getCustomParam("f7_mapping_key");
		}
		Map<String, String> dim_f7Key = new HashMap<>();
		if (kd.bos.util.StringUtils.isNotEmpty(f7serial)) {
			dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
		}
		return dim_f7Key;
	}

	/**
	 * 页面维度过滤变化
	 * 
	 * @param e
	 */
	protected void refreshWhenPageDimChanged(PropertyChangedArgs e) {
		// Builds the default member of every mapped dimension. The changed control supplies its
		// new member id and every other mapped control its current value, and controls without a
		// value are skipped. For example, mapping {ebf7_entity: Entity, ebf7_version: Version}
		// with version 501 picked while entity holds 101 gives {Entity:101, Version:501}.
		String key = e.getProperty().getName();
		Boolean isDyType = e.getChangeSet()[0].getNewValue() instanceof DynamicObject;
		// Only DynamicObject values can give a member id, so any other new value (including null)
		// is ignored.
		if (!isDyType) {
			return;
		}

		DynamicObject newValueObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (newValueObj == null) {
			return;
		}
		// 获取所有的页面维度
		Map<String, String> mapping = getDimMapping();
		if (mapping == null) {
			throw new KDBizException(
					ResManager.loadKDString("页面维维度映射为空，请打开页面重试。", "AbstractReportPlugin_10", "epm-eb-spread", new Object[0]));
		}

		Map<String, Long> defaultDimMember = new HashMap<>(16);
		// 获取修改的是页面基础资料控件还是视图维度,basekey也是视图维度的controler
		String baseKey = getF7BaseKey(key);
		// 根据页面的基础资料控件和视图过滤值，构造默认的维度参数
		DynamicObject finalNewValueObj = newValueObj;
		Map<String, String> defaultDimMemberLog = new HashMap<>(16);

		log.info("report_refreshWhenPageDimChanged_params:controlkey:" + key + "---formId:" + getView().getFormShowParameter().getFormId()
				+ "---DimMapping:" + SerializationUtils.toJsonString(mapping) + "---baseKey:" + baseKey
				+ "--- newValueID:" + finalNewValueObj.getLong("id"));

		mapping.forEach((f7key, dimnumber) -> {
			if (f7key.equals(key)) {
				defaultDimMember.put(dimnumber, finalNewValueObj.getLong("id"));
				defaultDimMemberLog.put(dimnumber, finalNewValueObj.getLong("id") + "_" + finalNewValueObj.getString("number"));
			} else {
				DynamicObject dynamicObject = (DynamicObject) getModel().getValue(f7key);
				if (dynamicObject != null) {
					defaultDimMember.put(dimnumber, dynamicObject.getLong("id"));
					defaultDimMemberLog.put(dimnumber, dynamicObject.getLong("id") + "_" + dynamicObject.getString("number"));

				}
			}

			// Runs once per mapping entry, each time with the changed control's filter.
			// setExtraQfilter does nothing in this class, so only a subclass keeps the entity
			// filter.
			if (baseKey.equals("ebf7_entity")) {// 页面维度中实体要加过滤
				BasedataEdit basedataEdit = getView().getControl(key);
				if (basedataEdit != null && basedataEdit.getQFilter() != null) {
					Map<String, QFilter> extraQfilter = new HashMap<String, QFilter>();
					extraQfilter.put(SysDimensionEnum.Entity.getNumber(), basedataEdit.getQFilter());
					// 组织过滤
					setExtraQfilter(extraQfilter);
				}

			}
		});
		log.info("report_refreshWhenPageDimChanged:" + SerializationUtils.toJsonString(defaultDimMemberLog));

		// 缓存
		getPageCache().put("defaultDimMember", ObjectSerialUtil.toByteSerialized(defaultDimMember));

		// The defaults are serialised into the page cache first, so the rebuild started here can
		// read them. afterCreateNewData skips the rebuild when the mock flag is set.
		afterCreateNewData(null);// 重新初始化
		return;
	}

	/**
	 * True only when isEmptyrowsVisible holds "false" in any letter case; an absent key means
	 * empty rows are shown.
	 */
	public boolean isHideEmptyRowsOn() {
		return "false".equalsIgnoreCase(getPageCache().get("isEmptyrowsVisible"));
	}

	public void resetHideEmptyRows() {
		getPageCache().remove("isEmptyrowsVisible");
	}

	public boolean isHideEmptyColsOn() {
		return "false".equalsIgnoreCase(getPageCache().get("isEmptycolsVisible"));
	}

	public void resetHideEmptyCols() {
		getPageCache().remove("isEmptycolsVisible");
	}

	/**
	 * Only the report query process applies the cached hide flags here, and it does so without
	 * reloading data. hideShowEmptyRows and hideShowEmptyCols do nothing in this class.
	 */
	public void setEmptyRowColVisiable() {
		if (isReportQueryProcess()) {
			if (isHideEmptyRowsOn()) {
				// 报表查询先设置隐藏，不刷新数据，后续刷新
				hideShowEmptyRows(false);
			}
			if (isHideEmptyColsOn()) {
				// 报表查询先设置隐藏，不刷新数据，后续刷新
				hideShowEmptyCols(false);
			}
		}
	}

	public boolean isReportQueryProcess() {
		return "eb_reportqueryprocess".equals(getView().getFormShowParameter().getFormId());
	}

	public void hideShowEmptyRows(boolean isVisible) {

	}

	public void hideShowEmptyCols(boolean isVisible) {

	}

	/**
	 * 获取修改的基础资料控件
	 * 
	 * @param ctrlKey
	 * @return
	 */
	public String getF7BaseKey(String ctrlKey) {

		// Strips a "_row", "_col" or "_page" suffix so the key names the base control, e.g.
		// "ebf7_entity_row" gives "ebf7_entity". A key like "ebf7_entity" is returned unchanged
		// because its suffix is "entity".
		String baseKey = ctrlKey;
		// 行维、列维、页面维度修改后的key后缀分别是"_row"\"_col"\"_page"
		int lastPos = ctrlKey.lastIndexOf("_");
		String suffix = ctrlKey.substring(lastPos + 1);
		if (suffix.equals("row") || suffix.equals("col") || suffix.equals("page")) {
			baseKey = ctrlKey.substring(0, lastPos);
		}
		return baseKey;
	}

	public void afterSaveReoprt(boolean saveSuss) {
		// Nothing happens after a failed or refused save.
		if (saveSuss) {
			// 保存成功后隐藏规则面板
			getView().setVisible(false, "showbizrulepanel");
			// 写入调整记录
			String isApproveBill = getPageCache().get("isApproveBill");
			// Notes are written on approval-bill pages unless checkApproveBillStatus returns "C".
			// An empty status, meaning no bill was found, still writes them.
			if (StringUtils.isNotEmpty(isApproveBill) && !StringUtils.equals("C", checkApproveBillStatus())) {
				String membersKeyCache = getPageCache().get("membersKeyCache");
				if (StringUtils.isNotEmpty(membersKeyCache)) {
					Map<String, Map<String, Object>> membersKeyMap = SerializationUtils.fromJsonString(membersKeyCache,
							Map.class);
					if (membersKeyMap != null && membersKeyMap.size() > 0) {
						saveModifyNote(membersKeyMap);
					}
				}
			}
			// 更新缓存
			cacheSpreadManager();
		}
	}

	/**
	 * 查询当前报表实例对应审批单的单据状态
	 * 
	 * @return 单据状态，查不到时返回空串
	 */
	private String checkApproveBillStatus() {
		// Finds the report instance by process id, then the approval bill with the same entity,
		// version, data type and period whose entry has this template. It returns that bill's
		// status, or "" when either lookup fails or the id is null or 0.
		Long reportProcessId = getProcessId();
		if (reportProcessId != null && reportProcessId != 0) {
			QFilter reportProcessQFilter = new QFilter("id", "=", reportProcessId);
			DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess",
					"entity,version,datatype,period,template", reportProcessQFilter.toArray());
			if (reportProcess != null) {
				QFilter approveBillQFilter = new QFilter("eborgid", "=", reportProcess.getLong("entity"));
				approveBillQFilter.and("dim_version", "=", reportProcess.getLong("version"));
				approveBillQFilter.and("dim_datatype", "=", reportProcess.getLong("datatype"));
				approveBillQFilter.and("dim_period", "=", reportProcess.getLong("period"));
				approveBillQFilter.and("entryentity.tempid", "=", reportProcess.getLong("template"));
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "billstatus",
						approveBillQFilter.toArray());
				if (dynamicObject != null) {
					return dynamicObject.getString("billstatus");
				}
			}
		}
		return "";
	}

	/**
	 * 保存修改记录
	 * 
	 * @param membersKeyMap
	 */
	public void saveModifyNote(Map<String, Map<String, Object>> membersKeyMap) {
		// The process id comes from current_report_id for the REPORT type and from the field
		// otherwise. Each existing note for a members key gets one new entry row recording the
		// modifier, date, old and new value, the current audit node and the approver. Keys without
		// a note get a new eb_approvelnote with enable "1" and status "C". Updates are saved
		// before inserts, and membersKeyCache is set to null only after both succeed.
		Long processId = this.getProcessId();
		if (ProcessTypeEnum.REPORT.getNumber().equalsIgnoreCase(this.getProcessType())) {
			processId = IDUtils.toLong(getPageCache().get(CURRENT_REPORT_ID));
		}

		if (IDUtils.isNull(processId) || membersKeyMap == null || membersKeyMap.isEmpty()) {
			return;
		}

		String curNodeName = getPageCache().get("curAuditNodeName");
		Long modelId = this.getTemplateModel().getModelId();
		Long templateId = this.getTemplateModel().getTemplateBaseInfo().getId();
		Long userId = UserUtils.getUserId();
		Date date = TimeServiceHelper.now();

		// 生成所有需要保存的数据
		Map<String, DynamicObject> allNewNotes = new HashMap<>(membersKeyMap.size());

		// 1.数据库查询
		Map<String, DynamicObject> existNotes = queryModifyNote(processId, membersKeyMap.keySet());
		// 2.需要通过ID更新的数据
		Map<String, DynamicObject> addNotes = new HashMap<>(existNotes.size());
		// Keys that have a note but no value map in the edit cache are skipped, so no empty row is
		// appended.
		for (Map.Entry<String, DynamicObject> entry : existNotes.entrySet()) {
			DynamicObject note = entry.getValue();
			String membersKey = entry.getKey();
			Map<String, Object> value = membersKeyMap.get(membersKey);
			if (value == null) {
				continue;
			}
			DynamicObjectCollection entryEntity = note.getDynamicObjectCollection("entryentity");
			DynamicObject d = new DynamicObject(entryEntity.getDynamicObjectType());
			d.set("modifier", userId);
			d.set("modifydate", date);
			d.set("modifyvalue", value.get("newValue"));
			// A BigDecimal old value is stored without trailing zeros in plain notation, e.g.
			// 1.500 gives "1.5" and 1E+2 gives "100". Any other value is stored as it is.
			if (value.get("oldValue") instanceof BigDecimal) {
				BigDecimal oldValue = (BigDecimal) value.get("oldValue");
				d.set("oldvalue", oldValue.stripTrailingZeros().toPlainString());
			} else {
				d.set("oldvalue", value.get("oldValue"));
			}
			d.set("approvelperiod", curNodeName);
			d.set("approver", userId);
			entryEntity.add(d);
			note.set("entryentity", entryEntity);
			addNotes.put(membersKey, note);
		}

		// 3.新数据
		for (Map.Entry<String, Map<String, Object>> entry : membersKeyMap.entrySet()) {
			if (!existNotes.containsKey(entry.getKey())) {
				Map<String, Object> value = entry.getValue();
				if (value == null) {
					continue;
				}
				DynamicObject newNote = BusinessDataServiceHelper.newDynamicObject("eb_approvelnote");
				newNote.set("model", modelId);
				if (ProcessTypeEnum.REPORT.getNumber().equalsIgnoreCase(this.getProcessType())) {
					newNote.set("rptentity", processId);
				} else {
					newNote.set("taskprocess", processId);
				}
				newNote.set("memberskey", entry.getKey());
				newNote.set("templateid", templateId);
				newNote.set("enable", "1");
				newNote.set("status", "C");
				DynamicObjectCollection entryEntity = newNote.getDynamicObjectCollection("entryentity");
				DynamicObject d = new DynamicObject(entryEntity.getDynamicObjectType());
				d.set("modifier", userId);
				d.set("modifydate", date);
				d.set("modifyvalue", value.get("newValue"));
				if (value.get("oldValue") instanceof BigDecimal) {
					BigDecimal oldValue = (BigDecimal) value.get("oldValue");
					d.set("oldvalue", oldValue.stripTrailingZeros().toPlainString());
				} else {
					d.set("oldvalue", value.get("oldValue"));
				}
				d.set("approvelperiod", curNodeName);
				d.set("approver", userId);
				entryEntity.add(d);
				newNote.set("entryentity", entryEntity);
				allNewNotes.put(entry.getKey(), newNote);
			}
		}
		try {
			// 需要更新的
			if (addNotes.size() > 0) {
				SaveServiceHelper.save(addNotes.values().toArray(new DynamicObject[addNotes.size()]));
			}
			// 新增
			if (allNewNotes.size() > 0) {
				SaveServiceHelper.save(allNewNotes.values().toArray(new DynamicObject[allNewNotes.size()]));
			}
			getPageCache().put("membersKeyCache", null);
		} catch (Exception e) {
			// Any failure while saving is replaced by one generic message, and the edit cache is
			// left in place, so the notes can be written on a later save.
			throw new KDBizException(
					ResManager.loadKDString("保存调整记录失败", "AbstractReportPlugin_12", "epm-eb-spread", new Object[0]));
		}
	}

	/**
	 * 根据单元格集合查询调整结果
	 * 
	 * @param processId
	 * @param membersKeySet
	 * @return
	 */
	private Map<String, DynamicObject> queryModifyNote(Long processId, Set<String> membersKeySet) {
		// Loads every note of the process and keeps those whose memberskey is in the requested
		// set. If two notes share a key, the one loaded later replaces the earlier one.
		Map<String, DynamicObject> map = new HashMap<>(16);
		String selectFields = "id,model,taskprocess,rptentity,templateid,memberskey,enable,status,entryentity.modifier,entryentity.modifydate,entryentity.modifyvalue,entryentity.oldvalue,entryentity.approvelperiod,entryentity.approver";
		QFilter qFilter1 = null;
		if (ProcessTypeEnum.REPORT.getNumber().equals(this.getProcessType())) {
			qFilter1 = new QFilter("rptentity.id", "=", processId);
		} else {
			qFilter1 = new QFilter("taskprocess.id", "=", processId);
		}
		DynamicObject[] notes = BusinessDataServiceHelper.load("eb_approvelnote", selectFields, new QFilter[] { qFilter1 });
		if (notes != null && notes.length > 0) {
			for (DynamicObject note : notes) {
				String mKey = note.getString("memberskey");
				if (membersKeySet.contains(mKey)) {
					map.put(mKey, note);
				}
			}
		}
		return map;
	}

	/**
	 * Gate for saveReportData; returning false skips the save and makes afterSaveReoprt receive
	 * false.
	 */
	public boolean beforeSaveReport() {
		return true;
	};

	/**
	 * Performs the save in a subclass. Its result is what afterSaveReoprt receives.
	 */
	public boolean beginSaveReportData() {
		return true;
	};

	/**
	 * Saves the values entered since the last save (kept per members key with their old and new
	 * value, membersKeyCache) into the cube, through the report save that also runs the
	 * template's rules. A currency metric's value is typed in the sheet's data unit (10^unit) and
	 * stored in the base unit.
	 */
	protected boolean saveChangedCells() {
		// read first, so that afterSaveReoprt caches the request's manager back, not null
		IEbSpreadManager manager = getSpreadManager();
		// Nothing is sent when no edits were recorded, and the method still reports success.
		String changed = getPageCache().get("membersKeyCache");
		if (StringUtils.isEmpty(changed)) {
			return true;
		}
		ITemplateModel model = getTemplateModel();
		String dataUnit = model.getTemplateBaseInfo().getDataunit();
		// A data unit that is empty or "0" means no scaling. Otherwise values are multiplied by 10
		// to that power, e.g. unit "4" turns a typed 12.5 into 125000 in the base unit.
		BigDecimal unit = StringUtils.isEmpty(dataUnit) || "0".equals(dataUnit) ? null : BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
		Map<String, Map<String, Object>> changedCells = SerializationUtils.fromJsonString(changed, Map.class);
		List<BGCell> cells = new ArrayList<>(changedCells.size());
		for (Map.Entry<String, Map<String, Object>> entry : changedCells.entrySet()) {
			// Each key is the JSON of the sorted dimension → member map written by
			// cacheUpdateMembersKey, so parsing it gives the cell's coordinates. A null new value
			// is sent as a null cell value.
			Map<String, String> members = SerializationUtils.fromJsonString(entry.getKey(), Map.class);
			Object value = entry.getValue().get("newValue");
			BigDecimal number = value == null ? null : new BigDecimal(value.toString());
			String metric = members.get(SysDimensionEnum.Metric.getNumber());
			// Only a value whose key has a Metric member of currency data type is scaled; other
			// metrics and keys without a metric are sent as typed.
			if (number != null && unit != null && metric != null && MetricDataTypeEnum.CURRENCY.getIndex()
					.equals(getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metric).getDatatype())) {
				number = number.multiply(unit);
			}
			cells.add(new BGCell(members, number));
		}
		Long modelId = model.getModelId();
		Map<String, Set<String>> scope = new LinkedHashMap<>();
		// The rule scope is every dimension → members list from retrieveQuoteMembers, copied into
		// insertion-ordered sets. The entity comes from the page-view Entity member and is null
		// when there is none.
		model.retrieveQuoteMembers().forEach((dim, numbers) -> scope.put(dim, new LinkedHashSet<>(numbers)));
		PageViewDimMember entity = manager.getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
		Member entityMember = entity == null ? null : getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), entity.getNumber());
		RuleTemplateInfo templateInfo = new RuleTemplateInfo(modelId, model.getTemplateBaseInfo().getId(),
				entityMember == null ? null : entityMember.getId(), scope);
		OlapReportService.getInstance().reportSave(templateInfo, new SaveRequest(modelId, model.getTemplateBaseInfo().getDatasetID(), cells));
		// saved: the next save sends only what is entered after it (an approval-bill page keeps the
		// values for its modify notes, which drop them once written)
		if (StringUtils.isEmpty(getPageCache().get("isApproveBill"))) {
			getPageCache().put("membersKeyCache", null);
		}
		return true;
	}

	public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
		return true;
	};

	/**
	 * Shared by checkDataIsDouble and checkDataIsDate. After the first tip, later invalid input is
	 * still nulled but shows no tip, and this class never sets the flag back to false.
	 */
	boolean checkErrorDisplayed = false;

	/**
	 * A null value passes. A BigDecimal is turned into plain text first, e.g. 1E+3 gives "1000".
	 * The pattern needs a decimal point or an exact "0", so integers are retried with ".0"
	 * appended: "12" becomes "12.0" and passes, "0.00" passes, while "007", ".5" and "1e3" fail. A
	 * failed value is set to null and reported.
	 */
	public boolean checkDataIsDouble(CellValueEvent cellValueEvent) {
		Object value = cellValueEvent.getNewValue();
		if (value == null) {
			return true;
		}
		if (value instanceof BigDecimal) {
			value = ((BigDecimal) value).toPlainString();
		}
		boolean isDouble = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$")
				.matcher(String.valueOf(value)).find();
		if (!isDouble) {
			isDouble = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$")
					.matcher(String.valueOf(value) + ".0").find();
			if (!isDouble) {
				cellValueEvent.setSetValueNull(true);
				if (!checkErrorDisplayed) {
					getView().showTipNotification(
							ResManager.loadKDString("当前单元格只能填入数字，请重新填入。", "AbstractReportPlugin_13", "epm-eb-spread", new Object[0]));
					checkErrorDisplayed = true;
				}
				return false;
			}
		}
		// 检查填入数值是否超出范围，超出不设置不提交
		BigDecimal tmpValue = null;
		try {
			tmpValue = new BigDecimal(String.valueOf(value));
			if (tmpValue.compareTo(BgConstant.MAX_VALUE) > 0 || tmpValue.compareTo(BgConstant.MIN_VALUE) < 0) {
				cellValueEvent.setSetValueNull(true);
				String valueStr = tmpValue.stripTrailingZeros().toPlainString();
				if (!checkErrorDisplayed) {
					getView().showTipNotification(ResManager.loadResFormat("当前单元格填入的数值(%1)超出范围，请重新填入。",
							"AbstractReportPlugin_14", "epm-eb-spread", new Object[] { valueStr }));
					checkErrorDisplayed = true;
				}
				return false;
			}
		} catch (Exception ex) {
			cellValueEvent.setSetValueNull(true);
			if (!checkErrorDisplayed) {
				getView().showTipNotification(
						ResManager.loadKDString("当前单元格只能填入数字，请重新填入。", "AbstractReportPlugin_13", "epm-eb-spread", new Object[0]));
				checkErrorDisplayed = true;
			}
			return false;
		}
		return true;
	}

	/**
	 * A null value passes, and so does any value starting with "/OADate". Everything else must
	 * parse as yyyy/MM/dd with lenient parsing off, so "2019/09/10" passes while "2019/13/01" and
	 * "2019-09-10" are nulled and reported.
	 */
	public boolean checkDataIsDate(CellValueEvent cellValueEvent) {
		boolean convertSuccess = true;
		if (cellValueEvent.getNewValue() == null) {
			return true;
		}
		String values = String.valueOf(cellValueEvent.getNewValue());
		// OADate格式的日期直接通过
		if (values.startsWith("/OADate")) {
			return true;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		try {
			format.setLenient(false);
			format.parse(String.valueOf(cellValueEvent.getNewValue()));
		} catch (ParseException e) {
			convertSuccess = false;
			cellValueEvent.setSetValueNull(true);
			if (!checkErrorDisplayed) {
				getView().showTipNotification(ResManager.loadKDString("当前单元格只能日期类型，如2019/09/10，请重新填入。",
						"AbstractReportPlugin_15", "epm-eb-spread", new Object[0]));
				checkErrorDisplayed = true;
			}
		}
		return convertSuccess;
	}

	/**
	 * 查看附件
	 * 
	 * @param args
	 */
	@Override
	public void viewAttchement(Object args) {
		showAttchement(args);
	}

	/**
	 * 查看附件
	 * 
	 * @param args
	 */
	@Override
	public void showAttchement(Object args) {
		// The start position is passed only as the key argument. For the CELL type the next
		// overload ignores it and builds the key from getMemberMapByCell instead.
		String pointStr = getSpreadSelector().getStartPosition();
		if (pointStr == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择有效单元格", "AbstractReportPlugin_16", "epm-eb-spread", new Object[0]));
			return;
		}
		showAttchement(pointStr, "callback_upload_cell_attchement", AttachementTypeEnum.CELL.getValue());
	}

	public void showAttchement(String membersKey, String callbackId, String type) {
		// The attachment form opens read-only on the report query form or when the page was opened
		// from a relation graph.
		showAttchement(membersKey, callbackId, type, isReportQuery() || isFromRelationGraph());
	}

	/**
	 * True when the form was opened with a non-empty relationGraph parameter.
	 */
	private boolean isFromRelationGraph() {
		String idstr = (String) this.getView().getFormShowParameter().getCustomParam("relationGraph");
		return StringUtils.isNotEmpty(idstr);
	}

	/**
	 * For CELL attachments the key is the JSON of the cell's dimension map, sorted by
	 * AttachmentHelper, so it matches keys stored earlier. Read-only mode passes model, template
	 * and dataset ids of 0. An existing attachment is opened by id. With no attachment, a new one
	 * opens only when canEditAttachement returns 1 or -3, and otherwise a tip is shown. The key is
	 * cached for the close callback, which goes to the plugin named in thisPluginNameKey or to the
	 * first plugin.
	 */
	public void showAttchement(String membersKey, String callbackId, String type, Boolean readOnly) {
		String memberskey = "";
		if (AttachementTypeEnum.CELL.getValue().equals(type)) {
			Map<String, String> memMap = getMemberMapByCell("");
			if (memMap == null || memMap.size() == 0) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("选中单元格没有完整的维度组合，请检查！",
								"AbstractReportPlugin_17", "epm-eb-spread", new Object[0]));
				return;
			}
			memMap = AttachmentHelper.sortDimNumByKey(memMap);
			memberskey = SerializationUtils.toJsonString(memMap);
		} else {
			memberskey = membersKey;
		}

		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("eb_reportattachment");
		// 构建参数
		Long modelId = 0L;
		Long templateId = 0L;
		Long dataSetId = 0L;
		if (!readOnly) {
			modelId = this.getTemplateModel().getModelId();
			templateId = this.getTemplateModel().getTemplateBaseInfo().getId();
			dataSetId = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
		}
		Long reportProcessId = IDUtils.toLong(getPageCache().get(CURRENT_REPORT_ID));
		Object pk = getAttachementPk(this.getTemplateModel().getModelId(), reportProcessId, memberskey, type);
		int canStatus = canEditAttachement(reportProcessId);
		if (pk != null) {
			param.setPkId(pk);
		} else {
			if (canStatus != 1 && canStatus != -3) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有附件信息", "AbstractReportPlugin_18", "epm-eb-spread", new Object[0]));
				return;
			}
		}
		Map<String, Object> params = new HashMap<>(8);
		param.setCustomParams(params);
		params.put("modelId", modelId);
		params.put("templateId", templateId);
		params.put("dataSetId", dataSetId);
		params.put("reportprocess", reportProcessId);
		params.put("processtype", getProcessType());
		params.put("memberskey", memberskey);
		params.put("type", type);
		params.put("readonly", readOnly);

		// closeCallBack
		String plugin = getPageCache().get("thisPluginNameKey");
		IFormPlugin formPlugin = getFormPlugin(plugin);
		log.info("showAttchement: formPlugin{} ,callbackId：{}", formPlugin, callbackId);
		CloseCallBack closeCallBack = new CloseCallBack(formPlugin, callbackId);
		param.setCloseCallBack(closeCallBack);
		param.setCaption(
				ResManager.loadKDString("附注及附件", "AbstractReportPlugin_19", "epm-eb-spread", new Object[0]));
		getPageCache().put("memberskey", memberskey);
		this.getView().showForm(param);
	}

	/**
	 * 获取附件主键Id
	 * 
	 * @param reportProcessId
	 * @return
	 */
	private Object getAttachementPk(long modelid, long reportProcessId, String memberskey, String type) {
		// Cell attachments are searched by model and other types by report process. The newest
		// record by modifytime whose stored key contains the given key as a substring wins, and
		// null means there is none.
		Object pk = null;
		List<QFilter> filters = new ArrayList<>(16);
		filters.add(new QFilter("type", "=", type));
		if (AttachementTypeEnum.CELL.getValue().equals(type)) {
			filters.add(new QFilter("modelid", "=", modelid));
		} else {
			filters.add(new QFilter("reportprocess", "=", reportProcessId));
		}
		DynamicObjectCollection doc = QueryServiceHelper.query("eb_reportattachment", "id,memberskey", filters.toArray(new QFilter[filters.size()]), "modifytime desc");
		if (doc != null && doc.size() > 0) {
			Optional<DynamicObject> first = doc.stream().filter(e -> e.getString("memberskey") != null && e.getString("memberskey").contains(memberskey)).findFirst();
			if (first.isPresent()) {
				DynamicObject dynamicObject = first.get();
				pk = dynamicObject.getLong("id");
			}
		}
		return pk;
	}

	/**
	 * 查看调整修改记录
	 * 
	 * @param args
	 */
	@Override
	public void modifyNote(Object args) {
		// Works on a single cell only. The members key is built the same way as in
		// cacheUpdateMembersKey, and the process id is chosen the same way as in saveModifyNote,
		// so the list shows the notes saveModifyNote wrote for this cell.
		int startRow = getSpreadSelector().getStartRow();
		int endRow = getSpreadSelector().getEndRow();
		int startCol = getSpreadSelector().getStartCol();
		int endCol = getSpreadSelector().getEndCol();

		if (startRow != endRow || startCol != endCol) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择单个单元格进行查看", "AbstractReportPlugin_20", "epm-eb-spread", new Object[0]));
			return;
		}

		Map<String, String> memMap = getMemberMapByCell("");
		if (memMap == null || memMap.size() == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("选中单元格没有完整的维度组合，请检查！",
							"AbstractReportPlugin_17", "epm-eb-spread", new Object[0]));
			return;
		}
		memMap = AttachmentHelper.sortDimNumByKey(memMap);
		String memberskey = SerializationUtils.toJsonString(memMap);

		Long processId = this.getProcessId();
		if (ProcessTypeEnum.REPORT.getNumber().equalsIgnoreCase(this.getProcessType())) {
			processId = IDUtils.toLong(getPageCache().get(CURRENT_REPORT_ID));
		}
		Long modelId = this.getTemplateModel().getModelId();
		Long templateId = this.getTemplateModel().getTemplateBaseInfo().getId();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_modifynotelist");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> params = new HashMap<>(8);
		// The model id is passed as text, or null when the template has no model.
		if (modelId == null) {
			params.put("modelId", null);
		} else {
			params.put("modelId", modelId.toString());
		}
		params.put("templateId", templateId);
		if (ProcessTypeEnum.REPORT.getNumber().equals(this.getProcessType())) {
			params.put("reportproid", processId);
		} else {
			params.put("taskproid", processId);
		}
		params.put("processtype", getProcessType());
		params.put("memberskey", memberskey);
		showParameter.setCustomParams(params);
		showParameter.setCaption(
				ResManager.loadKDString("调整修改记录", "AbstractReportPlugin_21", "epm-eb-spread", new Object[0]));
		showParameter.setShowTitle(true);
		this.getView().showForm(showParameter);
	}

	/**
	 * 删除选中单元格的附件 支持单个和多个选择删除
	 * 
	 * @param args
	 */
	@Override
	public void deleteAttchement(Object args) {
		// Collects a members key and a {row: col} entry, e.g. {"3":"5"}, for every selected cell
		// with a complete member map. It stops when there are none or when canDelAttachement
		// refuses. Both lists are cached so the callback_delete_cell_attachement handler can
		// delete after the user confirms.
		this.getProcessId();
		Long reportProcessId = IDUtils.toLong(getPageCache().get(CURRENT_REPORT_ID));

		int startRow = getSpreadSelector().getStartRow();
		int startCol = getSpreadSelector().getStartCol();
		int endRow = getSpreadSelector().getEndRow();
		int endCol = getSpreadSelector().getEndCol();
		List<String> membersKeyMapList = new ArrayList<>(16);
		List<Map<String, String>> rangeList = new ArrayList<>(16);
		for (int row = startRow; row <= endRow; row++) {
			for (int col = startCol; col <= endCol; col++) {
				Map<String, String> memberMapByCell = getMemberMapByCell(row, col);
				if (memberMapByCell != null && memberMapByCell.size() != 0) {
					Map<String, String> stringStringMap = AttachmentHelper.sortDimNumByKey(memberMapByCell);
					membersKeyMapList.add(SerializationUtils.toJsonString(stringStringMap));
					HashMap<String, String> rangeMap = new HashMap<>(1);
					rangeMap.put(String.valueOf(row), String.valueOf(col));
					rangeList.add(rangeMap);
				}
			}
		}
		if (CollectionUtils.isEmpty(membersKeyMapList)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("选中单元格没有完整的维度组合，请检查！",
							"AbstractReportPlugin_17", "epm-eb-spread", new Object[0]));
			return;
		}

		Boolean canDel = this.canDelAttachement(reportProcessId);
		if (!canDel) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该报表实例已提交，不允许删除附件", "AbstractReportPlugin_22", "epm-eb-spread", new Object[0]));
			return;
		}

		// 询问是否要删除
		String pointStr = getSpreadSelector().getStartPosition();
		// The confirm dialog is shown only when the selection has a start position and a form
		// plugin is found to receive the callback.
		if (!StringUtils.isEmpty(pointStr)) {

			String plugin = getPageCache().get("thisPluginNameKey");
			IFormPlugin formPlugin = getFormPlugin(plugin);
			if (formPlugin != null) {
				String confirmStr = ResManager.loadKDString("是否要删除单元的附件和描述，删除后数据将无法恢复，请确认",
						"AbstractReportPlugin_23", "epm-eb-spread", new Object[0]);
				getView().getPageCache().put("ContextMenuItems_Del_CellAttachement",
						SerializationUtils.toJsonString(membersKeyMapList));
				getView().getPageCache().put("ContextMenuItems_Del_CellAttachement_Range",
						SerializationUtils.toJsonString(rangeList));
				this.getView().showConfirm(confirmStr, MessageBoxOptions.YesNo, new ConfirmCallBackListener(
						"callback_delete_cell_attachement", formPlugin));
			}
		}
	}

	/**
	 * 获取当前插件
	 */
	private IFormPlugin getFormPlugin(String pluginName) {
		// Returns the plugin with the given name from the view's plugin proxy. With no name it
		// returns the first registered plugin, or null when there is none.
		IFormPlugin plugin = null;
		FormViewPluginProxy pluginProxy = getView().getService(FormViewPluginProxy.class);
		if (StringUtils.isNotEmpty(pluginName)) {
			plugin = (IFormPlugin) pluginProxy.getPlugin(pluginName);
		} else {
			if (pluginProxy != null && pluginProxy.getPlugIns().size() > 0) {
				plugin = (IFormPlugin) pluginProxy.getPlugIns().get(0);
			}
		}
		log.info("abstractreport_getFormPlugin:" + pluginName);
		return plugin;
	}

	/**
	 * 执行删除选中单元格的附件
	 * 
	 * @param memberskey
	 * @param type
	 */
	public int doDeleteAttchement(String memberskey, String type) {
		// Deletes every attachment of the type whose stored key contains memberskey as a
		// substring, within the model for cells or within the report process for other types. It
		// returns DeleteServiceHelper's result, or 0 when nothing matched.
		List<QFilter> filters = new ArrayList<>(8);
		if (AttachementTypeEnum.CELL.getValue().equals(type)) {
			filters.add(new QFilter("modelid", "=", this.getTemplateModel().getModelId()));
		} else {
			filters.add(new QFilter("reportprocess", "=", this.getProcessId()));
		}
		filters.add(new QFilter("type", "=", type));
		DynamicObjectCollection doc = QueryServiceHelper.query("eb_reportattachment", "id,memberskey",
				filters.toArray(new QFilter[filters.size()]));
		if (doc != null && doc.size() > 0) {
			Set<Object> pks = doc.stream().filter(e -> e.getString("memberskey") != null && e.getString("memberskey").contains(memberskey)).map(d -> {
				return d.getLong("id");
			}).collect(Collectors.toSet());
			if (pks != null && pks.size() > 0) {
				return DeleteServiceHelper.delete("eb_reportattachment", new QFilter[] { new QFilter("id", "in", pks) });
			}
		}
		return 0;
	}

	/**
	 * 执行删除选中单元格的附件
	 * 
	 * @param memberskeyList
	 * @param type
	 */
	public int batchDeleteAttchement(List<String> memberskeyList, String type) {
		// Unlike doDeleteAttchement, this matches stored keys exactly against the given list, so
		// each key must be in the same sorted JSON form.
		List<QFilter> filters = new ArrayList<>(8);
		if (AttachementTypeEnum.CELL.getValue().equals(type)) {
			filters.add(new QFilter("modelid", "=", this.getTemplateModel().getModelId()));
		} else {
			filters.add(new QFilter("reportprocess", "=", this.getProcessId()));
		}
		filters.add(new QFilter("type", "=", type));
		DynamicObjectCollection doc = QueryServiceHelper.query("eb_reportattachment", "id,memberskey",
				filters.toArray(new QFilter[filters.size()]));
		if (doc != null && doc.size() > 0) {
			Set<Long> pks = doc.stream().filter(e -> e.getString("memberskey") != null && memberskeyList.contains(e.getString("memberskey")))
					.map(d -> {
						return d.getLong("id");
					}).collect(Collectors.toSet());
			if (pks != null && pks.size() > 0) {
				return DeleteServiceHelper.delete("eb_reportattachment", new QFilter[] { new QFilter("id", "in", pks) });
			}
		}
		return 0;
	}

	/**
	 * 查询任务实例的状态和执行人
	 * 
	 * @param taskProId
	 * @return
	 */
	public DynamicObject getTaskProcessStatus(long taskProId) {
		// Returns the task process's state and executor, or null when no row has this id.
		DynamicObject taskProDy = null;
		List<QFilter> filters = new ArrayList<>(1);
		filters.add(new QFilter("id", "=", taskProId));
		taskProDy = QueryServiceHelper.queryOne("eb_taskprocess", "state,executor", filters.toArray(new QFilter[filters.size()]));
		return taskProDy;
	}

	/**
	 * 判断当前实体的报表是否可以维护附件描述
	 * 
	 * @return -1提交状态 -3审批流可编辑 0要操作的实例不存在 1正常
	 */
	public int canEditAttachement(long reportProcessId) {

		// Returns 0 when the instance does not exist. An instance that is underway or completed,
		// or any instance on the report query form, gives -1. The exception is an underway
		// instance whose model allows approval editing for the parent view's app, which gives -3.
		// Everything else gives 1.
		int status = 1;
		DynamicObject reportProcessObj = QueryServiceHelper.queryOne("eb_reportprocess", "status",
				new QFilter[] { new QFilter("id", "=", reportProcessId) });
		if (reportProcessObj == null) {
			return 0;
		}
		String statusFlag = reportProcessObj.getString("status");
		if (BgTaskStateEnum.UNDERWAY.getNumber().equals(statusFlag)
				|| BgTaskStateEnum.COMPLETED.getNumber().equals(statusFlag) || isReportQuery()) {
			if (BgTaskStateEnum.UNDERWAY.getNumber().equals(statusFlag)
					&& CommonUtils.approveEdit(this.getTemplateModel().getModelId(), this.getView().getParentView().getFormShowParameter().getAppId())) {
				status = -3;
			} else {
				status = -1;
			}
		}
		return status;
	}

	/**
	 * 判断并提示当前实例是否可以删除附件描述
	 * 
	 * @param reportProcessId
	 * @return
	 */
	public Boolean canDelAttachement(long reportProcessId) {
		// Codes -1, -2 and 0 show their message and refuse; 1 and -3 allow the deletion.
		int canStatus = canEditAttachement(reportProcessId);
		if (canStatus == -1) {
			this.getView().showMessage(
					ResManager.loadKDString("该报表已提交，不允许删除！", "AbstractReportPlugin_24", "epm-eb-spread", new Object[0]));
			return false;
		}
		if (canStatus == -2) {
			this.getView().showMessage(
					ResManager.loadKDString("当前用户为非分配人，不允许删除！", "AbstractReportPlugin_25", "epm-eb-spread", new Object[0]));
			return false;
		}
		if (canStatus == 0) {
			this.getView()
					.showMessage(ResManager.loadKDString("当前实例不存在！", "AbstractReportPlugin_26", "epm-eb-spread", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 获取附件缓存key
	 * 
	 * @param reportProcessId
	 * @return
	 */
	public String getTaskProAttachementCacheKey(Long reportProcessId) {
		// For example, process 123 gives "123_TaskProAttachementCacheKey", and a null id gives
		// "null_TaskProAttachementCacheKey".
		return String.format("%s_TaskProAttachementCacheKey", reportProcessId);
	}

	/**
	 * 获取附件状态信息
	 * 
	 * @param taskProId
	 * @return
	 */
	public String getAttachementStatus(Long taskProId) {
		// Returns the status text cached by setTaskAttachementTag for the process, or null when
		// none has been cached.
		String content = "";
		String cacheKey = getTaskProAttachementCacheKey(taskProId);
		if (!StringUtils.isEmpty(cacheKey)) {
			content = getPageCache().get(cacheKey);
		}
		return content;
	}

	/**
	 * 重写状态栏
	 * 
	 * @param status
	 */
	public void setStatusBarContent(String status, String cellMsg, String convertStatus) {
		// The process id is chosen the same way as in saveModifyNote, so the status bar shows the
		// attachment text cached for that same process.
		Long processId = ProcessTypeEnum.REPORT.getNumber().equals(this.getProcessType())
				? IDUtils.toLong(getPageCache().get(CURRENT_REPORT_ID))
				: this.getProcessId();
		String attachementContent = getAttachementStatus(processId);
		setStatusBarContent(attachementContent, status, cellMsg, convertStatus);
	}

	public void setStatusBarContent(String attachementContent, String status, String cellMsg, String convertStatus) {
		getspreadContainer().setDisplayContent(attachementContent, status, cellMsg, convertStatus);
	}

	/**
	 * 报表查询的状态栏单元格的附件显示
	 * 
	 * @param reportProcessId
	 */
	public void setTaskAttachementTag(long reportProcessId, String membersKey) {
		// Looks only at TEMPLATE-type attachments of the process and matches the key by substring.
		// The text for "has attachment" or "no attachment" is cached per process and shown in the
		// status bar with the other parts empty.
		List<QFilter> filters = new ArrayList<>(8);
		filters.add(new QFilter("reportprocess", "=", reportProcessId));
		filters.add(new QFilter("type", "=", AttachementTypeEnum.TEMPLATE.getValue()));
		Boolean isShowAttachememt = false;
		DynamicObjectCollection doc = QueryServiceHelper.query("eb_reportattachment", "memberskey",
				filters.toArray(new QFilter[filters.size()]));
		if (doc != null && doc.size() > 0) {
			isShowAttachememt = doc.stream().anyMatch(e -> e.getString("memberskey") != null && e.getString("memberskey").contains(membersKey));
		}
		String attacheCacheKey = getTaskProAttachementCacheKey(reportProcessId);
		String content = "";
		if (isShowAttachememt) {
			content = ResManager.loadKDString("有附件", "AbstractReportPlugin_27", "epm-eb-spread", new Object[0]);
		} else {
			content = ResManager.loadKDString("无附件", "AbstractReportPlugin_28", "epm-eb-spread", new Object[0]);
		}
		getPageCache().put(attacheCacheKey, content);
		setStatusBarContent(content, "", "", "");
	}

	/**
	 * Numbers the dimensions from 1 in the iteration order of the manager's dimension map, e.g.
	 * Entity, Account, Period give 1, 2, 3. Slot 0 is left free for getDimNumbers' array.
	 */
	public Map<String, Integer> getDimIndex() {
		Map<String, Set<String>> alldimensionWithMembers = getSpreadManager().getAlldimensionWithMembers();
		int[] index = { 1 };
		Map<String, Integer> dimindexs = new LinkedHashMap<String, Integer>(16);
		alldimensionWithMembers.forEach((K, V) -> {
			dimindexs.put(K, index[0]);
			++index[0];
		});
		return dimindexs;
	}

	/**
	 * Fills an array of size n+1 indexed by getDimIndex, so slot 0 stays null. Page and view
	 * dimensions are written first, then the area's page-view dimensions, which override them,
	 * then row and column members. Positions in the member lists come from DimPropertyHelper,
	 * which accounts for property columns. The metric data type returned is the last one seen. A
	 * missing row or column member returns null before the keys are set.
	 */
	public String getDimNumbers(MembersKey membersKey, Map<String, Integer> dimindexs, List<String> row_dimnums,
			List<String> col_dimnums, List<CellDimMember> row_dimMembers,
			List<CellDimMember> col_dimMembers, MultiAreaManager multiAreaManager) {
		// 按维度索引收集各维度的成员编码
		String[] dimensionmembers = new String[dimindexs.size() + 1];
		String metricdatedype = null;
		IModelCacheHelper modelCacheHelper = ModelCacheContext
				.getOrCreate(getSpreadManager().getModelobj().getId());
		for (Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry : getSpreadManager().getPageViewDims()
				.entrySet()) {
			if ("Metric".equals(pageViewDimMemberEntry.getKey())) {
				metricdatedype = modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(),
						pageViewDimMemberEntry.getValue().getNumber()).getDatatype();
			}
			dimensionmembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = pageViewDimMemberEntry
					.getValue().getNumber();
		}
		if (multiAreaManager != null && multiAreaManager.getAreaPageViewDims() != null) {
			for (Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry : multiAreaManager
					.getAreaPageViewDims().entrySet()) {
				if ("Metric".equals(pageViewDimMemberEntry.getKey())) {
					metricdatedype = modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(),
							pageViewDimMemberEntry.getValue().getNumber()).getDatatype();
				}
				dimensionmembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = pageViewDimMemberEntry
						.getValue().getNumber();
			}
		}
		// 获取属性映射
		Map<String, List<PropertyObj>> dimPropertys = multiAreaManager==null?null:multiAreaManager.getDimPropertys();
		Map<String, Integer> rowDimPosMap = DimPropertyHelper.getDimPosMap(row_dimnums, dimPropertys);
		int len = row_dimnums.size();
		for (int i = 0; i < len; i++) {
			String dimKey = row_dimnums.get(i);
			int realPos = rowDimPosMap.get(dimKey);
			CellDimMember cellDimMember = row_dimMembers.get(realPos);
			if (cellDimMember == null) {
				return null;
			}
			if (cellDimMember instanceof MetricCellDimMember) {
				metricdatedype = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
			}
			dimensionmembers[dimindexs.get(dimKey)] = cellDimMember.getDimMemberNumber();
		}
		Map<String, Integer> colDimPosMap = DimPropertyHelper.getDimPosMap(col_dimnums, dimPropertys);
		int len1 = col_dimnums.size();
		for (int i = 0; i < len1; i++) {
			String dimKey = col_dimnums.get(i);
			int realPos = colDimPosMap.get(dimKey);
			CellDimMember cellDimMember = col_dimMembers.get(realPos);
			if (cellDimMember == null) {
				return null;
			}
			if (cellDimMember instanceof MetricCellDimMember) {
				metricdatedype = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
			}
			dimensionmembers[dimindexs.get(dimKey)] = cellDimMember.getDimMemberNumber();
		}
		membersKey.setKeys(dimensionmembers);
		return metricdatedype;
	}

	/**
	 * The page members as sorted JSON, the same form the cell members keys use.
	 */
	public String getPageMembersKey() {
		String result = "";
		Map<String, String> pageDimMap = getPageMembers();
		pageDimMap = AttachmentHelper.sortDimNumByKey(pageDimMap);
		result = SerializationUtils.toJsonString(pageDimMap);
		return result;
	}

	/**
	 * Keeps only the template's page dimensions from the manager's page-view members, as dimension
	 * number → member number.
	 */
	public Map<String, String> getPageMembers() {
		List<String> pageDims = this.getTemplateModel().getPagemembentry().stream()
				.map(pageEntry -> pageEntry.getDimension().getNumber()).collect(Collectors.toList());
		Map<String, String> pageDimMap = getSpreadManager().getPageViewDims().entrySet().stream()
				.filter(kvEntry -> pageDims.contains(kvEntry.getKey()))
				.collect(Collectors.toMap(key -> {
					return key.getKey();
				}, value -> {
					return value.getValue().getNumber();
				}));
		return pageDimMap;
	}

	/**
	 * Returns view-point dimensions plus the page dimensions whose F7 controls come before
	 * dimNumber's control in eb_dimpanel. For example, with panel order Entity, Version, Period
	 * and dimNumber Period, it returns the view-point dimensions plus Entity and Version, so
	 * relation filtering depends only on earlier selections.
	 */
	public Map<String, String> getPageMembersBeforeDim(String dimNumber) {
		List<String> viewDims = this.getTemplateModel().getViewpointmembentry().stream()
				.map(pageEntry -> pageEntry.getDimension().getNumber()).collect(Collectors.toList());
		//动态视图中包含了所有的页面维度
		List<String> tempPageDims = this.getTemplateModel().getPagemembentry().stream()
				.map(pageEntry -> pageEntry.getDimension().getNumber()).collect(Collectors.toList());
		Map<String, String> dimMapping = getDimMapping();
		Control dimpanel = getView().getControl("eb_dimpanel");
		if (dimpanel instanceof Container) {
			List<Control> items = ((Container) dimpanel).getItems();
			for (Control item: items) {
				String key = item.getKey();
				String pageDim = dimMapping.get(key);
				if (!StringUtils.isEmpty(pageDim) && tempPageDims.contains(pageDim)) {
					if (!dimNumber.equals(pageDim)) {
						viewDims.add(pageDim);
					} else {
						break;
					}
				}
			}
		}
		Map<String, String> pageDimMap = getSpreadManager().getPageViewDims().entrySet().stream()
				.filter(kvEntry -> viewDims.contains(kvEntry.getKey()))
				.collect(Collectors.toMap(key -> {
					return key.getKey();
				}, value -> {
					return value.getValue().getNumber();
				}));
		return pageDimMap;
	}

	/**
	 * Returns an empty map here. Callers treat empty as an incomplete cell and show a tip, so
	 * attachments and notes need a subclass override.
	 */
	public Map<String, String> getMemberMapByCell(String range) {
		Map<String, String> allDimMap = new LinkedHashMap<>(16);
		return allDimMap;
	}

	public int refreCellTags(String memberskey, String remark, Boolean isShow) {
		int result = 0;
		return result;
	}

	public int resetCellTags(List<Map<String, String>> rangeList) {
		int result = 0;
		return result;
	}

	public Boolean isDimRelation() {
		Boolean result = false;
		return result;
	}

	public Map<String, String> getRowMemberMapByCell() {
		Map<String, String> dimMap = new LinkedHashMap<>(16);
		return dimMap;
	}

	public Map<String, String> getRowFloatMemberMapByCell() {
		Map<String, String> dimMap = new LinkedHashMap<>(16);
		return dimMap;
	}
	
	public Map<String, Map<RelationMember, Set<RelationMember>>> getDimMemRelationMap() {
		// Relation data is looked up for this page's process id.
		return ReportHelper.getDimMemRelationMap(getView(), getProcessId());
	}

	public Map<String, List<String>> getDimRelationMap() {
		return ReportHelper.getDimRelationMap(getView(), getProcessId());
	}

	public List<String> getDimRelationMems(String dim, Map<String, String> dimMemberMap) {
		IModelCacheHelper modelCache = getModelCacheHelper();
		Map<String, List<String>> relationMap = getDimRelationMap();
		return DimensionRelationUtils.getDimRelationMems(modelCache, dim, dimMemberMap, relationMap, getDimMemRelationMap());
	}

	/**
	 * True when the relation map lists related dimensions for this dimension.
	 */
	public Boolean checkPageDimNeedRelationFilter(String dim) {
		Map<String, List<String>> relationMap = getDimRelationMap();
		return relationMap.containsKey(dim);
	}

	public List<String> getPageDimRelationMems(String dim) {
		// Filters by the members selected in dimensions that come before this one, as computed by
		// getPageMembersBeforeDim.
		Map<String,String> pageMemberMap = getPageMembersBeforeDim(dim);
		return getDimRelationMems(dim, pageMemberMap);
	}

	/**
	 * 与传入维度存在关联的维度，选择到某个视图下只有一个子级，则选中子级成员
	 * @param dimNum 维度编码
	 * @param memNum 成员编码
	 * @param dimMemberMap 维度和选中成员集合
	 * @return
	 */
	public Map<String, String> fillDimRelationMap(String dimNum, String memNum, Map<String, String> dimMemberMap) {
		// Returns an empty result unless bgtemplate_info is cached. For each other related
		// dimension currently selected, the member is kept when the relation set of (dimNum,
		// memNum) contains it or when no set is defined. Otherwise the single member of the set,
		// or its single leaf when it has several members, is picked. For example, set {A1} and
		// selected A2 give A1, while a set with leaves A1 and A2 gives nothing.
		IModelCacheHelper modelCache = getModelCacheHelper();
		Long datasetID = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
		// Supplies the view id used for each dimension's leaf test.
		Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetID);
		Map<String, String> result = new HashMap<>(16);
		String bgTemplateInfoJson = getPageCache().get("bgtemplate_info");
		if (StringUtils.isEmpty(bgTemplateInfoJson)) {
			return result;
		}
		Map<String, List<String>> relationMap = getDimRelationMap();
		List<String> relationDims = relationMap.get(dimNum);
		if (CollectionUtils.isNotEmpty(relationDims)) {
			Map<String, Map<RelationMember, Set<RelationMember>>> memRelationMap = getDimMemRelationMap();
			Map<String, Set<String>> relationMemberSetMap = DimensionRelationUtils.getRelationMemberSetMap
					(getModelCacheHelper(), dimNum, memNum, relationMap.get(dimNum), memRelationMap);
			Map<String, String> filterCurDimMap = dimMemberMap.entrySet().stream()
					.filter(kv -> relationDims.contains(kv.getKey()))
					.filter(kv -> !dimNum.equals(kv.getKey()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			for (Map.Entry<String, String> entry : filterCurDimMap.entrySet()) {
				// 选中多值 / 单值不相同 则通过关联关系来判断是否需要变更
				String dim = entry.getKey();
				Set<String> relationMemberSet = relationMemberSetMap.get(dim);
				if (relationMemberSet == null || relationMemberSet.isEmpty()) {
					// 未设置维度关系
					continue;
				}
				// 包含 则不处理 否则 进行填充， 找到所有的末级子节点设置进去
				if (relationMemberSet.contains(entry.getValue())) {
					continue;
				} else {
					List<String> memberList = new ArrayList<>(relationMemberSet);
					if (relationMemberSet.size() > 1) {
						memberList = relationMemberSet.stream().filter(number -> {
							Long viewId = viewsByDataSet.get(dim);
							Member member = modelCache.getMember(entry.getKey(), viewId, number);
							if (member != null && member.isLeaf()) {
								return true;
							}
							return false;
						}).collect(Collectors.toList());
					}
					if (memberList.size() != 1) {
						continue;
					}
					result.put(dim, memberList.get(0));
				}
			}
		}
		return result;
	}

	/**
	 * 根据维度编码和成员编码，填充所有的末级子节点
	 *
	 * @param dimension
	 * @param members
	 * @return
	 */
	public List<String> getAllChildMemeber(String dimension, List<String> members) {
		// A null or empty list is returned as it is. Each member is replaced by all the children
		// getAllChildrenSort returns for it, de-duplicated in a HashSet, so the result has no
		// defined order.
		if (members == null || members.size() == 0) {
			return members;
		}

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getTemplateModel().getModelId());
		Set<String> resultSet = new HashSet<>(members.size());
		for (String relationMem : members) {
			Member curMem = modelCacheHelper.getMember(dimension, relationMem);
			List<Member> childMems = modelCacheHelper.getAllChildrenSort(curMem, true);
			List<String> curSet = childMems.stream().map(temMem -> temMem.getNumber()).collect(Collectors.toList());
			resultSet.addAll(curSet);
		}
		return resultSet.stream().collect(Collectors.toList());
	}

	/**
	 * Created on first use from the template's model and then kept for the plugin's life.
	 * getModelCacheHelper(false) returns null until something has created it.
	 */
	private IModelCacheHelper modelCacheHelper;

	public IModelCacheHelper getModelCacheHelper() {
		return getModelCacheHelper(true);
	}

	public IModelCacheHelper getModelCacheHelper(boolean isCreate) {
		if (modelCacheHelper != null) {
			return modelCacheHelper;
		}
		if (isCreate) {
			modelCacheHelper = ModelCacheContext.getOrCreate(this.getTemplateModel().getModelId());
		}
		return modelCacheHelper;
	}

	public Map<String, String> getMemberMapByCell(int row, int col) {
		Map<String, String> allDimMap = new LinkedHashMap<>(16);
		return allDimMap;
	}

	/**
	 * 缓存已经修改的成员新旧值。
	 * 
	 * @param row
	 * @param col
	 * @param oldValue
	 * @param newValue
	 */
	public void cacheUpdateMembersKey(int row, int col, Object oldValue, Object newValue) {
		// A later edit of the same cell replaces its entry, so the old value is the value before
		// that edit. For example, editing 10→20 then 20→30 leaves {oldValue 20, newValue 30}.
		// Cells without a complete member map are not recorded.
		Map<String, String> memMap = getMemberMapByCell(row, col);
		if (memMap == null || memMap.size() == 0) {
			return;
		}
		memMap = AttachmentHelper.sortDimNumByKey(memMap);
		String memberskey = SerializationUtils.toJsonString(memMap);
		// 保存信息
		String cacheMembersKey = getPageCache().get("membersKeyCache");
		Map<String, Map<String, Object>> membersKeyMap = null;

		Map<String, Object> valueMap = new HashMap<String, Object>(2);
		valueMap.put("oldValue", oldValue);
		valueMap.put("newValue", newValue);
		if (StringUtils.isNotEmpty(cacheMembersKey)) {
			membersKeyMap = SerializationUtils.fromJsonString(cacheMembersKey, Map.class);
			membersKeyMap.put(memberskey, valueMap);
		} else {
			membersKeyMap = new HashMap<>(16);
			membersKeyMap.put(memberskey, valueMap);
		}
		getPageCache().put("membersKeyCache",
				SerializationUtils.toJsonString(membersKeyMap));

	}

	/**
	 * Default sheet name; a subclass can override it.
	 */
	protected String getSheetName() {
		return "Sheet1";
	}

	/**
	 * Does nothing without base info. A null task process id falls back to current_processid in
	 * the page cache, or to 0 when absent. The manager receives the ids, type, var flag and
	 * preview flag only when it exists.
	 */
	protected void setCacheVar(ITemplateModel templateModel, String spreadType) {
		if (templateModel.getTemplateBaseInfo() == null) {
			return;
		}
		templateModel.getTemplateBaseInfo().setSpreadType(spreadType);
		if (this.getSpreadManager() != null) {
			Long taskProcessId = this.getTaskProcessId();
			if (taskProcessId == null) {
				String idStr = getPageCache().get("current_processid");
				taskProcessId = idStr == null ? 0L : Long.parseLong(idStr);
			}
			this.getSpreadManager().setProcessId(taskProcessId);
			this.getSpreadManager().setReportProcessId(this.getProcessId());
			this.getSpreadManager().setProcessType(this.getProcessType());
			this.getSpreadManager().setVarFlagStr(getPageCache().get("varbaseforeb"));
			this.getSpreadManager().setIsPreview(this.getIsPreview());
		}
		log.info("setCacheVar taskid: " + getPageCache().get("current_processid"));
	}

    /**
     * Client callback that carries the outline's collapsed state. It is stored under the
     * process-id key that invokeSpreadJson reads, and removed when the reply has none.
     */
    public void getOutlineColumnNodeCallBack(Object dataInfo) {
		if (dataInfo instanceof Map) {
			Object collapsed = ((Map<?, ?>) dataInfo).get("collapsed");
			if (collapsed != null) {
				getPageCache().put(processId + CACHEKEY_INDENT, SerializationUtils.toJsonString(collapsed));
			} else {
				getPageCache().remove(processId + CACHEKEY_INDENT);
			}
		}
    }

    /**
	 * 判断枚举指标维度成员的枚举值是否合法
	 */
	protected boolean checkEnumValueIsValid(String metricMember, String enumValue) {
		// Requires an exact name match among the metric's enum names; an unknown metric gives
		// false.
		Map<String, Set<String>> map = getValidEnumValuesMap();
		Set<String> valueSet = map.get(metricMember);
		return valueSet != null && valueSet.contains(enumValue);
	}

	private Map<String, Set<String>> validEnumValuesMap = null;

	/**
	 * 获取枚举指标值
	 * @return
	 */
	protected Map<String, Set<String>> getValidEnumValuesMap() {
		// Loaded once per plugin instance with one row per enum entry, grouped by metric number.
		// For example, rows (M1,"High") and (M1,"Low") give {M1:{High,Low}}.
		if (validEnumValuesMap == null) {
			validEnumValuesMap = new HashMap<>(16);

			QFilter q1 = new QFilter("model", "=", getSpreadManager().getModelobj().getId());
			QFilter q2 = new QFilter("datatype", "=", MetricDataTypeEnum.ENUM.getIndex());
			DynamicObjectCollection docs = QueryServiceHelper.query("epm_metricmembertree",
					"number,enumentryentity.enumname", new QFilter[] { q1, q2 });
			if (docs != null) {
				String memNumber = null, enumName = null;
				for (DynamicObject dynamicObject : docs) {
					memNumber = dynamicObject.getString("number");
					enumName = dynamicObject.getString("enumentryentity.enumname");
					Set<String> enumNames = validEnumValuesMap.get(memNumber);
					if (enumNames == null) {
						enumNames = new HashSet<>(16);
						validEnumValuesMap.put(memNumber, enumNames);
					}
					enumNames.add(enumName);
				}
			}
		}
		return validEnumValuesMap;
	}

	private Boolean isApproveBill = null;

	/**
	 * Read from the page cache on the first call and then memoised, so later cache changes are not
	 * seen by this instance.
	 */
	protected boolean isApproveBill() {
		if (isApproveBill == null) {
			isApproveBill =  kd.bos.dataentity.utils.StringUtils.isNotEmpty(getPageCache().get("isApproveBill"));
		}
		return isApproveBill;
	}

	/**
	 * Decided by the view's entity id, unlike the form-id checks used elsewhere.
	 */
	private boolean isReportQuery() {
		String entityId = getView().getEntityId();
		if ("eb_reportquery_new".equals(entityId)) {
			return true;
		}
		return false;
	}

	/**
	 * 设置维度索引，作为检查结果的key
	 */
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	/**
	 * Returns null here; a subclass overrides it.
	 */
	protected Map<String, String> getDimenDataLocalCache(Long datasetId, int rowIndex, int colIndex) {
		return null;
	}
	/**
	 * Appends to the result stored under the current indexName, joining with ";", e.g. "a" then
	 * "b" gives "a;b". Results keep insertion order by index.
	 */
	public void putCheckResult(String checkStrings) {
		String checkValue = checkMap.get(indexName);
		if (kd.bos.dataentity.utils.StringUtils.isBlank(checkValue)) {
			checkValue = checkStrings;
		} else {
			checkValue += ";" + checkStrings;
		}
		checkMap.put(indexName, checkValue);
	}
	// 加锁
	protected void addLockKey(String lockKey) {
		// Records a key in dLockList.
		dLockList.add(lockKey);
	}


	public void tip(String msg) {
		getView().showTipNotification(msg);
	}

	/**
	 * Dimensions whose entity is not one of the allowed trees have their display name added to
	 * leafDimenNames. A key missing from dimenEntityName yields a null entity and a null title.
	 */
	public void checkAllowLeaf(String key) {
		//校验是否允许非末级
		String entityName = dimenEntityName.get(key);
		// 不在允许列表中的维度记录下来
		if (!ALLOW_ADJUST_DIMEN_FOR_NOT_LEAF.contains(entityName)) {
			String title = dimenCnName.get(key);
			leafDimenNames.add(title);
		}
	}

	/**
	 * Opens the adjust record form or the adjust trial form as a modal. Its page id is the form
	 * id, "_" and this page's id, so each parent page reuses one id per form. The "refreshCell"
	 * close callback goes to the given plugin.
	 */
	protected void visitNewPage(FormShowParameter parameter, boolean isRecord, IFormPlugin formPlugin) {
		IFormView formView = this.getView();
		if (isRecord) {
			parameter.setCustomParam("isFormBegin", AbstractReportPlugin.ADJUST_RECORD_FORM_ID);
			parameter.setCustomParam("formid", AbstractReportPlugin.ADJUST_RECORD_FORM_ID);
			parameter.setFormId(AbstractReportPlugin.ADJUST_RECORD_FORM_ID);
		} else {
			parameter.setCustomParam("isFormBegin", AbstractReportPlugin.ADJUST_FORM_ID);
			parameter.setCustomParam("formid", AbstractReportPlugin.ADJUST_FORM_ID);
			parameter.setFormId(AbstractReportPlugin.ADJUST_FORM_ID);
		}
		parameter.setPageId(kd.bos.dataentity.utils.StringUtils.join(new String[] { parameter.getFormId(), "_", formView.getPageId() }));
		parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setParentPageId(getView().getPageId());
		parameter.setCloseCallBack(new CloseCallBack(formPlugin, "refreshCell"));
		formView.showForm(parameter);
	}

	/**
	 * Opens the data details form floating under a page id derived from this page, and caches the
	 * model id under "model" first.
	 */
	protected void visitDataDetailsPage(FormShowParameter parameter) {
		IFormView formView = this.getView();
		parameter.setCustomParam("isFormBegin", AbstractReportPlugin.DATA_DETAILS_ID);
		parameter.setCustomParam("formid", AbstractReportPlugin.DATA_DETAILS_ID);
		parameter.setFormId(AbstractReportPlugin.DATA_DETAILS_ID);
		parameter.setPageId(kd.bos.dataentity.utils.StringUtils.join(new String[] { parameter.getFormId(), "_", formView.getPageId() }));
		parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setParentPageId(getView().getPageId());
		getPageCache().put("model", this.getTemplateModel().getModelId().toString());
		formView.showForm(parameter);
	}

	/**
	 * 向合并集中添加
	 * @param rowAndColDims
	 * @param dims
	 */
	protected void addDims(List<String> rowAndColDims, List<String> dims) {
		// Nothing is added when either list is null or dims is empty.
		if (rowAndColDims == null || dims == null || dims.size() == 0) {
			return;
		}
		rowAndColDims.addAll(dims);
	}

	/**
	 * 检查行和列中的数据策略维度是否合法
	 * @param colpartitionDims
	 * @param colpartitionDimMems
	 * @param rowpartitionDims
	 * @param rowpartitionDimMems
	 * @return Boolean true 正常维度
	 */
	protected boolean checkRowAndCol(List<String> colpartitionDims, List<List<CellDimMember>> colpartitionDimMems, List<String> rowpartitionDims, List<List<CellDimMember>> rowpartitionDimMems) {
		// The ChangeType dimension is looked for in the columns first, then in the rows. The
		// result is false when a member of it equals "DataIntegration" in any case, and true when
		// the dimension is absent.
		if (colpartitionDims == null || rowpartitionDims == null || colpartitionDimMems == null || rowpartitionDimMems == null) {
			// 如果维度或成员为空，默认正常维度
			return true;
		}
		int indexOf = colpartitionDims.indexOf(SysDimensionEnum.ChangeType.getNumber());
		Boolean isHide;
		if (indexOf > -1 ) {
			isHide = checkCellDimMember(indexOf, colpartitionDimMems);
		} else {
			indexOf = rowpartitionDims.indexOf(SysDimensionEnum.ChangeType.getNumber());
			isHide = checkCellDimMember(indexOf, rowpartitionDimMems);
		}
		return isHide;

	}

	/**
	 * 检查数据策略维度是否是数据集成
	 * @param indexOf 维度在集合中的位置
	 * @param partitionDimMems 行或列的成员集成
	 * @return Boolean true 正常维度
	 */
	private Boolean checkCellDimMember(int indexOf, List<List<CellDimMember>> partitionDimMems) {
		// Walks the member lists in order and returns true at the first null or too-short list,
		// before later lists are checked.
		if (indexOf > -1 ) {
			for(List<CellDimMember> rowpartitionDimMem : partitionDimMems) {
				if (rowpartitionDimMem == null || indexOf >= rowpartitionDimMem.size()) {
					// 成员集合为null或indexOf 大于当前成员集合的长度，默认为正常维度
					return true;
				}
				CellDimMember cellDimMember = rowpartitionDimMem.get(indexOf);
				if (cellDimMember != null && DATA_INTEGRATION_KEY.equalsIgnoreCase(cellDimMember.getDimMemberNumber())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 判断是否展示数据明细和数据更新菜单
	 * @return true 隐藏
	 */
	protected Boolean hideOrShowMenuForNotBgm(Model model) {
		// BGMD and BGM models return false, which means show. Every other report type hides the
		// data details and data update menus and returns true, and a null model also returns true.
		if(model == null) {
			return true;
		}
		String reportType = model.getReportType();
		ApplicationTypeEnum anEnum = ApplicationTypeEnum.getEnumByIndex(reportType);
		switch (anEnum) {
			case BGMD:
			case BGM:
				return false;
			default:
				hideOrShowDataDetails(true);
				return true;
		}
	}

	/**
	 * 显示和隐藏数据明细功能
	 * @param isHide true 隐藏
	 */
	protected void hideOrShowDataDetails(Boolean isHide) {
		// Null is treated as hide.
		if(isHide == null || isHide) {
			spreadContainer.hideContextMenuItemsByKey(Collections.singletonList(DATA_DETAILS_ITEM_KEY), null);
			getView().setVisible(false, DATA_UPDATE_KEY);
		} else {
			spreadContainer.hideContextMenuItemsByKey(null, Collections.singletonList(DATA_DETAILS_ITEM_KEY));
			getView().setVisible(true, DATA_UPDATE_KEY);
		}
	}

	/**
	 * Same page setup as visitDataDetailsPage, but for the data update form.
	 */
	protected void visitDataUpdatePage(FormShowParameter parameter) {
		IFormView formView = this.getView();
		parameter.setCustomParam("isFormBegin", AbstractReportPlugin.DATA_UPDATE_FORM_ID);
		parameter.setCustomParam("formid", AbstractReportPlugin.DATA_UPDATE_FORM_ID);
		parameter.setFormId(AbstractReportPlugin.DATA_UPDATE_FORM_ID);
		parameter.setPageId(kd.bos.dataentity.utils.StringUtils.join(new String[] { parameter.getFormId(), "_", formView.getPageId() }));
		parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setParentPageId(getView().getPageId());
		getPageCache().put("model", this.getTemplateModel().getModelId().toString());
		formView.showForm(parameter);
	}

	/**
	 * 收集行列成员
	 * @param entitys  行维或列总成员集合
	 * @param dims  行维度或列维度集合
	 * @param members  行维度或列维度成员集合
	 * @param targetDim   收集的维度
	 * @return 目标维度的位置，未找到时为-1
	 */
	protected int collectRowOrColDims(Set<String> entitys, List<String> dims, List<List<CellDimMember>> members, String targetDim) {
		// Adds the target dimension's member number from each member list, skipping null or short
		// lists and null members. It returns the dimension's position, or -1.
		if (dims == null || members == null) {
			return -1;
		}
		int indexOf = dims.indexOf(targetDim);
		if (indexOf > -1 ) {
			for(List<CellDimMember> member : members) {
				if (member == null || member.size() <= indexOf) {
					// 成员集合为null或indexOf 超出当前成员集合的长度，跳过
					continue;
				}
				CellDimMember dimMember = member.get(indexOf);
				if (dimMember == null) {
					continue;
				}
				entitys.add(dimMember.getDimMemberNumber());
			}
		}
		return indexOf;
	}

	/**
	 * 加载期间下所有的末级成员
	 * @param map
	 * @param topMembers
	 */
	protected void loadAllLeafMember(Map<Double, Long> map, List<Member> topMembers) {
		// Breadth-first walk that keys each leaf by getPeriodKey. Keys whose integer part is 0 are
		// skipped, and a later leaf with the same key replaces the earlier one.
		Queue<Member> queue = new LinkedList<>();
		queue.addAll(topMembers);
		while (!queue.isEmpty()) {
			Member poll = queue.poll();
			if (poll == null) {
				continue;
			}
			if(poll.isLeaf()) {
				double periodKey = getPeriodKey(poll.getNumber());
				if((int) periodKey == 0) {
					continue;
				}
				map.put(periodKey, poll.getId());
			} else {
				queue.addAll(poll.getChildren());
			}
		}
	}

	/**
	 * 获取周期期间唯一键
	 * @param memberNumber 期间成员编码 FY2020.M1
	 * @return
	 */
	private double getPeriodKey(String memberNumber) {
		if (kd.bos.dataentity.utils.StringUtils.isBlank(memberNumber)) {
			return 0;
		}
		final int yearIndex = 0;
		final int monthIndex = 1;
		final String yearPre = "FY";
		final String monthPre = "M";
		// Example: "FY2020.M1" splits into "FY2020" and "M1", and gives 2020.01. A blank number, or
		// one that does not have exactly two dot-separated parts, returns 0.
		String[] split = memberNumber.split("\\.");
		if (split == null || split.length != 2)  {
			return 0;
		}
		// The prefixes are removed by length, not checked, and the month is zero-padded so that M2
		// (2020.02) sorts below M10 (2020.10); unpadded "2020.2" would be greater.
		String year = split[yearIndex].substring(yearPre.length());
		String month = split[monthIndex].substring(monthPre.length());
		if (month.length() == 1) {
			month = "0" + month;
		}
		return Double.parseDouble(String.join(".", year, month));
	}

	public IFormPlugin getParentPlugin() {
		return parentPlugin;
	}

	public void setParentPlugin(IFormPlugin parentPlugin) {
		this.parentPlugin = parentPlugin;
	}

	/**
	 * Callback named in setVirtualMode; does nothing in this class.
	 */
	public void virtualModelCallBack(Object dataInfo){
	}

	protected void putInSaveDataContext() {
		// Installs a SaveDataContext tagged with the Report audit event into OlapContext.
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Report));
	}
}
