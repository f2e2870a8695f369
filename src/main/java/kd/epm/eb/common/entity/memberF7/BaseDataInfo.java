/*
 * Carries a member key, a flag for whether a business model exists, and a filter list for a member
 * picker. The filter list is final and created once with capacity 16, and there is no setter, so
 * callers add filters to the list that getqFilters returns instead of replacing it.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataInfo implements Serializable {

    private String memberKey;
    private boolean existBusModel;
    private final List<QFilter> qFilters = new ArrayList<>(16);

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public boolean isExistBusModel() {
        return existBusModel;
    }

    public void setExistBusModel(boolean existBusModel) {
        this.existBusModel = existBusModel;
    }

    /** The filters of the members offered: their model's and the F7 parameter's. */
    public List<QFilter> getqFilters() {
        return qFilters;
    }
}
