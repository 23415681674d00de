/*
 * Holds a fixed start and end pair and applies itself to one TaskResult.
 */
package app.callback;

import result.TaskResult;

public abstract class ItemAction {
    public final int start;
    public final int end;

    public ItemAction(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public abstract void apply(TaskResult item);
}
