/*
 * Wraps one eb_bgcontrolrulemain DynamicObject as a control rule, reading account, period
 * classification, control type, coefficient, beyond flag and group from its properties.
 * createDefault presets monthly period and control type, coefficient 1 and not beyond. getKey
 * builds and caches a rule key from the account number and user-defined dimension members, and
 * setObject clears that cache so a new object gets a fresh key.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.model.BaseObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;

/**
 *
 * 预算控制规则设置
 *
 */
public class BgControlSetting extends BaseObject {

    private static final long serialVersionUID = 470935644891938503L;

    public static BgControlSetting loadFromDynamicobject(DynamicObject object) {
        return new BgControlSetting(object);
    }

    public static BgControlSetting createDefault() {
        DynamicObject object = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_bgcontrolrulemain"));
        BgControlSetting setting = BgControlSetting.loadFromDynamicobject(object);
        setting.setPeriodType(BgControlPeriodTypeEnum.MONTH);
        setting.setSettingType(BgControlSettingTypeEnum.MONTH);
        setting.setCoefficient(BigDecimal.ONE);
        setting.setBeyond(false);
        return setting;
    }

    protected BgControlSetting(DynamicObject object) {
        super(object);
    }

    @Override
    public void setObject(DynamicObject object) {
        super.setObject(object);
        // Drops the cached key because it was built from the previous object's values.
        ruleKey = null;
    }

    public Long getId() {
        return getObject().getLong("id");
    }

    public String getAccountName() {
        return getObject().getString("accounts.account.name");
    }

    public String getAccountNumber() {
        return getObject().getString("accounts.account.number");
    }

    public BgControlPeriodTypeEnum getPeriodType() {
        // The stored integer index is turned back into the enum, the inverse of setPeriodType.
        BgControlPeriodTypeEnum periodTypeEnum = BgControlPeriodTypeEnum.valueOf(getObject().getInt("periodclassify"));
        return periodTypeEnum;
    }

    //设置周期
    public void setPeriodType(BgControlPeriodTypeEnum periodType) {
        // Ignored when there is no object or the period type is null, so the stored value is left
        // unchanged.
        if (this.getObject() != null && periodType != null) {
            this.getObject().set("periodclassify", periodType.getIndex());
        }
    }

    public BgControlSettingTypeEnum getSettingType() {
        BgControlSettingTypeEnum settingTypeEnum = BgControlSettingTypeEnum.valueOf(getObject().getInt("controltype"));
        return settingTypeEnum;
    }

    //设置控制类型
    public void setSettingType(BgControlSettingTypeEnum controlType) {
        if (this.getObject() != null && controlType != null) {
            this.getObject().set("controltype", controlType.getIndex());
        }
    }

    /**
     * True when the control type is MONTH, and also when it is null; any other type gives false.
     */
    public boolean isCurrPeriod() {
        BgControlSettingTypeEnum controlType = getSettingType();
        if (controlType != null && BgControlSettingTypeEnum.MONTH != controlType) {
            return false;
        }
        return true;
    }

    public BigDecimal getCoefficient() {
        BigDecimal coefficient = getObject().getBigDecimal("coefficient");
        // An unset coefficient counts as 1, so the amount is left unscaled.
        return coefficient == null ? BigDecimal.ONE : coefficient;
    }

    public void setCoefficient(BigDecimal coefficient) {
        if (this.getObject() != null && coefficient != null) {
            this.getObject().set("coefficient", coefficient);
        }
    }

    public boolean isBeyond() {
        return getObject().getBoolean("isbeyond");
    }

    public void setBeyond(boolean isBeyond) {
        if (this.getObject() != null) {
            this.getObject().set("isbeyond", isBeyond);
        }
    }

    public Long getGroupId() {
        return getObject().getLong("group.id");
    }

    public int getGroupNo() {
        int groupNo = getObject().getInt("group.groupseq");
        return groupNo;
    }

    public String getGroupName() {
        return getObject().getString("group.groupname");
    }

    /**
     * The member number comes from the rule row first; only when that is empty does it fall back
     * to the lookup that also uses the model and the control scheme.
     */
    public String getMemberNumber(BizModel model ,BgControlScheme controlScheme, Dimension dimension ){
        if( dimension == null){
            return null;
        }
       String memberNumber =  BgControlRuleUtils.getRuleMember(getObject(), dimension);
       if(StringUtils.isEmpty(memberNumber)){
           memberNumber =   BgControlRuleUtils.getRuleMember(model, controlScheme,getObject(), dimension);
       }
        return memberNumber;
    }

    private String ruleKey = null;

    /**
     * Built once and cached, so later calls ignore their arguments until setObject resets it.
     * Example: account A01 with user-defined members M1 and an empty one gives A01_M1, because
     * empty member numbers are skipped and non-user-defined dimensions are not included.
     */
    public String getKey(BizModel model, BgControlScheme controlScheme, Collection<Dimension> dimensions) {
        if (ruleKey == null) {
            String userDefNumber = null;
            StringBuilder keyBuilder = new StringBuilder(getAccountNumber());
            for (Dimension dimension : dimensions) {
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    userDefNumber = getMemberNumber(model, controlScheme, dimension);
                    if (StringUtils.isNotEmpty(userDefNumber)) {
                        keyBuilder.append("_").append(userDefNumber);
                    }
                }
            }
            ruleKey = keyBuilder.toString();
        }
        return ruleKey;
    }
}
