/*
 * Contract for the classes that turn dimension-member combinations into text cells batch by batch,
 * and then lay data cells out as rows.
 */
package kd.epm.eb.business.qinganalysis.processor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.common.cache.impl.Member;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 轻分析数据源的数据处理：按批生成维度成员单元格，并把数据单元格填成行
 */
public interface IQingAnalysisDSProcessor {

    /**
     * Receives data cells together with the batch's row count; how the rows are assembled is left
     * to the implementation.
     */
    public void process(List<DataCell> dataCellList, int batchRow);

    /**
     * 维度成员组合（笛卡尔积）从 startRow 起 limit 行的成员单元格；左边为列数
     */
    public Pair<Integer, List<DataCell>> buildTextFieldCell(Map<String, List<Member>> memberMap, List<String> pageMemRowKeyList,
                                                         Map<String, Set<String>> pageMemNumberMap, int startRow, int limit);
}
