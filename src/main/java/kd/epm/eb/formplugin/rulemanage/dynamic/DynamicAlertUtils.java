/*
 * Opens the DynamicAlertPlugin form as a child of the given view. It resolves the show type, sizes
 * a modal window, fills blank text fields with defaults, and then stores the pojo as JSON in a
 * custom parameter keyed by the pojo's class name, which is where the plugin reads it from.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.DynamicAlertPojo;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 动态提示框使用帮助类
 */
public class DynamicAlertUtils {

    private static final Log log = LogFactory.getLog(DynamicAlertUtils.class);

    /**
     * Operation-type values that DynamicAlertPlugin compares against; any other value gets that
     * plugin's default layout.
     */
    public static final String just_show = "just_show";
    public static final String read_more = "read_more";
    public static final String back_or_continue = "back_or_continue";

    /**
     * 透传动态提示框需要的参数并打开提示框
     *
     * 点击继续保存后，会通过 ReturnDataToParentPojo 把操作类型返回给调用方
     * exchangeData.getTypeString()
     */
    public static void openDynamicAlert(IFormView currentFormView,DynamicAlertPojo dynamicAlertPojo){

        // A null view or a null pojo opens nothing and returns silently.
        if(null == currentFormView || null == dynamicAlertPojo){
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(DynamicAlertPlugin.eb_dynamic_alert);
        formShowParameter.setParentPageId(currentFormView.getPageId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);

        String showTypeEnumString = dynamicAlertPojo.getShowTypeEnumString();
        // EnumUtils.getEnum returns null for a null or unknown name. The fallback Modal is also
        // written back into the pojo, so the serialized pojo always names a real ShowType
        // constant.
        ShowType showType = EnumUtils.getEnum(ShowType.class, showTypeEnumString);
        if(null == showType){
            showType = ShowType.Modal;
            dynamicAlertPojo.setShowTypeEnumString(showType.name());
        }
        formShowParameter.getOpenStyle().setShowType(showType);
        // Only modal windows get an inline size, with a default of 460px by 400px for each missing
        // or blank dimension. For example, a style with width "960px" and a blank height gives
        // 960px by 400px.
        if(ShowType.Modal.equals(showType) ){
            // 未指定宽高时使用默认值

            StylePojo stylePojo = dynamicAlertPojo.getStylePojo();
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth(LambdaUtils.get(()->{
                if(null == stylePojo || StringUtils.isBlank(stylePojo.getWidthString())){
                    return "460px";
                }
                return stylePojo.getWidthString();
            }));
            styleCss.setHeight(LambdaUtils.get(()->{
                if(null == stylePojo || StringUtils.isBlank(stylePojo.getHeightString())){
                    return  "400px";
                }
                return stylePojo.getHeightString();
            }));
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }

        // Blank values, whitespace included, become empty strings, so the plugin gets non-null
        // text to show and measure.
        if(StringUtils.isBlank(dynamicAlertPojo.getTitleString())){
            dynamicAlertPojo.setTitleString("");
        }
        if(StringUtils.isBlank(dynamicAlertPojo.getDescriptionString())){
            dynamicAlertPojo.setDescriptionString("");
        }
        if(StringUtils.isBlank(dynamicAlertPojo.getMessageString())){
            dynamicAlertPojo.setMessageString("");
        }

        // The page title falls back to the title. If both are blank, the fallback is an empty
        // string and no caption is set below.
        if(StringUtils.isBlank(dynamicAlertPojo.getPageTitleString())){
            dynamicAlertPojo.setPageTitleString(dynamicAlertPojo.getTitleString());
        }

        // Serialization happens after all the defaults are applied, so the plugin sees the
        // resolved show type and the filled-in text; moving this line earlier would send the raw
        // values.
        formShowParameter.setCustomParam(DynamicAlertPojo.class.getName(),JsonUtils.getJsonString(dynamicAlertPojo));

        // 标题
        if(StringUtils.isNotBlank(dynamicAlertPojo.getPageTitleString())){
            formShowParameter.setCaption(dynamicAlertPojo.getPageTitleString());
        }

        currentFormView.showForm(formShowParameter);

    }

}
