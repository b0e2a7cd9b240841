// Stand-in for the host platform: logger interface.
package kd.bos.logging;

public interface Log {
    void info(String msg);
    void warn(String msg);
    void error(String msg);
    void error(String msg, Throwable t);
    void error(Throwable t);
}
