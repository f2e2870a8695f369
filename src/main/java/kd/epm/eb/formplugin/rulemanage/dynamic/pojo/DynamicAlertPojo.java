/*
 * Plain holder for an alert's settings: page title, title, description, message, show type, style,
 * operation type and return parameter. Every field starts null and is reached only through a
 * getter and setter, which add no checks or defaults.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic.pojo;

import kd.epm.eb.common.pojo.StylePojo;

public class DynamicAlertPojo {

    private String pageTitleString;
    private String titleString;
    private String descriptionString;
    private String messageString;
    /**
     * Holds the name of a ShowType constant as text. DynamicEntryEntityUtils resolves the matching
     * field of DynamicEntryEntityPojo with EnumUtils.getEnum and uses Modal when the name is null
     * or unknown.
     */
    private String showTypeEnumString;
    /**
     * In DynamicEntryEntityUtils only a StylePojo's width and height strings are read, and only
     * for modal pages.
     */
    private StylePojo stylePojo;
    private String operationTypeString;
    private String returnBackParamString;

    public String getPageTitleString() {
        return pageTitleString;
    }

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public void setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }

    public String getShowTypeEnumString() {
        return showTypeEnumString;
    }

    public void setShowTypeEnumString(String showTypeEnumString) {
        this.showTypeEnumString = showTypeEnumString;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public String getOperationTypeString() {
        return operationTypeString;
    }

    public void setOperationTypeString(String operationTypeString) {
        this.operationTypeString = operationTypeString;
    }

    public String getReturnBackParamString() {
        return returnBackParamString;
    }

    public void setReturnBackParamString(String returnBackParamString) {
        this.returnBackParamString = returnBackParamString;
    }

}
