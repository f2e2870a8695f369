/*
 * Stores, reads, deletes and posts budget-control detail records, branching throughout on whether
 * the BizModel is an EB model or a budget model. EB records go to t_eb_bgcontrolrecord as
 * DynamicObjects; budget-model records are batch-inserted into a per-model table named by
 * BgControlUtils. After a save, the table name is passed to BgControlUtils.createCRRecord, and
 * query(Set) later reads it back from t_eb_bgcontrolindex by business id. Reading runs query →
 * getSql → row mapping with id-only members → queryMember, which replaces them with fully loaded
 * members. batchSaveOlap adds record amounts into the cube, and checkIdempotent uses stored
 * operations and change types to decide whether a repeated control call can pass at once.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.model.OlapData;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

public class BgControlRecordUtils {

    private static final Log log = LogFactory.getLog(BgControlRecordUtils.class);

    /**
     * Dimension number to column name in the EB record table; it is also used for reading when
     * getCommFields receives an EB model.
     */
    private static final Map<String, String> EB_RECORD_FIELDS = new HashMap<String, String>();

    /**
     * Dimension number to column name in budget-model record tables. It has no Year, Period,
     * Scenario or Process entries, and it names the audit-trail and data-type columns fatid and
     * fdtid where the EB map uses faudittrailid and fdatatypeid.
     */
    private static final Map<String, String> BgMd_RECORD_FIELDS = new HashMap<String, String>();

    /**
     * Returns the live static map, not a copy, so a put by any caller changes the mapping for all
     * later reads and writes.
     */
    public static Map<String, String> getRecordFields(){
        return EB_RECORD_FIELDS;
    }

    public static Map<String, String> getBgMdRecordFields() {
        return BgMd_RECORD_FIELDS;
    }

    /**
     * Picks the column map by BizModel.isEBByModel; query uses it to find the column for each
     * non-user-defined dimension.
     */
    public static Map<String, String> getCommFields(BizModel model) {
        if (model.isEBByModel()) {
            return getRecordFields();
        } else {
            return getBgMdRecordFields();
        }
    }

    /**
     * Same choice as the BizModel overload, but it is driven by Model.isModelByEB on the cached
     * model.
     */
    public static Map<String, String> getCommFields(Model model) {
        if (model.isModelByEB()) {
            return getRecordFields();
        } else {
            return getBgMdRecordFields();
        }
    }

    /**
     * Dimension number to the property name on the record entity. It is filled in the static block
     * below, which may call getRecordProps because this field is declared and initialized before
     * that block.
     */
    private static final Map<String, String> RECORD_PROPS = new HashMap<String, String>();

    static {

        //eb-fields
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.Entity.getNumber(), "forgunitid");
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.Account.getNumber(), "faccountid");
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.BudgetPeriod.getNumber(), "fbgperiodid");
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.Year.getNumber(), "fyearid");
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.Period.getNumber(), "fperiodid");
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.Currency.getNumber(), "fcurrencyid");
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.Scenario.getNumber(), "fscenarioid");
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.Version.getNumber(), "fversionid");
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.AuditTrail.getNumber(), "faudittrailid");
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.InternalCompany.getNumber(), "ficid");
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.ChangeType.getNumber(), "fctid");
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.DataType.getNumber(), "fdatatypeid");
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.Process.getNumber(), "fprocessid");
        BgControlRecordUtils.getRecordFields().put(SysDimensionEnum.Metric.getNumber(), "fmetricid");


        //bgMd-fields
        BgControlRecordUtils.getBgMdRecordFields().put(SysDimensionEnum.Entity.getNumber(), "forgunitid");
        BgControlRecordUtils.getBgMdRecordFields().put(SysDimensionEnum.Account.getNumber(), "faccountid");
        BgControlRecordUtils.getBgMdRecordFields().put(SysDimensionEnum.BudgetPeriod.getNumber(), "fbgperiodid");
        BgControlRecordUtils.getBgMdRecordFields().put(SysDimensionEnum.Currency.getNumber(), "fcurrencyid");
        BgControlRecordUtils.getBgMdRecordFields().put(SysDimensionEnum.Version.getNumber(), "fversionid");
        BgControlRecordUtils.getBgMdRecordFields().put(SysDimensionEnum.AuditTrail.getNumber(), "fatid");
        BgControlRecordUtils.getBgMdRecordFields().put(SysDimensionEnum.ChangeType.getNumber(), "fctid");
        BgControlRecordUtils.getBgMdRecordFields().put(SysDimensionEnum.DataType.getNumber(), "fdtid");
        BgControlRecordUtils.getBgMdRecordFields().put(SysDimensionEnum.InternalCompany.getNumber(), "ficid");
        BgControlRecordUtils.getBgMdRecordFields().put(SysDimensionEnum.Metric.getNumber(), "fmetricid");


        //fields-props
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.Entity.getNumber(), "orgunit");
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.Account.getNumber(), "account");
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.BudgetPeriod.getNumber(), "bgperiod");
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.Year.getNumber(), "year");
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.Period.getNumber(), "period");
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.Scenario.getNumber(), "scenario");
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.Version.getNumber(), "version");
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.Currency.getNumber(), "currency");
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.AuditTrail.getNumber(), "audittrail");
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.InternalCompany.getNumber(), "ic");
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.ChangeType.getNumber(), "changetype");
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.DataType.getNumber(), "datatype");
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.Process.getNumber(), "process");
        BgControlRecordUtils.getRecordProps().put(SysDimensionEnum.Metric.getNumber(), "metric");
    }

    /**
     * Returns the live static map of dimension numbers to property names.
     */
    public static Map<String, String> getRecordProps(){
        return RECORD_PROPS;
    }

    /**
     * Returns without deleting anything when the entity number or biz id is null. Otherwise it
     * removes the biz id's rows from each listed record table, or from the default table when none
     * are given, and then removes the matching index row.
     */
    public static void delete(String entityNumber, String bizId, Set<String> crTables) {
        if (entityNumber == null || bizId == null) {
            return;
        }

        // A null or empty set falls back to t_eb_bgcontrolrecord, the same default that query and
        // hasRecord use.
        if (crTables != null && !crTables.isEmpty()) {
            for (String crTable : crTables) {
                DB.execute(BgBaseConstant.epm, "delete from " + crTable + " where fbizid = ?", bizId);
            }
        } else {
            DB.execute(BgBaseConstant.epm, "delete from t_eb_bgcontrolrecord where fbizid = ?", bizId);
        }

        // The index row is matched on entity number as well as biz id, so rows of other entities
        // that share the biz id stay in place.
        DB.execute(BgBaseConstant.epm, "delete from t_eb_bgcontrolindex where fentityNumber = ? and fbizid = ?", entityNumber, bizId);
    }

    /**
     * Builds "select … from <table>" without a where clause; query appends the fbizid filter. EB
     * models get a fixed column list, and budget models get a fixed list plus one column for each
     * user-defined or InternalCompany dimension, which is the same set of columns saveBgMd
     * inserts.
     */
    public static StringBuilder getSql(BizModel model) {
        StringBuilder sql = new StringBuilder();
        if (model.isEBByModel()) {
            //旧版
            sql.append( "select fid, fmodelid, fbizid, frefbizid, fentitynumber, fbiznumber, foperation, freqorgunitid, forgunitid, freqaccountid, faccountid, fbgperiodid, fyearid, fperiodid, foccperiodid, fcurrencyid, fscenarioid, fversionid, faudittrailid, ficid, fctid, fdatatypeid, fprocessid, fmetricid, fuserdefinedid1, fuserdefinedid2, fuserdefinedid3, fuserdefinedid4, fuserdefinedid5, fuserdefinedid6, fuserdefinedid7, fuserdefinedid8, fuserdefinedid9, fuserdefinedid10, famount,fentryid,fcreatetime" );
        } else {
            //预算模型新版
            checkExistEntryByRecord(model.getBgControlRecordTable());
            // The trailing comma lets the loop append "col," entries, and famount closes the list
            // without a dangling comma.
            sql.append( "select fid, fmodelid, fbizid, frefbizid, fentitynumber, fbiznumber, foperation, freqorgunitid, forgunitid, freqaccountid, faccountid, fbgperiodid, foccperiodid, fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid, fentryid,fcreatorid,fcreatetime," );
            // For a budget model with two user-defined dimensions and InternalCompany, three
            // columns are appended here, each followed by a comma, before famount.
            for (Dimension dimension : model.getDimensions()) {
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    sql.append(BgControlUtils.getUserDefinedIdField(dimension)).append(',');
                } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                    sql.append(getBgMdRecordFields().get(dimension.getNumber())).append(',');
                }
            }

            sql.append("famount");
        }
        // The column checks run before the SQL is executed, so a table created before foccperiodid
        // or fentryid existed gets those columns added first instead of failing on the select.
        sql.append(" from ").append(model.getBgControlRecordTable());

        //检查这个表里有没有foccperiodid字段,没有就自动加上
        checkExistOccPeriodByRecord(model.getBgControlRecordTable());

        // The builder is returned so the caller can append the where clause.
        return sql;
    }

    /**
     * Resolves the record table from the index, builds a BizModel for each model id found in that
     * table, and then delegates to query(bizIds, models). An empty or null input returns an empty
     * list without touching the database.
     */
    public static List<BgControlRecord> query(Set<String> bizIds) {
        List<BgControlRecord> records = new ArrayList<BgControlRecord>();
        if (bizIds == null || bizIds.isEmpty()) {
            return records;
        }

        String crTable = null;

        SqlBuilder sql = new SqlBuilder();
        // The lookup reads only ftable for the given biz ids; every matching index row must name
        // the same table.
        sql.append("select ftable from ").append("t_eb_bgcontrolindex").append(" where ");
        sql.appendIn("fbizid", bizIds.toArray(new Object[bizIds.size()]));

        DataSet ds = DB.queryDataSet("queryIndex", BgBaseConstant.epm, sql);
        try {
            for (Row row : ds) {
                // The first row fixes the table, and any row naming a different table aborts with
                // a business exception after the ids are logged, because a single query can read
                // only one table.
                if (crTable == null) {
                    crTable = row.getString("ftable");
                } else if (!crTable.equals(row.getString("ftable"))) {
                    log.warn("budget-control-log : error-table:" + JSONUtils.toString(bizIds));
                    throw new KDBizException(ResManager.loadKDString("预算控制数据存在多张数据表，请检查","BgControlRecordUtils_0","epm-eb-business"));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // With no index rows, or a blank table name, records are read from the default EB table.
        if (StringUtils.isEmpty(crTable)) {
            //默认值
            crTable = "t_eb_bgcontrolrecord";
        }

        // Uses a LinkedHashMap so later per-model queries run in the order the group-by returned
        // the model ids.
        Map<Long, BizModel> models = Maps.newLinkedHashMap();
        sql = new SqlBuilder();
        sql.append("select fmodelid from ").append(crTable).append(" where ");
        sql.appendIn("fbizid", bizIds.toArray(new Object[bizIds.size()]));
        sql.append(" group by fmodelid");

        ds = DB.queryDataSet("queryModelId", BgBaseConstant.epm, sql);
        try {
            BizModel model = null;
            for (Row row : ds) {
                // computeIfAbsent builds the BizModel only the first time each model id appears.
                model = models.computeIfAbsent(row.getLong("fmodelid"), f -> new BizModel(ModelUtils.getModel(row.getLong("fmodelid"))));
                // For budget models in a per-model table, the business-model id is taken from the
                // table name: "t_eb_cr123" yields 123. This id is what saveBgMd and saveRolap
                // later pass on as the control business model.
                if (model != null && !model.isEBByModel() && crTable.startsWith("t_eb_cr")) {
                    model.setControlBusModelId(Long.valueOf(crTable.replaceFirst("t_eb_cr", "")));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // All models found feed one combined read; the returned list holds the records of every
        // model.
        return query(bizIds, models);
    }

    /**
     * Single-id form of the two-argument query; a null id returns an empty list.
     */
    public static List<BgControlRecord> query(String bizId, Map<Long, BizModel> models) {
        List<BgControlRecord> records = new LinkedList<BgControlRecord>();
        if (bizId == null) {
            return records;
        }

        Set<String> bizIds = new HashSet<String>();
        bizIds.add(bizId);

        return query(bizIds, models);
    }

    /**
     * 按业务模型区分
     */
    public static List<BgControlRecord> query(String bizId, Map<Long, BizModel> models, Long busModelId) {
        // Besides querying, this overload replaces every value in the caller's map with a fresh
        // BizModel. Budget models also get busModelId, so getSql reads that business model's
        // table. Putting to existing keys while iterating keySet is not a structural change, so
        // the loop does not fail.
        List<BgControlRecord> records = new LinkedList<BgControlRecord>();
        if (bizId == null) {
            return records;
        }

        Set<String> bizIds = new HashSet<String>();
        bizIds.add(bizId);
        for (Long id : models.keySet()) {
            BizModel model = new BizModel(ModelUtils.getModel(id));
            if (!model.isEBByModel()) {
                model.setControlBusModelId(busModelId);
            }
            models.put(id, model);
        }

        return query(bizIds, models);
    }

    /**
     * Reads records by fbizid only, without matching frefbizid.
     */
    public static List<BgControlRecord> query(Set<String> bizIds, Map<Long, BizModel> models) {
        return query(bizIds, models, false);
    }

    /**
     * For each model, ensures its dimensions are loaded, runs one select, and maps rows into
     * records whose members carry only ids. queryMember then loads the full members for all models
     * at once. A null model in the map is built from ModelUtils and written back into the caller's
     * map.
     */
    public static List<BgControlRecord> query(Set<String> bizIds, Map<Long, BizModel> models, boolean hasRefBill) {
        List<BgControlRecord> records = new LinkedList<BgControlRecord>();
        if (bizIds == null || bizIds.isEmpty()) {
            return records;
        }

        Long modelId = null;
        BizModel model = null;
        Map<String, String> fields = null;
        for (Map.Entry<Long, BizModel> entry : models.entrySet()) {
            modelId = entry.getKey();
            model = entry.getValue();
            if (model == null) {
                model = new BizModel(ModelUtils.getModel(modelId));
                entry.setValue(model);
            }
            // A model without dimensions gets its control dimensions queried and filtered here,
            // since both getSql and the row mapping iterate model.getDimensions().
            if (model.getDimensions() == null || model.getDimensions().isEmpty()) {
                BgControlUtils.queryControlDimension(model);
                List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(model, false);
                dimensions = model.filterControlDims(dimensions);
                model.setDimension(dimensions);
            }

            StringBuilder sql = BgControlRecordUtils.getSql(model);
            List<Object> sqlParams = new ArrayList<>(bizIds);
            // Binds one placeholder per biz id; with 3 ids the clause reads "in (?,?,?)" and
            // sqlParams holds those 3 values.
            sql.append(" where fbizid in (").append(SqlBatchUtils.getBatchParamsSql(bizIds.size())).append(")");
            // With hasRefBill, rows that point to the biz ids through frefbizid are also matched;
            // the same ids are bound again, so 3 ids give 6 parameters.
            if (hasRefBill) {
                sql.append(" or frefbizid in (").append(SqlBatchUtils.getBatchParamsSql(bizIds.size())).append(")");
                sqlParams.addAll(bizIds);
            }
            DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql.toString(), sqlParams
                    .toArray());
            try {
                if (ds != null) {
                    String field = null;
                    Row row = null;
                    BgControlRecord record = null;
                    Member member = null;
                    while (ds.hasNext()) {
                        row = ds.next();

                        record = new BgControlRecord();
                        record.setId(row.getLong("fid"));
                        record.setModelId(row.getLong("fmodelid"));
                        record.setEntityNumber(row.getString("fentitynumber"));
                        record.setBizId(row.getString("fbizid"));
                        record.setBizNumber(row.getString("fbiznumber"));
                        record.setOperation(row.getString("foperation"));
                        record.setAmount(row.getBigDecimal("famount"));
                        // for 编制模型获取
                        record.setBizModel(model);

                        record.setRefBizId(row.getString("frefbizid"));
                        // Occupation period, requesting org unit and requesting account start as
                        // id-only members; queryMember replaces them when their ids are non-zero
                        // and can be found.
                        record.setOccPeriod(new Member(row.getLong("foccperiodid")));
                        record.setReqOrgUnit(new Member(row.getLong("freqorgunitid")));
                        record.setReqAccount(new Member(row.getLong("freqaccountid")));

                        // The column for each dimension is the user-defined id field or the entry
                        // in the model's column map. This follows the same rule getSql used, so
                        // every field read here was selected.
                        fields = getCommFields(model);
                        for (Dimension dimension : model.getDimensions()) {
                            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                                field = BgControlUtils.getUserDefinedIdField(dimension);
                            } else {
                                field = fields.get(dimension.getNumber());
                            }
                            // The member holds only the id and its dimension at this stage; number
                            // and other attributes are filled by queryMember.
                            member = new Member(row.getLong(field));
                            member.setDimension(dimension);
                            record.setMember(member);
                        }
                        /* 增加分录信息 */
                        record.setEntryId(row.getLong("fentryid"));

                        records.add(record);
                    }
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }

        // Runs once over the records of all models, so members are loaded with one batch per model
        // rather than one per row.
        queryMember(records);

        return records;
    }

    /**
     * 获取预算单据数据的成员完整信息
     */
    private static void queryMember(List<BgControlRecord> bgRecords) {
        // An empty list needs no lookup.
        if (bgRecords == null || bgRecords.isEmpty()) {
            return;
        }

        // First pass: gathers, per model id and per dimension number, every member id the records
        // use, so that each model's members are loaded in one call.
        Map<Long, Map<String, Set<Long>>> bizModelIdsMap = new LinkedHashMap<Long, Map<String, Set<Long>>>();
        Map<String, Set<Long>> memberIdsMap = null;
        Set<Long> memberIds = null;
        BizModel bizModel = null;
        Long memberId = null;
        for (BgControlRecord record : bgRecords) {
            bizModel = record.getBizModel();

            // Records of the same model share one id map, which removes repeated member ids across
            // records.
            memberIdsMap = bizModelIdsMap.computeIfAbsent(bizModel.getId(), k -> Maps.newLinkedHashMap());

            for (Dimension dimension : bizModel.getDimensions()) {
                memberIds = memberIdsMap.get(dimension.getNumber());
                if (memberIds == null) {
                    memberIds = new HashSet<Long>();
                    memberIdsMap.put(dimension.getNumber(), memberIds);
                }
                // The record's own member id is added for every dimension. The requesting org unit
                // or account is added too when it is non-zero, so the later lookup can resolve it
                // from the same batch.
                memberIds.add(record.getMemberId(dimension.getNumber()));
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    memberId = record.getReqOrgUnitId();
                    if (memberId != null && memberId != 0) {
                        memberIds.add(memberId);
                    }
                } else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                    memberId = record.getReqAccountId();
                    if (memberId != null && memberId != 0) {
                        memberIds.add(memberId);
                    }
                }

                // 非封装比如账户之类，为了统一。只查询对应维度的id
                if (record.getOccPeriodId() != null && record.getOccPeriodId() != 0 && SysDimensionEnum.Period
                        .getNumber().equals(dimension.getNumber()) || SysDimensionEnum.BudgetPeriod.getNumber().equals(
                        dimension.getNumber())) {
                    memberIds.add(record.getOccPeriodId());
                }
            }
        }

        Map<Long, Map<String, Map<Object, DynamicObject>>> bizModelMap = new LinkedHashMap<Long, Map<String, Map<Object, DynamicObject>>>();
        Map<String, Map<Object, DynamicObject>> membersMap = null;
        Map<Object, DynamicObject> members = null;
        DynamicObject object = null;
        Member member = null;
        // Second pass: loads each model's members once, caches them in bizModelMap, and replaces
        // every record member with a fully loaded one.
        for (BgControlRecord record : bgRecords) {
            bizModel = record.getBizModel();
            memberIdsMap = bizModelIdsMap.get(bizModel.getId());
            membersMap = bizModelMap.get(bizModel.getId());
            // The cache is keyed by model id, so only the first record of each model triggers
            // MemberServiceHelper.queryByIds.
            if (membersMap == null) {
                membersMap = MemberServiceHelper.queryByIds(bizModel.getDimensionMap(), memberIdsMap);
                bizModelMap.put(bizModel.getId(), membersMap);
            }
            for (Dimension dimension : bizModel.getDimensions()) {
                members = membersMap.get(dimension.getNumber());
                // A dimension with no loaded members, or a record member id not found among them,
                // stops the whole query with a business exception naming the dimension.
                if (members == null) {
                    throw new KDBizException(ResManager.loadResFormat("控制记录查询维度成员失败，(%1)维度的成员不能为空",
                            "BgControlRecordUtils_1", "epm-eb-business",
                            dimension.getNumber()));
                }
                object = members.get(record.getMemberId(dimension.getNumber()));
                if (object == null) {
                    throw new KDBizException(ResManager.loadResFormat("控制记录查询维度成员失败，(%1)维度的成员不能为空",
                            "BgControlRecordUtils_1", "epm-eb-business",
                            dimension.getNumber()));
                }
                member = Member.loadFromDynamicObject(object);
                member.setDimension(dimension);
                record.setMember(member);
                // The requesting org unit and account are optional: a zero id or an id that cannot
                // be found leaves the id-only member in place instead of failing.
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    memberId = record.getReqOrgUnitId();
                    if (memberId != null && memberId != 0) {
                        object = members.get(memberId);
                        if (object != null) {
                            member = Member.loadFromDynamicObject(object);
                            member.setDimension(dimension);
                            record.setReqOrgUnit(member);
                        }
                    }
                } else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                    memberId = record.getReqAccountId();
                    if (memberId != null && memberId != 0) {
                        object = members.get(memberId);
                        if (object != null) {
                            member = Member.loadFromDynamicObject(object);
                            member.setDimension(dimension);
                            record.setReqAccount(member);
                        }
                    }
                }
                if (record.getOccPeriodId() != null && record.getOccPeriodId() != 0 && SysDimensionEnum.Period
                        .getNumber().equals(dimension.getNumber()) || SysDimensionEnum.BudgetPeriod.getNumber().equals(
                        dimension.getNumber())) {
                    memberId = record.getOccPeriodId();
                    object = members.get(memberId);
                    if (object != null) {
                        member = Member.loadFromDynamicObject(object);
                        member.setDimension(dimension);
                        record.setOccPeriod(member);
                    }
                }
            }
        }
        return;
    }

    /**
     * Groups records by model id and posts each group to the cube, using the MOLAP save for EB
     * models and the ROLAP save otherwise. Records whose model id is not among the given models
     * are not posted, and models without records are skipped.
     */
    public static void batchSaveOlap(Collection<BizModel> models, Collection<BgControlRecord> records) {
        if (models == null || records == null || records.isEmpty()) {
            return;
        }
        Long modelId = null;
        // A record's model id becomes its batch key; records of one model keep their input order
        // within the batch.
        Map<Long, Collection<BgControlRecord>> batchMap = new HashMap<Long, Collection<BgControlRecord>>();
        Collection<BgControlRecord> batchs = null;
        for (BgControlRecord record : records) {
            modelId = record.getModelId();
            batchs = batchMap.get(modelId);
            if (batchs == null) {
                batchs = new ArrayList<BgControlRecord>();
                batchMap.put(modelId, batchs);
            }
            batchs.add(record);
        }

        // The save context, tagged with the BudgetControl audit event, is set before either save
        // path runs, so both saves see the same context.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BudgetControl));

        for (BizModel model : models) {
            batchs = batchMap.get(model.getId());
            if (batchs == null || batchs.isEmpty()) {
                continue;
            }

            if (model.isEBByModel()) {
                saveMolap(model, batchs);
            } else {
                saveRolap(model, batchs);
            }
        }
    }

    /**
     * Adds the amounts of records that share a member key, then writes each sum once through an
     * incremental Shrek save. Member numbers are ordered like the model cache's dimension numbers,
     * as saveDataByIncrement expects.
     */
    private static void saveMolap(BizModel model, Collection<BgControlRecord> records) {
        if (model == null || records == null || records.isEmpty()) {
            return;
        }

        String[] dimensionNums = null;
        String[] memberNums = null;
        // This order fixes which index of memberNums belongs to which dimension in the save call.
        dimensionNums = model.getModelCache().getDimensionNums();
        Map<String, Dimension> dimensionMap = model.getDimensionMap();

        String dataKey = null;
        Map<String, OlapData> olapDataMap = Maps.newHashMapWithExpectedSize(records.size());
        OlapData olapData = null;
        for (BgControlRecord record : records) {
            // The member key decides which records merge: two records with the same key and
            // amounts 100 and 50 give one OlapData holding 150.
            dataKey = record.getMemberKey();
            memberNums = new String[dimensionNums.length];
            for (int i = 0; i < dimensionNums.length; i++) {
                // A member without a number cannot be addressed in the cube, so the save stops
                // before anything is written.
                memberNums[i] = record.getMember(dimensionMap.get(dimensionNums[i])).getNumber();
                if (memberNums[i] == null) {
                    throw new KDBizException("member number is null. dimension number is " + dimensionNums[i]);
                }
            }
            // New keys start from BigDecimal.ZERO, so the first record's amount becomes the
            // initial sum.
            olapData = olapDataMap.get(dataKey);
            if (olapData == null) {
                olapData = new OlapData(dataKey, memberNums, BigDecimal.ZERO);
            }
            olapData.setValue(olapData.getValue().add(record.getAmount()));
            olapDataMap.put(dataKey, olapData);
        }
        if (!olapDataMap.isEmpty()) {
            LogStats stats = new LogStats("budget-shrek-log : ");
            stats.addInfo("begin-save-controlRecord.");
            // Tracks metadata keys already sent. Two different member keys that produce the same
            // calcMetaKey result are saved only for the first; the second is logged as an error
            // and skipped.
            Set<String> metaKeys = Sets.newHashSetWithExpectedSize(olapDataMap.size());
            try (IShrekSave save = ShrekOlapServiceHelper.saveDataByIncrement(model.getModelCache().getModelobj(),
                    dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
                // 相同元数据只保存一次，重复的记录错误日志
                for (OlapData _olapData : olapDataMap.values()) {
                    // Set.add returns false for a key already present, and that return value
                    // drives the choice between saving and logging.
                    if (metaKeys.add(_olapData.calcMetaKey())) {
                        save.add(_olapData.getMemberNums(), _olapData.getValue());
                    } else {
                        log.error("olap-data is save repetition." + _olapData.calcMetaKey());
                    }
                }
            } finally {
                stats.addInfo("end-save-controlRecord.");
                log.info(stats.toString());
            }
        }
    }

    /**
     * Adds amounts per member key into KDCell values and sends them in a single additive save
     * request. Member numbers follow the order of model.getDimensions(), matching the dimension
     * arrays set on the request.
     */
    private static void saveRolap(BizModel model, Collection<BgControlRecord> records) {
        if (model == null || records == null || records.isEmpty()) {
            return;
        }
        String dataKey = null;
        String[] memberNums = null;
        List<IKDCell> cells = new LinkedList<IKDCell>();
        Map<String, IKDCell> olapDataMap = new HashMap<String, IKDCell>();
        IKDCell cell = null;
        List<Dimension> dimensions = model.getDimensions();
        Dimension dimension = null;
        for (BgControlRecord record : records) {
            // Cells merge on the member key, as in saveMolap: two records with the same key and
            // amounts 20 and 30 become one cell of 50.
            dataKey = record.getMemberKey();
            memberNums = new String[dimensions.size()];
            for (int i = 0, in = dimensions.size(); i < in; i++) {
                dimension = dimensions.get(i);
                // A missing member number aborts the save with the dimension number in the
                // message.
                memberNums[i] = record.getMember(dimension).getNumber();
                if (memberNums[i] == null) {
                    throw new KDBizException("member number is null. dimension number is " + dimension.getNumber());
                }
            }
            // An existing cell is updated in place through its value, so the map needs no second
            // put.
            if (olapDataMap.containsKey(dataKey)) {
                cell = olapDataMap.get(dataKey);
                cell.getValue().setDecimal(cell.getValue().getDecimal().add(record.getAmount()));
            } else {
                olapDataMap.put(dataKey, KDCell.of(memberNums, record.getAmount()));
            }
        }
        cells.addAll(olapDataMap.values());
        if (!cells.isEmpty()) {
            // The request carries the model id and the control business model id set by query or
            // by the caller, which selects the business model the cells are written to.
            IKDOlapRequest request = KDOlapRequestUtils.of(model.getId(),model.getControlBusModelId(), null, cells);
            request.getOlapData().setUseDimension(model.getDimensionArrays());
            request.getOlapData().setDimensionMap(model.getDimensionMap(model.getModelCache()));
            // IGNORE_SAVE_TEXT, IGNORE_PERM_SAVE, IGNORE_DATA_LOCK and IGNORE_SAVE_TRANSACTION are
            // all set to the true string before saveByAdd runs.
            request.getProperties().setPropertyValue("IGNORE_SAVE_TEXT", KDValue.valueOf(BgConstant.TRUE_STR));
            request.getProperties().setPropertyValue("IGNORE_PERM_SAVE", KDValue.valueOf(BgConstant.TRUE_STR));
            request.getProperties().setPropertyValue("IGNORE_DATA_LOCK", KDValue.valueOf(BgConstant.TRUE_STR));
            request.getProperties().setPropertyValue("IGNORE_SAVE_TRANSACTION", KDValue.valueOf(BgConstant.TRUE_STR));
            IOlapServiceCaller caller = new OlapServiceCaller();
            caller.saveByAdd(request);
        }
    }

    public static void backOlap(Collection<BizModel> models, Collection<BgControlRecord> records) {
        if (models == null || records == null || records.isEmpty()) {
            return;
        }
    }

    /****
     * 批量保存预算控制明细记录
     */
    public static void save(Collection<BgControlRecord> bgControlRecords) {
        // Splits records by model type. EB records are saved as entity objects in one call, and
        // budget-model records are inserted per model through saveBgMd. A null or empty collection
        // returns without any database work.
        if (bgControlRecords == null || bgControlRecords.isEmpty()) {
            return;
        }

        // The branch depends on each record's BizModel, so every record must have its BizModel set
        // before it is saved.
        List<DynamicObject> ebs = Lists.newArrayListWithCapacity(bgControlRecords.size());
        Map<Long, List<BgControlRecord>> bgMdsMap = Maps.newHashMapWithExpectedSize(bgControlRecords.size());
        for (BgControlRecord record : bgControlRecords) {
            if (record.getBizModel().isEBByModel()) {
                ebs.add(record.getObject());
            } else {
                List<BgControlRecord> _records = bgMdsMap.computeIfAbsent(record.getBizModel().getId(), f -> new ArrayList<>());
                _records.add(record);
            }
        }

        // The column checks run before the save, so older EB tables receive fentryid and
        // foccperiodid before rows are written.
        if (!ebs.isEmpty()) {
            checkExistEntryByRecord("t_eb_bgcontrolrecord");
            checkExistOccPeriodByRecord("t_eb_bgcontrolrecord");
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrecord");
            SaveServiceHelper.save(rec.getDataEntityType(), ebs.toArray(new DynamicObject[ebs.size()]));
            // The record-table entry is created once, from the first object's entity number and
            // biz id, and points at the default EB table.
            DynamicObject record = ebs.get(0);
            BgControlUtils.createCRRecord(record.getString("entitynumber"), record.getString("bizid"),
                    "t_eb_bgcontrolrecord");
        }

        // Each model's records are passed to saveBgMd together, and that model's BizModel is taken
        // from the first record of the group.
        if (!bgMdsMap.isEmpty()) {
            for (List<BgControlRecord> bgMds : bgMdsMap.values()) {
                if (!bgMds.isEmpty()) {
                    saveBgMd(bgMds.get(0).getBizModel(), bgMds);
                }
            }
        }
    }

    /***
     * 保存预算模型数据明细
     */
    private static void saveBgMd(BizModel model, List<BgControlRecord> bgControlRecords) {
        // Batch-inserts one row per record into the model's record table and then passes the table
        // name to createCRRecord. Model, records or an empty list return without writing.
        if (model == null || bgControlRecords == null || bgControlRecords.isEmpty()) {
            return;
        }
        // The table name depends on both the model id and the control business model id, and the
        // dimensions read below are those of that business model.
        String controlTable = BgControlUtils.getBgControlRecordTable(model.getId(), model.getControlBusModelId());
        checkExistEntryByRecord(controlTable);
        checkExistOccPeriodByRecord(controlTable);

        //按业务模型获取维度
        List<kd.epm.eb.common.cache.impl.Dimension> dimensions = model.getModelCache().getDimensionListByBusModel(model.getControlBusModelId());
        // The 24 fixed columns listed below match the 24 fixed parameters added per record; each
        // extra dimension column raises the count, so two user-defined control dimensions give 26
        // placeholders.
        int fieldSize = 24;
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(controlTable).append(" (fid, fmodelid, fentitynumber, fbizid, fbiznumber, foperation, freqorgunitid, forgunitid, freqaccountid, faccountid, ");
        sql.append("fbgperiodid, fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid, famount, fcreatetime, fcreatorid, fruleid, frefbizid, fentryid, foccperiodid");
        // Only control dimensions that are user-defined or InternalCompany get their own column;
        // other dimensions use the fixed columns.
        if (model.getControlDims() != null) {
            for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
                if (model.getControlDims().contains(dimension.getId())) {
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        sql.append(", ").append(BgControlUtils.getUserDefinedIdField(dimension));
                        fieldSize++;
                    } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                        sql.append(", ").append(getBgMdRecordFields().get(dimension.getNumber()));
                        fieldSize++;
                    }
                }
            }
        }
        // Placeholder count and column count are both derived from fieldSize, so they always
        // agree.
        sql.append(") values (").append(SqlBatchUtils.getBatchParamsSql(fieldSize)).append(")");

        // All rows in one batch share the same timestamp and creator id.
        Timestamp time = new Timestamp(System.currentTimeMillis());
        Long userId = UserUtils.getUserId();
        List<Object[]> sqlParams = Lists.newArrayListWithCapacity(bgControlRecords.size());
        List<Object> sqlParam = null;
        // The order in which parameters are added must match the column order in the insert
        // statement exactly, since binding is by position.
        for (BgControlRecord record : bgControlRecords) {
            sqlParam = Lists.newArrayListWithExpectedSize(fieldSize);

            sqlParam.add(DBServiceHelper.genGlobalLongId());
            sqlParam.add(model.getId());
            sqlParam.add(record.getEntityNumber());
            sqlParam.add(record.getBizId());
            sqlParam.add(record.getBizNumber());
            sqlParam.add(record.getOperation());
            sqlParam.add(record.getReqOrgUnitId());
            sqlParam.add(record.getMember(SysDimensionEnum.Entity.getNumber()).getId());
            sqlParam.add(record.getReqAccountId());
            sqlParam.add(record.getMember(SysDimensionEnum.Account.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.BudgetPeriod.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.Currency.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.Version.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.AuditTrail.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.ChangeType.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.DataType.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.Metric.getNumber()).getId());
            sqlParam.add(record.getAmount());
            sqlParam.add(time);
            sqlParam.add(userId);
            // Null values are replaced before insert: a missing setting becomes 0, an empty ref
            // biz id becomes a single space, and a null occupation period becomes 0.
            sqlParam.add(record.getSetting() != null ? record.getSetting() : 0L);
            sqlParam.add(StringUtils.isNotEmpty(record.getRefBizId()) ? record.getRefBizId() : " ");
            /* 增加分录信息 */
            sqlParam.add(record.getEntryId());
            sqlParam.add(record.getOccPeriod() != null ? record.getOccPeriodId() : 0L);
            // Loops over the same dimension list with the same two tests as the column loop, so
            // the extra values line up with the extra columns.
            for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
                if (model.getControlDims() != null && model.getControlDims().contains(dimension.getId())) {
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension) || SysDimensionEnum.InternalCompany
                            .getNumber().equals(dimension.getNumber())) {
                        sqlParam.add(record.getMember(dimension.getNumber()).getId());
                    }
                }
            }
            sqlParams.add(sqlParam.toArray(new Object[sqlParam.size()]));
        }
        // All rows go to the database in one executeBatch call.
        if (!sqlParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, sql.toString(), sqlParams);

            // 新模型
            BgControlRecord record = bgControlRecords.get(0);
            // As in the EB path, the record-table entry is created once, using the first record's
            // entity number and biz id.
            BgControlUtils.createCRRecord(record.getEntityNumber(), record.getBizId(), controlTable);
        }
    }

    /****
     * 检测预算明细表是否存在分录ID，如果不存在生成
     */
    public static void checkExistEntryByRecord(String controlTable) {
        // Adds fentryid as a non-null bigint with default 0 when the table lacks it; existing rows
        // then read back as entry 0. A null table name does nothing.
        if (controlTable == null) {
            return;
        }
        // The column check runs on every call, before each read through getSql and before each
        // save.
        if (!SqlBatchUtils.hasColumn(controlTable, "fentryid")) {
            String sql = "alter table " + controlTable + " add (fentryid bigint default 0 not null)";
            DB.execute(BgBaseConstant.epm, sql);
        }
    }

    /**
     * Same check for foccperiodid, again defaulting to 0, which query turns into an id-0 member
     * that queryMember leaves unresolved.
     */
    public static void checkExistOccPeriodByRecord(String controlTable) {
        if (controlTable == null) {
            return;
        }
        if (!SqlBatchUtils.hasColumn(controlTable, "foccperiodid")) {
            String sql = "alter table " + controlTable + " add (foccperiodid bigint default 0 not null)";
            DB.execute(BgBaseConstant.epm, sql);
        }
    }

    /**
     * 保证幂等性
     *
     * @param parameter 控制参数
     * @return 是否需要继续。如果返回true，说明上一次已经成功，直接返回。
     */
    public static boolean checkIdempotent(IControlParameter parameter, LogStats stats) {
        // Returns true only when a previous call already covered this entity, biz id and
        // operation, and in that case sets the result to PASS. A null parameter or disabled check
        // returns false at once.
        if (parameter == null ||  !parameter.isCheckIdempotent()) {
            return false;
        }
        boolean re = false;
        // hasRecord throws if entity number, biz id or operation is null, so those must be set
        // whenever the check is enabled.
        RecordInfo record = hasRecord(parameter.getEntityNumber(), parameter.getBizId(), parameter.getOperation());
        if (record.isHasRecord()) {
            if (stats != null) {
                stats.addInfo("has Identical record.");
            }
            log.info("budget-control-log : " + parameter.getEntityNumber() + ":" + parameter.getBizId() + ":" + parameter.getOperation() + " has Identical record.");
            // Records without an Execute change type count as occupation. Repeating an operation
            // already recorded while the manager occupies passes at once. Occupying under a
            // different operation keeps going with return-budget set.
            if (record.isHasOccupation()) {
                if (parameter.getControlManager().isOccupation() && record.getOperations().contains(parameter.getOperation())) {
                    // 重复占用
                    if (stats != null) {
                        stats.addInfo("has repetition occupation operation - " + parameter.getOperation());
                    }
                    parameter.getResult().setResult(ControlResultEnum.PASS);
                    return true;
                } else if (parameter.getControlManager().isOccupation()) {
                    // 红冲
                    parameter.getControlManager().setReturnBudget(true);
                }
            } else {
                // 执行占用就过了。其他的不处理
                if (stats != null) {
                    stats.addInfo("has execute operation - " + parameter.getOperation());
                }
                // Once an Execute change type has been recorded, any repeated call passes and
                // returns true.
                parameter.getResult().setResult(ControlResultEnum.PASS);
                re = true;
            }
        }
        return re;
    }

    /**
     * Summary built by hasRecord: whether any record exists, whether the records count as
     * occupation (no Execute change type among them), and the distinct operations stored.
     */
    public static class RecordInfo {

        private boolean hasRecord;

        private boolean hasOccupation;

        public boolean isHasRecord() {
            return hasRecord;
        }

        public boolean isHasOccupation() {
            return hasOccupation;
        }

        /**
         * Created lazily so callers always get a set even if constructed with null.
         */
        private Set<String> operations = null;
        public Set<String> getOperations() {
            if (operations == null) {
                operations = new HashSet<String>();
            }
            return operations;
        }

        /**
         * Package-private constructor; only code in this package, such as hasRecord, creates
         * instances.
         */
        RecordInfo(boolean hasRecord, boolean hasOccupation, Set<String> operations) {
            this.hasRecord = hasRecord;
            this.hasOccupation = hasOccupation;
            this.operations = operations;
        }
    }

    /**
     * Scans every record table registered for the entity and biz id, gathering distinct operations
     * and change-type ids, and then classifies the records by change-type number. Any null
     * argument throws a business exception.
     */
    private static RecordInfo hasRecord(String entityNumber, String bizId, String operation) {
        if (entityNumber == null) {
            throw new KDBizException(ResourceUtils.errorBizEntityNumber());
        } else if (bizId == null) {
            throw new KDBizException(ResourceUtils.errorBizId());
        } else if (operation == null) {
            throw new KDBizException(ResourceUtils.errorOperation());
        }

        // A biz id with no registered table is looked up in the default EB table, as in query and
        // delete.
        Set<String> crTables = BgControlUtils.getCRTable(entityNumber, bizId);
        if (crTables.isEmpty()) {
            //默认
            crTables.add("t_eb_bgcontrolrecord");
        }

        String sql = null;

        Set<String> operations = Sets.newLinkedHashSet();
        Set<Long> changeTypes = new LinkedHashSet<Long>();

        // Rows from all tables are merged into one operation set and one change-type set;
        // LinkedHashSet keeps the order in which they were first seen.
        for (String crTable : crTables) {
            sql = "select fid, foperation, fctid from " + crTable + " where fentitynumber = ? and fbizid = ?";
            DataSet ds = DB.queryDataSet("exist BgControlRecord", BgBaseConstant.epm, sql, entityNumber, bizId);
            try {
                for (Row row : ds) {
                    changeTypes.add(row.getLong("fctid"));
                    operations.add(row.getString("foperation"));
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }

        // No rows means no change types, and the method returns hasRecord=false.
        if (!changeTypes.isEmpty()) {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("id", "in", changeTypes));
            Map<Object, DynamicObject> cts = BusinessDataServiceHelper
                    .loadFromCache(SysDimensionEnum.ChangeType.getMemberTreemodel(), "id, number", builder.toArrays());
            // If any loaded change type has the number "Execute", the records are reported as
            // executed; otherwise they are reported as occupation.
            if (cts != null) {
                for (DynamicObject ct : cts.values()) {
                    if ("Execute".equals(ct.getString("number"))) {
                        // 已经执行
                        return new RecordInfo(true, false, operations);
                    }
                }
                // 并没有找到执行。
                return new RecordInfo(true, true, operations);
            }
        }
        // Reached when no rows were found or when the change-type load returned null; both cases
        // report no record.
        return new RecordInfo(false, false, operations);
    }

}
