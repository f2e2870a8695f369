// Stand-in for the host platform's API: the operation running on this thread.
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);
    private String opMethod;
    private String formId;

    public static OperationContext get() {
        return CURRENT.get();
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
