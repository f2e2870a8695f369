// Stand-in for the host platform's API: the application log, kept as rows of the store entity "bos_applog".
package kd.bos.servicehelper.log;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.ORM;

public class LogServiceHelper {
    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo logInfo) {
        DynamicObject row = ORM.create().newDynamicObject("bos_applog");
        for (Map.Entry<String, Object> e : ((JSONObject) JSON.toJSON(logInfo)).entrySet()) {
            if (!"id".equals(e.getKey())) {
                row.set(e.getKey(), e.getValue());
            }
        }
        ORM.create().save(new DynamicObject[] {row});
    }
}
