/*
 * Turns analysis-report template variables into display strings for one set of dimension
 * parameters, and loads template and report records. getVarValues picks a path by variable type.
 * Dimension-parameter variables become member names, with an optional period offset. Combination
 * variables become one OLAP money query whose formatted value, or rate from two cells, is
 * returned. Judge-condition variables group their rows into OR/AND chains; each row compares two
 * unconverted combination values, and the first matching group is rendered as JSON. The shared
 * decimalFormat is used only inside synchronized blocks.
 */
package kd.epm.eb.formplugin.analysereport.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.analysereport.entity.AnalyseReportTemplate;
import kd.epm.eb.formplugin.analysereport.entity.ApplicableObjectEnum;
import kd.epm.eb.formplugin.analysereport.entity.JudgeCondition;
import kd.epm.eb.formplugin.analysereport.entity.VariableTypeEnum;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;

public class AnalyseRptTemplateService {

    /**
     * Shared formatter for the default locale; NumberFormat is not thread-safe, so each use below
     * locks on this instance.
     */
    private static NumberFormat decimalFormat = DecimalFormat.getInstance();

    /**
     * Loads, for every variable type in enum order, the cached records of that type's entity
     * filtered by model and bizmodel, and flattens each into a map of id, number, name plus the
     * type's number.
     */
    public static List<Map<String, String>> queryAllVariables(long modelId, long bizmodelId) {
        List<Map<String, String>> lists = new ArrayList<>(10);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("bizmodel", "=", bizmodelId);
        for (VariableTypeEnum value : VariableTypeEnum.values()) {
            Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper
                    .loadFromCache(value.getMetadata(), "id,number,name", qf.toArray());
            for (DynamicObject object : objectMap.values()) {
                Map<String, String> map = new HashMap<>(8);
                map.put("id", object.getString("id"));
                map.put("number", object.getString("number"));
                map.put("name", object.getString("name"));
                map.put("type", value.getNumber());
                lists.add(map);
            }
        }
        return lists;
    }


    /**
     * Combination and Condition numbers get their own evaluators; any other type is resolved as a
     * dimension-parameter variable. Each path returns only the ids it could resolve.
     */
    public static Map<Long, String> getVarValues(String varType, Collection<Long> varIds, Map<String, String> dimParam) {
        VariableTypeEnum variableType = VariableTypeEnum.getVariableTypeByNumber(varType);
        if (variableType == VariableTypeEnum.Combination) {
            return getCombinationValue(varIds, dimParam, true);
        } else if (variableType == VariableTypeEnum.Condition) {
            return getJudgeConditionValue(varIds, dimParam);
        } else {
            // 期间或用户维 期间偏移
            return getDimParamValues(varIds, dimParam);
        }
    }

    /**
     * Variables whose dimension has no entry in dimParam, or whose resolved member is not found,
     * are left out of the result; an empty load gives an empty map.
     */
    private static Map<Long, String> getDimParamValues(Collection<Long> varIds, Map<String, String> dimParam) {
        Map<Long, String> res = new HashMap<>(16);
        Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("eb_dimensionparameter",
                "id,model.id,dimension.number,offset,name", new QFilter[]{new QFilter("id", "in", varIds)});
        if (maps.size() == 0) {
            return res;
        }
        // The model of the first loaded record supplies the cache used for every variable in the
        // call.
        long modelid = maps.values().iterator().next().getLong("model.id");
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelid);
        for (Long varId : varIds) {
            DynamicObject var = maps.get(varId);
            if (var != null) {
                String dimNum = var.getString("dimension.number");
                String number = dimParam.get(dimNum);
                if (number != null) {
                    // Only BudgetPeriod variables apply their offset before the member lookup.
                    if ("BudgetPeriod".equals(dimNum)) {
                        number = getOffset(var.getString("offset"), number, var.getString("name"), modelid);
                    }
                    // 成员存在时取其名称
                    Member member = orCreate.getDimension(dimNum).getMember(number);
                    if (member != null) {
                        res.put(varId, member.getName());
                    }
                }
            }
        }
        return res;
    }

    /**
     * An empty offset returns the period unchanged; otherwise TemplateVarCommonUtil.getOff shifts
     * it by the parsed integer, and its "error" reply (any case) becomes a business exception
     * naming the variable, period and offset. A non-numeric offset throws NumberFormatException
     * from parseInt.
     */
    private static String getOffset(String offSet, String periodNumber, String varName, Long modelid) {
        if (StringUtils.isEmpty(offSet)) {
            return periodNumber;
        }
        String res = TemplateVarCommonUtil.getOff(periodNumber, Integer.parseInt(offSet), modelid);
        if (res.equalsIgnoreCase("error")) {
            throw new KDBizException(ResManager.loadResFormat("期间变量【%1】选择的期间值【%2】偏移【%3】后的期间值不在当前体系的预算期间内，请调整。"
                    , "AnalyseRptTemplateService_2", "epm-eb-formplugin", new Object[]{varName, periodNumber, offSet}));
        }
        return res;
    }

    /**
     * isConvertUnit is true for report display and false when judge conditions need raw numbers to
     * compare. Each variable builds one filter per dimension of its dataset and runs its own OLAP
     * query.
     */
    private static Map<Long, String> getCombinationValue(Collection<Long> varIds, Map<String, String> dimParam, boolean isConvertUnit) {
        String fileds = "id,model.id,bizscope.id,bizmodel.id,combinationjson,appobject,amountunit";
        QFBuilder qf = new QFBuilder("id", "in", varIds);
        Map<Object, DynamicObject> vars = BusinessDataServiceHelper
                .loadFromCache("eb_dimensioncombination", fileds, qf.toArray());
        Map<Long, String> resultMap = Maps.newHashMapWithExpectedSize(vars.size());
        if (vars.size() == 0) {
            return resultMap;
        }
        //数据集-》维度编码(表内所有维度)
        for (Map.Entry<Object, DynamicObject> entry : vars.entrySet()) {
            DynamicObject varObject = entry.getValue();
            Long datasetId = varObject.getLong("bizscope.id");
            Long modelId = varObject.getLong("model.id");
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensionList = orCreate.getDimensionList(datasetId);
            // A variable without combinationjson gets no entry in the result.
            if (StringUtils.isEmpty(varObject.getString("combinationjson"))) {
                continue;
            }
            //表内变量的维度的成员组合-》源-》准备参与取数的维度
            Map<String, String> varDimCom = SerializationUtils.fromJsonString(varObject.getString("combinationjson"),
                    HashMap.class);
            //参与本次取数的维度-》值
            Map<String, String[]> resDimComb = new HashMap<>(16);
            boolean isSkip = false;
            //准备本次取数的维度
            for (Dimension dimension : dimensionList) {
                String dimNumber = dimension.getNumber();
                //次变量上此维度的成员
                String memNumber = varDimCom.get(dimNumber);
                if (StringUtils.isEmpty(memNumber)) {
                    //维度值为空，则此维度参与取数，成员为参数维
                    memNumber = dimParam.get(dimNumber);
                    if (memNumber != null) {
                        resDimComb.put(dimNumber, new String[]{memNumber});
                    } else {
                        //初始化导致变量维度参数为null，需判断本次取数是否存在此维度，如果不存在则补充none
                        //预置维度不管
                        if (!dimension.isPreset()) {
                            resDimComb.put(dimNumber, new String[]{dimension.getNoneNumber()});
                        } else {
                            isSkip = true;
                            break;
                        }
                    }
                } else if (!"!".equals(memNumber)) {
                    resDimComb.put(dimNumber, new String[]{varDimCom.get(dimNumber)});
                } else {
                    //当前变量-》参数维+参数维变量-》成员为！，则此维度参与取数，成员为参数维
                    memNumber = dimParam.get(dimNumber);
                    if (memNumber != null) {
                        resDimComb.put(dimNumber, new String[]{memNumber});
                    } else {
                        //参数维变量维度参数为null时跳过本次取数
                        isSkip = true;
                        break;
                    }
                }
            }
            // Skipped variables produce no entry, so callers see them as unresolved.
            if (!isSkip) {
                String appobject = varObject.getString("appobject");
                // Runs before the filters are copied into the query because it rewrites resDimComb
                // in place, widening or shifting BudgetPeriod or adding DataType. Its exceptions
                // are outside the try below and propagate unchanged.
                prepareApplyObjectDimComb(appobject, resDimComb, orCreate);
                //组装取数
                SelectCommandInfo queryInfo = new SelectCommandInfo();
                // Every dimension of the dataset is selected and the filters narrow it; the only
                // measure is the money field.
                queryInfo.addDims(orCreate.getDimensionNums(datasetId));
                //金额。
                queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                for (Map.Entry<String, String[]> e : resDimComb.entrySet()) {
                    queryInfo.addFilter(e.getKey(), e.getValue());
                }
                OlapCommandInfo[] olapCommandInfos = {OlapCommandInfo.of(null, queryInfo)};
                try {
                    IKDOlapRequest request = KDOlapRequestUtils.of(orCreate, modelId, varObject.getLong("bizmodel.id"),
                            datasetId, null, olapCommandInfos, null, false);
                    request.getProperties().setPropertyValue("DATA_GET_ALL", KDValue.TRUE);
                    List<IKDCell> resCells = getOlapValue(request);
                    String res = returnDimConbRes(appobject, resCells, resDimComb, isConvertUnit,
                            varObject.getString("amountunit"));
                    if (StringUtils.isNotEmpty(res)) {
                        resultMap.put(varObject.getLong("id"), res);
                    }
                } catch (Exception e) {
                    String tip = StringUtils.isEmpty(e.getMessage()) ? Arrays.toString(e.getStackTrace())
                            : e.getMessage();
                    throw new KDBizException(tip);
                }
            }
        }
        return resultMap;
    }

    /**
     * Calls OlapService.get through the dispatch service and casts the reply unchecked to a cell
     * list.
     */
    private static List<IKDCell> getOlapValue(IKDOlapRequest request) {
        return (List<IKDCell>) DispatchServiceHelper
                .invokeBizService("epm", "eb", "OlapService", "get", new Object[]{request});
    }


    /**
     * One JudgeCondition instance is reused across variables: filled from a record's entry rows,
     * evaluated, then cleared before the next record.
     */
    private static Map<Long, String> getJudgeConditionValue(Collection<Long> varIds, Map<String, String> dimParam) {
        String fileds = "id,entryentity,"
                + "entryentity.isend,entryentity.connector,entryentity.source,entryentity.compare,entryentity"
                + ".offsettype,"
                + "entryentity.comparesymbol,entryentity.compareresult,entryentity.worddisplay,entryentity.warngraph,"
                + "entryentity.numberdisplay";
        QFBuilder qf = new QFBuilder("id", "in", varIds);
        Map<Object, DynamicObject> vars = BusinessDataServiceHelper
                .loadFromCache("eb_judgecondition", fileds, qf.toArray());
        Map<Long, String> resultMap = Maps.newHashMapWithExpectedSize(vars.size());
        if (vars.size() == 0) {
            return resultMap;
        }
        JudgeCondition judgeCondition = new JudgeCondition();
        for (Map.Entry<Object, DynamicObject> entry : vars.entrySet()) {
            DynamicObject value = entry.getValue();
            judgeCondition.setVarId(value.getLong("id"));
            DynamicObjectCollection entryentity = value.getDynamicObjectCollection("entryentity");
            JudgeCondition.Condition condition = null;
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject ob = entryentity.get(i);
                // A row opens a new group when it is the first row or the previous row ended a
                // group. Otherwise an empty connector counts as "|", which appends an OR
                // alternative and makes it current, so later AND rows attach to that alternative;
                // any other connector adds an AND row to the current one.
                if (i == 0 || entryentity.get(i - 1).getBoolean("isend")) {
                    condition = judgeCondition.addCondition();
                    condition.setRow(ob);
                } else if (condition == null) {
                    continue;
                } else {
                    String connector = ob.getString("connector");
                    connector = StringUtils.isEmpty(connector) ? "|" : connector;
                    if ("|".equals(connector)) {
                        condition = condition.orNext(ob);
                    } else {
                        condition.addNext(ob);
                    }
                }
                // A row marked isend closes its group and records that group's result: word text,
                // whether "1" asks for the number, and the graph.
                boolean isend = ob.getBoolean("isend");
                if (isend) {
                    judgeCondition.addResult(ob.getString("worddisplay"), "1".equals(ob.getString("numberdisplay")),
                            ob.getString("warngraph"));
                }
            }
            // Stores the JSON string from clacCondition under the variable id; a variable with no
            // matching group still gets "{}".
            resultMap.putIfAbsent(judgeCondition.getVarId(), clacCondition(judgeCondition, dimParam));
            judgeCondition.clear();
        }
        return resultMap;
    }


    /**
     * Groups are tried in order. Within a group each OR alternative is evaluated as its own row
     * and then its AND rows, stopping at the first false. The first alternative that holds returns
     * JSON with keys w (word), n (number) and g (graph), using the result registered for the
     * group's head condition.
     */
    private static String clacCondition(JudgeCondition judgeCondition, Map<String, String> dimParam) {
        for (JudgeCondition.Condition condition : judgeCondition.getConditions()) {
            boolean compareResult = false;
            for (JudgeCondition.Condition temp = condition; temp != null; temp = temp.getOr()) {
                compareResult = getOneRowResult(temp, dimParam);
                for (JudgeCondition.Condition condition1 : temp.getAnd()) {
                    if (!compareResult) {
                        break;
                    }
                    compareResult = getOneRowResult(condition1, dimParam);
                }
                if (compareResult) {
                    JudgeCondition.Result result = judgeCondition.getResult(condition);
                    Map<String, String> resMap = new HashMap<>(8);
                    if (StringUtils.isNotEmpty(result.getWord())) {
                        resMap.put("w", result.getWord());
                    }
                    if (result.getNumberDisplay()) {
                        // The number shown is the calc value of the matching OR alternative, not
                        // of its AND rows. For percentage offsets the value has scale 4 after
                        // multiplying by 100, so "12.3400" loses two characters and becomes
                        // "12.34%"; a zero target gives "0.00%".
                        String calcValue = temp.getCalcValue() + "";
                        if ("2".equals(temp.getRow().getString("offsettype"))) {
                            calcValue = calcValue.substring(0, calcValue.length() - 2) + "%";
                        } else {
                            synchronized (decimalFormat) {
                                calcValue = decimalFormat.format(temp.getCalcValue());
                            }
                        }
                        resMap.put("n", calcValue);
                    }
                    if (StringUtils.isNotEmpty(result.getGraph())) {
                        resMap.put("g", result.getGraph());
                    }
                    return SerializationUtils.toJsonString(resMap);
                }
            }
        }
        // No matching group yields the JSON of an empty map.
        return SerializationUtils.toJsonString(new HashMap<String, String>());
    }

    /**
     * A row without a source is false. A missing compare uses id 0, which loads nothing. Both
     * values come from getCombinationValue without unit conversion; if the source value is missing
     * the row is false, and a missing compare value defaults to "0".
     */
    private static boolean getOneRowResult(JudgeCondition.Condition condition, Map<String, String> dimParam) {
        DynamicObject ob = condition.getRow();
        if (ob.get("source") == null) {
            return false;
        }
        long srcId = ob.getLong("source.id");
        long tarId = ob.get("compare") == null ? 0 : ob.getLong("compare.id");
        List<Long> varIds = Arrays.asList(srcId, tarId);
        Map<Long, String> values = getCombinationValue(varIds, dimParam, false);
        if (values.size() == 0 || values.get(srcId) == null) {
            return false;
        }
        for (Long varId : varIds) {
            values.putIfAbsent(varId, "0");
        }
        return getCompareResult(values, condition);
    }

    /**
     * The row value is source minus compare; offsettype "2" turns it into a percentage (difference
     * / compare, 4 places half-up, times 100). For example, 120 against 100 gives 0.2000 then
     * 20.0000, and a zero compare gives 0.0000. The value is stored on the condition for display,
     * then tested against compareresult.
     */
    private static boolean getCompareResult(Map<Long, String> values, JudgeCondition.Condition condition) {
        DynamicObject ob = condition.getRow();
        BigDecimal srcValue = convertBigDecmal(values.get(ob.getLong("source.id")));
        BigDecimal tarValue = convertBigDecmal(values.get(ob.getLong("compare.id")));
        BigDecimal res = srcValue.subtract(tarValue);
        if ("2".equals(ob.getString("offsettype"))) {
            if (tarValue.compareTo(BigDecimal.ZERO) == 0) {
                res = new BigDecimal("0.0000");
            } else {
                res = res.divide(tarValue, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100"));
            }
        }
        condition.setCalcValue(res);
        int com = res.compareTo(ob.getBigDecimal("compareresult"));
        // Symbol codes: 1 greater, 2 less, 3 equal, 4 greater or equal, 6 less or equal, 7 not
        // equal; any other code makes the row false.
        switch (ob.getString("comparesymbol")) {
            case "1":
                return com > 0;
            case "2":
                return com < 0;
            case "3":
                return com == 0;
            case "4":
                return com >= 0;
            case "6":
                return com <= 0;
            case "7":
                return com != 0;
        }
        return false;
    }

    /**
     * Rate strings ending in "%" are divided by 100 to two decimals with rounding mode 4
     * (half-up), so "12.34%" becomes 0.12; other strings are parsed as they are and must be
     * numeric.
     */
    private static BigDecimal convertBigDecmal(String str) {
        BigDecimal big;
        if (str.endsWith("%")) {
            str = str.replace("%", "");
            big = new BigDecimal(str);
            big = big.divide(BigDecimal.valueOf(100L), 2, 4);
        } else {
            big = new BigDecimal(str);
        }
        return big;
    }

    /**
     * Reads the template from the cache and throws a business exception naming the id when it is
     * absent, unlike getTempData, which returns null.
     */
    public static AnalyseReportTemplate getAnalyseReportModel(long tempId) {
        DynamicObject load = BusinessDataServiceHelper.loadSingleFromCache(tempId, "eb_analysereporttemplate");
        if (load == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到分析报告模板%1", "AnalyseRptTemplateService_0",
                    "epm-eb-formplugin",
                    tempId));
        }
        AnalyseReportTemplate temp = new AnalyseReportTemplate();
        temp.setId(load.getLong("id"));
        temp.setBizModelid(load.getLong("bizmodel.id"));
        temp.setModelid(load.getLong("model.id"));
        temp.setDescription(load.getString("description"));
        temp.setEnable(load.getBoolean("status"));
        temp.setName(load.getString("name"));
        temp.setNumber(load.getString("number"));
        return temp;
    }

    /**
     * Reads the shared user ids of a template straight from the table on the epm route; the
     * dataset is closed in finally even when reading fails, and an empty result gives an empty
     * set.
     */
    public static Set<Long> queryShareUserIdsFromTemp(Long tempid) {
        Set<Long> userids = new HashSet<>(16);
        final String sql = "select fbasedataid from t_eb_rpttemplate_user where fid = ?";
        DataSet rows = DB.queryDataSet("getShareUserIdsFromRpt", DBRoute.of("epm"), sql, new Object[]{tempid});
        try {
            if (rows != null && !rows.isEmpty()) {
                while (rows.hasNext()) {
                    userids.add(rows.next().getLong("fbasedataid"));
                }
            }
        } finally {
            if (rows != null) {
                rows.close();
            }
        }
        return userids;
    }

    /**
     * description: 输出结果
     *
     * @param res 取数结果
     * @return
     **/
    private static String returnDimConbRes(String appObject, List<IKDCell> res, Map<String, String[]> resDimComb,
                                           boolean isConvertUnit,
                                           String unit) {
        // No cells means no value. Non-rate objects use only the first cell: a decimal under
        // conversion is scaled and formatted, otherwise its raw value is returned as a string.
        // Rate objects need exactly two cells.
        if (res == null || res.size() == 0) {
            return null;
        }
        if (!ApplicableObjectEnum.isRateEnum(appObject)) {
            IKDValue value = res.get(0).getValue();
            if (value.isDecimal() && isConvertUnit) {
                BigDecimal bigDecimal = convertMoneyUnit(value.getDecimal(), unit);
                if (bigDecimal == null) {
                    return null;
                }
                synchronized (decimalFormat) {
                    return decimalFormat.format(bigDecimal);
                }
            } else {
                return value.getValue().toString();
            }
        } else if (res.size() != 2) {
            return null;
        }
        ApplicableObjectEnum applyEnum = ApplicableObjectEnum.getEnumByIndex(appObject);
        // memberNumbs[0] is the first filter member set by prepareApplyObjectDimComb: "Actual" for
        // budget execution, or the source period for growth objects.
        String[] memberNumbs = resDimComb
                .get(ApplicableObjectEnum.BudgetExeGrowth == applyEnum ? "DataType" : "BudgetPeriod");
        BigDecimal AValue = null;
        BigDecimal BValue = null;
        for (IKDCell re : res) {
            String key = re.getKey();
            IKDValue value = re.getValue();
            if (!value.isDecimal()) {
                return null;
            }
            // The cell whose key holds "!member!" of that first member is A; the other cell is B.
            // A non-decimal cell returns null.
            if (key.contains("!" + memberNumbs[0] + "!")) {
                AValue = value.getDecimal();
            } else {
                BValue = value.getDecimal();
            }
        }
        if (AValue == null || BValue == null) {
            return null;
        }
        BigDecimal result;
        // Budget execution is Actual / Budget * 100. The other rate objects are (A - B) / B * 100.
        // A zero B value gives 0.0000.
        if (BValue.compareTo(BigDecimal.ZERO) == 0) {
            result = new BigDecimal("0.0000");
        } else if (ApplicableObjectEnum.BudgetExeGrowth == applyEnum) {
            result = AValue.divide(BValue, 4, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100));
        } else {
            result = AValue.subtract(BValue).divide(BValue, 4, BigDecimal.ROUND_HALF_UP)
                    .multiply(BigDecimal.valueOf(100));
        }
        // Scale 4 times 100 leaves two trailing zeros to drop; for example A=120 and B=100 give
        // 0.2000, then 20.0000, then "20.00%".
        String rest = result.toString();
        rest = rest.substring(0, rest.length() - 2) + "%";
        return rest;
    }

    /**
     * Precondition for period objects: collect already holds a BudgetPeriod filter. Year-on-year
     * and ring replace its single member in place with the earlier period. The growth variants
     * replace it with a two-member array of source then earlier period. Budget execution sets
     * DataType to Actual then Budget.
     */
    private static void prepareApplyObjectDimComb(String applyObject, Map<String, String[]> collect,
                                                  IModelCacheHelper orCreate) {
        ApplicableObjectEnum applyEnum = ApplicableObjectEnum.getEnumByIndex(applyObject);
        if (ApplicableObjectEnum.YearOnYear == applyEnum) {
            String[] strings = collect.get("BudgetPeriod");
            strings[0] = calcPeriod(strings[0], orCreate, false);
        } else if (ApplicableObjectEnum.YoyGrowth == applyEnum) {
            String srcPeriod = collect.get("BudgetPeriod")[0];
            String[] periods = new String[2];
            periods[0] = srcPeriod;
            periods[1] = calcPeriod(srcPeriod, orCreate, false);
            collect.put("BudgetPeriod", periods);
        } else if (ApplicableObjectEnum.Ring == applyEnum) {
            String[] strings = collect.get("BudgetPeriod");
            strings[0] = calcPeriod(strings[0], orCreate, true);
        } else if (ApplicableObjectEnum.RingGrowth == applyEnum) {
            String srcPeriod = collect.get("BudgetPeriod")[0];
            String[] periods = new String[2];
            periods[0] = srcPeriod;
            periods[1] = calcPeriod(srcPeriod, orCreate, true);
            collect.put("BudgetPeriod", periods);
        } else if (ApplicableObjectEnum.BudgetExeGrowth == applyEnum) {
            String[] numbers = new String[2];
            numbers[0] = "Actual";
            numbers[1] = "Budget";
            //数据类型
            collect.put("DataType", numbers);
        }
    }

    /**
     * Periods have the form FY<year> or FY<year>.<sub>. A year alone steps back one year, and
     * non-ring sub-periods keep the sub-period in the previous year. Ring steps back one month,
     * half or quarter with a wrap: FY2023.M01 gives FY2022.M12, FY2023.Q1 gives FY2022.Q4, and
     * FY2023.HF2 gives FY2023.HF1. The result must exist as a BudgetPeriod member or a business
     * exception is thrown.
     */
    public static String calcPeriod(String period, IModelCacheHelper orCreate, boolean isRing) {
        String[] split = period.split("\\.");
        int year = Integer.parseInt(split[0].replace("FY", ""));
        String stuff = (split.length == 1) ? "" : split[1];
        String p = null;
        if (StringUtils.isEmpty(stuff)) {
            year--;
            p = "FY" + year;
        } else {
            if (!isRing) {
                year--;
                p = "FY" + year + "." + stuff;
            } else {
                // Removes the first M, HF or Q prefix so the remaining digits parse as the
                // sub-period index.
                int st = Integer.parseInt(stuff.replaceFirst("M", "").replaceFirst("HF", "").replaceFirst("Q", ""));
                if (stuff.contains("M")) {
                    if (st == 1) {
                        year--;
                        st = 12;
                    } else {
                        st--;
                    }
                    // Months are written with two digits, so 9 becomes M09.
                    p = "FY" + year + ".M" + String.format("%02d", st);
                } else {
                    if (stuff.contains("HF")) {
                        if (st == 1) {
                            year--;
                            st = 2;
                        } else {
                            st--;
                        }
                        p = "FY" + year + ".HF" + st;
                    } else {
                        if (st == 1) {
                            year--;
                            st = 4;
                        } else {
                            st--;
                        }
                        p = "FY" + year + ".Q" + st;
                    }
                }
            }
        }
        Member member = orCreate.getDimension("BudgetPeriod").getMember(p);
        if (member == null) {
            throw new KDBizException(ResManager.loadResFormat("计算同比或环比，不存在期间：%1",
                    "AnalyseRptTemplateService_1", "epm-eb-formplugin", p));
        }
        return p;
    }

    /**
     * Loads the template without the cache and returns null when it is absent; it fills the same
     * fields as getAnalyseReportModel.
     */
    public static AnalyseReportTemplate getTempData(Long pkid) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pkid, "eb_analysereporttemplate");
        if (object == null) {
            return null;
        }
        AnalyseReportTemplate template = new AnalyseReportTemplate();
        template.setId(object.getLong("id"));
        template.setNumber(object.getString("number"));
        template.setName(object.getString("name"));
        template.setDescription(object.getString("description"));
        template.setModelid(object.getLong("model.id"));
        template.setEnable(object.getBoolean("status"));
        template.setBizModelid(object.getLong("bizmodel.id"));
        return template;
    }


    /**
     * Returns report fields as strings under the keys the caller expects, with dimsjson under
     * "json" and the template id under "tempid", or null when the report is absent.
     */
    public static Map<String, String> getReportData(Long pkid) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pkid, "eb_analysereport");
        if (object == null) {
            return null;
        }
        Map<String, String> returns = new HashMap<>(16);
        returns.put("id", object.getString("id"));
        returns.put("rptnumber", object.getString("number"));
        returns.put("rptname", object.getString("name"));
        returns.put("json", object.getString("dimsjson"));
        returns.put("tempid", object.getString("rpttemp.id"));
        returns.put("status", object.getString("status"));
        return returns;
    }

    /**
     * description: 转换金额单位
     *
     * @param big
     * @return
     **/
    private static BigDecimal convertMoneyUnit(BigDecimal big, String unit) {
        // 默认单位：个
        if (big == null || big.compareTo(BigDecimal.ZERO) == 0 || "1".equals(unit)) {
            // Null, zero and unit "1" come back unchanged.
            return big;
        }
        // Scaled results keep two decimals with rounding mode 4 (half-up): 1234567 with unit "3"
        // becomes 123.46. Any unlisted code returns the amount unchanged.
        switch (unit) {
            case "2":
                // 千
                big = big.divide(BigDecimal.valueOf(1000L), 2, 4);
                break;
            case "3":
                // 万
                big = big.divide(BigDecimal.valueOf(10000L), 2, 4);
                break;
            case "4":
                // 亿
                big = big.divide(BigDecimal.valueOf(100000000L), 2, 4);
                break;
        }
        return big;
    }


}
