/*
 * Calls showTplReport directly on an approval-bill view built in process and checks the
 * preparation page it opens. The seed reuses the report-preparation test's data and adds bill 50,
 * which names org 101, template 900 and report process 1001. The log must show the page in the
 * bill's container carrying that org and process, the org tree for scheme 700, and process 1001
 * loaded.
 */
package kd.epm.eb.formplugin.approveBill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.HostData;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPluginTest;

/**
 * The reports of an approval bill of reports: the preparation page opens in the bill's container
 * with the bill's org and the report processes of its templates under that org.
 */
public class ApproveBillShowRptBGMTest {

    @Test
    public void billOpensThePreparationPageOnItsOrgsReports() {
        HostData.reset();
        FormView.reset();
        // User 7 is the user the reused data is prepared for.
        RequestContext.get().setUserId("7");
        // OrderedField keeps the shared seed's key order while bill 50 is added as one more
        // entity.
        JSONObject data = JSONObject.parseObject(ReportPreparationListPluginTest.DATA, Feature.OrderedField);
        data.put("eb_approvebill", JSONObject.parseArray("[{\"id\":50,\"billno\":\"AB-1\",\"billstatus\":\"B\",\"modelid\":1,\"eborgid\":101,"
                + "\"dim_version\":401,\"dim_datatype\":501,\"dim_period\":301,\"source_id\":700,\"rptProcessType\":1,"
                + "\"entryentity\":[{\"id\":51,\"tempid\":900,\"rptprocessid\":1001}]}]"));
        HostData.loadJsonText(data.toJSONString());
        Map<String, Object> params = new HashMap<>();
        params.put("formId", "eb_approvebill");
        FormView bill = FormView.show(FormShowParameter.createFormShowParameter(params), null);
        // The view is shown without loading a bill, so the bill id and the model id are put on it
        // by hand before the call.
        bill.getModel().getDataEntity().set("id", 50L);
        bill.getPageCache().put("modelid", "1");
        // Clears the log from showing the bill view, so only the call's output is read.
        FormView.takeLog();
        new ApproveBillShowRptBGM().showTplReport(bill, null, "Audit", "B");
        // Flushing makes the pending show-form appear in the log before it is read.
        FormView.flush();
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("show form bgm_rptpreparation '审核任务' InContainer") && log.contains("BILL_ORGID=101, BILL_PROCESSID=[1001]")
                && log.contains("orgtree: nodes 100 Entity [700#101 Org 1]") && log.contains("process[0] = eb_reportprocess{id=1001,"), log);
    }
}
