/*
 * Gathers per-item dimension and member references for templates, examine schemes and business
 * rules, and rule ids per template, by running one task per input item on a short-lived thread
 * pool. Each public method follows the same path: return an empty container for null or empty
 * input, build a fresh pool, submit one task per item, and block on a CountDownLatch sized to the
 * item count until every task finishes. Tasks write into a synchronized Vector or a
 * ConcurrentHashMap, so results arrive in completion order rather than input order. A task that
 * throws is logged and left out, so a result can hold fewer entries than the input had.
 */
package kd.epm.eb.formplugin.dataModelTrans.Part;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.formplugin.rulemanage.utils.RuleRefMember;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubDimsEntity;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;

public class DataModelThread {
	private static final Log log = LogFactory.getLog(DataModelThread.class);

	/**
	 * Holder idiom: the single instance is created lazily and thread-safely when getInstance first
	 * touches this class.
	 */
	private static class InnerClass {
		private static DataModelThread instance = new DataModelThread();
	}

	public static DataModelThread getInstance() {
		return InnerClass.instance;
	}

	private DataModelThread() {
	}
    // 建立线程池
    private ThreadPoolExecutor createThread() {
        // Three core threads, and idle threads die after 30 seconds. The queue is unbounded, so
        // tasks beyond the core threads wait in it and the pool does not grow toward the
        // processor-based maximum.
        return new ThreadPoolExecutor(3, Runtime.getRuntime().availableProcessors() + 1, 30, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
    }
    // 行模板维度信息
	public Vector<MainSubDimsEntity> getTemplateDims(final Map<Long, DynamicObject> map) {
		if (map == null || map.size() == 0) {
			return new Vector<>(1);
		}
		Vector<MainSubDimsEntity> returns = new Vector<>(map.size());
		ThreadPoolExecutor poolExecutor = createThread();
        // Lets even the core threads time out, so a pool left idle after the latch opens releases
        // all its threads.
        poolExecutor.allowCoreThreadTimeOut(true);
		ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
		// One count per map entry; each task counts down in its finally block, so await returns
		// even when tasks fail.
		final CountDownLatch latch = new CountDownLatch(map.size());
		for (Entry<Long, DynamicObject> entry : map.entrySet()) {
			es.execute(() -> {
				try {
					String tempData = entry.getValue().getString("data");
					Map<String, Map<Long, Collection<String>>> singleDims = MainSubModelService.getInstance()
							.getTemplateDimMap(tempData, entry.getValue().getLong("dataset.id"));
					Map<String, Map<Long, Set<String>>> dims = new HashMap<>(16);
					// Copies each view's member collection into a HashSet, dropping duplicate
					// members, to fit the Set-based shape that MainSubDimsEntity takes.
					for (Entry<String, Map<Long, Collection<String>>> refMemberEntry : singleDims.entrySet()) {
						Map<Long, Set<String>> tem = new HashMap<>(16);
						Map<Long, Collection<String>> refMembers = refMemberEntry.getValue();
						for (Entry<Long, Collection<String>> refMember : refMembers.entrySet()) {
							Set<String> dimSet = new HashSet<>(16);
							refMember.getValue().forEach(e -> dimSet.add(e));
							tem.put(refMember.getKey(), dimSet);
						}
						dims.put(refMemberEntry.getKey(), tem);
					}
					MainSubDimsEntity single = new MainSubDimsEntity();
					single.setDataId(entry.getValue().getLong("id"));
					single.setDataNumber(entry.getValue().getString("number"));
					single.setRefMembers(dims);
					returns.add(single);
				} catch (Exception e) {
					// The failed template is only logged; the caller gets no entity for it and no
					// exception.
					log.error(String.format("template[%s]_MianSubThread_error!", entry.getValue().getString("number")), e);
				} finally {
					latch.countDown();
				}
			});
		}
		try {
			latch.await();
		} catch (InterruptedException e) {
			log.error("getTemplateDims_MianSubThread_interrupted!", e);
			// An interrupted wait is turned into a business exception; tasks still running keep
			// writing into a result that is no longer returned.
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
		return returns;
	}
    // 审核方案维度信息
	public Vector<MainSubDimsEntity> getExamDims(final Long modelId, final Map<Long, DynamicObject> map) {
		if (map == null || map.size() == 0) {
			return new Vector<>(1);
		}
		Vector<MainSubDimsEntity> returns = new Vector<>(map.size());
		ThreadPoolExecutor poolExecutor = createThread();
        poolExecutor.allowCoreThreadTimeOut(true);
		ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
		final CountDownLatch latch = new CountDownLatch(map.size());
		for (Entry<Long, DynamicObject> entry : map.entrySet()) {
			es.execute(() -> {
				try {
					// The scheme's range text and formula are parsed into dimension key to view id
					// to member numbers, using both the model id passed in and the scheme's own
					// business model id.
					Map<String, Map<Long, Set<String>>> singDims = ExamineServiceHelper.parseDimViewRangeStr2Map(modelId, entry.getValue().getLong("group.businessmodel.id"),
							entry.getValue().getString("rangediminfo"),
							entry.getValue().getString("formula"));
					MainSubDimsEntity single = new MainSubDimsEntity();
					single.setDataId(entry.getValue().getLong("id"));
					single.setDataNumber(entry.getValue().getString("number"));
					single.setRefMembers(singDims);
					returns.add(single);
				} catch (Exception e) {
					log.error(String.format("examin[%s]_MianSubThread_error!", entry.getValue().getString("number")), e);
				} finally {
					latch.countDown();
				}
			});
		}
		try {
			latch.await();
		} catch (InterruptedException e) {
			log.error("getExamDims_MianSubThread_interrupted!", e);
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
		return returns;
	}
    // 业务规则维度信息
	public Vector<MainSubDimsEntity> getBizDims(final Long modelId, final List<Long> ruleIds) {
		if (ruleIds == null || ruleIds.size() == 0) {
			return new Vector<>(1);
		}
		Vector<MainSubDimsEntity> returns = new Vector<>(ruleIds.size());
		ThreadPoolExecutor poolExecutor = createThread();
        poolExecutor.allowCoreThreadTimeOut(true);
		ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
		final CountDownLatch latch = new CountDownLatch(ruleIds.size());
		for (Long ruleId : ruleIds) {
			es.execute(() -> {
				try {
					List<Long> rules = new ArrayList<>(1);
					rules.add(ruleId);
					List<RuleRefMember> ruleRefMember = RuleUtils.getRuleRefMember(modelId, rules);
					Map<String, Map<Long, Set<String>>> singDims = new HashMap<>(16);
					for (RuleRefMember refMember : ruleRefMember) {
						Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = refMember.getRefMemberMap();
						// Each dimension key gets a new single-entry map of view id to members, so
						// if two RuleRefMember objects share a key, the later one replaces the
						// earlier.
						for (Entry<String, RuleRefMember.RuleViewRefMember> refMemberEntry : refMemberMap.entrySet()) {
							Map<Long, Set<String>> tempViewMap = new HashMap<>(16);
							RuleRefMember.RuleViewRefMember value = refMemberEntry.getValue();
							tempViewMap.put(value.getViewId(), value.getMembers());
							singDims.put(refMemberEntry.getKey(), tempViewMap);
						}
					}
					MainSubDimsEntity single = new MainSubDimsEntity();
					// Rules set only the id and no number, unlike templates and examine schemes.
					single.setDataId(ruleId);
					single.setRefMembers(singDims);
					returns.add(single);
				} catch (Exception e) {
					log.error(String.format("bizRule[%s]_MianSubThread_error!", ruleId), e);
				} finally {
					latch.countDown();
				}
			});
		}
		try {
			latch.await();
		} catch (InterruptedException e) {
			log.error("getBizDims_MianSubThread_interrupted!", e);
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
		return returns;
	}
    // 根据模板id查询关联的业务规则id
	public ConcurrentHashMap<Long, List<Long>> getBizByTemplate(final Set<Long> templateIds) {
		if (templateIds == null || templateIds.size() == 0) {
			return new ConcurrentHashMap<>(1);
		}
		// The capacity is twice the id count; tasks put into this map concurrently.
		ConcurrentHashMap<Long, List<Long>> returns = new ConcurrentHashMap<>(templateIds.size()*2);
		ThreadPoolExecutor poolExecutor = createThread();
        poolExecutor.allowCoreThreadTimeOut(true);
		ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
		final CountDownLatch latch = new CountDownLatch(templateIds.size());
		for (Long templateId : templateIds) {
			es.execute(() -> {
				try {
					List<Long> ruleRefMember = RuleRelationService.getInstance().getTemplateRelationRuleWithNoVar(templateId);
					// ConcurrentHashMap rejects null values, so a null list makes put throw; the
					// catch logs it and that template is left out.
					returns.put(templateId, ruleRefMember);
				} catch (Exception e) {
					log.error(String.format("getBizByTemplate[%s]_MianSubThread_error!", templateId), e);
				} finally {
					latch.countDown();
				}
			});
		}
		try {
			latch.await();
		} catch (InterruptedException e) {
			log.error("getBizByTemplate_MianSubThread_interrupted!", e);
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
		return returns;
	}
	
}
