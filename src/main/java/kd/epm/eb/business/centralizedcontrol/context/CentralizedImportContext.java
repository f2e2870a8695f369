/*
 * Static access to the shared ContextParams instance: get hands it out, and reset delegates to its
 * own reset.
 */
package kd.epm.eb.business.centralizedcontrol.context;

/**
 * 归口管控引入引出的上下文：当前的参数与缓存（ContextParams），每次处理结束后重置
 */
public class CentralizedImportContext {

    public static ContextParams get() {
        return ContextParams.getInstance();
    }

    public static void reset() {
        ContextParams.getInstance().reset();
    }
}
