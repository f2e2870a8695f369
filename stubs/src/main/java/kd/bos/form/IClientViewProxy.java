// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form;

/** What a page sends to the client; the stand-in records each action so the runner prints it. */
public interface IClientViewProxy {
    void addAction(String action, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    void preInvokeControlMethod(String key, String methodName, Object... args);
}
