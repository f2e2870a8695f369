/*
 * Splits the work of an execution-analysis report into slices and submits each slice as a task to
 * the shared pool from CentralAppThreadManager. Three of the methods cut a row range into pieces
 * of threadExecute rows, each half-open as [start, end). They try up to groupSize+1 pieces and
 * stop as soon as a start index reaches the row count. The query method submits one task per
 * non-empty member list. Every task receives the caller's CountDownLatch, and each method returns
 * once tasks are submitted, not once they finish.
 */
package kd.epm.eb.business.executeanalyse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import kd.bos.form.IFormView;
import kd.bos.report.IReportView;
import kd.epm.eb.business.centralapproval.CentralAppThreadManager;
import kd.epm.eb.business.executeanalyse.runtask.FillRowValueTask;
import kd.epm.eb.business.executeanalyse.runtask.QueryDataProPoolTask;
import kd.epm.eb.business.executeanalyse.runtask.UpdateRowShowTypeTask;
import kd.epm.eb.business.executeanalyse.runtask.UpdateRowUnitTask;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;

/**
 * class function for submit thread
 *
*/
public class ExecAnalyseThreadService {

    /**
     * Eagerly created singleton; the class keeps no state of its own.
     */
    private static final ExecAnalyseThreadService instance = new ExecAnalyseThreadService();

    public static ExecAnalyseThreadService getInstance() { return instance;}

    public void createFillRowValueProcessThread(IReportView formView,
                                                List<Map<String, Object>> insertEntryValues,
                                           CountDownLatch countDownLatch,
                                           int[] newEntryRows,
                                           int groupSize,
                                           int threadExecute) {
        ExecutorService fillRowValueProPool = CentralAppThreadManager.getCentralAppProPool();
        // The bound includes groupSize, so up to groupSize+1 slices are tried. For 25 rows,
        // threadExecute 10 and groupSize 2, the slices are [0,10), [10,20) and [20,25).
        // threadExecute must be positive, or every slice starts at 0 and covers nothing.
        for (int i = 0; i <= groupSize; i++) {
            //start end
            int startIndex = i * threadExecute;
            int endIndex = (i + 1) * threadExecute;
            int size = insertEntryValues.size();
            // Returning ends the whole method, so no later slice is submitted once one starts past
            // the end. With 20 rows and threadExecute 10, i=2 starts at 20 and stops here.
            if (startIndex >= size) {
                return;
            }
            // Clamps the last slice so it never goes past the list size.
            if (endIndex >= size) {
                endIndex = size;
            }

            // Every task shares the same list and newEntryRows array and works only on its own
            // range, tagged with slice number i.
            fillRowValueProPool.submit(new FillRowValueTask(
                    formView,
                    insertEntryValues,
                    countDownLatch,
                    newEntryRows,
                    startIndex,
                    endIndex,
                    i
            ));
        }
    }


    public void createUpdateRowShowTypeProcessThread(IReportView formView,
                                                     CountDownLatch countDownLatch,
                                                     List<String> rowDimKeys,
                                                     MemberShowType curShowType,
                                                     MemberShowType showType,
                                                     int rowCount,
                                                     int groupSize,
                                                     int threadExecute) {
        ExecutorService updateRowShowTypeProPool = CentralAppThreadManager.getCentralAppProPool();
        // Same slicing as the fill method, but bounded by rowCount instead of a list size.
        for (int i = 0; i <= groupSize; i++) {
            //start end
            int startIndex = i * threadExecute;
            int endIndex = (i + 1) * threadExecute;
            if (startIndex >= rowCount) {
                return;
            }
            if (endIndex >= rowCount) {
                endIndex = rowCount;
            }

            // Each task receives both the current and the target show type for its row range.
            updateRowShowTypeProPool.submit(new UpdateRowShowTypeTask(
                    formView,
                    countDownLatch,
                    rowDimKeys,
                    curShowType,
                    showType,
                    startIndex,
                    endIndex,
                    i
            ));
        }
    }

    public void createUpdateRowUnitProcessThread(IFormView formView,
                                                CountDownLatch countDownLatch,
                                                IModelCacheHelper modelCacheHelper,
                                                Map<String, String> colKeys,
                                                Map<Long, SchemeColSetting> colSettingMap,
                                                int unitChange,
                                                int rowCount,
                                                int groupSize,
                                                int threadExecute) {

        ExecutorService updateRowUnitProPool = CentralAppThreadManager.getCentralAppProPool();
        // Same slicing over rowCount; each task applies unitChange to its range using the column
        // key and setting maps.
        for (int i = 0; i <= groupSize; i++) {
            //start end
            int startIndex = i * threadExecute;
            int endIndex = (i + 1) * threadExecute;
            if (startIndex >= rowCount) {
                return;
            }
            if (endIndex >= rowCount) {
                endIndex = rowCount;
            }

            updateRowUnitProPool.submit(new UpdateRowUnitTask(
                    formView,
                    countDownLatch,
                    modelCacheHelper,
                    colKeys,
                    colSettingMap,
                    unitChange,
                    startIndex,
                    endIndex,
                    i
            ));
        }
    }

    public void createQueryDataProcessThread(CountDownLatch countDownLatch,
                                             SchemeDimension schemeDimension,
                                             Map<String, List<String>> queryParam,
                                             Set<String> amountPeriods,
                                             Map<String, String> colKeys,
                                             Map<Integer, List<String>> memberInfos,
                                             Map<Integer, Map<String, Map<String, Object>>> analyseDataMap_thread,
                                             String dimKey,
                                             Long modelId,
                                             Long dataSetId,
                                             Long schemeId){

        ExecutorService queryDataProPool = CentralAppThreadManager.getCentralAppProPool();
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        // Starts at -1 and is raised only for non-empty lists, so task indices run 0..n-1 over the
        // non-empty lists. For list sizes [3,0,2] the indices are 0 and 1.
        int i = -1;
        for(List<String> memberInfo : memberInfos.values()){
            // An empty member list counts the latch down at once instead of submitting a task.
            if(memberInfo.size() == 0){
                countDownLatch.countDown();
                continue;
            }
            // Copies queryParam so each task gets its own map with dimKey replaced and the
            // caller's map stays unchanged. The list values are still shared.
            Map<String, List<String>> tmp = new HashMap<>(queryParam);
            tmp.put(dimKey, memberInfo);
            i++;
            // A separate final copy is needed because the lambda below cannot capture the changing
            // loop counter.
            int index = i;
            // The per-index result map is registered on the calling thread before submission, so
            // each task writes into its own inner map.
            Map<String, Map<String, Object>> analyseDataMap = analyseDataMap_thread.computeIfAbsent(index, k -> new HashMap<>(16));

            queryDataProPool.submit(new QueryDataProPoolTask(
                    countDownLatch,
                    analyseDataMap,
                    instance,
                    tmp,
                    schemeDimension,
                    amountPeriods,
                    colKeys,
                    modelId,
                    dataSetId,
                    schemeId,
                    i
            ));
        }
    }
}
