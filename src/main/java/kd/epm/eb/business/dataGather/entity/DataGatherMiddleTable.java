/*
 * Serializable middle-table row: one general-ledger balance with its account, organization,
 * period, assist combination and debit and credit amounts. DataGatherDoMapping fills in ebDimInfo,
 * isSuc and value, and DataGatherSum later totals the stored rows flagged as mapped.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 中间表的一行：一条总账余额（组织、期间、科目、辅助组合、借贷方）及其映射到预算维度的结果和换算后的值
 */
public class DataGatherMiddleTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long model;
    private Long excuteschemeId;
    private Long collectschemeId;
    private Object glAccount;
    private String glAccountNumber;
    private String glAccountName;
    /**
     * Account direction. "-1" makes the value credit minus debit; anything else, including null,
     * gives debit minus credit.
     */
    private String dc;
    /**
     * Amounts are kept as Object and converted through toString into BigDecimal, with null
     * counting as zero. For example, debit 100 and credit 30 give 70, or -70 when dc is "-1".
     */
    private Object debitfor;
    private Object creditfor;
    /**
     * Key into the collect scheme's period map that supplies this row's period members.
     */
    private long glPeriod;
    private Object assZuHeID;
    private Object glOrg;
    private String glOrgNumber;
    private String glOrgName;
    /**
     * One entry per general-ledger type. Only the first sub-member of each type is used when
     * mapping.
     */
    private List<DataGatherGLTypeRange> glRowMembers;
    /**
     * JSON of dimension number to member number, with keys in the order of the allDimKey list
     * passed to mapping. The fixed order keeps equal combinations textually equal, which
     * DataGatherSum relies on when grouping.
     */
    private String ebDimInfo;
    /**
     * Set to "1" only when every dimension in allDimKey got a member that exists in the model
     * cache, and "0" otherwise.
     */
    private String isSuc;
    /**
     * Signed balance, computed for every mapped row whether or not mapping succeeded.
     */
    private BigDecimal value;

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getExcuteschemeId() {
        return excuteschemeId;
    }

    public void setExcuteschemeId(Long excuteschemeId) {
        this.excuteschemeId = excuteschemeId;
    }

    public Long getCollectschemeId() {
        return collectschemeId;
    }

    public void setCollectschemeId(Long collectschemeId) {
        this.collectschemeId = collectschemeId;
    }

    public Object getGlAccount() {
        return glAccount;
    }

    public void setGlAccount(Object glAccount) {
        this.glAccount = glAccount;
    }

    public String getGlAccountNumber() {
        return glAccountNumber;
    }

    public void setGlAccountNumber(String glAccountNumber) {
        this.glAccountNumber = glAccountNumber;
    }

    public String getGlAccountName() {
        return glAccountName;
    }

    public void setGlAccountName(String glAccountName) {
        this.glAccountName = glAccountName;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public Object getDebitfor() {
        return debitfor;
    }

    public void setDebitfor(Object debitfor) {
        this.debitfor = debitfor;
    }

    public Object getCreditfor() {
        return creditfor;
    }

    public void setCreditfor(Object creditfor) {
        this.creditfor = creditfor;
    }

    public long getGlPeriod() {
        return glPeriod;
    }

    public void setGlPeriod(long glPeriod) {
        this.glPeriod = glPeriod;
    }

    public Object getAssZuHeID() {
        return assZuHeID;
    }

    public void setAssZuHeID(Object assZuHeID) {
        this.assZuHeID = assZuHeID;
    }

    public Object getGlOrg() {
        return glOrg;
    }

    public void setGlOrg(Object glOrg) {
        this.glOrg = glOrg;
    }

    public String getGlOrgNumber() {
        return glOrgNumber;
    }

    public void setGlOrgNumber(String glOrgNumber) {
        this.glOrgNumber = glOrgNumber;
    }

    public String getGlOrgName() {
        return glOrgName;
    }

    public void setGlOrgName(String glOrgName) {
        this.glOrgName = glOrgName;
    }

    public List<DataGatherGLTypeRange> getGlRowMembers() {
        return glRowMembers;
    }

    public void setGlRowMembers(List<DataGatherGLTypeRange> glRowMembers) {
        this.glRowMembers = glRowMembers;
    }

    public String getEbDimInfo() {
        return ebDimInfo;
    }

    public void setEbDimInfo(String ebDimInfo) {
        this.ebDimInfo = ebDimInfo;
    }

    public String getIsSuc() {
        return isSuc;
    }

    public void setIsSuc(String isSuc) {
        this.isSuc = isSuc;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

}
