/*
 * Carries a key, a uuid, two method-name strings and one untyped payload as a serializable value;
 * it only holds the method names for the code that reads them and calls nothing itself.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class InvokePojo implements Serializable {

    private String keyString;
    private String uuidString;
    private String frontMethodNameString;
    private String callbackEndMethodNameString;
    /**
     * Typed as Object, so any value fits here, but Java serialization of the whole pojo only
     * succeeds when the value held at that moment is itself Serializable or null.
     */
    private Object endToFrontObject;

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public String getFrontMethodNameString() {
        return frontMethodNameString;
    }

    public void setFrontMethodNameString(String frontMethodNameString) {
        this.frontMethodNameString = frontMethodNameString;
    }

    public String getCallbackEndMethodNameString() {
        return callbackEndMethodNameString;
    }

    public void setCallbackEndMethodNameString(String callbackEndMethodNameString) {
        this.callbackEndMethodNameString = callbackEndMethodNameString;
    }

    public Object getEndToFrontObject() {
        return endToFrontObject;
    }

    public void setEndToFrontObject(Object endToFrontObject) {
        this.endToFrontObject = endToFrontObject;
    }
}
