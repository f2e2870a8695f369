package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * What the OLAP data about to be saved comes from, for the data audit.
 */
public class SaveDataContext {

    private final OlapDataAuditEventEnum event;

    public SaveDataContext(OlapDataAuditEventEnum event) {
        this.event = event;
    }
}
