/*
 * Reads one organization-structure row into fixed fields: the row's id plus the id, number and
 * name of its organization.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务组织单元：组织架构（如 bos_org_structure）中的一行及其组织
 */
public class BizOrgUnit implements Serializable {

    private static final long serialVersionUID = 3061316284870215322L;

    private final Long id;
    private final Long orgId;
    private final String number;
    private final String name;

    public BizOrgUnit(String entityNumber, DynamicObject struct) {
        this.id = struct.getLong("id");
        Object org = struct.get("org");
        // The org field may hold a loaded object. When it does not, the values are read through
        // dotted paths on the row itself, as from a flat query result.
        if (org instanceof DynamicObject) {
            DynamicObject orgObj = (DynamicObject) org;
            this.orgId = orgObj.getLong("id");
            this.number = orgObj.getString("number");
            this.name = orgObj.getString("name");
        } else {
            this.orgId = struct.getLong("org.id");
            this.number = struct.getString("org.number");
            this.name = struct.getString("org.name");
        }
    }

    public Long getId() {
        return id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
