// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a mobile table: key, field and caption. */
public class MobTableColumn {
    private final String key;
    private final String fieldKey;
    private LocaleString caption;

    public MobTableColumn(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
