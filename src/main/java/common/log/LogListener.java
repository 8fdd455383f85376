/*
 * A callback through which a component passes each line it logs.
 */
package common.log;

/**
 * Receives the lines of a component's own log, such as the HTTP worker's.
 */
public interface LogListener {

    void onLog(String message);
}
