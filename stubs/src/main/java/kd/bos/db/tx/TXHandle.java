// Stand-in for the host platform's API: a transaction scope over the in-memory store and database; closing it
// commits, or rolls back when it (or a scope that joined it) was marked for rollback.
package kd.bos.db.tx;

import kd.bos.data.HostData;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final TXHandle joined;
    private final Object[] state;
    private boolean rollback;
    private boolean closed;

    TXHandle(String name, TXHandle joined) {
        this.name = name;
        this.joined = joined;
        this.state = joined == null ? HostData.beginTransaction() : null;
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        rollback = true;
        if (joined != null) {
            joined.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    public void commit() {
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.closed(this);
        if (joined == null) {
            HostData.endTransaction(state, rollback);
        }
    }
}
