package kd.epm.eb.formplugin.rulemanage.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/** The Metric range of a new rule's row picked in the member picker: Qty (a number) replaces Money; Memo (text) is refused by its data type. */
class RuleRangeJsActionTest {

    @Test
    void picksANumberMetricAndRefusesAText() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        runner.step("user 1");
        runner.step("data {\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"epm_dimension\":[{\"id\":12,\"number\":\"Account\",\"name\":\"Account\",\"membermodel\":\"epm_accountmembertree\",\"model\":1,\"dseq\":1},"
                + "{\"id\":14,\"number\":\"Metric\",\"name\":\"Metric\",\"membermodel\":\"epm_metricmembertree\",\"model\":1,\"dseq\":2}],"
                + "\"epm_accountmembertree\":[{\"id\":120,\"number\":\"Account\",\"name\":\"Account\",\"model\":1},"
                + "{\"id\":121,\"number\":\"A1\",\"name\":\"Cash\",\"parent\":120,\"dataset\":60,\"model\":1}],"
                + "\"epm_metricmembertree\":[{\"id\":140,\"number\":\"Metric\",\"name\":\"Metric\",\"model\":1,\"dimension\":14},"
                + "{\"id\":141,\"number\":\"Money\",\"name\":\"Money\",\"parent\":140,\"model\":1,\"datatype\":\"1\",\"dimension\":14,\"isleaf\":true},"
                + "{\"id\":142,\"number\":\"Qty\",\"name\":\"Quantity\",\"parent\":140,\"model\":1,\"datatype\":\"2\",\"dimension\":14,\"isleaf\":true},"
                + "{\"id\":143,\"number\":\"Memo\",\"name\":\"Memo\",\"parent\":140,\"model\":1,\"datatype\":\"4\",\"dimension\":14,\"isleaf\":true}],"
                + "\"eb_businessmodel\":[{\"id\":70,\"number\":\"B1\",\"model\":1}],"
                + "\"eb_dataset\":[{\"id\":60,\"number\":\"D1\",\"model\":1,\"businessmodel\":70,\"entryentity\":[{\"datasetdim\":12},{\"datasetdim\":14}]}]}");
        runner.step("open eb_rulemanage3 {\"MODELID\": 1, \"bizModelId\": 70}");
        String opened = runner.takeOutput();
        JSONObject model = JSON.parseObject(opened.substring(opened.lastIndexOf("examineformultext: data ") + 24).split("\n")[0])
                .getJSONObject("endToFrontObject");
        JSONObject row = model.getJSONArray("ruleManageRowPojoList").getJSONObject(0);
        JSONObject args = new JSONObject();
        args.put("ruleManageRowPojo", row);
        args.put("ruleRangePojo", row.getJSONArray("ruleRangePojoList").stream().map(JSONObject.class::cast)
                .filter(range -> "Metric".equals(range.getString("numberString"))).findFirst().get());
        args.put("modelPojo", model);
        for (String member : new String[] {"142", "143"}) {
            for (String step : new String[] {"custom examineformultext showRangeDimMembForm " + JSON.toJSONString(args, SerializerFeature.DisableCircularReferenceDetect), "tree lefttree 140",
                    "select billlistap " + member, "click btn_sure", "view eb_rulemanage3"}) {
                runner.step(step);
            }
        }
        String out = runner.takeOutput();
        String qty = out.substring(out.indexOf("> click btn_sure"), out.indexOf("> view"));
        assertTrue(qty.contains("\"numberString\":\"Metric\",\"ruleRangMemberPojoList\":[{\"idString\":\"142\",\"nameString\":\"Quantity\",\"numberString\":\"Qty\""), qty);
        String memo = out.substring(out.lastIndexOf("> click btn_sure"));
        assertTrue(memo.contains("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。") && !memo.contains("examineformultext: data"), memo);
    }
}
