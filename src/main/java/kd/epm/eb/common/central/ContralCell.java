/*
 * One row of a control scheme: a target entity id with its dimension members and org members,
 * filled and read by CentralizedServiceImpl.
 */
package kd.epm.eb.common.central;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.model.Member;

public class ContralCell implements Serializable {

    /**
     * Defaults to 0, which is also what getContral stores for an empty entity reference.
     */
    private Long targetEntity = 0L;
    private List<Member> members;
    private List<Member> orgMembers;

    public Long getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(Long targetEntity) {
        this.targetEntity = targetEntity;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }

    public List<Member> getOrgMembers() {
        return orgMembers;
    }

    public void setOrgMembers(List<Member> orgMembers) {
        this.orgMembers = orgMembers;
    }
}
