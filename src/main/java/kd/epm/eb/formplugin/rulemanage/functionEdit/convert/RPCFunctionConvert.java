package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

/** RecognitionPC: the finance function over its parameters account, returnperiod. */
public class RPCFunctionConvert extends RecognitionFunctionConvert {

    public RPCFunctionConvert() {
        super("account", "returnperiod");
    }
}
