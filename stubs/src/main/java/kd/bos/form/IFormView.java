// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/** A page: its data model, cache, controls and what it shows; the stand-in records what it does. */
public interface IFormView {
    String getPageId();

    String getEntityId();

    <T extends FormShowParameter> T getFormShowParameter();

    void initialize(FormShowParameter parameter);

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    Container getRootControl();

    void createControlIndex(List<? extends Control> controls);

    void addCustomControls(String... keys);

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    <T> T getService(Class<T> type);

    void addService(Class<?> type, Object service);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    void activate();

    void close();

    void returnDataToParent(Object data);

    Object getReturnData();

    void setReturnData(Object data);

    void setFormTitle(LocaleString title);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void executeClientCommand(String command, Object... args);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer duration);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer duration);

    void showErrorNotification(String msg);

    void showOperationResult(OperationResult result);

    void showLoading(LocaleString text);

    void hideLoading();

}
