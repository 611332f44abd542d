// Stand-in of the platform (kd.bos) for running the plugins here: the rows a query gives.
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {
}
