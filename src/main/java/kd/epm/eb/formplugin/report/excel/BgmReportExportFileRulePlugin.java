/*
 * Shows a naming rule handed in by the calling export page and sends the edited rule back. On
 * open, the joiner and the fixed value come straight from the show parameters, and the field list
 * arrives as a Base64-serialized list of FiledMember that fills one entry row per field, in list
 * order. On the OK click the entry rows are read back in row order into new FiledMember objects.
 * These go into a map with the joiner, the fixed value and the caller's source key. The map is
 * serialized to Base64, returned to the parent, and the dialog closes.
 */
package kd.epm.eb.formplugin.report.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * The naming rule of exported files or sheets (bgm_filesheetnamerule): the fields the name is
 * joined from (entry "entryentity": filednumber, filedname), the joiner and the fixed value. On
 * confirm the rule goes back to the export page, marked with the name it is for ("filename" or
 * "sheetname").
 */
public class BgmReportExportFileRulePlugin extends AbstractFormPlugin {

    /**
     * The same entry key is used to fill the rows on open and to read them back on confirm, so
     * both steps work on one grid.
     */
    private static final String ENTRYENTITY = "entryentity";

    /** A field a name is joined from. */
    public static class FiledMember implements Serializable {

        /**
         * FiledMember travels Base64-serialized between this dialog and its caller, so both sides
         * must agree on this version id for deserialization to succeed.
         */
        private static final long serialVersionUID = 1L;

        private String filedNumber;
        private String filedName;
        /**
         * There is no setter, so the value is fixed at construction; every member built on confirm
         * is created with true.
         */
        private boolean selected;

        public FiledMember(String filedNumber, String filedName, boolean selected) {
            this.filedNumber = filedNumber;
            this.filedName = filedName;
            this.selected = selected;
        }

        public String getFiledNumber() {
            return filedNumber;
        }

        public void setFiledNumber(String filedNumber) {
            this.filedNumber = filedNumber;
        }

        public String getFiledName() {
            return filedName;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "btnok" is registered, and click checks for that same key before doing anything.
        addClickListeners("btnok");
    }

    /** Shows the rule the export page holds. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("joiner", getView().getFormShowParameter().getCustomParam("joiner"));
        getModel().setValue("fixvalue", getView().getFormShowParameter().getCustomParam("fixvalue"));
        String selected = getView().getFormShowParameter().getCustomParam("selectedFiledStr");
        // Without a field list the joiner and the fixed value are still shown, and the entry keeps
        // the rows it was created with.
        if (selected == null) {
            return;
        }
        List<FiledMember> members = (List<FiledMember>) SerializationUtils.deSerializeFromBase64(selected);
        // The rows are written by index 0 to size-1, so row i holds the i-th field of the
        // deserialized list.
        getModel().batchCreateNewEntryRow(ENTRYENTITY, members.size());
        for (int i = 0; i < members.size(); i++) {
            getModel().setValue("filednumber", members.get(i).getFiledNumber(), i);
            getModel().setValue("filedname", members.get(i).getFiledName(), i);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks from any control other than "btnok" are ignored.
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        List<FiledMember> members = new ArrayList<>();
        for (DynamicObject row : getModel().getEntryEntity(ENTRYENTITY)) {
            members.add(new FiledMember(row.getString("filednumber"), row.getString("filedname"), true));
        }
        Map<String, Object> rule = new HashMap<>(4);
        rule.put("selectedFiled", members);
        // An empty model value is handled differently for each key: an unset joiner is returned as
        // null, while an unset fixed value is returned as "".
        rule.put("joiner", getModel().getValue("joiner") == null ? null : String.valueOf(getModel().getValue("joiner")));
        rule.put("fixvalue", getModel().getValue("fixvalue") == null ? "" : String.valueOf(getModel().getValue("fixvalue")));
        // The "source" parameter the caller passed is echoed back unchanged.
        rule.put("namesource", getView().getFormShowParameter().getCustomParam("source"));
        // The data is returned to the parent before the view is closed.
        getView().returnDataToParent(SerializationUtils.serializeToBase64(rule));
        getView().close();
    }
}
