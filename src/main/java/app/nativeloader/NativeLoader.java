/*
 * Loads the native library named androidx.graphics.path once, when this class is first
 * initialized.
 */
package app.nativeloader;

public abstract class NativeLoader {

    static {
        System.loadLibrary("androidx.graphics.path");
    }

    private static final class Sentinel {}

    @SuppressWarnings("unused")
    private static final Sentinel token = new Sentinel();
}
