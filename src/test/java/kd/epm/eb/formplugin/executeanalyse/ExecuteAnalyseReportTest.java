package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.login.actions.SerializationUtils;
import kd.bos.runner.HostRunner;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.formplugin.bgadjust.OverallBudgetAdjustTest;

import org.junit.jupiter.api.Test;

/**
 * Execution analysis (ExecuteAnalyseReportPlugin, eb_execanalysereport) on a scheme with Entity in
 * the rows and the months in the columns: the panel opens with default members; a search gives a row an entity
 * with its budget, execution and balance over the cumulative range; a panel left empty is refused;
 * a selected row drills through to its execution records; the entity picker lists the members under a node and returns those clicked; a row expands into
 * its children and the path goes back to the whole; the total's range takes its end from the period picker, and the start's
 * picker then offers no later period.
 */
public class ExecuteAnalyseReportTest {

    private static final String MODEL = OverallBudgetAdjustTest.MODEL
            .replace("\"number\": \"Project\", \"name\": \"Projects\"", "\"number\": \"Channel\", \"name\": \"Channel\", \"fieldmapped\": \"dim1\"")
            .replace("\"number\": \"Project\"", "\"number\": \"Channel\"").replace("\"reporttype\": \"4\"", "\"reporttype\": \"4\", \"startfy\": \"28\", \"presetyear\": 1")
            .replace("\"number\": \"FY2024Q1\", \"parent\": 130", "\"number\": \"FY2024.01\", \"parent\": 135")
            .replace("\"number\": \"FY2024Q2\", \"parent\": 130", "\"number\": \"FY2024.02\", \"parent\": 135")
            .replace("\"epm_bperiodmembertree\": [", "\"epm_bperiodmembertree\": [{\"id\": 135, \"number\": \"FY2024\", \"parent\": 130, \"model\": 9001, \"isleaf\": false},");

    /** East (101) and West (104) under the group GRP (105), the Entity tree's only non-leaf in the scheme's range. */
    private static final String GROUP = "data {\"epm_entitymembertree\": [{\"id\": 105, \"number\": \"GRP\", \"name\": \"Group\", \"parent\": 100, \"model\": 9001,"
            + " \"dseq\": 3, \"isleaf\": false}, {\"id\": 101, \"number\": \"E1\", \"name\": \"East\", \"parent\": 105, \"model\": 9001,"
            + " \"dseq\": 1}, {\"id\": 104, \"number\": \"E2\", \"name\": \"West\", \"parent\": 105, \"model\": 9001, \"dseq\": 2}]}";

    private static final String CELLS = "cubedata M1 {\"dims\": [\"Entity\",\"Account\",\"BudgetPeriod\",\"DataType\",\"ChangeType\",\"Version\",\"Currency\","
            + "\"Metric\",\"AuditTrail\",\"Channel\"], \"cells\": [[\"E1\",\"A1\",\"FY2024.01\",\"Budget\",\"CurrentPeriod\",\"V1\",\"CNY\",\"Money\",\"ATNone\",\"P1\",1000],"
            + "[\"E1\",\"A1\",\"FY2024.01\",\"Actual\",\"Execute\",\"ACTUAL\",\"CNY\",\"Money\",\"EntityInput\",\"P1\",300]]}";

    private static String scheme() {
        List<Dimension> page = new ArrayList<>();
        long id = 11;
        for (String number : Arrays.asList("Account", "DataType", "ChangeType", "Version", "Currency", "Metric", "AuditTrail", "Channel")) {
            id += "DataType".equals(number) ? 2 : "Channel".equals(number) ? 2 : 1;
            page.add(new Dimension(id, number, number));
        }
        List<Dimension> rows = new ArrayList<>(Arrays.asList(new Dimension(11L, "Entity", "Entity")));
        List<Dimension> cols = new ArrayList<>(Arrays.asList(new Dimension(13L, "BudgetPeriod", "BudgetPeriod")));
        for (List<Dimension> dimensions : Arrays.asList(rows, cols, page)) {
            dimensions.forEach(d -> d.setMemberModel(SysDimensionEnum.getMemberTreemodelByNumberIgnoreCase(d.getNumber())));
        }
        page.get(7).setFieldMapped("dim1");
        return SerializationUtils.serializeToBase64(new SchemeDimension(rows, cols, page, null));
    }

    /** The analysis on the scheme, opened after the extra data, then the steps. */
    private static String run(String data, String... steps) {
        List<String> all = new ArrayList<>(Arrays.asList("data " + MODEL, data, CELLS, "user 1",
                "data {\"eb_execschemeentity\": [{\"id\": 7100, \"number\": \"S01\", \"model\": 9001, \"memberjson\": \"" + scheme() + "\"}],"
                        + " \"eb_execcolentity\": [{\"id\": 7201, \"exescheme\": 0, \"number\": \"budget\", \"name\": \"budget\", \"isshow\": true, \"coltype\": \"0\", \"order\": 1},"
                        + " {\"id\": 7202, \"exescheme\": 0, \"number\": \"execute\", \"name\": \"execute\", \"isshow\": true, \"coltype\": \"0\", \"order\": 2},"
                        + " {\"id\": 7203, \"exescheme\": 0, \"number\": \"balance\", \"name\": \"balance\", \"isshow\": true, \"coltype\": \"0\", \"order\": 3}]}",
                "open eb_execanalysereport {\"schemeId\": 7100, \"model\": 9001, \"dataset\": 60}", "set panel_budgetperiod [131,132]",
                "set panel_channel [212]"));
        all.addAll(Arrays.asList(steps));
        return HostRunner.run(Path.of("."), all.toArray(new String[0]));
    }

    @Test
    public void searchGivesEachEntityItsBudgetExecutionAndBalance() {
        String out = run(GROUP, "set panel_entity []", "search reportfilterap",
                "set panel_entity [101,104]", "search reportfilterap", "select entryentity1 0", "item toolbarap btn_queryanalyse",
                "view eb_execanalysereport", "f7 panel_entity", "tree lefttree 105", "select billlistap 104", "click btn_sure");
        assertTrue(out.contains("tip: 维度[Entity]不能为空或含有根成员或成员无权，请重新选择"), out);
        assertTrue(out.contains("entryentity_amountrange_budget[0] = 1000") && out.contains("entryentity_amountrange_execute[0] = 300")
                && out.contains("entryentity_amountrange_balance[0] = 700") && out.contains("entryentity_entity_text[0] = East"), out);
        assertTrue(out.contains("show form eb_relexecuterecord") && out.contains("e_budget=1000, e_execute=300, e_balance=700"), out);
        // the member picker (MemberTreeF7, MemberListF7, MemberSelectedF7) opens on the field's members and lists the group clicked with its members (East, West, Group), and returns the one picked
        assertTrue(out.contains("rightselect: add items 101 104") && out.contains("billlistap: 3 row(s)\n      {id=101, number=E1")
                && out.contains("return data [104]"), out);
    }

    @Test
    public void expandingARowListsItsChildrenAndThePathGoesBack() {
        String out = run(GROUP,
                "set panel_entity [105]", "search reportfilterap", "cell entryentity1 entryentity_entity_text 0", "click all_0_path",
                "item toolbarap btn_loadmore");
        assertTrue(out.contains("entryentity_entity_text[0] = -Group") && out.contains("entryentity_entity_text[1] =   East")
                && out.contains("entryentity_amountrange_budget[1] = 1000"), out);
        assertTrue(out.contains("items=[{type=LabelAp, key=all_0_path, name=全部}]") && out.contains("entryentity_entity_text[0] = +Group")
                && out.contains("tip: 已加载所有成员数据。"), out);
    }

    @Test
    public void theRangeEndPickedLimitsTheStartsPicker() {
        String out = run("# no extra data", "set panel_entity [101,104]", "search reportfilterap", "f7 range_after", "tree lefttree 135",
                "select billlistap 131", "click btn_sure", "f7 range_pre", "tree lefttree 135", "select billlistap 132");
        assertTrue(out.contains("range_after = 131") && out.contains("\"range_after\":[131]}"), out);
        // the start's picker (range_pre) lists the periods of the end's year up to the end: Feb (132) is refused
        assertTrue(out.contains("billlistap: 1 row(s)\n      {id=131, number=FY2024.01") && out.contains("refused: billlistap shows no row 132"), out);
    }
}
