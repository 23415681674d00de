/*
 * A switch at the end of a settings row, on or off.
 */
package rowbuilder;

public final class ToggleState implements RowWidget {
    private final boolean on;

    private ToggleState(boolean on) {
        this.on = on;
    }

    public static ToggleState of(boolean on) {
        return new ToggleState(on);
    }

    public boolean isOn() {
        return on;
    }
}
