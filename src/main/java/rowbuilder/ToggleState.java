/*
 * A switch at the end of a settings row, on or off, and greyed out when not enabled.
 */
package rowbuilder;

public final class ToggleState implements RowWidget {
    private final boolean on;
    private final boolean enabled;

    private ToggleState(boolean on, boolean enabled) {
        this.on = on;
        this.enabled = enabled;
    }

    public static ToggleState of(boolean on) {
        return new ToggleState(on, true);
    }

    public static ToggleState of(boolean on, boolean enabled) {
        return new ToggleState(on, enabled);
    }

    public boolean isOn() {
        return on;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
