package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * Applies a value entered in Excel to the report as if the spread had posted it: the value of
 * the parameters goes to the cell at their start row and column.
 */
public class ExcelSpreadJsAction extends FixSpreadJsAction {

    public ExcelSpreadJsAction(AbstractReportPlugin plugin, String spreadkey) {
        super(plugin, spreadkey);
    }

    public void cellValueUpdate(ExcelOpenReportParams openReportParams) {
        Map<String, Object> cell = new LinkedHashMap<>(4);
        cell.put("r", openReportParams.getStartrow());
        cell.put("c", openReportParams.getStartcol());
        cell.put("v", openReportParams.getValue());
        List<Object> values = new ArrayList<>(1);
        values.add(cell);
        Map<String, Object> post = new HashMap<>(4);
        post.put("r", openReportParams.getStartrow());
        post.put("c", openReportParams.getStartcol());
        post.put("values", values);
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        data.setValues(post);
        Spread spread = new Spread();
        spread.setKey(spreadkey);
        spread.setPostDataInfo(data);
        cellValueUpdate(new SpreadEvent(spread, data));
    }
}
