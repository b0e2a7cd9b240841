// Stand-in for the host platform: handle of a thread transaction (markRollback, close).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public final class TXHandle implements AutoCloseable {
    static final class Tx {
        final String name;
        Connection conn;
        boolean rollbackOnly;

        Tx(String name) {
            this.name = name;
        }
    }

    final Tx tx;
    private final boolean owner;
    private boolean closed;

    TXHandle(Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    /** The transaction will roll back when its owner closes (a joined handle marks the whole transaction). */
    public void markRollback() {
        tx.rollbackOnly = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.remove(this);
        if (!owner || tx.conn == null) {
            return;
        }
        Connection c = tx.conn;
        tx.conn = null;
        try {
            if (tx.rollbackOnly) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("transaction " + tx.name + " failed to " + (tx.rollbackOnly ? "roll back" : "commit")
                    + ": " + e.getMessage(), e);
        } finally {
            try {
                c.close();
            } catch (SQLException ignore) {
                // closed anyway
            }
        }
    }
}
