/*
 * Runs data gathering for a model's execute schemes. For each collect scheme it pulls general
 * ledger balances, maps them onto model dimensions and stages them in a middle table. It then sums
 * the staged rows and writes the totals to the OLAP cube (EB) or through the BGM period saver. One
 * lazily created instance holds per-run state: the account lists per account table, the ordered
 * dimension keys and the model cache. iniGlobleVar resets that state at the start of each run.
 * doDataGatherRun is synchronized on that instance, so concurrent runs are serialized and one
 * cannot reset fields another is still using.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.dataGather.db.DataGatherSum;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherDataSetEntity;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.datagather.GlobalVar;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

@SuppressWarnings({"unchecked"})
public class DataGatherRunService {

    private static final Log log = LogFactory.getLog(DataGatherRunService.class);
    // Maps an account table id to its leaf accounts (account id to "number!dc"). It is filled
    // lazily by setGlGatherParams and replaced with an empty map at the start of every run.
    private Map<Long, Map<Long, String>> acctTableAccounts_out;
    // Ordered dimension numbers. They are the column order of the CellSet built in cellsTotal and
    // the dimension list sent in SaveCommandInfo, so both must be built from the same value.
    private List<String> allDimKey;
    private IModelCacheHelper modelcache;


    // Holder idiom: the instance is created when getInstance first touches this class, and class
    // initialization is thread-safe in the JVM.
    private static class InnerClass {
        private static DataGatherRunService instance = new DataGatherRunService();
    }


    public static DataGatherRunService getInstance() {
        return InnerClass.instance;
    }


    private DataGatherRunService() {
    }


    /**
     * 手工执行时调用
     */
    public synchronized void doDataGatherRun(Long modelID, List<Long> excuteSchemeIds, DataGatherHandCallParam param) {

        DataGatherCommon.doLogWithTime(0L, "begin dataGatherRun_begin:" + excuteSchemeIds.toString(), log);
        // May clear the middle table for these schemes before loading them; see getExecuteScheme.
        List<DataGatherExecuteScheme> excuteSchemeInfos = getExecuteScheme(modelID, excuteSchemeIds, param);

        // A null or empty result fails the call before any per-run state is initialized.
        if (excuteSchemeInfos == null || excuteSchemeInfos.size() == 0) {
            DataGatherCommon.doLogWithTime(0L, "excuteSchemeInfos:null or 0", log);
            throw new KDBizException(ResManager.loadKDString("执行方案为空！", "DataGatherRunService_0", "epm-eb-business", new Object[0]));
        }
        DataGatherCommon.doLogWithTime(0L, "excuteSchemeInfos.size:" + excuteSchemeInfos.size(), log);

        // Must run after the schemes are loaded and before doDataGather, because every later step
        // reads modelcache, allDimKey and acctTableAccounts_out.
        iniGlobleVar(modelID);
        DataGatherCommon.doLogWithTime(0L, "begin doDataGather: " + excuteSchemeIds.toString(), log);
        try {
            doDataGather(excuteSchemeInfos, param);
        } catch (Exception ex) {

            // The exception is rethrown unchanged, the finally block still runs, and the
            // end-of-run log line below is skipped.
            throw ex;
        } finally {
            // Clears the four thread-locals whether the run succeeded or threw, so a pooled thread
            // does not carry this run's indexes, member ids or GL values into its next task.
            DataGatherCommon.INDEX_LIST.remove();
            DataGatherCommon.MEMBER_ID_LIST.remove();
            DataGatherCommon.GL_TYPE_KEY.remove();
            DataGatherCommon.GL_SUB_MEMBERS.remove();
        }

        DataGatherCommon.doLogWithTime(0L, "after dataGatherRun_End. " + excuteSchemeIds.toString(), log);
    }


    private List<DataGatherExecuteScheme> getExecuteScheme(Long modelID, List<Long> excuteSchemeIds, DataGatherHandCallParam param) {
        // Existing middle-table rows of these schemes are deleted only when GlobalVar.fetch holds
        // no value on the current thread; otherwise they are kept.
        if (GlobalVar.fetch.get() == null) {
            DataGatherGLMiddleTableService.getInstance().deleteDataFromMiddleTable(excuteSchemeIds);
        }

        DataGatherCommon.doLogWithTime(0L, "begin getDataTransExcuteScheme:" + excuteSchemeIds.toString(), log);
        List<DataGatherExecuteScheme> excuteSchemeInfos = DataGatherExecuteSchemeService.getInstance().getDataTransExcuteScheme(modelID, excuteSchemeIds, param);
        return excuteSchemeInfos;
    }

    private void iniGlobleVar(Long modelID) {

        // A fresh map per run, so account lists cached by an earlier run are queried again.
        this.acctTableAccounts_out = new ConcurrentHashMap(DataGatherCommon.initSize);
        modelcache = ModelCacheContext.getOrCreate(modelID);
        allDimKey = DimensionServiceHelper.getAllDim(modelID);
    }

    private void setGlGatherParams(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo) {

        //2在并发下中共享的是一个map,需要注意
        Map<Long, String> tableAccounts = this.acctTableAccounts_out.get(collectSchemeInfo.getGlGather().getAccountTableID());
        // On a miss the accounts are queried. putIfAbsent keeps whichever map was stored first if
        // another thread stored one meanwhile, and both come from the same query on the same id.
        if (tableAccounts == null) {
            tableAccounts = getAcctTableAccounts(collectSchemeInfo.getGlGather().getAccountTableID());
            this.acctTableAccounts_out.putIfAbsent(collectSchemeInfo.getGlGather().getAccountTableID(), tableAccounts);
        }

        // Only the account ids are passed on; the "number!dc" values are read later from the map
        // itself.
        DataGatherGLDATAQueryService.getInstance().setGlGatherAccountParams(collectSchemeInfo.getGlGather(), tableAccounts.keySet());
    }

    private Map<Long, String> getAcctTableAccounts(Long acctTableID) {

        // Loads only leaf accounts (isleaf = 1) of the given account table, ordered by account
        // number.
        DynamicObjectCollection dims = QueryServiceHelper.query("bd_accountview", "id, number,dc", new QFBuilder().add("accounttable", "=", acctTableID).and(new QFilter("isleaf", "=", "1")).toArray(), "number");
        Map<Long, String> allAccounts = new HashMap(DataGatherCommon.initSize);
        // Each value joins number and dc with "!". For example, id 100 with number "1001" and dc
        // "1" becomes "1001!1".
        dims.forEach(e -> allAccounts.put(e.getLong("id"), e.getString("number") + "!" + e.getString("dc")));
        return allAccounts;
    }

    private boolean checkValid(DataGatherCollectScheme collectSchemeInfo) {
        Set<String> mixOrgs = collectSchemeInfo.getMixOrgs();
        // A collect scheme with a null or empty mixOrgs set is skipped by the caller without
        // loading any data.
        if (mixOrgs == null || mixOrgs.size() == 0) {
            return false;
        }

        return true;
    }


    private void doDataGatherRunSingleCollectScheme(
            DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo, DataGatherHandCallParam param) {

        String logHead = getLogExcuteSchemeInfo(excuteSchemeInfo, collectSchemeInfo);

        if (!checkValid(collectSchemeInfo)) {
            DataGatherCommon.doLogWithTime(0L, "collectSchemeInfo mixOrg is null or 0:" + logHead, log);
            return;
        }

        DataGatherCommon.doLogWithTime(0L, "begin setGlGatherParams:" + logHead, log);
        setGlGatherParams(excuteSchemeInfo, collectSchemeInfo);

        DataGatherCommon.doLogWithTime(0L, "begin getGLDatas:" + logHead, log);
        // Reads the entry that setGlGatherParams stored just above, so the two calls must stay in
        // this order.
        Map<Long, String> tableAccounts = this.acctTableAccounts_out.get(collectSchemeInfo.getGlGather().getAccountTableID());
        List<DataGatherMiddleTable> GlDataTableDatas = DataGatherGLDATAQueryService.getInstance().getGLDatasAndAssembly(excuteSchemeInfo, collectSchemeInfo, tableAccounts, param);

        DataGatherCommon.doLogWithTime(0L, "begin getOlapCellsByDatas: " + logHead, log);
        // The returned flag tells whether mapping found any valid data. It selects the marker
        // written with the rows: "1" when true, "2" when false.
        boolean hasValiadData = DataGatherDoMapping.getInstance().getMappingDims(modelcache, collectSchemeInfo, GlDataTableDatas, allDimKey, param);

        DataGatherCommon.doLogWithTime(0L, "begin saveDataToMiddleTable: " + logHead, log);
        // Rows are staged even when no valid data was found; only the marker differs.
        DataGatherGLMiddleTableService.getInstance().saveDataToMiddleTable(excuteSchemeInfo, GlDataTableDatas, hasValiadData ? "1" : "2");

        DataGatherCommon.doLogWithTime(0L, "begin doSaveData: " + logHead, log);
        // doSaveData reads sums back from the database, so it must follow saveDataToMiddleTable.
        doSaveData(logHead, excuteSchemeInfo, collectSchemeInfo);
    }

    private void doSaveData(String logHead, DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo) {

        DataGatherCommon.doLogWithTime(0L, "begin queryTotals: " + logHead, log);
        // loadSumData fills the list from the "epm" route using this execute scheme.
        List<DataGatherDataSetEntity> entities = queryTotals(excuteSchemeInfo);

        DataGatherCommon.doLogWithTime(0L, "begin cellsTotal: " + logHead, log);
        String modelNumber = excuteSchemeInfo.getModelNumber();

        saveToOlap(excuteSchemeInfo, collectSchemeInfo, logHead, entities, modelNumber);
    }

    private void saveToOlap(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo, String logHead, List<DataGatherDataSetEntity> entities, String modelNumber) {

        // Each branch checks the app number on its own. When it matches neither BGM nor EB, the
        // totals are loaded but nothing is written.
        if (checkAppNum(excuteSchemeInfo.getHandCallParam(), ApplicationTypeEnum.BGM)) {
            DataGatherCommon.doLogWithTime(0L, "begin saveToOlap BGM: " + logHead, log);
            DataGatherPeriodsBGM.getInstance().saveOlapBgm(modelcache, collectSchemeInfo.getDatasetId(), entities);
        }

        if (checkAppNum(excuteSchemeInfo.getHandCallParam(), ApplicationTypeEnum.EB)) {
            // cellsTotal returns null for no totals, and save2olap accepts null and only logs.
            CellSet cellTotals = cellsTotal(modelNumber, entities);
            DataGatherCommon.doLogWithTime(0L, "begin save2olap EB" + logHead, log);
            save2olap(modelNumber, cellTotals);
        }
    }

    private List<DataGatherDataSetEntity> queryTotals(DataGatherExecuteScheme excuteSchemeInfo) {
        List<DataGatherDataSetEntity> list = new ArrayList<>(16);
        DataGatherSum.getInstance().loadSumData(excuteSchemeInfo, list, DBRoute.of("epm"));
        return list;
    }

    private CellSet cellsTotal(String modelNumber, List<DataGatherDataSetEntity> dts) {

        // A null or empty list yields null after a log line.
        if (dts != null && dts.size() != 0) {

            String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
            // One measure column, the money field; the dimension columns follow allDimKey order.
            CellSet cells = new CellSet(allDimKey.toArray(new String[]{}), new String[]{measure});
            cells.setFromQuery(false);

            LinkedHashMap<String, String> ebDimMapSort = null;

            for (DataGatherDataSetEntity dt : dts) {
                String ebDimStr = dt.getEbdim();
                // Each entity's ebdim is a serialized dimension-to-member map. getDimValueByDimOrd
                // reorders its members into allDimKey order, so the key lines up with the CellSet
                // columns.
                ebDimMapSort = ObjectSerialUtil.parseObject(ebDimStr, LinkedHashMap.class);
                cells.set(DataGatherCommon.getDimValueByDimOrd(allDimKey, ebDimMapSort), measure, dt.getValue());
            }

            // The caller's list is emptied once its values are copied into the cells.
            dts.clear();
            DataGatherCommon.doLogWithTime(0L, "cellsTotal cells.count:" + cells.getCount(), log);
            return cells;
        } else {
            DataGatherCommon.doLogWithTime(0L, "cellsTotal.dts ==null", log);
        }

        return null;
    }


    private void doDataGather(List<DataGatherExecuteScheme> excuteSchemeInfos, DataGatherHandCallParam param) {

        if (excuteSchemeInfos == null || excuteSchemeInfos.size() == 0) {
            return;
        }

        for (DataGatherExecuteScheme excuteSchemeInfo : excuteSchemeInfos) {

            // Schemes outside their date window are skipped (see checkExcuteSchemeOk).
            if (!checkExcuteSchemeOk(excuteSchemeInfo)) {
                DataGatherCommon.doLogWithTime(0L, "excuteSchemeInfo is not in valiadData:" + excuteSchemeInfo.getNumber(), log);
                continue;
            }

            List<DataGatherCollectScheme> collectSchemeInfos
                    = excuteSchemeInfo.getCollectSchemeInfos();
            if (collectSchemeInfos == null || collectSchemeInfos.size() == 0) {
                continue;
            }

            for (DataGatherCollectScheme collectSchemeInfo : collectSchemeInfos) {
                // bgm 单独查询方案维度信息
                if (DataGatherRunService.checkAppNum(excuteSchemeInfo.getHandCallParam(), ApplicationTypeEnum.BGM)) {
                    // For BGM calls allDimKey is replaced by the dataset's dimension numbers of
                    // each collect scheme. The replacement stays in place for the rest of this
                    // run.
                    allDimKey = Arrays.asList(modelcache.getDimensionNums(collectSchemeInfo.getDatasetId()));
                }

                DataGatherCommon.doLogWithTime(0L, "begin doDataGatherRunSingleCollectScheme:" + collectSchemeInfo.getNumber(), log);
                doDataGatherRunSingleCollectScheme(excuteSchemeInfo, collectSchemeInfo, param);
            }
        }
    }

    private String getLogExcuteSchemeInfo(DataGatherExecuteScheme excuteScheme, DataGatherCollectScheme collectSchemeInfo) {
        // Builds a log prefix of the form "id--execute name--collect name".
        return excuteScheme.getID().toString() + "--" + excuteScheme.getName() + "--" + collectSchemeInfo.getName();
    }


    private boolean checkExcuteSchemeOk(DataGatherExecuteScheme excuteSchemeInfo) {
        // The window is widened by a day on each side. For example, start 10th 00:00 and end 20th
        // 00:00 accept any now strictly between 9th 00:00 and 21st 00:00.
        Date now = TimeServiceHelper.now();
        return getDate(excuteSchemeInfo.getEndDate(), 1).after(now) && getDate(excuteSchemeInfo.getStartDate(), -1).before(now);
    }

    private Date getDate(Date date, int i) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, i);
        return cal.getTime();
    }


    private SaveCommandInfo getSaveCommandInfo() {
        SaveCommandInfo olapInfo = new SaveCommandInfo();
        // A default trace id code is logged and attached to the save command as extended
        // properties.
        String traceInfo = ShrekIdCodeUtils.getDefaultIdCodes(null);
        log.info("traceInfo=" + traceInfo);
        olapInfo.setExtProperties(ShrekIdCodeUtils.getExtProperties(traceInfo));
        olapInfo.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // Uses the same allDimKey that cellsTotal used for the cells, so the dimension lists
        // agree.
        olapInfo.setDimensions(allDimKey.toArray(new String[]{}));
        return olapInfo;
    }


    private void save2olap(String modelNumber, CellSet cells) {
        // Null or zero-count cells are only logged; nothing is sent to OLAP.
        if (cells != null && cells.getCount() != 0) {

            DataGatherCommon.doLogWithTime(0L, "save2olap cells.count:" + cells.getCount(), log);
            SaveCommandInfo olapInfo = getSaveCommandInfo();

            try {
                DataGatherCommon.doLogWithTime(0L, "begin saveOlapData", log);

                OlapServiceHelper.saveData(olapInfo, cells, modelNumber, true, false);
            } catch (Exception ex) {

                // On failure the OLAP save context is cleared first, then only the exception's
                // message is wrapped into a KDBizException.
                OlapContext.clearSaveDataContext();
                DataGatherCommon.doLogWithTime(0L, "save2olap err: ", log);
                throw new KDBizException(ResManager.loadResFormat("olap保存失败！%1", "DataGatherRunService_1", "epm-eb-business", new Object[]{ex.getMessage()}));
            }
        } else {
            DataGatherCommon.doLogWithTime(0L, "save2olap cells.count=0", log);
        }

    }


    /**
     * 判断调用参数的应用编码是否为指定应用
     */
    public static boolean checkAppNum(DataGatherHandCallParam param, ApplicationTypeEnum applicationTypeEnum) {
        // Null-safe on both arguments. The app number is compared case-insensitively, so a null
        // app number in param gives false.
        return param != null && applicationTypeEnum != null && applicationTypeEnum.getAppnum().equalsIgnoreCase(param.getAppNum());
    }
}
