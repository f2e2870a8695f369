/*
 * Imports a data model into a target model. The parameters are checked first, the import data is
 * written, tip messages are saved as error-log rows, and the model cache is refreshed before
 * follow-up work is handed to two thread-pool tasks. The synchronous path runs doSave, then
 * saveJson, then save, which delegates to DataModelImportDetail.importDataLoop. When the target
 * model did not exist before, the model permission record is then rewritten for the current user.
 * Failures in the pooled tasks are saved as error-log rows and do not reach the returned result;
 * getUserId and getUserName are protected and may be overridden.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildQuote;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

public class DataModelImportMain {
    private static Log log = LogFactory.getLog(DataModelImportMain.class);

    /**
     * Returns null for a null parameter or one rejected by DataModelImportCheck. When
     * isBreakImport says to stop, the partial result is returned before tips are logged, the cache
     * is touched or any pooled task is queued.
     */
    public DataModelImportResult doSave(DataModelImportParam importParam){
        if (importParam == null) {
            return null;
        }
        DataModelUtil.doLog("before_checkImportParams", log);
        if (!DataModelImportCheck.getInstance().checkImportParams(importParam)) {
            return null;
        }

        DataModelUtil.doLog("before_saveJson", log);
        DataModelImportResult result = saveJson(importParam);
        if (DataModelCommon.getInstance().isBreakImport(result, importParam)) {
            return result;
        }
        // Tips are persisted and cleared here, so the returned result no longer holds them.
        logErrInfo(result, importParam);

        DataModelUtil.doLog("before_save_updateModelCache", log);
        // Runs before the pooled tasks are submitted, so those tasks are queued only after this
        // cache call has returned.
        updateModelCache(importParam.getToModelID());
        DataModelUtil.doLog("before_save_SyncProcess", log);
        // The two tasks are submitted separately, and a failure in one does not stop the other
        // from being submitted.
        SyncProcess(result, importParam);
        SyncProcessOther(result, importParam);
        DataModelUtil.doLog("after_save_OlapCheckService", log);
        return result;
    }

    /**
     * Runs in a required transaction and only for a model that is new to this import. It first
     * removes the current user's function permissions on the target model, then calls the EPM
     * permission service to add permissions for the same user. Any Throwable marks the transaction
     * for rollback and is only logged, so it never reaches the caller's catch.
     */
    private void modifyPerm(DataModelImportParam importParam) {
        try (TXHandle tx = TX.required()) {
            try {
                DataModelUtil.doLog("prepare_changeModelPerm", log);
                if (!importParam.isExist()) {
                    List<Long> longs = Collections.singletonList(this.getUserId(importParam));
                    DataModelUtil.doLog("begin_delPermByUser", log);
                    FunPermissionHelper.delPermByUser(importParam.getToModelID(), longs);
                    DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "addEPMPermByUsers", new Object[]{importParam.getToModelID(), longs});
                    DataModelUtil.doLog("after_delPermByUser", log);
                }
            } catch (Throwable e1) {
                tx.markRollback();
                DataModelUtil.doLog(e1.getMessage(), log);
            }
        }
    }
    /**
     * Uses a new DataModelImportDetail for each call and returns whatever importDataLoop produces.
     */
    protected DataModelImportResult save(DataModelImportParam importParam) {
        if (importParam == null) {
            return null;
        }
        DataModelImportDetail DMImport = new DataModelImportDetail();
        DataModelImportResult result = DMImport.importDataLoop(importParam);
        return result;
    }

    /**
     * Any Throwable from the import or the permission change is logged with its stack trace and
     * rethrown as KDBizException under the code "DataModelImportMain.saveJson". The finally block
     * clears the thread-local cache helper on every path, so a reused thread does not carry it
     * into a later import.
     */
    private DataModelImportResult saveJson(DataModelImportParam importParam) {

        if (importParam == null) {
            return null;
        }
        DataModelImportResult result = null;
        try {
            DataModelUtil.doLog("begin_DataModelImportParam", log);
            result = save(importParam);
            DataModelUtil.doLog("after_DataModelImportParam", log);

            if (!importParam.isExist()) {
                DataModelUtil.doLog("begin_changeModelPerm", log);
                changeModelPerm(importParam);
                DataModelUtil.doLog("after_changeModelPerm", log);
            }
        } catch (Throwable e1) {
            log.error("模型传输错误:", e1);
            DataModelUtil.doLog(e1.getMessage() + Arrays.toString(e1.getStackTrace()), log);
            throw new KDBizException(e1, new ErrorCode("DataModelImportMain.saveJson", e1.getMessage()), new Object[]{e1.getMessage()});
        } finally {
            DataModelImportGetNewValue.modelCacheHelperThreadLocal.remove();
        }
        return result;
    }
    /**
     * Loads the epm_modelperm record for the target model, or builds one with a new global id. The
     * user name, both timestamps, the creator and the modifier are overwritten with the current
     * user and time, even on an existing record.
     */
    protected void changeModelPerm(DataModelImportParam importParam) {
        Long modelid = importParam.getToModelID();
        QFilter filter = new QFilter("model", "=", modelid);
        DynamicObject modelPerm = BusinessDataServiceHelper.loadSingle("epm_modelperm", "id,model,username,createtime,modifytime,creator,modifier,modelpermentry,modelpermentry.seq,modelpermentry.etype,modelpermentry.eusers",
                new QFilter[]{filter});
        if (modelPerm == null) {
            modelPerm = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");

            modelPerm.set("id", DBServiceHelper.genGlobalLongId());
            modelPerm.set("model", modelid);
        }
        Date time = TimeServiceHelper.now();
        modelPerm.set("username", this.getUserName(importParam));
        modelPerm.set("createtime", time);
        modelPerm.set("modifytime", time);
        modelPerm.set("creator", this.getUserId(importParam));
        modelPerm.set("modifier", this.getUserId(importParam));
        DynamicObjectCollection permEntrys = modelPerm.getDynamicObjectCollection("modelpermentry");
        // Drops every existing entry, so after the save the current user is the only entry, with
        // seq 1 and type bos_user.
        permEntrys.clear();
        DynamicObject permEntry = new DynamicObject(permEntrys.getDynamicObjectType());
        permEntry.set("id", DBServiceHelper.genGlobalLongId());
        permEntry.set("seq", 1);
        permEntry.set("etype", "bos_user");
        permEntry.set("eusers", this.getUserId(importParam));
        permEntrys.add(permEntry);
        // Writes through BusinessDataWriter directly rather than through a save operation.
        BusinessDataWriter.save(modelPerm.getDataEntityType(), new Object[]{modelPerm});
    }

    /**
     * Called only for its effect on the cache context; the returned helper is discarded.
     */
    private void updateModelCache(Long modelId) {
        ModelCacheContext.getOrCreate(modelId, true);
    }

    private void syncOlapData(DataModelImportParam importParam) {
        Long modelId = importParam.getToModelID();
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        List<Dataset> datasets = new ArrayList<>(10);
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelObj);
        // An EB model gets one dataset built from its id and shownumber. Any other model gets all
        // of its datasets only when needDMLOlap is true; otherwise the list stays empty and no
        // cube is touched.
        if (ModelServiceHelper.isEBModel(modelObj)) {
            datasets.add(new Dataset(modelId, modelObj.getString("shownumber")));
        } else if (ShrekOlapServiceHelper.needDMLOlap(modelObj)) {
            datasets = DatasetServiceHelper.getAllDatasets(modelId);
        }
        olapLog(importParam, datasets, modelObj);
        Model model = Model.of(modelObj);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        try {
            for (Dataset dataset : datasets) {
                // Creates the cube for a dataset that has none and updates it otherwise, using the
                // same config and cache helper each time.
                if (!ShrekOlapServiceHelper.existCube(model, dataset)) {
                    ShrekOlapServiceHelper.createCube(model, dataset, modelCacheHelper, config);
                } else {
                    ShrekOlapServiceHelper.updateCube(model, dataset, modelCacheHelper, config);
                }
            }
        } catch (Exception e) {
            // Any exception in the loop is replaced by this localized message. Through
            // SyncProcess, that message is the text that doErrLog stores.
            throw new KDBizException(ResManager.loadKDString("更新或新建cube不成功，请检查视图、数据集下是否有明细成员。", "DataModelImportMain_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Builds one log text. It holds the file name, the target model id, "has" or "new", the
     * datasource id or a placeholder, and the dataset count, then one "id || number" line per
     * dataset. For a new model with two datasets, it ends with "dataset.size :2 || " followed by
     * two such lines.
     */
    private void olapLog(DataModelImportParam importParam, List<Dataset> datasets, DynamicObject modelObj) {
        DataModelUtil.doLog("begin olapLog.", log);
        String dataSource = "";
        if (modelObj != null) {
            // The datasource object is checked for null before its id is read, to avoid a
            // NullPointerException.
            dataSource = modelObj.get("datasource") == null ? " modelObj.get(datasource) is null " : modelObj.get("datasource.id").toString();
        } else {
            dataSource = " modelObj is null ";
        }
        String logInfoHead = StringUtils.join(new Serializable[]{"olapLog:", importParam.getFileName(), "_", importParam.getToModelID(), "_", importParam.isExist() ? "has" : "new", "_", dataSource, " _ dataset.size :", datasets.size(), " || "});
        StringBuilder str = new StringBuilder();
        str.append(logInfoHead);
        for (Dataset ds : datasets) {
            str.append(StringUtils.join(new Serializable[]{ds.getId(), " || ", ds.getNumber(), "\n"}));
        }
        DataModelUtil.doLog(str.toString(), log);
    }


    /**
     * Ignores the parameter and returns the current session user from UserUtils.
     */
    protected Long getUserId(DataModelImportParam importParam) {
        return UserUtils.getUserId();
    }

    protected String getUserName(DataModelImportParam importParam) {
        return UserUtils.getUserName();
    }

    /**
     * Order matters here. Leaf status is repaired before cubes are built from the members, and the
     * cube version and special-field references are updated only after the cube sync. An exception
     * at any step skips the remaining steps and is stored through doErrLog with only its message.
     */
    protected void SyncProcess(DataModelImportResult result, DataModelImportParam importParam) {
        EBThreadPoolExecutor.executeOnce(() -> {
            try {
                DataModelUtil.doLog("before_save_repairDimMemberLeafStatus", log);
                DataModelUtil.repairDimMemberLeafStatus(importParam.getToModelID(), true);
                DataModelUtil.doLog("before_save_syncOlapData", log);
                syncOlapData(importParam);
                DataModelUtil.doLog("before_save_OlapCheckService", log);
                CubeUtils.updateCubeVersion(importParam.getToModelID());
                DMSpecialFeildQuote.getInstance().doQuoteAfterModelImport(result, importParam);
            } catch (Exception e) {
                doErrLog(importParam, e.getMessage());
            }

        }, "DataModelImportMain.SyncProcess");
    }

    /**
     * Prepares permission-control dimensions and then resets function permissions. Because
     * modifyPerm catches its own Throwables, only failures from prePermControlDim reach this
     * catch.
     */
    protected void SyncProcessOther(DataModelImportResult result, DataModelImportParam importParam) {
        EBThreadPoolExecutor.executeOnce(() -> {
            try {
                DataModelUtil.doLog("before_prePermControlDim", log);
                PermControlDimUtil.prePermControlDim(importParam.getToModelID());
                DataModelUtil.doLog("before_modifyPerm", log);
                modifyPerm(importParam);
            } catch (Exception e) {
                doErrLog(importParam, e.getMessage());
            }

        }, "DataModelImportMain.SyncProcessOther");
    }


    /**
     * Saves one error-log row whose two labels are both "Exception". If that save fails, the
     * message is only written to the log with the prefix "SyncProcessOther", whichever task called
     * it.
     */
    private void doErrLog(DataModelImportParam importParam, String ExceptionString) {
        try {
            DynamicObject object = DataModelUtil.createErrLog(importParam, "Exception", "Exception",ExceptionString);
            SaveServiceHelper.save(new DynamicObject[]{object});
        } catch (Exception e1) {
            DataModelUtil.doLog("SyncProcessOther" + e1.getMessage(), log);
        }
    }
    //记录Info日志
    private void logErrInfo(DataModelImportResult result,DataModelImportParam importParam) {
        // A null or empty tip list saves nothing. Otherwise each tip becomes one row labelled
        // "metename" and "basedata", and all the rows are saved in one batch.
        List<Object> tipInfos = result.getTipInfos();
        if (tipInfos != null && tipInfos.size() > 0) {
            DynamicObject[] needSaves = new DynamicObject[tipInfos.size()];
            int i = 0;
            for (Object tipInfo : tipInfos) {
              DynamicObject object = DataModelUtil.createErrLog(importParam, "metename", "basedata", tipInfo.toString());
                needSaves[i] = object;
                i++;
            }
            SaveServiceHelper.save(needSaves);
            // Clears the list held by the result itself, so callers of doSave see no tips
            // afterwards.
            result.getTipInfos().clear();
        }
    }

}
