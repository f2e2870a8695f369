// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.operate;

/** An operation of a form, by key, with its type (save, delete, refresh, close or another). */
public class FormOperate {
    private final String operateKey;
    private final String type;

    public FormOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }
}
