// Stand-in for the host platform: thread transactions over the base database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

/**
 * Each thread keeps a stack of open handles. required() joins the innermost open transaction or opens
 * one; requiresNew(name) always opens one. DB work of the thread runs on the innermost transaction's
 * connection (opened on first use, autocommit off). Only the handle that opened a transaction commits
 * or rolls it back, on close().
 */
public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return required("required");
    }

    public static TXHandle required(String name) {
        TXHandle top = STACK.get().peek();
        TXHandle h = top == null ? new TXHandle(new TXHandle.Tx(name), true) : new TXHandle(top.tx, false);
        STACK.get().push(h);
        return h;
    }

    public static TXHandle requiresNew(String name) {
        TXHandle h = new TXHandle(new TXHandle.Tx(name), true);
        STACK.get().push(h);
        return h;
    }

    /** Connection of the innermost open transaction of the thread (opened now if needed), or null outside one. */
    public static Connection currentConnection() {
        TXHandle top = STACK.get().peek();
        if (top == null) {
            return null;
        }
        TXHandle.Tx tx = top.tx;
        if (tx.conn == null) {
            try {
                Connection c = DB.openConnection(DB.getUrl());
                c.setAutoCommit(false);
                tx.conn = c;
            } catch (SQLException e) {
                throw new RuntimeException("cannot open transaction " + tx.name + ": " + e.getMessage(), e);
            }
        }
        return tx.conn;
    }

    static void remove(TXHandle h) {
        Deque<TXHandle> stack = STACK.get();
        stack.remove(h);
        if (stack.isEmpty()) {
            STACK.remove();
        }
    }
}
