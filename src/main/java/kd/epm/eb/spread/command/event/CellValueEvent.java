/*
 * Carries one cell edit from the spread to a SpreadActionListener. The constructor fixes the old,
 * new and post values, the cell and its area info. The listener's answer lives in three mutable
 * fields that start unset.
 */
package kd.epm.eb.spread.command.event;

import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * A value entered in one cell, handed to the plug-in before it is kept: the listener may cancel
 * it, replace it (reset value) or clear it (set value null).
 */
public class CellValueEvent {

    private final Object oldValue;

    private final Object newValue;

    private final Object postValue;

    private final ECell cell;

    private final AreaInfo areaInfo;

    /**
     * False until a listener sets it. The event itself holds no rule for how cancel, a reset value
     * and set-value-null combine when more than one is set.
     */
    private boolean cancel;

    /**
     * Null until set, so a null here cannot be told apart from no reset. Clearing the value goes
     * through setValueNull instead.
     */
    private Object resetValue;

    private boolean setValueNull;

    public CellValueEvent(Object oldValue, Object newValue, Object postValue, ECell cell, AreaInfo areaInfo) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.postValue = postValue;
        this.cell = cell;
        this.areaInfo = areaInfo;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getPostValue() {
        return postValue;
    }

    public ECell getCell() {
        return cell;
    }

    public AreaInfo getAreaInfo() {
        return areaInfo;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Object getResetValue() {
        return resetValue;
    }

    public void setResetValue(Object resetValue) {
        this.resetValue = resetValue;
    }

    public boolean isSetValueNull() {
        return setValueNull;
    }

    public void setSetValueNull(boolean setValueNull) {
        this.setValueNull = setValueNull;
    }
}
