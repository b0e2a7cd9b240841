// Stand-in for the host platform: rows of a query or of a builder, held in memory.
package kd.bos.algo;

import java.util.Iterator;

/**
 * Field names are matched without regard to case. iterator() always starts at the first row;
 * hasNext()/next() walk the set's own cursor. close() is idempotent.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    Iterator<Row> iterator();

    boolean hasNext();

    Row next();

    boolean isEmpty();

    /** The rows for which the SQL boolean expression (over the field names) holds, evaluated by H2. */
    DataSet filter(String expr);

    JoinDataSet leftJoin(DataSet right);

    @Override
    void close();
}
