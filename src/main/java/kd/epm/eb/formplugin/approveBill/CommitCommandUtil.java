package kd.epm.eb.formplugin.approveBill;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * What the submit commands share.
 */
public class CommitCommandUtil {

    private CommitCommandUtil() {
    }

    /** The reasons the submission was refused. */
    public static void showErrInfo(OperationResult result, IFormView view) {
        view.showOperationResult(result);
    }

    /**
     * Opens the dialog that confirms the dimension range of the submission (the submission in
     * param "approveBillSubmitInfo"); when it closes, the plug-in hears "DIM_FORM_CLOSE".
     */
    public static void showConfirmFormWithCloseCallBack(Serializable bill, IFormView view, String formId, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("approveBillSubmitInfo", SerializationUtils.serializeToBase64(bill));
        if (plugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, "DIM_FORM_CLOSE"));
        }
        view.showForm(parameter);
    }

    /** The organisation view of a submission; none (null) is 0. */
    public static Long changeViewId(Long viewId) {
        return viewId == null ? 0L : viewId;
    }
}
