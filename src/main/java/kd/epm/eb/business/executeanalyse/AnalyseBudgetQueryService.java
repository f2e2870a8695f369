/*
 * Builds budget execution analysis rows from OLAP cells. getAnalyseData widens the requested
 * members, runs one OLAP query, expands the row dimensions into every member combination and
 * passes each row to fillOtherData. For each row, fillOtherData reads the preset columns from the
 * queried cells under fixed change-type, audit-trail, data-type and version members. It then
 * derives the rate, actual and balance columns from those sibling values, evaluates the configured
 * formula columns, and drops rows whose value columns are all zero or empty. The service keeps no
 * state beyond the shared singleton and a logger, so each call works only on the maps passed in,
 * several of which it changes in place. Other helpers cap a query at 100000 member combinations,
 * key rows by their row members, cache row lookups, list permitted child members, and roll child
 * budget-period cells up into their parent periods.
 */
package kd.epm.eb.business.executeanalyse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.ext.expr.AnalyseExprParse;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;
import kd.epm.eb.olap.impl.metadata.DataRow;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.metadata.KDCellMeta;

/**
 * 预算执行分析获取预算业务服务
 */
public class AnalyseBudgetQueryService {

    /**
     * Shared singleton handed out by getInstance; the class has no per-call fields, so one
     * instance serves every caller.
     */
    private static final AnalyseBudgetQueryService instance = new AnalyseBudgetQueryService();
    
    private final static Log log = LogFactory.getLog(AnalyseBudgetQueryService.class);

    public static AnalyseBudgetQueryService getInstance() {
        return instance;
    }

    /**
     * 根据查询维度成员和方案配置查询分析数据，
     * @param queryInfo 查询维度和成员
     * @param schemeDimension 行维度、列维度、页维度
     * @param amountPeriods 查询维度数据的当前预算期间，年度预算期间，季度预算期间，月度预算期间
     * @param colKeys key(控制key)-value(预置列编号)
     * @param modelId 模型ID
     * @param dataSetId 体系ID
     * @param schemeId 方案ID
     * @param maxQueryData 最多查询的条数，传0代表查全部
     * @return 分析的结果 
     */
    public List<Map<String, Object>> getAnalyseData(Map<String, List<String>> queryInfo, SchemeDimension schemeDimension, Set<String> amountPeriods,
            Map<String, String> colKeys, Long modelId, Long dataSetId, Long schemeId, int maxQueryData) {
        // Each row map is keyed by the control keys of the row-dimension columns and later gains
        // one entry per value column.
        List<Map<String, Object>> analyseData = new ArrayList<>(16);

        // 分析用的维度集合 (行维度、列维度、页维度集合)
        List<String> rowDimKeys = schemeDimension.getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> pageDimKeys = schemeDimension.getPageDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        // Only the first column dimension is used below, so the scheme must define at least one
        // column dimension or colDimKeys.get(0) throws.
        List<String> colDimKeys = schemeDimension.getColDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());

        // 生成行维度),列维度,页维度 查询的数据
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Member lists are copied into sets so the helpers below can widen the query without
        // touching queryInfo, whose lists addDimMember still reads in their original order.
        Map<String, Set<String>> queryParam = new HashMap<>(16);
        queryInfo.forEach((key, value) -> queryParam.put(key, new HashSet<String>(value)));
        // Holds one fixed member for each dimension that is neither requested nor a row dimension
        // (its none member) plus one member per page dimension; fillOtherData copies it per row
        // and adds the row members.
        Map<String, String> dimMembers = new HashMap<>(16); // 当前不需要修改的维度，需要重页维度取得，可能多页分析，所以简单排除
        // 将未选中的维度设置为公共维度
        fillCustomMembers(queryParam, modelCacheHelper, dataSetId, dimMembers);
        // 执行分析查询数据
        addPageDims(dimMembers,pageDimKeys,queryParam);
        // Must run after fillCustomMembers, because it copies each of its four dimensions'
        // existing sets and would fail on a dimension with no entry.
        addSpecialMembers(queryParam);
        // One query serves every row; cells are found later by a MembersKey built from a full
        // dimension-to-member map, so a lookup hits only when every dimension carries the exact
        // member used in the stored cell.
        Map<MembersKey, IKDCell> dataMap = BgApplyBillUtils.getInstance().queryOlapData_new(modelCacheHelper, modelId, dataSetId, queryParam);
        
        // 生成模型，生成行维度的含量，填写到分析用的集合中
        addDimMember(rowDimKeys, queryInfo, colKeys, analyseData, new HashMap<>(16), 0);
        // Rows are generated before this check, so with no cells at all the caller still gets
        // every row-member combination, holding only its dimension columns and skipping the
        // all-empty filtering in fillOtherData.
        if (dataMap.size() == 0) {
            return analyseData;
        }
        // 填充数据
        return fillOtherData(analyseData, dataMap, dimMembers, colKeys, modelCacheHelper, amountPeriods,colDimKeys.get(0),dataSetId,schemeId,maxQueryData);
    }

    /**
     * Walks a period tree depth first: each leaf period is queried on its own with BudgetPeriod
     * narrowed to that single member, and each inner node first collects its children's cells and
     * then gains summed cells of its own through calculateCurCell. queryParam is changed in place,
     * so afterwards its BudgetPeriod entry holds the last leaf queried.
     */
    private Map<MembersKey, IKDCell> getOlapData(List<BudgetPeriodTree> treeNodes, Map<String, Set<String>> queryParam, IModelCacheHelper modelCacheHelper,
            Long modelId, Long dataSetId) {
        Map<MembersKey, IKDCell> dataMap = new HashMap<>(16);
        String dimKey = SysDimensionEnum.BudgetPeriod.getNumber();
        for (BudgetPeriodTree treeNode : treeNodes) {
            List<BudgetPeriodTree> children = treeNode.getChildren();
            if(children.size() == 0){
                // 下级查询
                String number = treeNode.getNumber();
                // Only the BudgetPeriod set is replaced; every other dimension keeps the members
                // passed in.
                queryParam.put(dimKey, Collections.singleton(number));
                dataMap.putAll(BgApplyBillUtils.getInstance().queryOlapData_new(modelCacheHelper, modelId, dataSetId, queryParam));
            }else{
                Map<MembersKey, IKDCell> dataMap_tmp = getOlapData(children, queryParam, modelCacheHelper, modelId, dataSetId);
                // Children are resolved first, so a node's sums are taken over child cells that
                // already include their own roll-ups.
                calculateCurCell(dataMap_tmp,treeNode,modelCacheHelper,dataSetId);
                dataMap.putAll(dataMap_tmp);
            }
        }
        return dataMap;
    }

    /**
     * Adds, for each distinct combination of non-period members found among the direct children's
     * cells, one parent-period cell whose value is the sum of the children's cells with those
     * members. Example: children C1 and C2 holding 10 and 5 under the same other members give one
     * parent cell of 15, built when the first of the two is met.
     */
    private void calculateCurCell(Map<MembersKey, IKDCell> dataMap, BudgetPeriodTree treeNode, IModelCacheHelper modelCacheHelper, Long dataSetId) {
        String[] dimensionNums = modelCacheHelper.getDimensionNums(dataSetId);
        String number = treeNode.getNumber();
        List<BudgetPeriodTree> children = treeNode.getChildren();
        List<String> childKeys = children.stream().map(BudgetPeriodTree::getNumber).collect(Collectors.toList());
        String dimKey = SysDimensionEnum.BudgetPeriod.getNumber();
        List<MembersKey> hasCalCells =  new ArrayList<>(16);
        // Iterates over a copy because the loop puts parent cells into dataMap; iterating dataMap
        // itself while adding would throw ConcurrentModificationException.
        Map<MembersKey, IKDCell> dataMap_tmp = new HashMap<>(dataMap);
        for (Map.Entry<MembersKey, IKDCell> dataEntry : dataMap_tmp.entrySet()) {
            MembersKey membersKey = dataEntry.getKey();
            Map<String, String> param = new HashMap<>(16);
            String[] originCellMeta = membersKey.getOriginCellMeta();
            String[] parentMeta = new String[originCellMeta.length];
            for(int i=0;i<originCellMeta.length;i++){
                // Cell members are read by position against dimensionNums, so both must list
                // dimensions in the same order; positions beyond the dataset's dimension count are
                // not mapped.
                if(i >= dimensionNums.length){
                    break;
                }
                String dimensionNum = dimensionNums[i];
                parentMeta[i] = originCellMeta[i];
                if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)){
                    parentMeta[i] = number;
                }
                param.put(dimensionNum, originCellMeta[i]);
            }
            String period = param.get(dimKey);
            // Cells whose period is not a direct child of this node are ignored, so each call sums
            // exactly one tree level.
            if(!childKeys.contains(period)){
                continue;
            }
            // 预算期间设置为父节点
            Map<String, String> tmp = new HashMap<>(param);
            tmp.put(dimKey, number);
            MembersKey parentMemberKey = BgApplyBillUtils.getInstance().getMembersKey(tmp, dimensionNums);
            // A parent combination reached again through a sibling child cell is skipped, so the
            // sum is computed and stored once.
            if(hasCalCells.contains(parentMemberKey)){
                continue;
            }
            BigDecimal parentValue = BigDecimal.ZERO;
            // 根据当前节点的预算期间，汇总下级
            for (String childKey : childKeys) {
                // param is reused: only the period changes per child, and the other members stay
                // those of the current cell.
                param.put(dimKey, childKey);
                MembersKey childMemberKey = BgApplyBillUtils.getInstance().getMembersKey(param, dimensionNums);
                IKDCell cell = dataMap.get(childMemberKey);
                // A child period with no cell for this combination adds nothing to the sum.
                if (cell != null) {
                    Object cellValue = cell.getValue().getValue();
                    parentValue = parentValue.add(ConvertUtils.toDecimal(cellValue));
                }
            }
            IKDCell cell = new KDCell(KDCellMeta.of(parentMeta));
            cell.setValue(KDValue.valueOf(parentValue));
            // The key's origin members are set to the new cell's members so a higher-level
            // calculateCurCell can read them by position like any queried cell.
            parentMemberKey.setOriginCellMeta(cell.getMeta().getNumber());
            dataMap.put(parentMemberKey, cell);
            hasCalCells.add(parentMemberKey);
        }
    }

    /**
     * Arranges period numbers into a forest using direct parent-child links of the BudgetPeriod
     * members. Example: if child period Q is seen first it becomes a root; when its parent Y
     * arrives, getParentPeriodNode finds Q among Y's member children, puts Q under Y, and Q leaves
     * the root list. Periods with no direct link to any other stay separate roots.
     */
    private List<BudgetPeriodTree> buildBudgetTreeNodes(Set<String> periods,IModelCacheHelper modelCacheHelper) {
        List<BudgetPeriodTree> treeNodes = new ArrayList<>(16);
        for (String period : periods) {
            // 当前节点
            BudgetPeriodTree budgetPeriodTree = new BudgetPeriodTree(period);
            // 当前节点在树节点中获取父节点
            // 如果父节点不是空的，向父节点挂子节点，如果父节点为空。视为树的根节点，挂在treeNodes
            // 视为树的根节点时，获取所有他的子节点，从treeNode中移除
            List<BudgetPeriodTree> children = new ArrayList<>(16);
            // children receives the existing nodes found to be direct children of this period;
            // they have already been added under the new node.
            BudgetPeriodTree parentTreeNode = getParentPeriodNode(treeNodes,budgetPeriodTree,period,children,modelCacheHelper);
            if (parentTreeNode == null) {
                treeNodes.add(budgetPeriodTree);
            } else {
                parentTreeNode.getChildren().add(budgetPeriodTree);
            }
            if(children.size() == 0){
                continue;
            }
            // Takes the adopted nodes out of the root list; nodes found below a root are not in
            // that list, so removeAll leaves them where they were.
            treeNodes.removeAll(children);
        }

        return treeNodes;
    }

    /**
     * Scans one level of nodes, and the levels below while no parent is found, making two checks
     * per node: whether the node's member is a direct child of the new period's member (the node
     * is then adopted and reported through children), and whether the new period's member is a
     * direct child of the node's member (the node is then the parent). Returns the parent node, or
     * null.
     */
    private BudgetPeriodTree getParentPeriodNode(List<BudgetPeriodTree> treeNodes,BudgetPeriodTree budgetPeriodTree,
            String period,List<BudgetPeriodTree> children,IModelCacheHelper modelCacheHelper) {
        BudgetPeriodTree parentTreeNode = null;
        String dimKey = SysDimensionEnum.BudgetPeriod.getNumber();
        for (BudgetPeriodTree treeNode : treeNodes) {
            Member curMember = modelCacheHelper.getMember(dimKey,period);
            Member member = modelCacheHelper.getMember(dimKey,treeNode.getNumber());
            // 判断当前member是否是treeNode的父节点
            List<Member> curChildren = curMember.getChildren();
            // 如果是，插入到子节点
            if(curChildren.contains(member)){
                children.add(treeNode);
                budgetPeriodTree.getChildren().add(treeNode);
            }
            // 判断treeNode是否是当前节点的父节点
            curChildren = member.getChildren();
            if(curChildren.contains(curMember)){
                parentTreeNode = treeNode;
            }
            
            // Once a parent is known, deeper levels are no longer searched, but the remaining
            // nodes at this level are still checked for adoption.
            if(parentTreeNode != null){
                continue;
            }
            
            // 递归查找结果
            List<BudgetPeriodTree> children1 = treeNode.getChildren();
            if(children1.size() == 0){
                continue;
            }
            parentTreeNode = getParentPeriodNode(children1,budgetPeriodTree,period,children,modelCacheHelper);
        }
        
        return parentTreeNode;
    }

    /**
     * Adds exactly the ChangeType, AuditTrail, DataType and Version members that
     * replaceDimRangeByPreColType puts into lookup keys, so the single query also returns the
     * occupation, execution, initial actual and budget-occupation cells. Members already requested
     * are kept, and duplicates are absorbed by the sets.
     */
    private void addSpecialMembers(Map<String, Set<String>> queryInfo) {
        Set<String> tmp = queryInfo.get(SysDimensionEnum.ChangeType.getNumber());
        // The set is copied rather than added to, since fillCustomMembers may have stored an
        // immutable singleton; a missing entry makes the HashSet constructor throw
        // NullPointerException.
        Set<String> changeTypeMembers = new HashSet<>(tmp);
        changeTypeMembers.add("Occupation");
        changeTypeMembers.add("Execute");
        changeTypeMembers.add("ActualChanges");
        queryInfo.put(SysDimensionEnum.ChangeType.getNumber(),changeTypeMembers);
        tmp = queryInfo.get(SysDimensionEnum.AuditTrail.getNumber());
        Set<String> auditTrails = new HashSet<>(tmp);
        auditTrails.add("EntityInput");
        auditTrails.add("BudgetOccupation");
        queryInfo.put(SysDimensionEnum.AuditTrail.getNumber(),auditTrails);
        tmp = queryInfo.get(SysDimensionEnum.DataType.getNumber());
        Set<String> dataTypes = new HashSet<>(tmp);
        dataTypes.add("Actual");
        queryInfo.put(SysDimensionEnum.DataType.getNumber(),dataTypes);
        tmp = queryInfo.get(SysDimensionEnum.Version.getNumber());
        Set<String> versions = new HashSet<>(tmp);
        versions.add("ACTUAL");
        queryInfo.put(SysDimensionEnum.Version.getNumber(),versions);
    }

    /**
     * 没有选中成员 只要的维度和维度成员
     * @param queryParam
     * @param modelCacheHelper
     * @param dataSetId
     * @param dimMembers
     */
    public void fillCustomMembers(Map<String, Set<String>> queryParam, IModelCacheHelper modelCacheHelper, Long dataSetId, Map<String, String> dimMembers) {
        // For each dataset dimension absent from queryParam, puts that dimension's none member
        // both into the query and into dimMembers, so every dataset dimension has a member when
        // querying and when building lookup keys. Dimensions already requested are left alone and
        // get no dimMembers entry here.
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        dimensionList.forEach(e->{
            String number = e.getNumber();
            if(!queryParam.containsKey(number)){
                queryParam.put(number, Collections.singleton(e.getNoneNumber()));
                dimMembers.put(number, e.getNoneNumber());
            }
        });
    }

    /**
     * 填充分析数据
     * @param analyseData 包含行维度的数据集
     * @param dataMap 查询数据
     * @param dimMembers 其他不需要修改的维度各成员
     * @param colKeys 列控制key和列对象
     * @param modelCacheHelper
     * @param amountPeriods 汇总的预算期间
     * @param colDimKey 列维度
     * @param dataSetId 数据集
     * @param schemeId 方案ID
     * @param maxQueryData 最大查询数据
     * @return
     */
    private List<Map<String, Object>> fillOtherData(List<Map<String, Object>> analyseData, Map<MembersKey, IKDCell> dataMap, Map<String, String> dimMembers,
            Map<String, String> colKeys, IModelCacheHelper modelCacheHelper, Set<String> amountPeriods,String colDimKey,Long dataSetId, Long schemeId, int maxQueryData) {
        // Fills each row of analyseData in place and returns the kept rows in input order,
        // stopping once maxQueryData rows are kept unless it is 0. Keys are built against the
        // dataset's dimension list, matching the keys of the queried cells.
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);

        List<SchemeColSetting> schemeColSettings = ExecuteAnalyseUtil.getInstance().getSchemeColSettingsById(schemeId);
        // Duplicate setting ids keep the later setting instead of making toMap throw.
        Map<Long, SchemeColSetting> colSettingMap = schemeColSettings.stream().collect(Collectors.toMap(SchemeColSetting::getId, e->e,(n1,n2) -> n2));
        // Indexes the shown non-formula columns for expression parsing in getFormulaValue.
        List<IDataRow> dataRows = convertToDataRows(schemeColSettings);

        List<Map<String, Object>> retData = new ArrayList<>(16);

        // 填写其它数据
        for (Map<String, Object> analyseDataMap : analyseData) {
            // 如果公式中用到分析列，分析列需要与公式列最后计算（存在公式嵌套情况）
            List<String> formulaCols = new ArrayList<>(16); // 嵌套函数公式列
            List<String> otherCols = new ArrayList<>(16); // 其他函数公式列
            List<String> preFormulaCols = new ArrayList<>(16); // 预制公式（也属于其他类，单独标记跟随嵌套公式列一起计算）
            // 获取当前数据的公共成员
            Map<String, String> dimMembers_new = new HashMap<>(dimMembers);
            // colKeys maps a row entry's control key to its column number; for dimension columns
            // that is the dimension number, and the row value becomes that dimension's member.
            analyseDataMap.forEach((key1, value1) -> {
                String dimKey = colKeys.get(key1);
                if (isDimensionCol(dimKey,modelCacheHelper)) {
                    dimMembers_new.put(dimKey, value1.toString());
                }
            });

            // colKeys iterates in hash order; each preset value reads its own cell and does not
            // depend on the others, while every value built from other columns is deferred until
            // after this loop.
            for (Map.Entry<String, String> colKey : colKeys.entrySet()) {
                String key = colKey.getKey();
                String value = colKey.getValue();
                if (isDimensionCol(value,modelCacheHelper)) {
                    // 维度列已在行数据中
                    continue;
                }
                // Columns with no preset type split two ways: numbers starting with "formula" go
                // to dealFormulaCols, all others to dealOtherCols.
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(value);
                if (preColType == null) {
                    // 不是预制列
                    if (value.startsWith("formula")) {
                        // 需要二次计算公式列
                        formulaCols.add(key);
                        continue;
                    }
                    // 其它类型
                    otherCols.add(key);
                } else {
                    // 只记录都需要替换成员的 公式列
                    Map<String, String> memberMap = addColDimMember(key, colKeys, dimMembers_new,colDimKey);
                    // For BUD_ACT_RATE, ACTUAL and BALANCE this only records the key; the cell
                    // lookup below still runs, and dealPreFormulaCols later replaces its result.
                    replaceDimRangeByPreColType(memberMap, preColType, preFormulaCols, key);

                    // A null column member means the column's header key has no colKeys entry; the
                    // value is then summed over amountPeriods used as column-dimension members.
                    String colMember = memberMap.get(colDimKey);
                    // 只查询列成员数据
                    Object result = BigDecimal.ZERO;
                    // A missing cell leaves the value at zero.
                    if (colMember != null) {
                        MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(memberMap, dimensionList);
                        IKDCell cell = dataMap.get(membersKey);
                        if (cell != null) {
                            // 有数据 填写结果
                            result = cell.getValue().getValue();
                            if(AnalysePreColType.BUD_OCCUPY == preColType){
                                // Budget occupation is shown negated and passes through double, so
                                // a cell of 250 is stored as the BigDecimal -250.0.
                                result = BigDecimal.valueOf( -ConvertUtils.toDecimal(cell.getValue().getValue()).doubleValue() );
                            }
                        }
                    } else {
                        // 查询汇总值
                        Map<String, String> memberMap_new = new HashMap<>(memberMap);
                        // Example: amountPeriods P1 and P2 holding 100 and 40 give 140, or -140
                        // for BUD_OCCUPY; periods without a cell add nothing.
                        for (String amountPeriod : amountPeriods) {
                            memberMap_new.put(colDimKey, amountPeriod);
                            MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(memberMap_new, dimensionList);
                            IKDCell cell = dataMap.get(membersKey);
                            if (cell != null) {
                                // 添加预算占用，占用为负值
                                if(AnalysePreColType.BUD_OCCUPY == preColType) {
                                    result = ((BigDecimal)result).subtract(ConvertUtils.toDecimal(cell.getValue().getValue())) ;
                                }else {
                                    result = ((BigDecimal)result).add(ConvertUtils.toDecimal(cell.getValue().getValue())) ;
                                }
                            }
                        }
                    }
                    analyseDataMap.put(key, result);
                }
            }
            // 填写预制预算公式列数据
            dealPreFormulaCols(preFormulaCols, analyseDataMap, colKeys);
            // 处理公式列数据
            dealFormulaCols(formulaCols, colKeys, analyseDataMap, colSettingMap, dataRows, dimMembers_new, modelCacheHelper, dataMap, dimensionList,colDimKey);
            // Runs after the preset, derived and formula values are in place, and leaves the row
            // unchanged.
            dealOtherCols(otherCols, colKeys, analyseDataMap);
            
            // 如果全部数据都是0，不显示
            if(isAllColEmpty(analyseDataMap, colKeys,modelCacheHelper)){
                // Rows whose value columns are all zero or null are dropped and do not count
                // toward maxQueryData.
                continue;
            }
            
            retData.add(analyseDataMap);
            // maxQueryData 0 means no limit.
            if(maxQueryData == 0){
                continue;
            }
            
            // 达到查询范围
            int retSize = retData.size();
            // Example: with maxQueryData 50 the loop stops right after the 50th kept row, and
            // later input rows are not filled at all.
            if(retSize == maxQueryData){
                break;
            }
        }
        return retData;
    }

    /**
     * 构建dataRow的index,可计算公式行
     * @param schemeColSettings
     */
    public List<IDataRow> convertToDataRows(List<SchemeColSetting> schemeColSettings) {
        // Makes one DATA row per shown non-formula column, indexed by the column's order as a
        // string; hidden and formula columns get none. getFormulaValue maps these by index, so two
        // such columns with the same order make Collectors.toMap throw IllegalStateException
        // there.
        List<IDataRow> dataRows = new ArrayList<>(16);
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if(schemeColSetting.getShow() && (schemeColSetting.getColType() != SchemeColType.FORMULA)) {
                DataRow dataRow = new DataRow();
                dataRow.setIndex(String.valueOf(schemeColSetting.getOrder()));
                dataRow.setDataRowType(DataRowEnum.DATA);
                dataRows.add(dataRow);
            }
        }
        return dataRows;
    }
    
    /**
     * 所有非维度列是否都是空的
     * @param analyseDataMap
     * @param colKeys
     * @param modelCacheHelper
     * @return
     */
    public boolean isAllColEmpty(Map<String, Object> analyseDataMap, Map<String, String> colKeys, IModelCacheHelper modelCacheHelper){
        
        // A null map counts as empty. Dimension columns are ignored whatever they hold.
        if(analyseDataMap == null){
            return true;
        }
        
        for (Map.Entry<String,Object> analyseData : analyseDataMap.entrySet()) {
            String key = analyseData.getKey();
            if(isDimensionCol(colKeys.get(key),modelCacheHelper)){
                continue;
            }
            Object value = analyseData.getValue();
            if(value == null){
                continue;
            }else {
                // Values are compared to zero through double, so 0 and 0.00 both count as empty;
                // the first non-zero value ends the scan.
                if(ConvertUtils.toDecimal(value)!= null && BigDecimal.ZERO.doubleValue() != ConvertUtils.toDecimal(value).doubleValue()) {
                    return false;
                }
            } 
        }
        return true;
    }


    /** 
     * 计算预置公式列（达成率、实际数、结余）
     * @param preFormulaCols
     * @param analyseDataMap
     * @param colKeys
     */
    public void dealPreFormulaCols(List<String> preFormulaCols, Map<String, Object> analyseDataMap, Map<String, String> colKeys) {
        // Sibling preset values are found by swapping this column's preset number in its key for
        // the sibling's number, so all of them share the same header part; a missing sibling reads
        // as zero.
        for (String preFormulaCol : preFormulaCols) {
            // 根据列编号获取预置类型
            String value = colKeys.get(preFormulaCol);
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(value);
            if (preColType == null) {
                continue;
            }
            switch (preColType) {
                case BUD_ACT_RATE:
                    // 找到要替换掉成员的预置列预算，初始+执行+预算占用+初始执行（年初预置列名称为预置列名+“_期间编码_" 同前缀）
                    BigDecimal actualData = getActualData(preFormulaCol, analyseDataMap, preColType);
                    // 预算
                    BigDecimal budgetValue = getAnalyseValue(analyseDataMap, getPreColKey(preFormulaCol, preColType, AnalysePreColType.BUDGET));
                    // A budget of zero, whatever its scale,
                    // leaves the cell unchanged. The rate is actual × 100 / budget, rounded
                    // half-up to 2 places. Example: actual 37 and budget 120 give "30.83%".
                    if (budgetValue.compareTo(BigDecimal.ZERO) != 0) {
                        analyseDataMap.put(preFormulaCol, actualData.multiply(BigDecimal.TEN.pow(2)).divide(budgetValue,2,4) + "%");
                    }
                    break;
                case ACTUAL:
                    // 实际数
                    analyseDataMap.put(preFormulaCol, getActualData(preFormulaCol, analyseDataMap, preColType));
                    break;
                case BALANCE:
                    // 结余
                    analyseDataMap.put(preFormulaCol, getBalanceData(preFormulaCol, preColType, analyseDataMap));
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * 结余=预算-占用-执行-初始执行-预算占用
     * @param preFormulaCol
     * @param preColType
     * @param analyseDataMap
     * @return
     */
    private BigDecimal getBalanceData(String preFormulaCol, AnalysePreColType preColType, Map<String, Object> analyseDataMap) {
        // Subtracts from the budget, in order, occupation, execution, initial actual and budget
        // occupation, where budget occupation is the value fillOtherData stored negated. Example:
        // budget 1000, occupation 200, execution 300 and zero for the other two give 500.
        return subtractValue(getAnalyseValue(analyseDataMap, getPreColKey(preFormulaCol, preColType, AnalysePreColType.BUDGET)),
                getAnalyseValue(analyseDataMap, getPreColKey(preFormulaCol, preColType, AnalysePreColType.OCCUPY)),
                getAnalyseValue(analyseDataMap, getPreColKey(preFormulaCol, preColType, AnalysePreColType.EXECUTE)),
                getAnalyseValue(analyseDataMap, getPreColKey(preFormulaCol, preColType, AnalysePreColType.INIT_ACTUAL)),
                getAnalyseValue(analyseDataMap, getPreColKey(preFormulaCol, preColType, AnalysePreColType.BUD_OCCUPY)));
    }

    /**
     * The first argument is the starting value and each later one is subtracted in turn; with no
     * arguments the result is null.
     */
    private BigDecimal subtractValue(BigDecimal... values){
        BigDecimal retValue = null;
        for(BigDecimal value:values){
            if(retValue == null){
                retValue = value;
            }else{
                retValue = retValue.subtract(value);
            }
        }
        return retValue;
    }

    /**
     * 实际数：占用+执行+初始执行+预算占用
     * @param preFormulaCol
     * @param analyseDataMap
     * @param preColType
     * @return
     */
    private BigDecimal getActualData(String preFormulaCol, Map<String, Object> analyseDataMap, AnalysePreColType preColType) {
        return addAllValues(getAnalyseValue(analyseDataMap, getPreColKey(preFormulaCol, preColType, AnalysePreColType.OCCUPY)),
                getAnalyseValue(analyseDataMap, getPreColKey(preFormulaCol, preColType, AnalysePreColType.EXECUTE)),
                getAnalyseValue(analyseDataMap, getPreColKey(preFormulaCol, preColType, AnalysePreColType.INIT_ACTUAL)),
                getAnalyseValue(analyseDataMap, getPreColKey(preFormulaCol, preColType, AnalysePreColType.BUD_OCCUPY)));
    }

    /**
     * Starts from zero, so an empty call yields 0.
     */
    private BigDecimal addAllValues(BigDecimal ...values){
        BigDecimal retValue = new BigDecimal(0);
        for (BigDecimal value : values) {
            retValue = retValue.add(value);
        }
        return retValue;
    }

    /**
     * An absent or null entry reads as zero; anything else goes through ConvertUtils.toDecimal.
     */
    private BigDecimal getAnalyseValue(Map<String, Object> analyseDataMap,String preColKey){
        Object value = analyseDataMap.get(preColKey);

        if(value == null){
            return BigDecimal.ZERO;
        }
        return ConvertUtils.toDecimal(value);
    }

    /**
     * String.replace swaps every occurrence of the current preset number in the key, not only the
     * trailing column part.
     */
    private String getPreColKey(String key, AnalysePreColType curPreColType, AnalysePreColType preColType) {
        return key.replace(curPreColType.getNumber(), preColType.getNumber());
    }


    /**
     * 转换公式获取对应的
     * @param formulaCols 公式列控制key
     * @param colKeys 控制列key-列编号
     * @param analyseDataMap 分析数据
     * @param colSettingMap 列编号 + 列信息
     * @param dataRows 列index和dataRow(index,其他随机字段)
     * @param memberMap 控制列key-成员编号
     * @param modelCacheHelper 
     * @param dataMap 查询数据
     * @param dimensionList
     * @param colDimKey
     */
    public void dealFormulaCols(List<String> formulaCols, Map<String, String> colKeys, Map<String, Object> analyseDataMap, Map<Long, SchemeColSetting> colSettingMap,
            List<IDataRow> dataRows, Map<String, String> memberMap, IModelCacheHelper modelCacheHelper, Map<MembersKey, IKDCell> dataMap,List<kd.epm.eb.common.cache.impl.Dimension> dimensionList,String colDimKey) {
        // 公式列
        Map<Long, Set<String>> formulaMap = new HashMap<>(16);
        // The column id is whatever follows "formula" in the column number; a non-numeric
        // remainder throws NumberFormatException.
        for (String formulaCol : formulaCols) {
            long colId = Long.parseLong(colKeys.get(formulaCol).replace("formula", ""));
            Set<String> controlKeys = formulaMap.computeIfAbsent(colId, k -> new HashSet<>(16));
            controlKeys.add(formulaCol);
        }

        for (Map.Entry<Long, Set<String>> formulaEntry : formulaMap.entrySet()) {
            // Each result enters the row at once, so a formula column that reads another formula
            // column through getAllVariables sees its value only if that column came earlier in
            // this hash-ordered loop, and zero otherwise.
            for (String controlKey : formulaEntry.getValue()) {
                Object formulaValue = getFormulaValue(analyseDataMap, colSettingMap, formulaEntry.getKey(), controlKey, colKeys, dataRows, memberMap, modelCacheHelper, dataMap,dimensionList,colDimKey);
                analyseDataMap.put(controlKey, formulaValue);
            }
        }
    }

    /**
     * 获取当前列的公式
     * @param analyseDataMap 数据
     * @param colSettingMap 列ID和列信息
     * @param colId 公式列Id
     * @param controlKey 控制列key
     * @param colKeys 控制列key和列编号
     * @param dataRows 列index和随机字段数据集
     * @param memberMap
     * @param modelCacheHelper
     * @param dataMap 查询数据
     * @return 当前列公式的结果
     */
    private Object getFormulaValue(Map<String, Object> analyseDataMap, Map<Long, SchemeColSetting> colSettingMap, Long colId, String controlKey,
            Map<String, String> colKeys, List<IDataRow> dataRows, Map<String, String> memberMap, IModelCacheHelper modelCacheHelper,
            Map<MembersKey, IKDCell> dataMap,List<kd.epm.eb.common.cache.impl.Dimension> dimensionList,  String colDimKey) {
        // The setting's formula is JSON with "expr", the expression, and "fm", the display format.
        // The expression is parsed against the column rows and this column's members; an EmptyExpr
        // result means a plain Excel-style formula over the row's values, and any other result
        // computes from the queried cells.
        Map<String, IDataRow> dataRowMap = dataRows.stream().collect(Collectors.toMap(IDataRow::getIndex, v -> v));

        // colId must have a setting in colSettingMap, or getFormula is called on null.
        SchemeColSetting schemeColSetting = colSettingMap.get(colId);
        String formula = schemeColSetting.getFormula();
        Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
        String expr = formulaMap.get("expr");

        DataRow dataRow = new DataRow();
        dataRow.setExpression(expr);
        // This column's members: the row's members plus the column-dimension member taken from the
        // header key.
        Map<String,String> dimMembers = addColDimMember(controlKey,  colKeys, memberMap,colDimKey);
        IAnalyseExpr analyseExpr = AnalyseExprParse.parse(dataRow, modelCacheHelper, dataRowMap, dimMembers);
        Object value = null;
        if (analyseExpr instanceof EmptyExpr) {

            // 如果没有公式直接使用公式的替换变量的方式进行计算；
            Expr expression = FormulaEngine.parseFormula(expr);

            // 通过表达式解析的方式获取表达式的变量放置到 集合中
            Map<String, Object> variableMap = getAllVariables(analyseDataMap, controlKey, colKeys, colSettingMap);
            // 表达式执行
            try{
                value = FormulaEngine.execExcelFormula(expression, variableMap);
            }catch (ArithmeticException exception){
                // An ArithmeticException, such as a BigDecimal division by zero, yields zero
                // instead of failing the row.
                value = BigDecimal.ZERO;
            }

        } else {
            // 将维度和成员
            Map<String, Integer> dimIndexMap = new HashMap<>(16);
            // Gives each dimension its 1-based position in dataset order, the same order
            // getMembersKey uses with this dimensionList.
            for(int i=0;i<dimensionList.size();i++){
                String number = dimensionList.get(i).getNumber();
                dimIndexMap.put(number,i+1);
            }
            // 取得当前列所有量度的值，然后再取公式的值
            value = analyseExpr.calc(BgApplyBillUtils.getInstance().getMembersKey(dimMembers, dimensionList),dataMap, dimIndexMap);
        }
        // The format is applied only to BigDecimal results; other result types are returned
        // unchanged.
        String fm = formulaMap.get("fm");
        if(value instanceof BigDecimal){
            boolean isRate = false;
            if(fm.endsWith("%")){
                // Percentage formats scale by 100 before rounding.
                value = ((BigDecimal)value).multiply(BigDecimal.TEN.pow(2));
                isRate = true;
            }
            // 对小数位并自动扩展
            int scale = ExecuteAnalyseUtil.getInstance().getScaleByFm(fm);
            // Rounding mode 4 is ROUND_HALF_UP. Example: 0.12345 with a percent format of scale 2
            // becomes 12.345, then 12.35, returned as "12.35%".
            value = ((BigDecimal)value).setScale(scale, 4);

            if(isRate){
                if(((BigDecimal)value).doubleValue() == BigDecimal.ZERO.doubleValue()){
                    // A zero rate becomes null, which isAllColEmpty treats as empty.
                    value = null;
                }else{
                    value = value + "%";
                }
            }
        }

        return value;
    }

    /**
     * 只保留表达式中变量有关的数据
     * @param analyseDataMap 公共数据集
     * @param controlKey 变量
     * @param colKeys 控制列key和列编号
     * @param colSettingMap
     * @return
     */
    private Map<String,Object> getAllVariables(Map<String, Object> analyseDataMap,
                                               String controlKey, Map<String, String> colKeys, Map<Long, SchemeColSetting> colSettingMap) {
        // For every configured column, builds the key this row would hold for it by swapping the
        // current column's number in controlKey for that column's number, and exposes the value as
        // "A" plus the column id. Example: for key "entryentity_H_N1" with number N1, a column
        // with number N2 and id 7 becomes variable A7, read from "entryentity_H_N2". Missing
        // values become zero, so every variable is always defined.
        Map<String,Object> variableMap = new HashMap<>(16);
        for(Map.Entry<Long, SchemeColSetting> entry:colSettingMap.entrySet()){
            Long pkId = entry.getKey();
            SchemeColSetting schemeColSetting = entry.getValue();
            String number = schemeColSetting.getNumber();
            String replaceKey = controlKey.replace(colKeys.get(controlKey),number);
            Object value = analyseDataMap.get(replaceKey);
            if(value == null){
                variableMap.put("A" + pkId, BigDecimal.ZERO);
            }else{
                variableMap.put("A" + pkId, value);
            }
        }
        return variableMap;
    }

    /**
     * 其他类型的列，预置已经处理过了，这里是用户增加的自定义列，暂无操作
     * @param otherCols
     * @param colKeys
     * @param analyseDataMap
     */
    public void dealOtherCols(List<String> otherCols, Map<String, String> colKeys, Map<String, Object> analyseDataMap) {
        // do nothing
    }

    /**
     * 替换公式列中需要替换的成员到成员集合中
     * @param memberMap
     * @param preColType
     * @param preFormulaCols
     * @param key 有预置列的控制列key
     */
    private void replaceDimRangeByPreColType(Map<String, String> memberMap, AnalysePreColType preColType, List<String> preFormulaCols, String key) {
        // The derived types are only recorded here. OCCUPY, EXECUTE and INIT_ACTUAL read Actual
        // data under EntityInput with their own change type; BUD_OCCUPY overrides only the audit
        // trail; any other type keeps the row's members. Each member set here must be among those
        // addSpecialMembers added to the query, or no cell is found.
        switch (preColType) {
            case BUD_ACT_RATE:
            case ACTUAL:
            case BALANCE:
                preFormulaCols.add(key);
                break;
            case OCCUPY:
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(),"Occupation");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(),"EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(),"Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(),"ACTUAL");
                break;
            case EXECUTE:
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(),"Execute");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(),"EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(),"Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(),"ACTUAL");
                break;
            case INIT_ACTUAL:
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(),"ActualChanges");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(),"EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(),"Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(),"ACTUAL");
                break;
            case BUD_OCCUPY:
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(),"BudgetOccupation");
                break;
            default:
                break;
        }
    }

    /**
     * 将获取列的控制key替换成编号，填入MAP
     * @param controlKey
     * @param colKeys
     * @param dimMembers
     * @param colDimKey
     * @return
     */
    private Map<String, String> addColDimMember(String controlKey, Map<String, String> colKeys,
            Map<String, String> dimMembers, String colDimKey) {
        // Control keys have the form "entryentity_" + header key + "_" + column number; stripping
        // both parts leaves the header key, whose colKeys entry is the column-dimension member.
        // Example: "entryentity_H_N", with colKeys mapping it to "N" and "H" to "M", sets the
        // column dimension to M. An unmapped header key stores null. The returned map is a copy,
        // so the caller's map is unchanged.
        Map<String, String> memberMap = new HashMap<>(dimMembers);
        String colNumber = colKeys.get(controlKey);
        controlKey = controlKey.replace("entryentity_","");
        controlKey = controlKey.replace("_" + colNumber,"");
        memberMap.put(colDimKey, colKeys.get(controlKey));
        return memberMap;
    }

    /**
     * 系统维度或者自定义维度
     * @param dimKey
     * @return
     */
    public boolean isDimensionCol(String dimKey, IModelCacheHelper modelCacheHelper) {
        // System dimension numbers always count as dimensions; any other key counts only when the
        // model cache has a dimension with that number.
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimKey);
        if (dimensionEnum == null) {
            return modelCacheHelper.getDimension(dimKey) != null;
        }
        return true;
    }
    
    /**
     * 添加页维度的值
     * @param dimMembers  查询范围内的都维度成员
     * @param pageDimKeys 页维度的集合
     * @param queryInfo 查询范围的值和结果
     */
    public void addPageDims(Map<String, String> dimMembers, List<String> pageDimKeys, Map<String, Set<String>> queryInfo){
        // Fixes one member per page dimension for the lookup keys; because queryInfo holds
        // HashSets, which member is taken when there are several depends on set iteration. Each
        // page dimension needs at least one member, or the lookup throws NullPointerException or
        // NoSuchElementException.
        for (String pageDimKey : pageDimKeys) {
            Set<String> members = queryInfo.get(pageDimKey);
            dimMembers.put(pageDimKey,members.iterator().next());  
        }
    }

    /**
     * 递归行维度枚举所有情况
     * @param rowDimKeys 行维度
     * @param queryInfo 
     * @param colKeys 控制列key-列编号 预制列
     * @param analyseData 结果
     * @param curData dimKey-maemberNumber 临时变量
     * @param dimSize 当前层数
     */
    private void addDimMember(List<String> rowDimKeys, Map<String, List<String>> queryInfo, Map<String, String> colKeys, List<Map<String, Object>> analyseData,
            Map<String, Object> curData, int dimSize) {
        // Builds the Cartesian product depth first: each level copies curData, adds one member of
        // the current row dimension, and only the last level appends a row. Example: A with a1, a2
        // and B with b1, b2 give a1b1, a1b2, a2b1, a2b2 in that order. rowDimKeys must be
        // non-empty, and an empty member list yields no rows.
        int size = rowDimKeys.size() - 1;
        String rowDimKey = rowDimKeys.get(dimSize);
        List<String> memberList = queryInfo.get(rowDimKey);
        for (String member : memberList) { // 当前维度所有成员, 有序
            Map<String, Object> tmp = new HashMap<>(curData);
            tmp.put(ExecuteAnalyseUtil.getInstance().getControlKey(rowDimKey, colKeys), member);
            if (dimSize < size) {
                // 当前维度不是最后一个维度
                addDimMember(rowDimKeys, queryInfo, colKeys, analyseData, tmp, dimSize + 1);
            } else if (dimSize == size) {
                analyseData.add(tmp);
            }
        }
    }
    
    /**
     * 从成员模型获取维度下的子成员
     * @param modelCacheHelper
     * @param dimKey 维度
     * @param bizModelId 业务模型
     * @param memberNum 成员
     * @param rangeIndex 成员范围
     * @return
     */
    public List<String> getDimensionMembers(IModelCacheHelper modelCacheHelper, String dimKey, Long bizModelId,String memberNum, int rangeIndex) {
        // A null permission set means no restriction; otherwise the first member without read
        // permission aborts with a KDBizException naming the dimension and the requested parent
        // member. Numbers come back in getMemberSort order.
        Long viewId = ExecuteAnalyseUtil.getInstance().getViewIdByDim(dimKey, bizModelId);
        List<String> memberNumbers = new ArrayList<>(16);
        // 获取有读取权限的下级成员
        
        Set<Long> permMemberIds = DimMembPermHelper.getPermMembIds(dimKey,modelCacheHelper.getModelobj().getId(),bizModelId, DataPermTypeEnum.READ, true);
        List<Member> memberSorts = modelCacheHelper.getMemberSort(dimKey, viewId, memberNum, rangeIndex);
        for (Member memberSort : memberSorts) {
            if(permMemberIds != null && !permMemberIds.contains(memberSort.getId())){
                kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
                Member member = dimension.getMember(memberNum);
                throw new KDBizException(ResManager.loadResFormat("没有维度[%1]的成员[%2]的所以下级成员读取权限，请检查", "", "", dimension.getName(),member.getName()));
            }
            memberNumbers.add(memberSort.getNumber());
        }
        return memberNumbers;
    }
    
    /**
     * 获取当前行号数据
     * @param analyseDataMap 生成公式用的源数据
     * @param analyseExpandDataMap 未保存的数据和已经计算过的公式值
     * @param rowDimRange 当前行号
     * @return
     */
    public Map<String, Object> getAnalyseEntryRow(Map<String, Map<String, Object>> analyseDataMap,
                                                  Map<String, Map<String, Object>> analyseExpandDataMap, String rowDimRange) {

        // On a miss the source row, possibly null, is stored in analyseExpandDataMap, so later
        // calls return that same map object and edits to it persist there.
        Map<String, Object> entryRow = analyseExpandDataMap.get(rowDimRange);
        if(entryRow == null){
            if(analyseDataMap != null) {
                entryRow = analyseDataMap.get(rowDimRange);
            }
            analyseExpandDataMap.put(rowDimRange,entryRow);
        }
        return entryRow;
    }

    /**
     * 限制查询范围,结果是应该移除的
     * @param queryInfo 查询维度、成员的信息
     * @return MAP-Key-维度编号 Value-要移除的成员
     */
    public Map<String, List<String>> limitQuerySum(SelectCommandInfo queryInfo) {
        // Throws KDBizException when the query has no dimensions, no filters, or a filter with no
        // members.
        Map<String, List<String>> removeMembers = new HashMap<>(16);
        List<String> dimensions = queryInfo.getDimensions();
        if (CollectionUtils.isEmpty(dimensions)) {
            throw new KDBizException(ResManager.loadKDString("获取查询维度失败。", "limitQuerySum_01", "epm-eb-formplugin", new Object[0]));
        }
        List<DimensionFilterItem> filters = queryInfo.getFilter();
        if (CollectionUtils.isEmpty(filters)) {
            throw new KDBizException(ResManager.loadKDString("获取查询维度成员失败。", "limitQuerySum_02", "epm-eb-formplugin", new Object[0]));
        }

        // The product of member counts is the number of cell combinations the query would address.
        long initialCount = 1;
        Map<String, List<String>> dimFilters = new HashMap<>(16);
        // 维度的成员MAP
        for (DimensionFilterItem filter : filters) {
            List<String> values = filter.getValues();
            if (CollectionUtils.isEmpty(values)) {
                throw new KDBizException(ResManager.loadResFormat("获取维度【%1】成员为空。", "limitQuerySum_03", "epm-eb-formplugin", new Object[] {filter.getName()}));
            }
            // 计算维度成员的累乘
            initialCount *= values.size();
            dimFilters.put(filter.getName(), values);
        }
        Map<String, Integer> beforeMap = queryInfo.getFilter().stream().collect(Collectors.toMap(DimensionFilterItem::getName, item -> item.getValues().size()));
        log.info("beforeMap--"+SerializationUtils.toJsonString(beforeMap));

        // 循环对那个纬度变化进行分组处理
        int MAX = 100000;
        long curCount = initialCount; // 循环后的次数
        while (curCount > MAX) { // 进行循环分组处理
            // 每次都找到最长的那个维度
            String maxCountMemDim = getMaxCountMemDim(dimFilters);
            // 每次缩减一半
            List<String> list = dimFilters.get(maxCountMemDim);

            // 切分list,变小
            List<String> subList = list.subList(0, list.size() / 2);
            // Division is exact because curCount is a product that includes list.size() as a
            // factor.
            curCount = curCount / list.size() * subList.size();
            // 替换原来的
            queryInfo.getFilter().removeIf(e -> e.getName().equals(maxCountMemDim));
            queryInfo.addFilter(maxCountMemDim, subList.toArray(new String[] {}));
            dimFilters.put(maxCountMemDim, subList);

            // 记录删除的部分
            List<String> willRemoveMembers = removeMembers.computeIfAbsent(maxCountMemDim, e -> new ArrayList<>(10));
            // The removed half is copied, and repeated halving of one dimension adds each removed
            // part in the order removed.
            willRemoveMembers.addAll(list.subList(list.size()/2,list.size()));
        }
        Map<String, Integer> afterMap = queryInfo.getFilter().stream().collect(Collectors.toMap(DimensionFilterItem::getName, item -> item.getValues().size()));
        log.info("afterMap--"+SerializationUtils.toJsonString(afterMap));

        return removeMembers;
    }

    /**
     * Starts from Entity, so Entity must be among the filters or the size lookup throws; only a
     * strictly larger count replaces it, so ties keep the earlier choice.
     */
    private String getMaxCountMemDim(Map<String, List<String>> dimFilters) {
        String maxMemDim = "Entity";
        int count = dimFilters.get(maxMemDim).size();
        for (Map.Entry<String, List<String>> entry : dimFilters.entrySet()) {
            String dimNumber = entry.getKey();
            List<String> filters = entry.getValue();
            if (filters.size() > count) {
                maxMemDim = dimNumber;
                count = filters.size();
            }
        }
        return maxMemDim;
    }

    /**
     * 行维度作key
     * @param analyseData
     * @param schemeDimension
     * @param curColKeyMap
     * @return
     */
    public Map<String,Map<String,Object>> convertMap(List<Map<String,Object>> analyseData, SchemeDimension schemeDimension, Map<String, String> curColKeyMap) {
        
        // Keys each row by its row-dimension members joined with "!" in row-dimension order, for
        // example "a1!b1"; rows with identical members keep the last one, and a row missing a
        // row-dimension value throws NullPointerException.
        if(analyseData.size() == 0){
            return new HashMap<>(16);
        }
        
        Map<String,Map<String,Object>> analyseDataMap = new HashMap<>(16);
        
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        List<String> dimKeys = rowDimensions.stream().map(e -> instance.getControlKey(e.getNumber(),curColKeyMap)).collect(Collectors.toList());
        analyseData.forEach(e ->{
            List<String> collect = dimKeys.stream().map(k->e.get(k).toString()).collect(Collectors.toList());
            analyseDataMap.put(String.join("!",collect),e);
        });
        
        return analyseDataMap;
    }

    /**
     * 预算期间树节点
     */
    static class BudgetPeriodTree {
        /**
         * number is a BudgetPeriod member number; getChildren returns the live list, which the
         * tree-building code changes directly.
         */
        private String number = null;
        private List<BudgetPeriodTree> children = new ArrayList<>(16);

        public BudgetPeriodTree(String period) {
            this.number = period;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public List<BudgetPeriodTree> getChildren() {
            return children;
        }

        public void setChildren(List<BudgetPeriodTree> children) {
            this.children = children;
        }
    }
}
