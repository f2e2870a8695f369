/*
 * Loads the control schemes that apply to one business entity under a budget model at the data's
 * business time. It first reads the model's dimension-matching rule ids with plain SQL. It then
 * selects those rules' bill entries that belong to the control business model, match the entity
 * number and are valid at the business time. Each row becomes a BgControlScheme, and the schemes
 * are returned by ascending priority.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * 预算控制方案方法类
 */
public class BgControlSchemeUtils {

    private static final Log log = LogFactory.getLog(BgControlSchemeUtils.class);

    /**
     * Never returns null. The result is empty when the data is null, the model has no matching
     * rule, or no entry is valid.
     */
    public static Collection<BgControlScheme> query(BgControlData controlData, String entityNumber) {
        List<BgControlScheme> controlSchemes = new ArrayList<>(10);
        if (controlData == null) {
            return controlSchemes;
        }
        // A LinkedHashSet drops repeated ids and keeps their row order for the IN list.
        Set<Long> schemaIds = Sets.newLinkedHashSet();
        // 直接使用sql查询，获取维度匹配方案ID
        String sql = "select fid from t_eb_dimmaterule where fmodelid = ?";
        try (DataSet ds = DB.queryDataSet("queryControlSchema", BgBaseConstant.epm, sql, new Object[] {controlData.getBizModel().getId()})){
            if (ds != null) {
                for (Row row : ds) {
                    schemaIds.add(row.getLong("fid"));
                }
            }
        }
        if (schemaIds == null || schemaIds.size() == 0) {
            return controlSchemes;
        }
        // A model without a control business model is matched as business model id 0.
        Long controlBusModelId = controlData.getBizModel().getControlBusModelId();
        if (controlBusModelId == null) {
            controlBusModelId = 0L;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
            "select t.fdetailid, t.fbillid, t.fnumber, t.fbussmodelid,"
                + "t.fentryfieldid, t.faccountfieldid, t.fyearfieldid, "
                + "t.fcurrencyfieldid, t.fchangetypefield, t.fmetricfield, "
                + "t.fuserdefined1fieldid, t.fuserdefined2fieldid, t.fuserdefined3fieldid, "
                + "t.fuserdefined4fieldid, t.fuserdefined5fieldid, t.fuserdefined6fieldid, "
                + "t.fentryfieldextid, t.faccountfieldextid, t.fcurrencyfieldextid, "
                + "t.fchangetypefieldextid, t.fuserdefined1fieldextid, t.fuserdefined2fieldextid, "
                + "t.fuserdefined3fieldextid, t.fuserdefined4fieldextid, t.fuserdefined5fieldextid, "
                + "t.fuserdefined6fieldextid, t.fentrydimsionmapid, t.faccountdimsionmapid, "
                + "t.fcurrencydimsionmapid, t.fchangetypedimsionmapid, t.fuserdefined1dimsionmapid, "
                + "t.fuserdefined2dimsionmapid, t.fuserdefined3dimsionmapid, t.fuserdefined4dimsionmapid, "
                + "t.fuserdefined5dimsionmapid, t.fuserdefined6dimsionmapid, "
                + "t.fuserdefineddimid1, t.fuserdefineddimid2, t.fuserdefineddimid3, "
                + "t.fuserdefineddimid4, t.fuserdefineddimid5, t.fuserdefineddimid6, "
                + "t.fqfilter, t.fpriority "
                + "from t_eb_dimmaterulebill t "
                + "left join t_eb_structofbill b on t.fbillid = b.fid "
                + "left join t_eb_dimmateruleapp c on c.fentryid = t.fentryid ",
            new Object[0]
        );
        sqlBuilder.append("where ", new Object[0]);
        // 此处使用限定where且使用in的方式
        sqlBuilder.appendIn("c.fid", schemaIds.toArray());
        sqlBuilder.append(" and t.fbussmodelid = ?", new Object[] {controlBusModelId});
        sqlBuilder.append(" and b.fnumber = ?", new Object[] {entityNumber});
        // Both time bounds are inclusive, and a null invalid time means no end. A row with a null
        // effective time fails the SQL comparison and is left out.
        sqlBuilder.append(" and t.feffectivetime <= ?", new Object[] {controlData.getBizTime()});
        sqlBuilder.append(" and (t.finvalidtime is null or t.finvalidtime >= ?)", new Object[] {controlData.getBizTime()});
        List<Map<String,Object>> schemas = null;
        try (DataSet ds = DB.queryDataSet("queryControlSchemaEntry", BgBaseConstant.epm, sqlBuilder)) {
            schemas = CommonServiceHelper.transDataSet(ds);
        }
        BgControlScheme controlScheme = null;
        if (schemas != null) {
            for (Map<String, Object> schema : schemas) {
                // The model id is added to each row map before the map is passed to the
                // BgControlScheme constructor.
                schema.put("fmodelid", controlData.getBizModel().getId());
                log.info("budget-control-log : " + JSONUtils.toString(schema));
                controlScheme = new BgControlScheme(entityNumber, controlData.getBizModel(), schema,
                    controlData.getStats());
                controlSchemes.add(controlScheme);
            }
            // List.sort is stable, so schemes with equal priority keep the row order of the query.
            if (controlSchemes.size() > 1) {
                // 按优先级升序排序
                controlSchemes.sort(Comparator.comparingInt(BgControlScheme::getPriority));
            }
        } else {
            log.info("budget-control-log : schemas is null.");
        }
        return controlSchemes;
    }
}
