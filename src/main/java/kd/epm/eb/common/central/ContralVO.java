/*
 * Carries one centralized-control scheme between CentralizedServiceImpl and its callers: header
 * fields, the control dimension, account members and the cells. getContral fills every field.
 * saveContral reads them all back, using the id to choose between insert and update.
 */
package kd.epm.eb.common.central;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

public class ContralVO implements Serializable {

    /**
     * 0 marks a scheme not yet stored. saveContral then creates a new row instead of loading one.
     */
    private long id;
    private String number;
    private LocaleString description;
    private boolean enable;
    /**
     * The model scopes the duplicate-number check made on save.
     */
    private Long modelId;
    private Long bussinessModelId;
    /**
     * May be null; the scheme is then saved with no dimension.
     */
    private Dimension controlDimension;
    /**
     * Stored as "@"-joined member JSON. A null list is saved as empty text and read back as an
     * empty list.
     */
    private List<Member> accountMembers;
    /**
     * Must not be null when saving, since saveContral iterates it to rebuild the rows.
     */
    private List<ContralCell> cells;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBussinessModelId() {
        return bussinessModelId;
    }

    public void setBussinessModelId(Long bussinessModelId) {
        this.bussinessModelId = bussinessModelId;
    }

    public Dimension getControlDimension() {
        return controlDimension;
    }

    public void setControlDimension(Dimension controlDimension) {
        this.controlDimension = controlDimension;
    }

    public List<Member> getAccountMembers() {
        return accountMembers;
    }

    public void setAccountMembers(List<Member> accountMembers) {
        this.accountMembers = accountMembers;
    }

    public List<ContralCell> getCells() {
        return cells;
    }

    public void setCells(List<ContralCell> cells) {
        this.cells = cells;
    }
}
