/*
 * Serializable holder for one row of business data. It carries the row's position, the org unit,
 * account, period and currency ids, and the linked bill entity, business record and change type.
 * It also records the user, time and operation, plus five BigDecimal amounts for occupation,
 * write-off and execution. It has no logic: every field is read and written only through its
 * getter and setter, and each setter stores the value exactly as given.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * @Description 通过业务模型查询的业务数据
 */
class BizRowDataEntity implements Serializable {
    // 行
    private int row;
    // 组织
    private Long orgunit;
    // 科目
    private Long account;
    // 期间
    private Long period;
    // 币种
    private Long currency;
    /**
     * 业务模型关联的单据实体
     */
    private String entitynumber;
    /**
     * 单据实体中文名称
     */
    private String billTypeName;
    /**
     * Unlike the dimension ids above, which are Long, this id is kept as a String.
     */
    private String bizId;
    /**
     * 变动类型
     */
    private String changeTypeMemNumber;
    private String biznumber;
    /**
     * 用户id
     */
    private Long userId;
    /**
     * 用户名称
     */
    private String userName;
    /**
     * 操作时间
     */
    private Date createtime;
    /**
     * 操作
     */
    private String operation;
    /**
     * 单据编号
     */
    private String relBillNumber;
    /**
     * 占用
     */
    private BigDecimal occupy = null;
    /**
     * 核销占用
     */
    private BigDecimal nwriteoff = null;
    /**
     * 剩余占用
     */
    private BigDecimal nleftoccupy = null;
    /**
     * 执行
     */
    private BigDecimal execute = null;
    /**
     * 核销执行
     */
    private BigDecimal nwriteexecute = null;

    /**
     * Every field starts at its default: null for the objects and amounts, and 0 for row.
     */
    public BizRowDataEntity() { }

    /**
     * row is a primitive int, so an unset row reads as 0 and cannot be told apart from row 0.
     */
    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public Long getOrgunit() {
        return orgunit;
    }

    public void setOrgunit(Long orgunit) {
        this.orgunit = orgunit;
    }

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    /**
     * The getter is spelled getEntityNumber, but the setter is setEntitynumber. Callers must use
     * each name exactly as written.
     */
    public String getEntityNumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getBiznumber() {
        return biznumber;
    }

    public void setBiznumber(String biznumber) {
        this.biznumber = biznumber;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The stored Date object is returned itself, not a copy, so changing it changes this entity.
     */
    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getRelBillNumber() {
        return relBillNumber;
    }

    public void setRelBillNumber(String relBillNumber) {
        this.relBillNumber = relBillNumber;
    }

    /**
     * An amount that was never set stays null rather than zero, so callers must check for null
     * before using it in BigDecimal arithmetic.
     */
    public BigDecimal getOccupy() {
        return occupy;
    }

    public void setOccupy(BigDecimal occupy) {
        this.occupy = occupy;
    }

    public BigDecimal getNwriteoff() {
        return nwriteoff;
    }

    public void setNwriteoff(BigDecimal nwriteoff) {
        this.nwriteoff = nwriteoff;
    }

    /**
     * The remaining occupation is stored as given; it is never computed from occupy and nwriteoff
     * here. Changing either of those does not update this value.
     */
    public BigDecimal getNleftoccupy() {
        return nleftoccupy;
    }

    public void setNleftoccupy(BigDecimal nleftoccupy) {
        this.nleftoccupy = nleftoccupy;
    }

    /**
     * The execute and write-off-execute amounts are also independent fields, and each must be set
     * on its own.
     */
    public BigDecimal getExecute() {
        return execute;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public BigDecimal getNwriteexecute() {
        return nwriteexecute;
    }

    public void setNwriteexecute(BigDecimal nwriteexecute) {
        this.nwriteexecute = nwriteexecute;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    /**
     * This holds the change type's member number, not an id, so it is compared as text.
     */
    public String getChangeTypeMemNumber() {
        return changeTypeMemNumber;
    }

    public void setChangeTypeMemNumber(String changeTypeMemNumber) {
        this.changeTypeMemNumber = changeTypeMemNumber;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }
}
