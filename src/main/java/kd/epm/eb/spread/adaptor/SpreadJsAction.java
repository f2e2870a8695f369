package kd.epm.eb.spread.adaptor;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.MethodUtils;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * The spread service of a report page: a click sets the plug-in's selection; each posted value
 * (r, c, v) is offered to the plug-in as a CellValueEvent and then kept in sheet 0 of the spread
 * manager, unless the plug-in cancels, replaces or clears it.
 */
public class SpreadJsAction extends SpreadActionAdapter implements ISpreadAction {

    protected String spreadkey;

    /**
     * Amounts written as accountants do, with thousands separators, a currency sign or
     * parentheses for a negative: "1,234.50", "(1,234)", "¥ 12".
     */
    private static final Pattern AMOUNT_FORMAT = Pattern.compile("^\\(?-?[\u00a5\uffe5$\u20ac]?\\s*-?[0-9][0-9,]*(\\.[0-9]+)?\\)?$");

    public SpreadJsAction(AbstractFormPlugin plugin, String spreadkey) {
        super(plugin);
        this.spreadkey = spreadkey;
    }

    public String getSpreadkey() {
        return spreadkey;
    }

    @Override
    public void updateCellValue(SpreadEvent event) {
        cellValueUpdate(event);
    }

    public void cellValueUpdate(SpreadEvent event) {
        if (!(plugin instanceof IReportModelSupport)) {
            return;
        }
        IEbSpreadManager spreadManager = ((IReportModelSupport) plugin).getSpreadManager();
        SpreadPostDataInfo data = event.getPostData();
        if (spreadManager == null || data == null || data.getValues() == null) {
            return;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        List<LinkedHashMap<String, Object>> values = data.getValues();
        for (LinkedHashMap<String, Object> e : values) {
            Object val = e.get("v");
            if (val instanceof String) {
                val = ((String) val).trim();
                if (((String) val).isEmpty()) {
                    val = null;
                }
            }
            ECell cell = sheet.getECell((Integer) e.get("r"), (Integer) e.get("c"));
            CellValueEvent cellValueEvent = new CellValueEvent(cell.getValue(), val, e.get("v"), cell, null);
            if (plugin instanceof SpreadActionListener) {
                ((SpreadActionListener) plugin).cellValueUpdate(cellValueEvent);
                if (cellValueEvent.isCancel()) {
                    continue;
                } else if (cellValueEvent.getResetValue() != null) {
                    val = cellValueEvent.getResetValue();
                } else if (cellValueEvent.isSetValueNull()) {
                    val = null;
                }
            }
            cell.setValue(val);
            sheet.setIsdatachanged(true);
        }
        ((IReportModelSupport) plugin).cacheSpreadManager();
    }

    @Override
    public void cellClick(SpreadEvent event) {
        SpreadPostDataInfo data = event.getPostData();
        if (data == null || !(plugin instanceof ISpreadBaseSupport)) {
            return;
        }
        SpreadSelector selector = new SpreadSelector(data.getR(), data.getC(), data.getR() + Math.max(data.getRc(), 1) - 1,
                data.getC() + Math.max(data.getCc(), 1) - 1);
        ((ISpreadBaseSupport) plugin).setSpreadSelector(selector);
        if (plugin instanceof SpreadActionListener) {
            ((SpreadActionListener) plugin).cellClick(selector);
        }
    }

    /**
     * A context-menu item, shortcut or callback of the client: the plug-in's method named by
     * "invokemethod", given the invoke parameters (as the report query page's spread action does).
     */
    @Override
    public void invokePluginMethod(SpreadEvent event) {
        Map<String, Object> params = event.getPostData().getInvokeParams();
        try {
            MethodUtils.invokeMethod(plugin, (String) params.get("invokemethod"), params);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            // the plug-in has no such method: nothing to do
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        }
    }

    /**
     * The members of the cell, by dimension: its row's and column's members and the page members.
     */
    public Map<String, String> getMemberMapByCell(int row, int col, IEbSpreadManager spreadManager) {
        Map<String, String> members = new HashMap<>(16);
        for (Map.Entry<String, PageViewDimMember> entry : spreadManager.getPageViewDims().entrySet()) {
            members.put(entry.getKey(), entry.getValue().getNumber());
        }
        for (Map.Entry<String, CellDimMember> entry : spreadManager.getRowpartitionDimMemsByRow(row).entrySet()) {
            members.put(entry.getKey(), entry.getValue().getDimMemberNumber());
        }
        for (Map.Entry<String, CellDimMember> entry : spreadManager.getColpartitionDimMemsByCol(col).entrySet()) {
            members.put(entry.getKey(), entry.getValue().getDimMemberNumber());
        }
        return members;
    }

    /**
     * Whether the text is an amount in a form the spread does not read as a number itself.
     */
    protected boolean isNotSupportExcelFormat(String text) {
        String value = text.trim();
        return (value.contains(",") || value.contains("(") || removeAmountSign(value).length() != value.length())
                && AMOUNT_FORMAT.matcher(value).matches();
    }

    /**
     * The text without currency signs and blanks.
     */
    protected String removeAmountSign(String text) {
        return text.replaceAll("[\u00a5\uffe5$\u20ac\\s]", "");
    }
}
