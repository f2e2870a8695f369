// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A parameter that opens the lookup list (F7) of an entity, in a modal window. */
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entityId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
