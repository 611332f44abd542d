// Stand-in of the platform (kd.bos) for running the plugins here: one row of a data set.
package kd.bos.algo;

public interface Row {
}
