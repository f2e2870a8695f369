/*
 * Singleton holding a check that runs before a business bill is opened from a budget page.
 */
package kd.epm.eb.business.control;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 从预算页面打开业务单据前的检查
 */
public class BillPreOpenCheckUtil {

    private static final BillPreOpenCheckUtil instance = new BillPreOpenCheckUtil();

    public static BillPreOpenCheckUtil getInstance() {
        return instance;
    }

    /**
     * 单据须仍然存在；返回打开单据时校验权限所用的应用：当前页面的应用，页面没有时为模型所属应用
     */
    public String checkViewPerm(String entityNumber, Long billId, IFormView view) {
        // A null id fails with the same localized KDBizException as a bill that no longer exists,
        // so callers handle both cases alike.
        if (billId == null || !QueryServiceHelper.exists(entityNumber, billId)) {
            throw new KDBizException(ResManager.loadKDString("单据不存在或已被删除。", "BillPreOpenCheckUtil_0", "epm-eb-business"));
        }
        String appId = view.getFormShowParameter().getAppId();
        // ModelUtil.queryApp is only called when the form's show parameter carries no app id.
        return appId != null ? appId : ModelUtil.queryApp(view).getAppnum();
    }
}
