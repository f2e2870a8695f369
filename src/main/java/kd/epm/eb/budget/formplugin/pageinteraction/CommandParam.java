/*
 * Carries one command between pages: the sending form, the receiving form, an operation name and a
 * list of arguments, serializable with a fixed serialVersionUID.
 */
package kd.epm.eb.budget.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 页面之间传递的指令：发出的表单、接收的表单、操作和参数
 */
public class CommandParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String source;
    private final String target;
    private final String operation;
    private final List<Object> param;

    public CommandParam(String source, String target, String operation, Object[] params) {
        this.source = source;
        this.target = target;
        this.operation = operation;
        // A null array gives an empty list, so getParam never returns null; the elements are
        // copied into a new ArrayList, so later writes to the caller's array do not reach this
        // command.
        this.param = params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params));
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this command's
     * arguments.
     */
    public List<Object> getParam() {
        return param;
    }
}
