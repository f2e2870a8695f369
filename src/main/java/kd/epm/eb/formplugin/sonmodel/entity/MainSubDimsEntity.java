package kd.epm.eb.formplugin.sonmodel.entity;

import java.util.Map;
import java.util.Set;

/**
 * A record of a main model (template, check or business rule) with the members it refers to: per
 * dimension number, per dimension view id, the member numbers.
 */
public class MainSubDimsEntity {

    private Long dataId;

    private String dataNumber;

    private Map<String, Map<Long, Set<String>>> refMembers;

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getDataNumber() {
        return dataNumber;
    }

    public void setDataNumber(String dataNumber) {
        this.dataNumber = dataNumber;
    }

    public Map<String, Map<Long, Set<String>>> getRefMembers() {
        return refMembers;
    }

    public void setRefMembers(Map<String, Map<Long, Set<String>>> refMembers) {
        this.refMembers = refMembers;
    }
}
