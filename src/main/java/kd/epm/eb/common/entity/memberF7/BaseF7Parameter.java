/*
 * Holds the options shared by the member picker parameters: selection mode flags, a variable flag,
 * a set of ids and query filters. LeftTreeF7Parameter and SingleTreeF7Parameter extend it without
 * adding members.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class BaseF7Parameter implements Serializable {

    private boolean multiple;
    private boolean onlySingle;
    /**
     * Boxed and never initialised, so the getter returns null until set; unboxing that into a
     * boolean throws.
     */
    private Boolean openByButto;
    private Boolean isNeedVar = Boolean.FALSE;
    /**
     * Null until setEchoIds is called; the getter hands back the stored set itself.
     */
    private Set<Long> echoIds;
    /**
     * Starts as an empty list, but setqFilters swaps in whatever list it is given, null included.
     */
    private List<QFilter> qFilters = new ArrayList<>(16);

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public boolean isOnlySingle() {
        return onlySingle;
    }

    public void setOnlySingle(boolean onlySingle) {
        this.onlySingle = onlySingle;
    }

    public Boolean getOpenByButto() {
        return openByButto;
    }

    public void setOpenByButto(Boolean openByButto) {
        this.openByButto = openByButto;
    }

    public Boolean getIsNeedVar() {
        return isNeedVar;
    }

    public void setIsNeedVar(Boolean isNeedVar) {
        this.isNeedVar = isNeedVar;
    }

    public Set<Long> getEchoIds() {
        return echoIds;
    }

    public void setEchoIds(Set<Long> echoIds) {
        this.echoIds = echoIds;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
