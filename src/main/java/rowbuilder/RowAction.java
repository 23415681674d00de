/*
 * The end of a row that opens something: create() shows an arrow, none() shows nothing.
 */
package rowbuilder;

public final class RowAction implements RowWidget {
    private final boolean arrow;

    private RowAction(boolean arrow) {
        this.arrow = arrow;
    }

    public static RowAction create() {
        return new RowAction(true);
    }

    public static RowAction none() {
        return new RowAction(false);
    }

    public boolean hasArrow() {
        return arrow;
    }
}
