/*
 * Shared budget control helpers. An index table maps each bill (entity number plus bill id) to the
 * record tables that hold its control records. The EB model uses one shared record table, and each
 * business model gets its own t_eb_cr table, created on first use. Dimension combination keys are
 * built through buildKey from either a balance or a control record; both getParentMemberKey and
 * getRecordPeriod rely on them. Two keys only compare equal when they were built from the same
 * dimension collection with the same dimensions skipped. Other helpers load control dimensions,
 * sum occupation amounts per bill, key and period, and format over-budget messages.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.model.AbstractBgControlRecord;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * 预算控制公用方法：控制记录表及索引、维度组合键、控制维度、超预算提示
 */
public class BgControlUtils {

    /** EB 模型的控制记录表 */
    public static final String EB_RECORD_TABLE = "t_eb_bgcontrolrecord";

    /** 业务模型控制记录表前缀，后接业务模型ID */
    public static final String CR_TABLE_PREFIX = "t_eb_cr";

    /**
     * Index rows store fentitynumber, fbizid and ftable, so one bill may be listed against several
     * record tables.
     */
    private static final String INDEX_TABLE = "t_eb_bgcontrolindex";

    /**
     * 单据控制记录所在的表（来自索引表），可修改的集合
     */
    public static Set<String> getCRTable(String entityNumber, String bizId) {
        // The result is returned as a LinkedHashSet in query order. It is empty when either
        // argument is empty or nothing is indexed.
        Set<String> tables = new LinkedHashSet<>();
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)) {
            return tables;
        }
        try (DataSet ds = DB.queryDataSet("queryCRTable", BgBaseConstant.epm,
                "select ftable from " + INDEX_TABLE + " where fentitynumber = ? and fbizid = ?",
                new Object[]{entityNumber, bizId})) {
            if (ds != null) {
                for (Row row : ds) {
                    tables.add(row.getString("ftable"));
                }
            }
        }
        return tables;
    }

    /**
     * 登记单据的控制记录表索引，已登记的不重复登记
     */
    public static void createCRRecord(String entityNumber, String bizId, String table) {
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId) || StringUtils.isEmpty(table)) {
            return;
        }
        // The index is read first, so a table already listed for this bill is not inserted a
        // second time.
        if (getCRTable(entityNumber, bizId).contains(table)) {
            return;
        }
        // Each index row gets a globally generated long id.
        DB.execute(BgBaseConstant.epm, "insert into " + INDEX_TABLE + " (fid, fentitynumber, fbizid, ftable) values (?,?,?,?)",
                new Object[]{DBServiceHelper.genGlobalLongId(), entityNumber, bizId, table});
    }

    /**
     * 引用了本单控制记录的下游单据ID
     */
    public static Set<String> getBizIds(String table, String bizId) {
        Set<String> bizIds = new LinkedHashSet<>();
        if (StringUtils.isEmpty(table) || StringUtils.isEmpty(bizId)) {
            return bizIds;
        }
        // Finds other bills whose records point back to this bill through frefbizid. Excluding
        // fbizid equal to bizId drops the bill's own records.
        try (DataSet ds = DB.queryDataSet("queryTargetBizIds", BgBaseConstant.epm,
                "select distinct fbizid from " + table + " where frefbizid = ? and fbizid <> ?", new Object[]{bizId, bizId})) {
            if (ds != null) {
                for (Row row : ds) {
                    bizIds.add(row.getString("fbizid"));
                }
            }
        }
        return bizIds;
    }

    /**
     * 业务模型的控制记录表：t_eb_cr + 业务模型ID，不存在时按 EB 控制记录表的列建表
     */
    public static String getBgControlRecordTable(Long modelId, Long busModelId) {
        // A null or zero business model id selects the shared EB table. Example: busModelId 1001
        // gives t_eb_cr1001.
        if (busModelId == null || busModelId == 0L) {
            return EB_RECORD_TABLE;
        }
        String table = CR_TABLE_PREFIX + busModelId;
        if (!DB.exitsTable(BgBaseConstant.epm, table)) {
            // Id columns default to 0 and frefbizid defaults to a single space, so a record
            // without a source bill holds a blank rather than null. addRecordPeriod trims before
            // deciding ownership for this reason.
            StringBuilder ddl = new StringBuilder("create table ").append(table).append(" (fid bigint not null primary key, ")
                    .append("fmodelid bigint default 0, fentitynumber varchar(100), fbizid varchar(100), fbiznumber varchar(100), ")
                    .append("foperation varchar(100), freqorgunitid bigint default 0, forgunitid bigint default 0, ")
                    .append("freqaccountid bigint default 0, faccountid bigint default 0, fbgperiodid bigint default 0, ")
                    .append("fcurrencyid bigint default 0, fversionid bigint default 0, fatid bigint default 0, fctid bigint default 0, ")
                    .append("fdtid bigint default 0, fmetricid bigint default 0, ficid bigint default 0, famount decimal(23,10) default 0, ")
                    .append("fcreatetime timestamp, fcreatorid bigint default 0, fruleid bigint default 0, frefbizid varchar(100) default ' '");
            // Adds fuserdefinedid1 through fuserdefinedid10, the columns that
            // getUserDefinedIdField addresses.
            for (int i = 1; i <= 10; i++) {
                ddl.append(", fuserdefinedid").append(i).append(" bigint default 0");
            }
            ddl.append(")");
            DB.execute(BgBaseConstant.epm, ddl.toString());
        }
        return table;
    }

    /**
     * 模型（及业务模型）是否已有控制记录
     */
    public static boolean hasBgControlRecord(Long modelId, Long busModelId) {
        if (modelId == null) {
            return false;
        }
        // Picks the table the same way getBgControlRecordTable does, but never creates it. A
        // missing table means no records.
        String table = (busModelId == null || busModelId == 0L) ? EB_RECORD_TABLE : CR_TABLE_PREFIX + busModelId;
        if (!DB.exitsTable(BgBaseConstant.epm, table)) {
            return false;
        }
        try (DataSet ds = DB.queryDataSet("hasBgControlRecord", BgBaseConstant.epm,
                "select fid from " + table + " where fmodelid = ?", new Object[]{modelId})) {
            // Only checks whether a first row exists; no rows are counted.
            return ds != null && ds.hasNext();
        }
    }

    /**
     * 非 EB 模型取业务模型配置的管控维度；EB 模型不限定（全部维度）
     */
    public static void queryControlDimension(BizModel bizModel) {
        if (bizModel == null || bizModel.isEBByModel()) {
            return;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", bizModel.getId()));
        builder.add(new QFilter("businessmodel.id", "=", bizModel.getControlBusModelId()));
        DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension",
                "id, entryentity.dimensionid", builder.toArrays());
        Set<Long> dimIds = new HashSet<>();
        for (DynamicObject ctrlDim : ctrlDims) {
            // The query returns one row per entry line. Zero dimension ids are skipped and
            // duplicates collapse in the set.
            long dimId = ctrlDim.getLong("entryentity.dimensionid");
            if (dimId != 0L) {
                dimIds.add(dimId);
            }
        }
        // When no dimension is configured, null is stored instead of an empty set.
        bizModel.setControlDims(dimIds.isEmpty() ? null : dimIds);
    }

    public static void queryControlDimension(Collection<BizModel> bizModels) {
        if (bizModels == null) {
            return;
        }
        for (BizModel bizModel : bizModels) {
            queryControlDimension(bizModel);
        }
    }

    /**
     * 非 EB 模型必须设置了控制的业务模型
     */
    public static void checkBusinessModel(Collection<BizModel> bizModels) {
        if (bizModels == null) {
            return;
        }
        for (BizModel bizModel : bizModels) {
            if (bizModel != null && !bizModel.isEBByModel()
                    && (bizModel.getControlBusModelId() == null || bizModel.getControlBusModelId() == 0L)) {
                throw new KDBizException(ResManager.loadResFormat("预算体系(%1)的控制版本未设置业务模型，请检查。",
                        "BgControlUtils_0", "epm-eb-business", bizModel.getNumber()));
            }
        }
    }

    /**
     * 模型对应控制版本（方案+版本）的缓存键
     */
    public static String getSVKey(BizModel bizModel) {
        // Example: model id 10 with control manager id 20 gives 10!20.
        return bizModel.getId() + "!" + bizModel.getControlManagerId();
    }

    /**
     * 自定义维度在控制记录表中的列名：映射字段 dimN 对应 fuserdefinedidN
     */
    public static String getUserDefinedIdField(Dimension dimension) {
        // The index comes from getUserDefinedIndex. Example: mapped field dim3 gives
        // fuserdefinedid3. A null mapped field gives fuserdefinedid with no number.
        return "fuserdefinedid" + getUserDefinedIndex(dimension.getFieldMapped());
    }

    public static String getUserDefinedIdField(kd.epm.eb.common.cache.impl.Dimension dimension) {
        return "fuserdefinedid" + getUserDefinedIndex(dimension.getFieldMapped());
    }

    /**
     * 自定义维度在控制记录实体中的属性名：映射字段 dimN 对应 userdefinedN；无映射字段时为 null
     */
    public static String getEBUserDefined(Dimension dimension) {
        if (dimension == null || StringUtils.isEmpty(dimension.getFieldMapped())) {
            return null;
        }
        return "userdefined" + getUserDefinedIndex(dimension.getFieldMapped());
    }

    /**
     * 控制规则中自定义维度的属性名：EB 模型按映射字段，其他模型按单据配置的自定义槽位
     */
    public static String getUserDefined(BizModel bizModel, BgControlScheme controlScheme, Dimension dimension) {
        if (bizModel == null || dimension == null) {
            return null;
        }
        if (bizModel.isEBByModel()) {
            return getEBUserDefined(dimension);
        }
        // Non-EB models look up the dimension number in the scheme's map. Unmapped dimensions and
        // a null scheme give null.
        return controlScheme == null ? null : controlScheme.getUserDefendDimNumMap().get(dimension.getNumber());
    }

    private static String getUserDefinedIndex(String fieldMapped) {
        // replaceFirst treats dim as a pattern and removes only its first occurrence.
        return fieldMapped == null ? "" : fieldMapped.replaceFirst("dim", "");
    }

    /**
     * 控制参数的维度组合键：模型ID!维度_成员!...
     *
     * @param isBgObj    预算成员（true）或实际成员（false）
     * @param ignForcast 忽略版本维度
     * @param isActual   实际键包含变动类型，预算键不包含
     */
    public static String getMemberKey(IBudgetBalance balance, boolean isBgObj, boolean ignForcast, boolean isActual,
                                      Collection<Dimension> dimensions) {
        // A budget key leaves out the change type dimension, while an actual key keeps it. The
        // version dimension is left out only when ignForcast is set.
        Set<String> ignDims = new HashSet<>();
        if (!isActual) {
            ignDims.add(SysDimensionEnum.ChangeType.getNumber());
        }
        if (ignForcast) {
            ignDims.add(SysDimensionEnum.Version.getNumber());
        }
        // A dimension whose member is absent from the balance returns null and is left out of the
        // key.
        return buildKey(balance.getBizModel().getId(), dimensions, ignDims, dimNumber -> {
            Member member = balance.getMember(isBgObj, dimNumber);
            return member == null ? null : member.getNumber();
        });
    }

    /**
     * 控制记录的维度组合键
     *
     * @param ignChangeType 忽略变动类型
     * @param ignPeriod     忽略期间（预算期间、期间）
     */
    public static String getMemberKey(AbstractBgControlRecord record, boolean ignChangeType, boolean ignPeriod,
                                      Collection<Dimension> dimensions) {
        Set<String> ignDims = new HashSet<>();
        if (ignChangeType) {
            ignDims.add(SysDimensionEnum.ChangeType.getNumber());
        }
        if (ignPeriod) {
            ignDims.add(SysDimensionEnum.Period.getNumber());
            ignDims.add(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        return buildKey(record.getBizModel().getId(), dimensions, ignDims, record::getMemberNumber);
    }

    private static String buildKey(Long modelId, Collection<Dimension> dimensions, Set<String> ignDims,
                                   Function<String, String> memberNumber) {
        // The model id comes first, then one !dimension_member segment per dimension in collection
        // order. Example: model 1 with dimensions X=a and Y=b gives 1!X_a!Y_b. The same dimensions
        // in another order give a different key.
        StringBuilder key = new StringBuilder().append(modelId);
        if (dimensions != null) {
            for (Dimension dimension : dimensions) {
                if (ignDims.contains(dimension.getNumber())) {
                    continue;
                }
                String number = memberNumber.apply(dimension.getNumber());
                if (number == null) {
                    continue;
                }
                key.append('!').append(dimension.getNumber()).append('_').append(number);
            }
        }
        return key.toString();
    }

    /**
     * 上级科目的维度组合键：把科目换成本批参数中出现过的各级上级科目
     *
     * @param members 模型ID -> 本批参数出现的 维度_成员
     */
    public static Set<String> getParentMemberKey(IBudgetBalance balance, boolean isBgObj, boolean ignForcast, boolean isActual,
                                                 Collection<Dimension> dimensions, Map<Long, Set<String>> members) {
        Set<String> keys = new LinkedHashSet<>();
        BizModel bizModel = balance.getBizModel();
        Member account = balance.getMember(isBgObj, SysDimensionEnum.Account.getNumber());
        if (bizModel == null || account == null || members == null) {
            return keys;
        }
        // used holds dimension_member strings seen in the batch for this model. A model missing
        // from the map yields no parent keys.
        Set<String> used = members.get(bizModel.getId());
        if (used == null) {
            return keys;
        }
        IModelCacheHelper modelCache = bizModel.getModelCache();
        String accountDim = SysDimensionEnum.Account.getNumber();
        // The base key is built once. Each parent key is this key with the account segment swapped
        // for a parent account segment.
        String key = getMemberKey(balance, isBgObj, ignForcast, isActual, dimensions);
        String accountSeg = accountDim + "_" + account.getNumber();
        kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(accountDim, account.getNumber());
        Set<String> visited = new HashSet<>();
        // Walks up the account hierarchy through the model cache. The walk stops at a member with
        // no parent, at a parent missing from the cache, or when a number repeats, so a cyclic
        // hierarchy cannot loop forever.
        while (member != null && StringUtils.isNotEmpty(member.getParentNumber()) && visited.add(member.getNumber())) {
            String parent = member.getParentNumber();
            if (used.contains(accountDim + "_" + parent)) {
                // Only ancestors that appear in the batch produce a key. Example: account A1 with
                // parent A and grandparent R, where used holds only the R account segment, yields
                // one key with A1 replaced by R.
                keys.add(key.replace("!" + accountSeg, "!" + accountDim + "_" + parent));
            }
            member = modelCache.getMember(accountDim, parent);
        }
        return keys;
    }

    /**
     * 按单据汇总各维度组合、各期间的占用余额：单据ID -> 维度键（忽略期间） -> 期间编码 -> 金额。
     * 冲减记录（有来源单据）记在来源单据上，只统计占用类记录。
     *
     * @param records  已有控制记录（可为 null）
     * @param addNews  本次新生成的冲减记录
     * @param ignChangeType 维度键是否忽略变动类型
     * @param bizIds   参与抵扣的单据
     * @param periodMap 已有汇总，在其上累加（为 null 时新建）
     */
    public static Map<String, Map<String, Map<String, BigDecimal>>> getRecordPeriod(Collection<BgControlRecord> records,
            Map<String, BgControlRecord> addNews, boolean ignChangeType, Collection<String> bizIds, String bizId,
            Map<String, Map<String, Map<String, BigDecimal>>> periodMap) {
        // A passed-in map is added to in place and returned as the same instance. Existing records
        // and the new offset records are folded in the same way.
        if (periodMap == null) {
            periodMap = new HashMap<>();
        }
        if (records != null) {
            for (BgControlRecord record : records) {
                addRecordPeriod(periodMap, record, ignChangeType, bizIds);
            }
        }
        if (addNews != null) {
            for (BgControlRecord record : addNews.values()) {
                addRecordPeriod(periodMap, record, ignChangeType, bizIds);
            }
        }
        return periodMap;
    }

    private static void addRecordPeriod(Map<String, Map<String, Map<String, BigDecimal>>> periodMap, BgControlRecord record,
                                        boolean ignChangeType, Collection<String> bizIds) {
        // Only records whose change type member is Occupation are summed. Records with a null
        // amount or a null business model are skipped.
        if (record == null || record.getBizModel() == null || record.getAmount() == null
                || !"Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
            return;
        }
        // A record with a non-blank frefbizid is credited to that source bill, and a blank-only
        // value counts as none. A null bizIds accepts every owner.
        String owner = StringUtils.isNotEmpty(record.getRefBizId()) && !StringUtils.isEmpty(record.getRefBizId().trim())
                ? record.getRefBizId() : record.getBizId();
        if (bizIds != null && !bizIds.contains(owner)) {
            return;
        }
        // EB models read the Period member and other models read BudgetPeriod. An occupation
        // period number takes precedence when both it and the occupation period are set.
        String periodDim = record.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber()
                : SysDimensionEnum.BudgetPeriod.getNumber();
        String period = record.getOccPeriod() != null && record.getOccPeriodNumber() != null ? record.getOccPeriodNumber()
                : record.getMemberNumber(periodDim);
        if (period == null) {
            return;
        }
        // The key ignores both period dimensions, so one combination collects all its periods
        // under a single entry. The period becomes the inner map key.
        String memberKey = getMemberKey(record, ignChangeType, true, record.getBizModel().getDimensions());
        Map<String, BigDecimal> values = periodMap.computeIfAbsent(owner, f -> new HashMap<>())
                .computeIfAbsent(memberKey, f -> new HashMap<>());
        // Example: records of 100 and -30 with the same owner, key and period sum to 70.
        values.merge(period, record.getAmount(), BigDecimal::add);
    }

    /**
     * 超预算提示：每个原因一行；需要展示超预算明细时附上余额与本次金额
     */
    public static String getControlResultCauseMessage(List<IResultCause> causes, BizModel bizModel,
                                                      IModelCacheHelper modelCache, Boolean showBeyondMessage) {
        StringBuilder message = new StringBuilder();
        if (causes == null) {
            return message.toString();
        }
        // Identical lines are kept once, in first-seen order. A null showBeyondMessage is treated
        // as false.
        Set<String> lines = new LinkedHashSet<>();
        for (IResultCause cause : causes) {
            StringBuilder line = new StringBuilder(cause.toString());
            if (Boolean.TRUE.equals(showBeyondMessage) && cause.getControlParam() != null) {
                line.append(ResManager.loadResFormat("（可用余额：%1，本次金额：%2）", "BgControlUtils_1", "epm-eb-business",
                        cause.getControlParam().getBalance(), cause.getControlParam().getAmount()));
            }
            lines.add(line.toString());
        }
        for (String line : lines) {
            // Every line, including the last, ends with a carriage return and line feed. A null
            // cause list gives an empty string.
            message.append(line).append("\r\n");
        }
        return message.toString();
    }
}
