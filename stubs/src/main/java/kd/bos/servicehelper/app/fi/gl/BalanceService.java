// Stand-in for the host platform's API: the general ledger's balance service (another application), answering from
// the store entity "gl_balance" (rows: org, period, account, debitfor, creditfor, ass_id).
package kd.bos.servicehelper.app.fi.gl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BalanceService {
    /** The balances of the orgs ({@code orgIds}) in the period ({@code periodId}) of the JSON query, as a JSON list. */
    public String getBalance(String queryParam) {
        JSONObject param = JSON.parseObject(queryParam);
        QFilter filter = new QFilter("period", "=", param.getLong("periodId"));
        if (param.getJSONArray("orgIds") != null) {
            filter.and("org", "in", param.getJSONArray("orgIds"));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject b : ORM.create().query("gl_balance", "org, period, account, debitfor, creditfor, ass_id",
                new QFilter[] {filter}, "id", -1)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String key : new String[] {"org", "period", "account", "debitfor", "creditfor", "ass_id"}) {
                row.put(key, b.get(key));
            }
            rows.add(row);
        }
        return JSON.toJSONString(rows, SerializerFeature.WriteMapNullValue);
    }
}
