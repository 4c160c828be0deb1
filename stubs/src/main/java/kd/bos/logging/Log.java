// Stand-in for the host platform (kd.bos): a logger.
package kd.bos.logging;

/** A logger. */
public interface Log {
    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    boolean isErrorEnabled();
}
