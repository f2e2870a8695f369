/*
 * Prepares to open the eb_customselect page. createCustomShowParam puts the groups, caption,
 * custom params and height into a CustomShowParam. getCustomPageParameter turns that into a modal
 * show parameter carrying a copy of the custom params plus the whole CustomShowParam,
 * Base64-serialized under "customShowParam".
 */
package kd.epm.eb.business.applybill.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;
import kd.epm.eb.common.centralapproval.CustomShowParam;

/**
 * 自定义选择页面（eb_customselect）：分组列出可选项，关闭时返回“分组标识 -> 选中项的值列表”
 */
public class CustomSelectUtil {

    public static final String FORM_ID = "eb_customselect";

    public static final String PARAM_KEY = "customShowParam";

    private static final CustomSelectUtil instance = new CustomSelectUtil();

    public static CustomSelectUtil getInstance() {
        return instance;
    }

    public CustomShowParam createCustomShowParam(List<CustomSelectGroup> selectGroups, String caption,
                                                 Map<String, Object> customParams, int height) {
        CustomShowParam param = new CustomShowParam();
        param.setSelectGroups(selectGroups);
        param.setCaption(caption);
        // A null map becomes an empty one, so getCustomPageParameter can copy it without a null
        // check.
        param.setCustomParams(customParams == null ? new HashMap<>(16) : customParams);
        param.setHeight(height);
        return param;
    }

    /**
     * 以模态打开选择页面的参数：标题为参数的标题，选择分组序列化后放在自定义参数中
     */
    public FormShowParameter getCustomPageParameter(CustomShowParam customShowParam) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.setCaption(customShowParam.getCaption());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Copied, so params added to the show parameter later do not change the CustomShowParam's
        // map; the map must not be null.
        parameter.setCustomParams(new HashMap<>(customShowParam.getCustomParams()));
        // Set after the copy, so a "customShowParam" entry in the custom params is replaced by the
        // serialized one.
        parameter.setCustomParam(PARAM_KEY, SerializationUtils.serializeToBase64(customShowParam));
        return parameter;
    }
}
