/*
 * Callback interface whose single method receives a TaskResult.
 */
package app.callback;

import result.TaskResult;

public interface ResultCallback {
    void accept(TaskResult result);
}
