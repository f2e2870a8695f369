// Stand-in for the host platform's API: hands the caller's context on to pool threads.
package kd.bos.context;

public class RequestContextCreator {
    private RequestContextCreator() {
    }

    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }

    public static void restoreForThreadPool(RequestContext rc) {
        RequestContext.set(rc);
    }
}
