/*
 * Carries a single boxed model id, null until set, as a serializable value.
 */
package kd.epm.eb.common.rule.relation.pojo;

import java.io.Serializable;

public class RelationGraphDataTrackingPojo implements Serializable {

    private Long modelIdLong;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }
}
