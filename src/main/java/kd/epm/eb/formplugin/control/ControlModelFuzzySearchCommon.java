package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * The model field of the control-rule and match-rule lists: a lookup field whose typed text is
 * matched against the models (epm_model) of the page's application by number or name.
 */
public class ControlModelFuzzySearchCommon {

    private static final int MAX_ROWS = 50;

    private static final ControlModelFuzzySearchCommon INSTANCE = new ControlModelFuzzySearchCommon();

    public static ControlModelFuzzySearchCommon getInstance() {
        return INSTANCE;
    }

    private ControlModelFuzzySearchCommon() {
    }

    /** A lookup field of the given key, showing the model's name. */
    public BasedataEdit reBuildBasedataEdit(String key) {
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(key);
        edit.setDisplayProp("name");
        return edit;
    }

    /** Replaces the search's rows with the models whose number or name holds the typed text. */
    public void reWriteData(BasedataFuzzySearchEvent searchEvent) {
        List<Map<String, Object>> rows = searchEvent.getQueryData();
        rows.clear();
        String text = searchEvent.getSearchText() == null ? "" : searchEvent.getSearchText().trim().toLowerCase();
        List<QFilter> filters = new ArrayList<>(2);
        if (searchEvent.getSource() instanceof Control && ((Control) searchEvent.getSource()).getView() != null) {
            filters.addAll(ModelUtil.getModelFilter(((Control) searchEvent.getSource()).getView()));
        }
        for (DynamicObject model : QueryServiceHelper.query("epm_model", "id,number,name", filters.toArray(new QFilter[0]), "number")) {
            String number = model.getString("number");
            String name = model.getString("name");
            if (rows.size() < MAX_ROWS && ((number != null && number.toLowerCase().contains(text))
                    || (name != null && name.toLowerCase().contains(text)))) {
                Map<String, Object> row = new HashMap<>(4);
                row.put("id", model.getLong("id"));
                row.put("number", number);
                row.put("name", name);
                rows.add(row);
            }
        }
    }
}
