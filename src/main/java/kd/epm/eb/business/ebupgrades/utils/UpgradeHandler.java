/*
 * Blocks form operations while a data upgrade runs: the default method checks eb_upgradelog for
 * any row with status running and, if one exists, throws a KDBizException that stops the caller.
 */
package kd.epm.eb.business.ebupgrades.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 升级拦截：有升级任务正在执行（eb_upgradelog 中状态为 running）时，页面上的操作不再继续
 */
public interface UpgradeHandler {

    default void upgradeIntercept(IFormView view, String key) {
        if (QueryServiceHelper.exists("eb_upgradelog", new QFilter[] {new QFilter("status", "=", "running")})) {
            throw new KDBizException(ResManager.loadKDString("系统正在升级数据，请稍后再操作。", "UpgradeHandler_0", "epm-eb-business"));
        }
    }
}
