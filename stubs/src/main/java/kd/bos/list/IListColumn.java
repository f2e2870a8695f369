// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a list: the list field it shows, its caption and visibility. */
public interface IListColumn {
    String getListFieldKey();

    void setCaption(LocaleString caption);

    void setColumnFilter(boolean columnFilter);

    void setVisible(int visible);
}
