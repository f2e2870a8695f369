package kd.epm.eb.formplugin.task.command;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.ebBusiness.MutexRequest.AppCacheMutexRequestService;

/**
 * A page that opens reports for editing: one user at a time edits a report (organisation,
 * template, version, data type and period), the others only see it.
 */
public interface IRptMutexSupport {

    IFormView getView();

    /** The key of the open report, kept in the page cache. */
    default String getMutexKey() {
        return getView().getPageCache().get("mutexKey");
    }

    default boolean isNeedMutexLock() {
        return true;
    }

    default AppCacheMutexRequestService getAppCacheMutexRequestService() {
        return new AppCacheMutexRequestService(getView(), "eb_rpt_mutexkey");
    }

    /** Allows or forbids editing the open report. */
    default void setEnable(boolean enable) {
        getView().setEnable(enable, "save", "btn_import_data", "currency_convert");
    }

    /**
     * Takes the lock of the open report, after giving back the one of the report open before; when
     * another user holds it, the report is only shown ("excellock" is marked) and the user told.
     */
    default void processMutex() {
        String mutexKey = getMutexKey();
        if (!isNeedMutexLock() || mutexKey == null || mutexKey.isEmpty()) {
            return;
        }
        AppCacheMutexRequestService service = getAppCacheMutexRequestService();
        String held = getView().getPageCache().get("eb_rpt_mutexkey");
        if (held != null && !held.equals(mutexKey)) {
            service.releaseMutexLock(held, true);
        }
        if (service.requestMutexLock(mutexKey)) {
            setEnable(true);
            return;
        }
        setEnable(false);
        getView().getPageCache().put("excellock", "true");
        getView().showTipNotification(ResManager.loadKDString("当前报表正在被其他用户编辑，只能查看。", "IRptMutexSupport_0", "epm-eb-formplugin"));
    }
}
