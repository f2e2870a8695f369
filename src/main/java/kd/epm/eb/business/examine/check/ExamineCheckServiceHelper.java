/*
 * Runs budget examine checks for a model and returns the outcome as JSON. It resolves the report
 * ids to check, loading them from the database for a manual examine check. It then loads the
 * enabled examines and parses them together with the reports or plans. It queries the OLAP data
 * and evaluates each examine expression through ExamineCheckObj. Every ExamineResult is collected
 * in the instance's result field, and verifyResult derives the overall pass flag from them. Once
 * the try block is entered, a log is written in its own transaction even if the check fails.
 * Static helpers check the inputs from a form view and show a notification that reflects the
 * outcome.
 */
package kd.epm.eb.business.examine.check;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ExamineCheckServiceHelper extends AbstractExamineCheck {

	/**
	 * Returns a new object on each call, because the result field and the inherited state are
	 * filled during one check and are never reset.
	 */
	public static ExamineCheckServiceHelper getInstance() {
		return new ExamineCheckServiceHelper();
	}

	/**
	 * Collects one ExamineResult per evaluated examine, plus the overall verify flag and cause; it
	 * is serialised as the method's return value and as the logged JSON.
	 */
	private ExamineCheckResult result = new ExamineCheckResult();

	protected ExamineCheckServiceHelper() {
	}

	/**
	 * Stores the form view on the instance, then runs the check by report ids with no examine ids.
	 */
	@Override
	public String checkReport(IFormView view, Long modelId, Long executorId, Set<Long> reportIds, TriggerEventEnum triggerEvent, List<Map<String, Set<String>>> reportChoosedDims, Map<String, Long> dimemsionViews) {
		this.setView(view);
		return this.check(modelId, executorId, reportIds, null, triggerEvent, reportChoosedDims, dimemsionViews);
	}

	@Override
	public String checkByExamine(Long modelId, Long executorId, Set<Long> examineIds, TriggerEventEnum triggerEvent) {
		// Passes no reports and no chosen dimensions; check later replaces the null dimension list
		// with one empty map, so the examines are evaluated once.
		return this.check(modelId, executorId, null, examineIds, triggerEvent, null, null);
	}

	/**
	 * Returns null without saving a log when the model is missing or both id sets are empty;
	 * showCheckResultTip turns that null into a KDBizException. Any other run returns JSON,
	 * including failures caught below.
	 */
	protected String check(Long modelId, Long executorId, Set<Long> reportIds, Set<Long> examineIds, TriggerEventEnum triggerEvent, List<Map<String, Set<String>>> reportChoosedDimList, Map<String, Long> dimemsionViews) {
		if (modelId == null || modelId == 0) {
			log.info("budget-examine-log : end examineCheck(reportIds or examineIds is null).");
			return null;
		}
		// Both sets must be empty to stop here, so one non-empty set is enough to continue.
		if (this.checkReportId(reportIds) && this.checkExamineId(examineIds)) {
			log.info("budget-examine-log : end examineCheck(reportIds or examineIds is null).");
			return null;
		}

		this.result.setModelId(modelId);
		this.result.setExecutorId(executorId);
		// triggerEvent must be non-null; this line sits outside the try block, so a null value
		// propagates to the caller instead of being recorded as a cause.
		this.result.setSource(triggerEvent.getNumber());

		this.setModelId(modelId);
		// 处理报表勾稽
		if (triggerEvent == TriggerEventEnum.EXAMINE_CHECK && !CollectionUtils.isEmpty(examineIds)) {
			// Finds the dynamic reports of the templates bound to the examines; the left joins
			// give a null fid where no template or no report exists. The placeholder list is sized
			// to examineIds, and its values are bound from examineIds.toArray().
			StringBuilder tempSql = new StringBuilder();
			tempSql.append("select t3.fid ")
					.append("from t_eb_examine_temp t1 ")
					.append("left join t_eb_template t2 on t1.fbasedataid = t2.fid ")
					.append("left join t_eb_dynamicreport t3 on t2.fid = t3.ftemplateid where t1.fid in (")
					.append(SqlBatchUtils.getBatchParamsSql(examineIds.size()))
					.append(") ");
			// A linked set keeps the query order and drops a report that several examines share
			// through the same template.
			Set<Long> examineReportIds = Sets.newLinkedHashSet();
			try (DataSet ds = DB.queryDataSet("query-examine-check-ref-report", BgBaseConstant.epm,
					tempSql.toString(), examineIds.toArray());) {
				if (ds != null) {
					for (Row row : ds) {
						// an examine bound to no template or a template without reports joins no report
						if (row.getLong("fid") != null) {
							examineReportIds.add(row.getLong("fid"));
						}
					}
				}
			}
			// reportIds is null when called from checkByExamine; a set passed in by a caller is
			// extended in place.
			if (reportIds == null) {
				reportIds = new HashSet<>(16);
			}
			reportIds.addAll(examineReportIds);
		}
		// These ids are stored before queryExamines, and getReportIds()/getExamineIds() later give
		// the finally block the same ids to log, including the report ids derived above.
		this.setReportIds(reportIds);
		this.setExamineIds(examineIds);

		try {
			// Fills getExamines(), which every later step reads.
			this.queryExamines(triggerEvent);
			// No enabled examine counts as a pass with hasExamine false and code "0"; the return
			// is inside try, so the finally block still writes the log.
			if (this.getExamines() == null || this.getExamines().isEmpty()) {
				this.result.setVerify(true);
				this.result.setHasExamine(false);
				Map<String, Object> cause = new HashMap<>(16);
				cause.put("msg", ResManager.loadKDString("未找到启用的勾稽关系", "ExamineCheckServiceHelper_0", "epm-eb-business"));
				cause.put("code", "0");
				this.result.setCause(cause);
				log.info("budget-examine-log : end examineCheck(not examine check).");
				return this.result.toJSON();
			}

			// Template ids are gathered only to test for emptiness below. A multi-template examine
			// holds a LinkedList under "ebtemplates.fbasedataid"; a single one holds a Long under
			// "ebtemplates.id", where 0 means none.
			LinkedList<Long> templateIds = new LinkedList<>();
			this.getExamines().values().forEach(p -> {
				if (p.get("ebtemplates.fbasedataid") != null) {
					templateIds.addAll((LinkedList<Long>) p.get("ebtemplates.fbasedataid"));
				} else if (p.get("ebtemplates.id") != null && (Long) p.get("ebtemplates.id") != 0) {
					// 单个模板时值为Long类型
					templateIds.add((Long) p.get("ebtemplates.id"));
				}
			});

			// Only a manual examine check with no bound template passes at once; the other
			// triggers go on without templates.
			if (triggerEvent == TriggerEventEnum.EXAMINE_CHECK && templateIds.isEmpty()) {
				this.result.setVerify(true);
				this.result.setHasExamine(true);
				Map<String, Object> cause = new HashMap<>(16);
				cause.put("msg", ResManager.loadKDString("勾稽关系未绑定模板，不用进行勾稽检查。", "ExamineCheckServiceHelper_10", "epm-eb-business"));
				cause.put("code", "0");
				this.result.setCause(cause);
				return this.result.toJSON();
			}

			// The cached model is set before the parse and query steps below and is handed to each
			// ExamineCheckObj.
			this.setModel(ModelCacheContext.getOrCreate(modelId));
			// 加载报表，单数单表勾稽时，报表ids为空
			if (reportChoosedDimList == null) {
				// 按勾稽关系检查时没有选定维度
				reportChoosedDimList = Collections.singletonList(new HashMap<>(16));
			}
			// Each chosen-dimension map re-parses the examines and re-queries data; results pile
			// up in the shared result, and verifyResult recomputes the flag over all of them after
			// every pass.
			for(Map<String, Set<String>> reportChoosedDims : reportChoosedDimList){
				// 数据联动更新勾稽的时候，表不变，维度变了，勾稽参数的科目跟着联动走
				Map<String, Set<String>>[] parseExamineMap = parseExamine(triggerEvent);
				// Index 1 of the parsed array maps a dimension number to examine member numbers;
				// only the Account dimension is merged into the report selection.
				if(parseExamineMap[1] != null) {
					Set<String> examineAccountNumbers = new HashSet<>();
					examineAccountNumbers.addAll(parseExamineMap[1].get(SysDimensionEnum.Account.getNumber()));
					Set<String> reportAccountNumbers = reportChoosedDims.get(SysDimensionEnum.Account.getNumber());
					// retainAll returns true only if it removed something, i.e. the examine uses
					// accounts the report did not choose; then all examine accounts are added to
					// the report's own set. Example: examine {A,B}, report {A} gives retainAll
					// true, and the report set becomes {A,B}; with report {A,B,C} nothing changes.
					if(reportAccountNumbers != null && examineAccountNumbers.retainAll(reportAccountNumbers)) {
						reportAccountNumbers.addAll(parseExamineMap[1].get(SysDimensionEnum.Account.getNumber()));
					}
				}

				Map<Long, Map<Long, BgData>> tmpDataMap;
				// A plan check builds its query from parsePlan; every other trigger builds it from
				// parseReport with the chosen dimensions.
				if(TriggerEventEnum.EXAMINE_PLAN_CHECK == triggerEvent) {
					tmpDataMap = this.queryOlapData(parseExamineMap, this.parsePlan(), dimemsionViews);
				} else if(TriggerEventEnum.BUDGET_TABLE_SUBMIT == triggerEvent || TriggerEventEnum.PREPARING_CHECK == triggerEvent) {
					tmpDataMap = this.queryOlapData(parseExamineMap, this.parseReport(reportChoosedDims, triggerEvent),dimemsionViews);
				} else {
					tmpDataMap = this.queryOlapData(parseExamineMap, this.parseReport(reportChoosedDims, triggerEvent),dimemsionViews);
				}
				// Stored on the instance so that calcExamine can hand the data to each
				// ExamineCheckObj.
				this.setOlapDataMap(tmpDataMap);

				// Reports take priority, then plans, then examines checked on their own; a report
				// whose id has no entry in getRptRefExamineMap evaluates nothing.
				if (!this.getReportMap().isEmpty()) {
					for (Map<String, Object> report : this.getReportMap().values()) {
						this.calcExamine(report, this.getRptRefExamineMap().get(report.get("id")), triggerEvent);
					}
				}else if(!this.getPlanMap().isEmpty()) {
					for (Map<String, Object> plan : this.getPlanMap().values()) {
						this.calcExamine(plan, this.getRptRefExamineMap().get(plan.get("id")), triggerEvent);
					}
				}else if(!this.getExamines().isEmpty()) {
					this.calcExamine(triggerEvent);
				}
				verifyResult(result);
			}
		} catch (Exception ex) {
			log.error("examine check error", ex);
			this.result.setVerify(false);
			Map<String, Object> cause = new HashMap<>(16);
            if (ex instanceof KDBizException) {
                KDBizException exc = (KDBizException) ex;
                cause.put("msg", exc.getErrorCode().getMessage());
                cause.put("code", exc.getErrorCode().getCode());
                cause.put("isInterrupt", exc.getArgs() != null && exc.getArgs().length > 0 ? exc.getArgs()[0] : false);
            } else {
                cause.put("msg", ex.getMessage());
                cause.put("isInterrupt", true);
            }

			// If any examine is set to FORBID, its influence is copied into the cause so that
			// showCheckResultTip returns true. Every examine map must hold a non-null
			// "checkinfluence".
			if (this.getExamines() != null && !this.getExamines().isEmpty()) {
				for (Map<String, Object> map : this.getExamines().values()) {
					String checkinfluence = map.get("checkinfluence").toString();
					if (ExamineBehaviorEnum.FORBID.getValue().equals(checkinfluence)) {
						cause.put("checkinfluence", checkinfluence);
						break;
					}
				}
			}

			this.result.setCause(cause);
		} finally {
			try {
				this.saveExamineResult(modelId, executorId, this.getReportIds(), this.getExamineIds(), this.result);
			} catch (Throwable ex) {
				log.error("examine check error", ex);
			}
		}

		log.info("budget-examine-log : end examineCheck.");
		return this.result.toJSON();
	}

	/**
	 * True means there is nothing to check by report.
	 */
	protected boolean checkReportId(Set<Long> reportIds) {
		return reportIds == null || reportIds.isEmpty();
	}

	/**
	 * True means there is nothing to check by examine.
	 */
	protected boolean checkExamineId(Set<Long> examineIds) {
		return examineIds == null || examineIds.isEmpty();
	}

	/**
	 * The examine id set comes from the report-to-examine links; null or empty means the report is
	 * linked to no examine.
	 */
	protected void calcExamine(Map<String, Object> report, Set<Long> examineIds, TriggerEventEnum triggerEvent) {
		if (report == null || examineIds == null || examineIds.isEmpty()) {
			return;
		}
		for (Long examineId : examineIds) {
			this.calcExamine(report, this.getExamines().get(examineId), triggerEvent);
		}
	}

	/**
	 * Evaluates every examine with no report, for the case where neither reports nor plans were
	 * parsed.
	 */
	protected void calcExamine(TriggerEventEnum triggerEvent) throws Exception {
		if (this.getExamines() == null || this.getExamines().isEmpty()) {
			return;
		}
		for (Map<String, Object> examine : this.getExamines().values()) {
			this.calcExamine(null, examine, triggerEvent);
		}
	}

	/**
	 * Finds the expression and member maps for one examine, evaluates it, and adds exactly one
	 * ExamineResult unless no expression is found.
	 */
	protected void calcExamine(Map<String, Object> report, Map<String, Object> examine, TriggerEventEnum triggerEvent) {
		if (examine == null) {
			return;
		}
		Long examineId = (Long) examine.get("id");

		// These per-examine maps come from the examine parse and may be null when the examine has
		// no entry.
		Map<String, Set<String>> exScopeMemberMap = this.getExamineParse().getExScopeMemberMap().get(examineId);
		Map<String, Set<String>> exMemberMap = this.getExamineParse().getExMemberMap().get(examineId);
		// Stays an empty map for a manual examine check with a report; a lookup below may replace
		// it with null.
		Map<String, Set<String>> rptMemberMap = new HashMap<>(16);

		IExpress expr;
		if (report != null) {
			// The expression key is tried first as "reportId_examineId", then as
			// "templateId_examineId"; for report 300, template 12 and examine 7 this means "300_7"
			// first and then "12_7".
			expr = this.getExamineExprs().get(report.get("id") + "_" + examineId);
			expr =  expr ==null?this.getExamineExprs().get(report.get("template.id") + "_" + examineId):expr;

			if(TriggerEventEnum.PREPARING_CHECK == triggerEvent || TriggerEventEnum.BUDGET_TABLE_SUBMIT == triggerEvent){
				rptMemberMap = this.getReportParse().getRptMemberMap().get(report.get("id"));
			}else if(TriggerEventEnum.EXAMINE_PLAN_CHECK == triggerEvent) {
				rptMemberMap = super.getPlanParse().getPlanMemberMap().get(report.get("id"));
			}
		} else {
			// 没有报表时，先按勾稽关系id检索表达式
			expr = this.getExamineExprs().get(String.valueOf(examineId));
			//如果以上都查询不到，查询以reportId_examineId为key的map
			if(expr == null) {
				// The empty string marks that no key was found.
				String examineKey = "";
				// The first key in iteration order that ends with "_" and the examine id is taken.
				for(String key:this.getExamineExprs().keySet()) {
					if(key.endsWith("_" + examineId)) {
						examineKey = key;
						break;
					}
				}
				if(!"".equals(examineKey)) {
					expr = this.getExamineExprs().get(examineKey);

					// Takes the text before the last underscore as the report id. For
					// example, key "300_7" with examine 7 gives "300". A blank prefix
					// leaves a blank string, so no member map is looked up.
					String reportIdStr = examineKey.substring(0, examineKey.lastIndexOf("_"));
					if(StringUtils.isNotBlank(reportIdStr)) {
						// A prefix that is not a number throws NumberFormatException here; it is
						// not caught in this method and fails the whole check in check's catch
						// block.
						Long reportId = Long.parseLong(reportIdStr);
						// For BUDGET_TABLE_SUBMIT no branch matches, so the empty member map is
						// kept.
						if(TriggerEventEnum.EXAMINE_CHECK == triggerEvent) {
							//手动触发检查 report
							rptMemberMap = this.getReportParse().getRptMemberMap().get(reportId);
						}else if(TriggerEventEnum.PREPARING_CHECK == triggerEvent) {
							//数据编制动态触发 temp
							rptMemberMap = this.getReportParse().getRptMemberMap().get(reportId);
						}else if(TriggerEventEnum.EXAMINE_PLAN_CHECK == triggerEvent) {
							//个人预算动态触发 plan
							rptMemberMap = super.getPlanParse().getPlanMemberMap().get(reportId);
						}
					}
				}
			}
		}

		// 没有对应的表达式，直接跳出
		if(expr == null) {
			return;
		}
		// The result object is taken before check() runs so that a failure can still be recorded
		// on it.
		ExamineCheckObj obj = new ExamineCheckObj(this.getModel(), report, examine, expr, exScopeMemberMap, exMemberMap, rptMemberMap, this.getOlapDataMap(),this.getOlapMemberMap());
		ExamineResult examResult = obj.getExamResult();
		// A failure in one examine is stored on that examine's result, so the remaining examines
		// still run. A KDBizException reads isInterrupt from its first argument, other exceptions
		// get code "000" and isInterrupt false.
		try {
			obj.check();
		} catch (KDBizException e) {
			log.error("examine check error", e);
			Map<String, Object> cause = new HashMap<>(16);
			cause.put("msg", e.getErrorCode().getMessage());
			cause.put("code", e.getErrorCode().getCode());
			cause.put("isInterrupt", e.getArgs() != null && e.getArgs().length > 0 ? e.getArgs()[0] : false);
			examResult.setCause(cause);
			this.result.setVerify(false);
		} catch (Exception e) {
			log.error("examine check error", e);
			Map<String, Object> cause = new HashMap<>(16);
			cause.put("msg", e.getMessage());
			cause.put("code", "000");
			cause.put("isInterrupt", false);
			examResult.setCause(cause);
			this.result.setVerify(false);
		}

		// An evaluation with no error and no entries is marked NoReportData (code "9", not
		// interrupting) rather than being treated as failed.
		if(examResult.getCause() == null) {
			if(examResult.getEntrys() == null || examResult.getEntrys().isEmpty()) {
				Map<String, Object> cause = new HashMap<>(16);
				cause.put("msg", CauseEnum.NoReportData.getMsg());
				cause.put("code", CauseEnum.NoReportData.getCode());
				cause.put("isInterrupt", CauseEnum.NoReportData.isInterrupt());
				examResult.setCause(cause);
				this.result.setVerify(true);
			}
		}

		// The result is added whether or not the evaluation passed.
		this.result.getResults().add(examResult);
	}

	protected void saveExamineResult(Long modelId, Long executorId, Set<Long> reportIds, Set<Long> examineIds, ExamineCheckResult result) {
		// The context is captured for a thread pool, but run() is called directly, so the log is
		// written on the calling thread before check returns.
		ExamineLog examineLog = new ExamineLog(modelId, executorId, reportIds, examineIds, result, RequestContextCreator.createForThreadPool());
		examineLog.run();
	}

	/**
	 * Replaces the logged check rows for a set of report and examine ids with one result row and
	 * one link row per id.
	 */
	static class ExamineLog implements Runnable {
		private Long modelId = null;
		private Long executorId = null;
		private Set<Long> reportIds = null;
		private Set<Long> examineIds = null;
		private ExamineCheckResult result = null;
		private RequestContext context = null;

		public ExamineLog(Long modelId, Long executorId, Set<Long> reportIds, Set<Long> examineIds, ExamineCheckResult result, RequestContext context) {
			this.modelId = modelId;
			this.executorId = executorId;
			this.reportIds = reportIds;
			this.examineIds = examineIds;
			this.result = result;
			this.context = context;
		}

		public void run() {
			// Nothing is written without a model, without any ids, or without a result.
			if (this.modelId == null || this.modelId == 0 || (this.reportIds == null && this.examineIds == null) || this.result == null) {
				return;
			}

			RequestContextCreator.restoreForThreadPool(this.context);

			Date date = new Date();
			// requiresNew gives the log its own transaction; on any throwable it is marked for
			// rollback and rethrown, and try-with-resources closes the handle.
			try (TXHandle tx = TX.requiresNew("eb/examine/check/write-log")) {
				try {
					// Report ids and examine ids go into one list and are both stored in the
					// "report" field of the check rows.
					List<Long> refBizIds = new ArrayList<>(16);
					if (this.reportIds != null) {
						refBizIds.addAll(this.reportIds);
					}
					if (this.examineIds != null) {
						refBizIds.addAll(this.examineIds);
					}

					QFBuilder builder = new QFBuilder();
					builder.add(new QFilter("model", "=", this.modelId));
					builder.add(new QFilter("report", "in", refBizIds));
					// Previous check rows for the same model and ids are deleted first, so each id
					// keeps only its latest result link.
					DeleteServiceHelper.delete("eb_examinecheck", builder.toArrays());

					// 保存结果表
					DynamicObject obj = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_examineresult"));
					obj.set("createdate", date);
					obj.set("result", this.result.toJSON());
					Object[] ids = SaveServiceHelper.save(new DynamicObject[] { obj });

					// 保存日志
					List<DynamicObject> checks = new ArrayList<>(refBizIds.size());
					for (Long refBizId : refBizIds) {
						DynamicObject check = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_examinecheck"));
						check.set("createdate", date);
						check.set("creater", this.executorId);
						check.set("model", this.modelId);
						check.set("report", refBizId);
						// ids[0] is cast to the saved object, and its id links the check row to
						// the result row.
						check.set("result", ((DynamicObject) ids[0]).getLong("id"));
						checks.add(check);
					}
					SaveServiceHelper.save(checks.toArray(new DynamicObject[checks.size()]));
				} catch (Throwable ex) {
					tx.markRollback();
					throw ex;
				}
			}
		}
	}

	/**
	 * Resets verify to true, then fails on the first result whose cause has isInterrupt true, or
	 * on any entry that did not pass. An examine that failed with isInterrupt false and has no
	 * failing entries therefore does not fail the overall flag, even though calcExamine set it
	 * false.
	 */
	protected void verifyResult(ExamineCheckResult result) {
		if (result == null) {
			return;
		}
		result.setVerify(true);
		for (ExamineResult _result : result.getResults()) {
			// NoReportData's flag is false, so this test fails only on a cause with isInterrupt
			// true; the cast requires a Boolean value.
			if (_result.getCause() != null && _result.getCause().get("isInterrupt") != null && CauseEnum.NoReportData.isInterrupt != (boolean) _result.getCause().get("isInterrupt")) {
				result.setVerify(false);
				break;
			}
			for (ExamineResultEntry entry : _result.getEntrys()) {
				if (!entry.isCheck()) {
					result.setVerify(false);
					break;
				}
			}
			// The inner break leaves only the entry loop; this one stops the scan over results.
			if (!result.isVerify()) {
				break;
			}
		}
	}

	/**
	 * Returns true when the caller should stop. Missing inputs also return true after showing a
	 * tip, except for a null view, which returns true with no message.
	 */
	public static boolean check(IFormView view, Long modelId, Long executorId, Set<Long> reportIds, TriggerEventEnum triggerEvent, List<Map<String, Set<String>>> reportChoosedDims, Map<String, Long> dimemsionViews) {
		if(view == null){
			return true;
		}
		if (modelId == null || modelId == 0) {
			view.showTipNotification(ResManager.loadKDString("请选择体系", "ExamineCheckServiceHelper_2", "epm-eb-business"));
			return true;
		}
		if (reportIds == null || reportIds.isEmpty()) {
			view.showTipNotification(ResManager.loadResFormat("请选择进行勾稽检查的%1", "ExamineCheckServiceHelper_3", "epm-eb-business", triggerEvent.getKeyword()));
			return true;
		}

		// A new instance is used for each check so that results from earlier checks are not mixed
		// in.
		String result = ExamineCheckServiceHelper.getInstance().checkReport(view, modelId, executorId, reportIds, triggerEvent, reportChoosedDims, dimemsionViews);

		return showCheckResultTip(view, result);
	}

	/**
	 * Throws on an empty result and shows success when verified. Otherwise it shows the same
	 * failure tip and returns true if the top-level cause interrupts, if a FORBID examine has a
	 * failing entry, or if the cause carries a FORBID influence.
	 */
	private static boolean showCheckResultTip(IFormView view, String result){
		boolean isInterrupt = false;
		if (StringUtils.isEmpty(result)) {
			throw new KDBizException(ResManager.loadKDString("勾稽检查失败，请联系管理员。", "ExamineCheckServiceHelper_4", "epm-eb-business"));
		} else {
			ExamineCheckResult checkResult = JSONObject.parseObject(result, ExamineCheckResult.class);
			if (checkResult.isVerify()) {
				view.showSuccessNotification(ResManager.loadKDString("勾稽检查通过。", "ExamineCheckServiceHelper_5", "epm-eb-business"));
			} else {
				List<ExamineResult> examineResults = checkResult.getResults();
				for (ExamineResult examineResult : examineResults) {
					// The top-level cause is tested only inside the loop, so with no results an
					// interrupting cause falls through to the influence check below.
					if (checkResult.getCause() != null
							&& checkResult.getCause().get("isInterrupt") != null
							&& (Boolean) checkResult.getCause().get("isInterrupt")) {
						view.showTipNotification(
								ResManager.loadKDString(
										"勾稽检查不通过，请查看检查报告。", "ExamineCheckServiceHelper_6", "epm-eb-business"));
						return true;

					}else if (ExamineBehaviorEnum.FORBID.getValue().equals(examineResult.getCheckBehavior())) {
						for (ExamineResultEntry entry : examineResult.getEntrys()) {
							if (!entry.isCheck()) {
								view.showTipNotification(ResManager.loadKDString("勾稽检查不通过，请查看检查报告。", "ExamineCheckServiceHelper_6", "epm-eb-business"));
								return true;
							}
						}
					}
				}
				view.showTipNotification(ResManager.loadKDString("勾稽检查不通过，请查看检查报告。", "ExamineCheckServiceHelper_6", "epm-eb-business"));
				Map<String, Object> cause = checkResult.getCause();
				if (cause != null) {
					Object checkinfluence = cause.get("checkinfluence");
					if (checkinfluence != null && ExamineBehaviorEnum.FORBID.getValue().equals(checkinfluence.toString())) {
						isInterrupt = true;
						return isInterrupt;
					}
				}
			}
		}
		return isInterrupt;
	}
	/**
	 * Applies the same input checks as the static check, but the interrupt flag from
	 * showCheckResultTip is discarded.
	 */
	public static void checkByExamine(IFormView view, Long modelId, Long executorId, Set<Long> examineIds, TriggerEventEnum triggerEvent) {
		if(view == null){
			return;
		}
		if (modelId == null || modelId == 0) {view.showTipNotification(ResManager.loadKDString("请选择体系", "ExamineCheckServiceHelper_2", "epm-eb-business"));
			return;
		}
		if (examineIds == null || examineIds.isEmpty()) {
			view.showTipNotification(ResManager.loadKDString("请选择进行检查的勾稽关系", "ExamineCheckServiceHelper_7", "epm-eb-business"));
			return;
		}

		String result = ExamineCheckServiceHelper.getInstance().checkByExamine(modelId, executorId, examineIds, triggerEvent);
		showCheckResultTip(view, result);
	}

	/**
	 * Preset causes; NoReportData (code "9") does not interrupt, and verifyResult compares
	 * isInterrupt flags against its value.
	 */
	public enum CauseEnum {
		NoReportData(new MultiLangEnumBridge("未查询到该勾稽关系对应的报表数据", "ExamineCheckServiceHelper_9", "epm-eb-business"), "9", false)
		;

		private CauseEnum(MultiLangEnumBridge bridge, String code, boolean isInterrupt) {
			this.bridge = bridge;
			this.code = code;
			this.isInterrupt = isInterrupt;
		}

		private MultiLangEnumBridge bridge;
		private String code;
		private boolean isInterrupt;

		/**
		 * The message is loaded through the bridge on each call, so it follows the current
		 * language.
		 */
		public String getMsg() {
			return this.bridge.loadKDString();
		}

		public String getCode() {
			return this.code;
		}

		public boolean isInterrupt() {
			return this.isInterrupt;
		}
	}

}
