// Stand-in of the platform (kd.bos) for running the plugins here: the rows a query gives.
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {
    /** The rows are held in memory here, so there is nothing to release. */
    default void close() {
    }
}
