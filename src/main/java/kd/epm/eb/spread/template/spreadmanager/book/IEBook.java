package kd.epm.eb.spread.template.spreadmanager.book;

import java.io.Serializable;
import java.util.Iterator;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * The sheets of a spread manager, in order.
 */
public interface IEBook extends Serializable {

    void addSheet(ISheet sheet);

    ISheet getSheet(int index);

    int getSheetCount();

    Iterator<ISheet> iterator();

    /**
     * The book as spread JSON (one entry per sheet under "sheets"), each sheet sized to its real
     * rows and columns.
     */
    String toJsonWithRealRowCol();
}
