// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Reset extends FormOperate {
    public Reset(String operateKey) {
        super(operateKey, "reset");
    }
}
