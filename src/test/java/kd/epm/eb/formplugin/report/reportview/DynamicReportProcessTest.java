/*
 * Drives DynamicReportProcess directly on a bare view of the query page, without the runner.
 * open() rebuilds the host data, model cache and cube, then hands the plug-in a template whose
 * Account rows and Version columns come from partitions. The tests then read the laid-out sheet,
 * the view log kept by FormView, and the page cache. The order inside open() is the one the tests
 * depend on: setView and initialize first, setTemplateModel next, and afterCreateNewData last,
 * after which the sheet is read as already filled.
 */
package kd.epm.eb.formplugin.report.reportview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.HostData;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

import org.junit.jupiter.api.Test;

/**
 * A dynamic report opened on a page (report preparation, report query): accounts on the rows and
 * versions on the columns are laid out from the partitions, the values of the whole sheet are
 * queried, and the empty rows can be hidden.
 */
public class DynamicReportProcessTest {

    /**
     * Returns a plug-in whose sheet is already built for entity E1; the resets at the top make
     * every test independent of the ones run before it.
     */
    private static DynamicReportProcess open() {
        HostData.reset();
        FormView.reset();
        RequestContext.get().setUserId("7");
        HostData.loadJsonText("{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"epm_modelmanager\":[{\"id\":1,\"model\":1,\"user\":7}],"
                + "\"epm_dimension\":[{\"id\":11,\"number\":\"Entity\",\"model\":1,\"dseq\":1,\"membermodel\":\"epm_entitymembertree\"},"
                + "{\"id\":12,\"number\":\"Account\",\"model\":1,\"dseq\":2,\"membermodel\":\"epm_accountmembertree\"},"
                + "{\"id\":14,\"number\":\"Version\",\"model\":1,\"dseq\":4,\"membermodel\":\"epm_versionmembertree\"},"
                + "{\"id\":15,\"number\":\"Metric\",\"model\":1,\"dseq\":5,\"membermodel\":\"epm_metricmembertree\"}],"
                + "\"epm_metricmembertree\":[{\"id\":501,\"number\":\"Money\",\"name\":\"Money\",\"model\":1,\"datatype\":\"1\"}],"
                + "\"epm_entitymembertree\":[{\"id\":101,\"number\":\"E1\",\"name\":\"Org 1\",\"model\":1},{\"id\":102,\"number\":\"E2\",\"name\":\"Org 2\",\"model\":1}],"
                + "\"epm_accountmembertree\":[{\"id\":201,\"number\":\"A1\",\"name\":\"Sales\",\"model\":1},"
                + "{\"id\":202,\"number\":\"A2\",\"name\":\"Costs\",\"model\":1},{\"id\":203,\"number\":\"A3\",\"name\":\"Tax\",\"model\":1}],"
                + "\"epm_versionmembertree\":[{\"id\":401,\"number\":\"V1\",\"name\":\"V1\",\"model\":1},{\"id\":402,\"number\":\"V2\",\"name\":\"V2\",\"model\":1}]}");
        // The model cache is rebuilt only after the rows are loaded, so the plug-in resolves the
        // dimensions and members just defined.
        ModelCacheContext.getOrCreate(1L, true);
        OlapConnection.resetCubes();
        SaveCommandInfo save = new SaveCommandInfo();
        String[] dims = {"Entity", "Account", "Version", "Metric"};
        save.setDimensions(dims);
        save.setMeasures(new String[]{"fmoney"});
        // The cube gets four values: for E1, A1/V1=100, A2/V1=30 and A1/V2=500; for E2, only
        // A1/V1=7. A3 has no value anywhere, which makes its row the empty one.
        CellSet cells = new CellSet(dims, new String[]{"fmoney"});
        cells.set(new String[]{"E1", "A1", "V1", "Money"}, "fmoney", new BigDecimal("100"));
        cells.set(new String[]{"E1", "A2", "V1", "Money"}, "fmoney", new BigDecimal("30"));
        cells.set(new String[]{"E1", "A1", "V2", "Money"}, "fmoney", new BigDecimal("500"));
        cells.set(new String[]{"E2", "A1", "V1", "Money"}, "fmoney", new BigDecimal("7"));
        OlapServiceHelper.saveData(save, cells, "M1", true, false);

        Map<String, Object> params = new HashMap<>();
        params.put("formId", "eb_reportqueryprocess");
        DynamicReportProcess plugin = new DynamicReportProcess();
        FormShowParameter host = FormShowParameter.createFormShowParameter(params);
        // the query page's spread without its own plug-in
        host.setFormConfig(FormMetadataCache.getFormConfig("eb_reportqueryprocess"));
        // Clearing the plug-in list of the cached form config leaves the plug-in under test as the
        // only one reacting to this view.
        host.getFormConfig().getPlugins().clear();
        plugin.setView(FormView.show(host, null));
        plugin.initialize();
        plugin.setTemplateModel(template("E1"));
        plugin.afterCreateNewData(null);
        return plugin;
    }

    /**
     * Entity and Money are single-member view points, with Account on rows and Version on columns;
     * only the entity varies, so a second call can switch the report to E2's data.
     */
    private static DefaultTemplateModel template(String entity) {
        DefaultTemplateModel model = new DefaultTemplateModel();
        BgTemplate baseInfo = new BgTemplate();
        baseInfo.setId(800L);
        baseInfo.setNumber("DYN01");
        baseInfo.setModelID(1L);
        baseInfo.setDataunit("0");
        model.setTemplateBaseInfo(baseInfo);
        model.setModelId(1L);
        // Each view point holds exactly one member, given by number with range ONLY and no id.
        for (String[] viewPoint : new String[][]{{"Entity", entity}, {"Metric", "Money"}}) {
            DefaultViewPointDimensionEntry entry = new DefaultViewPointDimensionEntry();
            entry.setDimension(dimension(viewPoint[0]));
            entry.setMember(new DefaultDimMember(null, viewPoint[1], viewPoint[1], RangeEnum.ONLY.getIndex()));
            model.addViewpointmembentry(entry);
        }
        DefaultAreaRangeEntry area = new DefaultAreaRangeEntry();
        area.addRowdimension(dimension("Account"));
        area.addColdimension(dimension("Version"));
        model.setAreaRangeEntry(area);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.getRowPartition().add(partition("Account", "A1", "A2", "A3"));
        partitions.getColPartition().add(partition("Version", "V1", "V2"));
        model.setPartitionSetting(partitions);
        return model;
    }

    private static DefaultDimension dimension(String number) {
        DefaultDimension dimension = new DefaultDimension();
        dimension.setNumber(number);
        return dimension;
    }

    /**
     * Wraps one dimension and its members, each with range ONLY, in a single-entry partition; row
     * and column partitions are both built this way.
     */
    private static RowColPartition partition(String dim, String... members) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(dimension(dim));
        for (String member : members) {
            entry.addOneMember(new DefaultDimMember(null, member, member, RangeEnum.ONLY.getIndex()));
        }
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    /**
     * Row 0 and column 0 hold the headers, so A1 to A3 sit on rows 1 to 3 and V1, V2 on columns 1
     * and 2; for example, cell (1,2) is A1 under V2 and holds 500. A2 under V2 has no cube value,
     * so its cell is absent or null.
     */
    @Test
    public void sheetIsLaidOutFromThePartitionsAndFilled() {
        DynamicReportProcess plugin = open();
        ISheet sheet = plugin.getSpreadManager().getEbook().getSheet(0);
        assertEquals("A2", sheet.getECellNotAdd(2, 0).getUserObject("number"));
        assertEquals("V2", sheet.getECellNotAdd(0, 2).getUserObject("number"));
        // Values are compared with compareTo through BigDecimal, so a stored scale such as 100.00
        // still equals 100.
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(String.valueOf(sheet.getECellNotAdd(1, 1).getValue()))));
        assertEquals(0, new BigDecimal("30").compareTo(new BigDecimal(String.valueOf(sheet.getECellNotAdd(2, 1).getValue()))));
        assertEquals(0, new BigDecimal("500").compareTo(new BigDecimal(String.valueOf(sheet.getECellNotAdd(1, 2).getValue()))));
        assertNull(sheet.getECellNotAdd(2, 2) == null ? null : sheet.getECellNotAdd(2, 2).getValue());
    }

    @Test
    public void emptyRowsAreHidden() {
        DynamicReportProcess plugin = open();
        FormView.takeLog();
        plugin.hideShowEmptyRows(false);
        String log = String.join("\n", FormView.takeLog());
        // Only A3's row, row 3, has no values, so the log names [3] and no row index starting with
        // 2; calling with false leaves the hide state reported as on.
        assertTrue(log.contains("[3]") && !log.contains("[2") && plugin.isHideEmptyRowsOn(), log);
    }

    @Test
    public void aSecondReportOpenedOnThePageIsFilled() {
        DynamicReportProcess plugin = open();
        plugin.setTemplateModel(template("E2"));
        plugin.afterCreateNewData(null);
        Object value = plugin.getSpreadManager().getEbook().getSheet(0).getECellNotAdd(1, 1).getValue();
        assertEquals(0, new BigDecimal("7").compareTo(new BigDecimal(String.valueOf(value))));
    }

    @Test
    public void attachmentAndComputationOfTheSelectedCell() {
        DynamicReportProcess plugin = open();
        // Report 700 exists with a status, and current_report_id ties the page to it, so the
        // attachment and computation actions have a report to refer to.
        HostData.loadJsonText("{\"eb_reportprocess\":[{\"id\":700,\"status\":\"1\"}]}");
        plugin.getView().getPageCache().put("current_report_id", "700");
        FormView.takeLog();
        plugin.setSpreadSelector(new SpreadSelector(0, 0, 0, 0));
        plugin.showAttchement(null);
        plugin.viewComputeProcess(null);
        String header = String.join("\n", FormView.takeLog());
        assertTrue(header.contains("没有完整的维度组合") && header.contains("请先选择完整的维度成员"), header);

        // Cell (2,1) is A2 under V1, a full member combination once the E1 and Money view points
        // are added.
        plugin.setSpreadSelector(new SpreadSelector(2, 1, 2, 1));
        plugin.showAttchement(null);
        plugin.viewComputeProcess(null);
        // Flushing makes the pending form show take place, so the attachment view can be found.
        FormView.flush();
        String key = (String) FormView.find("eb_reportattachment").getFormShowParameter().getCustomParam("memberskey");
        // The members key lists all four dimensions, in the alphabetical order asserted here, with
        // A2 coming from the row and V1 from the column.
        assertEquals("{\"Account\":\"A2\",\"Entity\":\"E1\",\"Metric\":\"Money\",\"Version\":\"V1\"}", key);
        assertTrue(String.join("\n", FormView.takeLog()).contains("eb_bizruleshowforreport"));
    }
}
