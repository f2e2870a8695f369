/*
 * Lets a user inspect and maintain the budget data of one model, business model and dataset. The
 * user first picks those three, then chooses member ranges per dimension in the "dimensions"
 * entry, and each toolbar button fills the "entryentity" result grid from one source: the OLAP
 * store, the control-record table, the numeric fact tables or the deletion log. Picking a model
 * looks up its annual-budget business model and that model's dataset, whose dimensions then fill
 * the "dimensions" entry and decide which grid columns show. Member choices live per dimension row
 * as JSON in "data", and every query, delete, zero, export and recovery reads them back through
 * getMembers or getMemberNums. Delete and zero go through a confirm box whose Yes callback runs an
 * OLAP compute and then re-queries.
 */
package kd.epm.eb.formplugin.dataanalyse;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.olapdao.DeleteOlapDataLog;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 模型数据微观管理
 */
public class BgDataAnalysePlugin extends AbstractListPlugin implements BeforeF7SelectListener {
	private final static Log log = LogFactory.getLog(BgDataAnalysePlugin.class);
	/**
	 * Upper bound on result rows. It is passed as the OLAP top count, and the SQL-fed fill loops
	 * check it against the index of the last created grid row.
	 */
	private final static int MAX_ROW_SIZE = 50000;
	/**
	 * Number of userdefined1..userdefinedN grid columns available for user-defined dimensions;
	 * initEntry hides the keys a dataset does not use.
	 */
	private final static int MAX_USER_DEFINED_SIZE = 8;
	/**
	 * Maps a system dimension number to the key of its result-grid column. It is filled in the
	 * static block and used wherever a row is written or exported. User-defined dimensions are not
	 * in it and get userdefinedN keys by position instead.
	 */
	private final static Map<String, String> fieldIndexMap;
	private final static String BTN_QUERY_DATA = "btnquerydata";
	private final static String BTN_QUERY_CONTROL_DATA = "btncontroldata";
	private final static String BTN_QUERY_ERROR_DATA = "btnqueryerrordata";
	private final static String BTN_QUERY_REMOVE_LOG = "btnqueryoperlog";
	private final static String BTN_RECOVER = "btnrecover";
	private final static String BTN_EXPORT_FILE = "btnexportfile";
	/**
	 * The delete button key is "btncleardata" and the zero button key is "btnsetzero";
	 * confirmCallBack reuses these constants as callback ids.
	 */
	private final static String BTN_DELETE_DATA = "btncleardata";
	private final static String BTN_CLEAR_DATA = "btnsetzero";
	/**
	 * Checkbox whose value hasAgg reads; queryShrek passes it to the OLAP reader.
	 */
	private final static String CHK_AGG = "chkagg";
	/**
	 * Helper for the model id held in modelCacheHelperId, read only through getModelCacheHelper,
	 * which replaces it when a different id is requested.
	 */
	private IModelCacheHelper modelCacheHelper = null;
	/**
	 * Page-cache key under which cacheDimension1 stores a JSON map of dimension number to
	 * dimension id.
	 */
	private final static String CACHE_DIMENSION = "cache_dimension";
	/**
	 * Callback action id of the member F7; closedCallBack matches it to send the selection to
	 * updateMemberData.
	 */
	public final static String CLOSE_BACK_SELECTMEMBERS = "selectmembers";

	private Long modelCacheHelperId = null;

	/**
	 * The helper is kept and reused while the requested model stays the same, and is replaced
	 * when another model is requested. A null or 0 id falls back to the form's model.
	 */
	public IModelCacheHelper getModelCacheHelper(Long modelId) {
		// Example: with model 100 on the form, a call with 0 targets 100. If the held helper
		// already belongs to 100, it is returned unchanged; otherwise a helper for 100 is fetched
		// and the id is remembered.
		Long targetId = (modelId == null || modelId.longValue() == 0) ? getModelId() : modelId;
		if (modelCacheHelper == null || !targetId.equals(modelCacheHelperId)) {
			if (modelId == null || modelId.longValue() == 0) {
				modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
			} else {
				modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			}
			modelCacheHelperId = targetId;
		}
		return modelCacheHelper;
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar items are routed to itemClick, a click on the "members" field to click, and the
		// three basedata F7 pickers to beforeF7Select, which sets their list filters.
		this.addItemClickListeners(new String[] { "toolbarap" });
		this.addClickListeners(new String[] { "members" });
		BasedataEdit basedataEdit = this.getControl("model");
		basedataEdit.addBeforeF7SelectListener(this);
		basedataEdit = this.getControl("busmodel");
		basedataEdit.addBeforeF7SelectListener(this);
		basedataEdit = this.getControl("dataset");
		basedataEdit.addBeforeF7SelectListener(this);
	}	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// An opener can pass MODELID to preset the model. A non-zero id is set and the model field
		// is locked, so the user cannot switch models.
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("MODELID");
		if (modelId != null && modelId.longValue() != 0) {
			this.getModel().setValue("model", modelId);
			this.getView().setEnable(Boolean.FALSE, new String[] { "model" });
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Buttons that act on query results start disabled. queryShrek and queryErrorData enable
		// delete and zero, and queryOperationLog enables recovery.
		this.getView().setEnable(Boolean.FALSE, new String[] { BTN_QUERY_ERROR_DATA, BTN_CLEAR_DATA, BTN_DELETE_DATA, BTN_RECOVER });
		this.getView().setVisible(false, new String[] { BTN_QUERY_ERROR_DATA });
		// These grid columns are filled only by some queries, so they start hidden and those
		// queries show them.
		this.getView().setVisible(false, new String[] { "table", "modifier", "modifytime", "occperiod" });
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Delete and zero only open a confirm box here; the actual work runs in confirmCallBack
		// after a Yes answer.
		switch (itemKey) {
		case BTN_QUERY_DATA:
			this.queryData();
			break;
		case BTN_QUERY_CONTROL_DATA:
			this.queryControlData();
			break;
		case BTN_QUERY_ERROR_DATA:
			this.queryErrorData();
			break;
		case BTN_QUERY_REMOVE_LOG:
			this.queryOperationLog();
			break;
		case BTN_RECOVER:
			this.recoverData();
			break;
		case BTN_EXPORT_FILE:
			this.exportToFile();
			break;
		case BTN_DELETE_DATA:
			this.beforeRemoveData();
			break;
		case BTN_CLEAR_DATA:
			this.beforeClearData();
			break;
		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String clickKey = ((Control) evt.getSource()).getKey();
		switch (clickKey) {
		case "members":
			// Opens the member F7 for the row that has focus in the "dimensions" entry, passing
			// the current model, business model and dataset ids.
			selectMembers(this.getView(), this.getModel(), this, this.getModelId(), this.getBusModelId(), this.getDatasetId());
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		super.registerListener(evt);
		switch ((evt.getProperty().getName())) {
		case "model":
			this.beforeF7Select_model(evt);
			break;
		case "busmodel":
			this.beforeF7Select_busModel(evt);
			break;
		case "dataset":
			this.beforeF7Select_dataset(evt);
			break;
		default:
			break;
		}
	}
	protected void beforeF7Select_model(BeforeF7SelectEvent event) {
		PluginUtils.setModelFilter(event, this.getView());
	}
	protected void beforeF7Select_busModel(BeforeF7SelectEvent event) {
		ListShowParameter showParameter = event.getFormShowParameter();
		// Filters already on the control are kept and extended, so the list shows only business
		// models of the selected model. With no model chosen, the filter compares against 0.
		List<QFilter> filters = ((BasedataEdit) event.getSource()).getQFilters();
		if (filters == null) {
			filters = new ArrayList<>();
		}
		filters.add(new QFilter("model", "=", this.getModelId()));
		showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
	}
	protected void beforeF7Select_dataset(BeforeF7SelectEvent event) {
		ListShowParameter showParameter = event.getFormShowParameter();
		List<QFilter> filters = ((BasedataEdit) event.getSource()).getQFilters();
		if (filters == null) {
			filters = new ArrayList<>();
		}
		// Datasets are limited to the selected model and business model; each id is 0 when its
		// field is empty.
		filters.add(new QFilter("model", "=", this.getModelId()));
		filters.add(new QFilter("businessmodel", "=", this.getBusModelId()));
		showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case "model":
			this.propertyChanged_model(e);
			break;
		case "busmodel":
			this.propertyChanged_busModel(e);
			break;
		case "dataset":
			this.propertyChanged_dataset(e);
			break;
		case "members":
			this.propertyChanged_members(e);
			break;
		default:
			break;
		}
	}

	protected void propertyChanged_model(PropertyChangedArgs event) {
		// A new model invalidates both the dimension rows and the results, so both are emptied
		// before the new business model is looked up.
		this.getModel().deleteEntryData("dimensions");
		this.clearEntry();
		ChangeData[] data = event.getChangeSet();
		if (data != null && data.length > 0) {
			ChangeData changeData = data[0];
			DynamicObject busModel = null;
			if (changeData.getNewValue() != null) {
				DynamicObject model = (DynamicObject) changeData.getNewValue();
				QFBuilder builder = new QFBuilder();
				builder.add(new QFilter("model", "=", model.getLong("id")));
				// Picks the new model's business model whose number is the annual-budget enum
				// value. busmodel is then set to that match, or to null when the model was cleared
				// or has no match.
				builder.add(new QFilter("number", "=", BizModelEnum.AUNNALBUDGET.getNumber()));
				busModel = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id, name, number", builder.toArrays());
			}
			this.getModel().setValue("busmodel", busModel);
		}		
	}
	protected void propertyChanged_busModel(PropertyChangedArgs event) {
		this.getModel().deleteEntryData("dimensions");
		this.clearEntry();
		ChangeData[] data = event.getChangeSet();
		if (data != null && data.length > 0) {
			ChangeData changeData = data[0];
			DynamicObject dataset = null;
			if (changeData.getNewValue() != null) {
				Long modelId = this.getModelId();
				DynamicObject busModel = (DynamicObject) changeData.getNewValue();
				QFBuilder builder = new QFBuilder();
				builder.add(new QFilter("model", "=", modelId));
				builder.add(new QFilter("businessmodel", "=", busModel.getLong("id")));
				// Loads a single dataset of the current model and the new business model. dataset
				// is set to it, or to null when the business model was cleared.
				dataset = BusinessDataServiceHelper.loadSingle("eb_dataset", "id, name, number", builder.toArrays());
			} 
			this.getModel().setValue("dataset", dataset);
		}		
	}
	protected void propertyChanged_dataset(PropertyChangedArgs event) {
		// Rebuilds the dimension rows and the grid column layout for the new dataset. With no
		// model or dataset, loadDimension still empties the dimension rows and initEntry does
		// nothing.
		DynamicObject model = this.getBizModel();
		DynamicObject dataset = this.getDataset();
		this.loadDimension(model, dataset);
		this.initEntry(model, dataset);
	}
	protected void propertyChanged_members(PropertyChangedArgs event) {
		ChangeData[] datas = event.getChangeSet();
		if (datas != null) {
			ChangeData data = datas[0];
			// When the user clears the displayed member names, the JSON in "data" is cleared too,
			// so getMemberNums no longer sees a choice for that dimension. The changed flag is
			// switched off for these two writes and set back to true afterwards.
			if (data != null && (data.getNewValue() == null || "".equals(data.getNewValue()))) {
				EntryGrid entry = (EntryGrid) this.getControl("dimensions");
				int rowIndex = entry.getEntryState().getFocusRow();
				this.getModel().setDataChanged(false);
				this.getModel().setValue("data", null, rowIndex);
				this.getModel().setValue("members", null, rowIndex);
				this.getModel().setDataChanged(true);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// A closed F7 with no return data leaves the member row as it was.
		if (e.getReturnData() == null) {
			return;
		}
		switch (e.getActionId()) {
		case CLOSE_BACK_SELECTMEMBERS:
			updateMemberData(this.getView(), this.getModel(), this.getModelCacheHelper(this.getModelId()), e.getReturnData());
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Only a Yes answer runs the action. The callback id is the button constant passed to
		// ConfirmCallBackListener in beforeRemoveData or beforeClearData.
		if (e.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
			switch (e.getCallBackId()) {
			case BgDataAnalysePlugin.BTN_DELETE_DATA:
				this.removeData();
				break;
			case BgDataAnalysePlugin.BTN_CLEAR_DATA:
				this.clearData();
				break;
			default:
				break;
			}
		}
	}
	
	private DynamicObject getBizModel() {
		return (DynamicObject) this.getModel().getValue("model");
	}
	@Override
	public Long getModelId() {
		DynamicObject model = this.getBizModel();
		// Returns 0L rather than null when no model is chosen, so
		// getModelCacheHelper(getModelId()) always receives a non-null id.
		return model != null ? model.getLong("id") : 0L;
	}
	public DynamicObject getBusModel() {
		return (DynamicObject) this.getModel().getValue("busmodel");
	}
	public Long getBusModelId() {
		DynamicObject busModel = this.getBusModel();
		return busModel != null ? busModel.getLong("id") : 0L;
	}
	private DynamicObject getDataset() {
		return (DynamicObject) this.getModel().getValue("dataset");
	}
	private Long getDatasetId() {
		DynamicObject dataset = this.getDataset();
		return dataset != null ? dataset.getLong("id") : 0L;
	}

	/**
	 * Empties the result grid only; the dimension rows and their member choices stay.
	 */
	private void clearEntry() {
		this.getModel().deleteEntryData("entryentity");
	}
	/**
	 * Lays out the result grid for a dataset. User-defined dimensions take userdefined1,
	 * userdefined2 and so on in dimension-list order, with their names as headers; the unused keys
	 * up to 8 are hidden; the internal company column shows only if the dataset has that
	 * dimension. Example: two user-defined dimensions show userdefined1 and userdefined2 and hide
	 * userdefined3 to userdefined8. The fill and export code use the same positional numbering, so
	 * they must walk the same dimension list.
	 */
	private void initEntry(DynamicObject model, DynamicObject dataset) {
		if (model == null || dataset == null) {
			return;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getLong("id"));
		List<Dimension> dimensions = modelCacheHelper.getDimensionList(dataset.getLong("id"));
		if (dimensions != null) {
			int index = 1;
			Set<String> cusColumns = new HashSet<>(MAX_USER_DEFINED_SIZE);
			Set<String> hideCusColumns = new HashSet<>(MAX_USER_DEFINED_SIZE);
			Dimension icDim = null;
			EntryGrid entry = this.getControl("entryentity");
			if (entry != null) {
				for (Dimension dimension : dimensions) {
					if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
						String dimKey = "userdefined" + (index++);
						cusColumns.add(dimKey);
						entry.setColumnProperty(dimKey, "header", dimension.getName());
					} else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
						icDim = dimension;
					}
				}
			}
			for (int i = 1; i <= MAX_USER_DEFINED_SIZE; i++) {
				String dimKey = "userdefined" + i;
				if (cusColumns.contains(dimKey)) {
					continue;
				}
				hideCusColumns.add(dimKey);
			}
			this.getView().setVisible(icDim != null, new String[] { fieldIndexMap.get(SysDimensionEnum.InternalCompany.getNumber()) });
			if (!cusColumns.isEmpty()) {
				this.getView().setVisible(Boolean.TRUE, cusColumns.toArray(new String[] { }));
			}
			if (!hideCusColumns.isEmpty()) {
				this.getView().setVisible(Boolean.FALSE, hideCusColumns.toArray(new String[] { }));
			}
		}
	}
	
	/**
	 * Shared runner for SQL queries over fact tables. f receives the field list, a table name and
	 * a partition index, and returns {sql, params}. Each resulting DbInput is merged into one
	 * DataSet, which fillData writes to the grid. isClearRows empties the grid first. isDecimal
	 * selects the partitioned numeric fact tables and fvalue; otherwise the dataset's single text
	 * table and fdata are used.
	 */
	private void query(SqlFunction f, boolean isClearRows, boolean isDecimal) {
		Objects.requireNonNull(f);
		if (isClearRows) {
			this.clearEntry();
		}
		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId);
		List<String> fields = this.getSqlFields(dimensions, isDecimal);
		RowMeta rowMeta = this.getRowMeta(dimensions, isDecimal);
		List<Input> inputs = new LinkedList<>();
		if (isDecimal) {
			// Partition suffixes are three-digit and zero-padded, so index 7 gives "007". Each
			// cube value holds the table key at [0] and the partition count at [1], and only
			// partition tables that exist are queried.
			DecimalFormat PDF = new DecimalFormat("000");
			int partition = 0;
			Map<String, Object[]> cubes = OlapTableUtils.queryFactTableKey(modelId, datasetId);
			for (Object[] cube : cubes.values()) {
				String tableKey = (String) cube[0];
				partition = (int) cube[1];
				for (int index = 0; index < partition; index++) {
					String tableName = OlapTableUtils.getFactTableName(tableKey, PDF.format(index));
					if (SqlBatchUtils.hasTable(tableName)) {
						Object[] params = f.get(fields, tableName, index);
						inputs.add(new DbInput(tableName, "epm", (String) params[0], (Object[]) params[1], rowMeta));
					}
				}
			}
		} else {
			String tableName = OlapTableUtils.getOtherTableName(datasetId);
			// The text table is queried only when it holds data, so an empty table adds no input.
			if (SqlBatchUtils.hasData(tableName)) {
				Object[] params = f.get(fields, tableName, 0);
				inputs.add(new DbInput(tableName, "epm", (String) params[0], (Object[]) params[1], rowMeta));
			}
		}
		// With no input, nothing is queried and the grid stays as it was. Any failure while
		// reading is logged and shown as an error notice with the exception message, instead of
		// propagating.
		if (!inputs.isEmpty()) {
			try (DataSet ds = Algo.create("queryFactData").createDataSet(inputs.toArray(new Input[inputs.size()]))) {
				this.fillData(dimensions, ds, cacheHelper, isDecimal);
			} catch (Throwable ex) {
				log.error("budget-data-log : ", ex);
				this.getView().showErrorNotification(ResManager.loadKDString("查询数据失败：", "BgDataAnalysePlugin_25", "epm-eb-formplugin", new Object[0]) + ex.getMessage());
			}
		}
	}
	
	/**
	 * Reads dataset cells from the OLAP store rather than SQL. The query asks for one column per
	 * dataset dimension plus the money measure, excludes null cells, returns at most MAX_ROW_SIZE
	 * rows, and is filtered by every dimension that has chosen member numbers. Each result array
	 * holds the value at [0] and the member numbers after it, matched to dimensions by position,
	 * so dimNumbers and the dimension list must share one order. Rows carry no id, modifier or
	 * dimension key, and "table" is set to "shrek".
	 */
	private void queryShrek() {
		this.clearEntry();
		// Delete and zero are enabled here because they act on the same OLAP data this query
		// shows.
		this.getView().setEnable(Boolean.TRUE, new String[] { BTN_CLEAR_DATA, BTN_DELETE_DATA });
		this.getView().setVisible(Boolean.FALSE, new String[] { "table" });
		this.getView().setVisible(Boolean.FALSE, new String[] { "occperiod" });
		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();
		Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId);
		String[] dimNumbers = cacheHelper.getDimensionNums(datasetId);
		SelectCommandInfo query = new SelectCommandInfo();
		query.addDims(dimNumbers);
		query.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		query.setExcludeNull(true);
		query.setTop(MAX_ROW_SIZE);
		Map<String, Set<String>> members = this.getMemberNums();
		if (members != null) {
			members.entrySet().forEach(p -> {
				if (!p.getValue().isEmpty()) {
					query.addFilter(p.getKey(), p.getValue().toArray(new String[0]));
				}
			});
		}
		int rowIndex = 0;
		Set<String> useColumns = Sets.newHashSetWithExpectedSize(dimensions.size());
		IDataModel model = this.getModel();
		// Rows are written between beginInit and endInit, and the grid is refreshed once by
		// updateView after the loop.
		model.beginInit();
		LogStats stats = new LogStats("budget-data-log : ");
		try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(cacheHelper.getModelobj(), dataset, query, this.hasAgg(), stats)) {
			while (reader.hasNext()) {
				Object[] values = reader.next();
				// Rows with a null measure are skipped. Member columns show "name\r\nnumber", and
				// for entity and account the member id is also kept in orgid and accountid.
				if (values != null && values[0] != null) {
					int userDefined = 1;
					String showColumn;
					rowIndex = model.createNewEntryRow("entryentity");
					DynamicObject object = model.getEntryRowEntity("entryentity", rowIndex);
					object.set("id", null);
					object.set("table", "shrek");
					object.set("value", values[0]);
					object.set("modifier", null);
					object.set("modifytime", null);
					object.set("dimkey", null);
					int in = dimensions.size();
					for (int i = 0; i < in; i++) {
						Dimension dimension = dimensions.get(i);
						if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
							showColumn = "userdefined" + (userDefined++);
						} else {
							showColumn = fieldIndexMap.get(dimension.getNumber());
						}
						useColumns.add(showColumn);
						// A member number not found in the cache leaves its column empty.
						Member member = cacheHelper.getMember(dimension.getNumber(), (String) values[i + 1]);
						if (member != null) {
							object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
							if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
								object.set("orgid", member.getId());
							} else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
								object.set("accountid", member.getId());
							}
						}
					}
				}
			}
		}
		this.getModel().endInit();
		this.getView().updateView("entryentity");
	}
	
	/**
	 * The column order must match getRowMeta field by field: fid, the value column, modifier,
	 * modify time, dimension key, then one column per dimension. User-defined dimensions map to
	 * 'f' plus their mapped field, and system dimensions come from OlapConstant's field map.
	 * Returns null for a null or empty dimension list.
	 */
	protected List<String> getSqlFields(List<Dimension> dimensions, boolean isDecimal) {
		if (dimensions != null && !dimensions.isEmpty()) {
			List<String> columns = new ArrayList<>(100);
			String column = null;
			columns.add("fid");
			if (isDecimal) {
				columns.add("fvalue");
			} else {
				columns.add("fdata");
			}
			columns.add("fmodifierid");
			columns.add("fmodifytime");
			columns.add("fdimid");
			for (Dimension dimension : dimensions) {
				if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					// A char plus a String concatenates, so 'f' + "x" gives "fx".
					column = 'f' + dimension.getFieldMapped();
				} else {
					column = OlapConstant.getFieldMap().get(dimension.getNumber());
				}
				columns.add(column);
			}
			return columns;
		} else {
			return null;
		}
	}

	/**
	 * Describes the rows each DbInput returns. The sequence is the same as getSqlFields, plus a
	 * trailing ftable string that the query SQL supplies as a literal table name. Dimension
	 * columns are typed as long member ids.
	 */
	protected RowMeta getRowMeta(List<Dimension> dimensions, boolean isDecimal) {
		if (dimensions != null && !dimensions.isEmpty()) {
			String column = null;
			List<Field> fields = Lists.newArrayListWithCapacity(dimensions.size() + 3);
			fields.add(new Field("fid", DataType.LongType));
			if (isDecimal) {
				fields.add(new Field("fvalue", DataType.BigDecimalType));
			} else {
				fields.add(new Field("fdata", DataType.StringType));
			}
			fields.add(new Field("fmodifierid", DataType.LongType));
			fields.add(new Field("fmodifytime", DataType.TimestampType));
			fields.add(new Field("fdimid", DataType.BigDecimalType));
			for (Dimension dimension : dimensions) {
				if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					column = 'f' + dimension.getFieldMapped();
				} else {
					column = OlapConstant.getFieldMap().get(dimension.getNumber());
				}
				fields.add(new Field(column, DataType.LongType));
			}
			fields.add(new Field("ftable", DataType.StringType));
			return new RowMeta(fields.toArray(new Field[fields.size()]));
		} else {
			return null;
		}
	}
	
	/**
	 * Copies DataSet rows into the grid. It stops when the source ends or when the index of the
	 * last created row reaches MAX_ROW_SIZE. fvalue is shown without trailing zeros, so 12.500
	 * becomes "12.5" and 100.00 becomes "100". Modifier ids are shown as user names through
	 * getUserName. Dimension columns are resolved from member ids using the positional scheme
	 * initEntry set up.
	 */
	protected void fillData(List<Dimension> dimensions, DataSet ds, IModelCacheHelper cacheHelper, boolean hasDecimal) {
		if (dimensions != null && ds != null) {
			int rowIndex = 0;
			String showColumn, column;
			Set<String> useColumns = Sets.newHashSetWithExpectedSize(dimensions.size());
			IDataModel model = this.getModel();
			model.beginInit();
			while (ds.hasNext() && rowIndex < MAX_ROW_SIZE) {
				Row row = ds.next();
				int userDefined = 1;
				rowIndex = model.createNewEntryRow("entryentity");
				DynamicObject object = model.getEntryRowEntity("entryentity", rowIndex);
				object.set("id", row.getLong("fid"));
				object.set("table", row.getString("ftable"));
				object.set("value", hasDecimal ? row.getBigDecimal("fvalue").stripTrailingZeros().toPlainString() : row.getString("fdata"));
				object.set("modifier", this.getUserName(row.getLong("fmodifierid")));
				object.set("modifytime", row.getTimestamp("fmodifytime"));
				object.set("dimkey", row.getLong("fdimid"));
				for (Dimension dimension : dimensions) {
					if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
						column = 'f' + dimension.getFieldMapped();
						showColumn = "userdefined" + (userDefined++);
					} else {
						column = OlapConstant.getFieldMap().get(dimension.getNumber());
						showColumn = fieldIndexMap.get(dimension.getNumber());
					}
					useColumns.add(showColumn);
					Member member = cacheHelper.getMember(dimension.getNumber(), row.getLong(column));
					if (member != null) {
						object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
						if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
							object.set("orgid", member.getId());
						} else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
							object.set("accountid", member.getId());
						}
					}
				}
			}
			this.getModel().endInit();
			this.getView().updateView("entryentity");
		}
	}
	
	/**
	 * The model is always required. With verifyDataset the dataset must be chosen; otherwise the
	 * business model must be, which control-record queries need in place of a dataset. Each
	 * failure shows a tip and returns false.
	 */
	protected boolean verify(boolean verifyDataset) {
		Long modelId = this.getModelId();
		if (IDUtils.isNull(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "BgDataAnalysePlugin_5", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		if (verifyDataset) {
			Long datasetId = this.getDatasetId();
			if (IDUtils.isNull(datasetId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择数据集", "BgDataAnalysePlugin_6", "epm-eb-formplugin", new Object[0]));
				return false;
			}
		} else { 	
			Long busModelId = this.getBusModelId();
			if (IDUtils.isNull(busModelId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型", "BgDataAnalysePlugin_4", "epm-eb-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	protected boolean verify() {
		return this.verify(true);
	}

	/**
	 * Plain data query. It hides the modifier columns, which OLAP rows do not fill, and disables
	 * recovery, which only applies to log rows.
	 */
	public void queryData() {
		if (!this.verify()) {
			return;
		}
		this.getView().setVisible(Boolean.FALSE, new String[] { "modifier", "modifytime" });
		this.getView().setEnable(Boolean.FALSE, new String[] { BTN_RECOVER });
		this.queryShrek();
	}
	
	/**
	 * Lists budget control records for the business model. It needs a control-dimension setup for
	 * the model and business model, plus at least one dimension with chosen members. It selects
	 * the fixed record columns plus one column per user-defined or internal company control
	 * dimension, builds a where clause from the chosen members, and writes each record with only
	 * control dimensions filled.
	 */
	public void queryControlData() {
		// The grid is emptied before any check, so a failed check leaves it blank.
		this.clearEntry();
		if (!this.verify(false)) {
			return;
		}
		this.getView().setEnable(Boolean.FALSE, new String[] { BTN_CLEAR_DATA, BTN_DELETE_DATA });
		this.getView().setVisible(Boolean.TRUE, new String[] { "table" });
		this.getView().setVisible(Boolean.FALSE, new String[] { "occperiod" });
		DynamicObject bizModel = this.getBizModel();
		Long busModelId = this.getBusModelId();
		DynamicObject ctrlDim = null;
		Set<String> ctrlDims = null;
		{
			//查询业务模型关联的控制维度-start-//
			QFBuilder builder = new QFBuilder();
			long modelId = bizModel.getLong("id");
			builder.add(new QFilter("model", "=", modelId));
			builder.add(new QFilter("businessmodel", "=", busModelId));
			ctrlDim = BusinessDataServiceHelper.loadSingle("eb_bgmcontroldimension", "id, entryentity.id, entryentity.dimensionid", builder.toArrays());
			if (ctrlDim == null) {
				String tipMessage = ResManager.loadKDString("当前业务模型没有设置控制维度","BgDataAnalysePlugin_14", "epm-eb-formplugin");
				// For new-style models the tip names the system instead of the business model;
				// both messages use the same resource key.
				if(NewEbAppUtil.isNewEbModel(modelId)){
					tipMessage = ResManager.loadKDString("当前体系没有设置控制维度","BgDataAnalysePlugin_14", "epm-eb-formplugin");
				}
				this.getView().showTipNotification(tipMessage);
				return;
			}
		}
		Map<String, Set<String>> members = this.getMemberNums();
		if (members.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择查询控制记录的维度成员。", "BgDataAnalysePlugin_13", "epm-eb-formplugin", new Object[0]));
			return;
		}
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(this.getModelId());	
		List<Dimension> dimensions = cacheHelper.getDimensionListByBusModel(busModelId);
		Map<String, Dimension> dimensionMap = cacheHelper.getDimensionMap();
		Map<Long, Dimension> dimensionIdMap = cacheHelper.getDimensionMapById();
		{
			// Control-dimension ids from the setup rows are turned into dimension numbers, keeping
			// setup order.
			ctrlDims = Sets.newLinkedHashSet();
			for (DynamicObject entry : ctrlDim.getDynamicObjectCollection("entryentity")) {
				ctrlDims.add(dimensionIdMap.get(entry.getLong("dimensionid")).getNumber());
			}
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid, fmodelid, fentitynumber, fbizid, fbiznumber, foperation, freqorgunitid, forgunitid, freqaccountid, faccountid, fbgperiodid, foccperiodid, fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid, famount, fcreatetime, fcreatorid, frefbizid");
		for (Dimension dimension : dimensions) {
			// Only user-defined and internal company control dimensions add a select column; the
			// other system dimension columns are already in the fixed list.
			if (ctrlDims != null 
					&& ctrlDims.contains(dimension.getNumber())
					&& (BgDimensionServiceHelper.hasUserDefinedDimension(dimension) || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()))) {
				String field;
				if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					if (!ctrlDims.contains(dimension.getNumber())) {
						continue;
					}
					field = BgControlUtils.getUserDefinedIdField(dimension);
				} else {
					field = BgControlRecordUtils.getBgMdRecordFields().get(dimension.getNumber());
				}
				sql.append(", ").append(field);	
			}
		}
		String table = BgControlUtils.getBgControlRecordTable(bizModel.getLong("id"), busModelId);
		
		BgControlRecordUtils.checkExistOccPeriodByRecord(table);
		
		sql.append(" from ").append(table);
		String column;
		Set<String> useColumns = Sets.newHashSetWithExpectedSize(dimensions.size());
		// The first condition opens the where clause and later ones are joined with " and "; each
		// condition is an IN over the member ids resolved from the chosen numbers. User-defined
		// dimensions outside the control set add no condition, and neither do dimensions whose
		// chosen numbers resolve to no member.
		if (!members.isEmpty()) {
			boolean appAnd = false, hasWhere = false;
			for (Map.Entry<String, Set<String>> dimMember : members.entrySet()) {
				Dimension _dimension = dimensionMap.get(dimMember.getKey());
				List<Member> _members = cacheHelper.getMembers(_dimension, dimMember.getValue());
				if (BgDimensionServiceHelper.hasUserDefinedDimension(_dimension)) {
					if (!ctrlDims.contains(_dimension.getNumber())) {
						continue;
					}
					column = BgControlUtils.getUserDefinedIdField(_dimension);
				} else {
					column = BgControlRecordUtils.getBgMdRecordFields().get(_dimension.getNumber());
				}
				if (_members == null || _members.isEmpty()) {
					continue;
				}
				if (!hasWhere) {
					sql.append(" where ");
					hasWhere = true;
				}
				if (appAnd) {
					sql.append(" and ");
				} else {
					appAnd = true;
				}
				sql.appendIn(column, _members.stream().map(m -> m.getId()).collect(Collectors.toList()));
			}
		}
		
		try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				int userDefined;
				int rowIndex = 0;
				String showColumn;
				
				// The table column shows where a record came from: table name, business number and
				// business id on separate lines, plus the referenced business id when there is
				// one.
				StringBuilder str = new StringBuilder();
				IDataModel model = this.getModel();
				model.beginInit();
				while (ds.hasNext() && rowIndex < MAX_ROW_SIZE) {
					Row row = ds.next();
					userDefined = 1;
					rowIndex = model.createNewEntryRow("entryentity");
					DynamicObject object = model.getEntryRowEntity("entryentity", rowIndex);
					str.setLength(0);
					str.append(table).append(',').append("\r\n");
					str.append("bizNumber=").append(row.getString("fbiznumber")).append(',').append("\r\n");
					str.append("bizId=").append(row.getString("fbizid"));
					if (StringUtils.isNotEmpty(row.getString("frefbizid"))) {
						str.append("\r\n").append("refbizid=").append(row.getString("frefbizid"));
					}
					object.set("id", row.getLong("fid"));
					object.set("table", str.toString());
					object.set("value", row.getBigDecimal("famount").stripTrailingZeros().toPlainString());
					object.set("modifier", row.getLong("fcreatorid"));
					object.set("modifytime", row.getTimestamp("fcreatetime"));
					Long occPeriodId = row.getLong("foccperiodid");
					for (Dimension dimension : dimensions) {
						if (ctrlDims != null 
								&& !ctrlDims.contains(dimension.getNumber())) {
							continue;
						}
						if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
							column = BgControlUtils.getUserDefinedIdField(dimension);
							showColumn = "userdefined" + (userDefined++);
						} else {
							column = BgControlRecordUtils.getBgMdRecordFields().get(dimension.getNumber());
							showColumn = fieldIndexMap.get(dimension.getNumber());
						}
						useColumns.add(showColumn);
						Member _member = cacheHelper.getMember(dimension.getNumber(), row.getLong(column));
						if (_member != null) {
							object.set(showColumn, _member.getName() + "\r\n" + _member.getNumber());
							if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
								object.set("orgid", _member.getId());
							} else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
								object.set("accountid", _member.getId());
							}
						}
						// For period and budget period, a non-zero occupation period id is
						// resolved in the same dimension and shown in occperiod, and that column
						// is made visible.
						if ((SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()))
								&& occPeriodId != null && occPeriodId != 0) {
							_member = cacheHelper.getMember(dimension.getNumber(), occPeriodId);
							if (_member != null) {
								object.set("occperiod", _member.getName() + "\r\n" + _member.getNumber());
								this.getView().setVisible(Boolean.TRUE, new String[] { "occperiod" });
							}
						}
					}
				}
				this.getModel().endInit();
				this.getView().updateView("entryentity");
			}
		}
	}
	
	/**
	 * Searches each numeric fact partition for rows whose account belongs to a different
	 * partition, running query with a cleared grid on the decimal tables. Delete and zero are
	 * enabled for the result.
	 */
	public void queryErrorData() {
		if (!this.verify()) {
			return;
		}
		this.getView().setEnable(Boolean.TRUE, new String[] { BTN_CLEAR_DATA, BTN_DELETE_DATA });
		this.getView().setVisible(Boolean.FALSE, new String[] { "table", "occperiod" });
		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId);
		this.query((fields, tableName, index) -> getQueryErrorDataParams(fields, tableName, index, dimensions), true, true);
	}
	
	/**
	 * Builds the {sql, params} pair for one partition table. Only requested fields that exist in
	 * the table, compared in lower case, are selected, in getSqlFields order, with the table name
	 * added as the literal ftable column. The account condition keeps rows whose account is in
	 * this model but has a partition index other than index; for table partition 3 it returns rows
	 * whose account has partition 0 or 5. Each dimension with chosen member ids adds an IN list
	 * with one placeholder per id.
	 */
	private Object[] getQueryErrorDataParams(List<String> fields, String tableName, int index, List<Dimension> dimensions) {
		Object[] params = new Object[2];
		List<String> columns = DB.getColumnNames(BgBaseConstant.epm, tableName);
		Set<String> filter = Sets.newLinkedHashSetWithExpectedSize(columns.size());
		Set<String> fieldSet = Sets.newLinkedHashSetWithExpectedSize(columns.size());
		fieldSet.addAll(fields);
		for (String column : columns) {
			filter.add(column.toLowerCase());
		}
		fieldSet.retainAll(filter);
		List<Object> sqlParams = new LinkedList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("select ").append(String.join(",", fieldSet)).append(", '").append(tableName).append("' as ftable from ").append(tableName);
		sql.append(" where faccountid in (select fid from t_eb_structofaccount where fmodelid = ? and fpartindex <> ?)");
		sqlParams.add(this.getModelId());
		sqlParams.add(index);
		Map<String, Set<Long>> members = this.getMembers();
		if (members != null && !members.isEmpty()) {
			String column = null;
			Set<Long> memberIds = null;
			for (Dimension dimension : dimensions) {
				memberIds = members.get(dimension.getNumber());
				if (memberIds.isEmpty()) {
					continue;
				}
				if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					column = 'f' + dimension.getFieldMapped();
				} else {
					column = OlapConstant.getFieldMap().get(dimension.getNumber());
				}
				sql.append(" and ").append(column).append(" in (").append(SqlBatchUtils.getBatchParamsSql(memberIds.size())).append(") ");
				sqlParams.addAll(memberIds);
			}
		}
		params[0] = sql.toString();
		params[1] = sqlParams.toArray(new Object[sqlParams.size()]);
		return params;
	}
	
	/**
	 * Delete needs a member range that includes the version dimension, because processShrekData
	 * runs one compute per chosen version; otherwise a tip is shown. The confirmation says the
	 * deletion cannot be undone, and a Yes answer reaches removeData through confirmCallBack.
	 */
	public void beforeRemoveData() {
		Map<String, Set<String>> dimMembers = this.getMemberNums();
		if (dimMembers != null && !dimMembers.isEmpty()) {
			if (!dimMembers.containsKey(SysDimensionEnum.Version.getNumber())) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理的版本。", "BgDataAnalysePlugin_24", "epm-eb-formplugin", new Object[0]));
				return;
			}
			ConfirmCallBackListener callBack = new ConfirmCallBackListener(BgDataAnalysePlugin.BTN_DELETE_DATA, this);
			this.getView().showConfirm(ResManager.loadKDString("是否删除选择维度成员范围关联的数据？（不可恢复）", "BgDataAnalysePlugin_9", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, callBack);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理的维度成员范围。", "BgDataAnalysePlugin_23", "epm-eb-formplugin", new Object[0]));
		}
	}	
	/**
	 * Deletes the chosen range in the OLAP store, then re-runs queryData so the grid shows what
	 * remains.
	 */
	public void removeData() {
		if (!this.verify()) {
			return;
		}
		this.processShrekData(true);
		this.queryData();
	}
	
	/**
	 * Same checks as beforeRemoveData, but a Yes answer leads to clearData, which sets values to
	 * zero instead of removing them.
	 */
	public void beforeClearData() {
		Map<String, Set<String>> dimMembers = this.getMemberNums();
		if (dimMembers != null && !dimMembers.isEmpty()) {
			if (!dimMembers.containsKey(SysDimensionEnum.Version.getNumber())) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理的版本。", "BgDataAnalysePlugin_24", "epm-eb-formplugin", new Object[0]));
				return;
			}
			ConfirmCallBackListener callBack = new ConfirmCallBackListener(BgDataAnalysePlugin.BTN_CLEAR_DATA, this);
			this.getView().showConfirm(ResManager.loadKDString("是否清除选择维度成员范围关联的数据？（将当前选择的数据的数值清除为零，不可恢复）", "BgDataAnalysePlugin_11", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, callBack);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理的维度成员范围。", "BgDataAnalysePlugin_23", "epm-eb-formplugin", new Object[0]));
		}
	}	
	/**
	 * Sets the chosen range to zero in the OLAP store, then re-runs queryData.
	 */
	public void clearData() {
		if (!this.verify()) {
			return;
		}
		this.getView().setVisible(Boolean.FALSE, new String[] { "modifier", "modifytime" });
		this.processShrekData(false);
		this.queryData();
	}
	
	/**
	 * Runs one OLAP compute per chosen version member. Every other chosen dimension is filtered to
	 * the members that getLeaf returns for its chosen numbers in the business model's view of that
	 * dimension. The expression assigns that version's money measure either null (true, used by
	 * delete) or 0 (false, used by zero). Dimensions without chosen members get no filter. The
	 * connection is closed in finally, but the statistics log is written only when every compute
	 * finishes.
	 */
	protected void processShrekData(boolean isClear) {
		Long modelId = this.getModelId();
		Long busModelId = this.getBusModelId();
		Long datasetId = this.getDatasetId();
		Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(busModelId, false);
		IModelCacheHelper modelCacheHelper = this.getModelCacheHelper(modelId);
		Map<String, Set<String>> dimMembers = this.getMemberNums();
		if (dimMembers == null || dimMembers.isEmpty()) {
			return;
		}
		DynamicObject datasetObj = DatasetServiceHelper.loadDatasets(datasetId);
		LogStats stats = new LogStats("budget-shrek-log : ");
		stats.add("begin-clear-data.");
		stats.addInfo("user:" + UserUtils.getUserName() + "; userId:" + UserUtils.getUserId());
		OlapConnection conn = null;
		try {
			conn = ShrekOlapServiceHelper.getConnection(modelCacheHelper.getModelobj(), Dataset.of(datasetObj));
			// Version is present here because both confirm paths check for it before asking.
			Set<String> versions = dimMembers.get(SysDimensionEnum.Version.getNumber());
			for (String _version : versions) {
				ComputingCommandInfo computing = new ComputingCommandInfo();
				for (Map.Entry<String, Set<String>> _dimension : dimMembers.entrySet()) {
					if (SysDimensionEnum.Version.getNumber().equals(_dimension.getKey())) {
						continue;
					}
					Dimension dimension = modelCacheHelper.getDimension(_dimension.getKey());
					Long viewId = viewIds.get(_dimension.getKey());
					Set<String> allMembers = new HashSet<>(_dimension.getValue().size());
					// Members from getLeaf are collected in a set, so a member reached through
					// several chosen members is filtered once.
					allMembers.addAll(dimension.getLeaf(viewId, _dimension.getValue()));
					computing.addFilter(_dimension.getKey(), allMembers.toArray(new String[0]));
				}
				FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
				expr.setExpressLeft(_version);
				if (isClear) {
					expr.setExpression("null");
				} else {
					expr.setExpression("0");
				}
				computing.getExpressionItems().add(expr);
				computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
				// 主维度名称
				computing.setMainDimName(SysDimensionEnum.Version.getNumber());
				OlapCommand command = new OlapCommand(conn, computing);

				command.executeCompute();
			}
		} finally {
			ShrekOlapUtils.close(conn);
		}
		stats.add("end-clear-data.");
		BgDataAnalysePlugin.log.info(stats.toString());	
	}
	
	/**
	 * Builds a key "shortNumber@memberNumber!" for each dimension whose grid cell holds
	 * "name\r\nnumber", taking the part after the line break. Example: short numbers A and B with
	 * members 01 and 02 give "A@01!B@02!", the same shape queryOperationLog and recoverData split
	 * on "!" and "@". Returns null if any argument is null, and an empty string if no cell is
	 * filled.
	 */
	@SuppressWarnings("unused")
	protected String getMemberKey(DynamicObject object, IModelCacheHelper modelCacheHelper, List<Dimension> dimensions) {
		if (object == null || modelCacheHelper == null || dimensions == null) {
			return null;
		}
		String column;
		int userDefined = 1;
		StringBuilder str = new StringBuilder();
		for (Dimension dimension : dimensions) {
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				column = "userdefined" + (userDefined++);
			} else {
				column = fieldIndexMap.get(dimension.getNumber());
			}
			String tmpStr = object.getString(column);
			if (StringUtils.isNotEmpty(tmpStr)) {
				String[] tmpStrs = tmpStr.split("\r\n");
				if (tmpStrs != null && tmpStrs.length > 1) {
					str.append(dimension.getShortNumber()).append('@').append(tmpStrs[1]).append('!');
				}
			}
		}
		return str.toString();
	}
	
	/**
	 * Writes the current grid to an xlsx workbook and sends it to the client as a download. A
	 * header map turns column keys into display names. The export columns are table, id and value
	 * first, then dimension columns in dataset order, with occperiod after a period dimension only
	 * when some row has an occupation period. Modifier and modify time are exported only when the
	 * Shrek service is not started.
	 */
	protected void exportToFile() {
		if (!this.verify()) {
			return;
		}
		DynamicObjectCollection objs = this.getModel().getEntryEntity("entryentity");
		if (objs == null || objs.isEmpty()) {
			this.getView().showMessage(ResManager.loadKDString("当前结果集里没有数据，导出操作将无法进行。", "BgDataAnalysePlugin_12", "epm-eb-formplugin", new Object[0]));
			return;
		}
		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();
		int userDefined = 1;
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId);
		Map<String, String> dimName = new HashMap<>(dimensions.size());
		for (Dimension dimension : dimensions) {
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				String column = "userdefined" + (userDefined++);
				dimName.put(column.toLowerCase(), dimension.getName());
				continue;
			}
			// Entity and budget period headers are keyed by their fieldIndexMap column keys; other
			// system dimensions are keyed by their lower-case number.
			if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
				dimName.put(BgDataAnalysePlugin.fieldIndexMap.get(dimension.getNumber()), dimension.getName());
				continue;
			}
			dimName.put(dimension.getNumber().toLowerCase(), dimension.getName());
		}
		dimName.put("value", ResManager.loadKDString("度量值", "BgDataAnalysePlugin_20", "epm-eb-formplugin", new Object[0]));
		dimName.put("table", ResManager.loadKDString("数据表", "BgDataAnalysePlugin_21", "epm-eb-formplugin", new Object[0]));
		dimName.put("id", ResManager.loadKDString("主键", "BgDataAnalysePlugin_22", "epm-eb-formplugin", new Object[0]));
		String column = null;
		Set<String> columns = Sets.newLinkedHashSet();
		columns.add("table");
		columns.add("id");
		columns.add("value");
		if(!ShrekOlapServiceHelper.isStartShrek()){
			columns.add("modifier");
			columns.add("modifytime");
		}
		userDefined = 1;
		for (Dimension dim : dimensions) {
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
				column = "userdefined" +  (userDefined++);
			} else {
				column = fieldIndexMap.get(dim.getNumber());
			}
			columns.add(column);
			if (SysDimensionEnum.Period.getNumber().equals(dim.getNumber())
					|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dim.getNumber())) {
				columns.add("occperiod");
			}
		}
		DynamicObject obj = null;
		boolean hasOccPeriod = false;
		int in = objs.size();
		for (int i = 0; i < in; i++) {
			obj = objs.get(i);
			// A single row with a non-empty occupation period keeps the occperiod column for the
			// whole sheet.
			if (obj.containsProperty("occperiod") && !StringUtils.isEmpty(obj.getString("occperiod"))) {
				hasOccPeriod = true;
			}
		}
		if (!hasOccPeriod) {
			columns.remove("occperiod");
		}
		XSSFWorkbook book = new XSSFWorkbook();
		XSSFSheet sheet = book.createSheet();
		List<String> fields = new LinkedList<>();
		fields.addAll(columns);
		EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
		List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
		XSSFRow row = sheet.createRow(0);
		int jn = fieldEdits.size();
		// Header cells follow the grid's own column order and skip columns outside the export set;
		// a key with no display name falls back to the key itself.
		for (int j = 0, index = 0; j < jn; j++) {
			column = fieldEdits.get(j).getProperty().getName();
			if (!columns.contains(column)) {
				continue;
			}
			if (j == 0) {
				XSSFCell cell = row.createCell(index++);
				cell.setCellValue(dimName.containsKey(column) ? dimName.get(column) : column);
				cell = row.createCell(index++);
				cell.setCellValue(dimName.containsKey("id") ? dimName.get("id") : column);
			} else {
				XSSFCell cell = row.createCell(index++);
				cell.setCellValue(dimName.containsKey(column) ? dimName.get(column) : column);
			}
		}
		int in1 = objs.size();
		for (int i = 0; i < in1; i++) {
			obj = objs.get(i);
			row = sheet.createRow(i + 1);
			int jn1 = fields.size();
			for (int j = 0; j < jn1; j++) {
				XSSFCell cell = row.createCell(j);
				// Every value is converted to text, so dates and numbers appear as strings in the
				// sheet.
				cell.setCellValue((String) DataType.convertValue(DataType.StringType, obj.get(fields.get(j))));
			}
		}
		// Any failure while writing the file is rethrown as KDBizException with the same message.
		try {
			String url = POIUtils.writeFile(book, ResManager.loadKDString("数据导出", "BgDataAnalysePlugin_19", "epm-eb-formplugin", new Object[0]));
			if (StringUtils.isNotEmpty(url)){
				this.getView().getService(IClientViewProxy.class).addAction("download", url);
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}
	
	/**
	 * Refills the "dimensions" entry with one row per dataset dimension (id, name, number), which
	 * drops any earlier member choices, and caches the number-to-id map in the page cache. With no
	 * model or dataset, the entry is just emptied and the cache is left as it was.
	 */
	protected void loadDimension(DynamicObject model, DynamicObject dataset) {
		IDataModel dataModel = this.getModel();
		dataModel.beginInit();
		dataModel.deleteEntryData("dimensions");
		if (model != null && dataset != null) {
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getLong("id"));
			List<Dimension> dimensions = modelCacheHelper.getDimensionList(dataset.getLong("id"));
			if (dimensions != null) {
				BgDataAnalysePlugin.cacheDimension1(this.getPageCache(), dimensions);
				int[] rows = dataModel.batchCreateNewEntryRow("dimensions", dimensions.size());
				int in = rows.length;
				for (int i = 0; i < in; i++) {
					Dimension dimension = dimensions.get(i);
					dataModel.setValue("dimid", dimension.getId(), rows[i]);
					dataModel.setValue("dimname", dimension.getName(), rows[i]);
					dataModel.setValue("dimnumber", dimension.getNumber(), rows[i]);
				}
			}
		}
		dataModel.endInit();
		this.getView().updateView("dimensions");
	}

	/**
	 * Variant of cacheDimension1 for the common model Dimension type. It writes the same
	 * CACHE_DIMENSION key but has no null check on the page cache.
	 */
	@SuppressWarnings("unused")
	public static void cacheDimension(IPageCache pageCache, List<kd.epm.eb.common.model.Dimension> dimensions) {
		pageCache.remove(CACHE_DIMENSION);
		if (dimensions == null || dimensions.isEmpty()) {
			return;
		}
		Map<String, Long> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
		for (kd.epm.eb.common.model.Dimension dimension : dimensions) {
			dimensionMap.put(dimension.getNumber(), dimension.getId());
		}
		pageCache.put(CACHE_DIMENSION, SerializationUtils.toJsonString(dimensionMap));
	}
	
	/**
	 * Replaces the cached map. A null or empty list leaves the key removed, so getCacheDimension1
	 * then returns null.
	 */
	public static void cacheDimension1(IPageCache pageCache, List<Dimension> dimensions) {
		if (pageCache == null) {
			return;
		}
		pageCache.remove(CACHE_DIMENSION);
		if (dimensions == null || dimensions.isEmpty()) {
			return;
		}
		Map<String, Long> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
		for (Dimension dimension : dimensions) {
			dimensionMap.put(dimension.getNumber(), dimension.getId());
		}
		pageCache.put(CACHE_DIMENSION, SerializationUtils.toJsonString(dimensionMap));
	}

	/**
	 * Filters the given list to dimensions whose numbers are in the cached map, keeping the order
	 * of the given list. Returns null when nothing is cached or when either argument is null.
	 */
	public static List<Dimension> getCacheDimension1(IPageCache pageCache, List<Dimension> dimensions) {
		if (pageCache == null || dimensions == null) {
			return null;
		}
		String jsonStr = pageCache.get(CACHE_DIMENSION);
		if (StringUtils.isNotEmpty(jsonStr)) {
			@SuppressWarnings("unchecked")
			Map<String, Long> dimensionMap = (Map<String, Long>) SerializationUtils.fromJsonString(jsonStr, LinkedHashMap.class);
			if (dimensionMap != null) {
				return dimensions
						.stream()
						.filter(d -> dimensionMap.containsKey(d.getNumber()))
						.collect(Collectors.toList());
			}
		}
		return null;
	}

	/**
	 * Opens a multi-select member F7 for the dimension row in focus, preselecting the ids stored
	 * in its "data" JSON. It registers CLOSE_BACK_SELECTMEMBERS, so the choice comes back through
	 * closedCallBack. Nothing happens without a view, a model and a non-zero model id, and a
	 * missing focus row shows a tip.
	 */
	public static void selectMembers(IFormView view, IDataModel model, IFormPlugin plugin, Long modelId, Long busModelId, Long datasetId) {
		if (view == null || model == null || modelId == null || modelId == 0) {
			return;
		}
		EntryGrid entry = (EntryGrid) view.getControl("dimensions");
		DynamicObject entryData = model.getEntryRowEntity("dimensions", entry.getEntryState().getFocusRow());
		if (entryData == null) {
			view.showTipNotification(ResManager.loadKDString("请选择一个维度", "BgDataAnalysePlugin_7", "epm-eb-formplugin", new Object[0]));
			return;
		}
		String dimNumber = entryData.getString("dimnumber");
		// A null business model id is derived from the dataset, or becomes 0 when there is no
		// dataset either.
		if (busModelId == null) {
			if (datasetId != null) {
				busModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
			} else {
				busModelId = 0L;
			}
		}
		Set<Long> ids = Sets.newLinkedHashSet();
		String memberStr = entryData.getString("data");
		if (StringUtils.isNotEmpty(memberStr)) {
			List<Member> members = JSON.parseArray(memberStr, Member.class);
			if (members != null && !members.isEmpty()) {
				ids.addAll(members.stream().map(BaseCache::getId).collect(Collectors.toSet()));
			}
		}
		List<Long> datasetIds = new ArrayList<>();
		
		// The F7 is limited to the given dataset, or to all datasets of the business model when
		// none is given. Calls from click always pass a non-null id, which is 0 when no dataset is
		// chosen.
		if(datasetId != null) {
			datasetIds.add(datasetId);
		}else {
			datasetIds.addAll(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(busModelId));
		}
		
		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
		f7Param.setBusModelId(busModelId);
		f7Param.setDatasetIds(datasetIds);
		f7Param.setSelectIds(ids);
		f7Param.setShowDisable(true);
		f7Param.setHideDecompose(false);
		f7Param.setHideBudgetOccupation(false);

		// Only the change type dimension enables view selection in the F7.
		if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
			f7Param.setEnableView(true);
		}
		NewF7Utils.openF7(view, f7Param, new CloseCallBack(plugin, CLOSE_BACK_SELECTMEMBERS));
	}
	
	/**
	 * Stores a member selection on the focused dimension row. "data" receives JSON of copies
	 * holding only id, number and name, and "members" gets the names joined by ", "; members A and
	 * B give "A, B" once the trailing separator is cut. Selected keys not found in the dimension
	 * are dropped. Any other return object writes null to both fields, which clears the row's
	 * selection.
	 */
	public static void updateMemberData(IFormView view, IDataModel dataModel, IModelCacheHelper modelCacheHelper, Object obj) {
		String data = null;
		String memberShow = null;
		if (obj instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection members = (ListSelectedRowCollection) obj;
			EntryGrid entry = (EntryGrid) view.getControl("dimensions");
			DynamicObject entryData = dataModel.getEntryRowEntity("dimensions", entry.getEntryState().getFocusRow());
			String dimNumber = entryData.getString("dimnumber");
			Dimension dimension = modelCacheHelper.getDimension(dimNumber);
			Member _member;
			List<Member> _members = new ArrayList<>(16);
			StringBuilder name = new StringBuilder();
			for (ListSelectedRow member : members) {			
				_member = dimension.getMember((Long)member.getPrimaryKeyValue());
				if (_member != null) {
					Member clone = new Member();
					clone.setId(_member.getId());
					clone.setNumber(_member.getNumber());
					clone.setName(_member.getName());
					_members.add(clone);
					name.append(clone.getName()).append(", ");
				}
			}
			if (name.length() > 2) {
				name.setLength(name.length() - 2);
			}
			data = JSON.toJSONString(_members);
			memberShow = name.toString();
		}
		EntryGrid entry = (EntryGrid) view.getControl("dimensions");
		int rowIndex = entry.getEntryState().getFocusRow();
		view.getModel().setValue("data", data, rowIndex);
		view.getModel().setValue("members", memberShow, rowIndex);
	}
	
	protected Map<String, Set<Long>> getMembers() {
		return BgDataAnalysePlugin.getMembers(this.getModel());
	}
	
	/**
	 * Returns chosen member ids per dimension number. Every dimension row gets an entry, empty
	 * when nothing is chosen, so the map is non-empty whenever dimensions are loaded; callers must
	 * test the sets to find a real choice.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Set<Long>> getMembers(IDataModel dataModel) {
		Map<String, Set<Long>> memberMap = new HashMap<>(16);
		DynamicObjectCollection dimensions = dataModel.getEntryEntity("dimensions");
		if (dimensions != null) {
			for (DynamicObject dimension : dimensions) {
				Set<Long> memberSet = new HashSet<>(16);
				memberMap.put(dimension.getString("dimnumber"), memberSet);
				String json = dimension.getString("data");
				if (kd.bos.util.StringUtils.isNotEmpty(json)) {
					List<Map<String, Object>> members = (List<Map<String, Object>>) JSON.parse(json);
					for (Map<String, Object> member : members) {
						memberSet.add((Long)member.get("id"));
					}
				}
			}
		}
		return memberMap;
	}
	
	protected Map<String, Set<String>> getMemberNums() {
		return BgDataAnalysePlugin.getMemberNums(this.getModel());
	}

	/**
	 * Returns chosen member numbers per dimension number, but only for rows whose "data" is
	 * non-empty, so an empty map means no dimension has a choice. The JSON read here is the list
	 * written by updateMemberData.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Set<String>> getMemberNums(IDataModel dataModel) {
		Map<String, Set<String>> memberMap = new HashMap<>(16);
		DynamicObjectCollection dimensions = dataModel.getEntryEntity("dimensions");
		if (dimensions != null) {
			for (DynamicObject dimension : dimensions) {
				Set<String> memberSet = new HashSet<>(16);
				String json = dimension.getString("data");
				if (kd.bos.util.StringUtils.isNotEmpty(json)) {
					List<Map<String, Object>> members = (List<Map<String, Object>>) JSON.parse(json);
					for (Map<String, Object> member : members) {
						memberSet.add((String)member.get("number"));
					}
					memberMap.put(dimension.getString("dimnumber"), memberSet);
				}
			}
		}
		return memberMap;
	}
	
	/**
	 * Shows up to 5000 entries of the model's log table from DeleteOlapDataLog, newest first, and
	 * enables recovery of selected entries. Entity and account filters come from the chosen member
	 * ids; without chosen accounts, rows are limited to accounts of the current dataset. The raw
	 * key from fdata is kept in the table column, where recoverData reads it back.
	 */
	protected void queryOperationLog() {
		if (!this.verify()) {
			return;
		}
		this.clearEntry();
		this.getView().setVisible(Boolean.TRUE, new String[] { "modifier", "modifytime" });
		this.getView().setVisible(Boolean.FALSE, new String[] { "table", "occperiod" });
		this.getView().setEnable(Boolean.TRUE, new String[] { BTN_RECOVER });
		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();
		String logTable = DeleteOlapDataLog.getInstance().getLogTable(modelId);
		// If the model has no log table, the grid stays empty and no message is shown.
		if (!SqlBatchUtils.hasTable(logTable)) {
			return;
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append("select top 5000 fid, fmodifytime, fmodifierid, forgunitid, faccountid, fvalue, fdata, ftype from ");
		// "where 1=1" lets every optional filter start with " and ".
		sql.append(logTable).append(" where 1=1 ");
		Map<String, Set<Long>> members = this.getMembers();
		if (!members.isEmpty()) {
			Set<Long> orgUnitIds = members.get(SysDimensionEnum.Entity.getNumber());
			if (orgUnitIds != null && !orgUnitIds.isEmpty()) {
				sql.append(" and ").appendIn("forgunitid", new ArrayList<>(orgUnitIds));
			}
			Set<Long> accountIds = members.get(SysDimensionEnum.Account.getNumber());
			if (accountIds != null && !accountIds.isEmpty()) {
				sql.append(" and ").appendIn("faccountid", new ArrayList<>(accountIds));
			} else {
				sql.append(" and faccountid in (select fid from t_eb_structofaccount where fdataset = ?)", new Object[] { datasetId });
			}
		}
		sql.append("order by fmodifytime desc");
		IDataModel model = this.getModel();
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		List<Dimension> allDims = cacheHelper.getDimensionList();
		Map<String, Dimension> dimMap = Maps.newHashMapWithExpectedSize(allDims.size());
		for (Dimension dimension : allDims) {
			dimMap.put(dimension.getShortNumber(), dimension);
		}
		try (DataSet ds = DB.queryDataSet("queryDataOperLog", BgBaseConstant.epm, sql)) {
			for (Row row : ds) {
				String showColumn;
				int userDefined = 1;
				int rowIndex = model.createNewEntryRow("entryentity");
				DynamicObject object = model.getEntryRowEntity("entryentity", rowIndex);
				object.set("id", row.getLong("fid"));
				object.set("table", row.getString("fdata"));
				object.set("value", row.getBigDecimal("fvalue").stripTrailingZeros().toPlainString());
				object.set("modifier", this.getUserName(row.getLong("fmodifierid")));
				object.set("modifytime", row.getTimestamp("fmodifytime"));
				Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), row.getLong("forgunitid"));
				if (member != null) {
					showColumn = fieldIndexMap.get(SysDimensionEnum.Entity.getNumber());
					object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
				}
				member = cacheHelper.getMember(SysDimensionEnum.Account.getNumber(), row.getLong("faccountid"));
				if (member != null) {
					showColumn = fieldIndexMap.get(SysDimensionEnum.Account.getNumber());
					object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
				}
				// fdata is either the "short@number!" key form, resolved through dimension short
				// numbers, or a JSON map of dimension number to member number. In both forms,
				// user-defined dimensions take userdefined columns in the order they appear in the
				// key.
				String dataStr = row.getString("fdata");
				if (StringUtils.isNotEmpty(dataStr)) {
					if (dataStr.contains("!") && dataStr.contains("@")) {
						String[] strs = dataStr.split("!");
						if (strs != null) {
							for (String dimStr : strs) {
								String[] keys = dimStr.split("@");
								Dimension dimension = dimMap.get(keys[0]);
								if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
									showColumn = "userdefined" + (userDefined++);
								} else {
									showColumn = fieldIndexMap.get(dimension.getNumber());
								}
								member = cacheHelper.getMember(dimension.getNumber(), keys[1]);
								if (member != null) {
									object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
								}
							}
						}
					} else {
						Map<String, String> map = JsonUtils.readValue(dataStr, Map.class);
						for (Map.Entry<String, String> entry : map.entrySet()) {
							String dimNumber = entry.getKey();
							String memNumber = entry.getValue();
							Dimension dimension = cacheHelper.getDimension(dimNumber);
							if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
								showColumn = "userdefined" + (userDefined++);
							} else {
								showColumn = fieldIndexMap.get(dimNumber);
							}
							member = cacheHelper.getMember(dimension.getNumber(), memNumber);
							if (member != null) {
								object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
							}
						}
					}
				}
			}
		}
		this.getView().updateView("entryentity");
	}
	
	static {
		// System dimension numbers mapped to grid column keys; entity uses "orgunit" and budget
		// period uses "period".
		fieldIndexMap = new LinkedHashMap<>();
		fieldIndexMap.put(SysDimensionEnum.Entity.getNumber(), "orgunit");
		fieldIndexMap.put(SysDimensionEnum.Account.getNumber(), "account");
		fieldIndexMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), "period");
		fieldIndexMap.put(SysDimensionEnum.Version.getNumber(), "version");
		fieldIndexMap.put(SysDimensionEnum.Currency.getNumber(), "currency");
		fieldIndexMap.put(SysDimensionEnum.DataType.getNumber(), "datatype");
		fieldIndexMap.put(SysDimensionEnum.ChangeType.getNumber(), "changetype");
		fieldIndexMap.put(SysDimensionEnum.AuditTrail.getNumber(), "audittrail");
		fieldIndexMap.put(SysDimensionEnum.Metric.getNumber(), "metric");
		fieldIndexMap.put(SysDimensionEnum.InternalCompany.getNumber(), "internalcompany");
	}

	/**
	 * Per-plugin cache of user id to user name. computeIfAbsent stores nothing when the loader
	 * returns null, so an unknown user is looked up again on each call.
	 */
	private Map<Long, String> userMap = Maps.newLinkedHashMap();
	private String getUserName(Long userId) {
		if (IDUtils.isNull(userId)) {
			return null;
		}
		return userMap.computeIfAbsent(userId, f -> {
			DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id, name");
			if (user != null) {
				return user.getString("name");
			}
			return null;
		});
	}
	
	/**
	 * Writes selected log rows back to the OLAP store. Each row's key in the table column becomes
	 * an array with the value at [0] and member numbers after it, sized to the dataset's dimension
	 * count plus one, so ten dimensions give eleven slots. The value is a BigDecimal for numeric
	 * metrics and text otherwise. A row whose metric member is not found keeps a null value and is
	 * skipped.
	 */
	private void recoverData() {
		if (!this.verify()) {
			return;
		}
		EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
		int[] selRows = entryGrid.getSelectRows();
		if (selRows == null || selRows.length == 0) {
			this.getView().showMessage(ResManager.loadKDString("请选择需要恢复的数据。", "BgDataAnalysePlugin_15", "epm-eb-formplugin", new Object[0]));
			return;
		}		
		LogStats stats = new LogStats("budget-shrek-log : ");
		stats.add("begin-recoverData.");
		int dataSize =0;
		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();
		DynamicObject dataset = this.getDataset();
		List<Object[]> recoverData = Lists.newLinkedList();
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		List<Dimension> dimensions = cacheHelper.getDimensionList(dataset.getLong("id"));
		Map<String, Dimension> dimensionMap = Maps.newLinkedHashMapWithExpectedSize(dimensions.size());
		for(Dimension _dimension : dimensions) {
			dimensionMap.put(_dimension.getShortNumber(), _dimension);
		}
		dataSize =  dimensions.size() +1;
		Dimension accDim = dimensionMap.get(SysDimensionEnum.Account.getShortNumber());
		Dimension metricDim = dimensionMap.get(SysDimensionEnum.Metric.getShortNumber());
		int in = selRows.length;
		for (int i = 0; i < in; i++) {
			DynamicObject row = this.getModel().getEntryRowEntity("entryentity", selRows[i]);
			if (row != null) {
				String dataStr = row.getString("table");
				if (!StringUtils.isEmpty(dataStr)) {
					if (dataStr.contains("!") && dataStr.contains("@")) {
						String[] metas = dataStr.split("!");
						// In the key form, member numbers are placed by their position in the key,
						// so the key must hold exactly as many parts as the dataset has
						// dimensions; a mismatch aborts before anything is saved.
						if(metas.length != dimensions.size()) {
							throw new KDBizException(ResManager.loadKDString("当前选择恢复数据的维度数量与指定的数据集的维度数量不匹配，请检查","BgDataAnalysePlugin_17", "epm-eb-formplugin"));
						}
						Object[] data = new Object[dataSize];
						for (int j = 0, jn = metas.length; j < jn; j++) {
							String memberStr = metas[j];
							String[] memberData = memberStr.split("@");
							data[j+1] = memberData[1];
							if(SysDimensionEnum.Metric.getShortNumber().equals(memberData[0])) {
								Member member =  metricDim.getMember(memberData[1]);
								if(member != null) {
									if(MetricUtils.isNumeric(member.getDatatype())) {
										data[0] = new BigDecimal(row.getString("value"));
									}else {
										data[0] = row.getString("value");
									}
								}
							} 
							if(SysDimensionEnum.Account.getShortNumber().equals(memberData[0])) {
								Member member =  accDim.getMember(memberData[1]);
								if(member != null &&  datasetId != null) {
									// An account belonging to another dataset aborts the whole
									// recovery with an error, before any row is saved.
									if(datasetId.compareTo(member.getDatasetId())!=0) {
										throw new KDBizException(ResManager.loadKDString("当前选择恢复数据的科目与指定的数据集不匹配，请检查","BgDataAnalysePlugin_18", "epm-eb-formplugin"));
									}
								}
							}
						}
						if(data[0] != null) {
							recoverData.add(data);
						}
					} else {
						Object[] data = new Object[dataSize];
						Map<String, String> map = JsonUtils.readValue(dataStr, Map.class);
						// In the JSON form, the slots follow the dataset dimension order, and a
						// dimension missing from the map gets null.
						for (int j = 0; j < dimensions.size(); j++) {
							String dimNumber = dimensions.get(j).getNumber();
							String memNumber =  map.get(dimNumber);
							data[j+1] = memNumber;
							if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
								Member member =  metricDim.getMember(memNumber);
								if(member != null) {
									if(MetricUtils.isNumeric(member.getDatatype())) {
										data[0] = new BigDecimal(row.getString("value"));
									}else {
										data[0] = row.getString("value");
									}
								}
								
							}
							if(SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
								Member member =  accDim.getMember(memNumber);
								if(member != null &&  datasetId != null) {
									if(datasetId.compareTo(member.getDatasetId())!=0) {
										throw new KDBizException(ResManager.loadKDString("当前选择恢复数据的科目与指定的数据集不匹配，请检查","BgDataAnalysePlugin_18", "epm-eb-formplugin"));
									}
								}
							}
						}
						if(data[0] != null) {
							recoverData.add(data);
						}
					}
				}
			}
		}
		if (!recoverData.isEmpty()) {
			Dataset _dataset = Dataset.of(dataset);
			
			// All arrays go through one save session, opened with the dataset's dimension numbers
			// and closed by try-with-resources; slots 1..n must follow the order of those numbers.
			try (IShrekSave save = ShrekOlapServiceHelper.saveData(cacheHelper.getModelobj(), _dataset, cacheHelper.getDimensionNums(_dataset.getId()), ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
				for (Object[] _recover : recoverData) {
					save.addValues(_recover);
				}
			}
			this.getView().showTipNotification(ResManager.loadKDString("数据恢复完成", "BgDataAnalysePlugin_16", "epm-eb-formplugin", new Object[0]));
		} else {
			stats.addInfo("recoverData is null.");
		}
		stats.addInfo("end-recoverData.");
		BgDataAnalysePlugin.log.info(stats.toString());
		
	}

	private boolean hasAgg() {
		Boolean value = (Boolean) this.getModel().getValue(CHK_AGG);
		// An unset checkbox counts as false.
		return value != null ? value : false;
	}
	/**
	 * Supplies the per-table SQL for query: given the fields, a table and its partition index, it
	 * returns {sql string, parameter array}.
	 */
	interface SqlFunction {
		Object[] get(List<String> fields, String tableName, int index);
	}
	interface DataFunction {
		String deal(String value);
	}

	public String getBizCtrlRangeKey() {
		// Key of the form field that holds the business model.
		return "busmodel";
	}

	public String getBizModelKey() {
		// Key of the form field that holds the dataset.
		return "dataset";
	}

	@Override
	public void afterSetBgDefaultField() {
		// After the base class applies default field values, the dimension rows are rebuilt for
		// the resulting model and dataset, and old results are dropped.
		super.afterSetBgDefaultField();
		loadDimension(getBizModel(),getDataset());
		this.clearEntry();
	}
}
