/*
 * Holds pool-size constants for schedulers; DEFAULT_POOL_SIZE is two threads.
 */
package app.concurrent2;

public abstract class SchedulerDefaults {

    public static final int DEFAULT_POOL_SIZE = 2;

    private static final int[] POOL_SIZES = new int[] {
            1, DEFAULT_POOL_SIZE
    };

}
