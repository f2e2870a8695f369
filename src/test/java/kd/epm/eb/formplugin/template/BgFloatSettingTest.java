package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.data.HostData;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;

import org.junit.jupiter.api.Test;

/**
 * The float-area dialog of the fixed-template designer (BgFloatSettingPlugin), opened on the area
 * B2:C4 whose account rows start at B3: a float range outside the row-dimension cells, or two
 * float ranges that share cells, are refused on confirm.
 */
public class BgFloatSettingTest {

    private static FormView open(String... floatRanges) {
        HostData.reset();
        FormView.reset();
        HostData.loadJsonText("{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"epm_dimension\":[{\"id\":12,\"number\":\"Account\",\"name\":\"Account\",\"model\":1,\"dseq\":2,\"membermodel\":\"epm_accountmembertree\"}]}");
        FixTemplateModel template = new FixTemplateModel();
        BgTemplate baseInfo = new BgTemplate();
        baseInfo.setModelID(1L);
        template.setTemplateBaseInfo(baseInfo);
        template.setModelId(1L);
        MultiAreaSetting area = new MultiAreaSetting();
        area.setAreaRange("B2:C4");
        area.setStartPosition("0:1");
        area.setRowdims(Collections.singletonList("Account"));
        area.setColdims(Collections.singletonList("BudgetPeriod"));
        template.getAreaRanges().add(area);
        Map<String, Object> params = new HashMap<>();
        params.put("formId", "eb_reportqueryprocess");
        FormShowParameter host = FormShowParameter.createFormShowParameter(params);
        // the query page's spread without its own plug-in
        host.setFormConfig(FormMetadataCache.getFormConfig("eb_reportqueryprocess"));
        host.getFormConfig().getPlugins().clear();
        FormView designer = FormView.show(host, null);
        designer.getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(template));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_floatsetting");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_floatsetting");
        config.getControlTypes().put("btn_confirm", "Button");
        config.getControlTypes().put("dim0", "TextEdit");
        config.getControlTypes().put("entryentity", "EntryGrid");
        config.getEntryFields().put("entryentity", Arrays.asList("floatrange", "floatsize", "rangetype", "filtertopitems", "dim0"));
        parameter.setFormConfig(config);
        parameter.setCustomParam("area", "B2");
        parameter.addCustPlugin(BgFloatSettingPlugin.class.getName());
        FormView dialog = FormView.show(parameter, designer);
        dialog.getModel().batchCreateNewEntryRow("entryentity", floatRanges.length);
        for (int i = 0; i < floatRanges.length; i++) {
            dialog.getModel().setValue("floatrange", floatRanges[i], i);
        }
        return dialog;
    }

    private static String confirm(FormView dialog) {
        FormView.takeLog();
        ((Button) dialog.getControl("btn_confirm")).click();
        return String.join("\n", FormView.takeLog());
    }

    @Test
    public void floatRangeOutsideTheRowDimensionCellsIsRefused() {
        String log = confirm(open("C3:C4"));
        assertTrue(log.contains("请输入B3:B4内的有效区域") && !log.contains("return data"), log);
    }

    @Test
    public void overlappingFloatRangesAreRefused() {
        String log = confirm(open("B3:B4", "B4"));
        assertTrue(log.contains("浮动区域B3:B4与B4存在重叠的区域。") && !log.contains("return data"), log);
    }
}
