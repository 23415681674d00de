/*
 * An Executor that can also report whether it is currently executing.
 */
package app.concurrent;

import java.util.concurrent.Executor;

public interface SerialExecutor extends Executor {
    boolean isExecuting();
}
