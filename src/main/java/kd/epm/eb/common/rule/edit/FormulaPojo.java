/*
 * Describes one formula node as a mutable bean: string fields for its id, uuid, key, type, value
 * and number, the id of its main member, and the non-main members as FormulaMembPojo entries.
 * subFormulaPojoList holds child FormulaPojo nodes, so nodes nest into a tree of any depth.
 * CheckRangeItemPojo pairs one such node with one member.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class FormulaPojo implements Serializable {

    private String idString;
    private String uuidString;
    private String keyString;
    private String typeString;
    private String valueString;
    private String numberString;
    /**
     * Id of the main member as a string; the other members sit in notMainMemberList.
     */
    private String mainMemberIdString;
    private String toolEnumKeyString;
    private String callbackMethodNameString;
    /**
     * leafBoolean and needDependBoolean are boxed, so each may be null as well as true or false;
     * newFun is primitive and defaults to false.
     */
    private Boolean leafBoolean;
    private Boolean needDependBoolean;
    private boolean newFun;
    /**
     * Both lists are null until set, not empty, so check them before iterating.
     */
    private List<FormulaMembPojo> notMainMemberList;
    /**
     * Child nodes of the same type; each child may carry its own children and member list.
     */
    private List<FormulaPojo> subFormulaPojoList;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getMainMemberIdString() {
        return mainMemberIdString;
    }

    public void setMainMemberIdString(String mainMemberIdString) {
        this.mainMemberIdString = mainMemberIdString;
    }

    public String getToolEnumKeyString() {
        return toolEnumKeyString;
    }

    public void setToolEnumKeyString(String toolEnumKeyString) {
        this.toolEnumKeyString = toolEnumKeyString;
    }

    public String getCallbackMethodNameString() {
        return callbackMethodNameString;
    }

    public void setCallbackMethodNameString(String callbackMethodNameString) {
        this.callbackMethodNameString = callbackMethodNameString;
    }

    /**
     * Returns the boxed value as stored, so an unset flag comes back null.
     */
    public Boolean getLeafBoolean() {
        return leafBoolean;
    }

    public void setLeafBoolean(Boolean leafBoolean) {
        this.leafBoolean = leafBoolean;
    }

    public Boolean getNeedDependBoolean() {
        return needDependBoolean;
    }

    public void setNeedDependBoolean(Boolean needDependBoolean) {
        this.needDependBoolean = needDependBoolean;
    }

    public boolean isNewFun() {
        return newFun;
    }

    public void setNewFun(boolean newFun) {
        this.newFun = newFun;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }

    /**
     * Stores the caller's list, not a copy.
     */
    public void setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
        this.notMainMemberList = notMainMemberList;
    }

    /**
     * Returns the stored list itself, so edits through it change this node.
     */
    public List<FormulaPojo> getSubFormulaPojoList() {
        return subFormulaPojoList;
    }

    /**
     * Stores the caller's list, not a copy.
     */
    public void setSubFormulaPojoList(List<FormulaPojo> subFormulaPojoList) {
        this.subFormulaPojoList = subFormulaPojoList;
    }
}
