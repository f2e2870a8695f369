package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;

/**
 * The shared cache of the budgeting app (in this process), and the models whose control is in force at
 * a date.
 */
public class CacheServiceHelper {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private CacheServiceHelper() {
    }

    public static void put(String key, String value) {
        CACHE.put(key, value);
    }

    /** The value under a key (text, or JSON read as the class); null for none. */
    public static <T> T get(String key, Class<T> clazz) {
        Object value = CACHE.get(key);
        if (value == null || clazz.isInstance(value)) {
            return clazz.cast(value);
        }
        return JSON.parseObject(value.toString(), clazz);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }

    /**
     * The models whose budget control is in force at a date: one for each control version
     * (eb_controlversion) whose start date (if any) is not after and end date (if any) not before
     * the date, with the control version, its business model and its budget version set.
     */
    public static Collection<BizModel> queryCacheByScenVer(Date date) {
        List<BizModel> models = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_controlversion", "id,model,bussmodel,version,startdate,enddate", null)) {
            Date start = row.getDate("startdate");
            Date end = row.getDate("enddate");
            if ((start != null && start.after(date)) || (end != null && end.before(date))) {
                continue;
            }
            BizModel model = ModelUtils.getBizModel(IDUtils.toLong(row.get("model")));
            if (model == null) {
                continue;
            }
            model.setControlManagerId(row.getLong("id"));
            model.setControlBusModelId(IDUtils.toLong(row.get("bussmodel")));
            Long versionId = IDUtils.toLong(row.get("version"));
            if (versionId != 0L) {
                model.setStartVersion(QueryServiceHelper.queryOne("epm_versionmembertree", "id,number,name",
                        new QFilter[] {new QFilter("id", "=", versionId)}));
            }
            models.add(model);
        }
        return models;
    }
}
