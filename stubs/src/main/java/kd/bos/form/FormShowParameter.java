// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;

/** What a form is opened with: its id, page ids, status, custom parameters and close callback. */
public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private String appId;
    private String caption;
    private boolean showTitle = true;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private FormConfig formConfig;
    private final OpenStyle openStyle = new OpenStyle();
    private final List<String> custPlugins = new ArrayList<>();
    private Map<String, Object> customParams = new HashMap<>();

    /** A parameter from a map of formId, pkId, Status and custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter = map.containsKey("pkId") ? new BaseShowParameter() : new FormShowParameter();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String value = entry.getValue() == null ? null : entry.getValue().toString();
            if ("formId".equals(entry.getKey())) {
                parameter.setFormId(value);
            } else if ("parentPageId".equals(entry.getKey())) {
                parameter.setParentPageId(value);
            } else if ("pkId".equals(entry.getKey())) {
                ((BaseShowParameter) parameter).setPkId(entry.getValue());
            } else if ("Status".equals(entry.getKey()) && value != null) {
                for (OperationStatus status : OperationStatus.values()) {
                    if (String.valueOf(status.getValue()).equals(value) || status.name().equals(value)) {
                        parameter.setStatus(status);
                    }
                }
            } else {
                parameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    /** Plug-ins added for this opening, run after those of the form metadata. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** The map becomes the parameter's: what the caller puts in it later reaches the form. */
    public void setCustomParams(Map<String, Object> params) {
        customParams = params == null ? new HashMap<>() : params;
    }
}
