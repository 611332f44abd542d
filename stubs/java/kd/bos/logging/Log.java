// Stand-in of the platform (kd.bos) for running the plugins here: a logger.
package kd.bos.logging;

public interface Log {
    void error(Throwable e);
}
