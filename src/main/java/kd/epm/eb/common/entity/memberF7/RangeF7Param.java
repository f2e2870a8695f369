/*
 * Holds the settings for opening a member range picker: the business model id, flags for
 * variables, views, permission checks, properties and decomposed queries, member conditions and
 * filters, the range type, pattern and default range, and the form and callback to use. It is a
 * plain bean: every field has one getter and one setter, and nothing is checked or derived.
 * Boolean flags start false except showView; every object field starts null, the lists included.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;

public class RangeF7Param implements Serializable {

    /**
     * Primitive long, so an unset model reads as 0 rather than null.
     */
    private long bizModelId;
    private String sign;
    /**
     * Kept as a String here, while BaseF7Parameter keeps the same-named flag as a Boolean; copying
     * between the two needs a conversion.
     */
    private String isNeedVar;
    private String memberInfo;
    private boolean checkFloat;
    private boolean enableView;
    /**
     * The only flag initialised to true; every other boolean starts false.
     */
    private boolean showView = true;
    /**
     * Independent of singleVariable; each flag is set and read on its own.
     */
    private boolean multiVariable;
    private boolean singleVariable;
    private boolean needPermCheck;
    private boolean openProperty;
    private boolean queryDecompose;
    private List<String> userRange;
    /**
     * Null until set; the underscore stays in both accessors, so bean tools see a property named
     * con_list.
     */
    private List<MemberCondition> con_list;
    /**
     * Unlike BaseF7Parameter, no empty list is created here, so getqFilters returns null until
     * setqFilters is called.
     */
    private List<QFilter> qFilters;
    private F7RangeTypeEnum rangeType;
    /**
     * Null until set; F7PatternEnum has FLOAT as its one constant.
     */
    private F7PatternEnum pattern;
    /**
     * Typed by the RangeEnum of kd.epm.eb.common.enums, not the same-named enum under ebcommon.
     */
    private RangeEnum defaultRange;
    /**
     * Both the callback and the show parameter are stored as given, and the getters return those
     * same references.
     */
    private CloseCallBack closeCallBack;
    private FormShowParameter showParameter;

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getIsNeedVar() {
        return isNeedVar;
    }

    public void setIsNeedVar(String isNeedVar) {
        this.isNeedVar = isNeedVar;
    }

    public String getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(String memberInfo) {
        this.memberInfo = memberInfo;
    }

    /**
     * Boolean getters here use the get prefix, except isMultiVariable and isSingleVariable; bean
     * tools accept both forms for a primitive boolean.
     */
    public boolean getCheckFloat() {
        return checkFloat;
    }

    public void setCheckFloat(boolean checkFloat) {
        this.checkFloat = checkFloat;
    }

    public boolean getEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public boolean getShowView() {
        return showView;
    }

    public void setShowView(boolean showView) {
        this.showView = showView;
    }

    public boolean isMultiVariable() {
        return multiVariable;
    }

    public void setMultiVariable(boolean multiVariable) {
        this.multiVariable = multiVariable;
    }

    public boolean isSingleVariable() {
        return singleVariable;
    }

    public void setSingleVariable(boolean singleVariable) {
        this.singleVariable = singleVariable;
    }

    public boolean getNeedPermCheck() {
        return needPermCheck;
    }

    public void setNeedPermCheck(boolean needPermCheck) {
        this.needPermCheck = needPermCheck;
    }

    public boolean getOpenProperty() {
        return openProperty;
    }

    public void setOpenProperty(boolean openProperty) {
        this.openProperty = openProperty;
    }

    public boolean getQueryDecompose() {
        return queryDecompose;
    }

    public void setQueryDecompose(boolean queryDecompose) {
        this.queryDecompose = queryDecompose;
    }

    public List<String> getUserRange() {
        return userRange;
    }

    public void setUserRange(List<String> userRange) {
        this.userRange = userRange;
    }

    public List<MemberCondition> getCon_list() {
        return con_list;
    }

    public void setCon_list(List<MemberCondition> con_list) {
        this.con_list = con_list;
    }

    public F7RangeTypeEnum getRangeType() {
        return rangeType;
    }

    public void setRangeType(F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    public F7PatternEnum getPattern() {
        return pattern;
    }

    public void setPattern(F7PatternEnum pattern) {
        this.pattern = pattern;
    }

    public RangeEnum getDefaultRange() {
        return defaultRange;
    }

    public void setDefaultRange(RangeEnum defaultRange) {
        this.defaultRange = defaultRange;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }

    public void setShowParameter(FormShowParameter showParameter) {
        this.showParameter = showParameter;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
