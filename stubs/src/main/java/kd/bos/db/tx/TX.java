// Stand-in for the host platform's API: opens transaction scopes; required joins the open one of this thread.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    private static TXHandle open(String name, boolean requiresNew) {
        Deque<TXHandle> open = OPEN.get();
        TXHandle handle = new TXHandle(name, requiresNew ? null : open.peek());
        open.push(handle);
        return handle;
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }

    public static TXHandle required() {
        return open("required", false);
    }

    public static TXHandle required(String name) {
        return open(name, false);
    }

    public static TXHandle requiresNew() {
        return open("requiresNew", true);
    }

    public static TXHandle requiresNew(String name) {
        return open(name, true);
    }
}
