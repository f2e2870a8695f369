// Stand-in for the host platform's API: the integration cloud's data copy service (another application). It cannot
// reach another system: it checks that the start scheme exists in the store ("isc_data_copy_trigger" by number) and
// records the run with its variables as a row of "isc_data_copy_execution".
package kd.bos.servicehelper.app.isc.iscb;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ISCDataCopyService {
    public Map<String, Object> syncExecute(String triggerNumber, Map<String, Object> variables) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject[] triggers = ORM.create().load("isc_data_copy_trigger", new QFilter[] {new QFilter("number", "=", triggerNumber)}, null, 1);
        if (triggers.length == 0) {
            result.put("success", false);
            result.put("msg", "no start scheme " + triggerNumber);
            return result;
        }
        DynamicObject run = ORM.create().newDynamicObject("isc_data_copy_execution");
        run.set("trigger", triggers[0].getPkValue());
        run.set("variables", JSON.toJSONString(variables));
        ORM.create().save(new DynamicObject[] {run});
        result.put("success", true);
        result.put("data", run.getPkValue());
        return result;
    }
}
