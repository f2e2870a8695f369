/*
 * Exercises FixReportProcess, the fixed-area report plug-in, on a bare query-page view. model()
 * reloads the same small model and cube before each test, and template() builds a one-area
 * template with Account rows and a BudgetPeriod column. The open overloads attach the plug-in and
 * run afterCreateNewData. Tests then post cell edits or client callbacks through the view's
 * ISpreadAction service and check the sheet, the page cache, the view log, the cube dump and
 * stored rows. ISheetValues reads values only after dropping the plug-in's manager, so each read
 * goes through the manager rebuilt from the page cache. Two tests drive the whole page through
 * HostRunner instead.
 */
package kd.epm.eb.formplugin.report.reportview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.data.HostData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.runner.HostRunner;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPluginTest;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1 and 2 through the fixed-report plug-in, joined to a page as the report query page joins
 * it: the sheet is built from the template's area, its members and page members are kept in the
 * spread manager, and the manager survives the page cache.
 */
public class FixReportProcessTest {

    /**
     * Runs before every test, so each starts from empty host data, views and cube, with user 7 as
     * manager of model 1. The cube then holds E1/M01 values: A1=100 and A2=30 under V1, and A1=500
     * under V2; A2 under V2 is empty.
     */
    @BeforeEach
    public void model() {
        HostData.reset();
        FormView.reset();
        RequestContext.get().setUserId("7");
        HostData.loadJsonText("{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"epm_modelmanager\":[{\"id\":1,\"model\":1,\"user\":7}],"
                + "\"epm_dimension\":[{\"id\":11,\"number\":\"Entity\",\"model\":1,\"dseq\":1,\"membermodel\":\"epm_entitymembertree\"},"
                + "{\"id\":12,\"number\":\"Account\",\"model\":1,\"dseq\":2,\"membermodel\":\"epm_accountmembertree\"},{\"id\":13,\"number\":\"BudgetPeriod\",\"model\":1,\"dseq\":3,\"membermodel\":\"epm_bperiodmembertree\"},"
                + "{\"id\":14,\"number\":\"Version\",\"model\":1,\"dseq\":4,\"membermodel\":\"epm_versionmembertree\"},"
                + "{\"id\":15,\"number\":\"Metric\",\"model\":1,\"dseq\":5,\"membermodel\":\"epm_metricmembertree\"}],"
                + "\"epm_metricmembertree\":[{\"id\":501,\"number\":\"Money\",\"name\":\"Money\",\"model\":1,\"datatype\":\"1\"}],"
                + "\"epm_entitymembertree\":[{\"id\":101,\"number\":\"E1\",\"name\":\"Org 1\",\"model\":1}],"
                + "\"epm_accountmembertree\":[{\"id\":201,\"number\":\"A1\",\"name\":\"Sales\",\"model\":1},{\"id\":202,\"number\":\"A2\",\"name\":\"Costs\",\"model\":1}],"
                + "\"epm_bperiodmembertree\":[{\"id\":301,\"number\":\"M01\",\"name\":\"Jan\",\"model\":1}],"
                + "\"epm_versionmembertree\":[{\"id\":401,\"number\":\"V1\",\"name\":\"V1\",\"model\":1},{\"id\":402,\"number\":\"V2\",\"name\":\"V2\",\"model\":1}]}");
        // The cache is rebuilt after the JSON load so that the plug-in resolves these members; the
        // float-row and lock tests repeat this after loading extra rows.
        ModelCacheContext.getOrCreate(1L, true);
        OlapConnection.resetCubes();
        SaveCommandInfo save = new SaveCommandInfo();
        String[] dims = {"Entity", "Account", "BudgetPeriod", "Version", "Metric"};
        save.setDimensions(dims);
        save.setMeasures(new String[]{"fmoney"});
        CellSet cells = new CellSet(dims, new String[]{"fmoney"});
        cells.set(new String[]{"E1", "A1", "M01", "V1", "Money"}, "fmoney", new BigDecimal("100"));
        cells.set(new String[]{"E1", "A2", "M01", "V1", "Money"}, "fmoney", new BigDecimal("30"));
        cells.set(new String[]{"E1", "A1", "M01", "V2", "Money"}, "fmoney", new BigDecimal("500"));
        OlapServiceHelper.saveData(save, cells, "M1", true, false);
    }

    /**
     * Both the dimension and the member are given by number only; no member id is set.
     */
    private static DefaultViewPointDimensionEntry viewPoint(String dim, String member) {
        DefaultViewPointDimensionEntry entry = new DefaultViewPointDimensionEntry();
        DefaultDimension dimension = new DefaultDimension();
        dimension.setNumber(dim);
        entry.setDimension(dimension);
        DefaultDimMember dimMember = new DefaultDimMember();
        dimMember.setNumber(member);
        entry.setMember(dimMember);
        return entry;
    }

    /**
     * The area B2:C(2+n) holds a header row and one row per account; for two accounts it is B2:C4.
     * Area-sheet cells are relative to the area, so (0,1) is the M01 column header and (1+i,0) is
     * the label of account i. With no accounts the range is B2:C2, a header row only, which the
     * float-row test builds on.
     */
    private static FixTemplateModel template(String... accounts) {
        FixTemplateModel model = new FixTemplateModel();
        BgTemplate baseInfo = new BgTemplate();
        baseInfo.setId(900L);
        baseInfo.setNumber("FIX01");
        baseInfo.setModelID(1L);
        baseInfo.setDataunit("0");
        model.setTemplateBaseInfo(baseInfo);
        model.addViewpointmembentry(viewPoint("Entity", "E1"));
        model.addViewpointmembentry(viewPoint("Version", "V1"));
        model.addViewpointmembentry(viewPoint("Metric", "Money"));
        MultiAreaSetting area = new MultiAreaSetting();
        area.setAreaRange("B2:C" + (2 + accounts.length));
        area.setStartPosition("1:1");
        area.setRowdims(Collections.singletonList("Account"));
        area.setColdims(Collections.singletonList("BudgetPeriod"));
        area.getAreaSheet().getECell(0, 1).setValue("M01");
        for (int i = 0; i < accounts.length; i++) {
            area.getAreaSheet().getECell(1 + i, 0).setValue(accounts[i]);
        }
        model.getAreaRanges().add(area);
        return model;
    }

    private static FixReportProcess open(FixTemplateModel templateModel) {
        return open(templateModel, null);
    }

    private static FixReportProcess open(FixTemplateModel templateModel, Long schemeAssignId) {
        return open(templateModel, schemeAssignId, null);
    }

    private static FixReportProcess open(FixTemplateModel templateModel, Long schemeAssignId, Map<String, Long> defaultDimMember) {
        return open(new FixReportProcess(), templateModel, schemeAssignId, defaultDimMember);
    }

    /**
     * The general overload. It is generic so that a subclass such as the test's Report comes back
     * with its own type. The scheme assignment id and the REPORT process type are set only when an
     * id is given, and default page members only when a map is given, both before
     * afterCreateNewData builds the report.
     */
    private static <T extends FixReportProcess> T open(T plugin, FixTemplateModel templateModel, Long schemeAssignId, Map<String, Long> defaultDimMember) {
        Map<String, Object> params = new HashMap<>();
        params.put("formId", "eb_reportqueryprocess");
        FormShowParameter host = FormShowParameter.createFormShowParameter(params);
        // the query page's spread without its own plug-in
        host.setFormConfig(FormMetadataCache.getFormConfig("eb_reportqueryprocess"));
        host.getFormConfig().getPlugins().clear();
        FormView view = FormView.show(host, null);
        plugin.setView(view);
        plugin.initialize();
        if (schemeAssignId != null) {
            plugin.setTaskProcessId(schemeAssignId);
            plugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
        }
        plugin.setTemplateModel(templateModel);
        if (defaultDimMember != null) {
            plugin.setDefaultDimMember(defaultDimMember);
        }
        plugin.afterCreateNewData(null);
        return plugin;
    }

    /**
     * Area B2 starts at sheet row 1, column 1, so (1,2) is the M01 header and (2,1) is A1's label.
     * The area's data sheet counts from its first value cell, so (0,0) is A1/M01 = 100 and (1,0)
     * is A2/M01 = 30.
     */
    @Test
    public void sheetIsBuiltFromTheAreaAndKeptInThePage() {
        FixReportProcess plugin = open(template("A1", "A2"));

        IEbSpreadManager manager = plugin.getSpreadManager();
        assertEquals(1, manager.getMultiAreaManager().size());
        // Accepts either place the row dimensions may be kept, on the manager or, when it holds
        // none, on the area's own manager.
        assertEquals(Arrays.asList("Account"), manager.getRowpartitionDims().isEmpty()
                ? manager.getMultiAreaManager().get(0).getRowpartitionDims() : manager.getRowpartitionDims());
        ISheet sheet = manager.getEbook().getSheet(0);
        assertEquals("FIX01", sheet.getSheetName());
        // The label cell may carry the member number as a user object or only as its value; either
        // must read A1.
        assertEquals("A1", String.valueOf(sheet.getECellNotAdd(2, 1).getUserObject("number") != null
                ? sheet.getECellNotAdd(2, 1).getUserObject("number") : sheet.getECellNotAdd(2, 1).getValue()));
        assertEquals("E1", manager.getPageViewDims().get("Entity").getNumber());
        assertEquals("M01", sheet.getECellNotAdd(1, 2).getValue());
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(String.valueOf(
                manager.getMultiAreaManager().get(0).getData().getDataSheet().getECellNotAdd(0, 0).getValue()))));
        assertEquals(0, new BigDecimal("30").compareTo(new BigDecimal(String.valueOf(
                manager.getMultiAreaManager().get(0).getData().getDataSheet().getECellNotAdd(1, 0).getValue()))));

        // With the manager dropped, getSpreadManager must rebuild it; getting back the one area
        // and the V1 view point shows the state survived in the page cache.
        plugin.setEbSpreadManager(null);
        IEbSpreadManager cached = plugin.getSpreadManager();
        assertEquals(1, cached.getMultiAreaManager().size());
        assertEquals("V1", cached.getPageViewDims().get("Version").getNumber());
    }

    /**
     * Sends one edited cell as the spread client would: a values list with a single {r, c, v} map.
     * Coordinates are sheet coordinates, so (2,2) is A1 under M01 and (3,2) is A2 under M01.
     */
    private static void post(FixReportProcess plugin, int row, int col, Object value) {
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put("r", row);
        cell.put("c", col);
        cell.put("v", value);
        Map<String, Object> payload = new HashMap<>();
        payload.put("values", List.of(cell));
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        data.setValues(payload);
        Spread spread = new Spread();
        spread.setPostDataInfo(data);
        // Dispatching through the view's ISpreadAction service makes the plug-in receive an
        // ordinary updateCellValue event rather than a direct method call.
        plugin.getView().getService(ISpreadAction.class).updateCellValue(new SpreadEvent(spread, data));
    }

    /**
     * Jobs 6 and 7: a typed amount is read as a number, its old and new value are kept for the
     * notes, and a value that is no number is cleared with a tip and saved as cleared.
     */
    @Test
    public void enteredValuesAreCheckedAndKept() {
        FixReportProcess plugin = open(template("A1", "A2"));

        // An amount in parentheses with a thousands separator is read as a negative number:
        // "(1,234.5)" becomes -1234.5.
        post(plugin, 2, 2, "(1,234.5)");
        ISheetValues values = new ISheetValues(plugin);
        assertEquals(0, new BigDecimal("-1234.5").compareTo(new BigDecimal(String.valueOf(values.at(0, 0)))));
        String notes = plugin.getView().getPageCache().get("membersKeyCache");
        // The change note keeps both sides for A1: the typed -1234.5 and the previous cube value
        // 100.
        assertTrue(notes.contains("A1") && notes.contains("\"newValue\":-1234.5") && notes.contains("\"oldValue\":100"), notes);

        // "abc" in A2's value cell is not a number: the cell is emptied, the page is still marked
        // as changed with isValueUpdate "1", and a tip is logged.
        post(plugin, 3, 2, "abc");
        assertNull(values.at(1, 0));
        assertEquals("1", plugin.getView().getPageCache().get("isValueUpdate"));
        assertTrue(String.join("\n", FormView.takeLog()).contains("只能填入数字"));
        // After saving, A1 holds -1234.5 and A2's former 30 is gone from the cube, so the cleared
        // cell is written as a removal, not skipped.
        plugin.saveReportData();
        String cube = OlapConnection.dumpCells("M1");
        assertTrue(cube.contains("Account=A1, BudgetPeriod=M01, Entity=E1, Metric=Money, Version=V1 : fmoney=-1234.5")
                && !cube.contains("Account=A2, BudgetPeriod=M01, Entity=E1, Metric=Money, Version=V1"), cube);
    }

    /**
     * A data unit item of the report preparation page (btn_unit3) shows a fixed report's values in
     * thousands: 12000 as 12.
     */
    @Test
    public void dataUnitItemShowsTheValuesInThatUnit() {
        // The column becomes FY2026 and DataType Budget is added as a view point, so the cell
        // matches the runner's cube value for E1/A1/FY2026/V1/Budget/Money.
        FixTemplateModel model = template("A1");
        model.getAreaRanges().get(0).getAreaSheet().getECell(0, 1).setValue("FY2026");
        model.addViewpointmembentry(viewPoint("DataType", "Budget"));
        JSONObject data = JSONObject.parseObject(ReportPreparationListPluginTest.DATA, Feature.OrderedField);
        // The shared template row is replaced with templatetype "2" and the serialized fixed
        // model, so the preparation page opens this fixed report.
        data.getJSONArray("eb_templateentity").getJSONObject(0).fluentPut("templatetype", "2").put("data", FixtemplateSerializerUtil.toJson(model));
        String out = HostRunner.run(Path.of("."), "data " + data, "sql " + ReportPreparationListPluginTest.SQL, "user 7",
                "cubedata M1 {\"dims\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"Metric\"],"
                        + "\"cells\":[[\"E1\",\"A1\",\"FY2026\",\"V1\",\"Budget\",\"Money\",12000]]}",
                "open bgm_rptpreparation {\"model\": 1}", "tree orgtree 700#101 700#100", "link billlist_entity reportname 0", "item toolbarap btn_unit3");
        // Only output after the unit item is searched, so the value must come from that click:
        // 12000 in thousands is 12, at sheet cell (2,2), A1 under FY2026.
        assertTrue(out.substring(out.indexOf("> item")).contains("report.updateCellValue[[{r=2, v=12, c=2}]]"), out);
    }

    /** The values of the first area's data sheet, read back from the page cache. */
    /**
     * Float rows: the area's float row (offsets counted from the area's first row) takes the
     * members of its scope that have values, one row each, and their values are queried.
     */
    @Test
    public void floatRowsTakeTheMembersWithValues() {
        // template() with no accounts leaves B2:C2, a header row only; the float row supplies the
        // data rows.
        FixTemplateModel model = template();
        MultiAreaSetting area = (MultiAreaSetting) model.getAreaRanges().get(0);
        area.setStartPosition("0:1");
        // Area-sheet cell (1,0), the first label cell below the header, is marked as the float
        // cell.
        area.getAreaSheet().getECell(1, 0).setFloatCell(true);
        area.setFloatOnWhere(0);
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        DefaultDimension account = new DefaultDimension();
        account.setNumber("Account");
        entry.setDimension(account);
        entry.setFloat(true);
        entry.addOneMember(new DefaultDimMember(null, "A1", "A1", RangeEnum.ONLY.getIndex()));
        entry.addOneMember(new DefaultDimMember(null, "A2", "A2", RangeEnum.ONLY.getIndex()));
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        MultiAreaSetting.FloatInfo floatInfo = new MultiAreaSetting.FloatInfo();
        floatInfo.setPartition(partition);
        // Offsets 1 to 1 make the float cover exactly the area's second row, the one below the
        // header.
        floatInfo.setRow_offset(1);
        floatInfo.setRowEnd_offset(1);
        area.getFloatInfos().add(floatInfo);

        // A3 is loaded and the cache is rebuilt before A3 joins the entry's scope, so A3 is a
        // known member. It has no cube value, so the float yields rows for A1 and A2 only.
        HostData.loadJsonText("{\"epm_accountmembertree\":[{\"id\":203,\"number\":\"A3\",\"name\":\"Total\",\"model\":1}]}");
        ModelCacheContext.getOrCreate(1L, true);
        entry.addOneMember(new DefaultDimMember(null, "A3", "A3", RangeEnum.ONLY.getIndex()));
        FixReportProcess plugin = open(model);
        MultiAreaManager areaManager = plugin.getSpreadManager().getMultiAreaManager().get(0);
        // Each float member comes out as its own one-member list, in scope order.
        assertEquals("[[A1], [A2]]", String.valueOf(areaManager.getRowpartitionDimMems()));
        // each member's label stands on its values' row, in the sheet too
        assertEquals("Sales", areaManager.getData().getDataSheet().getECellNotAdd(0, 0).getValue());
        assertEquals("Costs", areaManager.getData().getDataSheet().getECellNotAdd(1, 0).getValue());
        // [3,1] is the label cell of the second float row, so the float rows sit on sheet rows 2
        // and 3, right below the header on row 1.
        assertTrue(String.join("\n", FormView.takeLog()).contains("updateCellValue2[[[3,1]=Costs]]"));
        ISheetValues values = new ISheetValues(plugin);
        // In a float area the data sheet's column 0 holds the member label, so the values move to
        // column 1.
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(String.valueOf(values.at(0, 1)))));
        assertEquals(0, new BigDecimal("30").compareTo(new BigDecimal(String.valueOf(values.at(1, 1)))));

        // A3 typed over A2's member, a value beside it and saved: the value is A3's, A2 keeps its own
        post(plugin, 3, 1, "A3");
        // The value goes into the cell beside the label now holding A3, so after saving the cube
        // has A3=25 and A2 still has its 30.
        post(plugin, 3, 2, new BigDecimal("25"));
        plugin.saveReportData();
        String cube = OlapConnection.dumpCells("M1");
        assertTrue(cube.contains("Account=A3, BudgetPeriod=M01, Entity=E1, Metric=Money, Version=V1 : fmoney=25")
                && cube.contains("Account=A2, BudgetPeriod=M01, Entity=E1, Metric=Money, Version=V1 : fmoney=30"), cube);
        // a member that does not exist is refused
        assertTrue(assertThrows(KDBizException.class, () -> post(plugin, 2, 1, "A9")).getMessage().contains("A9"));
        // opened again: a third float row, below the template's, with its value
        ISheet reopened = open(model).getSpreadManager().getMultiAreaManager().get(0).getData().getDataSheet();
        // On reopening, A3 has a value, so the float yields three members and the third row,
        // data-sheet row 2, shows A3's name and 25.
        assertEquals("Total", reopened.getECellNotAdd(2, 0).getValue());
        assertEquals(0, new BigDecimal("25").compareTo(new BigDecimal(String.valueOf(reopened.getECellNotAdd(2, 1).getValue()))));

        // the member F7 of a float row offers the entry's scope alone (not A4), its member chosen
        HostData.loadJsonText("{\"epm_accountmembertree\":[{\"id\":204,\"number\":\"A4\",\"name\":\"Fees\",\"model\":1}]}");
        ModelCacheContext.getOrCreate(1L, true);
        // Cell (3,1) is the second float row's label. The F7 range is ids 201 to 203, the entry's
        // scope without the newly loaded 204, and 202 (A2), the member of that row, is
        // preselected.
        open(model).spreadF7Click(3, 1);
        FormView.flush();
        String f7Json = (String) FormView.current().getFormShowParameter().getCustomParam("Member_F7_Param");
        assertTrue(f7Json.contains("\"selectRangeIds\":[201,202,203]") && f7Json.contains("\"selectIds\":[202]"), f7Json);
    }

    /**
     * Nulls the manager before each read, so the value comes from the manager rebuilt from the
     * page cache and not from the plug-in's in-memory copy; this shows what an edit left in the
     * cache.
     */
    private static final class ISheetValues {
        private final FixReportProcess plugin;

        ISheetValues(FixReportProcess plugin) {
            this.plugin = plugin;
        }

        Object at(int row, int col) {
            plugin.setEbSpreadManager(null);
            return plugin.getSpreadManager().getMultiAreaManager().get(0).getData().getDataSheet().getECellNotAdd(row, col).getValue();
        }
    }

    /** A context-menu item or callback of the spread client: the plug-in method it names, with its parameters. */
    private static void invoke(FixReportProcess plugin, String json) {
        // The JSON is wrapped as invokeParams, the shape the client sends to name a plug-in
        // method, for example {"invokemethod":"clearSelectArea"}.
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        data.setValues(com.alibaba.fastjson.JSON.parseObject("{\"invokeParams\":" + json + "}"));
        Spread spread = new Spread();
        spread.setPostDataInfo(data);
        plugin.getView().getService(ISpreadAction.class).invokePluginMethod(new SpreadEvent(spread, data));
    }

    /**
     * Job 11: clearing a selection (from the cell menu) blanks the cells the spread reports as
     * free and keeps the locked one.
     */
    @Test
    public void clearingSkipsLockedCells() {
        // The selection (2,2) to (3,2) covers A1 and A2 under M01.
        FixReportProcess plugin = open(template("A1", "A2"));
        FormView.takeLog();
        plugin.setSpreadSelector(new SpreadSelector(2, 2, 3, 2));

        // Clearing does not blank cells at once; it first asks the client for the locked cells,
        // and the blanking follows the getLockedCells callback.
        invoke(plugin, "{\"invokemethod\":\"clearSelectArea\"}");
        assertTrue(String.join("\n", FormView.takeLog()).contains("report.getLockedCells"));

        // The callback reports (3,2) as locked, so only [2,2] is set to null.
        invoke(plugin, "{\"invokemethod\":\"getLockedCells\",\"data\":[{\"r\":3,\"c\":2}]}");

        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("[2,2]=null") && !log.contains("[3,2]"), log);

        // with no locked cell the whole selection is cleared
        invoke(plugin, "{\"invokemethod\":\"getLockedCells\",\"data\":[]}");
        log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("[2,2]=null") && log.contains("[3,2]=null"), log);
    }

    /**
     * Job 16: the reports of a closed scheme are locked whole; those of an open scheme are not.
     */
    @Test
    public void closedSchemeLocksTheSheet() {
        // Scheme 1 has status '0' and scheme 2 status '1'; assignments 10 and 20 point to them.
        // Going by the asserts, status '0' is the one whose reports open locked.
        DB.execute(DBRoute.of("epm"), "insert into t_eb_rptscheme (fid, fstatus) values (1, '0'), (2, '1')");
        DB.execute(DBRoute.of("epm"), "insert into t_eb_schemeassign (fid, fschemeid) values (10, 1), (20, 2)");

        open(template("A1"), 20L);
        String open = String.join("\n", FormView.takeLog());
        assertTrue(!open.contains("locked=true"), open);

        open(template("A1"), 10L);
        String closed = String.join("\n", FormView.takeLog());
        // The locked range {r:1,c:1,rc:2,cc:2} starts at B2 and spans two rows and two columns,
        // the whole one-account area B2:C3.
        assertTrue(closed.contains("{r:1,c:1,rc:2,cc:2}] bkc=#E6E8EE frc=#000000 fm=null locked=true"), closed);
    }

    /**
     * Job 16 as the report import locks a fixed sheet (BgmReportImportDataPlugin): the periods of
     * a rolling version before its start period, the cells an open decomposition still holds,
     * and the cells of a calculated metric.
     */
    @Test
    public void importLocksRolledDecomposedAndCalculatedCells() {
        // The roll config starts version 401 (V1) at period 303 (FY2026.M02), so the FY2026.M01
        // column lies before the start. Decompose task 5 (status 1) still holds A2/FY2026.M02,
        // while task 6 (status 2) holding A1/FY2026.M02 does not lock.
        HostData.loadJsonText("{\"epm_bperiodmembertree\":[{\"id\":302,\"number\":\"FY2026.M01\",\"name\":\"Jan\",\"model\":1},"
                + "{\"id\":303,\"number\":\"FY2026.M02\",\"name\":\"Feb\",\"model\":1}],"
                + "\"eb_rollconfig\":[{\"id\":1,\"rollversion\":401,\"startdate\":303}],"
                + "\"eb_decompose_task\":[{\"id\":5,\"status\":1},{\"id\":6,\"status\":2}],"
                + "\"eb_decompose_log\":[{\"id\":51,\"task\":5,\"issueflag\":\"0\",\"srcdimensionjson\":\"{\\\"Account\\\":\\\"A2\\\",\\\"BudgetPeriod\\\":\\\"FY2026.M02\\\"}\"},"
                + "{\"id\":52,\"task\":6,\"issueflag\":\"0\",\"srcdimensionjson\":\"{\\\"Account\\\":\\\"A1\\\",\\\"BudgetPeriod\\\":\\\"FY2026.M02\\\"}\"}]}");
        ModelCacheContext.getOrCreate(1L, true);
        FixTemplateModel model = template("A1", "A2");
        MultiAreaSetting area = (MultiAreaSetting) model.getAreaRanges().get(0);
        // The area widens to B2:D4, two accounts by two periods, with FY2026.M01 on column 2 and
        // FY2026.M02 on column 3.
        area.setAreaRange("B2:D4");
        area.getAreaSheet().getECell(0, 1).setValue("FY2026.M01");
        area.getAreaSheet().getECell(0, 2).setValue("FY2026.M02");
        FixReportProcess plugin = open(model);

        // FY2026.M01 precedes the roll start, so its cells are locked for both accounts: rows 2
        // and 3 of column 2.
        assertEquals("[{r:2,c:2,rc:1,cc:1}, {r:3,c:2,rc:1,cc:1}]", locked(plugin, new FixRollCellLockController()));
        // Only A2 (row 3) under FY2026.M02 (column 3) is held by the open task.
        assertEquals("[{r:3,c:3,rc:1,cc:1}]", locked(plugin, new AdjustDecomposeCellLockController()));
        assertEquals("[]", locked(plugin, new FixMetricCellLockController()));
        // Money is reloaded with use "2"; before that no metric cell was locked.
        HostData.loadJsonText("{\"epm_metricmembertree\":[{\"id\":501,\"number\":\"Money\",\"name\":\"Money\",\"model\":1,\"datatype\":\"1\",\"use\":\"2\"}]}");
        ModelCacheContext.getOrCreate(1L, true);
        // The manager's model helper is dropped so that the controller looks up the reloaded Money
        // member instead of a copy kept on the manager.
        plugin.getSpreadManager().setModelCacheHelper(null);
        // Counting "r:" in the result gives four locked ranges, one per value cell of the 2 by 2
        // area.
        assertEquals(4, locked(plugin, new FixMetricCellLockController()).split("r:").length - 1);
    }

    /**
     * Runs one lock controller on a new context built from the plug-in's manager and template,
     * then flattens the ranges of every style it produced into one string such as
     * [{r:2,c:2,rc:1,cc:1}].
     */
    private static String locked(FixReportProcess plugin, ISpreadLockControl control) {
        FixSpreadLockContext context = new FixSpreadLockContext(plugin.getSpreadManager(), plugin.getTemplateModel());
        control.controlfix(context);
        return context.getAreasStyles().stream().flatMap(style -> style.getRange().stream()).collect(java.util.stream.Collectors.toList()).toString();
    }

    /**
     * Jobs 3 and 4: a page dimension offers its members; the report opens with the chosen one
     * and queries its values.
     */
    @Test
    public void pageMemberChoiceDrivesTheQuery() {
        FixTemplateModel model = template("A1");
        // Version moves from view point to page dimension, with members V1 and V2 given by id and
        // number.
        model.getViewpointmembentry().removeIf(entry -> "Version".equals(entry.getDimension().getNumber()));
        DefaultPageDimensionEntry versions = new DefaultPageDimensionEntry();
        DefaultDimension version = new DefaultDimension();
        version.setNumber("Version");
        versions.setDimension(version);
        versions.addOneMember(new DefaultDimMember(401L, "V1", "V1", 10));
        versions.addOneMember(new DefaultDimMember(402L, "V2", "V2", 10));
        model.addPagemembentry(versions);

        // With no default member the report opens on V1, so A1 reads 100.
        FixReportProcess first = open(model);
        assertEquals("V1", first.getSpreadManager().getPageViewDims().get("Version").getNumber());
        assertEquals("100", String.valueOf(new ISheetValues(first).at(0, 0)));

        // A default of 402 opens the report on V2, where A1 reads 500.
        FixReportProcess chosen = open(model, null, Collections.singletonMap("Version", 402L));
        assertEquals("V2", chosen.getSpreadManager().getPageViewDims().get("Version").getNumber());
        assertEquals("500", String.valueOf(new ISheetValues(chosen).at(0, 0)));
    }

    /**
     * Job 9: a cell's attachment form opens with the cell's members key and the stored record; a
     * cell outside the areas is refused with a tip.
     */
    @Test
    public void attachmentOfTheSelectedCell() {
        // Attachment 801 belongs to report 700, keyed on A1/M01/E1/Money/V1, which are exactly the
        // members of cell (2,2).
        HostData.loadJsonText("{\"eb_reportprocess\":[{\"id\":700,\"status\":\"A\"}],"
                + "\"eb_reportattachment\":[{\"id\":801,\"modelid\":1,\"type\":\"1\",\"reportprocess\":700,"
                + "\"memberskey\":\"{\\\"Account\\\":\\\"A1\\\",\\\"BudgetPeriod\\\":\\\"M01\\\",\\\"Entity\\\":\\\"E1\\\",\\\"Metric\\\":\\\"Money\\\",\\\"Version\\\":\\\"V1\\\"}\"}]}");
        FixReportProcess plugin = open(template("A1", "A2"));
        plugin.getView().getPageCache().put("current_report_id", "700");
        FormView.takeLog();

        plugin.setSpreadSelector(new SpreadSelector(0, 0, 0, 0));
        plugin.showAttchement(null);
        assertTrue(String.join("\n", FormView.takeLog()).contains("没有完整的维度组合"));

        // Cell (2,2) is A1 under M01; its members key matches the stored record, so the attachment
        // bill opens on id 801.
        plugin.setSpreadSelector(new SpreadSelector(2, 2, 2, 2));
        plugin.showAttchement(null);
        FormView.flush();
        FormShowParameter shown = FormView.find("eb_reportattachment").getFormShowParameter();
        assertEquals(801L, ((kd.bos.bill.BillShowParameter) shown).getPkId());
        String membersKey = plugin.getView().getPageCache().get("memberskey");
        assertTrue(membersKey.contains("\"Account\":\"A1\""));

        FormView.takeLog();
        // Returns 1 because exactly one cell matches the key. The tag's range C3 is the same cell
        // in A1 notation: row index 2 is row 3, and column index 2 is column C.
        assertEquals(1, plugin.refreCellTags(membersKey, "checked", true));
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("report.setCellTags[[{range=C3, show=true, type=1}]]") && log.contains("text=checked"), log);
    }

    /**
     * Job 21: two areas on one sheet; each cell belongs to its own area, which is queried with
     * its own members.
     */
    @Test
    public void twoAreasEachWithTheirOwnMembers() {
        FixTemplateModel model = template("A1");
        MultiAreaSetting second = new MultiAreaSetting();
        // B6:C7 covers sheet rows 5 and 6; its value cell (6,2) is A2 under M01 and holds 30.
        second.setAreaRange("B6:C7");
        second.setStartPosition("1:1");
        second.setRowdims(Collections.singletonList("Account"));
        second.setColdims(Collections.singletonList("BudgetPeriod"));
        second.getAreaSheet().getECell(0, 1).setValue("M01");
        second.getAreaSheet().getECell(1, 0).setValue("A2");
        model.getAreaRanges().add(second);

        FixReportProcess plugin = open(model);

        IEbSpreadManager manager = plugin.getSpreadManager();
        // Each area is identified by the address of its top-left cell.
        assertEquals("B2", manager.getAreaInfoByRowCol(2, 2).getMultiAreaManager().getAreaIndex());
        assertEquals("B6", manager.getAreaInfoByRowCol(6, 2).getMultiAreaManager().getAreaIndex());
        // Row 4 lies in the gap between B2:C3 (rows 1 and 2) and B6:C7, so no area owns it.
        assertNull(manager.getAreaInfoByRowCol(4, 2));
        assertEquals("30", String.valueOf(manager.getAreaInfoByRowCol(6, 2).getMultiAreaManager().getData().getDataSheet().getECellNotAdd(0, 0).getValue()));
        assertEquals("A2", plugin.getMemberMapByCell(6, 2).get("Account"));
    }

    /**
     * Job 8: saving writes the entered value to the cube and, on an approval page, an adjustment
     * note with the old and new value; a second edit of the cell adds to the same note.
     */
    @Test
    public void saveWritesTheCubeAndTheAdjustmentNote() {
        // Scheme 2 has status '1', the one that did not lock in the closed-scheme test; assignment
        // 20 opens the report on it.
        DB.execute(DBRoute.of("epm"), "insert into t_eb_rptscheme (fid, fstatus) values (2, '1')");
        DB.execute(DBRoute.of("epm"), "insert into t_eb_schemeassign (fid, fschemeid) values (20, 2)");
        FixReportProcess plugin = open(template("A1", "A2"), 20L);
        plugin.getView().getPageCache().put("current_report_id", "700");
        // Setting isApproveBill to "1" together with current_report_id 700 makes saving also write
        // an adjustment note that refers to report 700.
        plugin.getView().getPageCache().put("isApproveBill", "1");

        post(plugin, 2, 2, new BigDecimal("250"));
        plugin.saveReportData();
        assertTrue(OlapConnection.dumpCells("M1").contains("Account=A1, BudgetPeriod=M01, Entity=E1, Metric=Money, Version=V1 : fmoney=250"),
                OlapConnection.dumpCells("M1"));
        String notes = HostData.dump("eb_approvelnote");
        // The note carries the report id, the new 250 and the previous cube value 100.
        assertTrue(notes.contains("\"rptentity\":700") && notes.contains("\"modifyvalue\":250") && notes.contains("\"oldvalue\":100"), notes);

        post(plugin, 2, 2, new BigDecimal("260"));
        plugin.saveReportData();
        notes = HostData.dump("eb_approvelnote");
        // After the second save the dump holds two modifyvalue entries.
        assertEquals(2, notes.split("modifyvalue").length - 1, notes);
    }

    /**
     * Job 13: a report's operation is written to the operation log with the page's entity; the
     * debug shortcuts are registered on the spread.
     */
    @Test
    public void operationLogAndShortcuts() {
        FixReportProcess plugin = open(template("A1"));
        // The shortcut keys are sent to the client while the report opens, before any action.
        assertTrue(String.join("\n", FormView.takeLog()).contains("report.setShortcutKey"));

        plugin.writeLog("save", "saved report FIX01");
        // The log row names the operation, its text and the page's form id.
        String log = HostData.dump("bos_applog");
        assertTrue(log.contains("\"opName\":\"save\"") && log.contains("saved report FIX01") && log.contains("eb_reportqueryprocess"), log);
    }

    /**
     * Job 10: the computation panel opens for a cell with all its members; a cell outside the
     * areas gets a tip.
     */
    @Test
    public void computationPanelOfTheSelectedCell() {
        FixReportProcess plugin = open(template("A1"));
        FormView.takeLog();

        // Header cell (0,0) has no full member combination, so only a tip is shown.
        plugin.setSpreadSelector(new SpreadSelector(0, 0, 0, 0));
        plugin.viewComputeProcess(null);
        assertTrue(String.join("\n", FormView.takeLog()).contains("请先选择完整的维度成员"));

        // Cell (2,2) is A1 under M01; the rule page opens and the rule panel is made visible.
        plugin.setSpreadSelector(new SpreadSelector(2, 2, 2, 2));
        plugin.viewComputeProcess(null);
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("eb_bizruleshowforreport") && log.contains("visible true [showbizrulepanel]"), log);
    }

    /**
     * Job 14: the pages a report opens for its cells. Nothing in the project calls these helpers
     * (their menu items are not in this code), so a report plug-in of the test calls them: the
     * adjustment and record pages open modal, one page per parent, and close back with
     * "refreshCell"; the details page floats; the menus stay only for budget-management models;
     * a data-integration column is not a normal one; the leaves under a period are keyed by year
     * and month.
     */
    @Test
    public void pagesOpenedFromTheReport() {
        // Collects the action id of every child page whose close reaches the Report subclass.
        List<String> callbacks = new java.util.ArrayList<>();
        // A local subclass lets run() call the inherited helpers on a live plug-in and record the
        // close callbacks.
        class Report extends FixReportProcess {
            @Override
            public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent e) {
                callbacks.add(e.getActionId());
            }

            void run() {
                // Called once with each flag; the asserts below expect the adjustment trial page
                // and the adjustment record page, each with an id suffixed by this page's id.
                visitNewPage(new FormShowParameter(), false, this);
                visitNewPage(new FormShowParameter(), true, this);
                visitDataDetailsPage(new FormShowParameter());
                kd.epm.eb.common.cache.impl.Model model = kd.epm.eb.common.cache.impl.Model.of(kd.bos.servicehelper.QueryServiceHelper.queryOne("epm_model", "id,number,name,reporttype", null));
                // Model M1, stored with reporttype "1", keeps the menus (true); M2 with reporttype
                // "2" returns false.
                assertTrue(hideOrShowMenuForNotBgm(model));
                HostData.loadJsonText("{\"epm_model\":[{\"id\":2,\"number\":\"M2\",\"name\":\"M2\",\"reporttype\":\"2\"}]}");
                assertTrue(!hideOrShowMenuForNotBgm(kd.epm.eb.common.cache.impl.Model.of(kd.bos.servicehelper.QueryServiceHelper.queryOne("epm_model", "id,number,name,reporttype", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", 2L)}))));
                List<String> dims = Arrays.asList("ChangeType");
                // A ChangeType member DataIntegration on the row makes the check return false,
                // while Occupation returns true.
                assertTrue(!checkRowAndCol(dims, List.of(List.of(new CellDimMember("DataIntegration"))), dims, List.of()));
                assertTrue(checkRowAndCol(dims, List.of(List.of(new CellDimMember("Occupation"))), dims, List.of()));
                kd.epm.eb.common.cache.impl.Member year = member(300L, "FY2020", false);
                year.addChild(member(301L, "FY2020.M1", true));
                year.addChild(member(310L, "FY2020.M10", true));
                year.addChild(member(312L, "FY2020.M12", true));
                year.addChild(member(399L, "Q1", true));
                // The TreeMap sorts the Double keys. A key is the year plus month/100, so
                // FY2020.M1 gives 2020.01, M10 gives 2020.1 (2020.10 as a double) and M12 gives
                // 2020.12. Q1 is a leaf but gets no key.
                Map<Double, Long> leaves = new java.util.TreeMap<>();
                loadAllLeafMember(leaves, List.of(year));
                assertEquals("{2020.01=301, 2020.1=310, 2020.12=312}", leaves.toString());
            }
        }
        // Model 1 is reloaded with reporttype "1", the value for which the menu check returned
        // true.
        HostData.loadJsonText("{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\",\"reporttype\":\"1\"}]}");
        Report plugin = open(new Report(), template("A1"), null, null);
        FormView.takeLog();
        plugin.run();
        FormView.flush();
        String parent = plugin.getView().getPageId();
        // Both adjustment pages open modal and the details page floats, each with an id that ends
        // in the parent page id.
        assertEquals(kd.bos.form.ShowType.Modal, FormView.find("eb_adjust_trial_" + parent).getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(kd.bos.form.ShowType.Modal, FormView.find("eb_adjust_record_" + parent).getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(kd.bos.form.ShowType.Floating, FormView.find("eb_datadetails_" + parent).getFormShowParameter().getOpenStyle().getShowType());
        // Opening the pages left the model id "1" in the page cache and hid the data_update item,
        // as the log asserts below show.
        assertEquals("1", plugin.getView().getPageCache().get("model"));
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("dataDetailsItem") && log.contains("visible false [data_update]"), log);
        // Only the trial page is closed, so exactly one callback, refreshCell, reaches the Report.
        FormView.find("eb_adjust_trial_" + parent).requestClose();
        FormView.flush();
        assertEquals(List.of("refreshCell"), callbacks);
    }

    /**
     * Builds a cache Member from id, number and leaf flag; the caller links children with addChild
     * to form the period tree.
     */
    private static kd.epm.eb.common.cache.impl.Member member(Long id, String number, boolean leaf) {
        kd.epm.eb.common.cache.impl.Member member = new kd.epm.eb.common.cache.impl.Member();
        member.setId(id);
        member.setNumber(number);
        member.setLeaf(leaf);
        return member;
    }
}
