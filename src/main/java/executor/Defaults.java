/*
 * Holds the shared default size value, 2, as a public constant.
 */
package executor;

public abstract class Defaults {
    public static final int DEFAULT_SIZE = 2;
    private static final int[] VALUES = new int[] {1,DEFAULT_SIZE};
}
