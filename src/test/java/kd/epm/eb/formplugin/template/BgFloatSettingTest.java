/*
 * Builds a fixed-template model in code and serializes it into the page cache of a host form under
 * "TemplateModel". It then opens eb_floatsetting as a child of that host, with custom param area
 * "B2" and, when given, float ranges written into the entry rows. The confirm tests press
 * btn_confirm and look for "return data" in the FormView log, which appears only when the dialog
 * hands its rows back. The other tests read entry values straight from the dialog model.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.data.HostData;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;

import org.junit.jupiter.api.Test;

/**
 * The float-area dialog of the fixed-template designer (BgFloatSettingPlugin), opened on the area
 * B2:C4 whose account rows start at B3: a float range outside the row-dimension cells, or two
 * float ranges that share cells, are refused on confirm; a saved float range, moved and confirmed,
 * comes back to the designer.
 */
public class BgFloatSettingTest {

    /**
     * Opens the dialog with no saved float info.
     */
    private static FormView open(String... floatRanges) {
        return open(null, floatRanges);
    }

    /**
     * Resets both static stores, HostData and the FormView registry, so views and rows left by
     * another test cannot be found here. Loading account A1 named Sales lets the dialog show a
     * member name.
     */
    private static FormView open(FloatInfo saved, String... floatRanges) {
        HostData.reset();
        FormView.reset();
        HostData.loadJsonText("{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"epm_dimension\":[{\"id\":12,\"number\":\"Account\",\"name\":\"Account\",\"model\":1,\"dseq\":2,\"membermodel\":\"epm_accountmembertree\"}],"
                + "\"epm_accountmembertree\":[{\"id\":201,\"number\":\"A1\",\"name\":\"Sales\",\"model\":1}]}");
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
        if (saved != null) {
            area.getFloatInfos().add(saved);
        }
        template.getAreaRanges().add(area);
        Map<String, Object> params = new HashMap<>();
        params.put("formId", "eb_reportqueryprocess");
        FormShowParameter host = FormShowParameter.createFormShowParameter(params);
        // the query page's spread without its own plug-in
        host.setFormConfig(FormMetadataCache.getFormConfig("eb_reportqueryprocess"));
        host.getFormConfig().getPlugins().clear();
        FormView designer = FormView.show(host, null);
        // The template JSON is placed in the host's cache before the dialog is shown, so it is
        // already there when the dialog opens under this host.
        designer.getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(template));
        // the dialog as the form metadata gives it: its plug-in and controls
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_floatsetting");
        // "B2" is the first cell of the area range B2:C4 set above.
        parameter.setCustomParam("area", "B2");
        FormView dialog = FormView.show(parameter, designer);
        // Entry rows are created only when ranges are given, one per range, and filled by index
        // from 0.
        if (floatRanges.length > 0) {
            dialog.getModel().batchCreateNewEntryRow("entryentity", floatRanges.length);
        }
        for (int i = 0; i < floatRanges.length; i++) {
            dialog.getModel().setValue("floatrange", floatRanges[i], i);
        }
        return dialog;
    }

    /**
     * Drains the log before the click, so the returned text holds only what the confirm logged.
     */
    private static String confirm(FormView dialog) {
        FormView.takeLog();
        ((Button) dialog.getControl("btn_confirm")).click();
        return String.join("\n", FormView.takeLog());
    }

    @Test
    public void floatRangeOutsideTheRowDimensionCellsIsRefused() {
        // C3:C4 lies in column C, so the confirm is refused with the valid range named, and no
        // data is returned.
        String log = confirm(open("C3:C4"));
        assertTrue(log.contains("请输入B3:B4内的有效区域") && !log.contains("return data"), log);
    }

    @Test
    public void overlappingFloatRangesAreRefused() {
        // B4 lies inside B3:B4, so the two rows overlap and the confirm stops before returning
        // data.
        String log = confirm(open("B3:B4", "B4"));
        assertTrue(log.contains("浮动区域B3:B4与B4存在重叠的区域。") && !log.contains("return data"), log);
    }

    /** The saved float range B3:B4 of the account Sales. */
    private static FloatInfo savedSales() {
        // One Account entry marked as float, holding member A1 with range ONLY. With rowEnd_offset
        // 1, the dialog shows the range as B3:B4, as the next test asserts.
        DefaultRowColDimensionEntry accounts = new DefaultRowColDimensionEntry();
        DefaultDimension account = new DefaultDimension();
        account.setNumber("Account");
        accounts.setDimension(account);
        accounts.setFloat(true);
        accounts.addOneMember(new DefaultDimMember(null, "A1", "A1", RangeEnum.ONLY.getIndex()));
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(accounts);
        FloatInfo saved = new FloatInfo();
        saved.setPartition(partition);
        saved.setRowEnd_offset(1);
        return saved;
    }

    @Test
    public void savedFloatRangeIsShownAndComesBackOnConfirm() {
        // The saved info fills row 0: its range B3:B4, and dim0 with the member name Sales taken
        // from epm_accountmembertree.
        FormView dialog = open(savedSales());
        assertTrue("B3:B4".equals(dialog.getModel().getValue("floatrange", 0)) && "浮动成员：Sales".equals(dialog.getModel().getValue("dim0", 0)),
                String.valueOf(dialog.getModel().getValue("dim0", 0)));
        // Shrinking the range to the single row B3:B3 sets floatsize to 1.
        dialog.getModel().setValue("floatrange", "B3:B3", 0);
        // the float size follows the range
        assertTrue("1".equals(String.valueOf(dialog.getModel().getValue("floatsize", 0))), String.valueOf(dialog.getModel().getValue("floatsize", 0)));
        // The shrunk range lies within B3:B4 and overlaps nothing, so the dialog returns its data
        // and closes.
        String log = confirm(dialog);
        assertTrue(log.contains("return data") && log.contains("close"), log);
        // and the range the size typed (a whole number, held as the integer field holds it)
        FormView sized = open(savedSales());
        sized.getModel().setValue("floatsize", 1L, 0);
        assertTrue("B3:B3".equals(sized.getModel().getValue("floatrange", 0)), String.valueOf(sized.getModel().getValue("floatrange", 0)));
    }

    @Test
    public void floatRowAddedFromTheToolbarStartsBelowTheLastRange() {
        FormView dialog = open(savedSales());
        // The toolbar click comes first and the newentry operation second. Together they add row 1
        // just below the last range B3:B4, at B5:B5, with rangetype "0".
        dialog.getControl("toolbaraprowpartion").itemClick("addfloatpartition", "newentry");
        dialog.invokeOperation("newentry");
        assertTrue("B5:B5".equals(dialog.getModel().getValue("floatrange", 1)) && "0".equals(dialog.getModel().getValue("rangetype", 1)),
                dialog.getModel().getEntryEntity("entryentity").toString());
    }
}
