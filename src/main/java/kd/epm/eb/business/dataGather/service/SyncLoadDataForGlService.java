/*
 * Loads general ledger balances in parallel. Each balance query param's org ids are split into
 * chunks of GlobalVar.splitSize, and each chunk goes to a deep-copied param run as a task on the
 * common thread pool. Each task calls the GL BalanceService, parses the JSON reply and appends
 * assembled middle-table rows to a shared Vector. A CountDownLatch sized to the total chunk count
 * makes the caller wait for every task. Task RuntimeExceptions are gathered in a second Vector,
 * and the first one is rethrown instead of returning rows.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.datagather.GlobalVar;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

public final class SyncLoadDataForGlService {

    /**
     * The logger is registered under DataGatherGLDATAQueryService, so these messages appear under
     * that class name.
     */
    private static final Log LOG = LogFactory.getLog(DataGatherGLDATAQueryService.class);


    private static class InnerClass {
        private static SyncLoadDataForGlService instance = new SyncLoadDataForGlService();
    }


    public static SyncLoadDataForGlService getInstance() {
        // Every getInstance call overwrites splitSize on the shared instance from the current
        // thread's GlobalVar. splitArr reads the calling thread's GlobalVar itself, which must be
        // non-null and positive, because it divides by it.
        InnerClass.instance.splitSize = GlobalVar.splitSize.get();
        return InnerClass.instance;
    }

    private SyncLoadDataForGlService() {
    }

    private Integer  splitSize = GlobalVar.splitSize.get();


    protected List<DataGatherMiddleTable> doQueryGLDataAndAssembly(DataGatherExecuteScheme excuteSchemeInfo
            , DataGatherCollectScheme collectSchemeInfo, List<BalanceQueryParam> balanceQueryParams, Map<Long, String> tableAccounts, DataGatherHandCallParam param) {

        // Returns null, not an empty list, when there is nothing to query.
        if (balanceQueryParams == null || balanceQueryParams.size() == 0) {
            return null;
        }

        // Chunk lists are keyed by period id and inserted in parameter order.
        Map<Long, List<long[]>> loopData = new LinkedHashMap<>(balanceQueryParams.size() * 2);
        // threadSize is the total number of chunks, and skipped params add none. With zero the
        // latch starts open, await returns at once and an empty Vector is returned.
        int threadSize = getThreadSizeAndSplitOrgs(balanceQueryParams, loopData);

        CountDownLatch countDownLatch = new CountDownLatch(threadSize);
        // Vectors are synchronized, which tasks on different pool threads need when they add
        // concurrently.
        Vector<DataGatherMiddleTable> GlDataTableDatas = new Vector<>(DataGatherCommon.initSize);
        Vector<RuntimeException> errors = new Vector<>(1);

        for (BalanceQueryParam balanceQueryParam : balanceQueryParams) {
            long periodId = balanceQueryParam.getPeriodId();
            List<long[]> longs = loopData.get(periodId);
            // 无组织或无期间的参数在拆分时已跳过
            if (longs == null) {
                continue;
            }
            for (long[] aLong : longs) {
                // Each chunk gets its own deep copy, so setting its org ids does not change the
                // shared param or other tasks' copies.
                BalanceQueryParam deepCopyParam = (BalanceQueryParam) ObjectSerialUtil.deepCopy(balanceQueryParam);
                deepCopyParam.setOrgIds(aLong);
                Runnable runnable = getLoadDataRunnable(excuteSchemeInfo, collectSchemeInfo, tableAccounts, param, GlDataTableDatas, deepCopyParam, countDownLatch, errors);
                // The task counts the latch down in its finally block, so the await below sees
                // every task finish whether it succeeded or failed.
                EpmThreadPools.CommPools.execute(runnable);
            }
        }

        try {
            // This blocks until every task has counted down. If interrupted, it logs, restores the
            // interrupt flag and throws instead of returning a partial result.
            countDownLatch.await();
        } catch (InterruptedException e) {
            LOG.error("kd.epm.eb.business.dataGather.service.SyncLoadDataForGlService.doQueryGLDataAndAssembly InterruptedException: ", e);
            Thread.currentThread().interrupt();
            throw new KDBizException(ResManager.loadResFormat("同步总账科目余额表数据失败，请稍后再试。%1", "DataGatherGLDATAQueryService_0", "epm-eb-business", new Object[]{e.getMessage()}));
        } catch (Throwable throwable) {
            LOG.error("kd.epm.eb.business.dataGather.service.SyncLoadDataForGlService.doQueryGLDataAndAssembly Throwable: ", throwable);
        }
        // A task that failed fails the whole load, so no partial rows are returned.
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }

        // Returns the Vector itself as the List; it may be empty when every call returned no rows.
        return GlDataTableDatas;
    }

    private int getThreadSizeAndSplitOrgs(List<BalanceQueryParam> balanceQueryParams, Map<Long, List<long[]>> loopData) {
        int threadSize = 0;

        for (BalanceQueryParam balanceQueryParam : balanceQueryParams) {
            Long periodId = balanceQueryParam.getPeriodId();
            // Params with a null period id or no org ids are left out of loopData and add nothing
            // to the latch count.
            if (IDUtils.isNull(periodId)) {
                continue;
            }

            long[] orgIds = balanceQueryParam.getOrgIds();

            if (orgIds == null || orgIds.length == 0) {
                continue;
            }

            // For example, 5 org ids with splitSize 2 give [a,b], [c,d], [e], and threadSize grows
            // by 3.
            List<long[]> splitArr = splitArr(orgIds);
            loopData.put(periodId, splitArr);
            threadSize += splitArr.size();
        }
        return threadSize;
    }

    private Runnable getLoadDataRunnable(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo, Map<Long, String> tableAccounts, DataGatherHandCallParam param, Vector<DataGatherMiddleTable> glDataTableDatas, BalanceQueryParam deepCopyParam, CountDownLatch countDownLatch, Vector<RuntimeException> errors) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    long periodId = deepCopyParam.getPeriodId();
                    // The period label is looked up only for log lines and may be null.
                    String logEbPeriod = collectSchemeInfo.getGlGather().getEbGLYearPeriodMap().get(periodId);
                    DataGatherCommon.doLogWithTime(0L, "invokeGLService: " + logEbPeriod, LOG);

                    List<Map<String, Object>> gldatas = null;
                    // Calls the gl BalanceService getBalance of the fi app, passing the param's
                    // toString form, and expects a JSON array string back.
                    String result = (String) DispatchServiceHelper.invokeBizService("fi", "gl",
                            "BalanceService",
                            "getBalance", new Object[]{deepCopyParam.toString()});
                    // A null reply leaves gldatas null, which is still handed to assemblyData.
                    if (result != null) {
                        try {
                            gldatas = (List<Map<String, Object>>) JSONUtils.cast(result, List.class);
                        } catch (Exception e) {
                            DataGatherCommon.doLogWithTime(0L, "invokeGLService err: " + e.getMessage(), LOG);
                            throw new KDBizException(ResManager.loadResFormat("同步总账科目余额表数据失败，请稍后再试。%1", "DataGatherGLDATAQueryService_0", "epm-eb-business", new Object[]{e.getMessage()}));
                        }
                    }

                    DataGatherCommon.doLogWithTime(0L, "invokeGLService: " + logEbPeriod + " GlDataCounts:" + (gldatas == null ? "null" : (gldatas.size() + "")), LOG);
                    List<DataGatherMiddleTable> middleTables = DataGatherGLMiddleTableService.getInstance().assemblyData(excuteSchemeInfo, collectSchemeInfo, gldatas, tableAccounts, deepCopyParam, param);
                    // Only non-empty results are appended to the shared Vector.
                    if (middleTables != null && middleTables.size() > 0 ) {
                        glDataTableDatas.addAll(middleTables);
                    }
                } catch (RuntimeException e) {
                    // The exception is handed to doQueryGLDataAndAssembly, which throws it once
                    // every task has counted down.
                    LOG.error(e);
                    errors.add(e);
                } finally {
                    countDownLatch.countDown();
                }
            }

        };
    }

    /**
     * 按 splitSize 将组织ID拆分为多个子数组
     */
    private List<long[]> splitArr(long[] orgIds) {

        if (orgIds == null || orgIds.length == 0) {
            return new ArrayList<>(0);
        }

        int length = orgIds.length;
        final int splitSize = GlobalVar.splitSize.get();
        // Ceiling division: 5 ids with splitSize 2 give 2, then 3. The value only sets the list's
        // initial capacity.
        int size = length / splitSize;
        size = length % splitSize == 0 ? size : size + 1;

        List<long[]> results = new ArrayList<>(size * 2 + 1);

        int subArrInitLen = splitSize * 2 + 1;
        List<Long> tmpList = new ArrayList<>(subArrInitLen);

        int index = 0;
        while (index < length) {
            Long next = orgIds[index++];
            tmpList.add(next);

            // A chunk is flushed when it reaches splitSize or at the last id, so only the final
            // chunk can be shorter.
            if (tmpList.size() == splitSize || index >= length) {
                long[] longs = new long[tmpList.size()];
                int idx = 0;
                // Unboxes the buffered ids into a primitive array, then the buffer is cleared for
                // reuse by the next chunk.
                for (Iterator<Long> iterator = tmpList.iterator(); iterator.hasNext(); ) {
                    long tmpTransId = iterator.next();
                    longs[idx++] = tmpTransId;
                }
                results.add(longs);
                tmpList.clear();
            }

        }

        return results;
    }

}
