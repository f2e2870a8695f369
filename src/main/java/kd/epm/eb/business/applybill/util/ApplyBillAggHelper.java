/*
 * Turns bill rows, held as Object[] with fixed slots (0 row id, 2 bill number, 3 data type, 5
 * create time, 7 modify time, then template columns by index), into lookup structures kept in
 * DetailMembBillData and aggregates over them. initDetailDataGroup must run first: it converts
 * currency columns by unit, appends the rows, records each row's status under a comma-joined
 * member-id key, and loads "!"-wrapped long numbers for every member id seen. getData and the
 * index queries then call getDetailChildMemb and matchChildRow to pick rows whose members fall
 * under a given member per dimension column. isNextBillRecordNew separately queries approval
 * records to see whether a bill number is the latest approved one for a template and dimension
 * group.
 */
package kd.epm.eb.business.applybill.util;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.DimMemberInfo;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.StringUtils;

/**
 * ApplyBill聚合工具
 */
public class ApplyBillAggHelper {

    /**
     * Eagerly built shared instance. The class declares no fields, so callers share no state
     * through it.
     */
    private static final ApplyBillAggHelper instance = new ApplyBillAggHelper();

    public static ApplyBillAggHelper getInstance(){
        return instance;
    }

    /**
     * 单据维度成员的数字为键值， 获取行数据
     * @param members key:维度列key，value 维度成员Number
     * @param billData
     * @param dimColumnKeyList
     * @return
     */
    public Object[] getRowData(Map<String,String> members,DetailMembBillData billData, List<String> dimColumnKeyList){
        // The lookup key is the map values joined by commas in dimColumnKeyList order. It only
        // hits when those values are the same text as the member ids joined in
        // initDetailDataGroup, e.g. {c1:"101", c2:"202"} gives "101,202".
        String key = getRowDimMembIdStr(members, dimColumnKeyList);
        RowDataStatus rowDataStatus = billData.getDetailRowStatus().get(key);
        if(rowDataStatus != null){
            return billData.getAllRowData().get(rowDataStatus.getRowIndex());
        }else{
            return null;
        }
    }

    /**
     * 获取行上维度组合key
     * @param rowObj
     * @param dimColumnKeyList
     * @return
     */
    public String getRowDimMembIdStr(DynamicObject rowObj, List<String> dimColumnKeyList){
        // Columns whose member is null are skipped rather than left as empty slots, so ids 5,
        // null, 7 give "5,7". The last comma is removed only when something was appended.
        StringBuilder sb = new StringBuilder();
        for(String key:dimColumnKeyList){
            DynamicObject membObj = rowObj.getDynamicObject(key);
            if(membObj != null){
                sb.append(membObj.getString("id")).append(',');
            }
        }
        if(sb.length() > 0){
            sb.deleteCharAt(sb.length()-1);
        }
        return sb.toString();
    }

    /**
     * 获取行上维度组合key
     * @param rowData
     * @param dimColumnKeyList
     * @param columnIndexs
     * @return
     */
    public String getRowDimMembIdStr(Object[] rowData, List<String> dimColumnKeyList,Map<String,Integer> columnIndexs){
        StringBuilder sb = new StringBuilder();
        for(String key:dimColumnKeyList){
            // The Integer from columnIndex is unboxed to int, so a key missing from columnIndex
            // throws NullPointerException here.
            int index = columnIndexs.get(key);
            Long membId = (Long) rowData[index];
            if(membId != null){
                sb.append(membId).append(',');
            }
        }
        if(sb.length() > 0){
            sb.deleteCharAt(sb.length()-1);
        }
        return sb.toString();
    }

    /**
     * 获取单据行维度成员的number
     * @param entityData
     * @param rowIndex
     * @param dimColumnKeyList
     * @return
     */
    public Map<String,String> selectRowDimMembNums(ApplyBillEntityData entityData, int rowIndex, List<String> dimColumnKeyList){
        Map<String,String> reuslt = new HashMap<>(dimColumnKeyList.size());
        for(String key:dimColumnKeyList){
            EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowIndex,key);
            reuslt.put(key,cellBaseData.getNumber());
        }
        return reuslt;
    }

    /**
     * 获取行上维度组合key
     * @param entityData
     * @param rowIndex
     * @param dimColumnKeyList
     * @return
     */
    public String getRowDimMembIdStr(ApplyBillEntityData entityData, int rowIndex, List<String> dimColumnKeyList){
        StringBuilder sb = new StringBuilder();
        for(String key:dimColumnKeyList){
            // Unlike the other overloads, every column is appended with no null check.
            EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowIndex,key);
            sb.append(cellBaseData.getId()).append(',');
        }
        // With an empty dimColumnKeyList nothing was appended, and deleteCharAt(-1) throws
        // StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length()-1);
        return sb.toString();
    }

    /**
     * 获取行上维度组合key
     * @param members
     * @param dimColumnKeyList
     * @return
     */
    public String getRowDimMembIdStr(Map<String,String> members, List<String> dimColumnKeyList){
        StringBuilder sb = new StringBuilder();
        for(String key:dimColumnKeyList){
            // A key absent from members appends the text "null" into the key.
            sb.append(members.get(key)).append(',');
        }
        sb.deleteCharAt(sb.length()-1);
        return sb.toString();
    }

    /**
     * 根据单据行id 获取行上数据
     * @param rowId
     * @param billData
     * @return
     */
    public Object[] getRowData(Long rowId,DetailMembBillData billData){
        // This is looked up by source row id in getSourceDataRowStatus, not by the dimension key.
        // Returns null when that id has no status.
        RowDataStatus rowDataStatus = billData.getSourceDataRowStatus().get(rowId);
        if(rowDataStatus != null){
            return billData.getAllRowData().get(rowDataStatus.getRowIndex());
        }else{
            return null;
        }
    }

    /**
     * base维度维度，获取指定汇总行的值
     * @param members key:维度列key，value 维度成员Number
     * @param billData 单据数据
     * @param aggColumnKey 需要汇总的列key
     * @return key:列key, value 值
     */
    public Map<String, BigDecimal> getData(Map<String,String> members, DetailMembBillData billData, Collection<String> aggColumnKey,
                                                   EntryTemplateConfig templateConfig,boolean needDefaultZero,Set<Long> matchChildRowIds){
        // Each column in members is resolved to the set of member ids whose long number contains
        // that member. A row matches when every constrained column of the row holds one of those
        // ids.
        Map<String, Set<Long>> detailChildMemb = getDetailChildMemb(members,billData);
        List<String> dimColumnKeyList = templateConfig.getDimKeysList();
        Map<String,Integer> columnIndex = templateConfig.getColumnIndex();
        Map<String, BigDecimal> data = new HashMap<>();
        // With needDefaultZero, every requested column appears as 0.00 even if no row matches.
        // Without it, a column appears only once a matched row holds a BigDecimal there.
        if(needDefaultZero){
            for(String key:aggColumnKey){
                data.put(key,BigDecimal.ZERO.setScale(2));
            }
        }
        for(Object[] rowData : billData.getAllRowData()){
            if(matchChildRow(dimColumnKeyList, columnIndex, detailChildMemb, rowData)){
                // getRowId turns a null row id into 0, so unidentified rows are collected as 0.
                if(matchChildRowIds!=null){
                    matchChildRowIds.add(getRowId(rowData));
                }
                for(String key:aggColumnKey){
                    BigDecimal bigDecimal = data.get(key);
                    if(bigDecimal==null){
                        bigDecimal = new BigDecimal(0);
                    }
                    // This is only reached for a matched row, so a bad aggregate key fails only
                    // when some row matches.
                    if(!columnIndex.containsKey(key)){
                        throw new KDBizException("key:"+key+"index:"+columnIndex.toString()+"aggKeys:"+aggColumnKey.toString());
                    }
                    int valIndex = columnIndex.get(key);
                    // A null cell fails instanceof and is skipped like any non-decimal value.
                    // Example: default 0.00 plus cells 10.5 and 2 gives 10.50, then 12.50, because
                    // BigDecimal addition keeps the larger scale.
                    if(!(rowData[valIndex] instanceof BigDecimal)){
                        continue;
                    }
                    BigDecimal bigDecimal1 = (BigDecimal)rowData[valIndex];
                    if(bigDecimal1!= null){
                        bigDecimal = bigDecimal.add(bigDecimal1);
                    }
                    data.put(key,bigDecimal);
                }
            }
        }
        return data;
    }
    public Map<String, BigDecimal> getData(Map<String,String> members, DetailMembBillData billData, Collection<String> aggColumnKey,
                                           EntryTemplateConfig templateConfig,boolean needDefaultZero){
        // Same aggregation without collecting the matched row ids.
        return getData(members,billData,aggColumnKey,templateConfig,needDefaultZero,null);
    }

    public Map<String, BigDecimal> getData(Map<String,String> members, DetailMembBillData billData, Collection<String> aggColumnKey,
                                                   EntryTemplateConfig templateConfig){
        // Defaults to zero-filled columns.
        return getData(members,billData,aggColumnKey,templateConfig,true);
    }

    /**
     * base维度维度，获取指定明细行的索引
     * @param members key:维度列key，value 维度成员Number
     * @param billData 单据数据
     * @return 明细行索引
     */
    public List<Integer> getDetailRowDataIndex(Map<String,String> members, List<String> dimColumnKeyList,
                                               Map<String, Integer> columnIndex, DetailMembBillData billData){
        Map<String, Set<Long>> detailChildMemb = getDetailChildMemb(members,billData);
        List<Integer> result = new ArrayList<>();
        int index = 0;
        for(Object[] rowData : billData.getAllRowData()){
            boolean match = matchChildRow(dimColumnKeyList, columnIndex, detailChildMemb, rowData);
            // Slot 3 holds the data type. A null type is excluded here, although getRowDataType
            // would treat it as NEW_DETAIL.
            String dataType = (String)rowData[3];
            if(match && dataType != null && EntityRowDataType.isDetailData(dataType)){
                // The result holds positions in getAllRowData, counted over every row, not only
                // over matches.
                result.add(index);
            }
            index++;
        }
        return result;
    }

    public List<Integer> getRejectRowModifyRowDataIndex(Map<String,String> members, List<String> dimColumnKeyList,
                                               Map<String, Integer> columnIndex, DetailMembBillData billData){
        Map<String, Set<Long>> detailChildMemb = getDetailChildMemb(members,billData);
        List<Integer> result = new ArrayList<>();
        int index = 0;
        for(Object[] rowData : billData.getAllRowData()){
            boolean match = matchChildRow(dimColumnKeyList, columnIndex, detailChildMemb, rowData);
            String dataType = (String)rowData[3];
            // Same as getDetailRowDataIndex but with no detail-type test: any matched row with a
            // non-null type is kept.
            if(match && dataType != null){
                result.add(index);
            }
            index++;
        }
        return result;
    }


    /**
     * 判断行是否属于某一行的子节点行
     * @param dimColumnKeyList
     * @param columnIndex
     * @param detailChildMemb
     * @param rowData
     * @return
     */
    public boolean matchChildRow(List<String> dimColumnKeyList, Map<String,Integer> columnIndex, Map<String, Set<Long>> detailChildMemb, Object[] rowData){
        boolean match = true;
        for(String dimColumnKey:dimColumnKeyList){
            Integer index = columnIndex.get(dimColumnKey);
            Set<Long> detailChild = detailChildMemb.get(dimColumnKey);
            // A column missing from detailChildMemb does not constrain the row. A present but
            // empty set rejects every row, and an empty dimColumnKeyList matches every row.
            if(detailChild==null){
                continue;
            }
            // The cell is tested with Set.contains, so it must be a Long equal to the stored id.
            // An Integer of the same value would not match.
            if(!detailChild.contains(rowData[index])){
                match = false;
                break;
            }
        }
        return match;
    }

    /**
     * 获取明细维度成员所有子节点
     * @param member 明细维度成员
     * @param billData
     * @return
     */
    public Map<String, Set<Long>> getDetailChildMemb(Map<String,String> member, DetailMembBillData billData){
        Map<String, Set<Long>> result = new HashMap<>(16);
        Map<String, Map<String,DimMemberInfo>> longNumOfDimMemb = billData.getLongNumOfDimMemb();
        for(Map.Entry<String,String> membInfo:member.entrySet()){
            // The number is wrapped in "!" because the stored long numbers are "!"-wrapped by
            // initMembLongNumber. That way only whole segments match: "!A01!" is found in
            // "!A!A01!A0101!" but not in "!A!A010!", so the member itself and the entries below it
            // are kept.
            String number = "!"+membInfo.getValue()+"!";
            Set<Long> membNums = new HashSet<>();
            Map<String,DimMemberInfo> stringPairMap = longNumOfDimMemb.get(membInfo.getKey());
            // A column with no long-number map from initDetailDataGroup yields an empty set, and
            // matchChildRow then rejects every row.
            if(stringPairMap!=null){
                for(Map.Entry<String,DimMemberInfo> pairEntry:stringPairMap.entrySet()){
                    if(pairEntry.getValue().getLongNumber().contains(number)){
                        // Map keys are the id strings stored by initMembLongNumber and are parsed
                        // back to Long.
                        membNums.add(Long.valueOf(pairEntry.getKey()));
                    }
                }
            }
            result.put(membInfo.getKey(),membNums);
        }
        return result;
    }

    /**
     * 获取节点所有子节点的id集合
     * @param member
     * @param modelCacheHelper
     * @param viewIdMap
     * @return
     */
    public Map<String, Set<Long>> getDetailChildMemb(Map<String,String> member, IModelCacheHelper modelCacheHelper,
                                                             Map<String,Long> viewIdMap, EntryTemplateConfig templateConfig){
        Map<String, Set<Long>> result = new HashMap<>(16);
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        for(Map.Entry<String,String> membInfo:member.entrySet()){
            String dimNum = columnMapDimNum.get(membInfo.getKey());
            Long viewId = viewIdMap.get(dimNum);
            // The member is looked up by number in the model cache, using the view mapped to that
            // column's dimension number. Unlike the other overload, it does not depend on the rows
            // loaded into billData.
            Member memb = modelCacheHelper.getMember(dimNum, viewId, membInfo.getValue());
            Set<Long> childMembIds = new HashSet<>();
            // A member not found in the cache leaves an empty set for its column, which rejects
            // every row in matchChildRow.
            if(memb!=null){
                memb.iterate(child->childMembIds.add(child.getId()));
            }
            result.put(membInfo.getKey(),childMembIds);
        }
        return result;
    }

    /**
     *
     * @param modelCacheHelper
     * @param dimMemberIds key: column key
     * @param viewIds   key: dim num
     * @param billData
     * @param keyMapDimNum
     */
    private void initMembLongNumber(IModelCacheHelper modelCacheHelper, Map<String,Set<Long>> dimMemberIds, Map<String,Long> viewIds,
                                                          DetailMembBillData billData, Map<String,String> keyMapDimNum){
        // For each column, all members of the dimension's view are scanned, and only those whose
        // id occurred in the loaded rows are kept.
        Map<String, Map<String,DimMemberInfo>> longNumOfMemb = billData.getLongNumOfDimMemb();
        for(Map.Entry<String,Set<Long>> memberIds:dimMemberIds.entrySet()){
            Map<String,DimMemberInfo> longNumInfo = new HashMap<>();
            Set<Long> ids = memberIds.getValue();
            String dimNum = keyMapDimNum.get(memberIds.getKey());
            List<Member> members = modelCacheHelper.getMembers(viewIds.get(dimNum),dimNum);
            for(Member member:members){
                if(ids.contains(member.getId())){
                    // The long number gets a leading and trailing "!" so getDetailChildMemb can
                    // match whole segments with a plain substring test.
                    DimMemberInfo memberInfo = new DimMemberInfo(member.isLeaf(),"!"+member.getLongNumber()+"!");
                    longNumInfo.put(member.getId().toString(),memberInfo);
                }
            }
            // put replaces any map stored earlier for the same column key.
            longNumOfMemb.put(memberIds.getKey(),longNumInfo);
        }
    }


    public void initDetailData(DetailMembBillData billData){
    }

    /**
     * 获取单据数据按维度成员分组
     * @return key:维度组1，value:key:维度组2(只含有维度成员)；value:下级维度id
     * @param billData 单据数据
     * @param rowDatas 单据行数据
     * @param modelCacheHelper 缓存helper
     * @param viewIds key:维度number,value:视图id
     */
    public Map<String,Map<String,Set<String>>> initDetailDataGroup(DetailMembBillData billData, List<Object[]> rowDatas,
                                                                IModelCacheHelper modelCacheHelper, Map<String,Long> viewIds, BigDecimal unitData,EntryTemplateConfig templateConfig){

        // The rows are changed in place by the unit conversion and then appended to billData.
        // rowCount starts at 0, so the stored row indexes equal positions in getAllRowData only if
        // that list was empty before this call.
        Map<String, String> keyMapDimNum = templateConfig.selectColumnMapDimNum();
        List<String> dimColumnKeys = templateConfig.getDimKeysList();
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        Set<String> notTreeDimColumnKeys = new HashSet<>(templateConfig.getNotTreeDimKeys());
        // 过滤非明细数据
        ApplyTemplateUtils.qFlterNoDetailRecord(rowDatas,keyMapDimNum,modelCacheHelper,viewIds, dimColumnKeys,columnIndex);
        // 按单位换算金额列的值
        changeValByUnit(rowDatas,templateConfig.getEntryColumns(),columnIndex, templateConfig.getCurrencyColumnKeys(),unitData);
        // The append comes after filtering and conversion, so the stored rows already hold
        // converted amounts.
        billData.getAllRowData().addAll(rowDatas);
        // 组织维度组合的行数据状态
        Map<String, RowDataStatus> detailRowStatus = billData.getDetailRowStatus();
        // 以维度Column key分组，记录相关维度成员
        Map<String, Set<Long>> dimMemberIds = new HashMap<>();
        Map<String, Map<String,Set<String>>> detailRowMembIds = new HashMap<>();


        // 记录各维度组合的行状态及明细行的成员ID，用于快速进行统计
        StringBuilder dimMembIdStr = new StringBuilder();
        int rowCount = 0;
        StringBuilder sb = new StringBuilder();
        Map<String,String> dimsMembIdOnRow = new HashMap<>(16);
        for(Object[] row:rowDatas){
            Object dataType = row[3];
            // Only NEW_DETAIL and EDIT_DETAIL count as detail here. A null type in slot 3 makes
            // equals throw NullPointerException.
            boolean isDetail = dataType.equals(EntityRowDataType.NEW_DETAIL.getNumber())
                    || dataType.equals(EntityRowDataType.EDIT_DETAIL.getNumber());
            // Every column's id goes into the row key and into dimMemberIds. For detail rows,
            // non-tree columns build the group key in sb, while tree columns are kept per column
            // in dimsMembIdOnRow.
            for(String key:dimColumnKeys){
                Long membId = (Long)row[columnIndex.get(key)];
                dimMembIdStr.append(membId).append(',');
                Set<Long> ids = dimMemberIds.computeIfAbsent(key, k -> new HashSet<>(16));
                ids.add(membId);
                if(isDetail){
                    if(notTreeDimColumnKeys.contains(key)){
                        sb.append(membId).append(',');
                    }else{
                        dimsMembIdOnRow.put(key,membId.toString());
                    }
                }
            }

            if(isDetail){
                if(sb.length() > 0){
                    sb.deleteCharAt(sb.length() - 1);
                }
                // Example: non-tree ids 1 and 2 with tree column t = 9 give {"1,2": {t: {"9"}}}.
                // Another detail row with 1, 2 and t = 10 adds "10" to the same set.
                Map<String, Set<String>> dimsMembIds = detailRowMembIds.computeIfAbsent(sb.toString(), key -> new HashMap<>(16));
                for(Map.Entry<String,String> entry:dimsMembIdOnRow.entrySet()){
                    Set<String> membIds = dimsMembIds.computeIfAbsent(entry.getKey(), key -> new HashSet<>(16));
                    membIds.add(entry.getValue());
                }
                // Both buffers are reset here so the next row starts empty. They are shared across
                // the loop to avoid reallocating them.
                dimsMembIdOnRow.clear();
                sb.setLength(0);
            }
            // The trailing comma is stripped, so keys read like getRowDimMembIdStr output, e.g.
            // "101,202". A null id is written into the key as "null".
            if(dimMembIdStr.charAt(dimMembIdStr.length()-1) == ','){
                dimMembIdStr.deleteCharAt(dimMembIdStr.length()-1);
            }
            // Rows with the same member combination share a key, so the last one's status and
            // index win.
            detailRowStatus.put(dimMembIdStr.toString(),new RowDataStatus(isDetail,rowCount++,false));
            dimMembIdStr.setLength(0);
        }
        // 获取对应成员的长编码
        initMembLongNumber(modelCacheHelper, dimMemberIds, viewIds, billData, keyMapDimNum);
        return detailRowMembIds;
    }

    private void changeValByUnit(List<Object[]> rowVals,List<BaseColumn> columns,Map<String,Integer> columnIndex, Set<String> currencyKeys,BigDecimal unitData){
        // With no currency columns, every value is left as it is.
        if(currencyKeys == null || currencyKeys.isEmpty()){
            return;
        }
        for(BaseColumn baseColumn:columns){
            if(!currencyKeys.contains(baseColumn.getKey())){
                continue;
            }
            int index = columnIndex.get(baseColumn.getKey());
            for(Object[] rowVal:rowVals){
                // A row shorter than the column index is skipped rather than failing.
                if(index > rowVal .length-1){
                    continue;
                }
                Object val = rowVal[index];
                val = changeValByUnit(val,unitData);
                rowVal[index] = val;
            }
        }
    }

    private Object changeValByUnit(Object oldVal,BigDecimal unit){
        if (oldVal instanceof BigDecimal) {
            BigDecimal b = (BigDecimal) oldVal;
            // The value is multiplied by the unit, e.g. 1234.5 × 10000 = 12345000.0. Non-decimal
            // values, null included, are returned unchanged.
            oldVal = b.multiply(unit);
        }
        return oldVal;
    }

    /**
     * 判断下一个上报记录是否最新
     * @return
     */
    public boolean isNextBillRecordNew(String billNo_old, String billNo_new, List<Pair<String,Long>> dimGroup, Long template){
        // The same number on both sides counts as latest without any query.
        if(StringUtils.equals(billNo_new,billNo_old)){
            return true;
        }
        List<String> filters = new ArrayList<>(16);
        filters.add("record.fapprovebillno in (?, ?)");
        // The template id is formatted into the SQL text, e.g. 5 gives "entity.ftemplate = 5".
        // Dimension values go in as bind parameters.
        filters.add(String.format("entity.ftemplate = %s",template));
        List<Object> params = new ArrayList<>(16);
        params.add(billNo_old);
        params.add(billNo_new);
        // The parameters must stay in the same order as the ? marks: the two bill numbers first,
        // then the dimension values in the order setDimGroupParams adds their filters.
        setDimGroupParams(filters, params, dimGroup);
        String sql = "select record.fapprovebillno as approvebillno, entity.fapprovedate as approvedate from t_eb_centralappadjrecord as record left join t_eb_centralappadjentity as entity on entity.fid = record.fid";

        // Gives "... where record.fapprovebillno in (?, ?) and entity.ftemplate = 5 and
        // entity.fdim1 = ?".
        sql += filters.stream().collect(Collectors.joining(" and ", " where ", ""));
        DataSet dataSet = DB.queryDataSet("queryApproveRecord", DBRoute.of("epm"), sql, params.toArray());
        try {
        if(dataSet != null && !dataSet.isEmpty() && dataSet.hasNext()){
            Date time = null;
            String billNo = null;
            Row row = null;
            // Keeps the row with the latest approvedate. On equal dates the earlier row stays,
            // because before is strict.
            while (dataSet.hasNext()){
                row = dataSet.next();
                if(time == null){
                    time = row.getDate("approvedate");
                    billNo = row.getString("approvebillno");
                    continue;
                }
                if(time.before(row.getDate("approvedate"))){
                    time = row.getDate("approvedate");
                    billNo = row.getString("approvebillno");
                }
            }
            // True only when the latest approved row carries the new bill number.
            return billNo_new.equals(billNo);
        }else{
            return false;
        }
        } finally {
            // The finally block closes the DataSet on every path, including both returns.
            if(dataSet != null){
                dataSet.close();
            }
        }
    }


    /**
     * Each pair becomes "p1!p2", e.g. ("E",101) gives "E!101". The first four go into fdim1 to
     * fdim4, and the rest go into fdimrange as a JSON array, e.g. ["X!5","Y!6"]. Values are
     * written as SQL literals with single quotes doubled.
     */
    public void setDimGroup(List<String> qFilters, List<Pair<String,Long>> dimGroup){
        List<String> dimList = new ArrayList<>(16);
        for(int i = 0; i< dimGroup.size(); i++){
            Pair<String,Long> pair = dimGroup.get(i);
            String dimValue = pair.p1 + "!" + pair.p2;
            if(i < 4){
                qFilters.add(String.format("entity.fdim%s = '%s'",i+1,dimValue.replace("'", "''")));
            }else{
                dimList.add(dimValue);
            }
        }
        if(dimList.size() != 0){
            qFilters.add(String.format("entity.fdimrange = '%s'", JSON.toJSONString(dimList).replace("'", "''")));
        }
    }

    /**
     * Same layout as setDimGroup, but with ? placeholders. Each value is appended to params at the
     * moment its filter is added, so the two lists stay aligned.
     */
    private void setDimGroupParams(List<String> qFilters, List<Object> params, List<Pair<String,Long>> dimGroup){
        List<String> dimList = new ArrayList<>(16);
        for(int i = 0; i< dimGroup.size(); i++){
            Pair<String,Long> pair = dimGroup.get(i);
            String dimValue = pair.p1 + "!" + pair.p2;
            if(i < 4){
                qFilters.add(String.format("entity.fdim%s = ?",i+1));
                params.add(dimValue);
            }else{
                dimList.add(dimValue);
            }
        }
        if(dimList.size() != 0){
            qFilters.add("entity.fdimrange = ?");
            params.add(JSON.toJSONString(dimList));
        }
    }

    public boolean isDetailRow(Object[] rowData){
        // A null type is read as NEW_DETAIL before the detail test.
        String dataType = ApplyBillAggHelper.getInstance().getRowDataType(rowData);
        return EntityRowDataType.isDetailData(dataType);
    }

    /**
     * 获取数据类型
     * @param rowVal
     * @return
     */
    public String getRowDataType(Object[] rowVal){
        String dataType = (String)rowVal[3];
        if(dataType == null){
            dataType = EntityRowDataType.NEW_DETAIL.getNumber();
        }
        return dataType;
    }

    /**
     * 获取上报时间
     * @param rowVal
     * @return
     */
    public Timestamp getModifTime(Object[] rowVal){
        Timestamp modifTime = (Timestamp)rowVal[7];
        if (modifTime == null) {
            // A missing modify time becomes 1000 ms after the epoch, so it compares earlier than
            // any real later time.
            modifTime = new Timestamp(1000);
        }
        return modifTime;
    }

    /**
     * 获取创建时间
     * @param rowVal
     * @return
     */
    public Timestamp getCreateTime(Object[] rowVal){
        // Slot 5's text must be in the yyyy-mm-dd hh:mm:ss[.f...] form, or valueOf throws
        // IllegalArgumentException. A null slot throws NullPointerException at toString.
        Timestamp createTime = Timestamp.valueOf(rowVal[5].toString());
        if(createTime == null){
            createTime = new Timestamp(1000);
        }
        return createTime;
    }

    /**
     * 获取行ID
     * @param rowVal
     * @return
     */
    public Long getRowId(Object[] rowVal){
        Long rowId = (Long)rowVal[0];
        if(rowId == null){
            // A missing row id is reported as 0.
            rowId = 0L;
        }
        return rowId;
    }

    /**
     * 获取行单号
     * @param rowVal
     * @return
     */
    public String getBillNumberOnRow(Object[] rowVal){
        String billNumber = (String)rowVal[2];
        if(billNumber == null){
            // A missing bill number is reported as an empty string.
            billNumber = "";
        }
        return billNumber;
    }

}
