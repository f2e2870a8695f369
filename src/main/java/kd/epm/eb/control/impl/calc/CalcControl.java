/*
 * Runs budget control for one business bill under a lock. handler checks that models, control
 * data, org unit and business time are all present, beforeLock builds and prepares a CalcBalance
 * for the first model, and lockDo releases budget (when the control manager asks) before running
 * that calculation and merging its control params into a synchronized list. afterLock then writes
 * those params to the newest operation log and either passes the bill, only checks balance, or
 * calculates balance and saves the control records. setParameter and setModels must be called
 * before handler, since every step reads them.
 */
package kd.epm.eb.control.impl.calc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgReturnBudgetUtils;

public class CalcControl extends ControlLock {

	private static final Log log = LogFactory.getLog(CalcControl.class);

	/**
	 * Null until setModels is called; the lock key and the calculation use only the first model,
	 * while returnBudget maps all of them.
	 */
	private Collection<BizModel> models = null;
	private BgControlData controlData;

	public void setModels(Collection<BizModel> models) {
		this.models = models;
	}

	/**
	 * The view stops callers from adding or removing models, but it still reflects the collection
	 * given to setModels.
	 */
	protected Collection<BizModel> getModels() {
		// Returns null when setModels was never called.
		return this.models == null ? null : Collections.unmodifiableCollection(this.models);
	}

	protected BgControlData getControlData() {
		return controlData;
	}
	/**
	 * Filled only by merge with what CalcBalance.lockDo returns, then read by afterLock; the
	 * synchronized wrapper lets several threads add at once.
	 */
	private List<IControlParam> controlParams = Collections.synchronizedList(new LinkedList<>());

	public List<IControlParam> getControlParams() {
		return controlParams;
	}

	public static CalcControl getInterface(BgControlData controlData) {
		return new CalcControl(controlData);
	}

	public CalcControl(BgControlData controlData) {
		this.controlData = controlData;
	}

	/**
	 * volatile so a thread that skips the synchronized block still sees a fully built pool after
	 * the double-checked creation in getThreadPool.
	 */
	private static volatile ThreadPool threadPool = null;

	public static ThreadPool getThreadPool() {
		if (threadPool == null) {
			synchronized (CalcControl.class) {
				if (threadPool == null) {
					threadPool = CalcThreadPool.createExecutorService(
							"controlCalcPools",
							2,
							10
					);
				}
			}
		}
		return threadPool;
	}

	static class CalcThreadPool {
		private static ThreadPool createExecutorService(String poolName, int coreThread, int maxThread) {
			return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(genThreadPoolExecutor(poolName, coreThread, maxThread)));
		}

		private static ThreadPoolExecutor genThreadPoolExecutor(String poolName, int coreThread, int maxThread) {
			// The queue has no bound, so submitted work waits rather than being rejected;
			// allowCoreThreadTimeOut lets even the two core threads end after 30 idle minutes.
			ThreadPoolExecutor executor = new ThreadPoolExecutor(
					coreThread, maxThread,
					30, TimeUnit.MINUTES,
					new LinkedBlockingQueue<Runnable>(),
					new ThreadFactory() {
						private AtomicInteger atomicInteger = new AtomicInteger(0);

						@Override
						public Thread newThread(Runnable r) {
							// Numbers threads from 1, giving names such as controlCalcPools-1 and
							// controlCalcPools-2.
							return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
						}
					}
			);
			executor.allowCoreThreadTimeOut(true);
			return executor;
		}
	}

	/**
	 * Bills for the same model share one lock: the first model's id when isEBByModel is true,
	 * otherwise its control business model id, else the fixed key 9009 from ControlLock.
	 */
	@Override
	public Long getLockKey(){
		if(getModels().size() >= 1 ){
			BizModel model = getModels().iterator().next();
			if( model.isEBByModel() ) {
				return model.getId();
			}else{
				return model.getControlBusModelId();
			}
		}
		return super.getLockKey();
	}

	@Override
	public LogStats getStats() {
		if(getControlData() != null ){
			return getControlData().getStats();
		}
		return super.getStats();
	}

	/**
	 * Returns null when any required input is missing, which lockDo treats as nothing to
	 * calculate. The calculation works on a copy of the control data made for the first model.
	 */
	public Object beforeLock() {
		if (this.getModels() == null || this.getModels().isEmpty() || this.getControlData() == null
				|| this.getControlData().getBizOrgUnit() == null || this.getControlData().getBizTime() == null) {
			return null;
		}
		CalcBalance calc = null;
		StringBuilder error = new StringBuilder();
		BizModel bizModel= getModels().iterator().next();
		try {
			calc = new CalcBalance(getParameter(), getControlData().copy(bizModel), this);
			calc.beforeCalc();
		} catch (Throwable ex) {
			log.error("budget-control-log : calc balance error:",ex);
			error.append(ex.getMessage()).append("\r\n");
		}
		// Any failure in building or preparing the calculation was only logged and collected
		// above, so it is raised here as a KDBizException carrying the original message.
		if(error.length()>0) {
			throw new KDBizException(error.toString());
		}
		return calc;
	}

	/**
	 * returnBudget runs first and even when calc is null, so releasing budget does not depend on a
	 * balance calculation being built.
	 */
	public void lockDo(Object calc) {
		returnBudget();
		if (calc != null) {
			Collection<IControlParam> result = ((CalcBalance) calc).lockDo();
			this.merge(result);
			this.afterLock();
		}

	}

	public void handler() {
		if (this.getModels() == null || this.getModels().isEmpty() || this.getControlData() == null
				|| this.getControlData().getBizOrgUnit() == null || this.getControlData().getBizTime() == null) {
			return;
		}

		CalcBalance calc = (CalcBalance)beforeLock();
		lockDo(calc);
	}

	/**
	 * 获取预算并记录预算锁
	 */
	protected void afterLock() {
		// The operation log is written before any outcome is decided, so it records the merged
		// params even when the check later fails or throws.
		this.writeControlLong(getParameter(), getControlParams(), getStats());
		// With no params the bill is not under control: the warning flag is reset and the result
		// is set to PASS.
		if (this.getControlParams().isEmpty()) {
			this.getStats().addInfo("requestBudget: not controlparam!" + getParameter().getBizId());
			// #单据控制提示#未开启控制
			initWarnBeyond();
			getParameter().getResult().setResult(ControlResultEnum.PASS);
		} else {
			BalanceCheck balanceCheck = BalanceCheck.getInterface(this.getStats()).setParameter(getParameter()).setControlParams(this.getControlParams());
			// In query-balance mode only check runs; no records are saved and no result is set
			// here.
			if(getParameter().getControlManager().isQueryBalance()){
				balanceCheck.check();
			}else {
				boolean check = balanceCheck.calc();
				if (check) {
					// When record checking is switched on, a passing calculation that produced no
					// control records is refused.
					if (BgControlConstant.isCheckRecord && balanceCheck.getBgControlRecords().isEmpty()) {
						throw new KDBizException(ResManager.loadResFormat("控制记录检查失败，预算占用或者执行的控制记录不允许为空，请检查业务数据", "BgControlRecordUtils_2", "epm-eb-business", new Object[]{}));
					}
					try {
						BgControlRecordUtils.save(balanceCheck.getBgControlRecords());
						BgControlRecordUtils.batchSaveOlap(this.getModels(), balanceCheck.getBgControlRecords());
						getParameter().getResult().setResult(ControlResultEnum.PASS);
					}catch (Throwable ex){
						log.error("budget-control-log : ", ex);
						// Rethrown after logging so the caller's transaction sees the save failure
						// and the result is never set to PASS.
						throw ex;
					}
				} else {
					// On a failed calculation the result is left as BalanceCheck set it; only a
					// stats line is added.
					this.getStats().addInfo("requestBudget: not budget!" + getParameter().getBizId());
				}
			}
		}
	}

	/**
	 * 释放预算
	 */
	public void returnBudget() {
		// Builds an id-to-model map from every model (a repeated id keeps the last model), then
		// loads this bill's control records for those models and hands them to
		// BgReturnBudgetUtils.
		if(getParameter().getControlManager().isReturnBudget()) {
			getControlData().getStats().addInfo("begin-return-records.");
			Map<Long, BizModel> modelMap = new HashMap<>(models.size());
			for (BizModel bizModel : models) {
				modelMap.put(bizModel.getId(), bizModel);
			}
			List<BgControlRecord> records = BgControlRecordUtils.query(getParameter().getBizId(), modelMap);
			BgReturnBudgetUtils.returnBudget(getParameter(), records);
			getControlData().getStats().addInfo("end-return-records.");
		}
	}
	/**
	 * Skips silently when any argument is null. It filters on entity, bill id and operation and
	 * updates only the newest log by createdate. requiresNew keeps this write in its own
	 * transaction, so an error rolls back just the log update, is logged at info level and is not
	 * rethrown.
	 */
	protected void writeControlLong(IControlParameter parameter, Collection<IControlParam> controlParams, LogStats stats) {
		if (parameter == null || controlParams == null || stats == null)
			return;
		stats.addInfo("begin-write-log");
		Collection<Map<String, Object>> _controlParams = new ArrayList<>(controlParams.size());
		for(IControlParam param : controlParams) {
			_controlParams.add(param.toMap());
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("entitynumber", "=", parameter.getEntityNumber()));
		builder.add(new QFilter("billid", "=", parameter.getBizId()));
		builder.add(new QFilter("operation", "=", parameter.getOperation()));
		try(TXHandle tx = TX.requiresNew("write-operation-log")) {
			try {
				DynamicObjectCollection logs = QueryServiceHelper.query("eb_bgcontroloperlog", "id", builder.toArrays(), "createdate desc", 1);
				if (logs != null && !logs.isEmpty()) {
					// Inside this block log is the loaded record; the catch below still reaches
					// the class logger.
					DynamicObject log = BusinessDataServiceHelper.loadSingle(logs.get(0).getLong("id"), "eb_bgcontroloperlog", "id, controlparams, hasparams");
					log.set("controlparams", JSON.toJSON(_controlParams));
					// Set as the character '1', which marks the log as carrying control params.
					log.set("hasparams", '1');
					SaveServiceHelper.save(new DynamicObject[]{log});
				}else{
					stats.addInfo("no-operation-log.");
				}
			}catch(Exception e){
				log.info(e.getMessage());
				tx.markRollback();
			} finally {
				stats.add("end-write-log");
			}
		}
	}

	/**
	 * Null or empty results are ignored, so a model that returns nothing adds no entries.
	 */
	protected void merge(Collection<IControlParam> controlParams) {
		if (controlParams == null || controlParams.isEmpty())
			return;
		this.getControlParams().addAll(controlParams);
	}

	/**
	 * Returns a CalcBalance as a Callable, so the calculation for one parameter and control data
	 * can be submitted to a thread pool.
	 */
	protected Callable<Collection<IControlParam>> getModelQuery(IControlParameter controlParameter,
			BgControlData controlData) {
		return new CalcBalance(controlParameter, controlData, this);
	}

	/**
	 * Resets the warning (over-control) flag to "0" when the bill has no control params. The
	 * WARNING-type registration row for this entity names the bill field; the flag is written only
	 * if the bill has that field and it is a BooleanProp. Errors are recorded in stats and never
	 * thrown.
	 */
	private void initWarnBeyond() {
		try {
			//查询单据类型的控制注入注册参数数据,初始化超控为‘否’ entityNumber -》fieldtable
			String entityNumber = getParameter().getEntityNumber();
			DynamicObject bizBill = getParameter().getBizObj();

			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("type", "=", BillFieldTypeEmum.WARNING.getNumber()));
			filters.add(new QFilter("fieldtable", "=", entityNumber));
			DynamicObject regDy = QueryServiceHelper.queryOne("eb_bgcontrolbizreg",
					"number", filters.toArray(new QFilter[0]));
			// No registration row or no bill object means there is no field to reset.
			if(regDy == null || bizBill == null){
				return;
			}
			String fieldName = regDy.getString("number");
			Boolean isContainKey = bizBill.getDataEntityType().getProperties().containsKey(fieldName);
			if (isContainKey){
				DynamicProperty fieldType = bizBill.getDynamicObjectType().getProperty(fieldName);
				if(fieldType instanceof BooleanProp){
					getParameter().getResult().getWarningResult().put(fieldName,"0");
				}
			}

		} catch (Exception e){
			getControlData().getStats().addInfo("white-initwarn-error"+e.getMessage());
		}

	}
}
