/*
 * Hook that CipherConstants calls before it sets each constant. Nothing in the program registers
 * work for it, so invoking it does nothing.
 */
package runtime;

public final class InitHook {
    private InitHook() {
    }

    public static void invoke() {
    }
}
