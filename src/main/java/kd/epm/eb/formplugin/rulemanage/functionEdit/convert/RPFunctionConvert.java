package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

/** RecognitionP: the finance function over its parameters account. */
public class RPFunctionConvert extends RecognitionFunctionConvert {

    public RPFunctionConvert() {
        super("account");
    }
}
