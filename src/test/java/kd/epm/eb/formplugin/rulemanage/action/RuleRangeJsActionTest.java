/*
 * Drives the eb_rulemanage3 rule editor through HostRunner on one seeded model with Account,
 * Metric and Entity dimensions, a dataset using all three, and Metric members of data types "1",
 * "2" and "4". The first test reads the editor's model from the examineformultext output, sends
 * showRangeDimMembForm for the first row's Metric range and picks a member, once Qty and once
 * Memo. The second test steps through account search hits, then sends showMembRange for the
 * formula A1 = A2 and works the member-range grid. Each test resets host data and checks slices of
 * the runner output cut at echoed commands such as "> click btn_sure".
 */
package kd.epm.eb.formplugin.rulemanage.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/**
 * The Metric range of a new rule's row picked in the member picker: Qty (a number) replaces Money; Memo (text) is refused by its data type.
 * The account search steps through its hits; a formula member clicked fills the member-range grid, a row per dimension, and a row's member
 * picked in its dimension's picker fills that row.
 */
class RuleRangeJsActionTest {

    /**
     * dseq orders Account, Metric, Entity; accounts A1 and A2 carry dataset 60, whose entries list
     * dimensions 12, 14 and 13. The Metric leaves differ only in datatype, which decides whether
     * the picker accepts them.
     */
    private static final String DATA = "data {\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
            + "\"epm_dimension\":[{\"id\":12,\"number\":\"Account\",\"name\":\"Account\",\"membermodel\":\"epm_accountmembertree\",\"model\":1,\"dseq\":1},"
            + "{\"id\":14,\"number\":\"Metric\",\"name\":\"Metric\",\"membermodel\":\"epm_metricmembertree\",\"model\":1,\"dseq\":2},"
            + "{\"id\":13,\"number\":\"Entity\",\"name\":\"Entity\",\"membermodel\":\"epm_entitymembertree\",\"model\":1,\"dseq\":3}],"
            + "\"epm_accountmembertree\":[{\"id\":120,\"number\":\"Account\",\"name\":\"Account\",\"model\":1},"
            + "{\"id\":121,\"number\":\"A1\",\"name\":\"Cash\",\"parent\":120,\"dataset\":60,\"model\":1},"
            + "{\"id\":122,\"number\":\"A2\",\"name\":\"Bank\",\"parent\":120,\"dataset\":60,\"model\":1}],"
            + "\"epm_metricmembertree\":[{\"id\":140,\"number\":\"Metric\",\"name\":\"Metric\",\"model\":1,\"dimension\":14,\"isleaf\":false},"
            + "{\"id\":141,\"number\":\"Money\",\"name\":\"Money\",\"parent\":140,\"model\":1,\"datatype\":\"1\",\"dimension\":14,\"isleaf\":true},"
            + "{\"id\":142,\"number\":\"Qty\",\"name\":\"Quantity\",\"parent\":140,\"model\":1,\"datatype\":\"2\",\"dimension\":14,\"isleaf\":true},"
            + "{\"id\":143,\"number\":\"Memo\",\"name\":\"Memo\",\"parent\":140,\"model\":1,\"datatype\":\"4\",\"dimension\":14,\"isleaf\":true}],"
            + "\"epm_entitymembertree\":[{\"id\":130,\"number\":\"Entity\",\"name\":\"Entity\",\"model\":1,\"dimension\":13,\"isleaf\":false},"
            + "{\"id\":131,\"number\":\"E1\",\"name\":\"East\",\"parent\":130,\"model\":1,\"dimension\":13,\"isleaf\":true},"
            + "{\"id\":132,\"number\":\"E2\",\"name\":\"West\",\"parent\":130,\"model\":1,\"dimension\":13,\"isleaf\":true}],"
            + "\"eb_businessmodel\":[{\"id\":70,\"number\":\"B1\",\"model\":1}],"
            + "\"eb_dataset\":[{\"id\":60,\"number\":\"D1\",\"model\":1,\"businessmodel\":70,\"entryentity\":[{\"datasetdim\":12},{\"datasetdim\":14},{\"datasetdim\":13}]}]}";

    @Test
    void picksANumberMetricAndRefusesAText() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        runner.step("user 1");
        runner.step(DATA);
        runner.step("open eb_rulemanage3 {\"MODELID\": 1, \"bizModelId\": 70}");
        String opened = runner.takeOutput();
        // The editor prints its model after "examineformultext: data ", a prefix of 24 characters,
        // so the JSON starts right after it and runs to the end of that line; lastIndexOf takes
        // the latest print.
        JSONObject model = JSON.parseObject(opened.substring(opened.lastIndexOf("examineformultext: data ") + 24).split("\n")[0])
                .getJSONObject("endToFrontObject");
        JSONObject row = model.getJSONArray("ruleManageRowPojoList").getJSONObject(0);
        JSONObject args = new JSONObject();
        args.put("ruleManageRowPojo", row);
        // The range argument is the row's range whose numberString is Metric; get() throws if the
        // row has none.
        args.put("ruleRangePojo", row.getJSONArray("ruleRangePojoList").stream().map(JSONObject.class::cast)
                .filter(range -> "Metric".equals(range.getString("numberString"))).findFirst().get());
        args.put("modelPojo", model);
        // The same five steps run for Qty (142) and then Memo (143). args holds the row both
        // directly and inside the model, so circular-reference detection is turned off to keep
        // fastjson from writing "$ref" markers in place of the repeated row.
        for (String member : new String[] {"142", "143"}) {
            for (String step : new String[] {"custom examineformultext showRangeDimMembForm " + JSON.toJSONString(args, SerializerFeature.DisableCircularReferenceDetect), "tree lefttree 140",
                    "select billlistap " + member, "click btn_sure", "view eb_rulemanage3"}) {
                runner.step(step);
            }
        }
        String out = runner.takeOutput();
        // indexOf finds the first round's click and view, so this slice holds only the Qty result,
        // which must replace the range member with Qty.
        String qty = out.substring(out.indexOf("> click btn_sure"), out.indexOf("> view"));
        assertTrue(qty.contains("\"numberString\":\"Metric\",\"ruleRangMemberPojoList\":[{\"idString\":\"142\",\"nameString\":\"Quantity\",\"numberString\":\"Qty\""), qty);
        // lastIndexOf takes the Memo round, which must show the data-type refusal and must not
        // print the model again.
        String memo = out.substring(out.lastIndexOf("> click btn_sure"));
        assertTrue(memo.contains("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。") && !memo.contains("examineformultext: data"), memo);
    }

    @Test
    void searchesAccountsAndPicksARowsRangeMember() {
        HostData.reset();
        String formula = "{\"typeString\":\"member\",\"mainMemberIdString\":\"122\",\"numberString\":\"A2\",\"uuidString\":\"u2\"}";
        // Row 1's formula is A1 = A2, and the clicked formula member is the A2 entry (uuid u2)
        // that the grid is built from.
        String out = HostRunner.run(Paths.get("."), "user 1", DATA, "open eb_rulemanage3 {\"MODELID\": 1, \"bizModelId\": 70}",
                "search searchap a", "click searchnext", "click searchbefore", "search searchap zz",
                "custom examineformultext showMembRange {\"modelPojo\":{\"ruleManageRowPojoList\":[{\"idString\":\"1\",\"ruleRangePojoList\":[],\"formulaPojoList\":["
                        + "{\"typeString\":\"member\",\"mainMemberIdString\":\"121\",\"numberString\":\"A1\",\"uuidString\":\"u1\"},{\"typeString\":\"text\",\"valueString\":\"=\"},"
                        + formula + "]}]},\"ruleManageRowPojo\":{\"idString\":\"1\"},\"formulaPojo\":" + formula + "}",
                "select dimmembentity 3", "click dimmember", "select billlistap 131", "click btn_sure");
        String search = out.substring(out.indexOf("> search searchap a"), out.indexOf("> custom"));
        // Searching "a" focuses 121, next moves to 122, before returns to 121; searching "zz"
        // finds nothing and shows a tip.
        assertTrue(search.matches("(?s).*focus 121\n> click searchnext.*focus 122\n> click searchbefore.*focus 121\n> search searchap zz.*tip: 没有找到相关成员。.*"), search);
        String grid = out.substring(out.indexOf("> custom"), out.indexOf("> select dimmembentity"));
        // Grid row 0 shows the clicked member Bank(A2), and rows 2 and 3 hold the Metric and
        // Entity dimensions.
        assertTrue(grid.contains("dimmember[0] = Bank(A2)") && grid.contains("dimensionnum[2] = Metric") && grid.contains("dimensionnum[3] = Entity"), grid);
        // Selecting grid row 3 and clicking dimmember opens the Entity picker listing E1 and E2;
        // picking 131 fills that row with East(E1) and its number E1.
        String picked = out.substring(out.indexOf("> click dimmember"));
        assertTrue(picked.contains("{id=131, number=E1, name=East") && picked.contains("{id=132, number=E2, name=West")
                && picked.contains("dimmember[3] = East(E1)") && picked.contains("dimmembernum[3] = E1"), picked);
    }
}
