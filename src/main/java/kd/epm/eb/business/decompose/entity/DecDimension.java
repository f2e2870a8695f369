package kd.epm.eb.business.decompose.entity;

import java.io.Serializable;

/**
 * A dimension of a decompose task (an element of the task's "decdimensionjson" list, in
 * decomposition order): the dimension, the member decomposed in it and whether it is done
 * (DecomposeStatus).
 */
public class DecDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String dimMember;
    private Integer status;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimMember() {
        return dimMember;
    }

    public void setDimMember(String dimMember) {
        this.dimMember = dimMember;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
