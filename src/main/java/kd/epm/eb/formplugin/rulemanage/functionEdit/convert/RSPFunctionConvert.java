package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

/** RecognitionSP: the finance function over its parameters account. */
public class RSPFunctionConvert extends RecognitionFunctionConvert {

    public RSPFunctionConvert() {
        super("account");
    }
}
