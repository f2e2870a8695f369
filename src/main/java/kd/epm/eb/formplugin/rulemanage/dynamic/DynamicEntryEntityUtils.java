/*
 * Opens the eb_dynamic_entry_entity page from a parent view and passes a DynamicEntryEntityPojo to
 * it as a JSON custom parameter. openDynamicEntryEntity first fills defaults into the pojo and
 * adds a sequence column to its headers and rows. Only then does it serialize the pojo, so every
 * change to the pojo must come before the JSON step. The caller's close callback is attached to
 * the page before it is shown.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.pojo.DynamicEntryEntityPojo;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class DynamicEntryEntityUtils {

    private static final Log log = LogFactory.getLog(DynamicEntryEntityUtils.class);

    /**
     * Default entry key, written into the pojo when the caller leaves that key blank.
     */
    public static final String entryentity = "entryentity";

    /**
     * Column key of the sequence column that openDynamicEntryEntity adds to the headers and to
     * every row.
     */
    public static final String seq_key = "seq_key";

    public static final String value = "value";

    public static final String number = "number";

    public static final String name = "name";

    public static void openDynamicEntryEntity(
            IFormView currentFormView,
            DynamicEntryEntityPojo dynamicEntryEntityPojo,
            CloseCallBack closeCallBack
    ) {
        // A null view or pojo makes the call do nothing, so no page opens and the callback never
        // fires.
        if (null == currentFormView || null == dynamicEntryEntityPojo) {
            return;
        }

        if (StringUtils.isBlank(dynamicEntryEntityPojo.getEntryentityKeyString())) {
            dynamicEntryEntityPojo.setEntryentityKeyString(entryentity);
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        // 动态实体选择器显示页面
        formShowParameter.setFormId("eb_dynamic_entry_entity");
        formShowParameter.setParentPageId(currentFormView.getPageId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);

        String showTypeEnumString = dynamicEntryEntityPojo.getShowTypeEnumString();
        // EnumUtils.getEnum returns null for a null or unknown name, so such values fall back to
        // Modal. The fallback is written back so the serialized pojo carries the show type
        // actually used.
        ShowType showType = EnumUtils.getEnum(ShowType.class, showTypeEnumString);
        if (showType == null) {
            showType = ShowType.Modal;
            dynamicEntryEntityPojo.setShowTypeEnumString(showType.name());
        }
        formShowParameter.getOpenStyle().setShowType(showType);

        // Only modal pages get an inline size, and width and height fall back independently. For
        // example, a width of "1000px" with a blank height gives 1000px by 600px.
        if (ShowType.Modal.equals(showType)) {
            StylePojo stylePojo = dynamicEntryEntityPojo.getStylePojo();
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth(LambdaUtils.get(() -> {
                if (stylePojo!=null && !StringUtils.isBlank(stylePojo.getWidthString())) {
                    return stylePojo.getWidthString();
                }
                return "800px";
            }));
            styleCss.setHeight(LambdaUtils.get(() -> {
                if (stylePojo!=null && !StringUtils.isBlank(stylePojo.getHeightString())) {
                    return stylePojo.getHeightString();
                }
                return "600px";
            }));
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }

        // 序号
        Map<String, String> withSeqHeaderMap = new LinkedHashMap<>(16);
        // The LinkedHashMap keeps insertion order, so the sequence column comes first. If the
        // caller's headers also hold seq_key, putAll replaces its text but the column stays first.
        withSeqHeaderMap.put(seq_key, ResManager.loadKDString("序号", "DimensionCombinationPlugin_1", "epm-eb-formplugin", new Object[0]));
        withSeqHeaderMap.putAll(dynamicEntryEntityPojo.getHeaderMap());
        dynamicEntryEntityPojo.setHeaderMap(withSeqHeaderMap);
        // 序号
        List<Map<String, String>> rowMapList = dynamicEntryEntityPojo.getRowMapList();
        int rowMapListSizeInt = rowMapList.size();
        for (int i = 0; i < rowMapListSizeInt; i++) {
            // Writes 1-based numbers as strings into the caller's own row maps, so three rows get
            // "1", "2" and "3". Any existing seq_key value is overwritten.
            rowMapList.get(i).put(seq_key, ObjUtils.getString(i + 1));
        }

        // The pojo is stored under its fully qualified class name, after all defaults and the
        // sequence column are in place.
        formShowParameter.setCustomParam(DynamicEntryEntityPojo.class.getName(), JsonUtils.getJsonString(dynamicEntryEntityPojo));
        String pageTitleString = dynamicEntryEntityPojo.getPageTitleString();
        if (StringUtils.isNotBlank(pageTitleString)) {
            formShowParameter.setCaption(pageTitleString);
        }

        formShowParameter.setCloseCallBack(closeCallBack);
        currentFormView.showForm(formShowParameter);
    }

}
