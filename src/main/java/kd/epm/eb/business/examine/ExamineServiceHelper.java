/*
 * Reads active examine schemes from the epm database and turns their stored text fields into
 * expression objects, display strings and member-reference records. A range string such as
 * (Entity|E01!10,E02!20)(Account| ) is split into per-dimension lists of member number and scope
 * code, and switchDimRange2Express builds scope function calls from them. A stored formula keeps
 * each member set between double quotes: findMembInfoStr lifts those quoted parts out in order and
 * leaves a single A in each place, so the script parser sees plain names, and replaceFormulaMemb
 * later puts member groups back in the same left-to-right order. createMemberReference combines
 * range, dataset-info and formula parsing to gather member quotes for every scheme of a model and
 * saves them in one service call.
 */
package kd.epm.eb.business.examine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.rule.RuleUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NameExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 检查
 */
public class ExamineServiceHelper {

    /**
     * @param ids 检查方案主键集合
     */
    public static Collection<Map<String, Object>> query(final Set<Long> ids) {
        // Returned as it is when ids is null or empty, so callers always get a non-null, possibly
        // empty collection; it is also the result if the query gives no DataSet.
        Collection<Map<String, Object>> examines = new ArrayList<>(16);
        if(ids == null || ids.isEmpty()){
            return examines;
        }
        StringBuilder tempSql = new StringBuilder();
        // Only rows with fstatus '1' are read. The LEFT JOIN to t_eb_examine_temp gives one row
        // per linked template, so a scheme with several templates comes back as several maps with
        // the same id, and a scheme with none still appears with an empty template column.
        tempSql.append("SELECT A.FId \"id\", A.fname \"name\", A.fnumber \"number\", A.frangediminfo \"rangediminfo\", A.fformula \"formula\", ")
                .append("A.ffailoverval \"failoverval\", A.fcheckinfluence \"checkinfluence\", C.FBasedataId \"ebtemplates.fbasedataid\",")
                .append(" B.fbusinessmodel \"businessmodel\",A.ffailoverway \"failoverway\" ")
                .append("FROM t_eb_examine A ")
                .append("LEFT JOIN t_eb_examine_temp C ON C.FId=A.FId ")
                .append("LEFT JOIN t_eb_examinecategory B ON B.FId=A.fgroup ")
                .append("WHERE A.fstatus = '1' and A.FId in(");
          // Each id is written as a quoted literal followed by a comma, in set iteration order,
          // e.g. ids 5 and 7 give in('5','7', and the trailing comma is then replaced by the
          // closing bracket. The empty check above ensures at least one id, so deleteCharAt always
          // removes a comma.
          for (Long l : ids) {
              final long id = l;
              tempSql.append('\'').append(id).append("',");
          }
          tempSql.deleteCharAt(tempSql.length() - 1).append(')');

        // The DataSet is closed when this block ends, so its rows have to be turned into maps
        // inside it.
        try (DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), tempSql.toString(), null)) {
            if (ds != null) {
                examines = CommonServiceHelper.transDataSet(ds);
            }
        }
        return examines;
    }

    /**
     * Finds the active schemes linked to any of the given templates. Unlike query, the template
     * column is aliased ebtemplates.id, the IN list is built by SqlBuilder.appendIn, and the
     * statement runs through SqlBatchUtils.
     */
    public static Collection<Map<String, Object>> queryByTemplate(final Set<Long> templateIds) {
        Collection<Map<String, Object>> examines = new ArrayList<>(16);
        if(templateIds == null || templateIds.isEmpty()){
            return examines;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT A.FId \"id\", A.fname \"name\", A.fnumber \"number\", A.frangediminfo \"rangediminfo\", A.fformula \"formula\", ");
        sql.append("A.ffailoverway \"failoverway\", A.ffailoverval \"failoverval\", A.fcheckinfluence \"checkinfluence\", B.FbasedataId \"ebtemplates.id\" ");
        sql.append(",C.fbusinessmodel \"businessmodel\"");
        sql.append("FROM t_eb_examine A ");
        sql.append("LEFT JOIN t_eb_examine_temp B ON B.FId = A.FId ");
        sql.append("LEFT JOIN t_eb_examinecategory C ON C.FId=A.fgroup ");
        sql.append("where ");
        // Because the filter is on the joined template column, only schemes with at least one
        // matching template link are returned, one row per matching link.
        sql.appendIn("B.FbasedataId", templateIds.toArray(new Long[templateIds.size()]));
        sql.append(" AND A.fstatus = '1'");
        return SqlBatchUtils.getInstance().batchQuery(sql);
    }

    /**
     * 将维度范围字符串转换成 维度编码 -> 成员范围表达式 的映射
     * @param dimRangeStr 格式：(维度|成员!范围,成员!范围)(维度2|成员!范围)
     */
    public static Map<String, List<IExpress>> switchDimRange2Express(final String dimRangeStr) {
        // Blank input gives an empty map here, so the result is then an empty map too.
        Map<String, List<Pair<String, String>>> dimMembNumMap = parseDimRangeStr2Map(dimRangeStr);
        Map<String, List<IExpress>>    dimRangeExpr = new HashMap<String, List<IExpress>>(dimMembNumMap.size());
        List<IExpress>              membExpresList = null;
        FunctionExpr                      express  = null;
        MemberExpr                   membExpress   = null;
        String                              dimNum  = null;
        for (Map.Entry<String, List<Pair<String, String>>> entry : dimMembNumMap.entrySet()) {
            dimNum = entry.getKey();
            // Each (member, scope) pair becomes a FunctionExpr named after the scope with one
            // MemberExpr parameter. Example: (Entity|E01!20) gives Entity mapped to a single
            // Children call on member E01 of Entity.
            membExpresList = new ArrayList<IExpress>(entry.getValue().size());
            for (Pair<String, String> memb : entry.getValue()) {
                express = new FunctionExpr();
                // An unknown scope code gives an empty function name instead of an error.
                express.setFunctionName(getMembScope(memb.getValue()));
                membExpress = new MemberExpr();
                membExpress.setNumber(memb.getKey());
                membExpress.setDimNumber(dimNum);
                express.getParams().add(membExpress);
                membExpresList.add(express);
            }
            dimRangeExpr.put(dimNum, membExpresList);
        }

        return dimRangeExpr;
    }

    /**
     * Maps a stored scope code to the function name used in member range expressions. Codes that
     * are not listed, such as 80 or 100, fall to default and give an empty string. A null scope
     * throws NullPointerException, because a switch on a String reads the value.
     */
    public static String getMembScope(final String scope){
        String expressScope = "";
        switch (scope) {
            case "10":
                //自身
                expressScope = "Self";
                break;
            case "20":
                //直接下级
                expressScope = "Children";
                break;
            case "30":
                //直接下级含自身
                expressScope = "IChildrens";
                break;
            case "40":
                //子孙
                expressScope = "Descendants";
                break;
            case "50":
                //子孙含自身
                expressScope = "Idescendants";
                break;
            case "60":
                //直接同级
                expressScope = "Siblings";
                break;
            case "70":
                //直接同级含自身
                expressScope = "ISiblings";
                break;
            case "90":
                //所有明细
                expressScope = "Leafs";
                break;
            case "110":
                //所有非叶子
                expressScope = "NotLeafs";
                break;
            default:
                break;
        }
        return expressScope;
    }

    /**
     * @param dimRangeStr 格式：(维度|成员!范围,成员!范围)(维度2|成员!范围)
     * @return {维度编码:[(成员编码,范围)]}
     */
    public static Map<String, List<Pair<String, String>>>
                                        parseDimRangeStr2Map(String dimRangeStr) {
        Map<String, List<Pair<String, String>>>  dimMembNumMap = new HashMap<>(16);
        if(StringUtils.isBlank(dimRangeStr)){
            return dimMembNumMap;
        }
        List<Pair<String, String>> membNums = null;
        // The first and last characters are taken to be the outer brackets and dropped, and
        // splitting on )( then gives one Dim|members group each. Example:
        // (Entity|E01!10,E02!20)(Account| ) gives Entity|E01!10,E02!20 and Account| .
        dimRangeStr = dimRangeStr.substring(1, dimRangeStr.length() - 1);
        String[] dimGrops = dimRangeStr.split("\\)\\(");
        for (String dimInfoStr : dimGrops) {
            String dimNumber = dimInfoStr.split("\\|")[0]; //维度编码
            // Every group must contain a |; without one, index [1] throws
            // ArrayIndexOutOfBoundsException.
            String dimMembStr = dimInfoStr.split("\\|")[1]; //成员 memberNum!scope,
            membNums = new ArrayList<Pair<String, String>>(16);
            // A single space as the member part marks a dimension with no members; it still gets
            // an entry, with an empty list.
            if(!dimMembStr.equals(" ")){
                String[] membGrops = dimMembStr.split(",");

                //成员集合 成员编码!范围 存储!全部子级,亏损!全部子级
                //成员编码
                String memberNum;

                //范围
                String scope;
                for (String membStr : membGrops) {
                    // Every member entry must carry !scope. With Entity|E01!10,E02!20 the list
                    // becomes [(E01,10),(E02,20)].
                    memberNum = membStr.split("\\!")[0];
                    scope = membStr.split("\\!")[1];
                    membNums.add(new Pair<String,String>(memberNum, scope));
                }
            }

            // put replaces, so a dimension that appears again in a later group keeps only that
            // later group's members.
            dimMembNumMap.put(dimNumber, membNums);

        }
        return dimMembNumMap;
    }

    /**
     * 解析维度范围和公式中的成员，按 维度编码 -> 视图 -> 成员编码集合 分组
     */
    public static Map<String, Map<Long,Set<String>>>
    parseDimViewRangeStr2Map(Long modelId,Long busModelId,String dimRangeStr,String formula) {
        // The model cache resolves, for each dimension, the view id under which its members are
        // grouped.
        IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelId);
        Map<String, Map<Long,Set<String>>>  dimMembNumMap = new HashMap<>(16);
        if(!StringUtils.isBlank(dimRangeStr)){
            dimRangeStr = dimRangeStr.substring(1, dimRangeStr.length() - 1);
            String[] dimGrops = dimRangeStr.split("\\)\\(");
            for (String dimInfoStr : dimGrops) {
                String dimNumber = dimInfoStr.split("\\|")[0]; //维度编码
                String dimMembStr = dimInfoStr.split("\\|")[1]; //成员
                // Unlike parseDimRangeStr2Map, results are merged: a repeated dimension and view
                // share one set, and only the member number before ! is kept, without the scope. A
                // dimension with no members still gets an empty set under its view.
                Map<Long,Set<String>> viewNumbers = dimMembNumMap.computeIfAbsent(dimNumber ,v -> new HashMap<>(16));
                Long viewByBusModelAndDimNumber = modelCacheHelper.getViewByBusModelAndDimNumber(busModelId, dimNumber);
                Set<String> membNums = viewNumbers.computeIfAbsent(viewByBusModelAndDimNumber,v ->new HashSet<String>(16));
                if(!dimMembStr.equals(" ")){
                    String[] membGrops = dimMembStr.split(",");
                    //成员集合 成员编码!范围 存储!全部子级,亏损!全部子级
                    for (String membStr : membGrops) {
                        membNums.add(membStr.split("\\!")[0]);
                    }
                }
            }
        }
        if(!StringUtils.isBlank(formula)){
            // Here the formula is a comma-separated list of Dim|member pairs; double quotes are
            // removed from the dimension part only.
            String[] dimGrops = formula.split(",");
            String dimNum,membNum;
            Map<Long,Set<String>> viewNumbers;
            for (String dimMembStr : dimGrops) {
               dimNum = dimMembStr.split("\\|")[0];
               dimNum = dimNum.replace("\"","");
               membNum = dimMembStr.split("\\|")[1];
               viewNumbers = dimMembNumMap.computeIfAbsent(dimNum ,v -> new HashMap<>(16));
               Long id= null;
               // Account members are grouped by the dataset id of the member itself instead of by
               // the business model's view, so accounts of different datasets go into separate
               // sets.
               if (SysDimensionEnum.Account.getNumber().equals(dimNum)){
                   id= modelCacheHelper.getMember(dimNum,membNum).getDatasetId();
               }else {
                   id= modelCacheHelper.getViewByBusModelAndDimNumber(busModelId, dimNum);
               }
               Set<String> membNums = viewNumbers.computeIfAbsent(id, v -> new HashSet<String>(16));
               membNums.add(membNum);
            }
        }
        return dimMembNumMap;
    }


    /**
     * 将 公式字符串 转换成 对应的 由维度成员构成的表达式，解析不到表达式时返回 null
     */
    public static BinaryExpr switchFormulaStr2Express(String formualStr){
        // Example: "Account|A1,Entity|E1"-"Account|A2,Entity|E1" leaves the list
        // [Account|A1,Entity|E1, Account|A2,Entity|E1] and the string A-A for the parser.
        List<String>    membInfoStrList = new ArrayList<String>(16);
        formualStr = findMembInfoStr(membInfoStrList,formualStr);
        ScriptParseUtils parse = new ScriptParseUtils();
        BinaryExpr formulaExpress = null;
        List<IExpress> exprList = parse.prase(formualStr);
        if(exprList!=null && !exprList.isEmpty()){
            // Only the first parsed expression is used and it is cast to BinaryExpr, so the
            // formula has to parse to a binary operation at its top level.
            formulaExpress = (BinaryExpr)exprList.get(0);
            // Placeholders are replaced in the order they appeared in the text, starting from
            // index 0.
            replaceFormulaMemb(formulaExpress, 0, membInfoStrList);
        }
        return formulaExpress;
    }

    /**
     * Walks the left subtree before the right, depth first, which matches the left-to-right order
     * in which findMembInfoStr collected the quoted parts, so the counter picks the right string
     * for each NameExpr. It returns the next unused index so the caller carries on from there.
     * Example: if A-A+A parses as (A-A)+A, the inner node uses indexes 0 and 1 and returns 2, and
     * the outer right A takes index 2.
     */
    public static int replaceFormulaMemb(BinaryExpr currentExpress, int curMembCount, List<String>    membInfoStrList){
        // Nodes that are neither NameExpr nor BinaryExpr, such as numeric constants, stay in place
        // and use no index.
        if(currentExpress.getLeft() instanceof NameExpr){
            currentExpress.setLeft(getFormulaMembExpr(membInfoStrList.get(curMembCount++)));
        }else if(currentExpress.getLeft() instanceof BinaryExpr){
            curMembCount = replaceFormulaMemb((BinaryExpr)currentExpress.getLeft(), curMembCount, membInfoStrList);
        }
        if(currentExpress.getRight() instanceof NameExpr){
            currentExpress.setRight(getFormulaMembExpr(membInfoStrList.get(curMembCount++)));
        }else if(currentExpress.getRight() instanceof BinaryExpr){
            curMembCount = replaceFormulaMemb((BinaryExpr)currentExpress.getRight(), curMembCount, membInfoStrList);
        }
        return curMembCount;
    }

    /**
     * Turns one quoted part such as Account|A1,Entity|E1 into a MemberGroupExpr with one
     * MemberExpr per Dim|member pair, in the given order; every pair must contain a |.
     */
    public static IExpress getFormulaMembExpr(String membStr){
        MemberGroupExpr   membSetExpr = new MemberGroupExpr();
        MemberExpr           membExpr = null;
        String dimNum, mambNum;
        String[] dimGrops = membStr.split(",");
        for (String dimMembStr : dimGrops) {
            dimNum = dimMembStr.split("\\|")[0]; //维度编码
            mambNum = dimMembStr.split("\\|")[1]; //成员
            membExpr = new MemberExpr();
            membExpr.setDimNumber(dimNum);
            membExpr.setNumber(mambNum);
            membSetExpr.addMember(membExpr);
        }
        return membSetExpr;
    }

    /**
     * Scans character by character: each run between a pair of double quotes is appended to
     * membInfoStrList without its quotes and replaced by a single A in the returned string.
     * Example: "X|a"*2 adds X|a and returns A*2. An opening quote with no closing one takes the
     * rest of the text as the last entry. The list is only appended to, so callers pass an empty
     * one.
     */
    public static String findMembInfoStr(List<String> membInfoStrList, String formulaStr){
        char [] chars = formulaStr.toCharArray();
        StringBuilder sb = new StringBuilder();
        StringBuilder newSb = new StringBuilder();
        for (int i = 0; i < formulaStr.length(); i++) {
            if(chars[i]== '"'){
                newSb.append("A");
                // Steps over the opening quote; the inner loop stops on the closing quote, which
                // the outer loop's i++ then steps past.
                ++i;
                for (; i < formulaStr.length(); i++) {
                    if(chars[i] == '"'){
                        break;
                    }else{
                        sb.append(chars[i]);
                    }
                }
                membInfoStrList.add(sb.toString());
                sb.setLength(0);
            } else {
                newSb.append(chars[i]);
            }
        }
        return newSb.toString();
    }

    /**
     * @param dimMapMembNums
     * @return
     * 将 {维度:[成员1,成员1]}信息转换成 {维度:DynamicInfoCollection(id,number,name)} 信息
     */
    public static Map<String, DynamicInfoCollection>
        qureyDimMembInfo(Map<String, Set<String>> dimMapMembNums, final long modelId){
        // Resolves each dimension's member numbers to id, number and name rows of the member
        // entity for that dimension, limited to the given model.
        QFilter qModel = new QFilter("model", "=", modelId);
        Map<String, DynamicInfoCollection>  dimMembFullInfo = new HashMap<>(dimMapMembNums.size());
        // Both spellings of the dataset key are removed from the caller's map itself, so the
        // argument is changed and datasets get no entry in the result.
        dimMapMembNums.remove("dataset");
        dimMapMembNums.remove("Dataset");

        for (Map.Entry<String, Set<String>> entry : dimMapMembNums.entrySet()) {
            String dimNumber = entry.getKey(); //当前维度
            Set<String> membNumbers = entry.getValue();//当前维度下的成员集合

            String entityKey = SysDimensionEnum.getMemberTreemodelByNumberIgnoreCase(dimNumber);

            DynamicInfoCollection dimMembInfo = new DynamicInfoCollection(ResManager.loadKDString("维度成员信息", "ExamineServiceHelper_0", "epm-eb-business", new Object[0]),"id","number","name");

            // A dimension with a null or empty member set still gets an empty collection in the
            // result.
            if(membNumbers != null && !membNumbers.isEmpty()){
                //处理预算期间维的编码
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    String number;
                    // Budget period numbers are looked up one at a time, because each may be a
                    // period variable, read from eb_periodvariable, instead of a member.
                    for (String memberNumber : membNumbers) {
                        if(TemplateVarCommonUtil.checkIsVar(memberNumber,dimNumber)){
                            //处理期间变量的编码
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id,number,name", new QFilter[]{
                                    qModel,new QFilter("number", "=", memberNumber),new QFilter("dimension.number","=",dimNumber)
                            });
                            // Rows are added in the iteration order of the member set, one per
                            // number.
                            String id = dynamicObject.getString("id");
                            number = dynamicObject.getString("number");
                            String name = dynamicObject.getString("name");
                            dimMembInfo.addInfo(new Object[]{id, number, name});
                        }else{
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityKey, "id,number,name", new QFilter[]{
                                    qModel,new QFilter("number", "=", memberNumber),new QFilter("UPPER(dimension.number)", "=", dimNumber.toUpperCase(Locale.ROOT))
                            });
                            String id = dynamicObject.getString("id");
                            number = dynamicObject.getString("number");
                            String name = dynamicObject.getString("name");
                            dimMembInfo.addInfo(new Object[]{id, number, name});
                        }
                    }
                } else {
                    //查询出  返回的编码是原编码
                    DynamicObjectCollection dimMembObjs = QueryServiceHelper.query(entityKey, "id,number,name", new QFilter[]{
                            qModel, new QFilter("number", "in", membNumbers),new QFilter("UPPER(dimension.number)", "=", dimNumber.toUpperCase(Locale.ROOT))
                    });
                    // The in query returns only members that exist, so unknown numbers are simply
                    // missing from the collection; the dimension match ignores case because both
                    // sides are upper-cased.
                    for (DynamicObject dimMemb : dimMembObjs) {
                        String id = dimMemb.getString("id");
                        String number = dimMemb.getString("number");
                        String name = dimMemb.getString("name");
                        dimMembInfo.addInfo(new Object[]{id, number, name});
                    }
                }
            }
            // Every remaining dimension of the input gets an entry, filled or empty.
            dimMembFullInfo.put(dimNumber, dimMembInfo);
        }
        return dimMembFullInfo;
    }

    /**
     * Builds the display form of a stored formula: each quoted member set becomes {name|name}
     * using the names in dimMembFullInfo, while operators and other characters are copied as they
     * are. Example: "Account|A1,Entity|E1"+1 with names Sales and Head Office gives {Sales|Head
     * Office}+1.
     */
    public static String changeFormulaShow(String formulaStr,Map<String, DynamicInfoCollection> dimMembFullInfo){
        List<String> membInfoStrList = new ArrayList<>(16);
        formulaStr = findMembInfoStr(membInfoStrList, formulaStr);
        char[] newChars = formulaStr.toCharArray();
        int count = 0;
        StringBuilder formulaMembshowVal = new StringBuilder();
        StringBuilder formulashowVal = new StringBuilder();
        for (int i = 0; i < formulaStr.length(); i++) {
            // Each A in the placeholder string is read as a member set and takes the next entry of
            // membInfoStrList in order.
            if (newChars[i] == 'A') {
                String membInfoStr = membInfoStrList.get(count++);
                String dimNum;
                String membNum;
                String membName;
                String[] dimGroups = membInfoStr.split(",");
                for (String dimInfo : dimGroups) {
                    // Dataset parts are skipped, matching the dataset keys that qureyDimMembInfo
                    // removes.
                    if(dimInfo.indexOf("dataset")>-1 || dimInfo.indexOf("Dataset")>-1){
                        //跳过数据集
                        continue;
                    }
                    //根据成员编码 转换成 当前成员名字显示
                    dimNum = dimInfo.split("\\|")[0];
                    membNum = dimInfo.split("\\|")[1];
                    DynamicInfoCollection.InfoObject dimMembInfo = dimMembFullInfo.get(dimNum).getInfoByOneProp("number", membNum);
                    // If any member is not found, the whole result is an empty string instead of a
                    // partial display.
                    if (dimMembInfo == null) {
                        return "";
                    }
                    membName = (String)dimMembInfo.getValueByPropName("name");
                    //{成员名字 | 成员名字} 格式放入到 formulaMembshowVal
                    formulaMembshowVal.append(membName);
                    formulaMembshowVal.append("|");
                }
                // substring drops the | added after the last name before the set is wrapped in
                // braces, and the buffer is then cleared for the next set.
                formulashowVal.append("{").append(formulaMembshowVal.substring(0,
                        formulaMembshowVal.length() - 1)).append("}");

                formulaMembshowVal.setLength(0);
            } else {
                //此处会把运算符号放入到 formulashowVal
                formulashowVal.append(newChars[i]);
            }
        }
        return formulashowVal.toString();
    }

    /**
     * 
     * @param formulaMembInfos
     * @param membInfoStrList
     * @return
     */
    public static Map<String, Set<String>> mapDimMembNums(List<DynamicInfoCollection> formulaMembInfos, List<String> membInfoStrList){
        // Groups the members of every quoted formula part by dimension, with duplicates merged by
        // the sets. When formulaMembInfos is not null, it also appends one collection per part, in
        // part order, holding each member's number and dimension with null id and name.
        Map<String, Set<String>> dimMapMembNums = new HashMap<>(16);
        String dimNum,membNum;
        Set<String> membNums = null;
        DynamicInfoCollection membInfo = null; //维度成员编码名字集合
        String[] dimGroups;
        for (String membInfoStr : membInfoStrList) {
            dimGroups = membInfoStr.split(",");
            if(formulaMembInfos!=null){
                membInfo = new DynamicInfoCollection(ResManager.loadKDString("勾稽成员信息", "ExamineServiceHelper_1", "epm-eb-business", new Object[0]),"id","number","name", "dimNum");
            }
            //将成员按维度分类存放
            for (String dimInfo : dimGroups) {
                // Parts whose text contains the lowercase word dataset are skipped.
                if(dimInfo.indexOf("dataset")>-1){
                    //数据集的跳过
                    continue;
                }
                dimNum = dimInfo.split("\\|")[0]; //维度编码
                membNum = dimInfo.split("\\|")[1]; //成员编码
                membNums = dimMapMembNums.get(dimNum);
                // membInfo stays null when formulaMembInfos is null, so nothing is recorded per
                // part then.
                if(membInfo!= null){
                    membInfo.addInfo(null, membNum, null , dimNum);
                }

                //清洗成员编码到 【维度：[成员编码，成员编码]】
                if(membNums == null){
                    membNums = new HashSet<String>(16);
                    membNums.add(membNum);
                    dimMapMembNums.put(dimNum, membNums);
                } else {
                    membNums.add(membNum);
                }

            }
            if(formulaMembInfos!=null){
                formulaMembInfos.add(membInfo);
            }
        }
        return dimMapMembNums;
    }

    /**
     * 创建成员引用关系
     * @param modelId
     */
    public static void createMemberReference(Long modelId) {
        // 取出模型下所有的勾稽关系
        Map<String, Map<String, Object>> ruleColumnRowMap = DbUtils.getColumnRowMap(RuleUtils.class.getName(), DBRoute.of("epm"),
                "select fid,frangediminfo,fformula,fdimsetinfo from t_eb_examine where fmodelid = ?", ObjUtils.getObjectArray(modelId), "fid");
        // This cache serves the dimsetinfo lookups, while range and formula lookups use the cache
        // and dimension map fetched for each row below.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId,true);
        // Quotes from all schemes of the model are gathered here and saved together at the end.
        List<MemberQuoteDao> quotes = Lists.newLinkedList();
        for(Map.Entry<String,Map<String,Object>> entry : ruleColumnRowMap.entrySet()){
            Map<String, Object> rowMap = entry.getValue();

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Long resourceId = ObjUtils.getLong(rowMap.get("fid"));
            // 勾稽定义范围
            String rangeStrs = ObjUtils.getString(rowMap.get("frangediminfo"));
            // Variable values for the examine process type are fetched once per scheme row.
            Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(String.valueOf(ProcessTypeEnum.EXAMINE.getIndex()), modelId, null);
            if(StringUtils.isNotBlank(rangeStrs)) {
                // Strips the outer brackets and splits on )( as parseDimRangeStr2Map does; here
                // only the member number before ! is used and the scope is ignored.
                rangeStrs = rangeStrs.trim().substring(1, rangeStrs.length() - 1);
                String[] rangeArr = rangeStrs.split("\\)\\(");
                int length = rangeArr.length;
                for(int i = 0; i < length; i++) {
                    String dimensionNumber = rangeArr[i].split("\\|")[0]; // 维度编码
                    String memberRange = rangeArr[i].split("\\|")[1]; // 成员数据, 格式为：Y2020!自身，Y2021!自身
                    Dimension dimension = dimensionMap.get(dimensionNumber);
                    // Dimensions not found in the model's dimension map, and blank member parts,
                    // are skipped.
                    if(dimension != null && StringUtils.isNotBlank(memberRange)) {
                        String[] arrs = memberRange.split(",");
                        for(String arr : arrs) {
                            String memberNumber = arr.split("!")[0]; // 成员编码
                            // A variable member is recorded as a VARIABLE quote on the model's
                            // eb_periodvariable row numbered @BaseY; if there is no such row, no
                            // quote is added.
                            if(TemplateVarCommonUtil.checkIsVar(memberNumber,dimension.getNumber())){
                                ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimension.getNumber(), varValues);
                                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable","id",new QFilter("model","=" ,modelId).and("number","=","@BaseY").toArray());;
                                if (dynamicObject != null) {
                                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),  dynamicObject.getLong("id"),MemberTypeEnum.VARIABLE,MemberQuoteResourceEnum.Examine, resourceId));
                                }
                            }else{
                                // Plain members are found by number; numbers the dimension does
                                // not know add no quote.
                                Member member = dimension.getMember(memberNumber);
                                if (member != null) {
                                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(),MemberQuoteResourceEnum.Examine, resourceId));
                                }
                            }

                        }
                    }
                }
            }

            // 数据集
            String dimsetinfo = ObjUtils.getString(rowMap.get("fdimsetinfo"));
            // Entries are "dimension:memberId" separated by commas. Entries without a value after
            // ":" or of a dimension the model no longer has are skipped. Members here are looked
            // up by id, not by number.
            if (StringUtils.isNotBlank(dimsetinfo)) {
                String[] dimArr = dimsetinfo.split(",");
                for (String dimString : dimArr) {
                    String[] split = dimString.split(":");
                    if (split.length > 1) {
                        Dimension dimension = modelCache.getDimension(split[0]);
                        if (dimension == null) {
                            continue;
                        }
                        // The value after : has to be a numeric id, otherwise Long.parseLong
                        // throws NumberFormatException.
                        Member member = dimension.getMember(Long.parseLong(split[1]));
                        if (member != null) {
                            quotes.add(new MemberQuoteDao(modelId,0L, dimension.getId(), member.getId(),MemberQuoteResourceEnum.Examine, resourceId));
                        }
                    }
                }
            }
            // 定义公式
            String formula = ObjUtils.getString(rowMap.get("fformula"));
            if(StringUtils.isNotBlank(formula)){
                // The formula is parsed into an expression tree and parseExpr collects its member
                // numbers by dimension; a null tree leaves the map empty.
                BinaryExpr binaryExpr = switchFormulaStr2Express(formula);
                Map<String, Set<String>> memberMap = new HashMap<>(16);
                parseExpr(binaryExpr,memberMap);
                for(Map.Entry<String,Set<String>> entry1 : memberMap.entrySet()){
                    String dimensionNumber = entry1.getKey();
                    Dimension dimension = dimensionMap.get(dimensionNumber);
                    if(dimension == null){
                        continue;
                    }
                    for(String memberNumber : entry1.getValue()){
                        // Variables and plain members are handled as in the range part above, so
                        // one member can be quoted from both range and formula.
                        if(TemplateVarCommonUtil.checkIsVar(memberNumber,dimension.getNumber())){
                            ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimension.getNumber(), varValues);
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable","id",new QFilter("model","=" ,modelId).and("number","=","@BaseY").toArray());;
                            if (dynamicObject != null) {
                                quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),  dynamicObject.getLong("id"),MemberTypeEnum.VARIABLE,MemberQuoteResourceEnum.Examine, resourceId));
                            }
                        } else {
                            Member member = dimension.getMember(memberNumber);
                            if (member != null) {
                                quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),  member.getId(),MemberQuoteResourceEnum.Examine, resourceId));
                            }
                        }
                    }
                }
            }
        }
        // The save service is called only when at least one quote was found, once for the whole
        // model.
        if(!quotes.isEmpty()){
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    /**
     * Recursively walks the binary tree, sending member groups and single members to the overloads
     * below; other node types, such as constants, are ignored.
     */
    private static void parseExpr(BinaryExpr expr, Map<String, Set<String>> memberMap) {
        if(expr == null) {
            return;
        }
        if(expr.getLeft() instanceof BinaryExpr) {
            parseExpr((BinaryExpr) expr.getLeft(), memberMap);
        } else if(expr.getLeft() instanceof MemberGroupExpr) {
            parseExpr((MemberGroupExpr) expr.getLeft(), memberMap);
        } else if(expr.getLeft() instanceof MemberExpr) {
            parseExpr((MemberExpr) expr.getLeft(), memberMap);
        }
        if(expr.getRight() instanceof BinaryExpr) {
            parseExpr((BinaryExpr) expr.getRight(), memberMap);
        } else if(expr.getRight() instanceof MemberGroupExpr) {
            parseExpr((MemberGroupExpr) expr.getRight(), memberMap);
        } else if(expr.getRight() instanceof MemberExpr) {
            parseExpr((MemberExpr) expr.getRight(), memberMap);
        }
    }

    private static void parseExpr(MemberGroupExpr expr, Map<String, Set<String>> memberMap) {
        if(expr == null) {
            return;
        }
        // Each member in the group is recorded on its own, under its own dimension.
        for(MemberExpr memberExpr : expr.getMembers()) {
            parseExpr(memberExpr, memberMap);
        }
    }

    private static void parseExpr(MemberExpr expr, Map<String, Set<String>> memberMap) {
        if(expr == null || memberMap == null) {
            return;
        }
        // Members are keyed by their dimension number and the set merges duplicates, so a member
        // used twice in one formula is recorded once.
        Set<String> memberSet = memberMap.get(expr.getDimNumber());
        if(memberSet == null) {
            memberSet = new HashSet<>(16);
            memberMap.put(expr.getDimNumber(), memberSet);
        }
        memberSet.add(expr.getNumber());
    }

}
