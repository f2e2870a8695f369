/*
 * Turns dimension member combinations and value cells into a QingData table and a QingMeta schema
 * for a Qing analysis data source. The constructor fixes a column index that both share: each text
 * dimension gets a code column, plus a hidden parent column and a visible name column unless it is
 * the budget period, and then one column per value field. buildTextFieldCell takes the Cartesian
 * product of the dimensions' members, slices out one page and emits DataCells with rows numbered
 * from 1. process then places cells into fixed-width rows, fills or drops rows with gaps, and
 * appends them to the QingData this instance holds.
 */
package kd.epm.eb.business.qinganalysis.processor;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.ParentChildDimension;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.period.BgPeriodHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DataProviderProcessor implements IQingAnalysisDSProcessor {

    private final DsDataModel dataModel;
    private final QingAnalysisDS qingAnalysisDS;
    private final QingData qingData;
    private final int colCount;
    private final long modelId;

    private static final String POSTFIX_PARENT = "_parent";
    private static final String POSTFIX_ALIAS = "_alias";
    /**
     * Joins a dimension number to a member number in the keys built by cartesianAndPartition;
     * buildTextFieldCell splits them again, e.g. "DIM!M01" gives DIM and M01.
     */
    private static final String SPE_CHAR = "!";


    public DataProviderProcessor(QingAnalysisDS qingAnalysisDS){
        this.qingAnalysisDS = qingAnalysisDS;
        this.dataModel = qingAnalysisDS.getDataModel();
        this.modelId = qingAnalysisDS.getModelId();
        this.qingData = new QingData();
        // Runs last because buildDataIndex reads dataModel and writes its index into qingData, and
        // both are assigned above.
        this.colCount = buildDataIndex();
    }

    /**
     * 处理数据，填充到QingData
     * @param dataCellList 数据集合
     * @param batchRow 总行数
     */
    @Override
    public void process(List<DataCell> dataCellList, int batchRow){
        // 构建每一行的数据
        Map<Integer, Object[]> rowMap = new LinkedHashMap<>(batchRow);
        // Cells are grouped by row number. A row array of colCount slots is created on the first
        // cell for that row, and a later cell at the same position overwrites an earlier one.
        for (DataCell dataCell : dataCellList) {
            int cellRow = dataCell.getRow();
            int cellCol = dataCell.getCol();
            Object[] row = rowMap.computeIfAbsent(cellRow, k -> new Object[colCount]);
            row[cellCol] = dataCell.getValue();
        }

        // 处理无数据时，视为空行或者填充默认值0
        for (int index = 1; index <= batchRow; index++){
            // Rows 1 to batchRow are expected, matching buildTextFieldCell's numbering. A row with
            // no cells is created here as all nulls and, since the map keeps insertion order,
            // lands after rows already built from cells.
            Object[] row = rowMap.computeIfAbsent(index, k -> new Object[colCount]);
            boolean hasEmptyData = fillOneRow(colCount,row, qingAnalysisDS.getFilterEmpty());
            // With filtering on, any null column drops the row; with it off, fillOneRow has
            // already set every null to 0, text columns included.
            if(qingAnalysisDS.getFilterEmpty() && hasEmptyData){ // 如果过滤空行
                rowMap.remove(index);
            }
        }

        // 设置数据
        if(qingData.getRows() == null) {
            // Rows accumulate across calls: the first call creates the list and later batches are
            // appended in map order.
            qingData.setRows(new ArrayList<>(rowMap.values()));
        }else{
            qingData.getRows().addAll(rowMap.values());
        }
    }

    /**
     * 填充
     * @param colCount 列数
     * @param row 数据
     * @param filterEmpty 是否清洗空行
     * @return 是否存在空数据
     */
    private boolean fillOneRow(int colCount, Object[] row, boolean filterEmpty){
        // Works in place over columns 0 to colCount-1. Example with filterEmpty false and row
        // ["A", null, 5]: the null becomes 0 and true is returned. With filterEmpty true it
        // returns true at the first null and leaves the rest untouched.
        boolean hasEmptyData = false;
        if(row == null){
            return hasEmptyData;
        }
        for (int i = 0; i < colCount; i++) {
            // 空行
            if(row[i] == null){
                hasEmptyData = true;
                // 不过滤，填充默认值0
                if(!filterEmpty){
                    row[i] = 0;
                }else{ // 过滤
                    return hasEmptyData;
                }
            }
        }
        return hasEmptyData;
    }

    /**
     * 构建索引，返回列数
     * @return 总列数
     */
    private int buildDataIndex(){
        List<DimensionDto> textFields = dataModel.getTextFields();
        List<ValueFieldConfigDto> valueFieldConf = dataModel.getValueFieldConf();
        Map<String, Integer> dataIndex = new HashMap<>(textFields.size() + valueFieldConf.size());

        // Columns are numbered in the order added. Example: text fields DIM1 and the budget period
        // plus value field K give DIM1=0, DIM1_parent=1, DIM1_alias=2, budget period=3, K=4, width
        // 5. buildQingMeta adds its columns in the same order.
        AtomicInteger colIndex = new AtomicInteger(0);
        for (DimensionDto dto : textFields) {
            String dimNumber = dto.getDimNumber();
            dataIndex.put(dimNumber, colIndex.getAndIncrement());
            // 如果不是预算期间就要新增两个字段parent和alias
            if(!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                dataIndex.put(dimNumber + POSTFIX_PARENT, colIndex.getAndIncrement());
                dataIndex.put(dimNumber + POSTFIX_ALIAS, colIndex.getAndIncrement());
            }
        }
        for (ValueFieldConfigDto dto : valueFieldConf) {
            dataIndex.put(dto.getKey(), colIndex.getAndIncrement());
        }
        qingData.setDataindex(dataIndex);
        return colIndex.get();
    }

    /**
     * 构建QingMeta
     * @return 返回QingMeta
     */
    public QingMeta buildQingMeta(String dsName){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        QingMeta meta = new QingMeta();
        String entityKey = "qingAnalysisDS";
        EntryEntity entity = new EntryEntity();
        entity.setKey(entityKey);
        entity.setName(new LocaleString(dsName));
        entity.setPkFieldName("id");
        meta.addEntryEntity(entity);

        // 先把所有字段添加进去
        for (DimensionDto dto : dataModel.getTextFields()) {
            String dimNumber = dto.getDimNumber();
            // getName is read on the cached dimension, so every text field must exist as a
            // dimension of the model.
            Dimension dimension = modelCache.getDimension(dimNumber);
            String dimName = (dimension.getName() == null ? "" : dimension.getName());

            Field field = new Field();
            field.setKey(dimNumber);
            field.setEntity(entityKey);

            // 特殊处理预算期间
            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // The budget period is a Date column, matching the millisecond timestamps
                // buildTextFieldCell writes; other dimensions are String columns holding member
                // codes.
                field.setFieldType(QingFieldType.Date.toNumber());
                field.setName(new LocaleString(dimName));
            }else {
                field.setFieldType(QingFieldType.String.toNumber());
                field.setName(new LocaleString(ResManager.loadResFormat("%1编码", "QingAnalysisDSService_6", "epm-eb-business", dimName)));
            }
            meta.addColumn(field);

            // 预算期间为特殊处理
            if(!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // 添加Parent
                Field parentField = new Field();
                // Key and name are both dimNumber + _parent, as in the data index; the column is
                // hidden and serves only as the parent link of the hierarchy below.
                parentField.setKey(dimNumber + POSTFIX_PARENT);
                parentField.setName(new LocaleString(dimNumber + POSTFIX_PARENT));
                parentField.setEntity(entityKey);
                parentField.setFieldType(QingFieldType.String.toNumber());
                parentField.setHide(true);

                Field aliasField = new Field();
                aliasField.setKey(dimNumber + POSTFIX_ALIAS);
                aliasField.setName(new LocaleString(ResManager.loadResFormat("%1名称", "QingAnalysisDSService_7", "epm-eb-business", dimName)));
                aliasField.setEntity(entityKey);
                aliasField.setFieldType(QingFieldType.String.toNumber());
                aliasField.setHide(false);

                meta.addColumn(parentField);
                meta.addColumn(aliasField);

                // 添加为层次维度
                ParentChildDimension pcd = new ParentChildDimension(dimNumber, dimName, field, parentField);
                // The hierarchy links each code to its parent code, shows the alias column as the
                // display name and sorts by code.
                pcd.setNecessary(ParentChildDimension.Necessary.RootRepresented);
                pcd.setDefaultDisplayName(aliasField);
                pcd.setSortAccording(field);
                meta.addParentChildDimension(pcd);
            }
        }

        // 数值字段
        for (ValueFieldConfigDto dto : dataModel.getValueFieldConf()) {
            // Value columns are keyed by their config key, as in the data index;
            // buildTextFieldCell emits no cells for them.
            Field column = new Field();
            column.setKey(dto.getKey());
            column.setEntity(entityKey);
            column.setFieldType(QingFieldType.Number.toNumber());
            column.setName(new LocaleString(dto.getName()));
            meta.addColumn(column);
        }
        return meta;
    }

    /**
     * 构建文字类型的数据单元格，即维度成员列
     * @param memberMap 每个维度下的成员编码
     * @param pageMemRowKeyList 返回，用于存放每页数据的rowKey
     * @param pageMemNumberMap 返回，每一页每一个成员编码的数据
     * @param startRow 开始行
     * @param limit 每页展示多少行
     * @return 返回结果对，其中左边为列数，右边表示所有DataCell
     */
    @Override
    public Pair<Integer,List<DataCell>> buildTextFieldCell(Map<String,List<Member>> memberMap, List<String> pageMemRowKeyList, Map<String,Set<String>> pageMemNumberMap, int startRow, int limit){
        // cartesianAndPartition fills this map with name and parent number for each
        // non-budget-period member key, and it is read below to emit parent and alias cells.
        Map<String, Pair<String,String>> memObjMap = new HashMap<>(memberMap.size());
        List<List<String>> subNumberList = cartesianAndPartition(memberMap, startRow, limit, memObjMap);

        List<DataCell> cellList = new ArrayList<>(subNumberList.size());

        AtomicInteger colCount = new AtomicInteger(0);
        // Rows are numbered from 1 within the page whatever startRow is, which is the numbering
        // process expects.
        AtomicInteger numberRow = new AtomicInteger(1);
        //构建成员数据单元格
        subNumberList.forEach(list -> {
            AtomicInteger dataCol = new AtomicInteger(0);
            StringBuilder rowKey = new StringBuilder();
            list.forEach(str -> {
                String[] arr = str.split(SPE_CHAR);
                String dimNumber = arr[0];
                String memNumber = arr[1];

                if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)){
                    // 预算期间字段特殊处理为Date，这里使用时间戳
                    Date date = BgPeriodHelper.periodNumberToDate(memNumber);
                    // A budget period member becomes its period date in milliseconds, or 0 when
                    // BgPeriodHelper returns no date.
                    cellList.add(new DataCell(numberRow.get(),
                            dataCol.getAndIncrement(),
                            date == null ? 0L : date.getTime()));
                }else { // 文本字段
                    cellList.add(new DataCell(numberRow.get(),
                            dataCol.getAndIncrement(),
                            memNumber));
                }

                // 父结点编码与别名
                Pair<String, String> memInfo = memObjMap.get(str);
                // Only non-budget-period members have an entry, so they take three columns (code,
                // parent, alias) and the budget period takes one, the widths buildDataIndex
                // assigns. A level-2 member's null parent is written as an empty string.
                if (memInfo != null) {
                    String parentNumber = memInfo.getRight() == null ? "" : memInfo.getRight();
                    cellList.add(new DataCell(numberRow.get(), dataCol.getAndIncrement(), parentNumber));
                    cellList.add(new DataCell(numberRow.get(), dataCol.getAndIncrement(), memInfo.getLeft()));
                }

                // Collects, per dimension, the distinct member numbers on this page in first-seen
                // order.
                Set<String> memList = pageMemNumberMap.computeIfAbsent(dimNumber,k->new LinkedHashSet<>(16));
                memList.add(memNumber);
                // The row key joins the member numbers, each followed by '!', e.g. "E01!M03!", in
                // memberMap's dimension order.
                rowKey.append(memNumber).append('!');
            });
            numberRow.incrementAndGet();
            // Width is taken from the first row; every product row has one member per dimension,
            // so all rows match. An empty page yields 0.
            if(colCount.get() == 0){
                colCount.set(dataCol.get());
            }
            pageMemRowKeyList.add(rowKey.toString());
        });

        return Pair.of(colCount.get(), cellList);
    }

    /**
     * 笛卡尔集并分批
     * @param memberMap 成员Map
     * @param startRow 开始行号
     * @param limit 长度
     * @param memObjMap 用于返回成员的父结点
     * @return 笛卡尔集
     */
    private List<List<String>> cartesianAndPartition(Map<String,List<Member>> memberMap, int startRow, int limit, Map<String, Pair<String,String>> memObjMap){

        // 根据不同维度构建
        List<List<String>> numberList = new ArrayList<>(memberMap.size());
        // One key list per dimension, in memberMap's iteration order, which fixes the order of
        // members within each product row.
        memberMap.forEach((dimNumber,memberList) -> {
            List<String> memNumberList = new ArrayList<>(memberList.size());
            memberList.forEach(m -> {
                // Blank-named members and non-leaf budget periods are dropped before the product;
                // a dimension left with no members makes the product and the page empty.
                if(StringUtils.isBlank(m.getName())){ // 清洗没有名称的成员
                    return;
                }
                // 清洗预算期间的非叶子结点
                if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && !m.isLeaf()){
                    return;
                }
                String key = dimNumber + SPE_CHAR + m.getNumber();
                memNumberList.add(key);

                // 第2层成员不设parent
                if(!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    // Level-2 members get a null parent, so they have no parent code in the
                    // hierarchy; budget period members get no entry at all.
                    String parentNumber = m.getLevel() == 2 ? null : m.getParentNumber();
                    memObjMap.put(key, Pair.of(m.getName(), parentNumber));
                }
            });
            numberList.add(memNumberList);
        });

        // 笛卡尔集
        List<List<String>> numberCartesianList = Lists.cartesianProduct(numberList);
        // The product size is the product of the list sizes, e.g. 3 × 4 × 2 = 24. The end is
        // clamped, so startRow 20 with limit 10 returns rows 20 to 23; startRow beyond the size
        // makes subList throw.
        int endRow = startRow + limit;
        if (endRow > numberCartesianList.size()) {
            endRow = numberCartesianList.size();
        }
        return numberCartesianList.subList(startRow, endRow);
    }

    public QingData getQingData() {
        return qingData;
    }
}
